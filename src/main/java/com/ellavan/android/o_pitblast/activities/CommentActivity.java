/*
 * Shows and edits the comment and the photos of the borehole record held in
 * BoreholeInfo.boreholeInfo, and writes changes back into that shared JSON object under "Co"
 * (comment text) and "Pi" (a Gson-serialized picture list). The picture list also feeds the
 * adapter. An entry with an empty base64 is an add slot that starts the camera when tapped; any
 * other entry opens ImageFragment. A capture goes through StartCamera, which picks a UUID file
 * name, and then onActivityResult, which reads that same file, rotates and shrinks it, and stores
 * a thumbnail. onDestroy drops add slots and saves the list back to "Pi".
 */
package com.ellavan.android.o_pitblast.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellavan.android.o_pitblast.ImageFragment;
import com.ellavan.android.o_pitblast.R;
import com.ellavan.android.o_pitblast.imageAdapter;
import com.ellavan.android.o_pitblast.objects.picture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends AppCompatActivity implements imageAdapter.imageAdapterOnClickHandler {

    private imageAdapter mImageAdapter;
    private RecyclerView mRecyclerView;
    LinearLayoutManager layoutManager;
    public FragmentManager fm = getSupportFragmentManager();
    JSONObject holeInfo;
    Gson gson;
    int currentIndex;
    ProgressDialog progressDialog;
    ImageView mEditSave;
    EditText mEditComment;
    TextView mComment;
    /**
     * True while the EditText is shown instead of the TextView; flipped by each tap on the
     * edit/save button.
     */
    boolean editMode;
    /**
     * Adapter data; an entry whose base64 is empty is the add slot, kept as the last element while
     * fewer than five pictures are held.
     */
    ArrayList<picture> picturesList;
    ImageView mRounded;
    PhotoView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        if (null != super.getSupportActionBar()) {
            super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getResources().getString(R.string.bi_comments));

        //initialize folder for images
        File filepath = new File(getApplicationContext().getFilesDir() + File.separator + "pictures");
        // Captures are written under files/pictures, so the folder has to exist before the camera
        // writes through the FileProvider URI.
        if (!filepath.exists()) {
            filepath.mkdirs();
        }

        gson = new Gson();
        // Restores the UUID of a capture in progress, so onActivityResult can still find the photo
        // file if the activity was recreated while the camera app was open.
        if (null != savedInstanceState) {
            this.uuid = (UUID) savedInstanceState.getSerializable("uuid");
        }
        Intent cameFrom = getIntent();
        if (null != cameFrom) {
            // Position comes from the launching intent and falls back to 0 when the extra is
            // absent.
            if (cameFrom.hasExtra("position")) {
                this.currentIndex = cameFrom.getIntExtra("position", 0);
            } else {
                this.currentIndex = 0;
            }
        }
        // Same object as BoreholeInfo.boreholeInfo, so every put below changes the shared record
        // directly.
        this.holeInfo = BoreholeInfo.boreholeInfo;
        this.mEditSave = findViewById(R.id.iv_edit_save);
        this.mEditComment = findViewById(R.id.et_comment_comment);
        this.mComment = findViewById(R.id.tv_comment_comment);
        this.mRounded = findViewById(R.id.rounded_image);
        this.photoView = findViewById(R.id.photo_view);
        this.mRounded.setClipToOutline(true);
        this.mRecyclerView = findViewById(R.id.rv_images);
        // Horizontal, non-reversed strip of thumbnails.
        layoutManager
                = new LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL,
                false);
        mRecyclerView.setLayoutManager(layoutManager);
        mImageAdapter = new imageAdapter(this);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setAdapter(mImageAdapter);
        // A missing "Pi" or "Co" key throws JSONException, which skips the rest of this block,
        // including setting adapter data and the comment text.
        try {
            // "Pi" stores the list as a JSON string inside the JSON object; a null parse result is
            // replaced by an empty list.
            this.picturesList = gson.fromJson(this.holeInfo.getString("Pi"), new TypeToken<ArrayList<picture>>() {
            }.getType());
            if (null == picturesList) {
                this.picturesList = new ArrayList<>();
            }
            // Entries with an empty name are dropped. Indices are collected first and then removed
            // from highest to lowest so earlier indices stay valid: matches at [1, 3] are removed
            // as 3 and then 1. The loop variable is an int, so remove(int) by index is called, not
            // remove(Object).
            ArrayList<Integer> toRemove = new ArrayList<>();
            int counter = 0;
            for (picture p : picturesList) {
                if(p.name.equals("")) {
                    toRemove.add(counter);
                }
                counter = counter + 1;
            }
            Collections.reverse(toRemove);
            for (int i :
                    toRemove) {
                picturesList.remove(i);
            }
            // Appends the add slot only while fewer than five pictures are held; with five, no
            // slot is shown, which stops further captures.
            if (this.picturesList.size() < 5) {
                picture p = new picture();
                p.base64 = "";
                this.picturesList.add(p);
            }
            this.mImageAdapter.setData(this.picturesList);
            this.mComment.setText(this.holeInfo.getString("Co"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Starts in read mode: the TextView shows the comment and the EditText stays hidden until
        // the edit button is tapped.
        mEditComment.setVisibility(View.GONE);
        this.mEditSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap copies the shown text into the EditText and swaps in the save
                // icon. The next tap copies the edited text back, swaps the views and icon again,
                // and writes "Co".
                if (!editMode) {
                    editMode = true;
                    mEditComment.setText(mComment.getText().toString());
                    mComment.setVisibility(View.GONE);
                    mEditComment.setVisibility(View.VISIBLE);
                    mEditSave.setImageResource(R.drawable.ic_save_black_24dp);
                } else {
                    editMode = false;
                    mComment.setText(mEditComment.getText().toString());
                    mEditComment.setVisibility(View.GONE);
                    mComment.setVisibility(View.VISIBLE);
                    mEditSave.setImageResource(R.drawable.ic_edit_black_24dp);
                    try {
                        // Only the save branch writes to holeInfo, so the record changes when the
                        // user saves, not while typing.
                        holeInfo.put("Co", mComment.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Walks backwards so each removal does not shift entries not yet visited. Add slots are
        // stripped so only pictures with a thumbnail are saved to "Pi".
        int size = this.picturesList.size() - 1;
        for (int i = size; i >= 0; i--) {
            if(this.picturesList.get(i).base64.equals("")) {
                this.picturesList.remove(i);
            }
        }
        try {
            this.holeInfo.put("Pi", this.gson.toJson(this.picturesList));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so a capture started before recreation can still be matched to its file.
        outState.putSerializable("uuid", this.uuid);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Each capture gets a fresh UUID file name. The camera writes its full-size output to that
     * file through the FileProvider URI. Nothing is launched when no app resolves the capture
     * intent.
     */
    public void StartCamera() {
        this.uuid = UUID.randomUUID();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri photoURI = FileProvider.getUriForFile(this, "com.ellavan.android.o_pitblast.fileprovider", new File(getApplicationContext().getFilesDir(), "/pictures/" + this.uuid + ".jpg"));
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        if (takePictureIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Asks the server to delete the picture by name. Only on success does it delete the local file
     * and list entry, append a new entry when the new last one has a thumbnail, save "Pi" and
     * refresh the adapter. On a request error only the spinner is dismissed, so the list is
     * unchanged. The position is read both when building the request and again in the callback.
     */
    public void DeletePicture(final int position) {
        progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("Deleting Picture...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        RequestQueue queue = Volley.newRequestQueue(this);
        // Request a string response from the provided URL.
        String url = "https://storage.vendor.example/delete_picture.php?picture=" + this.picturesList.get(position).name;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        File file = new File(getApplication().getFilesDir() + "/pictures/" + picturesList.get(position).name);
                        if (file.exists()) {
                            file.delete();
                        }
                        picturesList.remove(position);
                        if (!picturesList.get(picturesList.size() - 1).base64.equals("")) {
                            picture p = new picture();
                            picturesList.add(p);
                        }
                        try {
                            holeInfo.put("Pi", gson.toJson(picturesList));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mImageAdapter.setData(picturesList);
                        progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
            }
        });
        queue.add(stringRequest);
    }

    @Override
    public void onClick(picture pic) {
        // A picture with a thumbnail opens full screen by name; the empty add slot starts the
        // camera instead.
        if(!pic.base64.equals("")) {
            Bundle extras = new Bundle();
            extras.putString("name", pic.name);
            Fragment newFragment = new ImageFragment();
            newFragment.setArguments(extras);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.cl_comments, newFragment);
            // On the back stack, so Back removes the fragment and returns to the comment screen.
            ft.addToBackStack(null);
            ft.commit();
        } else {
            StartCamera();
        }
    }

    @Override
    public void onLongPress(int position) {

    }

    /**
     * Request code used by StartCamera and matched in onActivityResult.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 101;
    /**
     * Base name of the latest capture file. It is set in StartCamera, saved across recreation and
     * read in onActivityResult.
     */
    UUID uuid;

    /**
     * Returns a new bitmap rotated by angle degrees. createBitmap fits the bounds to the rotated
     * image, so a 90 or 270 turn swaps width and height, and filtering smooths the resampling.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private int getExifOrientation(ExifInterface exif) {
        // A photo without an orientation tag reads as ORIENTATION_NORMAL and is left unrotated.
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    private int getBitmapRotation(ExifInterface exif) {
        int rotation;
        int orientation = getExifOrientation(exif);

        // Maps the EXIF orientation to the angle passed to RotateBitmap. Mirrored orientations and
        // unknown values fall to 0, so flips are not undone.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                rotation = 0;
        }
        return rotation;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful capture. The photo is read from the UUID file rather than from
        // data, because EXTRA_OUTPUT made the camera write there.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Bitmap img = BitmapFactory.decodeFile(getApplicationContext().getFilesDir() + "/pictures/" + this.uuid + ".jpg");
            try {
                ExifInterface exif = new ExifInterface(getApplicationContext().getFilesDir() + "/pictures/" + this.uuid + ".jpg");
                img = RotateBitmap(img, getBitmapRotation(exif));
                int width = img.getWidth();
                int height = img.getHeight();
                int newWidth, newHeight;
                // Scales so the longer side is 1000 px, keeping the aspect ratio with integer
                // division: 4000x3000 gives 1000x750 and 3000x4000 gives 750x1000. A square image
                // takes the else branch and becomes 1000x1000. Smaller images are scaled up.
                if (width > height) {
                    newWidth = 1000;
                    newHeight = (height * 1000) / width;
                } else {
                    newHeight = 1000;
                    newWidth = (width * 1000) / height;
                }
                Bitmap bm = Bitmap.createScaledBitmap(img, newWidth, newHeight, true);
                // The thumbnail is a quarter of each side, so 1000x750 gives 250x187 after integer
                // division; it is scaled from the rotated original, not from bm.
                Bitmap tn = Bitmap.createScaledBitmap(img, newWidth / 4, newHeight / 4, true);
                // Overwrites the capture file with the 1000-px version at JPEG quality 80, so the
                // local file holds the reduced image.
                FileOutputStream fos = new FileOutputStream(getApplicationContext().getFilesDir() + "/pictures/" + this.uuid + ".jpg");
                bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                tn.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                picture pic = new picture();
                // Only the thumbnail is stored inline as Base64; the name links the entry to its
                // file under pictures.
                pic.base64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                pic.name = this.uuid + ".jpg";
                // The capture replaces the trailing add slot. "Pi" is written before a new slot is
                // appended, so the stored JSON has no empty entry, and no slot is re-added once
                // five pictures are held. If the last entry is not an add slot, the picture is not
                // added to the list, although its file has been written.
                if(this.picturesList.get(this.picturesList.size() - 1).base64.equals("")) {
                    this.picturesList.remove(this.picturesList.size() - 1);
                    this.picturesList.add(pic);
                    this.holeInfo.put("Pi", gson.toJson(this.picturesList));
                    if(this.picturesList.size() < 5) {
                        picture p = new picture();
                        p.base64 = "";
                        this.picturesList.add(p);
                    }
                }
                this.mImageAdapter.setData(this.picturesList);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Passed on for every request code, so results not handled here still reach the base
        // class.
        super.onActivityResult(requestCode, resultCode, data);
    }
}

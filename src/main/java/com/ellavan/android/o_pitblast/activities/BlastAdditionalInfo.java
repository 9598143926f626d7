/*
 * Screen for editing a blast's extra details: a comment, a truck name, the truck's arriving and
 * leaving weights, the explosive density, and a strip of up to five photos. onCreate loads the
 * blast JSON from local storage when the "offline" extra is "true", and otherwise takes it from
 * BoreholesList, then fills the fields and the picture strip. In the strip, an entry with an empty
 * base64 is the "add" slot, and tapping it opens the camera. StartCamera picks a UUID file name,
 * and onActivityResult rotates, scales and stores that photo. onDestroy writes every field back
 * into the JSON and sends it to the network or to the local file.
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
import com.ellavan.android.o_pitblast.fileManager;
import com.ellavan.android.o_pitblast.imageAdapter;
import com.ellavan.android.o_pitblast.internetUtils;
import com.ellavan.android.o_pitblast.objects.picture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives taps from the picture strip through imageAdapter's handler, in onClick and onLongPress.
 */
public class BlastAdditionalInfo extends AppCompatActivity implements imageAdapter.imageAdapterOnClickHandler {

    Gson gson;
    internetUtils mNet;
    /**
     * The blast JSON that every method here edits. Its keys are "Pi" (the picture list stored as a
     * JSON string), "Co", "tName", "tWeightArriving", "tWeightLeaving" and "eDensity".
     */
    JSONObject blastAdditionalInfo;

    EditText mTruckName;
    EditText mEditComment;
    PhotoView photoView;
    EditText mTruckWeightArriving;
    EditText mTruckWeightLeaving;
    EditText mExplosiveDensity;

    ProgressDialog progressDialog;

    fileManager mFile;

    /**
     * Holds "true" to read and save through local files; any other value uses BoreholesList's data
     * and the network.
     */
    String offline;

    /**
     * Names the pending photo file pictures/<uuid>.jpg from StartCamera until onActivityResult
     * reads it back.
     */
    UUID uuid;
    public static final int REQUEST_IMAGE_CAPTURE = 101;

    private RecyclerView mRecyclerView;
    LinearLayoutManager layoutManager;

    private imageAdapter mImageAdapter;
    /**
     * The pictures shown in the strip. While there are fewer than five real pictures, the last
     * entry is the empty add slot.
     */
    ArrayList<picture> picturesList;

    /**
     * Pattern "0.##" shows at most two decimals and drops trailing zeros, e.g. 2.50 shows as "2.5"
     * and 3.0 as "3".
     */
    DecimalFormat df;

    int currentIndex;

    boolean editMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blast_additional_info);

        if (getSupportActionBar()!=null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.menu_blast_additional_info));

        df = new DecimalFormat("0.##");

        mFile = new fileManager(this);
        mNet = new internetUtils(this);

        // The camera output, the rewritten JPEGs and DeletePicture's local delete all use this
        // folder, so it must exist before StartCamera hands out a file URI inside it.
        File dir = new File(getApplicationContext().getFilesDir() + File.separator + "pictures");
        if (!dir.exists())
            dir.mkdirs();

        gson = new Gson();

        // The camera may be open while this screen is recreated: its file name is kept.
        if (savedInstanceState != null)
            uuid = (UUID) savedInstanceState.getSerializable("uuid");

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("offline")){
            offline = intent.getStringExtra("offline");
        }

        // Picks the source that onDestroy later saves back to: the local blast file, or the
        // in-memory object from BoreholesList.
        if(offline.equals("true"))
            blastAdditionalInfo = mFile.readBlastDetails(BoreholesList.userId, BoreholesList.projectId, BoreholesList.blastID);
        else
            blastAdditionalInfo = BoreholesList.blastAdditionalInfo;

        mEditComment = (EditText) findViewById(R.id.et_blast_add_info_comment);
        mTruckWeightArriving = (EditText) findViewById(R.id.et_blast_add_info_truck_weight_in);
        mTruckWeightLeaving = (EditText) findViewById(R.id.et_blast_add_info_truck_weight_out);
        mExplosiveDensity = (EditText) findViewById(R.id.et_blast_add_info_density);
        mTruckName = (EditText) findViewById(R.id.et_blast_add_info_truck_name);
        photoView = (PhotoView) findViewById(R.id.photo_view);
        mEditComment.setVisibility(View.VISIBLE);

        mRecyclerView = (RecyclerView) findViewById(R.id.rv_blast_add_info_images);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        mImageAdapter = new imageAdapter(this);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setAdapter(mImageAdapter);

        picturesList = new ArrayList<>();
        try {
            // "Pi" holds a JSON string, not an array, so it is read with getString and parsed with
            // Gson. Entries whose name is empty are then dropped.
            picturesList = gson.fromJson(blastAdditionalInfo.getString("Pi"), new TypeToken<ArrayList<picture>>() {}.getType());
            ArrayList<Integer> rm = new ArrayList<>();
            int cont=0;
            for(picture img : picturesList){
                if(img.name.equals("")) {
                    rm.add(cont);
                }
                    cont++;
            }
            // Indices are removed from the highest down so that earlier removals do not shift
            // later ones, e.g. for indices [1, 3] it removes 3 and then 1.
            Collections.reverse(rm);
            for(int position : rm){
                picturesList.remove(position);
            }

            // The add slot is appended only while there are fewer than five pictures. With five
            // pictures there is no slot, which caps the strip at five.
            if(picturesList.size()<5){
                picture newImage = new picture();
                newImage.base64 = "";
                picturesList.add(newImage);
            }

            mImageAdapter.setData(picturesList);

        } catch (JSONException e) {
            picture newImage = new picture();
            newImage.base64 = "";
            picturesList.add(newImage);
            mImageAdapter.setData(picturesList);
        }

        mEditComment.setText(blastAdditionalInfo.optString("Co", ""));
        // A missing key reads as "0". The stored number is re-formatted, so a stored 2.5 shows as
        // "2.5" and 3.0 shows as "3".
        mExplosiveDensity.setText(df.format(Float.parseFloat(blastAdditionalInfo.optString("eDensity", "0"))));
        mTruckName.setText(blastAdditionalInfo.optString("tName", ""));
        mTruckWeightArriving.setText(df.format(Float.parseFloat(blastAdditionalInfo.optString("tWeightArriving", "0"))));
        mTruckWeightLeaving.setText(df.format(Float.parseFloat(blastAdditionalInfo.optString("tWeightLeaving", "0"))));
    }

    /**
     * Saving happens here, so edits are persisted when the activity is destroyed, including after
     * onSupportNavigateUp finishes it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Walks backwards so that removing an entry does not skip the next one. This strips the
        // add slot so it is never saved into "Pi".
        for (int i=picturesList.size()-1;i>=0;i--){
            if ("".equals(picturesList.get(i).base64)) {
                picturesList.remove(i);
            }
        }
        try {
            // Blank numeric fields become "0", so putNumber stores 0 rather than failing to parse
            // an empty string.
            if (mTruckWeightArriving.getText().toString().equals(""))
                mTruckWeightArriving.setText("0");
            if (mTruckWeightLeaving.getText().toString().equals(""))
                mTruckWeightLeaving.setText("0");
            if (mExplosiveDensity.getText().toString().equals(""))
                mExplosiveDensity.setText("0");
            if (mTruckName.getText().toString().equals(""))
                mTruckName.setText("");

            // Stored as a JSON string, matching the getString read in onCreate.
            blastAdditionalInfo.put("Pi", gson.toJson(picturesList));
            blastAdditionalInfo.put("Co", mEditComment.getText().toString());
            putNumber("tWeightArriving", mTruckWeightArriving);
            putNumber("tWeightLeaving", mTruckWeightLeaving);
            putNumber("eDensity", mExplosiveDensity);
            blastAdditionalInfo.put("tName", mTruckName.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uploads through internetUtils for the online source, and otherwise overwrites the local
        // blast file.
        if(!offline.equals("true"))
            mNet.updateBlastAdditionalInfo(blastAdditionalInfo, BoreholesList.userEmail, BoreholesList.blastID);
        else
            mFile.saveBlastDetails(blastAdditionalInfo,BoreholesList.userId,BoreholesList.projectId,BoreholesList.blastID);
    }

    // Commas are turned into dots so decimal-comma input parses, e.g. "2,5" becomes 2.5. A
    // partial number such as "." or "-" keeps that field's stored value; the other edits are saved.
    private void putNumber(String key, EditText field) throws JSONException {
        try {
            blastAdditionalInfo.put(key, Float.parseFloat(field.getText().toString().replace(",", ".")));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("uuid", uuid);
    }

    /**
     * Finishing triggers onDestroy, which saves the edits.
     */
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Created when the activity object is constructed. It hosts the full-size image fragment.
     */
    public FragmentManager fm = getSupportFragmentManager();

    @Override
    public void onClick(picture img) {
        // A real picture opens ImageFragment with the file name, added over R.id.cl_comments and
        // put on the back stack so Back closes it. The add slot opens the camera instead.
        if(!img.base64.equals("")) {
            Bundle bundle = new Bundle();
            bundle.putString("name", img.name);
            Fragment newFragment = new ImageFragment();
            newFragment.setArguments(bundle);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.cl_comments, newFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        else{
            StartCamera();
        }
    }

    @Override
    public void onLongPress(int position) {
    }

    public void StartCamera(){
        // The UUID is kept in a field, and in the saved state, so onActivityResult can find the
        // same file.
        uuid = UUID.randomUUID();
        // A fresh UUID is drawn on each call, so each capture gets its own file name.
        File photoFile = new File(getApplicationContext().getFilesDir(), "/pictures/"+ uuid +".jpg");

        // The authority string must match a FileProvider declared under that name, or
        // getUriForFile throws.
        Uri mPhotoFileUri = FileProvider.getUriForFile(getApplicationContext(),
                "com.ellavan.android.o_pitblast.fileprovider", photoFile);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full photo into this file, so onActivityResult reads the file
        // rather than the returned Intent.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoFileUri);
        // With no camera app able to handle the Intent, nothing starts, but uuid has already been
        // replaced.
        if (cameraIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
            startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Asks the server by GET to delete the picture at index, with a spinner shown meanwhile. Only
     * on a successful response does it delete the local file and remove the entry. On an error the
     * list is left unchanged.
     */
    public void DeletePicture(int index){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Deleting Picture...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        RequestQueue queue = Volley.newRequestQueue(this);

        String url = "https://storage.mining-app.example/delete_picture.php?picture="+ picturesList.get(index).name;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Reads the entry at index when the response arrives, so the list must not
                    // have been reordered since the request was made.
                    File f = new File(getApplication().getFilesDir() + "/" + "pictures" + "/" + picturesList.get(index).name);
                    if(f.exists())
                        f.delete();
                    picturesList.remove(index);
                    // If the removed picture left a full list without an add slot, a new empty
                    // entry is appended.
                    if(!picturesList.get(picturesList.size()-1).base64.equals("")) {
                        picture newImage = new picture();
                        picturesList.add(newImage);
                    }

                    try {
                        // "Pi" is rewritten with the list as it now stands, including the appended
                        // entry.
                        blastAdditionalInfo.put("Pi", gson.toJson(picturesList));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mImageAdapter.setData(picturesList);
                    // Dismisses the dialog in both callbacks so it never stays on screen.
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

    /**
     * Builds a new bitmap turned by angle degrees. For 90 or 270 the width and height swap, and
     * true enables filtering while transforming.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private int getExifOrientation(final ExifInterface exifInterface) {
        return exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    /**
     * Converts the EXIF orientation to degrees. Mirrored orientations and any other value fall
     * back to 0.
     */
    private int getBitmapRotation(final ExifInterface exifInterface) {
        switch (getExifOrientation(exifInterface)) {
            case ExifInterface.ORIENTATION_NORMAL:
                return 0;

            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;

            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;

            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;

            default:
                return 0;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful capture, whose image sits in pictures/<uuid>.jpg.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Bitmap bitmap = BitmapFactory.decodeFile(getApplicationContext().getFilesDir() + "/pictures/" + uuid + ".jpg");
            try {
                Bitmap rotatedBMP;
                // The orientation tag is read from the camera file before that file is overwritten
                // below.
                ExifInterface ei = new ExifInterface(getApplicationContext().getFilesDir() + "/pictures/" + uuid + ".jpg");
                rotatedBMP = RotateBitmap(bitmap, getBitmapRotation(ei));

                int resizeHeight = rotatedBMP.getHeight();
                int resizeWidth = rotatedBMP.getWidth();
                // Scales the longer side to 1000 px with integer arithmetic, e.g. 4000x3000
                // becomes 1000x750, 3000x4000 becomes 750x1000, and a square image takes the else
                // branch to 1000x1000.
                if (resizeWidth > resizeHeight) {
                    resizeHeight = (resizeHeight * 1000) / resizeWidth;
                    resizeWidth = 1000;
                } else {
                    resizeWidth = (resizeWidth * 1000) / resizeHeight;
                    resizeHeight = 1000;
                }
                Bitmap resized = Bitmap.createScaledBitmap(rotatedBMP, resizeWidth, resizeHeight, true);
                // The thumbnail is a quarter of that size, e.g. 1000x750 becomes 250x187 after
                // integer division.
                Bitmap resizedToShow = Bitmap.createScaledBitmap(rotatedBMP, resizeWidth/4, resizeHeight/4, true);

                // Replaces the camera's file with the 1000 px JPEG at quality 80, under the same
                // name that ImageFragment receives.
                OutputStream stream = new FileOutputStream(getApplicationContext().getFilesDir() + "/pictures/" + uuid + ".jpg");
                resized.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                stream.close();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                resizedToShow.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                byte[] b = baos.toByteArray();

                picture newImage = new picture();
                // Only the small thumbnail is embedded as base64. Base64.DEFAULT inserts line
                // breaks into the text.
                newImage.base64 = Base64.encodeToString(b, Base64.DEFAULT);
                newImage.name = uuid +".jpg";
                // The new photo takes the add slot's place. If the last entry is not an add slot,
                // the file stays on disk but the list is not changed.
                if(picturesList.get(picturesList.size()-1).base64.equals("")) {
                    picturesList.remove(picturesList.size()-1);
                    picturesList.add(newImage);
                    // "Pi" is written before any new add slot is appended, so it holds only real
                    // pictures.
                    blastAdditionalInfo.put("Pi", gson.toJson(picturesList));
                    if(picturesList.size()<5) {
                        picture addSlot = new picture();
                        addSlot.base64 = "";
                        picturesList.add(addSlot);
                    }
                }
                mImageAdapter.setData(picturesList);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Passed on so that other request codes still reach the framework.
        super.onActivityResult(requestCode, resultCode, data);
    }
}

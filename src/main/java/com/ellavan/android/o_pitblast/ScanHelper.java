/*
 * Lets a user keep a list of laser scan codes, each with a code, face, type and colour, stored per
 * user through fileManager and shown in a RecyclerView through laserAdapter. onCreate reads the
 * userId and email from the "vault" preferences, loads and sorts the saved codes, and switches
 * between the list and an empty-state image and message. Adding and editing go through showDialog,
 * deleting through a long press, and clearing and sending through the options menu. Every change
 * follows the same order: update scanList, give the adapter an array in that order, write the same
 * array to storage, then refresh the empty-state views and the send item.
 */
package com.ellavan.android.o_pitblast;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ScanHelper extends AppCompatActivity implements laserAdapter.laserAdapterOnClickHandler {

    private laserAdapter mLaserAdapter;

    /**
     * Holds the data behind the screen. Adapter positions match its order because the adapter
     * always receives an array built from it.
     */
    ArrayList<laserClass> scanList;



    FloatingActionButton fab;

    LinearLayoutManager layoutManager;

    fileManager mFile;
    internetUtils mNet;

    ImageView no_scancodes;

    /**
     * Indexed by the spinner position of the chosen type, so it needs at least as many entries as
     * R.array.types_array.
     */
    String[] colors = {"#F44336", "#E91E63", "#9C27B0", "#673AB7", "#3F51B5", "#2196F3", "#CDDC39", "#009688", "#4CAF50"};

    String MY_PREFS_NAME = "vault";
    /**
     * Both default to "0" when the preference is missing, and scan codes are then read and written
     * under that id.
     */
    String userEmail,userId;

    /**
     * Assigned in onCreateOptionsMenu. The dialog and delete handlers enable or disable it, so
     * they rely on the menu having been created.
     */
    MenuItem sendEmail;
    TextView no_scanInfo;

    private RecyclerView mRecyclerView;

    /**
     * Sorts the list in place by face ascending, then by code ascending, and returns the same
     * list; for example (face 2, code 1), (1, 9), (1, 3) becomes (1, 3), (1, 9), (2, 1).
     */
    ArrayList<laserClass> orderByFace(ArrayList<laserClass> a)
    {
        Collections.sort(a, new Comparator<laserClass>() {
            @Override
            public int compare(laserClass o1, laserClass o2) {
                int result = ((o1.face > o2.face) ? +1 : ((o1.face < o2.face) ? -1 : (0)));
                if(result != 0){
                    return result;
                }
                result = ((o1.code > o2.code) ? +1 : (-1));
                return result;

            }
        });
        return a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laser_helper);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        userEmail = prefs.getString("email", "0");
        userId = prefs.getString("userId", "0");

        mFile = new fileManager(this);
        mNet = new internetUtils(this);

        setTitle("Laser Helper");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(false,-1);
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.rv_games);

        layoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Hides the button while scrolling down and shows it while scrolling up; dy 0
                // leaves it unchanged.
                if (dy > 0)
                    fab.hide();
                else if (dy < 0)
                    fab.show();
            }

        });

        mLaserAdapter = new laserAdapter(this);
        mRecyclerView.setAdapter(mLaserAdapter);

        no_scancodes = (ImageView)findViewById(R.id.iv_noScanCodes);
        no_scanInfo = (TextView)findViewById(R.id.tv_messageInfo);
        // Loaded codes are sorted before display, so the list starts in face-then-code order
        // whatever order storage returns.
        laserClass[] myScanCodes = mFile.readScanCodes(userId);

        scanList = new ArrayList<>(Arrays.asList(myScanCodes));
        scanList = orderByFace(scanList);
        myScanCodes = scanList.toArray(new laserClass[scanList.size()]);

        mLaserAdapter.setData(myScanCodes);

        // An empty list shows the image and message in place of the RecyclerView.
        if(scanList.size() > 0) {
            no_scancodes.setVisibility(View.GONE);
            no_scanInfo.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        else {
            no_scancodes.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            no_scanInfo.setVisibility(View.VISIBLE);
        }

    }

    void showDialog(final boolean edit, final int position){

        final LayoutInflater inflater = getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.dialog_add_scancode, null);

        final TextView et_code = dialoglayout.findViewById(R.id.et_scanCode);
        final TextView et_face = dialoglayout.findViewById(R.id.et_face);

        Log.d("Scan List Size",""+scanList.size());
        // New entries default to face 1 when the list is empty. Otherwise they take the face of
        // the last entry, which after sorting is the highest face.
        if(scanList.size() == 0) {
            et_face.setText("1");
        }
        else{
            et_face.setText(String.valueOf(scanList.get(scanList.size()-1).face));
        }
        final Spinner spinner = (Spinner) dialoglayout.findViewById(R.id.sp_scanType);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.types_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        Log.d("Adapter Count",""+adapter.getCount());
        // In edit mode the fields are filled from the entry at position, and the spinner is set to
        // the item whose text equals that entry's type. If none matches, the spinner keeps its
        // default selection.
        if(edit) {
            et_code.setText(String.valueOf(scanList.get(position).code));
            et_face.setText(String.valueOf(scanList.get(position).face));
            for(int i= 0; i < adapter.getCount();i++){
                if(adapter.getItem(i).toString().equals(scanList.get(position).type)){
                    spinner.setSelection(i);
                }
            }
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                parent.getSelectedItemPosition();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        final AlertDialog dialog;
        if(edit) {
            // The positive button gets a null listener here and its real handler in onShow, so a
            // failed check leaves the dialog open; a listener set on the builder would dismiss the
            // dialog on every click.
            dialog = new AlertDialog.Builder(this)
                    .setView(dialoglayout)
                    .setTitle(R.string.laser_edit_scan_dialog_title)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
        else{
            dialog = new AlertDialog.Builder(this)
                    .setView(dialoglayout)
                    .setTitle(R.string.laser_add_scan_dialog_title)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {

                        // An empty or unparsable code leaves entrieValue at 0, which is then
                        // reported as zero or empty.
                        int entrieValue = 0;
                        try{
                            entrieValue = Integer.parseInt(et_code.getText().toString());
                        }catch (NumberFormatException e){

                        }
                        // An empty or unparsable face leaves face null and is refused.
                        Integer face = null;
                        try{
                            face = Integer.parseInt(et_face.getText().toString());
                        }catch (NumberFormatException e){

                        }
                        boolean duplicateCode = false;
                        // A match counts as a duplicate only when it is not the entry being
                        // edited. Adding passes position -1, so any match counts. For example,
                        // with codes 5 and 7, editing index 0 and keeping 5 is accepted, but
                        // adding 5 is rejected.
                        for (int i = 0; i < scanList.size(); i++) {

                            if (scanList.get(i).code == entrieValue)
                            {
                                if(i != position) {
                                    duplicateCode = true;
                                }
                            }
                        }
                        if(entrieValue == 0){
                            Snackbar.make(view, "The Value Can't Be Zero Or Empty", Snackbar.LENGTH_LONG)
                                    .setAction("Iterate", null).show();
                        }
                        else if(face == null){
                            Snackbar.make(view, "The Face Must Be A Number", Snackbar.LENGTH_LONG)
                                    .setAction("Iterate", null).show();
                        }
                        else if(duplicateCode){

                            Snackbar.make(view, "You Already Have This Scan Code", Snackbar.LENGTH_LONG)
                                    .setAction("Iterate", new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            // Adds one to the typed code and writes it back, so
                                            // the user can step to a following value.
                                            String teste = String.valueOf(Integer.parseInt(et_code.getText().toString())+1);
                                            et_code.setText(teste);
                                        }
                                    }).setActionTextColor(Color.parseColor("#ffc000")).show();
                        }
                        else {

                            // The colour comes from the spinner position rather than from the type
                            // text.
                            laserClass temp = new laserClass();
                            temp.type = spinner.getSelectedItem().toString();
                            temp.color = colors[spinner.getSelectedItemPosition()];
                            temp.code = Integer.parseInt(et_code.getText().toString());
                            temp.face = face;
                            if(edit){
                                // Editing replaces the entry by removing it and adding the new
                                // one; the sort afterwards puts it back in face and code order.
                                scanList.remove(position);
                            }
                            scanList.add(temp);
                            scanList = orderByFace(scanList);
                            laserClass[] myScanCodes = scanList.toArray(new laserClass[scanList.size()]);
                            mLaserAdapter.setData(myScanCodes);
                            // The same sorted array goes to the adapter and to storage, so the
                            // screen and the saved file hold the same order.
                            mFile.writeScanCodes(myScanCodes,userId);
                            dialog.dismiss();
                            if(scanList.size() > 0) {
                                no_scancodes.setVisibility(View.GONE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                                no_scanInfo.setVisibility(View.GONE);
                                sendEmail.setEnabled(true);
                            }
                            else {
                                no_scancodes.setVisibility(View.VISIBLE);
                                mRecyclerView.setVisibility(View.GONE);
                                no_scanInfo.setVisibility(View.VISIBLE);
                                sendEmail.setEnabled(false);
                            }
                        }

                    }
                });
            }
        });
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_laser_helper, menu);
        sendEmail = menu.findItem(R.id.action_sendMail);
        // Send stays disabled when there is no network or the list is empty. Network availability
        // is checked only when the menu is built.
        if(mNet.isNetworkAvailable() && scanList.size() > 0){
            sendEmail.setEnabled(true);
        }
        else{
            sendEmail.setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sendMail) {
            // Disabled before sending. It is enabled again when the menu is rebuilt, or after a
            // later change that leaves entries in the list.
            sendEmail.setEnabled(false);
            laserClass[] myScanCodes = scanList.toArray(new laserClass[scanList.size()]);
            // The whole list is sent together with the email read from preferences.
            mNet.sendScanCodes(userEmail,myScanCodes);
            return true;
        }

        else if (id == R.id.action_clear) {

            // Clearing also writes an empty array, so this user's saved codes are removed as well.
            scanList.clear();
            laserClass[] myScanCodes = scanList.toArray(new laserClass[scanList.size()]);
            mLaserAdapter.setData(myScanCodes);
            mFile.writeScanCodes(myScanCodes,userId);
            if(scanList.size() > 0) {
                no_scancodes.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                no_scanInfo.setVisibility(View.GONE);
                sendEmail.setEnabled(true);
            }
            else {
                no_scancodes.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                no_scanInfo.setVisibility(View.VISIBLE);
                sendEmail.setEnabled(false);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just finishes this activity.
        this.finish();
        return true;
    }

    @Override
    public void onClick() {
        // Short clicks only log; editing starts from the long-press dialog.
        Log.d("From Main Activity","Short Click");
    }

    @Override
    public void onLongPress(final int adapterPosition) {

        // Offers delete, cancel and edit for the pressed row. adapterPosition indexes scanList
        // directly because the adapter shows the array built from it.
        new AlertDialog.Builder(this)
                .setTitle("Info")
                .setMessage("Do You Wish to Delete This Scan Code?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing one item keeps the rest sorted, so no reordering is needed
                        // before saving.
                        scanList.remove(adapterPosition);
                        laserClass[] myScanCodes = scanList.toArray(new laserClass[scanList.size()]);
                        mLaserAdapter.setData(myScanCodes);
                        mFile.writeScanCodes(myScanCodes,userId);
                        if(scanList.size() > 0) {
                            no_scancodes.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                            no_scanInfo.setVisibility(View.GONE);
                            sendEmail.setEnabled(true);
                        }
                        else {
                            no_scancodes.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                            no_scanInfo.setVisibility(View.VISIBLE);
                            sendEmail.setEnabled(false);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setNeutralButton(R.string.dialog_edit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reuses the add dialog in edit mode for the same row.
                            showDialog(true,adapterPosition);
                        }
                }).show();

        Log.d("From Main Activity","Long Press");

    }
}

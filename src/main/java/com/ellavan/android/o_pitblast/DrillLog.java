/*
 * Lets the user log the ground met while drilling each borehole of a blast. Each hole is drawn as
 * a column of depth blocks, and a selected run of blocks can be tagged with a category and a
 * colour. The result is kept on the hole's entry in the static BoreholesList.boreholeArray. The
 * hole on screen is the entry at currentIndex, which the start "position" extra, the arrow buttons
 * and the jump dialog move. Every tap on a category button runs saveToBlast, which rewrites that
 * hole's records and writes all modified holes to the drill log file; onCreate merges that file
 * back into the array before the first paintHole so earlier work reappears.
 */
package com.ellavan.android.o_pitblast;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.ellavan.android.o_pitblast.activities.BoreholeInfo;
import com.ellavan.android.o_pitblast.activities.BoreholesList;
import com.ellavan.android.o_pitblast.objects.drillLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All listeners are anonymous classes that read and write these instance fields, so the view, the
 * index and the preference flags set in onCreate are shared by every later tap.
 */
public class DrillLog extends AppCompatActivity {

    /**
     * Index into BoreholesList.boreholeArray of the hole on screen; CheckBounds copies it into
     * BoreholeInfo.pointerPosition after each move.
     */
    int currentIndex = 0;
    JSONArray blastInfo;
    drillLogView surfaceView;
    Spinner spinner;
    /**
     * Entries shown by the spinner; the selection is not read anywhere in this class.
     */
    String[] types = {"Soft","Hard","Water"};
    TextView selection, mNumber;
    /**
     * Chooses the button mode: off means a tap paints the current selection at once, on means a
     * tap only highlights that button and stores its colour in currentColor.
     */
    Switch easy;
    LinearLayout canvasView;

    LinearLayout mainLayout;
    Context context;
    String MY_PREFS_NAME = "vault";
    String userName;
    Gson gson;
    SharedPreferences prefs;
    fileManager mFile;

    Button mClay;
    Button mWater;
    Button mSoftRock;
    Button mMediumRock;
    Button mHardRock;
    Button mFault;
    Button mClear;
    Button mCavity;
    Button mBreak;
    Button mLoose;
    Button mVoid;
    Button mFractured;
    Button mDirt;

    ImageButton mLeft;
    ImageButton mRight;

    /**
     * Colour of the button last highlighted in easy mode; it is set but not read by any method
     * here.
     */
    String currentColor;

    /**
     * Preference flags read once in onCreate: trial routes reports through the email prompt and
     * wait check, metric picks a block step of 0.5 instead of 1, useLabels shows "La" instead of
     * "Nu" when "La" is not empty.
     */
    boolean trial;
    boolean metric;
    boolean useLabels;

    internetUtils mNet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drill_log);

        mainLayout = findViewById(R.id.mainLayout);
        selection = findViewById(R.id.tv_selection);
        canvasView = findViewById(R.id.canvasView);
        easy = findViewById(R.id.sw_easy);
        mClay = findViewById(R.id.bt_clay);
        mWater = findViewById(R.id.bt_water);
        mSoftRock = findViewById(R.id.bt_soft);
        mMediumRock = findViewById(R.id.bt_med);
        mHardRock = findViewById(R.id.bt_hard);
        mFault = findViewById(R.id.bt_fault);
        mClear = findViewById(R.id.bt_clear);
        mCavity = findViewById(R.id.bt_cavity);
        mBreak = findViewById(R.id.bt_breakthrough);
        mLoose =  findViewById(R.id.bt_loose);
        mVoid = findViewById(R.id.bt_void);
        mFractured = findViewById(R.id.bt_fractured);
        mDirt = findViewById(R.id.bt_dirt);

        context = this;

        mLeft = findViewById(R.id.ibt_left);
        mRight = findViewById(R.id.ibt_right);
        mNumber = findViewById(R.id.tv_number);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        gson = new Gson();
        mNet = new internetUtils(this);
        mFile = new fileManager(this);
        prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);

        // Name sent with non-trial reports; it is null when the preference was never stored.
        userName = prefs.getString("name", null);
        trial = prefs.getBoolean("trial", false);
        metric = prefs.getBoolean("metric", true);
        useLabels = prefs.getBoolean("labels", false);

        Intent myIntent = getIntent();

        // Opens on the hole chosen by the caller, else on the first one.
        if (myIntent != null && myIntent.hasExtra("position")){
            currentIndex = myIntent.getIntExtra("position", 0);
        }

        // Each saved entry carries "Pos", the index of its hole in the array. "Pos" is removed
        // before the entry is stored as that hole's "Dl", so the key does not stay in the record.
        // A JSONException on one entry is caught inside the loop, so the remaining entries still
        // load.
        JSONArray mDrillFile = mFile.readDrillLog(BoreholesList.userId, BoreholesList.blastID);
        if (mDrillFile != null) {
            Log.d("From File", mDrillFile.toString());
            for (int i = 0; i < mDrillFile.length(); i++) {
                try {
                    int Pos = mDrillFile.getJSONObject(i).getInt("Pos");
                    mDrillFile.getJSONObject(i).remove("Pos");
                    (BoreholesList.boreholeArray.getJSONObject(Pos)).put("Dl", mDrillFile.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // One view is reused for every hole; calculateSize resizes it each time the index changes.
        surfaceView = new drillLogView(context, metric);

        try {
            // The view is sized from the hole's "Le" value before paintHole, because paintHole
            // walks surfaceView.rockTypes. A JSONException here jumps to the catch, so the view is
            // not added and the buttons keep their layout colours.
            surfaceView.calculateSize(Float.parseFloat(BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("Le")));

            // Shows "La" only when labels are on and "La" is not empty; otherwise it shows "Nu".
            if (useLabels){
                if (BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("La").equals("")) {
                    mNumber.setText(BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("Nu"));
                }
                else{
                    mNumber.setText(BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("La"));
                }
            }
            else{
                mNumber.setText(BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("Nu"));
            }

            // After the view is added, CheckBounds hides the arrow at either end of the list,
            // paintHole restores the stored blocks and initializeButtons gives every button its
            // category colour.
            canvasView.addView(surfaceView);
            CheckBounds();
            paintHole();
            initializeButtons();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Turning easy mode on clears all highlights and makes Clay the starting choice. Turning
        // it off gives every button its full colour back.
        easy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (easy.isChecked()){
                    resetButtons();
                    mClay.setBackgroundColor(Color.parseColor("#009688"));
                    mClay.setTextColor(Color.parseColor("#FFFFFF"));
                    currentColor = "#009688";
                }
                else{
                    initializeButtons();
                }
            }
        });

        // Spinner element
        spinner = findViewById(R.id.spinner);

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, types);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // Each arrow moves one hole, then CheckBounds hides the arrow once the first or last hole
        // is reached, so a further tap in that direction cannot happen.
        mLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ScrollLeft();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CheckBounds();
            }
        });
        mRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ScrollRight();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CheckBounds();
            }
        });

        // Each category button follows the same pattern, with its own colour and category name.
        // saveToBlast runs after both branches, so even an easy-mode tap that paints nothing
        // rewrites the hole's records and the file.
        mClay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!easy.isChecked()){
                    paintSection("#009688","Clay");
                }
                else{
                    resetButtons();
                    mClay.setBackgroundColor(Color.parseColor("#009688"));
                    mClay.setTextColor(Color.parseColor("#FFFFFF"));
                    currentColor = "#009688";
                }
                saveToBlast();
            }
        });

        // Tapping the hole number opens the jump-to-hole dialog.
        mNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showDialog();
            }
        });

        mWater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!easy.isChecked()){
                    paintSection("#0277BD","Water");
                }
                else{
                    resetButtons();
                    mWater.setBackgroundColor(Color.parseColor("#0277BD"));
                    mWater.setTextColor(Color.parseColor("#FFFFFF"));
                    currentColor = "#0277BD";
                }
                saveToBlast();
            }
        });

        // The rock buttons keep their text colour here, because resetButtons and initializeButtons
        // do not change the text colour of the soft, medium and hard buttons.
        mSoftRock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!easy.isChecked()){
                    paintSection("#FFEB3B","Soft Rock");
                }
                else{
                    resetButtons();
                    mSoftRock.setBackgroundColor(Color.parseColor("#FFEB3B"));
                    currentColor = "#FFEB3B";
                }
                saveToBlast();
            }
        });
        mHardRock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!easy.isChecked()){
                    paintSection("#FF9800","Hard Rock");
                }
                else{
                    resetButtons();
                    mHardRock.setBackgroundColor(Color.parseColor("#FF9800"));
                    currentColor = "#FF9800";
                }
                saveToBlast();
            }
        });
        mMediumRock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!easy.isChecked()){
                    paintSection("#FFCA28", "Medium Rock");
                }
                else{
                    resetButtons();
                    mMediumRock.setBackgroundColor(Color.parseColor("#FFCA28"));
                    currentColor = "#FFCA28";
                }
                saveToBlast();
            }
        });
        mFault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!easy.isChecked()){
                    paintSection("#37474F","Fault");
                }
                else{
                    resetButtons();
                    mFault.setBackgroundColor(Color.parseColor("#37474F"));
                    mFault.setTextColor(Color.parseColor("#FFFFFF"));
                    currentColor = "#37474F";
                }
                saveToBlast();
            }
        });
        mCavity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!easy.isChecked()){
                    paintSection("#673AB7", "Cavity");
                }
                else{
                    resetButtons();
                    mCavity.setBackgroundColor(Color.parseColor("#673AB7"));
                    currentColor = "#673AB7";
                }
                saveToBlast();
            }
        });
        mBreak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!easy.isChecked()){
                    paintSection("#CDDC39", "Breakthrough");
                }
                else{
                    resetButtons();
                    mBreak.setBackgroundColor(Color.parseColor("#CDDC39"));
                    currentColor = "#CDDC39";
                }
                saveToBlast();
            }
        });
        // Clear paints the clear colour with an empty category. saveToBlast leaves blocks with an
        // empty category out of the ranges, and a hole whose blocks all have the clear colour
        // counts as not modified. In easy mode the button is highlighted in a different colour
        // from the one stored in currentColor.
        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!easy.isChecked()){
                    paintSection("#FAFAFA", "");
                }
                else{
                    resetButtons();
                    mClear.setBackgroundColor(Color.parseColor("#D32F2F"));
                    mClear.setTextColor(Color.parseColor("#FFFFFF"));
                    currentColor = "#FAFAFA";
                }
                saveToBlast();
            }
        });
        mLoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!easy.isChecked()){
                    paintSection("#F4A460", "Loose");
                }
                else{
                    resetButtons();
                    mLoose.setBackgroundColor(Color.parseColor("#F4A460"));
                    mLoose.setTextColor(Color.parseColor("#FFFFFF"));
                    currentColor = "#F4A460";
                }
                saveToBlast();
            }
        });
        mVoid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!easy.isChecked()){
                    paintSection("#000080", "Void");
                }
                else{
                    resetButtons();
                    mVoid.setBackgroundColor(Color.parseColor("#000080"));
                    mVoid.setTextColor(Color.parseColor("#FFFFFF"));
                    currentColor = "#000080";
                }
                saveToBlast();
            }
        });
        mDirt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!easy.isChecked()){
                    paintSection("#8B4513", "Dirt");
                }
                else{
                    resetButtons();
                    mDirt.setBackgroundColor(Color.parseColor("#8B4513"));
                    mDirt.setTextColor(Color.parseColor("#FFFFFF"));
                    currentColor = "#8B4513";
                }
                saveToBlast();
            }
        });
        mFractured.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!easy.isChecked()){
                    paintSection("#484848", "Fractured");
                }
                else{
                    resetButtons();
                    mFractured.setBackgroundColor(Color.parseColor("#484848"));
                    mFractured.setTextColor(Color.parseColor("#FFFFFF"));
                    currentColor = "#484848";
                }
                saveToBlast();
            }
        });

    }

    /**
     * Marks every block between the view's initialBlock and finalBlock with one colour and
     * category. Block bounds are depths in steps of one block (0.5 m or 1 ft), so index = depth /
     * step; in metres initialBlock 1.0 and finalBlock 2.5 touch indices 2, 3 and 4, and finalBlock
     * itself is excluded.
     */
    void paintSection(String color, String category){
        // Same step as saveToBlast and paintHole use, so block indices match the stored records.
        float step = metric ? 0.5f : 1f;
        // Acts only while the view reports an active selection. It clears the flag afterward, so
        // the next button tap needs a new selection.
        if (surfaceView.selecting){
            for(double i = surfaceView.initialBlock; i < surfaceView.finalBlock ;i+=step) {
                surfaceView.rockTypes.get((int)(((float)i)/step)).colorString = color;
                surfaceView.rockTypes.get((int)(((float)i)/step)).categoryName = category;
            }
            surfaceView.selecting = false;
            // Requests a redraw so the new colours appear.
            surfaceView.invalidate();
        }
        else{
            // Shown when no range is selected; the action has no listener.
            Snackbar.make(mainLayout, R.string.dl_nothing_selected
                    , Snackbar.LENGTH_LONG)
                    .setAction("Last Hole", null).show();
        }
    }

    /**
     * Gives every button its category colour, with white text on the darker ones. Used at start
     * and when easy mode is switched off.
     */
    void initializeButtons(){
        mClay.setBackgroundColor(Color.parseColor("#009688"));
        mWater.setBackgroundColor(Color.parseColor("#0277BD"));
        mSoftRock.setBackgroundColor(Color.parseColor("#FFEB3B"));
        mMediumRock.setBackgroundColor(Color.parseColor("#FFCA28"));
        mHardRock.setBackgroundColor(Color.parseColor("#FF9800"));
        mFault.setBackgroundColor(Color.parseColor("#37474F"));
        mClear.setBackgroundColor(Color.parseColor("#D32F2F"));
        mCavity.setBackgroundColor(Color.parseColor("#673AB7"));
        mBreak.setBackgroundColor(Color.parseColor("#CDDC39"));
        mLoose.setBackgroundColor(Color.parseColor("#F4A460"));
        mVoid.setBackgroundColor(Color.parseColor("#000080"));
        mDirt.setBackgroundColor(Color.parseColor("#8B4513"));
        mFractured.setBackgroundColor(Color.parseColor("#484848"));

        mClay.setTextColor(Color.parseColor("#FFFFFF"));
        mWater.setTextColor(Color.parseColor("#FFFFFF"));
        mFault.setTextColor(Color.parseColor("#FFFFFF"));
        mCavity.setTextColor(Color.parseColor("#FFFFFF"));
        mClear.setTextColor(Color.parseColor("#FFFFFF"));
        mVoid.setTextColor(Color.parseColor("#FFFFFF"));
        mDirt.setTextColor(Color.parseColor("#FFFFFF"));
        mFractured.setTextColor(Color.parseColor("#FFFFFF"));
    }
    /**
     * Sets every button to the plain background and darkens the text that was white, so the one
     * button highlighted next stands out in easy mode.
     */
    void resetButtons(){
        mClay.setBackgroundColor(Color.parseColor("#FAFAFA"));
        mWater.setBackgroundColor(Color.parseColor("#FAFAFA"));
        mSoftRock.setBackgroundColor(Color.parseColor("#FAFAFA"));
        mMediumRock.setBackgroundColor(Color.parseColor("#FAFAFA"));
        mHardRock.setBackgroundColor(Color.parseColor("#FAFAFA"));
        mFault.setBackgroundColor(Color.parseColor("#FAFAFA"));
        mClear.setBackgroundColor(Color.parseColor("#FAFAFA"));
        mCavity.setBackgroundColor(Color.parseColor("#FAFAFA"));
        mBreak.setBackgroundColor(Color.parseColor("#FAFAFA"));
        mLoose.setBackgroundColor(Color.parseColor("#FAFAFA"));
        mVoid.setBackgroundColor(Color.parseColor("#FAFAFA"));
        mDirt.setBackgroundColor(Color.parseColor("#FAFAFA"));
        mFractured.setBackgroundColor(Color.parseColor("#FAFAFA"));

        mClay.setTextColor(Color.parseColor("#000000"));
        mWater.setTextColor(Color.parseColor("#000000"));
        mFault.setTextColor(Color.parseColor("#000000"));
        mClear.setTextColor(Color.parseColor("#000000"));
        mLoose.setTextColor(Color.parseColor("#000000"));
        mVoid.setTextColor(Color.parseColor("#000000"));
        mDirt.setTextColor(Color.parseColor("#000000"));
        mFractured.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Moves to the next hole, resizes the view to its "Le", updates the label the same way
     * onCreate does and restores its blocks through paintHole. The caller runs CheckBounds
     * afterward.
     */
    void ScrollRight() throws JSONException {
        currentIndex++;
        surfaceView.calculateSize(Float.parseFloat(BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("Le")));
        if (useLabels){
            if (BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("La").equals("")) {
                mNumber.setText(BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("Nu"));
            }
            else{
                mNumber.setText(BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("La"));
            }
        }
        else{
            mNumber.setText(BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("Nu"));
        }
        paintHole();
        surfaceView.invalidate();
    }
    /**
     * Jump dialog that looks up a hole by its "Nu" text, compared exactly; the first match wins.
     */
    void showDialog(){

        final View view = getLayoutInflater().inflate(R.layout.dialog_change_hole, null);
        final EditText et_code = view.findViewById(R.id.et_holeNu);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setTitle(R.string.jump_to_hole)
                .setPositiveButton(android.R.string.ok, null) //Set to null. We override the onclick
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // getButton is called inside onShow, since the dialog has no buttons until it is
                // shown.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String holeCode = et_code.getText().toString();
                        Boolean found = false;

                        try {
                            for (int i = 0; i < BoreholesList.boreholeArray.length(); i++) {
                                if (BoreholesList.boreholeArray.getJSONObject(i).getString("Nu").equals(holeCode)){
                                    currentIndex = i;
                                    found = true;
                                    break;
                                }
                            }
                            // When nothing matches, the dialog stays open. The Snackbar action
                            // jumps to the last hole in the array and then closes the dialog.
                            if (!found){
                                Snackbar.make(view, "Hole Not Found", Snackbar.LENGTH_LONG)
                                        .setAction("Last Hole", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                try {
                                                    currentIndex = BoreholesList.boreholeArray.length()-1;
                                                    surfaceView.calculateSize(Float.parseFloat(BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("Le")));
                                                    // These jump paths always show "Nu", whatever
                                                    // useLabels is set to.
                                                    mNumber.setText(BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("Nu"));
                                                    paintHole();
                                                    surfaceView.invalidate();
                                                    CheckBounds();
                                                    dialog.dismiss();

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).show();
                            }
                            else{
                                // Same refresh order as a scroll: size the view, set the label,
                                // restore the blocks, redraw, update the arrows, then close.
                                surfaceView.calculateSize(Float.parseFloat(BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("Le")));
                                mNumber.setText(BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("Nu"));
                                paintHole();
                                surfaceView.invalidate();
                                CheckBounds();
                                dialog.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        dialog.show();
    }
    /**
     * Copies the stored category and colour of each block onto the view. Any JSONException,
     * including a missing "Dl" or fewer stored entries than blocks, replaces "Dl" with a record
     * built from the view's current blocks, using the view's step.
     */
    void paintHole() {
        try {
            // "Dl" is read as a string and parsed again, matching the gson JSON text that
            // saveToBlast and the fallback below store.
            String prev = BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("Dl");
            JSONObject prevInfo = new JSONObject(prev);
            JSONArray prevEleInfo = prevInfo.getJSONArray("holeLog");
            // Entries are matched to blocks by index. If the stored list is shorter than the
            // current block count, getJSONObject throws partway through, and blocks already copied
            // keep the stored values.
            for(int j = 0;j < surfaceView.rockTypes.size();j++){
                surfaceView.rockTypes.get(j).categoryName = prevEleInfo.getJSONObject(j).getString("nm");
                surfaceView.rockTypes.get(j).colorString = prevEleInfo.getJSONObject(j).getString("cl");
            }
        } catch (JSONException e) {
            try {
                // The fallback record holds the view's current blocks and the step for the units
                // in use; no modified value is set here.
                rootObject prevInfo = new rootObject();
                prevInfo.holeInfo = surfaceView.rockTypes;
                prevInfo.step = metric ? 0.5f : 1f;
                BoreholesList.boreholeArray.getJSONObject(currentIndex).put("Dl", gson.toJson(prevInfo));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Log.d("Prev Info","N\u00e3o Tem Info");
            Log.d("Exception", e.toString());
        }
    }
    /**
     * Mirror of ScrollRight, moving one hole back.
     */
    void ScrollLeft() throws JSONException {
            currentIndex--;
            surfaceView.calculateSize(Float.parseFloat(BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("Le")));
            if (useLabels) {
                if (BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("La").equals("")) {
                    mNumber.setText(BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("Nu"));
                } else {
                    mNumber.setText(BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("La"));
                }
            } else {
                mNumber.setText(BoreholesList.boreholeArray.getJSONObject(currentIndex).getString("Nu"));
            }
            paintHole();
            surfaceView.invalidate();
    }
    /**
     * With a single hole both arrows are hidden. Hidden arrows are also disabled, so they cannot
     * receive taps.
     */
    void CheckBounds(){
        if (BoreholesList.boreholeArray.length() == currentIndex+1){
            mRight.setEnabled(false);
            mRight.setVisibility(View.INVISIBLE);
        }
        else{
            mRight.setEnabled(true);
            mRight.setVisibility(View.VISIBLE);
        }
        if (currentIndex == 0){
            mLeft.setEnabled(false);
            mLeft.setVisibility(View.INVISIBLE);
        }
        else{
            mLeft.setEnabled(true);
            mLeft.setVisibility(View.VISIBLE);
        }
        // Publishes the index through a static field that BoreholeInfo reads.
        BoreholeInfo.pointerPosition = currentIndex;
    }
    /**
     * Rebuilds two records for the current hole from the view's blocks. "drill" holds the merged
     * depth ranges and "Dl" holds the full block state with a modified flag. It then collects
     * every hole whose "Dl" is modified and writes them all to the drill log file.
     */
    void saveToBlast(){
        ArrayList<drillLog> drillLogs = new ArrayList<>();
        float startPos = 0f;
        // Becomes true once empty blocks have closed the open range, so a run of several empty
        // blocks sets that range's end only at its first block.
        boolean gap = false;

        try {
            rootObject mHoleInfo = new rootObject();

            if (metric){
                mHoleInfo.step = 0.5f;
            }
            else{
                mHoleInfo.step = 1f;
            }

            mHoleInfo.holeInfo = surfaceView.rockTypes;
            // Starts false and becomes true below only when some block's colour differs from the
            // clear colour.
            mHoleInfo.modified = false;

            // Each block adds one step (0.5 in metres, 1 in feet) to the depth. Adjacent blocks with
            // the same category merge into one range, and empty blocks close the open range. Example
            // in metres with categories "", Clay, Clay, "", Water: Clay runs 0.5 to 1.5, the empty
            // block closes it, and Water runs 2.0 to 2.5.
            for(int i = 0; i < surfaceView.rockTypes.size(); i++){
                // an empty first block opens no range
                if(i == 0 && surfaceView.rockTypes.get(i).categoryName.equals("")){
                    startPos = startPos+mHoleInfo.step;
                    continue;
                }
                // A non-empty first block opens a range at depth 0.
                if(i == 0 && !surfaceView.rockTypes.get(i).categoryName.equals("")){
                    drillLog temp = new drillLog();
                    temp.from = startPos;
                    temp.type = surfaceView.rockTypes.get(i).categoryName;
                    drillLogs.add(temp);
                }
                else if(!surfaceView.rockTypes.get(i).categoryName.equals(surfaceView.rockTypes.get(i-1).categoryName)){
                    if(!surfaceView.rockTypes.get(i).categoryName.equals("")){
                        if(!surfaceView.rockTypes.get(i-1).categoryName.equals("")){
                            drillLogs.get(drillLogs.size()-1).to = startPos;
                        }
                        drillLog temp = new drillLog();
                        temp.from = startPos;
                        temp.type = surfaceView.rockTypes.get(i).categoryName;
                        drillLogs.add(temp);
                        gap = false;
                    }
                    else if(!gap){
                        drillLogs.get(drillLogs.size()-1).to = startPos;
                        gap = true;
                    }
                }
                startPos = startPos+mHoleInfo.step;
                // A non-empty last block closes the open range at the full depth. For three metric
                // blocks all Clay, that gives one range from 0 to 1.5.
                if(i == surfaceView.rockTypes.size()-1 && !surfaceView.rockTypes.get(i).categoryName.equals("")){
                    drillLogs.get(drillLogs.size()-1).to = startPos;
                }
            }
            // The ranges are stored as JSON text, not as a nested JSON array.
            BoreholesList.boreholeArray.getJSONObject(currentIndex).put("drill", gson.toJson(drillLogs));

            for(int i = 0; i<surfaceView.rockTypes.size(); i++){
                if(!(surfaceView.rockTypes.get(i).colorString.equals("#FAFAFA"))){
                    mHoleInfo.modified = true;
                    break;
                }
            }
            // "Dl" is written after the modified check, so the stored flag matches the blocks at
            // this moment.
            BoreholesList.boreholeArray.getJSONObject(currentIndex).put("Dl", gson.toJson(mHoleInfo));
            Log.d("Dl", gson.toJson(mHoleInfo));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray mDrill = new JSONArray();

        // Any hole whose "Dl" is missing, cannot be parsed or has no "modified" key is skipped by
        // the empty catch.
        for (int i = 0; i < BoreholesList.boreholeArray.length(); i++){
            try {
                JSONObject mLog = new JSONObject(BoreholesList.boreholeArray.getJSONObject(i).getString("Dl"));
                if (mLog.getBoolean("modified")) {
                    // "Pos" lets onCreate put each entry back on the right hole when the file is
                    // read.
                    mLog.put("Pos", i);
                    mDrill.put(mLog);
                }
            } catch (JSONException ignored) {

            }
        }

        // The whole modified set is written on every save, not just the current hole.
        mFile.saveDrillLog(mDrill, BoreholesList.userId, BoreholesList.blastID);
     }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_drill_log, menu);
        return true;
    }
    /**
     * Builds the same list as the file save and also adds each hole's "Nu", so the report names
     * the holes. The list is then passed on with the blast id and the sender name.
     */
    void sendDrillLog(String email, String nome){
        JSONArray mDrill = new JSONArray();

        for (int i = 0; i < BoreholesList.boreholeArray.length(); i++){
            try {
                JSONObject mLog = new JSONObject(BoreholesList.boreholeArray.getJSONObject(i).getString("Dl"));
                if (mLog.getBoolean("modified")) {
                    mLog.put("Nu", BoreholesList.boreholeArray.getJSONObject(i).getString("Nu"));
                    mLog.put("Pos", i);
                    mDrill.put(mLog);
                }
            } catch (JSONException ignored) {

            }
        }

        mNet.sendDrillReport(email, mDrill, BoreholesList.blastID, nome);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_sendDrillLog) {
            // With the default of 0, the wait check always passes when no earlier time is stored.
            Long lastReport = prefs.getLong("lastReport", 0);
            if (trial){
                // Allows a trial report only when more than 300000 ms have passed since
                // lastReport; timestamps come from Date.getTime in milliseconds.
                if (new Date().getTime()-lastReport > 300000) {
                    // get a layout inflater
                    LayoutInflater inflater = getLayoutInflater();
                    final View alertLayout = inflater.inflate(R.layout.dialog_trial_report, null);

                    final EditText emailAddress = alertLayout.findViewById(R.id.et_trialemail);

                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle("Send Report");

                    alert.setView(alertLayout);
                    // disallow cancel of AlertDialog on click of back button and outside touch
                    alert.setCancelable(false);
                    // These placeholder listeners create the Cancel and Send buttons. Send's
                    // listener is replaced after show so it can check the email first.
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    final AlertDialog dialog = alert.create();
                    dialog.show();

                    // Override the positive button after show so the dialog stays open on an invalid email
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sends only a valid address, under the fixed name "Android Trial",
                            // and closes the dialog after sending; otherwise the dialog stays open
                            // with a hint.
                            if (DrillLog.validate(emailAddress.getText().toString())) {
                                sendDrillLog(emailAddress.getText().toString(), "Android Trial");
                                dialog.dismiss();
                            }
                            else{
                                Snackbar.make(alertLayout, "Please Insert a Valid Email."
                                        , Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }

                        }
                    });
                }
                else{
                    String message;
                    // Milliseconds still to wait. If the last report was 100 s ago, this is
                    // 200000, which is 200 s; that is over 60, so the minute branch shows
                    // ceil(200000/60000) = 4.
                    double timeLeft = (300000-(new Date().getTime()-lastReport));
                    int timeToShow;
                    timeToShow = (int) Math.ceil(Math.ceil(timeLeft / 1000));
                    // Waits longer than 60 s are shown in whole minutes rounded up, shorter ones
                    // in seconds rounded up; 50000 ms left shows 50 seconds.
                    if (timeToShow > 60) {
                        timeToShow = (int) Math.ceil(Math.ceil(timeLeft / 60000));
                        message = "Please Wait Less Than " + timeToShow + " Minute(s) To Send Another Report (Trial Mode)";
                    }
                    else {
                        timeToShow = (int) Math.ceil(Math.ceil(timeLeft / 1000));
                        message = "Please Wait " + timeToShow + " Second(s) To Send Another Report (Trial Mode)";
                    }

                    // context is this activity, so the cast finds this screen's main layout.
                    Snackbar.make(((DrillLog)context).findViewById(R.id.mainLayout), message
                            , Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
            else{
                // Full users confirm first, then the report goes to BoreholesList.userEmail under
                // the stored user name.
                new AlertDialog.Builder(this)
                    .setTitle(R.string.send_drill_log)
                    .setMessage(R.string.send_drill_log_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendDrillLog(BoreholesList.userEmail, userName);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            }
            // The menu item is handled here, so it is not passed on to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp(){
        // Up navigation closes this screen instead of starting the parent.
        finish();
        return true;
    }

    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    public static boolean validate(String emailStr) {
        java.util.regex.Matcher matcher = VALID_EMAIL_ADDRESS_REGEX .matcher(emailStr);
        // With ^ and $ in the pattern, find succeeds only when the whole input matches.
        return matcher.find();
    }

}

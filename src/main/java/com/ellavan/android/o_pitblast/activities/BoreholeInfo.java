/*
 * Shows one borehole from a JSON array of holes, lets the user edit its geometry, switches,
 * problem lists and charge scaling, and writes it back on save. onCreate takes the array from
 * BoreholesList or from fileManager's temp copy, wires the listeners and calls refreshInfo.
 * refreshInfo clones the entry at pointerPosition into boreholeInfo and boreholeInfoOriginal, or
 * builds a new hole from the nearest existing one when that index holds none. Edits collect in
 * boreholeInfo and reach the array only through the save menu item, which stores lengths in
 * metres, sets change flags, then saves to file or online. onPause and onResume keep the temp copy
 * and the shared pointer in step.
 */
package com.ellavan.android.o_pitblast.activities;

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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.ellavan.android.o_pitblast.Deviation;
import com.ellavan.android.o_pitblast.DrillLog;
import com.ellavan.android.o_pitblast.Explosives;
import com.ellavan.android.o_pitblast.R;
import com.ellavan.android.o_pitblast.fileManager;
import com.ellavan.android.o_pitblast.internetUtils;
import com.ellavan.android.o_pitblast.sensorClass;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoreholeInfo extends AppCompatActivity {

    /**
     * Working copy of the hole at pointerPosition. Every refreshInfo call replaces it with a fresh
     * clone. Dialogs, switches and the recalculate button edit it, and the save item writes it
     * into boreholeArray. Being public and static, the one object can be reached from any class in
     * the app and outlives this instance.
     */
    public static JSONObject boreholeInfo;
    /**
     * A second clone, taken from the same array entry at the same moment as boreholeInfo and never
     * edited here. The online save sends it beside the edited copy.
     */
    public static JSONObject boreholeInfoOriginal;
    /**
     * These two flags mirror whether VCh and VGm are other than "0". The validate buttons flip
     * them, and refreshInfo resets them from the loaded hole; when the key is missing, the value
     * from the previously shown hole stays.
     */
    boolean bValidCharge;
    boolean bValidGeometry;
    /**
     * Blast-level data. Its initialX and initialY are added to each hole's relative PX/PY for
     * display and subtracted again on save.
     */
    JSONObject extraInfo;
    Button btValidateCharge;
    Button btValidadeGeometry;
    ImageButton blast;
    ImageButton left;
    Button mDrillLog;
    Button mComments;
    ImageButton right;
    Switch sWaterP;
    Switch sDeleted;
    Switch sRedrill;
    ImageView mCompass;
    ImageView mAngle;
    ImageView mRefreshCharge;
    ImageView mNot;
    ImageView mYes;
    ImageView mWaterInfo;
    ImageView mRedrillInfo;
    ImageView mDeletedInfo;
    ImageView mChargeInfo;
    ImageView mStemmingInfo;
    Button mDeviation;
    MenuItem item_save;
    View validGeometry;
    View validCharge;
    internetUtils internetU;
    Context context;
    fileManager fileM;
    EditText eBoreholeLength;
    EditText eBoreholeStemming;
    EditText eBoreholeDiameter;
    EditText eBoreholeSubdrilling;
    EditText eBoreholeAzimuth;
    EditText eBoreholeAngle;
    EditText eBoreholeUTMX;
    EditText eBoreholeUTMY;
    TextView eBoreholePlannedLength;
    TextView eBoreholePlannedStemming;
    TextView eBoreholePlannedDiameter;
    TextView eBoreholePlannedSubdrilling;
    TextView eBoreholePlannedAzimuth;
    TextView eBoreholePlannedAngle;
    TextView eBoreholePlannedUTMX;
    TextView eBoreholePlannedUTMY;
    TextView eTotalCharge;
    TextView mBoreholeNu;
    TextView geometryHeader;
    TextView chargeHeader;
    TextView numberLabel;
    /**
     * When BoreholesList.boreholeArray is set, this field refers to that same array object, so a
     * save writes into the list's data as well. Otherwise it is parsed from the temp file.
     */
    JSONArray boreholeArray;
    boolean newHole;
    String userEmail;
    /**
     * Name of the SharedPreferences file that onCreate reads for the email, trial, metric and
     * labels settings and the four problem catalogs.
     */
    String MY_PREFS_NAME = "vault";
    String boreholeNu;
    /**
     * The "offline" intent extra. The menu and the save item compare it with "true" to choose
     * between a file save and an online update.
     */
    String offline;
    /**
     * Non-null only while a hole placed at a new position has not been saved yet. In that state
     * refreshInfo builds the hole from scratch, the charge button is refused, and the save item
     * appends the hole and clears this field. newX and newY go straight into PX/PY, so they use
     * the same relative frame.
     */
    String newX;
    String newY;
    /**
     * Number and label given to a newly placed hole; refreshInfo stores them as Nu and La.
     */
    String nu_New;
    String la_New;
    /**
     * JSON catalogs of selectable problems for each class, "[]" when the preference is absent.
     * Entries are matched by "id" and shown by "text". Each entry is copied whole into Pr, where
     * later filtering reads its "class", so every entry needs all three keys.
     */
    String sstemmingProblems;
    String sredrillProblems;
    String sdeletedProblems;
    String schargeProblems;
    /**
     * Index into boreholeArray of the hole on screen. When it points past the last entry,
     * refreshInfo takes its new-hole branch. It is public and static, so it keeps its value
     * between instances and other classes can change it.
     */
    public static int pointerPosition;
    /**
     * True shows metres and kilograms, false shows feet and pounds. Lengths in boreholeInfo are
     * kept in metres either way, and only the fields are converted.
     */
    boolean metric;
    boolean trial;
    boolean labels;
    /**
     * Cleared in onCreate. If it is set by the time of a save, the hole's charge is marked as
     * changed even when the totals moved by 0.1 or less. It is public and static, so other classes
     * can set it.
     */
    public static boolean charge_changed;
    private static final String TAG = "BoreholeInfo";
    /**
     * Water column in the screen's unit. refreshInfo loads WC and converts it to feet in imperial
     * mode; the water dialog and the switch edit it; the save item converts it back with toStored.
     */
    double waterColumn;
    Menu myMenu;
    /**
     * The two sensor dialogs reassign both readouts each time they open; previewsValue shows the
     * field's text from when the dialog opened.
     */
    TextView previewsValue;
    public TextView sensorData;
    /**
     * Charged volume, in stored units, of the hole as last loaded or last rescaled. The
     * recalculate button divides the new volume by it to get the charge factor.
     */
    double initialVolume;
    /**
     * Started when a compass or angle dialog opens and stopped by that dialog's buttons. Its
     * azimuth and treatedX give the values written into the fields.
     */
    sensorClass sensorC;

    /**
     * Writes boreholeArray and extraInfo to the temp copy that onCreate and onResume read when
     * BoreholesList has no array. Only the array is written, so edits still held in boreholeInfo
     * and not yet saved through the menu are not in this copy.
     */
    @Override
    protected void onPause() {
        fileM.saveTemp(boreholeArray, extraInfo);
        super.onPause();
    }

    /**
     * Reads preferences, loads the hole array, binds the views, fills the screen through
     * refreshInfo and wires every listener. fileM must exist before the temp read. refreshInfo
     * must run after the views are bound, since it writes into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borehole_info);

        // Each opening of the screen starts with no pending charge change.
        charge_changed = false;

        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        userEmail = prefs.getString("email", null);
        trial = prefs.getBoolean("trial", false);
        sstemmingProblems = prefs.getString("stemming_problems", "[]");
        sredrillProblems = prefs.getString("redrill_problems", "[]");
        sdeletedProblems = prefs.getString("deleted_problems", "[]");
        schargeProblems = prefs.getString("charge_problems", "[]");
        metric = prefs.getBoolean("metric", true);
        labels = prefs.getBoolean("labels", false);
        context = this;

        mDeviation = (Button) findViewById(R.id.bt_deviation);
        mDeviation.setTextColor(getResources().getColor(R.color.colorPrimary));

        // The deviation button stays visible only when the text after the first "@" of the stored
        // email equals this domain and the account is not a trial.
        if (!userEmail.split("@")[1].equals("vendor.example") || trial) {
            mDeviation.setVisibility(View.GONE);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        fileM = new fileManager(this);

        //fall back to the temp copy when the list holds no data
        if (null == BoreholesList.boreholeArray) {
            //read from temp
            String[] contents = fileM.readTemp();

            // contents[0] holds the hole array and contents[1] the blast extra info. If either
            // fails to parse, the matching field stays null.
            try {
                extraInfo = new JSONObject(contents[1]);
                boreholeArray = new JSONArray(contents[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // These are references, not copies, so this screen and the list work on the same JSON
            // objects.
            extraInfo = BoreholesList.blastExtraInfo;
            boreholeArray = BoreholesList.boreholeArray;
        }

        internetU = new internetUtils(this);
        sensorC = new sensorClass(this);

        //referencing views
        mBoreholeNu = (TextView) findViewById(R.id.tv_boreholeNumber);
        eTotalCharge = (TextView) findViewById(R.id.totalCharge);
        numberLabel = (TextView) findViewById(R.id.tv_number_label);
        geometryHeader = (TextView) findViewById(R.id.tv_geometry_header);
        chargeHeader = (TextView) findViewById(R.id.tv_charge_header);
        sDeleted = (Switch) findViewById(R.id.sw_deleted);
        sWaterP = (Switch) findViewById(R.id.sw_waterP);
        sRedrill = (Switch) findViewById(R.id.sw_reDrill);
        mNot = (ImageView) findViewById(R.id.notIcon);
        mYes = (ImageView) findViewById(R.id.yesIcon);
        mWaterInfo = (ImageView) findViewById(R.id.waterInfo);
        mRedrillInfo = (ImageView) findViewById(R.id.redrillInfo);
        mDeletedInfo = (ImageView) findViewById(R.id.deletedInfo);
        mChargeInfo = (ImageView) findViewById(R.id.chargeInfo);
        mRefreshCharge = (ImageView) findViewById(R.id.recalculateCharge);
        mStemmingInfo = (ImageView) findViewById(R.id.stemmingInfo);
        validCharge = (View) findViewById(R.id.view_valid_charge);
        validGeometry = (View) findViewById(R.id.view_valid_geometry);
        eBoreholeLength = (EditText) findViewById(R.id.boreHole_length);
        eBoreholeStemming = (EditText) findViewById(R.id.boreHole_stemming);
        eBoreholeDiameter = (EditText) findViewById(R.id.boreHole_diameter);
        eBoreholeSubdrilling = (EditText) findViewById(R.id.boreHole_subdrilling);
        eBoreholeAzimuth = (EditText) findViewById(R.id.boreHole_azimuth);
        eBoreholeAngle = (EditText) findViewById(R.id.boreHole_angle);
        eBoreholeUTMX = (EditText) findViewById(R.id.boreHole_utmX);
        eBoreholeUTMY = (EditText) findViewById(R.id.boreHole_utmY);
        eBoreholePlannedLength = (TextView) findViewById(R.id.boreHole_planned_length);
        eBoreholePlannedStemming = (TextView) findViewById(R.id.boreHole_planned_stemming);
        eBoreholePlannedDiameter = (TextView) findViewById(R.id.boreHole_planned_diameter);
        eBoreholePlannedSubdrilling = (TextView) findViewById(R.id.boreHole_planned_subdrilling);
        eBoreholePlannedAngle = (TextView) findViewById(R.id.boreHole_planned_angle);
        eBoreholePlannedAzimuth = (TextView) findViewById(R.id.boreHole_planned_azimuth);
        eBoreholePlannedUTMX = (TextView) findViewById(R.id.boreHole_planned_utmX);
        eBoreholePlannedUTMY = (TextView) findViewById(R.id.boreHole_planned_utmY);
        left = (ImageButton) findViewById(R.id.left_bt);
        right = (ImageButton) findViewById(R.id.right_bt);
        blast = (ImageButton) findViewById(R.id.blast_bt);
        mCompass = (ImageView) findViewById(R.id.compass);
        mAngle = (ImageView) findViewById(R.id.angle);
        mDrillLog = (Button) findViewById(R.id.bt_drillLog);
        mComments = (Button) findViewById(R.id.bt_comments);
        btValidadeGeometry = (Button) findViewById(R.id.bt_validate_geometry);
        btValidateCharge = (Button) findViewById(R.id.bt_validate_charge);

        //set label for Geometry and Charge
        if (!metric) {
            // The headers name the unit the fields are shown in: feet and pounds in imperial mode,
            // metres and kilograms otherwise.
            geometryHeader.setText(String.format(getResources().getString(R.string.bh_title_geometry), getResources().getString(R.string.unit_feet)));
            chargeHeader.setText(String.format(getResources().getString(R.string.bh_title_charge), getResources().getString(R.string.unit_pounds)));
        } else {
            geometryHeader.setText(String.format(getResources().getString(R.string.bh_title_geometry), getResources().getString(R.string.unit_meters)));
            chargeHeader.setText(String.format(getResources().getString(R.string.bh_title_charge), getResources().getString(R.string.unit_kg)));
        }

        if (!labels) {
            // Chooses the caption for the identifier at the top. refreshInfo fills that identifier
            // with La or Nu according to the same labels preference.
            numberLabel.setText(getResources().getString(R.string.bh_number_label));
        } else {
            numberLabel.setText(getResources().getString(R.string.bh_label_label));
        }

        //get list data
        Intent intent = getIntent();
        // pointerPosition and the new-hole extras are read only when a "position" extra is
        // present; without it, the static pointerPosition keeps its last value. refreshInfo runs
        // whenever an intent exists.
        if (intent != null) {
            if (intent.hasExtra("position")) {
                pointerPosition = intent.getIntExtra("position", 0);
                offline = intent.getStringExtra("offline");
                newX = intent.getStringExtra("PX");
                newY = intent.getStringExtra("PY");
                nu_New = intent.getStringExtra("Nu");
                la_New = intent.getStringExtra("La");
                // A null PX extra means an existing hole is being opened.
                if (null == newX) {
                    Log.d("Null", "Not a new Hole");
                }

                Log.d(TAG, offline);
            }
            refreshInfo();
        }

        // The drill log and comments screens are given the array index of the hole on screen.
        mDrillLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, DrillLog.class);
                intent.putExtra("position", pointerPosition);
                startActivity(intent);
            }
        });

        mComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CommentActivity.class);
                intent.putExtra("position", pointerPosition);
                startActivity(intent);
            }
        });

        btValidateCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press flips the flag, the panel colour and VCh between "1" and "0". The
                // value is only written into boreholeInfo, so it reaches boreholeArray on the next
                // save.
                if (bValidCharge) {
                    bValidCharge = false;
                    validCharge.setBackgroundColor(Color.parseColor("#efeff5"));
                    try {
                        boreholeInfo.put("VCh", "0");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    bValidCharge = true;
                    validCharge.setBackgroundColor(Color.parseColor("#ff7800"));
                    try {
                        boreholeInfo.put("VCh", "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        btValidadeGeometry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as for the charge, applied to the geometry flag, its panel and VGm.
                if (bValidGeometry) {
                    bValidGeometry = false;
                    validGeometry.setBackgroundColor(Color.parseColor("#efeff5"));
                    try {
                        boreholeInfo.put("VGm", "0");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    bValidGeometry = true;
                    validGeometry.setBackgroundColor(Color.parseColor("#9000aa"));
                    try {
                        boreholeInfo.put("VGm", "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mDeviation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other screens, the deviation screen receives the hole number from Nu
                // under the "position" key, not the array index.
                Intent intent = new Intent(context, Deviation.class);
                intent.putExtra("position", boreholeNu);
                startActivity(intent);
            }
        });

        // Unchecking removes every Pr entry of class "deleted" and resets the icon, whether the
        // user does it or refreshInfo calls setChecked(false). Checking leaves Pr alone, so
        // reasons are only added through the info dialog.
        sDeleted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    mDeletedInfo.setImageResource(R.drawable.ic_info_outline);

                    try {
                        // getString returns JSON text whether Pr holds a string or a JSONArray put
                        // by an earlier edit, so it can be parsed again. An empty string means no
                        // problems.
                        String auxPr = boreholeInfo.getString("Pr");
                        if (!auxPr.isEmpty()) {
                            JSONArray auxA = new JSONArray(auxPr);
                            JSONArray newA = new JSONArray();
                            for (int i = 0; i < auxA.length(); i++) {
                                if (!(auxA.getJSONObject(i).getString("class").equals("deleted"))) {
                                    newA.put(auxA.getJSONObject(i));
                                }
                            }
                            boreholeInfo.put("Pr", newA);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Unchecking resets the water column to 0, so a later save stores WC as 0. Checking does
        // not set a level.
        sWaterP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    mWaterInfo.setImageResource(R.drawable.ic_info_outline);
                    waterColumn = 0;
                }
            }
        });

        // Same as the deleted switch, for entries of class "redrill".
        sRedrill.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    mRedrillInfo.setImageResource(R.drawable.ic_info_outline);

                    try {
                        String auxPr = boreholeInfo.getString("Pr");
                        if (!auxPr.isEmpty()) {
                            JSONArray auxA = new JSONArray(auxPr);
                            JSONArray newA = new JSONArray();
                            for (int i = 0; i < auxA.length(); i++) {
                                if (!(auxA.getJSONObject(i).getString("class").equals("redrill"))) {
                                    newA.put(auxA.getJSONObject(i));
                                }
                            }
                            boreholeInfo.put("Pr", newA);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Opens a multi-choice list of the deletion reasons from the catalog, pre-ticked from Pr.
        // On OK it rewrites Pr's "deleted" entries from the final ticks.
        mDeletedInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final JSONArray items = new JSONArray(sdeletedProblems);
                    final CharSequence[] textItems = new CharSequence[items.length()];
                    for (int i = 0; i < items.length(); i++) {
                        textItems[i] = items.getJSONObject(i).getString("text");
                    }
                    String savedIndexs = boreholeInfo.getString("Pr");

                    // Ticks every catalog row whose id matches a saved "deleted" entry. Several
                    // saved entries with one id tick a single row, and after OK that id appears
                    // once.
                    boolean[] checkedItems = new boolean[items.length()];
                    if (!savedIndexs.isEmpty()) {
                        JSONArray auxIndex = new JSONArray(savedIndexs);
                        JSONArray auxCorrect = new JSONArray();

                        for (int i = 0; i < auxIndex.length(); i++) {
                            if (auxIndex.getJSONObject(i).getString("class").equals("deleted")) {
                                auxCorrect.put(auxIndex.getJSONObject(i));
                            }
                        }

                        for (int i = 0; i < auxCorrect.length(); i++) {
                            for (int y = 0; y < items.length(); y++) {
                                if (auxCorrect.getJSONObject(i).getString("id").equals(items.getJSONObject(y).getString("id"))) {
                                    checkedItems[y] = true;
                                }
                            }
                        }
                    }

                    //compile which items are selected
                    final ArrayList selectedItems = new ArrayList();
                    // selectedItems holds row indices as Integer objects. It starts from the
                    // pre-ticked rows, and the dialog listener keeps it in step with the ticks.
                    for (int i = 0; i < checkedItems.length; i++) {
                        if (checkedItems[i]) {
                            selectedItems.add(i);
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(BoreholeInfo.this);
                    // Set the dialog title
                    builder.setTitle(R.string.delete_hole_reason)
                            // Specify the list array, the items to be selected by default (null for none),
                            // and the listener through which to receive callbacks when items are selected
                            .setMultiChoiceItems(textItems, checkedItems,
                                    new DialogInterface.OnMultiChoiceClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                            // On removal, which is boxed with Integer.valueOf so
                                            // that ArrayList.remove(Object) drops that value
                                            // rather than the element at position which.
                                            if (isChecked) {
                                                // If the user checked the item, add it to the selected items
                                                selectedItems.add(which);
                                            } else if (selectedItems.contains(which)) {
                                                // Else, if the item is already in the array, remove it
                                                selectedItems.remove(Integer.valueOf(which));
                                            }
                                        }
                                    })

                            // Set the action buttons
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // OK rebuilds Pr: entries of other classes are kept in order,
                                    // then the catalog object of each ticked row is appended. For
                                    // example, Pr [redrill id 2, deleted id 5] with catalog rows
                                    // id 5 and id 7 both ticked becomes [redrill id 2, row id 5,
                                    // row id 7].
                                    try {
                                        String savedIndexs = boreholeInfo.getString("Pr");
                                        JSONArray items2 = new JSONArray();
                                        //add the previous items correctly
                                        if (!savedIndexs.isEmpty()) {
                                            JSONArray auxIndex = new JSONArray(savedIndexs);

                                            for (int i = 0; i < auxIndex.length(); i++) {
                                                if (!(auxIndex.getJSONObject(i).getString("class").equals("deleted"))) {
                                                    items2.put(auxIndex.getJSONObject(i));
                                                }
                                            }
                                        }

                                        //add all the newly selected items
                                        for (int i = 0; i < selectedItems.size(); i++) {
                                            // The raw list returns Object, so the index is read
                                            // back through its text.
                                            items2.put(items.getJSONObject(Integer.parseInt(selectedItems.get(i).toString())));
                                        }

                                        boreholeInfo.put("Pr", items2);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Any tick turns the deleted switch on. No ticks only resets
                                    // the icon and leaves the switch as it was. Cancel changes
                                    // nothing.
                                    if (selectedItems.size() > 0) {
                                        sDeleted.setChecked(true);
                                        mDeletedInfo.setImageResource(R.drawable.ic_info);
                                    } else {
                                        mDeletedInfo.setImageResource(R.drawable.ic_info_outline);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    //NONE HAPPENS
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same dialog as for deletion, for "stemming" entries. OK only updates the icon, as there
        // is no stemming switch.
        mStemmingInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final JSONArray items = new JSONArray(sstemmingProblems);
                    final CharSequence[] textItems = new CharSequence[items.length()];
                    for (int i = 0; i < items.length(); i++) {
                        textItems[i] = items.getJSONObject(i).getString("text");
                    }
                    String savedIndexs = boreholeInfo.getString("Pr");

                    boolean[] checkedItems = new boolean[items.length()];
                    if (!savedIndexs.isEmpty()) {
                        JSONArray auxIndex = new JSONArray(savedIndexs);
                        JSONArray auxCorrect = new JSONArray();

                        for (int i = 0; i < auxIndex.length(); i++) {
                            if (auxIndex.getJSONObject(i).getString("class").equals("stemming")) {
                                auxCorrect.put(auxIndex.getJSONObject(i));
                            }
                        }

                        for (int i = 0; i < auxCorrect.length(); i++) {
                            for (int y = 0; y < items.length(); y++) {
                                if (auxCorrect.getJSONObject(i).getString("id").equals(items.getJSONObject(y).getString("id"))) {
                                    checkedItems[y] = true;
                                }
                            }
                        }
                    }

                    //compile which items are selected
                    final ArrayList selectedItems = new ArrayList();
                    for (int i = 0; i < checkedItems.length; i++) {
                        if (checkedItems[i]) {
                            selectedItems.add(i);
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(BoreholeInfo.this);
                    // Set the dialog title
                    builder.setTitle(R.string.incorrect_hole_stemming)
                            // Specify the list array, the items to be selected by default (null for none),
                            // and the listener through which to receive callbacks when items are selected
                            .setMultiChoiceItems(textItems, checkedItems,
                                    new DialogInterface.OnMultiChoiceClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                            if (isChecked) {
                                                // If the user checked the item, add it to the selected items
                                                selectedItems.add(which);
                                            } else if (selectedItems.contains(which)) {
                                                // Else, if the item is already in the array, remove it
                                                selectedItems.remove(Integer.valueOf(which));
                                            }
                                        }
                                    })

                            // Set the action buttons
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        String savedIndexs = boreholeInfo.getString("Pr");
                                        JSONArray items2 = new JSONArray();
                                        //add the previous items correctly
                                        if (!savedIndexs.isEmpty()) {
                                            JSONArray auxIndex = new JSONArray(savedIndexs);

                                            for (int i = 0; i < auxIndex.length(); i++) {
                                                if (!(auxIndex.getJSONObject(i).getString("class").equals("stemming"))) {
                                                    items2.put(auxIndex.getJSONObject(i));
                                                }
                                            }
                                        }

                                        //add all the newly selected items
                                        for (int i = 0; i < selectedItems.size(); i++) {
                                            items2.put(items.getJSONObject(Integer.parseInt(selectedItems.get(i).toString())));
                                        }

                                        boreholeInfo.put("Pr", items2);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (selectedItems.size() > 0) {
                                        mStemmingInfo.setImageResource(R.drawable.ic_info);
                                    } else {
                                        mStemmingInfo.setImageResource(R.drawable.ic_info_outline);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    //NONE HAPPENS
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Edits the water column in the screen's unit. Text that does not parse gives 0. A
        // positive value turns the water switch on, while 0 only resets the icon and leaves the
        // switch as it was. The value stays in waterColumn until a save.
        mWaterInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = getLayoutInflater();
                final View alertLayout = inflater.inflate(R.layout.dialog_water_level, null);


                final EditText water_level = (EditText) alertLayout.findViewById(R.id.et_water_level);
                water_level.setText(String.valueOf(waterColumn));

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(R.string.dialog_water_level);
                // this is set the view from XML inside AlertDialog
                alert.setView(alertLayout);
                // allow cancel of AlertDialog on click of back button and outside touch
                alert.setCancelable(true);

                alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        try {
                            waterColumn = Double.parseDouble(water_level.getText().toString());
                        } catch (Exception e) {
                            waterColumn = 0;
                        }

                        if (waterColumn > 0) {
                            sWaterP.setChecked(true);
                            mWaterInfo.setImageResource(R.drawable.ic_info);
                        } else {
                            mWaterInfo.setImageResource(R.drawable.ic_info_outline);
                        }
                    }

                });

                alert.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //dismiss the dialog
                        dialog.dismiss();
                    }
                });


                AlertDialog dialog = alert.create();
                dialog.show();

            }
        });

        // Same dialog as for deletion, for "redrill" entries; any tick turns the redrill switch
        // on.
        mRedrillInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    final JSONArray items = new JSONArray(sredrillProblems);
                    final CharSequence[] textItems = new CharSequence[items.length()];
                    for (int i = 0; i < items.length(); i++) {
                        textItems[i] = items.getJSONObject(i).getString("text");
                    }
                    String savedIndexs = boreholeInfo.getString("Pr");

                    boolean[] checkedItems = new boolean[items.length()];
                    if (!savedIndexs.isEmpty()) {
                        JSONArray auxIndex = new JSONArray(savedIndexs);
                        JSONArray auxCorrect = new JSONArray();

                        for (int i = 0; i < auxIndex.length(); i++) {
                            if (auxIndex.getJSONObject(i).getString("class").equals("redrill")) {
                                auxCorrect.put(auxIndex.getJSONObject(i));
                            }
                        }
                        for (int i = 0; i < auxCorrect.length(); i++) {
                            for (int y = 0; y < items.length(); y++) {
                                if (auxCorrect.getJSONObject(i).getString("id").equals(items.getJSONObject(y).getString("id"))) {
                                    checkedItems[y] = true;
                                }
                            }
                        }
                    }

                    //compile which items are selected
                    final ArrayList selectedItems = new ArrayList();
                    for (int i = 0; i < checkedItems.length; i++) {
                        if (checkedItems[i]) {
                            selectedItems.add(i);
                        }
                    }
                    Log.d("Selected Items", selectedItems.toString());

                    AlertDialog.Builder builder = new AlertDialog.Builder(BoreholeInfo.this);
                    //Setting the dialog title
                    builder.setTitle(R.string.redrill_hole_reason)
                            //Specify the list array, items to be 
                            //selected by default and the listener
                            //through which callbacks when items are selected
                            //are received
                            .setMultiChoiceItems(textItems, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    if (isChecked) {
                                        //user checks an item; add it to items selected
                                        selectedItems.add(which);
                                    } else if (selectedItems.contains(which)) {
                                        //user unCheck
                                        //item already in list; remove it
                                        selectedItems.remove(Integer.valueOf(which));
                                    }
                                }
                            })

                            //Set the action buttons
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        String savedIndexs = boreholeInfo.getString("Pr");
                                        JSONArray items2 = new JSONArray();
                                        //add the previous items correctly
                                        if (!savedIndexs.isEmpty()) {
                                            JSONArray auxIndex = new JSONArray(savedIndexs);

                                            for (int i = 0; i < auxIndex.length(); i++) {
                                                if (!(auxIndex.getJSONObject(i).getString("class").equals("redrill"))) {
                                                    items2.put(auxIndex.getJSONObject(i));
                                                }
                                            }

                                        }
                                        //add all the newly selected items

                                        for (int i = 0; i < selectedItems.size(); i++) {
                                            items2.put(items.getJSONObject(Integer.parseInt(selectedItems.get(i).toString())));
                                        }

                                        boreholeInfo.put("Pr", items2);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (selectedItems.size() > 0) {
                                        sRedrill.setChecked(true);
                                        mRedrillInfo.setImageResource(R.drawable.ic_info);
                                    } else {
                                        mRedrillInfo.setImageResource(R.drawable.ic_info_outline);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    //NONE HAPPENS
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same dialog as for deletion, for "charge" entries; OK only updates the icon.
        mChargeInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    final JSONArray items = new JSONArray(schargeProblems);
                    final CharSequence[] textItems = new CharSequence[items.length()];
                    for (int i = 0; i < items.length(); i++) {
                        textItems[i] = items.getJSONObject(i).getString("text");
                    }
                    String savedIndexs = boreholeInfo.getString("Pr");

                    boolean[] checkedItems = new boolean[items.length()];
                    if (!savedIndexs.isEmpty()) {
                        JSONArray auxIndex = new JSONArray(savedIndexs);
                        JSONArray auxCorrect = new JSONArray();

                        for (int i = 0; i < auxIndex.length(); i++) {
                            if (auxIndex.getJSONObject(i).getString("class").equals("charge")) {
                                auxCorrect.put(auxIndex.getJSONObject(i));
                            }
                        }

                        for (int i = 0; i < auxCorrect.length(); i++) {
                            for (int y = 0; y < items.length(); y++) {
                                if (auxCorrect.getJSONObject(i).getString("id").equals(items.getJSONObject(y).getString("id"))) {
                                    checkedItems[y] = true;
                                }
                            }
                        }
                    }

                    //compile which items are selected
                    final ArrayList selectedItems = new ArrayList();
                    for (int i = 0; i < checkedItems.length; i++) {
                        if (checkedItems[i]) {
                            selectedItems.add(i);
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(BoreholeInfo.this);
                    // Set the dialog title
                    builder.setTitle(R.string.incorrect_charge_reason)
                            // Specify the list array, the items to be selected by default (null for none),
                            // and the listener through which to receive callbacks when items are selected
                            .setMultiChoiceItems(textItems, checkedItems,
                                    new DialogInterface.OnMultiChoiceClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                            if (isChecked) {
                                                // If the user checked the item, add it to the selected items
                                                selectedItems.add(which);
                                            } else if (selectedItems.contains(which)) {
                                                // Else, if the item is already in the array, remove it
                                                selectedItems.remove(Integer.valueOf(which));
                                            }
                                        }
                                    })

                            // Set the action buttons
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        String savedIndexs = boreholeInfo.getString("Pr");
                                        JSONArray items2 = new JSONArray();
                                        //add the previous items correctly
                                        if (!savedIndexs.isEmpty()) {
                                            JSONArray auxIndex = new JSONArray(savedIndexs);

                                            for (int i = 0; i < auxIndex.length(); i++) {
                                                if (!(auxIndex.getJSONObject(i).getString("class").equals("charge"))) {
                                                    items2.put(auxIndex.getJSONObject(i));
                                                }
                                            }
                                        }

                                        //add all the newly selected items
                                        for (int i = 0; i < selectedItems.size(); i++) {
                                            items2.put(items.getJSONObject(Integer.parseInt(selectedItems.get(i).toString())));
                                        }

                                        boreholeInfo.put("Pr", items2);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (selectedItems.size() > 0) {
                                        mChargeInfo.setImageResource(R.drawable.ic_info);
                                    } else {
                                        mChargeInfo.setImageResource(R.drawable.ic_info_outline);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    //NONE HAPPENS
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Moving to another hole reloads it from boreholeArray through refreshInfo, so unsaved
        // edits to the current boreholeInfo are dropped. The bound keeps the index at 0 or above.
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pointerPosition > 0) {
                    pointerPosition = pointerPosition - 1;
                }
                refreshInfo(); //print the information on the current Pointer Position
            }
        });

        mRefreshCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toStored turns the feet shown in imperial mode back into stored metres, so the
                // new volume uses the same units as initialVolume.
                double newLe = toStored("Le", Double.parseDouble(eBoreholeLength.getText().toString()));
                double newSt = toStored("St", Double.parseDouble(eBoreholeStemming.getText().toString()));
                double newDi = toStored("Di", Double.parseDouble(eBoreholeDiameter.getText().toString()));
                // This is the charged volume of a cylinder: the part of the hole below the
                // stemming. The fields are taken in metres, as for the volume at load.
                double newVolume = Math.PI * Math.pow((newDi / 2), 2) * (newLe - newSt);
                // Worked example: diameter 0.1, length 10 and stemming 3 give π·0.05²·7 ≈ 0.05498.
                // A length of 12 gives π·0.05²·9 ≈ 0.07069, a factor of about 1.2857, shown
                // rounded to 1.286. The equality test below is exact, so any change in volume
                // opens the apply dialog.
                double factor = newVolume / initialVolume;
                final String factor1 = String.valueOf(Math.round(factor * 1000d) / 1000d);

                Log.d("Initial vs Current", initialVolume + " - " + newVolume);
                Log.d("Multiplier Factor", factor + "x");

                if (factor != 1) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(BoreholeInfo.this).create();

                    // Setting Dialog Title
                    alertDialog.setTitle("You are Altering the Charge");

                    // Setting Dialog Message
                    alertDialog.setMessage("Charge Value will be changed by a factor of: " + factor1 + "x");

                    // Apply multiplies the qty of every bulk and cartridge entry in EaQ by the
                    // unrounded factor and stores EaQ back as text. It then makes the new volume
                    // the baseline, so a second press with no further edits gives factor 1.
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Apply", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                //Apply Factor in the Calculations
                                //If there is things in the EaQ
                                JSONArray auxEaQ = new JSONArray(boreholeInfo.getString("EaQ"));
                                // Entries of any other mytype keep their quantity.
                                for (int i = 0; i < auxEaQ.length(); i++) {
                                    if (auxEaQ.getJSONObject(i).getString("mytype").equals("bulk")) {
                                        double quantity = Double.parseDouble(auxEaQ.getJSONObject(i).getString("qty"));
                                        auxEaQ.getJSONObject(i).put("qty", String.valueOf(quantity * factor));
                                    }

                                    if (auxEaQ.getJSONObject(i).getString("mytype").equals("cartridge")) {
                                        double quantity = Double.parseDouble(auxEaQ.getJSONObject(i).getString("qty"));
                                        auxEaQ.getJSONObject(i).put("qty", String.valueOf(quantity * factor));
                                    }
                                }
                                boreholeInfo.put("EaQ", auxEaQ.toString());
                                initialVolume = newVolume;
                                refreshChargeInfo();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });

                    // Declining leaves EaQ and initialVolume as they were, so the same factor is
                    // offered again on the next press.
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Don't Apply", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();

                } else { //volume unchanged
                    AlertDialog alertDialog = new AlertDialog.Builder(BoreholeInfo.this).create();
                    alertDialog.setTitle("Warning");
                    alertDialog.setMessage("No relevant changes in volume where found");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }


            }
        });



        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the last array index.
                if (pointerPosition < boreholeArray.length() - 1) {
                    pointerPosition = pointerPosition + 1;
                }
                refreshInfo(); //print the information on the current Pointer Position
            }
        });

        // Opens a dialog over the compass readings. Back and outside touches cannot dismiss it, so
        // it closes only through Cancel or Confirm, and each of those stops the compass.
        mCompass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Showing Alert Dialog
                LayoutInflater inflater = getLayoutInflater();

                //Inflating a custom layout
                final View alertLayout = inflater.inflate(R.layout.dialog_sensors, null);

                //Finding the view with the newly inflated layout
                sensorData = (TextView) alertLayout.findViewById(R.id.sensorInfo);
                previewsValue = (TextView) alertLayout.findViewById(R.id.previewsValue);
                // Shows the azimuth field's current text inside the dialog.
                previewsValue.setText(String.format(getResources().getString(R.string.previous_azimuth), eBoreholeAzimuth.getText()));

                sensorC.startCompass();

                //Instancing the alertdialogBuilder
                AlertDialog.Builder alert = new AlertDialog.Builder(BoreholeInfo.this);
                alert.setTitle("Azimuth");
                alert.setView(alertLayout);
                alert.setCancelable(false);

                //If the user hits cancel stop the compass service
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sensorC.stopCompass();
                    }
                });

                //If the users hits confirm stop the compass and add the value to the EditText
                alert.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sensorC.stopCompass();
                        EditText confirmIt = (EditText) findViewById(R.id.boreHole_azimuth);
                        // Confirm writes the reading into the azimuth field only; boreholeInfo's
                        // Az changes at the next save.
                        confirmIt.setText(String.valueOf(sensorC.azimuth));
                    }
                });

                AlertDialog dialog = alert.create();
                dialog.show();
            }
        });

        // Same dialog as the compass one, driven by the accelerometer for the angle field; both
        // buttons stop the sensor.
        mAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Showing Alert Dialog
                LayoutInflater inflater = getLayoutInflater();

                //Inflating a custom layout
                final View alertLayout = inflater.inflate(R.layout.dialog_sensors, null);

                //Finding the view with the newly inflated layout
                sensorData = (TextView) alertLayout.findViewById(R.id.sensorInfo);
                previewsValue = (TextView) alertLayout.findViewById(R.id.previewsValue);
                previewsValue.setText(String.format(getResources().getString(R.string.previous_angle), eBoreholeAngle.getText()));

                sensorC.startAccelerometer();

                //Instancing the alertdialogBuilder
                AlertDialog.Builder alert = new AlertDialog.Builder(BoreholeInfo.this);
                alert.setTitle("Angle");
                alert.setView(alertLayout);
                alert.setCancelable(false);

                //If the user hits cancel stop the accelerometer
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sensorC.stopAccelerometer();
                    }
                });

                //If the users hits confirm stop the accelerometer and add the value to the EditText
                alert.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sensorC.stopAccelerometer();
                        EditText confirmIt = (EditText) findViewById(R.id.boreHole_angle);
                        // Confirm writes treatedX into the angle field; An is updated only at the
                        // next save.
                        confirmIt.setText(String.valueOf(sensorC.treatedX));
                    }
                });

                AlertDialog dialog = alert.create();
                dialog.show();
            }
        });

        blast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new hole is not in boreholeArray until it is saved, and the explosives screen
                // receives only the array index, so it is refused until then.
                if (null != newX) {
                    Snackbar.make(findViewById(R.id.boreholeInfo_layout), "Please Save The Borehole Before Editing Charge Propreties", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else {
                    Intent myIntent = new Intent(BoreholeInfo.this, Explosives.class);
                    //tell Explosives which hole is being edited
                    myIntent.putExtra("pointerPosition", pointerPosition);
                    startActivity(myIntent);
                }
            }
        });
    }

    /**
     * Charged volume of a cylinder from the stored Le, Di and St: π·(Di/2)²·(Le−St). For example,
     * Di 0.1, Le 10 and St 3 give 0.007854·7 ≈ 0.05498. A missing key throws JSONException, and a
     * stemming longer than the hole gives a negative volume.
     */
    public double calculateVolume(JSONObject boreholeInfo) throws JSONException {
        double length = Double.parseDouble(boreholeInfo.getString("Le"));
        double diameter = Double.parseDouble(boreholeInfo.getString("Di"));
        double stemming = Double.parseDouble(boreholeInfo.getString("St"));
        double area = Math.PI * Math.pow((diameter / 2), 2);
        double cVolume = area * (length - stemming);

        Log.d("Charge Volume", cVolume + " m3");
        return cVolume;
    }

    /**
     * Loads the hole at pointerPosition into boreholeInfo and into every field, icon and switch on
     * screen. Any JSONException, including an index past the end of the array, sends it to the
     * catch branch, which builds a new hole at newX/newY from the nearest existing hole.
     */
    public void refreshInfo() {

        // The arrows are hidden at the ends of the array.
        if (pointerPosition <= 0) {
            left.setVisibility(View.INVISIBLE);
        } else {
            left.setVisibility(View.VISIBLE);
        }

        if (pointerPosition >= (boreholeArray.length() - 1)) {
            right.setVisibility(View.INVISIBLE);
        } else {
            right.setVisibility(View.VISIBLE);
        }

        boolean redrill = false;
        boolean deleted = false;
        boolean charge = false;
        boolean stemming = false;
        try {
            //read the information and clone it
            String currentData = boreholeArray.getJSONObject(pointerPosition).toString();

            // Parsing the text twice gives two objects that are independent of the array entry and
            // of each other. Edits therefore stay out of boreholeArray until a save, and
            // boreholeInfoOriginal keeps the loaded values. initialVolume is then taken from this
            // clone.
            boreholeInfo = new JSONObject(currentData);
            boreholeInfoOriginal = new JSONObject(currentData);

            //read and calculate volume
            initialVolume = calculateVolume(boreholeInfo);

            // A missing VGm or VCh leaves the flag from the previously shown hole; any value other
            // than "0" counts as validated.
            try {
                if (boreholeInfo.getString("VGm").equals("0")) {
                    bValidGeometry = false;
                } else {
                    bValidGeometry = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (boreholeInfo.getString("VCh").equals("0")) {
                    bValidCharge = false;
                } else {
                    bValidCharge = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (bValidGeometry) {
                validGeometry.setBackgroundColor(Color.parseColor("#9000aa"));
            } else {
                validGeometry.setBackgroundColor(Color.parseColor("#efeff5"));
            }

            if (bValidCharge) {
                validCharge.setBackgroundColor(Color.parseColor("#ff7800"));
            } else {
                validCharge.setBackgroundColor(Color.parseColor("#efeff5"));
            }

            // A Pr of "]" is treated as empty and written back as "", the form that the dialogs
            // and listeners read as no problems.
            if (boreholeInfo.getString("Pr").equals("]")) {
                boreholeInfo.put("Pr", "");
            }

            String savedIndexs = boreholeInfo.getString("Pr");

            if (savedIndexs.equals("]")) {
                savedIndexs = "";
            }

            // Sets one flag for each problem class found in Pr; these flags drive the four info
            // icons.
            if (!savedIndexs.isEmpty()) {
                JSONArray auxA = new JSONArray(savedIndexs);
                for (int y = 0; y < auxA.length(); y++) {
                    if (auxA.getJSONObject(y).getString("class").equals("redrill")) {
                        redrill = true;
                    }
                    if (auxA.getJSONObject(y).getString("class").equals("deleted")) {
                        deleted = true;
                    }
                    if (auxA.getJSONObject(y).getString("class").equals("charge")) {
                        charge = true;
                    }
                    if (auxA.getJSONObject(y).getString("class").equals("stemming")) {
                        stemming = true;
                    }
                }
            }

            // WC defaults to 0 when it is missing or not numeric. In imperial mode it is converted
            // to feet further down.
            waterColumn = boreholeInfo.optDouble("WC", 0);

            if (waterColumn > 0) {
                mWaterInfo.setImageResource(R.drawable.ic_info);
            } else {
                mWaterInfo.setImageResource(R.drawable.ic_info_outline);
            }

            if (deleted) {
                mDeletedInfo.setImageResource(R.drawable.ic_info);
            } else {
                mDeletedInfo.setImageResource(R.drawable.ic_info_outline);
            }
            if (redrill) {
                mRedrillInfo.setImageResource(R.drawable.ic_info);
            } else {
                mRedrillInfo.setImageResource(R.drawable.ic_info_outline);
            }
            if (stemming) {
                mStemmingInfo.setImageResource(R.drawable.ic_info);
            } else {
                mStemmingInfo.setImageResource(R.drawable.ic_info_outline);
            }
            if (charge) {
                mChargeInfo.setImageResource(R.drawable.ic_info);
            } else {
                mChargeInfo.setImageResource(R.drawable.ic_info_outline);
            }

            //if its already linked with an EaQ
            JSONArray auxEaQ = new JSONArray(boreholeInfo.getString("EaQ"));
            // Sums qty over EaQ, with bulk entries going into TEB and cartridge entries into TEC;
            // other types are not counted.
            double auxTEB = 0;
            double auxTEC = 0;
            //Get the TEB and TEC of the EaQ
            for (int i = 0; i < auxEaQ.length(); i++) {
                if (auxEaQ.getJSONObject(i).getString("mytype").equals("bulk")) {
                    auxTEB = auxTEB + Double.parseDouble(auxEaQ.getJSONObject(i).getString("qty"));
                }

                if (auxEaQ.getJSONObject(i).getString("mytype").equals("cartridge")) {
                    //cartridges without a weight get a default one
                    try {
                        auxEaQ.getJSONObject(i).getString("weight");
                    } catch (Exception e) {
                        //put a weight
                        auxEaQ.getJSONObject(i).put("weight", "10");
                    }

                    auxTEC = auxTEC + Double.parseDouble(auxEaQ.getJSONObject(i).getString("qty"));
                }
            }

            // Metric shows the sum to one decimal, while imperial converts it to pounds at two
            // decimals. For example, 12.34 + 5 = 17.34 shows as 17.3, or as 38.23 lb.
            if (!metric) {
                float charge2 = ((float) auxTEB + (float) auxTEC);
                eTotalCharge.setText(String.valueOf(toPounds(charge2)));
            } else {
                eTotalCharge.setText(String.valueOf(Math.round((auxTEB + auxTEC) * 10d) / 10d));
            }
            boreholeNu = boreholeInfo.getString("Nu");

            // The switches follow "1" in WCP, El and Red. Changing a switch here fires its
            // listener just as a user's tap would.
            if (boreholeInfo.getString("WCP").equals("1")) {
                sWaterP.setChecked(true);
            } else {
                sWaterP.setChecked(false);
            }

            if (boreholeInfo.getString("El").equals("1")) {
                sDeleted.setChecked(true);
            } else {
                sDeleted.setChecked(false);
            }

            if (boreholeInfo.getString("Red").equals("1")) {
                sRedrill.setChecked(true);
            } else {
                sRedrill.setChecked(false);
            }

            // Geometry is stored in metres. Imperial mode shows each value through toFeet,
            // diameter included, and also turns waterColumn into feet.
            if (metric) {
                eBoreholeLength.setText(boreholeInfo.getString("Le"));
                eBoreholeStemming.setText(boreholeInfo.getString("St"));
                eBoreholeSubdrilling.setText(boreholeInfo.getString("Sd"));
                eBoreholeDiameter.setText(boreholeInfo.getString("Di"));
            } else {
                eBoreholeLength.setText(String.valueOf(toFeet(Float.parseFloat(boreholeInfo.getString("Le")))));
                eBoreholeStemming.setText(String.valueOf(toFeet(Float.parseFloat(boreholeInfo.getString("St")))));
                eBoreholeSubdrilling.setText(String.valueOf(toFeet(Float.parseFloat(boreholeInfo.getString("Sd")))));
                eBoreholeDiameter.setText(String.valueOf(toFeet(Float.parseFloat(boreholeInfo.getString("Di")))));
                waterColumn = toFeet(Float.parseFloat(boreholeInfo.getString("WC")));
            }

            // Planned values are optional: if any of the four keys is missing, all four show N/A.
            try {
                if (!metric) {
                    eBoreholePlannedDiameter.setText(String.valueOf(toFeet(Float.parseFloat(boreholeInfo.getString("pDi")))));
                    eBoreholePlannedLength.setText(String.valueOf(toFeet(Float.parseFloat(boreholeInfo.getString("pLe")))));
                    eBoreholePlannedStemming.setText(String.valueOf(toFeet(Float.parseFloat(boreholeInfo.getString("pSt")))));
                    eBoreholePlannedSubdrilling.setText(String.valueOf(toFeet(Float.parseFloat(boreholeInfo.getString("pSd")))));
                } else {
                    eBoreholePlannedDiameter.setText(boreholeInfo.getString("pDi"));
                    eBoreholePlannedLength.setText(boreholeInfo.getString("pLe"));
                    eBoreholePlannedStemming.setText(boreholeInfo.getString("pSt"));
                    eBoreholePlannedSubdrilling.setText(boreholeInfo.getString("pSd"));
                }
            } catch (JSONException e) {
                eBoreholePlannedDiameter.setText("N/A");
                eBoreholePlannedLength.setText("N/A");
                eBoreholePlannedStemming.setText("N/A");
                eBoreholePlannedSubdrilling.setText("N/A");
            }

            // Angle and azimuth are shown as stored in either unit mode.
            eBoreholeAngle.setText(boreholeInfo.getString("An"));
            eBoreholeAzimuth.setText(boreholeInfo.getString("Az"));

            // PX/PY are relative to the blast origin in extraInfo. The field shows the absolute
            // value rounded to 3 decimals; for example, 12.3456 + 500000 shows as 500012.346.
            eBoreholeUTMX.setText(String.valueOf(Math.round(1000d * (Double.parseDouble(boreholeInfo.getString("PX")) + Double.parseDouble(extraInfo.getString("initialX")))) / 1000d));
            eBoreholeUTMY.setText(String.valueOf(Math.round(1000d * (Double.parseDouble(boreholeInfo.getString("PY")) + Double.parseDouble(extraInfo.getString("initialY")))) / 1000d));

            // As above, one missing planned key shows N/A in all four planned position fields.
            try {
                eBoreholePlannedUTMY.setText(String.valueOf(Math.round(1000d * (Double.parseDouble(boreholeInfo.getString("pPY")) + Double.parseDouble(extraInfo.getString("initialY")))) / 1000d));
                eBoreholePlannedAngle.setText(boreholeInfo.getString("pAn"));
                eBoreholePlannedAzimuth.setText(boreholeInfo.getString("pAz"));
                eBoreholePlannedUTMX.setText(String.valueOf(Math.round(1000d * (Double.parseDouble(boreholeInfo.getString("pPX")) + Double.parseDouble(extraInfo.getString("initialX")))) / 1000d));
            } catch (JSONException e) {
                eBoreholePlannedUTMY.setText("N/A");
                eBoreholePlannedAngle.setText("N/A");
                eBoreholePlannedAzimuth.setText("N/A");
                eBoreholePlannedUTMX.setText("N/A");
            }

            //Charge Indicator
            if (boreholeInfo.getString("Ch").equals("1")) {
                // Ch "1" shows the charged icon; any other value shows the not-charged one.
                mYes.setVisibility(View.VISIBLE);
                mNot.setVisibility(View.GONE);
            } else {
                mYes.setVisibility(View.GONE);
                mNot.setVisibility(View.VISIBLE);
            }

            // In this branch the title uses Nu. The large identifier uses La only when labels are
            // on and La is not empty.
            this.setTitle(String.format(getResources().getString(R.string.title_activity_borehole_info), boreholeNu));
            if (!labels || boreholeInfo.getString("La").equals("")) {
                mBoreholeNu.setText(boreholeInfo.getString("Nu"));
            } else {
                mBoreholeNu.setText(boreholeInfo.getString("La"));
            }

        } catch (JSONException e) {
            // Reached on any JSONException above; in the new-hole case, pointerPosition lies past
            // the array's end. The previous entry's Nu only feeds the title. At index 0 there is
            // no previous entry, so the lookup throws and the inner catch leaves the screen
            // unfilled.
            try {
                int previousNu = Integer.parseInt(boreholeArray.getJSONObject(pointerPosition - 1).getString("Nu"));

                boreholeInfo = new JSONObject();
                this.setTitle("Borehole (" + (previousNu + 1) + ")");
                left.setVisibility(View.INVISIBLE);
                right.setVisibility(View.INVISIBLE);
                //find the nearest existing hole to copy its geometry from
                float nearest[] = {0.0f, 0.0f};
                // The search starts from hole 0 and moves to a later hole only when it is strictly
                // closer, so ties go to the lowest index. Distances use relative PX/PY; for
                // example, a new point (5,5) against holes at (0,0), distance 7.07, and (4,6),
                // distance 1.41, picks index 1.
                nearest[0] = Float.parseFloat(boreholeArray.getJSONObject(0).getString("PX"));
                nearest[1] = Float.parseFloat(boreholeArray.getJSONObject(0).getString("PY"));
                double smallestDistance = Math.hypot(nearest[0] - Float.parseFloat(newX), nearest[1] - Float.parseFloat(newY));
                int bestPointer = 0;
                for (int i = 0; i < boreholeArray.length(); i++) {
                    nearest[0] = Float.parseFloat(boreholeArray.getJSONObject(i).getString("PX"));
                    nearest[1] = Float.parseFloat(boreholeArray.getJSONObject(i).getString("PY"));
                    //x1-x2, y1-y2
                    double currentDistance = Math.hypot(nearest[0] - Float.parseFloat(newX), nearest[1] - Float.parseFloat(newY));
                    if (currentDistance < smallestDistance) {
                        smallestDistance = currentDistance;
                        bestPointer = i;
                    }
                }

                Log.d("Bid", boreholeArray.getJSONObject(bestPointer).getString("BId"));
                // The new hole inherits blast id, length, stemming, subdrilling, angle, azimuth,
                // water column, PZ and diameter from the nearest hole. Problem lists and
                // explosives start empty and every flag starts at "0". Id is "-1" and GId is a
                // fresh random UUID.
                boreholeInfo.put("Nu", nu_New);
                boreholeInfo.put("Pi", "[]");
                boreholeInfo.put("VGm", "0");
                boreholeInfo.put("VCh", "0");
                boreholeInfo.put("La", la_New);
                boreholeInfo.put("Pr", "[]");
                boreholeInfo.put("Id", "-1");
                boreholeInfo.put("BId", boreholeArray.getJSONObject(bestPointer).getString("BId"));
                boreholeInfo.put("EaQ", "[]");
                boreholeInfo.put("Ch", "0");
                boreholeInfo.put("ChG", "0");
                boreholeInfo.put("ChC", "0");
                boreholeInfo.put("Le", boreholeArray.getJSONObject(bestPointer).getString("Le"));
                boreholeInfo.put("St", boreholeArray.getJSONObject(bestPointer).getString("St"));
                boreholeInfo.put("Sd", boreholeArray.getJSONObject(bestPointer).getString("Sd"));
                boreholeInfo.put("An", boreholeArray.getJSONObject(bestPointer).getString("An"));
                boreholeInfo.put("Az", boreholeArray.getJSONObject(bestPointer).getString("Az"));
                boreholeInfo.put("WC", boreholeArray.getJSONObject(bestPointer).getString("WC"));
                boreholeInfo.put("Co", "");
                boreholeInfo.put("TEB", "0");
                boreholeInfo.put("TEC", "0");
                boreholeInfo.put("WCP", "0");
                boreholeInfo.put("Red", "0");
                boreholeInfo.put("El", "0");
                boreholeInfo.put("GId", UUID.randomUUID().toString());
                boreholeInfo.put("PX", newX);
                boreholeInfo.put("PY", newY);
                boreholeInfo.put("PZ", boreholeArray.getJSONObject(bestPointer).getString("PZ"));
                boreholeInfo.put("Di", boreholeArray.getJSONObject(bestPointer).getString("Di"));

                Log.d("New X and Y", newX + " " + newY);
                // From here the screen is filled from the new object as for a loaded hole. In the
                // new-hole case the four problem flags are still false, so each problem icon shows
                // its outline.
                if (!labels || boreholeInfo.getString("La").equals("")) {
                    mBoreholeNu.setText(boreholeInfo.getString("Nu"));
                } else {
                    mBoreholeNu.setText(boreholeInfo.getString("La"));
                }

                if (boreholeInfo.getString("WCP").equals("1")) {
                    sWaterP.setChecked(true);
                } else {
                    sWaterP.setChecked(false);
                }

                if (boreholeInfo.getString("El").equals("1")) {
                    sDeleted.setChecked(true);
                } else {
                    sDeleted.setChecked(false);
                }

                if (boreholeInfo.getString("Red").equals("1")) {
                    sRedrill.setChecked(true);
                } else {
                    sRedrill.setChecked(false);
                }

                if (deleted) {
                    mDeletedInfo.setImageResource(R.drawable.ic_info);
                } else {
                    mDeletedInfo.setImageResource(R.drawable.ic_info_outline);
                }
                if (redrill) {
                    mRedrillInfo.setImageResource(R.drawable.ic_info);
                } else {
                    mRedrillInfo.setImageResource(R.drawable.ic_info_outline);
                }
                if (stemming) {
                    mStemmingInfo.setImageResource(R.drawable.ic_info);
                } else {
                    mStemmingInfo.setImageResource(R.drawable.ic_info_outline);
                }
                if (charge) {
                    mChargeInfo.setImageResource(R.drawable.ic_info);
                } else {
                    mChargeInfo.setImageResource(R.drawable.ic_info_outline);
                }

                if (Float.parseFloat(boreholeInfo.optString("WC", "0")) > 0) {
                    mWaterInfo.setImageResource(R.drawable.ic_info);
                } else {
                    mWaterInfo.setImageResource(R.drawable.ic_info_outline);
                }

                // A new hole has no explosives, so the total shows 0.0.
                eTotalCharge.setText(String.valueOf(Math.round(0 * 10d) / 10d));

                // Lengths are shown in feet in feet mode, as for an existing hole.
                eBoreholeLength.setText(metric ? boreholeInfo.getString("Le") : String.valueOf(toFeet(Float.parseFloat(boreholeInfo.getString("Le")))));
                eBoreholeStemming.setText(metric ? boreholeInfo.getString("St") : String.valueOf(toFeet(Float.parseFloat(boreholeInfo.getString("St")))));
                eBoreholeDiameter.setText(metric ? boreholeInfo.getString("Di") : String.valueOf(toFeet(Float.parseFloat(boreholeInfo.getString("Di")))));
                eBoreholeSubdrilling.setText(metric ? boreholeInfo.getString("Sd") : String.valueOf(toFeet(Float.parseFloat(boreholeInfo.getString("Sd")))));
                eBoreholeAngle.setText(boreholeInfo.getString("An"));
                eBoreholeAzimuth.setText(boreholeInfo.getString("Az"));
                // newX/newY are relative like PX/PY, so the origin is added for display here too.
                eBoreholeUTMX.setText(String.valueOf(Math.round(1000d * (Double.parseDouble(boreholeInfo.getString("PX")) + Double.parseDouble(extraInfo.getString("initialX")))) / 1000d));
                eBoreholeUTMY.setText(String.valueOf(Math.round(1000d * (Double.parseDouble(boreholeInfo.getString("PY")) + Double.parseDouble(extraInfo.getString("initialY")))) / 1000d));

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        //close the activity when the up button is pressed
        finish();
        // Up navigation closes the screen without saving; pending edits in boreholeInfo are not
        // written to the array.
        return true;
    }

    /**
     * The save item's title says whether saving goes to the device file or online; trial accounts
     * cannot use the online save.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.borehole_info, menu);
        myMenu = menu;
        item_save = menu.findItem(R.id.action_saveBorehole);

        if (offline.equals("true")) {
            item_save.setTitle(R.string.save_hole_offline);
        } else {
            item_save.setTitle(R.string.save_hole_online);
            if(trial) {
                item_save.setEnabled(false);
            }
        }
        return true;
    }

    /**
     * Fills empty geometry and position fields with "0" before the save parses them, since
     * Double.parseDouble rejects an empty string. Only exactly empty text is replaced.
     */
    void zeroIfEmpty() {
        if (eBoreholeLength.getText().toString().equals("")) {
            eBoreholeLength.setText("0");
        }
        if (eBoreholeStemming.getText().toString().equals("")) {
            eBoreholeStemming.setText("0");
        }
        if (eBoreholeDiameter.getText().toString().equals("")) {
            eBoreholeDiameter.setText("0");
        }
        if (eBoreholeSubdrilling.getText().toString().equals("")) {
            eBoreholeSubdrilling.setText("0");
        }
        if (eBoreholeAzimuth.getText().toString().equals("")) {
            eBoreholeAzimuth.setText("0");
        }
        if (eBoreholeAngle.getText().toString().equals("")) {
            eBoreholeAngle.setText("0");
        }
        if (eBoreholeUTMX.getText().toString().equals("")) {
            eBoreholeUTMX.setText("0");
        }
        if (eBoreholeUTMY.getText().toString().equals("")) {
            eBoreholeUTMY.setText("0");
        }
    }

    /**
     * Converts metres to feet, rounded to two decimals in float: 10 m × 3.28084 = 32.8084, which
     * ×100 rounds to 3281, giving 32.81.
     */
    Float toFeet(float meters) {
        meters = meters * (float) 3.28084;
        meters = Math.round(meters * 100);
        return meters / 100;
    }

    /**
     * Kilograms to pounds at two decimals: 10 kg gives 22.0462262, rounded to 22.05.
     */
    Float toPounds(float kilos) {
        kilos = Math.round(kilos * 2.20462262 * 100);
        return kilos / 100;
    }

    /**
     * Pounds to kilograms at two decimals: 22.05 lb gives 10.0017, rounded to 10.0.
     */
    float toKilos(float pounds) {
        pounds = Math.round(pounds / 2.20462262 * 100);
        return pounds / 100;
    }

    /**
     * Feet to metres at two decimals: 32.81 ft gives 10.0003, rounded to 10.0.
     */
    Float toMeters(float feet) {
        feet = feet / (float) 3.28084;
        feet = Math.round(feet * 100);
        return feet / 100;
    }

    /**
     * The metres of a length shown in the screen's unit. In feet mode a value that still shows
     * the stored one keeps the stored metres, which two-decimal feet do not always give back:
     * 0.115 m shows as 0.38 ft, and 0.38 ft is 0.12 m.
     */
    double toStored(String key, double shown) {
        if (metric) {
            return shown;
        }
        // Both sides are floats rounded by toFeet, so an untouched field matches exactly. For
        // example, a stored 2.345 shows as 7.69 ft, which toMeters would turn into 2.34; this test
        // returns the stored 2.345 instead.
        if ((float) shown == toFeet(Float.parseFloat(boreholeInfo.optString(key)))) {
            return Double.parseDouble(boreholeInfo.optString(key));
        }
        // Passing the Float through its text yields the short decimal, such as 0.12, where
        // widening the float directly would give 0.11999999731779099.
        return Double.parseDouble(String.valueOf(toMeters((float) shown)));
    }

    /**
     * The save item folds the fields and switches into boreholeInfo, computing the change flags
     * before the values are overwritten. It writes the hole into boreholeArray and then saves to
     * file, or saves online and recomputes the loaded percentage. Other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == R.id.action_saveBorehole) {
            // A new hole is appended first and newX is cleared. That unblocks the charge button
            // and makes later saves treat it as an existing hole.
            if (newX != null) {
                boreholeArray.put(boreholeInfo);
                newX = null;
            }
            zeroIfEmpty(); //if its any of the fields is empty, fill with zeroes

            try {
                //calculate the new TEB and TEC
                JSONObject infoToSave = boreholeInfo;
                // infoToSave is the same object as boreholeInfo, not a copy, so each put below
                // changes boreholeInfo too. The totals are summed from EaQ as in
                // refreshChargeInfo.
                JSONArray auxEaQ = new JSONArray(infoToSave.getString("EaQ"));
                double auxTEB = 0;
                double auxTEC = 0;
                //Get the TEB and TEC of the EaQ
                for (int i = 0; i < auxEaQ.length(); i++) {
                    if (auxEaQ.getJSONObject(i).getString("mytype").equals("bulk")) {
                        auxTEB = auxTEB + Double.parseDouble(auxEaQ.getJSONObject(i).getString("qty"));
                    }

                    if (auxEaQ.getJSONObject(i).getString("mytype").equals("cartridge")) {
                        auxTEC = auxTEC + Double.parseDouble(auxEaQ.getJSONObject(i).getString("qty"));
                    }
                }

                // ChG is set to "1" when any of length, stemming, angle, azimuth or subdrilling
                // differs from the stored value. Diameter is not part of this test. Lengths are
                // compared in metres.
                if (Double.parseDouble(infoToSave.getString("Le")) != toStored("Le", Double.parseDouble(eBoreholeLength.getText().toString())) || Double.parseDouble(infoToSave.getString("St")) != toStored("St", Double.parseDouble(eBoreholeStemming.getText().toString())) || Double.parseDouble(infoToSave.getString("An")) != Double.parseDouble(eBoreholeAngle.getText().toString()) || Double.parseDouble(infoToSave.getString("Az")) != Double.parseDouble(eBoreholeAzimuth.getText().toString()) || Double.parseDouble(infoToSave.getString("Sd")) != toStored("Sd", Double.parseDouble(eBoreholeSubdrilling.getText().toString()))) {
                    infoToSave.put("ChG", "1");
                }

                // TEB and TEC hold the totals from the last save, so the comparison below measures
                // the change since then.
                double oldTEB = Double.parseDouble(infoToSave.getString("TEB"));
                double oldTEC = Double.parseDouble(infoToSave.getString("TEC"));

                Log.d("Original TEB / TEC", oldTEB + " - " + oldTEC);
                Log.d("TEB / TEC", auxTEB + " - " + auxTEC);

                // Saving marks the hole as charged ("Ch" = "1") when its explosives list holds
                // anything.
                infoToSave.put("Ch", auxEaQ.length() > 0 ? "1" : "0");
                // ChC is set, together with a charge_changed marker, when either total moved by
                // more than 0.1 or the static flag was raised. For example, an old TEB of 50
                // against 50.05 is ignored, but against 50.2 it counts. This method never resets
                // ChG or ChC to "0".
                if (Math.abs(oldTEB - auxTEB) > 0.1 || Math.abs(oldTEC - auxTEC) > 0.1 || charge_changed) {
                    infoToSave.put("ChC", "1");
                    infoToSave.put("charge_changed", true);
                }

                //Marking wich information changed of this hole
                if (Double.parseDouble(infoToSave.getString("Le")) != toStored("Le", Double.parseDouble(eBoreholeLength.getText().toString()))) {
                    // Each *_changed marker is only set to true here and never removed, so it
                    // stays on the entry through later saves. All these tests read the old stored
                    // values and must stay before the writes further down.
                    infoToSave.put("length_changed", true);
                }

                // waterColumn is in the screen's unit, so it goes through toStored like the
                // lengths.
                if (Double.parseDouble(infoToSave.getString("WC")) != toStored("WC", waterColumn)) {
                    infoToSave.put("wc_changed", true);
                }

                if (Double.parseDouble(infoToSave.getString("An")) != Double.parseDouble(eBoreholeAngle.getText().toString())) {
                    infoToSave.put("angle_changed", true);
                }

                if (Double.parseDouble(infoToSave.getString("Az")) != Double.parseDouble(eBoreholeAzimuth.getText().toString())) {
                    infoToSave.put("azimuth_changed", true);
                }

                if (Double.parseDouble(infoToSave.getString("St")) != toStored("St", Double.parseDouble(eBoreholeStemming.getText().toString()))) {
                    infoToSave.put("stemming_changed", true);
                }

                if (Double.parseDouble(infoToSave.getString("Sd")) != toStored("Sd", Double.parseDouble(eBoreholeSubdrilling.getText().toString()))) {
                    infoToSave.put("subdrilling_changed", true);
                }

                if (Double.parseDouble(infoToSave.getString("Di")) != toStored("Di", Double.parseDouble(eBoreholeDiameter.getText().toString()))) {
                    infoToSave.put("diameter_changed", true);
                }

                // PX is stored relative to initialX, while the field shows the absolute coordinate
                // rounded as refreshInfo shows it, so the field is compared with that.
                if (Math.round(1000d * (Double.parseDouble(infoToSave.getString("PX")) + Double.parseDouble(extraInfo.getString("initialX")))) / 1000d != Double.parseDouble(eBoreholeUTMX.getText().toString())) {
                    infoToSave.put("utmx_changed", true);
                }

                if (Math.round(1000d * (Double.parseDouble(infoToSave.getString("PY")) + Double.parseDouble(extraInfo.getString("initialY")))) / 1000d != Double.parseDouble(eBoreholeUTMY.getText().toString())) {
                    infoToSave.put("utmy_changed", true);
                }

                // The switch markers compare the stored "1"/"0" with the current switch state.
                if (Integer.parseInt(infoToSave.getString("El")) != (sDeleted.isChecked() ? 1 : 0)) {
                    infoToSave.put("eliminated_changed", true);
                }

                if (Integer.parseInt(infoToSave.getString("Red")) != (sRedrill.isChecked() ? 1 : 0)) {
                    infoToSave.put("redrill_changed", true);
                }

                if (Integer.parseInt(infoToSave.getString("WCP")) != (sWaterP.isChecked() ? 1 : 0)) {
                    infoToSave.put("water_changed", true);
                }

                //CHECKED SWITCHES
                if (sDeleted.isChecked()) {
                    // Switches are stored as "1"/"0" strings, the form that refreshInfo reads.
                    infoToSave.put("El", "1");
                } else {
                    infoToSave.put("El", "0");
                }

                if (sRedrill.isChecked()) {
                    infoToSave.put("Red", "1");
                } else {
                    infoToSave.put("Red", "0");
                }

                if (sWaterP.isChecked()) {
                    infoToSave.put("WCP", "1");
                } else {
                    infoToSave.put("WCP", "0");
                }

                //if meters or feet
                if (metric) {
                    // Metric fields are stored as entered. They become numbers in the JSON, and
                    // getString still returns them as text when they are read back.
                    infoToSave.put("Le", Double.parseDouble(eBoreholeLength.getText().toString()));
                    infoToSave.put("St", Double.parseDouble(eBoreholeStemming.getText().toString()));
                    infoToSave.put("Sd", Double.parseDouble(eBoreholeSubdrilling.getText().toString()));
                    infoToSave.put("Di", Double.parseDouble(eBoreholeDiameter.getText().toString()));
                    infoToSave.put("WC", waterColumn);
                } else {
                    //if its feet make like original its saved in meters
                    infoToSave.put("Le", toStored("Le", Double.parseDouble(eBoreholeLength.getText().toString())));
                    // Imperial values go through toStored, so untouched fields keep their exact
                    // stored metres.
                    infoToSave.put("St", toStored("St", Double.parseDouble(eBoreholeStemming.getText().toString())));
                    infoToSave.put("Sd", toStored("Sd", Double.parseDouble(eBoreholeSubdrilling.getText().toString())));
                    infoToSave.put("Di", toStored("Di", Double.parseDouble(eBoreholeDiameter.getText().toString())));
                    infoToSave.put("WC", toStored("WC", waterColumn));
                }

                //Azimuth and Angle
                infoToSave.put("An", Double.parseDouble(eBoreholeAngle.getText().toString()));
                // Angle and azimuth are stored as entered in both modes.
                infoToSave.put("Az", Double.parseDouble(eBoreholeAzimuth.getText().toString()));
                //UTM
                Log.d("Initial Values", extraInfo.getString("initialX") + " " + Double.parseDouble(extraInfo.getString("initialY")));

                // The absolute position in the fields is stored relative to the blast origin
                // again, the inverse of refreshInfo's display.
                infoToSave.put("PX", Double.parseDouble(eBoreholeUTMX.getText().toString()) - Double.parseDouble(extraInfo.getString("initialX")));
                infoToSave.put("PY", Double.parseDouble(eBoreholeUTMY.getText().toString()) - Double.parseDouble(extraInfo.getString("initialY")));

                infoToSave.put("Co", boreholeInfo.get("Co"));
                infoToSave.put("Pi", boreholeInfo.get("Pi"));
                infoToSave.put("VGm", boreholeInfo.get("VGm"));
                infoToSave.put("VCh", boreholeInfo.get("VCh"));

                // The new totals become the baseline for the next save's ChC test.
                infoToSave.put("TEB", auxTEB);
                infoToSave.put("TEC", auxTEC);

                // Replaces the entry at the hole's index. For a new hole whose index equalled the
                // old array length, this is the entry just appended.
                boreholeArray.put(pointerPosition, infoToSave);

                // The offline branch stores the whole array through fileManager, takes back the
                // array it returns, and returns without recomputing the loaded percentage. The
                // online branch sends the edited hole with the original clone and carries on.
                if (offline.equals("true")) {
                    boreholeArray = fileM.saveBorehole(boreholeArray, BoreholesList.blastID, BoreholesList.projectId, BoreholesList.userId, pointerPosition, false);
                    return true;
                } else {
                    internetU.updateBorehole(infoToSave, boreholeInfoOriginal, userEmail, 0, null);
                }

                //recompute the blast's loaded percentage

                int total = 0;
                // The loaded percentage is holes with Ch "1" divided by all holes, ×100, at two
                // decimals, and is then written to the local blast list as text. loaded is a
                // float, so the division is not integer division. For example, 7 of 9 gives
                // 77.777…, which ×100 rounds to 7778, giving 77.78.
                float loaded = 0;

                for (int b = 0; b < boreholeArray.length(); b++) {
                    if (boreholeArray.getJSONObject(b).getString("Ch").equals("1")) {
                        loaded++;
                    }
                }
                total = boreholeArray.length();

                double percentage = (loaded / total) * 100;

                percentage = Math.round(percentage * 100d);
                percentage = percentage / 100d;


                Log.d("Loaded Percentage", String.valueOf(percentage));
                Log.d("Loaded Holes", String.valueOf(loaded));
                Log.d("Borehole Length", String.valueOf(boreholeArray.length()));
                Log.d("Project Id", String.valueOf(BoreholesList.projectId));

                //Modifies the percentage locally
                fileM.modifyBlastList(BoreholesList.projectId, BoreholesList.blastID, BoreholesList.userId, String.valueOf(percentage));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate and whenever the screen comes back to the front. It reloads the array
     * from the temp copy when the list has none and reloads the hole if the entry at
     * pointerPosition has another Nu. It also copies that entry's drill value into boreholeInfo
     * and recomputes the charge total.
     */
    @Override
    protected void onResume() {
        if (null == BoreholesList.boreholeArray) {
            //read from temp
            String[] contents = fileM.readTemp();

            try {
                extraInfo = new JSONObject(contents[1]);
                boreholeArray = new JSONArray(contents[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A missing drill key only skips the copy. A new hole past the end of the array throws at
        // once, so it is neither reloaded nor given a drill value.
        try {
            // The drill log may have moved to another hole (it publishes its index to
            // pointerPosition): that hole is loaded, as the arrows do.
            if (!boreholeArray.getJSONObject(pointerPosition).getString("Nu").equals(boreholeNu)) {
                refreshInfo();
            }
            boreholeInfo.put("drill", boreholeArray.getJSONObject(pointerPosition).getString("drill"));
        } catch (JSONException e) {
        }

        // The total is recomputed so that it reflects whatever EaQ boreholeInfo holds on return.
        refreshChargeInfo();

        super.onResume();
    }

    /**
     * Sums bulk and cartridge qty from boreholeInfo's EaQ and shows the total as refreshInfo does:
     * kilograms to one decimal, or pounds to two decimals. A missing or non-JSON EaQ is logged and
     * shows 0.
     */
    public void refreshChargeInfo() {
        double auxTEB = 0;
        double auxTEC = 0;

        try {
            JSONArray auxEaQ = new JSONArray(boreholeInfo.getString("EaQ"));
            //Get the TEB and TEC of the EaQ
            for (int i = 0; i < auxEaQ.length(); i++) {
                if (auxEaQ.getJSONObject(i).getString("mytype").equals("bulk")) {
                    auxTEB += Double.parseDouble(auxEaQ.getJSONObject(i).getString("qty"));
                }

                if (auxEaQ.getJSONObject(i).getString("mytype").equals("cartridge")) {
                    auxTEC += Double.parseDouble(auxEaQ.getJSONObject(i).getString("qty"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (metric) {
            eTotalCharge.setText(String.valueOf(Math.round((auxTEB + auxTEC) * 10d) / 10d));
        } else {
            float charge2 = ((float) auxTEB + (float) auxTEC);
            eTotalCharge.setText(String.valueOf(toPounds(charge2)));
        }
    }


}

/*
 * Shows and edits one borehole of a blast. Each hole is a JSON object inside a shared array that
 * comes either from BoreholesList's static list or from the fileManager cache. refreshViews
 * copies the hole at the static currentIndex into the switches, fields and icons, or builds a new
 * hole when that index has none. The listeners edit the hole's problem list and fill fields from
 * sensor readings. The save menu item copies the fields back and then either stores the whole
 * array locally or sends the one hole through internetUtils. onPause writes the array to the
 * cache and onResume reloads it when the static list is gone.
 */
package com.ellavan.android.o_pitblast;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoreholeInfo extends AppCompatActivity {

    private static final String LOG_TAG = "BoreholeInfo";
    Switch deletedSwitch, redrillSwitch;
    Switch waterPresentSwitch;
    /**
     * sensorInfoText and previewValueText are reassigned every time a sensor dialog opens, so they
     * always point at the views of the most recently inflated dialog.
     */
    TextView totalChargeText, boreholeNumberText, sensorInfoText, previewValueText;
    ImageView yesIcon, notIcon;
    /**
     * Index of the shown hole in holes. Because it is static, it keeps its value across instances
     * of this screen. It is set from the "position" extra, moved by the arrow buttons, and passed
     * on to DrillLog and Explosives.
     */
    public static int currentIndex;
    EditText lengthField, stemmingField, subdrillingField, angleField, azimuthField, utmXField, utmYField;
    ImageButton leftButton, rightButton, blastButton;
    Button drillLogButton, deviationButton;
    Context context;
    ImageView waterInfoIcon, redrillInfoIcon, deletedInfoIcon, chargeInfoIcon, stemmingInfoIcon, compassIcon, angleIcon;
    fileManager localStore;
    internetUtils remoteSync;
    /**
     * offline holds the "offline" extra and is compared with "true" to choose between local
     * storage and sending. newX and newY hold the "PX"/"PY" extras. They stay non-null only while
     * a new, unsaved hole is shown; during that time the charge screen is blocked and a save
     * appends the hole.
     */
    String offline, newX, newY;
    Menu menu;
    MenuItem saveItem;
    String email;
    boolean trial;
    /**
     * JSON text of the four problem catalogs read from preferences. Each entry is read for "id"
     * and "text". Once copied into a hole's "Pr" list, an entry is matched by its "class".
     */
    String stemmingProblems, redrillProblems, deletedProblems, chargeProblems;
    /**
     * Hole objects keyed by short codes. Values arrive as strings when loaded, while a save writes
     * several of them back as numbers.
     */
    JSONArray holes;
    /**
     * Must hold "initialX" and "initialY". These offsets are added to each hole's PX/PY for
     * display and subtracted again on save.
     */
    JSONObject projectInfo;
    /**
     * The hole being shown. For an existing hole this is the very object stored in holes, so
     * listener edits to "Pr" change the array directly. A newly built hole joins a list only when
     * it is saved.
     */
    JSONObject currentHole;
    /**
     * Supplies azimuth and angle values for the two sensor dialogs, which start and stop its
     * readings.
     */
    sensorClass angleSensor;
    String holeNumber;
    String prefsName = "vault";

    /**
     * Finishes the activity and reports the event as handled by returning true.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Copies the hole at currentIndex into the screen and hides each arrow at its end of the
     * array. Any JSONException in the main block sends control to the catch block, which builds a
     * new hole. This happens when currentIndex is one past the last hole.
     */
    public void refreshViews() {

        // Problem flags that choose filled or outline info icons. They stay false for an empty
        // problem list, and the catch block reads them as they were left.
        boolean deleted = false,redrill=false, stemming=false, charge=false;

        if (currentIndex <= 0) {
            leftButton.setVisibility(View.INVISIBLE);
        } else {
            leftButton.setVisibility(View.VISIBLE);
        }
        if (currentIndex < holes.length() - 1) {
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.INVISIBLE);
        }

        try {
            currentHole = holes.getJSONObject(currentIndex);

            // A stored "Pr" of "]" is rewritten to an empty string inside the hole itself. Later
            // readers, such as the dialogs and switch listeners, then treat it as an empty list
            // instead of trying to parse it.
            if(currentHole.getString("Pr").equals("]")){
                currentHole.put("Pr", "");
            }

            String problemsJson = currentHole.getString("Pr");

            if(problemsJson.equals("]")){
                problemsJson = "";
            }

            if(problemsJson.isEmpty()){
                deleted = false;
                redrill = false;
                stemming = false;
            }else{
                // Every entry must carry "class"; an entry without it throws and sends control to
                // the new-hole branch. One entry of a class is enough to set that class's flag,
                // and unknown classes are ignored.
                JSONArray problems = new JSONArray(problemsJson);
                for(int i =0;i<problems.length();i++){
                    if(problems.getJSONObject(i).getString("class").equals("redrill")){
                        redrill=true;
                    }
                    if(problems.getJSONObject(i).getString("class").equals("deleted")){
                        deleted=true;
                    }
                    if(problems.getJSONObject(i).getString("class").equals("charge")){
                        charge=true;
                    }

                    if(problems.getJSONObject(i).getString("class").equals("stemming")){
                        stemming=true;
                    }
                }
            }

            // A filled icon means at least one reason of that class is saved on the hole; an
            // outline icon means none.
            if(deleted){
                deletedInfoIcon.setImageResource(R.drawable.ic_info);
            }else{
                deletedInfoIcon.setImageResource(R.drawable.ic_info_outline);
            }
            if(redrill){
                redrillInfoIcon.setImageResource(R.drawable.ic_info);
            }else{
                redrillInfoIcon.setImageResource(R.drawable.ic_info_outline);
            }
            if(stemming){
                stemmingInfoIcon.setImageResource(R.drawable.ic_info);
            }else{
                stemmingInfoIcon.setImageResource(R.drawable.ic_info_outline);
            }
            if(charge){
                chargeInfoIcon.setImageResource(R.drawable.ic_info);
            }else{
                chargeInfoIcon.setImageResource(R.drawable.ic_info_outline);
            }

            double totalPf = 0,totalNg = 0;
            // Bulk and cartridge quantities are summed and shown rounded to one decimal. For
            // example, 12.34 + 3.3 = 15.64; times 10 is 156.4, Math.round gives 156, and dividing
            // by 10 shows 15.6. Entries of any other mytype are skipped, and "qty" must be numeric
            // text.
            JSONArray explosives = new JSONArray(currentHole.getString("EaQ"));
            for(int i =0;i<explosives.length();i++){
                if(explosives.getJSONObject(i).getString("mytype").equals("bulk")){
                    totalPf+=Double.parseDouble(explosives.getJSONObject(i).getString("qty"));
                }
                if(explosives.getJSONObject(i).getString("mytype").equals("cartridge")){
                    totalNg+=Double.parseDouble(explosives.getJSONObject(i).getString("qty"));
                }
            }
            totalChargeText.setText(String.valueOf((double) Math.round((totalPf + totalNg) * 10)/10));
            holeNumber = currentHole.getString("Nu");
            // Flags are stored as the text "1" or "0"; any other value leaves the switch off.
            // Changing a switch here also fires its listener when the state flips, and by then
            // currentHole already points at the shown hole.
            if (currentHole.getString("WCP").equals("1")) {
                waterPresentSwitch.setChecked(true);
            } else {
                waterPresentSwitch.setChecked(false);
            }

            if (currentHole.getString("El").equals("1")) {
                deletedSwitch.setChecked(true);
            } else {
                deletedSwitch.setChecked(false);
            }
            if (currentHole.getString("Red").equals("1")) {
                redrillSwitch.setChecked(true);
            } else {
                redrillSwitch.setChecked(false);
            }
            lengthField.setText(currentHole.getString("Le"));
            stemmingField.setText(currentHole.getString("St"));
            subdrillingField.setText(currentHole.getString("Sd"));
            angleField.setText(currentHole.getString("An"));
            azimuthField.setText(currentHole.getString("Az"));
            // PX and PY are stored relative to the project origin. The display adds
            // initialX/initialY and rounds to three decimals, so PX 12.3456 with initialX 500000
            // shows 500012.346.
            utmXField.setText(String.valueOf((double) Math.round((Double.parseDouble(currentHole.getString("PX")) + (Double.parseDouble(projectInfo.getString("initialX")))) * 1000) / 1000));
            utmYField.setText(String.valueOf((double) Math.round((Double.parseDouble(currentHole.getString("PY")) + (Double.parseDouble(projectInfo.getString("initialY")))) * 1000) / 1000));
            // A "Ch" of "1" shows the yes icon and hides the no icon; any other value does the
            // reverse. A save sets it to "1" when the hole holds explosives.
            if (currentHole.getString("Ch").equals("1")) {
                yesIcon.setVisibility(View.VISIBLE);
                notIcon.setVisibility(View.GONE);
            } else {
                yesIcon.setVisibility(View.GONE);
                notIcon.setVisibility(View.VISIBLE);
            }
            // The title and number label show the hole's "Nu" text, which need not match its array
            // index.
            setTitle("Borehole (" + holeNumber + ")");
            boreholeNumberText.setText(holeNumber);

        } catch (JSONException e) {

            // no usable hole at this index: build a new one from the closest existing hole
            try {
                // The new hole's number is the previous hole's "Nu" plus one: if the last hole is
                // numbered 41, the new one becomes 42. With no hole before currentIndex this
                // lookup throws before currentHole is replaced, and the inner catch only logs.
                int previousHoleNumber = Integer.parseInt(holes.getJSONObject(currentIndex - 1).getString("Nu"));
                currentHole = new JSONObject();
                setTitle("Borehole (" + (previousHoleNumber + 1) + ")");
                // Both arrows are hidden while a new hole is shown, so it cannot be left by arrow
                // before saving.
                leftButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
                // Finds the existing hole nearest to newX/newY by straight-line distance on the
                // stored PX/PY values. Only a strictly smaller distance replaces the current best,
                // so ties keep the earlier hole. For example, a new point (10,10) with holes at
                // (13,14) and (10,12) gives distances 5 and 2, so index 1 wins.
                float[] distance = {0, 0};
                double smallestDistance = 0;
                int closestIndex = 0;
                distance[0] = Float.parseFloat(holes.getJSONObject(0).getString("PX")) - Float.parseFloat(newX);
                distance[1] = Float.parseFloat(holes.getJSONObject(0).getString("PY")) - Float.parseFloat(newY);
                smallestDistance = Math.hypot(distance[0], distance[1]);
                for (int i = 0; i < holes.length(); i++) {
                    distance[0] = Float.parseFloat(holes.getJSONObject(i).getString("PX")) - Float.parseFloat(newX);
                    distance[1] = Float.parseFloat(holes.getJSONObject(i).getString("PY")) - Float.parseFloat(newY);
                    double currentDistance = Math.hypot(distance[0], distance[1]);
                    if (currentDistance < smallestDistance) {
                        smallestDistance = currentDistance;
                        closestIndex = i;
                    }
                }

                Log.d("Bid", holes.getJSONObject(closestIndex).getString("BId"));

                // The new hole starts with empty problem and explosive lists, all flags "0", Id
                // "-1" and a fresh random GId. It copies BId, Le, St, Sd, An, Az, PZ and Di from
                // the nearest hole. Its PX/PY are taken from the extras exactly as given.
                currentHole.put("Nu", String.valueOf(previousHoleNumber + 1));
                currentHole.put("Pr","[]");
                currentHole.put("Id", "-1");
                currentHole.put("BId", holes.getJSONObject(closestIndex).getString("BId"));
                currentHole.put("EaQ", "[]");
                currentHole.put("Ch", "0");
                currentHole.put("ChG", "0");
                currentHole.put("ChC", "0");
                currentHole.put("Le", holes.getJSONObject(closestIndex).getString("Le"));
                currentHole.put("St", holes.getJSONObject(closestIndex).getString("St"));
                currentHole.put("Sd", holes.getJSONObject(closestIndex).getString("Sd"));
                currentHole.put("An", holes.getJSONObject(closestIndex).getString("An"));
                currentHole.put("Az", holes.getJSONObject(closestIndex).getString("Az"));
                currentHole.put("TEB", "0");
                currentHole.put("TEC", "0");
                currentHole.put("WCP", "0");
                currentHole.put("Red", "0");
                currentHole.put("El", "0");
                currentHole.put("GId", UUID.randomUUID().toString());
                currentHole.put("PX", newX);
                currentHole.put("PY", newY);
                currentHole.put("PZ", holes.getJSONObject(closestIndex).getString("PZ"));
                currentHole.put("Di", holes.getJSONObject(closestIndex).getString("Di"));

                Log.d("New X and Y", newX + " " + newY);
                boreholeNumberText.setText(currentHole.getString("Nu"));
                if (currentHole.getString("WCP").equals("1")) {
                    waterPresentSwitch.setChecked(true);
                } else {
                    waterPresentSwitch.setChecked(false);
                }

                if (currentHole.getString("El").equals("1")) {
                    deletedSwitch.setChecked(true);
                } else {
                    deletedSwitch.setChecked(false);
                }
                if (currentHole.getString("Red").equals("1")) {
                    redrillSwitch.setChecked(true);
                } else {
                    redrillSwitch.setChecked(false);
                }

                // These flags keep whatever the outer try set before it failed. They are all false
                // when the hole lookup itself failed.
                if(deleted){
                    deletedInfoIcon.setImageResource(R.drawable.ic_info);
                }else{
                    deletedInfoIcon.setImageResource(R.drawable.ic_info_outline);
                }
                if(redrill){
                    redrillInfoIcon.setImageResource(R.drawable.ic_info);
                }else{
                    redrillInfoIcon.setImageResource(R.drawable.ic_info_outline);
                }
                if(stemming){
                    stemmingInfoIcon.setImageResource(R.drawable.ic_info);
                }else{
                    stemmingInfoIcon.setImageResource(R.drawable.ic_info_outline);
                }
                if(charge){
                    chargeInfoIcon.setImageResource(R.drawable.ic_info);
                }else{
                    chargeInfoIcon.setImageResource(R.drawable.ic_info_outline);
                }

                // A new hole has no explosives, so the total always shows 0.0.
                totalChargeText.setText(String.valueOf((double) Math.round(0.0 * 10)/10));
                lengthField.setText(currentHole.getString("Le"));
                stemmingField.setText(currentHole.getString("St"));
                subdrillingField.setText(currentHole.getString("Sd"));
                angleField.setText(currentHole.getString("An"));
                azimuthField.setText(currentHole.getString("Az"));
                // The project origin is added to the new position the same way as for existing
                // holes.
                utmXField.setText(String.valueOf((double) Math.round((Double.parseDouble(currentHole.getString("PX")) + (Double.parseDouble(projectInfo.getString("initialX")))) * 1000) / 1000));
                utmYField.setText(String.valueOf((double) Math.round((Double.parseDouble(currentHole.getString("PY")) + (Double.parseDouble(projectInfo.getString("initialY")))) * 1000) / 1000));
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Puts "0" into every blank numeric field so the Double.parseDouble calls in the save handler
     * receive a number. Fields that already hold text are left as they are.
     */
    void fillEmptyFields(){
        if (lengthField.getText().toString().equals("")) {
            lengthField.setText("0");
        }
        if (stemmingField.getText().toString().equals("")) {
            stemmingField.setText("0");
        }
        if (subdrillingField.getText().toString().equals("")) {
            subdrillingField.setText("0");
        }
        if (azimuthField.getText().toString().equals("")) {
            azimuthField.setText("0");
        }
        if (angleField.getText().toString().equals("")) {
            angleField.setText("0");
        }
        if (utmXField.getText().toString().equals("")) {
            utmXField.setText("0");
        }
        if (utmYField.getText().toString().equals("")) {
            utmYField.setText("0");
        }
    }

    /**
     * Recomputes the total from the current hole's "EaQ" using the same bulk plus cartridge rule
     * and rounding as refreshViews. If reading fails part way, the sum gathered so far is still
     * shown.
     */
    public void updateTotalCharge() {
        double totalPf = 0,totalNg = 0;
        try {
            JSONArray explosives = new JSONArray(currentHole.getString("EaQ"));
            for(int i =0;i<explosives.length();i++){
                if(explosives.getJSONObject(i).getString("mytype").equals("bulk")){
                    totalPf+=Double.parseDouble(explosives.getJSONObject(i).getString("qty"));
                }
                if(explosives.getJSONObject(i).getString("mytype").equals("cartridge")){
                    totalNg+=Double.parseDouble(explosives.getJSONObject(i).getString("qty"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        totalChargeText.setText(String.valueOf((double) Math.round((totalPf + totalNg) * 10)/10));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_borehole_info);
        // Reads the email, the trial flag and the four problem catalogs from the "vault"
        // preferences. The catalogs default to an empty JSON array, which gives an empty reason
        // list in the dialogs.
        SharedPreferences preferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        email = preferences.getString("email", null);
        trial = preferences.getBoolean("trial", false);
        stemmingProblems = preferences.getString("stemming_problems", "[]");
        redrillProblems = preferences.getString("redrill_problems", "[]");
        deletedProblems = preferences.getString("deleted_problems", "[]");
        chargeProblems = preferences.getString("charge_problems", "[]");
        context = this;
        deviationButton = (Button)findViewById(R.id.bt_deviation);
        deviationButton.setTextColor(this.getResources().getColor(R.color.colorPrimary));

        // The deviation button stays visible only when the text after the first "@" of the email
        // equals the fixed domain and trial is false. The email must be present and contain "@"
        // for this split to succeed.
        if (!email.split("@")[1].equals("company.example") || trial) {
            //hide deviation button
            deviationButton.setVisibility(View.GONE);
        }
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        localStore = new fileManager(this);
        // When BoreholesList's static list exists, it is used as the same array object, so edits
        // here are seen there. Otherwise holes and projectInfo are restored from the fileManager
        // cache, whose first element is the holes and second the project info.
        if (BoreholesList.boreholes == null){
            String[] holesAndInfo = localStore.readTemp();
            try {
                projectInfo = new JSONObject(holesAndInfo[1]);
                holes = new JSONArray(holesAndInfo[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            projectInfo = BoreholesList.extraInfo;
            holes = BoreholesList.boreholes;
        }
        remoteSync = new internetUtils(this);
        angleSensor = new sensorClass(this);

        boreholeNumberText = (TextView) findViewById(R.id.tv_boreholeNumber);
        totalChargeText = (TextView) findViewById(R.id.totalCharge);
        deletedSwitch = (Switch) findViewById(R.id.sw_deleted);
        waterPresentSwitch = (Switch) findViewById(R.id.sw_waterP);
        redrillSwitch = (Switch) findViewById(R.id.sw_reDrill);
        notIcon = (ImageView) findViewById(R.id.notIcon);
        yesIcon = (ImageView) findViewById(R.id.yesIcon);
        waterInfoIcon = (ImageView) findViewById(R.id.waterInfo);
        redrillInfoIcon = (ImageView) findViewById(R.id.redrillInfo);
        deletedInfoIcon = (ImageView) findViewById(R.id.deletedInfo);
        chargeInfoIcon = (ImageView) findViewById(R.id.chargeInfo);
        stemmingInfoIcon = (ImageView)findViewById(R.id.stemmingInfo);

        lengthField = (EditText) findViewById(R.id.boreHole_length);
        stemmingField = (EditText) findViewById(R.id.boreHole_stemming);
        subdrillingField = (EditText) findViewById(R.id.boreHole_subdrilling);
        azimuthField = (EditText) findViewById(R.id.boreHole_azimuth);
        angleField = (EditText) findViewById(R.id.boreHole_angle);
        utmXField = (EditText) findViewById(R.id.boreHole_utmX);
        utmYField = (EditText) findViewById(R.id.boreHole_utmY);
        leftButton = (ImageButton) findViewById(R.id.left_bt);
        rightButton = (ImageButton) findViewById(R.id.right_bt);
        blastButton = (ImageButton) findViewById(R.id.blast_bt);
        compassIcon = (ImageView)findViewById(R.id.compass);
        angleIcon = (ImageView)findViewById(R.id.angle);
        drillLogButton = (Button) findViewById(R.id.bt_drillLog);

        // "PX"/"PY" extras are present only when a new hole is being placed; their absence, logged
        // here, means an existing hole. refreshViews runs whenever an intent exists, and without
        // "position" currentIndex keeps its earlier static value.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("position")) {
                currentIndex = intent.getIntExtra("position", 0);
                offline = intent.getStringExtra("offline");
                newX = intent.getStringExtra("PX");
                newY = intent.getStringExtra("PY");
                if (newX == null) {
                    Log.d("Null", "Not a new Hole");
                }
                Log.d(LOG_TAG, offline);
            }
            refreshViews();
        }

        drillLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DrillLog receives the array index, while Deviation below receives the hole's
                // "Nu" text under the same "position" key.
                Intent intent = new Intent(context, DrillLog.class);
                intent.putExtra("position", currentIndex);
                startActivity(intent);
            }
        });

        deviationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Deviation.class);
                intent.putExtra("position", holeNumber);
                startActivity(intent);
            }
        });

        // Unchecking removes every "deleted" entry from the hole's problem list and resets the
        // icon. Checking changes nothing here, since reasons are added through the info dialog.
        // The filtered list is stored as a JSONArray, and later getString calls read it back as
        // its JSON text.
        deletedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked){
                    deletedInfoIcon.setImageResource(R.drawable.ic_info_outline);
                    try {
                        String prData = currentHole.getString("Pr");
                        if(!prData.isEmpty()){
                            JSONArray problems = new JSONArray(prData);
                            JSONArray newProblems = new JSONArray();
                            for(int i =0;i<problems.length();i++){
                                if(!problems.getJSONObject(i).getString("class").equals("deleted")){
                                    newProblems.put(problems.getJSONObject(i));
                                }
                            }
                            currentHole.put("Pr",newProblems);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Same as the deleted switch, but for entries of class "redrill".
        redrillSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked){
                    redrillInfoIcon.setImageResource(R.drawable.ic_info_outline);
                        try {
                            String prData = currentHole.getString("Pr");
                            if(!prData.isEmpty()){
                                JSONArray problems = new JSONArray(prData);
                                JSONArray newProblems = new JSONArray();
                                for(int i =0;i<problems.length();i++){
                                    if(!problems.getJSONObject(i).getString("class").equals("redrill")){
                                        newProblems.put(problems.getJSONObject(i));
                                    }
                                }
                                currentHole.put("Pr",newProblems);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                }
            }
        });
        // Opens a multi-choice list of deletion reasons built from the catalog, with reasons
        // already saved on the hole pre-checked by matching "id". OK replaces all "deleted"
        // entries in "Pr" with the checked catalog entries and keeps other classes. For example,
        // catalog ids 1, 2, 3 with a saved {class deleted, id 2} give pre-checks false, true,
        // false and selectedItems [1].
        deletedInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final JSONArray items = new JSONArray(deletedProblems);
                    CharSequence[] menuItems = new CharSequence[items.length()];
                    for(int i =0;i<items.length();i++){
                        menuItems[i] = items.getJSONObject(i).getString("text");
                    }
                    // Only this class's saved entries are compared, so an id used by another class
                    // does not pre-check an item here.
                    String prData = currentHole.getString("Pr");
                    boolean[] previousItems = new boolean[items.length()];
                    if(!prData.isEmpty()){
                        JSONArray previousArray = new JSONArray(prData);
                        JSONArray problems = new JSONArray();
                        for(int i =0;i<previousArray.length();i++){
                            if(previousArray.getJSONObject(i).getString("class").equals("deleted")){
                                problems.put(previousArray.getJSONObject(i));
                            }
                        }
                        for(int i=0;i<problems.length();i++){
                            for(int j =0;j<items.length();j++){
                                if(problems.getJSONObject(i).getString("id").equals(items.getJSONObject(j).getString("id"))){
                                    previousItems[j] = true;
                                }
                            }
                        }
                    }
                    // Holds catalog indexes, seeded from the pre-checked items so that pressing OK
                    // without changes keeps the saved reasons.
                    final ArrayList selectedItems = new ArrayList();
                    for(int i =0;i<previousItems.length;i++){
                        if(previousItems[i]){
                            selectedItems.add(i);
                        }
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(BoreholeInfo.this);
                    alert.setTitle("Why are you Deleting the Hole?");
                    alert.setMultiChoiceItems(menuItems, previousItems, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    if (isChecked) {
                                        selectedItems.add(which);
                                    } else if (selectedItems.contains(which)) {
                                        // Integer.valueOf selects remove(Object), which removes
                                        // the index value itself rather than the element at that
                                        // position.
                                        selectedItems.remove(Integer.valueOf(which));
                                    }
                                }
                            })
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        String prData = currentHole.getString("Pr");
                                        JSONArray problemsToSave = new JSONArray();
                                        if(!prData.isEmpty()){
                                            JSONArray problems = new JSONArray(prData);
                                            for(int i =0;i<problems.length();i++){
                                                if(!problems.getJSONObject(i).getString("class").equals("deleted")){
                                                    problemsToSave.put(problems.getJSONObject(i));
                                                }
                                            }
                                        }
                                        for(int i =0;i<selectedItems.size();i++){
                                            // The catalog objects themselves are appended in the
                                            // order held in selectedItems, after the entries of
                                            // other classes.
                                            problemsToSave.put(items.getJSONObject(Integer.parseInt(selectedItems.get(i).toString())));
                                        }
                                        currentHole.put("Pr",problemsToSave);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Choosing at least one reason also turns the deleted switch
                                    // on. Choosing none removes all deletion reasons and resets
                                    // the icon, but leaves the switch as it was.
                                    if(selectedItems.size()>0){
                                        deletedSwitch.setChecked(true);
                                        deletedInfoIcon.setImageResource(R.drawable.ic_info);
                                    }else{
                                        deletedInfoIcon.setImageResource(R.drawable.ic_info_outline);
                                    }

                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    alert.create().show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Same reason dialog for class "stemming". That class has no switch, so only the icon
        // follows the choice.
        stemmingInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final JSONArray items = new JSONArray(stemmingProblems);
                    CharSequence[] menuItems = new CharSequence[items.length()];
                    for(int i =0;i<items.length();i++){
                        menuItems[i] = items.getJSONObject(i).getString("text");
                    }
                    String prData = currentHole.getString("Pr");
                    boolean[] previousItems = new boolean[items.length()];
                    if(!prData.isEmpty()){
                        JSONArray previousArray = new JSONArray(prData);
                        JSONArray problems = new JSONArray();
                        for(int i =0;i<previousArray.length();i++){
                            if(previousArray.getJSONObject(i).getString("class").equals("stemming")){
                                problems.put(previousArray.getJSONObject(i));
                            }
                        }
                        for(int i=0;i<problems.length();i++){
                            for(int j =0;j<items.length();j++){
                                if(problems.getJSONObject(i).getString("id").equals(items.getJSONObject(j).getString("id"))){
                                    previousItems[j] = true;
                                }
                            }
                        }
                    }
                    final ArrayList selectedItems = new ArrayList();
                    for(int i =0;i<previousItems.length;i++){
                        if(previousItems[i]){
                            selectedItems.add(i);
                        }
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(BoreholeInfo.this);
                    alert.setTitle("Why is There a Problem with Stemming?");
                    alert.setMultiChoiceItems(menuItems, previousItems, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    if (isChecked) {
                                        selectedItems.add(which);
                                    } else if (selectedItems.contains(which)) {
                                        selectedItems.remove(Integer.valueOf(which));
                                    }
                                }
                            })
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        String prData = currentHole.getString("Pr");
                                        JSONArray problemsToSave = new JSONArray();
                                        if(!prData.isEmpty()){
                                            JSONArray problems = new JSONArray(prData);
                                            for(int i =0;i<problems.length();i++){
                                                if(!problems.getJSONObject(i).getString("class").equals("stemming")){
                                                    problemsToSave.put(problems.getJSONObject(i));
                                                }
                                            }
                                        }
                                        for(int i =0;i<selectedItems.size();i++){
                                            problemsToSave.put(items.getJSONObject(Integer.parseInt(selectedItems.get(i).toString())));
                                        }
                                        currentHole.put("Pr",problemsToSave);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if(selectedItems.size()>0){
                                        stemmingInfoIcon.setImageResource(R.drawable.ic_info);
                                    }else{
                                        stemmingInfoIcon.setImageResource(R.drawable.ic_info_outline);
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    alert.create().show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Same reason dialog for class "redrill"; choosing a reason also turns the redrill switch
        // on.
        redrillInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final JSONArray items = new JSONArray(redrillProblems);
                    CharSequence[] menuItems = new CharSequence[items.length()];
                    for(int i =0;i<items.length();i++){
                        menuItems[i] = items.getJSONObject(i).getString("text");
                    }
                    String prData = currentHole.getString("Pr");
                    boolean[] previousItems = new boolean[items.length()];
                    if(!prData.isEmpty()){
                        JSONArray previousArray = new JSONArray(prData);
                        JSONArray problems = new JSONArray();
                        for(int i =0;i<previousArray.length();i++){
                            if(previousArray.getJSONObject(i).getString("class").equals("redrill")){
                                problems.put(previousArray.getJSONObject(i));
                            }
                        }
                        for(int i=0;i<problems.length();i++){
                            for(int j =0;j<items.length();j++){
                                if(problems.getJSONObject(i).getString("id").equals(items.getJSONObject(j).getString("id"))){
                                    previousItems[j] = true;
                                }
                            }
                        }
                    }
                    final ArrayList selectedItems = new ArrayList();
                    for(int i =0;i<previousItems.length;i++){
                        if(previousItems[i]){
                            selectedItems.add(i);
                        }
                    }
                    Log.d("Selected Items", selectedItems.toString());
                    AlertDialog.Builder alert = new AlertDialog.Builder(BoreholeInfo.this);
                    alert.setTitle("Why are you Re-Drilling the Hole?");
                    alert.setMultiChoiceItems(menuItems, previousItems, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    if (isChecked) {
                                        selectedItems.add(which);
                                    } else if (selectedItems.contains(which)) {
                                        selectedItems.remove(Integer.valueOf(which));
                                    }
                                }
                            })
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        String prData = currentHole.getString("Pr");
                                        JSONArray problemsToSave = new JSONArray();
                                        if(!prData.isEmpty()){
                                            JSONArray problems = new JSONArray(prData);
                                            for(int i =0;i<problems.length();i++){
                                                if(!problems.getJSONObject(i).getString("class").equals("redrill")){
                                                    problemsToSave.put(problems.getJSONObject(i));
                                                }
                                            }
                                        }
                                        for(int i =0;i<selectedItems.size();i++){
                                            problemsToSave.put(items.getJSONObject(Integer.parseInt(selectedItems.get(i).toString())));
                                        }
                                        currentHole.put("Pr",problemsToSave);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if(selectedItems.size()>0){
                                        redrillSwitch.setChecked(true);
                                        redrillInfoIcon.setImageResource(R.drawable.ic_info);
                                    }else{
                                        redrillInfoIcon.setImageResource(R.drawable.ic_info_outline);
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    alert.create().show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Same reason dialog for class "charge". Like stemming, it has no switch to update.
        chargeInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final JSONArray items = new JSONArray(chargeProblems);
                    CharSequence[] menuItems = new CharSequence[items.length()];
                    for(int i =0;i<items.length();i++){
                        menuItems[i] = items.getJSONObject(i).getString("text");
                    }
                    String prData = currentHole.getString("Pr");
                    boolean[] previousItems = new boolean[items.length()];
                    if(!prData.isEmpty()){
                        JSONArray previousArray = new JSONArray(prData);
                        JSONArray problems = new JSONArray();
                        for(int i =0;i<previousArray.length();i++){
                            if(previousArray.getJSONObject(i).getString("class").equals("charge")){
                                problems.put(previousArray.getJSONObject(i));
                            }
                        }
                        for(int i=0;i<problems.length();i++){
                            for(int j =0;j<items.length();j++){
                                if(problems.getJSONObject(i).getString("id").equals(items.getJSONObject(j).getString("id"))){
                                    previousItems[j] = true;
                                }
                            }
                        }
                    }
                    final ArrayList selectedItems = new ArrayList();
                    for(int i =0;i<previousItems.length;i++){
                        if(previousItems[i]){
                            selectedItems.add(i);
                        }
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(BoreholeInfo.this);
                    alert.setTitle("Why is the Charge set Incorrectly?");
                    alert.setMultiChoiceItems(menuItems, previousItems, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    if (isChecked) {
                                        selectedItems.add(which);
                                    } else if (selectedItems.contains(which)) {
                                        selectedItems.remove(Integer.valueOf(which));
                                    }
                                }
                            })
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        String prData = currentHole.getString("Pr");
                                        JSONArray problemsToSave = new JSONArray();
                                        if(!prData.isEmpty()){
                                            JSONArray problems = new JSONArray(prData);
                                            for(int i =0;i<problems.length();i++){
                                                if(!problems.getJSONObject(i).getString("class").equals("charge")){
                                                    problemsToSave.put(problems.getJSONObject(i));
                                                }
                                            }
                                        }
                                        for(int i =0;i<selectedItems.size();i++){
                                            problemsToSave.put(items.getJSONObject(Integer.parseInt(selectedItems.get(i).toString())));
                                        }
                                        currentHole.put("Pr",problemsToSave);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if(selectedItems.size()>0){
                                        chargeInfoIcon.setImageResource(R.drawable.ic_info);
                                    }else{
                                        chargeInfoIcon.setImageResource(R.drawable.ic_info_outline);
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    alert.create().show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Moves one hole back and redraws; the bound check keeps the index at 0 or above. Field
        // edits not yet saved are overwritten by refreshViews.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIndex > 0) {
                    currentIndex--;
                }
                refreshViews();

            }
        });
        // Moves one hole forward, never past the last index, and redraws the screen from the
        // stored hole.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIndex < holes.length() - 1) {
                    currentIndex++;
                }
                refreshViews();
            }
        });
        compassIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh dialog view is inflated on every tap, and the field's current value is
                // shown beside the live reading for comparison.
                View sensorView = getLayoutInflater().inflate(R.layout.dialog_sensors, null);
                sensorInfoText = (TextView) sensorView.findViewById(R.id.sensorInfo);
                previewValueText = (TextView) sensorView.findViewById(R.id.previewsValue);
                previewValueText.setText("Previous Azimuth: " + azimuthField.getText() + "º");
                // The reading starts before the dialog is shown. Both buttons stop it, and Confirm
                // copies angleSensor.azimuth into the field, which reaches the hole only on
                // the next save.
                angleSensor.startCompass();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(BoreholeInfo.this);
                alertDialog.setTitle("Azimuth");
                alertDialog.setView(sensorView);
                alertDialog.setCancelable(false);

                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        angleSensor.stopCompass();
                    }
                });
                alertDialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        angleSensor.stopCompass();
                        azimuthField.setText(String.valueOf(angleSensor.azimuth));
                    }
                });
                alertDialog.create().show();
            }
        });
        angleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow for the angle reading, which writes angleSensor.treatedX into
                // angleField on Confirm.
                View sensorView = getLayoutInflater().inflate(R.layout.dialog_sensors, null);
                sensorInfoText = (TextView) sensorView.findViewById(R.id.sensorInfo);
                previewValueText = (TextView) sensorView.findViewById(R.id.previewsValue);
                previewValueText.setText("Previous Angle: " + angleField.getText() + "º");
                angleSensor.startAccelerometer();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(BoreholeInfo.this);
                alertDialog.setTitle("Angle");
                alertDialog.setView(sensorView);
                alertDialog.setCancelable(false);

                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        angleSensor.stopAccelerometer();
                    }
                });
                alertDialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        angleSensor.stopAccelerometer();
                        angleField.setText(String.valueOf(angleSensor.treatedX));
                    }
                });
                alertDialog.create().show();
            }
        });
        blastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new hole is not stored until it is saved, so the charge screen is blocked
                // while newX is set. Otherwise Explosives receives currentIndex as
                // "pointerPosition".
                if (newX != null) {
                    Snackbar.make(findViewById(R.id.boreholeInfo_layout), "Please Save The Borehole Before Editing Charge Propreties", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else {
                    Intent intent = new Intent(BoreholeInfo.this, Explosives.class);
                    intent.putExtra("pointerPosition", currentIndex);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.borehole_info, menu);
        // The save item's label follows the "offline" extra. Online saving is disabled in trial
        // mode, while offline saving stays available.
        this.menu = menu;
        saveItem = this.menu.findItem(R.id.action_saveBorehole);
        if (offline.equals("true")) {
            saveItem.setTitle("Save Offline");
        } else {
            saveItem.setTitle("Save Online");
            if (trial) {
                saveItem.setEnabled(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_saveBorehole) {
            // A new hole is appended to holes and newX is cleared, which lets the charge button
            // open Explosives again.
            if(newX!=null){
                holes.put(currentHole);
                newX=null;
            }
            // Blank fields become "0" before they are parsed below.
            fillEmptyFields();
            try {
                JSONObject hole;
                // Falls back to hole 0 when currentIndex has no hole.
                try{
                    hole = holes.getJSONObject(currentIndex);
                }catch (JSONException e){
                    hole = holes.getJSONObject(0);
                }
                // Totals are recomputed from the stored explosives so they can be compared with
                // the totals from the last save.
                double totalPf = 0,totalNg = 0;
                JSONArray explosives = new JSONArray(hole.getString("EaQ"));
                for(int i =0;i<explosives.length();i++){
                    if(explosives.getJSONObject(i).getString("mytype").equals("bulk")){
                        totalPf+=Double.parseDouble(explosives.getJSONObject(i).getString("qty"));
                    }
                    if(explosives.getJSONObject(i).getString("mytype").equals("cartridge")){
                        totalNg+=Double.parseDouble(explosives.getJSONObject(i).getString("qty"));
                    }
                }

                hole.put("El", deletedSwitch.isChecked() ? "1" : "0");
                hole.put("Red", redrillSwitch.isChecked() ? "1" : "0");
                hole.put("WCP", waterPresentSwitch.isChecked() ? "1" : "0");
                // ChG becomes "1" when the text of length, stemming, angle or azimuth differs from
                // the stored value. The comparison is on text, so "10" against a stored "10.0"
                // counts as a change. Subdrilling is not checked, and ChG is never reset here.
                if(!hole.getString("Le").equals(lengthField.getText().toString()) || !hole.getString("St").equals(stemmingField.getText().toString()) || !hole.getString("An").equals(angleField.getText().toString()) || !hole.getString("Az").equals(azimuthField.getText().toString())){
                    hole.put("ChG", "1");
                }
                // ChC becomes "1" when either total moved by more than 0.1 from TEB/TEC. With a
                // stored 20, a new total of 20.05 leaves it alone, while 20.2 sets it.
                double originalPf = Double.parseDouble(hole.getString("TEB"));
                double originalNg = Double.parseDouble(hole.getString("TEC"));
                if(Math.abs(originalPf-totalPf)>0.1 || Math.abs(originalNg-totalNg)>0.1){
                    hole.put("ChC", "1");
                }
                Log.d("Original TEB / TEC", originalPf + " - " + originalNg);
                Log.d("TEB / TEC", totalPf + " - " + totalNg);
                // A save marks the hole with Ch "1" when it holds explosives, which the loaded
                // percentage below counts.
                hole.put("Ch", explosives.length() > 0 ? "1" : "0");
                // Field values are written back as numbers, not strings; later getString calls
                // read them as text such as "10.0".
                hole.put("Le", Double.parseDouble(lengthField.getText().toString()));
                hole.put("St", Double.parseDouble(stemmingField.getText().toString()));
                hole.put("An", Double.parseDouble(angleField.getText().toString()));
                hole.put("Sd", Double.parseDouble(subdrillingField.getText().toString()));
                hole.put("Az", Double.parseDouble(azimuthField.getText().toString()));
                Log.d("Initial Values", (projectInfo.getString("initialX")) + " " + Double.parseDouble(projectInfo.getString("initialY")));
                // Subtracting the project origin reverses the addition done for display:
                // 500012.346 with initialX 500000 is stored as about 12.346.
                hole.put("PX", Double.parseDouble(utmXField.getText().toString()) - (Double.parseDouble(projectInfo.getString("initialX"))));
                hole.put("PY", Double.parseDouble(utmYField.getText().toString()) - (Double.parseDouble(projectInfo.getString("initialY"))));
                hole.put("TEB", totalPf);
                hole.put("TEC", totalNg);
                // Writes the edited object back at currentIndex before it is stored or sent.
                holes.put(currentIndex, hole);
                if (offline.equals("true")) {
                    // Offline saving hands the whole array to fileManager.saveBorehole and replaces
                    // holes with the array it returns.
                    holes = localStore.saveBorehole(holes, BoreholesList.serverId, BoreholesList.projectId, BoreholesList.userId, currentIndex, false);
                } else {
                    // Online saving sends only this hole, then reports the share of holes marked
                    // Ch "1".
                    remoteSync.updateBorehole(hole, hole, email, 0, null);
                    // A float counter avoids integer division. For example, 3 of 8 holes gives 3 /
                    // 8 * 100 = 37.5, and rounding to two decimals keeps 37.5.
                    float loadedHoles = 0;
                    for (int i = 0; i < holes.length(); i++) {
                        if (holes.getJSONObject(i).getString("Ch").equals("1")) {
                            loadedHoles++;
                        }
                    }
                    double loadedPercentage = loadedHoles / holes.length() * 100f;
                    loadedPercentage = (double)Math.round(loadedPercentage * 100) / 100;
                    Log.d("Loaded Percentage",String.valueOf(loadedPercentage));
                    Log.d("Loaded Holes",String.valueOf(loadedHoles));
                    Log.d("Borehole Length",String.valueOf(holes.length()));
                    Log.d("Project Id", String.valueOf(BoreholesList.projectId));
                    localStore.modifyBlastList(BoreholesList.projectId, BoreholesList.serverId, BoreholesList.userId, String.valueOf(loadedPercentage));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Writes holes and projectInfo to the cache on every pause, so onCreate and onResume can
        // restore them when BoreholesList.boreholes is null.
        localStore.saveTemp(holes, projectInfo);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reloads from the cache only when the static list is gone, then redraws the hole and
        // recomputes its total charge.
        if (BoreholesList.boreholes == null){
            String[] holesAndInfo = localStore.readTemp();
            try {
                projectInfo = new JSONObject(holesAndInfo[1]);
                holes = new JSONArray(holesAndInfo[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        refreshViews();
        updateTotalCharge();
        super.onResume();
    }
}

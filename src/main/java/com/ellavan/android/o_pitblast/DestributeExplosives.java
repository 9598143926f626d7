/*
 * Lets the user build a charge rule (a list of explosives with types and quantities) or view the
 * rule already stored on a hole, and spreads a new rule across every hole in the blast. The rule
 * lives in mEaQ and is shown through the adapter. A spinner chooses between editing a new rule and
 * a read-only view of one hole's stored rule. Applying copies the adapter's list, divides bulk and
 * cartridge quantities evenly, and deals boosters round-robin. It then writes per-hole JSON into
 * the borehole array that is shared by reference with BoreholesList, and either saves it locally
 * in a background task or uploads it after the user confirms.
 */
package com.ellavan.android.o_pitblast;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellavan.android.o_pitblast.activities.BoreholesList;
import com.ellavan.android.o_pitblast.objects.EaQ;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestributeExplosives extends AppCompatActivity{
    // The custom adapter for the list of explosives
    private explosivesAdapter mExplosiveAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Read by the swipe callback's isItemViewSwipeEnabled; the spinner handler sets it true only
     * on the "New Charge Rule" entry, so a hole's stored rule cannot be swiped away.
     */
    boolean mSwipable = true;

    ProgressBar mUploadbar;

    //Declare the floating action button
    FloatingActionButton fab;
    /**
     * The rule being edited; the spinner handler replaces it with a hole's deserialized list when
     * a hole is picked and empties it when the new rule entry is picked again.
     */
    ArrayList<EaQ> mEaQ;



    //serialization and storge
    fileManager fileM;
    Gson gson;
    /**
     * Holds the "offline" extra as text; the string "true" picks the local save path and hides the
     * upload bar, and any other value picks the upload path.
     */
    String offline;

    //Declare an instance of JSON array
    JSONArray boreholeArray = BoreholesList.boreholeArray;
    MenuItem item_apply;
    /**
     * While true, back and up navigation are refused and a message with the upload bar's
     * percentage is shown instead.
     */
    boolean applying = false;
    internetUtils internetU;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destribute_explosives);

        //define the toolbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle("Distribute Charge");

        //deserialize stuff
        gson = new Gson();
        mEaQ = new ArrayList<>();
        Intent intent = getIntent();
        // Returning here leaves fileM, the views and the adapter unset, so nothing after this
        // point runs without an intent.
        if(intent == null) {
            return;
        }
        if (intent.hasExtra("offline")){
            offline = intent.getStringExtra("offline");

        }

        fileM = new fileManager(this);
        internetU = new internetUtils(this);

        //define the floatin action button
        fab = (FloatingActionButton) findViewById(R.id.fabDestribute);

        mUploadbar = (ProgressBar)findViewById(R.id.explosives_upload_progressbar);
        // Offline work never uploads, so the upload progress bar has nothing to show.
        if(offline.equals("true")) {
            mUploadbar.setVisibility(View.GONE);
        }

        // Only left swipes act; UP is given as the drag direction but onMove returns false, so
        // rows are never reordered.
        ItemTouchHelper.SimpleCallback touchHelperCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP, ItemTouchHelper.LEFT){
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The name is read before the dialog opens, while the adapter position still
                // points at the swiped row.
                String name = mEaQ.get(viewHolder.getAdapterPosition()).name;
                new AlertDialog.Builder(DestributeExplosives.this)
                        .setTitle("Remove Explosive")
                        .setMessage("Do you really remove " + name + "?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Removal happens only on Yes, using the holder's adapter position
                                // at the time of the click.
                                mEaQ.remove(viewHolder.getAdapterPosition());
                                mExplosiveAdapter.setData(mEaQ);
                                // explosive is removed
                            }})
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            // The swiped row has already slid out of view, so handing the
                            // unchanged list back to the adapter redraws it in place.
                            public void onClick(DialogInterface dialog, int which) {
                                // re-initialize the list
                                mExplosiveAdapter.setData(mEaQ);
                            }
                        }).show();

            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return mSwipable;
            }
        };


        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelperCallback);

        //  grab a reference from the android layout
        mRecyclerView = (RecyclerView) findViewById(R.id.destribute_recyclerview);

        //to increase the performance
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);


        //initialize the custom adapter
        mExplosiveAdapter = new explosivesAdapter(true);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
        mRecyclerView.setAdapter(mExplosiveAdapter);

        // spinner code
        List<String> spinnerArray =  new ArrayList<String>();
        // Index 0 is always the new rule; hole entries follow in array order, but selection finds
        // the hole again by its "Nu" label, not by position.
        spinnerArray.add("New Charge Rule");

        try {
            // A hole without "Nu" throws here and ends the loop, so that hole and every hole after
            // it are left out of the spinner.
            for (int i = 0; i < boreholeArray.length(); i++){
                JSONObject boreholeObject = boreholeArray.getJSONObject(i);
                String boreholeName = "Hole " +  boreholeObject.getString("Nu");
                spinnerArray.add(boreholeName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner sItems = (Spinner) findViewById(R.id.explosive_spinner);
        sItems.setAdapter(adapter);
        sItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
                // The new rule starts empty; the list is cleared in place, so whatever list mEaQ
                // currently refers to is emptied.
                if (position == 0) {
                    fab.setVisibility(View.VISIBLE);
                    mSwipable = true;
                    mEaQ.clear();
                    mExplosiveAdapter.setData(mEaQ);
                } else {
                    mSwipable = false;
                    fab.setVisibility(View.GONE);
                    // A label such as "Hole 12" splits into "Hole" and "12", and the second part
                    // is compared with each hole's "Nu".
                    String itemName = a.getSelectedItem().toString();
                    String[] boreholeName =  itemName.split(" ");
                    try {
                        // The loop does not stop at a match, so if several holes share a number,
                        // the last one's rule is shown.
                        for (int i = 0; i < boreholeArray.length(); i++){
                            JSONObject boreholeObject = boreholeArray.getJSONObject(i);
                            if (boreholeObject.getString("Nu").equals(boreholeName[1])){
                                // "EaQ" is kept on the hole as a JSON string, as written by the
                                // apply action, and is parsed back into a list that replaces mEaQ.
                                mEaQ = gson.fromJson(boreholeObject.getString("EaQ"), new TypeToken<ArrayList<EaQ>>(){}.getType());
                                mExplosiveAdapter.setData(mEaQ);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Hides the FAB when the user is scrolling down and show the FAB when
                // the user is scrolling back up
                if(dy > 0) {
                    fab.hide();
                }
                else if (dy < 0) {
                    fab.show();
                }
            }
        });


    }


    // Methods for adding explosives
    public void buttonClicked(View view){

        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.dialog_add_explosive, null);

        final EditText explosiveName = alertLayout.findViewById(R.id.et_username);
        final Spinner spinner = alertLayout.findViewById(R.id.spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.explosive_types, android.R.layout.simple_spinner_item);
// Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        AlertDialog.Builder alert = new AlertDialog.Builder(this );
        alert.setTitle("Add Explosive");
        alert.setView(alertLayout);
        alert.setCancelable(false);
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alert.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Only the three labels "Bulk", "Cartridge" and "Booster" map to a type; any other
                // label leaves the type null.
                String myType = null;
                if (spinner.getSelectedItem().toString().equals("Bulk")) {
                    myType = "bulk";
                } else if (spinner.getSelectedItem().toString().equals("Cartridge")) {
                    myType = "cartridge";
                } else if (spinner.getSelectedItem().toString().equals("Booster")) {
                    myType = "booster";
                }
                // A new explosive starts with a quantity of zero and is appended to the end of the
                // rule being edited.
                EaQ ch = new EaQ();
                ch.name = explosiveName.getText().toString();
                ch.mytype = myType;
                ch.qty = 0;
                mEaQ.add(ch);
                mExplosiveAdapter.setData(mEaQ);

            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.destribute, menu);
        // Keeps a reference to the apply item after the menu is inflated.
        item_apply = menu.findItem(R.id.action_apply);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        //apply the charge
        if (id == R.id.action_apply) {

            // A copy of the adapter's data is taken as the source, so quantities edited in the list
            // are included and the shares worked out below leave the rule in the list as entered.
            ArrayList<EaQ> mEaQ = gson.fromJson(gson.toJson(mExplosiveAdapter.getData()), new TypeToken<ArrayList<EaQ>>(){}.getType());




            // A null or empty list skips all distribution and leaves the holes unchanged, showing
            // the snackbar below instead.
            if (mEaQ != null && !mEaQ.isEmpty()) {

                // One row per rule and one column per hole; only booster rows are filled, holding
                // how many boosters each hole gets.
                int[][] arr =new int[mEaQ.size()][boreholeArray.length()];
                try {
                    for (int i = 0; i < mEaQ.size(); i++){
                        if (mEaQ.get(i).mytype.equals("booster")){
                            // deal the boosters out one by one over the holes, wrapping round
                            int j = 0;
                            int k = 0;
                            // The j counter deals one booster per step and k wraps to the first
                            // hole. For example, 5 boosters over 3 holes fill the row as 2, 2, 1.
                            // With no holes the length check stops the loop straight away.
                            while (j<mEaQ.get(i).qty && boreholeArray.length() > 0){
                                if (k ==boreholeArray.length()){
                                    k=0;
                                }
                                arr[i][k]++;
                                k++;
                                j++;
                            }
                        } else {
                            // qty takes a double result, so this is a floating division: 300 of
                            // bulk over 4 holes gives 75.0 for every hole. The shared value is
                            // written back into the copied rule.
                            double result = mEaQ.get(i).qty / boreholeArray.length();
                            mEaQ.get(i).qty = result;
                        }


                    }
                    // Each hole reuses the same rule objects, so the per-hole booster counts must
                    // be set before that hole's snapshot is serialized.
                    for (int i = 0; i < boreholeArray.length(); i++){

                        Double totalBulk = 0.0;
                        Double totalCatridge = 0.0;
                        for (int k = 0; k < mEaQ.size(); k++){
                            if (mEaQ.get(k).mytype.equals("booster")){
                                // Overwrites the booster quantity with this hole's count from arr.
                                // With the 2, 2, 1 example, the third hole's snapshot records 1.
                                mEaQ.get(k).qty = arr[k][i];

                            }
                            if (mEaQ.get(k).mytype.equals("bulk")){
                                // Summed after the division, so the total is per hole: bulk rules
                                // of 300 and 100 over 4 holes give a TEB of 100.0.
                                totalBulk = totalBulk + mEaQ.get(k).qty;

                            }
                            if (mEaQ.get(k).mytype.equals("cartridge")){
                                totalCatridge = totalCatridge + mEaQ.get(k).qty;

                            }
                        }

                        // The whole rule is serialized for every hole, including boosters whose
                        // count for this hole is zero.
                        String portions = gson.toJson(mEaQ);

                        // Stored as a string rather than a nested array, which is the form the
                        // spinner handler reads back with getString.
                        boreholeArray.getJSONObject(i).put("EaQ", portions);
                        boreholeArray.getJSONObject(i).put("TEB", totalBulk);
                        boreholeArray.getJSONObject(i).put("TEC", totalCatridge);
                        // Both flags are set to "1" for every hole this apply touches, and the
                        // charge is marked for upload.
                        boreholeArray.getJSONObject(i).put("ChC", "1");
                        boreholeArray.getJSONObject(i).put("Ch", "1");
                        boreholeArray.getJSONObject(i).put("charge_changed", true);


                    }

                } catch(JSONException e) {
                    // Holes written before the exception keep their new values, and returning here
                    // skips both the save and the upload.
                    e.printStackTrace();
                    return true;
                }
                // boreholeArray is the same object as BoreholesList.boreholeArray, so the
                // distributed values are already visible there before saving.
                if (offline.equals("true")){
                    saveBlast saveB = new saveBlast();
                    saveB.execute("");
                } else{
                    new AlertDialog.Builder(this)
                            .setTitle("Are You Sure?")
                            .setMessage("This action will upload the full blast to RockVault servers. Do you wish to continue?")
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                // The upload runs only on Continue; Cancel leaves the in-memory
                                // array changed but not sent.
                                public void onClick(DialogInterface dialog, int which) {
                                    // Apply the blast
                                    internetU.updateBoreholes(boreholeArray, BoreholesList.userEmail, boreholeArray.length(), BoreholesList.blastID);
                                }

                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                }



            } else {
                // Applying is refused when the adapter holds no explosives.
                Snackbar.make(findViewById(R.id.destribute_recyclerview), "You Cannot Apply an Empty Charge Rule.", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }


            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation follows the same rule as the back button: it is blocked while applying is
        // true.
        if(applying){
            Snackbar.make(findViewById(R.id.destribute_recyclerview),"There is an Upload in Progress. (" + mUploadbar.getProgress() + "%). Please Wait.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }else{
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while applying is true, with the same progress message as up
        // navigation.
        if(applying){
            Snackbar.make(findViewById(R.id.destribute_recyclerview),"There is an Upload in Progress. (" + mUploadbar.getProgress() + "%). Please Wait.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Writes the whole borehole array to local storage off the main thread; it is used only on the
     * offline path of the apply action.
     */
    private class saveBlast extends AsyncTask<String,Void,String> {


        @Override
        protected void onPreExecute() {
            // Do nothing
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Saves with the blast, project and user ids held statically by BoreholesList; a
                // JSONException is printed and the task still finishes normally.
                fileM.saveBorehole(boreholeArray, BoreholesList.blastID, BoreholesList.projectId, BoreholesList.userId, 0, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The same result is returned whether or not the save threw, and onPostExecute does
            // not look at it.
            return "Executed";
        }

        /**
         * Runs on the main thread after the save and reports completion on the list view's
         * snackbar.
         */
        @Override
        protected void onPostExecute(String s) {


            //Offline Version
            Snackbar.make(findViewById(R.id.destribute_recyclerview), "Destribution Complete", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();


        }



        /**
         * No progress is published, so this is never given any values to show.
         */
        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }
}

/*
 * Lets the user edit the list of charges (EaQ entries) loaded into one borehole, shown in a
 * RecyclerView through explosivesAdapter. onCreate parses the borehole's "EaQ" JSON from
 * BoreholeInfo.boreholeInfo with Gson and appends, with quantity 0, any explosive saved for the
 * current blast that is not yet listed. The add button offers three sources: a manual-entry
 * dialog, the cloud list cached in preferences, or a shared list looked up by code over Volley.
 * The two list dialogs fill mCloudExplosives and selectedItems, which addtoAllDialog then reads,
 * so a list must be shown before that dialog runs. Leaving by the up arrow or back calls saveInfo,
 * which writes the adapter's list back into the borehole JSON.
 */
package com.ellavan.android.o_pitblast;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellavan.android.o_pitblast.activities.BoreholeInfo;
import com.ellavan.android.o_pitblast.activities.BoreholesList;
import com.ellavan.android.o_pitblast.objects.EaQ;
import com.ellavan.android.o_pitblast.objects.explosive;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Explosives extends AppCompatActivity {

    /**
     * Holds the rows on screen; saveInfo reads the list to save from here, not from mEaQ.
     */
    private explosivesAdapter mExplosiveAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Charges of this borehole; set only when the activity is started with a pointerPosition
     * extra, then grown by the add paths and shrunk by swipe deletes.
     */
    ArrayList<EaQ> mEaQ;
    /**
     * mCloudExplosives is the list last shown by showList or addFromCloud, and the indexes in
     * selectedItems point into it; currentExplosives holds the explosives saved for the current
     * blast.
     */
    ArrayList<explosive> mCloudExplosives, currentExplosives;

    int pointerPosition;

    String MY_PREFS_NAME = "vault", share_code;
    SharedPreferences prefs;

    /**
     * True when weights are entered in kilograms; it defaults to true when the preference is
     * missing.
     */
    boolean metric;

    final Context context = this;
    Gson gson;
    JSONArray boreholeArray = BoreholesList.boreholeArray, explosivesInfo;
    /**
     * Indexes into mCloudExplosives checked in the latest list dialog; each list dialog starts it
     * empty.
     */
    ArrayList<Integer> selectedItems;

    fileManager mFile;
    // One request queue for this screen's shared-code lookups, started by the first one sent and
    // stopped with the screen
    RequestQueue queue;

    /**
     * Set by the add paths; saveInfo raises BoreholeInfo.charge_changed only when it is true.
     */
    Boolean isDirty;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explosives);
        gson = new Gson();
        mFile = new fileManager(this);
        isDirty = false;

        prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);

        metric = prefs.getBoolean("metric", true);

        // Explosives saved for the blast; the null check in the merge below covers a missing list.
        currentExplosives = mFile.readExplosives(BoreholesList.blastID);

        prefs.getString("cloud_explosives", "[]");
        // Null when no share code has been stored yet, which makes the shared option ask for one.
        share_code = prefs.getString("share_code", null);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        // The first argument gives the drag directions (UP) and the second the swipe directions
        // (LEFT); since onMove returns false no row is reordered, and a left swipe opens the
        // delete confirmation.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {

                String explosiveName;

                // The name is read before the dialog opens so the message can show which charge is
                // about to go.
                explosiveName = mEaQ.get(viewHolder.getAdapterPosition()).name;

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Explosives.this.context)
                        .setTitle(R.string.explosive_dialog_delete_explosive)
                        .setMessage(String.format(getResources().getString(R.string.explosive_dialog_delete_explosive_message), explosiveName))

                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes by the holder's current adapter position, which relies
                                // on mEaQ and the adapter holding the rows in the same order.
                                mEaQ.remove(viewHolder.getAdapterPosition());
                                mExplosiveAdapter.setData(mEaQ);
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons hand mEaQ back to the adapter, so the list is
                                // rebound whether or not a row was removed.
                                mExplosiveAdapter.setData(mEaQ);
                            }
                        })
                        .setCancelable(false);
                alertDialog.show();
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);

        mRecyclerView = (RecyclerView) findViewById(R.id.explosives_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        mExplosiveAdapter = new explosivesAdapter(metric);

        mRecyclerView.setAdapter(mExplosiveAdapter);
        mRecyclerView.setItemViewCacheSize(20);

        Intent intent = getIntent();

        // Without this extra mEaQ stays null and the adapter is given no data.
        if (intent != null && intent.hasExtra("pointerPosition")) {
            pointerPosition = intent.getIntExtra("pointerPosition", 0);

            try {
                JSONObject boreholeInfo = BoreholeInfo.boreholeInfo;
                // The charge list is stored as a JSON string inside the borehole object, so it is
                // read with getString and then parsed by Gson.
                mEaQ = gson.fromJson(boreholeInfo.getString("EaQ"), new TypeToken<ArrayList<EaQ>>() {
                }.getType());
                // The title is formatted with the borehole's "Nu" value.
                setTitle(String.format(getResources().getString(R.string.title_charge_activity), boreholeInfo.getString("Nu")));

                if (currentExplosives != null) {
                    // check if data is in list
                    for (explosive explosive : currentExplosives) {
                        Boolean alreadyListed = false;
                        for (int i = 0; i < mEaQ.size(); i++)
                            if (explosive.Name.replace("\"", "''").equals(mEaQ.get(i).name.replace("\"", "''")))
                                alreadyListed = true;

                        if (!alreadyListed) {
                            // Both branches build the same charge: name, weight and type copied,
                            // quantity 0.
                            if (explosive.Type.equals("cartridge")) {
                                EaQ charge = new EaQ();
                                charge.name = explosive.Name;
                                charge.qty = 0;
                                charge.weight = explosive.Weight;
                                charge.mytype = explosive.Type;
                                mEaQ.add(charge);

                            } else {
                                EaQ charge = new EaQ();
                                charge.name = explosive.Name;
                                charge.qty = 0;
                                charge.weight = explosive.Weight;
                                charge.mytype = explosive.Type;
                                mEaQ.add(charge);
                            }
                        }
                    }
                }

                mExplosiveAdapter.setData(mEaQ);

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        // Scrolling down (dy > 0) hides the add button and scrolling up shows it again; dy of 0
        // leaves it as it is.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0)
                    fab.hide();
                else if (dy < 0)
                    fab.show();
            }

        });
    }

    public void addtoAll() {
    }

    /**
     * Shows a dialog to enter a name and a type, plus a cartridge weight, and appends the result
     * to mEaQ.
     */
    public void addManually() {
        View mView = getLayoutInflater().inflate(R.layout.dialog_add_explosive, null);
        final EditText explosiveName = (EditText) mView.findViewById(R.id.et_username);
        final EditText cartWeight = (EditText) mView.findViewById(R.id.et_cartWeight);
        final TextView tv_cart = (TextView) mView.findViewById(R.id.tv_cartWeight);
        final Spinner spinner = (Spinner) mView.findViewById(R.id.spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.explosive_types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 of the explosive_types array is treated as the cartridge entry for
                // showing the weight field, while the add handler picks the type by comparing the
                // item's text.
                if (parent.getSelectedItemPosition() == 1) {
                    cartWeight.setVisibility(View.VISIBLE);
                    tv_cart.setVisibility(View.VISIBLE);
                } else {
                    cartWeight.setVisibility(View.GONE);
                    tv_cart.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        AlertDialog.Builder dialog = new AlertDialog.Builder(Explosives.this);


        dialog.setTitle(R.string.dialog_add_explosive_title);
        dialog.setView(mView);
        dialog.setCancelable(false);

        dialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialog.setPositiveButton(R.string.dialog_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                isDirty = true;
                EaQ charge = new EaQ();

                // The type is chosen by matching the selected text against the string resources;
                // if none matches, a charge with none of these fields set is still appended.
                if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.explosive_bulk))) {
                    charge.mytype = "bulk";
                    charge.name = explosiveName.getText().toString();
                    charge.qty = 0;

                } else if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.explosive_cartridge))) {

                    // An empty weight is turned into "0" so the parse below gets a number.
                    if (cartWeight.getText().toString().equals("")) {
                        cartWeight.setText("0");
                    }
                    charge.mytype = "cartridge";
                    charge.name = explosiveName.getText().toString();
                    charge.qty = 0;

                    // Weights are kept in kilograms; an imperial entry of 10 lb becomes 10 /
                    // 2.20462262 = 4.5359..., rounded by toKilos to 4.54.
                    if (metric)
                        charge.weight = Float.parseFloat(cartWeight.getText().toString());
                    else
                        charge.weight = toKilos(Float.parseFloat(cartWeight.getText().toString()));

                } else if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.explosive_booster))) {

                    charge.mytype = "booster";
                    charge.name = explosiveName.getText().toString();
                    charge.qty = 0;

                }

                mEaQ.add(charge);
                mExplosiveAdapter.setData(mEaQ);
            }
        });


        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Parses a JSON list of explosives into mCloudExplosives and shows it as a multi-choice dialog
     * titled with the stored share code; the shared flag only picks the message shown when the
     * list is empty.
     */
    void showList(String cloudList, boolean shared) {

        share_code = prefs.getString("share_code", null);

        mCloudExplosives = gson.fromJson(cloudList, new TypeToken<ArrayList<explosive>>() {
        }.getType());

        selectedItems = new ArrayList<Integer>();

        CharSequence labels[] = new CharSequence[mCloudExplosives.size()];
        boolean checked[] = new boolean[mCloudExplosives.size()];

        for (int i = 0; i < mCloudExplosives.size(); i++) {
            // Each label reads "[type] name".
            labels[i] = "[" + mCloudExplosives.get(i).Type + "] " + mCloudExplosives.get(i).Name;
            checked[i] = false;
        }


        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(context);

        dialog.setTitle(String.format(getResources().getString(R.string.dialog_share_explosive_title), share_code));


        if (mCloudExplosives.size() > 0) {
            // Unchecking removes by Integer.valueOf(which), so the value is removed; remove(int)
            // would instead drop the entry at that position.
            dialog.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (isChecked) {
                        selectedItems.add(which);
                    } else if (selectedItems.contains(which)) {
                        selectedItems.remove(Integer.valueOf(which));
                    }
                }
            });
        } else {
            if (shared)
                dialog.setMessage(R.string.explosive_dialog_no_shared);
            else
                dialog.setMessage(R.string.explosive_dialog_offline_shared);
        }


        dialog.setPositiveButton(R.string.dialog_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the checked indexes on to addtoAllDialog, which sets isDirty on both of
                // its buttons.
                addtoAllDialog();
            }
        });
        dialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Lets the user switch to a different share code from within the list.
        dialog.setNeutralButton(R.string.dialog_code, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addByCode();
            }
        });


        AlertDialog alertDialog = dialog.create();
        alertDialog.show();

    }

    /**
     * Stores the code first, so a later tap on the shared option reuses it. Online, the list is
     * fetched by GET, cached under "shared_explosives" and shown. A failed request shows an empty
     * list with the offline message. Offline, the cached list is shown.
     */
    public void addShared(String code, boolean online) {


        SharedPreferences.Editor prefsEditor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        prefsEditor.putString("share_code", code);
        prefsEditor.apply();

        // Uri.encode escapes the code so it stays a single query value.
        String url = "https://products.example/myserver/APIUsuarios.php?p=getCloudProductsShared&code=" + Uri.encode(code);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Same "vault" file as MY_PREFS_NAME, so the cache is read back by the offline
                // path below.
                SharedPreferences.Editor prefsEditor = context.getSharedPreferences("vault", MODE_PRIVATE).edit();
                prefsEditor.putString("shared_explosives", response);
                prefsEditor.apply();

                showList(response, true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showList("[]", false);
            }
        });

        if (online) {
            if (queue == null) queue = Volley.newRequestQueue(context);
            queue.add(stringRequest);
        } else {
            String shared_explosives = prefs.getString("shared_explosives", "[]");
            showList(shared_explosives, true);
        }

    }

    /**
     * Shows the explosives cached under "cloud_explosives" for multi-choice; the "[]" default
     * gives the empty-list message.
     */
    public void addFromCloud() {

        mCloudExplosives = gson.fromJson(prefs.getString("cloud_explosives", "[]"), new TypeToken<ArrayList<com.ellavan.android.o_pitblast.objects.explosive>>() {
        }.getType());

        selectedItems = new ArrayList();

        CharSequence labels[] = new CharSequence[mCloudExplosives.size()];
        boolean checked[] = new boolean[mCloudExplosives.size()];

        for (int i = 0; i < mCloudExplosives.size(); i++) {
            labels[i] = "[" + mCloudExplosives.get(i).Type + "] " + mCloudExplosives.get(i).Name;
            checked[i] = false;
        }

        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(this);

        dialog.setTitle(R.string.dialog_cloud_explosive_title);

        if (mCloudExplosives.size() > 0) {
            dialog.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (isChecked) {
                        // Add item
                        selectedItems.add(which);
                    } else if (selectedItems.contains(which)) {
                        // remove item
                        selectedItems.remove(Integer.valueOf(which));
                    }
                }
            });
        } else {
            dialog.setMessage(R.string.explosive_dialog_no_cloud);
        }


        dialog.setPositiveButton(R.string.dialog_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set even when nothing was checked.
                isDirty = true;
                addtoAllDialog();
            }
        });
        dialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }


    /**
     * Asks whether the checked explosives should also be saved for the whole blast. Yes appends
     * the new ones to this borehole and writes every checked one to the blast file. No only
     * appends them to this borehole.
     */
    public void addtoAllDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.explosive_dialog_add_to_all_message)
                .setTitle(R.string.explosive_dialog_add_to_all_title)
                .setCancelable(false);

        dialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ArrayList<explosive> to_be_added = new ArrayList<explosive>();

                // Indexes come in click order and point into mCloudExplosives, so they must come
                // from the dialog that filled it.
                for (int i : selectedItems) {
                    boolean toAdd = true;
                    for (EaQ charge2 : mEaQ)
                        if (charge2.name.equals(mCloudExplosives.get(i).Name)) {
                            toAdd = false;
                        }
                    if (toAdd) {
                        EaQ charge = new EaQ();
                        String type = mCloudExplosives.get(i).Type;
                        charge.name = mCloudExplosives.get(i).Name;
                        charge.qty = 0;

                        charge.weight = mCloudExplosives.get(i).Weight;
                        charge.mytype = type;
                        mEaQ.add(charge);
                    }
                    // Every checked explosive goes to the blast file, even one already in this
                    // borehole's list.
                    to_be_added.add(mCloudExplosives.get(i));
                }

                mFile.writeExplosives(BoreholesList.blastID, to_be_added);
                mExplosiveAdapter.setData(mEaQ);
                isDirty = true;
            }
        });
        dialog.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same name check and charge as the Yes path, but nothing is written to the blast
                // file.
                for (int i : selectedItems) {
                    boolean toAdd = true;
                    EaQ charge = new EaQ();
                    String type = mCloudExplosives.get(i).Type;
                    charge.name = mCloudExplosives.get(i).Name;
                    charge.qty = 0;
                    charge.weight = mCloudExplosives.get(i).Weight;
                    charge.mytype = type;

                    for (EaQ charge2 : mEaQ)
                        if (charge2.name.equals(mCloudExplosives.get(i).Name)) {
                            toAdd = false;
                        }

                    if (toAdd)
                        mEaQ.add(charge);
                }
                mExplosiveAdapter.setData(mEaQ);
                isDirty = true;
            }
        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Prompts for a share code and passes it to addShared.
     */
    void addByCode() {
        View mView = getLayoutInflater().inflate(R.layout.dialog_share_code, null);
        final EditText codeInput = (EditText) mView.findViewById(R.id.et_share_code);
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle(R.string.dialog_share_code_title);
        dialog.setView(mView);
        dialog.setCancelable(true);


        dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // a code that is already stored is served from the cached list
                if (codeInput.getText().toString().equals(Explosives.this.share_code))
                    addShared(codeInput.getText().toString(), false);
                else
                    addShared(codeInput.getText().toString(), true);
            }
        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Entry point for the add button; the View parameter fits the signature Android needs for a
     * layout onClick handler.
     */
    public void buttonClicked(View view) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.new_explosive_message)
                .setTitle(R.string.new_explosive_title);

        dialog.setPositiveButton(R.string.add_cloud, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addFromCloud();
            }
        });
        dialog.setNegativeButton(R.string.add_manually, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addManually();
            }
        });
        dialog.setNeutralButton(R.string.add_shared, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                share_code = prefs.getString("share_code", null);

                // With a stored code, the cached shared list is shown without a network call;
                // without one, the user is asked for a code.
                if (share_code != null) {
                    addShared(share_code, false);
                } else {
                    addByCode();
                }
            }
        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    @Override
    public boolean onSupportNavigateUp() {

        // Saves before finishing so the borehole JSON holds the edited list when the previous
        // screen reads it.
        saveInfo();
        finish();
        return true;
    }

    /**
     * Converts and rounds to two decimals: 1 kg gives 2.20462262, then 220.46 after ×100 rounds to
     * 220, which returns 2.2.
     */
    Float toPounds(float kg) {
        double value;
        value = kg * 2.20462262;
        return (float) Math.round(value * 100.0) / 100.0f;
    }

    /**
     * Inverse of toPounds with the same rounding: 1 lb gives 0.45359, then 45.359 rounds to 45,
     * which returns 0.45.
     */
    float toKilos(float lb) {
        double value;
        value = lb / 2.20462262;
        return (float) Math.round(value * 100.0) / 100.0f;
    }

    /**
     * Writes the adapter's current list back into the shared borehole JSON.
     */
    void saveInfo() {
        //Saving data
        ArrayList<EaQ> mCharges = this.mExplosiveAdapter.getData();


        for (EaQ charge : mCharges)
            if (charge.mytype.equals("cartridge")) {
                charge.qty = charge.qty;
            }

        try {
            // Stored as a JSON string under "EaQ", matching how onCreate reads it with getString.
            BoreholeInfo.boreholeInfo.put("EaQ", gson.toJson(mCharges));

            // Only raises the flag; nothing here clears it.
            if (isDirty)
                BoreholeInfo.charge_changed = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // Saved before the activity closes, as on the up arrow.
        saveInfo();
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is null when no online lookup was made on this screen.
        if (queue != null) {
            queue.stop();
        }
    }
}

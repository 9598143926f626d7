/*
 * Shows the boreholes of one blast as a sorted list and as a 2D canvas, loading them either from a
 * stored file or from two server requests. onCreate reads preferences and intent extras, then
 * calls loadOffline or loadBlastData. The online path builds the views only once stepListener has
 * heard from both the boreholes request and the explosives request. It then tags each borehole's
 * charge entries with explosive types and sorts the array by number. The borehole array, blast
 * info and ids sit in public static fields, readable from other classes, and the array is set to
 * null on back or up navigation. The options menu switches between list and canvas, toggles canvas
 * layers saved in preferences, and sends reports, with a wait between reports in trial mode.
 */
package com.ellavan.android.o_pitblast;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.snackbar.Snackbar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellavan.android.o_pitblast.activities.MainActivity;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoreholesList extends AppCompatActivity implements boreholeAdapter.boreholeAdapterOnClickHandler {

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Public static, so other classes reach the current blast's boreholes without an instance. It
	 * is set by either load path and read by onResume, which rebuilds the list from it whenever it
	 * is not null.
	 */
	public static JSONArray boreholes;
	public static JSONObject extraInfo;
	public static String serverId;
	TextView titleView;
	TextView dateView;
	String blastInfo;
	LinearLayout listLayout;
	ProgressBar progressBar;
	LinearLayout canvasContainer;
	Context context;
	Context activity;
	drawView boreholeCanvas;
	boolean trialMode;

	String offline;
	public static String projectId;
	public static String userId;
	public static String userEmail;
	String company;

	MenuItem actionList;
	MenuItem action2D;
	MenuItem action2DProperties;
	MenuItem actionReset;
	MenuItem actionQuickCharge;
	MenuItem actionDrillLog;
	MenuItem actionSendReport;

	private RecyclerView recyclerView;
	private boreholeAdapter adapter;

	JSONArray explosives;
	SharedPreferences prefs;
	String prefsName = "vault";
	public static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE
	);

	// Both read the preferences, so they are made in onCreate, once the activity has a context.
	fileManager dataLoader;
	internetUtils reportSender;

	public static boolean isValidEmail(String email) {
		Matcher matcher = EMAIL_PATTERN.matcher(email);
		return matcher.find();
	}

	/**
	 * Opens BoreholeInfo for the tapped row. After the online load, position is both the row's
	 * index in the sorted list and its index in boreholes, because the sorted order is written
	 * back to the array.
	 */
	@Override
	public void onClick(JSONObject[] data, int position) {
		JSONArray jsonResult = new JSONArray();
		for (int i = 0; i < data.length; i++) {
			jsonResult.put(data[i]);
		}
		Intent intent = new Intent(BoreholesList.this, BoreholeInfo.class);
		intent.putExtra("position", position);
		intent.putExtra("offline", offline);
		startActivity(intent);
	}

	/**
	 * Callback for the two load requests; only the step names FIRST_ASYNC and SECOND_ASYNC change
	 * anything.
	 */
	public interface LoadStepListener {
		void onStepComplete(String step);
	}

	// Builds the list and the canvas once both the boreholes and the explosives requests are done
	LoadStepListener stepListener = new LoadStepListener() {

		// The flags outlive single calls, so the two requests may finish in either order; once
		// both are set, any later call builds the views again.
		boolean firstDone = false;
		boolean secondDone = false;

		@Override
		public void onStepComplete(String step) {

			if (step.equals("FIRST_ASYNC")) {
				firstDone = true;
			} else if (step.equals("SECOND_ASYNC")) {
				secondDone = true;
			}

			if (firstDone && secondDone) {

				progressBar.setVisibility(View.GONE);
				listLayout.setGravity(4);
				recyclerView.setVisibility(View.VISIBLE);

				try {

					// Each borehole's EaQ value is a JSON array stored as a string. Every entry
					// whose name equals an explosive's Name gets that explosive's Type as mytype,
					// plus its Weight only when the type is cartridge. If several explosives share
					// a name, the last one in the array wins.
					for (int i = 0; i < boreholes.length(); i++) {
						String eaQString = boreholes.getJSONObject(i).getString("EaQ");
						JSONArray EaQArray = new JSONArray(eaQString);

						for (int j = 0; j < EaQArray.length(); j++) {

							for (int a = 0; a < explosives.length(); a++) {
								if (EaQArray.getJSONObject(j).getString("name").equals(
										explosives.getJSONObject(a).getString("Name"))) {

									EaQArray.getJSONObject(j).put("mytype",
											explosives.getJSONObject(a).getString("Type"));
									if (explosives.getJSONObject(a).getString("Type").equals(
											"cartridge"))
										EaQArray.getJSONObject(j).put("weight",
												explosives.getJSONObject(a).getString("Weight"));
								}
							}
						}
						// Written back as a string, the same form it was read in.
						boreholes.getJSONObject(i).put("EaQ", EaQArray.toString());
					}

					// The copy is sorted ascending by Nu, and a missing or unreadable Nu counts as
					// -1: Nu 3, none, 1 becomes none, 1, 3. Ties keep their order, since
					// Collections.sort is stable.
					final ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();
					for (int i = 0; i < boreholes.length(); i++) {
						jsonList.add(boreholes.getJSONObject(i));
					}

					Collections.sort(jsonList, new Comparator() {

						int compareNumbers(JSONObject a, JSONObject b) {

							// a missing or unreadable number counts as -1
							int left = a.optInt("Nu", -1);
							int right = b.optInt("Nu", -1);

							return left > right ? 1 : (left < right ? -1 : 0);
						}

						@Override
						public int compare(Object o1, Object o2) {
							JSONObject a = (JSONObject) o1;
							JSONObject b = (JSONObject) o2;

							return compareNumbers(a, b);
						}
					});

					// Overwrites boreholes in sorted order, so the canvas, the adapter and row
					// positions share one order.
					for (int i = 0; i < jsonList.size(); i++) {
						boreholes.put(i, jsonList.get(i));
					}

					// The canvas is built only here, after the array is enriched and sorted. Each
					// layer flag is read from preferences and defaults to shown.
					boreholeCanvas = new drawView(context, extraInfo, boreholes);

					boreholeCanvas.showLegend = prefs.getBoolean("legend", true);
					// boreholeCanvas.showNorth = prefs.getBoolean("north", true); // not in drawView: it has no north flag
					boreholeCanvas.showCrest = prefs.getBoolean("crest", true);
					boreholeCanvas.showToe = prefs.getBoolean("toe", true);
					boreholeCanvas.showNumbers = prefs.getBoolean("numbers", true);
					boreholeCanvas.showColors = prefs.getBoolean("color", true);
					// trialMode is read only on this online path, and the menu and the send-report
					// action test it.
					trialMode = prefs.getBoolean("trial", false);
					canvasContainer.addView(boreholeCanvas);

					final JSONObject[] body = jsonList.toArray(new JSONObject[jsonList.size()]);
					adapter.setData(body);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	};

	/** A request the list needs failed: the progress bar goes and the user is told. */
	void loadFailed() {
		// Called by either request's error listener and on a borehole parse error. The other
		// request may still complete, but without both steps the views are never built.
		progressBar.setVisibility(View.GONE);
		Snackbar.make(findViewById(R.id.boreholelistLayout), R.string.you_are_offline, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * Starts both GET requests on a new Volley queue, which delivers responses on the main thread,
	 * so stepListener updates the views there. The list stays hidden behind the progress bar until
	 * both steps are reported.
	 */
	protected void loadBlastData(String id) {

		RequestQueue rQueue = Volley.newRequestQueue(BoreholesList.this);
		// The explosives URL also carries userEmail, which onCreate reads from preferences and
		// which may be null.
		String urlBoreholes =
				"https://server.example/APIBlasts.php?p=getBoreholesAppJson&blast" + "=" + id;
		String urlExplosives = "https://server.example/APIBlasts.php?p=getExplosivesAppJson" +
				"&blast=" + id + "&" + "user=" + userEmail;

		progressBar.setVisibility(View.VISIBLE);

		recyclerView.setVisibility(View.GONE);

		StringRequest bhsRequest =
				new StringRequest(Request.Method.GET, urlBoreholes, new
						Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								try {

									boreholes = new JSONArray(response);
									// The first step is reported only when the boreholes parse. On
									// a parse error or a request error, the user is told instead.
									stepListener.onStepComplete("FIRST_ASYNC");
								} catch (JSONException e) {
									e.printStackTrace();
									loadFailed();
								}
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								loadFailed();
							}
						}
				);

		StringRequest expRequest = new StringRequest(Request.Method.GET, urlExplosives,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							explosives = new JSONArray(response);
						} catch (JSONException e) {
							e.printStackTrace();
							explosives = new JSONArray();
						}

						// The second step is reported even when the explosives response fails to
						// parse. In that case, no explosive is known.
						stepListener.onStepComplete("SECOND_ASYNC");
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadFailed();
					}
				}
		);

		// Queued together, so the two requests run independently and either may answer first.
		rQueue.add(bhsRequest);
		rQueue.add(expRequest);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		// The shared array is cleared after finish(), so onResume has nothing left over from this
		// blast to rebuild from.
		boreholes = null;
		return true;
	}

	/**
	 * Rebuilds the adapter from the static array as it stands now, in the array's own order. If an
	 * element is unreadable, the copy stops and only the rows read before it are shown.
	 */
	void refreshOffline() {

		final JSONArray jsonArray = BoreholesList.boreholes;
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();

		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(jsonArray.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject[] body = list.toArray(new JSONObject[list.size()]);
		adapter.setData(body);
	}

	public void loadOffline() {
		// Reads the blast's stored boreholes by server, project and user id. The list is shown at
		// once, because there is no request to wait for.
		String file = dataLoader.readFile(serverId, projectId, userId);
		listLayout.setGravity(4);
		recyclerView.setVisibility(View.VISIBLE);
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();

		try {
			boreholes = new JSONArray(file);
			for (int i = 0; i < boreholes.length(); i++) {
				list.add(boreholes.getJSONObject(i));
			}

			// Only the adapter's list is sorted here; boreholes and the canvas keep the file's
			// order, and trialMode is not read on this path.
			Collections.sort(list, new Comparator() {

				int compareNumbers(JSONObject a, JSONObject b) {

					// a missing or unreadable number counts as -1
					int left = a.optInt("Nu", -1);
					int right = b.optInt("Nu", -1);

					return left > right ? 1 : (left < right ? -1 : 0);
				}

				@Override
				public int compare(Object o1, Object o2) {
					JSONObject a = (JSONObject) o1;
					JSONObject b = (JSONObject) o2;

					return compareNumbers(a, b);
				}
			});
			boreholeCanvas = new drawView(context, extraInfo, boreholes);
			canvasContainer.addView(boreholeCanvas);

			boreholeCanvas.showLegend = prefs.getBoolean("legend", true);
			boreholeCanvas.showCrest = prefs.getBoolean("crest", true);
			boreholeCanvas.showToe = prefs.getBoolean("toe", true);
			boreholeCanvas.showNumbers = prefs.getBoolean("numbers", true);
			boreholeCanvas.showColors = prefs.getBoolean("color", true);

			final JSONObject[] body = list.toArray(new JSONObject[list.size()]);
			adapter.setData(body);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (canvasContainer.getVisibility() == View.GONE) {
			canvasContainer.removeAllViews();
		}
		boreholes = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.activity_boreholes_list);
		activity = this;
		context = this;
		dataLoader = new fileManager(this);
		reportSender = new internetUtils(this);

		// Preferences are loaded first, because userEmail, company, the adapter options and the
		// canvas flags all come from them.
		prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		userEmail = prefs.getString("email", null);
		company = prefs.getString("company", "other");
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		progressBar = (ProgressBar) findViewById(R.id.borehole_progressBar);
		listLayout = (LinearLayout) findViewById(R.id.boreholelistLayout);
		dateView = (TextView) findViewById(R.id.tv_blast_date);
		titleView = (TextView) findViewById(R.id.tv_blastTitle);
		canvasContainer = (LinearLayout) findViewById(R.id.canvasView);

		Intent intent = getIntent();

		// The end of onCreate needs offline from these extras: "true" loads the stored file, and
		// any other value loads from the server.
		if (intent != null && intent.hasExtra("blastInfo")) {

			blastInfo = intent.getStringExtra("blastInfo");
			offline = intent.getStringExtra("offline");
			projectId = intent.getStringExtra("projectId");
			userId = intent.getStringExtra("userId");

			try {
				JSONObject obj = new JSONObject(blastInfo);
				Log.d("Blast Info", blastInfo);
				serverId = obj.getString("ServerId");
				titleView.setText(obj.getString("Name"));
				// CreationData is split at commas and only the part before the first comma is
				// shown, so "a, b" shows "a".
				String[] date = obj.getString("CreationData").split(",");
				dateView.setText(date[0]);
				setTitle("Boreholes");

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		recyclerView = (RecyclerView) findViewById(R.id.borehole_recyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		// Row display options come from preferences: metric defaults to true, and labels and
		// polygon default to false.
		adapter = new boreholeAdapter(this, prefs.getBoolean("metric", true), prefs.getBoolean("labels", false), prefs.getBoolean("polygon", false), this);
		recyclerView.setAdapter(adapter);

		try {
			Log.d("Info", userId + " | " + projectId + " | " + serverId);
			// Blast details are read from storage before either load path runs, because both pass
			// extraInfo to the canvas they build.
			extraInfo = new JSONObject(dataLoader.readBlastInfo(userId, projectId, serverId));
			Log.d("Extra Info", extraInfo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (offline.equals("true")) {
			loadOffline();
		} else {
			loadBlastData(serverId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.borehole_list, menu);

		actionQuickCharge = menu.findItem(R.id.action_quickCharge);
		actionDrillLog = menu.findItem(R.id.action_drillLog);

		// Quick charge is shown only for one company value; the list action shows it again under
		// the same test.
		if (!company.equals("forcit")) {
			actionQuickCharge.setVisible(false);
		}

		actionReset = menu.findItem(R.id.action_reset);
		actionSendReport = menu.findItem(R.id.action_sendReport);
		action2D = menu.findItem(R.id.action_2D);
		action2DProperties = menu.findItem(R.id.action_2D_properties);
		actionList = menu.findItem(R.id.action_list);
		// Offline mode hides send report, while trial mode keeps it visible but disabled.
		// trialMode is set only when an online load completes, so its value here depends on
		// whether that has happened yet.
		if (offline.equals("true")) {
			actionSendReport.setVisible(false);
		}

		if (trialMode) {
			actionSendReport.setEnabled(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.action_quickCharge) {

			Intent intent = new Intent(BoreholesList.this, DestributeExplosives.class);
			intent.putExtra("offline", offline);
			startActivity(intent);

			return true;

		} else if (id == R.id.action_drillLog) {
			// The drill log always opens at position 0.
			Intent intent = new Intent(activity, DrillLog.class);
			intent.putExtra("position", 0);
			startActivity(intent);
			return true;
		} else if (id == R.id.action_2D) {

			// Switches to the canvas at once. The canvas menu items replace the list items 250 ms
			// later, through a Handler on the main thread's looper.
			recyclerView.setVisibility(View.GONE);
			canvasContainer.setVisibility(View.VISIBLE);
			actionReset.setVisible(true);
			actionQuickCharge.setVisible(false);

			new Handler().postDelayed(new Runnable() {
				public void run() {
					action2D.setVisible(false);
					action2DProperties.setVisible(true);
					actionList.setVisible(true);
				}
			}, 250);

			return true;

		} else if (id == R.id.action_sendReport) {
			Long currentTime = new Date().getTime();
			// lastReport defaults to 0, so when no time is stored the gap is the whole epoch time
			// and the email dialog opens.
			Long lastReportTime = prefs.getLong("lastReport", 0);

			if (trialMode) {

				// Five minutes in milliseconds, 300000.
				long trialTime = 5 * 60 * 1000;

				final int minutes;
				final int seconds;

				// Time left before another trial report; it is used only when the last report is
				// under five minutes old.
				final long diffTime = (trialTime) - (currentTime - lastReportTime);

				if (currentTime - lastReportTime > trialTime) {

					//
					// The last report is older than trialTime, ask for an email address
					//

					LayoutInflater inflater = this.getLayoutInflater();
					View v = inflater.inflate(R.layout.dialog_trial_report, null);

					final EditText emailField = (EditText) v.findViewById(R.id.et_trialemail);

					AlertDialog.Builder builder =
							new AlertDialog.Builder(this);
					builder.setTitle("Send Report");
					builder.setView(v);
					builder.setCancelable(false);
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});

					builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							//
							// This will get overwritten to validate input.
							//
						}
					});

					final AlertDialog dialog = builder.create();
					dialog.show();

					// The button is fetched after show(), once it exists, and given a new
					// listener. An invalid address then shows a message and keeps the dialog open
					// instead of closing it.
					Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (isValidEmail(emailField.getText().toString())) {

								reportSender.generateReport_trial(serverId, emailField.getText().toString());
								dialog.dismiss();

							} else {
								Snackbar.make(findViewById(R.id.boreholelistLayout),
										"Please Insert a Valid Email.", Snackbar.LENGTH_LONG)
										.setAction("Action", null).show();
							}
						}
					});
				} else {

					//
					// A report was sent less than trialTime ago
					//

					double minDouble = Math.ceil((diffTime / (1000.0 * 60.0)));
					double secDouble = Math.ceil((diffTime / (1000.0)));
					minutes = (int) Math.ceil(minDouble);
					seconds = (int) Math.ceil(secDouble);
					String waitMessage = "Please Wait " + seconds + " Second(s) To Send Another " +
							"Report (Trial Mode)";

					// Over 60 seconds the message switches to whole minutes rounded up. With the
					// last report 90000 ms ago, diffTime is 210000, so minutes is ceil(3.5) = 4
					// and seconds is 210, and the message says less than 4 minutes. At 250000 ms
					// ago, diffTime is 50000, which gives 50 seconds.
					if (seconds > 60) {
						waitMessage = "Please Wait Less Than " + minutes + " Minute(s) To Send " +
								"Another Report (Trial Mode)";
					}

					Snackbar.make(findViewById(R.id.boreholelistLayout), waitMessage,
							Snackbar.LENGTH_LONG).setAction("Action", null).show();
				}
			} else {

				// Outside trial mode, the report for userEmail is sent only after the user
				// confirms.
				new AlertDialog.Builder(this)
						.setTitle("Generate Report")
						.setMessage("Performing this action will send the report" +
								" to everyone on the project. Are You Sure?")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										reportSender.generateReport(serverId, userEmail);
									}
								}
						)
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

									}
								}
						).show();
			}

			return true;

		} else if (id == R.id.action_list) {

			recyclerView.setVisibility(View.VISIBLE);
			canvasContainer.setVisibility(View.GONE);
			// Same company test as in onCreateOptionsMenu.
			if (company.equals("forcit")) {
				actionQuickCharge.setVisible(true);
			}
			actionReset.setVisible(false);

			new Handler().postDelayed(new Runnable() {
				public void run() {
					action2D.setVisible(true);
					actionList.setVisible(false);
					action2DProperties.setVisible(false);
				}
			}, 250);

			return true;

		} else if (id == R.id.action_reset && boreholeCanvas != null) {

			// Restores the canvas's starting transform. When no canvas exists yet, this branch is
			// skipped and the item falls through to super.
			boreholeCanvas.drawMatrix.set(boreholeCanvas.startMatrix);
			// boreholeCanvas.rotation = 0; // not in drawView: it keeps no rotation angle apart from drawMatrix
			boreholeCanvas.invalidate();

			return true;

		} else if (id == R.id.action_2D_properties && boreholeCanvas != null) {

			CharSequence options[] = new CharSequence[]{
					"Legend",
					"Crest",
					"Toe",
					"Numbers",
					"Colors",
					"North"};

			boolean[] checks = new boolean[]{
					false,
					false,
					false,
					false,
					false,
					false
			};

			// Raw list of Integer indices that mirrors the checkboxes while the dialog is open.
			final ArrayList selectedItems = new ArrayList();

			// Each pass reloads all six flags from preferences, then adds index i if its flag is
			// set. selectedItems thus ends with the indices of the checked items, and every flag
			// defaults to checked.
			for (int i = 0; i < checks.length; i++) {

				if (prefs.getBoolean("legend", true)) {
					checks[0] = true;
				} else {
					checks[0] = false;
				}

				if (prefs.getBoolean("crest", true)) {
					checks[1] = true;
				} else {
					checks[1] = false;
				}

				if (prefs.getBoolean("toe", true)) {
					checks[2] = true;
				} else {
					checks[2] = false;
				}

				if (prefs.getBoolean("numbers", true)) {
					checks[3] = true;
				} else {
					checks[3] = false;
				}

				if (prefs.getBoolean("color", true)) {
					checks[4] = true;
				} else {
					checks[4] = false;
				}

				if (prefs.getBoolean("north", true)) {
					checks[5] = true;
				} else {
					checks[5] = false;
				}

				if (checks[i]) {
					selectedItems.add(i);
				}
			}

			AlertDialog.Builder builder = new
					AlertDialog.Builder(this);

			builder.setTitle("Select the items you want to show.");

			builder.setMultiChoiceItems(options, checks, new DialogInterface.OnMultiChoiceClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which,
									boolean isChecked) {
					if (isChecked) {
						selectedItems.add(which);
					} else if (selectedItems.contains(which)) {
						// Integer.valueOf makes this remove by value; remove(which) with an int
						// would remove the element at that index.
						selectedItems.remove(Integer.valueOf(which));
					}

				}
			});

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// On OK, each of the six layers is saved to preferences, and each one except
					// North is also copied to the canvas before it redraws. Cancel saves nothing.
					if (selectedItems.contains(0)) {
						SharedPreferences.Editor editor = getSharedPreferences(prefsName,
								MODE_PRIVATE).edit();
						editor.putBoolean("legend", true);
						editor.apply();
						boreholeCanvas.showLegend = true;
					} else {
						SharedPreferences.Editor editor = getSharedPreferences(prefsName,
								MODE_PRIVATE).edit();
						editor.putBoolean("legend", false);
						editor.apply();
						boreholeCanvas.showLegend = false;
					}

					if (selectedItems.contains(1)) {
						SharedPreferences.Editor editor = getSharedPreferences(prefsName,
								MODE_PRIVATE).edit();
						editor.putBoolean("crest", true);
						editor.apply();
						boreholeCanvas.showCrest = true;
					} else {
						SharedPreferences.Editor editor = getSharedPreferences(prefsName,
								MODE_PRIVATE).edit();
						editor.putBoolean("crest", false);
						editor.apply();
						boreholeCanvas.showCrest = false;
					}

					if (selectedItems.contains(2)) {
						SharedPreferences.Editor editor = getSharedPreferences(prefsName,
								MODE_PRIVATE).edit();
						editor.putBoolean("toe", true);
						editor.apply();
						boreholeCanvas.showToe = true;
					} else {
						SharedPreferences.Editor editor = getSharedPreferences(prefsName,
								MODE_PRIVATE).edit();
						editor.putBoolean("toe", false);
						editor.apply();
						boreholeCanvas.showToe = false;
					}

					if (selectedItems.contains(3)) {
						SharedPreferences.Editor editor = getSharedPreferences(prefsName,
								MODE_PRIVATE).edit();
						editor.putBoolean("numbers", true);
						editor.apply();
						boreholeCanvas.showNumbers = true;
					} else {
						SharedPreferences.Editor editor = getSharedPreferences(prefsName,
								MODE_PRIVATE).edit();
						editor.putBoolean("numbers", false);
						editor.apply();
						boreholeCanvas.showNumbers = false;
					}

					if (selectedItems.contains(4)) {
						SharedPreferences.Editor editor = getSharedPreferences(prefsName,
								MODE_PRIVATE).edit();
						editor.putBoolean("color", true);
						editor.apply();
						boreholeCanvas.showColors = true;
					} else {
						SharedPreferences.Editor editor = getSharedPreferences(prefsName,
								MODE_PRIVATE).edit();
						editor.putBoolean("color", false);
						editor.apply();
						boreholeCanvas.showColors = false;
					}

					if (selectedItems.contains(5)) {
						SharedPreferences.Editor editor = getSharedPreferences(prefsName,
								MODE_PRIVATE).edit();
						editor.putBoolean("north", true);
						editor.apply();
						// boreholeCanvas.showNorth = true; // not in drawView: it has no north flag
					} else {
						SharedPreferences.Editor editor = getSharedPreferences(prefsName,
								MODE_PRIVATE).edit();
						editor.putBoolean("north", false);
						editor.apply();
						// boreholeCanvas.showNorth = false; // not in drawView: it has no north flag
					}
					boreholeCanvas.invalidate();
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			builder.create().show();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		// On return from another screen, rebuilds the list from the shared array and points the
		// canvas at it. loadOffline sets the array in onCreate, so this also runs on the first
		// resume and shows the rows in the array's order.
		super.onResume();
		if (BoreholesList.boreholes != null) {
			refreshOffline();
		}

		if (boreholeCanvas != null) {
			// Points the canvas at whatever array the static field holds now, which may be a new
			// one.
			boreholeCanvas.internalData = boreholes;

		}
	}
}

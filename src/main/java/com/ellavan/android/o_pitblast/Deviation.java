package com.ellavan.android.o_pitblast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.ellavan.android.o_pitblast.activities.BoreholesList;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deviation extends AppCompatActivity {

    EditText mOffset; //offset
    EditText mStep; //steps
    Button mButton; //register
    Button mSave; //save
    Button mConnect; //connects to bluetooth
    Button mStart; //starts a new borehole
    TextView info; //info box
    TextView connectionStatus; // shows connection    status
    Button mUpload; //Uploads the deviation info to the server
    Button m3d; //3d Rendering

    // JSON object carrying the info that is needed for both 3D and Server Upload
    JSONObject hole;

    //Object used to connect to bluetooth devices
    BluetoothUtils mBlue;

    //Object used to connect to internet
    internetUtils mInternet;

    //Object used for Math
    MathCenas mMath;

    //Value that indicates a successful connection
    Boolean isConnected = false;

    // Pattern that indicates an ip pattern
    Pattern ipPattern = Pattern.compile("(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])");

    //Context used for system calls
    Context mContext;

    //Hole number to upload
    String currentNu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deviation);

        Intent i = getIntent();
        // Without the "position" extra, currentNu stays null and the upload is sent with a null
        // hole number.
        if(i != null && i.hasExtra("position")){
            currentNu = i.getStringExtra("position");
            Log.d("Index",currentNu);
        }
        mStep = (EditText) findViewById(R.id.stepInfo);
        mOffset = (EditText) findViewById(R.id.offsetInfo);
        mButton = (Button) findViewById(R.id.button);
        mSave = (Button) findViewById(R.id.save);
        mStart = (Button) findViewById(R.id.start);
        m3d = (Button) findViewById(R.id.threeD);
        mConnect = (Button) findViewById(R.id.connect);
        mUpload = (Button) findViewById(R.id.upload);
        info = (TextView) findViewById(R.id.tv_info);
        connectionStatus = (TextView) findViewById(R.id.tv_connection);
        info.setText("Start Registering Values to See Averages");
        mInternet = new internetUtils(this);
        mContext = this;
        mMath = new MathCenas();

        mUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONArray dev = new JSONArray();
                try{
                    // Sets data
                    JSONArray data = hole.getJSONArray("data"); // saves principal data in an array
                    // step and offset were stored as numbers, and getString turns them into text,
                    // so they are parsed back to double here.
                    double step = Double.parseDouble(hole.getString("step")); // saves step
                    double offset = Double.parseDouble(hole.getString("offset")); //saves offset
                    double[] angI = new double[data.length()]; //inclination angles
                    double[] angD = new double[data.length()]; //azimuth angles

                    //Fills up the inclination and azimuth arrays
                    for(int i = 0; i < data.length(); i++){
                        // Readings are stored in reverse, so index 0 is the last registered
                        // reading and the walk starts from it.
                        angI[data.length() -1 -i] = Double.parseDouble(data.getJSONObject(i).getString("degree"));
                        angD[data.length() -1 -i] = Double.parseDouble(data.getJSONObject(i).getString("azimuth"));
                    }

                    // Starts position matrix
                    double[][] posMatrix = new double[angI.length][3];
                    for(int j = 0; j < angI.length; j++) {
                        // starts rotation matrix
                        double[][] rotMatrix = new double[2][2];

                        // starts arrays for the matrix-vector product
                        double[] step_ = new double[2];
                        double[] a = new double[2];

                        double inclination = Math.toRadians(angI[j]);
                        double azimuth = Math.toRadians(angD[j]);
                        double offRis = 0;
                        double offPar = 0;
                        //checks if it's the last borehole and uses the offset
                        if(j ==  angI.length -1 && offset != 0){
                            // The segment is split by inclination: sin gives its horizontal reach,
                            // cos its vertical drop. For example, step 2 at 30 degrees gives a
                            // reach of 1.0 and a drop of about 1.73.
                            offRis = offset * Math.sin(inclination);
                            offPar = offset * Math.cos(inclination);
                        }
                        else{
                            offRis = step * Math.sin(inclination);
                            offPar = step * Math.cos(inclination);

                        }


                        //sets the rotation matrix
                        rotMatrix[0][0] = Math.cos(-azimuth);
                        rotMatrix[0][1] = -Math.sin(-azimuth);
                        rotMatrix[1][0] = Math.sin(-azimuth);
                        rotMatrix[1][1] = Math.cos(-azimuth);

                        // starts the vector that contains the projection of the inclination
                        a[0] = 0;
                        a[1] = offRis;

                        // starts the vector that stores the current position
                        double[] pos = new double[rotMatrix[0].length];

                        //calculates the matrix-vector product
                        for (int i = 0; i < rotMatrix[0].length; i++) {
                            double sum = 0;
                            for (int ii = 0; ii < rotMatrix[0].length; ii++) {
                                sum += (rotMatrix[i][ii] * a[ii]);

                            }
                            pos[i] = sum;

                        }
                        //checks if it is the first borehole so that it initiates it with something
                        if (j == 0) {
                            posMatrix[j][0] = pos[0];
                            posMatrix[j][1] = pos[1];
                            posMatrix[j][2] = -offPar;
                        } else {
                            // The array starts at zero, so += behaves here the same as a plain
                            // assignment.
                            posMatrix[j][0] += pos[0] + posMatrix[j - 1][0];
                            posMatrix[j][1] += pos[1] + posMatrix[j - 1][1];
                            posMatrix[j][2] += posMatrix[j - 1][2] - offPar;
                        }
                    }

                    // A zero point is put first, so the uploaded path has one more point than
                    // there are readings.
                    JSONObject data_ = new JSONObject();
                    data_.put("Z",0);
                    data_.put("Y",0);
                    data_.put("X",0);
                    dev.put(data_);
                    for(double[] t : posMatrix){
                        data_ = new JSONObject();
                        data_.put("Z", t[2]);
                        data_.put("Y", t[1]);
                        data_.put("X", t[0]);
                        dev.put(data_);
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }

                // The upload runs even if hole was never started. In that case the listener throws
                // before reaching this line, because hole is null.
                mInternet.uploadDeviation(BoreholesList.blastID, currentNu, dev.toString());
            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // gets the data read from bluetooth
                String reading = mBlue.readData();

                //Checks if the data from bluetooth has std format
                if(reading.length() <=30 && reading.length() >= 24) {
                    mUpload.setEnabled(true);
                    m3d.setEnabled(true);

                    //Creates a array with the data from bluetooth
                    String[] data = reading.split(",");

                    //calculates the angle between the normal and the current line of the borehole
                    vector normal = new vector(0,1,0);
                    // The fields are passed to calculateMatrix in the order 2, 0, 1 to orient the
                    // vertical vector (0,1,0). The returned angle is the inclination.
                    double angle = mMath.getAngleBetween(mMath.calculateMatrix(
                            Double.parseDouble(data[2]),
                            Double.parseDouble(data[0]),
                            Double.parseDouble(data[1]),
                            normal),
                            normal);

                    //calculates the angle between the normal projected on the horizon and the current line projected in the horizon
                    double angZ = 0;
                    // The azimuth is only computed when there is some inclination; a vertical line
                    // keeps azimuth 0.
                    if (angle > 0) {
                        normal = new vector(0, 1, 0);
                        vector Proj = mMath.calculateMatrix(Double.parseDouble(data[2]),
                                Double.parseDouble(data[0]),
                                Double.parseDouble(data[1]),
                                normal);
                        // The rotated vector is projected onto its x and z components. The angle
                        // is mirrored when x is positive, so the result covers the full 0 to 360
                        // degrees.
                        angZ = 180 - mMath.getAngleBetween(new vector(Proj.x, Proj.z, 0), normal);
                        if (Proj.x > 0) {
                            angZ = 360 - angZ;
                        }
                    }

                    //Tries to save the data on the JSON
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("azimuth",angZ);
                        obj.put("degree",angle);
                        hole.getJSONArray("data").put(obj);
                        Snackbar.make(findViewById(R.id.deviLayout), "Value Registered.", Snackbar.LENGTH_LONG)
                                .setAction("Action",null).show();
                        float degree = 0;
                        float azimuth = 0;
                        for (int i = 0; i < hole.getJSONArray("data").length(); i++) {
                            degree += Float.parseFloat(hole.getJSONArray("data").getJSONObject(i).getString("degree"));
                            azimuth += Float.parseFloat(hole.getJSONArray("data").getJSONObject(i).getString("azimuth"));
                        }
                        float bLength = 0;
                        // With one reading and a non-zero offset, the length is just the offset.
                        // Otherwise it is (readings - 1) * step plus the last segment: the offset, or
                        // a full step when the offset is 0, as in the uploaded and drawn path. For
                        // example, 4 readings, step 2 and offset 0.5 give 6.5; offset 0 gives 8.
                        if(hole.getJSONArray("data").length() == 1 && hole.getDouble("offset") != 0){
                            bLength = (float)hole.getDouble("offset");
                        }else{
                            bLength = (((float)hole.getJSONArray("data").length() - 1) * (float)hole.getDouble("step")) + (float)(hole.getDouble("offset") != 0 ? hole.getDouble("offset") : hole.getDouble("step"));
                        }
                        // The averages are rounded to two decimals. The values are plain means, so
                        // the azimuth average does not account for wrap-around at 360.
                        degree = (float)Math.round((degree / hole.getJSONArray("data").length()) * 100) / 100;
                        azimuth = (float)Math.round((azimuth / hole.getJSONArray("data").length()) * 100) / 100;
                        bLength = (float)Math.round(bLength * 100) / 100;
                        info.setText("Average Inclination: "+ degree + " - Average Azimuth: " + azimuth + "\n Borehole Length: " + bLength);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        m3d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Sets up an intent for processing the 3D view
                Intent i = new Intent(Deviation.this, OpenGL.class);
                // The whole hole, including its raw readings, is passed to the 3D view as a JSON
                // string.
                i.putExtra("hole",hole.toString());
                startActivity(i);
            }
        });


        mConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBlue = new BluetoothUtils(mContext);
                mBlue.execute();
            }
        });

        mStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!mOffset.getText().toString().equals("") && !mStep.getText().toString().equals("")) {
                    // Starting is allowed only when the offset is not greater than the step. The
                    // message below states the reverse wording.
                    if(!(Float.parseFloat(mOffset.getText().toString()) > Float.parseFloat(mStep.getText().toString()))){

                        mSave.setEnabled(true);
                        mButton.setEnabled(true);
                        m3d.setEnabled(false);
                        mUpload.setEnabled(false);
                        //inited the borehole
                        info.setText("Start Registering Values to See Averages");

                        // A new hole replaces the previous one, discarding its readings. Upload
                        // and 3D are disabled again until a new reading is registered.
                        hole = new JSONObject();
                        try {
                            hole.put("offset",Float.parseFloat(mOffset.getText().toString()));
                            hole.put("number","1");
                            hole.put("step",Float.parseFloat(mStep.getText().toString()));
                            JSONArray values = new JSONArray();
                            hole.put("data",values);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    else{
                        Snackbar.make(findViewById(R.id.deviLayout), "Step can't be higher than offset!", Snackbar.LENGTH_LONG)
                                .setAction("Action",null).show();
                    }
                }else{
                    Snackbar.make(findViewById(R.id.deviLayout), "No Value was defined for either Offset or Step.", Snackbar.LENGTH_LONG)
                            .setAction("Action",null).show();
                }

            }
        });


        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d("Hole Info",hole.toString());
            }
        });
    }

}

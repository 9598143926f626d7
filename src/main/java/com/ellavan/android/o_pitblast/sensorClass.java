/*
 * Writes a tilt angle or a compass heading into the sensorData text view of the BoreholeInfo
 * activity that was passed in as context. The start and stop methods register and unregister this
 * listener for one sensor each, and clear that sensor's field on stop. onSensorChanged picks its
 * branch from which field is non-null, checking the accelerometer first. It does not check which
 * sensor sent the event, so while both are started every event goes down the tilt path. Each tilt
 * reading also stores the absolute pitch in treatedX, and each compass reading stores azimuth, for
 * callers to read.
 */
package com.ellavan.android.o_pitblast;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ellavan.android.o_pitblast.activities.BoreholeInfo;

public class sensorClass implements SensorEventListener {
    private SensorManager senSensorManager;
    private Sensor senAccelerometer = null;
    private Sensor senOrientation = null;
    private Context context;
    int counter = 0;
    float x,y,z;
    public double azimuth;
    public double treatedX;

    public sensorClass(Context context) {
        this.context = context;
        // The context must be a BoreholeInfo, or this cast throws ClassCastException. The same
        // cast is repeated for every display update.
        senSensorManager = (SensorManager) ((BoreholeInfo) context).getSystemService(Context.SENSOR_SERVICE);
    }

    public void startAccelerometer() {
        senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        senSensorManager.registerListener(this, senAccelerometer , SensorManager.SENSOR_DELAY_UI);
    }

    public void stopAccelerometer() {
        senSensorManager.unregisterListener(this, senAccelerometer);
        senAccelerometer = null;
    }

    public void startCompass() {
        // TYPE_ORIENTATION reports the azimuth in degrees as values[0].
        senOrientation = senSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        senSensorManager.registerListener(this, senOrientation , SensorManager.SENSOR_DELAY_UI);
    }

    public void stopCompass() {
        senSensorManager.unregisterListener(this, senOrientation);
        senOrientation = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(senAccelerometer != null) {

            // The sums are reset after each event, so each calculation uses one sample. Dividing
            // all three axes by 10 leaves the atan2 angles unchanged.
            x += event.values[0];
            y += event.values[1];
            z += event.values[2];

            Double accX = (double)x/10;
            Double accY = (double)y/10;
            Double accZ = (double)z/10;

            // The pitch is the rotation within the screen plane, e.g. x=0, y=9.8 gives 0°, and
            // x=9.8, y=0 gives 90°.
            Double pitch = Math.atan2(accX, accY) * 180 / Math.PI;
            // The angles of the x and y axes above the horizontal. A phone lying flat has x=y=0
            // and z=9.8, so both are 0 and "FLAT" is shown. A tilt over 20° on either axis shows
            // the pitch instead.
            Double rollx = Math.atan2(-accX, (Math.sqrt((accY * accY) + (accZ * accZ)))) * 180 / Math.PI;
            Double rolly = Math.atan2(-accY, (Math.sqrt((accX * accX) + (accZ * accZ)))) * 180 / Math.PI;

            if(Math.abs(rollx)>20 || Math.abs(rolly)>20){
                int pitchInt = (int) Math.round(pitch);

                    // Because |pitch|+2 is always positive, this branch runs on every tilted
                    // reading.
                    if (0 > Math.abs(pitch) - 2 || 0 < Math.abs(pitch) + 2 ) {
                        ((BoreholeInfo) context).sensorData.setText(Math.abs(pitchInt) + "º");
                        // Keeps |pitch| rounded to three decimals, e.g. -12.34567 becomes -12346,
                        // then 12.346 after division and abs.
                        treatedX = Math.round(pitch*1000);
                        treatedX = Math.abs(treatedX/1000);
                    }

            }else{
                ((BoreholeInfo) context).sensorData.setText("FLAT");
                ((BoreholeInfo) context).sensorData.setRotation(0);
            }
            counter = 0;
            x = y = z = 0;
        }else if(senOrientation != null) {
            // The heading is kept to three decimals, e.g. 123.45678 becomes 123.457, while the
            // text shows whole degrees.
            azimuth = event.values[0];

            azimuth = Math.round(azimuth*1000);
            azimuth = azimuth/1000;

            ((BoreholeInfo) context).sensorData.setText( Math.round(event.values[0]) + "º");
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // required method
    }
}

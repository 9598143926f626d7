/*
 * Opens a Bluetooth RFCOMM connection to a paired device on a background thread, then reports the
 * outcome to the Deviation activity on the UI thread by setting its isConnected flag, its status
 * text and whether mStart is enabled. doInBackground stores the socket in btSocket, and readData
 * reads and writes through it, so readData may only be called after the task has finished with a
 * successful connection. readData is a request and reply exchange: it empties what is waiting,
 * sends one byte, waits for the answer and returns it decoded as UTF-8. The context passed in must
 * be a Deviation whose layout holds deviLayout, because onPostExecute casts to it.
 */
package com.ellavan.android.o_pitblast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class BluetoothUtils extends AsyncTask<Void, Void, Void> {//used to communicate with bluetooth device

    BluetoothAdapter myBluetooth = null;
    /**
     * Set once by doInBackground and left open once connected (closed if connecting fails);
     * readData reads and writes through it.
     */
    BluetoothSocket btSocket = null;
    private boolean ConnectSuccess = true; //cleared when the connection fails

    static final UUID myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");//device UUID

    private Context mContext;//context of the current activity used for prompting information to the main UI


    /*  Function that reads from the bluetooth buffer and returns a string
        containing the message sent by the device  */
    String readData(){ //sends a request and reads the reply

        int bufferSize = 0;

        try {
            bufferSize = btSocket.getInputStream().available();
            if(bufferSize > 0) {
                // discard any stale data left in the buffer
                byte[] bufor = new byte[bufferSize];
                btSocket.getInputStream().read(bufor);
            }
            // Sending the single byte "a" is the request; everything that arrives after it is
            // treated as the reply.
            btSocket.getOutputStream().write("a".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        Log.d("Message", "Estou a Entrar");
        // give the device time to answer
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // poll the length until it reaches 23 bytes, 10 polls have passed or an error occurs
        int attempts = 0;
        boolean readFinished = false;
        int sizeFilePrev = 0;
        while (!readFinished) {
            try {
                int sizeFile = btSocket.getInputStream().available();

                // The count is recorded each time it is nonzero and has changed; a poll with the
                // same or a zero count is where the loop may stop. For example, counts 0, 12, 23,
                // 23 record 12 and then 23, and the loop finishes on the fourth poll, about 200 ms
                // plus four 20 ms pauses after the request.
                if(sizeFile != sizeFilePrev && sizeFile > 0){
                    sizeFilePrev = sizeFile;
                }
                else{
                    // Finishing needs an unchanged count and either a recorded count of 23 or
                    // at least 10 attempts.
                    if(sizeFilePrev == 23 || attempts >= 10) {
                        readFinished = true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A stream error also ends polling and keeps whatever count was recorded.
                readFinished = true;
            }
            attempts++;

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.d("Length", sizeFilePrev + "");

        try {
            // The size actually read is taken again here, so it covers everything that has arrived
            // by now and may differ from the polled count, which only goes to the log; if this
            // call fails, the last polled count is used instead.
            sizeFilePrev = btSocket.getInputStream().available();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A count of zero gives a zero-length array, so the returned string is empty.
        byte[] data = new byte[sizeFilePrev];
        try {
            btSocket.getInputStream().read(data, 0, sizeFilePrev);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            Log.d("Message", new String(data, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "no data";
        }

    }

    /*  Constructor, mContext is used to define with what Activity we are working with  */
    BluetoothUtils(Context context) {
        mContext = context;
    }

    /*  Main function runs on a separate thread from the UI thread, here we create the connection
        to the bluetooth device and check to what device we are connecting  */
    @Override
    protected Void doInBackground(Void... devices) {

        try {
            // Only the first run sets up a connection; a socket that already exists is kept as it
            // is.
            if (btSocket == null) { // initial check for the socket
                myBluetooth = BluetoothAdapter.getDefaultAdapter();//get the default adapter
                Set<BluetoothDevice> pairedDevices = myBluetooth.getBondedDevices();//find paired devices
                BluetoothDevice bluetoothDevice = null;
                if (pairedDevices.size() > 0) {//if there are paired devices
                    Iterator<BluetoothDevice> i = pairedDevices.iterator();//iterate through devices
                    while (i.hasNext()) {
                        // Which device ends up last depends on the iteration order of the set.
                        bluetoothDevice = i.next();//the last paired device is the one used
                        Log.d("Info: ", bluetoothDevice.getName());
                        Log.d("Dados", bluetoothDevice.getName());
                    }
                }
                if (bluetoothDevice == null) {
                    throw new IOException("No paired device");
                }
                //create a socket from the bluetooth device
                btSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(myUUID);
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                // connect blocks until the link is up or fails, which is why it runs here and not
                // on the UI thread.
                btSocket.connect();//start connection
            }
        } catch (IOException e) {
            // ConnectSuccess starts true, and only this catch clears it.
            Log.d("Erro;", e.toString());
            ConnectSuccess = false;//if the try failed, you can check the exception here
            try {
                if (btSocket != null) btSocket.close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {//after the doInBackground, it checks if everything went fine
        // Runs on the UI thread after doInBackground returns, which is what lets it change the
        // activity's views.
        super.onPostExecute(result);

        // On failure only the flag and a message change, and mStart keeps its state; on success
        // mStart is enabled, so starting is possible only once a connection exists.
        if (!ConnectSuccess) {
            Log.d("Erro;", "Nao Ligou");
            ((Deviation) mContext).isConnected=false;
            Snackbar.make(((Deviation) mContext).findViewById(R.id.deviLayout), "The Connection Was Not Successful, Try Again.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else {
            ((Deviation) mContext).isConnected=true;
            ((Deviation) mContext).connectionStatus.setText("Connected");
            ((Deviation) mContext).mStart.setEnabled(true);
            Snackbar.make(((Deviation) mContext).findViewById(R.id.deviLayout), "Connected Successfully", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    @Override
    protected void onPreExecute() {
    }

}

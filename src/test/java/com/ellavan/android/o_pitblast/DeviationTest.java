/*
 * Exercises the deviation survey of hole 3 in blast 201 against a Bluetooth probe simulated by
 * Robolectric. open reaches the Deviation screen from BoreholeInfo and switches Bluetooth on.
 * connect pairs one device, taps connect and runs a daemon thread that plays the probe, writing
 * the next given reading each time the app sends "a". survey starts with step 2 and offset 0.5 and
 * registers two readings. The tests check the resulting averages and lengths on screen, in the
 * upload the server receives and in the OpenGL renderer. Other tests cover invalid start values, a
 * missing probe, a slowly growing reply and how the offset sets the last segment.
 */
package com.ellavan.android.o_pitblast;

import static com.ellavan.android.o_pitblast.TestSupport.next;
import static com.ellavan.android.o_pitblast.TestSupport.openHole;
import static com.ellavan.android.o_pitblast.TestSupport.row;
import static com.ellavan.android.o_pitblast.TestSupport.screenText;
import static com.ellavan.android.o_pitblast.TestSupport.server;
import static com.ellavan.android.o_pitblast.TestSupport.signIn;
import static com.ellavan.android.o_pitblast.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import com.ellavan.android.o_pitblast.activities.BlastList;
import com.ellavan.android.o_pitblast.activities.BoreholeInfo;
import com.ellavan.android.o_pitblast.activities.BoreholesList;
import com.ellavan.android.o_pitblast.activities.MainActivity;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeviationTest {

    /** Probe readings "x,y,z": inclination 10, azimuth 210; then inclination 20, azimuth 270. */
    static final String FIRST = "+030.00,+000.00,+010.00\r\n";
    static final String SECOND = "+090.00,+000.00,+020.00\r\n";
    /** The uploaded walk (step 2, offset 0.5) from the collar: the last reading first. */
    static final double[][] WALK = {{0, 0, 0}, {-0.68404, 0, -1.87939}, {-0.72745, -0.07519, -2.37179}};

    /**
     * Kept so tests can read the deviations the server received.
     */
    StandInServer server;

    @Before
    public void start() {
        server = server();
        signIn(RuntimeEnvironment.getApplication(), false);
    }

    /** Project 101, blast 201, hole 3 and its deviation screen, as the app opens them. */
    private static Deviation open() {
        // openHole(2) gives the third hole's screen, and next builds the screen its deviation
        // button started.
        BoreholeInfo info = openHole(2).get();
        info.findViewById(R.id.bt_deviation).performClick();
        // Bluetooth is switched on before the Deviation screen is built, so the screen finds the
        // adapter enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return next(info, Deviation.class).get();
    }

    /** The deviation screen of hole 3, connected to the probe. */
    private static Deviation connect(String... readings) {
        Deviation deviation = open();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The only bonded device, so the connect button has exactly one device to open.
        BluetoothDevice probe = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(probe).setName("Deviation probe");
        shadowOf(adapter).setBondedDevices(Collections.singleton(probe));
        deviation.findViewById(R.id.connect).performClick();
        // waitFor repeats until isConnected becomes true.
        waitFor(() -> deviation.isConnected);
        assertEquals("Connected", ((TextView) deviation.findViewById(R.id.tv_connection)).getText().toString());

        // The probe's side of the socket: each "a" it is sent is answered with the next reading.
        ShadowBluetoothSocket socket = shadowOf(deviation.mBlue.btSocket);
        // Each reading is handed out once, in order. After the last one, further "a" requests get
        // no answer.
        Iterator<String> next = Arrays.asList(readings).iterator();
        Thread answering = new Thread(() -> {
            try {
                while (true) {
                    // A piped stream wakes a blocked reader only once a second: poll instead.
                    if (socket.getOutputStreamSink().available() == 0) {
                        Thread.sleep(5);
                    } else if (socket.getOutputStreamSink().read() == 'a' && next.hasNext()) {
                        socket.getInputStreamFeeder().write(next.next().getBytes("UTF-8"));
                        socket.getInputStreamFeeder().flush();
                    }
                }
            } catch (Exception e) {
                // the test is over
            }
        });
        // A daemon thread, so its endless loop does not keep the JVM alive after the test; it ends
        // through the catch once the socket streams fail.
        answering.setDaemon(true);
        answering.start();
        return deviation;
    }

    /**
     * Also called on a screen that has already started, to restart the survey with new values.
     */
    private static void start(Deviation deviation, String step, String offset) {
        ((EditText) deviation.findViewById(R.id.stepInfo)).setText(step);
        ((EditText) deviation.findViewById(R.id.offsetInfo)).setText(offset);
        deviation.findViewById(R.id.start).performClick();
    }

    private static String register(Deviation deviation) {
        // The register button must be enabled before each click, so a disabled button fails here
        // rather than yielding old text.
        assertTrue(deviation.findViewById(R.id.button).isEnabled());
        deviation.findViewById(R.id.button).performClick();
        // The text is read right after the click, so the reading's exchange with the probe has
        // finished by the time the click returns.
        return ((TextView) deviation.findViewById(R.id.tv_info)).getText().toString();
    }

    /** Connected, started with step 2 and offset 0.5, both readings registered. */
    private static Deviation survey() {
        Deviation deviation = connect(FIRST, SECOND);
        start(deviation, "2", "0.5");
        // With step 2 and offset 0.5, the first reading covers the offset, giving length 0.5 and
        // averages equal to that reading. The second covers a full step: 0.5 + 2 = 2.5,
        // inclination (10 + 20) / 2 = 15 and azimuth (210 + 270) / 2 = 240.
        assertEquals("Average Inclination: 10.0 - Average Azimuth: 210.0\n Borehole Length: 0.5", register(deviation));
        assertEquals("Average Inclination: 15.0 - Average Azimuth: 240.0\n Borehole Length: 2.5", register(deviation));
        return deviation;
    }

    @Test
    public void surveyIsRegisteredAndUploaded() throws Exception {
        Deviation deviation = survey();
        assertTrue(deviation.findViewById(R.id.upload).isEnabled());
        deviation.findViewById(R.id.upload).performClick();
        waitFor(() -> screenText(deviation).contains("Deviation Uploaded to DataCloud"));
        // The upload carries the blast id and hole number as separate fields, and the walk as JSON
        // text of points with X, Y and Z.
        assertEquals("201", server.deviations.get(0).get("blastId").getAsString());
        assertEquals("3", server.deviations.get(0).get("holeNumber").getAsString());
        JSONArray points = new JSONArray(server.deviations.get(0).get("json").getAsString());
        assertEquals(WALK.length, points.length());
        // Points are compared to WALK in order, each within 1e-4.
        for (int i = 0; i < WALK.length; i++) {
            double[] at = {points.getJSONObject(i).getDouble("X"), points.getJSONObject(i).getDouble("Y"), points.getJSONObject(i).getDouble("Z")};
            assertArrayEquals(WALK[i], at, 1e-4);
        }
    }

    @Test
    public void surveyIsDrawnIn3D() {
        Deviation deviation = survey();
        assertTrue(deviation.findViewById(R.id.threeD).isEnabled());
        deviation.findViewById(R.id.threeD).performClick();
        OpenGL gl = next(deviation, OpenGL.class).get();
        GLSurfaceView view = (GLSurfaceView) ((ViewGroup) gl.findViewById(android.R.id.content)).getChildAt(0);
        // The renderer is kept in GLSurfaceView's private mRenderer field, so it is read by
        // reflection.
        OpenGLRenderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        // The uploaded walk, without its collar point, centred on its middle point.
        assertEquals(2, renderer.vector3.length);
        // With only two points, the centre checked below equals the first of them, WALK[1].
        assertArrayEquals(WALK[1], renderer.vector3[0], 1e-4);
        assertArrayEquals(WALK[2], renderer.vector3[1], 1e-4);
        assertArrayEquals(WALK[1], new double[] {renderer.medX, renderer.medY, renderer.medZ}, 1e-4);
    }

    @Test
    public void startNeedsAnOffsetNoLongerThanTheStepAndReadingsOfTheProbesLength() {
        // The first reply is shorter than the probe's fixed-width format. Registering it shows
        // only the prompt and leaves upload disabled, so FIRST becomes the first counted reading.
        Deviation deviation = connect("+0.0,+0.0,+0.0\r\n", FIRST);
        // Offset 1.5 is longer than step 1, so start is refused and the register button stays
        // disabled.
        start(deviation, "1", "1.5");
        waitFor(() -> screenText(deviation).contains("Step can't be higher than offset!"));
        assertFalse(deviation.findViewById(R.id.button).isEnabled());
        start(deviation, "1", "0.5");
        assertEquals("Start Registering Values to See Averages", register(deviation));
        assertFalse(deviation.findViewById(R.id.upload).isEnabled());
        assertTrue(register(deviation).startsWith("Average Inclination: 10.0 - Average Azimuth: 210.0"));
    }

    @Test
    public void withNoPairedProbeTheConnectionFails() {
        Deviation deviation = open();
        // An empty bonded set leaves no device to connect to.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        deviation.findViewById(R.id.connect).performClick();
        waitFor(() -> screenText(deviation).contains("The Connection Was Not Successful, Try Again."));
        assertFalse(deviation.isConnected);
        // Start stays disabled while the screen is not connected.
        assertFalse(deviation.findViewById(R.id.start).isEnabled());
    }

    @Test
    public void aReplyStillGrowingAtTheTenthPollIsReadWhenItStops() throws Exception {
        Deviation deviation = connect();
        String[] reply = new String[1];
        // readData runs on its own thread because it blocks until the reply stops growing.
        Thread reading = new Thread(() -> reply[0] = deviation.mBlue.readData());
        reading.setDaemon(true);
        reading.start();
        Thread.sleep(50);
        // one byte every 2 ms for about 0.6 s, so the count is still changing at the tenth poll
        OutputStream probe = shadowOf(deviation.mBlue.btSocket).getInputStreamFeeder();
        // 300 bytes, one every 2 ms.
        for (int i = 0; i < 300; i++) {
            probe.write('0');
            probe.flush();
            Thread.sleep(2);
        }
        // The join waits at most five seconds; a reader still alive after it means readData never
        // returned.
        reading.join(5000);
        assertFalse(reading.isAlive());
        assertTrue(reply[0].startsWith("0"));
    }

    @Test
    public void theOffsetIsTheLastSegmentAsTyped() {
        Deviation deviation = connect(FIRST, SECOND, FIRST, SECOND);
        // Step 2 with offset 1.5: the first segment is 1.5, as typed, then 1.5 + 2 = 3.5.
        start(deviation, "2", "1.5");
        assertTrue(register(deviation).endsWith("Borehole Length: 1.5"));
        assertTrue(register(deviation).endsWith("Borehole Length: 3.5"));
        // offset 0: the last segment is a full step, as in the uploaded and drawn path
        start(deviation, "2", "0");
        // 2.0, then 2.0 + 2 = 4.0.
        assertTrue(register(deviation).endsWith("Borehole Length: 2.0"));
        assertTrue(register(deviation).endsWith("Borehole Length: 4.0"));
    }
}

/*
 * Feeds accelerometer readings through Robolectric's shadow SensorManager and checks the "sco"
 * field in the "base" object of each uploaded event. It must be 1 with gravity along y, 2 with
 * gravity along x, and absent once enableTrackScreenOrientation(false) is called. The sensor is
 * registered before EmSdk.init, and each reading is sent before the event it should mark is
 * tracked.
 */
package ai.solsavia.code;

import ai.solsavia.sdk.EmSdk;
import ai.solsavia.sdk.SdkTestBase;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** enableTrackScreenOrientation: uploads carry the device orientation (sco 1 portrait, 2 landscape) while on. */
public class ScreenOrientationTest extends SdkTestBase {
    /**
     * Created by the test before init and used by hold to address its readings.
     */
    private Sensor accelerometer;

    /** The device's accelerometer reports gravity along x (landscape) or y (portrait). */
    private void hold(float x, float y) {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // 9.8 approximates gravity in m/s² on the held axis, with the other axes at zero.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, 0f}).build());
    }

    /** The request fields the event of that name was uploaded with. */
    private JSONObject uploadedWith(String eid) throws Exception {
        EmSdk.track(eid);
        EmSdk.flush();
        // The flush sends the event, and the first upload carrying it is read back.
        return awaitEvents(eid).get(0).getJSONObject("base");
    }

    @Test
    public void requestsCarryOrientationWhileEnabled() throws Exception {
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        EmSdk.init(APP_KEY);
        startActivity();
        EmSdk.enableTrackScreenOrientation(true);
        hold(0f, 9.8f);
        assertEquals(1, uploadedWith("portrait").getInt("sco"));
        hold(9.8f, 0f);
        assertEquals(2, uploadedWith("landscape").getInt("sco"));
        EmSdk.enableTrackScreenOrientation(false);
        assertFalse(uploadedWith("off").has("sco"));
    }
}

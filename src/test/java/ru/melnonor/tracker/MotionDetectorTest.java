/*
 * Runs RitmServiceTask with a fake accelerometer and watches the GPS location listeners. Enabling
 * the task starts updates, a detector that was dropped is registered again, steady readings for
 * motion_delay seconds stop the updates, and a fifth swing in a row starts them again. The fields
 * share the shadow sensor and location managers of the running application.
 */
package ru.melnonor.tracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The accelerometer turns location updates on and off, and a silent one is resubscribed. */
@RunWith(RobolectricTestRunner.class)
public class MotionDetectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
    private final ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
    /**
     * The sensor is added at 782, before the task is enabled, so the detector has an accelerometer
     * to register on.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    private void shake(float x) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, 0, 0}).setTimestamp(System.nanoTime()).build());
    }

    private boolean tracking() {
        // Tracking means at least one listener is registered for the GPS provider.
        return !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
    }

    @Test
    public void restStopsUpdatesFiveSpikesStartThemAndSilenceResubscribes() throws Exception {
        Setup.consentAndPermissions();
        sensors.addSensor(accelerometer);
        RitmServiceTask task = new RitmServiceTask();
        task.onEnableChanged(true);
        assertTrue(tracking());

        // The first registered sensor listener is taken to be the motion detector.
        SensorEventListener detector = sensors.getListeners().get(0);
        // Unregistering the detector makes it fall silent. The test then waits up to 5 s for it to
        // be registered again.
        app.getSystemService(SensorManager.class).unregisterListener(detector);
        assertTrue(Setup.until(() -> sensors.hasListener(detector), 5000));

        int delay = app.getResources().getInteger(R.integer.motion_delay);
        // Every poll sends a zero reading. The limit is motion_delay seconds plus 3 s for updates
        // to stop.
        assertTrue(Setup.until(() -> {
            shake(0);
            return !tracking();
        }, 1000L * delay + 3000));
        // Four alternating readings of +20 and -20 do not restart tracking, while the fifth, at
        // 799, does.
        for (int i = 0; i < 4; i++)
            shake(i % 2 == 0 ? 20 : -20);
        assertTrue(!tracking());
        shake(20);
        assertTrue(tracking());
        // Disabling the task ends tracking so nothing keeps running after the test.
        task.onEnableChanged(false);
    }
}

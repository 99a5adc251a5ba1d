package ai.solsavia.code;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Keeps the device's orientation for requests: angle is the last reading rounded to 0, 90, 180 or
 * 270, and available turns true with the first reading while tracking is on.
 */
public class OrientationDetector extends OrientationEventListener {
    public volatile boolean trackEnabled;
    public volatile boolean available;
    /**
     * Stays 0 until the first reading, so check available before trusting it.
     */
    public volatile int angle;

    /**
     * rate is the sensor delay used for readings; nothing is received until enable() is called.
     */
    public OrientationDetector(Context context, int rate) {
        super(context, rate);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // ORIENTATION_UNKNOWN means the device lies flat: no reading.
        if (!trackEnabled || orientation == ORIENTATION_UNKNOWN) return;
        // e.g. 44 -> 0, 45 -> 90, 300 -> 270, 350 -> 0
        angle = ((orientation + 45) / 90 % 4) * 90;
        available = true;
    }
}

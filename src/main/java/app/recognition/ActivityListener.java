package app.recognition;

import com.cydalin.geo.core.drive.recognition.ActivityMode;

/**
 * Receives recognised activities; exact is true for Play services results and false for the
 * app's own sensor detection.
 */
public interface ActivityListener {
    void onActivityChanged(ActivityMode mode, boolean exact);
}

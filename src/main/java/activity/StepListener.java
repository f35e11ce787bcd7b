package activity;

/**
 * Called by StepDetector and SignalPeakDetector for each detected peak.
 */
public interface StepListener {
    void onStep();
}

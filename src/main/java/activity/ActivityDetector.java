/*
 * Classifies the device's motion as still, on foot, in a vehicle or unknown from accelerometer
 * samples delivered by a ModeRecorder. start() clears the counters and builds fresh detectors.
 * Each accelerometer sample is then smoothed by two chained 15-sample moving averages, high-pass
 * filtered, and fed to a SignalPeakDetector and a StepDetector whose callbacks bump stepCount and
 * driveCount. When the device looks still for over 1000 time units, or once 20000 units pass, the
 * counts and the mean high-pass magnitude pick a mode for the listener, and a new window begins.
 */
package activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.util.Log;

import com.cydalin.geo.core.drive.recognition.ActivityMode;
import app.recognition.ActivityListener;
import app.log.KLog;
import sensor.ModeRecorder;

public class ActivityDetector {
    private ActivityListener listener;
    private Context context = null;

    /**
     * Supplies sensor events to start() and is flushed at each decision and before a restart.
     */
    private ModeRecorder modeRecorder = null;

    public ActivityDetector(Context context) {
        this.context = context;
        modeRecorder = new ModeRecorder();
    }

    private SignalPeakDetector driveDetector = null;

    private StepDetector stepDetector = null;


    private long lastTimestamp = 0;
    /**
     * vibrationFilter feeds gravityFilter, each averaging the last 15 samples; start() does not
     * recreate either.
     */
    private MovingAverageFilter vibrationFilter = new MovingAverageFilter();
    private MovingAverageFilter gravityFilter = new MovingAverageFilter();
    private LowPassFilter linearFilter = new LowPassFilter();
    private RunningAverage linearAverage = new RunningAverage();
    /**
     * Averages the high-pass magnitude over every sample since start(); unlike the step counts, it
     * is not cleared after each decision.
     */
    private RunningAverage lowPassAverage = new RunningAverage();

    // 计算三维向量的模
    public static float magnitude(float x, float y, float z) {
        // Euclidean length; for example (3, 4, 0) gives 5.
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    private int eventCount = 0;
    private int stepCount = 0;
    private int driveCount = 0;

    /**
     * context1 starts the recorder while the constructor's context is used for flushes; calling
     * start again flushes a recording still in progress before the detectors are replaced.
     */
    public void start(Context context1, ActivityListener activityListener) {
        this.listener = activityListener;

        if (modeRecorder.isRecording()) {
            modeRecorder.flush(context);
        }

        Log.d("drive_recognize", "analyze===================");


        // Clearing lastTimestamp makes the first new event the start of a fresh decision window.
        lastTimestamp = 0;
        eventCount = 0;
        stepCount = 0;
        driveCount = 0;
        driveDetector = new SignalPeakDetector();
        stepDetector = new StepDetector();
        linearAverage.reset();
        lowPassAverage.reset();
        linearFilter = new LowPassFilter();

        // 设置步数监听器
        driveDetector.setListener(new StepListener() {
            @Override
            public void onStep() {
                stepCount++;
                Log.d("drive_recognize", "countStep===================stepCount=" + stepCount);
            }
        });

        // Peaks from the StepDetector are counted into driveCount.
        stepDetector.setListener(new StepListener() {
            @Override
            public void onStep() {
                driveCount++;
                Log.d("drive_recognize", "driveCount===================driveCount=" + driveCount);
            }
        });


        modeRecorder.start(context1, new ModeRecorder.SensorListener() {
            @Override
            public void onSensorChanged(SensorEvent event, long time) {
                if (lastTimestamp == 0) {
                    lastTimestamp = time;
                }

                // Hardware step counter and step detector events are only logged and do not feed
                // the classification.
                if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                    KLog.info("drive_recognize", "Detector步数：" + (int) event.values[0]);
                }

                if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
                    KLog.info("drive_recognize", "Detector步数：" + (int) event.values[0]);
                }


                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    eventCount++;
                    if (eventCount == 1) {
                        KLog.info("drive_recognize", "onSensorChanged count=1");
                    }

                    // Cloned so the filter chain works on a copy of the event's array.
                    float[] values = event.values.clone();
                    float[] vibrationValues = vibrationFilter.add(15, values);//振动
                    float[] gravityValues = gravityFilter.add(15, vibrationValues);//重力
                    // With alpha 0.95, the smoothed track takes 5% of each new value, and the
                    // returned residual is the part of gravityValues that the slow track has not
                    // yet followed.
                    float[] linearValues = linearFilter.filter(0.95f, gravityValues);
                    float m = magnitude(linearValues[0], linearValues[1], linearValues[2]);
                    float linearAverageValue = lowPassAverage.update(m);
                    // Detectors wait until both 15-sample windows are full, so the first 15
                    // readings only prime the filters.
                    if (eventCount > 15) {
                        driveDetector.onSensorSample(gravityValues, time);
                        stepDetector.onSensorSample(gravityValues, time);
                    }


                    long intervalMs = time - lastTimestamp;
                    // Still needs both a window longer than 1000 units and a mean high-pass
                    // magnitude below 0.05; otherwise a decision is forced once the window passes
                    // 20000 units.
                    boolean isStill = intervalMs > 1000 && linearAverageValue < 0.05f;

                    if (isStill || intervalMs > 1000 * 20) {
                        // sum is how many more StepDetector peaks than SignalPeakDetector peaks
                        // were seen in this window.
                        int sum = driveCount - stepCount;
                        modeRecorder.flush(context);
                        if (listener != null) {
                            ActivityMode mode = ActivityMode.UNKNOWN;
                            // STILL is checked first, then ON_FOOT, then IN_VEHICLE, else UNKNOWN.
                            // For example, mean 0.5 with stepCount 12 and driveCount 25 gives sum
                            // 13 < 20, so ON_FOOT; mean 0.2 with stepCount 0 and driveCount 9
                            // gives IN_VEHICLE.
                            if (linearAverageValue < 0.05f) {
                                mode = ActivityMode.STILL;
                            } else {
                                if (stepCount > 10 && (sum < 20 || linearAverageValue > 1)) {
                                    mode = ActivityMode.ON_FOOT;
                                } else if ((linearAverageValue < 0.3 && stepCount == 0 && driveCount >= 8) ||
                                        (linearAverageValue < 1.0f && driveCount > 15
                                        )) {
                                    mode = ActivityMode.IN_VEHICLE;
                                }
                            }
                            listener.onActivityChanged(mode, true);
                            KLog.debug("drive_recognize", "mode=" + mode +
                                    " averageLinear=" + linearAverageValue +
                                    " footCount=" + stepCount +
                                    " driveCount=" + driveCount);
                        }

                        // The window restarts at this sample's time; the counts are cleared but
                        // the running mean is kept.
                        lastTimestamp = time;
                        stepCount = 0;
                        driveCount = 0;
                    }

                }
            }
        });
    }
}

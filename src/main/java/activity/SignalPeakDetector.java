/*
 * Detects peaks in the magnitude of 3-axis samples and reports each one as a step through a
 * StepListener. Each sample's magnitude goes to processMagnitude, which uses detectPeak to follow
 * rising and falling runs and record the last valley and peak. A peak is reported when its swing
 * above the valley reaches threshold and at least minInterval has passed since lastStepTime.
 * Swings of at least 1.3 also feed updateThreshold, which adapts threshold from the last four such
 * swings.
 */
package activity;

public class SignalPeakDetector {
    final int windowSize = 4;           // 滑动窗口大小
    float[] window = new float[windowSize];     // 时间窗口数组
    int windowIndex = 0;          // 窗口索引
    boolean aboveThreshold = false; // 标记波峰状态
    int aboveCount = 0;           // 波峰计数
    int lastAboveCount = 0;           // 波峰计数
    boolean wasAbove = false;     // 前一个点状态

    float peakValue = 0;           // 波峰值
    float valleyValue = 0;           // 波谷值
    long lastStepTime = 0;         // 上一步时间戳
    long previousStepTime = 0;         // 上一步时间戳
    long currentTime = 0;
    float magnitude = 0;           // 信号幅度
    float previousMagnitude = 0;   // 前一个信号值
    /**
     * Minimum swing for a peak to feed updateThreshold.
     */
    final float amplitudeThreshold = 1.3f;

    float[] sample = new float[3];               // 传感器数据

    /**
     * Stays 2.0 until four swings are stored, then takes one of 4.3, 3.3, 2.3, 2.0 or 1.3.
     */
    float threshold = 2.0f;               // 动态阈值

    /**
     * Compared against differences of the timestamps passed in, so its unit is theirs.
     */
    int minInterval = 250;    // 两次计步之间的最小时间间隔

    private StepListener listener;


    public float classifyWindow(float[] window, int windowSize) {
        float sum = 0;
        for (int i = 0; i < windowSize; i++) {
            sum += window[i];
        }

        // The divisor is fixed at 4, matching windowSize; for example, swings 3, 5, 7 and 9
        // average 6 and give 2.3.
        float average = sum / 4.0f;

        // 根据平均值对窗口进行分类
        if (average >= 8) {
            return 4.3f;
        } else if (average >= 7 && average < 8) {
            return 3.3f;
        } else if (average >= 4 && average < 7) {
            return 2.3f;
        } else if (average >= 3 && average < 4) {
            return 2.0f;
        } else {
            return 1.3f;
        }
    }


    public void processMagnitude(float newMagnitude, long currentTimeMillis) {
        // A stored magnitude of exactly 0 means no previous sample, so this sample only seeds
        // previousMagnitude and skips peak detection.
        if (previousMagnitude == 0) {
            previousMagnitude = newMagnitude;
        } else {
            if (detectPeak(newMagnitude, previousMagnitude)) {
                // Both checks below measure from the lastStepTime held before this peak, even if
                // the first check moves it; the threshold check also moves lastStepTime.
                previousStepTime = lastStepTime;
                currentTime = currentTimeMillis;

                // 满足步频和幅度条件
                if ((currentTime - previousStepTime >= minInterval) &&
                        (peakValue - valleyValue) >= threshold) {
                    lastStepTime = currentTime;
                    if (listener != null) {
                        listener.onStep();
                    }
                }

                // 更新动态阈值
                if ((currentTime - previousStepTime >= minInterval) &&
                        (peakValue - valleyValue) >= amplitudeThreshold) {
                    lastStepTime = currentTime;
                    threshold = updateThreshold((peakValue - valleyValue));
                }
            }
        }
        previousMagnitude = newMagnitude;
    }

    /**
     * Equal values count as rising. A peak is the sample before a fall that ends a run of at least
     * two rises, or any such sample of at least 20; for example, 1, 2, 3, 2 reports 3 as the peak
     * when the final 2 arrives. A rise after a fall records the sample before it as the valley.
     */
    public boolean detectPeak(float newMagnitude, float previousMagnitude) {
        wasAbove = aboveThreshold;
        if (newMagnitude >= previousMagnitude) {
            aboveThreshold = true;
            aboveCount++;
        } else {
            lastAboveCount = aboveCount;
            aboveCount = 0;
            aboveThreshold = false;
        }

        // 检测波峰
        boolean isPeak = !aboveThreshold && wasAbove &&
                (lastAboveCount >= 2 || previousMagnitude >= 20);
        if (isPeak) {
            peakValue = previousMagnitude; // 记录波峰值
            return true;
        }

        // 检测波谷
        if (!wasAbove && aboveThreshold) {
            valleyValue = previousMagnitude; // 记录波谷值
        }

        return false;
    }


    public void setListener(StepListener listener) {
        this.listener = listener;
    }

    public void onSensorSample(float[] settledAcceleration, long currentTimeNanos) {
        for (int i = 0; i < 3; i++) {
            sample[i] = settledAcceleration[i];
        }

        // 计算信号的幅度
        magnitude = (float) Math.sqrt(sample[0] * sample[0] +
                sample[1] * sample[1] +
                sample[2] * sample[2]);
        processMagnitude(magnitude, currentTimeNanos);
    }

    public float updateThreshold(float vall) {
        float currentMaxValue = threshold;
        // The first four swings only fill the window and leave threshold unchanged. After that,
        // the new threshold comes from the four stored swings, and then the oldest is dropped and
        // the new swing shifted in.
        if (windowIndex < windowSize) {
            window[windowIndex++] = vall;
        } else {
            // 使用分类函数来确定新的波峰阈值
            currentMaxValue = classifyWindow(window, windowSize);
            for (int j = 1; j < windowSize; j++) {
                window[j - 1] = window[j];
            }
            window[windowSize - 1] = vall;
        }
        return currentMaxValue;
    }
}

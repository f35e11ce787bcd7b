/*
 * Detects small peaks in the magnitude of 3-axis samples and reports each one through a
 * StepListener. processMagnitude uses detectPeak to track rises and falls and record the last
 * valley and peak. A peak is reported when its swing reaches threshold, which starts at 0.3, and
 * at least minInterval of 50 units has passed since lastStepTime. Only swings of 100 or more feed
 * updateThreshold, which adapts threshold from the last four such swings.
 */
package activity;

import android.util.Log;

public class StepDetector {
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
     * Until a swing reaches 100, updateThreshold never runs and threshold stays 0.3.
     */
    final float amplitudeThreshold = 100.0f;

    float[] sample = new float[3];               // 传感器数据

    float threshold = 0.3f;               // 动态阈值

    /**
     * Compared against differences of the timestamps passed in, so its unit is theirs.
     */
    int minInterval = 50;    // 两次计步之间的最小时间间隔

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
        // previousMagnitude.
        if (previousMagnitude == 0) {
            previousMagnitude = newMagnitude;
        } else {
            if (detectPeak(newMagnitude, previousMagnitude)) {
                previousStepTime = lastStepTime;
                currentTime = currentTimeMillis;
                // Logs every swing above threshold with the time since the last step, whether or
                // not the interval check then passes.
                if ((peakValue - valleyValue) > threshold) {
                    Log.d("test", "peakOfWave=" + peakValue + " valleyOfWave=" + valleyValue + "  WaveValue=" + String.format("%.02f", (peakValue - valleyValue)) + " ThreadValue=" + threshold + "  time=" + (currentTime - previousStepTime));

                }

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
     * Equal values count as rising. A peak is the sample before a fall ending at least two rises,
     * or any such sample of at least 20; for example, 1, 2, 3, 2 reports 3. A rise after a fall
     * records the prior sample as the valley.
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
        // The first four swings only fill the window; after that, the threshold comes from the
        // stored four, and then the oldest is dropped for the new swing.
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

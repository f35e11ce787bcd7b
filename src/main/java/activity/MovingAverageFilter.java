/*
 * Averages each axis over the last windowSize 3-axis samples, summing the whole window again on
 * every call.
 */
package activity;

import java.util.LinkedList;
import java.util.List;

public class MovingAverageFilter {
   private String label = "";
   private float[] sum = {0.0f, 0.0f, 0.0f};
   private List<float[]> window = new LinkedList<>();
   private float[] average = new float[3];

   // 添加并缓存当前accel，返回clone的平均值
   public float[] add(int windowSize, float[] accel) {
       // Before the window fills, the mean covers only the samples stored so far, so the first
       // call returns the sample itself. Only one sample is dropped per call, so a smaller
       // windowSize shrinks the window gradually.
       window.add(accel.clone());
       if (window.size() > windowSize) {
           window.remove(0);
       }

       sum[0] = sum[1] = sum[2] = 0.0f;
       for (float[] sample : window) {
           sum[0] += sample[0];
           sum[1] += sample[1];
           sum[2] += sample[2];
       }

       average[0] = sum[0] / window.size();
       average[1] = sum[1] / window.size();
       average[2] = sum[2] / window.size();
       // A copy is returned because average is reused on the next call.
       return average.clone();
   }
}

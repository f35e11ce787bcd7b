/*
 * Splits a 3-axis signal into an exponentially smoothed track and the residual left after
 * subtracting it, and returns that residual as a copy.
 */
package activity;

public class LowPassFilter {
   public float[] smoothed = new float[3];
   public float[] residual = new float[3];
   private boolean initialized = false;

   // 产生低通和高通值
   public float[] filter(float alpha, float[] newValue) {
       // Seeding with the first sample makes the first residual zero instead of the whole sample.
       if (!initialized) {
           smoothed[0] = newValue[0];
           smoothed[1] = newValue[1];
           smoothed[2] = newValue[2];
           initialized = true;
       }

       // 计算低通滤波值
       smoothed[0] = alpha * smoothed[0] + (1 - alpha) * newValue[0];
       smoothed[1] = alpha * smoothed[1] + (1 - alpha) * newValue[1];
       smoothed[2] = alpha * smoothed[2] + (1 - alpha) * newValue[2];

       // 计算高通残差
       residual[0] = newValue[0] - smoothed[0];
       residual[1] = newValue[1] - smoothed[1];
       residual[2] = newValue[2] - smoothed[2];

       // A copy is returned because the next call overwrites residual. For example, alpha 0.95
       // with smoothed 0 and a new value of 10 gives smoothed 0.5 and residual 9.5.
       return residual.clone();
   }
}

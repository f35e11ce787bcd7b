/*
 * Keeps a cumulative mean of every value since the last reset; for example, updating with 2 and
 * then 4 returns 2 and then 3.
 */
package activity;

public class RunningAverage {
    int count = 0;
    float sum;

    public void reset() {
        this.count = 0;
        this.sum = 0.0f;
    }

    public float update(float value) {
        this.count++;
        float total = this.sum + value;
        this.sum = total;
        return total / this.count;
    }
}

/*
 * Maps animation progress through an exponential curve, rescaled so that an input of 1 gives 1.
 */
package app.layout;

import android.view.animation.Interpolator;

public class ExponentialInterpolator implements Interpolator {
    private static final float normalizer = 1 / ExponentialInterpolator.computeCurve(1);
    private static final float offset = 1 - normalizer * computeCurve(1);

    private static float computeCurve(float value) {
        // The input is stretched by 8. Below val 1 the curve is val - (1 - e^-val). Above it the
        // curve approaches 1, and both branches equal e^-1 at val 1.
        float val = value * 8;
        return val < 1 ? val - (1 - (float) Math.exp(-val)) : 0.367879441f + (1 - (float) Math.exp(1 - val))
                * 0.632120559f;
    }

    @Override
    public float getInterpolation(float input) {
        float result = normalizer * computeCurve(input);
        return result > 0 ? result + offset : result;
    }
}

/*
 * Keyframe list of shape keyframes whose start and end shapes are brought onto a common set of
 * values before a PathKeyframeAnimation is built over them. The constructor rewrites the given
 * list in place, so the list must be mutable.
 */
package animation;

import java.util.Arrays;
import java.util.List;

import keyframe.BaseKeyframeAnimation;
import keyframe.PathKeyframeAnimation;
import model.ShapeData;
import value.Keyframe;

public class MergedKeyframes extends KeyframeListBase {
    public MergedKeyframes(List<Keyframe> keyframes) {
        super(normalizeList(keyframes));
    }

    private static Keyframe normalizeKeyframe(Keyframe keyframe) {
        ShapeData startShape = (ShapeData) keyframe.startValue;
        ShapeData endShape = (ShapeData) keyframe.endValue;
        // Only keyframes with both shapes present and different value counts are changed, and both
        // shapes are resampled onto the merged values; equal counts pass through even when the
        // values differ.
        if (startShape != null && endShape != null && startShape.getValues().length != endShape.getValues().length) {
            float[] merged = mergeSortedUnique(startShape.getValues(), endShape.getValues());
            return keyframe.withValues(startShape.resample(merged), endShape.resample(merged));
        }
        return keyframe;
    }

    private static List<Keyframe> normalizeList(List<Keyframe> list) {
        // list.set replaces entries in the caller's list, and the same list object is returned.
        for (int i = 0; i < list.size(); i++) {
            list.set(i, normalizeKeyframe(list.get(i)));
        }
        return list;
    }

    // Merges both arrays into one sorted array without duplicate values
    static float[] mergeSortedUnique(float[] first, float[] second) {
        int length = first.length + second.length;
        float[] merged = new float[length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        // Sorting places equal values side by side, so one pass against the last kept value
        // removes duplicates; for example, {0, 0.5, 1} and {0, 0.25, 1} give {0, 0.25, 0.5, 1}.
        Arrays.sort(merged);
        // Starting from NaN, which equals nothing, ensures the first value is always kept.
        float previous = Float.NaN;
        int count = 0;
        for (int i = 0; i < length; i++) {
            float value = merged[i];
            if (value != previous) {
                merged[count] = value;
                count++;
                previous = merged[i];
            }
        }
        return Arrays.copyOfRange(merged, 0, count);
    }

    @Override
    public BaseKeyframeAnimation createContent() {
        return new PathKeyframeAnimation(this.keyframes);
    }
}

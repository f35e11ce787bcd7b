/*
 * Pairs a start and end frame with their start and end values in public final fields.
 */
package animation;

public class KeyframePair {
    public final KeyframeValue endValue;
    public final Frame endFrame;
    public final KeyframeValue startValue;
    public final Frame startFrame;

    /**
     * Arguments come frames first, then values, unlike the field order.
     */
    public KeyframePair(Frame frame, Frame frame2, KeyframeValue keyframeValue, KeyframeValue keyframeValue2) {
        this.startFrame = frame;
        this.endFrame = frame2;
        this.startValue = keyframeValue;
        this.endValue = keyframeValue2;
    }
}

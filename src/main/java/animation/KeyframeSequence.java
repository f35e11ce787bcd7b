/*
 * Keyframe list that chooses a static or a value animation from its first keyframe.
 */
package animation;

import java.util.List;

import keyframe.BaseKeyframeAnimation;
import keyframe.StaticKeyframeAnimation;
import keyframe.ValueKeyframeAnimation;
import value.Keyframe;

public class KeyframeSequence implements KeyframeList {
    private final List<Keyframe> keyframes;

    public KeyframeSequence(List<Keyframe> list) {
        this.keyframes = list;
    }

    @Override
    public BaseKeyframeAnimation createContent() {
        // Only the first keyframe's hold flag decides, and the list must not be empty because
        // get(0) is read.
        return this.keyframes.get(0).isHold() ? new StaticKeyframeAnimation(this.keyframes) : new ValueKeyframeAnimation(this.keyframes);
    }

    @Override
    public List<Keyframe> getKeyframes() {
        return this.keyframes;
    }

    @Override
    public boolean isStatic() {
        // Unlike KeyframeListBase, an empty list is not static here.
        return this.keyframes.size() == 1 && this.keyframes.get(0).isHold();
    }
}

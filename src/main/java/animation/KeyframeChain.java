/*
 * Keyframe list whose content is always a StaticKeyframeAnimation over its keyframes, whatever
 * their hold flags.
 */
package animation;

import java.util.List;

import keyframe.BaseKeyframeAnimation;
import keyframe.StaticKeyframeAnimation;
import value.Keyframe;

public class KeyframeChain extends KeyframeListBase {
    public KeyframeChain(List<Keyframe> list) {
        super(list);
    }

    @Override
    public BaseKeyframeAnimation createContent() {
        return new StaticKeyframeAnimation(this.keyframes);
    }
}

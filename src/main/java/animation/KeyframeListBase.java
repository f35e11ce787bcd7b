/*
 * Shared base for keyframe lists that stores the list as given and reports whether it is static.
 */
package animation;

import java.util.Arrays;
import java.util.List;

import value.Keyframe;

abstract class KeyframeListBase implements KeyframeList {
    final List<Keyframe> keyframes;

    KeyframeListBase(List<Keyframe> keyframes) {
        this.keyframes = keyframes;
    }

    @Override
    public List<Keyframe> getKeyframes() {
        return this.keyframes;
    }

    @Override
    public boolean isStatic() {
        // Static when there are no keyframes or exactly one held keyframe; two held keyframes are
        // not static.
        return this.keyframes.isEmpty() || (this.keyframes.size() == 1 && this.keyframes.get(0).isHold());
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // An empty list prints as an empty string rather than values=[].
        if (!this.keyframes.isEmpty()) {
            sb.append("values=");
            sb.append(Arrays.toString(this.keyframes.toArray()));
        }
        return sb.toString();
    }
}

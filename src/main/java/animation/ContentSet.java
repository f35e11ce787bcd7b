/*
 * Holds nine keyframe-related references for a shape content model in final fields and exposes
 * them through getters. The no-argument constructor leaves every field null, and toBuilder hands
 * this instance to a ContentBuilder.
 */
package animation;

import com.airbnb.lottie.LottieDrawable;

import content.Content;
import keyframe.ContentBuilder;
import model.ContentFactory;

/**
 * ContentSet 数据
 */
public class ContentSet implements ContentFactory  {
    /**
     * All fields are set once in the nine-argument constructor, and the getters return the stored
     * references as they are.
     */
    private final KeyframeSequence sequence;
    private final KeyframeList content;
    private final KeyframeData data;
    private final KeyframeValue startInterp;
    private final Interpolator interpolator;

    private final KeyframeValue inTangent;
    private final KeyframeValue outTangent;
    private final KeyframeValue vertexIn;
    private final KeyframeValue vertexOut;

    /**
     * Delegates to the full constructor with every argument null, so each getter returns null.
     */
    public ContentSet() {
        this(null, null, null, null, null, null, null, null, null);
    }

    @Override
    public Content createAnimation(LottieDrawable drawable, com.airbnb.lottie.j_2 composition,
                                   com.airbnb.lottie.model.layer.a_2 layer) {
        return null;
    }

    /**
     * The builder receives this instance itself, so it can read every field through the getters.
     */
    public ContentBuilder toBuilder() {
        return new ContentBuilder(this);
    }

    public KeyframeSequence getSequence() {
        return sequence;
    }

    public KeyframeValue getOutTangent() {
        return outTangent;
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    public KeyframeList getContent() {
        return content;
    }

    public KeyframeValue getStartInterp() {
        return startInterp;
    }

    public KeyframeData getData() {
        return data;
    }

    public KeyframeValue getVertexIn() {
        return vertexIn;
    }

    public KeyframeValue getVertexOut() {
        return vertexOut;
    }

    public KeyframeValue getInTangent() {
        return inTangent;
    }

    /**
     * Arguments map one-to-one onto the fields in declaration order, and none is checked for null.
     */
    public ContentSet(KeyframeSequence sequence, KeyframeList content, KeyframeData data, KeyframeValue startInterp,
                      Interpolator interpolator, KeyframeValue inTangent, 
                      KeyframeValue outTangent, KeyframeValue vertexIn, KeyframeValue vertexOut) {
        this.sequence = sequence;
        this.content = content;
        this.data = data;
        this.startInterp = startInterp;
        this.interpolator = interpolator;
        this.inTangent = inTangent;
        this.outTangent = outTangent;
        this.vertexIn = vertexIn;
        this.vertexOut = vertexOut;
    }
}

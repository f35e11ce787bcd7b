/*
 * Singleton ImageTransformation that returns the resource unchanged and writes nothing into the
 * disk cache key.
 */
package app.resource;

import android.content.Context;

import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;

import app.image.ImageTransformation;

public final class IdentityTransformation implements ImageTransformation {
    private static final ImageTransformation INSTANCE = new IdentityTransformation();

    public static IdentityTransformation getInstance() {
        // The cast holds because INSTANCE is created once, as an IdentityTransformation.
        return (IdentityTransformation) INSTANCE;
    }

    private IdentityTransformation() {}

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {}

    @Override
    public Resource transform(Context context, Resource resource, int outWidth, int outHeight) {
        return resource;
    }
}

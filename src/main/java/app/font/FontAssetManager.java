/*
 * Resolves Typeface objects for animation fonts, loading from the app's assets when needed and
 * caching at two levels. getTypeface looks up a cache keyed by family and style; on a miss,
 * loadTypeface finds a base typeface per family (its own cache, the font's attached typeface, or
 * an asset file) and applyStyle derives the bold or italic variant before it is cached. The asset
 * manager is taken from the View hosting the drawable callback and is null otherwise.
 */
package app.font;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import animation.model.Font;
import animation.model.ObjectPair;

import java.util.HashMap;
import java.util.Map;

import util.Log2;

public class FontAssetManager {
    private final AssetManager assets;
    /**
     * One key object whose pair is reset by getTypeface before each lookup.
     */
    private final ObjectPair fontKey = new ObjectPair();
    private final Map<ObjectPair, Typeface> typefaceCache = new HashMap<>();
    /**
     * Per-family base typefaces; only asset loads are stored here.
     */
    private final Map<String, Typeface> loadedFonts = new HashMap<>();
    /**
     * Appended to the family name to form the asset path; setFontExtension affects only loads
     * after the call.
     */
    private String fontExtension = ".ttf";

    public FontAssetManager(Drawable.Callback callback, com.airbnb.lottie.a_2 composition) {
        if (callback instanceof View) {
            Context context = ((View) callback).getContext();
            assets = (AssetManager) context.getAssets();
        } else {
            Log2.warning("LottieDrawable must be inside of a view for images to work.");
            // Without a View there is no Context to read assets from.
            assets = null;
        }
    }

    private Typeface loadTypeface(Font font) {
        String fontFamily = font.getFamily();

        Typeface typeface = loadedFonts.get(fontFamily);
        if (typeface != null) {

            return typeface;
        }

        String fontStyle = font.getStyle();
        String fontName = font.getName();

        // A typeface attached to the font wins over asset loading and is not stored in
        // loadedFonts.
        if (font.getTypeface() != null) {
            return font.getTypeface();
        }

        // Example: family "Roboto" with the default extension gives "fonts/Roboto.ttf".
        String path = "fonts/" + fontFamily + fontExtension;
        typeface = Typeface.createFromAsset(assets, path);

        loadedFonts.put(fontFamily, typeface);


        return typeface;
    }

    private Typeface applyStyle(Typeface typeface, String style) {
        final boolean isItalic = style.contains("Italic");
        final boolean isBold = style.contains("Bold");
        // Matching is case-sensitive: "Bold Italic" gives BOLD_ITALIC, "Italic" gives ITALIC,
        // while "bold" or "Medium" give NORMAL.
        final int styleBaseline = isItalic && isBold
                ? Typeface.BOLD_ITALIC : isItalic
                ? Typeface.ITALIC : isBold
                ? Typeface.BOLD : Typeface.NORMAL;

        // Reuses the base typeface when its style already matches instead of creating a derived
        // one.
        if (typeface.getStyle() == styleBaseline) {
            return typeface;
        } else {
            return Typeface.create(typeface, styleBaseline);
        }
    }

    public Typeface getTypeface(Font font) {
        fontKey.setPair(font.getFamily(), font.getStyle());
        Typeface typeface = typefaceCache.get(fontKey);
        if (typeface != null) {
            return typeface;
        }

        typeface = loadTypeface(font);
        typeface = applyStyle(typeface, font.getStyle());
        typefaceCache.put(fontKey, typeface);

        return typeface;
    }

    public void bindComposition(com.airbnb.lottie.a_2 composition) {
    }

    public void setFontExtension(String extension) {
        fontExtension = extension;
    }
}

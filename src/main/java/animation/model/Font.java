/*
 * Holds a font's family, name, style and ascent as fixed values, plus a Typeface that is attached
 * after construction through setTypeface.
 */
package animation.model;

import android.graphics.Typeface;

public class Font {
  private final String family;
  private final String name;
  private final String style;
  private final float ascent;

  /**
   * Stays null until setTypeface is called, so getTypeface returns null before then.
   */
  private Typeface typeface;

  public Font(String family, String name, String style, float ascent) {
    this.family = family;
    this.name = name;
    this.style = style;
    this.ascent = ascent;
  }

  public String getFamily() {
    return family;
  }

  public String getName() {
    return name;
  }

  public String getStyle() {
    return style;
  }

  public Typeface getTypeface() {
    return typeface;
  }

  public void setTypeface(Typeface typeface) {
    this.typeface = typeface;
  }


}

/*
 * Describes one glyph: its shapes, size and width, identified by character, font family and style.
 * hashFor mixes those three keys so a lookup hash can be computed without building an instance,
 * and hashCode reuses it.
 */
package animation.model;

import java.util.List;

public class FontCharacter {
  private final List shapes;
  private final char character;
  private final double size;
  private final double width;

  private final String style;
  private final String fontFamily;

  public FontCharacter(
      List shapes, char c,
      double size, double width,
      String style, String fontFamily) {
    this.shapes = shapes;
    this.character = c;
    this.size = size;
    this.width = width;
    this.style = style;
    this.fontFamily = fontFamily;
  }

  /**
   * Calls hashCode on fontFamily and style, so passing null for either throws a
   * NullPointerException.
   */
  @SuppressWarnings("SameParameterValue")
  public static int hashFor(char c, String fontFamily, String style) {
    int result = c;
    result = 31 * result + fontFamily.hashCode();
    result = 31 * result + style.hashCode();
    return result;
  }

  public List getShapes() {
    return shapes;
  }

  public double getWidth() {
    return width;
  }

  @Override
  public int hashCode() {
    return hashFor(character, fontFamily, style);
  }


}

/*
 * Holds one cubic curve segment as two control points and an end vertex, each a PointF. The
 * getters hand out the held objects, and the setters write into them in place, so every holder of
 * a reference sees later updates. toString prints the vertex first and then both control points,
 * each to two decimals.
 */
package animation.model;

import android.annotation.SuppressLint;
import android.graphics.PointF;

public class CubicCurveData {
  private final PointF controlPoint1;
  private final PointF controlPoint2;
  private final PointF vertex;

  public CubicCurveData() {
    controlPoint1 = new PointF();
    controlPoint2 = new PointF();
    vertex = new PointF();
  }

  /**
   * Stores the given points by reference, so later setter calls change these caller-owned objects.
   */
  public CubicCurveData(PointF controlPoint1, PointF controlPoint2, PointF vertex) {
    this.controlPoint1 = controlPoint1;
    this.controlPoint2 = controlPoint2;
    this.vertex = vertex;
  }

  public PointF getControlPoint1() {
    return controlPoint1;
  }

  public PointF getControlPoint2() {
    return controlPoint2;
  }

  public PointF getVertex() {
    return vertex;
  }

  public void setControlPoint1(float x, float y) {
    controlPoint1.set(x, y);
  }

  public void setControlPoint2(float x, float y) {
    controlPoint2.set(x, y);
  }

  public void setVertex(float x, float y) {
    vertex.set(x, y);
  }

  @SuppressLint("DefaultLocale")
  @Override
  public String toString() {
    return String.format("v=%.2f,%.2f cp1=%.2f,%.2f cp2=%.2f,%.2f", vertex.x, vertex.y, controlPoint1.x, controlPoint1.y, controlPoint2.x, controlPoint2.y);
  }
}

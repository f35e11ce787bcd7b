/*
 * Mutable two-value holder whose fields are set together through setPair. equals compares against
 * androidx Pair instances field by field with null-aware checks. hashCode XORs the two hashes and
 * treats null as 0.
 */
package animation.model;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

public class ObjectPair {

  Object first;
  Object second;

  /**
   * True when both are the same reference (including both null) or when a.equals(b) holds.
   */
  private static boolean objectsEqual(Object a, Object b) {
    return a == b || (a != null && a.equals(b));
  }

  public void setPair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Pair)) {
      return false;
    }
    Pair<?, ?> p = (Pair<?, ?>) o;
    return objectsEqual(p.first, first) && objectsEqual(p.second, second);
  }

  @Override
  public int hashCode() {
    return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
  }

  @NonNull
  @Override
  public String toString() {
    return "Pair{" + first + " " + second + "}";
  }
}

/*
 * Contract for content that resolves a KeyPath into an accumulator list and accepts value
 * callbacks for its properties.
 */
package animation.model;

import java.util.List;

import value.ContentLayer;

public interface LayerContentListener {

  void addContents(KeyPath keyPath, int depth, List<KeyPath> accumulator,
                   KeyPath currentPartialKeyPath);

  <T> void applyValueCallback(T property, ContentLayer callback);
}

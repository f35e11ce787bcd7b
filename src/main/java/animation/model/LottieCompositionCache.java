/*
 * Process-wide cache of Lottie compositions keyed by string. It holds at most 20 entries and
 * evicts the least recently used one. Null keys are ignored: lookups return null and puts do
 * nothing.
 */
package animation.model;

import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import com.airbnb.lottie.LottieComposition;

public class LottieCompositionCache {
  private static final LottieCompositionCache instance = new LottieCompositionCache();

  public static LottieCompositionCache getInstance() {
    return instance;
  }

  /**
   * LruCache counts each entry as size one by default, so 20 means twenty compositions.
   */
  private final LruCache<String, LottieComposition> cache = new LruCache<>(20);

  LottieCompositionCache() {
  }

  @Nullable
  public LottieComposition getComposition(String cacheKey) {
    if (cacheKey == null) {
      return null;
    }
    return cache.get(cacheKey);
  }

  public void putComposition(String cacheKey, LottieComposition composition) {
    if (cacheKey == null) {
      return;
    }
    cache.put(cacheKey, composition);
  }
}

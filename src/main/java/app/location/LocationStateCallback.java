package app.location;

/**
 * Common base of the location providers (fused, Google fused, platform).
 */
public abstract class LocationStateCallback {
}

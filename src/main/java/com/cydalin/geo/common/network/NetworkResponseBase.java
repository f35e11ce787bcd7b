/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.cydalin.geo.common.network;

public abstract class NetworkResponseBase {
}

/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.cydalin.geo.ui;

public abstract class UiBase {
}

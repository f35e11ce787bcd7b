/*
 * Abstract class with no members, usable only as a supertype.
 */
package com.cydalin.geo.ui.permission;

public abstract class PermissionPolicy {

}

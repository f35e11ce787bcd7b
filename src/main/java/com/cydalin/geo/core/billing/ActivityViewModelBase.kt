/*
 * Abstract base class that takes an Activity in its constructor and declares no members.
 */
package com.cydalin.geo.core.billing

import android.app.Activity

abstract class ActivityViewModelBase(activity: Activity)

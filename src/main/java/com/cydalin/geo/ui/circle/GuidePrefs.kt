/*
 * Keeps the new-user guide flags in one private preferences file named KEY_GUIDE, using static
 * helpers in a companion object. Each write goes through apply, so the in-memory value changes at
 * once and the disk write happens later.
 */
package com.cydalin.geo.ui.circle

import android.content.Context

abstract class GuidePrefs {
    companion object {
        fun markGuideShown(context: Context) {
            val preferences = context.getSharedPreferences(
                "KEY_GUIDE",
                Context.MODE_PRIVATE
            )
            preferences.edit().putBoolean("KEY_GUIDE", true).apply()
        }

        /**
         * The flag is written from the add argument, so the same call both raises and clears
         * NEED_SHOW_GUIDE_CARD.
         */
        fun setNeedShowGuideCard(context: Context, add: Boolean) {
            val preferences = context.getSharedPreferences(
                "KEY_GUIDE",
                Context.MODE_PRIVATE
            )
            preferences.edit().putBoolean("NEED_SHOW_GUIDE_CARD", add).apply()
        }

        /** "GUIDE_ACTIVE" is true while the new-user guide is under way (left for another page). */
        fun setGuide(context: Context, active: Boolean) {
            context.getSharedPreferences("KEY_GUIDE", Context.MODE_PRIVATE).edit().putBoolean("GUIDE_ACTIVE", active).apply()
        }

        fun resetGuide(context: Context) = setGuide(context, false)

        /**
         * Ends the guide in two steps: GUIDE_ACTIVE is cleared through resetGuide, then the
         * KEY_GUIDE boolean is set through markGuideShown. onNewUserJoined takes this same path.
         */
        fun finishGuide(context: Context) {
            resetGuide(context)
            markGuideShown(context)
        }

        fun onNewUserJoined(context: Context) = finishGuide(context)
    }
}

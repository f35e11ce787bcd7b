/*
 * Manages swipeable guide cards on the map screen that prompt the user to share an invite code or
 * to join a circle. The SharedPreferences file KEY_GUIDE_CARD holds two things: a string set of
 * the ordinals of cards still to be shown, and a KEY_SHOW_CARD flag. The constructor turns the set
 * into visibleCards and attaches a PagerAdapter. Closing a card removes it from both the list and
 * the stored set and rebuilds the adapter. Once no card is left, it calls showGuideAndMembers on
 * the owning fragment.
 */
package com.cydalin.geo.ui.circle

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.ui.add.CircleInviteCodeActivity
import com.cydalin.geo.ui.add.CircleJoinActivity

class GuideCardViewContainer(val context: MainMapFragment, private val view: View, val mCircleViewModel: CircleViewModel) {

    companion object {
        /**
         * Reads only the global flag, which stays false until setShowCard or resetCards stores
         * true.
         */
        fun shouldShowCard(context: Context): Boolean {
            val sp = context.getSharedPreferences("KEY_GUIDE_CARD", Context.MODE_PRIVATE)
            val showAllCard = sp.getBoolean("KEY_SHOW_CARD", false)
            return showAllCard
        }

        fun resetCards(context: Context) {
            val sp = context.getSharedPreferences("KEY_GUIDE_CARD", Context.MODE_PRIVATE)
            // Removing the set key makes the next construction fall back to the default set, so
            // both cards come back.
            sp.edit().remove("KEY_GUIDE_CARD").apply()
            setShowCard(context, true)
        }

        fun setShowCard(context: Context, show: Boolean) {
            val sp = context.getSharedPreferences("KEY_GUIDE_CARD", Context.MODE_PRIVATE)
            sp.edit().putBoolean("KEY_SHOW_CARD", show).apply()
        }
    }

    enum class CardInfo(val stringId: Int, val image: Int, val clickId: Int) {
        INVITE(R.string.card_invite_msg1_new, R.mipmap.img_invite, R.string.card_invite_new),
        JOIN(R.string.card_join_msg1_new, R.mipmap.img_join, R.string.card_join_new)
    }

    /**
     * Uses the same preferences file as the companion functions, so a reset there is seen here at
     * the next construction.
     */
    private var preferences: SharedPreferences = view.context.getSharedPreferences("KEY_GUIDE_CARD", Context.MODE_PRIVATE)

    private val viewPager: ViewPager = view.findViewById(R.id.view_pager)

    /**
     * Holds the ordinals of cards not yet closed; closeCard keeps this set and the stored set
     * equal.
     */
    private val dismissedCards: MutableSet<String> = mutableSetOf()

    val visibleCards: MutableList<CardInfo> = mutableListOf()

    private var currentPage: Int = 0

    init {
        AnalyticsTracker.getInstance().trackEventParams("NewUserEnterMapInviteGuide")
        // With no stored set, both ordinals are used, so a new user sees INVITE and then JOIN. The
        // order of visibleCards comes from the checks below, not from the order of the stored set.
        preferences.getStringSet("KEY_GUIDE_CARD", setOf(CardInfo.INVITE.ordinal.toString(), CardInfo.JOIN.ordinal.toString()))?.let {
            dismissedCards.addAll(it)
        }
        if (dismissedCards.contains(CardInfo.INVITE.ordinal.toString()))
            visibleCards.add(CardInfo.INVITE)
        if (dismissedCards.contains(CardInfo.JOIN.ordinal.toString()))
            visibleCards.add(CardInfo.JOIN)

        viewPager.visibility = View.GONE
        viewPager.adapter = Adapter()
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageSelected(position: Int) {
                currentPage = position
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })
    }

    fun shouldShowCards(context: Context): Boolean {
        // Both conditions are needed: at least one card must still be open, and the global flag
        // must be on.
        return if (!dismissedCards.isEmpty() && shouldShowCard(context)) {
            true
        } else {
            false
        }
    }

    inner class Adapter : PagerAdapter() {

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Each view is added by instantiateItem and serves as its own page key, so removing it
            // from the container is the only cleanup needed.
            container.removeView(obj as View?)
        }

        override fun getCount(): Int {
            return visibleCards.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = createCardView(position, container)
            container.addView(view)
            return view
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        private fun createCardView(position: Int, group: ViewGroup): View {
            val info = visibleCards[position]
            val view = LayoutInflater.from(group.context).inflate(R.layout.item_card_view_new, group, false)
            view.findViewById<ImageView>(R.id.image_icon).setImageResource(info.image)
            view.findViewById<TextView>(R.id.button_card_close).setOnClickListener {
                closeCard(position, info)
            }

            // The two index layouts act as a page indicator: page 0 shows layout_index1, and any
            // later page shows layout_index2.
            if (position == 0) {
                view.findViewById<LinearLayout>(R.id.layout_index1).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.layout_index2).visibility = View.GONE
            } else {
                view.findViewById<LinearLayout>(R.id.layout_index1).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.layout_index2).visibility = View.VISIBLE
            }
            // With a single card there is nothing to page through, so both indicators are hidden.
            if (visibleCards.size < 2) {
                view.findViewById<LinearLayout>(R.id.layout_index1).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.layout_index2).visibility = View.GONE
            }
            view.findViewById<TextView>(R.id.text_click).setText(info.clickId)
            view.findViewById<TextView>(R.id.text_content).setText(info.stringId)
            view.findViewById<TextView>(R.id.text_click).setOnClickListener {
                when (info) {
                    CardInfo.INVITE -> {
                        AnalyticsTracker.getInstance().trackEventParams("InviteClick", "Source", "Bottom")
                        val intent = Intent(view.context, CircleInviteCodeActivity::class.java)
                        // The invite screen receives the view model's curCircleId2 as CIRCLE_ID.
                        intent.putExtra("CIRCLE_ID", mCircleViewModel.curCircleId2)
                        view.context.startActivity(intent)
                    }
                    CardInfo.JOIN -> {
                        AnalyticsTracker.getInstance().trackEventParams("JoinCircle", "Source", "Bottom")
                        val intent = Intent(view.context, CircleJoinActivity::class.java)
                        view.context.startActivity(intent)
                    }
                }
            }
            return view
        }

        private fun closeCard(position: Int, info: CardInfo) {
            // The position was captured when the view was created. It still matches because the
            // adapter is replaced right after this, so each remaining card view is rebuilt with
            // fresh positions.
            visibleCards.removeAt(position)
            viewPager.adapter = Adapter()
            // Integer division aims at the middle card. With one card left, (1-1)/2 = 0; with none
            // left, (0-1)/2 truncates to 0 in Kotlin.
            viewPager.setCurrentItem((visibleCards.size - 1) / 2, false)
            dismissedCards.remove(info.ordinal.toString())
            // Stores the remaining ordinals so a closed card stays closed the next time the
            // container is built.
            preferences.edit().putStringSet("KEY_GUIDE_CARD", dismissedCards).apply()
            when (info) {
                CardInfo.INVITE -> {
                    AnalyticsTracker.getInstance().trackEventParams("NewUserEnterMapInviteGuide_ClickClose")
                }
                CardInfo.JOIN -> {
                    AnalyticsTracker.getInstance().trackEventParams("NewUserEnterMapJoinGuide_ClickClose")
                }
            }
            // Once both cards are closed, the fragment takes over through showGuideAndMembers.
            if (dismissedCards.isEmpty()) {
                context.showGuideAndMembers()
            }
        }
    }
}

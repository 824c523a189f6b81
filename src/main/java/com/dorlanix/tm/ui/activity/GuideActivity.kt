/*
 * Shows a four-page image walkthrough in a ViewPager, with a row of gray dots and a highlight dot
 * that slides along them as the user swipes. A button opens MainActivity and closes this screen.
 * addDot builds the gray dots. moveDots waits for the first layout, measures the pixel gap between
 * the first two dots into mDistance, and the page listeners multiply that gap by the page position
 * to set the highlight's left margin. Until the first layout pass mDistance is 0, so the highlight
 * stays at the left edge.
 */
package com.dorlanix.tm.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.dorlanix.tm.R
import com.dorlanix.tm.ui.adapter.GuidePagerAdapter

class GuideActivity : AppCompatActivity() {

    var pagerAdapter = GuidePagerAdapter()
    /**
     * Pixel gap between the left edges of neighbouring dots, set once after layout.
     */
    var mDistance: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)

        pagerAdapter.addCardItem(R.mipmap.guide_1)
        pagerAdapter.addCardItem(R.mipmap.guide_2)
        pagerAdapter.addCardItem(R.mipmap.guide_3)
        pagerAdapter.addCardItem(R.mipmap.guide_4)

        val pager = findViewById<ViewPager>(R.id.viewPager)
        pager.adapter = pagerAdapter
        // A limit of 4 keeps all four pages built while swiping, so none are recreated.
        pager.offscreenPageLimit = 4

        // Dots must be added before layout, because the listener in moveDots reads the first two
        // children of dotLl.
        addDot()
        moveDots()

        findViewById<View>(R.id.goMain).setOnClickListener {
            startActivity(Intent(this@GuideActivity, MainActivity::class.java))
            finish()
        }
    }

    fun addDot() {
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The 40 px right margin spaces the dots, and the last dot gets no margin so the row has
        // no trailing gap.
        params.setMargins(0, 0, 40, 0)
        (1..4).forEach {
            val view = ImageView(this@GuideActivity)
            view.setImageResource(R.drawable.gray_dot)
            if (it == 4) {
                findViewById<LinearLayout>(R.id.dotLl).addView(view)
            } else {
                findViewById<LinearLayout>(R.id.dotLl).addView(view, params)
            }
        }
    }

    private fun moveDots() {
        val view = findViewById<ImageView>(R.id.lightDot)

        // Measure the spacing between two dots once they are laid out
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // For example, child 0 at left 0 and child 1 at left 60 gives mDistance 60.
                mDistance = findViewById<LinearLayout>(R.id.dotLl).getChildAt(1).left - findViewById<LinearLayout>(R.id.dotLl).getChildAt(0).left
                val view = findViewById<ImageView>(R.id.lightDot)
                // Removed after the first call so the gap is measured only once.
                view.viewTreeObserver.removeGlobalOnLayoutListener(this)
            }
        })

        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // With mDistance 60, selecting page 2 puts the highlight at left margin 120.
                val leftMargin: Int = mDistance * position
                val view = findViewById<ImageView>(R.id.lightDot)
                val params = view.layoutParams as RelativeLayout.LayoutParams
                params.leftMargin = leftMargin
                view.layoutParams = params
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Page 1 half swiped (offset 0.5) with mDistance 60 gives 90 px, so the highlight
                // follows the finger; toInt truncates fractions.
                val leftMargin = mDistance * (position + positionOffset)
                val view = findViewById<ImageView>(R.id.lightDot)
                val params = view.layoutParams as RelativeLayout.LayoutParams
                params.leftMargin = leftMargin.toInt()
                view.layoutParams = params
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }
}

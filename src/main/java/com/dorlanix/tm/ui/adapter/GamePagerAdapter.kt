/*
 * Pages through GameBean cards, each showing its image and a count such as "3张" for amount 3.
 * Tapping a card with a non-zero amount opens the H5 game with the session and the id and level of
 * the card's first list entry; a zero amount shows a dialog instead. Cards are added with
 * addCardItem or removed with clear, and the pager must then be told via notifyDataSetChanged.
 */
package com.dorlanix.tm.ui.adapter

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.bean.GameBean
import com.dorlanix.tm.ui.activity.H5GameActivity
import com.dorlanix.tm.ui.widget.IosDialog

class GamePagerAdapter : PagerAdapter() {


    var mData: MutableList<GameBean>

    init {
        mData = ArrayList()
    }

    var session by Preference("session", "")

    fun addCardItem(item: GameBean) {
        mData.add(item)
    }

    fun clear() {
        mData.clear()
    }

    override fun getCount(): Int {
        return mData.size
    }

    /**
     * instantiateItem returns the page view itself as its key, so identity is enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(container.context)
        val view = inflater.inflate(R.layout.item_game, container, false)
        container.addView(view)
        val image = view.findViewById<ImageView>(R.id.image)
        val count = view.findViewById<TextView>(R.id.count)
        count.setText(mData[position].amount.toString()+"张")
        image.setImageResource(mData[position].res)

        image.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // mData is read at tap time; a non-zero amount assumes list has at least one
                // entry.
                if (mData[position].amount!=0){
                    H5GameActivity.goWebActivity("https://games.example/dadishu_dev?sessionid="+session+"&lotteryid="+mData[position].list[0].id+"&level="+mData[position].list[0].level+"&platform=1",container.context)
                }else{
                    IosDialog.showIosDialog(container.context, "确认收货后才有可用券哦", object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            IosDialog.dismissDialog()
                        }

                    })
                }
            }
        })

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getItemPosition(obj: Any): Int {
        // Every page is reported as gone, so each notifyDataSetChanged rebuilds all pages from
        // mData.
        return POSITION_NONE
    }

}

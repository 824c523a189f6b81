/*
 * Shows one like record passed in as a parcelable DianZanBean: the user's avatar, nickname, score,
 * content, date, up to nine photos in three rows, and a like icon. The companion launcher puts the
 * bean into the intent under "bean", getParam reads it back, and initView fills the views from it,
 * so getParam must run first. Tapping the like icon posts the stored session and the star offer id
 * to the server and shows the checked icon on success.
 */
package com.dorlanix.tm.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lzy.okgo.OkGo
import com.dorlanix.tm.App
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.GlideOptions
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.DianZanBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.dp2px
import com.dorlanix.tm.util.TimeUtils

import de.hdodenhof.circleimageview.CircleImageView

import org.json.JSONObject

class DianZanDetailActivity:AppCompatActivity() {

    /**
     * Backed by stored preferences under the key "session", and sent with each like request.
     */
    var session by Preference("session","")
    /**
     * Assigned in getParam; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var bean:DianZanBean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dianzan_detail)
        // Must come before initView, which reads bean straight away.
        getParam()
        initView()
    }

    private fun getParam(){
        // The key must match the one used in goDianZanDetailActivity.
        bean = intent.getParcelableExtra("bean")
    }

    private fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        Glide.with(this).load(bean.user.photo).into(findViewById<CircleImageView>(R.id.avatar))
        findViewById<TextView>(R.id.name).text = bean.user.nickname
        findViewById<TextView>(R.id.zanNum).text = bean.score.toString()
        findViewById<TextView>(R.id.content).text = bean.starOffer.content
        // useDate is converted to Long before TimeUtils formats it.
        findViewById<TextView>(R.id.time).text = TimeUtils().stampToDate(bean.useDate.toLong())
        val size = bean.starOffer.photos.size
        if(size>0){
            // Photos go into rows of three by index: 0–2 into Ll1, 3–5 into Ll2, 6–8 into Ll3. An
            // index of 9 or more matches no branch, so with 11 photos only the first 9 appear.
            for(i in 0..(size-1)){
                Log.e("TAG","i="+i)
                when(i){
                    0,1,2 ->{
                        val imageView = ImageView(this)
                        // Each thumbnail is 110 dp square, converted to pixels, while the right
                        // margin of 4 is in raw pixels.
                        val params = LinearLayout.LayoutParams(dp2px(this,110f),
                                dp2px(this,110f))
                        params.rightMargin=4
                        imageView.layoutParams = params
                        imageView.scaleType = ImageView.ScaleType.FIT_XY
                        Glide.with(this)
                                .load(bean.starOffer.photos[i])
                                .apply(GlideOptions.ObtainRoundOptions(5))
                                .into(imageView)
                        findViewById<LinearLayout>(R.id.Ll1).addView(imageView)
                    }

                    3,4,5 ->{
                        val imageView = ImageView(this)
                        val params = LinearLayout.LayoutParams(dp2px(this,110f),
                                dp2px(this,110f))
                        params.rightMargin=4
                        imageView.layoutParams = params
                        imageView.scaleType = ImageView.ScaleType.FIT_XY
                        Glide.with(this)
                                .load(bean.starOffer.photos[i])
                                .apply(GlideOptions.ObtainRoundOptions(5))
                                .into(imageView)
                        findViewById<LinearLayout>(R.id.Ll2).addView(imageView)
                    }

                    6,7,8 ->{
                        val imageView = ImageView(this)
                        val params = LinearLayout.LayoutParams(dp2px(this,110f),
                                dp2px(this,110f))
                        params.rightMargin=4
                        imageView.layoutParams = params
                        imageView.scaleType = ImageView.ScaleType.FIT_XY
                        Glide.with(this)
                                .load(bean.starOffer.photos[i])
                                .apply(GlideOptions.ObtainRoundOptions(5))
                                .into(imageView)
                        findViewById<LinearLayout>(R.id.Ll3).addView(imageView)
                    }
                }
            }
        }

        // Stop at the first like from the current user
        for (offer in bean.starOffer.myStarOffers) {

            // Every non-matching offer before a match sets the unchecked icon. With an empty list
            // the icon keeps its image from the layout. A null App.user makes the right-hand side
            // null.
            if(offer.userId == App.user?.id){
                findViewById<ImageView>(R.id.zan).setImageResource(R.mipmap.zan_check)
                break
            }
            findViewById<ImageView>(R.id.zan).setImageResource(R.mipmap.zan_uncheck)
        }

        findViewById<ImageView>(R.id.zan).setOnClickListener {
            val obj = JSONObject()
            obj.put("session",session)
            obj.put("starOfferId",bean.starOfferId)
            // The JSON body holds session and starOfferId. The callback only sets the checked
            // icon, and nothing here sets it back to unchecked.
            OkGo.post<String>(Api.saveMyStarOffer())
                    .upJson(obj)
                    .execute(object :MyCallback(){
                        override fun onSuccess(response: String?) {
                            findViewById<ImageView>(R.id.zan).setImageResource(R.mipmap.zan_check)
                        }

                        override fun onFail(info: String) {
                            // On failure the server's info text is shown as a centered toast and
                            // the icon stays as it was.
                            centerToast(this@DianZanDetailActivity,info)
                        }

                    })
        }

    }

    companion object {

        /**
         * Can be called from any Context. The bean must be Parcelable, because getParam reads it
         * back with getParcelableExtra.
         */
        fun goDianZanDetailActivity(context: Context,bean: DianZanBean){
            val intent = Intent(context,DianZanDetailActivity::class.java)
            intent.putExtra("bean",bean)
            context.startActivity(intent)
        }
    }

}

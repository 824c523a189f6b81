/*
 * Renders the account tab, switching between the signed-in user's nickname and avatar and a
 * login/register row, and wires each menu entry to the activity it opens. initView must run first:
 * it binds every lateinit view and installs the click listeners, and lazyLoad and onResume later
 * read those same views. Login, register and setting open directly. Every other entry builds its
 * Intent or call inside a callback given to LoginUtil.checkLogin, so it opens only if that helper
 * runs the callback. Both lazyLoad and onResume read App.user and redraw the header.
 */
package com.dorlanix.tm.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.dorlanix.tm.App
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.GlideOptions
import com.dorlanix.tm.ui.activity.BankCardActivity
import com.dorlanix.tm.ui.activity.AppleListActivity
import com.dorlanix.tm.ui.activity.BackGoodsListActivity
import com.dorlanix.tm.ui.activity.CollectActivity
import com.dorlanix.tm.ui.activity.Login4PasswordActivity
import com.dorlanix.tm.ui.activity.MyCouponActivity
import com.dorlanix.tm.ui.activity.MyEarningsActivity
import com.dorlanix.tm.ui.activity.MyOrderActivity
import com.dorlanix.tm.ui.activity.MyWalletActivity
import com.dorlanix.tm.ui.activity.RegisterActivity
import com.dorlanix.tm.ui.activity.ServiceActivity
import com.dorlanix.tm.ui.activity.SettingActivity
import com.dorlanix.tm.ui.activity.SiteActivity
import com.dorlanix.tm.util.LoginUtil

import de.hdodenhof.circleimageview.CircleImageView

class MineFragment : BaseFragment() {

    /**
     * The header views are assigned in initView. Reading any of them earlier, for example from a
     * lazyLoad call made before initView, throws UninitializedPropertyAccessException.
     */
    lateinit var login : TextView
    lateinit var register : TextView
    lateinit var realname : TextView
    lateinit var loginLl : LinearLayout
    lateinit var avatar : CircleImageView
    lateinit var setting : TextView

    lateinit var site : TextView
    lateinit var coupon : TextView
    lateinit var myWallet : TextView
    lateinit var myEarnings : TextView
    lateinit var collect : TextView
    lateinit var bankCard : TextView
    /**
     * Named as the layout ids name them; they are bound to R.id.caipingguo and R.id.wentifankui
     * and open AppleListActivity and the ServiceActivity launcher.
     */
    lateinit var caipingguo : TextView
    lateinit var wentifankui : TextView

    /**
     * Delegated to Preference with key "session", so each read, such as the one in the wentifankui
     * handler, goes through that delegate at click time and not at bind time.
     */
    var session : String by Preference("session", "")

    companion object {
        // Used only as the log tag for the lazyLoad and onResume messages below.
        val MINE = "MINE"
        // Sets an empty Bundle as the arguments, so the fragment carries no start parameters.
        fun newInstance() : MineFragment{
            val fragment = MineFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.mine_fragment
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        login = view.findViewById(R.id.login)
        register = view.findViewById(R.id.register)
        realname = view.findViewById(R.id.realname)
        loginLl = view.findViewById(R.id.loginLl)
        avatar = view.findViewById(R.id.avatar)
        setting = view.findViewById(R.id.setting)
        site = view.findViewById(R.id.site)
        coupon = view.findViewById(R.id.coupon)
        myWallet = view.findViewById(R.id.mywallet)
        myEarnings = view.findViewById(R.id.myearnings)
        collect = view.findViewById(R.id.collect)
        bankCard = view.findViewById(R.id.bankCard)
        caipingguo = view.findViewById(R.id.caipingguo)
        wentifankui = view.findViewById(R.id.wentifankui)

        // Login, register and settings must open without a login check, because a signed-out user
        // needs them to sign in or change settings.
        login.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(mActivity,Login4PasswordActivity::class.java))
            }
        })
        register.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(mActivity,RegisterActivity::class.java))
            }
        })

        setting.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(mActivity,SettingActivity::class.java))
            }
        })

        // This and each entry below wrap the launch in LoginUtil.checkLogin. Nothing starts unless
        // that helper invokes callBack.
        site.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                LoginUtil.checkLogin(mActivity,object :LoginUtil.LoginForCallBack{
                    override fun callBack() {
                        startActivity(Intent(mActivity,SiteActivity::class.java))
                    }
                })
            }
        })

        coupon.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                LoginUtil.checkLogin(mActivity,object :LoginUtil.LoginForCallBack{
                    override fun callBack() {
                        startActivity(Intent(mActivity,MyCouponActivity::class.java))
                    }
                })
            }
        })

        myWallet.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                LoginUtil.checkLogin(mActivity,object :LoginUtil.LoginForCallBack{
                    override fun callBack() {
                        startActivity(Intent(mActivity,MyWalletActivity::class.java))
                    }
                })
            }
        })

        myEarnings.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                LoginUtil.checkLogin(mActivity,object :LoginUtil.LoginForCallBack{
                    override fun callBack() {
                        startActivity(Intent(mActivity,MyEarningsActivity::class.java))
                    }
                })
            }
        })

        collect.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                LoginUtil.checkLogin(mActivity,object :LoginUtil.LoginForCallBack{
                    override fun callBack() {
                        startActivity(Intent(mActivity,CollectActivity::class.java))
                    }
                })
            }
        })

        bankCard.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                LoginUtil.checkLogin(mActivity,object :LoginUtil.LoginForCallBack{
                    override fun callBack() {
                        startActivity(Intent(mActivity,BankCardActivity::class.java))
                    }
                })
            }
        })

        caipingguo.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                LoginUtil.checkLogin(mActivity,object :LoginUtil.LoginForCallBack{
                    override fun callBack() {
                        startActivity(Intent(mActivity,AppleListActivity::class.java))
                    }
                })
            }
        })

        wentifankui.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                LoginUtil.checkLogin(mActivity,object :LoginUtil.LoginForCallBack{
                    override fun callBack() {
                        // Goes through ServiceActivity's own launcher, not a plain Intent, and
                        // passes the session value read at the moment of the click.
                        ServiceActivity.goServiceActivity(mActivity,session)
                    }
                })
            }
        })
        // Binds the order row views; these are lateinit as well, so they are bound here while the
        // root view is at hand.
        initToOrder(view)
    }

    /**
     * Bound in initToOrder, not in initView directly, but still during the same initView call.
     */
    lateinit var myOrder : TextView
    lateinit var toOrder1st : TextView
    lateinit var toOrder2nd : TextView
    lateinit var toOrder3rd : TextView
    lateinit var toOrder4th : TextView
    lateinit var backGoods : TextView

    //初始化订单点击
    fun initToOrder(view: View){
        // The four btnToOrder ids share one listener, which tells them apart by view id. myOrder
        // and backGoods each get their own listener.
        myOrder = view.findViewById(R.id.myOrder)
        toOrder1st = view.findViewById(R.id.btnToOrder1st)
        toOrder2nd = view.findViewById(R.id.btnToOrder2nd)
        toOrder3rd = view.findViewById(R.id.btnToOrder3rd)
        toOrder4th = view.findViewById(R.id.btnToOrder4th)
        backGoods = view.findViewById(R.id.backGoods)

        // Opens the order list with no position extra, in contrast to the four shortcut buttons
        // below.
        myOrder.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                LoginUtil.checkLogin(mActivity,object :LoginUtil.LoginForCallBack{
                    override fun callBack() {
                        startActivity(Intent(mActivity,MyOrderActivity::class.java))
                    }
                })
            }
        })

        // A new Intent is built for each click, so a position extra from an earlier tap never
        // carries over. For example, tapping btnToOrder3rd maps its id to position 3, and
        // MyOrderActivity receives "position"=3. The when has no else branch. This listener is
        // attached only to the four ids it lists, so each click sets exactly one value from 1 to
        // 4.
        val listener = View.OnClickListener {v->
            val intent =  Intent(mActivity,MyOrderActivity::class.java)
            when(v.id){
                R.id.btnToOrder1st -> intent.putExtra("position",1)
                R.id.btnToOrder2nd -> intent.putExtra("position",2)
                R.id.btnToOrder3rd -> intent.putExtra("position",3)
                R.id.btnToOrder4th -> intent.putExtra("position",4)

            }
            // The Intent is complete before the check, and the callback only starts it. Whatever
            // checkLogin decides, the position has already been chosen.
            LoginUtil.checkLogin(mActivity,object :LoginUtil.LoginForCallBack{
                override fun callBack() {
                    startActivity(intent)
                }
            })
        }
        // One shared instance serves all four buttons. Any new shortcut button needs both a
        // listener here and a branch in the when above.
        toOrder1st.setOnClickListener(listener)
        toOrder2nd.setOnClickListener(listener)
        toOrder3rd.setOnClickListener(listener)
        toOrder4th.setOnClickListener(listener)

        // Opens the returns list, behind the same login check as the other account entries.
        backGoods.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                LoginUtil.checkLogin(mActivity,object :LoginUtil.LoginForCallBack{
                    override fun callBack() {
                        startActivity(Intent(mActivity,BackGoodsListActivity::class.java))
                    }
                })
            }
        })

    }

    /**
     * Chooses the header state from App.user. With a user, it shows the nickname, hides the
     * login/register row and loads the user's photo through the avatar options. With no user, it
     * hides the name, shows the row and loads the bundled default avatar.
     */
    override fun lazyLoad() {
        Log.e(MINE,"lazyLoad")
        if (App.user != null){
            realname.text = App.user!!.nickname
            realname.visibility = View.VISIBLE
            loginLl.visibility = View.GONE
            Glide.with(mActivity)
                .load(App.user!!.photo)
                .apply(GlideOptions.ObtainAvatarOptions())
                .into(avatar)
        }else {
            realname.visibility = View.GONE
            loginLl.visibility = View.VISIBLE
            // Loading the default image explicitly replaces any photo left in the view from an
            // earlier signed-in state, so a logged-out header does not keep the old avatar.
            Glide.with(mActivity)
                .load(R.mipmap.avatar_normal)
                .into(avatar)
        }
    }

    /**
     * Repeats the header rendering each time the fragment resumes. A login or logout done in
     * another activity, such as Login4PasswordActivity or SettingActivity, then shows up when the
     * user comes back to this tab.
     */
    override fun onResume() {
        super.onResume()
        Log.e(MINE,"onResume")
        // App.user is read again for each use, not captured once. The branch and the field reads
        // here rely on it staying set for the length of this call.
        if (App.user != null){
            realname.text = App.user!!.nickname
            realname.visibility = View.VISIBLE
            loginLl.visibility = View.GONE
            Glide.with(mActivity)
                .load(App.user!!.photo)
                .apply(GlideOptions.ObtainAvatarOptions())
                .into(avatar)
        }else {
            realname.visibility = View.GONE
            loginLl.visibility = View.VISIBLE
            Glide.with(mActivity)
                .load(R.mipmap.avatar_normal)
                .into(avatar)
        }
    }
}

/*
 * Lets the signed-in user view and edit their profile. On create, the stored session is posted to
 * the server, and the returned user fills the username, nickname, avatar and gender controls.
 * Tapping the avatar asks for storage permission and opens a single-item picker. The chosen file
 * is uploaded to Upyun after the server signs a policy for it, and the resulting image URL is kept
 * in avatarUrl. The isOk flag blocks submitting while that upload runs. Submit posts the session
 * plus the edited user, replaces App.user with the server's reply, and closes the screen.
 */
package com.dorlanix.tm.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.App
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.Utils
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.GlideOptions
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.UserBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.widget.GlideEngine
import com.tbruyelle.rxpermissions2.RxPermissions
import com.upyun.library.common.UploadEngine
import com.upyun.library.listener.UpCompleteListener
import com.upyun.library.listener.UpProgressListener
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.io.File
import org.json.JSONObject

class UserDetailActivity : AppCompatActivity() {
    /**
     * Filled only from the loginBySession reply; its id is what submitUserDetail sends to identify
     * the user.
     */
    var bean: UserBean? = null//用户信息
    /**
     * Set by the sex radio listener from the checked button's tag, so a gender checked in
     * getUserDetail also updates it.
     */
    var sex:Int = 0//0为男，1为女
    /**
     * Backed by Preference under the key "session", with an empty string as the default.
     */
    var session by Preference("session","")

    /**
     * Also set back to true when signing or uploading fails, so a failed upload cannot block
     * submitting for good.
     */
    var isOk = true
    /**
     * Stays empty until an upload succeeds; while empty, the submit omits "photo".
     */
    var avatarUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_detail)
        // initView runs first so the radio listener already exists when the loaded gender is
        // checked and can copy it into sex.
        initView()
        getUserDetail()
    }

    /**
     * 获取用户信息
     */
    private fun getUserDetail(){
        val postLogin = JSONObject()
        postLogin.put("session",this.session)
        // The reply is parsed as a UserBean and shown in the username, nickname, avatar and gender
        // controls.
        OkGo.post<String>(Api.loginBySession()).upJson(postLogin).execute(object : MyCallback() {
            override fun onSuccess(response: String) {
                bean = Gson().fromJson<UserBean>(response, UserBean::class.java)
                findViewById<TextView>(R.id.userName).text = bean!!.username
                findViewById<EditText>(R.id.nickName).setText(bean!!.nickname)
                Glide.with(this@UserDetailActivity).load(bean!!.photo).apply(GlideOptions.ObtainAvatarOptions()).into(findViewById<CircleImageView>(R.id.avatar))
                // A gender other than 0 or 1 checks no button, so sex keeps its current value.
                when(bean!!.gender){
                    0->findViewById<RadioGroup>(R.id.sexGroup).check(R.id.checkMan)
                    1->findViewById<RadioGroup>(R.id.sexGroup).check(R.id.checkWoman)
                }
            }

            override fun onFail(info: String) {
                centerToast(this@UserDetailActivity,info)
            }
        })
    }

    private fun initView(){
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.btnSubmit).setOnClickListener {submitUserDetail()  }
        findViewById<CircleImageView>(R.id.avatar).setOnClickListener {
            goAlbum()
        }
        findViewById<RadioGroup>(R.id.sexGroup).setOnCheckedChangeListener { radioGroup, checkedId ->
            val rb = radioGroup.findViewById<RadioButton>(checkedId)
            // The checked button's tag must hold an integer string, which becomes the gender value
            // that is submitted.
            sex = Integer.parseInt(rb.tag.toString())
        }
    }

    //修改用户信息
    private fun submitUserDetail(){
        // Only an empty nickname is rejected; a nickname of spaces passes.
        if(findViewById<EditText>(R.id.nickName).text==null||findViewById<EditText>(R.id.nickName).text.isEmpty()){
            centerToast(this,"请输入昵称")
            return
        }
        // isOk is false from picking a picture until its upload has finished.
        if(!isOk){
            centerToast(this,"请稍后，图片正在上传")
            return
        }

        val params = JSONObject()
        val user = JSONObject()

        if(avatarUrl.isNotEmpty()){
            user.put("photo",avatarUrl)
        }
        user.put("nickname",findViewById<EditText>(R.id.nickName).text.toString())
        user.put("gender",sex)
        // bean is set only when getUserDetail succeeds; before that there is no user to update.
        if(bean==null){
            centerToast(this,"未获取到用户信息")
            return
        }
        user.put("id",bean!!.id)
        params.put("session",this.session)
        params.put("user",user)
        OkGo.post<String>(Api.updateUser()).upJson(params).execute(object : MyCallback() {
            override fun onSuccess(response: String) {
                val user = Gson().fromJson<UserBean>(response, UserBean::class.java)
                // The server's returned user replaces the app-wide App.user, not the values typed
                // on this screen.
                App.user = user
                finish()
                centerToast(this@UserDetailActivity,"用户信息修改成功")
            }

            override fun onFail(info: String) {
                centerToast(this@UserDetailActivity,info)
            }
        })
    }

    /**
     * 打开相册
     */
    private fun goAlbum(){
        // A denied permission emits false and nothing happens; errors are ignored.
        RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(object : Observer<Boolean> {
            override fun onError(e: Throwable) {
            }

            override fun onNext(t: Boolean) {
                if (t) {
                    // The picker allows one item of any MIME type and uses request code 1, which
                    // onActivityResult matches.
                    Matisse.from(this@UserDetailActivity)
                            .choose(MimeType.ofAll())
                            .countable(true)
                            .maxSelectable(1)
                            .gridExpectedSize(this@UserDetailActivity.getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            .thumbnailScale(0.85f)
                            .imageEngine(GlideEngine())
                            .forResult(1)
                }
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onComplete() {
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            initPhoto(Matisse.obtainResult(data))
        }
    }

    /**
     * 选择肯照片后，上传图片
     */
    private fun initPhoto(uris: List<Uri>){
        // An empty pick leaves isOk and avatarUrl unchanged.
        if(uris.isEmpty()){
            return
        }

        // Only the first URI is used, since the picker allows a single selection.
        val file = Utils.getFileByUri(uris[0],this)
        // Cleared before the signing request starts, so submit is already blocked while the policy
        // is being fetched.
        isOk = false
        val progressListener = object : UpProgressListener {
            // 上传进度回调
            override fun onRequestProgress(bytesWrite: Long, contentLength: Long) {
                // Keeps the flag false for every progress tick until onComplete runs.
                isOk = false
            }
        }

        val completeListener = object : UpCompleteListener {
            // 上传结果回调
            override fun onComplete(isSuccess: Boolean, result: String) {
                Log.e("TAG", result)
                // On failure the flag is reset and the raw result text is shown; avatarUrl keeps
                // its previous value.
                if (!isSuccess) {
                    isOk = true
                    centerToast(this@UserDetailActivity,result)
                    return
                }
                // The returned "url" is a path joined to the image host (mall.images, else a fixed
                // one). The resulting avatarUrl is what submitUserDetail sends as "photo".
                val imgurl = (System.getProperty("mall.images") ?: "http://images.upload.example") + "/" +
                        JSONObject(result).getString("url")
                avatarUrl = imgurl
                Glide.with(this@UserDetailActivity).load(avatarUrl).into(findViewById<CircleImageView>(R.id.avatar))
                Log.e("TAG", imgurl)
                isOk = true
            }

        }

        //签名规则
        getupyunParam(file,completeListener,progressListener)
    }

    private fun getupyunParam(file: File, completeListener: UpCompleteListener, progressListener: UpProgressListener){
        val params = JSONObject()
        // The target path uses the current time in milliseconds, e.g. "/android/images/1234.jpg"
        // at millis 1234, so each pick gets a new name.
        params.put("path","/android/images/"+System.currentTimeMillis()+".jpg")
        OkGo.post<String>(Api.upyunSignPolicy()).upJson(params).execute(object : MyCallback() {
            override fun onSuccess(response: String) {
                val json = JSONObject(response)
                val policy = json.getString("policy")
                val authorization = json.getString("authorization")
                // authorization 形如 "<scheme> <operator>:<signature>"
                val param = authorization.split(" ")[1].split(":")
                val operator = param[0]
                val signature = param[1]
                // The listeners from initPhoto are passed through, so their callbacks drive isOk
                // and avatarUrl.
                UploadEngine.getInstance().formUpload(file, policy, operator, signature, completeListener, progressListener)
            }

            override fun onFail(info: String) {
                // The upload never starts when signing fails, so the flag is reset here instead of
                // in the complete listener.
                isOk = true
                centerToast(this@UserDetailActivity,info)
            }
        })
    }
}

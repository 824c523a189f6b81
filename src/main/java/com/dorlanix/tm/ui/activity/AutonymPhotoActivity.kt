/*
 * Second step of the verification flow: it reads the name, ID number and phone from the intent,
 * lets the user pick one image for each side of the ID card, uploads each image and then posts
 * everything with the session. Tapping either photo requests storage permission and opens Matisse
 * with that side's request code. onActivityResult routes the picked Uri to initPhoto, which builds
 * the upload listeners and calls getupyunParam. getupyunParam fetches a signed policy from the
 * server before it starts the form upload. The completion listener stores the resulting address in
 * frontUrl or backUrl, and isOk gates the next button across these asynchronous steps.
 */
package com.dorlanix.tm.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Constant
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.Utils
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.widget.GlideEngine
import com.tbruyelle.rxpermissions2.RxPermissions
import com.upyun.library.common.UploadEngine
import com.upyun.library.listener.UpCompleteListener
import com.upyun.library.listener.UpProgressListener
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.io.File

import org.json.JSONObject

/**
 * 实名认证页面2
 */
class AutonymPhotoActivity : AppCompatActivity() {
    /**
     * Read through Preference under the key "session" with an empty default, and sent as the
     * top-level "session" field in submit.
     */
    var session: String by Preference("session", "")
    var phone = ""
    var idCard = ""
    var realName = ""
    /**
     * isOk starts false, so tapping next before any upload has completed shows the wait toast
     * instead of validating.
     */
    var isOk = false
    /**
     * Both addresses stay empty until a successful upload for that side; next uses emptiness to
     * decide which side to ask for.
     */
    var frontUrl = ""
    var backUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_autonym_photo)

        readParams()
        initView()
    }

    private fun readParams() {
        // These keys match the extras written by the companion's startActivity.
        phone = intent.getStringExtra("phone")
        idCard = intent.getStringExtra("idCard")
        realName = intent.getStringExtra("realName")
    }

    private fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.photo_front).setOnClickListener {
            goAlbum(Constant.IDCARD_FRONT)
        }

        findViewById<ImageView>(R.id.photo_back).setOnClickListener {
            goAlbum(Constant.IDCARD_BACK)
        }

        findViewById<TextView>(R.id.next).setOnClickListener {

            // isOk is set to false while an upload reports progress and to true when an upload
            // completes, so this blocks submitting mid-upload; both sides must have an address.
            if (isOk) {
                // 提交
                when {
                    frontUrl.isEmpty() -> centerToast("请上传身份证正面照")
                    backUrl.isEmpty() -> centerToast("请上传身份证反面照")
                    else -> submit()
                }
            } else {
                // 提示图片没有上传玩
                centerToast("请稍后，图片正在上传")

            }
        }
    }

    // 提交实名认证
    fun submit() {
        // Request body shape: {"session": ..., "user": {"realname", "idcard", "phone",
        // "idcardFront", "idcardBack"}}.
        val obj = JSONObject()
        val user = JSONObject()
        user.put("realname", realName)
        user.put("idcard", idCard)
        user.put("phone", phone)
        user.put("idcardFront", frontUrl)
        user.put("idcardBack", backUrl)

        obj.put("session", session)
        obj.put("user", user)

        OkGo.post<String>(Api.certification())
                .upJson(obj)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String?) {
                        centerToast("实名认证成功")
                        // MainActivity is started 1000 ms after the success toast; this activity
                        // itself is not finished here.
                        Handler().postDelayed({
                            startActivity(Intent(this@AutonymPhotoActivity, MainActivity::class.java))
                        }, 1000)

                    }

                    override fun onFail(info: String) {
                        centerToast(info)
                    }

                })
    }

    /**
     * request is the side's code (Constant.IDCARD_FRONT or IDCARD_BACK) and is reused as the
     * Matisse request code, so onActivityResult can tell which side was picked.
     */
    private fun goAlbum(request: Int) {
        val rxPermission = RxPermissions(this)
        rxPermission
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(object : Observer<Boolean> {
                    override fun onNext(granted: Boolean) {
                        // If permission is refused, nothing opens and no message is shown.
                        if (granted) {
                            // 已授权，打开相册选择图片
                            Matisse.from(this@AutonymPhotoActivity)
                                    .choose(MimeType.ofAll())
                                    .countable(true)
                                    .maxSelectable(1)
                                    .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
                                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                                    .thumbnailScale(0.85f)
                                    .imageEngine(GlideEngine())
                                    .forResult(request)
                        }
                    }

                    override fun onError(e: Throwable) {}

                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled picks are ignored, so that side keeps its earlier
        // address and isOk is left as it was.
        if ((requestCode == Constant.IDCARD_FRONT || requestCode == Constant.IDCARD_BACK) && resultCode == Activity.RESULT_OK) {
            initPhoto(Matisse.obtainResult(data), requestCode)
        }
    }

    private fun initPhoto(uriList: List<Uri>, request: Int) {
        // An empty result starts no upload and changes no state.
        if (uriList.isNotEmpty()) {
            val file = Utils.getFileByUri(uriList[0], this)
            // Every progress callback sets isOk to false, so next stays blocked while bytes are
            // being sent.
            val progressListener = UpProgressListener { _, _ -> isOk = false }
            val completeListener = UpCompleteListener { isSuccess, response ->
                Log.e("TAG", response)
                if (!isSuccess) {
                    // A failed upload keeps the side's previous address and shows the failure.
                    isOk = true
                    centerToast(response)
                    return@UpCompleteListener
                }
                // The address joins the "mall.images" system property, or a fixed default when
                // that property is unset, with the "url" field of the upload response. For
                // example, a url of "a/b.jpg" becomes base + "/a/b.jpg".
                val url = "${System.getProperty("mall.images") ?: "http://images.example"}/${JSONObject(response).getString("url")}"
                // The request code captured by this listener picks both the field and the
                // ImageView that Glide loads the address into.
                if (request == Constant.IDCARD_FRONT) {
                    // 设置正面
                    frontUrl = url
                    Glide.with(this)
                            .load(frontUrl)
                            .into(findViewById<ImageView>(R.id.photo_front))
                } else if (request == Constant.IDCARD_BACK) {
                    // 设置反面
                    backUrl = url
                    Glide.with(this)
                            .load(backUrl)
                            .into(findViewById<ImageView>(R.id.photo_back))
                }
                Log.e("TAG", url)

                // This runs after whichever side finished uploading; next checks that both sides
                // have an address.
                isOk = true
            }

            getupyunParam(file, completeListener, progressListener)

        }

    }

    private fun getupyunParam(file: File, completeListener: UpCompleteListener, progressListener: UpProgressListener) {
        val obj = JSONObject()
        // The remote path is built from the current time in milliseconds. For example, 12345 gives
        // "/android/images/12345.jpg", so each upload gets its own file name.
        obj.put("path", "/android/images/${System.currentTimeMillis()}.jpg")

        OkGo.post<String>(Api.upyunSignPolicy())
                .upJson(obj)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String) {
                        val json = JSONObject(response)
                        val policy = json.getString("policy")
                        val authorization = json.getString("authorization")
                        // The authorization value is split on a space, and its second token is
                        // split on ":". For example, "X bucket:sig" yields bucketName "bucket" and
                        // formApiSecret "sig".
                        val list = authorization.split(" ")[1].split(":")
                        val bucketName = list[0]
                        val formApiSecret = list[1]
                        UploadEngine.getInstance().formUpload(file, policy, bucketName, formApiSecret, completeListener, progressListener)

                    }

                    // When signing fails, no upload starts and isOk keeps its previous value.
                    override fun onFail(info: String) {
                        centerToast(info)
                    }
                })
    }

    companion object {

        /**
         * Writes the three extras that readParams reads back by the same keys.
         */
        fun startActivity(context: Context, realName: String, idCard: String, phone: String) {
            val intent = Intent(context, AutonymPhotoActivity::class.java)
            intent.putExtra("realName", realName)
            intent.putExtra("idCard", idCard)
            intent.putExtra("phone", phone)
            context.startActivity(intent)
        }
    }
}

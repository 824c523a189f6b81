/*
 * Collects a star rating, a text review and up to three photos for one ordered product, then posts
 * them as a score. initData reads the product id, order id and thumbnail from the intent before
 * initView wires the listeners. Each picked image is shown in a row and gets its own signing
 * request, whose policy and authorization feed a form upload. Upload completions fill photos and
 * recompute the shared isOk flag, and publish reads both before sending the review.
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
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.Utils
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.dp2px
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
import java.util.UUID

import kotlinx.android.synthetic.main.activity_publish_evaluate.*

import org.json.JSONArray
import org.json.JSONObject

class PublishEvaluateActivity : AppCompatActivity() {

    /**
     * Read through the Preference delegate under the key "session" and sent as the top-level
     * session field of the score request.
     */
    var session: String by Preference("session", "")

    var productId: Int = 0

    var orderId: Int = 0

    var productThumb: String = ""

    /**
     * Full image URLs, appended in the order uploads complete rather than the order they were
     * picked, and sent as the photo array.
     */
    var photos = mutableListOf<String>()

    /**
     * Star count taken from the rating bar and truncated by toInt, so 3.5 stars becomes 3; it
     * stays 0 if the bar is never touched.
     */
    var level = 0

    var isOk = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_evaluate)
        initData()
        initView()
    }

    private fun initData() {
        productId = intent.getIntExtra("productId", 0)
        orderId = intent.getIntExtra("orderId", 0)
        productThumb = intent.getStringExtra("productThumb")
    }

    private fun initView() {
        back.setOnClickListener { finish() }
        Glide.with(this).load(productThumb).into(image)

        ratingbar.setOnRatingChangeListener { ratingCount -> level = ratingCount.toInt() }
        goPhoto.setOnClickListener {
            goAlbum()
        }

        publish.setOnClickListener {
            val data = JSONObject()
            data.put("session", session)
            val score = JSONObject()
            score.put("level", level)
            score.put("content", editContent.text.toString())

            // The visible image row marks that a pick was made; while it is hidden no photo key is
            // sent, so a review without images needs no upload state.
            if (imagesLl.visibility == View.VISIBLE) {
                // isOk is one flag shared by every upload: a pick or any progress callback clears
                // it and a completion sets it once every image left in the row has its URL, so
                // publishing waits for all uploads and at least one URL.
                if (!isOk || photos.isEmpty()) {
                    centerToast("请稍后，图片正在上传")
                    return@setOnClickListener
                }
                val photosArr = JSONArray()
                photos.forEach {
                    photosArr.put(it)
                }

                score.put("photo", photosArr)
            }

            score.put("productId", productId)
            score.put("orderId", orderId)
            data.put("score", score)

            // On success the screen closes; on failure only the message is shown and the form
            // stays filled for another try.
            OkGo.post<String>(Api.saveScore()).upJson(data).execute(object : MyCallback() {
                override fun onSuccess(response: String?) {
                    centerToast("评价完成")
                    finish()
                }

                override fun onFail(info: String) {
                    centerToast(info)
                }
            })
        }
    }

    /**
     *  跳转到相册
     */
    private fun goAlbum() {
        // The picker opens only after storage permission is granted; a denial or an error does
        // nothing, since those callbacks are empty.
        RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(object : Observer<Boolean> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(granted: Boolean) {
                        if (granted) {
                            // Request code 1 pairs this picker with the check in onActivityResult,
                            // and maxSelectable caps a pick at three images.
                            Matisse.from(this@PublishEvaluateActivity)
                                    .choose(MimeType.ofImage())
                                    .countable(true)
                                    .maxSelectable(3)
                                    .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
                                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                                    .thumbnailScale(0.85f)
                                    .imageEngine(GlideEngine())
                                    .forResult(1)
                        }
                    }

                    override fun onError(e: Throwable) {

                    }

                    override fun onComplete() {

                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker returns a different result code and is ignored, leaving the row and
        // the photo button as they were.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            initPhoto(Matisse.obtainResult(data))
        }
    }


    private fun initPhoto(uriList: List<Uri>) {
        if (uriList.isEmpty()) {
            return
        }

        // Hiding goPhoto allows one pick per screen (another only after every upload failed), so
        // photos holds at most the three Matisse allows.
        goPhoto.visibility = View.GONE
        imagesLl.visibility = View.VISIBLE
        isOk = false

        uriList.forEach {

            val photoView = ImageView(this)
            // Each thumbnail is 75 by 75 dp with a 15 dp gap after it, converted to pixels through
            // dp2px.
            val llp = LinearLayout.LayoutParams(dp2px(75f), dp2px(75f))
            llp.rightMargin = dp2px(15f)
            photoView.layoutParams = llp
            photoView.setImageBitmap(Utils.getBitmapFromUri(it, this))
            photoView.scaleType = ImageView.ScaleType.FIT_XY
            imagesLl.addView(photoView)

            val file = Utils.getFileByUri(it, this@PublishEvaluateActivity)
            // Every progress tick clears isOk, so publish stays blocked while any upload is still
            // sending data.
            val upProgressListener = UpProgressListener { _, _ ->
                isOk = false
            }

            // A successful result must be JSON with a "url" field, otherwise JSONObject or
            // getString throws; only the relative path comes back, so the host is prefixed before
            // storing.
            val upCompleteListener = UpCompleteListener { isSuccess, result ->
                Log.e("TAG", result)
                if (isSuccess) {
                    val path = JSONObject(result).getString("url")
                    val url = "${System.getProperty("mall.images") ?: "http://images.example"}/$path"

                    photos.add(url)
                    Log.e("TAG", url)
                } else {
                    // A failed image leaves the row; with none left, the photo button comes back.
                    centerToast("图片上传失败")
                    imagesLl.removeView(photoView)
                    if (imagesLl.childCount == 0) {
                        imagesLl.visibility = View.GONE
                        goPhoto.visibility = View.VISIBLE
                    }
                }
                // Example: with three images, after two successes photos holds 2 and the row holds
                // 3, so isOk stays false. If the third then fails, the row drops to 2 and isOk
                // becomes true.
                isOk = photos.size == imagesLl.childCount
            }
            // The uploads are started one after another without waiting for each other, so their
            // completions can arrive in any order.
            getupyunParam(file, upCompleteListener, upProgressListener)
        }
    }

    /**
     * 获取又拍云参数
     */
    private fun getupyunParam(file: File, completeListener: UpCompleteListener, progressListener: UpProgressListener) {
        val data = JSONObject()
        // A random UUID gives each signing request its own remote file name, even within one
        // millisecond.
        data.put("path", "/android/images/" + UUID.randomUUID() + ".jpg")

        OkGo.post<String>(Api.upyunSignPolicy()).upJson(data).execute(object : MyCallback() {
            override fun onSuccess(response: String) {
                val resultData = JSONObject(response)
                val policy = resultData.getString("policy")
                val authorization = resultData.getString("authorization")
                // The authorization value is split first on a space and then on a colon, so a
                // value shaped like "A B:C" gives B as the user name and C as the signature.
                val authParts = authorization.split(" ")
                val userAndSignature = authParts[1].split(":")
                val userName = userAndSignature[0]
                val signature = userAndSignature[1]

                UploadEngine.getInstance().formUpload(file, policy, userName, signature, completeListener, progressListener)
            }

            override fun onFail(info: String) {
                centerToast(info)
                // Sending the failure through the same completion listener removes the thumbnail
                // and recomputes isOk, just as a failed upload would.
                completeListener.onComplete(false, info)
            }
        })

    }
}

/*
 * Lets the user apply for a return on one order, with a reason text and up to five pictures.
 * onCreate wires the buttons, reads the order id from the intent and requests the order detail,
 * whose product is then shown in the header. Picking pictures runs goAlbum, then the Matisse
 * picker, then onActivityResult, then initPhoto. initPhoto adds a thumbnail for each picture and
 * uploads it to UpYun through getupyunParam, using a policy signed by the server. The upload
 * listeners share the photos list and the isOk flag with submitBackGoods, which refuses to post
 * while isOk is false.
 */
package com.dorlanix.tm.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Context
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
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.Utils
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.OrdinaryOrderDetailBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.dp2px
import com.dorlanix.tm.ui.widget.GlideEngine
import com.tbruyelle.rxpermissions2.RxPermissions
import com.upyun.library.common.UploadEngine
import com.upyun.library.listener.UpCompleteListener
import com.upyun.library.listener.UpProgressListener
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.UUID
import kotlinx.android.synthetic.main.activity_ordinary_back_goods.*
import org.json.JSONArray
import org.json.JSONObject

class OrdinaryBackGoodsActivity : AppCompatActivity() {
    /**
     * Backed by Preference under the key "session" with an empty default, and sent in the body of
     * every request this screen makes.
     */
    var session: String by Preference("session", "")
    /**
     * Order id taken from the "id" extra. It stays 0 when the extra is absent, and 0 is then
     * posted in both the detail and refund requests.
     */
    var id = 0;
    /**
     * Remote URLs of uploaded pictures, filled by upload completions and sent as the photos array
     * of the refund.
     */
    var photos: MutableList<String> = ArrayList()
    /**
     * Submission gate that is false while any shown picture still lacks its URL. It starts true,
     * so a form with no pictures can be sent at once.
     */
    var isOk = true
    companion object {
        /**
         * The order id travels as the "id" extra read by readParams.
         */
        fun goBackGoodsActivity(context: Context,id:Int){
            var intent = Intent(context,OrdinaryBackGoodsActivity::class.java)
            intent.putExtra("id",id)
            context.startActivity(intent)
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ordinary_back_goods)
        // readParams must run before getOrderDetail, because the detail request posts the id it
        // reads.
        initView();
        readParams();
        //获取内容
        getOrderDetail();
    }

    private fun initView() {
        back.setOnClickListener { finish() }
        goPhoto.setOnClickListener { goAlbum() }
        btnSubmit.setOnClickListener { submitBackGoods() }

    }

    /**
     * Checks the reason first and the upload gate second. Only then does it post a body of
     * session, orderId and orderRefund, which holds the content and photos. Success closes the
     * screen; failure shows the server's message and keeps the form, so the user can try again.
     */
    private fun submitBackGoods() {
        if(editContent.text==null || editContent.text.isEmpty()){
            centerToast(this,"退换理由不能为空")
        }else{
            if(isOk) {
                var obj = JSONObject()
                var orderRefund = JSONObject()
                var array = JSONArray()
                photos.forEach {
                    array.put(it)
                }
                orderRefund.put("content", editContent.text.toString())
                orderRefund.put("photos", array)
                obj.put("session", session)
                obj.put("orderRefund", orderRefund)
                obj.put("orderId", id)
                OkGo.post<String>(Api.saveOrderRefund())
                        .upJson(obj)
                        .execute(object : MyCallback() {
                            override fun onSuccess(response: String?) {
                                centerToast(this@OrdinaryBackGoodsActivity, "退换申请成功，客服人员将会在稍后联系您，请耐心等待")
                                finish()
                            }

                            override fun onFail(info: String) {
                                centerToast(this@OrdinaryBackGoodsActivity, info)
                            }
                        })
            }else{
                centerToast(this,"图片正在上传")
            }
        }
    }

    private fun readParams() {
        id = intent.getIntExtra("id",0)
    }

    /**
     * Posts session and id to findOrderById and parses the response string as
     * OrdinaryOrderDetailBean; a failure only shows the message and leaves the header empty.
     */
    private fun getOrderDetail() {
        var obj= JSONObject()
        obj.put("session",session)
        obj.put("id",id)
        OkGo.post<String>(Api.findOrderById())
                .upJson(obj)
                .execute(object :MyCallback(){
                    override fun onSuccess(response: String) {
                        // The user may have left before the answer came: Glide refuses a destroyed
                        // screen.
                        if (isDestroyed) return
                        showProductDetail(Gson().fromJson<OrdinaryOrderDetailBean>(response,OrdinaryOrderDetailBean::class.java))
                    }

                    override fun onFail(info: String) {
                        centerToast(this@OrdinaryBackGoodsActivity,info)
                    }
                })
    }

    /**
     * Shows the product thumbnail, the name, the count after an "x", and the price after a fixed
     * currency-sign prefix.
     */
    private fun showProductDetail(bean: OrdinaryOrderDetailBean) {
        Glide.with(this).load(bean.product.thumb).into(productImage)
        productName.text = bean.product.name
        count.text = "x" + bean.count
        price.text = "\uffe5" + bean.product.price
    }


    /**
     * The picker opens only when storage write permission is granted; a denial or an error does
     * nothing. The picker offers images only, numbers the selection, caps it at five and returns
     * under request code 1, the code that onActivityResult checks.
     */
    private fun goAlbum() {
        RxPermissions(this)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(object : io.reactivex.Observer<Boolean> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(granted: Boolean) {
                        if (granted) {
                            Matisse.from(this@OrdinaryBackGoodsActivity)
                                    .choose(MimeType.ofImage())
                                    .countable(true)
                                    .maxSelectable(5)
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
        // A cancelled picker or any other request code leaves the form unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            initPhoto(Matisse.obtainResult(data))
        }
    }

    /**
     * An empty result changes nothing. Otherwise the add button is hidden, so pictures can be
     * chosen only once, and the thumbnail row is shown.
     */
    private fun initPhoto(result: MutableList<Uri>) {
        if (!result.isEmpty()) {
            goPhoto.visibility = View.GONE;
            imagesLl.visibility = View.VISIBLE;
            // No submitting until every picked image has its URL, even before the first progress.
            isOk = false
            for (item in result) {
                var imageView = ImageView(this)
                // Each thumbnail is a 75dp square with a 15dp gap on its right, and the bitmap is
                // stretched to fill it.
                var param = LinearLayout.LayoutParams(dp2px(this, 75f), dp2px(this, 75f))
                param.rightMargin = dp2px(this, 15f)
                imageView.layoutParams = param
                imageView.setImageBitmap(Utils.getBitmapFromUri(item,this))
                imageView.scaleType = ImageView.ScaleType.FIT_XY
                imagesLl.addView(imageView)
                var file = Utils.getFileByUri(item, this)
                // Completions arrive asynchronously, so photos fills in upload-finish order, not
                // selection order; isOk turns true once every image left in the row has its URL.
                var completeListener = UpCompleteListener { isSuccess, result ->
                    Log.e("TAG",result)
                    if (isSuccess) {
                        // The "url" field of the upload result is appended to the image host prefix
                        // before being kept for submission.
                        var url = (System.getProperty("mall.images") ?: "http://img-bucket.example") + "/" + JSONObject(result).getString("url")
                        photos.add(url)
                        Log.e("TAG",url)
                    } else {
                        // A failed image leaves the row, so the form sends what it shows.
                        centerToast(this, "图片上传失败")
                        imagesLl.removeView(imageView)
                    }
                    // Example with three pictures: if one fails first, the row drops to 2 and
                    // photos holds 0, so the flag stays false. When the other two succeed, photos
                    // reaches 2 equal to 2 children, and the flag turns true.
                    isOk = photos.size == imagesLl.childCount
                }
                // Any progress report sets the flag back to false, and only a later completion can
                // turn it true again.
                var progressListener = object : UpProgressListener {
                    override fun onRequestProgress(bytesWrite: Long, contentLength: Long) {
                        isOk=false
                    }
                }
                getupyunParam(file, completeListener, progressListener)
            }
        }
    }
    /**
     * Asks the server to sign an upload policy for a new path. It then hands the file, the policy,
     * the user and the signature to UploadEngine.formUpload, which reports through the given
     * listeners.
     */
    private fun getupyunParam(file: File, completeListener: UpCompleteListener, progressListener: UpProgressListener) {
        var obj = JSONObject()
        // Each file gets its own signed policy, with a random UUID as the remote file name, so
        // files picked within one millisecond do not overwrite each other.
        obj.put("path", "/android/images/" + UUID.randomUUID() + ".jpg")
        OkGo.post<String>(Api.upyunSignPolicy())
                .upJson(obj)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String) {
                        var result = JSONObject(response)
                        var policy = result.getString("policy")
                        var authorization = result.getString("authorization")
                        // The authorization is split at spaces and its second part at colons. For
                        // a value shaped like "<scheme> u:s", user becomes "u" and signature
                        // becomes "s".
                        var token = authorization.split(" ")[1].split(":")
                        var user = token[0]
                        var signature = token[1]
                        UploadEngine.getInstance()
                                .formUpload(file, policy, user, signature, completeListener,progressListener)
                    }

                    // A policy failure goes to the same completion listener as a failed upload.
                    // That listener removes the thumbnail and recomputes isOk, so the picture
                    // leaves the row.
                    override fun onFail(info: String) {
                        centerToast(this@OrdinaryBackGoodsActivity, info)
                        completeListener.onComplete(false, info)
                    }
                })
    }
}

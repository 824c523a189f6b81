/*
 * Lets the user write text, pick up to nine items, upload each to UpYun storage and then post the
 * text with the uploaded image URLs for a lottery. Picking runs from goAlbum through the
 * permission request and the Matisse picker to onActivityResult and initPhoto. initPhoto shows the
 * picks in the grid and, for each one, has getupyunParam get a signed policy from the server
 * before the form upload starts. Upload callbacks fill photos and set isOk, and publishDianZan
 * sends nothing until isOk is true. The uris list is shared with the adapter, so any change to it
 * shows in the grid after notifyDataSetChanged.
 */
package com.dorlanix.tm.ui.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.util.Log
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.Utils
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.GlideOptions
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
import java.util.UUID

import kotlinx.android.synthetic.main.activity_publish_dianzan.*

import org.json.JSONArray
import org.json.JSONObject

class PublishDianZanActivity : AppCompatActivity() {
    /**
     * Uploaded image URLs, added in the order the uploads finish, which need not match the order
     * they were picked in.
     */
    var photos = ArrayList<String>()
    /**
     * Picked Uris; this same list instance backs the adapter, so it must be changed in place and
     * never reassigned.
     */
    var uris = ArrayList<Uri>()
    /**
     * Backed by the stored "session" preference, with an empty default; it is sent with the
     * publish request.
     */
    var session: String by Preference("session", "")
    var adapter = PhotoAdapter(R.layout.item_dianzan_photo, uris)
    var isOk = false
    var lotteryId = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_dianzan)
        initView()
    }

    private fun initView() {

        // Filled by toPublishDianZan; a missing extra leaves it 0.
        lotteryId = intent.getIntExtra("lotteryId", 0)
        // Levels 1 to 5 each get a fixed label; any other value, including the default 0, leaves
        // the label empty.
        trackName.text = when (intent.getIntExtra("level", 0)) {
            1 -> "一级赛场"
            2 -> "二级赛场"
            3 -> "三级赛场"
            4 -> "四级赛场"
            5 -> "五级赛场"
            else -> ""
        }
        back.setOnClickListener { finish() }
        goPhoto.setOnClickListener { goAlbum() }
        publish.setOnClickListener { publishDianZan() }
        // Shows the picked items in three columns.
        imagesLl.layoutManager = GridLayoutManager(this, 3)
        imagesLl.adapter = adapter
    }

    private fun publishDianZan() {
        val content = editContent.text.toString()
        if (content.isEmpty()) {
            centerToast(this, "说点什么吧")
            return
        }
        // Stops publishing when nothing has been picked and no upload has finished.
        if (!isOk && uris.isEmpty()) {
            centerToast(this, "不晒个照吗")
            return
        }
        // isOk is set only by the upload callbacks. A progress callback sets it false, and a
        // completed upload sets it true once every picked photo has been uploaded.
        if (!isOk) {
            centerToast(this, "请稍等，图片正在上传中")
            return
        }
        // Request body: {session, lotteryId, starOffer: {content, photos}}, where photos holds the
        // uploaded URLs.
        val param = JSONObject()
        val starOffer = JSONObject()
        val startPhotos = JSONArray()
        photos.forEach {
            startPhotos.put(it)
        }
        starOffer.put("content", editContent.text.toString())
        starOffer.put("photos", startPhotos)
        param.put("session", session)
        param.put("lotteryId", lotteryId)
        param.put("starOffer", starOffer)
        OkGo.post<String>(Api.startStarOffer())
                .upJson(param)
                .execute(object : MyCallback() {
                    override fun onFail(info: String) {
                        centerToast(this@PublishDianZanActivity, info)
                    }

                    override fun onSuccess(response: String?) {
                        centerToast(this@PublishDianZanActivity, "发表求点赞成功，赶紧邀请您的好友来帮您点赞吧")
                        // Waits 1500 ms before closing, so the success toast is seen first.
                        Handler().postDelayed({ finish() }, 1500)

                    }
                })
    }

    private fun goAlbum() {
        val rxPermission = RxPermissions(this)
        // The picker opens only when storage permission is granted; a denial or an error does
        // nothing.
        rxPermission.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(object : Observer<Boolean> {
                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(granted: Boolean) {
                        if (granted) {
                            // Request code 1 here must match the check in onActivityResult.
                            Matisse.from(this@PublishDianZanActivity)
                                    .choose(MimeType.ofAll())
                                    .countable(true)
                                    .maxSelectable(9)
                                    .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
                                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                                    .thumbnailScale(0.85f)
                                    .imageEngine(GlideEngine())
                                    .forResult(1)
                        }
                    }

                    override fun onError(e: Throwable) {
                    }

                })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, or any other request code, leaves the current photos as they are.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            initPhoto(Matisse.obtainResult(data))
        }
    }

    /**
     * An empty list changes nothing. Otherwise the new picks replace the old ones in uris, the
     * pick button gives way to the grid, and one sign-and-upload runs per Uri. Each listener
     * captures its own Uri, so a failure removes exactly that item.
     */
    private fun initPhoto(list: List<Uri>) {
        if (list.isNotEmpty()) {
            uris.clear()
            uris.addAll(list)
            adapter.notifyDataSetChanged()
            goPhoto.visibility = View.GONE
            imagesLl.visibility = View.VISIBLE
            list.forEach {
                val file = Utils.getFileByUri(it, this)
                // Any progress on any upload blocks publishing until a completion callback sets
                // isOk again.
                val progressListener = UpProgressListener { _, _ ->
                    isOk = false
                }
                val completeListener = UpCompleteListener { isSuccess, result ->
                    Log.e("TAG", result)
                    if (!isSuccess) {
                        // A failed photo leaves the list; with none left, the photo button comes back.
                        centerToast(this, "图片上传失败")
                        uris.remove(it)
                        adapter.notifyDataSetChanged()
                        if (uris.isEmpty()) {
                            imagesLl.visibility = View.GONE
                            goPhoto.visibility = View.VISIBLE
                        }
                        // Example: three picked, two uploaded, the third fails, so uris and photos
                        // both have two items and isOk becomes true.
                        isOk = uris.isNotEmpty() && photos.size == uris.size
                        return@UpCompleteListener
                    }
                    // The base comes from the mall.images system property, or a fixed default when
                    // it is not set, and is joined with the url field of the upload result.
                    val url = (System.getProperty("mall.images") ?: "http://images.example") + "/" + JSONObject(result).getString("url")
                    photos.add(url)
                    Log.e("TAG", url)
                    // Example: with three picks, the second success makes photos.size 2 and isOk
                    // false; the third makes it 3 and isOk true.
                    isOk = photos.size == uris.size
                }
                getupyunParam(file, completeListener, progressListener)
            }
        }

    }

    /**
     * Runs in two steps: it posts the target path to the sign endpoint, then starts the form
     * upload with the returned policy and the bucket and signature taken from the authorization.
     * If signing fails, only a toast is shown and the upload listeners are never called.
     */
    private fun getupyunParam(file: File, completeListener: UpCompleteListener, progressListener: UpProgressListener) {
        val params = JSONObject()
        // The server signs a policy for this path, which is named from the current time in
        // milliseconds and a random id, as several photos are signed within the same millisecond.
        params.put("path", "/android/images/${System.currentTimeMillis()}-${UUID.randomUUID()}.jpg")
        OkGo.post<String>(Api.upyunSignPolicy())
                .upJson(params)
                .execute(object : MyCallback() {
                    override fun onFail(info: String) {
                        centerToast(this@PublishDianZanActivity, info)
                    }

                    override fun onSuccess(response: String) {
                        val json = JSONObject(response)
                        val policy = json.getString("policy")
                        val authorization = json.getString("authorization")
                        // Second space-separated part holds "bucket:signature"
                        val authSplit = authorization.split(" ")
                        // Example: "X mybucket:abc" gives bucket "mybucket" and auth "abc"; a
                        // value with no space or no colon throws here.
                        val bucketAndAuth = authSplit[1].split(":")
                        val bucket = bucketAndAuth[0]
                        val auth = bucketAndAuth[1]
                        UploadEngine.getInstance().formUpload(file, policy, bucket, auth, completeListener, progressListener)
                    }
                })
    }

    class PhotoAdapter(layoutResId: Int, data: List<Uri>) : BaseQuickAdapter<Uri, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: Uri) {

            // Loads each Uri through Glide with rounded options of 5 into the item's image view.
            Glide.with(mContext).load(item).apply(GlideOptions.ObtainRoundOptions(5)).into(helper.getView<ImageView>(R.id.image))
        }
    }

    companion object {
        /**
         * Passes lotteryId and level as the extras that initView reads.
         */
        fun toPublishDianZan(context: Context, lotteryId: Int, level: Int) {
            val intent = Intent(context,PublishDianZanActivity::class.java)
            intent.putExtra("lotteryId",lotteryId)
            intent.putExtra("level",level)
            context.startActivity(intent)
        }
    }
}

/*
 * A chat screen with a support agent. On creation it posts the session to look up the agent's id,
 * then opens a socket.io connection and loads the first page of messages. Pages of ten messages go
 * into one shared list that a reversed RecyclerView draws, and skip holds the next offset: the
 * first-page load resets it and every non-empty page advances it. Socket "message" events and
 * successful sends both reload the first page. The static session must be set through
 * goServiceActivity before the activity starts, because every request reads it.
 */
package com.dorlanix.tm.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.allen.kotlinapp.loadmore.CustomLoadMoreView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.ChatItem
import com.dorlanix.tm.bean.ChatList
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.adapter.ChatAdapter
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.util.LinkedList
import kotlinx.android.synthetic.main.activity_service.*
import org.json.JSONObject

class ServiceActivity : AppCompatActivity(), BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * The adapter's load-more callback waits one second, then asks for the page at the current
     * skip.
     */
    override fun onLoadMoreRequested() {
        Handler().postDelayed({
            findMessageListMore()
        }, 1000)
    }


    companion object {
        /**
         * This is lateinit, so reading it before goServiceActivity has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var session: String
        fun goServiceActivity(context: Context, session: String) {
            this.session = session
            context.startActivity(Intent(context, ServiceActivity::class.java))
        }
    }

    /**
     * The thread in connect writes this field and onDestroy reads it on the main thread, so it is
     * volatile.
     */
    @Volatile
    private var mSocket: Socket? = null
    /**
     * The adapter is built on this same list instance, so the loaders change it in place and then
     * call notifyDataSetChanged.
     */
    private var list = LinkedList<ChatItem>()
    private var adapter = ChatAdapter(list)
    var skip = 0
    /**
     * This stays 0 until getService succeeds, and it is sent as toAdminId and adminId.
     */
    var adminId = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service)
        // initView runs first so the adapter is attached before any response arrives.
        initView()
        getService()
    }

    private fun initView() {
        back.setOnClickListener { finish() }
        editContent.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMsg()
            }
            // Returning true consumes every editor action, but only IME_ACTION_SEND sends.
            true
        }
        voice.setOnClickListener { centerToast("该功能未开放") }
        camera.setOnClickListener { centerToast("该功能未开放") }

        var layoutManager = LinearLayoutManager(this)
        layoutManager.stackFromEnd = false
        // With a reversed layout, item 0 sits at the bottom, so pages appended by
        // findMessageListMore grow the list upward.
        layoutManager.reverseLayout = true
        recyclerView.layoutManager = layoutManager
        adapter.setUpFetchEnable(true)
        recyclerView.adapter = adapter
        adapter.setLoadMoreView(CustomLoadMoreView())
        adapter.setOnLoadMoreListener(this, recyclerView)

    }

    private fun connect() {
        // The socket is built and connected on a new thread, and only then assigned to mSocket.
        Thread {
            var options = IO.Options()
            options.query = "session=" + session + "&"+"service=UserService"
            options.path = "/ws/youlegou2/socket.io"
            options.transports = arrayOf("websocket")
            // The server URL comes from the mall.chat system property, with a fixed fallback.
            mSocket = IO.socket(System.getProperty("mall.chat") ?: "https://chat.example", options)
            mSocket?.on(Socket.EVENT_CONNECT) { args ->
                args.forEach {
                    Log.e("TAG", it.toString())
                }
            }?.on(Socket.EVENT_CONNECT_ERROR) { args ->
                args.forEach {
                    Log.e("TAG", it.toString())
                }
            }?.on(Socket.EVENT_DISCONNECT) { args ->
                args.forEach {
                    Log.e("TAG", it.toString())
                }
            }
            // The listener is registered before connect, so no message can arrive while it is
            // missing.
            mSocket?.on("message", onNewMessage)
            mSocket?.connect()
            // Destroyed before the socket was made, onDestroy found none to close: closed here.
            if (isDestroyed) mSocket?.disconnect()?.off("message", onNewMessage)
        }.start()
    }

    private fun sendMsg() {
        // Empty input only shows a toast, and nothing is posted.
        if (editContent.text == null || editContent.text.isEmpty()) {
            centerToast("请输入内容")
        } else {
            var obj = JSONObject()
            var message = JSONObject()
            message.put("toAdminId", adminId)
            message.put("content", editContent.text.toString())
            obj.put("session", session)
            obj.put("message", message)
            // On success the box is cleared and the first page reloaded. Failures are ignored.
            OkGo.post<String>(Api.sendMessage()).upJson(obj)
                    .execute(object : MyCallback() {
                        override fun onSuccess(response: String) {
                            editContent.setText("")
                            findMessageList()
                        }

                        override fun onFail(_info: String?) {
                        }

                    })
        }
    }


    // A new socket message reloads the first page on the UI thread
    private var onNewMessage = Emitter.Listener() {
        // Socket callbacks run off the main thread, so the reload is posted to the UI thread.
        runOnUiThread { findMessageList() }
    }

    private fun getService() {
        var obj = JSONObject()
        obj.put("session", session)
        OkGo.post<String>(Api.findOneService()).upJson(obj)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String) {
                        var obj = JSONObject(response)
                        // optInt gives 0 when the response has no id.
                        adminId = obj.optInt("id")
                        // The first message load waits for this point because its request carries
                        // adminId.
                        connect()
                        findMessageList()
                    }

                    override fun onFail(_info: String?) {
                    }

                })
    }

    fun findMessageList() {
        // Resetting skip makes a reload start again from offset 0.
        skip = 0
        var obj = JSONObject()
        obj.put("session", session)
        obj.put("skip", skip)
        obj.put("take", 10)
        obj.put("adminId", adminId)
        OkGo.post<String>(Api.findMessageList()).upJson(obj)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String) {
                        var data = Gson().fromJson(response, ChatList::class.java)
                        // An empty page leaves both the shown list and skip unchanged.
                        if (data.list.isNotEmpty()) {
                            list.clear()
                            data.list.forEach {
                                list.add(ChatItem(it))
                            }
                            list.forEach {
                                // Items with fromUser are tagged ME, otherwise items with
                                // fromAdmin are tagged HE. An item with neither keeps its type.
                                if (it.data.fromUser != null) {
                                    it.data.type = ChatItem.ME
                                } else if (it.data.fromAdmin != null) {
                                    it.data.type = ChatItem.HE
                                }
                            }
                            adapter.notifyDataSetChanged()
                            // skip always grows by 10, even for a short page. A first page of 4
                            // items still sets skip to 10.
                            skip += 10
                        }

                    }

                    override fun onFail(_info: String?) {
                    }

                })
    }

    fun findMessageListMore() {
        var obj = JSONObject()
        obj.put("session", session)
        // skip is not reset here, so this requests the page right after the ones already loaded.
        obj.put("skip", skip)
        obj.put("take", 10)
        obj.put("adminId", adminId)
        OkGo.post<String>(Api.findMessageList()).upJson(obj)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String) {
                        var data = Gson().fromJson(response, ChatList::class.java)
                        if (data.list.isNotEmpty()) {
                            data.list.forEach {
                                list.add(ChatItem(it))
                            }
                            // Every item is tagged again, including those from earlier pages.
                            list.forEach {
                                if (it.data.fromUser != null) {
                                    it.data.type = ChatItem.ME
                                } else if (it.data.fromAdmin != null) {
                                    it.data.type = ChatItem.HE
                                }
                            }
                            adapter.notifyDataSetChanged()
                            skip += 10
                            // A non-empty page lets the adapter offer another load-more. An empty
                            // page ends paging through loadMoreEnd.
                            adapter.loadMoreComplete()
                        } else {
                            adapter.loadMoreEnd()
                        }
                    }

                    override fun onFail(_info: String?) {
                        // A failed request marks the load-more as failed in the adapter.
                        adapter.loadMoreFail()
                    }

                })
    }


    /**
     * On each ACTION_DOWN the keyboard is hidden if the focused view is an EditText and the touch
     * falls outside it. The event is always passed on to super.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean { // 获得当前得到焦点的View
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (isShouldHideKeyboard(v, ev)) {
                // v is not null here, because isShouldHideKeyboard returns true only for a
                // non-null EditText.
                hideKeyboard(v!!.windowToken)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun isShouldHideKeyboard(v: View?, event: MotionEvent): Boolean {
        if (v != null && v is EditText) {
            val l = intArrayOf(0, 0)
            v.getLocationInWindow(l)
            val left = l[0]
            val top = l[1]
            val bottom = top + v.height
            val right = left + v.width
            // The bounds are strict. For an EditText at left 20 with width 300, a touch at x 20 or
            // x 320 counts as outside and hides the keyboard.
            return !(event.x > left && event.x < right && event.y > top && event.y < bottom)
        }
        return false
    }

    private fun hideKeyboard(token: IBinder?) {
        if (token != null) {
            val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // HIDE_NOT_ALWAYS asks the input method manager to hide the keyboard unless it was
            // forced open.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // mSocket is still null if connect's thread has not assigned it yet, and connect closes it
        // itself in that case.
        if (mSocket == null) return
        // Connected or still connecting, the socket is closed and the message listener removed.
        mSocket!!.disconnect()
        mSocket!!.off("message", onNewMessage)
    }
}

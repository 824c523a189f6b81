// Stands in for OkGo's com.lzy.okgo.request.PostRequest: a POST (JSON body or none) sent by OkHttp, the outcome posted to the main thread.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostRequest<T> {
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String url;
    private RequestBody body = RequestBody.create(null, new byte[0]);

    public PostRequest(String url) {
        this.url = url;
    }

    public PostRequest<T> upJson(JSONObject json) {
        body = RequestBody.create(JSON, json.toString());
        return this;
    }

    public void execute(Callback<T> callback) {
        OkGo okGo = OkGo.getInstance();
        Request request;
        try {
            request = new Request.Builder().url(url).post(body).build();
        } catch (IllegalArgumentException e) {
            MAIN.post(() -> callback.onError(new Response<T>(null, 0, e)));
            return;
        }
        send(okGo.getOkHttpClient(), request, callback, okGo.getRetryCount());
    }

    private void send(OkHttpClient client, Request request, Callback<T> callback, int retries) {
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Retries after any network failure; OkGo retries only when the call times out
                // with a SocketTimeoutException, up to its retry count.
                if (retries > 0 && !call.isCanceled()) send(client, request, callback, retries - 1);
                else MAIN.post(() -> callback.onError(new Response<T>(null, 0, e)));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response raw) {
                Response<T> response;
                try {
                    response = new Response<>(callback.convertResponse(raw), raw.code(), null);
                } catch (Throwable t) {
                    response = new Response<>(null, raw.code(), t);
                } finally {
                    raw.close();
                }
                Response<T> result = response;
                MAIN.post(() -> {
                    if (result.isSuccessful()) callback.onSuccess(result);
                    else callback.onError(result);
                });
            }
        });
    }
}

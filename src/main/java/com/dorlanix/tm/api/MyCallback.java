package com.dorlanix.tm.api;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

/**
 * The app's OkGo callback: a 2xx answer hands its body to onSuccess, a non-2xx answer (its body as the
 * message) or a network error hands a readable message to onFail. Both are called on the main thread.
 */
public abstract class MyCallback extends StringCallback {

    public abstract void onSuccess(String response);

    public abstract void onFail(String info);

    @Override
    public void onSuccess(Response<String> response) {
        onSuccess(response.body());
    }

    @Override
    public void onError(Response<String> response) {
        String body = response.body();
        if (response.getException() != null) onFail("网络连接失败");
        else if (body != null && !body.isEmpty()) onFail(body);
        else onFail("请求失败（" + response.code() + "）");
    }
}

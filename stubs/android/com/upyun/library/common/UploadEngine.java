// Stands in for the UpYun Android SDK's com.upyun.library.common.UploadEngine: a multipart form upload of
// a file with its signed policy, through OkHttp. The host is a setting: system property mall.upload, else
// mall.base + "/upload", else UpYun's form API. Listeners are called on the main thread.
package com.upyun.library.common;

import android.os.Handler;
import android.os.Looper;

import com.upyun.library.listener.UpCompleteListener;
import com.upyun.library.listener.UpProgressListener;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Buffer;
import okio.ForwardingSink;
import okio.Okio;

public class UploadEngine {
    private static final UploadEngine INSTANCE = new UploadEngine();
    private final OkHttpClient client = new OkHttpClient();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static UploadEngine getInstance() {
        return INSTANCE;
    }

    private static String host(String bucket) {
        String upload = System.getProperty("mall.upload");
        if (upload != null && !upload.isEmpty()) return upload;
        String base = System.getProperty("mall.base");
        if (base != null && !base.isEmpty()) return base + "/upload";
        return "http://v0.api.upyun.com/" + bucket;
    }

    public void formUpload(File file, String policy, String operator, String signature,
                           final UpCompleteListener completeListener, final UpProgressListener progressListener) {
        final RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("policy", policy)
                .addFormDataPart("authorization", "UPYUN " + operator + ":" + signature)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        RequestBody counted = new RequestBody() {
            @Override
            public MediaType contentType() {
                return form.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return form.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        final long now = written;
                        if (progressListener != null) main.post(() -> progressListener.onRequestProgress(now, total));
                    }
                });
                form.writeTo(counting);
                counting.flush();
            }
        };
        Request request = new Request.Builder().url(host(operator)).post(counted).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> completeListener.onComplete(false, String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final boolean ok = response.isSuccessful();
                final String body = response.body() != null ? response.body().string() : "";
                response.close();
                main.post(() -> completeListener.onComplete(ok, body));
            }
        });
    }
}

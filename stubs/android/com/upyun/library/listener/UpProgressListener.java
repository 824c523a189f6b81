// Stands in for the UpYun Android SDK's com.upyun.library.listener.UpProgressListener: upload progress.
package com.upyun.library.listener;

public interface UpProgressListener {
    void onRequestProgress(long bytesWrite, long contentLength);
}

// Stands in for the UpYun Android SDK's com.upyun.library.listener.UpCompleteListener: end of an upload.
package com.upyun.library.listener;

public interface UpCompleteListener {
    void onComplete(boolean isSuccess, String result);
}

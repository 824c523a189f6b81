/*
 * Runs a caller's action only once a session exists. With a session it runs at once; otherwise it
 * parks a callback in the shared Configure.CALLBACK and opens the password login screen, so a
 * later postExec call can resume the action after login.
 */
package com.dorlanix.tm.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorlanix.tm.Configure;
import com.dorlanix.tm.ui.activity.Login4PasswordActivity;

import java.lang.ref.WeakReference;

public class LoginUtil {

    public static void checkLogin(Context context, final LoginForCallBack callBack){
        final WeakReference<Context> weak_context = new WeakReference<>(context);
        // CALLBACK is assigned before the activity starts, so it already exists for any postExec
        // call that follows.
        if(Configure.SESSION.isEmpty()){
            Configure.CALLBACK = new ICallBack() {
                @Override
                public void postExec() {
                    Log.e("postExec","postExec");
                    // While SESSION is still empty, postExec does nothing and leaves CALLBACK set,
                    // so a later call can still fire it.
                    if(!Configure.SESSION.isEmpty()){
                        callBack.callBack();
                        Configure.CALLBACK = null;
                    }
                }
            };
            Context contextTemp= weak_context.get();
            if(contextTemp != null) {
                Intent temp_intent = new Intent(contextTemp, Login4PasswordActivity.class);
                // NEW_TASK is required because the passed context may not be an Activity.
                temp_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contextTemp.startActivity(temp_intent);
            }
        }else{
            callBack.callBack();
        }
    }

    @FunctionalInterface
    public interface LoginForCallBack{
        void callBack();
    }

    public interface ICallBack{
        void postExec();
    }

    public void clear(){
        try{
            finalize();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

}

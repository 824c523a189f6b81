// Stands in for MobSDK's com.mob.MobSDK: the sharing service needs no set-up in this stand-in.
package com.mob;

import android.content.Context;

public class MobSDK {
    public static void init(Context context) {
    }
}

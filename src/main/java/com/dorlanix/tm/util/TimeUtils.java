package com.dorlanix.tm.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

    public String stampToDate(long timestamp){
        String nowTime = "";
        // Takes epoch milliseconds and formats in the default time zone, dropping seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        nowTime = sdf.format(new Date(timestamp));
        return nowTime;
    }
}

/*
 * Formats a millisecond epoch timestamp as year-month-day hour:minute text in the default time
 * zone.
 */
package com.dorlanix.tm.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

    public String stampToDate(long timestamp){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(new Date(timestamp));
    }
}

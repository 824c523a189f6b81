/*
 * Sorts a list of Lottery objects in place by descending score, then logs the resulting order with
 * each entry's bonus and score.
 */
package com.dorlanix.tm.util;

import android.util.Log;

import com.dorlanix.tm.bean.Lottery;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortUtils {

    public static void sortLottery(List list){
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Lottery lottery1=(Lottery) o1;
                Lottery lottery2=(Lottery) o2;

                // Returning 1 when the first score is lower puts higher scores first, so scores 3,
                // 7, 5 become 7, 5, 3; equal scores keep their input order because
                // Collections.sort is stable.
                if (lottery1.getScore() < lottery2.getScore()) {
                    return 1;
                } else if (lottery1.getScore() == lottery2.getScore()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        System.out.println("/////////////排序之后///////////////");
        for (int i = 0; i < list.size(); i++) {
            Lottery lottery = (Lottery) list.get(i);
            Log.e("TAG","No."+(i+1)+"st.bonus="+lottery.getBonus()+"st.score=" + lottery.getScore());
        }
    }
}

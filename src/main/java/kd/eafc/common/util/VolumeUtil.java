package kd.eafc.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 案卷相关工具
 */
public class VolumeUtil {

    /**
     * 日期所在月份的起止：[当月第一天 00:00:00.000, 当月最后一天 23:59:59.999]
     */
    public static Date[] getDateMonthStartAndEnd(Date date) {
        Calendar start = Calendar.getInstance();
        start.setTime(date);
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        end.add(Calendar.MILLISECOND, -1);
        return new Date[]{start.getTime(), end.getTime()};
    }
}

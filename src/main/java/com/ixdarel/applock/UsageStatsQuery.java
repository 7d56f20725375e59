/*
 * Fetches daily-bucket usage stats for the year up to now and logs the range bounds at debug
 * level. ForegroundAppMonitor treats an empty result as a sign that the usage stats lookups will
 * yield nothing.
 */
package com.ixdarel.applock;

import android.annotation.TargetApi;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class UsageStatsQuery {
    public static final String TAG = UsageStatsQuery.class.getSimpleName();

    /**
     * Formats as month-day-year with 24-hour time, used only in the debug logs.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("M-d-yyyy HH:mm:ss");

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<UsageStats> queryUsageStats(Context context) {
        UsageStatsManager usageStatsManager = getUsageStatsManager(context);
        Calendar calendar = Calendar.getInstance();
        long beginTime = 0;
        // The end time is read before the calendar moves back, so the range covers exactly one
        // calendar year ending now.
        long endTime = calendar.getTimeInMillis();
        calendar.add(Calendar.YEAR, -1);
        beginTime = calendar.getTimeInMillis();

        Log.d(TAG, "Range start:" + DATE_FORMAT.format(beginTime));
        Log.d(TAG, "Range end:" + DATE_FORMAT.format(endTime));

        return usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
    }

    private static UsageStatsManager getUsageStatsManager(Context context) {
        return (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    }

}

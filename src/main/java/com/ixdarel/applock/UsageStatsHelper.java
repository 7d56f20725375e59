/*
 * Both lookups ask UsageStatsManager for daily-bucket stats over the last 1,000,000 ms and return
 * the package with the latest last-used time, or null when there is none. They differ only in the
 * version guard: queryRecentPackageApi22 checks for LOLLIPOP_MR1 itself, while queryRecentPackage
 * relies on its caller to run on Lollipop or later.
 */
package com.ixdarel.applock;

import android.annotation.TargetApi;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class UsageStatsHelper {

    /**
     * OS >= Lollipop
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String queryRecentPackage(Context context) {
        String topPackageName = null;
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long endTime = System.currentTimeMillis();
        // 1,000,000 ms is 16 minutes 40 seconds back from now.
        long beginTime = endTime - 1000000L;
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
        if (stats != null) {
            // Keyed by lastTimeUsed, so lastKey is the most recent. For example, entries at 500
            // and 900 return the package used at 900. An equal timestamp keeps only the entry put
            // last.
            SortedMap<Long, UsageStats> runningTasks = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : stats) {
                runningTasks.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!runningTasks.isEmpty()) {
                topPackageName = runningTasks.get(runningTasks.lastKey()).getPackageName();
            }
        }

        return topPackageName;
    }

    /**
     * OS >= LOLLIPOP_MR1
     */
    public static String queryRecentPackageApi22(Context service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) service.getSystemService(Context.USAGE_STATS_SERVICE);
            long endTime = System.currentTimeMillis();
            long beginTime = endTime - 1000000L;
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
            if (stats != null && stats.size() > 0) {
                SortedMap<Long, UsageStats> runningTasks = new TreeMap<>();
                for (UsageStats usageStats : stats) {
                    runningTasks.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (!runningTasks.isEmpty()) {
                    return runningTasks.get(runningTasks.lastKey()).getPackageName();
                }
            }
        }
        // Reached below LOLLIPOP_MR1, on a null or empty result, or when nothing was mapped.
        return null;
    }
}

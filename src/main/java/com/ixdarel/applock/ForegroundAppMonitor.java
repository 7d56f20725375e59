/*
 * Runs a polling thread that finds the foreground package about every half second and passes it to
 * SuperProtection.checkForegroundApp. Each pass holds the SuperProtection monitor and tries
 * sources in order until one yields a name. These are the accessibility service's last package or
 * the top running task, then recent usage stats when the year-long query returns any, and finally
 * the running tasks, the process list or a ten-second usage query. The loop repeats while
 * SuperProtection.monitoring is true and sets checkerActive, clearing it when the loop ends.
 */
package com.ixdarel.applock;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ForegroundAppMonitor extends Thread {
    private final SuperProtection protection;

    ForegroundAppMonitor(SuperProtection protection) {
        this.protection = protection;
    }

    public void run() {
        // An exception anywhere in a pass is swallowed by the outer catch, so the thread keeps
        // polling until monitoring turns false.
        while (SuperProtection.monitoring) {
            try {
                SuperProtection.checkerActive = true;
                // Holding the protection object's lock for the whole lookup keeps other code
                // synchronized on it from running at the same time.
                synchronized (protection) {
                    SuperProtection.checkerActive = true;
                    String packageName = null;
                    // Accessibility service first, then usage stats, then the process list
                    try {
                        // The top running task is tried only when accessibility is enabled and the
                        // service has not yet recorded a package.
                        if (ProtectionManager.isAccessibilityEnabled(protection.serviceContext)) {
                            packageName = ForegroundAccessibilityService.getLastPackage();
                            if (packageName == null) {
                                try {
                                    packageName = protection.activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (TextUtils.isEmpty(packageName)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                                !UsageStatsQuery.queryUsageStats(protection).isEmpty()) {
                            // Returns null below LOLLIPOP_MR1, which falls through to
                            // queryRecentPackage.
                            packageName = UsageStatsHelper.queryRecentPackageApi22(protection);
                            if (TextUtils.isEmpty(packageName)) {
                                packageName = UsageStatsHelper.queryRecentPackage(protection);
                            }
                            if (packageName == null) {
                                try {
                                    packageName = protection.activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        if (TextUtils.isEmpty(packageName)) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                // An exception from getRunningTasks here is not caught locally, so
                                // it ends the pass through the outer catch and no check is made
                                // this time.
                                packageName = protection.activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
                            } else {
                                packageName = detectForegroundPackage();
                            }
                        }
                    }

                    // Only a non-empty name reaches checkForegroundApp.
                    if (!TextUtils.isEmpty(packageName)) {
                        protection.checkForegroundApp(packageName);
                    }
                }
                try {
                    // The sleep is outside the synchronized block, so the lock is released between
                    // passes.
                    Thread.sleep(500L);
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
        }

        // Reached only after monitoring becomes false.
        SuperProtection.checkerActive = false;
    }

    private String detectForegroundPackage() {
        String manufacturer = Build.MANUFACTURER;
        // On Samsung or Lenovo devices (matched case-insensitively) or below Lollipop, the method
        // scans running processes for a foreground-importance process whose processState reads 2.
        // Other devices go straight to the usage stats query.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                manufacturer.equalsIgnoreCase("samsung") || manufacturer.equalsIgnoreCase("LENOVO")) {
            // processState is a hidden field, read by reflection
            Field field;
            try {
                field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            } catch (Exception e) {
                // With no field, processState stays null, no process matches, and the scan falls
                // through to the usage stats query.
                field = null;
            }

            ActivityManager.RunningAppProcessInfo foregroundProcess = null;

            for (ActivityManager.RunningAppProcessInfo process : protection.activityManager.getRunningAppProcesses()) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Integer processState = null;
                    if (field != null) {
                        try {
                            processState = field.getInt(process);
                        } catch (Exception ignored) {
                        }
                    }
                    if (processState != null && processState.intValue() == 2) {
                        foregroundProcess = process;
                        break;
                    }
                }
            }


            if (foregroundProcess != null) {
                // The process name is returned and used as the package name.
                return foregroundProcess.processName;
            }
        }

        String packageName = null;
        try {
            // Any exception leaves the result null.
            packageName = ForegroundAppMonitor.queryTopPackage(protection);
        } catch (Exception ignored) {
        }
        return packageName;
    }


    /**
     * Queries daily-bucket stats for the last 10 seconds and returns the package with the largest
     * lastTimeUsed. For example, times 100, 250 and 180 give lastKey 250 and that entry's package.
     * Equal times overwrite each other in the TreeMap, so the later entry wins. Returns null below
     * Lollipop, on a null result or when no stats come back.
     */
    public static String queryTopPackage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager = getUsageStatsManager(context);
            long endTime = System.currentTimeMillis();
            long beginTime = endTime - 10000L;
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
            if (stats != null) {
                SortedMap<Long, UsageStats> runningTask = new TreeMap<>();
                for (UsageStats usageStats : stats) {
                    runningTask.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (!runningTask.isEmpty()) {
                    return runningTask.get(runningTask.lastKey()).getPackageName();
                }
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private static UsageStatsManager getUsageStatsManager(Context context) {
        return (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    }
}

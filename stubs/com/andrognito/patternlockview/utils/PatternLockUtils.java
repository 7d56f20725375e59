// Stand-in for the PatternLockView library, written for this project.
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public final class PatternLockUtils {

    private PatternLockUtils() {
    }

    /**
     * Ignores the view; the library takes the dot count from it.
     */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            sb.append(dot.getId());
        }
        return sb.toString();
    }
}

/*
 * Runs detach, add and replace transactions, the last two against R.id.fragment_container; each
 * does nothing when the manager or the fragment is null.
 */
package com.d;

import android.app.Fragment;
import android.app.FragmentManager;

import com.ixdarel.applock.R;

/**
 * Detach/add/replace fragment transactions on the fragment container.
 * All methods do nothing when the manager or the fragment is null.
 */
public final class FragmentTransactions {

    public static void detachFragment(FragmentManager fragmentManager, Fragment fragment) {
        if (fragmentManager == null || fragment == null) return;
        // Detach is not put on the back stack, so pressing Back does not reattach the fragment.
        fragmentManager.beginTransaction().detach(fragment).commit();
    }

    public static void addFragment(FragmentManager fragmentManager, Fragment fragment) {
        if (fragmentManager == null || fragment == null) return;
        // Adding leaves any existing fragment in the container and records the transaction, so
        // Back removes the added fragment.
        fragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment) {
        if (fragmentManager == null || fragment == null) return;
        // commitAllowingStateLoss lets the replace run even after the activity has saved its
        // state, where commit() would throw IllegalStateException; the change can then be lost if
        // that state is restored.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }
}

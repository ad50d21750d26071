/*
 * Adds a dialog fragment in a transaction committed with commitAllowingStateLoss, so a call after
 * the host's state is saved does not throw, though the dialog may not survive a restore; both
 * overloads return silently once the FragmentManager is destroyed.
 */
package com.zalrorex.liveboard.util;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class DialogUtils {

    public static void showAllowingStateLoss(FragmentManager fragmentManager, DialogFragment dialogFragment) {
        if (fragmentManager.isDestroyed()) {
            return;
        }
        // The tag defaults to the dialog class's simple name.
        showAllowingStateLoss(fragmentManager, dialogFragment, dialogFragment.getClass().getSimpleName());
    }

    public static void showAllowingStateLoss(FragmentManager fragmentManager, DialogFragment dialogFragment, String tag) {
        if (fragmentManager.isDestroyed()) {
            return;
        }
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        fragTransaction.add(dialogFragment, tag);
        fragTransaction.commitAllowingStateLoss();
    }

}

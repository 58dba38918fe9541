/*
 * Adds the fragment to the container in a new transaction. commit() only schedules it, and it
 * throws once the host's state has been saved.
 */
package com.dordario.eew.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class FragmentInserter {

    public static void addFragment(FragmentManager fragmentManager, Fragment fragment, int containerId) {
        fragmentManager.beginTransaction().add(containerId, fragment).commit();
    }
}

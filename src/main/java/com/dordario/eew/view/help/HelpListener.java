/*
 * Callback through which help screens report loaded FAQ groups and the selected page.
 */
package com.dordario.eew.view.help;

public interface HelpListener {
    void onContentsLoaded(FaqGroups contents);

    void onPageSelected(int page);
}

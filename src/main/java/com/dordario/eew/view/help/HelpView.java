/*
 * Implemented by the help screen; HelpPresenter calls it with what it loaded.
 */
package com.dordario.eew.view.help;

/**
 * What HelpPresenter shows: the loaded FAQ groups, or a message by string resource.
 */
public interface HelpView {
    void showFaq(FaqGroups faqGroups);

    void showMessage(int message);
}

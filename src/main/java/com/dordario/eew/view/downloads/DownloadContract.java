/*
 * Links the downloads screen to its presenter: the view supplies a context and receives the
 * presenter, which turns cards into updated cards and starts their downloads.
 */
package com.dordario.eew.view.downloads;

import android.content.Context;

import com.dordario.eew.view.base.BasePresenter;
import com.dordario.eew.view.base.BaseView;

public interface DownloadContract {

    interface DownloadView extends BaseView<Presenter> {
        Context getAppContext();


    }

    interface Presenter extends BasePresenter {
        DownloadCard handleCard(Context context, DownloadCard card, boolean force);
        void startDownload(Context context, DownloadCard card);
        DownloadCard updateCardStatus(DownloadCard item, boolean force);

    }

}

/*
 * Loads the FAQ or help list for one list type into a FaqGroups and hands it to the attached
 * HelpView. When preferences report that no update is needed, the cached list and message are used
 * and the view is told at once. Otherwise NetworkClient fetches the content, and a non-null
 * response is cached with its version before the view is told. After detach, results and errors no
 * longer reach any view.
 */
package com.dordario.eew.view.help;

import android.content.Context;

import com.dordario.eew.R;
import com.dordario.eew.network.NetworkClient;
import com.dordario.eew.network.ResponseCallback;
import com.dordario.eew.network.response.NewsItem;
import com.dordario.eew.network.response.NewsResponse;
import com.dordario.eew.util.AppPreferences;

import java.util.List;

class HelpPresenter {
    private HelpView view;
    private FaqGroups data;
    private int listType;


    HelpPresenter(HelpView _view, int _listType) {
        view = _view;
        listType = _listType;
        data = new FaqGroups(_listType);
    }

    public void loadData(Context context) {
        final AppPreferences prefs = new AppPreferences(context);

        if (!prefs.isUpdateRequired()) {
            final List<NewsItem> items;

            items = prefs.getContentList(listType);

            // With no cached list, the current list stays, which is empty on first load, so no
            // groups show.
            if (items != null) data.setItems(items);

            data.setTitle(prefs.getFaqMessage());

            notifyView();

        } else {

            NetworkClient.getInstance(context).requestContent(0, listType, new ResponseCallback() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((NewsResponse) response);
                }

                public void handleResponse (final NewsResponse help) {
                    if (help != null) {

                        prefs.saveContentList(listType, help.getItems());
                        data.setItems(help.getItems());
                        data.setTitle(help.getMessage());
                        prefs.setLastVersion(help.getVersion());
                        prefs.saveFaqMessage(help.getMessage());
                        notifyView();
                    } else {
                        // A null response shows an error and leaves the cache as it was.
                        showError(R.string.fail_to_load_help);
                    }
                }
            });


        }

    }

    private void showError(int error) {
        if (view != null)
            view.showMessage(error);
    }

    private void notifyView() {
        if (view != null) view.showFaq(data);
    }

    void detach() {
        view = null;
    }
}

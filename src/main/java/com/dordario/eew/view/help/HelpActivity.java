/*
 * Hosts either the FAQ list or the help web page, chosen by the "type" intent extra, and titles
 * the action bar to match; Back and Up both let the web page step back through its history first.
 */
package com.dordario.eew.view.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.dordario.eew.R;
import com.dordario.eew.view.base.BaseActivity;

public class HelpActivity extends BaseActivity {

    private int pageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout and drawerEnabled are set before super.onCreate so both are in place when
        // BaseActivity's setup runs.
        setContentView(R.layout.activity_help);
        drawerEnabled = false;
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 2, the FAQ page.
        pageType = getIntent().getIntExtra("type",2);
        final int title;

        if (pageType == 2) {
            replaceFragment(new FaqFragment(), "FAQ_Fragment");
            title = R.string.faq_title;

        } else {
            replaceFragment(new HelpFragment(), "help_fragment");
            title = R.string.tutorial_title;
        }
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {
        // On the FAQ page this tag finds nothing, so Back behaves normally.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("help_fragment");

        if (fragment instanceof HelpFragment && ((HelpFragment) fragment).goBack()) {
            return;
        }

        super.onBackPressed();
    }

}

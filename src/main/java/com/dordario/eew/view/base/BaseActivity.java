/*
 * Shared base for the app's screens. It installs the toolbar, loads stored preferences and, unless
 * drawerEnabled is false, builds a navigation drawer whose header shows the stored account or a
 * login button. onCreate reads the update flag and an account snapshot, and setupDrawer builds the
 * header and items. onStart compares that snapshot with the stored account and rebuilds the header
 * after a sign-in or sign-out elsewhere. Drawer taps and menu items mostly open screens through
 * openActivity or openActivityWithExtras, which pair each start with the same transition
 * animations. Several destinations are gated by isAppUpToDate, and the today item's badge follows
 * the due-card count.
 */
package com.dordario.eew.view.base;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dordario.eew.R;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.database.SoundData;
import com.dordario.eew.user.User;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;
import com.dordario.eew.view.about.AboutActivity;
import com.dordario.eew.view.billing.BillingActivity;
import com.dordario.eew.view.books.BooksActivity;
import com.dordario.eew.view.downloads.DownloadsActivity;
import com.dordario.eew.view.help.HelpActivity;
import com.dordario.eew.view.main.MainActivity;
import com.dordario.eew.view.search.SearchActivity;
import com.dordario.eew.view.settings.PreferencesActivity;
import com.dordario.eew.view.todayCards.TodayCardsActivity;
import com.dordario.eew.view.units.UnitsActivity;
import com.dordario.eew.view.user.LoginActivity;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.view.BezelImageView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    private SearchView searchView;
    protected Drawer drawer;
    /**
     * Copied from preferences in onCreate. While true, isAppUpToDate blocks the gated drawer
     * destinations and openPurchase with a toast.
     */
    public Boolean appUpdateRequired = false;
    protected AppPreferences settings;
    /**
     * Read only once, in onCreate. A subclass must set it to false before super.onCreate runs, for
     * example in a field initializer, to get a screen without a drawer; drawer then stays null,
     * and the null checks on drawer skip drawer work.
     */
    public Boolean drawerEnabled = true;
    /**
     * Together with account, a snapshot that onStart compares with preferences. createDrawerHeader
     * sets loggedIn on every rebuild, but sets account only when a user is stored.
     */
    protected boolean loggedIn = false;
    protected User account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar is looked up here, so the layout holding R.id.toolbar has to be set as
        // content before this call.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Screens without a drawer keep this Up arrow. With a drawer it is switched off again
        // below, so the drawer toggle can show its own indicator.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        settings = new AppPreferences(getApplicationContext());
        // Preferences are read before setupDrawer because the drawer header and its click listener
        // rely on settings, account and loggedIn.
        appUpdateRequired = settings.isAppUpdateRequired();
        account = settings.getAccount();
        loggedIn = settings.isSignedIn();
        if (drawerEnabled) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            setupDrawer();
            // Turns on the toggle's drawer indicator in place of the Up arrow.
            if (drawer != null)
                drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (drawerEnabled) {
            User user = settings.getAccount();
            // Rebuilds the header when the sign-in state has flipped since the last header build,
            // for example after returning from LoginActivity. Example: loggedIn false and a user
            // now stored gives a refresh.
            if ((loggedIn && user == null) || (!loggedIn && user != null))
                refreshDrawerHeader();
            else if (account != null && !account.equals(user))
                refreshDrawerHeader();
        }
    }

    /**
     * Rebuilds the existing header view in place through createDrawerHeader and hands it to
     * drawer.setHeader. It does nothing before the drawer exists.
     */
    private void refreshDrawerHeader() {
        if (drawer != null) {
            View view = createDrawerHeader(drawer.getHeader());
            drawer.setHeader(view);
        }
    }

    /**
     * Fills a drawer header for the stored account, reusing header when given and otherwise
     * inflating R.layout.drawer_header. Signed in, it shows name, e-mail and avatar and hides the
     * login button. Signed out, it shows only a login button wired to LoginActivity. It also
     * updates loggedIn and account, which onStart later compares.
     */
    private View createDrawerHeader(View header) {
        View view;
        if (header == null)
            view = LayoutInflater.from(this).inflate(R.layout.drawer_header, null, false);
        else
            view = header;
        BezelImageView currentImage = view.findViewById(R.id.material_drawer_account_header_current);
        View accountSection = view.findViewById(R.id.material_drawer_account_header_text_section);
        TextView login = view.findViewById(R.id.login_button);

        // Reread from preferences rather than taken from the account field, so the header reflects
        // the latest stored state.
        User user = settings.getAccount();
        // The compact header's build hides its whole row when it holds no profiles.
        view.findViewById(R.id.material_drawer_account_header).setVisibility(View.VISIBLE);
        accountSection.setVisibility(user != null ? View.VISIBLE : View.GONE);
        currentImage.setVisibility(user != null ? View.VISIBLE : View.GONE);
        login.setVisibility(user == null ? View.VISIBLE : View.GONE);

        if (user != null) {
            // With a photo address, the avatar loads asynchronously through AvatarImageCallback,
            // which falls back to a text drawable built from the name. Without an address, that
            // text drawable is set at once.
            TextView name = view.findViewById(R.id.material_drawer_account_header_name);
            TextView email = view.findViewById(R.id.material_drawer_account_header_email);
            name.setText(user.getName());
            email.setText(user.getEmail());
            // loading the inner drawable
            if (!user.getPhoto().isEmpty())
                AppUtils.loadImage(user.getPhoto(), new AvatarImageCallback(currentImage, user.getName()));
            else
                currentImage.setImageDrawable(AppUtils.createTextDrawable(user.getName(), -1.0F));
            // Recorded so onStart can tell when a later stored account differs.
            loggedIn = true;
            account = user;
        } else {
            // Set on every signed-out rebuild; setOnClickListener replaces any earlier listener
            // rather than adding another.
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openActivity(LoginActivity.class);
                    if (drawer != null)
                        drawer.closeDrawer();
                }
            });
            // Account icon drawn in white at the header text size, shown beside the login label.
            Drawable userDrawable = new com.mikepenz.iconics.IconicsDrawable(this, GoogleMaterial.Icon.gmd_account_circle).color(Color.WHITE)
                    .sizeRes(R.dimen.drawer_header_text_size);
            // setCompoundDrawablesRelative exists from API 17 and puts the icon at the start edge,
            // which is the right side in right-to-left layouts. Older versions fall back to the
            // left side.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                login.setCompoundDrawablesRelative(userDrawable, null, null, null);
            else
                login.setCompoundDrawables(userDrawable, null, null, null);
            loggedIn = false;
        }
        return view;
    }

    /**
     * Starts cls with no extras and applies the forward transition. overridePendingTransition has
     * to follow startActivity directly to affect that transition.
     */
    protected void openActivity(Class<?> cls) {
        Intent intent = new Intent(getSelf(), cls);
        startActivity(intent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    /**
     * Builds the header view first so AccountHeaderBuilder can wrap it. It then builds the drawer
     * with its items, click listener and preselected item. Finally it refreshes the today badge,
     * which only works now that drawer is assigned.
     */
    private void setupDrawer() {
        View header = createDrawerHeader(null);
        // Compact account header around the inflated view. Tapping its selection area opens
        // LoginActivity and closes the drawer; returning true marks the click as handled.
        com.mikepenz.materialdrawer.AccountHeader headerResult = new com.mikepenz.materialdrawer.AccountHeaderBuilder().withActivity(this)
                .withCompactStyle(true).withOnAccountHeaderSelectionViewClickListener(new com.mikepenz.materialdrawer.AccountHeader.OnAccountHeaderSelectionViewClickListener() {
                    @Override
                    public boolean onClick(View view, IProfile profile) {
                        openActivity(LoginActivity.class);
                        if (drawer != null)
                            drawer.closeDrawer();
                        return true;
                    }
                }).withAccountHeader(header).build();
        // Building the header hides its profile views, as the drawer holds no profiles, so the
        // stored account is shown on it again.
        createDrawerHeader(header);

        // One title typeface is shared by every item.
        Typeface mTypeface = FontUtils.getTypefaceByResId(R.string.font_title, getApplicationContext());
        // Items appear in the order added: six primary items, a divider, then five secondary ones.
        // Identifiers reuse R.id values, so the click listener can switch on them and
        // countTodayCards can address the today badge.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withAccountHeader(headerResult)
                .withSliderBackgroundColor(ContextCompat.getColor(this, R.color.setting_black))
                .addDrawerItems(
                        new PrimaryDrawerItem()
                                .withIdentifier(R.id.drawer_account)
                                .withName(R.string.drawer_account)
                                .withIcon(GoogleMaterial.Icon.gmd_person)
                                .withTypeface(mTypeface)
                                .withSelectedBackgroundAnimated(false),
                        new PrimaryDrawerItem()
                                .withIdentifier(R.id.drawer_home)
                                .withName(R.string.drawer_home)
                                .withIcon(GoogleMaterial.Icon.gmd_home)
                                .withTypeface(mTypeface)
                                .withSelectedBackgroundAnimated(false),
                        new PrimaryDrawerItem()
                                .withIdentifier(R.id.drawer_books)
                                .withName(R.string.drawer_books)
                                .withIcon(GoogleMaterial.Icon.gmd_book)
                                .withTypeface(mTypeface)
                                .withSelectedBackgroundAnimated(false),
                        new PrimaryDrawerItem()
                                .withIdentifier(R.id.drawer_today)
                                .withName(R.string.drawer_today)
                                .withIcon(GoogleMaterial.Icon.gmd_local_library)
                                .withTypeface(mTypeface)
                                .withSelectedBackgroundAnimated(false),
                        new PrimaryDrawerItem()
                                .withIdentifier(R.id.drawer_downloads)
                                .withName(R.string.drawer_downloads)
                                .withIcon(GoogleMaterial.Icon.gmd_file_download)
                                .withTypeface(mTypeface)
                                .withSelectedBackgroundAnimated(false),
                        new PrimaryDrawerItem()
                                .withIdentifier(R.id.drawer_purchase)
                                .withName(R.string.drawer_purchase)
                                .withIcon(GoogleMaterial.Icon.gmd_shopping_cart)
                                .withTypeface(mTypeface)
                                .withSelectedBackgroundAnimated(false),
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem()
                                .withIdentifier(R.id.drawer_settings)
                                .withName(R.string.drawer_settings)
                                .withIcon(GoogleMaterial.Icon.gmd_settings)
                                .withTypeface(mTypeface)
                                .withSelectedBackgroundAnimated(false),
                        new SecondaryDrawerItem()
                                .withIdentifier(R.id.drawer_help)
                                .withName(R.string.drawer_help)
                                .withIcon(GoogleMaterial.Icon.gmd_help)
                                .withTypeface(mTypeface)
                                .withSelectedBackgroundAnimated(false),
                        new SecondaryDrawerItem()
                                .withIdentifier(R.id.drawer_faq)
                                .withName(R.string.drawer_faq)
                                .withIcon(GoogleMaterial.Icon.gmd_live_help)
                                .withTypeface(mTypeface)
                                .withSelectedBackgroundAnimated(false),
                        new SecondaryDrawerItem()
                                .withIdentifier(R.id.drawer_support)
                                .withName(R.string.drawer_support)
                                .withIcon(GoogleMaterial.Icon.gmd_headset_mic)
                                .withTypeface(mTypeface)
                                .withSelectedBackgroundAnimated(false),
                        new SecondaryDrawerItem()
                                .withIdentifier(R.id.drawer_about)
                                .withName(R.string.drawer_about)
                                .withIcon(GoogleMaterial.Icon.gmd_info)
                                .withTypeface(mTypeface)
                                .withSelectedBackgroundAnimated(false)
                ).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem) {
                        // Tapping the item of the current screen opens nothing and only calls
                        // drawer.closeDrawer(). The base default 0 matches no item.
                        long defaultDrawerId = getDefaultDrawerId();
                        if (drawerItem.getIdentifier() == defaultDrawerId) {
                            drawer.closeDrawer();
                            return true;
                        }
                        // Drawer identifiers are longs and are cast back to the int R.id values
                        // here. An identifier not listed falls through and only closes the drawer.
                        switch ((int) drawerItem.getIdentifier()) {
                            case R.id.drawer_home:
                                openActivity(MainActivity.class);
                                break;
                            case R.id.drawer_account:
                                openActivity(LoginActivity.class);
                                break;
                            case R.id.drawer_books:
                                // A nonzero stored start book skips the book list and opens its
                                // units directly, passing the number as "book_num". With 0, the
                                // book list opens instead.
                                if (isAppUpToDate()) {
                                    int book = settings.getStartBook();
                                    if (book != 0) {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("book_num", book);
                                        openActivityWithExtras(UnitsActivity.class, bundle);
                                    } else
                                        openActivity(BooksActivity.class);
                                }
                                break;
                            case R.id.drawer_downloads:
                                if (isAppUpToDate())
                                    openActivity(DownloadsActivity.class);
                                break;
                            case R.id.drawer_purchase:
                                openPurchase();
                                break;
                            case R.id.drawer_today:
                                if (isAppUpToDate()) {
                                    // countTodayCards both returns the due count and refreshes the
                                    // badge. Zero due cards gives a toast; otherwise the screen
                                    // opens only when isTodayCardsReady passes, and a second toast
                                    // covers the other case.
                                    if (countTodayCards() == 0)
                                        showToast(R.string.no_card_today);
                                    else if (isTodayCardsReady())
                                        openActivity(TodayCardsActivity.class);
                                    else
                                        showToast(R.string.no_db_for_today);
                                }
                                break;
                            case R.id.drawer_faq:
                                openFaq();
                                break;
                            case R.id.drawer_about:
                                openActivity(AboutActivity.class);
                                break;
                            case R.id.drawer_help:
                                AppUtils.openHelpScreen(getSelf());
                                break;
                            case R.id.drawer_settings:
                                openActivity(PreferencesActivity.class);
                                break;
                            case R.id.drawer_support:
                                AboutActivity.sendSupportEmail(getSelf());
                                break;
                        }
                        // Every case reaches this line, including gated ones that only showed a
                        // toast.
                        drawer.closeDrawer();
                        return true;
                    }
                }).withSelectedItem(getDefaultDrawerId()).build();
        countTodayCards();
    }

    /**
     * Gate for features that need the current app version. With appUpdateRequired set, it shows a
     * short toast and returns false, so the caller opens nothing.
     */
    private boolean isAppUpToDate() {
        if (appUpdateRequired) {
            Toast.makeText(this, R.string.update_app_to_run, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Billing needs a stored account. Without one, this shows an error toast and sends the user to
     * LoginActivity instead. Nothing happens at all when an update is required.
     */
    protected void openPurchase() {
        if (isAppUpToDate()) {
            if (settings.getAccount() != null)
                openActivity(BillingActivity.class);
            else {
                es.dmoral.toasty.Toasty.error(getSelf(), getString(R.string.login_first),
                        Toast.LENGTH_LONG).show();
                openActivity(LoginActivity.class);
            }
        }
    }

    /**
     * Opens HelpActivity with the extra "type" set to 2. Both the drawer item and the menu item
     * come here.
     */
    protected void openFaq() {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        openActivityWithExtras(HelpActivity.class, bundle);
    }

    /**
     * Counts due cards by querying the book database and reading the cursor's row count, then
     * closes the cursor. When the drawer exists, it writes the count into the today item's badge;
     * for example, 7 due rows give the badge "7". Before the drawer is built, it only returns the
     * count.
     */
    private int countTodayCards() {
        BookDatabase db = BookDatabase.getInstance(getApplicationContext());
        Cursor counter = db.queryDueCards(this);
        int count = counter.getCount();
        counter.close();
        if (drawer != null)
            drawer.updateBadge(R.id.drawer_today, new StringHolder(String.format(Locale.getDefault(), "%s", count)));
        return count;
    }

    /**
     * Starts true and checks indexes 1 through 5. Whenever countUnlearnedPerBook has a nonzero
     * count at i, gab[i + 1] must equal "1", or the result turns false. Example: counts[2] = 4
     * with gab[3] = "0" gives false; all counts zero gives true. counts needs at least 6 entries
     * and gab at least 7.
     */
    private boolean isTodayCardsReady() {
        boolean state = true;
        BookDatabase db = BookDatabase.getInstance(getApplicationContext());
        int[] counts = db.countUnlearnedPerBook();
        SoundData soundData = SoundData.getInstance(getApplicationContext());
        String[] gab = soundData.gab();
        for (int i = 1; i < 6; i++) {
            if (counts[i] != 0)
                state &= gab[i + 1].equals("1");
        }
        return state;
    }

    protected void showToast(int msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Swaps whatever sits in R.id.fragment_container for fragment under tag. commit() only
     * schedules the change, so getCurrentFragment may still return the old fragment right
     * afterwards. Committing after the activity state has been saved throws IllegalStateException.
     */
    protected void replaceFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        transaction.commit();
    }

    protected Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Works on a menu that has already been inflated. If it holds a search item, its action view
     * gets the highlight color, the cursor field change and this activity's searchable
     * configuration. Returns true so the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        try {
            if (searchItem != null)
                searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                EditText editText = searchView.findViewById(R.id.search_src_text);
                editText.setHighlightColor(getResources().getColor(R.color.textHighlight));
                // Reflection on a private TextView field. Any failure is logged, and the
                // searchable setup below still runs.
                try {
                    Field mCursorDrawableRes = TextView.class
                            .getDeclaredField("mCursorDrawableRes");
                    mCursorDrawableRes.setAccessible(true);
                    mCursorDrawableRes.set(editText, 0); //This sets the cursor resource ID to 0
                } catch (Exception e) {
                    app.logging.AppLogger.logException(e);
                }
                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                if (searchManager != null) {
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                }
            }
        } catch (Resources.NotFoundException e) {
            app.logging.AppLogger.logException(e);
        } catch (Exception e) {
            app.logging.AppLogger.logException(e);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Returns to the parent declared for this activity in the manifest, then plays the
                // reverse transition.
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.open_main, R.anim.close_next);
                break;
            case R.id.menu_faq:
                openFaq();
                break;
            case R.id.menu_about_us:
                openActivity(AboutActivity.class);
                break;
            case R.id.menu_setting:
                openActivity(PreferencesActivity.class);
                break;
            case R.id.menu_search:
                // Expands the search view so its text field is open for typing.
                searchView.setIconified(false);
                break;
            case R.id.menu_rate:
                try {
                    // Tries ACTION_EDIT with the market link first. If startActivity throws, for
                    // example when nothing handles that intent, it opens the plain ACTION_VIEW
                    // address instead.
                    startActivity(new Intent(Intent.ACTION_EDIT,
                            Uri.parse(getString(R.string.market_link))));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.app_market_address))));
                }
                break;
            case R.id.menu_help:
                AppUtils.openHelpScreen(getSelf());
                break;
            default:
                // Unknown ids go to the superclass, and its result is returned. Every id handled
                // above returns true.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Same as openActivity, but copies extras into the intent first.
     */
    protected void openActivityWithExtras(Class<?> cls, Bundle extras) {
        Intent intent = new Intent(getSelf(), cls);
        intent.putExtras(extras);
        startActivity(intent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    @Override
    public void onBackPressed() {
        // When drawer.isDrawerOpen() is true, back calls drawer.closeDrawer() and stays on this screen. The reverse
        // animation is applied only when actually leaving.
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.open_main, R.anim.close_next);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Search opens SearchActivity with "view" set to true instead of the system search dialog.
        // Returning false reports that no system search was started.
        Intent intent = new Intent(BaseActivity.this, SearchActivity.class);
        intent.putExtra("view", true);
        startActivity(intent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
        return false;
    }

    protected void exitToMain() {
        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity in the task, finishing the
        // screens above it, and delivers the "Exit" extra to it. This screen then finishes with
        // the fade transition.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Exit", true);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.close_app);
        finish();
    }

    public void killProcess() {
        // Ends the app's own process at once; no further lifecycle callbacks run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Simple bitmap callback for internal avatar retrievals
     */
    private static class AvatarImageCallback implements ResultCallback<Bitmap> {
        /**
         * A weak reference, so a slow image load does not keep the header view alive after the
         * activity is gone. onResult then does nothing.
         */
        private WeakReference<BezelImageView> imageRef;
        private String accountName;

        AvatarImageCallback(BezelImageView imageView, String name) {
            imageRef = new WeakReference<>(imageView);
            this.accountName = name;
        }

        @Override
        public void onResult(Bitmap img) {
            // A null bitmap means the load produced no image, so the name-based text drawable is
            // shown instead.
            if (imageRef != null && imageRef.get() != null) {
                if (img != null)
                    imageRef.get().setImageBitmap(img);
                else
                    imageRef.get().setImageDrawable(
                            AppUtils.createTextDrawable(accountName, -1.0F));
            }
        }
    }

    /**
     * Inside anonymous listeners, plain this refers to the listener. They call getSelf() wherever
     * the activity is needed as a Context.
     */
    public BaseActivity getSelf() {
        return this;
    }

    /**
     * Subclasses return the drawer identifier of their own screen. setupDrawer preselects that
     * item, and the click listener only closes the drawer when it is tapped.
     */
    public int getDefaultDrawerId() {
        return 0;
    }
}

/*
 * Shows the six books in a horizontal pager and keeps a progress wheel in step with the selected
 * book. The has_shelf resource chooses the pager: a shelf ViewPager with a custom page
 * transformer, or a fragment-based MultiViewPager. Choosing a book opens UnitsActivity when
 * DatabaseSetup.isUnitValid accepts it, and otherwise shows a trial or purchase dialog. Answers
 * from those dialogs, and from the forced-update prompt, come back through the dialog listener
 * callbacks keyed by request code. onResume slides the pager to the second book once, on the first
 * visit.
 */
package com.dordario.eew.view.books;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordario.eew.R;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.database.DatabaseHelper;
import com.dordario.eew.database.DatabaseSetup;
import com.dordario.eew.libraries.crouton.Crouton;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;
import com.dordario.eew.view.about.AboutActivity;
import com.dordario.eew.view.base.BaseActivity;
import com.dordario.eew.view.search.SearchActivity;
import com.dordario.eew.view.units.UnitsActivity;
import com.dordario.eew.view.widgets.MultiViewPager;
import com.dordario.eew.view.widgets.PagerContainer;
import com.dordario.eew.view.widgets.ProgressWheel;

import es.dmoral.toasty.Toasty;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.ArrayList;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * This activity shows the list of books with animation.
 */
public class BooksActivity extends BaseActivity implements BooksFragment.BookInterface,
        ISimpleDialogCancelListener, ISimpleDialogListener {

    /**
     * Cover drawables indexed by page position, so position 0 is book 1. Both adapters read this
     * list, so it must hold six entries to match their counts of 6.
     */
    private ArrayList<Integer> bookCovers;
    private MultiViewPager booksPager;
    private ViewPager viewPager;
    private BookDatabase bookDatabase;
    /**
     * Pixel offset from the shelf pager's most recent onPageScrolled call. The page transformer
     * reads it to shift the side pages as the user drags.
     */
    private float scrollOffset = 0;
    /**
     * The colour set of the most recently selected page, taken from colorSets in onPageSelected.
     */
    private int[] selectedColors;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the views found below already exist when the
        // base class runs.
        setContentView(R.layout.books);

        super.onCreate(savedInstanceState);

        boolean hasShelf = getResources().getBoolean(R.bool.has_shelf);

        // SQLCipher's native libraries must be loaded before any database is opened, so this runs
        // before BookDatabase.getInstance.
        SQLiteDatabase.loadLibs(getApplicationContext());
        bookDatabase = BookDatabase.getInstance(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());

        bookCovers = new ArrayList<>();
        bookCovers.clear();

        // The same has_shelf flag later decides which pager is built: full-size covers go with the
        // shelf ViewPager and small covers with MultiViewPager.
        if (hasShelf) {
            bookCovers.add(R.drawable.book_vol_1);
            bookCovers.add(R.drawable.book_vol_2);
            bookCovers.add(R.drawable.book_vol_3);
            bookCovers.add(R.drawable.book_vol_4);
            bookCovers.add(R.drawable.book_vol_5);
            bookCovers.add(R.drawable.book_vol_6);
        } else {
            bookCovers.add(R.drawable.small_book_vol_1);
            bookCovers.add(R.drawable.small_book_vol_2);
            bookCovers.add(R.drawable.small_book_vol_3);
            bookCovers.add(R.drawable.small_book_vol_4);
            bookCovers.add(R.drawable.small_book_vol_5);
            bookCovers.add(R.drawable.small_book_vol_6);
        }

        // The wheel is final because both pager listeners update its progress and shader long
        // after onCreate returns.
        final ProgressWheel progressWheel = (ProgressWheel) findViewById(R.id.book_progress);

        Typeface typeface = FontUtils.getTypeface("Fonts4000/gabriola.otf", BooksActivity.this);

        Button buyAllButton = (Button) findViewById(R.id.buy_all_button);
        FontUtils.applyTypefaceRes(buyAllButton, R.string.font_title, BooksActivity.this);

        // When unit 0 passes isUnitValid, the buy-all button is hidden. onBookSelected uses the
        // same check to choose between the purchase dialogs and the restore path.
        if (DatabaseSetup.isUnitValid(getApplicationContext(), 0)) {
            buyAllButton.setVisibility(View.GONE);
        }

        final TextView bookText = (TextView) findViewById(R.id.book_Text2);

        progressWheel.setTypeface(typeface);

        // The update dialog cannot be cancelled or dismissed by an outside touch. Request code 18
        // routes the positive, negative and neutral answers, and onCancelled, to
        // finishUpdatePrompt.
        if (appPreferences.isAppUpdateRequired()) {
            SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(this,
                    getSupportFragmentManager())
                    .setTitle(R.string.new_update)
                    .setMessage(getResources().getString(R.string.update_app))
                    .setCancelable(false)
                    .setCancelableOnTouchOutside(false)
                    .setPositiveButtonText(R.string.pr_update).setNegativeButtonText(R.string.pr_close)
                    .setExtras(new Bundle())
                    .setRequestCode(18)
                    .setFontPath("Fonts4000/koodak.otf")
                    .setTag("new_update");
            builder.show();
        }

        // One color set per book for the progress bar, plus the gradient stop positions.
        final float centerX = progressWheel.getLayoutWidth() / 2.0f;
        // The wheel's centre is the origin for both the sweep gradients of the bar and the radial
        // gradient of the rim.
        final float centerY = progressWheel.getLayoutHeight() / 2.0f;
        final ArrayList<int[]> colorSets = new ArrayList<>(6);
        // The stops pair with the four colours of each set: the first colour blends into the
        // second from 0 to 0.75 of the sweep, then the third starts at 0.75 and blends into the
        // fourth at 1.
        final float[] stopsExp = new float[] {0f, 0.75f, 0.75f, 1f};
        final int[] colors1 = new int[] {0xFF4CB34D, 0xFFD0DB2E, 0xFF449C45, 0xFF4CB34D};
        final int[] colors2 = new int[] {0xFFDD4114, 0xFFFCA821, 0xFFCC3D14, 0xFFDD4114};
        final int[] colors3 = new int[] {0xFF3F5AC8, 0xFF65A9E3, 0xFF354DAF, 0xFF3F5AC8};
        final int[] colors4 = new int[] {0xFFAD0133, 0xFFDD3B7E, 0xFF8D012A, 0xFFAD0133};
        final int[] colors5 = new int[] {0xFF008692, 0xFF44D297, 0xFF016E78, 0xFF008692};
        final int[] colors6 = new int[] {0xFF355BC8, 0xFF3498DB, 0xFF1541BE, 0xFF355BC8};
        // Sets are added in book order, so colorSets.get(position) gives the set for book position
        // + 1. The pager listeners rely on there being exactly six.
        colorSets.add(colors1);
        colorSets.add(colors2);
        colorSets.add(colors3);
        colorSets.add(colors4);
        colorSets.add(colors5);
        colorSets.add(colors6);
        // Radius 80 is measured in pixels from the wheel's centre, and CLAMP repeats the edge
        // colour beyond that radius.
        Shader rimShader = new RadialGradient(centerX, centerY, 80, 0xFF2F2E2E, 0xFF0D0D0D,
                Shader.TileMode.CLAMP);
        progressWheel.setRimShader(rimShader);

        if (hasShelf) {
            PagerContainer pagerContainer = (PagerContainer) findViewById(R.id.pager_container);

            viewPager = pagerContainer.getViewPager();
            BookPagerAdapter bookAdapter = new BookPagerAdapter();
            viewPager.setAdapter(bookAdapter);

            // Children are not clipped, so neighbour pages that the transformer scales and
            // translates can still draw outside their own bounds.
            viewPager.setClipChildren(false);
            // With six pages, a limit of 5 keeps every page attached, so the transformer always
            // has neighbours to place.
            viewPager.setOffscreenPageLimit(5);
            // A negative margin makes adjacent pages overlap by 10 pixels.
            viewPager.setPageMargin(-10);
            viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);

            // ViewPager does not fire onPageSelected for the initial page, so book 1's progress
            // and colours are set here. currentItem is 0 straight after setAdapter.
            if (viewPager.getCurrentItem() == 0) {
                // Progress is the count of status-1 stats multiplied by 6 and then divided by 10
                // in integer arithmetic, so the fraction is kept until the last step. For example,
                // 25 rows give 150 / 10 = 15.
                progressWheel.setProgress((bookDatabase.countStatsWithStatus(1) * 6) / 10);
                SweepGradient gradientOfBarFirst = new SweepGradient(centerX, centerY, colors1,
                        stopsExp);
                progressWheel.setBarShader(gradientOfBarFirst);
            }
            // The listener keeps scrollOffset current for the transformer and refreshes the wheel
            // for each newly selected page.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                    // Stores the scroll in pixels of the page at position; it is 0 when the pager
                    // is at rest.
                    scrollOffset = positionOffsetPixels;
                }

                @Override
                public void onPageSelected(int position) {
                    // Book numbers are 1-based, so page 2 queries status 3. The result gets the
                    // same ×6/10 scaling as the first page.
                    int progress = (bookDatabase.countStatsWithStatus(position + 1) * 6) / 10;
                    progressWheel.setProgress(progress);
                    selectedColors = colorSets.get(position);
                    SweepGradient gradientOfBar = new SweepGradient(centerX, centerY,
                            selectedColors, stopsExp);
                    progressWheel.setBarShader(gradientOfBar);
                }
            });

            // Passing true draws pages from last to first instead of first to last.
            viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
                @SuppressLint("NewApi")
                @Override
                public void transformPage(View page, float position) {

                    final int pageWidth = page.getWidth();
                    final int pageHeight = page.getHeight();

                    float min = 0.5f;
                    // By default a page shrinks linearly with its distance from the centre:
                    // position 0 keeps scale 1 and position ±0.5 gives 0.75. The branches below
                    // override this for side pages.
                    page.setScaleX(1 - Math.abs(position / 2));
                    page.setScaleY(1 - Math.abs(position / 2));

                    // Scaling pivots on the horizontal centre, 20 pixels above the bottom, so
                    // shrunken covers keep their bottoms near the same baseline.
                    page.setPivotY(pageHeight - 20);
                    page.setPivotX(pageWidth / 2);

                    float brightness = 0.3f;
                    // Pages between 1 and 1.7 widths to the left follow scrollOffset. Their alpha
                    // is 1.5 × (2 − |position| − 0.3), capped at 0.9, and their scale is (2 −
                    // |position|) / 2, capped at 0.5. At position −1.5 this gives alpha 0.3 and
                    // scale 0.25; at −1 it gives 0.9 and 0.5.
                    if (position > -1.7 && position <= -1) {
                        page.setTranslationX(scrollOffset);
                        page.setAlpha(Math.min(0.9f, (1.5f * (2 - Math.abs(position) - brightness))));
                        page.setScaleX(Math.min(min, ((2.0f - Math.abs(position)) / 2)));
                        page.setScaleY(Math.min(min, ((2.0f - Math.abs(position)) / 2)));

                    } else if (position > -1 && position <= 1) {
                        // Pages within one width of the centre sit in place. Alpha stays at 0.9
                        // while |position| is 0.65 or more and rises linearly to 1.0 at 0; for
                        // example, position 0.8 gives 0.9 and position 0 gives 1.0.
                        page.setTranslationX(0);
                        page.setAlpha(0.9f + ((Math.max(0.35f, 1 - Math.abs(position)) - 0.35f)
                                / 0.65f) * (1f - 0.9f));
                    } else if (position > 1 && position < 1.7) {
                        // Right-side pages between 1 and 1.7 widths out are pulled back by one
                        // page width plus the margin, then moved by scrollOffset. They use the
                        // same alpha and scale rule as the left side.
                        page.setTranslationX(-page.getWidth() - viewPager.getPageMargin() + scrollOffset);
                        page.setAlpha(Math.min(0.9f, (1.5f * (2 - Math.abs(position) - brightness))));
                        page.setScaleX(Math.min(min, ((2.0f - Math.abs(position)) / 2)));
                        page.setScaleY(Math.min(min, ((2.0f - Math.abs(position)) / 2)));
                    } else {
                        // Pages at 1.7 widths or more, on either side, are made fully transparent.
                        page.setAlpha(0);
                    }
                }
            });
        } else {
            // Without a shelf, each book is a BooksFragment built by BookFragmentAdapter, and its
            // clicks return through BookInterface to onBookSelected.
            booksPager = (MultiViewPager) findViewById(R.id.books_pager);

            BookFragmentAdapter adapter = new BookFragmentAdapter(getSupportFragmentManager());
            booksPager.setAdapter(adapter);

            if (booksPager.getCurrentItem() == 0) {
                progressWheel.setProgress((bookDatabase.countStatsWithStatus(1) * 6) / 10);
                SweepGradient gradientOfBarFirst = new SweepGradient(centerX, centerY, colors1,
                        stopsExp);
                progressWheel.setBarShader(gradientOfBarFirst);
            }

            // In landscape the pager gets a 50-pixel page margin and a caption naming the current
            // book as a 1-based number.
            if (AppUtils.isLandscape(BooksActivity.this)) {
                booksPager.setPageMargin(50);
                bookText.setText(String.format(Locale.ENGLISH, "of book %d",
                        booksPager.getCurrentItem() + 1));
            }

            booksPager.setOverScrollMode(View.OVER_SCROLL_NEVER);

            // Applies the same progress and colour update as the shelf listener. In landscape it
            // also rewrites the caption for the new page.
            booksPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    int progress = (bookDatabase.countStatsWithStatus(position + 1) * 6) / 10;
                    progressWheel.setProgress(progress);
                    selectedColors = colorSets.get(position);
                    SweepGradient gradientOfBar = new SweepGradient(centerX, centerY,
                            selectedColors, stopsExp);
                    progressWheel.setBarShader(gradientOfBar);

                    if (AppUtils.isLandscape(BooksActivity.this)) {
                        bookText.setText(String.format(Locale.ENGLISH, "of book %d", position + 1));
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates this screen's menu before the base class adds its own handling.
        getMenuInflater().inflate(R.menu.books, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSearchRequested() {
        // Opens SearchActivity with the view extra set, and returns false to report that no system
        // search was started.
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("view", true);
        startActivity(intent);
        // Sets the enter and exit animations for the switch to SearchActivity.
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Remove any toast available.
        Crouton.clearCroutonsForActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation follows the sensor every time the activity resumes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        try {
            final Handler handler = new Handler();
            // The flag defaults to true and is set to false right after the slide is scheduled, so
            // the 700 ms move to the second book happens only on the first resume.
            if (preferences.getBoolean("n3WeY9L4S3", true)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only one pager is built, depending on has_shelf, so whichever field is
                        // non-null receives the move.
                        if (viewPager != null) {
                            viewPager.setCurrentItem(1, true);
                        } else if (booksPager != null) {
                            booksPager.setCurrentItem(1, true);
                        }
                    }
                }, 700);
                // apply writes the flag asynchronously, so the slide is not repeated even if the
                // delayed Runnable has not run yet.
                preferences.edit().putBoolean("n3WeY9L4S3", false).apply();
            }
        } catch (Exception e) {
            app.logging.AppLogger.log(e);
        }
    }

    /**
     * On selecting a book from the list
     *
     * @param book A book whose id is given to be opened.
     */
    @Override
    public void onBookSelected(int book) {
        try {
            // A book that passes isUnitValid opens in UnitsActivity, but only when its Book<n>
            // table has enough rows; otherwise the tap does nothing.
            if (DatabaseSetup.isUnitValid(BooksActivity.this, book)) {
                if (DatabaseHelper.hasEnoughRows(BooksActivity.this, "Book" + book)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("book_num", book);
                    openActivityWithExtras(UnitsActivity.class, bundle);
                }
            } else {
                // When unit 0 is not valid and the book has no active purchase, book 1 gets the
                // trial dialog (code 17) and the other books get the purchase dialog (code 45).
                // Otherwise the user is told to restore purchases and is sent to the purchase
                // page.
                if (!DatabaseSetup.isUnitValid(BooksActivity.this, 0) &&
                        !AppUtils.hasActivePurchase(getApplicationContext(), book)) {
                    if (book == 1) {
                        AppUtils.showSimpleDialog(this, R.string.trial_version,
                                R.string.trial_version_msg, R.string.trial_version,
                                R.string.buy_book, R.string.should_purchase_dialog_btn_natural, 17,
                                "trial", false);
                    } else {
                        AppUtils.showSimpleDialog(this, R.string.should_purchase_dialog_title,
                                R.string.should_purchase_dialog_msg, R.string.should_purchase_dialog_btn_p,
                                R.string.should_purchase_dialog_btn_n, R.string.should_purchase_dialog_btn_natural,
                                45, "should_purchase", false);
                    }
                } else {
                    Toasty.info(this, getString(R.string.restore_purchase_first),
                            Toast.LENGTH_LONG).show();
                    openPurchase();
                }
            }
        } catch (SQLiteException e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onPositiveButtonClicked(Bundle bundle) {
        // Request codes identify the dialog: 17 is the trial dialog for book 1, 18 the update
        // prompt and 45 the purchase dialog. Code 48 is handled the same as 45 here.
        int requestCode = bundle.getInt("request_code");
        switch (requestCode) {
            // The trial dialog's positive button opens book 1 in UnitsActivity without any
            // purchase check.
            case 17: {
                Bundle newBundle = new Bundle();
                newBundle.putInt("book_num", 1);
                openActivityWithExtras(UnitsActivity.class, newBundle);
            }
            break;
            case 18: {
                // If opening the market link throws, the app_market_address resource is tried
                // instead. In either case the update prompt then exits.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                            (getResources().getString(R.string.market_link))));
                } catch (Exception ex) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.app_market_address))));
                }
                finishUpdatePrompt();
            }
            break;
            case 45:
            case 48:
                openPurchase();
                break;
        }
    }

    @Override
    public void onNegativeButtonClicked(Bundle bundle) {
        // Negative answers: 17 opens the purchase page, 18 exits, and 26 opens AboutActivity.
        int requestCode = bundle.getInt("request_code");
        switch (requestCode) {
            case 17:
                openPurchase();
                break;
            case 18:
                finishUpdatePrompt();
                break;
            case 26: {
                openActivity(AboutActivity.class);
            }
            break;
        }
    }

    @Override
    public void onNeutralButtonClicked(Bundle bundle) {
        // Neutral answers: 17 and 45 open the purchase page, 48 shows the restore hint before
        // opening it, and 18 exits.
        int requestCode = bundle.getInt("request_code");
        switch (requestCode) {
            case 17:
            case 45:
                openPurchase();
                break;
            case 48:
                handleNeutralAction();
                break;
            case 18:
                finishUpdatePrompt();
                break;
        }
    }

    @Override
    public void onCancelled(int requestCode) {
        // Only the update prompt reacts to cancellation; it exits the same way as its buttons do.
        if (requestCode == 18) {
            finishUpdatePrompt();
        }
    }

    /**
     * Opens the purchase page when the buy-all button is clicked.
     *
     * @param view The view that was clicked.
     */
    public void allBooks(View view) {
        openPurchase();
    }

    /**
     * The update is required, so any answer to the update prompt (code 18) leaves the app.
     */
    private void finishUpdatePrompt() {
        exitToMain();
    }

    /**
     * Neutral button of the purchase prompt (code 48): bought books are restored on the purchase
     * page.
     */
    private void handleNeutralAction() {
        // Shows the restore hint first, so the user knows to restore existing purchases on the
        // page that follows.
        showToast(R.string.restore_purchase_first);
        openPurchase();
    }

    @Override
    public BaseActivity getSelf() {
        return this;
    }

    @Override
    public int getDefaultDrawerId() {
        // Identifies which drawer entry the base activity marks for this screen.
        return R.id.drawer_books;
    }

    /**
     * The adapter to be used with the animated pages animation of books.
     */
    private class BookPagerAdapter extends PagerAdapter {

        /**
         * Holds the view from the latest instantiateItem call. Each call replaces it, so it points
         * to the most recently created page, not necessarily the current one.
         */
        View currentView;

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public int getCount() {
            // Fixed at six to match bookCovers and colorSets.
            return 6;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // The view is inflated without attaching it, because it is added to the container
            // explicitly below.
            currentView = getLayoutInflater().inflate(R.layout.book_vol, container, false);
            ImageView bookCover = (ImageView) currentView.findViewById(R.id.book_pic);
            // The position picks the cover. The final 1-based book number is captured for the
            // click listener.
            bookCover.setImageResource(bookCovers.get(position));

            bookCover.setScaleType(ImageView.ScaleType.FIT_END);
            final int bookNumber = position + 1;
            bookCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBookSelected(bookNumber);
                }
            });
            container.addView(currentView);
            return currentView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * The adapter for the animated page change adapter for books.
     */
    private class BookFragmentAdapter extends FragmentStatePagerAdapter {
        /**
         * The constructor method.
         *
         * @param fm The fragment manager.
         */
        BookFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter calls getItem whenever it needs a new fragment, so the
            // cover id and 1-based index are passed as arguments, which survive the fragment being
            // recreated.
            BooksFragment fragment = BooksFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("src", bookCovers.get(position));
            bundle.putInt("index", position + 1);
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getCount() {
            // Six pages, matching bookCovers and colorSets.
            return 6;
        }
    }
}

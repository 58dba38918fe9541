/*
 * Shows FAQ entries loaded by HelpPresenter in an expandable RecyclerView, with a message above
 * them and a button that opens a support email. onViewCreated creates the expandable item manager,
 * restoring any saved expansion state, before asking the presenter to load, because showFaq builds
 * the wrapped adapter through that manager. showProgress swaps between the progress bar and the
 * data layout. onDestroyView detaches the presenter first so a late network result is dropped,
 * then releases the manager, the RecyclerView and the wrapped adapter.
 */
package com.dordario.eew.view.help;

import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dordario.eew.R;
import com.dordario.eew.libraries.advRecyclerView.SpacingItemDecoration;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;
import com.dordario.eew.view.about.AboutActivity;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

/**
 * Shows the FAQ list (type 2) as expandable groups. Group expansion events from the manager arrive
 * in onGroupExpand(), which pads the expanded group.
 */
public class FaqFragment extends Fragment implements HelpView, RecyclerViewExpandableItemManager.OnGroupExpandListener {
    /**
     * Bundle key under which the manager's expansion state is saved and restored.
     */
    private static final String SAVED_STATE_EXPANDABLE_ITEM_MANAGER = "RecyclerViewExpandableItemManager";

    private RecyclerView recyclerView;
    private RecyclerViewExpandableItemManager expandableManager;
    private RecyclerView.Adapter adapter;
    private ProgressBar progressBar;
    private View dataLayout;
    private TextView messageView;
    private HelpPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Type 2 selects the FAQ list, the same value HelpActivity uses for its FAQ page.
        presenter = new HelpPresenter(this, 2);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_faq, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        dataLayout = view.findViewById(R.id.data_layout);
        messageView = (TextView) view.findViewById(R.id.faq_msg);

        Button supportButton = (Button) view.findViewById(R.id.faq_support_button);

        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive when the fragment has no activity, and then no email is
                // sent.
                if (getActivity() != null) AboutActivity.sendSupportEmail(getActivity());
            }
        });

        FontUtils.applyTypefaceRes(supportButton, R.string.font_title_bold, getActivity());


        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Saved state exists only when the fragment is recreated; null gives a fresh manager.
        final Parcelable eimSavedState = (savedInstanceState != null ? savedInstanceState.getParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER) : null);
        expandableManager = new RecyclerViewExpandableItemManager(eimSavedState);
        expandableManager.setOnGroupExpandListener(this);
        // With cached data, loadData calls showFaq before returning, and showFaq already needs the
        // manager created above.
        presenter.loadData(getActivity());
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The manager is null after onDestroyView, and state can be saved after the view is gone.
        if (expandableManager != null) {
            outState.putParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER, expandableManager.getSavedState());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, R.id.menu_help, 0, R.string.help)
                .setIcon(R.drawable.ic_menu_help)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onDestroyView() {
        // Detaching first makes a pending response skip showFaq, which would otherwise touch views
        // released below.
        presenter.detach();

        if (expandableManager != null) {
            expandableManager.release();
            expandableManager = null;
        }

        if (recyclerView != null) {
            // The RecyclerView lets go of its animator and wrapped adapter before
            // WrapperAdapterUtils releases the adapter chain.
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }


        if (adapter != null) {
            WrapperAdapterUtils.releaseAll(adapter);
            adapter = null;
        }

        super.onDestroyView();
    }

    /**
     * Exactly one of the progress bar and the data layout is shown; both are null-checked for
     * calls made before onCreateView has run, and a null Boolean throws on unboxing.
     */
    public void showProgress(Boolean show) {

        if (progressBar != null)
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);

        if (dataLayout != null)
            dataLayout.setVisibility(show ? View.GONE : View.VISIBLE);

    }

    @Override
    public void showFaq(FaqGroups faqGroups) {
        // Each result builds a fresh adapter and manager wrapping before the title is set and the
        // data is shown.
        setupRecyclerView(faqGroups);
        messageView.setText(faqGroups.getTitle());
        showData();
    }


    private void setupRecyclerView(FaqGroups data) {

        // adapter
        final HelpAdapter adapter = new HelpAdapter(data);

        // The RecyclerView gets the manager's wrapped adapter, not HelpAdapter. The field keeps it
        // so it can be released in onDestroyView.
        this.adapter = expandableManager.createWrappedAdapter(adapter);

        final com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator itemAnimator = new com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator();
        // Change animations are off, so changed items redraw in place without a cross-fade.
        itemAnimator.setSupportsChangeAnimations(false);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(this.adapter);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setHasFixedSize(false);

        if (getActivity() != null) {
            // additional decorations
            if (AppUtils.isBelowLollipop()) {
                // Below Lollipop, where view elevation is not available, a nine-patch shadow
                // decoration is drawn under the items.
                NinePatchDrawable drawable = (NinePatchDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.material_shadow_z1);
                if (drawable != null)
                    recyclerView.addItemDecoration(new com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator(drawable));

            }

            recyclerView.addItemDecoration(new com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator(ContextCompat.getDrawable(getActivity(), R.drawable.setting_divid),true));
            // 5dp is converted to pixels for the current density before it is used as item
            // spacing.
            recyclerView.addItemDecoration(new SpacingItemDecoration(AppUtils.dpToPx(getActivity(),5)));
        }

        // The manager is attached last, once the RecyclerView has its layout manager, wrapped
        // adapter and decorations.
        expandableManager.attachRecyclerView(recyclerView);



    }

    public void showData() {
        showProgress(false);
    }

    @Override
    public void showMessage(int message) {
        // The argument is a string resource id, not text.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onGroupExpand(int groupPosition, boolean fromUser, Object payload) {
        // Only an expansion by the user triggers padding; collapsing does nothing.
        if (fromUser) {
            applyHeaderPadding(groupPosition);
        }
    }

    /**
     * Scrolls so the expanded group comes into view, passing the header height and a 10dp offset
     * for both margins; at density 2.0 the offset is 20px.
     */
    private void applyHeaderPadding(int groupPosition) {
        if (getActivity() != null) {
            int headerHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.help_list_header_height);
            int offset = (int) (10 * getActivity().getResources().getDisplayMetrics().density);
            expandableManager.scrollToGroup(groupPosition, headerHeight, offset, offset);
        }
    }

}

/*
 * Lists the six per-book sound folders with their sizes and deletes a chosen folder after the user
 * confirms. onCreate computes the sizes on an io scheduler and, back on the main thread, builds a
 * StatsAdapter that pairs each title from the delete_sounds array with its size string. A list
 * click opens a yes/no dialog carrying the position, and onPositiveButtonClicked handles that
 * dialog's result. It deletes the folder, recomputes its size into the adapter's array and shows a
 * confirmation crouton. The help menu item opens a separate dialog with request code 33.
 */
package com.dordario.eew.view.settings.deleteSounds;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.libraries.crouton.CroutonAnimation;
import com.dordario.eew.libraries.crouton.Crouton;
import com.dordario.eew.libraries.crouton.CroutonStyle;
import com.dordario.eew.util.FontUtils;
import com.dordario.eew.util.StorageUtils;
import com.dordario.eew.view.base.BaseActivity;
import com.dordario.eew.view.search.SearchActivity;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import io.reactivex.disposables.Disposable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;

import java.io.File;
import java.util.concurrent.Callable;

public class DeleteSoundsActivity
	extends BaseActivity
	implements AdapterView.OnItemClickListener, ISimpleDialogListener 
{

	/**
	 * This reference lets anonymous inner classes reach the activity, since "this" inside them
	 * means the inner object.
	 */
	DeleteSoundsActivity activity = this;
	Resources resources;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.default_list_activity);
		drawerEnabled = false;
		super.onCreate(savedInstanceState);
		resources = getResources();
		
		final View loadingLayout = findViewById(R.id.statistic_loading_layout);
		// The loading view stays visible and the list stays hidden until the sizes arrive.
		loadingLayout.setVisibility(View.VISIBLE);
			
		ActionBar actionBar = getSupportActionBar();
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.app_delete);
		
		final ListView list = (ListView) findViewById(android.R.id.list);
		list.setSelector(R.drawable.preference_list_selector);
		list.setOverScrollMode(View.OVER_SCROLL_NEVER);
		list.setOnItemClickListener(this);
		list.setVisibility(View.GONE);
	
		// size of each book's sound folder, shown once computed
		Single.fromCallable(new Callable<String[]>() {
			@Override
			public String[] call() throws Exception {
				String[] values = new String[6];
				// Index i holds book i+1, so books 1 to 6 map to slots 0 to 5.
				for (int i=0;i<6;i++) {
					File bookDir = new File(StorageUtils.getBookSoundsDir(getApplicationContext(), i+1));
					values[i] = StorageUtils.formatSize(StorageUtils.getFolderSize(bookDir));
				}
				return values;
			}
		})
		.subscribeOn(io.reactivex.schedulers.Schedulers.io())
		.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
		.subscribe(new SingleObserver<String[]>() {
			@Override
			public void onSuccess(String[] values) {
				// The adapter is created only on success. onError does nothing, so after a failure
				// the list stays hidden behind the loading view.
				adapter = new StatsAdapter(activity,
						android.R.layout.simple_list_item_1,
						R.id.stats_title,
						resources.getStringArray(R.array.delete_sounds),
						values);				
				list.setAdapter(adapter);
				list.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
			}
			@Override
			public void onSubscribe(Disposable d) {
				
			}
			@Override
			public void onError(Throwable e) {

			}
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 32 is the value matched in onOptionsItemSelected.
		MenuItem helpItem = menu.add(0, 32, 0, R.string.menu_help);
		helpItem.setIcon(R.drawable.ic_menu_help);
		helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	/**
	 * This stays null until the size computation succeeds. onPositiveButtonClicked writes into its
	 * values array.
	 */
	private StatsAdapter adapter;
	
	@Override
	protected void onPause() {
		super.onPause();
		Crouton.clearCroutonsForActivity(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 32:
			SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(this,getSupportFragmentManager())
			.setTitle(R.string.help)
			.setMessage(R.string.Setting_delete_sound_help)
			.setPositiveButtonText(R.string.pr_close)
			.setExtras(new Bundle())
			.setRequestCode(33)
			.setTag("delete-help")
			.setFontPath("Fonts4000/koodak.otf");
			builder.show();			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onSearchRequested() {
		Intent intent= new Intent(this, SearchActivity.class);
		intent.putExtra("view", true);
		startActivity(intent);
		overridePendingTransition(R.anim.open_next, R.anim.close_main);
		// The search screen is launched directly, and false is returned after the activity has
		// been started.
		return false;
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, long id) {	
		Bundle args = new Bundle();
		// The clicked position rides in the dialog arguments. Request code 41 ties the
		// confirmation back to the check in onPositiveButtonClicked(Bundle).
		args.putInt("position", position);
		SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(activity,getSupportFragmentManager())
		.setTitle(R.string.delete_sound_title)
		.setMessage(resources.getString(R.string.delete_sound_message)+"\n"+resources.getString(R.string.delete_sound_message2))
		.setFontPath("Fonts4000/koodak.otf")
		.setPositiveButtonText(R.string.pr_yes)
		.setNegativeButtonText(R.string.pr_no)
		.setRequestCode(41)
		.setExtras(args)
		.setTag("delete-tag");
	builder.show();
		
	}
		
	/**
	 * Shows a title and a size per row. The values array is read by position in parallel with the
	 * title items, and the activity updates it in place.
	 */
	private static class StatsAdapter
		extends ArrayAdapter<String> {
		private String[] values;
		private Context context;

		public StatsAdapter(final Context context,
				final int resource,
				final int textViewResourceId,
				final String[] objects,
				final String[] values) {
			super(context,resource,textViewResourceId,objects);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(final int position,
				final View convertView,
				final ViewGroup parent) {
			String data = getItem(position);
			View view;
			ViewHolder holder;
			// A new row is inflated only when no recycled view is given. Otherwise the holder
			// stored in the view's tag is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(
						R.layout.status_row,parent,false);
				holder.title = (TextView) view.findViewById(R.id.stats_title);
				holder.value = (TextView) view.findViewById(R.id.stats_value);	
				view.setTag(holder);
			}
			else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			// Fonts are applied on every bind, so recycled rows also get them.
			FontUtils.applyTypefaceRes(holder.title,R.string.font_title,context);
			FontUtils.applyTypeface(holder.value,"Fonts4000/roboto.otf",context);
			holder.title.setText(data);
			holder.value.setText(values[position]);
			return view;
		}

		private static class ViewHolder {
			TextView title,value;
		}
	}

	@Override
	public void onPositiveButtonClicked(Bundle args)
	{
		// Only the delete confirmation is handled here. The help dialog uses request code 33 and
		// is ignored.
		if (args.getInt("request_code") == 41)
		{   
		    int position = args.getInt("position");
			// The list position is zero-based while book numbers start at 1, so position 2 deletes
			// book 3's folder.
			File dir = new File(StorageUtils.getBookSoundsDir(this, position+1));
			StorageUtils.deleteRecursively(dir);
			// The size is measured again after deletion, so the row shows what actually remains on
			// disk.
			adapter.values[position] = StorageUtils.formatSize(StorageUtils.getFolderSize(dir));
			String message = resources.getString(R.string.delete_sound_succes)+" "+(position+1)+" "+resources.getString(R.string.delete_sound_succes2);
			// Earlier croutons are cleared first so repeated deletions do not stack messages.
			Crouton.clearCroutonsForActivity(this);
			Crouton.makeText(this,message,CroutonStyle.CONFIRM,R.id.crouton_viewg).setConfiguration(CroutonAnimation.STANDARD).show();
			// The changed value in the shared array only appears after the adapter is notified.
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onNegativeButtonClicked(Bundle args) {
		
	}
	@Override
	public void onNeutralButtonClicked(Bundle args) {
		
	}
}

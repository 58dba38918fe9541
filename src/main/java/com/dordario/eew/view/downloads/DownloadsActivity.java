/*
 * Hosts the downloads fragment, wires a DownloadPresenter to it and starts a network update when a
 * connection exists. On first launch it asks the user to choose a download folder and stores a
 * default path; on later launches it checks the storage permission through an explanation dialog.
 * Dialog buttons come back through onPositiveButtonClicked, keyed by request code (56 for the
 * folder dialog, 75 for the permission dialog). A tapped notification's intent is turned into an
 * IdTable event posted on EventBus.
 */
package com.dordario.eew.view.downloads;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dordario.eew.R;
import com.dordario.eew.libraries.crouton.Crouton;
import com.dordario.eew.libraries.crouton.CroutonAnimation;
import com.dordario.eew.libraries.crouton.CroutonStyle;
import com.dordario.eew.network.NetworkClient;
import com.dordario.eew.util.FragmentInserter;
import com.dordario.eew.util.StorageUtils;
import com.dordario.eew.view.base.BaseActivity;
import com.dordario.eew.view.settings.PreferencesActivity;

import app.logging.AppLogger;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings({"WeakerAccess"})
public class DownloadsActivity extends BaseActivity implements eu.inmite.android.lib.dialogs.ISimpleDialogListener
{
	private boolean notificationHandled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		setContentView(R.layout.blank_activity);
		super.onCreate(savedInstanceState);
		// After a recreation the fragment manager already holds the fragment under R.id.fragment,
		// so a new one is added only when none is found.
		DownloadsFragment downloadsFragment = (DownloadsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
		if(downloadsFragment == null)
		{
			downloadsFragment = DownloadsFragment.newInstance();
			FragmentInserter.addFragment(getSupportFragmentManager(), downloadsFragment, R.id.fragment);
		}
		
		// A new presenter is built on each onCreate for the current fragment, and the activity
		// keeps no reference to it.
		new DownloadPresenter(downloadsFragment);
		
		DownloadNotifier.getInstance(getApplicationContext());
		if(NetworkClient.isNetworkAvailable(getApplicationContext()))
		{
			NetworkClient.getInstance(getApplicationContext()).update(0);
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String downloadPath = prefs.getString("z4qwxyM79U62FcQBbB8c", null);
		
		// A missing path means the key was never written. The default is saved right after the
		// dialog is shown, so this dialog appears only while the key is unset. On that launch the
		// permission check in the else branch is skipped.
		if(downloadPath == null)
		{
			SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setTitle(R.string.setting_set_path)
					.setMessage(getResources().getString(R.string.set_path_message) //
							+ '\n' + getResources().getString(R.string.set_path_message2) //
							+ '\n' + getResources().getString(R.string.set_path_message3) //
			)
					.setFontPath("Fonts4000/koodak.otf")
					.setNegativeButtonText(getString(R.string.pr_close))
					.setPositiveButtonText(R.string.pr_settings)
					.setExtras(new Bundle())//
					.setTag("Download-path").setRequestCode(56);
			
			builder.setCancelable(false).show();
			//Saving the default value
			prefs.edit().putString("z4qwxyM79U62FcQBbB8c", StorageUtils.appDir).apply();
		}
		else
		{
			try
			{
				// A permission dialog the fragment manager already holds, for example after a
				// rotation, is reattached rather than shown twice. Otherwise the permission is
				// checked and the dialog is shown if needed.
				DialogFragment permissionFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("permission");
				if(permissionFragment != null)
				{
					getSupportFragmentManager().beginTransaction().attach(permissionFragment).commit();
				}
				else
				{
					requestStoragePermission();
				}
			}
			catch(Exception e)
			{
				AppLogger.logException(e);
			}
			
		}
	}
	
	// The explanation dialog shows only while the permission is missing. Its request code 75 leads
	// onPositiveButtonClicked(Bundle) to request the permission with code 101.
	private void requestStoragePermission()
	{
		if(this.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED)
		{
			SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setTitle(R.string.permission_request)
					.setMessage(getResources().getString(R.string.permission_request_msg) //
							+ '\n' + getResources().getString(R.string.permission_request_msg1) //
							+ '\n' + getResources().getString(R.string.permission_request_msg2) //
			)
					.setCancelable(false)
					.setPositiveButtonText(R.string.pr_ok)
					.setExtras(new Bundle())//
					.setRequestCode(75).setFontPath("Fonts4000/koodak.otf").setTag("permission");
			
			builder.show();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// A tapped notification is a new intent to handle.
		setIntent(intent);
		// Cleared so that the new intent is handled even if an earlier one was.
		notificationHandled = false;
		//If the notification handled the intent, we do not do other things.
		if(!handleNotificationIntent())
		{
			super.onNewIntent(intent);
		}
	}
	
	private boolean handleNotificationIntent()
	{
		Intent intent = getIntent();
		// notificationHandled keeps onStart and onNewIntent from posting the same intent twice. It
		// is reset only in onNewIntent.
		if(intent != null && !notificationHandled)
		{
			if(intent.getBooleanExtra("notification", false))
			{
				// The arrays are passed as read, so each is null when its extra is absent.
				// DownloadsFragment reads the statuses and, for nonzero entries, the counts at the
				// same index.
				EventBus.getDefault().post(new IdTable(intent.getIntArrayExtra("download_so_Far"), intent.getIntArrayExtra("download_total"), intent.getIntArrayExtra("download_status")));
				notificationHandled = true;
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Covers the intent that launched the activity; onNewIntent covers later ones.
		handleNotificationIntent();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// 101 is the code used in onPositiveButtonClicked(Bundle). Only the first result is read because a single
		// permission is requested. An empty result counts as refused.
		if(requestCode == 101)
		{
			// Clears any shown crouton so the result message does not queue behind an older one.
			Crouton.clearCroutonsForActivity(this);
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				
				Crouton.makeText(this, R.string.permission_request_success, CroutonStyle.CONFIRM).setConfiguration(CroutonAnimation.DEFAULT).show();
			}
			else
			{
				Crouton.makeText(this, R.string.permission_request_failed, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.DEFAULT).show();
			}
		}
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	// Returning false means no search is started from this screen.
	@Override
	public boolean onSearchRequested()
	{
		//Nothing to do in here
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		
		// Selection of this item is left to super.onOptionsItemSelected.
		MenuItem item = menu.add(Menu.NONE, R.id.menu_setting, Menu.NONE, R.string.menu_settings);
		item.setIcon(R.drawable.ic_menu_settings);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		//Nothing to do now...
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public int getDefaultDrawerId()
	{
		return R.id.drawer_downloads;
	}
	
	@Override
	public void onPositiveButtonClicked(Bundle arguments)
	{
		// request_code is compared with the codes given to setRequestCode in onCreate and
		// requestStoragePermission.
		int requestCode = arguments.getInt("request_code");
		if(requestCode == 56)
		{
			//Download folder selection
			Intent intent = new Intent(this, PreferencesActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.open_next, R.anim.close_main);
		}
		else if(requestCode == 75)
		{
			// onRequestPermissionsResult matches 101 to show the result message.
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
		}
		
	}
	
	// Closing the folder dialog does nothing more, because the default path is already saved.
	@Override
	public void onNegativeButtonClicked(Bundle arguments)
	{
	
	}
	
	@Override
	public void onNeutralButtonClicked(Bundle arguments)
	{
	
	}
	
	@Override
	public BaseActivity getSelf()
	{
		return this;
	}
	
}

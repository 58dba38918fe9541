package com.dordario.eew;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.dordario.eew.user.User;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;
import com.dordario.eew.util.InstallationId;
import com.dordario.eew.util.StorageUtils;
import com.c.a.a.a.a.b_2;
import com.c.a.b.a.d;
import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.c.a.b.e_2;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;

/**
 * Each startup step has its own try block, so a failure in one step is logged and the later steps
 * still run.
 */
public class EssentialEnglishWords extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// The installation id is the crash-report identifier unless a stored account exists, in
		// which case that account's uid replaces it.
		String userId = InstallationId.getInstallationId(this);
		try {
			User account = new AppPreferences(this).getAccount();
			if (account != null)
				userId = account.getUid();
		} catch (Exception e) {
			AppUtils.logException(e);
		}

		try {
			// Fabric must be started with Crashlytics before the user identifier is set on it.
			Fabric.with(this, new Crashlytics());
			Crashlytics.setUserIdentifier(userId);
		} catch (Exception e) {
			AppUtils.logException(e);
		}

		initImageLoader(this);
		initToastFont();
	}

    /**
     * Static and public so it can be called with any Context. The application context is passed on
     * so no Activity is held by the loader.
     */
    public static void initImageLoader(Context context) {
        File cacheDir;

        try {
            cacheDir = new File(StorageUtils.getFilesDir(context));
        } catch (Exception e) {
            // Used only when the files directory lookup throws.
            cacheDir = new File(StorageUtils.externalRoot + ".Wordhaven/4000 Essential English Words/files/");
        }

        try {
            c_2 options = new c_2.a_2()
                    .b(R.drawable.loading_failed)
                    .c(R.drawable.loading_failed)
                    .a(R.drawable.loading)
                    .a(Bitmap.Config.RGB_565)
                    .a(true)
                    .b(true)
                    .a(d.EXACTLY)
                    .a();

            e_2 config = new e_2.a_2(context.getApplicationContext())
                    .a()
                    .a(new b_2(cacheDir))
                    .a(options)
                    .a(new com.c.a.b.d.a_2(context.getApplicationContext(), 30000, 25000))
                    .a(1)
                    .b();

            d_2.a().a(config);
        } catch (Exception e) {
            // Logging is wrapped as well, so an Error thrown while logging does not escape
            // application startup.
            try {
                AppUtils.logException(e);
            } catch (Error ignore) {
            }
        }
    }

	private void initToastFont() {
        try {
            Typeface type = FontUtils.getTypefaceByResId(R.string.font_title, this);
            if (type != null)
                es.dmoral.toasty.a_2.a_3.a().a(type).b();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
	}

}

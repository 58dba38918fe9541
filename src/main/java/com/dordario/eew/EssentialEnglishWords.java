/*
 * Sets up process-wide services when the application starts: it picks an identifier for crash
 * reports, starts Crashlytics with it, configures the shared ImageLoader singleton and sets the
 * font used by Toasty toasts. Each step sits in its own try block, so a failure is logged through
 * AppUtils and the later steps still run.
 */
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
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.crashlytics.android.Crashlytics;

import es.dmoral.toasty.Toasty;
import io.fabric.sdk.android.Fabric;

import java.io.File;

public class EssentialEnglishWords extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// The installation id is the fallback; a stored account's uid replaces it, so signed-in
		// users are reported under their account uid.
		String userId = InstallationId.getInstallationId(this);
		try {
			User account = new AppPreferences(this).getAccount();
			if (account != null)
				userId = account.getUid();
		} catch (Exception e) {
			AppUtils.logException(e);
		}

		try {
			Fabric.with(this, new Crashlytics());
			Crashlytics.setUserIdentifier(userId);
		} catch (Exception e) {
			AppUtils.logException(e);
		}

		initImageLoader(this);
		initToastFont();
	}

    public static void initImageLoader(Context context) {
        File cacheDir;

        // If StorageUtils cannot resolve the app files directory, images are cached under a fixed
        // folder below StorageUtils.externalRoot instead.
        try {
            cacheDir = new File(StorageUtils.getFilesDir(context));
        } catch (Exception e) {
            cacheDir = new File(StorageUtils.externalRoot + ".Wordhaven/4000 Essential English Words/files/");
        }

        try {
            // Every image shares these defaults: placeholder drawables while loading and for empty
            // or failed sources, 16-bit RGB_565 bitmaps without alpha, caching in memory and on
            // disk, and scaling to exactly the target size.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.loading_failed)
                    .showImageOnFail(R.drawable.loading_failed)
                    .showImageOnLoading(R.drawable.loading)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();

            // Downloads run on a single thread with a 30000 ms connect timeout and a 25000 ms read
            // timeout, the disk cache has no size limit, and only one size of each image is kept
            // in memory.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCache(new UnlimitedDiskCache(cacheDir))
                    .defaultDisplayImageOptions(options)
                    .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(context.getApplicationContext(), 30000, 25000))
                    .threadPoolSize(1)
                    .build();

            ImageLoader.getInstance().init(config);
        } catch (Exception e) {
            try {
                // The inner catch of Error keeps a failure inside the logger itself from ending
                // app startup.
                AppUtils.logException(e);
            } catch (Error ignore) {
            }
        }
    }

	private void initToastFont() {
        try {
            Typeface type = FontUtils.getTypefaceByResId(R.string.font_title, this);
            if (type != null)
                Toasty.Config.getInstance().setToastTypeface(type).apply();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
	}

}

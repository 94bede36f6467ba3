/*
 * Holds the app-wide singletons (the Facebook manager, the Belverex API client and the photo
 * manager), created when the class loads and reached through static getters, along with the
 * application context saved in onCreate. onCreate also turns on API logging for debuggable builds,
 * makes an image cache directory, and sets up the shared ImageLoader with disc and memory caching.
 */
package com.belverex.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.belverex.app.api.BelverexApi;
import com.belverex.app.facebook.FacebookManager;
import com.belverex.app.helpers.EnvironmentUtils;
import com.belverex.app.photos.PhotoManager;

import java.io.File;

public class BelverexApplication extends Application {
	public static final String CACHE_NAME = "image_cache";
	/**
	 * Null until onCreate runs.
	 */
	private static Context context;
	private static FacebookManager facebookManager = new FacebookManager();
	private static BelverexApi api = new BelverexApi();
	private static PhotoManager photoManager = new PhotoManager();
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// API logging follows whether the build is debuggable.
		api.setShouldLog(EnvironmentUtils.isDebuggable(context));
		File imageCache = new File(context.getCacheDir(), CACHE_NAME);
		
		if (!imageCache.exists()) {
			imageCache.mkdir();
		}
		
		// Create global configuration and initialize ImageLoader with this config
		ImageLoader imageLoader = ImageLoader.getInstance();
		// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, and power-of-2 sampling
		// decodes large images at 1/2, 1/4 and so on of their size.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheOnDisc()
			.cacheInMemory()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.build();
		
		// Three loader threads; the disc cache limit is 5 * 1024 * 1024 = 5,242,880 bytes and the
		// memory cache limit is 1,048,576 bytes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.threadPoolSize(3)
			.defaultDisplayImageOptions(options)
			.discCacheSize(5 * 1024 * 1024)
			.memoryCacheSize(1 * 1024 * 1024)
			.enableLogging()
			.build();
		
		imageLoader.init(config);
	}

	public static FacebookManager getFacebookManager() {
		return facebookManager;
	}
	
	public static Context getContext() {
		return context;
	}
	
	public static BelverexApi getApi() {
		return api;
	}
	
	public static PhotoManager getPhotoManager() {
		return photoManager;
	}
}

/*
 * Loads the two Roboto typefaces from the app's "fonts/" asset folder the first time each is
 * requested. It caches them in static fields, so every instance and every later call shares the
 * same Typeface objects.
 */
package com.rb.teke_driver.storage.assets_prefs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

public class MyAssetsManager
{
	private static final String TAG = "MyAssetsManager";
	public static String robotoRegular = "Roboto-Regular.ttf";
	public static String robotoMedium = "Roboto-Medium.ttf";
	private Context appContext = null;

	private static Typeface robotoRegularFont = null;
	private static Typeface robotoMediumFont = null;

	public MyAssetsManager(Context appContext)
	{
		Log.v(TAG, "Initialization of assets manager class");
		this.appContext = appContext;
	}

	/**
	 * Only the two public name constants match, and any other name returns null. A null fontName
	 * throws NullPointerException because equals is called on it. The asset is read once, and
	 * after that the cached static is returned.
	 */
	public Typeface getFont(String fontName)
	{
		Typeface result = null;
		Log.v(TAG, "Next, get the requested font type: " + fontName);

		if (fontName.equals(robotoRegular))
		{
			if (robotoRegularFont == null)
			{
				robotoRegularFont = Typeface.createFromAsset(appContext
									.getAssets(), "fonts/" + robotoRegular);
				result = robotoRegularFont;
			}
			else
			{
				result = robotoRegularFont;
			}
		}
		else if (fontName.equals(robotoMedium))
		{
			if (robotoMediumFont == null)
			{
				robotoMediumFont = Typeface.createFromAsset(appContext
									.getAssets(), "fonts/" + robotoMedium);
				result = robotoMediumFont;
			}
			else
			{
				result = robotoMediumFont;
			}
		}
		return result;
	}
}

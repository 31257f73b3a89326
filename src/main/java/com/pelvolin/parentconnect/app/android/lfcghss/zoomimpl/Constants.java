package com.pelvolin.parentconnect.app.android.lfcghss.zoomimpl;

/**
 * Interface fields are implicitly public static final, compile-time constants.
 */
public interface Constants {

	// SDK domain
	public static final String WEB_DOMAIN = "zoom.us";

	// SDK  credentials
	public static final String  APP_KEY = "YOUR_APP_KEY"; // replace with your app key here
    public static final String APP_SECRET = "YOUR_APP_SECRET";  // replace with your app secret here
	
}

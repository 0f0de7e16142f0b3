package com.sybevel.Carrom3DFull.Facebook;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Default handlers for a Graph or REST request; the SDK's two-argument error callback is handed
 * on to the one-argument onFacebookError that listeners write.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	public void onFacebookError(FacebookError e, Object state) {
		onFacebookError(e);
	}

	public void onFacebookError(FacebookError e) {
		Log.e("Facebook", e.getMessage(), e);
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		onIOException(e, state);
	}

	public void onIOException(IOException e, Object state) {
		Log.e("Facebook", String.valueOf(e.getMessage()), e);
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		onIOException(e, state);
	}
}

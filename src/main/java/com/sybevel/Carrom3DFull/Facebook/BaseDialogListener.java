/*
 * Gives a dialog listener empty error and cancel handlers, so a subclass needs to write only
 * onComplete.
 */
package com.sybevel.Carrom3DFull.Facebook;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Default handlers for a Facebook dialog.
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {
	public void onFacebookError(FacebookError e) {
	}

	public void onError(DialogError e) {
	}

	public void onCancel() {
	}
}

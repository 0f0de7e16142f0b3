package com.sybevel.Carrom3DFull.Help;

import com.sybevel.Carrom3DFull.R;

/**
 * The terms of online chat: accepting stores ChatTermsAccepted and returns RESULT_OK.
 */
public class ChatTerms extends Eula {
	public ChatTerms() {
		prefsFile = "Carrom3DNetworkPrefs";
		prefKey = "ChatTermsAccepted";
		page = R.raw.chat_terms;
	}

	@Override
	protected boolean AsksToAccept() {
		return true;
	}
}

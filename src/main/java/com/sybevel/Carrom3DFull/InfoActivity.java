package com.sybevel.Carrom3DFull;

import com.sybevel.Carrom3DFull.GameSelection.GameSelection;
import com.sybevel.Carrom3DFull.Help.WebViewActivity;

/**
 * The rules page of the game being played.
 */
public class InfoActivity extends WebViewActivity {
	@Override
	protected int PageIndex() {
		return 1 + GameSelection.boardType.ordinal();
	}
}

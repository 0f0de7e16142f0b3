/*
 * Lets the player pick an opponent, but only when GameSelection.boardType is one of the boards
 * PlayableBoards returns for GameType.Pool. Otherwise it calls ActivitySubGame.ShowNoBoard and
 * builds no list. Picking the first row starts Carrom3DActivity against yourself. Any other row
 * opens FBActivity for a Facebook friend.
 */
package com.sybevel.Carrom3DFull.GameSelection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Chooses the opponent for GameSelection.boardType: yourself, or a Facebook friend.
 */
public class OpponentsActivity extends Activity implements AdapterView.OnItemClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Wraps the array from PlayableBoards in a list so that contains can test the current
		// board against it.
		if (!Arrays.asList(GameSelection.PlayableBoards(GameSelection.GameType.Pool)).contains(GameSelection.boardType)) {
			ActivitySubGame.ShowNoBoard(this);
			// Returns before setContentView, so on this path the screen gets no list.
			return;
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new String[] { "自己对战", "与Facebook好友对战" }));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent();
		// Row 0 is the "自己对战" entry. The only other row in the adapter is the Facebook one, which
		// the else branch takes.
		if (position == 0) {
			GameSelection.opponent = GameSelection.Opponent.Self;
			GameSelection.joinPvt = false;
			i.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.Carrom3DActivity");
		}
		else {
			GameSelection.opponent = GameSelection.Opponent.Facebook;
			i.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.GameSelection.FBActivity");
			// FBActivity receives this extra to tell who opened it.
			i.putExtra("com.sybevel.Carrom3DFull.InvokerID", 0);
		}
		startActivity(i);
	}
}

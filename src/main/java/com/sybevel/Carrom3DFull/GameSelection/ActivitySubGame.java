package com.sybevel.Carrom3DFull.GameSelection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lists the boards of GameSelection.gameType that can be played. The opponent for the board picked,
 * yourself or a Facebook friend, is chosen next.
 */
public class ActivitySubGame extends Activity implements AdapterView.OnItemClickListener {
	private GameSelection.BoardType[] boards;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boards = GameSelection.PlayableBoards(GameSelection.gameType);
		if (boards.length == 0) {
			ShowNoBoard(this);
			return;
		}
		String[] names = new String[boards.length];
		for (int i = 0; i < boards.length; i++)
			names[i] = getString(GameSelection.GameNameResId(boards[i]));
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	/** Says that no board of this game can be played here. */
	static void ShowNoBoard(Activity activity) {
		TextView tv = new TextView(activity);
		tv.setText("此游戏暂无可用的球桌.");
		activity.setContentView(tv);
		Toast.makeText(activity, "此游戏暂无可用的球桌.", Toast.LENGTH_LONG).show();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GameSelection.boardType = boards[position];
		startActivity(new Intent().setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.GameSelection.OpponentsActivity"));
	}
}

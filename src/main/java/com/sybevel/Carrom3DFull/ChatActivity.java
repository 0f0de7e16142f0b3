/*
 * Builds a one-row screen in code, a text box and a send button. A click sends the trimmed text as
 * chat through the shared game-server client, then closes the screen.
 */
package com.sybevel.Carrom3DFull;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Sends one chat line to the online opponent.
 */
public class ChatActivity extends Activity implements View.OnClickListener {
	private EditText edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		edit = new EditText(this);
		edit.setHint("输入消息");
		Button send = new Button(this);
		send.setText("发送");
		send.setOnClickListener(this);
		root.addView(edit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		root.addView(send);
		setContentView(root);
	}

	public void onClick(View v) {
		String text = edit.getText().toString().trim();
		// Blank text, or no connected client, sends nothing, but the screen still closes.
		if (text.length() > 0 && GameBoard.gsvrClient != null)
			GameBoard.gsvrClient.SendChat(text);
		finish();
	}
}

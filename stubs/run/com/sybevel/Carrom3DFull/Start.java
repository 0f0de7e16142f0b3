package com.sybevel.Carrom3DFull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybevel.Carrom3DFull.GameSelection.ActivityMain;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays the host. It launches GameSelection.ActivityMain, hands on the
 * activity it starts (as the host would), prints the texts of the screen on top and writes that
 * screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class Start {
	@Test
	public void start() throws Exception {
		Activity top = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Intent next = shadowOf(top).getNextStartedActivity();
		// Only the first activity that ActivityMain starts is followed, and only one step further;
		// on a device, Android would also launch any activity that this second one starts in turn.
		if (next != null)
			top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		View root = top.getWindow().getDecorView();
		System.out.println("Screen: " + top.getClass().getName());
		PrintTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/start.png");
	}

	static void PrintTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				PrintTexts(((ViewGroup) v).getChildAt(i));
	}
}

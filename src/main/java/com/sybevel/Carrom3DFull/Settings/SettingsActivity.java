/*
 * Builds the settings screen in code as one vertical LinearLayout of labels, two spinners, a seek
 * bar and three check boxes, each seeded from a static field of Settings. Every widget's listener
 * calls Apply, which copies the state of all six widgets back into Settings and saves it, so a
 * single change rewrites every setting.
 */
package com.sybevel.Carrom3DFull.Settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Edits the settings the game reads; each change is saved at once and used from then on.
 */
public class SettingsActivity extends Activity {
	/**
	 * Every Add helper appends to root, so the order of calls in onCreate is the order on screen.
	 */
	private LinearLayout root;
	CheckBox chkSleep, chkTraining, chkVBOs;
	Spinner spnShoot, spnAim;
	SeekBar sbSensitivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// Apply maps the chosen position back through ShootOptions.values(), so these labels must
		// stay in the enum's declaration order.
		spnShoot = AddSpinner("击球方式", new String[] { "按钮", "滑动", "两者" }, Settings.eShootOption.ordinal());
		// The position round-trips through getVec and fromVec, so the eight labels must keep the
		// order those numbers follow.
		spnAim = AddSpinner("瞄准线", new String[] { "无", "母球", "目标球", "母球和目标球", "长线", "长线母球",
				"长线目标球", "长线母球和目标球" }, Settings.collisionVector.getVec());
		AddLabel("触摸灵敏度");
		sbSensitivity = new SeekBar(this);
		// Progress 0 to 9 stands for sensitivity 1 to 10: a sensitivity of 5 shows as progress 4,
		// and Apply adds the 1 back.
		sbSensitivity.setMax(9);
		sbSensitivity.setProgress(Settings.touchSensitivity - 1);
		sbSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { Apply(); }
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		root.addView(sbSensitivity);
		chkSleep = AddCheckBox("防止休眠", Settings.preventSleep);
		chkTraining = AddCheckBox("训练母球", Settings.trainingCueBall);
		chkVBOs = AddCheckBox("使用VBO", Settings.useVBOs);
		setContentView(root);
	}

	private void AddLabel(String text) {
		TextView tv = new TextView(this);
		tv.setText(text);
		root.addView(tv);
	}

	private Spinner AddSpinner(String label, String[] items, int selected) {
		AddLabel(label);
		Spinner spinner = new Spinner(this);
		spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items));
		spinner.setSelection(selected);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { Apply(); }
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		root.addView(spinner);
		return spinner;
	}

	private CheckBox AddCheckBox(String text, boolean checked) {
		CheckBox box = new CheckBox(this);
		box.setText(text);
		box.setChecked(checked);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { Apply(); }
		});
		root.addView(box);
		return box;
	}

	void Apply() {
		// Apply reads every widget field, and chkVBOs is assigned last in onCreate, so a listener
		// firing earlier returns here instead of dereferencing a null field.
		if (chkVBOs == null)
			return;
		Settings.eShootOption = Settings.ShootOptions.values()[spnShoot.getSelectedItemPosition()];
		Settings.collisionVector = Settings.CollisionVector.fromVec(spnAim.getSelectedItemPosition());
		Settings.touchSensitivity = sbSensitivity.getProgress() + 1;
		Settings.preventSleep = chkSleep.isChecked();
		Settings.trainingCueBall = chkTraining.isChecked();
		Settings.useVBOs = chkVBOs.isChecked();
		Settings.SaveUserSettings(this);
	}
}

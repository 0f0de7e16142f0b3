/*
 * Runs the carrom game screen. It inflates the board layout, wires the GL view's score panels,
 * labels and player images, and sends menu, key and trackball input to the view's HandleKeyDown.
 * Game code talks back through the static GameBoard.alertHandler, which this activity installs in
 * onCreate and clears in onDestroy. Each message code there selects a dialog, toast, score update
 * or background notice fetch. Lifecycle methods manage shared static state: the sound manager is
 * rebuilt on every resume and dropped on pause, a static wake lock is taken on resume and released
 * on pause or exit, and the static renderer is torn down only when the activity is really
 * finishing.
 */
package com.sybevel.Carrom3DFull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.sybevel.Carrom3DFull.GameSelection.GameSelection;
import com.sybevel.Carrom3DFull.GameSelection.ShowAds;
import com.sybevel.Carrom3DFull.GameServer.GameServerClient;
import com.sybevel.Carrom3DFull.GameServer.GameServerClient.ChatMsg;
import com.sybevel.Carrom3DFull.Settings.Settings;

/**
 * Also receives ad-dismiss callbacks through ShowAds.DismissListener.
 */
public class Carrom3DActivity extends Activity implements ShowAds.DismissListener
{
	/**
	 * Game surface, which also holds the score panel, label and player image views that
	 * UpdateScoreBoard changes.
	 */
	private GLView mGLView;

	private static final boolean DEBUG_CHECK_GL_ERROR = false;

	/**
	 * Static, so it outlives one activity instance; AcquireLock releases any held lock before
	 * taking a new one, so this field holds at most one lock.
	 */
	private static PowerManager.WakeLock wLock = null;

	/**
	 * These four flags mirror booleans in the "Carrom3DExtra" preferences; onResume reloads them,
	 * and each one-time alert sets its flag and commits it when dismissed.
	 */
	boolean quickHelpAlertDisplayed = false;
	boolean swipeToShootAlertDisplayed = false;
	boolean sensitivityAlertDisplayed = false;
	boolean repositionAlertDisplayed = false;
	/**
	 * Shot clock label driven by ShowShotClock; it is hidden whenever the clock value is zero or
	 * less.
	 */
	private TextView txtClock;

	/**
	 * Ad helper used for the interstitial loaded in onCreate and shown in EndActivity.
	 */
	ShowAds showAds = new ShowAds();

	private final byte[] msgIV = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private final String msgPW = "YOUR_MESSAGE_PASSWORD";

	/**
	 * User settings are restored first, because the code below reads Settings flags such as
	 * slender and preventSleep-related state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Settings.RestoreUserSettings(this);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// xdpi is the physical horizontal pixel density, while density is the logical scale factor
		// (1.0 at the baseline density) used to scale sizes elsewhere.
		Settings.screenDensity = dm.xdpi;
		Settings.densityScaling = dm.density;

		// Window features must be requested before setContentView, because the platform rejects
		// requestWindowFeature once content has been added.
		setFullscreen();
		setNoTitle();
		// The board posts UI requests to this handler; onDestroy clears it again only if it still
		// points at this instance's handler.
		GameBoard.alertHandler = alertHandler;

		// Makes the hardware volume keys adjust the music stream that the game sounds play on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.board);
		mGLView = findViewById(R.id.glview);
		mGLView.leftPnl = findViewById(R.id.LeftPnl);
		mGLView.rightPnl = findViewById(R.id.RightPnl);
		mGLView.textView1 = findViewById(R.id.TextView01);
		mGLView.textView2 = findViewById(R.id.TextView02);
		mGLView.imgPlayer1 = findViewById(R.id.imgPlayer1);
		mGLView.imgPlayer2 = findViewById(R.id.imgPlayer2);
		if (Settings.isGoogleTV) {
			mGLView.textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			mGLView.textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
		}
		// The overlay labels, panels and images are marked non-clickable so that they do not
		// consume touch events.
		mGLView.textView1.setClickable(false);
		mGLView.textView2.setClickable(false);
		mGLView.leftPnl.setClickable(false);
		mGLView.rightPnl.setClickable(false);
		mGLView.imgPlayer1.setClickable(false);
		mGLView.imgPlayer2.setClickable(false);
		
		// Static references let GameBoard reach the score panels without holding the activity.
		GameBoard.ScorePanelLeft = mGLView.leftPnl;
		GameBoard.ScorePanelRight = mGLView.rightPnl;

		txtClock = findViewById(R.id.txtClock);

		
		// Gives the GL view input focus so it receives key events first.
		mGLView.requestFocus();

		GameSelection.showInterstitialAd = Settings.slender;
		// Each creation of this screen counts as one game played, and the count is saved at once
		// so it survives a crash or kill.
		GameSelection.numGamesPlayed++;
		Settings.UpdatePrefInt(this, "numGamesPlayed", GameSelection.numGamesPlayed);	//	we increment the number of games

		// (int)(Math.random() * 100) gives 0 to 99, and "<= 75" accepts 76 of those 100 values, so
		// the interstitial is preloaded on about 76% of games when slender is set.
		if (Settings.slender && (((int)(Math.random() * 100)) <= 75))
			showAds.LoadIntertitialAd(this);
	}

	/**
	 * Shows the "online" string as a long green toast, and only when showToast is true.
	 */
	private void ShowOnlineIcon(int val, boolean showToast) {
		if (showToast)
			ShowToast(getString(R.string.msg_online), false, false);
	}

	/**
	 * Chat opens only when a server client and its virtual board both exist and the board's
	 * allowChat is non-zero; in every other case the user gets the chat-disabled dialog.
	 */
	private void OpenChatWindow(Object from) {
		if (GameBoard.gsvrClient != null 
				   && GameBoard.gsvrClient.virtualBoard != null
				   && GameBoard.gsvrClient.virtualBoard.allowChat != 0)			
		{
			Intent intent = new Intent();
			intent.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.ChatActivity");
			startActivity(intent);		
		}
		else {
			ShowChatDisallowedDlg();
		}
	}

	/**
	 * The dialog is not cancelable, so it closes only through its single OK button. Any exception
	 * from creating or showing the dialog is swallowed, so the alert is simply skipped; the same
	 * pattern appears in every dialog below.
	 */
	private void ShowChatDisallowedDlg() {
		AlertDialog.Builder db = new AlertDialog.Builder(this);

		db.setCancelable(false);			
		db.setTitle("禁用聊天");
		db.setMessage("在线聊天目前不可用或已被你的对手禁用!");

		db.setPositiveButton("确定", new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		try
		{
			AlertDialog dlg = db.create();
            dlg.show();
		}
		catch (Exception exx)
		{
		}
	}

	
	/**
	 * Both buttons set the flag and commit it, so either answer stops this alert from returning.
	 * "Yes" also opens the help web page at index 6, the same page the Space and H keys open.
	 */
	private void ShowQuickHelpAlert(final SharedPreferences userSettings) {
		if (!quickHelpAlertDisplayed) {
			AlertDialog.Builder db = new AlertDialog.Builder(this);

			db.setCancelable(false);			
			db.setTitle("快速帮助");
			db.setMessage("你想查看有关操作控制吗?\n\n您也可以在帮助部分查看或按[空格]或H键，如果有的话.");

			db.setPositiveButton("是", new OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					quickHelpAlertDisplayed = true;
					SharedPreferences.Editor editor = userSettings.edit();
					editor.putBoolean("quickHelpAlertDisplayed", quickHelpAlertDisplayed);
					editor.commit();
					Intent intent = new Intent();
					intent.putExtra("helpidx", 6);
					intent.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.Help.WebViewActivity");
					startActivity(intent);			
				}
			});

			db.setNegativeButton("否", new OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					quickHelpAlertDisplayed = true;
					SharedPreferences.Editor editor = userSettings.edit();
					editor.putBoolean("quickHelpAlertDisplayed", quickHelpAlertDisplayed);
					editor.commit();
				}
			});
			
			try
			{
				AlertDialog dlg = db.create();
	            dlg.show();
			}
			catch (Exception exx)
			{
			}
		}
	}

	/**
	 * Enabling switches the in-memory shoot option to Both; the flag is committed for either
	 * choice.
	 */
	private void ShowSwipeToShootAlert(final SharedPreferences userSettings) {
		if (!swipeToShootAlertDisplayed) {
			AlertDialog.Builder db = new AlertDialog.Builder(this);

			db.setCancelable(false);			
			db.setTitle("滑动击球");
			db.setMessage("在启用触摸的设备上，你现在可以通过轻扫球杆发球。是否启用此功能?\n\n您还可以在常规设置里启用此功能.");

			db.setPositiveButton("启用", new OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Settings.eShootOption = Settings.ShootOptions.Both;
					swipeToShootAlertDisplayed = true;
					SharedPreferences.Editor editor = userSettings.edit();
					editor.putBoolean("swipeToShootAlertDisplayed", swipeToShootAlertDisplayed);
					editor.commit();
				}
			});

			db.setNegativeButton("暂不启用", new OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					swipeToShootAlertDisplayed = true;
					SharedPreferences.Editor editor = userSettings.edit();
					editor.putBoolean("swipeToShootAlertDisplayed", swipeToShootAlertDisplayed);
					editor.commit();
				}
			});
			
			try
			{
				AlertDialog dlg = db.create();
	            dlg.show();
			}
			catch (Exception exx)
			{
			}
		}
	}

	/**
	 * A single OK button records that the touch sensitivity tip has been seen.
	 */
	private void ShowSensitivityAlert(final SharedPreferences userSettings) {
		if (!sensitivityAlertDisplayed) {
			AlertDialog.Builder db = new AlertDialog.Builder(this);

			db.setCancelable(false);			
			db.setTitle("触摸灵敏度");
			db.setMessage("在启用触摸的设备上，如果你觉得游戏的画面超过或低于您的触摸敏感度，你可以调节屏幕上的灵敏度设置.");

			db.setPositiveButton("确定", new OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					sensitivityAlertDisplayed = true;
					SharedPreferences.Editor editor = userSettings.edit();
					editor.putBoolean("sensitivityAlertDisplayed", sensitivityAlertDisplayed);
					editor.commit();
				}
			});
			
			try
			{
				AlertDialog dlg = db.create();
	            dlg.show();
			}
			catch (Exception exx)
			{
			}
		}
	}

	/**
	 * A single OK button records that the repositioning tip has been seen.
	 */
	private void ShowRepositionAlert(final SharedPreferences userSettings) {
		if (!repositionAlertDisplayed) {
			AlertDialog.Builder db = new AlertDialog.Builder(this);

			db.setCancelable(false);			
			db.setTitle("重要提示/发球");
			db.setMessage("你打中母球或击在桌案上以后，如果觉得不满意可以按下返回键重新定位.");

			db.setPositiveButton("确定", new OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					repositionAlertDisplayed = true;
					SharedPreferences.Editor editor = userSettings.edit();
					editor.putBoolean("repositionAlertDisplayed", repositionAlertDisplayed);
					editor.commit();
				}
			});
			
			try
			{
				AlertDialog dlg = db.create();
	            dlg.show();
			}
			catch (Exception exx)
			{
			}
		}
	}

	/**
	 * Shows an incoming chat text as a long toast that uses the chat layout instead of the green
	 * or red status layouts.
	 */
	private void ShowChatMessage(ChatMsg msg) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toastchat, findViewById(R.id.ToastChatRoot));

		TextView text = layout.findViewById(R.id.TextView01);
		text.setText(msg.msg);

		Toast toast = new Toast(this);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();		
	}

	
	/**
	 * A value of zero or less hides the label; for example, 5 shows "5" and makes the label
	 * visible.
	 */
	private void ShowShotClock(int val) {
		if (val <= 0)
			txtClock.setVisibility(View.GONE);
		else
		{
			txtClock.setText(Integer.toString(val));
			txtClock.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Item ids 1 to 6 are the ones onOptionsItemSelected handles first.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 1, 0, R.string.Menu_New).setIcon(R.drawable.restart);
		menu.add(0, 2, 0, R.string.Menu_Load).setIcon(R.drawable.resume);
		menu.add(0, 3, 0, R.string.Menu_Settings).setIcon(R.drawable.settings);
		menu.add(0, 4, 0, R.string.Menu_Help).setIcon(R.drawable.help);
		menu.add(0, 5, 0, R.string.Menu_Cash).setIcon(R.drawable.cash);
		menu.add(0, 6, 0, R.string.Menu_Info).setIcon(R.drawable.info);

		return true;
	}

	/**
	 * Returning false stops the system options menu from being displayed; the Menu key instead
	 * opens the custom dialog through dispatchKeyEvent and ShowMenu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return false;
	}

	/**
	 * Confirming sends the custom code 10500 to the view's HandleKeyDown as a synthetic key-down
	 * event, and the view carries out the restart from there. Cancel does nothing.
	 */
	private void ShowRestartDlg() {
		AlertDialog.Builder db = new AlertDialog.Builder(this);

		db.setCancelable(false);			
		db.setTitle("重新开始");
		db.setMessage("你确定要重新开始吗?");

		db.setPositiveButton("确定", new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				mGLView.HandleKeyDown(10500, new KeyEvent(KeyEvent.ACTION_DOWN, 10500));
			}
		});

		db.setNegativeButton("取消", new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});

		try
		{
			AlertDialog dlg = db.create();
            dlg.show();
		}
		catch (Exception exx)
		{
		}
	}

	/**
	 * Confirming sends the custom code 10000 through the same synthetic key path as the restart
	 * dialog.
	 */
	private void ShowResumeDlg() {
		AlertDialog.Builder db = new AlertDialog.Builder(this);

		db.setCancelable(false);			
		db.setTitle("加载游戏存档");
		db.setMessage("你确定要恢复上次游戏的存档吗?");

		db.setPositiveButton("是", new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				mGLView.HandleKeyDown(10000, new KeyEvent(KeyEvent.ACTION_DOWN, 10000));
			}
		});

		db.setNegativeButton("否", new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});

		try
		{
			AlertDialog dlg = db.create();
            dlg.show();
		}
		catch (Exception exx)
		{
		}
	}

	/**
	 * Ids 1 and 2 ask for confirmation, and ids 3 to 6 start activities. Ids 11 to 19 and 101 to
	 * 103 are turned into key codes for the view. Any other id returns false, and so does a failed
	 * start for ids 3 to 5. Id 6 has no try block, so a failure to start it propagates.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;

        switch (item.getItemId())
        {
        	case 1: { // Reset Game
        		ShowRestartDlg();
        		break;
        	}

        	case 2: { // Resume Game
        		ShowResumeDlg();
        		break;
        	}

        	case 3: {				
        		Intent intent = new Intent();
        		ret = true;        		
        		intent.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.Settings.SettingsActivity");
        		try {
        			startActivity(intent);
        		}
        		catch (Exception exx)
        		{
            		ret = false;        			
        		}
        		break;
        	}				
        	case 4: {			
        		Intent intent = new Intent();
        		ret = true;        		
        		intent.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.Help.HelpActivity");
        		try {
        			startActivity(intent);
        		}
        		catch (Exception exx)
        		{
            		ret = false;        			
        		}
        		break;
        	}				
        	case 5: {
        		Intent intent = new Intent();
        		ret = true;        		       		
				intent.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.ScoresActivity");
        		try {
        			startActivity(intent);
        		}
        		catch (Exception exx)
        		{
            		ret = false;        			
        		}
        		break;
        	}				

        	case 6: {		
				Intent intent = new Intent();
				intent.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.InfoActivity");
				startActivity(intent);			
				break;
			}

        	case 11: {
        		mGLView.HandleKeyDown(KeyEvent.KEYCODE_S, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
        		break;
        	}
        	
        	case 12: {
        		mGLView.HandleKeyDown(KeyEvent.KEYCODE_U, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_U));
        		break;
        	}
        	
        	case 13: {
        		mGLView.HandleKeyDown(KeyEvent.KEYCODE_H, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
        		break;
        	}
        	
        	case 14: {
        		mGLView.HandleKeyDown(KeyEvent.KEYCODE_K, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_K));
        		break;
        	}
        	
        	case 15: {
        		mGLView.HandleKeyDown(KeyEvent.KEYCODE_8, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
        		break;
        	}
        	
        	case 16: {
        		mGLView.HandleKeyDown(KeyEvent.KEYCODE_9, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
        		break;
        	}

        	case 17: {
        		mGLView.HandleKeyDown(KeyEvent.KEYCODE_EQUALS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_EQUALS));
        		break;
        	}

        	case 18: {
        		mGLView.HandleKeyDown(KeyEvent.KEYCODE_R, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R));
        		break;
        	}

        	case 19: {
        		mGLView.HandleKeyDown(KeyEvent.KEYCODE_POUND, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
        		break;
        	}

        	case 101: {
        		mGLView.HandleKeyDown(10001, new KeyEvent(KeyEvent.ACTION_DOWN, 10001));
        		break;
        	}

        	case 102: {
        		mGLView.HandleKeyDown(10002, new KeyEvent(KeyEvent.ACTION_DOWN, 10002));
        		break;
        	}
        	
        	case 103: {
        		mGLView.HandleKeyDown(KeyEvent.KEYCODE_SLASH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SLASH));
        		break;
        	}

        	default: {
        		ret = false;
        		break;
        	}
        }

        return ret;
	}
	
    /**
     * Saving in onStop keeps settings changed during play, such as the swipe option, when the
     * screen goes to the background.
     */
    @Override
    protected void onStop()
    {
		super.onStop();
		Settings.SaveUserSettings(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * The wake lock is released before anything else. The sound manager is released and nulled so
	 * that no sound plays while paused; onResume creates a fresh one.
	 */
	@Override
	protected void onPause()
	{
	    ReleaseLock();
		super.onPause();
		if (GameBoard.spMgr != null)
			GameBoard.spMgr.release();
		
		GameBoard.spMgr = null;
		mGLView.onPause();

		if (canShowAds)
			ShowAds.HideGameScreenAds(this);
	}

	/**
	 * Any sound manager still present is released before a new one is created, so at most one is
	 * alive at a time.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if (GameBoard.spMgr != null)
			GameBoard.spMgr.release();
		GameBoard.spMgr = new SoundManager(this);
		GameBoard.spMgr.init();

		mGLView.onResume();

		AcquireLock();
		
		SharedPreferences userSettings = getSharedPreferences("Carrom3DExtra", MODE_PRIVATE);

		// The flags are reread on every resume. The else-if chain shows at most one tip per
		// resume, the earliest one not yet seen. For example, after quick help is answered, the
		// next resume shows the swipe tip.
		quickHelpAlertDisplayed = userSettings.getBoolean("quickHelpAlertDisplayed", false);
		swipeToShootAlertDisplayed = userSettings.getBoolean("swipeToShootAlertDisplayed", false);
		sensitivityAlertDisplayed = userSettings.getBoolean("sensitivityAlertDisplayed", false);
		repositionAlertDisplayed = userSettings.getBoolean("repositionAlertDisplayed", false);

		if (!quickHelpAlertDisplayed) {
			ShowQuickHelpAlert(userSettings);
		}
		else if (!swipeToShootAlertDisplayed) {
			ShowSwipeToShootAlert(userSettings);
		}
		else if (!sensitivityAlertDisplayed) {
			ShowSensitivityAlert(userSettings);
		}
		else if (!repositionAlertDisplayed) {
			ShowRepositionAlert(userSettings);
		}

		// Only marks the check as pending; TryShowAds acts on it during a later score update.
		if (canShowAds)
			checkSpaceForAds = true;	
	}

	// Menu key opens the game menu, Space/H open quick help, A asks to restart;
	// everything else goes to the game view first.
	@Override
	public boolean dispatchKeyEvent(KeyEvent ev)
	{
		// Returns true (consumed) for every path except when neither the view nor the Back
		// handling takes the key; in that case the platform's default dispatch decides.
		boolean ret = true;
		int keyCode = ev.getKeyCode();
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// Only the release opens the menu; the press is still reported as consumed so it does
			// not reach the default handling.
			if (ev.getAction() == KeyEvent.ACTION_UP)
				ShowMenu();
		}
		else if ((keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_H) && ev.getAction() == KeyEvent.ACTION_UP)
		{
			Intent intent = new Intent();
			intent.putExtra("helpidx", 6);
			intent.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.Help.WebViewActivity");
			startActivity(intent);
		}
		else if (keyCode == KeyEvent.KEYCODE_A && ev.getAction() == KeyEvent.ACTION_UP)
		{
			ShowRestartDlg();
		}
		else
		{
			// Key-down events for Space, H and A also arrive here, because the branches above only
			// match ACTION_UP.
			if (!mGLView.HandleKeyDown(keyCode, ev))
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
					ShowExitAlert();
				else
					ret = super.dispatchKeyEvent(ev);
			}
		}
		return ret;
	}

    /**
     * Hides the status bar and title bar; it must run before setContentView, as onCreate does.
     */
    public void setFullscreen()
    {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void setNoTitle()
    {
		// this is for the standard android title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * The view gets the first chance at trackball input, and the platform gets it only when the
     * view returns false.
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev)
    {
		return mGLView.HandleTrackballEvent(ev) ? true : super.dispatchTrackballEvent(ev);
    }

	/**
	 * Any held lock is released and cleared first, so turning off preventSleep between resumes
	 * leaves no lock held. The dim wake lock keeps the screen on but dimmed, and ON_AFTER_RELEASE
	 * resets the screen timeout when the lock is released. Failures are swallowed, leaving the
	 * screen free to sleep.
	 */
	void AcquireLock()
	{
		try
		{
			if (wLock != null && wLock.isHeld())
				wLock.release();
			wLock = null;

	    	if (Settings.preventSleep)
	    	{
				PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
				wLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "");
				wLock.acquire();
	    	}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Only clears the field when the lock was actually held; a lock that is not held stays
	 * referenced until AcquireLock replaces it.
	 */
	void ReleaseLock()
	{
		try
		{
			if (wLock != null && wLock.isHeld())
			{
				wLock.release();
				wLock = null;
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * The game is saved only when asked and when both the static renderer and its board exist.
	 * When slender is set, the received interstitial is shown before the activity finishes.
	 */
	void EndActivity(boolean save)
	{
		if (save && GLView.renderer != null && GLView.renderer.board != null)
			GLView.renderer.board.SaveGame();

		ReleaseLock();
		
		if (Settings.slender) {
			showAds.showReceivedAd();
			finish();
		}
		else {
			finish();
		}
	}

	@Override
	public void onDismissAd() {
	}

	/**
	 * Number of score updates to skip before trying ads. With 1, the first update only lowers it
	 * to 0, and the second update calls TryShowAds.
	 */
	int skipScoreUpdates = 1;

	/**
	 * isFinishing separates a real exit from a configuration rebuild. Only a real exit closes the
	 * server client, queues renderer cleanup and frees shaders. The finally block nulls the static
	 * renderer even if cleanup throws, so the next game starts with a new one.
	 */
	@Override
	protected void onDestroy() {
		if (this.isFinishing()) {
			try {
				if (GLView.renderer != null) {
					if (GLView.renderer.board != null)
						GLView.renderer.board.PreCloseServerClient();
					GLView.renderer.AddUserCommand(UserCommandType.CleanUp);
				}
				Shaders.cleanUp();
			}
			catch (Exception ex) {
			}
			finally {
				GLView.renderer = null;
			}
		}
		// The board's static handler must not keep this finished screen alive.
		if (GameBoard.alertHandler == alertHandler)
			GameBoard.alertHandler = null;
		super.onDestroy();
	}

    /**
     * "Join now" sends KEYCODE_J with a null event, so the view's handling of this code must not
     * rely on the event object.
     */
    private void ShowJoinNetworkAlert()
    {
		AlertDialog.Builder db = new AlertDialog.Builder(this);

		db.setCancelable(false);			
		db.setTitle("加入在线对战");
		db.setMessage("即将进入在线对战.");

		db.setPositiveButton("立刻加入", new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				mGLView.HandleKeyDown(KeyEvent.KEYCODE_J, null);			
			}
		});

		db.setNegativeButton("取消", new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		try
		{
			AlertDialog dlg = db.create();
            dlg.show();
		}
		catch (Exception exx)
		{
		}
    }

	/**
	 * Informational only: OK dismisses the dialog and play continues with the next frame.
	 */
	private void ShowFrameConcededAlert() {
		AlertDialog.Builder db = new AlertDialog.Builder(this);

		db.setCancelable(false);
		db.setTitle("Frame Conceded");
		db.setMessage("Your opponent has conceded this frame (or round). The game will continue with the next frame.");

		db.setPositiveButton("确定", new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {				
				dialog.dismiss();
			}
		});

		try
		{
			AlertDialog dlg = db.create();
            dlg.show();
		}
		catch (Exception exx)
		{
		}
	}

    /**
     * Custom dialog that replaces the options menu. It uses the same restart and resume
     * confirmations and the same activity targets as onOptionsItemSelected. Every item closes the
     * dialog after acting.
     */
    private void ShowMenu() {
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.gamemenu);
        dialog.setCancelable(true);

        Window w = dialog.getWindow();

        w.setBackgroundDrawableResource(R.drawable.menuwnd);
        w.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        android.view.View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();

                if (id == R.id.restart) {
                	ShowRestartDlg();
                }
                else if (id == R.id.resume) {
                	ShowResumeDlg();
                }
                else if (id == R.id.settings) {
            		Intent intent = new Intent();
            		intent.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.Settings.SettingsActivity");
            		startActivity(intent);                	
                }
                else if (id == R.id.help) {
            		Intent intent = new Intent();
            		intent.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.Help.HelpActivity");
            		startActivity(intent);                	
                }
                else if (id == R.id.cash) {
            		Intent intent = new Intent();
            		intent.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.ScoresActivity");
            		startActivity(intent);                	
                }
                else if (id == R.id.info) {
    				Intent intent = new Intent();
    				intent.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.InfoActivity");
    				startActivity(intent);                	
                }

                dialog.dismiss();
            }
        };

        TextView tv;
        
        tv = dialog.findViewById(R.id.restart);
        tv.setOnClickListener(menuListener);
        
        tv = dialog.findViewById(R.id.resume);
        tv.setOnClickListener(menuListener);

        tv = dialog.findViewById(R.id.settings);
        tv.setOnClickListener(menuListener);

        tv = dialog.findViewById(R.id.help);
        tv.setOnClickListener(menuListener);

        tv = dialog.findViewById(R.id.cash);
        tv.setOnClickListener(menuListener);

        tv = dialog.findViewById(R.id.info);
        tv.setOnClickListener(menuListener);
        
        dialog.show();
    }

    /**
     * Fetches the server notice off the UI thread, passing the timestamp of the last notice seen.
     * onPostExecute runs on the UI thread, where the dialog can be shown; a null result shows
     * nothing.
     */
    private class CheckServerNotifTask extends AsyncTask<Object, Void, String> {

        protected String doInBackground(Object... params) {
            return GameServerClient.GetServerNotif(Settings.serverNotifTS);
        }

        protected void onPostExecute(String result) {
        	if (result != null) {	//	parse and display
        		try {
        			DisplayServerNotification(result);
        		} catch (Exception e) {
        		}
        	}
        }
    }

	/**
	 * The decoded bytes become a String using the platform's default charset.
	 */
	private String base64Decode(String encoded) {
				byte[] bytesData = Base64.decode(encoded, Base64.DEFAULT);
				return new String(bytesData);
	}

	
	/**
	 * Expects Base64 text that decodes to a body, then "||||", then a hexadecimal checksum. The
	 * first 14 characters of the body are a timestamp, and the rest is the message. It returns
	 * silently if the separator is missing or leading, if the checksum does not match, if the body
	 * is 14 characters or fewer, or if the timestamp is not newer.
	 */
	private void DisplayServerNotification(String encrMsg)
	{
		if (encrMsg == null || encrMsg.length() == 0)
			return;

		AlertDialog.Builder db;
		try {
			
			String msg = base64Decode(encrMsg);
			int en = msg.indexOf("||||");
			// indexOf returns -1 when the separator is missing and 0 when the body is empty, so
			// both cases stop here.
			if (en <= 0) return;

			String msg1 = msg.substring(0, en);
			String chksumStr = msg.substring(en+4);
			// A checksum that is not valid hexadecimal throws, and the catch below drops the
			// notice.
			int chksumIn = Integer.parseInt(chksumStr, 16);
			int msgLen = msg1.length();
			byte[] seq = msg1.getBytes("UTF-8");

			if (msgLen <= 0) return;

			// The hash starts from the body's character count and is XORed with the first msgLen
			// UTF-8 bytes. Bytes are signed, so the final mask keeps it in 0 to 255.
			int hash = msgLen;
			for (int i = 0; i < msgLen; i++)
				hash ^= seq[i];
			hash &= 0xff;

			// Each byte lane stays 8 bits wide because the hash is already masked. For example,
			// with hash 0x10: 0x10<<24 | 0x76<<16 | 0x89<<8 | 0xEF = 0x107689EF. With msgLen 20,
			// XOR with 400 (0x190) gives 0x1076887F.
			int chksum = ((hash & 0x7F) << 24)
					   | ((hash ^ 0x66) << 16)
					   | ((hash ^ 0x99) <<  8)
					   | ( hash ^ 0xff       );
			chksum ^= ((msgLen * msgLen) & 0x7FFFFFFF);

			if (chksum != chksumIn || msgLen <= 14)
				return;
			
			String notifTS = msg1.substring(0, 14);
			// compareTo is lexicographic, which orders fixed-width 14-character timestamps
			// correctly. An equal or older timestamp is ignored, so each notice is shown only
			// once.
			if (Settings.serverNotifTS != null && notifTS.compareTo(Settings.serverNotifTS) <= 0)
				return;
			
			// The timestamp is saved before the dialog is shown, so the notice counts as seen even
			// if showing it fails.
			Settings.serverNotifTS = notifTS;
			Settings.UpdatePrefString(this, "serverNotifTS", Settings.serverNotifTS);

			db = new AlertDialog.Builder(this);

			db.setCancelable(true);			
			db.setTitle("公告");
			db.setMessage(msg1.substring(14));

			db.setPositiveButton("确定", new OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {				
					dialog.dismiss();
				}
			});
		}
		catch (Exception e) {
			return;
		}

		try
		{
			AlertDialog dlg = db.create();
            dlg.show();
		}
		catch (Exception exx)
		{
		}
	}
	/**
	 * An arg1 of 2 means the invitation was declined, 0 means the opponent conceded, and any other
	 * value means the opponent chose not to continue. OK ends the activity without saving.
	 */
	private void ShowBoardAbandonedAlert(int arg1) {
		AlertDialog.Builder db = new AlertDialog.Builder(this);

		db.setCancelable(false);
		if (arg1 == 2) {
			db.setTitle("拒绝邀请");
			db.setMessage("你的好友已经拒绝了本次邀请. 你的在线对战将结束.");
		}
		else {
			db.setTitle("游戏结束");
			if (arg1 == 0)
				db.setMessage("你的对手已认输.恭喜你赢了!!");
			else
				db.setMessage("你的对手选择不继续比赛.你的在线对战游戏即将结束.");
		}

		db.setPositiveButton("确定", new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				EndActivity(false);
			}
		});
		try
		{
			AlertDialog dlg = db.create();
            dlg.show();
		}
		catch (Exception exx)
		{
		}
	}

	/**
	 * In network play with an exit penalty, "quit" records stats (0, 1, 1) before the board's exit
	 * handling, and "concede" appears when the board allows it. Other network games just confirm
	 * the exit. Local games exit with a save, and when concede is allowed the neutral button calls
	 * ConcedeGameFromUI instead. Cancel leaves the game running.
	 */
	private void ShowExitAlert() {
		AlertDialog.Builder db = new AlertDialog.Builder(this);
		
		db.setCancelable(false);			
		db.setTitle("退出确认");

		if (GameBoard.networkPlay) {
			if (GLView.renderer != null && GLView.renderer.board != null && GLView.renderer.board.IsPlayingNetworkOpponent() && GLView.renderer.board.HasPenaltyForNetworkExit()) {
				if (GLView.renderer.board.canConcede)
					db.setMessage("继续还是退出游戏?如果退出游戏,你就会输掉比赛，以及在这场比赛中累计的金币.");
				else
					db.setMessage("即将退出在线游戏.你会输掉比赛并且你在比赛中积累的金币全都归你的对手所有.");
				db.setPositiveButton("退出", new OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {				
						// The renderer and board are checked again at click time because they can
						// be torn down while the dialog is open.
						if (GLView.renderer != null && GLView.renderer.board != null) {
							if (GLView.renderer.board.IsPlayingNetworkOpponent() && GLView.renderer.board.HasPenaltyForNetworkExit())
								GameSelection.UpdateStats(0, 1, 1);
							GLView.renderer.board.DoOnExitStuff();
						}
						EndActivity(false);
					}
				});
				if (GLView.renderer.board.canConcede) {
					db.setNeutralButton("认输", new OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {				
							if (GLView.renderer != null && GLView.renderer.board != null) 
								GLView.renderer.board.ConcedeGameFromUI();
						}
					});
				}
			}
			else {
				db.setMessage("即将退出这场游戏.请确定.");

				db.setPositiveButton("确定", new OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {				
						if (GLView.renderer != null && GLView.renderer.board != null) {
							if (GLView.renderer.board.IsPlayingNetworkOpponent() && GLView.renderer.board.HasPenaltyForNetworkExit())
								GameSelection.UpdateStats(0, 1, 1);
							GLView.renderer.board.DoOnExitStuff();
						}
						EndActivity(false);
					}
				});
			}
		}
		else {
			if (GLView.renderer.board.canConcede)
				db.setMessage("你要重来、继续还是退出这场比赛?");
			else
				db.setMessage("即将退出比赛.请确定.");
				
			db.setPositiveButton(GLView.renderer.board.canConcede ? "退出" : "确定", new OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {				
					EndActivity(true);
				}
			});

			if (GLView.renderer.board.canConcede) {
				db.setNeutralButton("重来", new OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {				
						if (GLView.renderer != null && GLView.renderer.board != null) 
							GLView.renderer.board.ConcedeGameFromUI();
					}
				});
			}
		}
		
		db.setNegativeButton("取消", new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		try
		{
			AlertDialog dlg = db.create();
            dlg.show();
		}
		catch (Exception exx)
		{
		}
	}
	
	/**
	 * "Nominate" starts ball and pocket selection on the board, and "Safety" calls a safety shot.
	 * The dialog cannot be dismissed without choosing one.
	 */
	private void ShowSafetyConfirm(final GameBoard board) {
		AlertDialog.Builder db = new AlertDialog.Builder(this);

		db.setCancelable(false);
		db.setTitle("Nominate Ball");
		db.setMessage("A ball and a pocket must be nominated (called) before shooting. To nominate, you must tap on a ball and a pocket. Would you like to do that now or call a Safety?");
	
		db.setPositiveButton("Nominate", new OnClickListener() {
	
			public void onClick(DialogInterface dialog, int which) {				
				board.NominateBall();
			}
		});
	
		db.setNegativeButton("Safety", new OnClickListener() {
	
			public void onClick(DialogInterface dialog, int which) {				
				board.CallSafety();
			}
		});
	
		try
		{
			AlertDialog dlg = db.create();
	        dlg.show();
		}
		catch (Exception exx)
		{
		}
	}
	

	/**
	 * A rotation or size change moves the panels, so the current ads are hidden and the space
	 * check runs again on the next score update.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    if (canShowAds) {
	    	checkSpaceForAds = true;
	        ShowAds.HideGameScreenAds(this);
	    }
	}

	
	/**
	 * A gameOver of true (message 6) always offers a retry. Otherwise, type 1 or 2 is a game end,
	 * 3 a frame end, 4 a round end, and any other value a completed board. The positive button
	 * resets the board with gameOver passed through; the negative button saves and exits.
	 */
	private void ShowGameOrBoardOverAlert(final boolean gameOver, final GameBoard board, int type) {
		AlertDialog.Builder db = new AlertDialog.Builder(this);
		String playStr;

		db.setCancelable(false);

		if (gameOver) {
			db.setTitle("游戏结束");
			db.setMessage("你要重试吗?");
			playStr = "重试";

		}
		else {
			if (type == 1 || type == 2) {
				db.setTitle("游戏结束");
				db.setMessage("你要重试吗?");
				playStr = "重试";
			}
			else if (type == 3) {
				db.setTitle("Frame has ended");
				db.setMessage("你要重试吗?");
				playStr = "重试";
			}
			else if (type == 4) {
				db.setTitle("回合完成");
				db.setMessage("你想继续吗?");
				playStr = "再来";
			}
			else {
				db.setTitle("Board Completed");
				db.setMessage("Would you like to continue this game with the next board?");
				playStr = "继续";
			}
		}

		db.setPositiveButton(playStr, new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				board.ResetGame(gameOver, true);
			}
		});

		db.setNegativeButton("不，谢谢", new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				EndActivity(true);
			}
		});
		
		try
		{
			AlertDialog dlg = db.create();
	        dlg.show();
		}
		catch (Exception exx)
		{
		}
	}

    // Handles UI requests posted by the game board
    private Handler alertHandler = new Handler()
    {
        // Created by the no-argument Handler constructor while the activity is built, so it runs
        // on the main thread's looper; board code can post here from any thread. Codes not listed
        // are ignored.
        @Override
        public void handleMessage(Message msg)
        {
        	switch (msg.what) {
        		case 1 : {
        			ShowBoardAbandonedAlert(msg.arg1);
        			break;
        		}
        		case 2 :
        		case 3 : {
        			String s = (String)msg.obj;
        			// Code 3 gives a short toast and code 2 a long one; an arg1 of 1 selects the
        			// red layout instead of the green one.
        			ShowToast(s, msg.what == 3, msg.arg1 == 1);
        			break;
        		}
        		case 4 : case 6: {
        			ShowGameOrBoardOverAlert(msg.what == 6,  (GameBoard)msg.obj, msg.arg1);
        			break;
        		}
        		case 5 : {
        			// The scores are applied only when obj is an array of exactly two strings;
        			// arg1 and arg2 carry the player image resource ids.
        			String[] results = (String[])msg.obj;
        			if (results != null && results.length == 2)
        				UpdateScoreBoard(results[0], results[1], msg.arg1, msg.arg2);
        			break;
        		}
        		case 9 : {
        			// obj must be an Integer; it is unboxed here, so a null value would throw.
        			ShowOnlineIcon((Integer)msg.obj, msg.arg1 == 1);
        			break;
        		}
        		case 10 : {
        			ShowExitAlert();
            		break;
        		}
        		case 12 : {
        			ShowShotClock(msg.arg1);
        			break;
        		}
        		
        		case 15 : {
        			ShowSafetyConfirm((GameBoard)msg.obj);
        			break;
        		}
        		
        		case 17 : {
        			OpenChatWindow(msg.obj);
        			break;
        		}	

        		case 18 : {
        			ShowChatMessage((ChatMsg)msg.obj);
        			break;
        		}	

        		case 20: {
        			ShowJoinNetworkAlert();        			
        			break;
        		}

        		case 25: {
        			ShowMenu();       			
        			break;
        		}

        		case 26: {
        			ShowFrameConcededAlert();       			
        			break;
        		}

        		case 99 : {
        			// Starts a new background fetch on every message; duplicate notices are
        			// filtered by the timestamp check.
        			new CheckServerNotifTask().execute();
        			break;
        		}
        	}
        }
    };

	/**
	 * Set by onResume and onConfigurationChanged, and cleared by TryShowAds once it measures, so
	 * each trigger gives at most one ad attempt.
	 */
	boolean checkSpaceForAds = false;
	/**
	 * Decided once per instance. The random value runs from 0 to 99, and "<= 90" accepts 91 of
	 * 100, so about 91% of eligible sessions allow game-screen ads.
	 */
	boolean canShowAds = Settings.slender && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && (((int)(Math.random() * 100)) <= 90);
	
	/**
	 * The error flag selects the red layout, otherwise green; isShort picks the short or long
	 * duration.
	 */
	private void ShowToast(String txt, boolean isShort, boolean error) {
		// Set the toast and duration
   		LayoutInflater inflater = getLayoutInflater();
   		View layout = inflater.inflate(error ? R.layout.toastred : R.layout.toastgrn, findViewById(R.id.ToastRoot));

   		TextView text = layout.findViewById(R.id.TextView01);
   		if (Settings.isGoogleTV)
   			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
   		text.setText(txt);

   		Toast toast = new Toast(this);
   		toast.setDuration(isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
   		toast.setView(layout);
   		toast.show();

	}
	
    /**
     * Shows banner ads only when both side gaps around the screen center are wide enough. For
     * example, with density 2 and height 1080, the ratio is 100/1080 ≈ 0.093, which is under
     * 0.145. With width 1920, center 960, a left panel ending at 300 and a right panel starting at
     * 1600, the gaps are 660 and 640. Since 640*2 = 1280 ≥ 650, the ads are shown.
     */
    private void TryShowAds() {
		if (checkSpaceForAds) {
    		Rect rc2 = getViewRect(mGLView);
    		// With no visible right panel, the right boundary collapses to the GL view's right
    		// edge.
    		rc2.left = rc2.right;
    		if (rc2.right > 320) {
    			try {
    			// Cleared before measuring, so a failure does not cause a retry on every score
    			// update.
    			checkSpaceForAds = false;

    			Rect rc1 = new Rect();
    			// A hidden left panel leaves rc1 as an empty rect whose right edge is 0, so the
    			// left gap runs from the screen edge.
    			if (mGLView.leftPnl.getVisibility() == View.VISIBLE)
    				rc1 = getViewRect(mGLView.leftPnl);
    			
    			if (mGLView.rightPnl.getVisibility() == View.VISIBLE)
    				rc2 = getViewRect(mGLView.rightPnl);
    			
    			DisplayMetrics dm = getResources().getDisplayMetrics();
    			if (GLView.renderer != null)
    				rc2.left = Math.min(rc2.left, dm.widthPixels - ((int)(32.0f * GLView.renderer.fContentScaleFactor)));
    			int centerX = dm.widthPixels / 2;
    			int leftGap = centerX - rc1.right;
    			int rightGap = rc2.left - centerX;

    			float ratio = 50.0f * dm.density / dm.heightPixels;
    			// The ratio check requires a 50dp strip to take less than 14.5% of the screen
    			// height, and density must be above 1.0.
    			if (dm.density > 1.0f && ratio < 0.145f && Math.min(leftGap, rightGap) * 2.0f >= 325.0f * dm.density) {
    				ShowAds.ShowGameScreenAds(this);
    			}
    			} catch (Exception e) {}
    		} 
		}
    }
	
    /**
     * A null or empty score string hides its whole panel, and a resource id of zero or less hides
     * that player's image. Ad attempts are made only after the first update has been skipped.
     */
    private void UpdateScoreBoard(String s1, String s2, int resID1, int resID2) {
    	mGLView.textView1.setText(s1);
    	mGLView.textView2.setText(s2);
    	mGLView.leftPnl.setVisibility((s1 != null && s1.length() != 0) ? View.VISIBLE : View.GONE);
    	mGLView.rightPnl.setVisibility((s2 != null && s2.length() != 0) ? View.VISIBLE : View.GONE);
    	if (resID1 > 0) {
    		mGLView.imgPlayer1.setBackgroundResource(resID1);
    		mGLView.imgPlayer1.setVisibility(View.VISIBLE);
    	}
    	else
    		mGLView.imgPlayer1.setVisibility(View.GONE);

    	if (resID2 > 0) {
    		mGLView.imgPlayer2.setBackgroundResource(resID2);
    		mGLView.imgPlayer2.setVisibility(View.VISIBLE);
    	}
    	else
    		mGLView.imgPlayer2.setVisibility(View.GONE);

    	if (canShowAds) {
	    	if (skipScoreUpdates > 0)
	    		skipScoreUpdates--;
	    	else
	    		TryShowAds();
    	}
    }

    /**
     * Returns the view's bounds in screen coordinates from its on-screen location and current
     * size; both are zero before layout.
     */
    private Rect getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        int x = location[0];
        int y = location[1];
        int width = view.getWidth();
        int height = view.getHeight();

        return new Rect(x, y, x + width, y + height);
    }


	/**
	 * Generic non-cancelable message box with a single OK button that only closes it.
	 */
	private void ShowGeneralAlert(String body, String title) {
		AlertDialog.Builder db = new AlertDialog.Builder(this);
		
		db.setCancelable(false);			
		db.setTitle(title);
		db.setMessage(body);

		db.setPositiveButton("确定", new OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {				
			}
		});
	

		try
		{
			AlertDialog dlg = db.create();
            dlg.show();
		}
		catch (Exception exx)
		{
		}
	}

}

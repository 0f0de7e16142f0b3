/*
 * Drives the game picker screen: four game tiles, three auxiliary tiles, a rate button and a
 * Facebook button, each routed to another activity by explicit class name. Touch and focus
 * listeners swap tile backgrounds between plain and selected drawables, with ClearGameFocus
 * resetting all tiles first so one highlight remains. Startup restores settings and preferences,
 * requires the EULA, then runs either the Facebook invite check or the throttled update check. An
 * invite found in the launch URI is fetched in onResume, parsed off the UI thread, posted back
 * through mHandler and confirmed through dialogs and AsyncTasks. The progress dialog in pdlgUpdate
 * is shared by the update check, the invite check and onPause.
 */
package com.sybevel.Carrom3DFull.GameSelection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.FacebookError;
import com.nikonia.QBLMA;
import com.sybevel.Carrom3DFull.Facebook.BaseRequestListener;
import com.sybevel.Carrom3DFull.Facebook.Utility;
import com.sybevel.Carrom3DFull.GameServer.GameServerClient;
import com.sybevel.Carrom3DFull.R;
import com.sybevel.Carrom3DFull.Settings.Settings;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends Activity {
	static ShowAds showAds = new ShowAds();
	/**
	 * Created in onCreate on the UI thread; RequestIdGetRequestListener posts through it so its
	 * dialogs and toasts run on that thread, whatever thread delivers the response.
	 */
	private Handler mHandler;
	protected JSONArray jsonArray;
	
	/**
	 * Each game tile has its own pair of plain and selected drawables; views that are not
	 * FrameLayouts are ignored.
	 */
	View.OnFocusChangeListener onGameFocus = new View.OnFocusChangeListener() {	
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v instanceof FrameLayout) {
				if (pool == v)
					v.setBackgroundResource(hasFocus ?
							R.drawable.rndpanetlsel :
							R.drawable.rndpanetl);
				if (snooker == v)
					v.setBackgroundResource(hasFocus ?
							R.drawable.rndpanetrsel :
							R.drawable.rndpanetr);
				if (carrom == v)
					v.setBackgroundResource(hasFocus ?
							R.drawable.rndpaneblsel :
							R.drawable.rndpanebl);
				if (crokinole == v)
					v.setBackgroundResource(hasFocus ?
							R.drawable.rndpanebrsel :
							R.drawable.rndpanebr);
			}
		}		
	};
	
	/**
	 * Orientation is re-read on every focus change, so the pair of drawables used matches the
	 * current layout; landscape takes the first drawable of each pair, the same plain variants
	 * ClearGameFocus uses.
	 */
	View.OnFocusChangeListener onAuxFocus = new View.OnFocusChangeListener() {		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v instanceof FrameLayout) {
				boolean bOrientation = isOrientationLandscape();
				if (hasFocus) {
					if (v == help) {
						v.setBackgroundResource(bOrientation ? 
								R.drawable.rndpanetopsel :
								R.drawable.rndpaneleftsel);
					}
					else if (v == cash) {
						v.setBackgroundResource(bOrientation ? 
								R.drawable.rndpanemidvsel :
								R.drawable.rndpanemidhsel);
					}
					else if (v == about) {
						v.setBackgroundResource(bOrientation ? 
								R.drawable.rndpanebottomsel :
								R.drawable.rndpanerightsel);					
					}
				}
				else {
					if (v == help) {
						v.setBackgroundResource(bOrientation ? 
								R.drawable.rndpanetop :
								R.drawable.rndpaneleft);
					}
					else if (v == cash) {
						v.setBackgroundResource(bOrientation ? 
								R.drawable.rndpanemidv :
								R.drawable.rndpanemidh);
					}
					else if (v == about) {
						v.setBackgroundResource(bOrientation ? 
								R.drawable.rndpanebottom :
								R.drawable.rndpaneright);
					}
				}
			}
		}
	};
	
	/**
	 * Runs for every touch event on a game tile, not only the first press. Clearing all tiles
	 * before highlighting keeps a single tile selected; returning false leaves the event
	 * unconsumed so the view still delivers onGameClick.
	 */
	View.OnTouchListener onGameTouch = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ClearGameFocus();
			if (pool == v)
				v.setBackgroundResource(R.drawable.rndpanetlsel);
			if (snooker == v)
				v.setBackgroundResource(R.drawable.rndpanetrsel);
			if (carrom == v)
				v.setBackgroundResource(R.drawable.rndpaneblsel);
			if (crokinole == v)
				v.setBackgroundResource(R.drawable.rndpanebrsel);
			return false;
		}
	};
	
	/**
	 * Same pattern as onGameTouch for the auxiliary tiles, with the selected drawable chosen by
	 * orientation.
	 */
	View.OnTouchListener onAuxTouch = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ClearGameFocus();
			boolean bOrientation = isOrientationLandscape();
			if (v == help)
				v.setBackgroundResource(bOrientation ? 
						R.drawable.rndpanetopsel :
						R.drawable.rndpaneleftsel);
			else if (v == cash)
				v.setBackgroundResource(bOrientation ?
						R.drawable.rndpanemidvsel :
						R.drawable.rndpanemidhsel);
			else if (v == about)
				v.setBackgroundResource(bOrientation ?
						R.drawable.rndpanebottomsel :
						R.drawable.rndpanerightsel);
			return false;
		}
	};
	
	/**
	 * Stores the chosen game in GameSelection before starting the next screen. Example: tapping
	 * pool sets isPlaySolo true and opens ActivitySubGame with SoloOnly true; tapping carrom opens
	 * ActivitySubGame with SoloOnly false; tapping crokinole clears isOpponentActivity, also fixes
	 * boardType, and opens OpponentsActivity.
	 */
	View.OnClickListener onGameClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			boolean isPlaySolo = false;
			boolean isOpponentActivity = true;

			if (v == pool) {
				isPlaySolo = true;
				GameSelection.gameType = GameSelection.GameType.Pool;
			}
			else if (v == snooker) {
				isPlaySolo = true;
                GameSelection.gameType = GameSelection.GameType.Snooker;
			}
			else if (v == carrom) {
			    GameSelection.gameType = GameSelection.GameType.Carrom;
			}
			else if (v == crokinole) {
			    isOpponentActivity = false;
                GameSelection.gameType = GameSelection.GameType.Crokinole;
                GameSelection.boardType = GameSelection.BoardType.Crokinole;
			}

			Intent i = new Intent();
			i.putExtra("com.sybevel.Carrom3DFull.SoloOnly", isPlaySolo);

			if (isOpponentActivity)
				i.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.GameSelection.ActivitySubGame");
        	else
        		i.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.GameSelection.OpponentsActivity");

			startActivity(i);
		}
	};
	
	/**
	 * Each auxiliary tile opens one activity by explicit class name and passes no extras.
	 */
	View.OnClickListener onAuxClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			if (v == help) {
				Intent i = new Intent();
				i.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.Help.HelpActivity");
				startActivity(i);
			}
			else if (v == cash) {
				Intent i = new Intent();
				i.setClassName("com.sybevel.Carrom3DFull", 
						"com.sybevel.Carrom3DFull.ScoresActivity");
				startActivity(i);
			}
			else if (v == about) {
				Intent i = new Intent();
				i.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.Help.About");
				startActivity(i);
			}
		}
	};
		
	/**
	 * One progress dialog shared by CheckForUpdates, showProgressDialog, CheckInvitationGameStatus
	 * and onPause; whichever code dismisses it sets it back to null so the others see no dialog is
	 * showing.
	 */
	private ProgressDialog pdlgUpdate = null;
	
	/**
	 * Null until onCreate looks them up; ClearGameFocus and onResume check each for null before
	 * use.
	 */
	private FrameLayout pool = null;
	private FrameLayout snooker = null;
	private FrameLayout carrom = null;
	private FrameLayout crokinole = null;
	
	private FrameLayout help = null;
	private FrameLayout cash = null;
	private FrameLayout about = null;
	
	private Button btnRate = null;
	private Button btnFB = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.games);
		QBLMA.initSDK(this, "YOUR_QBLMA_APP_ID");
		QBLMA.showAD1(this);

		mHandler = new Handler();
		
		// When the launch intent carries popAllAndStartGame, Settings.Initialize and
		// RestoreUserSettings are skipped, so the settings already held in memory are kept.
		boolean createActivity = true;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getBoolean("com.sybevel.Carrom3DFull.popAllAndStartGame")) {
				createActivity = false;
			}
		}
		
		if (createActivity) {
			Settings.Initialize(this);
			Settings.RestoreUserSettings(this);
		}
		
		// slender is true for any package name that does not start with the full prefix; it hides
		// the Facebook button and replaces the Facebook startup step with the update check.
		Settings.slender = getPackageName().startsWith("com.sybevel.Carrom3DFull") ? false: true;
		
		TextView tv = findViewById(R.id.TextView01);
		tv.setText(getResources().getString(R.string.app_name).toUpperCase());

		btnRate = findViewById(R.id.btnRate);
		btnRate.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				ShowRateUsDlg();
			}
		});

		btnFB = findViewById(R.id.btnFB);
		// Hiding is not the only guard: the click handler below re-checks slender before opening
		// FBActivity.
		if (Settings.slender || !Settings.showFBButton)
			btnFB.setVisibility(View.GONE);
		
		btnFB.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if (!Settings.slender) {
					startFBActivity();
				}
			}
		});
		
		pool = findViewById(R.id.pool);
		snooker = findViewById(R.id.snooker);
		carrom = findViewById(R.id.carrom);
		crokinole = findViewById(R.id.crokinole);
		
		help = findViewById(R.id.help);
		cash = findViewById(R.id.cash);
		about = findViewById(R.id.about);

		pool.setOnTouchListener(onGameTouch);
		snooker.setOnTouchListener(onGameTouch);
		carrom.setOnTouchListener(onGameTouch);
		crokinole.setOnTouchListener(onGameTouch);
		
		help.setOnTouchListener(onAuxTouch);
		cash.setOnTouchListener(onAuxTouch);
		about.setOnTouchListener(onAuxTouch);

		pool.setOnClickListener(onGameClick);
		snooker.setOnClickListener(onGameClick);
		carrom.setOnClickListener(onGameClick);
		crokinole.setOnClickListener(onGameClick);
		
		help.setOnClickListener(onAuxClick);
		cash.setOnClickListener(onAuxClick);
		about.setOnClickListener(onAuxClick);
		
		pool.setOnFocusChangeListener(onGameFocus);
		snooker.setOnFocusChangeListener(onGameFocus);
		carrom.setOnFocusChangeListener(onGameFocus);
		crokinole.setOnFocusChangeListener(onGameFocus);
		
		help.setOnFocusChangeListener(onAuxFocus);
		cash.setOnFocusChangeListener(onAuxFocus);
		about.setOnFocusChangeListener(onAuxFocus);
		
		// Settings.versionName is what CheckForUpdates compares against the server version; if the
		// lookup throws, the previous value stays.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			Settings.versionName = pInfo.versionName;
		} catch (Exception e) {
		}

		// Same preferences file as checkEulaAccepted and CheckForUpdates. Missing keys default to
		// zero games played, not rated, no registered Facebook user, notice not shown and no login
		// needed.
		SharedPreferences prefs = getSharedPreferences("Carrom3DPreferences",  MODE_PRIVATE);
		GameSelection.numGamesPlayed = prefs.getInt("numGamesPlayed", 0);
		GameSelection.ratingAdded = prefs.getBoolean("ratingAdded", false);
		
		Utility.fbRegisteredUserID = prefs.getString("fbRegisteredUserID", null);
		Utility.fbNoticeDisplayed = prefs.getBoolean("fbNoticeDisplayed", false);
		Utility.fbNeedsLogin = prefs.getBoolean("fbNeedsLogin", false);
		
		// If the EULA is not yet accepted, checkEulaAccepted launches it with request code 301 and
		// returns false; the step below then runs from onActivityResult instead, in the same
		// slender-dependent order.
		if (checkEulaAccepted()) {
			if (!Settings.slender)
				CheckIfFacebookInvite();
			else
				CheckForUpdates();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		boolean createActivity = true;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if (extras.getBoolean("com.sybevel.Carrom3DFull.popAllAndStartGame")) {
				createActivity = false;
			}
		}
		if (!createActivity) {
			Intent i = new Intent();
			i.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.Carrom3DActivity");
			startActivity(i);
		}
	}

	/**
	 * Filled from the launch URI (fbRequestIdParam) and from the Graph response in
	 * RequestIdGetRequestListener; read later by FacebookInviteDlg, StartInvitationGame and both
	 * invitation tasks.
	 */
	protected String fbRequestIdParam = null;
	protected String invitationBoardType = null;
	protected String invitationPvtId = null;
	protected String invitationTableShape = null;
	protected String invitationFrom = null;
	protected String invitationTo = null;
	protected String invitationMessage = null;

	/**
	 * Returns true only when the launch URI carries request_ids, e.g. ...?request_ids=111,222
	 * gives "111,222"; no caller uses the result. With ids present it only starts authorization
	 * and skips the update check for this launch, because the request itself is fetched in
	 * onResume once Utility.fbAuthorized is set. Without ids it shows the connect prompt once, and
	 * the update check otherwise.
	 */
	private boolean CheckIfFacebookInvite() {
		boolean bDialog = false;
		
		Uri intentUri = getIntent().getData();
		if (intentUri != null)
			fbRequestIdParam = intentUri.getQueryParameter("request_ids");
		
		if (fbRequestIdParam != null) {
			// When login is flagged as needed, the user confirms first; "Not now" leaves
			// fbRequestIdParam set but starts no authorization.
			if (Utility.fbNeedsLogin) {
				AlertDialog.Builder db = new AlertDialog.Builder(ActivityMain.this);
				
				db.setCancelable(false);
				db.setTitle("登录Facebook");
				db.setMessage("您收到了朋友Pool Break在线游戏的邀请. 所以你需要登录你的Facebook账户.");
				
				db.setPositiveButton("登录", new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fbAuthorize();
						dialog.dismiss();		
					}
				});
				db.setNegativeButton("暂时不", new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		
				try
				{
					AlertDialog dlg = db.create();
					dlg.show();
				}
				catch(Exception e) {
					;
				}
			}
			else {
				fbAuthorize();
			}
			bDialog = true;
		}
		else if (!Utility.fbNoticeDisplayed) {
			ShowFBConnectAlert();
		}
		else {
			CheckForUpdates();
		}
		return bDialog;
	}
	
	/**
	 * Records in memory and in preferences that the connect prompt was answered, so
	 * CheckIfFacebookInvite and the request listener skip it next time.
	 */
	private void FBConnectAlertWasDisplayed() {
		Utility.fbNoticeDisplayed = true;
		Settings.UpdatePrefBoolean(this, "fbNoticeDisplayed", Utility.fbNoticeDisplayed);		
	}
	
	/**
	 * Not cancelable, so one of the two buttons must be chosen; both mark the prompt as shown, and
	 * only "Yes" goes on to FBActivity.
	 */
	private void ShowFBConnectAlert() {
		if (!Settings.slender) {
			AlertDialog.Builder db = new AlertDialog.Builder(ActivityMain.this);
			
			db.setCancelable(false);
	        db.setTitle("连接到 Facebook?");
	        db.setMessage("Pool Break 也允许你和Facebook好友对战. 是否登录到您的Facebook帐户?");
	        db.setPositiveButton("是", new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FBConnectAlertWasDisplayed();
					dialog.dismiss();
					startFBActivity();
				}
			});
	        db.setNegativeButton("暂时不", new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FBConnectAlertWasDisplayed();
				}
			});
	
	        try
	        {
	             AlertDialog dlg = db.create();
	             dlg.show();
	        }
	        catch(Exception e) {
	        	;
	        }
		}
	}
	
    private void startFBActivity()
    {
    	Utility.model = null;
    	Intent i = new Intent();
    	i.setClassName("com.sybevel.Carrom3DFull",	"com.sybevel.Carrom3DFull.GameSelection.FBActivity");
    	i.putExtra("com.sybevel.Carrom3DFull.InvokerID", 1);
    	startActivity(i);
    }

	/**
	 * The response's "data" field is itself a JSON string and is parsed a second time. An
	 * invitation needs both gametype and pvtid; tblshape is then read with getString, so a missing
	 * tblshape throws JSONException and the whole response is dropped with only a stack trace. A
	 * request without game data falls back to its "message" text.
	 */
	public class RequestIdGetRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(final String response, final Object state) {

			try {
				JSONObject jsonObject = new JSONObject(response);
				final String requestId = jsonObject.getString("id");

				invitationFrom = jsonObject.getJSONObject("from").getString("name");
				invitationTo = jsonObject.getJSONObject("to").getString("name");

				boolean nogames = true;
				if (jsonObject.has("data")) {
					String data = jsonObject.getString("data");
					if (data != null) {
						JSONObject dataObject = new JSONObject(data);
						if (dataObject.has("gametype") && dataObject.has("pvtid")) {
							invitationBoardType = dataObject.getString("gametype");
							invitationPvtId = dataObject.getString("pvtid");
							invitationTableShape = dataObject.getString("tblshape");
							nogames = false;
						}
					}
				}
				
				if (nogames)
                    invitationMessage = jsonObject.getString("message");

			    // Copied into a final local so the posted Runnable can read it.
			    final boolean showInvitation = !nogames;
				
				// Dialogs and toasts must run on the UI thread, so the outcome is posted through
				// mHandler. The delete request is issued whichever branch runs.
				mHandler.post(new Runnable() {			
					@Override
					public void run() {
						if (showInvitation) {
							FacebookInviteDlg();
						}
						else if (!Utility.fbNoticeDisplayed) {
				        	ShowFBConnectAlert();
				        }
						else {
							String msg = invitationFrom + " sent you a request\n\n" + invitationMessage;
							Toast t = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
							t.show();
						}

						// the request has been handled, so remove it from Facebook
						Bundle params = new Bundle();
						params.putString("method", "delete");
						Utility.asyncRunner.request(requestId, params, new RequestIdDeleteRequestListener());
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFacebookError(FacebookError e, final Object state) {
			e.printStackTrace();
		}
	}

	/**
	 * The delete response carries nothing this screen uses, so it is ignored.
	 */
	public class RequestIdDeleteRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(final String response, final Object state) {
		}
	}

	/**
	 * Initializes Facebook, then tries to restore a stored session; only when none is restored
	 * does it start authorization, with an empty permission list.
	 */
	private void fbAuthorize() {
		Utility.initFacebook();
		if (!Utility.restoreSession(Utility.facebook, this)) {
			Utility.authorize(this, new String[] {}, this, null);
		}
	}

	/**
	 * Puts all seven tiles back to their plain drawables, with the auxiliary tiles using the
	 * landscape or portrait variant. The touch listeners call it before highlighting, and onResume
	 * calls it before the Google TV highlight.
	 */
	void ClearGameFocus() {
		boolean bOrientation = isOrientationLandscape();

		if (pool != null)
			pool.setBackgroundResource(R.drawable.rndpanetl);
		if (snooker != null)
			snooker.setBackgroundResource(R.drawable.rndpanetr);
		if (carrom != null)
			carrom.setBackgroundResource(R.drawable.rndpanebl);
		if (crokinole != null)
			crokinole.setBackgroundResource(R.drawable.rndpanebr);
		
		if (help != null)
			help.setBackgroundResource(
					bOrientation ? R.drawable.rndpanetop : R.drawable.rndpaneleft);
		if (cash != null)
			cash.setBackgroundResource(
					bOrientation ? R.drawable.rndpanemidv : R.drawable.rndpanemidh);
		if (about != null)
			about.setBackgroundResource(
					bOrientation ? R.drawable.rndpanebottom : R.drawable.rndpaneright);
	}

	private boolean isOrientationLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
		
	/**
	 * Only reads EulaAccepted2; this method never writes it. When it is false, the EULA screen is
	 * started for result 301 and false is returned so onCreate defers the next startup step.
	 */
	private boolean checkEulaAccepted() {
		boolean bEulaAccepted = true;

		SharedPreferences prefs = getSharedPreferences("Carrom3DPreferences",  MODE_PRIVATE);
		boolean eulaAccepted = prefs.getBoolean("EulaAccepted2", false);
		if (!eulaAccepted) {
			Intent i = new Intent();
			i.setClassName("com.sybevel.Carrom3DFull",	"com.sybevel.Carrom3DFull.Help.Eula");
			i.putExtra("com.sybevel.Carrom3DFull.EulaButton", true);
			startActivityForResult(i, 301);
			bEulaAccepted = false;
		}
		return bEulaAccepted;
	}
	
	/**
	 * The key updateChkElapsedDays holds the epoch time in milliseconds of the last check, with 0
	 * meaning never. Example: three days is 3 * 86,400,000 = 259,200,000 ms; a check two days
	 * later (172,800,000 elapsed) is skipped, one more than three days later runs. The new time is
	 * saved before the network call, so a failed check still waits three days.
	 */
	private void CheckForUpdates()	   {
		 final String pkgName = getPackageName();
		 SharedPreferences prefs = getSharedPreferences("Carrom3DPreferences",  MODE_PRIVATE);
		 long elapsedMillisecs = prefs.getLong("updateChkElapsedDays", 0);
		 boolean bCheck = false;
		 
		 // check at most once every three days
		 if (elapsedMillisecs == 0)
			bCheck = true;
		 else {
   			 Date dateNow = new Date();
			 long elapsedTime = dateNow.getTime() - elapsedMillisecs;
			 if (elapsedTime > 259200000L)
				 bCheck = true;
		 }
		 
		 if (bCheck) {
			 Date dateNow = new Date();
			 elapsedMillisecs = dateNow.getTime(); 
			 SharedPreferences.Editor editor = prefs.edit();
			 editor.putLong("updateChkElapsedDays", elapsedMillisecs);
			 editor.commit();

			 try {
				pdlgUpdate = new ProgressDialog(this);
			 	pdlgUpdate.setMessage("正在检查更新...");
			 	pdlgUpdate.setIndeterminate(true);
			 	pdlgUpdate.show();
				// The version comparison sits in the dismiss listener, so it runs whenever the
				// dialog is dismissed, by the worker thread below or by onPause.
				pdlgUpdate.setOnDismissListener(new DialogInterface.OnDismissListener() {	
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (GameServerClient.versionName != null &&
								GameServerClient.versionName.length() > 0)
						{
							// A plain case-insensitive string comparison; e.g. server "1.3"
							// against installed "1.2" is positive and shows the upgrade dialog.
							if (GameServerClient.versionName.compareToIgnoreCase(Settings.versionName) > 0) {
								ShowUpgradeDlg(pkgName);
							}
						}
					}
				});

			 	// The server query runs off the UI thread; if GetLatestVersion throws, this thread
			 	// leaves the dialog showing and only onPause dismisses it.
			 	Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							GameServerClient.GetLatestVersion();
							if (pdlgUpdate != null) {
			    				pdlgUpdate.dismiss();
								pdlgUpdate = null;
							}
						}
						catch (Exception e) {
						}
					}
				});
			 	t.start();
			 }
			 catch (Exception e) {
			 }
		 }
	}
	
	/**
	 * Opens the store page for this package, then marks the app as rated in memory and in
	 * preferences and hides the button, so onResume does not show it again.
	 */
	private void RateMe() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("market://details?id=" + getPackageName()));
		startActivity(i);
		GameSelection.ratingAdded = true;
		Settings.UpdatePrefBoolean(this, "ratingAdded", GameSelection.ratingAdded);
		btnRate.setVisibility(View.GONE);
	}
	
	/**
	 * "Yes" runs RateMe; the other button only closes the dialog and leaves the rate button
	 * visible.
	 */
	private void ShowRateUsDlg() {
		AlertDialog.Builder db = new AlertDialog.Builder(this);
		
		db.setCancelable(false);
        db.setTitle("感谢!");
        db.setMessage("我们希望您喜欢Pool Break. 你愿意给我们的游戏做个评价并给我们反馈问题吗?");
        db.setPositiveButton("是", new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RateMe();
				dialog.dismiss();
			}
		});
        db.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

        try
        {
             AlertDialog dlg = db.create();
             dlg.show();
        }
        catch(Exception e) {
        	;
        }
	}
	
	@Override
    protected void onPause() {
		if (pdlgUpdate != null) {
			pdlgUpdate.dismiss();
			pdlgUpdate = null;
		}
        super.onPause();
    }

	@Override
	protected void onResume() {	
		super.onResume();
		
		// Shows the rate button once numGamesPlayed reaches 5 on a Google market build if no
		// rating was added; with 4 games played this code leaves the button's visibility as it is.
		if (GameSelection.numGamesPlayed >= 5 &&
		    !GameSelection.ratingAdded && Settings.isGoogleMarket())
		{
			btnRate.setVisibility(View.VISIBLE);
		}
		
		ClearGameFocus();
		// On Google TV the focused tile gets one generic selected drawable; the else-if chain
		// means only the first focused tile in this order is highlighted.
		if (Settings.isGoogleTV) {
			if (pool != null && pool.hasFocus())
				pool.setBackgroundResource(R.drawable.rndpanesel);
			else if (snooker != null && snooker.hasFocus())
				snooker.setBackgroundResource(R.drawable.rndpanesel);
			else if (carrom != null && carrom.hasFocus())
				carrom.setBackgroundResource(R.drawable.rndpanesel);
			else if (crokinole != null && crokinole.hasFocus())
				crokinole.setBackgroundResource(R.drawable.rndpanesel);
			else if (help != null && help.hasFocus())
				help.setBackgroundResource(R.drawable.rndpanesel);
			else if (cash != null && cash.hasFocus())
				cash.setBackgroundResource(R.drawable.rndpanesel);
			else if (about != null && about.hasFocus())
				about.setBackgroundResource(R.drawable.rndpanesel);
		}
		
		// The request is fetched only on a non-slender build, with request ids from the launch URI
		// and an authorized session; e.g. "111,222" splits into two ids and only "222" is
		// requested.
		if (!Settings.slender && fbRequestIdParam != null && Utility.fbAuthorized) {
			Utility.facebook.extendAccessTokenIfNeeded(this, null);

			// only the most recent request id is fetched
			final String[] array = fbRequestIdParam.split(",");
			if (array.length > 0) {
				final String requestId = array[array.length - 1];
				if (requestId != null)
					Utility.asyncRunner.request(requestId, new RequestIdGetRequestListener());
			}
		}
		return;
	}
	

	/**
	 * Replaces a dialog that is still showing; a dialog that is not showing is simply overwritten.
	 */
	private void showProgressDialog(String msg) {
		try {
			if (pdlgUpdate != null) {
				if (pdlgUpdate.isShowing()) {
					pdlgUpdate.dismiss();
					pdlgUpdate = null;
				}
			}
			pdlgUpdate = new ProgressDialog(this);
			pdlgUpdate.setMessage(msg);
			pdlgUpdate.setIndeterminate(true);
			pdlgUpdate.show();
		}
		catch (Exception e) {
		}
	}

	private void FacebookInviteDlg() {
	    
		// gametype must exactly match the name of a BoardType constant, and tblshape that of a
		// table shape. An invitation with any other value is dropped.
		GameSelection.BoardType boardType;
		try {
			boardType = GameSelection.BoardType.valueOf(invitationBoardType);
			GameSelection.PoolTableShapes.valueOf(invitationTableShape);
		}
		catch (IllegalArgumentException e) {
			return;
		}
		// The game name comes from the resource GameSelection maps for the validated board type.
		// The dialog cannot be cancelled: "Yes" shows a progress dialog and checks the game on the
		// server, "Not now" rejects the invitation.
		String game = invitationFrom + " 正在邀请你加入在线游戏 " + getResources().getString(GameSelection.GameNameResId(boardType)) + "\n\n你愿意接受吗?";
		
		AlertDialog.Builder db = new AlertDialog.Builder(this);
		
		db.setCancelable(false);
        db.setTitle("Invitation");
        db.setMessage(game);
        db.setPositiveButton("Yes", new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showProgressDialog("Please wait...");
				new CheckInvitationGameStatus().execute(new String[] {invitationPvtId});
			}
		});
        db.setNegativeButton("Not now", new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new RejectInvitationTask().execute(new String[] {invitationPvtId});
			}
		});

        try
        {
             AlertDialog dlg = db.create();
             dlg.show();
        }
        catch(Exception e) {
        	;
        }
	}
	
	/**
	 * Sends the rejection off the UI thread with the private board id as its only parameter, then
	 * reports the server's answer in a toast.
	 */
	private class RejectInvitationTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			return GameServerClient.RejectGameInvitation(params[0]);
		}
		
		@Override
        protected void onPostExecute(Boolean result) {
			Toast t = Toast.makeText(getApplicationContext(), result ? "Invitation Rejected" :
					"Unable to perform action.\nPlease ensure internet connectivity.", Toast.LENGTH_LONG);
			t.show();
        }
	}
	
	/**
	 * Waits one second, then asks the server whether the private game is still waiting. A waiting
	 * game starts only after the chat terms, kept in a separate preferences file, are accepted;
	 * otherwise ChatTerms is launched for result 499 and the game starts from onActivityResult. A
	 * game no longer waiting shows the expired alert.
	 */
	private class CheckInvitationGameStatus extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
			}
			return GameServerClient.IsGameWaiting(params[0]);
		}
		
		@Override
        protected void onPostExecute(Boolean result) {
			if (pdlgUpdate != null) {
				pdlgUpdate.dismiss();
				pdlgUpdate = null;
			}

			if (result) {
				boolean bStartGame = true;
				
            	SharedPreferences prefs = getSharedPreferences("Carrom3DNetworkPrefs", MODE_PRIVATE);
               	boolean chatTermsAgreed = prefs.getBoolean("ChatTermsAccepted", false);
              	if (!chatTermsAgreed)
               	{
               		bStartGame = false;
               		Intent i = new Intent();
               		i.setClassName("com.sybevel.Carrom3DFull",	"com.sybevel.Carrom3DFull.Help.ChatTerms");
               		startActivityForResult(i, 499);
               	}
               	
               	if (bStartGame)
               		StartInvitationGame();
			}
			else
			{
				ShowInvitationExpiredAlert();
			}
        }
	}
	
	/**
	 * Copies the invitation into the shared GameSelection state before launching the game:
	 * Facebook opponent, board and table shape (already validated by FacebookInviteDlg), own name
	 * taken from the request's "to" field, the private board id and joinPvt set to true.
	 */
	private void StartInvitationGame() {
		GameSelection.opponent = GameSelection.Opponent.Facebook;
		GameSelection.boardType = GameSelection.BoardType.valueOf(invitationBoardType);
		GameSelection.yourName = invitationTo;
		GameSelection.privateBoardId = invitationPvtId;
		GameSelection.tableShape = GameSelection.PoolTableShapes.valueOf(invitationTableShape);
		GameSelection.joinPvt = true;

		Intent i = new Intent();
		i.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.Carrom3DActivity");
		startActivity(i);
	}

    /**
     * The single button only closes the alert; nothing else is done with the expired invitation.
     */
    private void ShowInvitationExpiredAlert() {
		AlertDialog.Builder db = new AlertDialog.Builder(this);
		
		db.setCancelable(false);
        db.setTitle("无法加入!");
        db.setMessage("加入游戏失败. 您的邀请已过期.");
        db.setPositiveButton("确定", new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

        try
        {
             AlertDialog dlg = db.create();
             dlg.show();
        }
        catch(Exception e) {
        	;
        }
	}

    /**
     * "Upgrade now" opens a store search for this package name; the other button only closes the
     * dialog.
     */
    private void ShowUpgradeDlg(final String pkgName) {
		AlertDialog.Builder db = new AlertDialog.Builder(this);
		
		db.setCancelable(false);
        db.setTitle("检测到新版本");
        db.setMessage("An updated version for Pool Break is available. It is recommended to upgrade to the most up-to-date version.");
        db.setPositiveButton("现在升级", new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				String url = "market://search?q=pname:" + pkgName;
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
        db.setNegativeButton("不，谢谢", new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

        try
        {
             AlertDialog dlg = db.create();
             dlg.show();
        }
        catch(Exception e) {
        	;
        }
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		// RESULT_CANCELED also covers the back key. Any other code counts as acceptance.
		if (requestCode == 301) {
			// EULA screen
			if (resultCode == RESULT_CANCELED) {
				Toast t = Toast.makeText(this, 
						"如果要继续，您必须接受最终用户许可协议.\n\n现在将退出Pool Break.",
						Toast.LENGTH_LONG);
		    	t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		    	t.show();	
		    	finish();
			}
			else {
				if (!Settings.slender)
					CheckIfFacebookInvite();
				else
					CheckForUpdates();
			}
		}
		else if (requestCode == 499) {
			// chat terms screen
			if (resultCode == RESULT_CANCELED) {
				Toast t = Toast.makeText(this, 
						"如果要在线游戏,你必须接受在线聊天相关的条款和条件.",
						Toast.LENGTH_LONG);
		    	t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		    	t.show();
		    	new RejectInvitationTask().execute(new String[] {invitationPvtId});
			}
			else {
				StartInvitationGame();
			}
		}
		else if (requestCode == 302) {
			// Facebook authorization
			Utility.facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}
}

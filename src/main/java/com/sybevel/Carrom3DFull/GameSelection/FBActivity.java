/*
 * Lists the signed-in user's Facebook friends and lets the user either invite a friend to the app
 * or send a friend a private-game request, depending on the invoker ID in the intent extras.
 * onCreate first sends the user to the chat-terms screen if needed, then fbAuthorize checks that
 * the Facebook app is installed and restores or starts a session. An authorization that completes,
 * or onResume while authorized, calls requestFriends, whose listener stores the FQL result in
 * jsonArray for FriendListAdapter and then requests the user's own data. That data's listener
 * registers the user with the game server unless the stored registered ID already matches. Network
 * callbacks post their UI work to the main thread through mHandler.
 */
package com.sybevel.Carrom3DFull.GameSelection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.FacebookError;
import com.sybevel.Carrom3DFull.Facebook.BaseDialogListener;
import com.sybevel.Carrom3DFull.Facebook.BaseRequestListener;
import com.sybevel.Carrom3DFull.Facebook.FriendsGetProfilePics;
import com.sybevel.Carrom3DFull.Facebook.Utility;
import com.sybevel.Carrom3DFull.GameServer.GameServerClient;
import com.sybevel.Carrom3DFull.R;
import com.sybevel.Carrom3DFull.Settings.Settings;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the list rows and for both buttons, and as the completion
 * target for Utility's authorize flow, so each callback branches on which view or mode it serves.
 */
public class FBActivity extends Activity implements AdapterView.OnItemClickListener,
View.OnClickListener, Utility.FBAuthorizeCompleteListener 
{
	/**
	 * Friend rows from the last FQL response, each an object with name, uid, pic_square and
	 * is_app_user. It is null until the first response, and only main-thread code replaces it,
	 * because the adapter reads it during layout.
	 */
	protected JSONArray jsonArray;
	
    private ListView                friendsList = null;
    private TextView                mText = null;
    
    /**
     * Created in onCreate on the main thread; background SDK listeners post view updates and
     * authorize calls through it.
     */
    private Handler                 mHandler;
    private Button                  btnLogout = null;
    private Button                  btnFBHelp = null;
    /**
     * Progress dialog opened by requestFriends and dismissed by the request listeners and by
     * onPause.
     */
    private ProgressDialog          dialog = null;
    
    private Context context = null;
    /**
     * Set on each game-request tap in onItemClick and read when the request dialog completes, so
     * it always holds the ID from the latest tap.
     */
    private String pvtGameGuid = null;
    
	
    /**
     * 1 selects invite mode; 0, which is also kept when the intent has no extras, selects
     * start-game mode.
     */
    private int invokerID = 0;
    /**
     * Guards requestFriends against a second FQL query while one is pending; every outcome of
     * FriendsRequestListener clears it, as does the logout IO-error path.
     */
    private AtomicBoolean                friendRequestInProgress = new AtomicBoolean(false);

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why these calls come
		// first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN  , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.fbfriends);
        mHandler = new Handler();
        context = this;
        // With no extras, invokerID stays 0 and the screen runs in start-game mode.
        Bundle b = this.getIntent().getExtras();
        if(b != null)
    		invokerID = b.getInt("com.sybevel.Carrom3DFull.InvokerID");
    	TextView tv = findViewById(R.id.txtTitle);
    	tv.setText(invokerID == 1 ? "邀请好友" : "开始新游戏");
    	
        mText  = findViewById(R.id.txtName);    	
        btnLogout = findViewById(R.id.btnLogout);
        btnFBHelp = findViewById(R.id.btnFBHelp);
        friendsList = findViewById(R.id.ListView01);
        friendsList.setOnItemClickListener(this);
        friendsList.setAdapter(new FriendListAdapter(this)); 
        btnLogout.setOnClickListener(this);
        btnFBHelp.setOnClickListener(this);
        
        // When the chat-terms check sends the user away, authorization waits for the result under
        // request code 401 in onActivityResult, instead of running now.
        boolean bContinue = true;
    	if(invokerID == 0)
    	{
    		SharedPreferences mPrefs = 
    				FBActivity.this.getSharedPreferences("Carrom3DNetworkPrefs", MODE_PRIVATE);
    		if(!mPrefs.getBoolean("ChatTermsAccepted", false))
    		{
    			// chat terms must be accepted before starting an online game
    	    	bContinue = false;
    	        Intent intent = new Intent();
    	        intent.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.Help.ChatTerms");
    	        startActivityForResult(intent, 401);    	    	
    		}
    	}
    	
    	if(bContinue)
    		fbAuthorize();
 	}

    /**
     * Shows a non-cancelable dialog and closes the screen when the Facebook app is missing;
     * otherwise it tries to restore the session before considering a fresh login.
     */
    private void fbAuthorize()
    {
		if(!isFacebookAppInstalled())
        {
        	AlertDialog.Builder db = new AlertDialog.Builder(FBActivity.this);
            db.setCancelable(false);
 			db.setTitle("Facebook应用程序请求");
 			db.setMessage("你需要安装Facebook Android版客户端,版本要高于1.9才能与FaceBook好友在线对战.");
 			db.setPositiveButton("确定", new DialogInterface.OnClickListener() 
 			{
 			    public void onClick(DialogInterface dialog, int which) {
 			    	dialog.dismiss();
 			    	FBActivity.this.finish();
 			    }
 			});
 			try
 	        {
	 			// An exception from creating or showing the dialog is swallowed, and the method
	 			// still returns without authorizing.
	 			AlertDialog dlg = db.create();
			    dlg.show();
 	        } catch (Exception e) {}
 			
			return;
        }
        
        Utility.initFacebook();
        // An explicit logout sets fbNeedsLogin, so after it no login starts automatically; the
        // user has to press the login button, which calls authorize directly.
        if(!Utility.restoreSession(Utility.facebook, this) && !Utility.fbNeedsLogin)
            authorize();
    }
    
	private void authorize()
	{
		// Passes an empty permission array, with this activity serving both as the host of the
		// login and as the listener for the two callbacks below.
		Utility.authorize(this, new String[]{}, this, this);
	}

	/**
	 * Can be called off the main thread, so the work is posted; fbAuthorized is checked again so
	 * that a completion without authorization loads nothing.
	 */
	public void onFBAuthorizeComplete()
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				if(Utility.fbAuthorized)
				{
					requestFriends();
			    }
			}
		});		
	}
	
	/**
	 * The error text from the SDK is shown unchanged in a long toast on the main thread.
	 */
	public void onFBAuthorizeFailed(final String error)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				Toast.makeText(context, error, Toast.LENGTH_LONG).show();
			}
		});
	}
	
    /**
     * The lookup throws NameNotFoundException when the package is absent, which is the only way
     * the result stays false.
     */
    private boolean isFacebookAppInstalled()
    {
    	boolean bInstalled = false;
        try {
            // check if the app exists
            getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            bInstalled = true;        
        	
        } catch (PackageManager.NameNotFoundException e) {
            // The Facebook application is not installed
        	bInstalled = false;
        }
    	return bInstalled;
    }
    
    /**
     * Reads the row state that getView stored in the view's tag, not the adapter item. Enabled
     * rows open the apprequests dialog, and disabled rows explain why they can't be picked.
     */
    public void onItemClick(AdapterView<?> parent, 
            final View v, int position, long id) 
    {
        ViewHolder vh = (ViewHolder)v.getTag();
        if(vh != null)
        {
        	if(vh.enabled)
        	{
		        Bundle params = new Bundle();
		        
		        // Invite mode sends only a message and the friend's uid, with no game data.
		        if(invokerID == 1)
		        {
		        	params.putString("message", "Would you like to try out this app called Pool Break?");
			        params.putString("to", vh.uid);
		            Utility.facebook.dialog(FBActivity.this, "apprequests", params, new AppRequestsListener());
		        }
		        else
		        {
		            params.putString("message", "你愿意邀请我加入在Pool Break线对战吗?");
			        params.putString("to", vh.uid);
			        
			        // also send game type and board/table size                                                                       
			        pvtGameGuid = "FCBK_" + UUID.randomUUID().toString();
			        String strData = "{\"gametype\":\"" + GameSelection.boardType.name() + "\",\"pvtid\":\"" + 
			        		pvtGameGuid + "\",\"tblshape\":\"" + GameSelection.tableShape.name() + "\"}";
			        params.putString("data", strData);
			        
		        	Utility.facebook.dialog(FBActivity.this, "apprequests", params, new AppRequestsListener());                                                                          	                                                                          
		        }
        	}
        	else
        	{
        		// Falls back to a generic label when the row has no name text, so the message
        		// always has a subject.
        		String name = null;
        		if(vh.name != null) 
        			name = (String)vh.name.getText();
        		if(name == null || name.length() == 0)
        			name = "该好友";

                // Each mode's message explains the opposite condition: in invite mode the friend
                // already plays, and in game mode the friend does not.
                if(invokerID == 1)
                	name = name + " 已登录Pool Break.\n\n想要与好友在线对战,请选择游戏类型，选择Facebook好友作为你的对手并向他发送邀请.";
                else
                	name = name + " 未登录Pool Break.\n\n想邀请好友加入Pool Break,请点击主屏幕的Facebook图标并向他发出邀请.";
                AlertDialog.Builder db = new AlertDialog.Builder(FBActivity.this);
    	            db.setCancelable(false);
     				db.setTitle("操作不允许");
     				db.setMessage(name);
     				db.setPositiveButton("确定", new DialogInterface.OnClickListener() {
     				    public void onClick(DialogInterface dialog, int which) {
     				    	dialog.dismiss();
     				    }
     				});
     				try
     	 	        {
    		 			AlertDialog dlg = db.create();
    				    dlg.show();
     	 	        } catch (Exception e) {}                    	                    
        	}
        }
    }
    
	public void onClick(View v) 
	{
	    // The same button logs out while the session is valid and logs in otherwise; the listeners
	    // and onResume set its label to match.
	    if(v == btnLogout)
	    {
			if(Utility.facebook.isSessionValid()) 
		    {
		        Utility.asyncRunner.logout(this, new LogoutRequestListener());
		    } 
			else
		    {
		        authorize();
		    }  	
	    }
	    else if(v == btnFBHelp)
	    {
	    	// Title and help text both follow invokerID, so they match the list the query loaded.
	    	String title = invokerID == 1 ? "发送邀请" : "开始新游戏";
	    	String msg1 = "要介绍朋友到Pool Break来游戏,请点击列表中不显示绿色Play图标的好友.然后系统会自动邀请你的朋友加入Pool Break.\n\n" +
				"要与朋友玩游戏, 请先选择游戏类型, 再选择 '与 Facebook 好友对战'并从你的好友列表中选择一个朋友作为你的对手.";
	    	
	    	String msg2 = "您可以从此列表中选择有绿色'play'图标的好友开始新游戏，旁边了显示他们的个人资料图片.\n\n如果列表为空或者如果你喜欢的好友不显示在此处," +
				"请返回从主屏幕进入此列表，并邀请您的朋友加入Pool Break.";
	    	
	    	String strMsg = invokerID == 1 ? msg1 : msg2;
	    	
	    	AlertDialog.Builder db = new AlertDialog.Builder(FBActivity.this);
	            db.setCancelable(false);
				db.setTitle(title);
				db.setMessage(strMsg);
				db.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    }
				});
				try
	 	        {
					AlertDialog dlg = db.create();
				    dlg.show();
	 	        } catch (Exception e) {}      
	    }
	}
	
    /**
     * A non-null "request" value in the result means the request was sent; a missing value is
     * treated like a cancel.
     */
    public class AppRequestsListener extends BaseDialogListener 
    {
        @Override
        public void onComplete(Bundle values) 
        {
            final String returnId = values.getString("request");
            if (returnId != null) 
            {
            	// In start-game mode, the GameSelection statics are set before ActivityMain
            	// starts, since that activity is expected to read them. CLEAR_TOP with SINGLE_TOP
            	// brings an existing ActivityMain forward and finishes the activities above it,
            	// this one included.
            	if(invokerID == 0)
            	{
                	// start a game, not wait for opponent
   					GameSelection.yourName = Utility.userName;
   					GameSelection.privateBoardId = pvtGameGuid;
   			        GameSelection.joinPvt = true;
   			        
   					Intent intent = new Intent();
   					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
   					intent.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.GameSelection.ActivityMain");
   					intent.putExtra("com.sybevel.Carrom3DFull.popAllAndStartGame", true);
   		    		startActivity(intent); 
            	}
            	else
            	{
            		Toast.makeText(getApplicationContext(), 
            				"App request sent to your friend",
            				Toast.LENGTH_LONG).show();            		
            	}
 
            } 
            else
            {
                Toast.makeText(getApplicationContext(), 
                		"App request cancelled",
                		Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFacebookError(FacebookError e) {
            Toast.makeText(getApplicationContext(), "Facebook Error: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(getApplicationContext(), "App request cancelled",
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Parses the "me" response into Utility's user name and UID. Reading "picture" only checks
     * that it exists: a response without it throws, and neither name nor UID is stored.
     */
    public class UserRequestListener extends BaseRequestListener 
    {
        public void onComplete(final String response, final Object state) 
        {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(response);
                jsonObject.getString("picture");
                Utility.userName = jsonObject.getString("name");
                Utility.userUID = jsonObject.getString("id");

                // RegisterFBUser starts an AsyncTask and the text views must be changed, so both
                // run on the main thread.
                mHandler.post(new Runnable() {
                    public void run() {
            	    	RegisterFBUser();
                        mText.setText("Welcome " + Utility.userName + "!");
                        btnLogout.setText("Logout");     
                    }
                });

            } 
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each outcome first clears the in-progress flag and dismisses the progress dialog, so a later
     * onResume can query again even after a failure.
     */
    public class FriendsRequestListener extends BaseRequestListener {
        public void onComplete(final String response, final Object state) 
        {
        	friendRequestInProgress.set(false);
        	
        	if (dialog != null)
                dialog.dismiss();
        	
        	// These two error texts mean the token is no longer accepted. Authorization is re-run
        	// on the handler thread instead of parsing the response as a friend list.
        	// The refused token is dropped first, so the SDK asks for a login instead of reusing it.
        	if(response.contains("has not authorized application") ||
        			response.contains("Error validating access token"))
        	{
        		mHandler.post(new Runnable()
        		{
        			public void run() 
        			{
        				Utility.facebook.setAccessToken(null);
        				authorize();
        			}
        		});
        	}
        	else
        	{
	            try {
	                // A response that is not a JSON array throws here and is ignored, so the list
	                // keeps its previous rows.
	                final JSONArray friends = new JSONArray(response);
	
	                mHandler.post(new Runnable() {
	                    public void run() {
	                        jsonArray = friends;
	                        ((BaseAdapter) friendsList.getAdapter())
	                                .notifyDataSetChanged();
	                        // User data is requested only after a friend list parses, which ties
	                        // registration with the game server to a successful friend load.
	                        requestUserData();
	                    }
	                });
	
	            } catch (JSONException e) {
	
	            }
        	}
        }
        
        @Override
        public void onIOException(IOException e, Object state) {
        	friendRequestInProgress.set(false);
        	
        	if (dialog != null)
                dialog.dismiss();
        	
            mHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), 
                    		"Unable to get list of friends.\nPlease ensure internet connectivity.",
                    		Toast.LENGTH_LONG).show();
                }
            });
        }
        
        /**
         * A Facebook error only resets the request state; no message is shown.
         */
        public void onFacebookError(FacebookError error) 
        {
        	friendRequestInProgress.set(false);
        	
        	if (dialog != null)
                dialog.dismiss();
        }
    }

    

    /**
     * After logout, fbNeedsLogin is set and persisted, so a later fbAuthorize skips the automatic
     * login, and the list is emptied.
     */
    private class LogoutRequestListener extends BaseRequestListener {
        public void onComplete(String response, Object state) {
            // callback should be run in the original thread, 
            // not the background thread
            mHandler.post(new Runnable() {
                public void run() {
                    Utility.clearSession(context);
                    Utility.fbNeedsLogin = true;
                    Settings.UpdatePrefBoolean(context, "fbNeedsLogin", Utility.fbNeedsLogin);
                    mText.setText("您还没有登录");
                    btnLogout.setText("  Login");
                    jsonArray = new JSONArray();
                    ((BaseAdapter) friendsList.getAdapter())
                            .notifyDataSetChanged();
                }
            });
        }
        
        @Override
        public void onIOException(IOException e, Object state) 
        {
        	friendRequestInProgress.set(false);
        	
        	if (dialog != null)
                dialog.dismiss();
        	
            mHandler.post(new Runnable() 
            {
                public void run() {
                    Toast.makeText(getApplicationContext(), 
                    		"Unable to perform action.\nPlease ensure internet connectivity.",
                    		Toast.LENGTH_LONG).show();
                }
            });
        }        
    }
    
    /**
     * The constructor creates the shared picture model on first use and makes this adapter its
     * listener; onDestroy removes that link.
     */
    public class FriendListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public FriendListAdapter(Context context) {
            if(Utility.model == null)
                Utility.model = new FriendsGetProfilePics();

            Utility.model.setListener(this);

            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // Returns zero while no friend list has arrived.
            return (jsonArray != null) ? jsonArray.length() : 0;
        }

        /**
         * Items and IDs are unused; onItemClick reads the row's ViewHolder tag.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses recycled row views, so every holder field is assigned again on each call;
         * otherwise a reused row would keep the previous friend's uid or enabled state.
         */
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	JSONObject jsonObject = null;
			try {
				jsonObject = jsonArray.getJSONObject(position);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
            View hView = convertView;
            if (convertView == null) {
                hView = mInflater.inflate(R.layout.friendrow, null);

                ViewHolder holder = new ViewHolder();
                holder.image = hView.findViewById(R.id.rowImage);
                holder.checkImg = hView.findViewById(R.id.rowCheck);
                holder.name = hView.findViewById(R.id.rowText);
                
                hView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) hView.getTag();
            // Starts enabled, and the picture and is_app_user checks below narrow it.
            holder.enabled = true;
            
            try {
                // A null result from getInfo leaves the row without images and disabled, as does a
                // JSON field missing from the row.
                FriendsGetProfilePics.ItemInfo item = 
                		Utility.model.getInfo(jsonObject.getString("uid"), 
                				jsonObject.getString("pic_square"));

                if(item != null)
                {
                	holder.image.setVisibility(View.VISIBLE);
                	holder.image.setImageBitmap(item.image);
	                boolean bRegistered = jsonObject.getBoolean("is_app_user");
	                holder.checkImg.setVisibility(bRegistered ? View.VISIBLE : View.INVISIBLE);
	                // For example, a friend with is_app_user false is enabled in invite mode (1)
	                // and disabled in game mode; a friend with is_app_user true is the reverse and
	                // also shows the check mark.
	                if(invokerID == 1)
	                	holder.enabled = bRegistered ? false : true;
	                else
	                	holder.enabled = bRegistered;
                }
                else
                {
                	holder.image.setVisibility(View.INVISIBLE);
                	holder.checkImg.setVisibility(View.INVISIBLE);
                	holder.enabled = false;
                }
                
            } 
            catch (JSONException e) 
            {
            	holder.image.setVisibility(View.INVISIBLE);
            	holder.checkImg.setVisibility(View.INVISIBLE);
                holder.enabled = false;
            }

            try {
                holder.name.setText(jsonObject.getString("name"));
            } catch (JSONException e) {
                holder.name.setText("");
            }

            try {
                holder.uid = jsonObject.getString("uid");            
            } catch (JSONException e) {
                holder.uid = null;
            }
            
            hView.setEnabled(holder.enabled);            
            // Enabled rows use opaque white text and disabled rows use white at alpha 0x66, so
            // about 40 percent opaque.
            holder.name.setTextColor(holder.enabled ? 0xFFFFFFFF : 0x66FFFFFF);

            return hView;
        }
    }

    /**
     * Closes the progress dialog so it doesn't stay attached to a screen that is no longer in
     * front.
     */
    @Override
    public void onPause() {
        if (dialog != null)
            dialog.dismiss();
        
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume while authorized extends the token if needed and reloads friends; the
        // in-progress flag turns an overlapping call into a no-op.
        if(Utility.fbAuthorized) {
            Utility.facebook.extendAccessTokenIfNeeded(this, null);
            requestFriends();
        }
        else {
            mText.setText("您还没有登录");
            btnLogout.setText("登录");
            jsonArray = new JSONArray();
            ((BaseAdapter) friendsList.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // The shared picture model must not keep this screen's adapter alive.
        Utility.model.setListener(null);
        super.onDestroy();
    }

    /**
     * Requests only the name and picture fields of "me", which UserRequestListener reads.
     */
    private void requestUserData() {

        Bundle params = new Bundle();
        params.putString("fields", "name, picture");
        Utility.asyncRunner.request("me", params, new UserRequestListener());
    }

    private void requestFriends() 
    {    	
    	// getAndSet returns the old value, so only the call that flips the flag from false to true
    	// starts a query.
    	if(!friendRequestInProgress.getAndSet(true))
    	{
            // The dialog is indeterminate and cancelable; cancelling it does not stop the query or
            // clear the flag.
            dialog = ProgressDialog.show(this, "", "请稍候...", true, true);
            
            String query;
            // Invite mode loads all friends, whether or not they use the app, while game mode
            // keeps only app users; both sort by name.
            if(invokerID == 1)
            	// get all friends to be able to invite them
            	query = "select name, current_location, uid, pic_square, is_app_user from user where" +
            			" uid in (select uid2 from friend where uid1=me()) order by name";
            else
            	// only friends who already use the app
            	query = "select name, current_location, uid, pic_square, is_app_user from user where" +
                		" uid in (select uid2 from friend where uid1=me()) and is_app_user=1 order by name";
            		

            // The legacy fql.query REST method is called with a null graph path, with the query
            // passed as a parameter.
            Bundle params = new Bundle();
            params.putString("method", "fql.query");
            params.putString("query", query);
            Utility.asyncRunner.request(null, params, new FriendsRequestListener());
    	}
    }

    /**
     * Takes the UID as the first parameter, and a second parameter that becomes true only when it
     * equals "Y". onPostExecute runs on the main thread, so the toast and preference write are
     * allowed there.
     */
    private class RegisterFBUserTask extends AsyncTask<String, Void, Boolean> 
	{
		@Override
		protected Boolean doInBackground(String... params) 
		{
			return GameServerClient.RegisterFBUser(params[0], params[1].compareTo("Y") == 0 ? true : false);
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			// A registration the server missed is not stored, so the next visit sends it again.
			if (!result)
				return;
			// Saves the UID that succeeded, which makes RegisterFBUser skip registration for the
			// same UID next time.
			Utility.fbRegisteredUserID = Utility.userUID;
			SharedPreferences userSettings = getSharedPreferences("Carrom3DPreferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = userSettings.edit();
			editor.putString("fbRegisteredUserID", Utility.fbRegisteredUserID); 
			editor.commit();
			Toast.makeText(getApplicationContext(), "User registered", Toast.LENGTH_LONG).show();
		}
    }

    /**
     * For example, a UID of "123" with no stored ID starts registration, while a stored "123"
     * skips it. An empty or null UID never registers.
     */
    private void RegisterFBUser()
    {
    	if(Utility.userUID != null && Utility.userUID.length() > 0) 
    	{
    		if(Utility.fbRegisteredUserID == null || Utility.userUID.compareTo(Utility.fbRegisteredUserID) != 0)
    		{
    			new RegisterFBUserTask().execute(Utility.userUID, "Y");
    		}
    	}
    }
    
    /**
     * Per-row state kept in the row view's tag: the friend's uid, whether a tap may act on the
     * row, and the row's views.
     */
    class ViewHolder {
        String uid;
        boolean enabled;
        ImageView image;
        ImageView checkImg;
        TextView name;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Request code 302 is passed to the SDK's authorizeCallback so it can finish a pending
    	// login.
    	if(requestCode == 302)
    	{
    		Utility.facebook.authorizeCallback(requestCode, resultCode, data);
    	}
    	else if(requestCode == 401) 
    	{
    		// Declining the chat terms closes the screen; any other result continues to
    		// authorization.
    		if(resultCode == RESULT_CANCELED)
    	    {
	    		Toast t = Toast.makeText(this, "为了进行在线游戏，您必须接受相关的条款和条件才能进行在线聊天.", Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				t.show();
				
				finish();
    	    }
			else
			{
			    fbAuthorize();
			}
    	}
    }    
}

/*
 * Connects the native game engine to Android UI for login, account screens, store purchases,
 * version checks and quitting. Native code calls the static underscore methods, which post a
 * Message to the single registered instance; handleMessage then runs the matching instance hook,
 * and most of those hooks are empty so subclasses can override them. Results go back to native
 * code through nativeRun, which queues work on the Cocos2dx GL thread. A purchase runs
 * BuyStoreItem, RequestBillNo (HTTP POST), onPaymentResultReturn, DoBuyStoreItem and
 * markPaymentFinished in that order. setInstance must run before any static entry point, because
 * they all dereference getInstance().
 */
package com.jalbefen.game;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.security.MessageDigest;
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

/**
 * Extends Handler so that calls arriving from native code are handed to the thread whose Looper
 * this instance was bound to when it was constructed.
 */
public class AccountPlatform extends Handler {
	public static String TAG = "AccountPlatform";
	
	/**
	 * Implemented in the native library that DDT's static initializer loads, so they cannot be
	 * called before DDT is loaded.
	 */
	public native static void nativeGameReadyForLogin(boolean ready);
	public native static int nativeGameGetLoginParam();	
	public native static void nativeGameSetParam(String key, String value);
	public native static String nativeGameGetParam(String key);
	public native static void nativeGameSetUserID(String uid);
	public native static void nativeGameSetUserName(String name);
	public native static void nativeGameUpdatePlayerInfo();	
	public native static void nativeGameBindFinished(String uid, String uname, boolean bretry);
	public native static int nativeGameGetBuyingItemId();
	public native static void nativeGameSetPaymentFinished(boolean success);
	public native static int nativeGameGetPlayerID();
	public native static int nativeGameGetServerIP();
	public native static String nativeGameGetItemName(int itemid);
	public native static int nativeGameGetItemPrice(int itemid);
	
	public native static int nativeGameGetItemIdFromProductId(String productidentifier);
	public native static String nativeGameGetItemAppStoreProductId(int itemid);
	public native static void nativeGameSetFriends(String friends);
	public native static String nativeGameGetFriends();
	public native static void nativeGameUpdateFriendsInfo();
	
	private ProgressDialog mProgressDlg;
	/**
	 * Set once from DDT.onCreate; every static helper below reads it through getInstance() without
	 * a null check.
	 */
	private static AccountPlatform sInstance = null;
	
	public static void setInstance(AccountPlatform inst) {
		assert(sInstance == null);
		sInstance = inst;
	}
	
	public static AccountPlatform getInstance() {
		return sInstance;
	}
	
	/**
	 * Queues the task on the GL thread through the static surface view reference, so that
	 * reference must already be set when this is called.
	 */
	public static void nativeRun(Runnable run) {
		Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(run);
	}
	
	public static void rReadyForLogin(final boolean val) {
		nativeRun(new Runnable() {
				public void run() {
					AccountPlatform.nativeGameReadyForLogin(val);
				}
			});
	}	
	
	/**
	 * Both clears and the optional refresh run in one queued task, so the refresh sees the empty
	 * ID and name.
	 */
	public static void rClearUserInfo(final boolean updateUserInfo) {
		nativeRun(new Runnable() {
				public void run() {
					AccountPlatform.nativeGameSetUserID("");
					AccountPlatform.nativeGameSetUserName("");
					if (updateUserInfo)
						AccountPlatform.nativeGameUpdatePlayerInfo();
				}
			});
	}
	
	/**
	 * The display name is chosen on the caller's thread before queuing: nickName "Ann" with
	 * userName "ann01" gives "Ann"; nickName "" gives "ann01"; if both are null it gives "".
	 */
	public static void rSetUserInfo(final String uid, final String userName, final String nickName) {
		String tmp;
		if (nickName != null && !nickName.equals("")) {
			tmp = nickName;
		} else {
			tmp = userName;
		}		
		if (tmp == null)
			tmp = "";
		final String name = tmp;
		
		nativeRun(new Runnable() {
				public void run() {
					AccountPlatform.nativeGameSetUserID(uid);					
					AccountPlatform.nativeGameSetUserName(name);
				}
			});
	}	
	public static void rUpdateUserInfo() {
		nativeRun(new Runnable() {
				public void run() {
					AccountPlatform.nativeGameUpdatePlayerInfo();					
				}
			});
	}
	
	/**
	 * The message is handled asynchronously on the instance's Looper thread, so the caller returns
	 * before the hook runs; arg1 carries the only argument.
	 */
	private static void OnGameEvent(int code, int arg1) {
		Message msg = new Message();
		msg.what = code;
		msg.arg1 = arg1;
		getInstance().sendMessage(msg);
		
		Log.w(TAG, "The CODE: " + code + "THE ARGS1:" + arg1);
	}
	public static void _ShowLogin() {
		OnGameEvent(HANDLER_SHOW_LOGIN, 0);
	}
	public static void _ShowAccountCenter() {
		OnGameEvent(HANDLER_SHOW_ACCOUNT_CENTER, 0);
	}
	public static void _ShowAppBBS() {
		OnGameEvent(HANDLER_SHOW_APP_BBS, 0);
	}
	public static void _ShowUserFeedback() {
		OnGameEvent(HANDLER_SHOW_USER_FEEDBACK, 0);
	}
	/**
	 * The item type is passed through msg.arg1 and read back in handleMessage.
	 */
	public static void _BuyStoreItem(int type_id) {
		OnGameEvent(HANDLER_BUY_STORE_ITEM, type_id);
	}
	public static void _ShowPlatformBar(int pos) {
		OnGameEvent(HANDLER_SHOW_PLATFORM_BAR, pos);
	}
	public static void _HidePlatformBar() {
		OnGameEvent(HANDLER_HIDE_PLATFORM_BAR, 0);
	}
	public static void _QuitGame() {
		OnGameEvent(HANDLER_QUIT_GAME, 0);
	}
	public static void _OnEnterGame() {
		OnGameEvent(HANDLER_ON_ENTER_GAME, 0);
	}
	public static void _Logout() {
		OnGameEvent(HANDLER_LOGOUT, 0);
	}
	public static void _InvitingFriends(int type_id) {
		OnGameEvent(HANDLER_INVITE_FRIENDS, type_id);		
	}	

	/**
	 * Each code must match a case in handleMessage; adding an event needs a constant, a static
	 * sender and a case.
	 */
	private final static int HANDLER_SHOW_LOGIN				= 1;
	private final static int HANDLER_SHOW_ACCOUNT_CENTER    = 2;
	private final static int HANDLER_SHOW_APP_BBS			= 3;
	private final static int HANDLER_SHOW_USER_FEEDBACK     = 4;
	private final static int HANDLER_BUY_STORE_ITEM			= 5;
	private final static int HANDLER_SHOW_PLATFORM_BAR      = 6;
	private final static int HANDLER_HIDE_PLATFORM_BAR      = 7;
	private final static int HANDLER_QUIT_GAME				= 8;
	private final static int HANDLER_ON_ENTER_GAME			= 9;
	private final static int HANDLER_LOGOUT					= 10;
	private final static int HANDLER_INVITE_FRIENDS          = 11;
	
	/**
	 * Returns a random UUID in its standard 36-character hyphenated text form.
	 */
	public static String gen_uuid() {		
		return UUID.randomUUID().toString();
	}

	/**
	 * Tracing hooks, empty here; the static trace methods below run them on the UI thread.
	 */
	public void doTraceLogin(String accountid) {		
	}
	public void doTraceDiamandChange(String reseaon, int change) {		
	}	
	public void doTraceEvent(String name) {		
	}	
	
	/**
	 * Runs on the UI thread through MAIN_ACTIVITY, which DDT.onCreate sets.
	 */
	public static void traceLogin(final String accountid) {
		DDT.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
				public void run() {					
					getInstance().doTraceLogin(accountid);
				}
			});
	}	
	public static void traceDiamandChange(final String reseaon, final int change) {
		DDT.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
				public void run() {					
					getInstance().doTraceDiamandChange(reseaon, change);
				}
			});
	}
	public static void traceEvent(final String name) {
		DDT.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
				public void run() {		
					getInstance().doTraceEvent(name);
				}
			});
	}
	
	/**
	 * Reads the integer "channel" entry from the application's manifest meta-data; Bundle.getInt
	 * returns 0 when the key is absent, and 0 is also returned when there is no meta-data or the
	 * package lookup fails.
	 */
	public static int _GetChannelID() {
		try {
	        Context ctx = DDT.MAIN_ACTIVITY.getApplicationContext();
	        ApplicationInfo appInfo=ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
	        if (appInfo.metaData!=null) {
	            return appInfo.metaData.getInt("channel");
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	        // the own package is not found, fall back to 0
	    }

	    return 0;
	}	
	
	@Override
	public void handleMessage(Message msg) {
		// Codes without a case are ignored.
		switch (msg.what) {
		case HANDLER_SHOW_LOGIN:			
			getInstance().ShowLogin();			
			break;
		case HANDLER_SHOW_ACCOUNT_CENTER:
			getInstance().ShowAccountCenter();
			break;
		case HANDLER_SHOW_APP_BBS:
			getInstance().ShowAppBBS();
			break;
		case HANDLER_SHOW_USER_FEEDBACK:
			getInstance().ShowUserFeedback();
			break;
		case HANDLER_BUY_STORE_ITEM:
			getInstance().BuyStoreItem(msg.arg1);
			break;
		case HANDLER_SHOW_PLATFORM_BAR:
			getInstance().ShowPlatformBar(msg.arg1);
			break;
		case HANDLER_HIDE_PLATFORM_BAR:
			getInstance().HidePlatformBar();
			break;
		case HANDLER_QUIT_GAME:
			getInstance().QuitGame();
			break;
		case HANDLER_ON_ENTER_GAME:
			getInstance().onEnterGame();
			break;
		case HANDLER_LOGOUT:
			getInstance().Logout();
			break;
		case HANDLER_INVITE_FRIENDS:
			getInstance().onInvitingFriends(msg.arg1);
			break;
		}
	}
	
	/**
	 * Lifecycle hooks that DDT forwards from its own callbacks; empty in this base class.
	 */
	public void onResume() {
		
	}
	
	public void onPause() {
	
	}
	
	public void onStop() {
		
	}
	
	public void onQuit() {
		
	}
	
	public void onEnterGame() {
		
	}	
	
	public void onInvitingFriends(int typeid) {
		
	}	
	
	public void onGetFriendsList() {
		
	}
	
	public void onInviteFriends() {
		
	}	
	
	/**
	 * Replaced with a new UpdateManager on each CheckVersion call.
	 */
	private UpdateManager mUpdateManager;
	
	public void ShowLogin() {
		
	}
	
	public void Logout() {		
	}
	
	public void ShowAccountCenter() {
		
	}
	
	public void ShowAppBBS() {
		
	}
	
	public void ShowUserFeedback() {
		
	}
		
	/**
	 * Shows a quit confirmation; "yes" calls onQuit before terminating the process so subclass
	 * cleanup runs first, and "no" has a null listener, so the dialog only closes.
	 */
	public void QuitGame() {
		new AlertDialog.Builder(DDT.MAIN_ACTIVITY).setTitle(
			R.string.alert).setMessage(
			R.string.msg_quit_game)
			.setPositiveButton(R.string.quit_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AccountPlatform.this.onQuit();
						Cocos2dxHelper.terminateProcess();
					}
				}).setNegativeButton(R.string.quit_no, null).show();
	}
	
	/**
	 * A null argument leaves the UpdateManager default in place; the refcode comes from the native
	 * parameter store. Only onVersionNotChanged is overridden here, and it tells native code that
	 * login may proceed.
	 */
	public void CheckVersion(String replacePlatId, String replaceApkQueryURL) {
		mUpdateManager = new UpdateManager(DDT.MAIN_ACTIVITY);
		if (replacePlatId != null)
			mUpdateManager.setReplacePlatID(replacePlatId);
		if (replaceApkQueryURL != null)
			mUpdateManager.setApkQueryURL(replaceApkQueryURL);
		mUpdateManager.setRefcode(nativeGameGetParam("refcode"));
		mUpdateManager.checkUpdate(new UpdateManager.UpdateCallback() {
                @Override
                public void onVersionNotChanged() {
                	rReadyForLogin(true);
                }
			}
			);
	}
	
	public void CheckVersion() {
		CheckVersion(null, null);
	}
	
	/**
	 * Base platform values that subclasses override; a null bill-number URL makes BuyStoreItem
	 * skip the server order request.
	 */
	public String getPlatformName() {
		return "none";
	}
	
	public void OnMainActivityCreate(Bundle savedInstanceState) {
		CheckVersion();
	}	
	
	public String getBillNoURL() {
		return null;
	}
	
	public String getVersionCheckURL() {
		return "http://www.update.example/android_update/getversion.php";
	}
	
	public String getAppKey() {
		return "";
	}
	
	public void ShowPlatformBar(int pos) {
		
	}
	
	public void HidePlatformBar() {
		
	}
	
	/**
	 * With a URL, the progress dialog stays up until markPaymentFinished dismisses it; without
	 * one, the dialog is only hidden.
	 */
	public void BuyStoreItem(int type_id) {
		String billnoURL = getBillNoURL();
		if (billnoURL != null) {		
			ShowProcessDialog(true);			
			RequestBillNo(billnoURL, type_id);
		} else {
			ShowProcessDialog(false);
		}
    }	
	
	/**
	 * Returns false here, so a bill number obtained from the server still ends as a failed
	 * purchase unless a subclass overrides this.
	 */
	public boolean DoBuyStoreItem(String billno, int itemId, String itemName, int amount) {		
		return false;
	}
	
	/**
	 * Returns 32 lowercase hex characters, two per digest byte; a byte below 0x10 gets a leading
	 * zero, so 0x0A becomes "0a" and not "a". Any encoding or digest exception yields an empty
	 * string.
	 */
	protected static String md5(String string) {
	    byte[] hash;
	    try {
		    hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
	    } catch (Exception e) {
	    	return "";
	    }
	    StringBuilder hex = new StringBuilder(hash.length * 2);
	    for (byte b : hash) {
	        if ((b & 0xFF) < 0x10) hex.append("0");
	        hex.append(Integer.toHexString(b & 0xFF));
	    }	    
	    return hex.toString();
	}	
	
	protected void RequestBillNo(String urlStr, int typeId) {
		// sign = md5(accountId + type + productId + serverId + appKey)
		String accountIdStr = String.format("%d", nativeGameGetPlayerID());
		String typeStr = String.format("%d", typeId);
		String productIdStr = "test-item";
		// The server ID value comes from nativeGameGetServerIP.
		String serverIdStr = String.format("%d", nativeGameGetServerIP());
		String appKey = getAppKey();		
		String sign_str = String.format("%s%s%s%s%s", accountIdStr, typeStr, productIdStr, serverIdStr, appKey);			
	    String sign = md5(sign_str);
	    Log.i(TAG, sign);
	    JSONObject data = new JSONObject();
	    
        try {
        	data.put("account_id", accountIdStr);
        	data.put("type", typeStr);
        	data.put("product_id", productIdStr);
        	data.put("server_id", serverIdStr);
        	data.put("platform_type", "android");
        	data.put("sign", sign);
        	AsyncHttpClient client = new AsyncHttpClient();
        	StringEntity bodyEnt = new StringEntity(data.toString());  
        	client.post(DDT.MAIN_ACTIVITY, urlStr, 
        			bodyEnt,
        			"application/json",
        			new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
            	// Stops if no instance is registered by the time the response arrives.
            	if (AccountPlatform.getInstance() == null) {
            		return;
            	}            	
            	
            	String billno = null;
            	if (response != null) {
					Log.i(TAG, String.format("RequestBillNo successed, response = %s",
							response));
					try {
						JSONObject data = new JSONObject(response);	
						// Only an "ecode" equal to the string "0" counts as success; any other
						// code, a missing key or a parse error falls through with billno still
						// null.
						if (data.getString("ecode").equals("0")) {
							billno = data.getString("order");
							onPaymentResultReturn(billno);
							return;
						}
					} catch (Exception e) {
						Log.e(TAG, "RequestBillNo successed, parse failed");
					}
				} else {
					Log.e(TAG, "RequestBillNo successed, but no response");
				}
            	                
                // Reached on every non-success path, reporting failure with a null bill number.
                onPaymentResultReturn(billno);
            }
            
            @Override
            public void onFailure(Throwable e, String response) {
            	Log.e(TAG, String.format("RequestBillNo failed, with response info %s",
            			response));                 
            	// A transport or HTTP failure is reported the same way as a rejected order.
            	onPaymentResultReturn(null);
            }
        	});
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}	
	
	/**
	 * Success needs both a bill number and a true result from DoBuyStoreItem; the item ID, name
	 * and price are read from native code for the item currently being bought.
	 */
	public void onPaymentResultReturn(String billno) {
		boolean success = (billno != null);
    	if (success) {
    		int buy_item_id = nativeGameGetBuyingItemId();
    		String item_name = nativeGameGetItemName(buy_item_id);    		        		
    		int amount = nativeGameGetItemPrice(buy_item_id);
    		success = DoBuyStoreItem(billno, buy_item_id, item_name, amount);	
    	}		
		
		Log.i(TAG, "payment result return success = " + (success ? "true" : "false"));
		
		markPaymentFinished(success);
	}
	
	/**
	 * The dialog is closed on the UI thread while the result is reported on the GL thread; the two
	 * tasks are queued independently.
	 */
	public void markPaymentFinished(final boolean success) {
		DDT.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
			public void run() {
				ShowProcessDialog(false);					
			}
		});
		
		nativeRun(new Runnable() {
			public void run() {
				nativeGameSetPaymentFinished(success);
			}
		});
	}
	
	/**
	 * Repeated calls are harmless: showing while a dialog exists does nothing, and hiding when
	 * none exists does nothing. The dialog cannot be cancelled, so the user waits for the result.
	 */
	protected void ShowProcessDialog(boolean show) {
		if (show && mProgressDlg == null) {
			mProgressDlg = new ProgressDialog(DDT.MAIN_ACTIVITY);
			mProgressDlg.setMessage("购买中");
			mProgressDlg.setCancelable(false);
			mProgressDlg.show();
		}
		if (!show && mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
	}
}

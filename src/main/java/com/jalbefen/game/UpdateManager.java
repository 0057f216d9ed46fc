package com.jalbefen.game;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.cocos2dx.lib.Cocos2dxHelper;

public class UpdateManager extends Handler 
{

	private Context mContext;
	/**
	 * Message codes posted by the download thread and dispatched in handleMessage.
	 */
	private static final int DOWN_UPDATE = 1;

	private static final int DOWN_OVER = 2;
	private static final int DOWN_ERROR = 3;

	private ProgressDialog mProgressDlg;

	private Thread mDownloadThread;
	/**
	 * Set by showNoticeDialog just before showDownloadDialog, then read by the download thread.
	 */
	private String mApkURL = ""; 
	/**
	 * Written by the download thread before it posts DOWN_OVER, and read afterwards by installApk.
	 */
	private String mApkDownloadPath = "";
	
	/**
	 * Download percentage from 0 to 100, written on the download thread and read in handleMessage
	 * on DOWN_UPDATE.
	 */
	private int mProgress;

	/**
	 * Kept so that the retry button in onGetVersionFailed can run checkUpdate again with the same
	 * callback.
	 */
	private UpdateCallback mCallback = null;
	/**
	 * Default endpoint for the download-location query, replaceable through setApkQueryURL before
	 * checkUpdate runs.
	 */
	private String mApkQueryURL = "http://www.game-update.example/android_update/returnlocation.php";
	/**
	 * When non-null, this replaces the platform name sent as plat_id.
	 */
	private String mReplacePlatID = null;
	/**
	 * Sent as the ref parameter, and may still be null if setRefcode was never called.
	 */
	private String mRefcode = null;
	
	public interface UpdateCallback
	{
		void onVersionNotChanged();
	}

	private static final String TAG = "UpdateManager";

	public UpdateManager(Context context) 
	{
		mContext = context;
	}

	public void setApkQueryURL(String url)
	{
		mApkQueryURL = url;
	}
	
	public void setReplacePlatID(String plat_id)
	{
		mReplacePlatID = plat_id;
	}
	
	public void setRefcode(String code)
	{
		mRefcode = code;
	}
	
	/**
	 * Returns the installed versionName, or an empty string when the package lookup throws.
	 */
	private String getLocalVersion()
	{
		PackageManager manager = DDT.MAIN_ACTIVITY.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(DDT.MAIN_ACTIVITY.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "get local version from package failed");
		}
		
		return info != null ? info.versionName : ""; 
	}
	
    /**
     * A null check URL means no check is made, and the callback fires at once with no network
     * request.
     */
    public void checkUpdate(UpdateCallback callbackFn) 
	{
        mCallback = callbackFn;
		
		String checkURL = AccountPlatform.getInstance().getVersionCheckURL();
		
		if (checkURL != null)
		{
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(checkURL, new AsyncHttpResponseHandler() {
			    @Override
			    public void onSuccess(String response) {
			    	if (response != null)
			    	{
			    		Log.i(TAG, String.format("check version successed, response = %s", response));
			    		
			    		String remoteVersion = response.trim();
			    		
			    		if (remoteVersion.matches("^\\d+\\.\\d+\\.\\d+"))
			    		{
					    	boolean needUpdate = false;
					    	// Identical strings skip the numeric comparison, so needUpdate stays
					    	// false.
					    	if (!remoteVersion.equals(getLocalVersion()))
					    	{
						    	String localVersionInfo[] = getLocalVersion().split("\\.");
						    	
						    	String remoteVersionInfo[] = remoteVersion.split("\\.");
						    	
						    	assert localVersionInfo.length == 3;
						    	assert remoteVersionInfo.length == 3;
						    	
						    	// The first differing component decides, compared as numbers. For
						    	// local 1.4.9 and remote 1.5.0, i=0 is equal and i=1 gives 4<5, so
						    	// an update is needed. For local 2.0.0 and remote 1.9.9, i=0 gives
						    	// 2>1 and the loop stops with no update. Because the parts are
						    	// numbers, 1.10.0 counts as newer than 1.9.0.
						    	for (int i = 0; i < 3; ++i)
						    	{
						    		int localVer = Integer.parseInt(localVersionInfo[i]);
						    		int remoteVer = Integer.parseInt(remoteVersionInfo[i]);
						    		
						    		if (localVer < remoteVer)
						    		{
						    			needUpdate = true;
						    			break;
						    		}
						    		else if (localVer > remoteVer)
						    		{
						    			break;
						    		}
						    	}
					    	}
					    	
					    	Log.i(TAG, String.format("local version %s, remote version %s. need update", 
					    			getLocalVersion(), remoteVersion));
					    	
					    	if (needUpdate)
					    	{
					    		UpdateApk(remoteVersion);
					    	}
					    	else
					    	{
					    		// Besides the null-URL case, this is the only place the caller's
					    		// callback is reached.
					    		mCallback.onVersionNotChanged();
					    	}
			    		}
			    		else
			    		{
			    			Log.i(TAG, String.format("check version successed, response = %s, not a valid version code", response));
			    			// A body that is not a three-part version is handled the same way as a
			    			// network failure.
			    			onGetVersionFailed();
	            		}
			    	}
			    	else
			    	{
			    		Log.e(TAG, "check version successed, but no response");
	            		onGetVersionFailed();
			    	}	
			}

			    @Override
			    public void onFailure(Throwable e, String response) 
			    {
	        		Log.e(TAG, String.format("check version failed, with response info %s", response));
	        		//ERROR
	        		onGetVersionFailed();
			    }
			});
		}
		else
		{
			//No need update
			mCallback.onVersionNotChanged();
		}
    	
    }

    /**
     * Retry dismisses the dialog and repeats the whole check with the stored callback, while the
     * other button quits the platform session and ends the process.
     */
    private void onGetVersionFailed()
	 {
   	 	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
   	 	builder.setTitle(R.string.alert)
   	 		.setMessage(R.string.version_check_failed)
   	 		.setCancelable(false)
		 			.setPositiveButton(R.string.update_again,
		 					new DialogInterface.OnClickListener() {
		 						public void onClick(DialogInterface dialog, int which) {
		 							dialog.dismiss();
		 							//check the version again.
		 							checkUpdate(mCallback);
		 						}
		 					}).setNegativeButton(R.string.update_later,
		 							new DialogInterface.OnClickListener() {
		 								public void onClick(DialogInterface dialog,
		 										int whichButton) 
		 								{
		 									AccountPlatform.getInstance().onQuit();
		 		        					Cocos2dxHelper.terminateProcess();
		 								}
		 					});
		 	builder.show();
		}
    
	/**
	 * Sends the version along with debug=0, plat_id and ref, and treats the untrimmed response
	 * body as the download location.
	 */
	private void UpdateApk(String version)
	{
		AsyncHttpClient client = new AsyncHttpClient();
		final RequestParams params = new RequestParams();
		
		params.put("version_id", version);
		params.put("debug", "0");
		params.put("plat_id", mReplacePlatID != null ? mReplacePlatID : AccountPlatform.getInstance().getPlatformName());
		params.put("ref", mRefcode);
		
		client.get(mApkQueryURL, params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		    	if (response != null)
		    	{
		    		Log.i(TAG, String.format("get download url successed, response = %s", response));
		    		showNoticeDialog(response);
		    	}
		    	else
		    	{
		    		Log.e(TAG, "get download url successed, but no response");
            		onGetVersionFailed();
		    	}
		    }

		    @Override
		    public void onFailure(Throwable e, String response) 
		    {
        		Log.e(TAG, String.format("get download url failed, with response info %s", response));
        		//ERROR
        		onGetVersionFailed();
		    }
		});
	}
	
	private void showNoticeDialog(final String url) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.alert)
				.setMessage(R.string.find_new_version)
				.setCancelable(false)
					.setPositiveButton(R.string.update_now,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									
									if (url.startsWith("market://"))
									{
										updateFromGooglePlayNow(url);
									}
									else if (url.endsWith(".apk"))
									{
										mApkURL = url;
										showDownloadDialog();
									}
								}
							}).setNegativeButton(R.string.update_later,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) 
										{
											AccountPlatform.getInstance().onQuit();
				        					Cocos2dxHelper.terminateProcess();
										}
							});
		builder.show();
	}

	private void showDownloadDialog() 
	{		
		// A new progress dialog is built on every attempt, including retries, and its max of 100
		// matches the percentage in mProgress.
		mProgressDlg = new ProgressDialog(mContext);
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDlg.setTitle(R.string.update_title);
		mProgressDlg.setCancelable(false);
		mProgressDlg.setMax(100);
		mProgressDlg.setProgress(0);
		mProgressDlg.show();
		
		// The download starts only after the dialog exists, because DOWN_UPDATE messages call
		// setProgress on it.
		downloadApk();
	}

	/**
	 * Runs on the looper of the thread that created this Handler, which turns the background
	 * thread's progress into calls on the dialog.
	 */
	@Override
	public void handleMessage(Message msg) 
	{
		switch (msg.what) 
		{
		case DOWN_UPDATE:
			mProgressDlg.setProgress(mProgress);
			break;
		case DOWN_OVER:
			mProgressDlg.dismiss();
			installApk();
			break;
		case DOWN_ERROR:
			mProgressDlg.dismiss();
			onDownloadFailed();
			break;
		default:
			break;
		}
	}

	/**
	 * Each call starts a fresh thread, so a retry from onDownloadFailed downloads again from the
	 * beginning.
	 */
	private void downloadApk() 
	{
		mDownloadThread = new Thread(mDownloadRunable);
		mDownloadThread.start();
	}

	private Runnable mDownloadRunable = new Runnable() 
	{
		@Override
		public void run() {
			try 
			{
				URL url = new URL(mApkURL);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();

				
				String apkFilename = "DDT-update.apk";
				
				// The path is assembled by hand so that installApk can find the file that
				// openFileOutput below writes into the same files directory under the same name.
				String filedir = mContext.getFilesDir().getPath();
				if (!filedir.endsWith("/"))
				{
					filedir += "/"; 
				}
				
				mApkDownloadPath = filedir + apkFilename; 

				FileOutputStream fos = mContext.openFileOutput(apkFilename, Context.MODE_WORLD_READABLE);
				
				int count = 0;
				
				byte buf[] = new byte[1024];
				do{
					int numread = is.read(buf);
					// Math.max keeps read's end-of-stream value of -1 out of the byte count.
					count += Math.max(numread, 0);
					// The percentage comes from bytes read over the reported content length: after
					// 256000 of 512000 bytes, it is 50.
					mProgress = (int) (((float) count / length) * 100);
					
					sendEmptyMessage(DOWN_UPDATE);
					
					// A read of zero or fewer bytes ends the loop, closes both streams and posts
					// DOWN_OVER.
					if (numread <= 0) 
					{
						Log.d(TAG, "download finished, size=" + count);
						
						fos.close();
						is.close();
						
						sendEmptyMessage(DOWN_OVER);
						break;
					}
					
					fos.write(buf, 0, numread);
					
				} while (true);
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// Any URL or I/O error posts DOWN_ERROR, which dismisses the progress dialog and
				// offers a retry.
				sendEmptyMessage(DOWN_ERROR);
			} catch (IOException e) {
				e.printStackTrace();
				sendEmptyMessage(DOWN_ERROR);
			}
		}
	};

	/**
	 * A missing file, or one whose signers differ (that file is deleted first), leads to the retry
	 * dialog instead of the installer.
	 */
	private void installApk() 
	{
		File apkfile = new File(mApkDownloadPath);
		Log.d(TAG, "apk total space = " + apkfile.length());
		if (!apkfile.exists()) 
		{
			onDownloadFailed();
		}
		else if (!hasSameSigner(apkfile.getPath()))
		{
			Log.e(TAG, "downloaded apk is not signed with the installed app's certificate");
			apkfile.delete();
			onDownloadFailed();
		}
		else
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()),"application/vnd.android.package-archive");
			mContext.startActivity(i);
		}
	}
	
	/**
	 * Compares the archive's signatures with the installed app's as sets, so order and duplicates
	 * make no difference. An archive with no readable signatures, or a failed lookup, gives false.
	 */
	private boolean hasSameSigner(String apkPath)
	{
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0)
		{
			return false;
		}
		PackageInfo installed;
		try {
			installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		if (installed.signatures == null)
		{
			return false;
		}
		return new HashSet<Signature>(Arrays.asList(archive.signatures))
				.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
	}
	
	private void onDownloadFailed()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
   	 	builder.setTitle(R.string.alert)
   	 		.setMessage(R.string.download_failed)
   	 			.setCancelable(false)
		 					.setPositiveButton(R.string.download_redo,
		 							new DialogInterface.OnClickListener() {
		 								public void onClick(DialogInterface dialog,
		 										int whichButton) {
		 									dialog.dismiss();
		 									
		 									//show the dialog again.
		 									showDownloadDialog();
		 								}
		 							})
		 					.setNegativeButton(R.string.update_later,
		 							new DialogInterface.OnClickListener() {
		 								public void onClick(DialogInterface dialog,
		 										int whichButton) 
		 								{
		 									AccountPlatform.getInstance().onQuit();
		 		        					Cocos2dxHelper.terminateProcess();
		 								}
		 							});
		 	builder.show();
	}
	
	private String getGooglePlayStoreUrl()
	{
		// Builds a store details link from this app's own package name.
		String id = DDT.MAIN_ACTIVITY.getApplicationInfo().packageName;
		return "market://details?id=" + id;
	}
	
	/**
	 * Opens the given location and then ends the process. If parsing or starting the activity
	 * throws, the error is only logged and the process keeps running.
	 */
	private void updateFromGooglePlayNow(String url) 
	{
		try{
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			DDT.MAIN_ACTIVITY.startActivity(intent);
			Cocos2dxHelper.terminateProcess();
		}
		catch(Exception e){
			Log.e(TAG, "is update url correct?" + e);
		}
	}
}

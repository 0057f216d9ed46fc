/*
 * Main Cocos2dx activity: loads the native libraries, creates and registers the AccountPlatform on
 * the main thread (so its messages are handled there), and forwards resume, pause and stop to it.
 */
package com.jalbefen.game;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class DDT extends Cocos2dxActivity {
	static {
		System.loadLibrary("iconv");
	    System.loadLibrary("game");	    
	}

    @Override
    protected void onCreate(Bundle savedInstanceState){    	
    	// Registered before super.onCreate; the version check runs only on a fresh start, not when
    	// the activity is recreated from saved state.
    	AccountPlatform.setInstance(createAccountPlatform());
        super.onCreate(savedInstanceState);
        MAIN_ACTIVITY = this;
        if (savedInstanceState == null && AccountPlatform.getInstance() != null)
        	AccountPlatform.getInstance().OnMainActivityCreate(savedInstanceState);
    }
    
    /**
     * Subclasses override this to supply a platform-specific AccountPlatform.
     */
    protected AccountPlatform createAccountPlatform() {
    	return new AccountPlatform();
    }
    
    public static Activity MAIN_ACTIVITY;

    @Override
    protected void onResume() {
    	super.onResume();
    	if (AccountPlatform.getInstance() != null)
    		AccountPlatform.getInstance().onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	if (AccountPlatform.getInstance() != null)
    		AccountPlatform.getInstance().onPause();
    }  
    
    @Override
    protected void onStop() {
    	super.onStop();
    	if (AccountPlatform.getInstance() != null)    	
    		AccountPlatform.getInstance().onStop();
    }
}

// Stand-in for cocos2d-x's Cocos2dxActivity (the engine's Java side, served by no registry):
// it only brings up the engine view that the game's code queues its events on.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView = new Cocos2dxGLSurfaceView(this);
		setContentView(Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView);
	}
}

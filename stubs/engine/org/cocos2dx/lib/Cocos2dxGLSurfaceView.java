// Stand-in for cocos2d-x's Cocos2dxGLSurfaceView: no renderer, only the engine thread that runs
// the queued game events one after another, in order.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	public static Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;

	private final ExecutorService mGLThread = Executors.newSingleThreadExecutor(run -> {
		Thread thread = new Thread(run, "GLThread");
		thread.setDaemon(true);
		return thread;
	});

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	@Override
	public void queueEvent(Runnable run) {
		mGLThread.execute(run);
	}
}

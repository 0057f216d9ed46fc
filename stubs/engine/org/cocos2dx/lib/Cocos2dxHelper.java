// Stand-in for cocos2d-x's Cocos2dxHelper: only the members the game's code calls.
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Process;

public class Cocos2dxHelper {
	static Context sContext;

	public static String getCocos2dxWritablePath() {
		return sContext.getFilesDir().getAbsolutePath();
	}

	public static void terminateProcess() {
		Process.killProcess(Process.myPid());
	}
}

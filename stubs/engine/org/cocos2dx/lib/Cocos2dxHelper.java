// Stand-in for cocos2d-x's Cocos2dxHelper: only the members the game's code calls.
package org.cocos2dx.lib;

import android.os.Process;

public class Cocos2dxHelper {
	public static void terminateProcess() {
		Process.killProcess(Process.myPid());
	}
}

// Stand-in for the device that starts the app: under Robolectric it launches DDT while the
// stand-in server publishes the version given as -Dpublish (default: the app's own), runs the
// main looper until the version check settles, and prints the log, the dialog on screen and what
// the game was told. Run: mvn -q test -Dtest=Start [-Dpublish=2.0.0]
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.jalbefen.game.AccountPlatform;
import com.jalbefen.game.DDT;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		String own = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.jalbefen.game", 0).versionName;
		String version = System.getProperty("publish", own);
		UpdateServer.location = "http://www.game-update.example/DDT-" + version + ".apk";
		launch(DDT.class, version);
		settle();
		System.out.println("== log ==");
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			System.out.println(item.tag + ": " + item.msg);
		System.out.println("== dialog on screen ==");
		AlertDialog dialog = shownDialog();
		if (dialog != null) {
			System.out.println(shadowOf(dialog).getTitle() + ": " + message());
			for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
				Button button = dialog.getButton(which);
				if (button != null && button.getText().length() > 0)
					System.out.println("[" + button.getText() + "]");
			}
		}
		System.out.println("== the game was told ==");
		for (String call : NativeGame.told)
			System.out.println(call);
	}

	/** A new process: the platform slot is empty and the game has been told nothing yet. */
	public static ActivityController<? extends DDT> launch(Class<? extends DDT> activity, String version) throws IOException {
		NativeGame.told.clear();
		ReflectionHelpers.setStaticField(AccountPlatform.class, "sInstance", null);
		UpdateServer.start();
		UpdateServer.version = version;
		UpdateServer.requests.clear();
		return Robolectric.buildActivity(activity).setup();
	}

	public static AlertDialog shownDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The user taps a button of the dialog on screen. */
	public static void tap(int which) {
		shownDialog().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The message of the dialog on screen, or null. */
	public static String message() {
		AlertDialog dialog = shownDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Settles until the game has been told something or a dialog shows. */
	public static boolean settle() throws InterruptedException {
		return settle(() -> !NativeGame.told.isEmpty() || shownDialog() != null);
	}

	/** Runs the main looper and the engine thread until done holds, for 20 seconds at most. */
	public static boolean settle(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
			CountDownLatch engine = new CountDownLatch(1);
			Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(engine::countDown);
			engine.await();
			if (done.getAsBoolean())
				return true;
		}
		return false;
	}
}

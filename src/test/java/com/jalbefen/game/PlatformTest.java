/*
 * Robolectric tests that drive AccountPlatform's static entry points and check what reaches a
 * channel's hooks, the native game and the stub bill-number server. Each test starts with
 * Start.launch, which empties NativeGame.told, clears the platform slot, starts UpdateServer,
 * publishes a version and builds the activity. launchPlaying also settles past the version check
 * and empties told again. Tests share static state and set it before launching: Channel.billNoURL,
 * UpdateServer.appKey and NativeGame's answers. The channel and the server must agree on the key
 * for a purchase to be accepted.
 */
package com.jalbefen.game;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.Start.launch;
import static stubs.Start.message;
import static stubs.Start.settle;
import static stubs.Start.shownDialog;
import static stubs.Start.tap;

import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import stubs.NativeGame;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	/**
	 * UpdateServer answers a POST to any path other than its version, location and apk paths with
	 * a bill number, so only the host and port here matter for reaching it.
	 */
	private static final String BILL_NO_URL = "http://www.game-update.example/android_update/billno.php";

	/** A channel's platform, as a channel's own code subclasses AccountPlatform. */
	public static class Channel extends AccountPlatform {
		/**
		 * Static so a test can point purchases elsewhere; the refused-purchase test puts it back
		 * in a finally block so later cases see the default.
		 */
		static String billNoURL = BILL_NO_URL;
		/**
		 * Matches the key the purchase test gives UpdateServer, so the server's md5 check of the
		 * sign passes.
		 */
		static String appKey = "k3y";
		/**
		 * Hooks in call order; exact-string assertions on this list fail if any hook ran off the
		 * main thread, because of the suffix added in call.
		 */
		final List<String> calls = new ArrayList<String>();

		private void call(String hook) {
			// On the stub's GLThread, myLooper() is null, so it differs from the main looper and
			// the hook name is marked.
			calls.add(Looper.myLooper() == Looper.getMainLooper() ? hook : hook + " off the UI thread");
		}

		@Override public void ShowLogin() { call("ShowLogin"); }
		@Override public void ShowAccountCenter() { call("ShowAccountCenter"); }
		@Override public void ShowAppBBS() { call("ShowAppBBS"); }
		@Override public void ShowUserFeedback() { call("ShowUserFeedback"); }
		@Override public void ShowPlatformBar(int pos) { call("ShowPlatformBar " + pos); }
		@Override public void HidePlatformBar() { call("HidePlatformBar"); }
		@Override public void onEnterGame() { call("onEnterGame"); }
		@Override public void Logout() { call("Logout"); }
		@Override public void onInvitingFriends(int typeid) { call("onInvitingFriends " + typeid); }
		@Override public void onResume() { call("onResume"); }
		@Override public void onPause() { call("onPause"); }
		@Override public void onStop() { call("onStop"); }
		@Override public void onQuit() { call("onQuit"); }
		@Override public void doTraceLogin(String accountid) { call("doTraceLogin " + accountid); }
		@Override public void doTraceDiamandChange(String reason, int change) { call("doTraceDiamandChange " + reason + " " + change); }
		@Override public void doTraceEvent(String name) { call("doTraceEvent " + name); }
		@Override public String getBillNoURL() { return billNoURL; }
		@Override public String getAppKey() { return appKey; }

		@Override
		public boolean DoBuyStoreItem(String billno, int itemId, String itemName, int amount) {
			call("DoBuyStoreItem " + billno + " " + itemId + " " + itemName + " " + amount);
			return true;
		}
	}

	/**
	 * Launching this activity instead of plain DDT makes AccountPlatform.getInstance() a Channel,
	 * which the tests cast to read calls.
	 */
	public static class ChannelDDT extends DDT {
		@Override
		protected AccountPlatform createAccountPlatform() {
			return new Channel();
		}
	}

	/** Launches, lets the version check pass and clears what the game was told so far. */
	private static AccountPlatform launchPlaying(Class<? extends DDT> activity) throws Exception {
		// 1.2.3 is published, the version the tests treat as current, so the check ends in
		// nativeGameReadyForLogin(true) rather than a dialog.
		launch(activity, "1.2.3");
		settle();
		// Drops the ready-for-login call, so assertions on told see only what the test itself
		// caused.
		NativeGame.told.clear();
		// Read after launch, because launch empties the slot and setup fills it anew.
		return AccountPlatform.getInstance();
	}

	@Test
	public void quitAsksFirstAndYesEnds() throws Exception {
		Channel channel = (Channel) launchPlaying(ChannelDDT.class);
		AccountPlatform._QuitGame();
		// The quit question shows only after the main looper runs what _QuitGame posted.
		ShadowLooper.idleMainLooper();
		assertEquals(DDT.MAIN_ACTIVITY.getString(R.string.msg_quit_game), message());
		tap(BUTTON_NEGATIVE);
		assertNull(shownDialog());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		AccountPlatform._QuitGame();
		ShadowLooper.idleMainLooper();
		tap(BUTTON_POSITIVE);
		// onQuit must be the last hook called before the process is recorded as killed.
		assertEquals("onQuit", channel.calls.get(channel.calls.size() - 1));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void gameRequestsAndLifecycleReachTheHooksOnTheUiThread() throws Exception {
		ActivityController<? extends DDT> ddt = launch(ChannelDDT.class, "1.2.3");
		Channel channel = (Channel) AccountPlatform.getInstance();
		// setup() resumes the activity, so onResume is expected to be the only hook before the
		// test's own calls.
		assertEquals(List.of("onResume"), channel.calls);
		channel.calls.clear();
		// Runs every request on the engine thread, as the game would; each hook is recorded
		// without a suffix only if it is passed on to the main thread.
		Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(() -> {
			AccountPlatform._ShowLogin();
			AccountPlatform._ShowAccountCenter();
			AccountPlatform._ShowAppBBS();
			AccountPlatform._ShowUserFeedback();
			AccountPlatform._ShowPlatformBar(3);
			AccountPlatform._HidePlatformBar();
			AccountPlatform._OnEnterGame();
			AccountPlatform._Logout();
			AccountPlatform._InvitingFriends(2);
			AccountPlatform.traceLogin("a1");
			AccountPlatform.traceDiamandChange("shop", -5);
			AccountPlatform.traceEvent("boss");
		});
		// settle alternates main-looper runs with waits for the engine queue until all 12 requests
		// are recorded.
		settle(() -> channel.calls.size() == 12);
		// Pausing and stopping after the requests checks that onPause and onStop arrive last, in
		// that order.
		ddt.pause().stop();
		assertEquals(List.of("ShowLogin", "ShowAccountCenter", "ShowAppBBS", "ShowUserFeedback", "ShowPlatformBar 3",
				"HidePlatformBar", "onEnterGame", "Logout", "onInvitingFriends 2", "doTraceLogin a1",
				"doTraceDiamandChange shop -5", "doTraceEvent boss", "onPause", "onStop"), channel.calls);
	}

	@Test
	public void purchaseGetsAnOrderNumberAndTellsTheGame() throws Exception {
		UpdateServer.appKey = "k3y";
		NativeGame.playerId = 42;
		NativeGame.serverId = 7;
		NativeGame.buyingItemId = 3;
		NativeGame.itemNames.put(3, "钻石");
		NativeGame.itemPrices.put(3, 6);
		Channel channel = (Channel) launchPlaying(ChannelDDT.class);
		AccountPlatform._BuyStoreItem(5);
		// Runs only the first posted task, so the busy message can be read before the request
		// finishes.
		ShadowLooper.shadowMainLooper().runOneTask();
		assertEquals("购买中", message());
		assertTrue(settle(() -> !NativeGame.told.isEmpty()));
		assertEquals(List.of("nativeGameSetPaymentFinished(true)"), NativeGame.told);
		assertNull(shownDialog());
		// Index 0 is the version check made at launch; split with a limit of 2 separates the URI
		// from the JSON body.
		String[] sent = UpdateServer.requests.get(1).split(" ", 2);
		assertEquals("/android_update/billno.php", sent[0]);
		JSONObject request = new JSONObject(sent[1]);
		// Each field is a JSON string, so a number sent unquoted would fail these equals.
		assertEquals("42", request.get("account_id"));
		assertEquals("5", request.get("type"));
		assertEquals("7", request.get("server_id"));
		assertEquals("android", request.get("platform_type"));
		String bought = channel.calls.get(channel.calls.size() - 1);
		// The order number is all digits: the server joins seconds and a four-digit counter, e.g.
		// 1234567890 and 1 give 12345678900001. Item 3, its name and price 6 come from NativeGame,
		// not from the 5 passed to _BuyStoreItem.
		assertTrue(bought, bought.matches("DoBuyStoreItem \\d+ 3 钻石 6"));
	}

	@Test
	public void refusedOrFailedPurchaseTellsTheGameFalse() throws Exception {
		Channel channel = (Channel) launchPlaying(ChannelDDT.class);
		// a refused sign, an unreadable body, no server
		UpdateServer.appKey = "another key";
		// The second URL gets the published version text back even for a POST, since
		// getversion.php is matched before the POST branch.
		for (String url : new String[] {BILL_NO_URL, "http://www.update.example/android_update/getversion.php", null}) {
			if (url == null)
				UpdateServer.stop();
			else
				Channel.billNoURL = url;
			try {
				AccountPlatform._BuyStoreItem(5);
				assertTrue(settle(() -> !NativeGame.told.isEmpty()));
			} finally {
				// Restores the server and URL even when an assertion fails, so the next case and
				// later tests start from the defaults.
				UpdateServer.start();
				Channel.billNoURL = BILL_NO_URL;
			}
			// Each failing case must tell the game false exactly once and leave no dialog.
			assertEquals(List.of("nativeGameSetPaymentFinished(false)"), NativeGame.told);
			assertNull(shownDialog());
			NativeGame.told.clear();
		}
		assertFalse(channel.calls.toString(), channel.calls.toString().contains("DoBuyStoreItem"));
	}

	@Test
	public void platformNoneRequestsNoBillNoAndBuysNothing() throws Exception {
		// Plain DDT installs no channel subclass, the "none" platform.
		launchPlaying(DDT.class);
		AccountPlatform._BuyStoreItem(5);
		ShadowLooper.idleMainLooper();
		assertNull(shownDialog());
		// Only the launch's version request was made: no bill-number request was sent.
		assertEquals(1, UpdateServer.requests.size());
		AccountPlatform.getInstance().onPaymentResultReturn("1");
		settle(() -> !NativeGame.told.isEmpty());
		assertEquals(List.of("nativeGameSetPaymentFinished(false)"), NativeGame.told);
	}

	@Test
	public void userInfoReachesTheGameInOrder() throws Exception {
		launchPlaying(ChannelDDT.class);
		AccountPlatform.rSetUserInfo("u1", "name", "nick");
		AccountPlatform.rSetUserInfo("u2", "name", "");
		// NativeGame prints a null argument as "null", so the expected empty parentheses require
		// null to reach the game as an empty string.
		AccountPlatform.rSetUserInfo("u3", null, null);
		AccountPlatform.rClearUserInfo(false);
		AccountPlatform.rClearUserInfo(true);
		AccountPlatform.rUpdateUserInfo();
		AccountPlatform.rReadyForLogin(false);
		// One pass of the main looper and the engine queue, so calls posted to either run before
		// the assertion.
		settle(() -> true);
		assertEquals(List.of("nativeGameSetUserID(u1)", "nativeGameSetUserName(nick)",
				"nativeGameSetUserID(u2)", "nativeGameSetUserName(name)",
				"nativeGameSetUserID(u3)", "nativeGameSetUserName()",
				"nativeGameSetUserID()", "nativeGameSetUserName()",
				"nativeGameSetUserID()", "nativeGameSetUserName()", "nativeGameUpdatePlayerInfo()",
				"nativeGameUpdatePlayerInfo()", "nativeGameReadyForLogin(false)"), NativeGame.told);
	}

	@Test
	public void channelComesFromTheManifestAndIdsAreFresh() throws Exception {
		launch(DDT.class, "1.2.3");
		assertEquals(3, AccountPlatform._GetChannelID());
		String id = AccountPlatform.gen_uuid();
		// A round trip through UUID.fromString keeps only the canonical lowercase 36-character
		// form.
		assertEquals(id, UUID.fromString(id).toString());
		assertNotEquals(id, AccountPlatform.gen_uuid());
	}
}

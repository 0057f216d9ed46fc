/*
 * Robolectric tests of the version check DDT runs at launch against the stub UpdateServer, which
 * publishes the given version. The tests expect these outcomes: a same or older version readies
 * the game for login; a failed check offers retry or quit; a newer one queries its download
 * location and offers an update. That update either opens a store link or downloads an apk that is
 * installed only if its signature matches the app's. settle waits until the game is told something
 * or a dialog shows, and tap presses a button of that dialog and runs the main looper.
 */
package com.jalbefen.game;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Start.launch;
import static stubs.Start.message;
import static stubs.Start.settle;
import static stubs.Start.shownDialog;
import static stubs.Start.tap;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Process;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

import stubs.NativeGame;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The only call the game should get when no update is needed.
	 */
	private static final List<String> READY = List.of("nativeGameReadyForLogin(true)");

	@Test
	public void sameOrOlderRemoteVersionIsReadyForLogin() throws Exception {
		// 1.1.9 is older: the middle part decides before the last one is read
		for (String remote : new String[] {"1.2.3", "1.1.9"}) {
			launch(DDT.class, remote);
			settle();
			assertEquals(READY, NativeGame.told);
			assertNull(shownDialog());
		}
	}

	@Test
	public void failedCheckOffersRetryOrQuit() throws Exception {
		// With no location the server answers the location query with 404.
		UpdateServer.location = null;
		// an empty body, a malformed version, a newer version whose location query fails
		for (String remote : new String[] {"", "1.2.3.4", "1.10.0"}) {
			launch(DDT.class, remote);
			settle();
			assertEquals(DDT.MAIN_ACTIVITY.getString(R.string.version_check_failed), message());
		}
		// The server is down, so the retry fails at connecting and shows the failure dialog again.
		UpdateServer.stop();
		try {
			// the tapped dialog is gone: a dialog on screen now is the retry's
			tap(BUTTON_POSITIVE);
			settle();
			assertEquals(DDT.MAIN_ACTIVITY.getString(R.string.version_check_failed), message());
		} finally {
			UpdateServer.start();
		}
		// Retrying now finds the current version, so the game is readied and the process lives on.
		UpdateServer.version = "1.2.3";
		tap(BUTTON_POSITIVE);
		settle();
		assertEquals(READY, NativeGame.told);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		launch(DDT.class, "");
		settle();
		tap(BUTTON_NEGATIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void newerVersionAsksWhereToDownloadAndLaterQuits() throws Exception {
		UpdateServer.location = "http://www.game-update.example/DDT-1.10.0.apk";
		NativeGame.params.put("refcode", "R7");
		launch(DDT.class, "1.10.0");
		settle();
		assertEquals(DDT.MAIN_ACTIVITY.getString(R.string.find_new_version), message());
		// Index 1 follows the version request at index 0; plain DDT queries with plat_id none.
		assertLocationQuery(UpdateServer.requests.get(1), "none");
		// The negative button ("later") quits.
		tap(BUTTON_NEGATIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		AccountPlatform.getInstance().CheckVersion("plat9", null);
		settle();
		// Index 3 assumes the direct CheckVersion again asks for the version (index 2) before the
		// location.
		assertLocationQuery(UpdateServer.requests.get(3), "plat9");
	}

	private static void assertLocationQuery(String request, String platId) {
		assertTrue(request, request.startsWith("/android_update/returnlocation.php?"));
		// ref carries the refcode parameter that NativeGame answers with R7.
		for (String param : new String[] {"version_id=1.10.0", "debug=0", "plat_id=" + platId, "ref=R7"})
			assertTrue(request, request.contains(param));
	}

	@Test
	public void storeLinkOpensStoreAndQuits() throws Exception {
		UpdateServer.location = "market://details?id=com.jalbefen.game";
		DDT ddt = launch(DDT.class, "1.10.0").get();
		settle();
		tap(BUTTON_POSITIVE);
		Intent store = shadowOf(ddt).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(UpdateServer.location, store.getDataString());
		// Opening the store also ends the process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void apkSignedAlikeIsDownloadedAndInstalled() throws Exception {
		DDT ddt = startDownload("aa");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The install intent is started only after the download and the signature check finish.
		assertTrue(settle(() -> shadowOf(ddt).peekNextStartedActivity() != null));
		Intent install = shadowOf(ddt).getNextStartedActivity();
		File apk = new File(ddt.getFilesDir(), "DDT-update.apk");
		assertEquals("file://" + apk, install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file must hold all 5000 bytes the server sent.
		assertEquals(5000, apk.length());
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
	}

	@Test
	public void apkSignedByAnotherIsDeletedThenRetryOrQuit() throws Exception {
		DDT ddt = startDownload("bb");
		String failed = ddt.getString(R.string.download_failed);
		// "bb" differs from the app's "aa", so the download is refused and the failure dialog
		// shows.
		assertTrue(settle(() -> failed.equals(message())));
		assertFalse(new File(ddt.getFilesDir(), "DDT-update.apk").exists());
		assertNull(shadowOf(ddt).peekNextStartedActivity());
		// The refused file is gone and no installer was started.
		assertOnlyOneDialogShows();

		tap(BUTTON_POSITIVE);
		assertTrue(settle(() -> failed.equals(message())));
		assertOnlyOneDialogShows();
		// Each attempt fetches the apk again, one .apk request per try.
		assertEquals(2, UpdateServer.requests.stream().filter(request -> request.endsWith(".apk")).count());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		tap(BUTTON_NEGATIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** The progress dialogs are gone, so only the failure dialog shows. */
	private static void assertOnlyOneDialogShows() {
		// A progress dialog left open by either attempt would still show and push the count above
		// one.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
	}

	/** Launches with 1.10.0 published as a 5000-byte apk signed by archiveSigner, the app by "aa", and taps "update now". */
	private static DDT startDownload(String archiveSigner) throws Exception {
		UpdateServer.location = "http://www.game-update.example/DDT-1.10.0.apk";
		UpdateServer.apk = new byte[5000];
		DDT ddt = launch(DDT.class, "1.10.0").get();
		ShadowPackageManager packages = shadowOf(ddt.getPackageManager());
		// Gives the installed app the signature the downloaded archive is compared with.
		packages.getInternalMutablePackageInfo(ddt.getPackageName()).signatures = new Signature[] {new Signature("aa")};
		PackageInfo archive = new PackageInfo();
		archive.signatures = new Signature[] {new Signature(archiveSigner)};
		// Registered at the path the download is saved to, so the archive's signature read there
		// is archiveSigner; it must be set before the tap starts the download.
		packages.setPackageArchiveInfo(new File(ddt.getFilesDir(), "DDT-update.apk").getPath(), archive);
		settle();
		tap(BUTTON_POSITIVE);
		return ddt;
	}
}

/*
 * Drives UmixData's static scheduling, parameter, country, serial and download-list rules under
 * Robolectric with the test application's context. Each case sets UmixData's public static fields
 * directly, stores the last advanced and regular run times as preferences measured back from one
 * captured now, and then asks AllowExecutionUnderDownloadWindow,
 * ExceedExecutionUnderDownloadWindow or another check for its answer. The settings are static and
 * outlive a case, so resetStatics clears them both before and after each one. hourlyStart,
 * openStart and advancedWindows are public so that ParamUtilTest builds the same windows.
 */
package com.zenvilia.media.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UmixDataTest {

	private static final long MINUTE = 60000;
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Taken once per test instance, so every time stored by lastRuns and every failure time passed
	 * to allow is an offset from the same moment, not from a clock that moves during the case.
	 */
	private final long now = System.currentTimeMillis();
	/**
	 * The two non-zero answers of AllowExecutionUnderDownloadWindow that the cases tell apart:
	 * left for a sync on the regular schedule, right for one inside an advanced window. 0 means no
	 * sync.
	 */
	private final int left = UmixData.UpdateControlLeft;
	private final int right = UmixData.AdvanceUpdateControlRight;

	@Before
	@After
	public void resetStatics() {
		// A value set by one case would otherwise reach the next; the defaults put back here
		// (empty strings, volumes of 70, an empty list) are what assertions on untouched fields
		// compare against, such as MusicVolumeZoneB staying 70.
		UmixData.ApplyAdvUpdateControl = "";
		UmixData.AdvSyncTime = "";
		UmixData.AdvSyncInterval = "";
		UmixData.AdvMaxDownloadTime = "";
		UmixData.ConnectionInterval = "";
		UmixData.DownloadTimeLimit = "";
		UmixData.UpdateTime = "";
		UmixData.RestrictAppUpdate = "";
		UmixData.RestrictAllTraffic = "";
		UmixData.MusicVolumeZoneA = 70;
		UmixData.MusicVolumeZoneB = 70;
		UmixData.MessageVolumeZoneB = 70;
		UmixData.DownloadRateLimit = "";
		UmixData.AdvDownloadRateLimit = "";
		UmixData.SubscriberCopyrightCountries = "";
		UmixData.SubscriberNonCopyrightCountries = "";
		UmixData.SerialNumber = "";
		UmixData.DnldParameterList = new ArrayList<>();
	}

	/**
	 * The start "00:mm" of hourly windows (interval 1 hour): the last one opened at most 10
	 * minutes ago, or 50 minutes ago (closed again for windows of 30 or 45 minutes). That window
	 * starts in the current hour of today, so this holds at any time of day.
	 */
	public static String hourlyStart(boolean open) {
		// At minute 37 the open start is "00:27", a window opened 10 minutes ago; the closed start
		// is "00:47", so the last window began at the previous hour's minute 47, 50 minutes ago.
		// At minute 5 the open start is clamped to "00:00", opened 5 minutes ago; at minute 55 the
		// modulo gives the closed start "00:05".
		int minute = Calendar.getInstance().get(Calendar.MINUTE);
		return String.format("00:%02d", open ? Math.max(minute - 10, 0) : (minute + 10) % 60);
	}

	/** hourlyStart(true) moved to the hour that comes hours after the current one. */
	public static String openStart(int hours) {
		// The hour wraps modulo 24, so at 23:37 openStart(1) gives "00:27". With hours = 1 the
		// start lies an hour ahead, so the window the past-midnight cases expect open now is one
		// counted on from that start through midnight.
		return String.format("%02d", (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + hours) % 24) + hourlyStart(true).substring(2);
	}

	/** Advanced control with hourly windows of 30 minutes. */
	public static void advancedWindows(boolean open) {
		UmixData.ApplyAdvUpdateControl = "1";
		// Interval "1.00" gives hourly windows and "30 minutes" their length, so
		// hourlyStart(false), 50 minutes after the last start, is outside every window.
		UmixData.AdvSyncInterval = "1.00";
		UmixData.AdvMaxDownloadTime = "30 minutes";
		UmixData.AdvSyncTime = hourlyStart(open);
	}

	private int allow(boolean queued, long failedSyncEnded) {
		return UmixData.AllowExecutionUnderDownloadWindow(context, queued, failedSyncEnded);
	}

	private void lastRuns(long advancedAgo, long regularAgo) {
		// Stores both times as absolute milliseconds before now, under the preference keys that
		// UmixData reads.
		UmixData.SetLongSharedPrefValue(context, UmixData.AdvAdditionalSyncExecutionTimeVar, now - advancedAgo);
		UmixData.SetLongSharedPrefValue(context, UmixData.SyncLastExecutionVar, now - regularAgo);
	}

	@Test
	public void advancedControlSyncsRightInItsWindowsAndLeftOnTheRegularSchedule() {
		UmixData.ConnectionInterval = "1";
		UmixData.DownloadTimeLimit = "45 minutes";
		advancedWindows(true);
		// Inside an open advanced window, before lastRuns has stored anything in this case, the
		// advanced side is chosen.
		assertEquals(right, allow(false, 0));
		// an advanced run 10 minutes ago holds the next back, unless a sync failed 5+ minutes ago
		lastRuns(10 * MINUTE, 120 * MINUTE);
		assertEquals(0, allow(false, 0));
		// A failure that ended six minutes ago passes the 5-minute bar and lets the advanced sync
		// run again despite the recent run.
		assertEquals(right, allow(false, now - 6 * MINUTE));
		// A queued request is answered on the regular side even inside an advanced window.
		assertEquals(left, allow(true, 0));

		// outside the windows the regular schedule decides, 30 minutes after the last advanced run
		advancedWindows(false);
		// Still only 10 minutes after the advanced run, so nothing runs although the regular run
		// was 120 minutes ago.
		assertEquals(0, allow(false, 0));
		lastRuns(40 * MINUTE, 120 * MINUTE);
		// 40 minutes after the advanced run, and 120 after the regular one, past the 1-hour
		// ConnectionInterval.
		assertEquals(left, allow(false, 0));
		lastRuns(40 * MINUTE, 30 * MINUTE);
		// A regular run 30 minutes ago is under the 1-hour interval.
		assertEquals(0, allow(false, 0));
	}

	@Test
	public void regularControlSyncsOnceTheIntervalHasPassed() {
		UmixData.ConnectionInterval = "1";
		UmixData.DownloadTimeLimit = "45 minutes";
		lastRuns(0, 30 * MINUTE);
		// The regular run 30 minutes ago is under ConnectionInterval "1", so only the queued
		// request gets left.
		assertEquals(0, allow(false, 0));
		assertEquals(left, allow(true, 0));
		// a failed sync is retried only inside a regular window
		UmixData.UpdateTime = hourlyStart(false);
		// The failure ended 6 minutes ago, but this UpdateTime puts the regular window 50 minutes
		// back, past its 45 minutes, so it is not retried; with a window opened at most 10 minutes
		// ago it is.
		assertEquals(0, allow(false, now - 6 * MINUTE));
		UmixData.UpdateTime = hourlyStart(true);
		assertEquals(left, allow(false, now - 6 * MINUTE));
		lastRuns(0, 70 * MINUTE);
		assertEquals(left, allow(false, 0));
		lastRuns(0, 30 * MINUTE);
		UmixData.DownloadTimeLimit = "";
		// UpdateTime still holds the open start from above; with DownloadTimeLimit cleared, a
		// regular run 30 minutes ago no longer holds the sync back.
		assertEquals(left, allow(false, 0));
	}

	@Test
	public void aRunIsExceededOutsideItsTime() {
		// With every setting empty no run counts as exceeded.
		assertFalse(UmixData.ExceedExecutionUnderDownloadWindow(context));
		UmixData.ConnectionInterval = "2";
		UmixData.DownloadTimeLimit = "45 minutes";
		lastRuns(10 * MINUTE, 10 * MINUTE);
		// Interval "2" with a 45-minute limit: a regular run 10 minutes old is within it, one 50
		// minutes old is past it.
		assertFalse(UmixData.ExceedExecutionUnderDownloadWindow(context));
		lastRuns(10 * MINUTE, 50 * MINUTE);
		assertTrue(UmixData.ExceedExecutionUnderDownloadWindow(context));

		advancedWindows(true);
		// Inside an advanced window an advanced run 10 minutes ago is within its 30 minutes; 40
		// minutes ago it has exceeded them, though the regular run is only 10 minutes old.
		assertFalse(UmixData.ExceedExecutionUnderDownloadWindow(context));
		lastRuns(40 * MINUTE, 10 * MINUTE);
		assertTrue(UmixData.ExceedExecutionUnderDownloadWindow(context));
		lastRuns(10 * MINUTE, 10 * MINUTE);
		advancedWindows(false);
		// Outside every advanced window even 10-minute-old runs count as exceeded.
		assertTrue(UmixData.ExceedExecutionUnderDownloadWindow(context));
	}

	@Test
	public void advancedWindowsPastMidnightAllowSyncs() {
		// hourly windows from the next hour on: the one open now starts after midnight
		UmixData.ConnectionInterval = "1";
		UmixData.DownloadTimeLimit = "45 minutes";
		advancedWindows(true);
		// Moves the start an hour ahead at the same minute, so the window open now has to be
		// counted across midnight, both to allow a sync and to not exceed it.
		UmixData.AdvSyncTime = openStart(1);
		assertEquals(right, allow(false, 0));
		lastRuns(10 * MINUTE, 10 * MINUTE);
		assertFalse(UmixData.ExceedExecutionUnderDownloadWindow(context));
	}

	@Test
	public void aMissingAndroidIdGivesARandomSerial() {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		// With ANDROID_ID removed a serial is still built: "UM", twelve digits or capitals, '-',
		// then six more.
		assertTrue(UmixData.GetSerialNumber(context).matches("UM[0-9A-Z]{12}-[0-9A-Z]{6}"));
	}

	@Test
	public void updateControlGatesUploadsAndDownloads() {
		// With ApplyAdvUpdateControl empty the call allows even with every flag false and 0.
		assertTrue(UmixData.AllowUploadDownloadByUpdateControl(false, 0, false, false));
		UmixData.ApplyAdvUpdateControl = "1";
		// Under advanced control left passes when either of the last two flags is true and fails
		// when both are false; 0 fails even with both true.
		assertTrue(UmixData.AllowUploadDownloadByUpdateControl(false, left, true, false));
		assertTrue(UmixData.AllowUploadDownloadByUpdateControl(false, left, false, true));
		assertFalse(UmixData.AllowUploadDownloadByUpdateControl(false, left, false, false));
		assertFalse(UmixData.AllowUploadDownloadByUpdateControl(false, 0, true, true));
		UmixData.RestrictAppUpdate = "1";
		UmixData.RestrictAllTraffic = "1";
		// With both restrictions set left fails with either flag, while right, or the first
		// argument true with 0, still passes.
		assertFalse(UmixData.AllowUploadDownloadByUpdateControl(false, left, true, false));
		assertFalse(UmixData.AllowUploadDownloadByUpdateControl(false, left, false, true));
		assertTrue(UmixData.AllowUploadDownloadByUpdateControl(false, right, false, false));
		assertTrue(UmixData.AllowUploadDownloadByUpdateControl(true, 0, false, false));
	}

	@Test
	public void parameterLinesSetTheirOwnKeysOnly() {
		// Lines come with and without the time before '|'; the fourth gives
		// SubscriberCopyrightCountries an empty value after a real one.
		String[] lines = {"01-02-2024:10:00:00|MusicVolumeZoneA=40", "01-02-2024:10:00:00|MessageVolumeZoneB=55",
				"|SubscriberCopyrightCountries={US},{GB}", "|SubscriberCopyrightCountries=", "|ConnectionInterval=0,50", "|AdvDownloadRateLimit=9"};
		for (String line : lines) {
			UmixData.ParseParameterFiles(context, line, false);
		}
		assertEquals(40, UmixData.MusicVolumeZoneA);
		// MessageVolumeZoneB=55 sets only that key: MusicVolumeZoneB keeps the 70 from
		// resetStatics.
		assertEquals(70, UmixData.MusicVolumeZoneB);
		assertEquals(55, UmixData.MessageVolumeZoneB);
		// The braces are stripped to "US,GB", and the later empty value did not clear it.
		assertEquals("US,GB", UmixData.SubscriberCopyrightCountries);
		// The decimal comma of "0,50" becomes "0.50".
		assertEquals("0.50", UmixData.ConnectionInterval);
		assertEquals("9", UmixData.AdvDownloadRateLimit);
		// AdvDownloadRateLimit=9 leaves DownloadRateLimit, whose name it contains, empty.
		assertEquals("", UmixData.DownloadRateLimit);
	}

	@Test
	public void countryListsDecideWhichSongsDownload() {
		// With both lists empty any song downloads; the code in braces inside the name's [...] is
		// what the lists are checked against.
		assertTrue(UmixData.CheckAllowToDownloadByCountry("1001,Sun<Ann>[{FR}].mp3"));
		UmixData.ParseParameterFiles(context, "|SubscriberCopyrightCountries={US},{GB}", false);
		assertTrue(UmixData.CheckAllowToDownloadByCountry("1001,Sun<Ann>[{GB}].mp3"));
		assertFalse(UmixData.CheckAllowToDownloadByCountry("1002,Rain<Bob>[{FR}].mp3"));
		// "{U}" is not taken as a match for "US".
		assertFalse(UmixData.CheckAllowToDownloadByCountry("1003,Wind<Cy>[{U}].mp3"));
		UmixData.SubscriberCopyrightCountries = "";
		UmixData.ParseParameterFiles(context, "|SubscriberNonCopyrightCountries={FR}", false);
		assertFalse(UmixData.CheckAllowToDownloadByCountry("1002,Rain<Bob>[{FR}].mp3"));
		assertTrue(UmixData.CheckAllowToDownloadByCountry("1001,Sun<Ann>[{GB}].mp3"));
	}

	@Test
	public void songsDownloadWhenMissingOrListedAfterTheLocalDay() throws Exception {
		UmixData.SerialNumber = "UMTEST01-ABC123";
		// The download list is written encrypted, named after SerialNumber, in the folder the
		// check reads; each line holds a song name and a quoted MM-dd-yyyy date.
		try (FileOutputStream out = new FileOutputStream(UmixData.GetInternalFilesPath(context, UmixData.DownloadFolder) + "UMTEST01-ABC123.dnld")) {
			out.write(UmixMediaCryptography.EncryptFileData("K1b2C3d4E5f6G7h8", "sun.mp3 \"06-11-2024\"\nrain.mp3 \"06-10-2024\""));
		}
		// Noon on June 10 in the device's time zone, the local day both songs are compared with.
		long june10 = new GregorianCalendar(2024, Calendar.JUNE, 10, 12, 0).getTimeInMillis();
		for (String name : new String[]{"sun.mp3", "rain.mp3"}) {
			File song = new File(UmixData.GetInternalFilesPath(context, UmixData.Mp3Folder) + name);
			song.createNewFile();
			song.setLastModified(june10);
		}
		// A song not on the device downloads; sun.mp3 is listed for June 11, after its local day,
		// so it downloads again; rain.mp3 is listed for its own day, so it does not.
		assertTrue(UmixData.CheckToDownloadFile(context, "wind.mp3"));
		assertTrue(UmixData.CheckToDownloadFile(context, "sun.mp3"));
		assertFalse(UmixData.CheckToDownloadFile(context, "rain.mp3"));
	}
}

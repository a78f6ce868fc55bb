/*
 * Checks ParamUtil.isSongDownloadAllowed against advanced windows built with UmixDataTest's
 * helpers. Songs download freely without advanced control and only inside an open window with it,
 * including a window counted past midnight and one window a day when AdvSyncInterval is empty. The
 * advanced settings are static, so they are cleared after each case.
 */
package com.zenvilia.media.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvilia.media.data.UmixData;
import com.zenvilia.media.data.UmixDataTest;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ParamUtilTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		UmixData.ApplyAdvUpdateControl = "";
		UmixData.AdvSyncTime = "";
		UmixData.AdvSyncInterval = "";
		UmixData.AdvMaxDownloadTime = "";
	}

	@Test
	public void songsDownloadOnlyInsideAnAdvancedWindow() {
		// With ApplyAdvUpdateControl empty, songs download at any time.
		UmixData.ApplyAdvUpdateControl = "";
		assertTrue(ParamUtil.isSongDownloadAllowed(context));
		UmixDataTest.advancedWindows(true);
		assertTrue(ParamUtil.isSongDownloadAllowed(context));
		UmixDataTest.advancedWindows(false);
		assertFalse(ParamUtil.isSongDownloadAllowed(context));
	}

	@Test
	public void songsDownloadInAWindowPastMidnight() {
		// hourly windows from the next hour on: the one open now starts after midnight
		UmixDataTest.advancedWindows(true);
		// A start an hour ahead at the same minute: the open window has to be found across
		// midnight.
		UmixData.AdvSyncTime = UmixDataTest.openStart(1);
		assertTrue(ParamUtil.isSongDownloadAllowed(context));
	}

	@Test
	public void anEmptyIntervalGivesOneWindowADay() {
		UmixDataTest.advancedWindows(true);
		UmixData.AdvSyncInterval = "";
		// Without an interval only the start itself opens a window: today's start at most 10
		// minutes back is open, while one an hour ahead leaves none open now.
		UmixData.AdvSyncTime = UmixDataTest.openStart(0);
		assertTrue(ParamUtil.isSongDownloadAllowed(context));
		UmixData.AdvSyncTime = UmixDataTest.openStart(1);
		assertFalse(ParamUtil.isSongDownloadAllowed(context));
	}
}

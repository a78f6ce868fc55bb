/*
 * Checks that WriteLog's delete action removes only the lines an earlier read returned, so lines
 * written after that read stay. Entries share the app log's encryption, so WriteAppLogTest.decrypt
 * reads them.
 */
package com.zenvilia.media.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WriteLogTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private void write(String entry) {
		// Every entry carries "UPDT" and "Update Routine", which follow the time in the plain
		// line.
		WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, context, "UPDT", "Update Routine", entry);
	}

	@Test
	public void deletingUploadedLinesKeepsTheLaterOnes() throws Exception {
		new File(UmixData.GetInternalFilesPath(context, UmixData.LogsFolder) + UmixData.LOG_FILENAME).delete();
		write("first");
		write("second");
		// Taken after two writes, so it holds only "first" and "second".
		String uploaded = WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionRead, context, "", "", "");
		write("third");
		write("fourth");

		WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionDelete, context, uploaded, "", "");

		String[] left = WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionRead, context, "", "", "").split("\n");
		// An empty part from the leading newline, then the two later lines.
		assertEquals(3, left.length);
		assertEquals("", left[0]);
		// substring(19) skips the 19-character time MM-dd-yyyy:HH:mm:ss at the start of each plain
		// line.
		assertEquals("|UPDT|Update Routine|third", WriteAppLogTest.decrypt(left[1]).substring(19));
		assertEquals("|UPDT|Update Routine|fourth", WriteAppLogTest.decrypt(left[2]).substring(19));
	}
}

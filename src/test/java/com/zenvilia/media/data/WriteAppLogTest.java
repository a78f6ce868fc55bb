/*
 * Checks WriteAppLog's encrypted app log: UmixData.AppLogEntry adds a line, ReadWriteDeleteLog
 * returns the lines to upload and later deletes exactly those. Each line is Base64 of AES-CBC,
 * which decrypt undoes as the receiving side would to check the plain text. The log file is
 * deleted before each case and the static log switches are reset after it.
 */
package com.zenvilia.media.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WriteAppLogTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final WriteAppLog appLog = WriteAppLog.getInstance();

	@Before
	public void setUp() {
		// The file lasts between cases in the files folder, so each case starts from no lines.
		new File(UmixData.GetInternalFilesPath(context, UmixData.LogsFolder) + UmixData.APPLOG_FILENAME).delete();
	}

	@After
	public void tearDown() {
		UmixData.LogFileType = "";
		UmixData.StartAppoutPutForCurrentSession = false;
	}

	// What the server does with an uploaded line.
	static String decrypt(String line) throws Exception {
		// Key UniqueKeyForLogFiles and IV SaltKeyForLogFiles as UTF-8 bytes; WriteLogTest reads
		// its lines with this too.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(UmixData.UniqueKeyForLogFiles.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(UmixData.SaltKeyForLogFiles.getBytes(StandardCharsets.UTF_8)));
		return new String(cipher.doFinal(Base64.getDecoder().decode(line)), StandardCharsets.UTF_8);
	}

	private String read() {
		return appLog.ReadWriteDeleteLog(WriteAppLog.LogActionRead, context, "", "");
	}

	@Test
	public void lineIsWrittenReadAndDeleted() throws Exception {
		UmixData.LogFileType = "Full";
		UmixData.AppLogEntry(context, "DownloadSystemFiles", "Exception:timeout");

		String uploaded = read();
		// The read text starts with a newline, so the split gives an empty first part, then one
		// part per entry.
		String[] lines = uploaded.split("\n");
		assertEquals(2, lines.length);
		assertEquals("", lines[0]);
		// The plain line is the time as MM-dd-yyyy:HH:mm:ss, the method name and the message,
		// split by '|'.
		assertTrue(decrypt(lines[1]), decrypt(lines[1]).matches("\\d\\d-\\d\\d-\\d{4}:\\d\\d:\\d\\d:\\d\\d\\|DownloadSystemFiles\\|Exception:timeout"));

		// Deleting with the text read before leaves nothing to read.
		appLog.ReadWriteDeleteLog(WriteAppLog.LogActionDelete, context, uploaded, "");
		assertEquals("", read());
	}

	@Test
	public void writesOnlyWhileFullOrTheSessionFlagIsSet() throws Exception {
		UmixData.LogFileType = "basic";
		// A LogFileType other than "Full" writes nothing while StartAppoutPutForCurrentSession is
		// false.
		UmixData.AppLogEntry(context, "M", "not kept");
		assertEquals("", read());

		UmixData.StartAppoutPutForCurrentSession = true;
		UmixData.AppLogEntry(context, "M", "kept");
		assertTrue(decrypt(read().split("\n")[1]).endsWith("|M|kept"));
	}
}

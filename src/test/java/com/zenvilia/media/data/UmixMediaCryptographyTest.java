/*
 * Checks UmixMediaCryptography against files the test writes into the app's internal folders.
 * Param files built by EncryptFileData are read back through ReadAllLines and
 * UmixData.ReadParamAttributes, songs encrypted with the JDK's AES are restored by
 * DecryptedFilePath, and GenerateHardURL builds server URLs. ServerURL is static, so it is put
 * back after each case.
 */
package com.zenvilia.media.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UmixMediaCryptographyTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Read when the test instance is built, before a case changes ServerURL, so tearDown can
	 * restore it.
	 */
	private final String savedServerURL = UmixData.ServerURL;

	@After
	public void tearDown() {
		UmixData.ServerURL = savedServerURL;
	}

	private static void write(String path, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		out.write(data);
		out.close();
	}

	@Test
	public void paramFileWrittenByEncryptFileDataReadsBack() throws Exception {
		String folder = UmixData.GetInternalFilesPath(context, UmixData.DownloadFolder);
		// Any 16-character key works: the key travels in the file.
		write(folder + "SN1.param", UmixMediaCryptography.EncryptFileData(UmixData.GetRandomUniqueKey(16, 16),
				"01-02-2024:10:00:00|SubscriberName=Corner Shop\r\n01-02-2024:10:00:00|MusicVolumeZoneA=55\n"));

		// ReadParamAttributes finds "SN1" plus ".param" in the download folder and returns the
		// text after the key's '='.
		assertEquals("Corner Shop", UmixData.ReadParamAttributes(context, "SN1", "SubscriberName"));
		assertEquals("55", UmixData.ReadParamAttributes(context, "SN1", "MusicVolumeZoneA"));
		// Both "\r\n" and "\n" endings are dropped, and the final newline adds no empty line.
		assertArrayEquals(new String[] {"01-02-2024:10:00:00|SubscriberName=Corner Shop", "01-02-2024:10:00:00|MusicVolumeZoneA=55"},
				UmixMediaCryptography.ReadAllLines(folder + "SN1.param"));

		// A file not in encrypted form, and a missing one, cannot be read.
		write(folder + "plain.param", "0123456789ABCDEF|SubscriberName=x0123456789ABCDE\n".getBytes(StandardCharsets.UTF_8));
		// The plain file begins with 16 characters, as an encrypted one begins with its key, yet
		// reads as null, or "" as text, just as a missing file does.
		assertNull(UmixMediaCryptography.ReadAllLines(folder + "plain.param"));
		assertEquals("", UmixMediaCryptography.ReadAllText(folder + "plain.param"));
		assertNull(UmixMediaCryptography.ReadAllLines(folder + "missing.param"));
	}

	@Test
	public void songDecryptsToItsOriginalBytesAndMessagesCopyAsTheyAre() throws Exception {
		// 200001 bytes is not a multiple of the 16-byte block, so the PKCS5 padding is exercised.
		byte[] song = new byte[200001];
		new Random(7).nextBytes(song);
		String key = "ABCDEFGH12345678";
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(UmixData.SaltKeyForLogFiles.getBytes(StandardCharsets.UTF_8)));
		String from = UmixData.GetInternalFilesPath(context, UmixData.Mp3Folder);
		FileOutputStream out = new FileOutputStream(from + "1001,Song<Ann>[{US}].mp3");
		// A song file is its 16-byte key in clear followed by AES-CBC ciphertext made with that
		// key and SaltKeyForLogFiles as IV, the layout song type 0 must undo.
		out.write(key.getBytes(StandardCharsets.UTF_8));
		out.write(cipher.doFinal(song));
		out.close();
		write(from + "Msg_Hello.mp3", song);
		String to = UmixData.GetDecryptedPlaySongPath(context, "");

		// Type 0 decrypts into the given folder under the given name and returns that path.
		String path = UmixMediaCryptography.DecryptedFilePath(context, from, "1001,Song<Ann>[{US}].mp3", 0, to, "1001,Song<Ann>[{US}].mp3");
		assertEquals(to + "1001,Song<Ann>[{US}].mp3", path);
		assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));

		// Type 1 copies the message's bytes unchanged.
		path = UmixMediaCryptography.DecryptedFilePath(context, from, "Msg_Hello.mp3", 1, to, "Msg_Hello.mp3");
		assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));

		// A plain file read as song type 0 fails and leaves nothing behind.
		assertEquals("", UmixMediaCryptography.DecryptedFilePath(context, from, "Msg_Hello.mp3", 0, to, "Bad.mp3"));
		assertFalse(new File(to + "Bad.mp3").exists());
		assertFalse(new File(to + "Bad.mp3.tmp").exists());
	}

	@Test
	public void hardUrlTurnsBackslashesIntoSlashesAndEncodesEachPart() {
		UmixData.ServerURL = "http://127.0.0.1:8080/";
		// Backslashes become '/', each part is percent-encoded on its own with a space as %20, and
		// the extension is added after encoding without doubling ServerURL's slash.
		assertEquals("http://127.0.0.1:8080/EMaster/1001%2CMy%20Song%3CAnn%3E%5B%7BUS%7D%5D.mp3",
				UmixMediaCryptography.GenerateHardURL(".mp3", "EMaster\\1001,My Song<Ann>[{US}]"));
		assertEquals("http://127.0.0.1:8080/UM12-AB.param", UmixMediaCryptography.GenerateHardURL(".param", "UM12-AB"));
	}
}

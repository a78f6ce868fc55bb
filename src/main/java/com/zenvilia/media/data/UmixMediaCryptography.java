package com.zenvilia.media.data;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An encrypted file holds its 16 key bytes, then the AES/CBC/PKCS5Padding cipher text made with
 * that key and the IV UmixData.SaltKeyForLogFiles, so any reader can open it.
 */
public class UmixMediaCryptography {

	private static final int KeyLength = 16;

	private static Cipher GetCipher(int Mode, byte[] Key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Mode, new SecretKeySpec(Key, "AES"), new IvParameterSpec(UmixData.SaltKeyForLogFiles.getBytes(StandardCharsets.UTF_8)));
		return cipher;
	}

	//Summary - The decrypted text of an encrypted file, or null when it is missing or not in that form
	private static String DecryptFileText(String FilePath) {
		try {
			File file = new File(FilePath);
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
			// At least one cipher block follows the key, and the cipher text is whole blocks.
			if (data.length < KeyLength + 16 || (data.length - KeyLength) % 16 != 0)
				return null;
			byte[] plain = GetCipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(data, 0, KeyLength)).doFinal(data, KeyLength, data.length - KeyLength);
			// A plain file that passes the padding check by chance is still refused here: the
			// decoder reports bytes that are not UTF-8.
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain)).toString();
		} catch (Exception ex) {
			return null;
		}
	}

	//Summary - The decrypted lines of an encrypted file (a trailing "\r" dropped), or null
	public static String[] ReadAllLines(String FilePath) {
		String text = DecryptFileText(FilePath);
		if (text == null)
			return null;
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].endsWith("\r"))
				lines[i] = lines[i].substring(0, lines[i].length() - 1);
		}
		return lines;
	}

	//Summary - The decrypted text of an encrypted file, or "" when it cannot be read
	public static String ReadAllText(String FilePath) {
		String text = DecryptFileText(FilePath);
		return text == null ? "" : text;
	}

	//Summary - The content of an encrypted file: the key's 16 bytes, then the cipher text; null on failure
	public static byte[] EncryptFileData(String Key, String Text) {
		try {
			byte[] keyBytes = Key.getBytes(StandardCharsets.UTF_8);
			byte[] cipherText = GetCipher(Cipher.ENCRYPT_MODE, keyBytes).doFinal(Text.getBytes(StandardCharsets.UTF_8));
			byte[] data = Arrays.copyOf(keyBytes, keyBytes.length + cipherText.length);
			System.arraycopy(cipherText, 0, data, keyBytes.length, cipherText.length);
			return data;
		} catch (Exception ex) {
			return null;
		}
	}

	//Summary - One line of Base64 of the cipher text; "" on failure
	public static String EncryptInString(String Key, String Text) {
		try {
			return Base64.getEncoder().encodeToString(GetCipher(Cipher.ENCRYPT_MODE, Key.getBytes(StandardCharsets.UTF_8)).doFinal(Text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * Song type 0 is decrypted, any other type (messages come unencrypted) is copied as it is.
	 * The copy is made under a ".tmp" name and renamed when whole, so the target path exists only
	 * once it is complete. Returns the path written, "" on failure.
	 */
	public static String DecryptedFilePath(Context context, String FromFolder, String SongName, int SongType, String ToFolder, String ToName) {
		String ToPath = ToFolder + ToName;
		File tmpFile = new File(ToPath + ".tmp");
		InputStream in = null;
		OutputStream out = null;
		boolean done = false;
		try {
			in = new FileInputStream(FromFolder + SongName);
			out = new FileOutputStream(tmpFile);
			Cipher cipher = null;
			if (SongType == 0) {
				byte[] key = new byte[KeyLength];
				new DataInputStream(in).readFully(key);
				cipher = GetCipher(Cipher.DECRYPT_MODE, key);
			}
			byte[] buffer = new byte[64 * 1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				if (cipher == null) {
					out.write(buffer, 0, count);
				} else {
					byte[] part = cipher.update(buffer, 0, count);
					if (part != null)
						out.write(part);
				}
			}
			if (cipher != null)
				out.write(cipher.doFinal());
			out.close();
			out = null;
			done = tmpFile.renameTo(new File(ToPath));
		} catch (Exception ex) {
			UmixData.AppLogEntry(context, "DecryptedFilePath", "Exception:" + ex.getMessage());
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
		if (!done) {
			tmpFile.delete();
			return "";
		}
		return ToPath;
	}

	//Summary - UmixData.ServerURL + Name + Extension, "\" turned into "/", each path part percent-encoded
	public static String GenerateHardURL(String Extension, String Name) {
		String[] parts = (Name + Extension).replace("\\", "/").split("/", -1);
		StringBuilder url = new StringBuilder(UmixData.ServerURL);
		try {
			for (int i = 0; i < parts.length; i++) {
				if (i > 0)
					url.append("/");
				// URLEncoder writes a space as "+"; a "+" of the name is already "%2B" by then.
				url.append(URLEncoder.encode(parts[i], "UTF-8").replace("+", "%20"));
			}
		} catch (UnsupportedEncodingException e) {
		}
		return url.toString();
	}
}

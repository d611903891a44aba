/*
 * Provides random strings, a reversible base64-style encoding over a replaceable 65-symbol
 * alphabet, JavaScript escape helpers, Base64 file conversion, URL coding and base-62/64 number
 * codes. All randomness comes from the shared SecureRandom rand. encrypt and decrypt both pass
 * their alphabet through certStr, so a round trip needs the same key on both sides.
 */
package cn.ps1.aolai.utils;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.UUID;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class Digest {
	/**
	 * Index 64, the '=', is the padding symbol; substring(52) is the 13-character tail of digits,
	 * '+', '/' and '='.
	 */
	final static String CHARS64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
	public static String KEY = "DFJKMQSVWXZ";

	/**
	 * Created on the first jsEval call and shared by all later calls.
	 */
	static ScriptEngine se = null;

	public static Random rand = new SecureRandom();

	public static String randInt(int len) {
		String str = "";
		for (int i = 0; i < len; i++) {
			str += String.valueOf(rand.nextInt(10));
		}
		return str;
	}

	public static String randKey() {
		return randStr(KEY, 11);
	}

	public static String randStr() {
		return randStr(26);
	}

	public static String randStr(int len) {
		// The alphabet is the first len characters of CHARS64, so 26 gives a shuffle of A to Z; a
		// len above 65 throws.
		return randStr(CHARS64.substring(0, len), len);
	}

	public static String randStr(String str) {
		return randStr(str, str.length());
	}

	/**
	 * For each i below len, position i is swapped with a random position anywhere in the array,
	 * and the first len characters are kept; a len above str's length throws.
	 */
	public static String randStr(String str, int len) {
		char[] charArr = str.toCharArray();
		for (int i = 0; i < len; i++) {
			int idx = rand.nextInt(str.length());
			if (idx == i)
				continue;
			// switch value
			char c = charArr[idx];
			charArr[idx] = charArr[i];
			charArr[i] = c;
		}
		return new String(Arrays.copyOf(charArr, len));
	}

	public static String certStr(String str, String key) {
		str += key;
		return str.toUpperCase() + str.toLowerCase()
				+ CHARS64.substring(52);
	}

	public static String certStr(String key) {
		if (key == null)
			return CHARS64;
		else if (key.length() == 26)
			return certStr(key, "");
		else if (key.length() > 64)
			return key;

		// Shorter keys get a 15-letter prefix, so an 11-character randKey result becomes the
		// 26-character form, which is expanded to 65 symbols as upper case, then lower case, then
		// the CHARS64 tail.
		return certStr("uncopyrightable", key);
	}

	public static String encrypt(String str) {
		return encrypt(str, CHARS64);
	}

	public static String encrypt(byte[] bytes) {
		return encrypt(bytes, CHARS64);
	}

	public static String encrypt(String str, String cert) {
		if (str == null)
			return str;
		else {
			return encrypt(str.getBytes(Const.CHARSET), cert);
		}
	}

	/**
	 * Each 3 bytes become 4 symbols taken from the alphabet's bytes, with symbol 64 as padding;
	 * e.g. the byte 0x4D splits into 010011 010000, so the default alphabet gives "TQ==".
	 */
	public static String encrypt(byte[] bytes, String cert) {
		cert = certStr(cert);
		byte[] keys = cert.getBytes(Const.CHARSET);

		// byte SIZE * 4 / 3 ; for byte=2 + '=', length=4.
		byte[] out = new byte[(bytes.length + 2) / 3 * 4];

		for (int i = 0, idx = 0; i < bytes.length; i += 3, idx += 4) {
			// bit switch to int = byte + '=' between originals.
			boolean[] trip = new boolean[] { true, false, false };
			int bit = 0xff & bytes[i];
			for (int b = 1; b < 3; b++) {
				bit <<= 8;
				if (i < bytes.length - b) {
					bit |= 0xff & bytes[i + b];
					trip[b] = true;
				}
			}
			// reset 3 bytes value.
			for (int b = 0; b < 3; b++) {
				// Symbols are filled right to left: a group whose source byte is absent becomes
				// padding, while the first two groups always carry real bits.
				out[idx + 3 - b] = keys[trip[2 - b] ? bit & 0x3f : 64];
				bit >>= 6;
			}
			out[idx] = keys[bit & 0x3f];
		}
		return new String(out);
	}

	public static String decrypt(String str) {
		return decrypt(str, CHARS64);
	}

	public static byte[] decrypt(char[] arr) {
		return decrypt(arr, CHARS64);
	}

	public static String decrypt(String str, String cert) {
		if (str == null)
			return str;
		else {
			byte[] bytes = decrypt(str.toCharArray(), cert);
			return new String(bytes, Const.CHARSET);
		}
	}

	/**
	 * Output is 3 bytes per 4 symbols minus one per trailing padding symbol, so "TQ==" gives 3 - 2
	 * = 1 byte; each pass reads four characters, so the input length must be a multiple of 4.
	 */
	public static byte[] decrypt(char[] arr, String cert) {
		cert = certStr(cert);
		char end = cert.charAt(cert.length() - 1); // char='='

		// 4 char ---> 3 byte; =
		int len = arr.length * 6 / 8;
		for (int i = arr.length - 1; i >= 0 && arr[i] == end; i--)
			len--;
		byte[] raw = new byte[len];

		int[] quad = new int[4];
		for (int i = 0, rawIdx = 0; i < arr.length; i += 4, rawIdx += 3) {
			int block = 0;
			for (int idx = 0; idx < 4; idx++) {
				char c = arr[i + idx];
				quad[idx] = c == end ? 0 : cert.indexOf(c);
				block += quad[idx] << 6 * (3 - idx);
			}
			for (int b = 0; b < 3 && rawIdx + b < raw.length; b++) {
				raw[rawIdx + b] = (byte) ((block >> 8 * (2 - b)) & 0xff);
			}
		}
		return raw;
	}

	/**
	 * The input goes in as a bound variable, not spliced into the script text; any failure,
	 * including no engine being found, prints the trace and returns src unchanged.
	 */
	private static String jsEval(String func, String src) {
		if (se == null)
			se = new ScriptEngineManager().getEngineByExtension("js");
		try {
			// the argument is bound as a variable
			Bindings bindings = se.createBindings();
			bindings.put("src", src);
			src = String.valueOf(se.eval(func + "(src)", bindings));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return src;
	}

	public static String escape(String src) {
		return jsEval("escape", src);
	}

	public static String unescape(String src) {
		return jsEval("unescape", src);
	}

	public static String encodeURIComponent(String src) {
		return jsEval("encodeURIComponent", src);
	}

	public static String decodeURIComponent(String src) {
		return jsEval("decodeURIComponent", src);
	}

	public static String imgEncode(String imgFile) {
		byte[] dataBuf = null;
		InputStream inp = null;
		try {
			inp = new FileInputStream(imgFile);
			dataBuf = new byte[inp.available()];
			inp.read(dataBuf);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			close(inp);
		}
		Base64.Encoder encoder = Base64.getEncoder();
		return encoder.encodeToString(dataBuf);
	}

	public static boolean imgDecode(String imgCode, String imgName) {
		OutputStream out = null;
		boolean result = false;
		try {
			Base64.Decoder decoder = Base64.getDecoder();
			String[] baseStrs = imgCode.split(",");
			// The second comma-separated piece is decoded, so a header such as a data URL prefix
			// is expected; without a comma the lookup fails and false is returned.
			byte[] dataBuf = decoder.decode(baseStrs[1]);
			out = new FileOutputStream(imgName);
			out.write(dataBuf);
			out.flush();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
		return result;
	}

	public static String urlEncode(String url) {
		try {
			return URLEncoder.encode(url, Const.UTF8);
		} catch (Exception e) {
			e.printStackTrace();
			return url;
		}
	}

	public static String urlDecode(String url) {
		try {
			return URLDecoder.decode(url, Const.UTF8);
		} catch (Exception e) {
			e.printStackTrace();
			return url;
		}
	}

	public static String uuid() {
		return UUID.randomUUID().toString();
	}

	public static String uuid8() {
		// Passing 62 keeps the suffix to letters and digits; present-day millisecond counts lie
		// between 62^6 and 62^7, so the result is 8 characters.
		char c = CHARS64.charAt(rand.nextInt(62));
		return encode(System.currentTimeMillis(), 62) + c;
	}

	public static String enBase64(long num) {
		return encode(num, 64);
	}

	public static String enBase62(long num) {
		return encode(num, 62);
	}

	/**
	 * Digits come lowest first from CHARS64 and are then reversed: 100 in base 62 is 1 × 62 + 38,
	 * giving "Bm", which decode turns back into 100. Zero gives "A", and a negative number gives
	 * an empty string.
	 */
	private static String encode(long num, int n) {
		if (num == 0)
			return "A";

		StringBuffer buf = new StringBuffer();
		while (num > 0) {
			// get lowest digit in base n
			char c = CHARS64.charAt((int) (num % n));
			buf.append(c);
			num /= n;
		}
		return buf.reverse().toString();
	}

	public static long deBase64(String str) {
		return decode(str, 64);
	}

	public static long deBase62(String str) {
		return decode(str, 62);
	}

	private static long decode(String str, int n) {
		long result = 0;
		long radix = 1;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(str.length() - 1 - i);
			result += CHARS64.indexOf(c) * radix;
			radix *= n;
		}
		return result;
	}

	/**
	 * Encodes the numeric prefix and keeps the last n characters, so ("100AB", 2) gives "BmAB";
	 * any failure returns null, while deBase62 below lets errors propagate.
	 */
	public static String enBase62(String str, int n) {
		try {
			long num = Long.valueOf(str.substring(0, str.length() - n));
			return enBase62(num) + str.substring(str.length() - n);
		} catch (Exception e) {
			return null;
		}
	}

	public static String deBase62(String str, int n) {
		String num = str.substring(0, str.length() - n);
		return deBase62(num) + str.substring(str.length() - n);
	}

	private static void close(Closeable... closeables) {
		if (closeables == null || closeables.length <= 0)
			return;
		for (Closeable closeable : closeables) {
			if (closeable != null)
				try {
					closeable.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Below 1000 the result is zero-padded digits; up to 12959 it is a base-36 lead char plus
	 * getChr2 of a shifted remainder; up to 46655 it is a lead char plus getChr2(num % 1296);
	 * otherwise "---". E.g. 1000 gives bit 0 and getChr2(100) = "A0", so "0A0".
	 */
	public static String getChr3(int num) {
		if (num < 1000)
			return String.format("%03d", num);
		else if (num < 12960) {
			num -= 1000;
			int bit = num / 1196;
			return getChr(bit) + getChr2((num + 100 * (bit + 1)) % 1296);
		} else if (num < 46656)
			return getChr(num / 1296) + getChr2(num % 1296);
		else
			return "---";
	}

	/**
	 * Below 100 the result is two digits; from 100 to 359 it is a letter for num / 10 plus the
	 * units digit, so 100 is "A0"; from 360 to 1295 it is a base-36 char plus a letter, so 360 is
	 * "0A"; otherwise "--".
	 */
	public static String getChr2(int num) {
		if (num < 100)
			return String.format("%02d", num);
		else if (num < 360)
			return getChr(num / 10) + getChr(num % 10);
		else if (num < 1296) {
			num -= 360;
			return getChr(num / 26) + getChr(num % 26 + 10);
		} else
			return "--";
	}

	private static String getChr(int num) {
		final String str = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		return num < 36 ? String.valueOf(str.charAt(num)) : "-";
	}
}

/*
 * Checks Digest's encoders by round trips and against fixed expected strings.
 */
package cn.ps1.aolai.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DigestTest {

	@Test
	void keyedBase64() {
		String text = "Hello, 你好!";
		// Without a key, encrypt gives plain Base64 of the text's Const.CHARSET bytes.
		assertEquals(Base64.getEncoder().encodeToString(text.getBytes(Const.CHARSET)), Digest.encrypt(text));
		assertEquals(text, Digest.decrypt(Digest.encrypt(text)));
		assertEquals("", Digest.decrypt(Digest.encrypt("")));
		// Lengths 1, 2 and 3 cover each Base64 padding case. Each keyed result must decode with
		// its key and differ from the unkeyed result.
		for (String plain : new String[] { "a", "ab", "abc", text }) {
			String cert = Digest.randKey();
			String code = Digest.encrypt(plain, cert);
			assertEquals(plain, Digest.decrypt(code, cert));
			assertNotEquals(Digest.encrypt(plain), code);
		}
	}

	@Test
	void javaScriptFunctions() {
		// escape writes a non-ASCII character as %u plus four hex digits, while encodeURIComponent
		// writes its UTF-8 bytes.
		assertEquals("a%20b%u4E2D", Digest.escape("a b中"));
		assertEquals("a b中", Digest.unescape("a%20b%u4E2D"));
		assertEquals("a%20b%E4%B8%AD%26", Digest.encodeURIComponent("a b中&"));
		assertEquals("a b中&", Digest.decodeURIComponent("a%20b%E4%B8%AD%26"));
	}

	@Test
	void base62AndCodes() {
		assertEquals("A", Digest.enBase62(0));
		assertEquals("9", Digest.enBase62(61));
		// "A" is digit 0 and "9" is digit 61, so 62 = 1×62 + 0 gives "BA".
		assertEquals("BA", Digest.enBase62(62));
		assertEquals(1234567890123L, Digest.deBase62(Digest.enBase62(1234567890123L)));
		assertEquals("20261212ab", Digest.deBase62(Digest.enBase62("20261212ab", 2), 2));

		// Codes fill four blocks: digit-digit for 0–99, letter-digit for 100–359, digit-letter for
		// 360–619 and letter-letter for 620–1295. The value 1296 has no code.
		assertEquals("07", Digest.getChr2(7));
		assertEquals("A0", Digest.getChr2(100));
		assertEquals("Z9", Digest.getChr2(359));
		assertEquals("0A", Digest.getChr2(360));
		assertEquals("ZZ", Digest.getChr2(1295));
		assertEquals("--", Digest.getChr2(1296));

		// A leading digit carries the 1196 non-decimal two-character codes, so 1000–12959 run from
		// "0A0" to "9ZZ". A leading letter carries all 1296, filling 12960–46655.
		assertEquals("999", Digest.getChr3(999));
		assertEquals("0A0", Digest.getChr3(1000));
		assertEquals("0ZZ", Digest.getChr3(2195));
		assertEquals("1A0", Digest.getChr3(2196));
		assertEquals("9ZZ", Digest.getChr3(12959));
		assertEquals("A00", Digest.getChr3(12960));
		assertEquals("ZZZ", Digest.getChr3(46655));
		assertEquals("---", Digest.getChr3(46656));
	}

	@Test
	void image(@TempDir Path dir) throws Exception {
		byte[] img = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff };
		Path src = Files.write(dir.resolve("a.png"), img);
		String code = Digest.imgEncode(src.toString());
		assertTrue(Digest.imgDecode("data:image/png;base64," + code, dir.resolve("b.png").toString()));
		assertArrayEquals(img, Files.readAllBytes(dir.resolve("b.png")));
	}
}

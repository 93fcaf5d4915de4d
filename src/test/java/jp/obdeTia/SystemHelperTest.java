package jp.obdeTia;

import static org.junit.Assert.*;

import android.graphics.Typeface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import selvevik.app.selvevikBox.AppActivityTest;
import stubs.server.StubServer;

/** Saved data: the encoded save files, prefs, the font unzipped at start and hmac. */
@RunWith(RobolectricTestRunner.class)
public class SystemHelperTest {
	StubServer server;
	GameEngine g;

	@Before
	public void setUp() throws Exception {
		server = AppActivityTest.serve();
		g = AppActivityTest.engine(AppActivityTest.launch(null));
	}

	@After
	public void tearDown() {
		AppActivityTest.stop(server);
	}

	@Test
	public void launchSavesEncodedDataAndPrefsAndUnzipsTheFont() throws Exception {
		// the version code is saved encoded: seven ints a record, not the plain number
		assertEquals(1, g.prefStore.loadNumber("versionCode").intValue());
		DataInputStream in = g.prefStore.openReader("versionCode");
		assertEquals(0, in.readInt()); // no shift: one record
		in.skipBytes(4 * 2);
		assertEquals(1, in.readInt()); // digit count of 1
		assertEquals(12, in.available()); // key[1..3] follow
		in.close();
		assertEquals(1, g.prefStore.getIntPref("checkL", "playCount", 0));
		assertEquals(-1, g.prefStore.getPref("checkL", "none"));

		// raw/font is unzipped into the files folder and becomes the "default" typeface
		File font = new File(g.activity.getFilesDir(), "DejaVuSansMono.ttf");
		assertTrue(font.length() > 0);
		assertTrue(g.viewTransform.hasCustomFont);
		assertNotSame(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL), g.viewTransform.getTypeface("default"));
		assertSame(g.viewTransform.getTypeface("default"), g.viewTransform.getTypeface("no such font"));

		// a saved score and name come back; a missing file is null
		g.prefStore.saveInt("score", 1234567);
		g.prefStore.saveStrings("name", "プレイヤー1", "rank", "");
		assertEquals(1234567, g.prefStore.loadNumber("score").intValue());
		assertEquals("プレイヤー1", g.prefStore.loadString("name"));
		assertEquals("", g.prefStore.loadString("rank"));
		assertNull(g.prefStore.loadNumber("never saved"));
	}

	@Test
	public void encodedIntsComeBackWhateverTheirSizeAndSign() {
		int[] values = {0, 7, -7, 9, 10, 999, 2749, 123456, 9999999, -9999999, 10000000, 120000005,
				-123456789, 2147483647, -2147483647};
		for (int v : values) {
			g.prefStore.saveInt("n", v);
			assertEquals("" + v, v, g.prefStore.loadNumber("n").intValue());
		}
		for (int v = -20000; v < 20000; v += 7) {
			g.prefStore.saveInt("n", v);
			assertEquals("" + v, v, g.prefStore.loadNumber("n").intValue());
		}
	}

	@Test
	public void aBrokenOrUnkeyedRecordReadsAsNull() throws Exception {
		g.prefStore.saveInt("n", 4321);
		byte[] b = java.nio.file.Files.readAllBytes(savedFile("n").toPath());
		b[4 * 6 + 3] ^= 1; // key3 changed: the checksum no longer holds
		SystemHelper.CacheInputStream in = g.prefStore.new CacheInputStream(new ByteArrayInputStream(b));
		assertNull(g.prefStore.readEncodedInt(in));
		assertTrue(in.broken);

		g.debugFlags.keyA = g.debugFlags.keyB = -1; // no keys: nothing is written or read
		g.prefStore.saveInt("m", 5);
		assertEquals(0, savedFile("m").length());
		assertNull(g.prefStore.loadNumber("n"));
	}

	@Test
	public void hmacSha256IsLowercaseHexOfTheMac() throws Exception {
		// RFC 4231, test case 2
		assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
				g.prefStore.hmacSha256("what do ya want for nothing?", "Jefe"));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("key".getBytes(), "HmacSHA1"));
		assertEquals(new java.math.BigInteger(1, mac.doFinal("v".getBytes())).toString(16),
				g.prefStore.hmac("HmacSHA1", "v", "key").replaceFirst("^0+", ""));
		assertNull(g.prefStore.hmac("NoSuchMac", "v", "key"));
	}

	/** Where openWriter put the file of key. */
	private File savedFile(String key) throws Exception {
		File dir = g.activity.getFilesDir();
		for (File f : new File[] {new File(dir, key), new File(dir.getPath() + key), new File(dir, "saveData_system/" + key)})
			if (f.exists()) return f;
		throw new AssertionError("no file for " + key);
	}
}

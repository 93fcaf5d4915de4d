/*
 * Robolectric tests of text and texture handling, run against a fully launched engine. Each test
 * starts the StubServer and launches the app through AppActivityTest in setUp, takes the engine's
 * viewTransform as the renderer under test, and stops the server in tearDown. The two text tests
 * run in native graphics mode, so Paint measures real glyphs in the unzipped font. They create a
 * drawing surface through MessageScreenTest.surface before drawing. Their expected sizes come from
 * Paint measurements and the pow2 helper. The padding test instead uses bitmaps of known sizes.
 */
package jp.obdeTia;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Paint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import selvevik.app.selvevikBox.AppActivityTest;
import stubs.server.StubServer;

/** Text and textures: the text cache, the digit strip, padding to powers of two and alpha masks. */
@RunWith(RobolectricTestRunner.class)
public class TextRendererTest {
	StubServer server;
	GameEngine g;
	TextRenderer t;

	@Before
	public void setUp() throws Exception {
		server = AppActivityTest.serve();
		g = AppActivityTest.engine(AppActivityTest.launch(null));
		t = g.viewTransform;
	}

	@After
	public void tearDown() {
		AppActivityTest.stop(server);
	}

	/**
	 * Rounds up to a power of two by truncating, subtracting one, keeping the top bit and
	 * doubling: 300 gives 299, then 256, then 512. 256 gives 255, then 128, then 256, so an exact
	 * power is kept, and 300.7 counts as 300.
	 */
	private static int pow2(float f) {
		return Integer.highestOneBit((int)f - 1) << 1;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void digitsAndDialogTextAreDrawnFromTexturesInTheGamesFont() throws Exception {
		MessageScreenTest.surface(g);
		Paint p = new Paint();
		p.setTextSize(16 * t.scale);
		p.setTypeface(t.getTypeface(null)); // the font unzipped at start
		int widest = 0;
		// The digit strip gives every digit a cell of the widest digit plus one pixel, so ten such
		// cells make its width before padding.
		for (int i = 0; i < 10; i++) widest = Math.max(widest, (int)p.measureText("" + i));
		GlTexture digits = t.numberText;
		assertEquals(widest + 1, digits.digitWidth);
		assertEquals((int)((widest + 1) / t.scale), digits.digitScaledWidth);
		assertEquals(pow2((widest + 1) * 10), digits.getWidth2());
		// The strip's height is the scaled text size plus 10 pixels of room, then rounded up to a
		// power of two.
		assertEquals(pow2(16 * t.scale + 10), digits.getHeight2());
		// drawNumber returns the x after the last digit, so 305 advances three scaled cells from
		// 10.
		assertEquals(10 + 3 * digits.digitScaledWidth, t.drawNumber(305, 10, 0), 0);

		// a message drawn by the frames leaves its lines and button label in the cache
		g.prefStore.showMessage("Title", "Hello");
		// Three frames give the message screen time to draw, which puts its title, body and the
		// full-width button label into the cache.
		MessageScreenTest.frames(g, 3);
		List<String> keys = Arrays.asList(t.cachedKeys);
		assertTrue(keys.toString(), keys.containsAll(Arrays.asList("Title", "Hello", "ＯＫ")));
		GlTexture hello = t.cachedTexts[keys.indexOf("Hello")];
		// The logical size is in unscaled units: measured pixels divided by scale, and a height of
		// the font size 16. The padded texture holds the scaled pixels.
		assertEquals((int)(p.measureText("Hello") / t.scale), hello.getSize().width);
		assertEquals(16, hello.getSize().height);
		assertEquals(pow2(p.measureText("Hello")), hello.getWidth2());
		assertEquals(pow2(16 * t.scale + 10), hello.getHeight2());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textCacheSlotsAreSharedByEqualTextAndEmptiedWhenFull() throws Exception {
		MessageScreenTest.surface(g);
		// The font size is part of the cache key along with the text and typeface: equal text at
		// the same size reuses its slot, while a new size or typeface takes the next slot.
		t.fontSize = 16;
		int a = t.findEntry("a", null);
		assertEquals(a, t.findEntry("a", null));
		t.fontSize = 20;
		assertEquals(a + 1, t.findEntry("a", null)); // another size
		assertEquals(a + 2, t.findEntry("a", "DEBUG_DEFAULT")); // another typeface
		// Filling runs until the last slot has a key. The next new text then lands in slot 0, and
		// the other slots are emptied, as the null in slot 1 shows.
		for (int i = 0; t.cachedKeys[TextRenderer.cacheSize - 1] == null; i++) t.findEntry("fill" + i, null);
		assertEquals(0, t.findEntry("new", null));
		assertNull(t.cachedKeys[1]);

		// drawString goes on after the text, or after half of it when centred, through a full cache too
		for (int i = 1; i < TextRenderer.cacheSize; i++) t.findEntry("fill" + i, null);
		int w = t.cachedTexts[0].getSize().width;
		// Empty text draws nothing and returns x unchanged.
		assertEquals(10, t.drawString("", 10, 0), 0);
		assertEquals(10 + w / 2, t.drawString("new", 10, 0, 1), 0);
		assertEquals(0, t.drawString("new", 10, 0, 2), 0);
		// Unseen text with the cache full again takes slot 0 once more, and x advances by its
		// width.
		float x = t.drawString("new!", 10, 0);
		assertNull(t.cachedKeys[1]);
		assertEquals(10 + t.cachedTexts[0].getSize().width, x, 0);
		assertEquals("new!", t.cachedKeys[0]);
	}

	@Test
	public void texturesArePaddedToPowersOfTwoAndTakeTheirAlphaMask() throws Exception {
		// A 300 by 200 bitmap is padded to 512 by 256, while getSize keeps the real width.
		GlTexture odd = new GlTexture(t, Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
		assertEquals(512, odd.getWidth2());
		assertEquals(256, odd.getHeight2());
		assertEquals(300, odd.getSize().width);
		// Sides that are already powers of two stay as they are, even a height of 2.
		GlTexture even = new GlTexture(t, Bitmap.createBitmap(256, 2, Bitmap.Config.RGB_565));
		assertEquals(256, even.getWidth2());
		assertEquals(2, even.getHeight2());

		// images in the image cache: one with an _alpha mask beside it, one without
		File dir = new File(GameEngine.getImageCacheDir(g.activity));
		// The image cache folder may not exist yet in a fresh test run.
		dir.mkdirs();
		save(new File(dir, "pic.png"), 300, 200);
		save(new File(dir, "pic_alpha.png"), 100, 60);
		save(new File(dir, "plain.png"), 64, 32);
		// With a pic_alpha file beside it, pic loads as an RGB_565 colour bitmap plus an ALPHA_8
		// mask. Each is padded separately: the 100 by 60 mask becomes 128 by 64.
		GlTexture.TextureData d = GlTexture.loadTexture(t, g.activity, "pic");
		assertEquals(Bitmap.Config.RGB_565, d.bitmaps[0].getConfig()); // the mask gives the alpha
		assertEquals(512, d.bitmaps[0].getWidth());
		assertEquals(Bitmap.Config.ALPHA_8, d.bitmaps[1].getConfig());
		assertEquals(128, d.bitmaps[1].getWidth());
		assertEquals(64, d.bitmaps[1].getHeight());
		GlTexture pic = new GlTexture(t, g.activity, "pic");
		assertTrue(pic.hasBitmapMask());
		assertNotEquals(-1, pic.getTextureId(1));
		assertEquals(300, pic.getSize().width);

		// Without a mask the colour bitmap keeps ARGB_8888, the second prefix is null and there is
		// no second texture id.
		d = GlTexture.loadTexture(t, g.activity, "plain");
		assertEquals(Bitmap.Config.ARGB_8888, d.bitmaps[0].getConfig());
		assertNull(d.prefixes[1]);
		GlTexture plain = new GlTexture(t, g.activity, "plain");
		assertEquals(-1, plain.getTextureId(1));
		assertEquals(64, plain.getWidth2());
	}

	private static void save(File f, int w, int h) throws Exception {
		// Writes a blank bitmap as PNG, since only its size matters to the loader.
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}

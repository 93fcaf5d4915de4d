/*
 * Draws and drives a modal choice panel for the last dialog in the shared dialog queue, and keeps
 * a list of news messages rebuilt from saved files. update runs once per frame and calls
 * drawBubble, which lays out the panel, hit-tests the touch that onTouch recorded, runs the open
 * and close animation, draws everything and removes finished dialogs. Touch state passes from
 * onTouch to drawBubble only through touchPoint, dragPoint, pressed and touching. init must run
 * before any other call, since every other method reads the engine parts it stores.
 */
package jp.obdeTia;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import jp.obdeTia.GameEngine.ListHead;
import jp.obdeTia.GameEngine.ListNode;
import jp.obdeTia.GameEngine.TouchEventData;
import jp.obdeTia.GameEngine.TouchPoint;
import jp.obdeTia.SystemHelper.ChoiceDialog;
import jp.obdeTia.SystemHelper.ChoiceDialog.DialogItem;

public class MessageScreen {
	/**
	 * One news message held as a node of a linked list, with its body also cut into fixed-width
	 * chunks for display.
	 */
	public class NewsMessage extends ListNode<NewsMessage> {
		String messageId = null;
		String text = null;
		String author = null;
		String screenName = null;
		String timestamp = null;
		GlTexture cachedGlyph = null;
		Drawable avatar = null;
		AdServerRequest.TextBuffer textBuffer = new AdServerRequest.TextBuffer();
		AdServerRequest.LineBuffer lineBuffer = new AdServerRequest.LineBuffer();
		
		public NewsMessage(String newMessageID, String text, String author, String screenName, String timestamp) {
			messageId = newMessageID;
			this.text = text;
			this.author = author;
			this.screenName = screenName;
			this.timestamp = timestamp;
			// This handle prefix goes into textBuffer alone, with no matching code in lineBuffer,
			// so the two buffers differ by one entry.
			textBuffer.append(AdServerRequest.join(new Object[] { "@", screenName, " " }));
			// The constructor passes zeros, so every chunk of the message's own text gets the code
			// 0.
			appendText(text,0,0,0);
		}

		/**
		 * Appends text in 20-character chunks, adding one textBuffer entry and one lineBuffer code
		 * per chunk, and returns this so calls can chain; null text adds nothing.
		 */
		public NewsMessage appendText(String text, int current, int total, int textId) {
			if (text == null) return this;
			
			final int len = text.length();
			// split the text into chunks of 20 characters
			for (int j = 0; j < len;) {
				int end = j + 20;
				// The last chunk is clipped to the text end: 45 characters give chunks of 20, 20
				// and 5.
				textBuffer.append(text.substring(j, end > len ? len : end));
				// The code packs three values, e.g. current 1, total 2, textId 3 gives 1002003;
				// the parts stay separable only while total and textId are below 1000.
				lineBuffer.add(1000000*current+1000*total+textId);
				j = end;
			}
			return this;
		}
	}

	/**
	 * Frames a locked dialog spends only dimming the screen before its panel appears; the locked
	 * fade and scale timings subtract it from the frame count.
	 */
	private static int inset = 22;

	public TouchPoint touchPoint = new TouchPoint(0, 0);
	public TouchPoint dragPoint = new TouchPoint(0, 0);
	boolean touching = false;
	boolean pressed = false;
	public int selectedSlot = 0;

	ListHead<NewsMessage> messages = new ListHead<NewsMessage>();
	private ListHead<NewsMessage> savedMessages = new ListHead<NewsMessage>();

	private float idleTimer = 0F;
	/**
	 * The fetch listener sets this back to 0 when its request ends, on success or failure.
	 */
	int loadState = 0;
	private int maxDelay = 9000;
	private int counter = 0;

	private GameEngine game;
	private TextRenderer canvas;
	private Geometry geom;
	SystemHelper board;
	private AdServerRequest gameLogic;

	/**
	 * Set by loadMessages from the list size and set true by the fetch listener when it adds a
	 * message.
	 */
	boolean hasMessages = true;
	private boolean paused = false;

	MessageBuffer messageBuffer = new MessageBuffer();

	public void init(GameEngine game) {
		this.game = game;
		gameLogic = game.gameLogic;
		board = game.prefStore;
		canvas = game.viewTransform;
		geom = game.geometry;
	}

	/**
	 * touching is cleared after drawing so that a press recorded by onTouch is hit-tested on one
	 * frame only.
	 */
	public void update() {
		drawBubble();
		touching = false;
	}

	/**
	 * Draws one sprite of bubbleTexture, using the four values of spriteRects[index] as the source
	 * rectangle.
	 */
	private void drawImage(int index, float x0, float y0, float width, float height) {
		canvas.drawTextureQuad(gameLogic.bubbleTexture, x0, y0, width, height,
			                   board.spriteRects[index][0], board.spriteRects[index][1],
			                   board.spriteRects[index][2], board.spriteRects[index][3]);
	}

	/**
	 * Fade level of the panel from 0 to 1, from the last dialog's frame counters; returns 0 when
	 * the queue is empty.
	 */
	public float getAlpha() {
		float alpha = 0F;
		ChoiceDialog dialog = board.dialogQueue.head;
		if (dialog == null) return 0;
		// The node before the head is the last node of the ring, the dialog this screen shows.
		dialog = dialog.prev;
		// A negative startIndex means the panel is open; from 0 upward it counts frames since
		// closing began.
		if (dialog.startIndex < 0) {
			float c = dialog.choice;
			if (dialog.locked) c -= inset;
			// Fades in over 6 frames, e.g. choice 3 gives 0.5; for a locked dialog the count
			// starts after the first inset frames.
			alpha = (c > 6 ? 6 : c) / 6;
		} else {
			float c = dialog.startIndex;
			if (c > 6) c = 6;
			// Fades out on a quadratic that reaches 0 at 6 frames: startIndex 3 gives 1 - (1 -
			// 0.25) = 0.25.
			alpha = 1f - ((1f / 3f) * c - (1f / 36f) * c * c);
		}
		return alpha;
	}

	/**
	 * Scale of the panel in percent. Each call also moves dialog.zoom 7% of the way toward 1, so
	 * the number of calls per frame changes how fast zoom settles.
	 */
	public float getProgress() {
		float progress = 0f;
		ChoiceDialog dialog = board.dialogQueue.head;
		if (dialog == null) return 0;
		dialog = dialog.prev;
		dialog.zoom += (1f - dialog.zoom) * 0.07f;
		if (dialog.startIndex < 0) {
			float big = dialog.locked ? 2.2f : 1.5f;
			float t = dialog.choice;
			int halfDuration = (dialog.locked ? 45 : 6);
			if (t > halfDuration) t = halfDuration;
			float tFull = dialog.choice;
			int fullDuration = (dialog.locked ? halfDuration + 36 : 12);
			if (tFull > fullDuration) tFull = fullDuration;
			if (dialog.locked) {
				progress = big - (big - 1f) * 0.84f * AdServerRequest.easeIn(t - inset, halfDuration - inset, 4)
						- (big - 1f) * 0.16f * AdServerRequest.easeOut(tFull - inset, fullDuration - inset, 3);
			} else {
				// Ease-out from 1.5 down to 1. At t=6 and tFull=12: 1.5 - 0.5*0.84 - 0.5*0.16 = 1.0.
				float easeOutQuad1 = t / halfDuration;
				float easeOutQuad2 = tFull / fullDuration;
				// Midway, t = 3 and tFull = 3 give 1.5 - 0.5*0.84*0.75 - 0.5*0.16*0.4375 = 1.15.
				progress = big - (big - 1f) * 0.84f * t / halfDuration * (2f - easeOutQuad1) - (big - 1f)
						* 0.16f * tFull / fullDuration * (2f - easeOutQuad2);
			}
			// Once opening has run its full length the scale is a fixed 100, ignoring zoom.
			if (dialog.choice > fullDuration) return 100.0f;
		} else {
			// Closing shrinks the panel: startIndex 3 gives 0.85 and 6 gives 0.8.
			progress = 1f - (0.4f * dialog.startIndex / 6f - 0.2f * dialog.startIndex
					* dialog.startIndex / 36f);
		}
		return 100f * dialog.zoom * progress;
	}

	/**
	 * Draws nothing when the queue is empty, bubbleDisabled is set or shareEnabled is false.
	 */
	private void drawBubble() {
		ChoiceDialog dialog = board.dialogQueue.head;
		if (dialog == null) return;
		if (gameLogic.bubbleDisabled) return;
		if (!board.shareEnabled) return;
		dialog = dialog.prev;

		canvas.setTransform(0, 0, 100, 100);
		canvas.setOffset(0, 0);
		canvas.fontSize = 16;

		float alpha = getAlpha();
		// A locked dialog dims the background over inset frames, e.g. choice 11 gives 0.5.
		if (dialog.locked) {
			alpha = dialog.choice > inset ? inset : dialog.choice;
			alpha /= inset;
			float grayscale = 1f;
			alpha *= grayscale;
		}

		// A closed dialog dims with its own alpha alone, without the fade.
		if (dialog.closed) {
			canvas.setColor(0, 0, 0, dialog.alpha);
		} else {
			canvas.setColor(0, 0, 0, alpha * dialog.alpha);
		}
		canvas.drawFan(-GameEngine.offsetX, -GameEngine.offsetY, GameEngine.scaleX,
				GameEngine.scaleY);
		canvas.setColor(255f, 255f, 255f, 255f);
		// The panel of a locked dialog then uses the fade that starts after inset frames.
		if (dialog.locked) alpha = getAlpha();

		int titleLineCount = 0;
		int titleGap = 0;
		// Rows of the panel: title lines, then message lines, then item names; a row's index sets
		// its y position, so items are always the last rows.
		ArrayList<String> lines = new ArrayList<String>();
		if (dialog.title != null) {
			// The -1 limit keeps trailing empty lines, so blank rows still take space; drawing
			// skips them.
			String[] splitLines = dialog.title.split("\n", -1);
			for (int pass = 0; pass < splitLines.length; pass++) {
				lines.add(splitLines[pass]);
			}
			titleLineCount = splitLines.length;
			// When both title and message exist, a 7px gap is added below the title lines.
			// titleLineCount marks where that gap starts.
			titleGap += 7 * (dialog.message == null ? 0 : 1);
		}
		if (dialog.message != null) {
			String[] splitLines = dialog.message.split("\n", -1);
			for (int pass = 0; pass < splitLines.length; pass++) {
				lines.add(splitLines[pass]);
			}
		}
		{
			// the item list is circular: stop once we are back at the head
			DialogItem item = dialog.items.head;
			while (true) {
				if (item == null) break;
				lines.add(item.name);
				if (item.next == dialog.items.head) {
					item = null;
				} else {
					item = item.next;
				}
			}
		}

		float width = 0;
		float height = 0;

		// Column widths ([j][0]) and row heights ([i][1]) of a 3x3 frame at half sprite size; the
		// middle row is 20 per line plus the title gap, e.g. 4 lines with a gap give 87.
		float[][] frameSizes = {
				{ board.spriteRects[11][2] / 2, board.spriteRects[11][3] / 2 }, { dialog.scrollY, lines.size() * 20 + titleGap },
				{ board.spriteRects[13][2] / 2, board.spriteRects[17][3] / 2 }, };
		width += frameSizes[0][0] + frameSizes[1][0] + frameSizes[2][0];
		// Doubled because each frame piece is drawn once left of centre and once mirrored to the
		// right.
		width *= 2;
		height += frameSizes[0][1] + frameSizes[1][1] + frameSizes[2][1];
		// Adds dialog.mode and half the first button's height for the button row; panelY then
		// centres the whole block in maxScale, shifted by dialog.offsetX.
		float totalHeight = height + (dialog.mode + board.spriteRects[dialog.buttonStyles[0]][3] / 2) * 1;
		float panelY = dialog.offsetX + (GameEngine.maxScale - totalHeight) / 2F;
		if (game.hudLayer.isShowing() || game.hudLayer.isPending()) {
			board.hideNewView();
		}

		if (dialog.startIndex < 0) {
			// choice 0 is the dialog's first frame: the slot is chosen, the ad manager calls run
			// and the button layout is computed once into angles (x) and speeds (y).
			if (dialog.choice == 0) {
				if (game.debugFlags.skipInput) selectedSlot = -1;
				if (selectedSlot == 0) {
					if (game.isLandscape) {
						selectedSlot = game.adManager
								.collide(new float[][] {
										{ -GameEngine.offsetX, GameEngine.maxScale / 2f - 30
												- (35), (70), (70) },
										{ GameEngine.minScale + GameEngine.offsetX - (70),
												GameEngine.maxScale / 2f - 30 - (35), (70), (70) } },
										new float[][] { { -90f, 0 }, { 90f, 0 } }, 2, 10);
					} else {
						selectedSlot = -1;
					}
				}
				game.adManager.onStart2();
				game.adManager.onResume2();
				dialog.target = -1;
				touchPoint = GameEngine.newPoint(0, 0);
				float buttonsWidth = 0;
				int count = 0;
				for (int i = 0; i < 3; i++) {
					if (dialog.buttonLabels[i] == null) continue;
					buttonsWidth += board.spriteRects[dialog.buttonStyles[i]][2] / 2;
					count++;
				}
				// Example: width 300 and two 100-wide buttons give extra 100, cut to 16, so the
				// first moves 16 left and the second 16 right; with three buttons the outer two
				// move 50 and the middle stays.
				int extra = buttonsWidth < width ? (int) (width - buttonsWidth) : 0;
				if (count == 2) extra /= 6;
				if (count == 3) extra /= 2;
				float buttonX = GameEngine.minScale / 2F - buttonsWidth / 2F;
				for (int i = 0; i < 3; i++) {
					if (dialog.buttonLabels[i] == null) continue;
					dialog.angles[i] = buttonX;
					dialog.speeds[i] = panelY + height + dialog.mode;
					buttonX += board.spriteRects[dialog.buttonStyles[i]][2] / 2;
					if (count != 1 && i == 0) dialog.angles[i] -= extra;
					if ((count == 2 && i == 1) || (count == 3 && i == 2)) dialog.angles[i] += extra;
				}
			}

			// pressedIndex counts frames since a button press began; -1 means none.
			if (dialog.pressedIndex >= 0) dialog.pressedIndex++;

			if (dialog.target < 0 && touching) {

				{
					DialogItem li = dialog.items.head;
					// Items are drawn on the rows after the title and message lines.
					int i = lines.size() - GameEngine.countNodes(dialog.items);
					while (true) {
						if (li == null) break;
						float itemY = (height / 2F + panelY + dialog.offsetY + (i * 20) - ((lines.size() - 1)
								* 20 + titleGap)
								/ 2 - 10 + (i >= titleLineCount ? titleGap : 0));
						// The hit area spans the panel width and 40 units from 10 above the row's
						// y.
						if (geom.isPointInRect(touchPoint.x, touchPoint.y,
								GameEngine.minScale / 2F - width / 2F, itemY - 10, width, 40)) {
							// finish runs on any hit; if the item is not done afterwards a click
							// plays and the touch moves to -1000, so later items cannot match the
							// same tap.
							li.finish();
							if (!li.done) {
								game.soundPlayer.play(gameLogic.clickSoundId);
								touchPoint.x = touchPoint.y = 0xc8 * -5;
								// If finishing the item made another dialog the last one, this
								// frame stops here.
								if (board.dialogQueue.head != null
										&& dialog != board.dialogQueue.head.prev) {
									return;
								}
							}
						}
						i++;
						if (li.next == dialog.items.head) {
							li = null;
						} else {
							li = li.next;
						}
					}
				}

			}

			// A target kept while no press is active and dragPoint still holds a position is
			// dropped.
			if (!pressed && dialog.target >= 0 && (dragPoint.x > 0 || dragPoint.y > 0)) {
				dialog.target = -1;
				touching = false;
			}

			// A hover index forces the target and sets dragPoint to -1, -1, which the release
			// branch below reads as a release, so that button fires in this same frame.
			if (dialog.hoverIndex >= 0) {
				dialog.target = dialog.hoverIndex;
				dragPoint.x = -1;
				dragPoint.y = -1;
			}
			if (dialog.target < 0 && touching) {
				for (int i = 0; i < 3; i++) {
					// A button's hit area reaches 20 units above its top.
					if (dialog.buttonLabels[i] != null
							&& geom.isPointInRect(
									touchPoint.x,
									touchPoint.y,
									dialog.angles[i],
									dialog.speeds[i] - 20,
									board.spriteRects[dialog.buttonStyles[i]][2] / 2,
									board.spriteRects[dialog.buttonStyles[i]][3] / 2 + 20)) {
						dialog.target = i;
						dialog.pressedIndex = 0;
						dragPoint.x = touchPoint.x;
						dragPoint.y = touchPoint.y;
					}
				}
			} else {
				// While held, dragging more than 50 units outside the button cancels the press.
				if (dialog.target >= 0 && dragPoint.x > 0 && dragPoint.y > 0) {
					if (!geom.isPointInRect(
							dragPoint.x,
							dragPoint.y,
							dialog.angles[dialog.target] - 50,
							dialog.speeds[dialog.target] - 50,
							board.spriteRects[dialog.buttonStyles[dialog.target]][2] / 2 + 100,
							board.spriteRects[dialog.buttonStyles[dialog.target]][3] / 2 + 100)) {
						dialog.target = -1;
						dialog.pressedIndex = -1;
					}
				} else if (dialog.target >= 0 && dragPoint.x <= 0 && dragPoint.y <= 0) {
					game.soundPlayer.play(gameLogic.clickSoundId);
					if (dialog.target == 0) dialog.onPositive();
					if (dialog.target == 1) dialog.onNegative();
					if (dialog.target == 2) dialog.onNeutral();
					// If the callback made another dialog the last one, this dialog is removed at
					// once; otherwise startIndex 0 starts its 6-frame close.
					if (board.dialogQueue.head != null && dialog != board.dialogQueue.head.prev) {
						GameEngine.clearList(dialog.items);
						GameEngine.removeNode(dialog, board.dialogQueue);
						canvas.setTransform(0, 0, 100, 100);
						canvas.setOffset(0, 0);
						canvas.fontSize = 20;
						return;
					}
					canvas.fontSize = 16;
					dialog.startIndex = 0;
				}
			}
		}

		// Eight offsets one unit out and a final centre: text is drawn eight times in black around
		// its spot, then once in white on top, giving an outline.
		int[][] offsetMatrix = { { -1, -1 }, { -1, 1 }, { 1, -1 }, { 1, 1 }, { 1, 0 }, { 0, 1 },
				{ -1, 0 }, { 0, -1 }, { 0, 0 }, };
		// For its first inset frames a locked dialog draws only the dim layer, while choice keeps
		// counting.
		if (dialog.locked && dialog.choice < inset) {
			dialog.choice++;
			return;
		}
		// Scales the panel about the screen centre by getProgress percent.
		canvas.setTransform(GameEngine.minScale / 2F, GameEngine.maxScale / 2F, getProgress(),
				getProgress());
		{
			if (game.rankingView.selectedIndex >= 0) {
				for (int w = 0; w < 7; w++) {
					// Seven icons 53 units apart, starting 161 left of centre.
					int xorig = (int) (GameEngine.minScale / 2.0f - 161.0f + 53.0f * w);
					canvas.setColor(255.0f * alpha, 255.0f * alpha, 255.0f * alpha, 255.0f * alpha);
					canvas.setBlendMode(1);
					GlTexture spriteTexture = gameLogic.spriteTexture;
					float iconX = xorig;
					float iconY = (int) (panelY - 16.0f - 4.0f);
					gameLogic.drawIcon(spriteTexture, AdServerRequest.iconFrames[7], iconX, iconY, 4);
					canvas.setBlendMode(5);
					// Icons past the selected rank use frame 8: rank 3 draws w 0 to 3 with their
					// own frames and 4 to 6 with frame 8.
					if (game.rankingView.cardRanks[game.rankingView.selectedIndex] < w) {
						gameLogic.drawIcon(gameLogic.spriteTexture, AdServerRequest.iconFrames[8], iconX, iconY, 4f/3.88f);
					} else {
						gameLogic.drawIcon(gameLogic.spriteTexture, AdServerRequest.iconFrames[w], iconX, iconY, 4f/3.88f);
					}
				}
			}
		}
		// Buttons are drawn from the last index to the first.
		for (int i = 2; i >= 0; i--) {
			if (dialog.buttonLabels[i] == null) continue;
			final int imageIndex = dialog.buttonStyles[i];
			final float x = dialog.angles[i];
			final float y = dialog.speeds[i];
			canvas.setBlendMode(5);
			// A pressed button is drawn dimmed, with the sprite three indices on laid over it.
			if (dialog.target == i) {
				canvas.setColor(100.0f * alpha, 100.0f * alpha, 100.0f * alpha, 100.0f * alpha);
				drawImage(imageIndex, x, y, board.spriteRects[imageIndex][2] / 2,
						board.spriteRects[imageIndex][3] / 2);
				canvas.setColor(255.0f * alpha, 255.0f * alpha, 255.0f * alpha, 255.0f * alpha);
				drawImage(imageIndex + 3, x, y, board.spriteRects[imageIndex][2] / 2,
						board.spriteRects[imageIndex][3] / 2);
			} else {
				canvas.setColor(255.0f * alpha, 255.0f * alpha, 255.0f * alpha, 255.0f * alpha);
				drawImage(imageIndex, x, y, board.spriteRects[imageIndex][2] / 2,
						board.spriteRects[imageIndex][3] / 2);
			}
			canvas.setBlendMode(0);
			if (!dialog.buttonLabels[i].equals("")) {
				float textWidth = canvas.getTextWidth(dialog.buttonLabels[i], dialog.iconName);
				float scale = 1;
				// A label wider than the button minus the margin from row 3 of spriteRects is
				// scaled down to fit.
				if (textWidth > board.spriteRects[imageIndex][2] / 2
						- board.spriteRects[3][imageIndex - 4 + 1]) {
					scale = (board.spriteRects[imageIndex][2] / 2 - board.spriteRects[3][imageIndex
							- 4 + 1]) / textWidth;
				}
				float textHeight = canvas.getTextHeight(dialog.buttonLabels[i], null);
				GlTexture bmp = canvas.cachedTexts[canvas
						.findEntry(dialog.buttonLabels[i], dialog.iconName)];
				// draw a dark outline around the label, then the label itself
				for (int pass = 0; pass < offsetMatrix.length; pass++) {
					if (pass == offsetMatrix.length - 1) {
						if (dialog.target == i) {
							canvas.setColor(255, 255, 255, 100 * alpha);
						} else {
							canvas.setColor(255, 255, 255, 255 * alpha);
						}
					} else {
						// The outline uses alpha to the fifth power, so it fades faster than the
						// fill: alpha 0.5 gives about 0.03.
						canvas.setColor(0, 0, 0, 255 * alpha * alpha * alpha * alpha * alpha);
					}
					canvas.drawTextureQuad(
							bmp,
							x + board.spriteRects[imageIndex][2] / 2 / 2 - textWidth * scale / 2
									+ offsetMatrix[pass][0],
							y - 1 + dialog.rotation + board.spriteRects[imageIndex][3] / 2 / 2
									- textHeight / 2 + offsetMatrix[pass][1], bmp.getWidth2() * scale, bmp.getHeight2(),
							0, 0, bmp.getWidth2(), bmp.getHeight2());
				}
			}
		}
		canvas.setBlendMode(5);
		canvas.setColor(255.0f * alpha, 255.0f * alpha, 255.0f * alpha, 255.0f * alpha);
		float frameY = panelY;
		for (int i = 0; i < 3; i++) {
			float frameX = width / 2;
			for (int j = 0; j < 3; j++) {
				{
					// Row i and column j pick sprites 11 to 19; frameX walks inward by the column
					// widths, and the right copy has negative width to mirror it.
					final int spriteIndex = 11 + j + i * 3;
					drawImage(spriteIndex, GameEngine.minScale / 2F - frameX, frameY, frameSizes[j][0], frameSizes[i][1]);
					drawImage(spriteIndex, GameEngine.minScale / 2F + frameX, frameY, -frameSizes[j][0], frameSizes[i][1]);
					frameX -= frameSizes[j][0];
				}
			}
			frameY = frameY + frameSizes[i][1];
		}
		canvas.setBlendMode(0);
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).equals("")) continue;
			// Title rows use size 20 and the rest 16; the size is set before measuring so the
			// width matches.
			canvas.fontSize = dialog.title == null || i >= titleLineCount ? 16 : 20;
			float textWidth = canvas.getTextWidth(lines.get(i), dialog.iconName);
			float scale = 1;
			// Example: width 300, margin 40 and text 520 wide give scale 0.5.
			if (textWidth > width - board.spriteRects[3][0]) {
				scale = (width - board.spriteRects[3][0]) / textWidth;
			}
			GlTexture bmp = canvas.cachedTexts[canvas
					.findEntry(lines.get(i), dialog.iconName)];
			float textHeight = bmp.getSize().height;
			for (int pass = 0; pass < offsetMatrix.length; pass++) {
				if (pass == offsetMatrix.length - 1) {
					canvas.setColor(255, 255, 255, 255 * alpha);
				} else {
					canvas.setColor(0, 0, 0, 255 * alpha * alpha * alpha * alpha * alpha);
				}
				canvas.drawTextureQuad(bmp,
						GameEngine.minScale / 2F - textWidth * scale / 2 + offsetMatrix[pass][0],
						(height / 2F + panelY + dialog.offsetY + (i * 20)
								- ((lines.size() - 1) * 20 + titleGap) / 2
								- textHeight / 2 + offsetMatrix[pass][1])
								+ (i >= titleLineCount ? titleGap : 0),
						bmp.getWidth2() * scale, bmp.getHeight2(), 0, 0, bmp.getWidth2(), bmp.getHeight2());
			}
		}

		gameLogic.drawBackdrop(alpha);

		// choice counts the frames on which the panel was drawn.
		dialog.choice++;
		canvas.setTransform(0, 0, 100, 100);
		canvas.setOffset(0, 0);
		canvas.fontSize = 20;
		{
			// Advances the close counter of every closing dialog; when the only dialog reaches 1,
			// closeChoices runs.
			ChoiceDialog node = board.dialogQueue.head;
			while (true) {
				if (node == null) break;
				ChoiceDialog current = node;
				if (current.startIndex >= 0) current.startIndex++;
				if (current.startIndex == 1 && GameEngine.countNodes(board.dialogQueue) == 1) {
					closeChoices();
				}
				if (node.next == board.dialogQueue.head) {
					node = null;
				} else {
					node = node.next;
				}
			}
		}
		{
			// Removes at most one dialog per frame, the first whose close counter reached 6, when
			// its fade and shrink end.
			ChoiceDialog node = board.dialogQueue.head;
			while (true) {
				if (node == null) break;
				ChoiceDialog current = node;
				if (current.startIndex >= 6) {
					GameEngine.clearList(current.items);
					GameEngine.removeNode(current, board.dialogQueue);
					break;
				}
				if (node.next == board.dialogQueue.head) {
					node = null;
				} else {
					node = node.next;
				}
			}
		}
		// Once the queue is empty the press state is cleared and the ad manager calls run.
		if (board.dialogQueue.head == null) {
			pressed = false;
			DebugLog.log("adTrace", "アラート閉じる 広告再開");
			game.adManager.onPause2();
			if (game.adManager.isActive() && !game.adManager.ready) {
				game.adManager.onStop2();
			} else
				game.adManager.setFullscreen(false);
		}
	}

	/**
	 * Passes a slot chosen on the first frame to applyMatrix with offsets of -100 and 100, then
	 * resets it so this runs once per chosen slot.
	 */
	private void closeChoices() {
		if (selectedSlot > 0) {
			game.adManager.applyMatrix(new float[][] { { -100, 0 }, { 100, 0 }, }, selectedSlot,
					10);
			selectedSlot = 0;
		}
	}

	/**
	 * Records press, drag and release for drawBubble; it only stores positions and flags, and all
	 * hit tests happen on the next frame.
	 */
	public void onTouch(TouchEventData data) {

		TouchPoint point;
		// the pointer index is kept in the second byte of the action
		int pointerIndex = ((0xFF00) & data.action) >> 8;
		if (pointerIndex >= game.debugFlags.pointerLimit) return;

		// Codes 0 and 5 are presses, 1 and 6 releases, 2 a move.
		switch ((data.action) & 255) {
		case 0:
		case 5:
			if (board.dialogQueue.head == null) break;
			if (!board.shareEnabled) break;
			// No new press is taken once the head dialog is more than 3 frames into closing.
			if (board.dialogQueue.head != null && board.dialogQueue.head.startIndex > 3) {
				pressed = false;
				touching = false;
				break;
			}
			// While the opening scale overshoots past 102% the press is swallowed: pressed is set
			// but touching is not, so nothing is hit-tested.
			if (getProgress() > 102.0f) {
				pressed = true;
				break;
			}
			point = data.touchPoints.get(pointerIndex);
			touchPoint.x = point.x;
			touchPoint.y = point.y;
			dragPoint.x = point.x;
			dragPoint.y = point.y;
			pressed = true;
			touching = true;
			break;

		case 1:
		case 6:
			if (pressed) {
				// A zeroed dragPoint is the release signal that fires the held button.
				dragPoint.x = 0;
				dragPoint.y = 0;
			}
			point = data.touchPoints.get(pointerIndex);
			break;

		case 2:
			if (pressed) {
				point = data.touchPoints.get(pointerIndex);
				dragPoint.x = point.x;
				dragPoint.y = point.y;
			}
			break;
		}
	}

	private class MessageBuffer {
		public MessageBuffer() {
			storage = new AdServerRequest.Storage();
		}
		private class MessageText{
			String text=null;
		}
		private AdServerRequest.Storage storage;

		MessageText first = new MessageText();
		MessageText second = new MessageText();
	}

	/**
	 * Clears the list and rebuilds it from saved files, one message per file, using the file name
	 * as the id.
	 */
	final void loadMessages() {
		GameEngine.clearList(messages);

		String dir = AdServerRequest.join(new Object[] { game.activity.getFilesDir().getPath(),
				"/saveData_system/twitterMessageData" });
		File file = new File(dir);
		if (file.exists()) {
			File[] files = file.listFiles();
			ArrayList<String> names = new ArrayList<String>();

			for (int i = 0; i < files.length; i++) {
				names.add(files[i].getName());
			}
			// Names end up in descending string order, so "b2" comes before "a9"; the order is not
			// numeric.
			Collections.sort(names);
			Collections.reverse(names);

			for (int i = 0; i < names.size(); i++) {
				String text = board.loadString(AdServerRequest.join(new Object[] { "twitterMessageData/", names.get(i) }));
				if (text == null) continue;
				// The saved form text~author~screenName~timestamp~ splits into 5 fields with the
				// -1 limit; files with fewer than 4 are skipped.
				String[] fields = text.split("~", -1);
				if (fields.length >= 4) {
					final NewsMessage newMessage =

					new NewsMessage(names.get(i), fields[0], fields[1],fields[2],fields[3]);

					GameEngine.addNode(

					newMessage, messages);
				}
			}
		}
		hasMessages = GameEngine.countNodes(messages) != 0;
	}

	void expireIdle() {
		// Only a running timer is pushed to the large value; zero or negative is left as is.
		if (idleTimer > 0) idleTimer = 0xf423F;
	}
}

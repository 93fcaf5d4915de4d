/*
 * Shows the rank cards a player earns by reaching a top percentile on an online leaderboard, and
 * the scrollable leaderboard screen itself. queueRank stores a result, and the next update()
 * judges it through tryRankUp, which saves the tier and score in prefs, renders the card with
 * renderCard and starts a reveal that draw() paints. onInput records press and release points, and
 * update() hit-tests them against the card grid and the overlay buttons. showRanking fetches
 * entries from the server, and drawRanking paints the board each frame while scheduling UI-thread
 * view work (buildAdViews, buildRankList, refreshLayout) through loadState and navBusy. attach
 * must run first, because it wires the engine services and sizes every per-board array.
 */
package jp.obdeTia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Most fields are indexed by card number, from 0 to config.cardCount - 1. Card, board and mode
 * numbers all share that index, so scores[i], myRanks[i], cardRanks[i] and listRows[i] describe
 * the same card.
 */
public class RankingView {
    /**
     * Source rectangles {x, y, w, h} in card artwork. Entry 0 is the 494x317 card face: it sets
     * the rendered bitmap size and, at half or 13% size, the on-screen card. Entries 6 and 7 are
     * the sparkle and ray regions drawn from rankBadge. Entries 1 to 5 are empty, and this class
     * never reads them.
     */
    public static final int[][] cardRects = {
            {1,1,494,317},
            new int[0], new int[0], new int[0], new int[0], new int[0],
            {1,388,70,68},
            {1,319,489,68},
    };
    /**
     * One sheet of source rectangles in rankSprites[0], read by drawSprite and drawSpriteRow.
     * Entry 0 is the header tile, entry 1 the list background row, entries 2 and up replace row 1
     * below each ad row, and entry 5 is the band drawn around ad rows and at the screen edges.
     * Sheet pixels are twice game units, so the draw helpers halve the heights.
     */
    private static final int[][][] spriteRects = {
            {
                    {2,2,252,58},{2,63,252,58},{2,124,252,58},{257,2,252,58},{257,63,252,58},{257,124,252,46},{1,184,480,195},{1,380,367,28},
            },
    };
    /**
     * The player's own high score per board. It is sent as the score parameter and overwritten by
     * the server's value after a successful fetch.
     */
    public long[] scores;
    /**
     * The last score the server returned. When it differs from scores[mode], showRanking fetches
     * again even inside the cache window.
     */
    public long[] prevScores;
    private GameEngine game;
    private DebugFlags config;
    private SystemHelper prefs;
    private TextRenderer canvas;
    private AdServerRequest helper;
    private SoundManager sfx;
    private GameScene ads;
    /**
     * The opened flag given to showRanking. finishRound passes it to queueRank, or shows the
     * new-app icon when no rank is known.
     */
    private boolean wasOpened;
    /**
     * Own rank per board as reported by the server; -1 means unknown. It is reset before every
     * fetch, and list rows with this rank are highlighted as the player's row.
     */
    private int[] myRanks;
    private int[] totalPlayers;
    /**
     * Frames since the ranking screen opened. At 0, drawRanking computes unlockedLevels. On frame
     * 1 it schedules the native views. Frames 1 to 3 draw black.
     */
    private int introFrames;
    /**
     * Board currently displayed, which the arrow buttons change. selectedMode below stays the
     * board the screen was opened with, and finishRound uses it.
     */
    private int currentMode;
    private int selectedMode;
    /**
     * One above the highest config.cardLevels value among boards with a positive score. Boards
     * whose level is below it can be shown or navigated to.
     */
    private int unlockedLevels;
    /**
     * Per-board FrameLayout that holds that board's ListView. It is added to the root layout once
     * and removed in clearViews.
     */
    private FrameLayout[] listHolders;
    private FrameLayout backLayout;
    /**
     * Vertical scroll in game units: the top of the first visible row divided by canvas.scale,
     * minus that row's offsetY. drawRanking adds it so the background rows move with the list.
     */
    private float scrollOffset;
    /**
     * Number of ad rows inserted into the current list, from 0 to rowSlots.length (4).
     */
    private int extraRowCount;
    /**
     * Per-board entry count used to place the last ad slot: 100, or the real count when more than
     * 100 entries arrived.
     */
    private int[] listSizes;
    /**
     * Per-board row model. Index 0 is the header, rowSlots positions are ad rows, and the
     * remaining positions hold ranking entries in order.
     */
    private ListRow[][] listRows;
    private RankEntry[][] rankEntries;
    private int[] entryCounts;
    /**
     * dataLoaded marks a board whose entries arrived. fetching blocks a second request for the
     * same board. fetchFailed makes drawRanking show the failure message.
     */
    private boolean[] dataLoaded;
    private boolean[] fetching;
    private boolean[] fetchFailed;
    /**
     * Animation clock, reset to 0 whenever an overlay opens or closes; update increments it once
     * per frame.
     */
    public int frame;
    /**
     * Scratch quad reused by draw as four (x, y) pairs: [0,1] top-left, [2,3] bottom-left, [4,5]
     * bottom-right, [6,7] top-right. prefs.rotatePoints turns them in place.
     */
    float[] corners = new float[8];
    /**
     * Texture from drawable r000 that supplies the rays, glow and sparkles of the reveal.
     * tryRankUp creates it and closeCard deletes it.
     */
    GlTexture rankBadge = null;
    public int selectedIndex = -1;
    /**
     * Pool of 10 sparkles. life -1 marks a free slot, and 0 to 10 an active one fading out.
     */
    Sparkle[] sparkles = new Sparkle[10];
    /**
     * Thirty rays that rotate behind a newly earned card. tryRankUp gives each one random
     * parameters.
     */
    Particle[] particles = new Particle[30];
    /**
     * Overlay state: -1 idle, 1 reveal of a new card, 2 the card flying back to its grid slot, 3
     * viewing a tapped card.
     */
    public int state = -1;
    /**
     * Card being revealed, set by queueRank; -1 when none. update and draw use it together with
     * state.
     */
    int activeIndex = -1;
    /**
     * Card tapped in the grid and shown enlarged, or -1. While it is set, the card grid skips it
     * and the button row is drawn.
     */
    public int selectedCard = -1;
    /**
     * Set by a press while an overlay is up, so the buttons react only to presses made after the
     * overlay appeared. closeCard clears it.
     */
    boolean touchHeld = false;
    /**
     * Position of the latest press. The buttons test it, and buttons reset it after use so one
     * press does not fire twice.
     */
    GameEngine.TouchPoint touchPos = new GameEngine.TouchPoint(0.0f, 0.0f);
    /**
     * Position of the latest release. The -999 sentinel keeps the tap test in update from matching
     * until a real release arrives.
     */
    GameEngine.TouchPoint lastTouch = new GameEngine.TouchPoint(-999.0f, -999.0f);
    public boolean active = false;
    /**
     * Set when the hud layer was hidden for an overlay, so closeCard or finishRound can show the
     * new-app icon again.
     */
    public boolean pendingSave = false;
    /**
     * A queued result waiting for the next update(), which judges it on the game thread.
     */
    boolean pendingRank = false;
    /**
     * Sound id loaded by saveAndSelect and played when a card is earned; -1 plays nothing.
     */
    int savedIndex = -1;
    /**
     * Press highlights for the share button (0) and the send button (2). A value of 1 counts up
     * each frame and returns to 0 after six frames, and draw greys a button while its value is
     * non-zero.
     */
    private int[] buttonPressed = {0,0,0};
    /**
     * When non-null, drawn blinking under the button row.
     */
    String tweetText = null;
    public int viewCount = 0;
    /**
     * Counter persisted as rankCardDiscAlertStat that paces the tips dialog; -1 turns the tips
     * off.
     */
    public int discAlertStat = 0;
    int modeTimer = -1;
    /**
     * Percentile from the last tryRankUp, or 100 when the inputs were unusable.
     */
    private float progressPercent = 100.0f;
    /**
     * Sprite slots the helper fills: helper.loadTextures in showRanking, helper.setBackdrop in
     * finishRound. Slot 0 is the sheet described by spriteRects.
     */
    private GlTexture[] rankSprites = new GlTexture[2];
    /**
     * Step of -1 or +1 chosen by an arrow button. navBusy stays 1 until drawRanking applies the
     * step on the game thread, and the arrows ignore clicks meanwhile.
     */
    private int navOffset = 0;
    private int navBusy = 0;
    /**
     * Adapter of the current list, kept so the name dialog can redraw the player's row.
     */
    private BaseAdapter adapter = null;
    private ImageView adImage = null;
    private ImageView adImage2 = null;
    /**
     * The left and right arrow buttons. Each holds two child ImageViews: child 0 is the arrow,
     * child 1 the ad_pr image.
     */
    private FrameLayout[] adButtons = new FrameLayout[2];
    /**
     * List positions that receive ad rows. buildRankList overwrites the last entry with listSizes
     * + 4, so with 100 entries it becomes 104: the final row, after all entries.
     */
    private int[] rowSlots = {11,32,53,104};
    /**
     * Ids handed to the ad manager for ad row k, always 100 + k.
     */
    private int[] adRowIds = new int[4];
    /**
     * List build state: 0 idle, 1 data ready and the list needs building, 2 rebuild scheduled on
     * the UI thread. drawRanking paints black while it is 2.
     */
    private int loadState = 0;
    int resetCount = 0;
    /**
     * Frames since the name dialog last opened. It starts at 100 so the first tap works, and
     * showNameDialog refuses while it is under 30.
     */
    private int nameCooldown = 100;
    /**
     * Name before the dialog opened. update compares it with game.userName and re-renders every
     * card when the name changed.
     */
    private String lastName = null;
    /**
     * When true, the stat parameter carries game.friendStat; otherwise it is 0.
     */
    public boolean useFriendStat = false;
    /**
     * Time of the last fetch attempt in milliseconds, used for the ten-minute cache check in
     * showRanking.
     */
    private long lastFetchTime = 0;
    /**
     * GL textures of the rendered cards, null when a card is not earned or is being reloaded.
     */
    public GlTexture[] cardBitmaps;
    /**
     * Per-card grid placement {x, y, angle in degrees}, given by setCardPosition. Hit tests and
     * the grid drawing both use it.
     */
    float[][] cardPositions;
    /**
     * Earned tier per card, 0 to 6, or -1 when none. It chooses the artwork and the text style in
     * renderCard.
     */
    public int[] cardRanks;
    /**
     * Rank passed to queueRank; this array holds ranks, not tiers. tryRankUp turns it into a tier.
     */
    int[] cardTiers;
    /**
     * Score per card: the queued score, or the saved one after loadSavedRank; -1 when none.
     */
    long[] cardTimes;
    /**
     * Player total passed to queueRank; -1 after a queued result earns nothing.
     */
    int[] cardCounts;

    /**
     * Binds the engine services and allocates every per-board array at config.cardCount, then
     * reads the two persisted counters. Call it before update, draw or any ranking method, since
     * they all use these references.
     */
    public void attach(GameEngine g) {
        int n;

        game = g;
        config = game.debugFlags;
        prefs = game.prefStore;
        canvas = game.viewTransform;
        helper = game.gameLogic;
        sfx = game.soundPlayer;
        ads = game.adManager;
        myRanks = new int[config.cardCount];
        scores = new long[config.cardCount];
        prevScores = new long[config.cardCount];
        totalPlayers = new int[config.cardCount];
        listHolders = new FrameLayout[config.cardCount];
        listRows = new ListRow[config.cardCount][];
        listSizes = new int[config.cardCount];
        fetching = new boolean[config.cardCount];
        fetchFailed = new boolean[config.cardCount];
        dataLoaded = new boolean[config.cardCount];
        n = 0;
        // Every board starts unloaded, not fetching and not failed, so the first showRanking
        // always fetches.
        while(n < config.cardCount) {
            dataLoaded[n] = fetchFailed[n] = fetching[n] = false;
            ++n;
        }
        // Both counters live under the game_count group. showRanking raises viewCount and showTips
        // advances discAlertStat.
        viewCount = prefs.getIntPref("game_count", "rankViewCount", 0);
        discAlertStat = prefs.getIntPref("game_count", "rankCardDiscAlertStat", 0);
        helper.setMode(rankSprites, 1, "l");
    }

    /**
     * Sizes only the card-display arrays, which exist before attach. Until reloadAll runs,
     * cardRanks and cardTimes hold 0, not -1.
     */
    public RankingView(DebugFlags dbgFlags) {
        cardBitmaps = new GlTexture[dbgFlags.cardCount];
        cardPositions = new float[dbgFlags.cardCount][3];
        cardRanks = new int[dbgFlags.cardCount];
        cardTiers = new int[dbgFlags.cardCount];
        cardTimes = new long[dbgFlags.cardCount];
        cardCounts = new int[dbgFlags.cardCount];
    }

    /**
     * Builds a GL texture for each card that has both a tier and a score of 0 or more; other slots
     * are left untouched. rankBadge is rebuilt only when one already exists, so an idle view gets
     * no texture it does not need.
     */
    public void rebuildTextures() {
        int n = 0;
        while(n < cardBitmaps.length) {
            DebugLog.logWithTag("makeTexture",n, cardRanks[n], cardTimes[n]);
            if(cardRanks[n] >= 0 && cardTimes[n] >= 0L)
                cardBitmaps[n] = new GlTexture(canvas, renderCard(cardTimes[n], cardRanks[n], n));
            ++n;
        }
        // Replaces a live rankBadge with a fresh texture from r000.
        if(rankBadge != null) {
            Context ctx = game.activity.getApplicationContext();
            rankBadge = new GlTexture(canvas,ctx,"r000");
        }
    }

    /**
     * Loads the saved tier and score of card idx into cardRanks and cardTimes, or -1 for both. A
     * card is restored only when the rank is 0 or more and the score is a numeric string of 0 or
     * more; anything else leaves it unearned.
     */
    private void loadSavedRank(int idx){
        // Cleared first, so an early mismatch below leaves the card marked unearned.
        cardRanks[idx] = -1;
        cardTimes[idx] = -1L;
        Number migrated;
        Number numRank;
        String scoreStr;
        // copy values saved under the old keys to the keys prefixed with the save key, once per card
        if((config.saveKey.equals(config.legacyKey) || config.legacyKey.length() == 0)&&
                prefs.getPref(config.saveKey,"checkGKoldDataToNew"+idx) != 1) {
            // Old tier stored as a number under rcR<idx>, copied to <saveKey>rcR<idx>.
            migrated = prefs.loadNumber("rcR" + idx);
            if(migrated != null)
                prefs.saveInt(config.saveKey+"rcR" + idx, migrated.intValue());
            // Old score stored as a number is rewritten as a string, because scores are read back
            // as strings.
            numRank = prefs.loadNumber("rcS" + idx);
            if(numRank != null)
                prefs.saveString(config.saveKey+"rcS" + idx, ""+numRank.intValue());
            // A string-form old score, when present, overwrites the numeric copy just written.
            scoreStr = prefs.loadString("rcS" + idx + "_string");
            if(scoreStr != null)
                prefs.saveString(config.saveKey+"rcS" + idx, scoreStr);
            // Marks card idx as migrated under the save key, so later loads skip the copy.
            prefs.setIntPref(config.saveKey,"checkGKoldDataToNew"+idx, 1);
        }
        numRank = prefs.loadNumber(config.saveKey + "rcR" + idx);
        scoreStr = prefs.loadString(config.saveKey + "rcS" + idx);
        // Long.parseLong runs only after isNumeric accepts the string. A score of "0" passes, and
        // a negative one leaves the card unearned.
        if(numRank != null && numRank.intValue() >= 0 && scoreStr != null && AdServerRequest.isNumeric(scoreStr) && Long.parseLong(scoreStr)  >= 0) {
            cardRanks[idx] = numRank.intValue();
            cardTimes[idx] = Long.parseLong(scoreStr);
        }
    }

    /**
     * Deletes each card texture to release its GL memory, reloads the saved tiers, then renders
     * again. update calls it after a name change, so the cards pick up the new name.
     */
    public void reloadAll() {
        int idx=0;

        while(idx < cardBitmaps.length) {
            if (cardBitmaps[idx] != null) cardBitmaps[idx].delete();
            cardBitmaps[idx] = null;
            loadSavedRank(idx);
            ++idx;
        }
        rebuildTextures();
    }

    /**
     * The angle a is in degrees; draw converts it with PI / 180 before rotating.
     */
    public void setCardPosition(int idx, float x, float y, float a) {
        cardPositions[idx][0] = x;
        cardPositions[idx][1] = y;
        cardPositions[idx][2] = a;
    }

    public void setActive(boolean b) {
        active = b;
    }

    /**
     * Loads sound s under id idx and remembers the id, so tryRankUp plays it when a card is
     * earned.
     */
    public void saveAndSelect(String s, int idx) {
        game.soundPlayer.loadSe(s, idx);
        savedIndex = idx;
    }

    /**
     * Shows the rank-card tip according to discAlertStat. Below 0: only the ad manager is
     * released. 0: a plain message. A multiple of 5: a choice dialog whose negative button turns
     * tips off. Otherwise the ad manager is released only when allowNewCard is set. Example: at 0
     * the message shows and 1 is stored; at 5 the dialog shows and 6 is stored.
     */
    void showTips(boolean allowNewCard){
        String title = "TIPS";
        String message = "If you Just Top Ranking 50% Over \n" +
                "you will be get the RANK CARD!!";
        String negBtn = "close";
        String posBtn = "no more show";
        if (GameEngine.isJapanese) {
            title = "\u30e9\u30f3\u30af\u30ab\u30fc\u30c9";
            message = "\u30e9\u30f3\u30ad\u30f3\u30b0 TOP 50\uff05 \u4ee5\u4e0a\u3067\n\u3044\u308d\u3093\u306a\u30ab\u30fc\u30c9\u304c\u3082\u3089\u3048\u308b\u3088!\n\n" +
                    "\u30e9\u30f3\u30ad\u30f3\u30b0\u4e0a\u4f4d\u3067\n\u76ee\u6307\u305b"+
                    "\u30c3\u8c6a\u83ef\u30d5\u30a7\u30cb\u30c3\u30af\u30b9\u30ab\u30fc\u30c9!!";
            negBtn = "\u3068\u3058\u308b";
            posBtn = "\u3082\u3046\u8868\u793a\u3057\u306a\u3044";
        }
        // The value -1 set by the dialog's negative button or by renderCard ends all tips.
        if (discAlertStat < 0) {
            game.adManager.release();
        } else if (discAlertStat == 0) {
            prefs.showMessage(title, message);
        } else if (discAlertStat % 5 == 0){
            prefs.showDialog(new SystemHelper.ChoiceDialog(title, message, negBtn, posBtn, null) {
                @Override
                public void onNegative() { discAlertStat = -1;
                    prefs.setIntPref("game_count", "rankCardDiscAlertStat", -1);
                }
            });
        } else if (allowNewCard) {
            game.adManager.release();
        }
        // The counter is stored as it advances, so the cycle of five continues across launches.
        if (discAlertStat >= 0)
            prefs.setIntPref("game_count", "rankCardDiscAlertStat", ++discAlertStat);
    }

    /**
     * Draws a card as a 494x317 ARGB bitmap: the face region of drawable r00<tier>, then three
     * text lines (title, player name, card name with score). The caller owns the result: it is
     * wrapped in a GlTexture or written to a PNG.
     */
    private Bitmap renderCard(long score, int tier, int cardIdx) {
        // Producing any card turns the tips off for good, stored as -1.
        if (discAlertStat >= 0) {
            discAlertStat = -1;
            prefs.setIntPref("game_count", "rankCardDiscAlertStat", -1);
        }

        // inScaled false keeps the drawable at its pixel size, so the cardRects coordinates match
        // its pixels on any screen density.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        Context ctx = game.activity.getApplicationContext();
        // The artwork is chosen by tier, so tier must have a drawable named r00<tier>; tryRankUp
        // only produces tiers 0 to 6.
        Bitmap sprite = BitmapFactory.decodeResource(ctx.getResources(), ctx.getResources().getIdentifier("r00" + tier, "drawable", ctx.getPackageName()), opts);
        // The face region comes from cardRects[0]; dividing by 1 leaves the values unchanged.
        int sx = cardRects[0][0] / 1;
        int sy = cardRects[0][1] / 1;
        int sw = cardRects[0][2] / 1;
        int sh = cardRects[0][3] / 1;
        // The output is exactly the face size, and the face is copied to its origin one to one.
        Bitmap out = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(sprite,
                new Rect(sx, sy, sx + sw, sy + sh),
                new Rect(0, 0, sw, sh), null);
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(this.canvas.getTypeface((String) null));
        textPaint.setARGB(255, 255, 0, 0);
        // An empty user name becomes a single space, so the second line has something to draw.
        String[] cardLines = new String[]{
                "" + (GameEngine.isJapanese ? config.titleJp : config.titleEn) + "",
                "" + (game.userName.equals("") ? " " : "Name:" + game.userName),
                config.cardNames[GameEngine.isJapanese ? 0 : 1][cardIdx] + ":" + score,
        };
        // Text size is 7 times the display scale. It is set before measuring, because the score
        // position depends on the measured width and height.
        textPaint.setTextSize(this.canvas.scale * 7);
        float scoreW = textPaint.measureText(cardLines[2]);
        float scoreH = textPaint.descent() - textPaint.ascent();
        // Title and name start at fixed points. The score line is right-aligned to x 470 and sits
        // one line height above y 310, so a longer score grows to the left.
        GameEngine.TouchPoint[] textPos = new GameEngine.TouchPoint[]{
                GameEngine.newPoint(154, 170),
                GameEngine.newPoint(164, 215),
                GameEngine.newPoint(470 - scoreW, 310 - scoreH),
        };
        // Text scheme per tier and line. 0 gives dark text on a light drop shadow, and 1 gives
        // white text on a black shadow. Example: tier 5 is {0, 0, 1}, so its title and name are
        // black and its score white.
        int[][] shadowLevels = {
                {0, 0, 0},
                {0, 0, 0},
                {0, 0, 0},
                {0, 0, 0},
                {1, 1, 1},
                {0, 0, 1},
                {1, 1, 1},
        };
        // Eight surrounding offsets plus the centre, halved when used. With these half-pixel
        // offsets, tier 6 gets a thin outline around every line.
        int[][] shadowOffsets = {
                {-1, -1},
                {-1, 1},
                {1, -1},
                {1, 1},
                {1, 0},
                {0, 1},
                {-1, 0},
                {0, -1},
                {0, 0},
        };
        int lineIdx = 0;
        // Each line is drawn in up to three layers: the tier-6 outline, a shadow shifted one pixel
        // down-right, then the face.
        while (lineIdx < 3) {
            int si = 0;
            // The outline pass runs only for tier 6: red at alpha 153 behind scheme-0 lines, black
            // behind scheme-1 lines.
            while (si < shadowOffsets.length && tier == 6) {
                if (shadowLevels[tier][lineIdx] == 0) {
                    textPaint.setARGB(153, 255, 0, 0);
                } else {
                    textPaint.setARGB(255, 0, 0, 0);
                }
                // drawText takes a baseline, so adding -ascent turns each textPos into the top
                // edge of the text.
                canvas.drawText(cardLines[lineIdx], textPos[lineIdx].x + shadowOffsets[si][0] * 0.5f, textPos[lineIdx].y + shadowOffsets[si][1] * 0.5f + (int) (-textPaint.ascent()), textPaint);
                ++si;
            }
            // Shadow colour. Scheme 0 uses white, or red on tier 6; scheme 1 uses black on every
            // tier.
            if (shadowLevels[tier][lineIdx] == 0) {
                if (tier != 6) {
                    textPaint.setARGB(255, 255, 255, 255);
                } else {
                    textPaint.setARGB(255, 255, 0, 0);
                }
            } else if (tier != 6) {
                textPaint.setARGB(255, 0, 0, 0);
            } else {
                textPaint.setARGB(255, 0, 0, 0);
            }
            // The shadow sits one pixel right and one pixel down from the face drawn below.
            canvas.drawText(cardLines[lineIdx], textPos[lineIdx].x + 1.0f, textPos[lineIdx].y + 1.0f + (int) (-textPaint.ascent()), textPaint);
            if (shadowLevels[tier][lineIdx] == 0) {
                if (tier != 6) {
                    textPaint.setARGB(255, 0, 0, 0);
                } else {
                    textPaint.setARGB(255, 255, 255, 0);
                }
            } else if (tier != 6) {
                textPaint.setARGB(255, 255, 255, 255);
            } else {
                textPaint.setARGB(255, 255, 255, 255);
            }
            // Face colour. Scheme 0 uses black, or yellow on tier 6; scheme 1 uses white on every
            // tier.
            canvas.drawText(cardLines[lineIdx], textPos[lineIdx].x, textPos[lineIdx].y + (int) (-textPaint.ascent()), textPaint);
            ++lineIdx;
        }
        // Only the decoded source is recycled; the output bitmap stays valid for the caller.
        if (sprite != null)
            sprite.recycle();
        return out;
    }

    /**
     * Turns a rank out of total into a tier and, when it beats the saved card, stores it and
     * starts the reveal. Returns false when the inputs are not positive, the percentile is worse
     * than 50%, or the saved tier or score is at least as good (unless debug is on). Example: rank
     * 12 of 100 is 12%, which gives tier 2.
     */
    private boolean tryRankUp(int rank, int total, long score, int cardIdx) {
        progressPercent = 100.0f;
        // Zero or negative inputs would divide by zero or give a meaningless percentile, so the
        // card is refused. progressPercent has already been reset to 100.
        if (rank <= 0 || total <= 0) return false;
        // Example: rank 1 of 2000 gives 0.05%, which falls between 0.1 and 0, so the tier is 6.
        float percent = rank * 100.0f / total;
        // upper bounds of the percentile tiers, best tier last
        float[] thresholds = {50.0f, 30.0f, 15.0f, 10.0f, 5.0f, 1.0f, 0.1f, 0.0f};
        int tier = -1;
        int i = 0;
        // Finds i where thresholds[i+1] < percent <= thresholds[i]. The loop ends at 6, so no tier
        // is above 6. Example: 60% matches nothing, and tier stays -1.
        while (i < thresholds.length - 1) {
            if (percent <= thresholds[i] && thresholds[i + 1] < percent) {
                tier = i;
                break;
            }
            ++i;
        }
        // Recorded even when no card is earned, so the caller can read how close the player came.
        progressPercent = percent;
        if (tier < 0) return false;
        // The loop already caps the tier at 6; this keeps it within the seven-row tables used by
        // renderCard, prepareShare and the sparkle colours.
        if (tier > 6) tier = 6;
        // A higher saved tier wins. An equal tier goes on to the score check.
        Number saved = prefs.loadNumber(config.saveKey + "rcR" + cardIdx);
        String timeStr;
        // A higher saved tier stops the update; DebugFlags.enabled lets it through for testing.
        if (saved != null && saved.intValue() > tier) {
            System.out.println("cardRank cardRank " + saved.intValue());
            if (!DebugFlags.enabled) {
                return false;
            }
        }
        // A saved score at least as large also blocks the card, so the same score never earns the
        // card twice.
        timeStr = prefs.loadString(config.saveKey + "rcS" + cardIdx);
        // Long.parseLong runs only after isNumeric accepts the string, so a corrupt stored value
        // is skipped instead of throwing.
        if (timeStr != null && AdServerRequest.isNumeric(timeStr) && Long.parseLong(timeStr) >= score) {
            System.out.println("cardRank cardRank " + Long.parseLong(timeStr));
            if (!DebugFlags.enabled) {
                return false;
            }
        }
        // Tier and score are saved before the animation starts, so an interruption keeps the
        // earned card.
        prefs.saveInt(config.saveKey + "rcR" + cardIdx, tier);
        prefs.saveString(config.saveKey + "rcS" + cardIdx, "" + score);
        frame = 0;
        cardRanks[cardIdx] = tier;
        state = 1;
        // Every sparkle starts free; update spawns them over time.
        for (int idx = 0; idx < sparkles.length; ++idx) {
            sparkles[idx] = new Sparkle();
            sparkles[idx].life = -1;
        }
        // Each ray gets random speed, spin direction (+1 or -1), angle, radius (also used as its
        // alpha), width scale and height pulse.
        i = 0;
        while (i < particles.length) {
            particles[i] = new Particle();
            particles[i].speed = prefs.randomInt(10);
            particles[i].direction = 1 - prefs.randomInt(2) * 2;
            particles[i].angle = prefs.randomInt(360);
            particles[i].radius = prefs.randomInt(65) + 20;
            particles[i].scale = (prefs.randomInt(20) + 60.0f) / 100.0f;
            particles[i].pulse = (prefs.randomInt(100) + 30.0f) / 100.0f;
            ++i;
        }
        // The card texture is built from cardTimes and cardRanks of activeIndex, which queueRank
        // set to this card.
        Bitmap card = renderCard(cardTimes[activeIndex], cardRanks[activeIndex], activeIndex);
        Context ctx = game.activity.getApplicationContext();
        // Created only when missing, so a repeated reveal reuses the texture.
        if (rankBadge == null) {
            rankBadge = new GlTexture(canvas,ctx,"r000");
        }
        cardBitmaps[activeIndex] = new GlTexture(canvas,card);
        // The sound from saveAndSelect plays only when one was set up.
        if (savedIndex != -1) {
            game.soundPlayer.play(savedIndex);
        }
        return true;
    }

    /**
     * Records the result and defers judging it: pendingRank makes the next update() call tryRankUp
     * on the game thread. active is set so update and draw run.
     */
    public void queueRank(int rank, int total, long score, int cardIdx, boolean test) {
        activeIndex = cardIdx;
        cardTiers[cardIdx] = rank;
        cardTimes[cardIdx] = score;
        cardCounts[cardIdx] = total;
        pendingRank = true;
        active = true;
    }

    /**
     * Writes card cardIdx as PNG gkc<cardIdx> and shares it with a message stored in game.title.
     * The card must be earned, because its tier indexes labels.
     */
    public void prepareShare(int cardIdx) {
        int tier = cardRanks[cardIdx];
        // Percentile bound shown for each tier, matching the thresholds in tryRankUp: tier 3 reads
        // as top 10%.
        String[] labels = {"50", "30", "15", "10", "5", "1", "0.1"};
        if (GameEngine.isJapanese) {
            game.title = config.titleJp + "\n\u30e9\u30f3\u30af\u4e0a\u4f4d" + labels[tier] + "%\u8a8d\u5b9a\u30ab\u30fc\u30c9!\n\n" + game.debugFlags.versionLabel + "\n\u2191\u2191\u2191\u2191\u304a\u3082\u3057\u308d\u30b2\u30fc\u30e0!";
        } else if (GameEngine.isKorean) {
            game.title = config.titleEn + "\n\uc21c\uc704 \uc0c1\uc704" + labels[tier] + "%\uc778\uc99d CARD!\n\n" + game.debugFlags.versionLabel + "\n\u2191\u2191\u2191\u2191\ubb34\ub8cc \uac8c\uc784!";
        } else {
            game.title = config.titleEn + "\n" + "Rank Top " + labels[tier] + "%CARD!\n\n" + game.debugFlags.versionLabel + "\n" + "*** FreeGame! ***";
        }
        // The PNG is written before the share call, because the share call names the same file
        // key.
        saveCardBitmap("gkc" + cardIdx, renderCard(cardTimes[cardIdx], cardRanks[cardIdx], cardIdx));
        prefs.shareToTwitter("gkc" + cardIdx);
    }

    /**
     * Ends an overlay. A revealed card moves to state 2, and update and draw fly it back to its
     * grid slot. A viewed card closes at once and returns to idle. Either way the reveal texture
     * is deleted and the tap sound plays.
     */
    public void closeCard() {
        frame = 0;
        // A press made during this overlay does not carry over to the next one.
        touchHeld = false;
        // Ads paused for the overlay resume here.
        if (game.adManager.running)
            game.adManager.resumeGame();
        // Restores the new-app icon that was hidden when the overlay opened.
        if(pendingSave) {
            prefs.showNewAppIcon();
            pendingSave = false;
        }
        // activeIndex stays set, so update can finish the card after the fly-back.
        if (activeIndex >= 0) {
            state = 2;
        } else {
            int dismissed = selectedCard;
            state = -1;
            selectedCard = -1;
            helper.tryRankCard(dismissed, false);
        }
        // State 2 draws only cardBitmaps, so rankBadge can be deleted now.
        if (rankBadge != null) {
            this.rankBadge.delete();
            this.rankBadge = null;
        }
        game.soundPlayer.play(helper.tapSound);
    }

    /**
     * Per-frame logic. It judges a queued result, detects a name change, ages the button
     * highlights, handles taps on the grid or the overlay buttons, and runs the reveal and
     * fly-back timers. It does nothing while active is false.
     */
    public void update() {
        if (!active) return;
        String title;
        String message;
        String yesBtn;
        String noBtn;
        // A queued result is judged once. When no card is earned, the queued slot is cleared (the
        // card keeps its saved score), ads resume and the tips may show.
        if(pendingRank) {
            if (!tryRankUp(cardTiers[activeIndex],cardCounts[activeIndex],cardTimes[activeIndex],activeIndex)) {
                cardCounts[activeIndex] = -1;
                loadSavedRank(activeIndex);
                cardTiers[activeIndex] = -1;
                activeIndex = -1;
                if (game.adManager.running)
                    game.adManager.resumeGame();
                game.adManager.onStart2();
                showTips(true);
            }
            pendingRank = false;
        }
        // Counts frames for showNameDialog's 30-frame cooldown.
        ++nameCooldown;
        // Any change of game.userName after the dialog redraws every card, so the new name appears
        // on them.
        if(lastName != null && !lastName.equals(game.userName)) {
            lastName = null;
            reloadAll();
        }
        // Raises the overlay by 30 units in landscape or 50 in portrait; draw uses the same
        // offset, so hit boxes match the drawn buttons.
        int yOff = game.isLandscape?-30:-50;
        int b;
        // The post-increment compares the old value: 1 to 5 count up, 6 resets to 0, so a
        // highlight lasts six frames.
        for(int i = 0; i < 3; ++i)
            if(buttonPressed[i] > 0 && buttonPressed[i]++ > 5)
                buttonPressed[i] = 0;
        ++frame;
        // Idle branch: no card is selected, and no reveal is in state 1.
        if(selectedCard < 0 && (activeIndex < 0 || state != 1)) {
            // A tap is a press and release less than 10 units apart, with no overlay and nothing
            // being revealed.
            if(state < 0 && selectedCard < 0 && activeIndex < 0 && active && prefs.distance(lastTouch,touchPos) < 10.0f) {
                selectedCard = -1;
                // Tests the press point against each earned card within a 30-unit radius of its
                // centre; the first match wins.
                for(int i = 0; i < cardBitmaps.length; ++i) {
                    // Squared distance against 30 * 30 avoids a square root.
                    if(cardRanks[i] >= 0 && (cardPositions[i][0] - touchPos.x) * (cardPositions[i][0] - touchPos.x) + (cardPositions[i][1] - touchPos.y) * (cardPositions[i][1] - touchPos.y) < 30.0f * 30.0f) {
                        game.soundPlayer.play(helper.tapSound);
                        selectedCard = i;
                        frame = 0;
                        state = 3;
                        // While the hud layer is up, it is hidden for the enlarged card, and
                        // pendingSave brings it back later.
                        if(game.hudLayer.isShowing() || game.hudLayer.isPending()) {
                            pendingSave = true;
                            prefs.hideNewView();
                        }
                        break;
                    }
                }
                // Clears the release, so the same tap cannot select again on the next frame.
                lastTouch.x = -999.0f;
                lastTouch.y = -999.0f;
            }
        } else {
            // Locks the ad manager while a card is shown outside the ranking screen.
            if(!helper.rankingOpen && game.adManager.isLoaded())
                game.adManager.setLocked(true);
            // The buttons act on the card being viewed or, during a reveal, on the card being
            // revealed.
            int idx = selectedCard >= 0 ? selectedCard : activeIndex;
            // Buttons react only after 7 frames and to a press made while the overlay was up.
            if(frame > 7 && touchHeld) {
                // Share button box: centred under the card at half the uiRects[0] size. When
                // lineInstalled, it shifts to 3/9 of the width (3.5/9 in landscape) to make room
                // for the send button.
                int bx = (int)(GameEngine.minScale / 2.0f - (float)(AdServerRequest.uiRects[0][2] / 4));
                int by = (int)((float)(GameEngine.maxScale / 2.0f + (float)(cardRects[0][3] / 4)) + 10.0f + yOff);
                if(game.lineInstalled)
                    bx = (int)(GameEngine.minScale *((game.isLandscape)?3.5f: 3f) / 9.0f - (float)(AdServerRequest.uiRects[0][2] / 4));
                int bw = AdServerRequest.uiRects[0][2] / 2;
                int bh = AdServerRequest.uiRects[0][3] / 2;
                // Inclusive box test against the press point.
                if(bx <= touchPos.x && touchPos.x <= bx + bw && by <= touchPos.y && touchPos.y <= by + bh) {
                    sfx.play(helper.tapSound);
                    // With externalLinks set, the share waits for a confirm dialog; the card index
                    // is captured as final for its callback.
                    if(game.debugFlags.externalLinks) {
                        title = "\u5916\u90e8\u30b5\u30a4\u30c8\u3078\u306e\u63a5\u7d9a";
                        message = "App Pass\u5916\u30b5\u30a4\u30c8\u3078\u63a5\u7d9a\u3057\u307e\u3059\u3002\n\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f";
                        yesBtn = "\u306f\u3044";
                        noBtn = "\u3044\u3044\u3048";
                        final int cardIndex = idx;
                        prefs.showDialog(new SystemHelper.ChoiceDialog(title, message, yesBtn, noBtn, null) {
                            @Override
                            public void onPositive() {
                                prepareShare(cardIndex);
                            }
                        });
                    } else {
                        prepareShare(idx);
                    }
                    // Greys the share button for six frames.
                    buttonPressed[0] = 1;
                    // Moves the press to the origin, so this press does not fire again next frame.
                    touchPos.x = (touchPos.y = 0.0f);
                }
                // Send button box at 6/9 of the width (5.5/9 in landscape), sized from uiRects[6].
                // It is only active when game.lineInstalled is set.
                bx = (int)(GameEngine.minScale *((game.isLandscape)?5.5f: 6f) / 9.0f - (float)(AdServerRequest.uiRects[6][2] / 4));
                by = (int)((float)(GameEngine.maxScale / 2.0f + (float)(cardRects[0][3] / 4)) + 10.0f + yOff);
                bw = AdServerRequest.uiRects[6][2] / 2;
                bh = AdServerRequest.uiRects[6][3] / 2;
                if(game.lineInstalled && bx <= touchPos.x && touchPos.x <= bx + bw && by <= touchPos.y && touchPos.y <= by + bh) {
                    // The saved-file flag is read for the log only.
                    b = prefs.getIntPref("cardBitmap_MODE_WORLD_READABLE", "gkc" + idx, 0);
                    DebugLog.logWithTag("cardBitmap_MODE_WORLD_READABLE??",b);
                    sfx.play(helper.tapSound);
                    if(game.debugFlags.externalLinks) {
                        title = "\u5916\u90e8\u30b5\u30a4\u30c8\u3078\u306e\u63a5\u7d9a";
                        message = "App Pass\u5916\u30b5\u30a4\u30c8\u3078\u63a5\u7d9a\u3057\u307e\u3059\u3002\n\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f";
                        yesBtn = "\u306f\u3044";
                        noBtn = "\u3044\u3044\u3048";
                        final int cardIndex = idx;
                        prefs.showDialog(new SystemHelper.ChoiceDialog(title, message, yesBtn, noBtn, null) {
                            @Override
                            public void onPositive() {
                                saveCardBitmap("gkc" + cardIndex, renderCard(cardTimes[cardIndex], cardRanks[cardIndex], cardIndex));
                                prefs.sendCardBitmap("gkc" + cardIndex);
                            }
                        });
                    } else {
                        saveCardBitmap("gkc" + idx, renderCard(cardTimes[idx], cardRanks[idx], idx));
                        prefs.sendCardBitmap("gkc" + idx);
                    }
                    buttonPressed[2] = 1;
                    touchPos.x = (touchPos.y = 0.0f);
                }
                // Close button box above the card's top-right corner, sized from uiRects[2].
                bx = (int)(GameEngine.minScale / 2.0f + (float)(cardRects[0][2] / 4) - 10.0f);
                by = (int)(GameEngine.maxScale / 2.0f - (float)(cardRects[0][3] / 4) - (float)(AdServerRequest.uiRects[2][3] / 2) + yOff);
                bw = AdServerRequest.uiRects[2][2] / 2;
                bh = AdServerRequest.uiRects[2][3] / 2;
                if(bx <= touchPos.x && touchPos.x <= bx + bw && by <= touchPos.y && touchPos.y <= by + bh) {
                    // closeCard changes state; the press is then moved far off-screen, so the
                    // card-area test below cannot also open the name dialog.
                    closeCard();
                    touchPos.x = -999.0f;
                    touchPos.y = -999.0f;
                }
                // A press on the enlarged card area opens the name dialog; nameCooldown limits how
                // often.
                if(game.geometry.isPointInRect(touchPos.x, touchPos.y, GameEngine.minScale / 2.0f - (float)(cardRects[0][2] / 4), (float)(GameEngine.maxScale / 2.0f - (float)(cardRects[0][3] / 4)) + yOff, cardRects[0][2] / 2, cardRects[0][3] / 2))
                    showNameDialog();
            }
        }
        // Timers for a revealed card: reveal effects in state 1, hand-off in state 2.
        if(activeIndex >= 0) {
            if(state <= 1) {
                // Better tiers spawn sparkles more often: every 10 - tier/2 frames, so tier 0
                // waits 10 frames and tier 6 waits 7. One free slot is filled per spawn.
                if(frame % (10 - cardRanks[activeIndex] / 2) == 0)
                    for(int i = 0; i < sparkles.length; ++i) {
                        if(sparkles[i].life == -1) {
                            sparkles[i].life = 0;
                            // Random point within 1.2 times the half-size card around the screen
                            // centre.
                            sparkles[i].x = GameEngine.minScale / 2.0f + ((float)cardRects[0][2] * 1.2f) / 4.0f - prefs.randomInt(((float)cardRects[0][2] * 1.2f) / 2.0f);
                            sparkles[i].y = GameEngine.maxScale / 2.0f + ((float)cardRects[0][3] * 1.2f) / 4.0f - prefs.randomInt(((float)cardRects[0][3] * 1.2f) / 2.0f);
                            // Size starts at 100% and higher tiers allow bigger sparkles and more
                            // colours; colorIndex stays at or below the tier, inside the seven
                            // colour rows.
                            sparkles[i].size = 100 + prefs.randomInt(50 + cardRanks[activeIndex] * 20);
                            sparkles[i].colorIndex = prefs.randomInt(cardRanks[activeIndex] + 1);
                            break;
                        }
                    }
                // Each ray turns speed * direction * 0.01 degrees per frame.
                for(int i = 0; i < particles.length; ++i)
                    particles[i].angle += (float)particles[i].speed * (float)particles[i].direction * 0.01f;
                // Active sparkles age for ten frames, then return to the pool.
                for(int i = 0; i < sparkles.length; ++i)
                    if(sparkles[i].life >= 0) {
                        ++sparkles[i].life;
                        if(sparkles[i].life > 10)
                            sparkles[i].life = -1;
                    }
            } else if(state == 2 && frame > 7) {
                b = activeIndex;
                state = -1;
                activeIndex = -1;
                // When helper.tryRankCard returns false, the ad manager is told the card closed;
                // finishRankCard runs in both cases.
                if(!helper.tryRankCard(b, true))
                    game.adManager.onCardClosed();
                helper.finishRankCard(b, true);
            }
        }
    }

    /**
     * Paints the card grid and any overlay in game units: the enlarged card, the reveal effects
     * (state 1) or the fly-back (state 2), then the button row. It returns at once while inactive.
     */
    public void draw() {
        int textOffset;
        if(!active) return;
        // Resets offset, transform and colour, because drawRanking changes them.
        canvas.setOffset(0.0f,0.0f);
        canvas.setTransform(0.0f,0.0f, 100.0f, 100.0f);
        canvas.setColor(255.0f, 255.0f, 255.0f,255.0f);
        // Same vertical lift as update, so the drawn buttons match their hit boxes.
        int yOff = game.isLandscape ? -30 : -50;
        // Grid cards are drawn at 13% size: half width 247 * 0.13 is about 32 units, close to the
        // 30-unit tap radius. The revealed card and the selected card are skipped.
        for (int i = 0; i < cardBitmaps.length; ++i) {
            if ((state <= 0 || i != activeIndex) && i != selectedCard) {
                // Builds the axis-aligned quad around the card centre before rotating it.
                this.corners[0] = this.corners[2] = this.cardPositions[i][0] - cardRects[0][2] / 2 * 0.13f;
                this.corners[1] = this.corners[7] = this.cardPositions[i][1] - cardRects[0][3] / 2 * 0.13f;
                this.corners[4] = this.corners[6] = this.cardPositions[i][0] + cardRects[0][2] / 2 * 0.13f;
                this.corners[3] = this.corners[5] = this.cardPositions[i][1] + cardRects[0][3] / 2 * 0.13f;
                // Converts the stored degrees to radians and rotates the quad about the card
                // centre.
                prefs.rotatePoints(this.corners, this.cardPositions[i][0], this.cardPositions[i][1], this.cardPositions[i][2] * (float) Math.PI / 180.0f);
                if (cardBitmaps[i] != null)
                    canvas.drawTextureRegion(cardBitmaps[i], this.corners, 0.0f, 0.0f, (float) cardRects[0][2], (float) cardRects[0][3]);
            }
        }
        // Dims the whole screen (alpha 205, extending 44 units past each edge), then draws the
        // selected card centred at half size.
        if (selectedCard >= 0) {
            canvas.setColor(0.0f, 0.0f, 0.0f, 205.0f);
            canvas.drawFan(-44.0f, -44.0f, GameEngine.minScale + 88.0f, GameEngine.maxScale + 88.0f);
            canvas.setColor(255.0f, 255.0f, 255.0f, 255.0f);
            // Half size puts the left edge at centre - 494/4 and the top at centre - 317/4, raised
            // by yOff.
            canvas.drawTextureRect(cardBitmaps[selectedCard], GameEngine.minScale / 2.0f - (float) (cardRects[0][2] / 4), GameEngine.maxScale / 2.0f - cardRects[0][3] / 4 + yOff, 1.0f, 1.0f);
        } else if (activeIndex >= 0 && state > 0) {
            // Reveal: dim the screen, draw additive rays behind the card, then the card, a pulsing
            // glow, the congratulation text and the sparkles.
            if (state <= 1) {
                canvas.setColor(0.0f, 0.0f, 0.0f, 205.0f);
                canvas.drawFan(-44.0f, -44.0f, GameEngine.minScale + 88.0f, GameEngine.maxScale + 88.0f);
                canvas.setBlendMode(1);
                // Each ray is a quad from the centre out to the right, stretched by scale and
                // pulse, then rotated by its angle.
                for (int i = 0; i < particles.length; ++i) {
                    // Alpha is the ray's radius plus a small random flicker, so the rays shimmer.
                    canvas.setColor(255.0f, 255.0f, 255.0f, (int) (particles[i].radius + prefs.randomInt(1.0f + (float) particles[i].radius / 8.0f)));
                    corners[0] = corners[2] = GameEngine.minScale / 2.0f;
                    // Ray half-height is a quarter of the ray region height times pulse.
                    corners[1] = corners[7] = GameEngine.maxScale / 2.0f - (float) (cardRects[7][3] / 4) * particles[i].pulse + yOff;
                    corners[4] = corners[6] = GameEngine.minScale / 2.0f + (float) (cardRects[7][2] / 2) * particles[i].scale;
                    corners[3] = corners[5] = GameEngine.maxScale / 2.0f + (float) (cardRects[7][3] / 4) * particles[i].pulse + yOff;
                    prefs.rotatePoints(corners, GameEngine.minScale / 2.0f, GameEngine.maxScale / 2.0f + yOff, particles[i].angle * (float) Math.PI / 180.0f);
                    canvas.drawTextureRegion(rankBadge, corners, cardRects[7][0], cardRects[7][1], cardRects[7][2], cardRects[7][3]);
                }
                canvas.setBlendMode(0);
                canvas.setColor(255.0f, 255.0f, 255.0f, 255.0f);
                canvas.drawTextureRect(cardBitmaps[activeIndex], GameEngine.minScale / 2.0f - (float) (cardRects[0][2] / 4), GameEngine.maxScale / 2.0f - cardRects[0][3] / 4 + yOff, 1.0f, 1.0f);
                // Additive blend for the glow copies.
                canvas.setBlendMode(1);
                // Glow alpha follows a half sine over 80 frames, peaking at 5 on frame 40 of each
                // cycle.
                canvas.setColor(100.0f, 255.0f, 255.0f, (int) (Math.sin(frame % 80 * (float) Math.PI / 80.0f) * 5.0));
                // Six stacked glow copies at 105%, 102%, 101%, 95%, 92% and 80% of the half-size
                // card.
                float[] cooldownSpins = {105.0f, 102.0f, 101.0f, 95.0f, 92.0f, 80.0f};
                for (int i = 0; i < 6; ++i) {
                    float f = cooldownSpins[i] / 100.0f;
                    canvas.drawTextureQuad(rankBadge, GameEngine.minScale / 2.0f - cardRects[0][2] * f / 4.0f, GameEngine.maxScale / 2.0f - cardRects[0][3] * f / 4.0f + yOff, (float) (cardRects[0][2] / 2) * f, (float) (cardRects[0][3] / 2) * f, cardRects[0][0], cardRects[0][1], cardRects[0][2], cardRects[0][3]);
                }
                canvas.setBlendMode(0);
                canvas.fontSize = 16;
                // Eight black copies offset by one unit and a white copy last make an outline
                // around the text.
                int[][] textOffsets = {
                        {-1, -1},
                        {-1, 1},
                        {1, -1},
                        {1, 1},
                        {1, 0},
                        {0, 1},
                        {-1, 0},
                        {0, -1},
                        {0, 0},
                };
                // The message sits 70 units higher in landscape.
                if (game.isLandscape) {
                    textOffset = -70;
                } else {
                    textOffset = 0;
                }
                // Pass 8 is the centred white face; the others are black outline copies.
                for (int i = 0; i < 9; ++i) {
                    if (i == 8) {
                        canvas.setColor(255.0f, 255.0f, 255.0f, 255.0f);
                    } else {
                        canvas.setColor(0.0f, 0.0f, 0.0f, 255.0f);
                    }
                    if (GameEngine.isJapanese) {
                        canvas.drawString("\u30e9\u30f3\u30ad\u30f3\u30b0\u4e0a\u4f4d\u5165\u9078", GameEngine.minScale / 2.0f + (float) textOffsets[i][0], 110 + textOffsets[i][1] + textOffset + yOff, 1, null);
                        canvas.drawString("\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059\uff01", GameEngine.minScale / 2.0f + (float) textOffsets[i][0], 130 + textOffsets[i][1] + textOffset + yOff, 1, null);
                    } else if (GameEngine.isKorean) {
                        canvas.drawString("\ub7ad\ud0b9 \uc0c1\uc704 \uc9c4\uc785", GameEngine.minScale / 2.0f + (float) textOffsets[i][0], 110 + textOffsets[i][1] + textOffset + yOff, 1, null);
                        canvas.drawString("\ucd95\ud558\ub4dc\ub9bd\ub2c8\ub2e4!!", GameEngine.minScale / 2.0f + (float) textOffsets[i][0], 130 + textOffsets[i][1] + textOffset + yOff, 1, null);
                    } else {
                        canvas.drawString("Congratulations!", GameEngine.minScale / 2.0f + (float) textOffsets[i][0], 110 + textOffsets[i][1] + textOffset + yOff, 1, null);
                        canvas.drawString("High score ranking!!", GameEngine.minScale / 2.0f + (float) textOffsets[i][0], 130 + textOffsets[i][1] + textOffset + yOff, 1, null);
                    }
                }
                canvas.setBlendMode(1);
                // One colour per possible colorIndex, 0 to 6.
                int[][] sparkleColors = {
                        {255, 255, 255},
                        {255, 255, 0},
                        {255, 0, 255},
                        {0, 255, 255},
                        {0, 255, 0},
                        {0, 0, 255},
                        {255, 0, 0},
                };
                for (int i = 0; i < sparkles.length; ++i) {
                    if (sparkles[i].life >= 0) {
                        // Alpha falls linearly over the sparkle's life: life 5 gives 255 - 127 =
                        // 128.
                        canvas.setColor(sparkleColors[sparkles[i].colorIndex][0], sparkleColors[sparkles[i].colorIndex][1], sparkleColors[sparkles[i].colorIndex][2], 255 - sparkles[i].life * 255 / 10);
                        canvas.drawTextureQuad(rankBadge, sparkles[i].x - cardRects[6][2] / 2 * sparkles[i].size / 100.0f / 2.0f, sparkles[i].y - cardRects[6][3] / 2 * sparkles[i].size / 100.0f / 2.0f + yOff, cardRects[6][2] / 2 * sparkles[i].size / 100.0f, cardRects[6][3] / 2 * sparkles[i].size / 100.0f, cardRects[6][0], cardRects[6][1], cardRects[6][2], cardRects[6][3]);
                    }
                }
                canvas.setBlendMode(0);
            } else if (state == 2) {
                if (frame < 155) {
                    canvas.setColor(0.0f, 0.0f, 0.0f, (float) (205 / (frame + 1)));
                    canvas.drawFan(-44.0f, -44.0f, GameEngine.minScale + 88.0f, GameEngine.maxScale + 88.0f);
                }
                canvas.setColor(255.0f, 255.0f, 255.0f, 255.0f);
                // Scale shrinks 5 points per frame from 50% to a floor of 13%, reached at frame 8.
                // That is the grid size, so the card lands matching the grid.
                float scale = 50 - frame * 5;
                float cappedFrame = frame;
                if (scale < 13.0f) {
                    scale = 13.0f;
                }
                if (cappedFrame > 8.0f) {
                    cappedFrame = 8.0f;
                }
                // With the frame capped at 8, sin(8*8*pi/128) reaches 1 at frame 8 and the rotation
                // ends at the card's resting angle.
                float angle = (float) (Math.sin(cappedFrame * cappedFrame * (float) Math.PI / 128.0f) * cardPositions[activeIndex][2]);
                // alpha runs from 10 at frame 0 to 0 at frame 8, moving the card from the screen
                // centre to its grid position.
                float alpha = (float) (10.0 - Math.sin(cappedFrame * (float) Math.PI / 16.0f) * 10.0);
                // Linear mix: alpha 10 gives the centre, and 0 gives the card's grid x.
                float dx = (GameEngine.minScale / 2.0f - cardPositions[activeIndex][0]) * alpha / 10.0f + cardPositions[activeIndex][0];
                float dy = (GameEngine.maxScale / 2.0f - cardPositions[activeIndex][1] + yOff) * alpha / 10.0f + cardPositions[activeIndex][1];
                // Same corner layout as the grid, scaled by scale / 100.
                this.corners[0] = this.corners[2] = dx - (float) (cardRects[0][2] / 2) * scale / 100.0f;
                this.corners[1] = this.corners[7] = dy - (float) (cardRects[0][3] / 2) * scale / 100.0f;
                this.corners[4] = this.corners[6] = (float) (cardRects[0][2] / 2) * scale / 100.0f + dx;
                this.corners[3] = this.corners[5] = (float) (cardRects[0][3] / 2) * scale / 100.0f + dy;
                prefs.rotatePoints(this.corners, dx, dy, angle * (float) Math.PI / 180.0f);
                canvas.drawTextureRegion(this.cardBitmaps[this.activeIndex], this.corners, 0.0f, 0.0f, cardRects[0][2], cardRects[0][3]);
            }
        }
        // The hint text, name prompt and buttons show while a card is viewed or being revealed.
        if (selectedCard >= 0 || (activeIndex >= 0 && state == 1)) {
            int i;
            float tmpScale = 0.5f;
            int [][] shadow = {
                    {-1, -1},
                    {-1, 1},
                    {1, -1},
                    {1, 1},
                    {1, 0},
                    {0, 1},
                    {-1, 0},
                    {0, -1},
                    {0, 0},
            };
            // Nine passes, as in the congratulation text: eight black outline copies, then a white
            // one.
            for (i = 0; i < AdServerRequest.lengthOf(shadow); ++i) {
                canvas.fontSize = 12;
                if (i == AdServerRequest.lengthOf(shadow) - 1) {
                    canvas.setColor(255.0f, 255.0f, 255.0f, 255.0f);
                } else {
                    canvas.setColor(0.0f, 0.0f, 0.0f, 255.0f);
                }
                // Japanese text differs with lineInstalled. Other languages use fixed x positions
                // 70 or 67 units left of centre.
                if (GameEngine.isJapanese) {
                    canvas.drawString(game.lineInstalled ? "(\u30ab\u30fc\u30c9\u306e\u753b\u50cf\u3092\u9001\u308c\u307e\u3059)" : "(\u30ab\u30fc\u30c9\u306e\u753b\u50cf\u3067\u3064\u3076\u3084\u304d\u307e\u3059)", GameEngine.minScale / 2.0f + (float) shadow[i][0], GameEngine.maxScale / 2.0f + (float) (cardRects[0][3] / 4) + 10.0f + yOff + (float) (AdServerRequest.uiRects[0][3] / 2) + 5.0f, 1);
                } else if (GameEngine.isKorean) {
                    canvas.drawString("(\uc774\ubbf8\uc9c0 \ucca8\ubd80\ud574\uc11c Tweet\ud558\uae30)", GameEngine.minScale * 0.5f - 70.0f + shadow[i][0], (GameEngine.maxScale / 2.0f + (float) (cardRects[0][3] / 4) + 10.0f + yOff + (float) (AdServerRequest.uiRects[0][3] / 2) + 5.0f));
                } else {
                    canvas.drawString("<Tweet with the picture>", GameEngine.minScale * 0.5f - 67.0f + shadow[i][0], (GameEngine.maxScale / 2.0f + (float) (cardRects[0][3] / 4) + 10.0f + yOff + (float) (AdServerRequest.uiRects[0][3] / 2) + 5.0f));
                }
                // The final pass blinks the extra text: alpha 255 falls to 55 over 40 frames, then
                // rises back to 255 over 20.
                if (tweetText != null) {
                    if (i == AdServerRequest.lengthOf(shadow) - 1) {
                        // At t = 40, 255 - 200 * sin(PI/2) gives 55, where the rising half starts.
                        if (frame % 60 < 40) {
                            canvas.setColor(255.0, 255.0, 255.0, 255.0 - 200.0 * Math.sin((frame % 60) * (float) Math.PI / 80.0f));
                        } else {
                            canvas.setColor(255.0, 255.0, 255.0, 55.0 + 200.0 * Math.sin(((frame % 60) - 40) * (float) Math.PI / 40.0f));
                        }
                    }
                    canvas.fontSize = 16;
                    helper.drawTextWithFont(tweetText, shadow[i][0] + (GameEngine.minScale * 1f / 2.0f), (float) (GameEngine.maxScale / 2.0f + (float) (cardRects[0][3] / 4) + 10.0f + yOff + (float) (AdServerRequest.uiRects[0][3] / 2) + 5.0f + 20.0f), "Arial-BoldMT", "2");
                }
                // With no name, a tap-to-enter prompt is shown for 40 of every 60 frames.
                if (game.userName == null || game.userName.length() == 0) {
                    canvas.fontSize = 14;
                    if ((frame % 60) < 40) {
                        helper.drawTextWithFont(GameEngine.isJapanese ? "\u30bf\u30c3\u30d7\u3067\u540d\u524d\u5165\u529b" : "imput your name", 30.0f + (GameEngine.minScale * 1f / 2.0f + (float)shadow[i][0]), GameEngine.maxScale / 2.0f + 28.0f + yOff + shadow[i][1], null, "2");
                    }
                }
            }
            // Same x fractions as the hit boxes in update, so the drawn share button lines up with
            // its box.
            if (game.lineInstalled) {
                tmpScale = game.isLandscape ?3.5f/9f:3f/9f;
            }
            // Grey while the press highlight runs.
            if (buttonPressed[0] == 0) {
                canvas.setColor(255.0f, 255.0f, 255.0f, 255.0f);
            } else {
                canvas.setColor(155.0f, 155.0f, 155.0f, 255.0f);
            }
            // Japanese draws the uiRects[0] button face, other languages uiRects[1].
            if (GameEngine.isJapanese) {
                canvas.drawTextureQuad(helper.buttonTexture, GameEngine.minScale * tmpScale - (float)(AdServerRequest.uiRects[0][2] / 4), GameEngine.maxScale / 2.0f + (float)(cardRects[0][3] / 4) + 10.0f + yOff, AdServerRequest.uiRects[0][2] / 2, AdServerRequest.uiRects[0][3] / 2, AdServerRequest.uiRects[0][0], AdServerRequest.uiRects[0][1], AdServerRequest.uiRects[0][2], AdServerRequest.uiRects[0][3]);
            } else {
                canvas.drawTextureQuad(helper.buttonTexture, GameEngine.minScale * tmpScale - (float)(AdServerRequest.uiRects[1][2] / 4), GameEngine.maxScale / 2.0f + (float)(cardRects[0][3] / 4) + 10.0f + yOff, AdServerRequest.uiRects[1][2] / 2, AdServerRequest.uiRects[1][3] / 2, AdServerRequest.uiRects[1][0], AdServerRequest.uiRects[1][1], AdServerRequest.uiRects[1][2], AdServerRequest.uiRects[1][3]);
            }
            if (buttonPressed[2] == 0) {
                canvas.setColor(255.0f, 255.0f, 255.0f, 255.0f);
            } else {
                canvas.setColor(155.0f, 155.0f, 155.0f, 255.0f);
            }
            // The send button is drawn only when game.lineInstalled is set, matching its hit test.
            if (game.lineInstalled) {
                canvas.drawTextureQuad(helper.buttonTexture, GameEngine.minScale * (game.isLandscape?5.5f:6f) / 9.0f - (float)(AdServerRequest.uiRects[6][2] / 4), GameEngine.maxScale / 2.0f + (float)(cardRects[0][3] / 4) + 10.0f + yOff, AdServerRequest.uiRects[6][2] / 2, AdServerRequest.uiRects[6][3] / 2, AdServerRequest.uiRects[6][0], AdServerRequest.uiRects[6][1], AdServerRequest.uiRects[6][2], AdServerRequest.uiRects[6][3]);
            }
            canvas.setColor(255.0f, 255.0f, 255.0f, 255.0f);
            // Close button above the card's top-right corner, matching the box in update.
            canvas.drawTextureQuad(helper.buttonTexture, GameEngine.minScale / 2.0f + (float)(cardRects[0][2] / 4) - 10.0f, GameEngine.maxScale / 2.0f - (float)(cardRects[0][3] / 4) - (float)(AdServerRequest.uiRects[2][3] / 2) + yOff, AdServerRequest.uiRects[2][2] / 2, AdServerRequest.uiRects[2][3] / 2, AdServerRequest.uiRects[2][0], AdServerRequest.uiRects[2][1], AdServerRequest.uiRects[2][2], AdServerRequest.uiRects[2][3]);
        }
    }

    /**
     * Records press and release points for update. It does no hit testing, because update runs the
     * tests on the game thread.
     */
    public void onInput(GameEngine.TouchEventData ev) {
        int action = ev.action;
        // Bits 8 to 15 carry the pointer index, as in Android MotionEvent actions. Example: 0x0105
        // is pointer 1 with action 5.
        int pi = (action & 0xff00) >> 8;
        // Pointers at or above config.pointerLimit are ignored.
        if (pi >= config.pointerLimit) return;
        GameEngine.TouchPoint pt;
        // 0 and 5 are the first and extra pointer presses; 1 and 6 their releases.
        switch (action & 0xff) {
            case 0:
            case 5:
                // Only presses made while an overlay is up arm the buttons.
                if (state > 0 || selectedCard >= 0) {
                    touchHeld = true;
                }
                pt = ev.touchPoints.get(pi);
                touchPos.x = pt.x;
                touchPos.y = pt.y;
                break;
            // The release point is paired with touchPos in update's 10-unit tap test.
            case 1:
            case 6:
                pt = ev.touchPoints.get(pi);
                lastTouch.x = pt.x;
                lastTouch.y = pt.y;
                break;
            default:
                break;
        }
    }

    /**
     * Writes the card to the app's private files as key.png; the stream is closed on failure too.
     * The flag under cardBitmap_MODE_WORLD_READABLE is set only after the write succeeds. PNG is
     * lossless, so the quality of 100 has no effect.
     */
    private void saveCardBitmap(String cardKey, Bitmap cardBitmap) {
        // MODE_PRIVATE keeps the file in the app's own storage under the card key.
        try (OutputStream fos = game.activity.getApplicationContext().openFileOutput(cardKey + ".png", Context.MODE_PRIVATE)) {
            cardBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            prefs.setIntPref("cardBitmap_MODE_WORLD_READABLE", cardKey, 1);
            DebugLog.logWithTag("saveBitmap", cardKey);
        } catch (IOException e) {
            // On failure the flag is not set, and the error is only logged.
            e.printStackTrace();
            DebugLog.logWithTag("saveBitmap MISS", cardKey,  e);
        }
    }


    /**
     * Closes the ranking screen on the game thread. When a rank is known for the board it was
     * opened with, the rank-card check is queued; otherwise ads resume. The native views are then
     * removed on the UI thread.
     */
    private void finishRound() {
        sfx.play(helper.tapSound);
        ads.onPause2();
        game.adManager.setVisible(false);
        canvas.clearCache();
        helper.setBackdrop(rankSprites);
        // Both values must be known and positive-sized, or tryRankUp would refuse anyway.
        if(myRanks[selectedMode] >= 0 && totalPlayers[selectedMode] > 0)
            queueRank(myRanks[selectedMode], totalPlayers[selectedMode], scores[selectedMode], selectedMode, wasOpened);
        else{
            // Without a card to show, the new-app icon returns at once when the screen was opened
            // with that flag.
            if (wasOpened) {
                prefs.showNewAppIcon();
            }
            // Ads resume on a separate thread when they were running.
            if (ads.running) {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ads.resumeGame();
                    }
                })).start();
            }
            game.adManager.onStart2();
        }
        // The views belong to the UI thread. rankingOpen is cleared only after they are gone, and
        // a late server reply then only hides its loading indicator.
        game.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearViews();
                helper.rankingOpen = false;
            }
        });
        canvas.fontSize = 20;
    }

    /**
     * Runs on the UI thread. It restores the ad label position, releases the ad rows, detaches
     * every list, arrow and back view, and resets the scroll state, so the next open starts at the
     * top.
     */
    private void clearViews() {
        // -1 marks a missing label position; the fallback value is used instead.
        if(config.labelY == -1.0f) {
            ads.setSpeed(0, config.labelYFallback);
        } else {
            ads.setSpeed(0, config.labelY);
        }
        // Passes each ad row id of this list back to ads.setMode.
        for(int i = 0; i < extraRowCount; ++i)
            ads.setMode(adRowIds[i]);
        // Empties and detaches each board's holder; holders and rows are recreated on the next
        // build.
        for(int i = 0; i < listHolders.length; ++i) {
            if(listHolders[i] != null) {
                listHolders[i].removeAllViews();
                if(listHolders[i].getParent() != null){
                    ((FrameLayout)(listHolders[i].getParent())).removeView(listHolders[i]);
                }
                listHolders[i] = null;
                this.adapter = null;
            }
            if(listRows[i] != null) {
                listRows[i] = null;
            }
        }
        if(adImage != null) {
            game.rootLayout.removeView(adImage);
            adImage = null;
        }
        for(int i = 0; i < 2; ++i) {
            if(adButtons[i] != null) {
                // Stops the endless scale animations before the views are dropped.
                adButtons[i].getChildAt(0).clearAnimation();
                adButtons[i].getChildAt(1).clearAnimation();
                adButtons[i].removeAllViews();
                game.rootLayout.removeView(adButtons[i]);
                adButtons[i] = null;
            }
        }
        if(backLayout != null) {
            backLayout.removeAllViews();
            game.rootLayout.removeView(backLayout);
            backLayout = null;
        }
        // With these reset, the next buildRankList and drawRanking start from the list top.
        extraRowCount = 0;
        scrollOffset = 0.0f;
        navOffset = 0;
    }

    /**
     * Builds the native overlays on the UI thread: the header backdrop, the ad-row fallback image,
     * the two arrow buttons and the back button. It then raises them above the list and sets the
     * arrow visibility for the current board.
     */
    private void buildAdViews() {
        // Pixel x of the left and right edges of the game area, which is minScale game units wide
        // and centred. Example: screen 1080, minScale 320, scale 3 gives left 60 and right 1020.
        int left = (int)(GameEngine.screenWidth - GameEngine.minScale * canvas.scale) / 2;
        int right = (int)(GameEngine.screenWidth + GameEngine.minScale * canvas.scale) / 2;
        float density = game.density;
        // Ratio of the game scale to the screen density, used to size density-based drawables like
        // game art.
        float displayScale = game.viewTransform.scale / game.density;
        Context ctx = game.activity.getApplicationContext();
        adImage = new ImageView(game.activity);
        int resId = ctx.getResources().getIdentifier("ad_back", "drawable", ctx.getPackageName());
        adImage.setImageResource(resId);
        // Padding places the backdrop at the game area's left edge and 80 units down, raised 44 in
        // landscape or 16 in portrait.
        adImage.setPadding((int)(GameEngine.screenWidth - (float)480 * canvas.scale) / 2, (int)((float)(80 + (game.isLandscape?-44:-16)) * canvas.scale + (float)canvas.viewportY), 0, 0);
        adImage.setScaleType(ImageView.ScaleType.MATRIX);
        Matrix adMatrix = new Matrix();
        // Matrix scaling by 0.5 * scale / density matches the half-size game art.
        adMatrix.preScale(game.viewTransform.scale * 0.5f / game.density, game.viewTransform.scale * 0.5f/ game.density);
        adImage.setImageMatrix(adMatrix);
        game.rootLayout.addView(adImage);
        // adImage2 is not attached here; getView uses it as the ad row when ads are off.
        adImage2 = new ImageView(game.activity);
        resId = ctx.getResources().getIdentifier("ad_back2", "drawable", ctx.getPackageName());
        adImage2.setImageResource(resId);
        adImage2.setLayoutParams(new FrameLayout.LayoutParams((int)(960.0f * canvas.scale / 2.0f), (int)(106.0f * canvas.scale / 2.0f)));
        adImage2.setPadding((int)((GameEngine.minScale / 2.0f - 240.0f) * canvas.scale), 0, 0, 0);
        adImage2.setScaleType(ImageView.ScaleType.MATRIX);
        Matrix adMatrix2 = new Matrix();
        adMatrix2.preScale(game.viewTransform.scale * 0.5f / game.density, game.viewTransform.scale * 0.5f/ game.density);
        adImage2.setImageMatrix(adMatrix2);
        int i = 0;
        ImageView image;
        // Builds the left button (i = 0) and the right button (i = 1).
        while(i < 2) {
            float arrowScale = 0.4f * displayScale;
            // Portrait arrows are scaled smaller.
            if(game.isPortrait) {
                arrowScale = 0.28f * displayScale;
            }
            adButtons[i] = new FrameLayout(ctx);
            if(i == 0) {
                // Left button at the game area's left edge. The vertical padding offsets for the
                // shrink about the 57dp pivot, so the scaled arrow stays put.
                adButtons[i].setPadding(left, (int)((float)(game.isLandscape?160:220) * canvas.scale - 57.0f * density * (1.0f - arrowScale)) + canvas.viewportY, 0, 0);
            } else {
                adButtons[i].setPadding((int)((float)right - 109.0f * density), (int)((float)(game.isLandscape?160:220) * canvas.scale - 57.0f * density * (1.0f - arrowScale)) + canvas.viewportY, 0, 0);
            }
            image = new ImageView(game.activity);
            resId = ctx.getResources().getIdentifier("ad_pr", "drawable", ctx.getPackageName());
            image.setImageResource(resId);
            image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            image.setPadding((int)(((float)(i == 0?10:30)) * density), (int)(84.0f * density), 0, 0);
            GameEngine.setImageAlpha(image, 170);
            ImageView arrowImage = new ImageView(game.activity);
            resId = ctx.getResources().getIdentifier("ad_button" + (i == 0?"":"2"), "drawable", ctx.getPackageName());
            arrowImage.setImageResource(resId);
            arrowImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            GameEngine.setImageAlpha(arrowImage, 170);
            adButtons[i].addView(arrowImage);
            adButtons[i].addView(image);
            game.rootLayout.addView(adButtons[i]);
            // Pulses between 80% and 100% of the arrow scale about the inner edge: x 0 for the
            // left button, 109dp for the right one.
            ScaleAnimation sa = new ScaleAnimation(0.8f * arrowScale, 1.0f * arrowScale, 0.8f * arrowScale, 1.0f * arrowScale, (float)(i == 0?0:109) * density, 57.0f * density);
            sa.setDuration(800);
            sa.setRepeatMode(Animation.REVERSE);
            sa.setRepeatCount(Animation.INFINITE);
            arrowImage.startAnimation(sa);
            image.startAnimation(sa);
            // The left button steps -1 and the right one +1 through the board levels.
            final int direction = 2 * i - 1;
            arrowImage.setClickable(true);
            arrowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The arrows do nothing while ads are hidden or while a step is still pending.
                    if(game.debugFlags.adsHidden){
                        return;
                    }
                    if(navBusy != 0) {
                        return;
                    }
                    int cardIdx = currentMode;
                    navOffset = direction;
                    int nextCard = -1;
                    // cardLevels maps a board to its level and is also read back as level to
                    // board. Example: if cardLevels were {0, 1, 2}, board 1 with step +1 gives
                    // level 2 and board 2.
                    if(config.cardLevels[cardIdx] + navOffset >= 0 && config.cardLevels[cardIdx] + navOffset < config.cardLevels.length) {
                        nextCard = config.cardLevels[config.cardLevels[cardIdx] + navOffset];
                    }
                    DebugLog.logWithTag("nextNo,tmpGKcardNum",cardIdx, navOffset, nextCard,unlockedLevels);
                    // Moves only to an unlocked board; otherwise, when ads are paused, the arrow
                    // resets them.
                    if(nextCard >= 0 && config.cardLevels[nextCard] < unlockedLevels) {
                        if(listHolders[cardIdx] != null) {
                            listHolders[cardIdx].removeAllViews();
                        }
                        // Sets the arrows for the target board at once; navBusy makes drawRanking
                        // switch currentMode and load the data.
                        updateButtons(nextCard);
                        navBusy = 1;
                        sfx.play(helper.tapSound);
                    } else if(ads.isPaused()){
                        ads.reset();
                        sfx.play(helper.tapSound);
                    }
                }
            });
            ++i;
        }
        DebugLog.logWithTag("global.g.i_to_a_scale",game.viewTransform.scale, game.density);
        // The back button is drawn at 60% of the display scale and pulses about its 27dp centre.
        float buttonScale = 0.6f * displayScale;
        backLayout = new FrameLayout(game.activity);
        float pivot = 27.0f * density;
        // The shrink amount is added to the padding, so the smaller image stays centred at the
        // same spot.
        float shrink = (1.0f - buttonScale) * pivot;
        backLayout.setPadding((int)(-54.0f * density + shrink) + right, (int)(5.0f * canvas.scale - shrink + canvas.viewportY), 0, 0);
        image = new ImageView(game.activity);
        resId = ctx.getResources().getIdentifier("ad_backbutton", "drawable", ctx.getPackageName());
        image.setImageResource(resId);
        GameEngine.setImageAlpha(image, 200);
        image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        ScaleAnimation sa2 = new ScaleAnimation(0.8f * buttonScale, 1.0f * buttonScale, 0.8f * buttonScale, 1.0f * buttonScale, pivot, pivot);
        sa2.setDuration(800);
        sa2.setRepeatMode(Animation.REVERSE);
        sa2.setRepeatCount(Animation.INFINITE);
        image.startAnimation(sa2);
        backLayout.addView(image);
        game.rootLayout.addView(backLayout);
        image.setClickable(true);
        // The click only raises a flag: drawRanking calls finishRound on the game thread next
        // frame.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helper.exitRequested = true;
            }
        });
        // The overlays are raised above the list holder added earlier.
        bringOverlaysToFront();
        updateButtons(currentMode);
    }

    /**
     * Rebuilds the current board's list, then raises the overlays if buildAdViews has made all of
     * them.
     */
    private void refreshLayout() {
        buildRankList();
        // Until every overlay exists, only the list is built; buildAdViews raises them later.
        if(adImage == null || backLayout == null || adButtons[0] == null || adButtons[1] == null) return;
        bringOverlaysToFront();
        updateButtons(currentMode);
    }

    /**
     * Raises the header, back button, arrows and the ad manager's view 0 above the lists, which
     * were added to the same root layout.
     */
    private void bringOverlaysToFront() {
        adImage.bringToFront();
        backLayout.bringToFront();
        adButtons[0].bringToFront();
        adButtons[1].bringToFront();
        // Passes 71 in landscape or 101 in portrait to ads.setSpeed for view 0.
        ads.setSpeed(0, (float)(113 + (game.isLandscape?-42:-12)));
        if(ads.createView(0) != null) {
            ads.createView(0).bringToFront();
        }
    }

    /**
     * Sets arrow visibility for board cardIdx by alpha: 170 shows and 0 hides. Child 0 is the
     * arrow, child 1 the ad_pr image.
     */
    private void updateButtons(int cardIdx) {
        // With ads hidden, both buttons are fully transparent.
        if(game.debugFlags.adsHidden){
            GameEngine.setImageAlpha((ImageView)adButtons[0].getChildAt(0), 0);
            GameEngine.setImageAlpha((ImageView)adButtons[0].getChildAt(1), 0);
            GameEngine.setImageAlpha((ImageView)adButtons[1].getChildAt(0), 0);
            GameEngine.setImageAlpha((ImageView)adButtons[1].getChildAt(1), 0);
        } else {
            GameEngine.setImageAlpha((ImageView)adButtons[0].getChildAt(0), 170);
            GameEngine.setImageAlpha((ImageView)adButtons[1].getChildAt(0), 170);
            // The left ad_pr image shows only on the first level, where the left arrow cannot
            // change boards.
            if(config.cardLevels[cardIdx] == 0) {
                GameEngine.setImageAlpha((ImageView)adButtons[0].getChildAt(1), 170);
            } else {
                GameEngine.setImageAlpha((ImageView)adButtons[0].getChildAt(1), 0);
            }
            // The right ad_pr image shows on the highest unlocked level. Example: with
            // unlockedLevels 3, level 2 shows it.
            if(config.cardLevels[cardIdx] >= unlockedLevels - 1) {
                GameEngine.setImageAlpha((ImageView)adButtons[1].getChildAt(1), 170);
            } else {
                GameEngine.setImageAlpha((ImageView)adButtons[1].getChildAt(1), 0);
            }
            // While ads are not paused, a button at the edge disappears entirely.
            if(!ads.isPaused()) {
                if(config.cardLevels[cardIdx] == 0) {
                    GameEngine.setImageAlpha((ImageView)adButtons[0].getChildAt(0), 0);
                    GameEngine.setImageAlpha((ImageView)adButtons[0].getChildAt(1), 0);
                }
                if(config.cardLevels[cardIdx] >= unlockedLevels - 1) {
                    GameEngine.setImageAlpha((ImageView)adButtons[1].getChildAt(0), 0);
                    GameEngine.setImageAlpha((ImageView)adButtons[1].getChildAt(1), 0);
                }
            }
        }
    }

    /**
     * Builds the row model and a new ListView for the current board, adding ad rows at rowSlots.
     * Row heights and offsets are filled in by getView as rows appear, and scrollOffset and
     * drawRanking rely on them.
     */
    private void buildRankList() {
        final int cardIdx = currentMode;
        final Context ctx = game.activity;
        extraRowCount = 0;
        // Last slot placed past the last entry: 100 entries give 104.
        rowSlots[rowSlots.length - 1] = listSizes[cardIdx] + rowSlots.length;
        int k = 0;
        // A slot counts when it fits inside the list grown by the ads counted so far. With 20
        // entries only slot 11 fits, giving 22 rows; with 100 entries all four fit, giving 105
        // rows.
        while(k < rowSlots.length) {
            if(rowSlots[k] <= entryCounts[cardIdx] + 1 + extraRowCount) {
                ++extraRowCount;
            }
            ++k;
        }
        k = 0;
        // Ad rows get ids 100 upwards, and ad views are requested only when ads are on.
        while(k < extraRowCount) {
            adRowIds[k] = 100 + k;
            if(!config.adsDisabled && !config.adsHidden) {
                ads.drawRect(adRowIds[k], -1, -1, 50, false);
                ads.drawText(adRowIds[k], "ad_back2", (int)(GameEngine.minScale / 2.0f - 160.0f), 0);
            }
            ++k;
        }
        // Rows: one header, the entries and the ad rows.
        listRows[cardIdx] = new ListRow[entryCounts[cardIdx] + 1 + extraRowCount];
        listRows[cardIdx][0] = new ListRow(0);
        k = 0;
        while(k < extraRowCount) {
            // Ad rows go to their slots first, so entries fill the gaps in order.
            listRows[cardIdx][rowSlots[k]] = new ListRow(adRowIds[k]);
            ++k;
        }
        // targetIdx walks the entries, so each entry lands in the next free row.
        int targetIdx = 0;
        k = 1;
        while(k < listRows[cardIdx].length) {
            if(listRows[cardIdx][k] == null) {
                listRows[cardIdx][k] = new ListRow(rankEntries[cardIdx][targetIdx]);
                ++targetIdx;
            }
            ++k;
        }
        // The holder is created once per board, padded to the game area and placed below the
        // header (112 units in landscape, 144 in portrait).
        if(listHolders[cardIdx] == null) {
            listHolders[cardIdx] = new FrameLayout(ctx);
            int pad = (int)(GameEngine.screenWidth - GameEngine.minScale * canvas.scale) / 2;
            listHolders[cardIdx].setPadding(pad, (int)(this.canvas.scale * (float)(this.game.isLandscape ? 112 : 144) + this.canvas.viewportY), pad, this.canvas.viewportY);
            this.game.rootLayout.addView(this.listHolders[cardIdx]);
        }
        // A fresh list starts at the top.
        scrollOffset = 0.0f;
        // A new ListView is added on every build.
        final ListView listView = new ListView(ctx);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Rows not yet laid out are skipped, because their offsetY is unknown.
                if(listView.getChildAt(0) == null || listRows == null || listRows[cardIdx] == null || listRows[cardIdx][firstVisibleItem] == null) {
                    return;
                }
                // Pixel top of the first child in game units, minus that row's offset, gives how
                // far the list has scrolled.
                scrollOffset = listView.getChildAt(0).getTop() / canvas.scale - listRows[cardIdx][firstVisibleItem].offsetY;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });
        LinearLayout headerView = new LinearLayout(ctx);
        RelativeLayout headerTree = new RelativeLayout(ctx);
        TextView headerTitle = new TextView(ctx);
        headerTitle.setText(config.cardNames[GameEngine.isJapanese?0:1][cardIdx]);
        headerTitle.setTextColor(Color.rgb(255, 255, 0));
        headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (22.0f * this.canvas.scale));
        headerTitle.setTypeface(this.canvas.getTypeface((String)null));
        headerTitle.setPadding(0, (int)((float)(20 + (this.game.isPortrait ? 5 : 0)) * this.canvas.scale), 0, 0);
        RelativeLayout.LayoutParams headerLayout = new RelativeLayout.LayoutParams((int)(GameEngine.screenHeight * this.canvas.scale), ViewGroup.LayoutParams.WRAP_CONTENT);
        headerTitle.setGravity(Gravity.CENTER);
        headerTree.addView(headerTitle, headerLayout);
        RelativeLayout.LayoutParams headerSpec = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(50.0f * this.canvas.scale));
        headerView.addView(headerTree, headerSpec);
        // text sizes of the row fields (ids 2 to 5); only the middle set is used
        final int[][] marginValues = { {18, 22, 13, 25}, { 15, 20, 13, 22}, { 12, 16, 10, 18} };
        listView.setDividerHeight(0);
        listView.setVerticalScrollBarEnabled(false);
        listView.setScrollingCacheEnabled(false);
        listView.setCacheColorHint(0);
        // Adapter over listRows: header, ad rows and entry rows, built in code with child ids 1 to
        // 8 for lookup.
        adapter = new BaseAdapter() {
            @Override
            @SuppressLint("ResourceType")
            public View getView(int position, View convertView, ViewGroup parent) {
                // rowId 0 is the header, above 0 an ad row, and -1 an entry row.
                int rowId = listRows[cardIdx][position].rowId;
                // Header height 50 starts the offsetY chain.
                if(rowId == 0) {
                    listRows[cardIdx][position].height = 50;
                    return headerView;
                }
                // An ad row's offsetY is the previous row's offset plus its height, so rows must
                // be laid out from the top down.
                if(rowId > 0) {
                    listRows[cardIdx][position].offsetY = listRows[cardIdx][position - 1].offsetY + listRows[cardIdx][position - 1].height;
                    listRows[cardIdx][position].height = 52;
                    // adImage2 can have only one parent, so it is detached from the last row
                    // before reuse.
                    FrameLayout frameLayout = (FrameLayout)adImage2.getParent();
                    if(frameLayout != null) {
                        frameLayout.removeView(adImage2);
                    }
                    // With ads off, the fallback image is wrapped in a frame with id 99999, which
                    // entry rows later refuse to reuse.
                    if(config.adsDisabled || config.adsHidden) {
                        frameLayout = new FrameLayout(ctx);
                        frameLayout.addView(adImage2);
                        frameLayout.setId(99999);
                        return frameLayout;
                    }
                    // With ads on, the ad manager supplies the view for this row id.
                    return game.adManager.createView(rowId);
                }
                // Only entry frames hold the id 1 to 8 children, so recycled header, ad or
                // fallback views are discarded.
                View recycled = convertView;
                if(config.adsDisabled || config.adsHidden){
                    if(recycled != null && recycled.getId() == 99999) {
                        recycled = null;
                    }
                }
                for(int n = 0; n < extraRowCount; n++) {
                    if(!config.adsDisabled && !config.adsHidden && recycled == game.adManager.createView(adRowIds[n])) {
                        recycled = null;
                    }
                }
                FrameLayout item = new FrameLayout(ctx);
                // The header is never reused as an entry row.
                if(recycled == headerView) {
                    recycled = null;
                }
                // A new entry row: a dark shadow layer, then the root (id 8) with the rank box (id
                // 1, text id 5), name (2), score (3) and unit label (4).
                if(recycled == null) {
                    FrameLayout shadowLayer = new FrameLayout(ctx);
                    shadowLayer.setBackgroundColor(Color.argb(150, 0, 0, 0));
                    shadowLayer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(( game.isLandscape?24:42) * canvas.scale)));
                    item.addView(shadowLayer);
                    RelativeLayout rootLayer = new RelativeLayout(ctx);
                    if(game.isLandscape) {
                        rootLayer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)((game.isLandscape?24:42) * canvas.scale)));
                    }
                    ShapeDrawable containerShape = new ShapeDrawable(new RoundRectShape(new float[] { 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F }, new RectF(canvas.scale * 1.0F, canvas.scale * 0.5F, canvas.scale * 1.0F, canvas.scale * 0.5F), null));
                    containerShape.getPaint().setColor(Color.rgb(255, 255, 0));
                    GameEngine.setBackground(rootLayer, containerShape);
                    RelativeLayout labelContainer = new RelativeLayout(ctx);
                    // Ids 1 to 8 let the rest of getView find these views in both new and recycled
                    // rows.
                    labelContainer.setId(1);
                    TextView labelText = new TextView(ctx);
                    labelText.setId(5);
                    labelText.setTypeface(canvas.getTypeface((String)null));
                    labelText.setPadding(0, (int)(-3.0F * canvas.scale), 0, 0);
                    RelativeLayout.LayoutParams labelTextLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    labelTextLayout.addRule(13);
                    labelContainer.addView(labelText, labelTextLayout);
                    RelativeLayout.LayoutParams labelContainerLayout;
                    if(game.isLandscape) {
                        labelContainerLayout = new RelativeLayout.LayoutParams((int)(45.0F * canvas.scale), (int)(24.0F * canvas.scale));
                    } else {
                        labelContainerLayout = new RelativeLayout.LayoutParams((int)(40.0F * canvas.scale), (int)(42.0F * canvas.scale));
                    }
                    labelContainerLayout.addRule(9);
                    labelContainerLayout.addRule(15);
                    ShapeDrawable labelShape = new ShapeDrawable(new RoundRectShape(new float[] { 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F }, new RectF(0.01F, 0.01F, canvas.scale * 1.0F, 0.01F), null));
                    labelShape.getPaint().setColor(Color.rgb(255, 255, 0));
                    labelShape.setPadding(0, 0, 0, 0);
                    GameEngine.setBackground(labelContainer, labelShape);
                    rootLayer.addView(labelContainer, labelContainerLayout);
                    TextView scoreText = new TextView(ctx);
                    scoreText.setId(2);
                    scoreText.setTypeface(canvas.getTypeface((String)null));
                    if(game.isLandscape) {
                        scoreText.setPadding(0, 0, 0, 0);
                    } else {
                        scoreText.setPadding((int)(0.0F * canvas.scale), (int)(0.0F * canvas.scale), 0, 0);
                    }
                    RelativeLayout.LayoutParams scoreTextLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if(game.isLandscape) {
                        scoreTextLayout.addRule(15);
                        scoreTextLayout.addRule(1, 1);
                    } else {
                        scoreTextLayout.addRule(1, 1);
                    }
                    rootLayer.addView(scoreText, scoreTextLayout);
                    TextView scoreValue = new TextView(ctx);
                    scoreValue.setId(3);
                    scoreValue.setTypeface(canvas.getTypeface((String)null));
                    scoreValue.setTextColor(Color.rgb(255, 255, 0));
                    if(game.isLandscape) {
                        scoreValue.setPadding((int)(12.0F * canvas.scale), (int)(-2.0F * canvas.scale), 0, 0);
                    } else {
                        scoreValue.setPadding(0, (int)(15.0F * canvas.scale), 0, 0);
                    }
                    RelativeLayout.LayoutParams scoreValueLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if(game.isLandscape) {
                        scoreValueLayout.addRule(15);
                        scoreValueLayout.addRule(0, 4);
                    } else {
                        scoreValueLayout.addRule(0, 4);
                    }
                    rootLayer.addView(scoreValue, scoreValueLayout);
                    TextView unitText = new TextView(ctx);
                    unitText.setId(4);
                    unitText.setTypeface(canvas.getTypeface((String)null));
                    unitText.setText((GameEngine.isJapanese?config.rankLabelJp:config.rankLabelEn) + "  ");
                    unitText.setTextColor(Color.rgb(255, 255, 0));
                    RelativeLayout.LayoutParams unitTextLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    unitTextLayout.addRule(11);
                    unitTextLayout.addRule(4, 3);
                    rootLayer.addView(unitText, unitTextLayout);
                    rootLayer.setId(8);
                    item.addView(rootLayer);
                    if(game.isLandscape) {
                        item.setPadding((int)(40.0F * canvas.scale), 0, (int)(40.0F * canvas.scale), 0);
                    } else {
                        item.setPadding((int)(28.0F * canvas.scale), 0, (int)(28.0F * canvas.scale), 0);
                    }
                } else {
                    item = (FrameLayout)recycled;
                }
                item.setBackgroundColor(0);
                // rank -1 marks a separator row instead of a player.
                int rowNum = listRows[cardIdx][position].entry.rank;
                ((TextView)item.findViewById(5)).setText("" + rowNum);
                ((TextView)item.findViewById(3)).setText("" + listRows[cardIdx][position].entry.score);
                // The sizes are in pixels, so they are scaled by canvas.scale here.
                for(int n = 2; n <= 5; n++) {
                    ((TextView)item.findViewById(n)).setTextSize(TypedValue.COMPLEX_UNIT_PX, marginValues[1][n - 2] * canvas.scale);
                }
                // Ranks above 100 shrink until they fit the rank box, minus 5 units.
                if(rowNum > 100) {
                    // shrink the rank text until it fits its box
                    TextView labelText2 = (TextView)item.findViewById(5);
                    // Before layout the box width is 0, so maxWidth is negative and the loop exits
                    // at once, keeping the size.
                    int maxWidth = (int)(((RelativeLayout)item.findViewById(1)).getWidth() - 5.0F * canvas.scale);
                    float value = labelText2.getTextSize() + 1.0F;
                    Paint paint = new Paint();
                    paint.setTypeface(canvas.getTypeface((String)null));
                    float value2;
                    // Each pass tries one pixel smaller. It stops when the text fits or the next
                    // size would fall below 5 pixels.
                    do {
                        value2 = value - 1.0F;
                        paint.setTextSize(value);
                        DebugLog.logWithTag("measureText",maxWidth, paint.measureText(labelText2.getText().toString()), value2, 22.0F * canvas.scale);
                        // The stop checks run before the size is lowered, so the final size is
                        // never below 5 pixels.
                        if(maxWidth < 0 || value2 < 5.0F) {
                            break;
                        }
                        value = value2;
                    } while(maxWidth < paint.measureText(labelText2.getText().toString()));
                    labelText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, value2);
                }
                // The player's own row is lit and shows the local name with a "you" suffix instead
                // of the server name.
                if(myRanks[cardIdx] == rowNum) {
                    item.getChildAt(0).setBackgroundColor(Color.argb(30, 255, 255, 0));
                    ((TextView)item.findViewById(5)).setTextColor(Color.rgb(255, 255, 255));
                    ((TextView)item.findViewById(2)).setTextColor(Color.rgb(255, 255, 255));
                    ((TextView)item.findViewById(2)).setText("  " + game.userName + (GameEngine.isJapanese ? "(\u3042\u306a\u305f)" : "(you)"));
                } else {
                    item.getChildAt(0).setBackgroundColor(Color.argb(150, 0, 0, 0));
                    ((TextView)item.findViewById(5)).setTextColor(Color.rgb(255, 255, 0));
                    ((TextView)item.findViewById(2)).setTextColor(Color.rgb(255, 255, 255));
                    ((TextView)item.findViewById(2)).setText("  " + listRows[cardIdx][position].entry.name);
                }
                // A separator row shows two dot images and blanks its texts.
                if(rowNum == -1) {
                    for(int n = 0; n < 2; n++) {
                        ImageView pointImage = new ImageView(game.activity);
                        pointImage.setId(6 + n);
                        pointImage.setImageResource(ctx.getResources().getIdentifier("ad_point", "drawable", ctx.getPackageName()));
                        pointImage.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ((RelativeLayout)item.findViewById(1)).getHeight()));
                        pointImage.setScaleType(ImageView.ScaleType.MATRIX);
                        Matrix adMatrix = new Matrix();
                        adMatrix.preScale(game.viewTransform.scale * 0.5f / game.density, game.viewTransform.scale * 0.5f / game.density);
                        pointImage.setImageMatrix(adMatrix);
                        if(n == 0) {
                            pointImage.setPadding((int)(((RelativeLayout)item.findViewById(1)).getWidth() / 2 - 1.5f * canvas.scale), (int)(((RelativeLayout)item.findViewById(1)).getHeight() / 2 - 7.0f * canvas.scale), 0, 0);
                        } else {
                            pointImage.setPadding(((RelativeLayout)item.findViewById(8)).getWidth() - ((RelativeLayout)item.findViewById(1)).getWidth(), (int)(((RelativeLayout)item.findViewById(1)).getHeight() / 2 - 7.0f * canvas.scale), 0, 0);
                        }
                        item.addView(pointImage);
                    }
                    ((TextView)item.findViewById(2)).setText("");
                    ((TextView)item.findViewById(3)).setText("");
                    ((TextView)item.findViewById(4)).setTextColor(Color.argb(0, 255, 255, 0));
                    ((TextView)item.findViewById(5)).setText("");
                } else {
                    ((TextView)item.findViewById(4)).setTextColor(Color.argb(255, 255, 255, 0));
                    // A reused row may still carry separator dots (ids 6 and 7), which are removed
                    // here.
                    ImageView pointImage2 = (ImageView)item.findViewById(6);
                    if(pointImage2 != null) {
                        item.removeView(pointImage2);
                        item.removeView(item.findViewById(7));
                    }
                }
                // Row heights are in game units: 24 in landscape and 42 in portrait, whatever the
                // rank.
                listRows[cardIdx][position].offsetY = listRows[cardIdx][position - 1].offsetY + listRows[cardIdx][position - 1].height;
                if(game.isLandscape) {
                    if(rowNum > 10) {
                        listRows[cardIdx][position].height = 24;
                    } else {
                        listRows[cardIdx][position].height = 24;
                    }
                } else if(rowNum > 5) {
                    listRows[cardIdx][position].height = 42;
                } else {
                    listRows[cardIdx][position].height = 42;
                }
                return item;
            }

            @Override
            public int getCount() {
                return listRows[cardIdx].length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0L;
            }

            @Override
            public boolean isEnabled(int position) {
                // Rows are not clickable.
                return false;
            }
        };
        listView.setAdapter(adapter);
        listHolders[cardIdx].addView(listView);
    }

    /**
     * Draws the ranking screen each frame on the game thread. It also applies navigation steps,
     * handles the exit request, and schedules list rebuilds through loadState.
     */
    public void drawRanking() {
        // On the first frame, unlockedLevels rises to one above the highest level with a score.
        // Example: scores on levels 0 and 2 give 3.
        if(introFrames == 0) {
            for(int i = 0; i < config.cardCount; ++i) {
                if(i < AdServerRequest.lengthOf(config.cardLevels) && scores[i] > 0L && unlockedLevels < config.cardLevels[i] + 1) {
                    unlockedLevels = config.cardLevels[i] + 1;
                }
            }
        }
        // The back button's request is handled here, so teardown starts on the game thread.
        if(helper.exitRequested) {
            helper.exitRequested = false;
            finishRound();
            return;
        }
        canvas.setBlendMode(0);
        canvas.setColor(0.0f, 0.0f, 0.0f, 255.0f);
        // Clears the whole screen to black, beyond the game area.
        canvas.drawFan(-100.0f - GameEngine.offsetX, -100.0f - GameEngine.offsetY, GameEngine.screenHeight + 200.0f, GameEngine.scaleY + 200.0f);
        // Nothing more is drawn for a locked board.
        if(currentMode >= 0 && config.cardLevels[currentMode] < unlockedLevels) {
            // Frames 1 to 3 stay black while the views are built.
            if(++introFrames < 4) {
                if(introFrames == 1) {
                    // The pending load state is taken and cleared, so the loadState block below
                    // cannot schedule a second rebuild.
                    final int pendingLoad = this.loadState;
                    this.loadState = 0;
                    game.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buildAdViews();
                            ads.onPause2();
                            if(pendingLoad == 1) {
                                refreshLayout();
                            }
                        }
                    });
                }
                canvas.setColor(0.0f, 0.0f, 0.0f, 255.0f);
                canvas.drawFan(0.0f, 0.0f, GameEngine.minScale, GameEngine.maxScale);
                return;
            }
            // Applies an arrow step: switch the board, then fetch it or, when cached, rebuild its
            // list.
            if(navBusy == 1) {
                if(config.cardLevels[currentMode] + navOffset >= 0 && config.cardLevels[currentMode] + navOffset < config.cardLevels.length) {
                    currentMode = config.cardLevels[config.cardLevels[currentMode] + navOffset];
                }
                // A board already loaded rebuilds from memory through loadState 1.
                if(currentMode >= 0 && config.cardLevels[currentMode] < unlockedLevels) {
                    if(!dataLoaded[currentMode]) {
                        showRanking(currentMode, wasOpened, true);
                    } else {
                        this.loadState = 1;
                    }
                }
                navBusy = 0;
            }
            // Rebuild on the UI thread; state 2 keeps the screen black until it finishes.
            if(this.loadState == 1) {
                this.loadState = 2;
                game.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout();
                        loadState = 0;
                    }
                });
            }
            // While 2, the half-built list is hidden.
            if(this.loadState == 2) {
                canvas.setColor(0.0f, 0.0f, 0.0f, 255.0f);
                canvas.drawFan(0.0f, 0.0f, GameEngine.minScale, GameEngine.maxScale);
                return;
            }
            // Offset by offsetY for the scrolling background.
            canvas.setOffset(0.0f, -GameEngine.offsetY);
            canvas.setColor(255.0f, 255.0f, 255.0f, 255.0f);
            int topY = game.isLandscape ? 112 : 150;
            float baseY = topY;
            // Background rows start at the list top plus the scroll offset and step every 29 units
            // (half of 58).
            float rowY = scrollOffset + baseY;
            int rowSprite = 1;
            // background rows behind the list, switching sprite after each ad row
            for(; rowY < GameEngine.scaleY; rowY += (float)(spriteRects[0][1][3] / 2)) {
                // Rows more than 60 units above the list top are skipped.
                if(topY - 60 < rowY) {
                    // Stretch fits two mirrored half-width sprites across minScale: minScale /
                    // 252, so 320 gives about 1.27.
                    float stretch = GameEngine.minScale / 2.0f * 1.0f / (spriteRects[0][1][2] / 2);
                    canvas.setFlip(2);
                    drawSpriteRow(0, rowSprite, spriteRects[0][1][2] / 2 * stretch, rowY, spriteRects[0][1][2] / 2 * stretch);
                    canvas.setFlip(0);
                    drawSpriteRow(0, rowSprite, 0.0f, rowY, spriteRects[0][1][2] / 2 * stretch);
                }
                // Once ad row n's top is above the next row, later rows use sprite 2 + n.
                if(listRows[currentMode] != null) {
                    for(int n = 0; n < extraRowCount; ++n) {
                        if(listRows[currentMode][rowSlots[n]] != null && listRows[currentMode][rowSlots[n]].height != 0
                                && scrollOffset + baseY + listRows[currentMode][rowSlots[n]].offsetY < spriteRects[0][1][3] / 2 + rowY) {
                            rowSprite = 2 + n;
                        }
                    }
                }
            }
            // Bands above and below each ad row that has been laid out and has not scrolled more
            // than 20 units off the top.
            for(int n = 0; n < extraRowCount; ++n) {
                if(listRows[currentMode] != null && listRows[currentMode][rowSlots[n]] != null && listRows[currentMode][rowSlots[n]].height != 0 && !(scrollOffset + listRows[currentMode][rowSlots[n]].offsetY < -20.0f)) {
                    float stretch = GameEngine.minScale / 2.0f * 1.0f / (spriteRects[0][1][2] / 2);
                    if(game.isLandscape) {
                        canvas.setFlip(1);
                        drawSprite(0, 5, GameEngine.minScale / 2.0f - spriteRects[0][6][2] / 2, scrollOffset + baseY + listRows[currentMode][rowSlots[n]].offsetY - 24.0f - 20.0f,
                                spriteRects[0][1][2] / 2 * stretch * 2.0f, spriteRects[0][1][3] / 2 * stretch + 10.0f);
                        canvas.setFlip(0);
                        drawSprite(0, 5, GameEngine.minScale / 2.0f - spriteRects[0][6][2] / 2, scrollOffset + baseY + listRows[currentMode][rowSlots[n]].offsetY + 50.0f - 10.0f - 20.0f,
                                spriteRects[0][1][2] / 2 * stretch * 2.0f, spriteRects[0][1][3] / 2 * stretch + 10.0f);
                    } else {
                        canvas.setFlip(1);
                        drawSprite(0, 5, 0.0f, scrollOffset + baseY + listRows[currentMode][rowSlots[n]].offsetY - 24.0f - 25.0f, spriteRects[0][1][2] / 2 * stretch * 2.0f,
                                spriteRects[0][1][3] / 2 * stretch + 50.0f);
                        canvas.setFlip(0);
                        drawSprite(0, 5, 0.0f, scrollOffset + baseY + listRows[currentMode][rowSlots[n]].offsetY + 50.0f - 25.0f, spriteRects[0][1][2] / 2 * stretch * 2.0f,
                                spriteRects[0][1][3] / 2 * stretch + 50.0f);
                    }
                }
            }
            canvas.setColor(255.0f, 255.0f, 255.0f, 255.0f);
            // Header tiles: four rows in landscape or five in portrait, each two mirrored tiles
            // wide.
            for(int tile = 0; tile < (game.isLandscape ? 4 : 5) * 2; ++tile) {
                float stretch = GameEngine.minScale / 2.0f * 1.0f / (spriteRects[0][1][2] / 2);
                int col = tile % 2;
                if(col == 1) {
                    canvas.setFlip(2);
                } else {
                    canvas.setFlip(0);
                }
                drawSpriteRow(0, 0, col * spriteRects[0][0][2] / 2 * stretch, tile / 2 * spriteRects[0][0][3] / 2, spriteRects[0][1][2] / 2 * stretch);
            }
            canvas.setFlip(0);
            // Translucent band at the top of the screen.
            canvas.setColor(255.0f, 255.0f, 255.0f, 150.0f);
            drawSpriteRow(0, 5, 0.0f, 0.0f, GameEngine.minScale);
            canvas.setColor(255.0f, 255.0f, 255.0f, 255.0f);
            // Flipped band at the bottom edge.
            canvas.setTransform(0.0f, GameEngine.scaleY - GameEngine.offsetY, 100.0f, 200.0f);
            canvas.setFlip(1);
            drawSpriteRow(0, 5, 0.0f, 5.0f + (GameEngine.scaleY - spriteRects[0][5][3] / 2), GameEngine.minScale);
            canvas.setFlip(0);
            canvas.setTransform(0.0f, 0.0f, 100.0f, 100.0f);
            // Info box shifted down 2 units in landscape or 4 in portrait.
            canvas.setOffset(0.0f, -GameEngine.offsetY + (!game.isLandscape ? 4 : 2));
            int boxW = game.isLandscape ? 400 : 270;
            canvas.setColor(0.0f, 0.0f, 0.0f, 105.0f);
            float halfBox = boxW / 2;
            float boxWidth = boxW;
            // Dark box 400 units wide in landscape or 270 in portrait, with yellow lines splitting
            // it at y 29.
            canvas.drawFan(GameEngine.minScale / 2.0f - halfBox, 0.0f, boxWidth, game.isLandscape ? 54 : 75);
            canvas.setColor(255.0f, 255.0f, 0.0f, 255.0f);
            canvas.drawFan(GameEngine.minScale / 2.0f - halfBox, 0.0f, boxWidth, 1.0f);
            canvas.drawFan(GameEngine.minScale / 2.0f - halfBox, 0.0f, 1.0f, 30.0f);
            canvas.drawFan(GameEngine.minScale / 2.0f - halfBox, 29.0f, boxWidth, 1.0f);
            canvas.drawFan(GameEngine.minScale / 2.0f - halfBox + boxWidth - 1.0f, 0.0f, 1.0f, 30.0f);
            canvas.drawFan(GameEngine.minScale / 2.0f - halfBox, 29.0f, boxWidth, 1.0f);
            canvas.drawFan(GameEngine.minScale / 2.0f - halfBox, 29.0f, 1.0f, ((game.isLandscape ? 54 : 75) - 30) + 1.0f);
            canvas.drawFan(GameEngine.minScale / 2.0f - halfBox, (game.isLandscape ? 54 : 75) - 1.0f, boxWidth, 1.0f);
            canvas.drawFan(GameEngine.minScale / 2.0f - halfBox + boxWidth - 1.0f, 29.0f, 1.0f, ((game.isLandscape ? 54 : 75) - 30) + 1.0f);
            // Rank, total, score and name are drawn only once the server gave a rank.
            if(myRanks[currentMode] >= 0) {
                canvas.fontSize = 20;
                canvas.setColor(255.0f, 255.0f, 0.0f, 255.0f);
                // Each draw call returns the x where its text ended, and the next text starts
                // there: "rank/total RANK".
                float rankEnd = canvas.drawString("" + myRanks[currentMode], (game.isLandscape ? 40 : 25) + 5, 5.0f);
                canvas.fontSize = 15;
                canvas.setColor(255.0f, 255.0f, 0.0f, 155.0f);
                float totalEnd = canvas.drawString("/" + totalPlayers[currentMode], rankEnd, 10.0f);
                canvas.drawString(GameEngine.isJapanese ? " \u30e9\u30f3\u30af" : " RANK", totalEnd, 10.0f);
                canvas.setColor(255.0f, 255.0f, 0.0f, 255.0f);
                // Measures the score and unit off-screen at y -200, so the score can be
                // right-aligned. The result is the combined width.
                float unitWidth = canvas.drawString(GameEngine.isJapanese ? config.rankLabelJp : config.rankLabelEn, canvas.drawNumber(scores[currentMode], 0.0f, -200.0f), -200.0f);
                // Score ends 6 units plus the unit width left of x 440 in landscape or 295 in
                // portrait.
                float scoreEnd = canvas.drawNumber(scores[currentMode], (game.isLandscape ? 440 : 295) - unitWidth - 6.0f, !game.isLandscape ? 51 : 5);
                canvas.drawString(GameEngine.isJapanese ? config.rankLabelJp : config.rankLabelEn, scoreEnd, game.isLandscape ? 10 : 54);
                // Name field 40 units narrower than the box, centred.
                int nameW = (game.isLandscape ? 400 : 270) - 40;
                canvas.setColor(255.0f, 255.0f, 255.0f, 155.0f);
                float halfName = nameW / 2;
                float nameWidth = nameW;
                canvas.drawFan(GameEngine.minScale / 2.0f - halfName, 31.0f, nameWidth, 22.0f);
                canvas.setColor(0.0f, 0.0f, 0.0f, 255.0f);
                canvas.drawRectOutline(GameEngine.minScale / 2.0f - halfName, 31.0f, nameWidth, 22.0f);
                canvas.setColor(0.0f, 0.0f, 0.0f, 255.0f);
                // Without a name, a localized hint is drawn centred and faint.
                if(game.userName.length() != 0) {
                    canvas.drawString(game.userName, GameEngine.minScale / 2.0f - halfName + 10.0f, 35.0f);
                } else {
                    canvas.setColor(0.0f, 0.0f, 0.0f, 120.0f);
                    canvas.drawString(GameEngine.isJapanese ? "\u3053\u3053\u306b\u540d\u524d\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044"
                            : GameEngine.isKorean ? "\ud130\uce58\ud574\uc11c \uc790\uae30 \uc774\ub984\uc744 \uc785\ub825"
                            : "touch here and imput your name", GameEngine.minScale / 2.0f, 35.0f, 1);
                }
            }
            canvas.setOffset(0.0f, -GameEngine.offsetY);
            // A failed fetch with no retry in progress draws the error panel and ends the frame.
            if(fetchFailed[currentMode] && !fetching[currentMode]) {
                canvas.setColor(0.0f, 0.0f, 0.0f, 200.0f);
                canvas.drawFan(0.0f, 160.0f, GameEngine.minScale, 50.0f);
                canvas.setColor(255.0f, 255.0f, 255.0f, 255.0f);
                if(game.isLandscape) {
                    if(GameEngine.isJapanese) {
                        canvas.drawString("\u30c7\u30fc\u30bf\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f", GameEngine.minScale / 2.0f, 170.0f, 1);
                    } else if(GameEngine.isKorean) {
                        canvas.drawString("\ub370\uc774\ud130 \ucde8\ub4dd\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4", GameEngine.minScale / 2.0f, 170.0f, 1);
                    } else {
                        canvas.drawString("cannot conect network", GameEngine.minScale / 2.0f, 170.0f, 1);
                    }
                    canvas.setColor(0.0f, 0.0f, 0.0f, 155.0f);
                    if(GameEngine.isJapanese) {
                        canvas.drawString("\u7533\u3057\u8a33\u3054\u3056\u3044\u307e\u305b\u3093", GameEngine.minScale / 2.0f, 220.0f, 1);
                        canvas.drawString("\u3057\u3070\u3089\u304f\u6642\u9593\u3092\u3042\u3051\u3066\u304a\u8a66\u3057\u304f\u3060\u3055\u3044", GameEngine.minScale / 2.0f, 240.0f, 1);
                    }
                } else {
                    if(GameEngine.isJapanese) {
                        canvas.drawString("\u30c7\u30fc\u30bf\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f", GameEngine.minScale / 2.0f, 170.0f, 1);
                    } else if(GameEngine.isKorean) {
                        canvas.drawString("\ub370\uc774\ud130 \ucde8\ub4dd\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4", GameEngine.minScale / 2.0f, 170.0f, 1);
                    } else {
                        canvas.drawString("cannot conect network", GameEngine.minScale / 2.0f, 170.0f, 1);
                    }
                    canvas.setColor(0.0f, 0.0f, 0.0f, 155.0f);
                    if(GameEngine.isJapanese) {
                        canvas.drawString("\u7533\u3057\u8a33\u3054\u3056\u3044\u307e\u305b\u3093", GameEngine.minScale / 2.0f, 220.0f, 1);
                        canvas.drawString("\u3057\u3070\u3089\u304f\u6642\u9593\u3092\u3042\u3051\u3066", GameEngine.minScale / 2.0f, 240.0f, 1);
                        canvas.drawString("\u304a\u8a66\u3057\u304f\u3060\u3055\u3044", GameEngine.minScale / 2.0f, 270.0f, 1);
                    }
                }
                canvas.setOffset(0.0f, 0.0f);
                return;
            }
            canvas.setOffset(0.0f, 0.0f);
        }
    }

    /**
     * Opens the name dialog on the UI thread, at most once every 30 frames. lastName lets update
     * redraw the cards after the name changes.
     */
    public void showNameDialog() {
        // Stops repeated presses on the card from stacking dialogs.
        if(nameCooldown < 30) {
            return;
        }
        nameCooldown = 0;
        lastName = game.userName;
        // The dialog must be built on the UI thread; this method is called from update on the game
        // thread.
        game.activity.runOnUiThread(new Runnable() {
            public EditText input;

            @Override
            public void run() {
                input = new EditText(game.activity);
                if(game.userName != null) {
                    input.setText(game.userName);
                }
                new AlertDialog.Builder(game.activity).setTitle(GameEngine.isJapanese ? "\u3042\u306a\u305f\u306e\u540d\u524d" : "your name")
                        .setView(input).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // An empty entry clears the name to "" without saving.
                        game.userName = input.getText().toString();
                        // Control characters below a space are replaced before the name is stored.
                        if(game.userName != null && !game.userName.equals("") && game.userName.length() != 0) {
                            // control characters become spaces
                            char[] cs = game.userName.toCharArray();
                            for(int i = 0; i < cs.length; i++) {
                                if(cs[i] < ' ') {
                                    cs[i] = ' ';
                                }
                            }
                            game.userName = String.valueOf(cs);
                            // Saved under userName and the three per-language keys, so every
                            // language sends the same name.
                            prefs.saveString("userName", game.userName);
                            prefs.saveStrings("userNameJP", game.userName, "userNameKR", game.userName, "userNameEN", game.userName);
                        } else {
                            game.userName = "";
                        }
                        // Redraws the list, so the player's row shows the new name.
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {}
                }).show();
            }
        });
    }

    /**
     * Draws sprite idx of sheet at the given size; it draws nothing until the helper has loaded
     * the texture.
     */
    private void drawSprite(int sheet, int idx, float x, float y, float w, float h) {
        if(rankSprites[sheet] != null) {
            canvas.drawTextureQuad(rankSprites[sheet], x, y, w, h, spriteRects[sheet][idx][0], spriteRects[sheet][idx][1], spriteRects[sheet][idx][2], spriteRects[sheet][idx][3]);
        }
    }

    /**
     * Like drawSprite, but the height is half the source height, since sheet pixels are twice game
     * units.
     */
    private void drawSpriteRow(int sheet, int idx, float x, float y, float w) {
        if(rankSprites[sheet] != null) {
            canvas.drawTextureQuad(rankSprites[sheet], x, y, w, spriteRects[sheet][idx][3] / 2, spriteRects[sheet][idx][0], spriteRects[sheet][idx][1], spriteRects[sheet][idx][2], spriteRects[sheet][idx][3]);
        }
    }

    /**
     * Opens or switches the ranking for board mode. Fresh opens (reload false) do the one-time
     * setup. A fetch runs unless cached data is fresh; the reply fills rankEntries and sets
     * loadState 1 for drawRanking.
     */
    public void showRanking(final int mode, boolean opened, boolean reload) {
        modeTimer = -20;
        // Hides the hud layer while the ranking is up; pendingSave brings it back.
        if(game.hudLayer.isShowing() || game.hudLayer.isPending()) {
            pendingSave = true;
            prefs.hideNewView();
        }
        ads.onResume2();
        game.adManager.setVisible(true);
        currentMode = mode;
        boolean needFetch;
        // cached data is reused for ten minutes unless the score changed
        if(!DebugFlags.enabled && System.currentTimeMillis() - lastFetchTime < 600000L && dataLoaded[mode]) {
            needFetch = false;
        } else {
            needFetch = true;
        }
        // A changed score always refetches, so the player's new rank shows.
        if(prevScores[mode] != scores[mode]) {
            needFetch = true;
        }
        // The attempt time is recorded even when the cache is used.
        lastFetchTime = System.currentTimeMillis();
        int loadingId;
        // The loading indicator shows only for a real network fetch; -1 means none.
        if(!game.isOffline && needFetch) {
            loadingId = prefs.showLoading();
        } else {
            loadingId = -1;
        }
        // One-time setup for a fresh open: ads cleared, state reset, textures loaded, view counted
        // and tracked.
        if(!reload) {
            ads.removeAll();
            ads.setSpeed(0, 9999.0f);
            loadState = 0;
            introFrames = 0;
            helper.rankingOpen = true;
            helper.exitRequested = false;
            wasOpened = opened;
            // When fetching, every board's rank and loaded flag reset, so other boards refetch
            // when visited.
            for(int i = 0; needFetch && i < myRanks.length; ++i) {
                myRanks[i] = -1;
                dataLoaded[i] = false;
            }
            selectedMode = mode;
            canvas.clearCache();
            helper.loadTextures(rankSprites);
            prefs.setIntPref("game_count", "rankViewCount", ++viewCount);
            GameEngine.trackEvent(game.activity, game.debugFlags.trackingId, "system", "rankView", "mode" + mode, scores[mode]);
            GameEngine.sendEvent(game.activity, "UA-00000000-0", "ranking", "[a]" + config.titleJp, "mode" + mode);
        }
        // Cached data only needs the list built.
        if(!needFetch) {
            loadState = 1;
            return;
        }
        // A fetch already running for this board is not repeated.
        if(fetching[mode]) {
            return;
        }
        fetching[mode] = true;
        fetchFailed[mode] = false;
        // Entry storage (110 per board) is reallocated only on a fresh open; navigation keeps
        // other boards' entries.
        if(!reload) {
            rankEntries = new RankEntry[config.cardCount][110];
            for(int i = 0; i < rankEntries.length; ++i) {
                for(int n = 0; n < rankEntries[0].length; ++n) {
                    rankEntries[i][n] = null;
                }
            }
            entryCounts = new int[config.cardCount];
        }
        // Offline marks the board failed at once, so drawRanking shows the error message.
        if(game.isOffline) {
            prefs.hideLoading(loadingId);
            fetchFailed[mode] = true;
            fetching[mode] = false;
            dataLoaded[mode] = false;
            return;
        }
        final int loadingHandle = loadingId;
        // The fetch posts to ranking2.php with the score, score slot, name-language key, 100 rows
        // and the stat value.
        AdServerRequest.send(game, new AdServerRequest.Request("ranking2.php") {
            @Override
            public void onSuccess() {
                System.out.println("getRanking res=" + this.response.body);
                // A reply after the screen closed only hides its loading indicator.
                if(!helper.rankingOpen) {
                    prefs.hideLoading(loadingHandle);
                    fetching[mode] = false;
                    return;
                }
                // Failure is assumed until parsing completes, so every early return below shows
                // the error message.
                fetchFailed[mode] = true;
                // response fields are separated by "~": own score, player count, own rank, then score/name/rank per entry
                String myScore = this.response.getToken("~", 0);
                DebugLog.logWithTag("myHiScore", myScore);
                // Reply tokens split on "~": 0 own score, 1 player count, 2 own rank, then score,
                // name and rank per entry.
                if(myScore != null && myScore.length() != 0) {
                    scores[mode] = Long.parseLong(myScore);
                    prevScores[mode] = scores[mode];
                    String playerCount = this.response.getToken("~", 1);
                    DebugLog.logWithTag("allUserNum", playerCount);
                    if(playerCount != null && playerCount.length() != 0) {
                        totalPlayers[mode] = Integer.parseInt(playerCount);
                        String myRank = this.response.getToken("~", 2);
                        DebugLog.logWithTag("myRanking", myRank);
                        if(myRank != null && myRank.length() != 0) {
                            myRanks[mode] = Integer.parseInt(myRank);
                            // A rank above the total, or a total of 0, leaves the board failed.
                            if(myRanks[mode] > totalPlayers[mode]) {
                                prefs.hideLoading(loadingHandle);
                                fetching[mode] = false;
                                return;
                            }
                            if(totalPlayers[mode] == 0) {
                                prefs.hideLoading(loadingHandle);
                                fetching[mode] = false;
                                return;
                            }
                            for(int n = 0; n < rankEntries.length; n++) {
                                rankEntries[mode][n] = null;
                            }
                            entryCounts[mode] = 0;
                            listSizes[mode] = 100;
                            // Reads at most 110 entries, and no more than the player count.
                            for(int n = 0; n < rankEntries[mode].length && totalPlayers[mode] > n; n++) {
                                // Entry n uses tokens 3n+3 to 3n+5: entry 2 reads 9, 10 and 11.
                                int base = n * 3;
                                String entryScore = this.response.getToken("~", base + 3);
                                if(entryScore == null) {
                                    break;
                                }
                                String entryName = this.response.getToken("~", base + 4);
                                int entryRank = this.response.getIntToken("~", base + 5);
                                DebugLog.logWithTag(n + " " + entryScore + "  " + entryName + " " + entryRank);
                                // Empty names get a fixed placeholder, and control characters
                                // become spaces.
                                if(entryName == null || entryName.length() == 0) {
                                    entryName = "\u306a\u306a\u3057\u3055\u3093";
                                }
                                char[] cs = entryName.toCharArray();
                                for(int i = 0; i < cs.length; i++) {
                                    if(cs[i] < ' ') {
                                        cs[i] = ' ';
                                    }
                                }
                                String cleanName = String.valueOf(cs);
                                rankEntries[mode][n] = new RankEntry(Long.parseLong(entryScore), cleanName, entryRank);
                                entryCounts[mode]++;
                            }
                            // More than 100 entries move the last ad slot past the real end.
                            if(entryCounts[mode] > 100) {
                                listSizes[mode] = entryCounts[mode];
                            }
                            // Success: the list rebuild is requested, and the board is marked
                            // loaded and not failed.
                            loadState = 1;
                            prefs.hideLoading(loadingHandle);
                            fetching[mode] = false;
                            fetchFailed[mode] = false;
                            dataLoaded[mode] = true;
                            return;
                        }
                        prefs.hideLoading(loadingHandle);
                        fetching[mode] = false;
                        return;
                    }
                    prefs.hideLoading(loadingHandle);
                    fetching[mode] = false;
                    return;
                }
                prefs.hideLoading(loadingHandle);
                fetching[mode] = false;
            }

            @Override
            public void onFailure() {
                // A failed request clears fetching and marks the board failed, so the error panel
                // shows.
                System.out.println("getRanking resMISS = " + this.response.body);
                fetching[mode] = false;
                fetchFailed[mode] = true;
                prefs.hideLoading(loadingHandle);
            }
        }).param("score", "" + scores[mode]).param("scoreNo", "score" + (mode + 1))
                .param("nameLanguage", GameEngine.isJapanese ? "userNameJP" : GameEngine.isKorean ? "userNameKR" : "userNameEN").param("rankingNum", "100")
                .param("stat", "" + (!useFriendStat ? (Object) Integer.valueOf(0) : (Object) game.friendStat)).execute();
    }

    /**
     * One leaderboard line as sent by the server: score, cleaned name and rank (-1 marks a
     * separator row).
     */
    private static class RankEntry {
        public long score;
        public String name;
        public int rank;

        RankEntry(long score, String name, int rank) {
            this.score = score;
            this.name = name;
            this.rank = rank;
        }
    }

    /**
     * Row of a board's list: the header (rowId 0), an ad row (rowId 100 and up), or an entry
     * (rowId -1 with entry set).
     */
    private class ListRow {
        /**
         * height and offsetY are in game units, set by getView. offsetY is the row's top relative
         * to the header, as scrollOffset and the ad-band drawing expect.
         */
        int height;
        int offsetY;
        int rowId = -1;
        RankEntry entry;

        ListRow(int rowId) {
            this.rowId = rowId;
        }

        ListRow(RankEntry entry) {
            this.entry = entry;
        }
    }

    /**
     * One rotating ray of the reveal: scale stretches its length, pulse its height, angle is in
     * degrees, and radius serves as its alpha.
     */
    static class Particle {
        float scale;
        float pulse;
        float angle;
        float radius;
        int counter = 0;
        int speed = 0;
        int direction = 0;
    }

    /**
     * One fading sparkle: screen position, size in percent, colour row, and life from 0 to 10, or
     * -1 when free.
     */
    static class Sparkle {
        float x;
        float y;
        float size;
        int colorIndex;
        int life = -1;
    }
}

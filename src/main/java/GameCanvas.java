/*
 * Runs a full-screen platform game on a 240x320 canvas as one state machine: run repaints in a
 * loop, paint latches key edges, calls renderFrame and pads the frame to 50 ms, and renderFrame
 * dispatches on the static byte state through logo, menus, story, staged level loading, play,
 * camera pans, message boxes, fades and pause. Nearly all data is static and shared: the hero is
 * kept in screen coordinates beside a world camera offset, and tile tests add the two before
 * reading the 8-pixel collision grid. loadLevel fills the grids and per-type entity arrays from a
 * binary resource.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
extends FullCanvas
implements Runnable {
    /**
     * prevKeys, keysPressed and keysHeld are bit masks built by keyMask. The key callbacks set and
     * clear bits in keysHeld, and updateKeyState derives keysPressed from it once per paint, so a
     * press shows in keysPressed for at most one frame while keysHeld stays set until release.
     */
    public static int prevKeys = 0;
    public static int keysPressed = 0;
    public static int keysHeld = 0;
    /**
     * Small monospace font used for every string and for text layout; state 0 derives lineHeight
     * from its height plus 3 pixels, so the font must stay the same between layoutText and
     * drawText.
     */
    private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Random random;
    public static DataInputStream dataStream = null;
    /**
     * Shared cursor reused by the main menu (0..5), level select (0..7), story page index (0..3),
     * continue prompt (0..1) and pause menu (0..3); each state wraps it to its own range and most
     * state entries reset it.
     */
    public static int selection = 0;
    /**
     * Zero-based page of the current text; drawText takes a one-based page, so every caller passes
     * scroll + 1. showTextPages and showTextBox reset it to 0.
     */
    public static int scroll = 0;
    /**
     * Per-state frame counter. Entry states clear it, and the running state counts it up to time
     * wipes, loading steps and animations.
     */
    public static int timer;
    public static int frameCount;
    public static int slideSpeed;
    /**
     * Tells drawWorld to re-render the tile background into the offscreen image; it is set on
     * camera moves, while falling, after loading and by dropToGround, and cleared after each
     * re-render.
     */
    public static boolean redraw = true;
    /**
     * When true, level loading pre-renders a horizontally mirrored copy of the backdrop into
     * bgBuffer, so mirrored tiles can be drawn with a plain drawImage instead of a DirectGraphics
     * flip each time.
     */
    public static boolean useBuffer = true;
    public static boolean exitRequested = false;
    public static boolean saveEnabled = false;
    /**
     * hurtLock and hurtTimer are set together by a flyer bite (8 frames); play counts hurtTimer
     * down and clears the lock at 0. While the lock is set, another bite is ignored and the death
     * check in play is postponed.
     */
    public static boolean hurtLock = false;
    /**
     * Each enemy sighting and strike test requires this to be false.
     */
    public static boolean blocked = false;
    public static int hurtTimer = 0;
    public static String resourceName;
    /**
     * Name of the record store holding the one-byte unlocked-level count read by loadSave and
     * written by saveProgress.
     */
    public static String storeName = "MED";
    /**
     * When true, play moves the camera 16 pixels per frame with the direction keys instead of
     * running the hero controls.
     */
    public static boolean flying = false;
    public static boolean scrolling = false;
    public static boolean hasKey = false;
    public static boolean keyShown = false;
    public static boolean crouching = false;
    public static boolean climbing = false;
    public static boolean jumping = false;
    public static boolean jumpBlocked = false;
    public static boolean falling = false;
    public static boolean outOfBounds = false;
    public static boolean levelDone = false;
    public static boolean inTree = false;
    public static boolean hanging = false;
    public static boolean onRope = false;
    public static boolean underwater = false;
    public static boolean exitOpen = false;
    public static boolean onPortal = false;
    public static boolean spotted = false;
    public static boolean followCamera = true;
    public static boolean hasWater = false;
    public static boolean powerOn = false;
    public static boolean powerFading = false;
    public static int powerTimer = 0;
    public static int fadeTimer = 0;
    public static boolean alerted = false;
    public static boolean screenAnim = false;
    public static boolean textDone = false;
    public static int animStart = 0;
    /**
     * Index into portalSprites of the platform the hero stands on, as returned by findPortalAt; -1
     * when none matched.
     */
    public static int portalIndex = -1;
    /**
     * Scratch tile code written by tileAt callers such as isFloorAt and isOpenAt; some callers
     * read it again right after the call, so a predicate's side effect on this field is part of
     * its contract.
     */
    public static int tileCode;
    /**
     * Code of the tile 48 pixels below the test point, used with tileCode to decide where a ladder
     * starts or ends.
     */
    public static int tileCodeBelow;
    public static int levelRule;
    /**
     * Text section shown by the message box in states 25 and 26; the section number indexes
     * textMarkers.
     */
    public static int messageSection;
    public static String shareLabel = "[hi666\u5206\u4eab]\u58f0\u97f3?";
    public static String yesLabel = "\u662f";
    public static String noLabel = "\u5426";
    public static String continueQuestion = "\u7ee7\u7eed\u6e38\u620f?";
    public static String onLabel = "\u5f00";
    public static String offLabel = "\u5173";
    public static String anyKeyLabel = "\u6309\u4efb\u610f\u952e\u8fd4\u56de";
    public static String levelLabel = "\u5173\u5361";
    /**
     * Index order must match the cases in state 6: 0 starts the story, 1 opens level select, 2
     * toggles sound and gets the on/off suffix when drawn, 3 and 4 show text sections 0 and 2, and
     * 5 exits.
     */
    public static String[] mainMenuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u58f0\u97f3", "\u5e2e\u52a9", "\u5236\u4f5c\u7ec4", "\u7ed3\u675f"};
    /**
     * Index order must match the cases in state 36: 0 resumes, 1 toggles sound and gets the on/off
     * suffix, 2 returns to the main menu, 3 exits.
     */
    public static String[] pauseMenuItems = new String[]{"\u7ee7\u7eed", "\u58f0\u97f3", "\u4e3b\u83dc\u5355", "\u7ed3\u675f"};
    public static String backLabel = "\u8fd4\u56de";
    public static String nextPageLabel = "\u4e0b\u9875";
    /**
     * waterTicks grows by one per drawn frame in drawWater and waterLevel is derived from it as
     * waterTicks / 5 pixels, capped at mapHeight; both are reset to 0 when a level finishes
     * loading.
     */
    public static int waterTicks;
    public static int waterLevel;
    /**
     * Index of the current level into levelFiles, levelBackdrops, levelRules and levelExits; the
     * level-end logic moves it from 0 up to 7.
     */
    public static int levelNo;
    /**
     * Highest level index the level select accepts; it is raised only when a level is finished and
     * is persisted by saveProgress.
     */
    public static int unlockedLevels = 0;
    public static final String[] levelFiles;
    public static final String[] levelBackdrops;
    public static final int[] levelRules;
    /**
     * Background tiles of 16x16 pixels indexed [column][row]. Each int holds a tile index into the
     * backdrop image with mirror flags in the high bits, and -1 means nothing is drawn.
     */
    private static int[][] tileMap;
    /**
     * Collision codes of 8x8-pixel cells indexed [column][row], read through tileAt; markSignTiles
     * and markPortalTiles rewrite cells while a level runs.
     */
    public static byte[][] tileGrid;
    /**
     * Map size in pixels as read from the level file; the camera stays within 0..mapWidth-240 and
     * 0..mapHeight-320.
     */
    public static int mapWidth;
    public static int mapHeight;
    private static int bgTileCount;
    /**
     * World pixel at the top-left of the screen. Adding it to heroX/heroY gives the hero's world
     * position.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Copied from the camera at the start of each renderFrame so drawWorld can tell whether the
     * camera moved during this frame.
     */
    public static int prevCameraX;
    public static int prevCameraY;
    /**
     * panFrom holds the camera when the exit reveal starts and panTo the exit's world position
     * from levelExits; states 19 to 22 pan between them and drawWorld uses panFrom to keep the
     * hero at its world place meanwhile.
     */
    public static int panFromX;
    public static int panFromY;
    public static int panToX;
    public static int panToY;
    /**
     * Two ints per level, x then y, read at levelNo * 2 and levelNo * 2 + 1 as the pan target of
     * the exit reveal.
     */
    public static int[] levelExits;
    public static int panStepX;
    public static int panStepY;
    /**
     * Hero position on screen. heroY is the foot line: tile tests at heroY - 48 probe head height
     * and touchesEntity builds a 14x48 box ending at heroY.
     */
    public static int heroX;
    public static int heroY;
    public static int jumpStartY;
    /**
     * World Y where the current fall began, set each time falling is switched on.
     */
    public static int fallStartY;
    /**
     * Hero and camera values saved on entering look mode (state 17) and restored when it ends, so
     * looking around never moves the hero in the world.
     */
    public static int savedHeroX;
    public static int savedHeroY;
    public static int savedCameraX;
    public static int savedCameraY;
    /**
     * Horizontal and vertical displacement of the hero this frame, positive right and down; they
     * are also read by tile probes and hit boxes, and cleared when no key is held.
     */
    public static int moveStep;
    public static int vertStep;
    /**
     * 0 when facing right, 1 when facing left; animations come in pairs so the code selects a
     * frame set by adding facing to an even index.
     */
    public static int facing;
    /**
     * Last climbing direction: set to 3 while climbing down and 2 while climbing up; loading sets
     * it to 2.
     */
    public static int climbDir;
    /**
     * Hero health from 0 to 100, changed only through addHealth (except the reset to 100 at load);
     * play sends the game to state 33 when it reaches 0.
     */
    public static int health;
    public static int lives;
    /**
     * Gems collected toward the next extra life; collectGem resets it at 5, so the HUD shows 0 to
     * 4.
     */
    public static int gemCount;
    /**
     * Screen band used by scrollCamera: the camera follows down when heroY passes groundY and up
     * when heroY is above ceilingY.
     */
    public static int groundY;
    public static int ceilingY;
    /**
     * Catch-up speed of the camera, grown each frame while scrollCamera is pulling the hero back
     * to its band and cleared when the hero stands still without scrolling.
     */
    public static int scrollVelX;
    public static int scrollVelY;
    /**
     * Number of entities of each of the 30 types in the loaded level; spawnX, spawnY and
     * enemyState rows have this length, and null rows are left where the count is 0.
     */
    public static byte[] entityCounts;
    /**
     * World pixel positions of each entity, at the centre of its 8-pixel spawn cell; moving types
     * keep their live position in their Actor instead.
     */
    public static int[][] spawnX;
    public static int[][] spawnY;
    /**
     * Per-entity status by type. 19 marks an entity as gone, so drawing and collision skip it; 7
     * is set when it is hit; 3 and 4 are chase and strike for enemies; touchesEntity also ignores
     * 1, the value most types get when loaded.
     */
    public static int[][] enemyState;
    public Image logoImage;
    public Image topImage;
    public Image bgImage;
    public Image bgBuffer;
    /**
     * 240x320 image caching the rendered tile background, redrawn only when redraw is set and
     * copied to the screen every frame by drawWorld.
     */
    public Image offscreen;
    public Image waveImage;
    public Image bookImage;
    public Image omImage;
    public Graphics offGraphics;
    /**
     * Play clock: timerStart is the millisecond time of the last start or resume, and secs/mins
     * are the displayed elapsed time including prevSecs/prevMins carried over from before the last
     * pause.
     */
    public static long timerStart;
    public static int secs;
    public static int mins;
    public static int prevSecs;
    public static int prevMins;
    /**
     * secs as it stood at the end of the previous paint; play compares it with secs to run
     * once-per-second countdowns in exactly one frame per second.
     */
    public static int lastSecs;
    public static boolean timing;
    /**
     * Five particles drawn over the play screen: screen position, velocity for the next move, and
     * remaining life in frames.
     */
    public static int[][] particlePos;
    public static int[][] particleVel;
    public static int[] particleLife;
    /**
     * Current state for renderFrame. It is -1 until run starts the loop, and many states act as
     * one-frame entry states that fall through into the next case.
     */
    public static byte state;
    /**
     * State to enter when the help screen's short countdown reaches 1.
     */
    public static byte pendingState;
    /**
     * State the pause menu returns to on resume, recorded when the pause menu is opened.
     */
    public static byte returnState;
    /**
     * State restored from the "press any key" screen after the canvas was hidden; hideNotify sets
     * it.
     */
    public static byte savedState;
    /**
     * Fifteen sprite sheets, indexed by the same number as their resource "/n.o"; loadSprite and
     * freeSprite manage them in step with SpriteSheet's image slots.
     */
    public static SpriteSheet[] sprites;
    public static Actor hero;
    public static Actor flagSprite;
    public static Actor waterSprite;
    public static Actor ballSprite;
    public static Actor fireSprite;
    public static Actor coinSprite;
    public static Actor platformSprite;
    public static Actor bossSprite;
    public static Actor exitSprite;
    public static Actor exitSprite2;
    public static Actor[] doorSprites;
    public static Actor[] keySprites;
    public static Actor[] gemSprites;
    public static Actor[] stoneSprites;
    public static Actor[] signSprites;
    public static Actor[] portalSprites;
    /**
     * One pair of travel limits per moving platform, filled by setupPortals.
     */
    public static int[][] spawnSlots;
    public static Actor[] walkers;
    public static Actor[] runners;
    public static Actor[] flyers;
    public static Player player;
    /**
     * Index into soundFiles of the sound the player was created for, or -1 when no player is held;
     * releaseMusic does nothing while it is -1.
     */
    public static int currentSound;
    public static boolean soundOn;
    /**
     * soundFiles and soundTypes are parallel arrays: entry i names a resource and the content type
     * passed to Manager.createPlayer for it.
     */
    public static final String[] soundFiles;
    public static final String[] soundTypes;
    /**
     * Tag names of the text sections, indexed by section number as passed to showTextPages,
     * showTextBox and messageSection.
     */
    public static final char[][] textMarkers;
    /**
     * Characters that follow a backslash in text: entry 0 ends a line, entry 1 ends a line and
     * forces a new page.
     */
    public static final char[] textEscapes;
    /**
     * Characters of the currently loaded text section; textLength counts them.
     */
    private static char[] textChars;
    private static int textLength;
    /**
     * Results of layoutText used by drawText: page count, line count and the pixel height of all
     * lines plus 10.
     */
    private static int pageCount;
    private static int totalLines;
    private static int textHeight;
    /**
     * Size of the text area given to layoutText; drawText centres lines in boxWidth and clips
     * scrolling text to the whole box.
     */
    private static int boxWidth;
    private static int boxHeight;
    /**
     * lineStart and lineEnd hold character offsets of each line, end exclusive; pageFirstLine
     * holds the one-based line number that starts each page, and pageBreaks the one-based page
     * numbers where a forced page break began.
     */
    private static int[] lineStart;
    private static int[] lineEnd;
    private static int[] pageFirstLine;
    private static int[] pageBreaks;
    private static int lineHeight;
    /**
     * Chosen layout of drawText: 3 draws a page centred, 4 scrolls all lines upward, and any other
     * value draws a page left-aligned.
     */
    private static int textAlign;
    /**
     * Pixel offset of scrolling text, advanced one pixel per drawText call; -1 makes the next call
     * restart it.
     */
    private static int scrollPos;
    /**
     * 0 wraps lines at any character when the width is used up; any other value wraps only at
     * spaces.
     */
    private static int wrapMode;
    /**
     * Entry 0 is a message section shown shortly after play begins, cleared once shown; entry 1 +
     * i is the section shown when the hero touches the i-th entity of type 7.
     */
    public static int[] mapEvents;
    /**
     * Frames of play counted while mapEvents[0] is pending; the arrival message appears once it
     * passes 4.
     */
    public static int eventIndex;
    /**
     * Points at whichever Graphics is being drawn to: paint sets it to the screen each frame and
     * drawWorld points it at the offscreen image while the background is rendered.
     */
    public DirectGraphics directGfx;

    /**
     * Several key codes map to the same bit, so releasing one of two held aliases clears the bit
     * while the other is still down.
     */
    public final void keyPressed(int keyCode) {
        GameCanvas.keysHeld |= GameCanvas.keyMask(keyCode);
    }

    /**
     * Left empty so repeat events change nothing; keysPressed edges come only from keysHeld
     * changing between frames.
     */
    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        GameCanvas.keysHeld &= ~GameCanvas.keyMask(keyCode);
    }

    /**
     * Translates a key code to one input bit, 0 for unknown codes. Codes 48 to 57 are
     * Canvas.KEY_NUM0 to KEY_NUM9, 35 is KEY_POUND and 42 is KEY_STAR. Digits 2, 8, 4, 6 and 5
     * share bits 1, 2, 4, 8 and 16 with other codes, which the code uses as up, down, left, right
     * and action; digit 0 (32) opens look mode, star (32768) the power-up, and 9 (16384) and 7
     * (4096) crouch-walk right and left.
     */
    private static int keyMask(int keyCode) {
        switch (keyCode) {
            case -22: 
            case -7: 
            case 22: {
                return 262144;
            }
            case -21: 
            case -6: 
            case 21: {
                return 131072;
            }
            case -5: 
            case 8: 
            case 20: {
                return 16;
            }
            case -4: 
            case 5: {
                return 8;
            }
            case -3: 
            case 2: {
                return 4;
            }
            case -2: 
            case 6: {
                return 2;
            }
            case -1: 
            case 1: {
                return 1;
            }
            case 35: {
                return 65536;
            }
            case 42: {
                return 32768;
            }
            case 48: {
                return 32;
            }
            case 49: {
                return 64;
            }
            case 50: {
                return 1;
            }
            case 51: {
                return 256;
            }
            case 52: {
                return 4;
            }
            case 53: {
                return 16;
            }
            case 54: {
                return 8;
            }
            case 55: {
                return 4096;
            }
            case 56: {
                return 2;
            }
            case 57: {
                return 16384;
            }
        }
        return 0;
    }

    /**
     * Computes the bits that changed from 0 to 1 since the last frame. Example: prevKeys 0b00101
     * and keysHeld 0b00110 give keysPressed 0b00010, and prevKeys becomes 0b00110.
     */
    private static void updateKeyState() {
        GameCanvas.keysPressed = ~GameCanvas.prevKeys & GameCanvas.keysHeld;
        GameCanvas.prevKeys = GameCanvas.keysHeld;
    }

    /**
     * Runs one frame of the current state. Entry states (3, 5, 7, 9, 11, 14, 17, 19, 21, 23, 25,
     * 27, 29, 31, 33) do their setup, set the next state and rely on falling through into that
     * case in the same frame, so case order is part of the logic.
     */
    private void renderFrame(Graphics graphics) {
        // Saved before the state runs so drawWorld can compare them with the camera after this
        // frame's moves.
        GameCanvas.prevCameraX = cameraX;
        GameCanvas.prevCameraY = cameraY;
        switch (GameCanvas.state) {
            case -1: {
                return;
            }
            // First frame after run starts: loads the saved level count, seeds the random
            // generator and the first logo images, then shows the logo sequence.
            case 0: {
                lineHeight = GameCanvas.font.getHeight() + 3;
                sprites = new SpriteSheet[15];
                GameCanvas.loadSave();
                random = new Random();
                try {
                    this.logoImage = Image.createImage("/L11.png");
                    this.topImage = Image.createImage("/L12.png");
                } catch (Exception exception) {
                }
                timer = 0;
                GameCanvas.state = 2;
                return;
            }
            // Shown after hideNotify; any newly pressed key returns to the state saved there.
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the string is centred on x 120.
                graphics.drawString(anyKeyLabel, 120, 150, 17);
                if (GameCanvas.keysPressed != 0) {
                    GameCanvas.state = savedState;
                }
                return;
            }
            // Logo sequence timed by timer: frames 0..14 draw a white screen with two images,
            // frame 15 loads the second logo, frame 30 loads the third logo and a bottom image,
            // and after frame 45 the game moves on.
            case 2: {
                if (timer == 15) {
                    try {
                        this.logoImage = Image.createImage("/L2.png");
                    } catch (Exception exception) {
                    }
                } else if (timer == 30) {
                    try {
                        this.logoImage = Image.createImage("/L3.png");
                        this.topImage = Image.createImage("/L31.png");
                    } catch (Exception exception) {
                    }
                } else if (timer > 45) {
                    GameCanvas.state = 3;
                }
                if (timer < 15) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(this.logoImage, 120, 15, 17);
                    graphics.drawImage(this.topImage, 120, 115, 17);
                } else if (timer < 30) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(this.logoImage, 120, 160, 3);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(this.logoImage, 120, 160, 3);
                    graphics.drawImage(this.topImage, 120, 300, 17);
                }
                ++timer;
                return;
            }
            // Loads the splash image once, then falls through to the sound prompt.
            case 3: {
                GameCanvas.state = 4;
                this.topImage = null;
                try {
                    this.logoImage = Image.createImage("/splash.png");
                } catch (Exception exception) {
                }
            }
            case 4: {
                // sound on/off prompt
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.logoImage, 120, 0, 17);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(shareLabel, 120, 150, 17);
                graphics.drawString(yesLabel, 238, 318, 40);
                graphics.drawString(noLabel, 2, 318, 36);
                // Bits 16 or 131072 choose sound off and bit 262144 chooses on; if both arrive in
                // one frame, the later check wins and sound is on.
                if ((GameCanvas.keysPressed & 16) != 0 || (GameCanvas.keysPressed & 131072) != 0) {
                    soundOn = false;
                    GameCanvas.state = 5;
                }
                if ((GameCanvas.keysPressed & 262144) != 0) {
                    soundOn = true;
                    GameCanvas.state = 5;
                }
                return;
            }
            // Entry to the main menu from anywhere: drops every image and actor reference and
            // clears the level data, then calls System.gc and yields twice around freeing the
            // sprite sheets so the memory can be reclaimed before the splash is reloaded.
            case 5: {
                GameCanvas.state = 6;
                this.logoImage = null;
                this.topImage = null;
                this.bgImage = null;
                this.bgBuffer = null;
                this.offscreen = null;
                this.waveImage = null;
                this.bookImage = null;
                this.omImage = null;
                GameCanvas.hero = null;
                GameCanvas.waterSprite = null;
                GameCanvas.flagSprite = null;
                GameCanvas.exitSprite = null;
                GameCanvas.exitSprite2 = null;
                GameCanvas.fireSprite = null;
                GameCanvas.ballSprite = null;
                GameCanvas.coinSprite = null;
                GameCanvas.bossSprite = null;
                GameCanvas.platformSprite = null;
                GameCanvas.clearLevelData();
                System.gc();
                Thread.yield();
                Thread.yield();
                Thread.yield();
                for (int n = 0; n < 15; ++n) {
                    GameCanvas.freeSprite(n);
                }
                System.gc();
                Thread.yield();
                Thread.yield();
                Thread.yield();
                try {
                    this.logoImage = Image.createImage("/splash.png");
                } catch (Exception exception) {
                }
                selection = 0;
                timer = 0;
                // Clearing all three key masks keeps the confirm press that led here from also
                // selecting a menu item in the next frame.
                GameCanvas.prevKeys = 0;
                GameCanvas.keysPressed = 0;
                GameCanvas.keysHeld = 0;
                // loadMusic only prepares the player; state 6 starts it.
                GameCanvas.loadMusic(0);
            }
            case 6: {
                // main menu
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.logoImage, 120, 0, 17);
                ++timer;
                graphics.setColor(0xFFFFFF);
                String string = mainMenuItems[selection];
                int halfHeight = GameCanvas.font.getHeight() / 2;
                if (selection == 2) {
                    string = string + " " + (soundOn ? onLabel : offLabel);
                }
                graphics.drawString(string, 120, 270, 17);
                // The side arrows move outward by phase % 3, that is 0, 1 or 2 pixels, changing
                // every two frames; each arrow is five vertical lines shrinking by one pixel per
                // step to form a triangle.
                int phase = timer / 2;
                graphics.setColor(0xFFFFFF);
                int leftX = 30 - phase % 3;
                int arrowY = 270 + halfHeight / 2 + 2;
                for (int n = 0; n < 5; ++n) {
                    graphics.drawLine(leftX - n, arrowY - (5 - n), leftX - n, arrowY + (5 - n));
                }
                int rightX = 210 + phase % 3;
                for (int n = 0; n < 5; ++n) {
                    graphics.drawLine(rightX + n, arrowY - (5 - n), rightX + n, arrowY + (5 - n));
                }
                graphics.setClip(0, 0, 240, 320);
                // Called every frame; startMusic returns at once when the player is already
                // started or sound is off.
                GameCanvas.startMusic(0, -1);
                if ((GameCanvas.keysPressed & 4) != 0) {
                    --selection;
                }
                if ((GameCanvas.keysPressed & 8) != 0) {
                    ++selection;
                }
                // Wraps the cursor through the six menu entries in both directions.
                if (selection < 0) {
                    selection = 5;
                }
                if (selection >= 6) {
                    selection = 0;
                }
                if ((GameCanvas.keysPressed & 16) != 0 || (GameCanvas.keysPressed & 131072) != 0) {
                    switch (selection) {
                        case 0: {
                            GameCanvas.timer = 0;
                            GameCanvas.state = 11;
                            GameCanvas.lives = 3;
                            // Progress is written at new game only when saveEnabled is set.
                            if (saveEnabled) {
                                GameCanvas.saveProgress();
                            }
                            break;
                        }
                        case 1: {
                            GameCanvas.timer = 0;
                            GameCanvas.lives = 3;
                            GameCanvas.state = 13;
                            GameCanvas.selection = 0;
                            break;
                        }
                        case 2: {
                            soundOn = !soundOn;
                            if (!soundOn) {
                                GameCanvas.releaseMusic();
                            }
                            break;
                        }
                        case 3: {
                            GameCanvas.state = 7;
                            break;
                        }
                        case 4: {
                            GameCanvas.state = 9;
                            break;
                        }
                        case 5: {
                            GameCanvas.exitRequested = true;
                            break;
                        }
                    }
                }
                // Keeps the frame counter small; only its low bits are used by the arrow
                // animation.
                if (timer > 400000) {
                    GameCanvas.timer = 0;
                }
                return;
            }
            // Loads text section 0 as left-aligned pages 200 pixels wide and falls through to the
            // paged view.
            case 7: {
                GameCanvas.state = 8;
                GameCanvas.timer = 0;
                GameCanvas.showTextPages(0, 1);
            }
            case 8: {
                // paged help text
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFF0000);
                GameCanvas.drawText(graphics, scroll + 1, 20, 20);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFF0000);
                graphics.drawString(nextPageLabel, 2, 318, 36);
                graphics.drawString(backLabel, 238, 318, 40);
                // Action keys and down turn forward, up turns back, and the page number wraps at
                // both ends.
                if ((GameCanvas.keysPressed & 16) != 0 || (GameCanvas.keysPressed & 131072) != 0) {
                    ++scroll;
                }
                if ((GameCanvas.keysPressed & 1) != 0) {
                    --scroll;
                }
                if ((GameCanvas.keysPressed & 2) != 0) {
                    ++scroll;
                }
                if (scroll < 0) {
                    scroll = pageCount - 1;
                }
                if (scroll > pageCount - 1) {
                    scroll = 0;
                }
                // Bit 262144 starts a countdown of 3 that is decremented in the same frame, so the
                // screen changes one frame later when timer reaches 1, to pendingState (5, the
                // main menu).
                if ((GameCanvas.keysPressed & 262144) != 0) {
                    if (timer == 0) {
                        GameCanvas.timer = 3;
                    }
                    GameCanvas.pendingState = 5;
                }
                if (timer > 0) {
                    --GameCanvas.timer;
                }
                if (timer != 1) return;
                GameCanvas.state = GameCanvas.pendingState;
                return;
            }
            // Loads text section 2 with the same paged layout; this view has no paging keys and
            // returns to the menu on bit 262144.
            case 9: {
                GameCanvas.state = 10;
                GameCanvas.showTextPages(2, 1);
                GameCanvas.timer = 0;
            }
            case 10: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFF0000);
                GameCanvas.drawText(graphics, scroll + 1, 20, 20);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString(backLabel, 238, 318, 40);
                if ((GameCanvas.keysPressed & 262144) == 0) return;
                GameCanvas.state = 5;
                return;
            }
            // Prepares the first of four story pages: images B_01 and A_01 and text section 9 laid
            // out in scrolling mode 4 in a 198x120 box.
            case 11: {
                GameCanvas.state = 12;
                try {
                    this.logoImage = Image.createImage("/B_01.png");
                    this.topImage = Image.createImage("/A_01.png");
                } catch (Exception exception) {
                }
                timer = 0;
                GameCanvas.selection = 0;
                GameCanvas.showTextBox(9, 4, 198, 120);
                screenAnim = false;
                textDone = false;
            }
            case 12: {
                // story pages before the first level
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.logoImage, 120, 88, 3);
                graphics.drawImage(this.topImage, 120, 240, 3);
                boolean skip = false;
                if (GameCanvas.keysPressed != 0) {
                    skip = true;
                }
                // Opening wipe: two black bands shrink over the first 30 frames, each (30 - timer)
                // * 152 / 60 pixels tall, so 76 pixels at frame 0 and 0 at frame 30.
                if (timer < 30) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 8, 240, (30 - timer) * 152 / 60);
                    graphics.fillRect(0, 160 - (30 - timer) * 152 / 60, 240, (30 - timer) * 152 / 60);
                } else if (timer > 30 && screenAnim) {
                    int elapsed = timer - animStart;
                    graphics.setColor(0);
                    graphics.fillRect(0, 96 - elapsed * 152 / 60, 240, elapsed * 152 / 60);
                    graphics.fillRect(0, 96, 240, elapsed * 152 / 60);
                    if (elapsed > 30) {
                        // Pages use sections 9 to 12 and images B_01 to B_04; after the fourth
                        // page the story ends and level 0 starts through state 14.
                        if (GameCanvas.selection < 3) {
                            ++selection;
                            screenAnim = false;
                            textDone = false;
                            timer = 0;
                            GameCanvas.showTextBox(9 + GameCanvas.selection, 4, 198, 120);
                            try {
                                this.logoImage = Image.createImage("/B_0" + (GameCanvas.selection + 1) + ".png");
                            } catch (Exception exception) {
                            }
                        } else {
                            GameCanvas.selection = 0;
                            GameCanvas.levelNo = GameCanvas.selection;
                            GameCanvas.levelRule = levelRules[levelNo];
                            GameCanvas.state = 14;
                        }
                    }
                }
                // Any newly pressed key jumps straight to the next page, with the same steps as
                // the end of the closing wipe.
                if (skip) {
                    if (GameCanvas.selection < 3) {
                        ++selection;
                        screenAnim = false;
                        textDone = false;
                        timer = 0;
                        GameCanvas.showTextBox(9 + GameCanvas.selection, 4, 198, 120);
                        try {
                            this.logoImage = Image.createImage("/B_0" + (GameCanvas.selection + 1) + ".png");
                        } catch (Exception exception) {
                        }
                    } else {
                        GameCanvas.selection = 0;
                        GameCanvas.levelNo = GameCanvas.selection;
                        GameCanvas.levelRule = levelRules[levelNo];
                        GameCanvas.state = 14;
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                // Scrolling text is drawn until drawText reports that the last line has left the
                // box.
                if (!textDone) {
                    GameCanvas.drawText(graphics, scroll + 1, 20, 155);
                }
                // animStart follows timer until screenAnim is set, so it freezes at the frame
                // where the closing wipe began.
                if (!screenAnim) {
                    animStart = timer;
                }
                ++timer;
                return;
            }
            // Level select: eight entries with those above unlockedLevels drawn grey; confirming a
            // locked entry keeps the menu up.
            case 13: {
                // level select
                if ((GameCanvas.keysPressed & 1) != 0) {
                    --selection;
                }
                if ((GameCanvas.keysPressed & 2) != 0) {
                    ++selection;
                }
                if (selection < 0) {
                    selection = 7;
                }
                if (selection > 7) {
                    selection = 0;
                }
                // The menu is redrawn unless an action key was pressed on an unlocked level, in
                // which case the chosen level is loaded.
                if ((GameCanvas.keysPressed & 16) == 0 && (GameCanvas.keysPressed & 131072) == 0 || selection > unlockedLevels) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xFFFFFF);
                    for (int n = 0; n < 8; ++n) {
                        if (n <= unlockedLevels) {
                            graphics.setColor(0xFFFFFF);
                        } else {
                            graphics.setColor(0x888888);
                        }
                        graphics.drawString(levelLabel + (n + 1), 100, 15 + n * 20, 0);
                    }
                    graphics.drawString(">", 80, 20 * selection + 15, 0);
                    return;
                }
                GameCanvas.levelNo = selection;
                GameCanvas.levelRule = levelRules[levelNo];
                GameCanvas.state = 14;
                return;
            }
            // Entry to level loading: stops music, drops every image, actor and level array, and
            // runs the same collection and yields as state 5 before the staged load.
            case 14: {
                GameCanvas.releaseMusic();
                timer = 0;
                GameCanvas.state = 15;
                this.logoImage = null;
                this.topImage = null;
                this.bgImage = null;
                this.bgBuffer = null;
                this.offscreen = null;
                this.waveImage = null;
                this.bookImage = null;
                this.omImage = null;
                GameCanvas.hero = null;
                GameCanvas.waterSprite = null;
                GameCanvas.flagSprite = null;
                GameCanvas.exitSprite = null;
                GameCanvas.exitSprite2 = null;
                GameCanvas.fireSprite = null;
                GameCanvas.ballSprite = null;
                GameCanvas.coinSprite = null;
                GameCanvas.bossSprite = null;
                GameCanvas.platformSprite = null;
                GameCanvas.clearLevelData();
                System.gc();
                Thread.yield();
                Thread.yield();
                Thread.yield();
                for (int n = 0; n < 15; ++n) {
                    GameCanvas.freeSprite(n);
                }
                System.gc();
                Thread.yield();
                Thread.yield();
                Thread.yield();
            }
            // Each load step runs on its own frame (timer 2, 4, 8, 10, 12, 15) so the progress bar
            // is drawn in between. The order matters: actors need the hero at timer 4 before
            // loadLevel sets its animation at 8, and configureEvents at 12 reads entity counts
            // loaded at 8.
            case 15: {
                // level loading, one step per frame
                if (timer == 2) {
                    System.gc();
                    for (int n = 0; n < 15; ++n) {
                        GameCanvas.loadSprite(n);
                    }
                } else if (timer == 4) {
                    GameCanvas.hero = new Actor(0);
                    GameCanvas.hero.setAnimation(0);
                    GameCanvas.waterSprite = new Actor(12);
                    GameCanvas.waterSprite.setAnimation(0);
                    GameCanvas.flagSprite = new Actor(1);
                    GameCanvas.flagSprite.setAnimation(0);
                    GameCanvas.exitSprite = new Actor(9);
                    GameCanvas.exitSprite.setAnimation(1);
                    GameCanvas.exitSprite2 = new Actor(9);
                    GameCanvas.exitSprite2.setAnimation(3);
                    GameCanvas.fireSprite = new Actor(7);
                    GameCanvas.fireSprite.setAnimation(0);
                    GameCanvas.ballSprite = new Actor(2);
                    GameCanvas.ballSprite.setAnimation(0);
                    GameCanvas.coinSprite = new Actor(4);
                    GameCanvas.coinSprite.setAnimation(6);
                    GameCanvas.bossSprite = new Actor(4);
                    GameCanvas.bossSprite.setAnimation(9);
                    GameCanvas.platformSprite = new Actor(4);
                    GameCanvas.platformSprite.setAnimation(1);
                } else if (timer == 8) {
                    // The level data is loaded from the file named in levelFiles. If it fails, the
                    // exception is swallowed and the map arrays stay null.
                    GameCanvas.clearLevelData();
                    resourceName = levelFiles[levelNo];
                    try {
                        // resourceName.getClass() is String.class; it is used only to call
                        // getResourceAsStream with the absolute path.
                        GameCanvas.dataStream = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));
                        GameCanvas.loadLevel(GameCanvas.dataStream);
                        GameCanvas.dataStream.close();
                    } catch (Exception exception) {
                    }
                    GameCanvas.moveStep = 0;
                    GameCanvas.vertStep = 0;
                    // Level 3 starts facing left, matching the hero start at x 200 that loadLevel
                    // uses for that level.
                    GameCanvas.facing = levelNo != 3 ? 0 : 1;
                    GameCanvas.hero.setAnimation(0 + facing);
                    GameCanvas.climbDir = 2;
                    redraw = true;
                } else if (timer == 10) {
                    try {
                        this.bgImage = null;
                        System.gc();
                        Thread.yield();
                        Thread.yield();
                        Thread.yield();
                        this.bgImage = Image.createImage(levelBackdrops[levelNo]);
                        this.offscreen = Image.createImage(240, 320);
                        this.offGraphics = this.offscreen.getGraphics();
                        this.bookImage = Image.createImage("/book.png");
                        this.waveImage = Image.createImage("/wave.png");
                        this.omImage = Image.createImage("/om.png");
                        this.topImage = Image.createImage("/top.png");
                        // Draws the backdrop once through DirectGraphics with transform 8192
                        // (DirectGraphics.FLIP_HORIZONTAL) into bgBuffer, which drawBackground
                        // then uses for horizontally mirrored tiles.
                        if (useBuffer) {
                            this.bgBuffer = Image.createImage(this.bgImage.getWidth(), this.bgImage.getHeight());
                            this.directGfx = DirectUtils.getDirectGraphics(this.bgBuffer.getGraphics());
                            this.directGfx.drawImage(this.bgImage, 0, 0, 0, 8192);
                        }
                    } catch (Exception exception) {
                    }
                } else if (timer == 12) {
                    GameCanvas.configureEvents(levelNo);
                    GameCanvas.initParticles();
                } else if (timer == 15) {
                    health = 100;
                    scrolling = false;
                    hasKey = false;
                    keyShown = false;
                    crouching = false;
                    climbing = false;
                    onPortal = false;
                    hanging = false;
                    onRope = false;
                    jumping = false;
                    jumpBlocked = false;
                    falling = false;
                    outOfBounds = false;
                    levelDone = false;
                    inTree = false;
                    exitOpen = false;
                    spotted = false;
                    followCamera = true;
                    underwater = false;
                    // Rising water is on only when levelRule is 4. levelRule comes from
                    // levelRules, where only entry 5 holds 4.
                    hasWater = levelRule == 4;
                    powerOn = false;
                    powerFading = false;
                    alerted = false;
                    waterLevel = 0;
                    waterTicks = 0;
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // The bar grows 10 pixels per frame up to 200 pixels at frame 20; after frame 23
                // the level opens with the fade-in of state 31.
                int progress = timer > 20 ? 20 : timer;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFF0000);
                graphics.fillRect(21, 301, progress * 10, 2);
                ++timer;
                if (timer <= 23) return;
                GameCanvas.state = 31;
                return;
            }
            // Main play frame. Pressing bit 131072 or 65536 skips the whole frame and opens the
            // pause menu through the else branch at the end of this case.
            case 16: {
                if ((GameCanvas.keysPressed & 131072) == 0 && (GameCanvas.keysPressed & 65536) == 0) {
                    if (hurtTimer > 0) {
                        --hurtTimer;
                    }
                    if (hurtTimer <= 0) {
                        hurtLock = false;
                    }
                    // The arrival message waits five play frames: eventIndex counts them, and at 5
                    // the section in mapEvents[0] is shown and the entry cleared so it is shown
                    // once.
                    if (GameCanvas.mapEvents[0] != 0) {
                        ++eventIndex;
                        if (eventIndex > 4) {
                            GameCanvas.state = 25;
                            GameCanvas.messageSection = GameCanvas.mapEvents[0];
                            GameCanvas.mapEvents[0] = 0;
                        }
                    }
                    if (flying) {
                        if ((GameCanvas.keysHeld & 4) != 0) {
                            cameraX -= 16;
                        }
                        if ((GameCanvas.keysHeld & 8) != 0) {
                            cameraX += 16;
                        }
                        if ((GameCanvas.keysHeld & 1) != 0) {
                            cameraY -= 16;
                        }
                        if ((GameCanvas.keysHeld & 2) != 0) {
                            cameraY += 16;
                        }
                    } else {
                        // The power-up swaps sprite image 0 to another sheet and lasts powerTimer
                        // seconds; it cannot start while an enemy is alerted or while the previous
                        // power-up is fading.
                        if ((GameCanvas.keysPressed & 32768) != 0 && !alerted && !powerFading) {
                            powerOn = true;
                            powerTimer = 8;
                            try {
                                SpriteSheet.images[0] = Image.createImage("/people2.png");
                            } catch (Exception exception) {
                            }
                        }
                        if ((GameCanvas.keysPressed & 32) != 0) {
                            GameCanvas.state = 17;
                            return;
                        }
                        // An attack is only started from the ground and only when the hero is not
                        // already in the hurt animation 40 + facing.
                        if ((GameCanvas.keysPressed & 16) != 0 && !falling && !jumping && !climbing && !hanging && !onRope) {
                            if (GameCanvas.hero.animation != 40 + facing) {
                                GameCanvas.hero.setAnimation(crouching ? 34 + facing : 36 + facing);
                                GameCanvas.attackNearby();
                                GameCanvas.playSound(1, 1, true);
                            }
                            inTree = false;
                        }
                        if ((GameCanvas.keysPressed & 8) != 0 && inTree && facing != 0) {
                            facing = 0;
                            GameCanvas.hero.setAnimation(22 + facing);
                        }
                        if ((GameCanvas.keysPressed & 8) != 0 && onRope && facing != 0) {
                            facing = 0;
                            GameCanvas.hero.setAnimation(30 + facing);
                            GameCanvas.snapToRope();
                        }
                        if ((GameCanvas.keysPressed & 8) != 0 && !falling && !jumping && !climbing && !inTree && !hanging && !onRope && facing != 0) {
                            facing = 0;
                            GameCanvas.hero.setAnimation(crouching ? 24 : 0);
                        }
                        // Walking right: the hero turns if needed, switches to the walking
                        // animation, steps 8 pixels (4 while crouching), and either walks on,
                        // drops off an edge, or stays.
                        if ((GameCanvas.keysHeld & 8) != 0 && !falling && !jumping && !climbing && !inTree && !hanging && !onRope) {
                            if (facing != 0) {
                                facing = 0;
                                GameCanvas.hero.setAnimation(crouching ? 24 : 0);
                            }
                            if (GameCanvas.hero.animation == 0) {
                                GameCanvas.hero.setAnimation(2);
                            }
                            if (GameCanvas.hero.animation == 24) {
                                GameCanvas.hero.setAnimation(26);
                            }
                            moveStep = crouching ? 4 : 8;
                            // isFloorAt holds for floor-type tiles in front of the feet, so it is
                            // what allows a step. isOpenAt holds for empty tiles, which means
                            // there is nothing underfoot ahead and the hero drops.
                            boolean canMove = GameCanvas.isFloorAt(heroX + moveStep + 12, GameCanvas.heroY);
                            boolean canDrop = GameCanvas.isOpenAt(heroX + moveStep + 12, GameCanvas.heroY);
                            // Standing up needs head room: the tile 48 pixels above the next
                            // position must be open (code 0, 11, ladder 9, or 17 while the exit is
                            // closed), otherwise the step is refused.
                            if (!crouching && canMove) {
                                canMove = false;
                                GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + GameCanvas.heroX + moveStep + 12, GameCanvas.cameraY + GameCanvas.heroY - 48);
                                if (!exitOpen && GameCanvas.tileCode == 17 || GameCanvas.tileCode == 0 || GameCanvas.tileCode == 11 || GameCanvas.tileCode == 9) {
                                    canMove = true;
                                }
                            }
                            if (canMove) {
                                // Entity contact is probed in 4-pixel steps; for a step of 8 that
                                // is heroX and heroX + 4, and the loop stops at the first contact
                                // with canMove false.
                                int steps = Math.abs(moveStep / 4);
                                for (int n = 0; n < steps && (canMove = !GameCanvas.touchesEntity(GameCanvas.heroX + n * 4, GameCanvas.heroY)); ++n) {
                                }
                            }
                            // With nothing underfoot ahead the hero starts falling and is pushed
                            // 20 pixels so the fall begins clear of the edge.
                            if (canDrop) {
                                GameCanvas.hero.setAnimation(8 + facing);
                                jumping = false;
                                falling = true;
                                GameCanvas.fallStartY = GameCanvas.heroY + cameraY;
                                moveStep = 20;
                            }
                            // The camera takes the step while it has room to the right and the
                            // hero is past screen x 48; otherwise the hero moves on screen.
                            if (canMove || canDrop) {
                                if (cameraX + moveStep <= GameCanvas.mapWidth - 240 && GameCanvas.heroX > 48) {
                                    cameraX += moveStep;
                                } else {
                                    GameCanvas.heroX += moveStep;
                                }
                            }
                        }
                        // Walking left mirrors the right-hand block: negative steps, probe 12
                        // pixels to the left, and the camera moves while it is above 0 and the
                        // hero is left of x 192.
                        if ((GameCanvas.keysPressed & 4) != 0 && inTree && facing != 1) {
                            facing = 1;
                            GameCanvas.hero.setAnimation(22 + facing);
                        }
                        if ((GameCanvas.keysPressed & 4) != 0 && onRope && facing != 1) {
                            facing = 1;
                            GameCanvas.hero.setAnimation(30 + facing);
                            GameCanvas.snapToRope();
                        }
                        if ((GameCanvas.keysPressed & 4) != 0 && !falling && !jumping && !climbing && !inTree && !hanging && !onRope && facing != 1) {
                            facing = 1;
                            GameCanvas.hero.setAnimation(crouching ? 25 : 1);
                        }
                        if ((GameCanvas.keysHeld & 4) != 0 && !falling && !jumping && !climbing && !inTree && !hanging && !onRope) {
                            if (facing != 1) {
                                facing = 1;
                                GameCanvas.hero.setAnimation(crouching ? 25 : 1);
                            }
                            if (GameCanvas.hero.animation == 1) {
                                GameCanvas.hero.setAnimation(3);
                            }
                            if (GameCanvas.hero.animation == 25) {
                                GameCanvas.hero.setAnimation(27);
                            }
                            moveStep = crouching ? -4 : -8;
                            boolean canMove = GameCanvas.isFloorAt(heroX + moveStep - 12, GameCanvas.heroY);
                            boolean canDrop = GameCanvas.isOpenAt(heroX + moveStep - 12, GameCanvas.heroY);
                            if (!crouching && canMove) {
                                canMove = false;
                                GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + GameCanvas.heroX + moveStep - 12, GameCanvas.cameraY + GameCanvas.heroY - 48);
                                if (!exitOpen && GameCanvas.tileCode == 17 || GameCanvas.tileCode == 0 || GameCanvas.tileCode == 11 || GameCanvas.tileCode == 9) {
                                    canMove = true;
                                }
                            }
                            if (canMove) {
                                int steps = Math.abs(moveStep / 4);
                                for (int n = 0; n < steps && (canMove = !GameCanvas.touchesEntity(GameCanvas.heroX - n * 4, GameCanvas.heroY)); ++n) {
                                }
                            }
                            if (canDrop) {
                                GameCanvas.hero.setAnimation(8 + facing);
                                jumping = false;
                                falling = true;
                                GameCanvas.fallStartY = GameCanvas.heroY + cameraY;
                                moveStep = -20;
                            }
                            if (canMove || canDrop) {
                                if (cameraX + moveStep >= 0 && GameCanvas.heroX < 192) {
                                    cameraX += moveStep;
                                } else {
                                    GameCanvas.heroX += moveStep;
                                }
                            }
                        }
                        // Bit 16384 turns right and crouches; holding it walks right at crouch
                        // speed without the head-room test.
                        if ((GameCanvas.keysPressed & 16384) != 0 && !falling && !jumping && !climbing && !inTree && !hanging && !onRope) {
                            if (facing != 0) {
                                facing = 0;
                            }
                            if (GameCanvas.hero.animation != 24) {
                                GameCanvas.hero.setAnimation(24);
                            }
                            crouching = true;
                        }
                        if ((GameCanvas.keysHeld & 16384) != 0 && !falling && !jumping && !climbing && !inTree && !hanging && !onRope) {
                            if (GameCanvas.hero.animation == 24) {
                                GameCanvas.hero.setAnimation(26);
                            }
                            moveStep = 4;
                            boolean canMove = GameCanvas.isFloorAt(GameCanvas.heroX + moveStep + 12, GameCanvas.heroY);
                            boolean canDrop = GameCanvas.isOpenAt(GameCanvas.heroX + moveStep + 12, GameCanvas.heroY);
                            if (canMove) {
                                int steps = Math.abs(moveStep / 4);
                                for (int n = 0; n < steps && (canMove = !GameCanvas.touchesEntity(GameCanvas.heroX + n * 4, GameCanvas.heroY)); ++n) {
                                }
                            }
                            if (canDrop) {
                                GameCanvas.hero.setAnimation(8 + facing);
                                jumping = false;
                                falling = true;
                                GameCanvas.fallStartY = GameCanvas.heroY + cameraY;
                                moveStep = 20;
                            }
                            if (canMove || canDrop) {
                                if (cameraX + moveStep <= GameCanvas.mapWidth - 240 && GameCanvas.heroX > 48) {
                                    cameraX += moveStep;
                                } else {
                                    GameCanvas.heroX += moveStep;
                                }
                            }
                        }
                        // Bit 4096 turns left and crouches; holding it walks left at crouch speed.
                        if ((GameCanvas.keysPressed & 4096) != 0 && !falling && !jumping && !climbing && !inTree && !hanging && !onRope) {
                            if (facing != 1) {
                                facing = 1;
                            }
                            if (GameCanvas.hero.animation != 25) {
                                GameCanvas.hero.setAnimation(25);
                            }
                            crouching = true;
                        }
                        if ((GameCanvas.keysHeld & 4096) != 0 && !falling && !jumping && !climbing && !inTree && !hanging && !onRope) {
                            if (GameCanvas.hero.animation == 25) {
                                GameCanvas.hero.setAnimation(27);
                            }
                            moveStep = -4;
                            boolean canMove = GameCanvas.isFloorAt(heroX + moveStep - 12, GameCanvas.heroY);
                            boolean canDrop = GameCanvas.isOpenAt(heroX + moveStep - 12, GameCanvas.heroY);
                            if (canMove) {
                                int steps = Math.abs(moveStep / 4);
                                for (int n = 0; n < steps && (canMove = !GameCanvas.touchesEntity(GameCanvas.heroX - n * 4, GameCanvas.heroY)); ++n) {
                                }
                            }
                            if (canDrop) {
                                GameCanvas.hero.setAnimation(8 + facing);
                                jumping = false;
                                falling = true;
                                GameCanvas.fallStartY = GameCanvas.heroY + cameraY;
                                moveStep = -20;
                            }
                            if (canMove || canDrop) {
                                if (cameraX + moveStep >= 0 && GameCanvas.heroX < 192) {
                                    cameraX += moveStep;
                                } else {
                                    GameCanvas.heroX += moveStep;
                                }
                            }
                        }
                        // Down on a rope looks for rope tiles 16, 24 and 32 pixels behind at rope
                        // height; without one the hero falls, otherwise it descends.
                        if ((GameCanvas.keysPressed & 2) != 0 && onRope) {
                            GameCanvas.hero.setAnimation(32);
                            boolean found = false;
                            for (int n = 0; n < 3 && !(found = GameCanvas.isRopeAt(heroX - 16 - n * 8, GameCanvas.heroY - 24)); ++n) {
                            }
                            if (!found) {
                                GameCanvas.hero.setAnimation(8 + facing);
                                falling = true;
                                GameCanvas.fallStartY = GameCanvas.heroY + cameraY;
                                onRope = false;
                            } else {
                                GameCanvas.vertStep = 16;
                                int steps = Math.abs(vertStep / 8);
                                boolean stopped = false;
                                // Probes the feet at offsets 0, 8 and 16 and stops at the first
                                // one that is not open, leaving vertStep at that offset, or at 16
                                // when all three are open.
                                for (int n = 0; n < steps + 1; ++n) {
                                    GameCanvas.vertStep = n * 8;
                                    if (stopped = !GameCanvas.isWalkable(GameCanvas.heroX, GameCanvas.heroY + GameCanvas.vertStep)) break;
                                }
                                // A probe off the map forces a 16-pixel drop, and once the hero is
                                // below the screen bottom all health is removed.
                                if (outOfBounds) {
                                    GameCanvas.vertStep = 16;
                                }
                                if (GameCanvas.vertStep != 0) {
                                    if (cameraY + vertStep > GameCanvas.mapHeight - 320) {
                                        GameCanvas.heroY += GameCanvas.vertStep;
                                    } else {
                                        cameraY += vertStep;
                                    }
                                }
                                if (outOfBounds && stopped && GameCanvas.heroY > 320) {
                                    GameCanvas.addHealth(-100);
                                }
                            }
                        }
                        // Down leaves a tree, starts a climb down a ladder, or crouches; the
                        // ladder case needs a floor tile at the feet with ladder code 9 a tile
                        // height (48 pixels) below.
                        if ((GameCanvas.keysPressed & 2) != 0 && !onRope && !falling && !jumping) {
                            if (inTree) {
                                GameCanvas.hero.setAnimation(20 + facing);
                                inTree = false;
                            } else {
                                if (!crouching && !climbing && !hanging && !onRope) {
                                    boolean canClimb = false;
                                    GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + GameCanvas.heroX + moveStep, GameCanvas.cameraY + GameCanvas.heroY);
                                    GameCanvas.tileCodeBelow = GameCanvas.tileAt(GameCanvas.cameraX + GameCanvas.heroX + moveStep, GameCanvas.cameraY + GameCanvas.heroY + 48);
                                    if ((GameCanvas.tileCode == 5 || GameCanvas.tileCode == 15 || GameCanvas.tileCode == 3 || GameCanvas.tileCode == 13) && GameCanvas.tileCodeBelow == 9) {
                                        canClimb = true;
                                    }
                                    if (exitOpen && GameCanvas.tileCode == 17) {
                                        canClimb = true;
                                    }
                                    if (canClimb) {
                                        GameCanvas.hero.setAnimation(16 + facing);
                                        climbing = true;
                                    } else {
                                        GameCanvas.hero.setAnimation(28 + facing);
                                        crouching = true;
                                    }
                                }
                                // A climb that has just started ends at once if the feet are
                                // already on a floor tile with no ladder below.
                                if (climbing) {
                                    boolean atEnd = false;
                                    GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + GameCanvas.heroX + moveStep, GameCanvas.cameraY + GameCanvas.heroY);
                                    GameCanvas.tileCodeBelow = GameCanvas.tileAt(GameCanvas.cameraX + GameCanvas.heroX + moveStep, GameCanvas.cameraY + GameCanvas.heroY + 48);
                                    if ((exitOpen && GameCanvas.tileCode == 17 || GameCanvas.tileCode == 15 || GameCanvas.tileCode == 5 || GameCanvas.tileCode == 3 || GameCanvas.tileCode == 13 || GameCanvas.tileCode == 13) && GameCanvas.tileCodeBelow != 9) {
                                        atEnd = true;
                                    }
                                    if (atEnd) {
                                        GameCanvas.hero.setAnimation(0 + facing);
                                        GameCanvas.dropToGround();
                                        climbing = false;
                                    }
                                }
                            }
                        }
                        // Holding down while hanging from a ledge lets go: the hero moves 64
                        // pixels down and falls.
                        if ((GameCanvas.keysHeld & 2) != 0 && hanging && !onRope) {
                            hanging = false;
                            GameCanvas.heroY += 64;
                            GameCanvas.hero.setAnimation(8 + facing);
                            jumping = false;
                            falling = true;
                            GameCanvas.fallStartY = GameCanvas.heroY + cameraY;
                            GameCanvas.moveStep = -20;
                        }
                        // Holding down while climbing descends 8 pixels per frame until a floor
                        // tile is reached with no ladder below, then the hero stands on it.
                        if ((GameCanvas.keysHeld & 2) != 0 && climbing) {
                            boolean atEnd = false;
                            GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + GameCanvas.heroX + moveStep, GameCanvas.cameraY + GameCanvas.heroY);
                            GameCanvas.tileCodeBelow = GameCanvas.tileAt(GameCanvas.cameraX + GameCanvas.heroX + moveStep, GameCanvas.cameraY + GameCanvas.heroY + 48);
                            if ((exitOpen && GameCanvas.tileCode == 17 || GameCanvas.tileCode == 5 || GameCanvas.tileCode == 15 || GameCanvas.tileCode == 3 || GameCanvas.tileCode == 13) && GameCanvas.tileCodeBelow != 9) {
                                atEnd = true;
                            }
                            if (atEnd) {
                                GameCanvas.hero.setAnimation(0 + facing);
                                GameCanvas.dropToGround();
                                climbing = false;
                            } else {
                                if (GameCanvas.hero.animation != 14 + facing) {
                                    GameCanvas.hero.setAnimation(14 + facing);
                                }
                                GameCanvas.vertStep = 8;
                                if (cameraY + vertStep > GameCanvas.mapHeight - 320) {
                                    GameCanvas.heroY += GameCanvas.vertStep;
                                } else {
                                    cameraY += vertStep;
                                }
                                if (GameCanvas.climbDir != 3) {
                                    GameCanvas.climbDir = 3;
                                }
                            }
                        }
                        // Up while hanging pulls the hero onto the ledge: 20 pixels forward and 24
                        // up, taken by the camera when it can move up and by the hero otherwise.
                        if ((GameCanvas.keysPressed & 1) != 0 && hanging && !onRope) {
                            hanging = false;
                            GameCanvas.hero.setAnimation(10 + facing);
                            GameCanvas.heroX = facing == 0 ? GameCanvas.heroX + 20 : GameCanvas.heroX - 20;
                            if (cameraY - 24 < 0) {
                                GameCanvas.heroY -= 24;
                                System.out.println("hangup 24");
                            } else {
                                cameraY -= 24;
                            }
                            GameCanvas.scrollVelY = 0;
                            System.out.println("hangup");
                            jumping = false;
                            GameCanvas.dropToGround();
                        }
                        // Up tries, in order: stand from a crouch when there is head room, finish
                        // a climb at a floor tile, start a ladder climb at code 9 above, hang on
                        // or step onto a ledge ahead, or enter a tree or jump.
                        if ((GameCanvas.keysPressed & 1) != 0 && !jumping) {
                            if (crouching) {
                                boolean canStand = false;
                                GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + GameCanvas.heroX + moveStep, GameCanvas.cameraY + GameCanvas.heroY - 48);
                                if (!exitOpen && GameCanvas.tileCode == 17 || GameCanvas.tileCode == 0 || GameCanvas.tileCode == 9 || GameCanvas.tileCode == 11) {
                                    canStand = true;
                                }
                                if (canStand) {
                                    GameCanvas.hero.setAnimation(0 + facing);
                                    crouching = false;
                                }
                            } else if (climbing) {
                                boolean atEnd = false;
                                GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + GameCanvas.heroX + GameCanvas.moveStep, GameCanvas.cameraY + GameCanvas.heroY);
                                if (exitOpen && GameCanvas.tileCode == 17 || GameCanvas.tileCode == 5 || GameCanvas.tileCode == 15 || GameCanvas.tileCode == 3 || GameCanvas.tileCode == 13) {
                                    atEnd = true;
                                }
                                if (atEnd) {
                                    GameCanvas.hero.setAnimation(0 + facing);
                                    GameCanvas.dropToGround();
                                    climbing = false;
                                }
                            } else {
                                boolean ladderAbove = false;
                                GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + GameCanvas.heroX + moveStep, GameCanvas.cameraY + GameCanvas.heroY - 48);
                                if (GameCanvas.tileCode == 9) {
                                    ladderAbove = true;
                                }
                                if (ladderAbove) {
                                    if (GameCanvas.hero.animation == 0 + facing) {
                                        GameCanvas.hero.setAnimation(16 + facing);
                                        climbing = true;
                                    }
                                } else {
                                    boolean ledge = false;
                                    boolean highLedge = false;
                                    // Ledge probes are 20 pixels ahead in the facing direction:
                                    // code 3 at head height is a low ledge the hero steps up onto,
                                    // and code 13 at 80 pixels up is a high ledge to hang from.
                                    GameCanvas.tileCode = GameCanvas.tileAt(facing == 0 ? GameCanvas.cameraX + GameCanvas.heroX + 20 : GameCanvas.cameraX + GameCanvas.heroX - 20, GameCanvas.cameraY + GameCanvas.heroY - 48);
                                    if (GameCanvas.tileCode == 3) {
                                        ledge = true;
                                    }
                                    GameCanvas.tileCode = GameCanvas.tileAt(facing == 0 ? GameCanvas.cameraX + GameCanvas.heroX + 20 : GameCanvas.cameraX + GameCanvas.heroX - 20, GameCanvas.cameraY + GameCanvas.heroY - 80);
                                    if (GameCanvas.tileCode == 13) {
                                        highLedge = true;
                                    }
                                    if (highLedge) {
                                        if (GameCanvas.hero.animation == 0 + facing) {
                                            GameCanvas.hero.setAnimation(12 + facing);
                                            GameCanvas.grabHighLedge();
                                            hanging = true;
                                            jumping = false;
                                        }
                                    } else if (ledge) {
                                        GameCanvas.hero.setAnimation(10 + facing);
                                        GameCanvas.heroX = facing == 0 ? GameCanvas.heroX + 20 : GameCanvas.heroX - 20;
                                        GameCanvas.heroY -= 48;
                                        jumping = false;
                                        GameCanvas.dropToGround();
                                    } else if (GameCanvas.hero.animation == 0 + facing && !inTree && !jumping && !falling) {
                                        boolean canJump = false;
                                        boolean atTree = false;
                                        // A jump needs an open tile 64 pixels above; code 11 there
                                        // is a tree, entered instead of jumping unless an enemy
                                        // has spotted the hero.
                                        GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + GameCanvas.heroX + moveStep, GameCanvas.cameraY + GameCanvas.heroY - 64);
                                        if (!exitOpen && GameCanvas.tileCode == 17 || GameCanvas.tileCode == 0 || GameCanvas.tileCode == 11) {
                                            canJump = true;
                                        }
                                        if (GameCanvas.tileCode == 11) {
                                            atTree = true;
                                        }
                                        if (atTree && !spotted) {
                                            GameCanvas.hero.setAnimation(18 + facing);
                                            inTree = true;
                                        } else if (canJump) {
                                            GameCanvas.hero.setAnimation(4 + facing);
                                            // jumpStartY holds the world Y at which the jump began.
                                            GameCanvas.jumpStartY = GameCanvas.heroY + cameraY;
                                            jumping = true;
                                            GameCanvas.jumpBlocked = false;
                                        }
                                    }
                                }
                            }
                        }
                        // Holding up while climbing rises 8 pixels per frame until a floor tile is
                        // reached with open space 24 pixels above, then the hero steps 16 pixels
                        // up and stands.
                        if ((GameCanvas.keysHeld & 1) != 0 && climbing) {
                            boolean atEnd = false;
                            GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + GameCanvas.heroX + moveStep, GameCanvas.cameraY + GameCanvas.heroY);
                            GameCanvas.tileCodeBelow = GameCanvas.tileAt(GameCanvas.cameraX + GameCanvas.heroX + moveStep, GameCanvas.cameraY + GameCanvas.heroY - 24);
                            if ((exitOpen && GameCanvas.tileCode == 17 || GameCanvas.tileCode == 5 || GameCanvas.tileCode == 15 || GameCanvas.tileCode == 3 || GameCanvas.tileCode == 13) && GameCanvas.tileCodeBelow == 0) {
                                atEnd = true;
                            }
                            if (atEnd) {
                                GameCanvas.hero.setAnimation(0 + facing);
                                GameCanvas.heroY -= 16;
                                GameCanvas.dropToGround();
                                climbing = false;
                            } else {
                                if (GameCanvas.hero.animation != 14 + facing) {
                                    GameCanvas.hero.setAnimation(14 + facing);
                                }
                                GameCanvas.vertStep = -8;
                                if (cameraY + vertStep < 0) {
                                    GameCanvas.heroY += GameCanvas.vertStep;
                                } else {
                                    cameraY += vertStep;
                                }
                                if (GameCanvas.climbDir != 2) {
                                    GameCanvas.climbDir = 2;
                                }
                            }
                        }
                        // With no keys held, walking and crawling animations return to standing or
                        // crouching, a paused climb holds its pose, a standing hero is snapped
                        // onto the floor, and scroll speeds reset unless the camera is still
                        // catching up.
                        if (GameCanvas.keysHeld == 0) {
                            if (GameCanvas.hero.animation == 2 || GameCanvas.hero.animation == 3 || GameCanvas.hero.animation == 2 || GameCanvas.hero.animation == 3) {
                                GameCanvas.hero.setAnimation(0 + facing);
                            }
                            if (GameCanvas.hero.animation == 26 || GameCanvas.hero.animation == 27) {
                                GameCanvas.hero.setAnimation(24 + facing);
                            }
                            if (GameCanvas.hero.animation == 14 + facing) {
                                GameCanvas.hero.setAnimation(16 + facing);
                            }
                            if (GameCanvas.hero.animation == 0 + facing || GameCanvas.hero.animation == 24 + facing) {
                                GameCanvas.dropToGround();
                            }
                            GameCanvas.moveStep = 0;
                            GameCanvas.vertStep = 0;
                            if (!scrolling) {
                                scrollVelX = 0;
                                scrollVelY = 0;
                            }
                        }
                    }
                    // Checks the 8-pixel cell under the hero's feet for code 15, the code
                    // markPortalTiles writes under moving platforms.
                    int tileX = (heroX + cameraX) / 8;
                    int tileY = (GameCanvas.heroY + cameraY) / 8;
                    if (tileY >= 0 && tileY < GameCanvas.mapHeight / 8 && tileX >= 0 && tileX < GameCanvas.mapWidth / 8) {
                        onPortal = GameCanvas.tileGrid[tileX][tileY] == 15;
                    } else {
                        onPortal = false;
                    }
                    if (onPortal) {
                        portalIndex = GameCanvas.findPortalAt();
                    }
                    // After scrollCamera, any camera overshoot is moved into the hero's screen
                    // position so the world position is kept; for example cameraX -8 becomes heroX
                    // - 8 with cameraX 0.
                    GameCanvas.scrollCamera();
                    if (cameraX < 0) {
                        GameCanvas.heroX += cameraX;
                        cameraX = 0;
                    }
                    if (cameraX > GameCanvas.mapWidth - 240) {
                        GameCanvas.heroX += cameraX - (GameCanvas.mapWidth - 240);
                        cameraX = GameCanvas.mapWidth - 240;
                    }
                    if (cameraY < 0) {
                        GameCanvas.heroY += cameraY;
                        cameraY = 0;
                    }
                    if (cameraY > GameCanvas.mapHeight - 320) {
                        GameCanvas.heroY += cameraY - (GameCanvas.mapHeight - 320);
                        cameraY = GameCanvas.mapHeight - 320;
                    }
                    // Keeps the hero between screen x 4 and 236.
                    if (GameCanvas.heroX < 4) {
                        GameCanvas.heroX = 4;
                    }
                    if (GameCanvas.heroX > 236) {
                        GameCanvas.heroX = 236;
                    }
                    // HUD and particles are drawn after the world so they stay on top.
                    this.drawWorld(graphics);
                    this.drawHud(graphics);
                    GameCanvas.drawParticles(graphics);
                    // power-up countdown advances once per elapsed second
                    if (GameCanvas.lastSecs != GameCanvas.secs) {
                        if (powerOn) {
                            --powerTimer;
                            if (powerTimer <= 0) {
                                powerOn = false;
                                powerFading = true;
                                fadeTimer = 10;
                                try {
                                    SpriteSheet.images[0] = Image.createImage("/0.png");
                                } catch (Exception exception) {
                                }
                            }
                        } else if (powerFading) {
                            --fadeTimer;
                            if (fadeTimer <= 0) {
                                powerFading = false;
                            }
                        }
                    }
                    // Death waits while hurtLock is set, so the hurt animation can play first.
                    if (!hurtLock && GameCanvas.health <= 0) {
                        GameCanvas.state = 33;
                    }
                    // The hero counts as underwater when the point 40 pixels above the feet is
                    // below the surface at mapHeight - waterLevel, and then loses 1 health per
                    // frame.
                    if (hasWater) {
                        underwater = GameCanvas.heroY + cameraY - 40 > GameCanvas.mapHeight - GameCanvas.waterLevel;
                        if (underwater) {
                            GameCanvas.addHealth(-1);
                        }
                    }
                    // Finishing a level unlocks the next one (up to 7) and saves it before the
                    // closing wipe of state 33.
                    if (levelDone) {
                        if (unlockedLevels < levelNo + 1 && unlockedLevels != 7) {
                            unlockedLevels = levelNo + 1;
                            GameCanvas.saveProgress();
                        }
                        GameCanvas.state = 33;
                    }
                    GameCanvas.updateParticles();
                    this.updateActors();
                    return;
                }
                // Pause entry: clears input so the pause key does not also act in the menu,
                // records the state to resume and freezes the clock.
                GameCanvas.keysPressed = 0;
                GameCanvas.keysHeld = 0;
                GameCanvas.returnState = GameCanvas.state;
                GameCanvas.state = 36;
                GameCanvas.pauseTimer();
                GameCanvas.selection = 0;
                GameCanvas.timing = false;
                return;
            }
            // Entry to look mode: records hero and camera so look mode can restore them exactly.
            case 17: {
                GameCanvas.frameCount = 0;
                GameCanvas.savedHeroX = GameCanvas.heroX;
                GameCanvas.savedHeroY = GameCanvas.heroY;
                GameCanvas.savedCameraX = cameraX;
                GameCanvas.savedCameraY = cameraY;
                GameCanvas.state = 18;
                return;
            }
            // Look mode: the camera moves 16 pixels per frame but stays within a screen of the
            // hero's saved world point, so the hero never leaves the view; bit 131072 pauses.
            case 18: {
                // free look around the hero
                if ((GameCanvas.keysHeld & 131072) != 0) {
                    GameCanvas.keysHeld = 0;
                    GameCanvas.returnState = GameCanvas.state;
                    GameCanvas.state = 36;
                    GameCanvas.pauseTimer();
                    GameCanvas.selection = 0;
                    GameCanvas.timing = false;
                    return;
                }
                if ((GameCanvas.keysPressed & 16) == 0 && (GameCanvas.keysPressed & 32) == 0) {
                    int oldCameraX = cameraX;
                    int oldCameraY = cameraY;
                    if ((GameCanvas.keysHeld & 4) != 0) {
                        cameraX -= 16;
                    }
                    if ((GameCanvas.keysHeld & 8) != 0) {
                        cameraX += 16;
                    }
                    if ((GameCanvas.keysHeld & 1) != 0) {
                        cameraY -= 16;
                    }
                    if ((GameCanvas.keysHeld & 2) != 0) {
                        cameraY += 16;
                    }
                    int worldX = GameCanvas.savedCameraX + GameCanvas.savedHeroX;
                    int worldY = GameCanvas.savedCameraY + GameCanvas.savedHeroY;
                    if (cameraX < worldX - 240) {
                        cameraX = worldX - 240;
                    }
                    if (cameraX > worldX) {
                        cameraX = worldX;
                    }
                    if (cameraY < worldY - 320) {
                        cameraY = worldY - 320;
                    }
                    if (cameraY > worldY) {
                        cameraY = worldY;
                    }
                    if (cameraX < 0) {
                        cameraX = 0;
                    }
                    if (cameraX > GameCanvas.mapWidth - 240) {
                        cameraX = GameCanvas.mapWidth - 240;
                    }
                    if (cameraY < 0) {
                        cameraY = 0;
                    }
                    if (cameraY > GameCanvas.mapHeight - 320) {
                        cameraY = GameCanvas.mapHeight - 320;
                    }
                    // The hero's screen position moves against the camera so the hero stays put in
                    // the world.
                    GameCanvas.heroX -= cameraX - oldCameraX;
                    GameCanvas.heroY -= cameraY - oldCameraY;
                    this.drawWorld(graphics);
                    // The green frame is skipped every fifth frame so it blinks; frameCount wraps
                    // at 420.
                    if (GameCanvas.frameCount % 5 != 0) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0xFF00);
                        graphics.fillRect(0, 0, 240, 2);
                        graphics.fillRect(0, 0, 2, 304);
                        graphics.fillRect(0, 302, 240, 2);
                        graphics.fillRect(238, 0, 2, 304);
                    }
                    ++frameCount;
                    if (frameCount >= 420) {
                        GameCanvas.frameCount = 0;
                    }
                    return;
                }
                // Action or bit 32 leaves look mode with the saved positions restored and a full
                // background redraw.
                GameCanvas.heroX = GameCanvas.savedHeroX;
                GameCanvas.heroY = GameCanvas.savedHeroY;
                cameraX = GameCanvas.savedCameraX;
                cameraY = GameCanvas.savedCameraY;
                GameCanvas.state = 16;
                redraw = true;
                return;
            }
            // Entry to the exit reveal: the distance to panToX/panToY is split into five integer
            // steps, so the pan can stop up to 4 pixels short of the target; for 0 to 878 the step
            // is 175 and the camera ends at 875.
            case 19: {
                GameCanvas.followCamera = false;
                timer = 0;
                GameCanvas.panStepX = (GameCanvas.panToX - cameraX) / 5;
                GameCanvas.panStepY = (GameCanvas.panToY - cameraY) / 5;
                GameCanvas.state = 20;
            }
            // Moves the camera one step per frame for five frames (timer 0 to 4) while enemies
            // keep updating, then opens the exit in state 23.
            case 20: {
                if ((GameCanvas.keysHeld & 131072) != 0) {
                    GameCanvas.keysHeld = 0;
                    GameCanvas.returnState = GameCanvas.state;
                    GameCanvas.state = 36;
                    GameCanvas.pauseTimer();
                    GameCanvas.selection = 0;
                    GameCanvas.timing = false;
                    return;
                }
                cameraX += GameCanvas.panStepX;
                cameraY += GameCanvas.panStepY;
                this.drawWorld(graphics);
                this.updateActors();
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 40);
                // Letterbox effect: a fixed 40-pixel band at the top and a band growing from y 280
                // by 40 pixels per frame.
                graphics.fillRect(0, 280, 240, timer * 320 / 8);
                if (timer < 4) {
                    ++timer;
                    return;
                }
                GameCanvas.state = 23;
                return;
            }
            // Entry to the pan back: the steps are taken from panFrom to panTo and subtracted, so
            // the camera returns by the same amount it travelled.
            case 21: {
                GameCanvas.panStepX = (GameCanvas.panToX - GameCanvas.panFromX) / 5;
                GameCanvas.panStepY = (GameCanvas.panToY - GameCanvas.panFromY) / 5;
                timer = 0;
                GameCanvas.followCamera = false;
                GameCanvas.state = 22;
            }
            case 22: {
                if ((GameCanvas.keysHeld & 131072) != 0) {
                    GameCanvas.keysHeld = 0;
                    GameCanvas.returnState = GameCanvas.state;
                    GameCanvas.state = 36;
                    GameCanvas.pauseTimer();
                    GameCanvas.selection = 0;
                    GameCanvas.timing = false;
                    return;
                }
                cameraX -= GameCanvas.panStepX;
                cameraY -= GameCanvas.panStepY;
                this.drawWorld(graphics);
                this.updateActors();
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 40);
                graphics.fillRect(0, 280, 240, timer * 320 / 8);
                if (timer < 4) {
                    ++timer;
                    return;
                }
                // After the pan back the hero follows the camera again and the fade-in of state 29
                // returns to play.
                GameCanvas.state = 29;
                GameCanvas.followCamera = true;
                return;
            }
            // Entry to the exit view: switches both exit actors to their open animations before
            // the 21-frame hold of state 24.
            case 23: {
                GameCanvas.followCamera = false;
                GameCanvas.state = 24;
                exitSprite.setAnimation(0);
                exitSprite2.setAnimation(2);
                // Opening the exit sets exitOpen. That changes tile 17 from blocking to floor in
                // every tile test.
                exitOpen = true;
                timer = 0;
            }
            case 24: {
                if ((GameCanvas.keysHeld & 131072) != 0) {
                    GameCanvas.keysHeld = 0;
                    GameCanvas.returnState = GameCanvas.state;
                    GameCanvas.state = 36;
                    GameCanvas.pauseTimer();
                    GameCanvas.selection = 0;
                    GameCanvas.timing = false;
                    return;
                }
                this.drawWorld(graphics);
                this.updateActors();
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 40);
                graphics.fillRect(0, 280, 240, timer * 320 / 8);
                ++timer;
                if (timer > 20) {
                    GameCanvas.state = 21;
                }
                return;
            }
            // Entry to the message box: loads messageSection laid out in 230x50 text boxes with
            // alignment 1, so drawText draws left-aligned pages.
            case 25: {
                GameCanvas.state = 26;
                timer = 0;
                GameCanvas.slideSpeed = 0;
                System.out.println("ci= " + messageSection);
                GameCanvas.showTextBox(GameCanvas.messageSection, 1, 230, 50);
            }
            // Message box: the box opens over a few frames, then shows one page at a time over the
            // world; paging past the last page returns to play.
            case 26: {
                // in-game message box
                if ((GameCanvas.keysHeld & 131072) != 0) {
                    GameCanvas.keysHeld = 0;
                    GameCanvas.returnState = GameCanvas.state;
                    GameCanvas.state = 36;
                    GameCanvas.pauseTimer();
                    GameCanvas.selection = 0;
                    GameCanvas.timing = false;
                    return;
                }
                if (GameCanvas.keysPressed != 0) {
                    if ((GameCanvas.keysPressed & 16) != 0 || (GameCanvas.keysPressed & 131072) != 0) {
                        ++scroll;
                    }
                    if ((GameCanvas.keysPressed & 1) != 0) {
                        --scroll;
                    }
                    if ((GameCanvas.keysPressed & 2) != 0) {
                        ++scroll;
                    }
                    if (scroll < 0) {
                        scroll = pageCount - 1;
                    }
                    if (scroll > pageCount - 1) {
                        GameCanvas.state = 16;
                        // Section 21 is the one touchesEntity shows for type 11, and closing it
                        // finishes the level.
                        if (GameCanvas.messageSection == 21) {
                            GameCanvas.levelDone = true;
                        }
                        return;
                    }
                }
                this.drawWorld(graphics);
                if (timer < 20) {
                    // The open animation accelerates: timer advances by slideSpeed, which grows by
                    // one per frame, so timer runs 0, 0, 1, 3, 6, 10, 15, 21 and the box is full
                    // size on the eighth frame; boxSize is timer * 60 / 20 pixels.
                    int boxSize = timer * 60 / 20;
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 290 - boxSize / 2, 240, boxSize);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(0, 290 - boxSize / 2, 239, boxSize - 1);
                    timer += slideSpeed;
                    ++slideSpeed;
                    return;
                }
                timer = 20;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 260, 240, 60);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(0, 260, 239, 59);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                GameCanvas.drawText(graphics, scroll + 1, 5, 265);
                return;
            }
            // Entry to a closing wipe that leads into the exit reveal of state 19.
            case 27: {
                timer = 0;
                GameCanvas.state = 28;
            }
            case 28: {
                if ((GameCanvas.keysHeld & 131072) != 0) {
                    GameCanvas.keysHeld = 0;
                    GameCanvas.returnState = GameCanvas.state;
                    GameCanvas.state = 36;
                    GameCanvas.pauseTimer();
                    GameCanvas.selection = 0;
                    GameCanvas.timing = false;
                    return;
                }
                this.drawWorld(graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                // Bands grow from the top and bottom by 5 pixels per frame, reaching 40 pixels
                // after 8 frames.
                graphics.fillRect(0, 0, 240, timer * 320 / 64);
                graphics.fillRect(0, 320 - timer * 320 / 64, 240, timer * 320 / 64);
                ++timer;
                if (timer > 8) {
                    GameCanvas.state = 19;
                }
                return;
            }
            // Entry to the fade back into play after the pan back.
            case 29: {
                timer = 0;
                GameCanvas.state = 30;
            }
            case 30: {
                if ((GameCanvas.keysHeld & 131072) != 0) {
                    GameCanvas.keysHeld = 0;
                    GameCanvas.returnState = GameCanvas.state;
                    GameCanvas.state = 36;
                    GameCanvas.pauseTimer();
                    GameCanvas.selection = 0;
                    GameCanvas.timing = false;
                    return;
                }
                this.drawWorld(graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                // Bands shrink from 40 pixels to 0 over eight frames; afterwards input is cleared
                // and startTimer restarts the clock at zero.
                graphics.fillRect(0, 0, 240, (8 - timer) * 320 / 64);
                graphics.fillRect(0, 320 - (8 - timer) * 320 / 64, 240, (8 - timer) * 320 / 64);
                ++timer;
                if (timer > 8) {
                    GameCanvas.state = 16;
                    GameCanvas.keysHeld = 0;
                    GameCanvas.keysPressed = 0;
                    GameCanvas.startTimer();
                }
                return;
            }
            // Entry to the fade-in after level loading.
            case 31: {
                timer = 0;
                GameCanvas.state = 32;
            }
            case 32: {
                if ((GameCanvas.keysHeld & 131072) != 0) {
                    GameCanvas.keysHeld = 0;
                    GameCanvas.returnState = GameCanvas.state;
                    GameCanvas.state = 36;
                    GameCanvas.pauseTimer();
                    GameCanvas.selection = 0;
                    GameCanvas.timing = false;
                    return;
                }
                this.drawWorld(graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                // Bands start at 160 pixels each, covering the screen, and shrink by 20 pixels per
                // frame; the clock starts when play begins.
                graphics.fillRect(0, 0, 240, (8 - timer) * 320 / 16);
                graphics.fillRect(0, 320 - (8 - timer) * 320 / 16, 240, (8 - timer) * 320 / 16);
                ++timer;
                if (timer > 8) {
                    GameCanvas.state = 16;
                    GameCanvas.startTimer();
                }
                return;
            }
            // Entry to the closing wipe after a death or a finished level.
            case 33: {
                timer = 0;
                GameCanvas.state = 34;
            }
            case 34: {
                if ((GameCanvas.keysHeld & 131072) != 0) {
                    GameCanvas.keysHeld = 0;
                    GameCanvas.returnState = GameCanvas.state;
                    GameCanvas.state = 36;
                    GameCanvas.pauseTimer();
                    GameCanvas.selection = 0;
                    GameCanvas.timing = false;
                    return;
                }
                this.drawWorld(graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                // Bands grow from the centre by 20 pixels per frame; after frame 10 they cover the
                // screen and the outcome is decided.
                graphics.fillRect(0, 160 - timer * 320 / 16, 240, timer * 320 / 16);
                graphics.fillRect(0, 160, 240, timer * 320 / 16);
                ++timer;
                if (timer <= 10) return;
                // A finished level loads the next one up to level 7; finishing level 7 returns to
                // the main menu.
                if (levelDone) {
                    if (levelNo < 7) {
                        ++levelNo;
                        levelRule = levelRules[levelNo];
                        GameCanvas.state = 14;
                        return;
                    }
                    GameCanvas.state = 5;
                    return;
                }
                if (health > 0) return;
                // A death costs a life; with none left the continue prompt appears.
                --lives;
                if (lives <= 0) {
                    GameCanvas.state = 35;
                    return;
                }
                // Losing a life restarts the level.
                levelRule = levelRules[levelNo];
                GameCanvas.state = 14;
                return;
            }
            // Continue prompt: row 0 is yes and row 1 is no, and the highlight is drawn under the
            // selected row at 116 + (height + 4) * (selection + 1).
            case 35: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(continueQuestion, 120, 116, 17);
                int n = font.getHeight();
                graphics.setColor(0xEDBA48);
                graphics.fillRect(70, 116 + (n + 4) * (selection + 1), 100, n);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(noLabel, 120, 116 + (n + 4) * 2, 17);
                graphics.drawString(yesLabel, 120, 116 + (n + 4), 17);
                if ((GameCanvas.keysPressed & 1) != 0) {
                    --selection;
                }
                if ((GameCanvas.keysPressed & 2) != 0) {
                    ++selection;
                }
                if (selection < 0) {
                    selection = 1;
                }
                if (selection > 1) {
                    selection = 0;
                }
                // Confirm is read from keysHeld rather than keysPressed, so a key still held when
                // the prompt appears acts at once.
                if ((GameCanvas.keysHeld & 131072) == 0 && (GameCanvas.keysHeld & 16) == 0) {
                    return;
                }
                // No returns to the main menu with the clock reset; yes reloads the current level.
                if (selection == 1) {
                    GameCanvas.state = 5;
                    GameCanvas.resetTimer();
                    selection = 0;
                    return;
                }
                GameCanvas.state = 14;
                return;
            }
            // Pause menu drawn over the frozen last frame: four rows of font height + 2 pixels,
            // with a red bar under the selected row.
            case 36: {
                // pause menu
                int n10 = font.getHeight();
                graphics.setColor(0);
                graphics.fillRect(60, 100, 120, n10 * 6 + 6);
                graphics.setColor(0xFF0000);
                graphics.drawRect(60, 100, 120, n10 * 6 + 6);
                graphics.setColor(0xFF0000);
                graphics.fillRect(70, 100 + n10 + selection * (n10 + 2), 100, n10 - 2);
                graphics.setColor(0xFFFFFF);
                for (int n = 0; n < 4; ++n) {
                    String string = GameCanvas.pauseMenuItems[n];
                    if (n == 1) {
                        string = string + " " + (soundOn ? onLabel : offLabel);
                    }
                    graphics.drawString(string, 120, 100 + n10 + (n10 + 2) * n, 17);
                }
                if ((GameCanvas.keysPressed & 1) != 0) {
                    --selection;
                }
                if ((GameCanvas.keysPressed & 2) != 0) {
                    ++selection;
                }
                if (selection < 0) {
                    selection = 3;
                }
                if (selection > 3) {
                    selection = 0;
                }
                if ((GameCanvas.keysPressed & 16) == 0 && (GameCanvas.keysPressed & 131072) == 0) {
                    return;
                }
                switch (selection) {
                    case 0: {
                        // Resume returns to the recorded state and restarts the clock base;
                        // clearing keysHeld keeps the confirm key from acting in play.
                        GameCanvas.state = returnState;
                        GameCanvas.resumeTimer();
                        GameCanvas.keysHeld = 0;
                        return;
                    }
                    case 1: {
                        soundOn = !soundOn;
                        if (!soundOn) {
                            GameCanvas.releaseMusic();
                            return;
                        }
                        break;
                    }
                    case 2: {
                        GameCanvas.state = 5;
                        GameCanvas.resetTimer();
                        selection = 0;
                        return;
                    }
                    case 3: {
                        GameCanvas.exitRequested = true;
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Game loop: each pass repaints and waits for paint to finish, and paint pads each frame to at
     * least 50 ms, so the game runs at up to 20 frames per second until exitRequested is set.
     */
    public final void run() {
        Thread.yield();
        GameCanvas.state = 0;
        while (!exitRequested) {
            this.repaint();
            this.serviceRepaints();
        }
        GameCanvas.releaseMusic();
        // Ends the application through the static MIDlet instance after the player is released.
        uMIDlet.instance.notifyDestroyed();
    }

    /**
     * Order per frame: key edges are computed before rendering, the frame is padded to 50 ms, then
     * lastSecs takes secs before updateTimer moves it, so the next frame sees a change exactly
     * when a new second started.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        GameCanvas.updateKeyState();
        // Re-created each frame because the Graphics handed to paint may differ between calls.
        this.directGfx = DirectUtils.getDirectGraphics(graphics);
        long l = System.currentTimeMillis();
        this.renderFrame(graphics);
        while (System.currentTimeMillis() - l < 50L) {
            Thread.yield();
        }
        GameCanvas.lastSecs = secs;
        if (timing) {
            GameCanvas.updateTimer();
        }
    }

    private static void resetTimer() {
        GameCanvas.timerStart = 0L;
        GameCanvas.secs = 0;
        GameCanvas.mins = 0;
        GameCanvas.timing = false;
    }

    private static void startTimer() {
        GameCanvas.timerStart = System.currentTimeMillis();
        GameCanvas.secs = 0;
        GameCanvas.mins = 0;
        GameCanvas.prevSecs = 0;
        GameCanvas.prevMins = 0;
        GameCanvas.timing = true;
    }

    /**
     * Folds the shown time into prevSecs/prevMins; secs and mins already include the earlier
     * carry, so nothing is counted twice.
     */
    private static void pauseTimer() {
        GameCanvas.prevSecs = secs;
        GameCanvas.prevMins = mins;
        GameCanvas.timing = false;
    }

    /**
     * Restarts the base time only; the carried prevSecs/prevMins keep the time before the pause.
     */
    private static void resumeTimer() {
        GameCanvas.timerStart = System.currentTimeMillis();
        GameCanvas.timing = true;
    }

    /**
     * Total time is prevMins:prevSecs plus the seconds since timerStart. Example: paused at 1:10
     * and resumed 5 seconds ago gives mins (5 + 10) / 60 + 1 = 1 and secs 15. A negative elapsed
     * time, such as after the clock was set back, restarts the base.
     */
    private static void updateTimer() {
        long l;
        if ((l = System.currentTimeMillis() - timerStart) < 0L) {
            l = 0L;
            GameCanvas.timerStart = System.currentTimeMillis();
        }
        GameCanvas.secs = (int)(l / 1000L);
        GameCanvas.mins = (secs + prevSecs) / 60 + prevMins;
        GameCanvas.secs = (secs + prevSecs) % 60;
    }

    /**
     * Called when the canvas is hidden: input is cleared and the game waits on the "press any key"
     * screen. Play (state 16) is resumed into the pause menu with the clock frozen; other states
     * resume as they were. A second hide while already on that screen keeps the first saved state.
     */
    public final void hideNotify() {
        GameCanvas.prevKeys = 0;
        GameCanvas.keysPressed = 0;
        GameCanvas.keysHeld = 0;
        if (GameCanvas.state != 1) {
            GameCanvas.returnState = GameCanvas.state;
            byte resume;
            if (GameCanvas.state == 16) {
                GameCanvas.pauseTimer();
                GameCanvas.selection = 0;
                GameCanvas.timing = false;
                resume = 36;
            } else {
                resume = GameCanvas.state;
            }
            GameCanvas.savedState = resume;
        }
        GameCanvas.state = 1;
        // The player is released; startMusic creates a new one later because player is null.
        GameCanvas.releaseMusic();
    }

    public final void showNotify() {
    }

    /**
     * Creates sheet n, loads its image slot, then reads its data from "/n.o"; read errors leave
     * the sheet as created.
     */
    private static void loadSprite(int n) {
        GameCanvas.sprites[n] = new SpriteSheet();
        SpriteSheet.loadImage(n);
        GameCanvas.resourceName = "/" + n + ".o";
        try {
            GameCanvas.dataStream = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));
            sprites[n].load(GameCanvas.dataStream);
            GameCanvas.dataStream.close();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private static void freeSprite(int n) {
        GameCanvas.sprites[n] = null;
        SpriteSheet.unloadImage(n);
    }

    /**
     * Axis-aligned overlap of two rectangles given as left, top, width, height; the tests are
     * strict, so rectangles that only share an edge do not overlap.
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && y1 < y2 + h2 && x2 < x1 + w1 && y2 < y1 + h1;
    }

    /**
     * Reads two bytes little-endian. At end of stream read returns -1, which becomes 0xFF here
     * rather than an exception.
     */
    public static short readShort(DataInputStream dataInputStream) {
        byte[] byArray = new byte[2];
        try {
            for (int j = 0; j < 2; ++j) {
                byArray[j] = (byte)dataInputStream.read();
            }
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
        return (short)((0xFF & byArray[0]) + (0xFF & byArray[1]) * 256);
    }

    /**
     * Reads four bytes little-endian; for bytes 0x10 0x00 0x00 0x00 the result is 16.
     */
    private static int readInt(DataInputStream dataInputStream) {
        byte[] byArray = new byte[4];
        try {
            for (int j = 0; j < 4; ++j) {
                byArray[j] = (byte)dataInputStream.read();
            }
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
        return (0xFF & byArray[0]) + (0xFF & byArray[1]) * 256 + (0xFF & byArray[2]) * 256 * 256 + (0xFF & byArray[3]) * 256 * 256 * 256;
    }

    /**
     * Little-endian short from a byte array at offset n, adding 256 back to each byte that Java
     * reads as negative. Example: bytes {0x34, 0x12} give 0x1234.
     */
    public static final short readShortAt(byte[] byArray, int n) {
        short s = byArray[n + 1];
        if (s < 0) {
            s = (short)(s + 256);
        }
        s = (short)(s << 8);
        s = (short)(s + byArray[n]);
        if (byArray[n] < 0) {
            s += 256;
        }
        return s;
    }

    /**
     * Drops all per-level arrays so a new level can be loaded into freed memory.
     */
    private static void clearLevelData() {
        GameCanvas.entityCounts = null;
        GameCanvas.spawnX = null;
        GameCanvas.spawnY = null;
        GameCanvas.enemyState = null;
        GameCanvas.doorSprites = null;
        GameCanvas.walkers = null;
        GameCanvas.runners = null;
        GameCanvas.flyers = null;
        GameCanvas.keySprites = null;
        GameCanvas.stoneSprites = null;
        GameCanvas.signSprites = null;
        GameCanvas.portalSprites = null;
        GameCanvas.spawnSlots = null;
        GameCanvas.tileMap = null;
        tileGrid = null;
    }

    /**
     * Level format: width and height as 2-byte little-endian pixels, then (w/16)*(h/16) 4-byte
     * background tiles and (w/8)*(h/8) 1-byte collision codes, each row by row, then for each of
     * 30 types a count byte and that many 4-byte cell indices. Returns the bytes read up to the
     * end of the grids.
     */
    private static int loadLevel(DataInputStream dataInputStream) throws Exception {
        int n7 = 0;
        short n5 = GameCanvas.readShort(dataInputStream);
        short n6 = GameCanvas.readShort(dataInputStream);
        n7 += 4;
        GameCanvas.mapWidth = n5;
        GameCanvas.mapHeight = n6;
        // Arrays are indexed [column][row] while the file is stored row by row, hence the loops
        // with the row outermost.
        GameCanvas.tileMap = new int[n5 / 16][n6 / 16];
        GameCanvas.tileGrid = new byte[n5 / 8][n6 / 8];
        int n3 = n5 / 16;
        int n4 = n6 / 16;
        for (int n2 = 0; n2 < n4; ++n2) {
            for (int n = 0; n < n3; ++n) {
                GameCanvas.tileMap[n][n2] = GameCanvas.readInt(dataInputStream);
                n7 += 4;
            }
        }
        n3 = n5 / 8;
        n4 = n6 / 8;
        for (int n2 = 0; n2 < n4; ++n2) {
            for (int n = 0; n < n3; ++n) {
                GameCanvas.tileGrid[n][n2] = (byte)dataInputStream.readUnsignedByte();
                ++n7;
            }
        }
        // Allocates arrays only for types with entities, and an Actor array for each type that has
        // actors.
        GameCanvas.entityCounts = new byte[30];
        GameCanvas.spawnX = new int[30][];
        GameCanvas.spawnY = new int[30][];
        GameCanvas.enemyState = new int[30][];
        for (int n2 = 0; n2 < 30; ++n2) {
            byte count = (byte)dataInputStream.readUnsignedByte();
            GameCanvas.entityCounts[n2] = count;
            if (count != 0) {
                GameCanvas.spawnX[n2] = new int[count];
                GameCanvas.spawnY[n2] = new int[count];
                GameCanvas.enemyState[n2] = new int[count];
                if (n2 == 13) {
                    GameCanvas.doorSprites = new Actor[GameCanvas.entityCounts[n2]];
                }
                if (n2 == 1) {
                    GameCanvas.walkers = new Actor[GameCanvas.entityCounts[n2]];
                }
                if (n2 == 14) {
                    GameCanvas.flyers = new Actor[GameCanvas.entityCounts[n2]];
                }
                if (n2 == 5) {
                    GameCanvas.runners = new Actor[GameCanvas.entityCounts[n2]];
                }
                if (n2 == 17) {
                    GameCanvas.keySprites = new Actor[GameCanvas.entityCounts[n2]];
                }
                if (n2 == 19) {
                    GameCanvas.gemSprites = new Actor[GameCanvas.entityCounts[n2]];
                }
                if (n2 == 21) {
                    GameCanvas.stoneSprites = new Actor[GameCanvas.entityCounts[n2]];
                }
                if (n2 == 23) {
                    GameCanvas.signSprites = new Actor[GameCanvas.entityCounts[n2]];
                }
                if (n2 == 16) {
                    GameCanvas.portalSprites = new Actor[GameCanvas.entityCounts[n2]];
                    GameCanvas.spawnSlots = new int[GameCanvas.entityCounts[n2]][2];
                }
                for (int n = 0; n < count; ++n) {
                    int n8 = GameCanvas.readInt(dataInputStream);
                    // Converts a cell index to the world centre of that 8-pixel cell. Example:
                    // mapWidth 480 gives 60 columns, so index 125 is column 5, row 2, at (44, 20).
                    GameCanvas.spawnX[n2][n] = n8 % (GameCanvas.mapWidth / 8) * 8 + 4;
                    GameCanvas.spawnY[n2][n] = n8 / (GameCanvas.mapWidth / 8) * 8 + 4;
                    GameCanvas.enemyState[n2][n] = 1;
                    // These types start at state 0; the others start at 1, which touchesEntity
                    // ignores, unless their setup below sets another value.
                    if (n2 == 9 || n2 == 7 || n2 == 13 || n2 == 21 || n2 == 11) {
                        GameCanvas.enemyState[n2][n] = 0;
                    }
                    if (n2 == 13) {
                        GameCanvas.doorSprites[n] = new Actor(2, n);
                        GameCanvas.doorSprites[n].setAnimation(0);
                    }
                    // Places the hero at screen (40, 184), or (200, 184) on level 3, and picks the
                    // camera so the spawn point lies under the hero; the camera is then clamped to
                    // the map and the excess moved into the hero's screen position.
                    if (n2 == 18) {
                        // player start position
                        GameCanvas.heroX = levelNo != 3 ? 40 : 200;
                        GameCanvas.heroY = 184;
                        cameraX = GameCanvas.spawnX[n2][n] - GameCanvas.heroX;
                        cameraY = GameCanvas.spawnY[n2][n] - GameCanvas.heroY;
                        if (cameraX < 0) {
                            GameCanvas.heroX += cameraX;
                            cameraX = 0;
                        }
                        if (cameraX > GameCanvas.mapWidth - 240) {
                            GameCanvas.heroX += cameraX - (GameCanvas.mapWidth - 240);
                            cameraX = GameCanvas.mapWidth - 240;
                        }
                        if (cameraY < 0) {
                            GameCanvas.heroY += cameraY;
                            cameraY = 0;
                        }
                        if (cameraY > GameCanvas.mapHeight - 320) {
                            GameCanvas.heroY += cameraY - (GameCanvas.mapHeight - 320);
                            cameraY = GameCanvas.mapHeight - 320;
                        }
                        if (GameCanvas.heroX < 4) {
                            GameCanvas.heroX = 4;
                        }
                        if (GameCanvas.heroX > 236) {
                            GameCanvas.heroX = 236;
                        }
                    }
                    if (n2 == 1) {
                        GameCanvas.walkers[n] = new Actor(3, n);
                        GameCanvas.walkers[n].offsetX = GameCanvas.spawnX[n2][n];
                        GameCanvas.walkers[n].offsetY = GameCanvas.spawnY[n2][n];
                        GameCanvas.setupWalker(n2, n);
                    }
                    if (n2 == 14) {
                        GameCanvas.flyers[n] = new Actor(13, n);
                        GameCanvas.flyers[n].offsetX = GameCanvas.spawnX[n2][n];
                        GameCanvas.flyers[n].offsetY = GameCanvas.spawnY[n2][n];
                        GameCanvas.flyers[n].setAnimation(0);
                        GameCanvas.enemyState[n2][n] = 0;
                        GameCanvas.flyers[n].cooldown = 10;
                        GameCanvas.flyers[n].phase = 1;
                    }
                    if (n2 == 5) {
                        GameCanvas.runners[n] = new Actor(3, n);
                        GameCanvas.runners[n].offsetX = GameCanvas.spawnX[n2][n];
                        GameCanvas.runners[n].offsetY = GameCanvas.spawnY[n2][n];
                        GameCanvas.setupWalker(n2, n);
                    }
                    if (n2 == 17) {
                        GameCanvas.keySprites[n] = new Actor(8, n);
                        GameCanvas.keySprites[n].setAnimation(0);
                        GameCanvas.enemyState[n2][n] = 0;
                    }
                    if (n2 == 19) {
                        GameCanvas.gemSprites[n] = new Actor(5, n);
                        GameCanvas.gemSprites[n].setAnimation(0);
                        GameCanvas.enemyState[n2][n] = 0;
                    }
                    if (n2 == 21) {
                        GameCanvas.stoneSprites[n] = new Actor(10, n);
                        GameCanvas.stoneSprites[n].setAnimation(0);
                    }
                    if (n2 == 23) {
                        GameCanvas.signSprites[n] = new Actor(9, n);
                        GameCanvas.signSprites[n].setAnimation(4);
                        GameCanvas.signSprites[n].offsetX = GameCanvas.spawnX[n2][n];
                        GameCanvas.signSprites[n].offsetY = GameCanvas.spawnY[n2][n];
                    }
                    if (n2 == 16) {
                        GameCanvas.portalSprites[n] = new Actor(9, n);
                        GameCanvas.portalSprites[n].setAnimation(7);
                        GameCanvas.portalSprites[n].offsetX = GameCanvas.spawnX[n2][n];
                        GameCanvas.portalSprites[n].offsetY = GameCanvas.spawnY[n2][n];
                        GameCanvas.setupPortals(n);
                    }
                }
            }
        }
        return n7;
    }

    /**
     * Draws the visible 16-pixel background tiles. Each tile sets a 16x16 clip at its screen cell
     * and draws the whole backdrop shifted so the wanted tile falls inside the clip.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        int n = cameraX;
        int n2 = cameraY;
        // Tiles per row of the backdrop image, used to turn a tile index into its source position.
        GameCanvas.bgTileCount = this.bgImage.getWidth() / 16;
        if (cameraX < 0) {
            n = 0;
        }
        // Clamping one pixel inside the last screen keeps the rightmost and lowest tile indices
        // within tileMap.
        if (cameraX > GameCanvas.mapWidth - 240) {
            n = GameCanvas.mapWidth - 240 - 1;
        }
        if (cameraY < 0) {
            n2 = 0;
        }
        if (cameraY > GameCanvas.mapHeight - 320) {
            n2 = GameCanvas.mapHeight - 320 - 1;
        }
        // First and last tile columns and rows touching the 240x320 view; for n 100 that is
        // columns 6 to 21.
        int n3 = n / 16;
        int n4 = n2 / 16;
        int n5 = (n + 240 - 1) / 16;
        int n6 = (n2 + 320 - 1) / 16;
        for (int n7 = n3; n7 <= n5; ++n7) {
            for (int n8 = n4; n8 <= n6; ++n8) {
                int n9 = 0;
                int n11 = tileMap[n7][n8];
                if (n11 != -1) {
                    // the high bits of a tile carry its mirror transform
                    if (n11 >= 1610612736) {
                        n9 = 24576;
                        n11 -= 1610612736;
                    } else if (n11 >= 0x40000000) {
                        n9 = 8192;
                        n11 -= 0x40000000;
                    } else if (n11 >= 0x20000000) {
                        n9 = 16384;
                        n11 -= 0x20000000;
                    }
                    // Source position of the tile in the backdrop; for 10 tiles per row, index 23
                    // is at x 48, y 32.
                    int n23 = n11 % GameCanvas.bgTileCount * 16;
                    int n24 = n11 / GameCanvas.bgTileCount * 16;
                    int n25 = this.bgImage.getWidth();
                    int n26 = this.bgImage.getHeight();
                    graphics.setClip(n7 * 16 - n, n8 * 16 - n2, 16, 16);
                    if (n9 == 0) {
                        graphics.drawImage(this.bgImage, n7 * 16 - n - n23, n8 * 16 - n2 - n24, 0);
                    } else if (n9 == 8192) {
                        if (useBuffer) {
                            // In the mirrored image a tile that was at x n23 sits at width - n23 -
                            // 16, which is why the draw offset adds 16 - width + n23.
                            graphics.drawImage(this.bgBuffer, n7 * 16 - n + 16 - n25 + n23, n8 * 16 - n2 - n24, 0);
                        } else {
                            this.directGfx.drawImage(this.bgImage, n7 * 16 - n + 16 - n25 + n23, n8 * 16 - n2 - n24, 0, 8192);
                        }
                    } else if (n9 == 16384) {
                        this.directGfx.drawImage(this.bgImage, n7 * 16 - n - n23, n8 * 16 - n2 + 16 - n26 + n24, 0, 16384);
                    } else {
                        this.directGfx.drawImage(this.bgImage, n7 * 16 - n + 16 - n25 + n23, n8 * 16 - n2 + 16 - n26 + n24, 0, 24576);
                    }
                }
            }
        }
    }

    /**
     * Returns the collision code at a world pixel, or -2 outside the map. Column 0 and row 0 also
     * return -2, as do x or y below 8.
     */
    private static int tileAt(int x, int y) {
        int column = x / 8;
        int row = y / 8;
        if (column <= 0 || column >= GameCanvas.mapWidth / 8 || row <= 0 || row >= GameCanvas.mapHeight / 8) {
            return -2;
        }
        return GameCanvas.tileGrid[column][row];
    }

    /**
     * Runs the enemy state machines for walkers (type 1), runners (type 5) and flyers (type 14).
     * This method only tests and resets each actor's cooldown; a turn or strike happens when it
     * reads 0.
     */
    private void updateEnemies() {
        int n;
        int n2 = 0;
        if (walkers != null) {
            n2 = walkers.length;
        }
        if (n2 > 0) {
            n = 0;
            while (n < n2) {
                if (GameCanvas.enemyState[1][n] == 0) {
                    boolean bl = false;
                    // A patrolling walker sees the hero within 80 pixels ahead in its walking
                    // direction (phase 0 looks right, phase 1 left) and within 10 pixels of its
                    // foot height, unless the hero is in a tree, blocked or powered up; it then
                    // chases with cooldown 20.
                    if (GameCanvas.walkers[n].phase == 0 && GameCanvas.heroX + GameCanvas.cameraX > GameCanvas.walkers[n].offsetX && GameCanvas.heroX + GameCanvas.cameraX - GameCanvas.walkers[n].offsetX < 80 && Math.abs(GameCanvas.heroY + GameCanvas.cameraY - (GameCanvas.walkers[n].offsetY + 18)) < 10 && !GameCanvas.inTree && !GameCanvas.blocked && !GameCanvas.powerOn) {
                        GameCanvas.walkers[n].cooldown = 20;
                        GameCanvas.enemyState[1][n] = 3;
                        bl = true;
                        GameCanvas.alerted = true;
                        // On the level with levelRule 2, one sighting puts every walker and
                        // runner into the chase.
                        if (GameCanvas.levelRule == 2) {
                            GameCanvas.alertEnemies();
                        }
                    }
                    if (GameCanvas.walkers[n].phase == 1 && GameCanvas.heroX + GameCanvas.cameraX < GameCanvas.walkers[n].offsetX && GameCanvas.walkers[n].offsetX - (GameCanvas.heroX + GameCanvas.cameraX) < 80 && Math.abs(GameCanvas.heroY + GameCanvas.cameraY - (GameCanvas.walkers[n].offsetY + 18)) < 10 && !GameCanvas.inTree && !GameCanvas.blocked && !GameCanvas.powerOn) {
                        GameCanvas.walkers[n].cooldown = 20;
                        GameCanvas.enemyState[1][n] = 3;
                        bl = true;
                        GameCanvas.alerted = true;
                        if (GameCanvas.levelRule == 2) {
                            GameCanvas.alertEnemies();
                        }
                    }
                    // Patrol moves 4 pixels when cooldown is even, only if a floor tile is ahead
                    // of its feet; bl stops the step in the frame the hero is seen.
                    if (GameCanvas.walkers[n].cooldown % 2 == 0 && !bl) {
                        if (GameCanvas.walkers[n].phase == 0) {
                            if (GameCanvas.isFloorAt(GameCanvas.walkers[n].offsetX - GameCanvas.cameraX + 4, GameCanvas.walkers[n].offsetY - GameCanvas.cameraY + 16)) {
                                GameCanvas.walkers[n].offsetX += 4;
                            }
                        } else if (GameCanvas.walkers[n].phase == 1 && GameCanvas.isFloorAt(GameCanvas.walkers[n].offsetX - GameCanvas.cameraX - 4, GameCanvas.walkers[n].offsetY - GameCanvas.cameraY + 16)) {
                            GameCanvas.walkers[n].offsetX -= 4;
                        }
                    }
                    // At cooldown 0 a patroller turns around and restarts with cooldown 100.
                    if (GameCanvas.walkers[n].cooldown == 0) {
                        if (GameCanvas.walkers[n].phase == 0) {
                            GameCanvas.walkers[n].phase = 1;
                            GameCanvas.walkers[n].setAnimation(2);
                        } else if (GameCanvas.walkers[n].phase == 1) {
                            GameCanvas.walkers[n].phase = 0;
                            GameCanvas.walkers[n].setAnimation(3);
                        }
                        GameCanvas.walkers[n].cooldown = 100;
                    }
                } else if (GameCanvas.enemyState[1][n] == 6) {
                    if (GameCanvas.walkers[n].phase == 0 && GameCanvas.heroX + GameCanvas.cameraX > GameCanvas.walkers[n].offsetX && GameCanvas.heroX + GameCanvas.cameraX - GameCanvas.walkers[n].offsetX < 80 && Math.abs(GameCanvas.heroY + GameCanvas.cameraY - (GameCanvas.walkers[n].offsetY + 18)) < 10 && !GameCanvas.inTree && !GameCanvas.blocked && !GameCanvas.powerOn) {
                        GameCanvas.walkers[n].cooldown = 20;
                        GameCanvas.enemyState[1][n] = 3;
                        GameCanvas.spotted = true;
                        GameCanvas.alerted = true;
                        if (GameCanvas.levelRule == 2) {
                            GameCanvas.alertEnemies();
                        }
                    }
                    if (GameCanvas.walkers[n].phase == 1 && GameCanvas.heroX + GameCanvas.cameraX < GameCanvas.walkers[n].offsetX && GameCanvas.walkers[n].offsetX - (GameCanvas.heroX + GameCanvas.cameraX) < 80 && Math.abs(GameCanvas.heroY + GameCanvas.cameraY - (GameCanvas.walkers[n].offsetY + 18)) < 10 && !GameCanvas.inTree && !GameCanvas.blocked && !GameCanvas.powerOn) {
                        GameCanvas.walkers[n].cooldown = 20;
                        GameCanvas.enemyState[1][n] = 3;
                        GameCanvas.spotted = true;
                        GameCanvas.alerted = true;
                        if (GameCanvas.levelRule == 2) {
                            GameCanvas.alertEnemies();
                        }
                    }
                } else if (GameCanvas.enemyState[1][n] == 3) {
                    alerted = true;
                    if (GameCanvas.walkers[n].cooldown == 0) {
                        GameCanvas.enemyState[1][n] = 0;
                        GameCanvas.spotted = false;
                        alerted = false;
                    }
                    if (GameCanvas.heroX + GameCanvas.cameraX < GameCanvas.walkers[n].offsetX) {
                        GameCanvas.walkers[n].phase = 1;
                        if (GameCanvas.walkers[n].animation != 2) {
                            GameCanvas.walkers[n].setAnimation(2);
                        }
                    } else {
                        GameCanvas.walkers[n].phase = 0;
                        if (GameCanvas.walkers[n].animation != 3) {
                            GameCanvas.walkers[n].setAnimation(3);
                        }
                    }
                    if (GameCanvas.walkers[n].phase == 0 && GameCanvas.heroX + GameCanvas.cameraX - GameCanvas.walkers[n].offsetX >= 25) {
                        if (GameCanvas.isFloorAt(GameCanvas.walkers[n].offsetX - GameCanvas.cameraX + 4, GameCanvas.walkers[n].offsetY - GameCanvas.cameraY + 16)) {
                            GameCanvas.walkers[n].offsetX += 8;
                        }
                    } else if (GameCanvas.walkers[n].phase == 1 && GameCanvas.walkers[n].offsetX - (GameCanvas.heroX + GameCanvas.cameraX) >= 25 && GameCanvas.isFloorAt(GameCanvas.walkers[n].offsetX - GameCanvas.cameraX - 4, GameCanvas.walkers[n].offsetY - GameCanvas.cameraY + 16)) {
                        GameCanvas.walkers[n].offsetX -= 8;
                    }
                    if (GameCanvas.walkers[n].phase == 0 && GameCanvas.heroX + GameCanvas.cameraX > GameCanvas.walkers[n].offsetX && GameCanvas.heroX + GameCanvas.cameraX - GameCanvas.walkers[n].offsetX < 25 && !GameCanvas.inTree && !GameCanvas.blocked && !GameCanvas.powerOn) {
                        GameCanvas.walkers[n].cooldown = 0;
                        GameCanvas.enemyState[1][n] = 4;
                    }
                    if (GameCanvas.walkers[n].phase == 1 && GameCanvas.heroX + GameCanvas.cameraX < GameCanvas.walkers[n].offsetX && GameCanvas.walkers[n].offsetX - (GameCanvas.heroX + GameCanvas.cameraX) < 25 && !GameCanvas.inTree && !GameCanvas.blocked && !GameCanvas.powerOn) {
                        GameCanvas.walkers[n].cooldown = 0;
                        GameCanvas.enemyState[1][n] = 4;
                    }
                } else if (GameCanvas.enemyState[1][n] == 4) {
                    if (Math.abs(GameCanvas.walkers[n].offsetX - (GameCanvas.heroX + GameCanvas.cameraX)) > 25) {
                        GameCanvas.walkers[n].cooldown = 20;
                        GameCanvas.enemyState[1][n] = 3;
                        alerted = true;
                    }
                    if (GameCanvas.walkers[n].cooldown == 0) {
                        if (GameCanvas.walkers[n].phase == 1) {
                            GameCanvas.walkers[n].setAnimation(0);
                        } else {
                            GameCanvas.walkers[n].setAnimation(1);
                        }
                        GameCanvas.checkEnemyHit(1, n);
                        GameCanvas.walkers[n].cooldown = 20;
                    }
                }
                ++n;
            }
        }
        // Runners follow the same states, with their own animations, no level-wide alert and no
        // 25-pixel gate on the chase step, so they keep moving while close.
        n2 = 0;
        if (runners != null) {
            n2 = runners.length;
        }
        if (n2 > 0) {
            n = 0;
            while (n < n2) {
                if (GameCanvas.enemyState[5][n] == 0) {
                    if (GameCanvas.runners[n].phase == 0 && GameCanvas.heroX + GameCanvas.cameraX > GameCanvas.runners[n].offsetX && GameCanvas.heroX + GameCanvas.cameraX - GameCanvas.runners[n].offsetX < 80 && Math.abs(GameCanvas.heroY + GameCanvas.cameraY - (GameCanvas.runners[n].offsetY + 18)) < 10 && !GameCanvas.inTree && !GameCanvas.blocked && !GameCanvas.powerOn) {
                        GameCanvas.runners[n].cooldown = 20;
                        GameCanvas.enemyState[5][n] = 3;
                        GameCanvas.alerted = true;
                    }
                    if (GameCanvas.runners[n].phase == 1 && GameCanvas.heroX + GameCanvas.cameraX < GameCanvas.runners[n].offsetX && GameCanvas.runners[n].offsetX - (GameCanvas.heroX + GameCanvas.cameraX) < 80 && Math.abs(GameCanvas.heroY + GameCanvas.cameraY - (GameCanvas.runners[n].offsetY + 18)) < 10 && !GameCanvas.inTree && !GameCanvas.blocked && !GameCanvas.powerOn) {
                        GameCanvas.runners[n].cooldown = 20;
                        GameCanvas.enemyState[5][n] = 3;
                        GameCanvas.alerted = true;
                    }
                    if (GameCanvas.runners[n].cooldown % 2 == 0) {
                        if (GameCanvas.runners[n].phase == 0) {
                            if (GameCanvas.isFloorAt(GameCanvas.runners[n].offsetX - GameCanvas.cameraX + 4, GameCanvas.runners[n].offsetY - GameCanvas.cameraY + 16)) {
                                GameCanvas.runners[n].offsetX += 4;
                            }
                        } else if (GameCanvas.runners[n].phase == 1 && GameCanvas.isFloorAt(GameCanvas.runners[n].offsetX - GameCanvas.cameraX - 4, GameCanvas.runners[n].offsetY - GameCanvas.cameraY + 16)) {
                            GameCanvas.runners[n].offsetX -= 4;
                        }
                    }
                    if (GameCanvas.runners[n].cooldown == 0) {
                        if (GameCanvas.runners[n].phase == 0) {
                            GameCanvas.runners[n].phase = 1;
                            GameCanvas.runners[n].setAnimation(12);
                        } else if (GameCanvas.runners[n].phase == 1) {
                            GameCanvas.runners[n].phase = 0;
                            GameCanvas.runners[n].setAnimation(13);
                        }
                        GameCanvas.runners[n].cooldown = 100;
                    }
                } else if (GameCanvas.enemyState[5][n] == 3) {
                    alerted = true;
                    if (GameCanvas.runners[n].cooldown == 0) {
                        GameCanvas.enemyState[5][n] = 0;
                        GameCanvas.spotted = false;
                        alerted = false;
                    }
                    if (GameCanvas.heroX + GameCanvas.cameraX < GameCanvas.runners[n].offsetX) {
                        GameCanvas.runners[n].phase = 1;
                        if (GameCanvas.runners[n].animation != 12) {
                            GameCanvas.runners[n].setAnimation(12);
                        }
                    } else {
                        GameCanvas.runners[n].phase = 0;
                        if (GameCanvas.runners[n].animation != 13) {
                            GameCanvas.runners[n].setAnimation(13);
                        }
                    }
                    if (GameCanvas.runners[n].phase == 0) {
                        if (GameCanvas.isFloorAt(GameCanvas.runners[n].offsetX - GameCanvas.cameraX + 4, GameCanvas.runners[n].offsetY - GameCanvas.cameraY + 16)) {
                            GameCanvas.runners[n].offsetX += 8;
                        }
                    } else if (GameCanvas.runners[n].phase == 1 && GameCanvas.isFloorAt(GameCanvas.runners[n].offsetX - GameCanvas.cameraX - 4, GameCanvas.runners[n].offsetY - GameCanvas.cameraY + 16)) {
                        GameCanvas.runners[n].offsetX -= 8;
                    }
                    if (GameCanvas.runners[n].phase == 0 && GameCanvas.heroX + GameCanvas.cameraX > GameCanvas.runners[n].offsetX && GameCanvas.heroX + GameCanvas.cameraX - GameCanvas.runners[n].offsetX < 25 && !GameCanvas.inTree && !GameCanvas.blocked && !GameCanvas.powerOn) {
                        GameCanvas.runners[n].cooldown = 0;
                        GameCanvas.enemyState[5][n] = 4;
                    }
                    if (GameCanvas.runners[n].phase == 1 && GameCanvas.heroX + GameCanvas.cameraX < GameCanvas.runners[n].offsetX && GameCanvas.runners[n].offsetX - (GameCanvas.heroX + GameCanvas.cameraX) < 25 && !GameCanvas.inTree && !GameCanvas.blocked && !GameCanvas.powerOn) {
                        GameCanvas.runners[n].cooldown = 0;
                        GameCanvas.enemyState[5][n] = 4;
                    }
                } else if (GameCanvas.enemyState[5][n] == 4) {
                    if (Math.abs(GameCanvas.runners[n].offsetX - (GameCanvas.heroX + GameCanvas.cameraX)) > 25) {
                        GameCanvas.runners[n].cooldown = 20;
                        GameCanvas.enemyState[5][n] = 3;
                    }
                    if (GameCanvas.runners[n].cooldown == 0) {
                        if (GameCanvas.runners[n].phase == 1) {
                            GameCanvas.runners[n].setAnimation(14);
                        } else {
                            GameCanvas.runners[n].setAnimation(15);
                        }
                        GameCanvas.checkEnemyHit(5, n);
                        GameCanvas.runners[n].cooldown = 20;
                    }
                }
                ++n;
            }
        }
        // Flyers patrol 6 pixels per even cooldown with no floor test, see the hero within 50
        // pixels ahead and 100 vertically, and turn every 20 frames of cooldown.
        n2 = 0;
        if (GameCanvas.flyers != null) {
            n2 = GameCanvas.flyers.length;
        }
        if (n2 > 0) {
            n = 0;
            while (n < n2) {
                if (GameCanvas.enemyState[14][n] == 0) {
                    if (GameCanvas.flyers[n].phase == 0 && GameCanvas.heroX + GameCanvas.cameraX > GameCanvas.flyers[n].offsetX && GameCanvas.heroX + GameCanvas.cameraX - GameCanvas.flyers[n].offsetX < 50 && Math.abs(GameCanvas.heroY + GameCanvas.cameraY - (GameCanvas.flyers[n].offsetY + 18)) < 100 && !GameCanvas.inTree && !GameCanvas.blocked && !GameCanvas.powerOn) {
                        GameCanvas.flyers[n].cooldown = 60;
                        GameCanvas.enemyState[14][n] = 3;
                    }
                    if (GameCanvas.flyers[n].phase == 1 && GameCanvas.heroX + GameCanvas.cameraX < GameCanvas.flyers[n].offsetX && GameCanvas.flyers[n].offsetX - (GameCanvas.heroX + GameCanvas.cameraX) < 50 && Math.abs(GameCanvas.heroY + GameCanvas.cameraY - (GameCanvas.flyers[n].offsetY + 18)) < 100 && !GameCanvas.inTree && !GameCanvas.blocked && !GameCanvas.powerOn) {
                        GameCanvas.flyers[n].cooldown = 60;
                        GameCanvas.enemyState[14][n] = 3;
                    }
                    if (GameCanvas.flyers[n].cooldown % 2 == 0) {
                        if (GameCanvas.flyers[n].phase == 0) {
                            GameCanvas.flyers[n].offsetX += 6;
                        } else if (GameCanvas.flyers[n].phase == 1) {
                            GameCanvas.flyers[n].offsetX -= 6;
                        }
                    }
                    if (GameCanvas.flyers[n].cooldown == 0) {
                        if (GameCanvas.flyers[n].phase == 0) {
                            GameCanvas.flyers[n].phase = 1;
                            GameCanvas.flyers[n].setAnimation(0);
                        } else if (GameCanvas.flyers[n].phase == 1) {
                            GameCanvas.flyers[n].phase = 0;
                            GameCanvas.flyers[n].setAnimation(1);
                        }
                        GameCanvas.flyers[n].cooldown = 20;
                    }
                } else if (GameCanvas.enemyState[14][n] == 3) {
                    if (Math.abs(GameCanvas.heroY + GameCanvas.cameraY - (GameCanvas.flyers[n].offsetY + 36)) > 3) {
                        if (GameCanvas.heroY + GameCanvas.cameraY > GameCanvas.flyers[n].offsetY + 36) {
                            GameCanvas.flyers[n].offsetY += 3;
                        } else {
                            GameCanvas.flyers[n].offsetY -= 3;
                        }
                    }
                    if (GameCanvas.flyers[n].cooldown % 2 == 0) {
                        if (GameCanvas.flyers[n].phase == 0) {
                            GameCanvas.flyers[n].offsetX += 5;
                            GameCanvas.checkEnemyHit(14, n);
                        } else if (GameCanvas.flyers[n].phase == 1) {
                            GameCanvas.flyers[n].offsetX -= 5;
                            GameCanvas.checkEnemyHit(14, n);
                        }
                    }
                    if (GameCanvas.heroX + GameCanvas.cameraX > GameCanvas.flyers[n].offsetX && GameCanvas.heroX + GameCanvas.cameraX - GameCanvas.flyers[n].offsetX > 60) {
                        GameCanvas.flyers[n].phase = 0;
                        if (GameCanvas.flyers[n].animation != 1) {
                            GameCanvas.flyers[n].setAnimation(1);
                        }
                    } else if (GameCanvas.heroX + GameCanvas.cameraX < GameCanvas.flyers[n].offsetX && GameCanvas.flyers[n].offsetX - (GameCanvas.heroX + GameCanvas.cameraX) > 60) {
                        GameCanvas.flyers[n].phase = 1;
                        if (GameCanvas.flyers[n].animation != 0) {
                            GameCanvas.flyers[n].setAnimation(0);
                        }
                    }
                    if (GameCanvas.flyers[n].cooldown == 0) {
                        if (GameCanvas.flyers[n].phase == 0) {
                            GameCanvas.flyers[n].phase = 1;
                            GameCanvas.flyers[n].setAnimation(0);
                        } else if (GameCanvas.flyers[n].phase == 1) {
                            GameCanvas.flyers[n].phase = 0;
                            GameCanvas.flyers[n].setAnimation(1);
                        }
                        GameCanvas.flyers[n].cooldown = 60;
                    }
                }
                ++n;
            }
        }
    }

    /**
     * Sets every walker and runner entry to the chase state 3 without touching their cooldowns.
     */
    private static void alertEnemies() {
        int n;
        int n2 = 0;
        if (walkers != null) {
            n2 = walkers.length;
        }
        if (n2 > 0) {
            n = 0;
            while (n < n2) {
                GameCanvas.enemyState[1][n] = 3;
                ++n;
            }
        }
        n2 = 0;
        if (runners != null) {
            n2 = runners.length;
        }
        if (n2 > 0) {
            n = 0;
            while (n < n2) {
                GameCanvas.enemyState[5][n] = 3;
                ++n;
            }
        }
    }

    /**
     * Draws every entity whose position is within 20 pixels of the screen. Walkers, runners,
     * flyers and platforms take their live Actor position; type 15 is tested only horizontally
     * because its fire column reaches down to the bottom of the map.
     */
    private void drawSprites(Graphics graphics) {
        int n = 0;
        while (n < 30) {
            int n2;
            int n3;
            if ((n2 = GameCanvas.entityCounts[n]) > 0) {
                n3 = 0;
                while (n3 < n2) {
                    int n4 = GameCanvas.spawnX[n][n3];
                    int n5 = GameCanvas.spawnY[n][n3];
                    if (n == 1) {
                        n4 = GameCanvas.walkers[n3].offsetX;
                        n5 = GameCanvas.walkers[n3].offsetY;
                    }
                    if (n == 14) {
                        n4 = GameCanvas.flyers[n3].offsetX;
                        n5 = GameCanvas.flyers[n3].offsetY;
                    }
                    if (n == 5) {
                        n4 = GameCanvas.runners[n3].offsetX;
                        n5 = GameCanvas.runners[n3].offsetY;
                    }
                    if (n == 16) {
                        n4 = GameCanvas.portalSprites[n3].offsetX;
                        n5 = GameCanvas.portalSprites[n3].offsetY;
                    }
                    if (GameCanvas.enemyState[n][n3] != 19) {
                        if (n == 15) {
                            if (n4 >= GameCanvas.cameraX - 20 && n4 <= GameCanvas.cameraX + 240 + 20) {
                                this.drawEntity(n, n3, n4, n5, graphics);
                            }
                        } else if (n4 >= GameCanvas.cameraX - 20 && n4 <= GameCanvas.cameraX + 240 + 20 && n5 >= GameCanvas.cameraY - 20 && n5 <= GameCanvas.cameraY + 320 + 20) {
                            this.drawEntity(n, n3, n4, n5, graphics);
                        }
                    }
                    ++n3;
                }
            }
            ++n;
        }
    }

    /**
     * Runs enemy logic first, then advances every actor once. The single actors are created on
     * load step 4, so this must not run before loading reaches that step.
     */
    private void updateActors() {
        this.updateEnemies();
        hero.update();
        flagSprite.update();
        waterSprite.update();
        fireSprite.update();
        coinSprite.update();
        platformSprite.update();
        bossSprite.update();
        exitSprite.update();
        exitSprite2.update();
        int n = 0;
        if (flyers != null) {
            n = flyers.length;
        }
        if (n > 0) {
            int n2 = 0;
            while (n2 < n) {
                GameCanvas.flyers[n2].update();
                ++n2;
            }
        }
        n = 0;
        if (walkers != null) {
            n = walkers.length;
        }
        if (n > 0) {
            int n3 = 0;
            while (n3 < n) {
                GameCanvas.walkers[n3].update();
                ++n3;
            }
        }
        n = 0;
        if (runners != null) {
            n = runners.length;
        }
        if (n > 0) {
            int n4 = 0;
            while (n4 < n) {
                GameCanvas.runners[n4].update();
                ++n4;
            }
        }
        n = 0;
        if (GameCanvas.stoneSprites != null) {
            n = GameCanvas.stoneSprites.length;
        }
        if (n > 0) {
            int n5 = 0;
            while (n5 < n) {
                GameCanvas.stoneSprites[n5].update();
                ++n5;
            }
        }
        n = 0;
        if (GameCanvas.signSprites != null) {
            n = GameCanvas.signSprites.length;
        }
        if (n > 0) {
            int n6 = 0;
            while (n6 < n) {
                GameCanvas.signSprites[n6].update();
                ++n6;
            }
        }
        n = 0;
        if (GameCanvas.portalSprites != null) {
            n = GameCanvas.portalSprites.length;
        }
        if (n > 0) {
            int n7 = 0;
            while (n7 < n) {
                GameCanvas.portalSprites[n7].update();
                ++n7;
            }
        }
        n = 0;
        if (GameCanvas.gemSprites != null) {
            n = GameCanvas.gemSprites.length;
        }
        if (n > 0) {
            int n8 = 0;
            while (n8 < n) {
                GameCanvas.gemSprites[n8].update();
                ++n8;
            }
        }
    }

    /**
     * Clears the screen, refreshes the cached background when needed, and draws it, the entities
     * and the hero; the water overlay goes on top when the level has rising water.
     */
    private void drawWorld(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Falling forces a redraw each frame because the hero may move vertically without the
        // camera moving.
        if (prevCameraX != cameraX || prevCameraY != cameraY || GameCanvas.falling) {
            redraw = true;
        }
        if (redraw) {
            // drawBackground draws flipped tiles through directGfx, so it is pointed at the
            // offscreen graphics first and back at the screen afterwards.
            this.directGfx = DirectUtils.getDirectGraphics(this.offGraphics);
            this.drawBackground(this.offGraphics);
            this.directGfx = DirectUtils.getDirectGraphics(graphics);
            redraw = false;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.offscreen, 0, 0, 0);
        // In a tree the hero is drawn before the entities so they cover it; otherwise the hero is
        // drawn last.
        if (GameCanvas.inTree) {
            Actor actor;
            int n;
            int n2;
            // While the camera pans, the hero is drawn at panFrom + heroX - cameraX so it stays at
            // its world position as the view moves.
            if (followCamera) {
                actor = hero;
                n2 = GameCanvas.heroX;
                n = GameCanvas.heroY;
            } else {
                actor = hero;
                n2 = panFromX + GameCanvas.heroX - cameraX;
                n = panFromY + GameCanvas.heroY - cameraY;
            }
            actor.render(n2, n, graphics);
            this.drawSprites(graphics);
        } else {
            this.drawSprites(graphics);
            Actor actor;
            int n;
            int n3;
            if (followCamera) {
                actor = hero;
                n = GameCanvas.heroX;
                n3 = GameCanvas.heroY;
            } else {
                actor = hero;
                n = panFromX + GameCanvas.heroX - cameraX;
                n3 = panFromY + GameCanvas.heroY - cameraY;
            }
            actor.render(n, n3, graphics);
        }
        if (hasWater) {
            graphics.setClip(0, 0, 240, 320);
            this.drawWater(graphics);
        }
    }

    /**
     * Keeps health within 0..100; for example 90 + 30 gives 100 and 20 - 35 gives 0.
     */
    public static void addHealth(int amount) {
        GameCanvas.health += amount;
        if (health > 100) {
            health = 100;
        }
        if (health <= 0) {
            health = 0;
        }
    }

    /**
     * Bottom bar: the health gauge is clipped to health * 70 / 100 pixels, so 50 health shows 35
     * pixels. Top bar: power gauge, key icon, gem and life digits, and the mm:ss clock.
     */
    private void drawHud(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 304, 240, 16);
        graphics.setClip(0, 0, 240, 320);
        sprites[6].drawSequence(6, 0, 2, 318, graphics);
        sprites[6].drawSequence(6, 2, 40, 310, graphics);
        graphics.setClip(40, 305, health * 70 / 100, 12);
        sprites[6].drawSequenceChecked(6, 1, 40, 310, graphics, true);
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 13);
        graphics.drawImage(this.topImage, 0, 0, 0);
        if (GameCanvas.powerOn) {
            graphics.setColor(0xC799);
            graphics.setClip(0, 0, 240, 320);
            int n = 44;
            // The power gauge is 44 pixels wide and shrinks with powerTimer; at 4 seconds left it
            // is 22 pixels.
            if (GameCanvas.powerTimer < 8) {
                n = GameCanvas.powerTimer * 44 / 8;
            }
            graphics.fillRect(126, 3, n, 4);
        } else if (GameCanvas.powerFading) {
            graphics.setColor(0xFF0000);
            graphics.setClip(0, 0, 240, 320);
            int n = 0;
            if (GameCanvas.fadeTimer < 10) {
                // While fading, the red gauge grows as fadeTimer counts below 8 and is 44 pixels
                // wide at 0.
                n = (8 - GameCanvas.fadeTimer) * 44 / 8;
            }
            graphics.fillRect(126, 3, n, 4);
        }
        if (keyShown) {
            sprites[8].drawSequence(8, 0, 228, 18, graphics);
        }
        graphics.setColor(0xFFFFFF);
        // Each count is shown as two digits; drawDigit skips a tens value above 9.
        GameCanvas.drawDigit(gemCount / 10, 22, 2, graphics);
        GameCanvas.drawDigit(gemCount % 10, 28, 2, graphics);
        GameCanvas.drawDigit(lives / 10, 72, 2, graphics);
        GameCanvas.drawDigit(lives % 10, 78, 2, graphics);
        graphics.setClip(0, 0, 240, 320);
        // String.valueOf on the first term makes the rest string concatenation, giving mm:ss with
        // leading zeros, for example 3:07 as "03:07".
        graphics.drawString(String.valueOf(mins / 10) + mins % 10 + ":" + secs / 10 + secs % 10, 120, 20, 17);
    }

    /**
     * Draws frame digit of sheet 14; values outside 0..9 draw nothing.
     */
    private static void drawDigit(int digit, int x, int y, Graphics graphics) {
        if (digit < 0 || digit > 9) {
            return;
        }
        sprites[14].drawSequence(14, digit, x, y, graphics);
    }

    /**
     * The water rises one pixel every 5 drawn frames. Example: mapHeight 640, waterLevel 100 puts
     * the surface at world 540; with cameraY 320 it is at screen 220 and six 20-pixel wave strips
     * are drawn down from there, plus the surface sprite.
     */
    private void drawWater(Graphics graphics) {
        GameCanvas.waterLevel = waterTicks / 5;
        if (GameCanvas.waterLevel > GameCanvas.mapHeight) {
            GameCanvas.waterLevel = GameCanvas.mapHeight;
        }
        int n2 = GameCanvas.mapHeight - GameCanvas.waterLevel;
        // When the surface is above the screen, 17 strips cover the whole screen.
        if (n2 < GameCanvas.cameraY) {
            for (int n4 = 0; n4 < 17; ++n4) {
                graphics.drawImage(this.waveImage, 0, 320 - n4 * 20, 0);
            }
        } else if (n2 <= GameCanvas.cameraY + 320) {
            for (int n5 = 0; n5 < (GameCanvas.cameraY + 320 - n2) / 20 + 1; ++n5) {
                graphics.drawImage(this.waveImage, 0, 320 - (cameraY + 320 - n2) + n5 * 20, 0);
            }
            waterSprite.render(120, 320 - (GameCanvas.cameraY + 320 - n2) + 1, graphics);
        }
        ++GameCanvas.waterTicks;
    }

    /**
     * Draws one entity at its world position minus the camera, using the actor or image for its
     * type; types without a case draw nothing.
     */
    private void drawEntity(int n, int n2, int n3, int n4, Graphics graphics) {
        Actor actor;
        int[] nArray = GameCanvas.entityBox(n, n3, n4);
        switch (n) {
            case 0: {
                actor = coinSprite;
                break;
            }
            case 1: {
                nArray = GameCanvas.entityBox(n, GameCanvas.walkers[n2].offsetX, GameCanvas.walkers[n2].offsetY);
                actor = GameCanvas.walkers[n2];
                break;
            }
            case 2: {
                actor = GameCanvas.platformSprite;
                break;
            }
            case 3: {
                actor = flagSprite;
                break;
            }
            case 5: {
                nArray = GameCanvas.entityBox(n, GameCanvas.runners[n2].offsetX, GameCanvas.runners[n2].offsetY);
                actor = GameCanvas.runners[n2];
                break;
            }
            case 6: {
                actor = bossSprite;
                break;
            }
            case 7: {
                return;
            }
            case 9: {
                graphics.setClip(0, 0, 240, 320);
                // Levels 4 and 5 draw this image mirrored with transform 8192.
                if (levelNo != 4 && levelNo != 5) {
                    graphics.drawImage(this.bookImage, nArray[0] - cameraX - nArray[2] / 2, nArray[1] - cameraY - nArray[3], 0);
                    return;
                }
                this.directGfx.drawImage(this.bookImage, nArray[0] - cameraX - nArray[2] / 2, nArray[1] - cameraY - nArray[3], 0, 8192);
                return;
            }
            case 11: {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.omImage, nArray[0] - cameraX - nArray[2] / 2, nArray[1] - cameraY - nArray[3], 0);
                return;
            }
            case 13: {
                actor = GameCanvas.doorSprites[n2];
                break;
            }
            case 14: {
                nArray = GameCanvas.entityBox(n, GameCanvas.flyers[n2].offsetX, GameCanvas.flyers[n2].offsetY);
                actor = GameCanvas.flyers[n2];
                break;
            }
            case 15: {
                // fire column down to the bottom of the map
                int n6 = (GameCanvas.mapHeight - (nArray[1] - cameraY)) / 128;
                for (int n5 = 0; n5 < n6; ++n5) {
                    GameCanvas.fireSprite.render(nArray[0] - cameraX, nArray[1] - cameraY + 128 * n5, graphics);
                }
                return;
            }
            case 16: {
                actor = GameCanvas.portalSprites[n2];
                break;
            }
            case 17: {
                actor = GameCanvas.keySprites[n2];
                // Keys and gems are drawn raised by half their box height.
                actor.render(nArray[0] - cameraX, nArray[1] - cameraY - nArray[3] / 2, graphics);
                return;
            }
            case 19: {
                actor = GameCanvas.gemSprites[n2];
                actor.render(nArray[0] - cameraX, nArray[1] - cameraY - nArray[3] / 2, graphics);
                return;
            }
            case 20: {
                // Both exit parts appear only after the exit has been opened.
                if (!exitOpen) return;
                actor = exitSprite;
                break;
            }
            case 21: {
                actor = GameCanvas.stoneSprites[n2];
                break;
            }
            case 22: {
                if (!exitOpen) return;
                actor = exitSprite2;
                break;
            }
            case 23: {
                actor = GameCanvas.signSprites[n2];
                break;
            }
            default: {
                return;
            }
        }
        actor.render(nArray[0] - cameraX, nArray[1] - cameraY, graphics);
    }

    /**
     * Every fifth gem turns into an extra life and the gem count restarts at 0.
     */
    private static void collectGem() {
        ++GameCanvas.gemCount;
        if (GameCanvas.gemCount == 5) {
            GameCanvas.gemCount = 0;
            ++GameCanvas.lives;
        }
    }

    // bounding box of an entity type: {center x, bottom y, width, height}
    private static int[] entityBox(int n, int n2, int n3) {
        int[] box = new int[4];
        switch (n) {
            case 0: 
            case 2: 
            case 4: 
            case 6: 
            case 8: 
            case 10: 
            case 12: {
                box[0] = n2 + 4;
                box[1] = n3 + 10;
                box[2] = 20;
                box[3] = 16;
                break;
            }
            case 1: 
            case 5: {
                box[0] = n2 + 4;
                box[1] = n3 + 18;
                box[2] = 20;
                box[3] = 46;
                break;
            }
            case 3: {
                box[0] = n2 + 4;
                box[1] = n3 + 4;
                box[2] = 20;
                box[3] = 34;
                break;
            }
            case 7: {
                box[0] = n2 - 20;
                box[1] = n3 + 18;
                box[2] = 40;
                box[3] = 50;
                break;
            }
            case 9: {
                box[0] = n2 - 20;
                box[1] = n3 + 18;
                box[2] = 40;
                box[3] = 50;
                break;
            }
            case 11: {
                box[0] = n2 - 20;
                box[1] = n3 + 50;
                box[2] = 40;
                box[3] = 50;
                break;
            }
            case 13: {
                box[0] = n2 + 4;
                box[1] = n3 + 12;
                box[2] = 20;
                box[3] = 46;
                break;
            }
            case 14: {
                box[0] = n2 - 8;
                box[1] = n3 - 5;
                box[2] = 16;
                box[3] = 10;
                break;
            }
            case 15: {
                box[0] = n2 - 4;
                box[1] = n3 - 2;
                box[2] = 20;
                box[3] = 34;
                break;
            }
            case 16: 
            case 23: {
                box[0] = n2;
                box[1] = n3;
                box[2] = 80;
                box[3] = 30;
                break;
            }
            case 17: {
                box[0] = n2;
                box[1] = n3 + 16;
                box[2] = 20;
                box[3] = 30;
                break;
            }
            case 19: {
                box[0] = n2;
                box[1] = n3 + 16;
                box[2] = 20;
                box[3] = 30;
                break;
            }
            case 20: {
                box[0] = n2 - 17;
                box[1] = n3 - 4;
                box[2] = 20;
                box[3] = 34;
                break;
            }
            case 21: {
                box[0] = n2 + 10;
                box[1] = n3 - 10;
                box[2] = 24;
                box[3] = 26;
                break;
            }
            case 22: {
                box[0] = n2 - 21;
                box[1] = n3 - 4;
                box[2] = 20;
                box[3] = 34;
                break;
            }
            case 90: {
                box[0] = n2 - 4;
                box[1] = n3 - 2 + mapHeight;
                box[2] = 6;
                box[3] = mapHeight;
                break;
            }
            case 99: {
                box[0] = n2 - 14;
                box[1] = n3 - 48;
                box[2] = 28;
                box[3] = 48;
                break;
            }
            case 100: {
                box[0] = n2;
                box[1] = n3 - 48;
                box[2] = 28;
                box[3] = 48;
                break;
            }
            case 101: {
                box[0] = n2 - 28;
                box[1] = n3 - 48;
                box[2] = 28;
                box[3] = 48;
                break;
            }
            case 102: {
                box[0] = n2 - 18;
                box[1] = n3 - 10;
                box[2] = 36;
                box[3] = 26;
                break;
            }
            case 110: {
                box[0] = n2 + 4 + 15;
                box[1] = n3 + 18;
                box[2] = 20;
                box[3] = 46;
                break;
            }
            case 111: {
                box[0] = n2 + 4 - 15;
                box[1] = n3 + 18;
                box[2] = 20;
                box[3] = 46;
                break;
            }
            default: {
                return box;
            }
        }
        return box;
    }

    /**
     * Writes code into every 8-pixel cell from x/8 up to but not including (x + width)/8, and
     * likewise for rows. Example: x 100, width 80 covers columns 12 to 21.
     */
    private static void fillTileRect(int x, int y, int width, int height, int code) {
        int firstColumn = x / 8;
        int firstRow = y / 8;
        int endColumn = (x + width) / 8;
        int endRow = (y + height) / 8;
        int row = firstRow;
        while (row < endRow) {
            int column = firstColumn;
            while (column < endColumn) {
                tileGrid[column][row] = (byte)code;
                ++column;
            }
            ++row;
        }
    }

    /**
     * The rectangle starts at the sign's y and extends 30 pixels down under an 80-pixel-wide span;
     * floor writes code 5, which isFloorAt accepts, and otherwise code 0, which is open.
     */
    public static void markSignTiles(int index, boolean floor) {
        int[] box = GameCanvas.entityBox(23, GameCanvas.signSprites[index].offsetX, GameCanvas.signSprites[index].offsetY);
        if (floor) {
            GameCanvas.fillTileRect(box[0] - box[2] / 2, box[1], box[2], box[3], 5);
        } else {
            GameCanvas.fillTileRect(box[0] - box[2] / 2, box[1], box[2], box[3], 0);
        }
    }

    /**
     * Clears the platform's old 80x30 area when it moved, then stamps code 15 at its current
     * place, so the platform is solid wherever it is and play can detect standing on it.
     */
    public static void markPortalTiles(int index, int oldX, int oldY) {
        int[] box;
        if (oldX != GameCanvas.portalSprites[index].offsetX || oldY != GameCanvas.portalSprites[index].offsetY) {
            box = GameCanvas.entityBox(16, oldX, oldY);
            GameCanvas.fillTileRect(box[0] - box[2] / 2, box[1], box[2], box[3], 0);
        }
        box = GameCanvas.entityBox(16, GameCanvas.portalSprites[index].offsetX, GameCanvas.portalSprites[index].offsetY);
        GameCanvas.fillTileRect(box[0] - box[2] / 2, box[1], box[2], box[3], 15);
    }

    /**
     * Matches the hero's world position, probed 8 pixels below the feet, against each platform
     * within 40 pixels either side and 0..20 pixels below its y; the first match wins and -1 means
     * none.
     */
    private static int findPortalAt() {
        int count = GameCanvas.portalSprites.length;
        int x = GameCanvas.heroX + GameCanvas.cameraX;
        int y = GameCanvas.heroY + GameCanvas.cameraY + 8;
        int i = 0;
        while (i < count) {
            if (x >= GameCanvas.portalSprites[i].offsetX - 40 && x <= GameCanvas.portalSprites[i].offsetX + 40 && y >= GameCanvas.portalSprites[i].offsetY && y <= GameCanvas.portalSprites[i].offsetY + 20) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Pulls the hero back toward screen x 48 when facing right or 192 when facing left, with a
     * speed growing by 8 each frame. Example facing right from heroX 120: steps of 8, 16 and 24
     * bring it to 72, then 72 - 32 would pass 48, so it snaps to 48 and the camera takes the
     * remaining 24.
     */
    private static void scrollCamera() {
        scrolling = false;
        // Before the last two screens the follow ignores jumps. Inside them it is limited so the
        // camera does not pass the right edge of the map.
        if (0 == GameCanvas.facing && GameCanvas.cameraX < GameCanvas.mapWidth - 240 - 240 && GameCanvas.heroX > 48) {
            GameCanvas.scrollVelX += 8;
            if (GameCanvas.heroX - GameCanvas.scrollVelX <= 48) {
                GameCanvas.cameraX += GameCanvas.heroX - 48;
                GameCanvas.heroX = 48;
            } else {
                GameCanvas.cameraX += GameCanvas.scrollVelX;
                GameCanvas.heroX -= GameCanvas.scrollVelX;
            }
            scrolling = true;
        }
        if (0 == GameCanvas.facing && GameCanvas.cameraX >= GameCanvas.mapWidth - 240 - 240 && GameCanvas.cameraX < GameCanvas.mapWidth - 240 && !GameCanvas.jumping && GameCanvas.heroX > 48) {
            GameCanvas.scrollVelX += 8;
            if (GameCanvas.heroX - GameCanvas.scrollVelX <= 48) {
                GameCanvas.cameraX += GameCanvas.heroX - 48;
                GameCanvas.heroX = 48;
            } else if (GameCanvas.cameraX + GameCanvas.scrollVelX > GameCanvas.mapWidth - 240) {
                GameCanvas.heroX -= GameCanvas.mapWidth - 240 - GameCanvas.cameraX;
                GameCanvas.cameraX = GameCanvas.mapWidth - 240;
            } else {
                GameCanvas.heroX -= GameCanvas.scrollVelX;
                GameCanvas.cameraX += GameCanvas.scrollVelX;
            }
            scrolling = true;
        }
        // Facing left mirrors this: beyond the first screen the camera follows freely, and within
        // it the camera stops at 0 with the excess moved into the hero's screen position.
        if (1 == GameCanvas.facing && GameCanvas.cameraX > 240 && GameCanvas.heroX < 192) {
            GameCanvas.scrollVelX += 8;
            if (GameCanvas.heroX + GameCanvas.scrollVelX >= 192) {
                GameCanvas.cameraX -= 192 - GameCanvas.heroX;
                GameCanvas.heroX = 192;
            } else {
                GameCanvas.cameraX -= GameCanvas.scrollVelX;
                GameCanvas.heroX += GameCanvas.scrollVelX;
            }
            scrolling = true;
        }
        if (1 == GameCanvas.facing && GameCanvas.cameraX <= 240 && GameCanvas.cameraX > 0 && GameCanvas.heroX < 192) {
            GameCanvas.scrollVelX += 8;
            if (GameCanvas.heroX + GameCanvas.scrollVelX >= 192) {
                GameCanvas.cameraX -= 192 - GameCanvas.heroX;
                GameCanvas.heroX = 192;
            } else if (GameCanvas.cameraX - GameCanvas.scrollVelX < 0) {
                GameCanvas.heroX += GameCanvas.cameraX;
                GameCanvas.cameraX = 0;
            } else {
                GameCanvas.heroX += GameCanvas.scrollVelX;
                GameCanvas.cameraX -= GameCanvas.scrollVelX;
            }
            scrolling = true;
        }
        // The vertical band is 210..300 on screen, with the top edge at 160 while hanging so a
        // hero pulled onto a ledge is not scrolled at once.
        GameCanvas.groundY = 300;
        GameCanvas.ceilingY = 210;
        if (hanging) {
            GameCanvas.ceilingY = 160;
        }
        if (!GameCanvas.falling && !GameCanvas.jumping) {
            // Vertical follow is paused while falling or jumping, so the fall is seen in screen space.
            if (GameCanvas.cameraY < GameCanvas.mapHeight - 320 && GameCanvas.heroY > GameCanvas.groundY) {
                GameCanvas.scrollVelY += 16;
                if (GameCanvas.heroY + GameCanvas.scrollVelY <= GameCanvas.groundY) {
                    GameCanvas.cameraY += GameCanvas.heroY - GameCanvas.groundY;
                    GameCanvas.heroY = GameCanvas.groundY;
                    GameCanvas.scrollVelY = 0;
                } else {
                    GameCanvas.cameraY += GameCanvas.scrollVelY;
                    GameCanvas.heroY -= GameCanvas.scrollVelY;
                }
                scrolling = true;
            }
            // Above the band the camera moves up the same way and snaps the hero onto ceilingY
            // once the next step would pass it; for example heroY 200 with ceiling 210 and speed
            // 16 moves the camera up 10 and sets heroY 210.
            if (GameCanvas.cameraY > 0 && GameCanvas.heroY < GameCanvas.ceilingY) {
                GameCanvas.scrollVelY += 16;
                if (GameCanvas.heroY + GameCanvas.scrollVelY >= GameCanvas.ceilingY) {
                    GameCanvas.cameraY -= GameCanvas.ceilingY - GameCanvas.heroY;
                    GameCanvas.heroY = GameCanvas.ceilingY;
                    GameCanvas.scrollVelY = 0;
                } else {
                    GameCanvas.cameraY -= GameCanvas.scrollVelY;
                    GameCanvas.heroY += GameCanvas.scrollVelY;
                }
                scrolling = true;
            }
        }
    }

    /**
     * True for open cells (0, tree 11, ladder 9, and 17 while the exit is closed) at a screen
     * position.
     */
    public static boolean isPassableAt(int x, int y) {
        GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + x, GameCanvas.cameraY + y);
        // Code 17 counts as open until exitOpen is set, and as floor after that.
        if (!exitOpen && GameCanvas.tileCode == 17 || GameCanvas.tileCode == 0 || GameCanvas.tileCode == 9 || GameCanvas.tileCode == 11) {
            return true;
        }
        return false;
    }

    /**
     * True when the cell at a screen position holds the high-ledge code 13.
     */
    public static boolean isHighLedgeAt(int x, int y) {
        GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + x, GameCanvas.cameraY + y);
        if (GameCanvas.tileCode == 13) {
            return true;
        }
        return false;
    }

    /**
     * True for tiles that hold the hero up: 3, 5, 13, 15, and 17 once exitOpen is set.
     */
    public static boolean isFloorAt(int x, int y) {
        GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + x, GameCanvas.cameraY + y);
        if (exitOpen && GameCanvas.tileCode == 17 || GameCanvas.tileCode == 5 || GameCanvas.tileCode == 15 || GameCanvas.tileCode == 3 || GameCanvas.tileCode == 13) {
            return true;
        }
        return false;
    }

    /**
     * Like isPassableAt without the ladder code, used to find where the hero would drop.
     */
    private static boolean isOpenAt(int x, int y) {
        GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + x, GameCanvas.cameraY + y);
        if (!exitOpen && GameCanvas.tileCode == 17 || GameCanvas.tileCode == 0 || GameCanvas.tileCode == 11) {
            return true;
        }
        return false;
    }

    /**
     * True when the cell at a screen position holds the rope code 1.
     */
    public static boolean isRopeAt(int x, int y) {
        GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + x, GameCanvas.cameraY + y);
        if (GameCanvas.tileCode == 1) {
            return true;
        }
        return false;
    }

    /**
     * Counts the stacked code-13 cells going up from 80 pixels above the feet, 20 pixels ahead,
     * and lifts the hero 60 + 8 per cell while stepping it 20 pixels forward. With the single cell
     * the caller found, that is 68 pixels.
     */
    private static void grabHighLedge() {
        int n2 = 0;
        if (GameCanvas.facing == 0) {
            n2 += 20;
        } else {
            n2 -= 20;
        }
        int n4 = 0;
        int n5 = GameCanvas.cameraX + GameCanvas.heroX + n2;
        int n6 = (GameCanvas.cameraY + GameCanvas.heroY - 80) / 8;
        while ((tileCode = GameCanvas.tileAt(n5, n6 * 8)) == 13) {
            ++n4;
            n5 = GameCanvas.cameraX + GameCanvas.heroX + n2;
            n6 = (GameCanvas.cameraY + GameCanvas.heroY - 80) / 8 - n4;
        }
        GameCanvas.heroX += n2;
        GameCanvas.heroY -= 60 + n4 * 8;
    }

    /**
     * Walks right from 16 pixels behind the hero along rope cells at 24 pixels above the feet
     * until the rope ends, aligns that end to the 8-pixel grid, and places the hero 18 pixels past
     * it facing right or 22 pixels facing left.
     */
    public static void snapToRope() {
        int n2 = 0;
        int n4 = GameCanvas.cameraX + GameCanvas.heroX - 16;
        while ((tileCode = GameCanvas.tileAt(n4, GameCanvas.cameraY + GameCanvas.heroY - 24)) == 1) {
            ++n2;
            n4 = GameCanvas.cameraX + GameCanvas.heroX - 16 + n2 * 8;
        }
        int n;
        int n3;
        if (GameCanvas.facing == 0) {
            n = (GameCanvas.cameraX + GameCanvas.heroX - 16 + n2 * 8) / 8 * 8 - cameraX;
            n3 = 18;
        } else {
            n = (GameCanvas.cameraX + GameCanvas.heroX - 16 + n2 * 8) / 8 * 8 - cameraX + 18;
            n3 = 4;
        }
        GameCanvas.heroX = n + n3;
    }

    /**
     * Like isOpenAt, but also sets outOfBounds when the tile is off the map.
     */
    public static boolean isWalkable(int x, int y) {
        GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + x, GameCanvas.cameraY + y);
        if (!exitOpen && GameCanvas.tileCode == 17 || GameCanvas.tileCode == 0 || GameCanvas.tileCode == 11) {
            return true;
        }
        if (GameCanvas.tileCode == -2) {
            GameCanvas.outOfBounds = true;
        }
        return false;
    }

    /**
     * Opens the exit and starts the reveal pan from the current camera to this level's exit
     * position; for level 1 that is (878, 126).
     */
    public static void startLevelExit() {
        exitOpen = true;
        GameCanvas.panFromX = cameraX;
        GameCanvas.panFromY = cameraY;
        GameCanvas.panToX = levelExits[GameCanvas.levelNo * 2];
        GameCanvas.panToY = levelExits[GameCanvas.levelNo * 2 + 1];
        GameCanvas.state = 19;
    }

    /**
     * Sizes mapEvents for this level's type-7 triggers plus two and fills its messages: entry 0
     * shown on arrival, entries 1 on per trigger. Level 1 writes up to index 4, which needs at
     * least three type-7 entities in its data.
     */
    private static void configureEvents(int n) {
        int n2 = 0;
        if (GameCanvas.enemyState[7] != null) {
            n2 = GameCanvas.enemyState[7].length;
        }
        GameCanvas.mapEvents = new int[n2 + 2];
        if (n == 0) {
            GameCanvas.mapEvents[0] = 20;
            GameCanvas.mapEvents[1] = 0;
        } else if (n == 1) {
            GameCanvas.mapEvents[0] = 13;
            GameCanvas.mapEvents[1] = 0;
            GameCanvas.mapEvents[1] = 15;
            GameCanvas.mapEvents[2] = 17;
            GameCanvas.mapEvents[3] = 14;
            GameCanvas.mapEvents[4] = 16;
        } else if (n == 2) {
            GameCanvas.mapEvents[0] = 0;
            GameCanvas.mapEvents[1] = 0;
            GameCanvas.mapEvents[1] = 19;
            System.out.println("map ii" + n2 + " X " + GameCanvas.mapEvents[1]);
        } else if (n == 3) {
            GameCanvas.mapEvents[0] = 0;
            GameCanvas.mapEvents[1] = 0;
            GameCanvas.mapEvents[1] = 18;
        } else {
            GameCanvas.mapEvents[0] = 0;
            GameCanvas.mapEvents[1] = 0;
        }
        GameCanvas.eventIndex = 0;
    }

    /**
     * Sets up moving platforms by level: phase 2 platforms get a vertical range from spawnY minus
     * 140 or 160 up to spawnY, phase 0 platforms a horizontal range from spawnX to spawnX + 240,
     * both kept in spawnSlots with cooldown 30; each is stamped into the collision grid at once.
     */
    private static void setupPortals(int n) {
        int n2;
        if (levelNo == 3 && n == 0) {
            GameCanvas.portalSprites[n].phase = 2;
            GameCanvas.portalSprites[n].cooldown = 30;
            GameCanvas.spawnSlots[n][0] = GameCanvas.spawnY[16][n] - 160;
            GameCanvas.spawnSlots[n][1] = GameCanvas.spawnY[16][n];
            GameCanvas.markPortalTiles(n, GameCanvas.portalSprites[n].offsetX, GameCanvas.portalSprites[n].offsetY);
        }
        if (levelNo == 4) {
            if (n == 0 || n == 3 || n == 1) {
                n2 = 0;
                if (n == 1) {
                    n2 = 140;
                }
                if (n == 3) {
                    n2 = 140;
                }
                if (n == 0) {
                    n2 = 160;
                }
                GameCanvas.portalSprites[n].phase = 2;
                GameCanvas.portalSprites[n].cooldown = 30;
                GameCanvas.spawnSlots[n][0] = GameCanvas.spawnY[16][n] - n2;
                GameCanvas.spawnSlots[n][1] = GameCanvas.spawnY[16][n];
                GameCanvas.markPortalTiles(n, GameCanvas.portalSprites[n].offsetX, GameCanvas.portalSprites[n].offsetY);
            }
            if (n == 2) {
                GameCanvas.portalSprites[n].phase = 0;
                GameCanvas.portalSprites[n].cooldown = 30;
                GameCanvas.spawnSlots[n][0] = GameCanvas.spawnX[16][n];
                GameCanvas.spawnSlots[n][1] = GameCanvas.spawnX[16][n] + 240;
                GameCanvas.markPortalTiles(n, GameCanvas.portalSprites[n].offsetX, GameCanvas.portalSprites[n].offsetY);
            }
        }
        if (levelNo == 7) {
            if (n == 0) {
                n2 = 0;
                if (n == 0) {
                    n2 = 140;
                }
                GameCanvas.portalSprites[n].phase = 2;
                GameCanvas.portalSprites[n].cooldown = 30;
                GameCanvas.spawnSlots[n][0] = GameCanvas.spawnY[16][n] - n2;
                GameCanvas.spawnSlots[n][1] = GameCanvas.spawnY[16][n];
                GameCanvas.markPortalTiles(n, GameCanvas.portalSprites[n].offsetX, GameCanvas.portalSprites[n].offsetY);
            }
            if (n == 1) {
                GameCanvas.portalSprites[n].phase = 0;
                GameCanvas.portalSprites[n].cooldown = 30;
                GameCanvas.spawnSlots[n][0] = GameCanvas.spawnX[16][n];
                GameCanvas.spawnSlots[n][1] = GameCanvas.spawnX[16][n] + 240;
                GameCanvas.markPortalTiles(n, GameCanvas.portalSprites[n].offsetX, GameCanvas.portalSprites[n].offsetY);
            }
        }
    }

    /**
     * Gives runners 15 hit points and state 0, walkers 10. A walker's setup comes from the level's
     * table indexed by walker number: 0 and 1 stand still (state 2) facing right and left, 2 and 3
     * patrol right and left from cooldown 100, 4 and 5 only watch (state 6); each picks its
     * animation.
     */
    private static void setupWalker(int n, int n2) {
        Actor actor;
        int[] nArray = null;
        int n3 = n == 5 ? 15 : 10;
        if (n == 5) {
            GameCanvas.runners[n2].hitPoints = n3;
            GameCanvas.enemyState[5][n2] = 0;
        } else {
            GameCanvas.walkers[n2].hitPoints = n3;
        }
        if (levelNo == 2) {
            if (n == 1) {
                nArray = new int[]{1, 2, 0, 1, 0, 2, 3, 0, 0, 1, 1};
            }
        } else if (levelNo == 3) {
            if (n == 1) {
                nArray = new int[]{3, 2, 2, 0, 1, 0, 0, 2};
            }
        } else if (levelNo == 1) {
            if (n == 1) {
                nArray = new int[]{1, 2, 2, 0, 3, 2, 0, 2, 2, 4, 3, 2, 3, 5};
            }
        } else if (levelNo == 0 && n == 1) {
            nArray = new int[]{1, 2, 2, 0, 5, 4};
        }
        if (n == 1) {
            // updateEnemies has no branch for state 2, so these walkers never move or spot the
            // hero, and attackNearby knocks them out in one hit.
            if (nArray[n2] == 0) {
                GameCanvas.walkers[n2].phase = 0;
                GameCanvas.enemyState[1][n2] = 2;
                actor = GameCanvas.walkers[n2];
                n3 = 11;
            } else if (nArray[n2] == 1) {
                GameCanvas.walkers[n2].phase = 1;
                GameCanvas.enemyState[1][n2] = 2;
                actor = GameCanvas.walkers[n2];
                n3 = 10;
            } else if (nArray[n2] == 2) {
                GameCanvas.walkers[n2].phase = 0;
                GameCanvas.enemyState[1][n2] = 0;
                GameCanvas.walkers[n2].cooldown = 100;
                actor = GameCanvas.walkers[n2];
                n3 = 3;
            } else if (nArray[n2] == 3) {
                GameCanvas.walkers[n2].phase = 1;
                GameCanvas.enemyState[1][n2] = 0;
                GameCanvas.walkers[n2].cooldown = 100;
                actor = GameCanvas.walkers[n2];
                n3 = 2;
            } else if (nArray[n2] == 4) {
                GameCanvas.walkers[n2].phase = 0;
                GameCanvas.enemyState[1][n2] = 6;
                actor = GameCanvas.walkers[n2];
                n3 = 9;
            } else {
                if (nArray[n2] != 5) return;
                GameCanvas.walkers[n2].phase = 1;
                GameCanvas.enemyState[1][n2] = 6;
                actor = GameCanvas.walkers[n2];
                n3 = 8;
            }
            actor.setAnimation(n3);
        }
    }

    /**
     * Settles the hero on the floor it stands in. Without a floor code at the feet (and not off
     * the map) the hero is moved 4 pixels down and starts falling; otherwise it climbs up through
     * floor cells to the open cell above.
     */
    public static void dropToGround() {
        GameCanvas.scrollVelY = 0;
        GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + GameCanvas.heroX, GameCanvas.cameraY + GameCanvas.heroY);
        if (GameCanvas.tileCode != -2 && GameCanvas.tileCode != 5 && GameCanvas.tileCode != 15 && GameCanvas.tileCode != 3 && GameCanvas.tileCode != 13 && (!exitOpen || GameCanvas.tileCode != 17)) {
            int n2 = (GameCanvas.cameraX + GameCanvas.heroX) / 8;
            int n3 = (GameCanvas.cameraY + GameCanvas.heroY) / 8;
            System.out.println("not on x= " + n2 + "y= " + n3);
            System.out.println("adjust line" + GameCanvas.tileCode);
            System.out.println("not on ! dropping ");
            GameCanvas.heroY += 4;
            GameCanvas.hero.setAnimation(8 + facing);
            jumping = false;
            falling = true;
            hanging = false;
            GameCanvas.fallStartY = GameCanvas.heroY + cameraY;
            return;
        }
        int n4 = (GameCanvas.cameraX + GameCanvas.heroX) / 8;
        int n5 = (GameCanvas.cameraY + GameCanvas.heroY) / 8;
        boolean stopped = false;
        boolean hitEdge = false;
        boolean inRange;
        if (n5 > 0 && n5 < GameCanvas.mapHeight / 8) {
            inRange = true;
        } else {
            hitEdge = true;
            inRange = false;
        }
        // walk up to the top of the floor the hero stands in
        while (true) {
            if (inRange) {
                if ((exitOpen && GameCanvas.tileGrid[n4][n5] == 17 || GameCanvas.tileGrid[n4][n5] == 15 || GameCanvas.tileGrid[n4][n5] == 5 || GameCanvas.tileGrid[n4][n5] == 3 || GameCanvas.tileGrid[n4][n5] == 13) && !stopped) {
                    if (--n5 > 0 && n5 < GameCanvas.mapHeight / 8) {
                        inRange = true;
                        continue;
                    }
                    hitEdge = true;
                    inRange = false;
                    continue;
                }
                if (!stopped) {
                    // Places the feet relative to the top of the floor column and aligns the
                    // camera to 8 pixels. Example: floor from row 25 with row 24 open gives n6
                    // 200; with cameraY 100, heroY becomes 108.
                    int n6 = (n5 + 1) * 8;
                    GameCanvas.cameraY = GameCanvas.cameraY / 8 * 8;
                    GameCanvas.heroY = n6 - GameCanvas.cameraY + 8;
                }
                redraw = true;
                return;
            }
            // Reaching the map's top row sets stopped, after which the position is left unchanged
            // and only a redraw is requested.
            stopped = hitEdge;
            inRange = true;
        }
    }

    /**
     * Hit test for the hero's attack: the reach box in front of the hero, or below it while
     * falling, is checked against walkers, runners, flyers and stones that are not gone or already
     * hit. Returns true when anything was hit.
     */
    public static boolean attackNearby() {
        boolean bl = false;
        int[] nArray = GameCanvas.entityBox(GameCanvas.facing == 0 ? 100 : 101, cameraX + GameCanvas.heroX + GameCanvas.moveStep, cameraY + GameCanvas.heroY);
        if (GameCanvas.hero.animation == 8 + facing) {
            nArray = GameCanvas.entityBox(102, cameraX + GameCanvas.heroX + GameCanvas.moveStep, cameraY + GameCanvas.heroY);
        }
        int n = 0;
        if (walkers != null) {
            n = walkers.length;
        }
        if (n > 0) {
            int n2 = 0;
            while (n2 < n) {
                // Walkers and runners are tested with the type-1 box turned into {left, top,
                // width, height}, since rectsOverlap takes top-left corners.
                if (GameCanvas.enemyState[1][n2] != 19 && GameCanvas.enemyState[1][n2] != 7) {
                    int[] nArray2 = GameCanvas.entityBox(1, GameCanvas.walkers[n2].offsetX, GameCanvas.walkers[n2].offsetY);
                    if (GameCanvas.rectsOverlap(nArray[0], nArray[1], nArray[2], nArray[3], nArray2[0] - nArray2[2] / 2, nArray2[1] - nArray2[3], nArray2[2], nArray2[3])) {
                        bl = true;
                        // A hit from behind on an enemy that is not a guard takes 4 points. Any
                        // other hit, such as a face-on hit, a guard, or during the power-up,
                        // knocks out at once (hitPoints 0). The enemy is then in state 7, with a
                        // defeat animation if hitPoints is 0 or below, or a stagger animation
                        // otherwise.
                        if (GameCanvas.enemyState[1][n2] != 2 && GameCanvas.walkers[n2].phase != facing && !GameCanvas.powerOn) {
                            GameCanvas.walkers[n2].hitPoints -= 4;
                        } else {
                            GameCanvas.walkers[n2].hitPoints = 0;
                            alerted = false;
                        }
                        GameCanvas.enemyState[1][n2] = 7;
                        if (GameCanvas.walkers[n2].phase == 0) {
                            if (GameCanvas.walkers[n2].hitPoints <= 0) {
                                GameCanvas.walkers[n2].setAnimation(7);
                            } else {
                                GameCanvas.walkers[n2].setAnimation(5);
                            }
                        } else if (GameCanvas.walkers[n2].hitPoints <= 0) {
                            // Phase 1 walkers use the odd defeat and stagger animations 6 and 4,
                            // phase 0 the even ones 7 and 5.
                            GameCanvas.walkers[n2].setAnimation(6);
                        } else {
                            GameCanvas.walkers[n2].setAnimation(4);
                        }
                        if (GameCanvas.walkers[n2].hitPoints <= 0) {
                            alerted = false;
                        }
                    }
                }
                ++n2;
            }
        }
        if ((n = runners != null ? GameCanvas.runners.length : 0) > 0) {
            int n3 = 0;
            while (n3 < n) {
                if (GameCanvas.enemyState[5][n3] != 19 && GameCanvas.enemyState[5][n3] != 7) {
                    int[] nArray3 = GameCanvas.entityBox(1, GameCanvas.runners[n3].offsetX, GameCanvas.runners[n3].offsetY);
                    if (GameCanvas.rectsOverlap(nArray[0], nArray[1], nArray[2], nArray[3], nArray3[0] - nArray3[2] / 2, nArray3[1] - nArray3[3], nArray3[2], nArray3[3])) {
                        bl = true;
                        if (GameCanvas.enemyState[5][n3] != 2 && GameCanvas.runners[n3].phase != facing && !GameCanvas.powerOn) {
                            GameCanvas.runners[n3].hitPoints -= 4;
                        } else {
                            GameCanvas.runners[n3].hitPoints = 0;
                        }
                        GameCanvas.enemyState[5][n3] = 7;
                        if (GameCanvas.runners[n3].phase == 0) {
                            if (GameCanvas.runners[n3].hitPoints <= 0) {
                                GameCanvas.runners[n3].setAnimation(19);
                            } else {
                                GameCanvas.runners[n3].setAnimation(17);
                            }
                        } else if (GameCanvas.runners[n3].hitPoints <= 0) {
                            GameCanvas.runners[n3].setAnimation(18);
                        } else {
                            GameCanvas.runners[n3].setAnimation(16);
                        }
                        if (GameCanvas.runners[n3].hitPoints <= 0) {
                            alerted = false;
                        }
                    }
                }
                ++n3;
            }
        }
        if ((n = GameCanvas.flyers != null ? GameCanvas.flyers.length : 0) > 0) {
            int n4 = 0;
            while (n4 < n) {
                if (GameCanvas.enemyState[14][n4] != 19 && GameCanvas.enemyState[14][n4] != 7) {
                    int[] nArray4 = GameCanvas.entityBox(14, GameCanvas.flyers[n4].offsetX, GameCanvas.flyers[n4].offsetY);
                    // Any flyer hit knocks it out at once.
                    if (GameCanvas.rectsOverlap(nArray[0], nArray[1], nArray[2], nArray[3], nArray4[0] - nArray4[2] / 2, nArray4[1] - nArray4[3], nArray4[2], nArray4[3])) {
                        bl = true;
                        GameCanvas.flyers[n4].hitPoints = 0;
                        GameCanvas.enemyState[14][n4] = 7;
                        GameCanvas.flyers[n4].setAnimation(2);
                    }
                }
                ++n4;
            }
        }
        if ((n = GameCanvas.stoneSprites != null ? GameCanvas.stoneSprites.length : 0) > 0) {
            int n5 = 0;
            while (n5 < n) {
                if (GameCanvas.enemyState[21][n5] == 0) {
                    int[] nArray5 = GameCanvas.entityBox(21, GameCanvas.spawnX[21][n5], GameCanvas.spawnY[21][n5]);
                    // Stones convert their box with x - width and the box y as top, matching how
                    // touchesEntity tests them.
                    if (GameCanvas.rectsOverlap(nArray[0], nArray[1], nArray[2], nArray[3], nArray5[0] - nArray5[2], nArray5[1], nArray5[2], nArray5[3])) {
                        bl = true;
                        System.out.println("stone attacked");
                        GameCanvas.stoneSprites[n5].setAnimation(1);
                        GameCanvas.enemyState[21][n5] = 7;
                    }
                }
                ++n5;
            }
        }
        return bl;
    }

    /**
     * Tests an enemy strike against the hero's body box. Walkers take 30 health and runners 35
     * plus an 8-pixel push in their facing direction; neither hurts while the hero jumps, is
     * already in the hurt animation, or is powered up. Flyers take 10, push 8 pixels and set
     * hurtLock for 8 frames, and ignore the power-up.
     */
    private static void checkEnemyHit(int n, int n2) {
        int[] nArray = GameCanvas.entityBox(99, cameraX + GameCanvas.heroX + GameCanvas.moveStep, cameraY + GameCanvas.heroY);
        if (n == 1) {
            int[] nArray2 = GameCanvas.entityBox(GameCanvas.walkers[n2].phase == 0 ? 110 : 111, GameCanvas.walkers[n2].offsetX, GameCanvas.walkers[n2].offsetY);
            if (GameCanvas.rectsOverlap(nArray[0], nArray[1], nArray[2], nArray[3], nArray2[0] - nArray2[2] / 2, nArray2[1] - nArray2[3], nArray2[2], nArray2[3]) && GameCanvas.hero.animation != 40 + facing && !GameCanvas.jumping && !GameCanvas.powerOn) {
                GameCanvas.addHealth(-30);
                GameCanvas.hero.setAnimation(40 + facing);
                jumping = false;
                inTree = false;
            }
        }
        if (n == 5) {
            int[] nArray3 = GameCanvas.entityBox(GameCanvas.runners[n2].phase == 0 ? 110 : 111, GameCanvas.runners[n2].offsetX, GameCanvas.runners[n2].offsetY);
            if (GameCanvas.rectsOverlap(nArray[0], nArray[1], nArray[2], nArray[3], nArray3[0] - nArray3[2] / 2, nArray3[1] - nArray3[3], nArray3[2], nArray3[3]) && GameCanvas.hero.animation != 40 + facing && !GameCanvas.jumping && !GameCanvas.powerOn) {
                GameCanvas.addHealth(-35);
                GameCanvas.hero.setAnimation(40 + facing);
                jumping = false;
                inTree = false;
                if (GameCanvas.runners[n2].phase == 0) {
                    // The push is skipped when it would take the hero off the 0..240 screen range.
                    if (GameCanvas.heroX + 8 <= 240) {
                        GameCanvas.heroX += 8;
                    }
                } else if (GameCanvas.heroX - 8 >= 0) {
                    GameCanvas.heroX -= 8;
                }
            }
        }
        if (n == 14) {
            int[] nArray5 = GameCanvas.entityBox(14, GameCanvas.flyers[n2].offsetX, GameCanvas.flyers[n2].offsetY);
            if (GameCanvas.rectsOverlap(nArray[0], nArray[1], nArray[2], nArray[3], nArray5[0] - nArray5[2] / 2, nArray5[1] - nArray5[3], nArray5[2], nArray5[3]) && GameCanvas.hero.animation != 40 + facing && !GameCanvas.jumping && !GameCanvas.hurtLock) {
                System.out.println("bat bited");
                GameCanvas.addHealth(-10);
                GameCanvas.hero.setAnimation(40 + facing);
                jumping = false;
                inTree = false;
                hurtTimer = 8;
                GameCanvas.hurtLock = true;
                if (GameCanvas.flyers[n2].phase == 0) {
                    // The flyer push moves the camera when it can, using the same limits as
                    // walking, and the hero's screen position otherwise.
                    if (GameCanvas.cameraX + 8 <= GameCanvas.mapWidth - 240 && GameCanvas.heroX > 48) {
                        GameCanvas.cameraX += 8;
                    } else {
                        GameCanvas.heroX += 8;
                    }
                } else if (GameCanvas.cameraX - 8 >= 0 && GameCanvas.heroX < 192) {
                    GameCanvas.cameraX -= 8;
                } else {
                    GameCanvas.heroX -= 8;
                }
            }
        }
    }

    /**
     * Pushes the hero 4 pixels at a time out of wall or ledge cells (codes 7, 3, 13) found 12
     * pixels to the right, then to the left, of its body at 32 pixels above the feet.
     */
    public static void escapeWall() {
        while ((GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + GameCanvas.heroX + 12, GameCanvas.cameraY + GameCanvas.heroY - 32)) == 7 || GameCanvas.tileCode == 3 || GameCanvas.tileCode == 13) {
            GameCanvas.heroX -= 4;
        }
        while ((GameCanvas.tileCode = GameCanvas.tileAt(GameCanvas.cameraX + GameCanvas.heroX - 12, GameCanvas.cameraY + GameCanvas.heroY - 32)) == 7 || GameCanvas.tileCode == 3 || GameCanvas.tileCode == 13) {
            GameCanvas.heroX += 4;
        }
    }

    /**
     * Tests a 14x48 hero box ending at (n, n2) on screen, placed on the facing side, against each
     * active on-screen entity except types 3, 20 and 22, and applies its effect. Returns true when
     * movement is blocked.
     */
    public static boolean touchesEntity(int n, int n2) {
        int n3 = n - 14 + cameraX;
        int n4 = n2 - 48 + cameraY;
        if (GameCanvas.facing == 0) {
            n3 += 14;
        }
        boolean bl = false;
        for (int n5 = 0; n5 < 30; ++n5) {
            if (n5 == 3 || n5 == 20 || n5 == 22) continue;
            byte n6 = entityCounts[n5];
            for (int n7 = 0; n7 < n6; ++n7) {
                if (GameCanvas.enemyState[n5][n7] == 19 || GameCanvas.enemyState[n5][n7] == 7 || GameCanvas.enemyState[n5][n7] == 1) continue;
                int n8 = GameCanvas.spawnX[n5][n7];
                int n9 = GameCanvas.spawnY[n5][n7];
                if (n5 == 1) {
                    n8 = GameCanvas.walkers[n7].offsetX;
                    n9 = GameCanvas.walkers[n7].offsetY;
                }
                if (n5 == 5) {
                    n8 = GameCanvas.runners[n7].offsetX;
                    n9 = GameCanvas.runners[n7].offsetY;
                }
                // Only entities whose x is within the current screen are tested.
                if (n8 < cameraX || n8 > cameraX + 240) continue;
                int n10;
                int n11;
                int[] nArray = GameCanvas.entityBox(n5, n8, n9);
                if (n5 == 15) {
                    nArray = GameCanvas.entityBox(90, n8, n9);
                }
                if (n5 == 21) {
                    n11 = nArray[0] - nArray[2];
                    n10 = nArray[1];
                } else {
                    n11 = nArray[0] - nArray[2] / 2;
                    n10 = nArray[1] - nArray[3];
                }
                if (GameCanvas.rectsOverlap(n3, n4, 14, 48, n11, n10, nArray[2], nArray[3])) {
                    if (n5 == 13) {
                        if (!hasKey) {
                            GameCanvas.state = 25;
                            GameCanvas.messageSection = 8;
                        }
                        // A closed door blocks. It opens only once the key is held, and opening
                        // uses up the key marker keyShown.
                        bl = doorSprites[n7].animation == 0;
                        if (GameCanvas.doorSprites[n7].animation == 0 && hasKey) {
                            GameCanvas.doorSprites[n7].setAnimation(1);
                            keyShown = false;
                        }
                        break;
                    }
                    // Touching a key removes it from the level and sets both the key flag and the
                    // HUD key marker.
                    if (n5 == 17) {
                        GameCanvas.enemyState[n5][n7] = 19;
                        hasKey = true;
                        keyShown = true;
                        break;
                    }
                    if (n5 == 19) {
                        GameCanvas.enemyState[n5][n7] = 19;
                        GameCanvas.collectGem();
                        break;
                    }
                    // Type 11 shows section 21, and closing that message finishes the level.
                    if (n5 == 11) {
                        GameCanvas.messageSection = 21;
                        GameCanvas.state = 25;
                        break;
                    }
                    if (n5 == 7) {
                        GameCanvas.enemyState[n5][n7] = 19;
                        // Each type-7 trigger is removed on first touch and shows its own section
                        // from mapEvents.
                        GameCanvas.messageSection = GameCanvas.mapEvents[1 + n7];
                        System.out.println("now ci= " + GameCanvas.messageSection);
                        // Text section 16 is skipped once exitOpen is set.
                        if (GameCanvas.messageSection == 16 && exitOpen) {
                            break;
                        }
                        GameCanvas.state = 25;
                        break;
                    }
                    if (n5 == 9) {
                        levelDone = true;
                        break;
                    }
                    // Any other active entity blocks the step without further effect.
                    bl = true;
                    break;
                }
            }
        }
        return bl;
    }

    private static void loadMusic(int sound) {
        GameCanvas.releaseMusic();
        try {
            InputStream inputStream;
            // Releases the player held before, then only prepares the new one. startMusic starts it
            // later.
            player = Manager.createPlayer(inputStream = "a".getClass().getResourceAsStream("/" + soundFiles[sound]), soundTypes[sound]);
            currentSound = sound;
            if (GameCanvas.player.getState() == Player.UNREALIZED) {
                GameCanvas.player.realize();
            }
            if (GameCanvas.player.getState() == Player.REALIZED) {
                GameCanvas.player.prefetch();
            }
            inputStream.close();
            return;
        } catch (Exception exception) {
            System.out.println("starting PlayingSound" + sound);
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Starts looping playback when sound is on; a started player is left alone, and a missing one
     * is created first. A loop count of 0 is treated as -1, which loops forever.
     */
    private static void startMusic(int sound, int loops) {
        if (!soundOn) {
            return;
        }
        try {
            if (player != null && GameCanvas.player.getState() == Player.STARTED) {
                return;
            }
            // releaseMusic lets the player go, as when the game is hidden, so a new one is made.
            if (player == null) {
                GameCanvas.loadMusic(sound);
            }
            if (loops == 0) {
                loops = -1;
            }
            GameCanvas.player.setLoopCount(loops);
            GameCanvas.player.start();
            currentSound = sound;
            return;
        } catch (Exception exception) {
            System.out.println("starting PlayingSound" + sound);
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Stops a started player but keeps it and its resources.
     */
    private static void stopMusic() {
        try {
            if (player != null && GameCanvas.player.getState() == Player.STARTED) {
                player.stop();
            }
            currentSound = -1;
            return;
        } catch (Exception exception) {
            System.out.println("stopping PlayingSound");
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Stops, frees and closes the held player, ignoring errors, and marks that none is held; the
     * currentSound guard keeps a second call from touching a null player.
     */
    private static void releaseMusic() {
        if (currentSound == -1) {
            return;
        }
        try {
            player.stop();
            player.deallocate();
            player.close();
        } catch (Exception exception) {
        }
        player = null;
        currentSound = -1;
    }

    /**
     * Plays a sound on the single player, replacing whatever it held, including music. Without
     * force, a sound that is already current is not restarted; with loops -1 it never is. A failed
     * create still records the sound as current.
     */
    private static void playSound(int sound, int loops, boolean force) {
        if (!soundOn) {
            return;
        }
        if (!force && currentSound == sound) {
            return;
        }
        if (loops == -1 && currentSound == sound) {
            return;
        }
        if (currentSound >= 0) {
            try {
                player.stop();
                player.deallocate();
                player.close();
            } catch (Exception exception) {
            }
            currentSound = -1;
        }
        try {
            InputStream inputStream;
            player = Manager.createPlayer(inputStream = "a".getClass().getResourceAsStream("/" + soundFiles[sound]), soundTypes[sound]);
            if (GameCanvas.player.getState() == Player.UNREALIZED) {
                GameCanvas.player.realize();
            }
            if (GameCanvas.player.getState() == Player.REALIZED) {
                GameCanvas.player.prefetch();
            }
            if (loops == 0) {
                loops = -1;
            }
            GameCanvas.player.setLoopCount(loops);
            if (GameCanvas.player.getState() == Player.PREFETCHED) {
                GameCanvas.player.start();
            }
            inputStream.close();
        } catch (Exception exception) {
        }
        currentSound = sound;
    }

    /**
     * Record 1 holds one byte, the unlocked level count; on first run the store is created with 0
     * so saveProgress can update record 1 later.
     */
    private static void loadSave() {
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore(storeName, true)).getNumRecords() > 0) {
                byte[] byArray = new byte[1];
                recordStore.getRecord(1, byArray, 0);
                unlockedLevels = byArray[0];
            } else {
                byte[] byArray = new byte[1];
                byArray[0] = 0;
                recordStore.addRecord(byArray, 0, byArray.length);
                unlockedLevels = 0;
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Updates record 1 only when the store already has records, so loadSave must have run first.
     */
    private static void saveProgress() {
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore(storeName, true)).getNumRecords() > 0) {
                byte[] byArray;
                (byArray = new byte[1])[0] = (byte)unlockedLevels;
                recordStore.setRecord(1, byArray, 0, byArray.length);
                System.out.println("save rec ok");
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Starts all five particles at position 0 with zero velocity and life 0, so the first update
     * resets each of them.
     */
    private static void initParticles() {
        GameCanvas.particlePos = new int[5][2];
        GameCanvas.particleVel = new int[5][2];
        GameCanvas.particleLife = new int[5];
    }

    /**
     * Respawns a particle at x -79..0 and y -160..371 with 5..34 frames of life.
     */
    private static void resetParticle(int n) {
        GameCanvas.particlePos[n][0] = -Math.abs(random.nextInt()) % 240 / 3;
        GameCanvas.particlePos[n][1] = Math.abs(random.nextInt()) % 320 * 5 / 3 - 160;
        GameCanvas.particleLife[n] = Math.abs(random.nextInt()) % 30 + 5;
    }

    /**
     * Moves each particle by the velocity rolled on the previous frame, then rolls a new one of
     * 8..15 pixels right and -2..5 down, so particles drift right and slightly down; a particle
     * respawns when its life ends or it passes x 320 or y 426.
     */
    private static void updateParticles() {
        for (int n = 0; n < 5; ++n) {
            particlePos[n][0] += particleVel[n][0];
            particlePos[n][1] += particleVel[n][1];
            particleVel[n][0] = Math.abs(random.nextInt()) % 5 + 10;
            particleVel[n][1] = Math.abs(random.nextInt()) % 5;
            particleVel[n][0] += Math.abs(random.nextInt()) % 4 - 2;
            particleVel[n][1] += Math.abs(random.nextInt()) % 4 - 2;
            --particleLife[n];
            if (particleLife[n] <= 0 || particlePos[n][0] > 320 || particlePos[n][1] > 426) {
                GameCanvas.resetParticle(n);
            }
        }
    }

    private static void drawParticles(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        int n = 0;
        while (n < 5) {
            // Each particle shows a random frame 0..4 of sheet 11, chosen anew every frame.
            GameCanvas.sprites[11].drawSequence(11, Math.abs(random.nextInt()) % 5, particlePos[n][0], particlePos[n][1], graphics);
            ++n;
        }
    }

    /**
     * Loads a text section as full pages, 200 pixels wide when align is 1 and 240 otherwise, 280
     * pixels high, and shows its first page.
     */
    private static void showTextPages(int section, int align) {
        GameCanvas.clearText();
        GameCanvas.loadText("/w", section, null);
        GameCanvas.layoutText(GameCanvas.font, align, align == 1 ? 200 : 240, 280);
        scroll = 0;
    }

    /**
     * Loads a text section into a box of the given size and alignment and shows its first page.
     */
    private static void showTextBox(int section, int align, int width, int height) {
        GameCanvas.clearText();
        GameCanvas.loadText("/w", section, null);
        GameCanvas.layoutText(GameCanvas.font, align, width, height);
        scroll = 0;
    }

    /**
     * Drops the old text and sets scrollPos to -1 so scrolling text starts from the bottom again.
     */
    private static void clearText() {
        textLength = 0;
        textChars = null;
        lineStart = null;
        pageFirstLine = null;
        scrollPos = -1;
    }

    // splits the loaded text into lines and pages; "\n" breaks a line, "\p" starts a page
    private static void layoutText(Font font2, int n, int n2, int n3) {
        // layoutText needs loadText to have run first and throws when no text is loaded.
        if (textChars == null) {
            throw new NullPointerException();
        }
        boxWidth = n2;
        boxHeight = n3;
        char[] cArray = textChars;
        textAlign = n;
        // Working arrays allow at most 100 lines and 30 pages per section.
        int[] nArray = new int[100];
        int[] nArray2 = new int[100];
        int[] nArray3 = new int[30];
        int[] nArray4 = new int[100];
        int n5 = 0;
        int n6 = 0;
        int n15 = 0;
        int n8 = 0;
        int lineWidth = 0;
        int n13 = boxHeight;
        int n14 = textLength;
        boolean escaped = false;
        boolean newPage = true;
        if (GameCanvas.wrapMode == 0) {
            while (n15 < n14) {
                nArray[n5++] = n15;
                // A page starts when the used height reaches boxHeight. Example: boxHeight 50 and
                // lineHeight 16 give heights 13, 29, 45, then 61, so the fourth line starts page 2
                // and pages hold three lines.
                if (n13 >= boxHeight) {
                    nArray3[n6++] = n5;
                    n13 = lineHeight - 3;
                    if (newPage) {
                        nArray4[n8++] = n6;
                        newPage = false;
                    }
                }
                int n16 = font2.charWidth(cArray[n15]);
                // Character wrap: characters are added until the summed width reaches boxWidth, or
                // a backslash escape ends the line early.
                while (n16 < boxWidth && n15 < n14) {
                    char c;
                    if ((c = cArray[n15++]) == '\\') {
                        char c2;
                        if ((c2 = cArray[n15]) == textEscapes[0]) {
                            ++n15;
                            escaped = true;
                            break;
                        }
                        if (c2 == textEscapes[1]) {
                            ++n15;
                            escaped = true;
                            n13 = boxHeight;
                            newPage = true;
                            break;
                        }
                    }
                    n16 += font2.charWidth(cArray[n15 < n14 ? n15 : n14 - 1]);
                }
                // A line ended by an escape excludes the backslash and its letter.
                nArray2[n5 - 1] = escaped ? n15 - 2 : n15;
                escaped = false;
                n13 += lineHeight;
            }
        } else {
            // Word wrap: widths are summed per word and a line breaks at the last space that kept
            // the line within boxWidth; n17 is the next line's start and n18 this line's end.
            int n17 = 0;
            int n18 = 0;
            int n19 = 0;
            while (n15 < n14) {
                nArray[n5++] = n17;
                if (n13 >= boxHeight) {
                    nArray3[n6++] = n5;
                    n13 = lineHeight - 3;
                    if (newPage) {
                        nArray4[n8++] = n6;
                        newPage = false;
                    }
                }
                while (n15 < n14) {
                    char c;
                    if ((c = cArray[n15++]) == '\\') {
                        char c2;
                        if ((c2 = cArray[n15]) == textEscapes[0]) {
                            ++n15;
                            escaped = true;
                            n17 = n15;
                            n18 = n15 - 2;
                            lineWidth = n19;
                            n19 = 0;
                            break;
                        }
                        if (c2 == textEscapes[1]) {
                            ++n15;
                            n13 = boxHeight;
                            escaped = true;
                            newPage = true;
                            n17 = n15;
                            n18 = n15 - 2;
                            lineWidth = n19;
                            n19 = 0;
                            break;
                        }
                    } else if (c == ' ' || n15 >= n14) {
                        if (lineWidth + n19 > boxWidth) {
                            lineWidth = n19;
                            n19 = 0;
                            --n15;
                            break;
                        }
                        lineWidth += n19;
                        n19 = 0;
                        n17 = n15;
                        n18 = n15 - 1;
                    }
                    n19 += font2.charWidth(cArray[n15 < n14 ? n15 : n14 - 1]);
                }
                if (n15 >= n14 && !escaped) {
                    n18 = n14;
                }
                escaped = false;
                nArray2[n5 - 1] = n18;
                n13 += lineHeight;
            }
        }
        // Copies the working arrays down to the counts actually used.
        GameCanvas.lineStart = new int[n5];
        System.arraycopy(nArray, 0, lineStart, 0, n5);
        GameCanvas.lineEnd = new int[n5];
        System.arraycopy(nArray2, 0, lineEnd, 0, n5);
        GameCanvas.pageFirstLine = new int[n6];
        System.arraycopy(nArray3, 0, pageFirstLine, 0, n6);
        GameCanvas.pageBreaks = new int[n8];
        System.arraycopy(nArray4, 0, pageBreaks, 0, n8);
        totalLines = n5;
        pageCount = n6;
        textHeight = lineHeight * n5 + 10;
    }

    // reads the text between the two </marker> tags of the given section
    private static void loadText(String string, int n, String string2) {
        try {
            DataInputStream dataInputStream = new DataInputStream("a".getClass().getResourceAsStream(string));
            int n2 = textMarkers[n].length;
            char[] cArray;
            // Section 5 has the extra string appended to its marker to form the tag name.
            if (n == 5) {
                int n3 = n2;
                cArray = new char[n2 += string2.length()];
                System.arraycopy(textMarkers[n], 0, cArray, 0, n3);
                char[] cArray2 = string2.toCharArray();
                System.arraycopy(cArray2, 0, cArray, n3, cArray2.length);
            } else {
                cArray = new char[n2];
                System.arraycopy(textMarkers[n], 0, cArray, 0, n2);
            }
            char[] cArray6 = new char[10];
            char[] cArray3 = new char[1024];
            int n14 = 0;
            int n15 = 0;
            boolean bl2 = false;
            boolean bl3 = false;
            boolean bl = false;
            GameCanvas.readChar(dataInputStream);
            try {
                while (true) {
                    char c;
                    if ((c = GameCanvas.readChar(dataInputStream)) != '\n' && c != '\r') {
                        if (c == '<') {
                            if ((c = GameCanvas.readChar(dataInputStream)) == '/') {
                                do {
                                    cArray6[n14++] = GameCanvas.readChar(dataInputStream);
                                } while (cArray6[n14 - 1] != '>');
                                // A tag counts only when it matches the marker in length and in
                                // every character; the first match starts the section and the
                                // second ends reading.
                                if (--n14 == n2) {
                                    for (int n17 = 0; n17 < n14; ++n17) {
                                        if (cArray6[n17] != cArray[n17]) {
                                            n14 = 0;
                                            break;
                                        }
                                    }
                                    if (n14 != 0) {
                                        if (bl2) {
                                            bl3 = true;
                                        } else {
                                            bl2 = true;
                                        }
                                    }
                                }
                                n14 = 0;
                            }
                        } else if (bl2) {
                            bl = true;
                        }
                        if (bl2 && bl) {
                            if (bl3) break;
                            cArray3[n15++] = c;
                        }
                    }
                }
            }
            catch (EOFException eOFException) {
            }
            dataInputStream.close();
            GameCanvas.textChars = null;
            GameCanvas.textLength = n15;
            GameCanvas.textChars = new char[textLength];
            System.arraycopy(cArray3, 0, textChars, 0, textLength);
            System.gc();
            return;
        } catch (IOException iOException) {
            // An IOException is reported as an IllegalArgumentException; end of file ends reading
            // normally.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Draws page n (one-based) at (n2, n3); the page runs from pageFirstLine[n - 1] to the line
     * before the next page, or to the last line. Line numbers are one-based, hence the - 1 into
     * lineStart and lineEnd.
     */
    private static void drawText(Graphics graphics, int n, int n2, int n3) {
        int n5 = n3;
        char[] cArray = textChars;
        int n6 = pageFirstLine[n - 1];
        int n7 = n < pageCount ? pageFirstLine[n] - 1 : totalLines;
        Font font2 = graphics.getFont();
        switch (GameCanvas.textAlign) {
            case 3: {
                int n8;
                do {
                    int n9 = lineStart[n6 - 1];
                    if (0 != (n8 = lineEnd[n6 - 1] - n9)) {
                        graphics.drawChars(cArray, n9, n8, n2 + (boxWidth - font2.charsWidth(cArray, n9, n8)) / 2, n5, 20);
                    }
                    n5 += lineHeight;
                } while (n6++ < n7);
                return;
            }
            // Scrolling mode draws every line moving up one pixel per call inside a clip of the
            // box, starting one line below the box; lines outside the box are skipped.
            case 4: {
                // scrolling credits-style text
                int n10 = pageFirstLine[0];
                int n11 = totalLines;
                int n12 = n3 + boxHeight;
                scrollPos = scrollPos >= 0 && scrollPos <= textHeight + boxHeight ? scrollPos + 1 : lineHeight;
                n5 = n12 - scrollPos;
                graphics.setClip(n2, n3, boxWidth, boxHeight);
                do {
                    int n13 = lineStart[n10 - 1];
                    int n14;
                    if (0 != (n14 = lineEnd[n10 - 1] - n13) && n5 > n3 - lineHeight && n5 < n12) {
                        graphics.drawChars(cArray, n13, n14, n2 + (boxWidth - font2.charsWidth(cArray, n13, n14)) / 2, n5, 20);
                    }
                    n5 += lineHeight;
                } while (n10++ < n11);
                // screenAnim is set once the bottom of the text is within 40 pixels of the box
                // top, and textDone once it has gone 10 pixels past it.
                if (n5 < n3 + 40) {
                    screenAnim = true;
                }
                if (n5 < n3 - 10) {
                    textDone = true;
                    return;
                }
                break;
            }
            default: {
                int n14;
                do {
                    int n15 = lineStart[n6 - 1];
                    if (0 != (n14 = lineEnd[n6 - 1] - n15)) {
                        graphics.drawChars(cArray, n15, n14, n2, n5, 20);
                    }
                    n5 += lineHeight;
                } while (n6++ < n7);
            }
        }
    }

    // little-endian UTF-16 character
    private static char readChar(DataInputStream dataInputStream) throws IOException {
        int n = dataInputStream.read();
        int n2 = dataInputStream.read();
        if ((n | n2) < 0) {
            throw new EOFException();
        }
        return (char)((n2 << 8) + (n << 0));
    }

    static {
        // levelRules maps a level number to its levelRule, which picks special rules such as
        // water when it is 4.
        levelRules = new int[]{0, 0, 0, 0, 0, 4, 0, 0, 0, 0};
        // Pan targets in pairs per level index; level 0's pair is (0, 0).
        GameCanvas.levelExits = new int[]{0, 0, 878, 126, 168, 504, 272, 254, 156, 6, 76, 14, 76, 14};
        health = 0;
        lives = 3;
        gemCount = 0;
        timerStart = 0L;
        secs = 0;
        mins = 0;
        prevSecs = 0;
        prevMins = 0;
        lastSecs = 0;
        timing = false;
        // -1 keeps renderFrame idle until run sets state 0; the other state fields start from the
        // same value.
        state = -1;
        GameCanvas.pendingState = state;
        returnState = state;
        savedState = state;
        currentSound = -1;
        soundOn = true;
        soundFiles = new String[]{"splash.mid", "biao1.wav", "GetItem.mid", "SpeedItem.mid", "water.wav", "bump.mid"};
        soundTypes = new String[]{"audio/midi", "audio/X-wav", "audio/midi", "audio/midi", "audio/X-wav", "audio/midi"};
        // Index i is the marker of text section i: 0 and 2 are the help and second info screens, 9
        // to 12 the story pages, 8 the locked-door message, 13 to 20 level messages and 21 the
        // level-ending message.
        textMarkers = new char[][]{{'H'}, {'A'}, {'S'}, {'B'}, {'E'}, {'D'}, {'W'}, {'G'}, {'K'}, {'X', '1'}, {'X', '2'}, {'X', '3'}, {'X', '4'}, {'T', '1'}, {'T', '2'}, {'T', '3'}, {'T', '4'}, {'T', '5'}, {'T', '6'}, {'T', '7'}, {'T', '8'}, {'E', 'D'}};
        textEscapes = new char[]{'n', 'p'};
        // 0 selects character wrapping in layoutText.
        wrapMode = 0;
        // levelFiles lists the level data files, indexed by level number.
        levelFiles = new String[]{"/m10.o", "/m11.o", "/m12.o", "/m13.o", "/m14.o", "/m20.o", "/m21.o", "/m22.o", "/m11.o", "/m11.o"};
        levelBackdrops = new String[]{"/lv01.png", "/lv01.png", "/lv01.png", "/lv01.png", "/lv01.png", "/lv02.png", "/lv02.png", "/lv02.png", "/lv01.png", "/lv01.png"};
        eventIndex = 0;
    }
}

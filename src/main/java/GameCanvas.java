/*
 * Runs a handheld game on one 132 by 176 canvas. run repaints about every 76 ms, and paint both
 * advances and draws whatever the current state number calls for. setState switches states, resets
 * the per-state frame timer and does any entry work. Key events only set and clear bits in
 * keyState; each paint turns them into newly pressed bits in keysPressed, which the state code and
 * handleMenuInput read. Packed palette images are rebuilt in memory as PNG bytes, plain and
 * mirrored, and MIDI clips are cached as players. Almost all data lives in static fields shared
 * with MapScene and Sprite, and GameCanvas.instance holds the canvas that static code drives.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable, CommandListener
{
    public static boolean sfxEnabled = false;
    public static boolean restoreDirection = false;
    static long startTime;
    static long lastTickTime;
    static int tickCounter;
    private static String leftLabel = "";
    private static String rightLabel = "";
    public static int touchCount = 0;
    public static int unusedCounter = 0;
    /**
     * Set when the pause menu rows must be drawn again. State 15 draws them only while this is
     * true and then clears it, so handleMenuInput sets it after every cursor move.
     */
    static boolean needsMenuRedraw = false;
    static Sprite menuSprite;
    static Sprite titleSprite;
    static Graphics screen;
    static MapScene gameData;
    /**
     * Bits of the keys held now, set in keyPressed and cleared in keyReleased. In inputMode 0 the
     * directions are left 1, right 2, up 4 and down 8. 0x100 comes from the 5 key and codes -26
     * and 8, 0x200 from star and 0x800 from pound. 0x400 or 0x1000 come from key codes -1 and -4,
     * depending on the state.
     */
    public static int keyState;
    /**
     * After updateKeys this holds the keyState of the current frame, so a test on it sees keys
     * that are held, not only keys just pressed.
     */
    public static int prevKeyState;
    /**
     * Bits set in keyState now but not at the previous paint, so a held key counts once.
     */
    public static int keysPressed;
    /**
     * State that was current before the last setState; screens that return to whoever opened them
     * go back here.
     */
    static int prevState;
    /**
     * Current state number. paint switches on it, and run stops looping when it becomes 3.
     */
    static int state;
    /**
     * Frames since the current state was entered, reset to 0 by setState. Several states use it as
     * an animation counter or as the step number of a loading sequence.
     */
    static int stateTimer;
    static int unusedIndex = 0;
    /**
     * Page index of the help screen (state 6), wrapped in both directions by the paging code.
     */
    static int menuScroll;
    /**
     * When true, starting a new game keeps slot flags and equipment, and in state 2 a fresh press
     * of star alone skips to the next level.
     */
    static boolean hasSave = false;
    /**
     * Either 0 or 1. In 1 every direction is turned a quarter turn, so physical up sets bit 1
     * instead of 4 and physical down sets 2 instead of 8.
     */
    static byte inputMode = 0;
    /**
     * Index into whichever of menuItemIds or pauseMenuIds handleMenuInput is driving; both menus
     * share this one cursor.
     */
    static int menuCursor = 0;
    /**
     * Entries are indices into MapScene.texts, and handleMenuInput switches on these same ids, so
     * reordering the array reorders the menu. Id 15 is stepped over while noSavedGame is true.
     */
    public static final int[] menuItemIds = new int[] { 14, 15, 21, 22, 17, 18 };
    /**
     * Same scheme as menuItemIds, for the pause screen: 26 resumes play and 13 returns to the main
     * menu.
     */
    public static final int[] pauseMenuIds = new int[] { 26, 15, 13, 21, 22, 18 };
    /**
     * Help lines split from texts[42] at '|' during boot. Entries 0 and 7 are the headings for
     * input modes 0 and 1.
     */
    static String[] pageItems;
    /**
     * Colour of unselected pause entries, chosen per level when the loader finishes.
     */
    static int highlightColor;
    static int selectedColor;
    /**
     * When true, state 2 draws the status bar on every frame.
     */
    static boolean dirty;
    static byte unusedByte;
    static GameCanvas instance;
    static Image logoImage;
    /**
     * Set while the canvas is hidden. run skips repainting and paint returns at once.
     */
    public static boolean paused;
    /**
     * Recorded by hideNotify; showNotify only prints it.
     */
    private int stateBeforeHide;
    static int[] statsArray;
    static final int[] statMax;
    static long unusedLong;
    /**
     * Time at which the current frame began; waitFrame measures from it.
     */
    static long frameStart;
    static final Random random;
    /**
     * When true, states 2 and 15 draw the scene without calling MapScene.updateSprites. Dialogs
     * and the pause screens set it.
     */
    public static boolean skipUpdate;
    /**
     * Gates every sound request in tryPlaySound; the menu entry 21 and state 21 set it.
     */
    public static boolean musicOn;
    public static boolean noSavedGame;
    /**
     * When true, states 2 and 15 clear the screen instead of drawing tiles and sprites. The loader
     * sets it for level 7.
     */
    static boolean hideMap;
    final int maxValue;
    /**
     * Highest value drawn by drawProgress. It only grows, so each caller that enters state 1
     * resets it to 0 afterwards.
     */
    static int progress;
    /**
     * Text of the last caught exception, prefixed with a number that tells which catch stored it.
     */
    public static String lastError;
    public static boolean redrawPending;
    /**
     * Frames that state 15 waits before drawing anything, counted down each paint. showNotify sets
     * it to 18.
     */
    public static byte pauseTimer;
    /**
     * When lastKeyAction equals selectedSlot, drawMenuItem makes the arrows beside the menu entry
     * pulse.
     */
    public static int lastKeyAction;
    public static int selectedSlot;
    /**
     * Size in pixels of one digit cell in image 13, used by drawNumber.
     */
    static int cellWidth;
    static int cellHeight;
    /**
     * Whole dialog, with lines separated by '|'.
     */
    static String dialogText;
    /**
     * dialogStart and dialogIndex are the start and scan position of the current line within
     * dialogText.
     */
    static int dialogStart;
    static int dialogIndex;
    /**
     * Type of the open dialog, or -1 when none. State 2 advances a dialog only when its type is 2.
     */
    static int dialogType;
    /**
     * Chosen at startDialog; with bit 0x10000 flipped on every line it decides dialogKind.
     */
    static int dialogFlags;
    static Sprite sideSprite;
    /**
     * Character offset within dialogLine of the page now on screen.
     */
    static int dialogScroll;
    /**
     * True while dialogLine is on screen; advanceDialog then only draws it.
     */
    static boolean dialogActive;
    static boolean exitConfirm;
    /**
     * Label and portrait choice for the current line, read by drawDialogLabel.
     */
    static int dialogKind;
    static String dialogLine;
    /**
     * When true, state 2 draws hintText each frame; drawHint clears it when its timer runs out.
     */
    static boolean textVisible;
    static String hintText;
    static int hintTimer;
    /**
     * Decoded images by index: [i][0] is the plain image and [i][1] the mirrored one. An entry
     * stays null until ensureImage or loadImage fills it.
     */
    static Image[][] images;
    /**
     * imageWidth through transparency are filled by readPngHeader from the 4-byte header of the
     * image read last. The encoders read them right after, so nothing may decode another header in
     * between.
     */
    static int imageWidth;
    static int imageHeight;
    static int bitDepth;
    static int paletteLength;
    static int transparency;
    /**
     * zlibLength through idatOffset are filled by computeLayout and fix the exact size of
     * pngBuffer and the place where the IDAT type begins.
     */
    static int zlibLength;
    static int transparencyLength;
    static int pngTotalLength;
    static int idatOffset;
    static boolean unusedFlag;
    /**
     * Write position in pngBuffer, advanced by writeBytes and by the direct copies.
     */
    static int pngPos;
    /**
     * Lookup table for crc32, filled once on first use by buildCrcTable.
     */
    static int[] crcTable;
    static boolean crcReady;
    /**
     * PNG being built. computeLayout sizes it, and it is dropped once Image.createImage has
     * decoded it.
     */
    static byte[] pngBuffer;
    /**
     * Number of clips in /sound.bin, taken from MapScene.sectionCount.
     */
    static int soundCount;
    static Player[] players;
    /**
     * Time the last clip started. tryPlaySound drops requests made less than 550 ms after it.
     */
    static long lastSoundTime;
    /**
     * Index of the clip now playing, or -1 when none.
     */
    static int currentSound;
    static byte[][] soundData;
    /**
     * Rewindable streams over soundData, one per clip. The static block allocates 12 slots, so a
     * file with more than 12 clips does not fit.
     */
    static InputStream[] soundStreams;
    static boolean unusedSwitch;
    /**
     * When true, state 2 draws drawSelectionRing around MapScene.focusSprite.
     */
    static boolean showRing;
    
    /**
     * Commands have no effect here; key codes -1 and -4 are handled in keyPressed instead.
     */
    public void commandAction(final Command command, final Displayable displayable) {
    }
    
    /**
     * Picks the two texts entries shown as the bottom-corner labels, based on the current state.
     * setState calls this after every change, so the labels always follow the state.
     */
    public void updateSoftKeys() {
        switch (GameCanvas.state) {
            case 2:
            case 6:
            case 7: {
                setSoftLabels(39, 39);
                break;
            }
            case 4:
            case 21:
            case 25: {
                setSoftLabels(32, 33);
                break;
            }
            case 12:
            case 22: {
                setSoftLabels(39, 19);
                break;
            }
            case 15: {
                setSoftLabels(39, 40);
                break;
            }
            case 19:
            case 20: {
                setSoftLabels(33, 32);
                break;
            }
            default: {
                setSoftLabels(39, 39);
                break;
            }
        }
    }
    
    /**
     * Does nothing until MapScene and its texts exist, so the early boot states show no labels.
     * Labels are stored upper-cased. A bad index is caught and recorded with prefix 1.
     */
    static void setSoftLabels(final int n, final int n2) {
        try {
            if (GameCanvas.gameData == null || MapScene.texts == null) {
                return;
            }
            GameCanvas.leftLabel = MapScene.texts[n];
            GameCanvas.rightLabel = MapScene.texts[n2];
            GameCanvas.leftLabel = GameCanvas.leftLabel.toUpperCase();
            GameCanvas.rightLabel = GameCanvas.rightLabel.toUpperCase();
        }
        catch (Exception ex) {
            GameCanvas.lastError = new StringBuffer().append("1").append(ex).toString();
        }
    }
    
    /**
     * Makes this canvas the shared instance, zeroes the three Sprite slots and enters state 0,
     * which loads the logo. Frames come only from run, so a thread must be started on it.
     */
    public GameCanvas() {
        this.maxValue = 100;
        GameCanvas.instance = this;
        // The slot arrays must exist before setState(12) writes them.
        Sprite.slotX = new int[3];
        Sprite.slotY = new int[3];
        Sprite.slotFlags = new byte[3];
        for (int i = 0; i < 3; ++i) {
            Sprite.slotX[i] = (Sprite.slotY[i] = 0);
            Sprite.slotFlags[i] = 0;
        }
        this.setFullScreenMode(true);
        this.setState(0);
    }
    
    /**
     * Stops frames while the canvas is hidden: run keeps looping but skips repaint, and paint
     * would return at once anyway.
     */
    protected void hideNotify() {
        GameCanvas.paused = true;
        resetAudio();
        this.stateBeforeHide = GameCanvas.state;
        System.out.println(new StringBuffer().append("Stare hide---> ").append(GameCanvas.state).toString());
    }
    
    /**
     * If play was interrupted, the game comes back on the pause screen, which waits 18 frames
     * before drawing. Keys are dropped so that a key held during the switch does not act.
     */
    protected void showNotify() {
        GameCanvas.paused = false;
        if (GameCanvas.state == 2) {
            this.setState(15);
            GameCanvas.pauseTimer = 18;
        }
        System.out.println(new StringBuffer().append("Stare  show---> ").append(this.stateBeforeHide).toString());
        GameCanvas.redrawPending = true;
        clearKeys();
        GameCanvas.dirty = true;
    }
    
    /**
     * Example: with 0x8 held last frame and 0x108 held now, keysPressed is 0x100.
     */
    static void updateKeys(final int n) {
        GameCanvas.keysPressed = ~GameCanvas.prevKeyState & n;
        GameCanvas.prevKeyState = n;
    }
    
    /**
     * Zeroes held, previous and pressed bits. A key still physically held stops counting until it
     * is released and pressed again.
     */
    static void clearKeys() {
        GameCanvas.prevKeyState = (GameCanvas.keyState = (GameCanvas.keysPressed = 0));
    }
    
    /**
     * Codes -1 and -4 replace keyState outright instead of ORing into it, so any other held bits
     * are dropped. keyReleased has no case that clears 0x400 or 0x1000, so those bits stay until
     * clearKeys runs, which happens on every setState.
     */
    protected void keyPressed(final int n) {
        System.out.println(n);
        if (n == -1 || n == -4) {
            switch (GameCanvas.state) {
                case 2:
                case 6:
                case 7: {
                    // In states 2, 6 and 7 only -4 acts, setting 0x400.
                    if (n == -4) {
                        GameCanvas.keyState = 1024;
                    }
                    break;
                }
                case 4:
                case 21:
                case 25: {
                    // Here -4 confirms with 0x1000 and -1 gives 0x400; states 19 and 20 below use
                    // the same mapping.
                    if (n == -4) {
                        GameCanvas.keyState = 4096;
                        break;
                    }
                    GameCanvas.keyState = 1024;
                    break;
                }
                case 8:
                case 15: {
                    // In states 8 and 15, -4 acts like the 5 key, setting 0x100.
                    if (n == -4) {
                        GameCanvas.keyState = 256;
                    }
                    break;
                }
                case 12:
                case 22: {
                    if (n == -4) {
                        GameCanvas.keyState = 1024;
                    }
                    break;
                }
                case 19:
                case 20: {
                    if (n == -4) {
                        GameCanvas.keyState = 4096;
                        break;
                    }
                    GameCanvas.keyState = 1024;
                    break;
                }
            }
        }
        // Mode 0 maps left 1, right 2, up 4, down 8. Mode 1 turns each a quarter turn: down 2,
        // right 4, left 8, up 1.
        if (GameCanvas.inputMode == 0) {
            switch (this.getGameAction(n)) {
                case Canvas.DOWN: {
                    GameCanvas.keyState |= 0x8;
                    break;
                }
                case Canvas.RIGHT: {
                    GameCanvas.keyState |= 0x2;
                    break;
                }
                case Canvas.LEFT: {
                    GameCanvas.keyState |= 0x1;
                    break;
                }
                case Canvas.UP: {
                    GameCanvas.keyState |= 0x4;
                    break;
                }
            }
        }
        else {
            switch (this.getGameAction(n)) {
                case Canvas.DOWN: {
                    GameCanvas.keyState |= 0x2;
                    break;
                }
                case Canvas.RIGHT: {
                    GameCanvas.keyState |= 0x4;
                    break;
                }
                case Canvas.LEFT: {
                    GameCanvas.keyState |= 0x8;
                    break;
                }
                case Canvas.UP: {
                    GameCanvas.keyState |= 0x1;
                    break;
                }
            }
        }
        // Digit keys 2, 4, 6 and 8 set the same direction bits as the arrow keys, under the same
        // mode mapping.
        switch (n) {
            case Canvas.KEY_NUM4: {
                GameCanvas.keyState |= ((GameCanvas.inputMode == 0) ? 1 : 8);
                break;
            }
            case Canvas.KEY_NUM6: {
                GameCanvas.keyState |= ((GameCanvas.inputMode == 0) ? 2 : 4);
                break;
            }
            case Canvas.KEY_NUM8: {
                GameCanvas.keyState |= ((GameCanvas.inputMode == 0) ? 8 : 2);
                break;
            }
            case Canvas.KEY_NUM2: {
                GameCanvas.keyState |= ((GameCanvas.inputMode == 0) ? 4 : 1);
                break;
            }
            case Canvas.KEY_NUM9: {
                GameCanvas.keyState |= 0x80;
                break;
            }
            // Keys 3 and 5 also set Sprite.keyLatched; only the 5 group clears it when released.
            case Canvas.KEY_NUM3: {
                GameCanvas.keyState |= 0x40;
                Sprite.keyLatched = true;
                break;
            }
            case Canvas.KEY_NUM7: {
                GameCanvas.keyState |= 0x20;
                break;
            }
            case Canvas.KEY_NUM0: {
                GameCanvas.keyState |= 0x2000;
                break;
            }
            case Canvas.KEY_NUM1: {
                GameCanvas.keyState |= 0x10;
                break;
            }
            case Canvas.KEY_POUND: {
                GameCanvas.keyState |= 0x800;
                break;
            }
            // Codes -26 and 8 act exactly like the 5 key.
            case -26:
            case 8:
            case Canvas.KEY_NUM5: {
                GameCanvas.keyState |= 0x100;
                Sprite.keyLatched = true;
                break;
            }
            case Canvas.KEY_STAR: {
                GameCanvas.keyState |= 0x200;
                break;
            }
        }
    }
    
    /**
     * Clears the same bits keyPressed set, using the mapping of the inputMode that is current when
     * the key is released.
     */
    protected void keyReleased(final int n) {
        if (GameCanvas.inputMode == 0) {
            switch (this.getGameAction(n)) {
                case Canvas.DOWN: {
                    // Each mask is the complement of one bit; for example 0xFFFFFFF7 clears bit 8.
                    GameCanvas.keyState &= 0xFFFFFFF7;
                    break;
                }
                case Canvas.RIGHT: {
                    GameCanvas.keyState &= 0xFFFFFFFD;
                    break;
                }
                case Canvas.LEFT: {
                    GameCanvas.keyState &= 0xFFFFFFFE;
                    break;
                }
                case Canvas.UP: {
                    GameCanvas.keyState &= 0xFFFFFFFB;
                    break;
                }
            }
        }
        else {
            switch (this.getGameAction(n)) {
                case Canvas.DOWN: {
                    GameCanvas.keyState &= 0xFFFFFFFD;
                    break;
                }
                case Canvas.RIGHT: {
                    GameCanvas.keyState &= 0xFFFFFFFB;
                    break;
                }
                case Canvas.LEFT: {
                    GameCanvas.keyState &= 0xFFFFFFF7;
                    break;
                }
                case Canvas.UP: {
                    GameCanvas.keyState &= 0xFFFFFFFE;
                    break;
                }
            }
        }
        switch (n) {
            case Canvas.KEY_NUM4: {
                GameCanvas.keyState &= ((GameCanvas.inputMode == 0) ? ~1 : ~8);
                break;
            }
            case Canvas.KEY_NUM6: {
                GameCanvas.keyState &= ((GameCanvas.inputMode == 0) ? ~2 : ~4);
                break;
            }
            case Canvas.KEY_NUM8: {
                GameCanvas.keyState &= ((GameCanvas.inputMode == 0) ? ~8 : ~2);
                break;
            }
            case Canvas.KEY_NUM2: {
                GameCanvas.keyState &= ((GameCanvas.inputMode == 0) ? ~4 : ~1);
                break;
            }
            case Canvas.KEY_NUM9: {
                GameCanvas.keyState &= 0xFFFFFF7F;
                break;
            }
            case Canvas.KEY_NUM3: {
                GameCanvas.keyState &= 0xFFFFFFBF;
                break;
            }
            case Canvas.KEY_NUM7: {
                GameCanvas.keyState &= 0xFFFFFFDF;
                break;
            }
            case Canvas.KEY_NUM0: {
                GameCanvas.keyState &= 0xFFFFDFFF;
                break;
            }
            case Canvas.KEY_NUM1: {
                GameCanvas.keyState &= 0xFFFFFFEF;
                break;
            }
            case Canvas.KEY_POUND: {
                GameCanvas.keyState &= 0xFFFFF7FF;
                break;
            }
            case -26:
            case 8:
            case Canvas.KEY_NUM5: {
                GameCanvas.keyState &= 0xFFFFFEFF;
                Sprite.keyLatched = false;
                break;
            }
            case Canvas.KEY_STAR: {
                GameCanvas.keyState &= 0xFFFFFDFF;
                break;
            }
        }
    }
    
    /**
     * Clears exitConfirm, reads the record store back through MapScene when it exists, then
     * reloads the current level in state 1. progress is reset so that the loader bar starts again
     * from 0.
     */
    static void reloadSavedGame() {
        GameCanvas.exitConfirm = false;
        if (GameCanvas.gameData != null) {
            GameCanvas.gameData.loadRecordStore();
        }
        GameCanvas.restoreDirection = true;
        GameCanvas.instance.setState(1);
        GameCanvas.progress = 0;
    }
    
    /**
     * Each pass marks the frame start, paints synchronously through serviceRepaints, then
     * busy-waits with yields until 76 ms have passed since frameStart. A slow frame therefore
     * shortens the wait instead of adding to it.
     */
    public void run() {
        GameCanvas.lastTickTime = System.currentTimeMillis() - 1000L;
        GameCanvas.tickCounter = 0;
        GameCanvas.startTime = System.currentTimeMillis();
        // setState(3) is called only from state 19's confirm, which ends this loop;
        // destroyApp(true) follows.
        while (GameCanvas.state != 3) {
            Thread.yield();
            GameCanvas.frameStart = System.currentTimeMillis();
            if (!GameCanvas.paused) {
                this.repaint();
                this.serviceRepaints();
            }
            try {
                waitFrame(76L);
            }
            catch (Exception ex) {
                GameCanvas.lastError = new StringBuffer().append("2").append(ex).toString();
            }
        }
        MM.midlet.destroyApp(true);
    }
    
    /**
     * Spins with Thread.yield instead of sleeping, and returns at once if n ms have already passed
     * since frameStart.
     */
    static void waitFrame(final long n) {
        while (System.currentTimeMillis() - GameCanvas.frameStart < n) {
            Thread.yield();
        }
    }
    
    /**
     * Resets the clip first so an earlier clip cannot limit the fill, then paints the whole 132 by
     * 176 screen black. Does nothing before the first paint has set screen.
     */
    static synchronized void clearScreen() {
        if (GameCanvas.screen == null) {
            return;
        }
        GameCanvas.screen.setClip(0, 0, 132, 176);
        GameCanvas.screen.setColor(0);
        GameCanvas.screen.fillRect(0, 0, 132, 176);
    }
    
    /**
     * Reports a fresh press of 0x100 or 0x400 and clears all keys, so no later check in the same
     * frame sees that press again.
     */
    static boolean checkBackPressed() {
        if ((GameCanvas.keysPressed & 0x100) == 0x0 && (GameCanvas.keysPressed & 0x400) == 0x0) {
            return false;
        }
        clearKeys();
        return true;
    }
    
    /**
     * Puts the MIDlet-Version property into texts[3] right after the "|VERSION" marker plus one
     * more character, and keeps the text from the next '|' on. Example: "A|VERSION:|B" becomes
     * "A|VERSION:" + version + "|B".
     */
    static void updateVersionLabel() {
        final String appProperty = MM.midlet.getAppProperty("MIDlet-Version");
        final String s = MapScene.texts[3];
        final int index = s.indexOf("|VERSION");
        final int index2 = s.indexOf('|', index + 1);
        MapScene.texts[3] = new StringBuffer().append(s.substring(0, index + 9)).append(appProperty).append(s.substring(index2)).toString();
    }
    
    /**
     * Clamps n to n2 and keeps progress at the highest value seen, so the bar never shrinks. The
     * fill width is (88 - 4) * progress / n2: 50 of 100 gives 42 pixels inside the 88 by 5 outline
     * at (34, 132). The number is right-aligned just left of the bar, with its top at y 129.
     */
    static synchronized void drawProgress(final int n, final int n2) {
        if (GameCanvas.screen == null) {
            return;
        }
        final int n3 = 34;
        final int n4 = 132;
        final int n5 = 5;
        final int n6 = 88;
        int n7 = n;
        if (n7 > n2) {
            n7 = n2;
        }
        clearScreen();
        GameCanvas.screen.setColor(16776960);
        if (n7 > GameCanvas.progress) {
            GameCanvas.progress = n7;
        }
        GameCanvas.screen.setFont(Font.getFont(0, 0, 8));
        GameCanvas.screen.drawString(new StringBuffer().append("").append(GameCanvas.progress).append("%").toString(), n3 - 1, n4 - 3, 24);
        GameCanvas.screen.drawRect(n3, n4, n6, n5);
        GameCanvas.screen.fillRect(n3 + 2, n4 + 2, (n6 - 4) * GameCanvas.progress / n2, n5 - 3);
    }
    
    /**
     * Saves the old state and restarts stateTimer and menuScroll. It runs entry work for states 0,
     * 1, 8, 12 and 15, then sets the labels. Keys are cleared last, so the press that caused the
     * change does not act again in the new state.
     */
    void setState(final int state) {
        GameCanvas.prevState = GameCanvas.state;
        GameCanvas.state = state;
        GameCanvas.stateTimer = 0;
        GameCanvas.menuScroll = 0;
        noOp();
        switch (GameCanvas.state) {
            case 0: {
                try {
                    // If the logo fails to load, the error is recorded and state 0 draws no image.
                    GameCanvas.logoImage = Image.createImage("/logo.png");
                }
                catch (Exception ex) {
                    GameCanvas.lastError = new StringBuffer().append("3").append(ex).toString();
                }
                break;
            }
            case 1: {
                // Entering the loader clears the hint, ring, status-bar and map flags, and
                // resets all dialog progress.
                GameCanvas.textVisible = (GameCanvas.showRing = (GameCanvas.dirty = (GameCanvas.hideMap = false)));
                GameCanvas.dialogType = -1;
                GameCanvas.dialogIndex = (GameCanvas.dialogStart = 0);
                GameCanvas.dialogActive = false;
                GameCanvas.dialogScroll = 0;
                break;
            }
            case 8: {
                GameCanvas.logoImage = null;
                // Entering the main menu drops the logo, loads menu image 17 if it is absent and
                // plays clip 9.
                ensureImage(17, 0);
                tryPlaySound(9);
                break;
            }
            case 12: {
                // A new game clears saveBuffer, the three slots and the saved directions. Slot
                // flags and equipment survive only when hasSave is true.
                for (int i = 0; i < MapScene.saveBuffer.length; ++i) {
                    MapScene.saveBuffer[i] = 0;
                }
                for (int j = 0; j < 3; ++j) {
                    Sprite.slotX[j] = 0;
                    Sprite.slotY[j] = 0;
                    MapScene.savedDirections[j] = 0;
                }
                Sprite.pendingSlot = 0;
                if (!GameCanvas.hasSave) {
                    for (int k = 0; k < 3; ++k) {
                        Sprite.slotFlags[k] = 0;
                    }
                    Sprite.equipSlot = -1;
                    Sprite.equipValue = 0;
                }
                Sprite.energy = 0;
                break;
            }
            case 15: {
                // Pause must draw both the scene and the menu on its first frame.
                GameCanvas.needsMenuRedraw = true;
                GameCanvas.redrawPending = true;
                break;
            }
        }
        updateSoftKeys();
        clearKeys();
    }
    
    /**
     * Runs one frame: it derives keysPressed, stores the Graphics for the static helpers, and then
     * updates and draws the current state. The exit bars and labels are drawn last. Any exception
     * is recorded with the state and timer, and the loop keeps running.
     */
    public void paint(final Graphics graphics) {
        try {
            if (GameCanvas.paused) {
                return;
            }
            // Key bits must be derived before any state reads keysPressed.
            updateKeys(GameCanvas.keyState);
            // Static helpers such as clearScreen and drawStatusBar draw through screen, so it must
            // be set before the switch.
            GameCanvas.screen = graphics;
            switch (GameCanvas.state) {
                case 0: {
                    clearScreen();
                    if (graphics != null && GameCanvas.logoImage != null) {
                        graphics.drawImage(GameCanvas.logoImage, 66, 88, 3);
                    }
                    // The logo shows for 41 frames, with stateTimer 0 through 40. The increment
                    // after setState(5) makes boot start its count at 1.
                    if (GameCanvas.stateTimer > 39) {
                        this.setState(5);
                    }
                    ++GameCanvas.stateTimer;
                    break;
                }
                case 1: {
                    // The loader passes step numbers 1 to 101 to runLoadTask, one per frame. After
                    // step 100 it starts the level and enters play.
                    Sprite.tick = 0;
                    ++GameCanvas.stateTimer;
                    // Drawing happens only while stateTimer is ahead of progress. If it throws,
                    // the step is taken back so the frame is repeated.
                    if (GameCanvas.stateTimer > GameCanvas.progress && GameCanvas.screen != null && graphics != null) {
                        try {
                            clearScreen();
                            drawProgress(GameCanvas.stateTimer, 100);
                            GameCanvas.titleSprite.offsetBy(-66, -88);
                            this.drawShadowText(graphics, 8367357, MapScene.texts[4], 76222, 66, 112, 17);
                        }
                        catch (Exception ex) {
                            --GameCanvas.stateTimer;
                        }
                    }
                    // Load work gets the step number on every frame, whether or not the bar was
                    // drawn.
                    GameCanvas.gameData.runLoadTask(GameCanvas.stateTimer);
                    if (GameCanvas.stateTimer > 100) {
                        try {
                            MapScene.startLevel();
                            MapScene.setFocusSprite(null);
                            GameCanvas.dirty = true;
                            GameCanvas.skipUpdate = false;
                            // The level number picks the pause-menu colour; level 7 also hides the
                            // map.
                            switch (MapScene.currentLevel) {
                                case 2:
                                case 3: {
                                    GameCanvas.highlightColor = 11861759;
                                    break;
                                }
                                case 4:
                                case 5:
                                case 6: {
                                    GameCanvas.highlightColor = 1131444;
                                    break;
                                }
                                case 7: {
                                    GameCanvas.highlightColor = 11861759;
                                    GameCanvas.hideMap = true;
                                    break;
                                }
                                default: {
                                    GameCanvas.highlightColor = 16777215;
                                    break;
                                }
                            }
                            this.setState(2);
                        }
                        catch (Exception ex2) {
                            // A failure to start restarts the loader at step 0. progress is not
                            // reset, so the bar stays put until stateTimer passes it again.
                            GameCanvas.stateTimer = 0;
                        }
                    }
                    break;
                }
                case 2: {
                    try {
                        if (graphics == null || GameCanvas.gameData == null || GameCanvas.screen == null) {
                            return;
                        }
                        // This tests for exactly 0x400 held and nothing else; in this state only
                        // -4 sets that bit. Without exitConfirm it opens pause, and otherwise it
                        // clears effects and keys and stays in play.
                        if (GameCanvas.prevKeyState == 1024) {
                            if (!GameCanvas.exitConfirm) {
                                this.setState(15);
                                break;
                            }
                            if (GameCanvas.sfxEnabled) {
                                Sprite.playEffect(5);
                            }
                            Sprite.clearEffects();
                            clearKeys();
                            setSoftLabels(39, 39);
                            break;
                        }
                        // With hasSave, a fresh lone star press skips to the next level, and level
                        // 7 wraps to 0.
                        if (GameCanvas.hasSave && GameCanvas.keysPressed == 512) {
                            ++MapScene.currentLevel;
                            MapScene.currentLevel %= 8;
                            this.setState(1);
                            GameCanvas.progress = 0;
                            return;
                        }
                        ++GameCanvas.stateTimer;
                        // The playfield is drawn 24 pixels down, below the status-bar band.
                        graphics.translate(0, 24);
                        if (!GameCanvas.skipUpdate) {
                            MapScene.updateSprites();
                            // If the sprite update moved the state to 9, nothing more is drawn
                            // this frame.
                            if (GameCanvas.state == 9) {
                                break;
                            }
                        }
                        if (!GameCanvas.hideMap) {
                            MapScene.renderTiles();
                            MapScene.sortAndPositionSprites();
                        }
                        else {
                            clearScreen();
                        }
                        if (GameCanvas.textVisible) {
                            drawHint();
                        }
                        if (GameCanvas.dialogType == 2) {
                            advanceDialog();
                        }
                        if (GameCanvas.showRing) {
                            drawSelectionRing();
                        }
                        // The translation is undone before the status bar, which is drawn in
                        // screen coordinates at the top.
                        graphics.translate(0, -24);
                        if (GameCanvas.dirty) {
                            drawStatusBar();
                        }
                        this.drawArrow(GameCanvas.screen, 125, 172, 4, 65280);
                        break;
                    }
                    catch (Exception ex3) {
                        GameCanvas.lastError = new StringBuffer().append("4").append(ex3).toString();
                        this.setState(1);
                        GameCanvas.progress = 0;
                        break;
                    }
                }
                case 4: {
                    clearScreen();
                    // Shows a spawned child sprite with frame 16 at the screen centre next to
                    // texts[35]. Confirm goes to the main menu; back leaves through reloadSavedGame.
                    final Sprite spawnChild = Sprite.player.spawnChild(0);
                    spawnChild.pixelY = 0;
                    spawnChild.pixelX = 0;
                    spawnChild.setFrame(16, true);
                    spawnChild.offsetBy(-66, -88);
                    this.drawTitleCentered(8367357, 66, 88, MapScene.texts[35], false);
                    graphics.drawString(MapScene.texts[20], 66, 118, 1 | 0x10);
                    if ((GameCanvas.keysPressed & 0x1000) != 0x0) {
                        this.setState(8);
                        break;
                    }
                    if ((GameCanvas.keysPressed & 0x400) != 0x0) {
                        GameCanvas.restoreDirection = false;
                        reloadSavedGame();
                    }
                    break;
                }
                case 5: {
                    // Boot steps run at fixed stateTimer values, with the progress bar drawn on
                    // every frame. A failing step from 5 to 23 sets stateTimer to 3, so two frames
                    // later MapScene is created again and all those steps run again. Later steps
                    // set it two below themselves and retry only that step.
                    ++GameCanvas.stateTimer;
                    drawProgress(GameCanvas.stateTimer, 100);
                    if (graphics == null) {
                        return;
                    }
                    // The loading caption appears only after the texts were loaded at step 10.
                    if (GameCanvas.stateTimer > 11 && MapScene.texts != null) {
                        this.drawShadowText(graphics, 8367357, MapScene.texts[4], 76222, 66, 112, 17);
                    }
                    if (GameCanvas.stateTimer == 5) {
                        if ((GameCanvas.gameData = new MapScene()) != null) {
                            Sprite.mapScene = GameCanvas.gameData;
                        }
                        else {
                            GameCanvas.stateTimer = 3;
                        }
                    }
                    else if (GameCanvas.stateTimer == 10) {
                        try {
                            if (GameCanvas.gameData != null) {
                                GameCanvas.gameData.loadTexts();
                            }
                            else {
                                GameCanvas.stateTimer = 3;
                            }
                        }
                        catch (Exception ex) {
                            GameCanvas.stateTimer = 3;
                            GameCanvas.lastError = new StringBuffer().append("6").append(ex).toString();
                        }
                    }
                    else if (GameCanvas.stateTimer == 15) {
                        try {
                            if (GameCanvas.gameData != null) {
                                GameCanvas.gameData.loadAnimations();
                            }
                            else {
                                GameCanvas.stateTimer = 3;
                            }
                        }
                        catch (Exception ex2) {
                            GameCanvas.stateTimer = 3;
                            GameCanvas.lastError = new StringBuffer().append("6").append(ex2).toString();
                        }
                    }
                    else if (GameCanvas.stateTimer == 20) {
                        try {
                            if (GameCanvas.gameData != null) {
                                GameCanvas.gameData.loadLevelImages();
                            }
                            else {
                                GameCanvas.stateTimer = 3;
                            }
                        }
                        catch (Exception ex3) {
                            GameCanvas.stateTimer = 3;
                            GameCanvas.lastError = new StringBuffer().append("6").append(ex3).toString();
                        }
                    }
                    else if (GameCanvas.stateTimer == 23) {
                        try {
                            if (GameCanvas.gameData != null) {
                                GameCanvas.gameData.loadSoundsSafely();
                            }
                            else {
                                GameCanvas.stateTimer = 3;
                            }
                        }
                        catch (Exception ex4) {
                            GameCanvas.stateTimer = 3;
                            GameCanvas.lastError = new StringBuffer().append("6").append(ex4).toString();
                        }
                    }
                    else if (GameCanvas.stateTimer == 48) {
                        try {
                            ensureImage(15, 0);
                        }
                        catch (Exception ex5) {
                            GameCanvas.stateTimer = 46;
                            GameCanvas.lastError = new StringBuffer().append("7").append(ex5).toString();
                        }
                    }
                    else if (GameCanvas.stateTimer == 50) {
                        try {
                            updateVersionLabel();
                            (GameCanvas.menuSprite = new Sprite()).load(12);
                        }
                        catch (Exception ex6) {
                            GameCanvas.stateTimer = 48;
                            GameCanvas.lastError = new StringBuffer().append("8").append(ex6).toString();
                        }
                    }
                    else if (GameCanvas.stateTimer == 65) {
                        try {
                            (GameCanvas.sideSprite = new Sprite()).load(22);
                        }
                        catch (Exception ex7) {
                            GameCanvas.stateTimer = 63;
                            GameCanvas.lastError = new StringBuffer().append("9").append(ex7).toString();
                        }
                    }
                    else if (GameCanvas.stateTimer == 80) {
                        try {
                            (GameCanvas.titleSprite = new Sprite()).load(30);
                        }
                        catch (Exception ex8) {
                            GameCanvas.stateTimer = 78;
                            GameCanvas.lastError = new StringBuffer().append("10").append(ex8).toString();
                        }
                    }
                    else if (GameCanvas.stateTimer == 95) {
                        try {
                            ensureImage(17, 0);
                        }
                        catch (Exception ex9) {
                            GameCanvas.stateTimer = 93;
                            GameCanvas.lastError = new StringBuffer().append("11").append(ex9).toString();
                        }
                    }
                    else if (GameCanvas.stateTimer == 100) {
                        try {
                            // Split the help text into its '|'-separated lines
                            int n = 0;
                            final String s = MapScene.texts[42];
                            // Example: "Help|Move|Jump" has two '|', so three entries: Help, Move
                            // and Jump.
                            int n2 = 1;
                            for (int i = 0; i < s.length(); ++i) {
                                if (s.charAt(i) == '|') {
                                    ++n2;
                                }
                            }
                            GameCanvas.pageItems = new String[n2];
                            int n3 = 0;
                            int n4 = 0;
                            while (n4 < s.length()) {
                                while (n4 < s.length() && s.charAt(n4) != '|') {
                                    ++n4;
                                }
                                GameCanvas.pageItems[n3] = s.substring(n, n4);
                                ++n3;
                                // Step past the '|' so the next entry starts after it.
                                n = (n4 = n4 + 1);
                            }
                        }
                        catch (Exception ex10) {
                            GameCanvas.stateTimer = 98;
                            GameCanvas.lastError = new StringBuffer().append("12").append(ex10).toString();
                        }
                    }
                    // Step 100 leads to the intro text. A failure at step 100 sets stateTimer to
                    // 98, which keeps this test false so the step is retried.
                    if (GameCanvas.stateTimer >= 100) {
                        this.setState(22);
                    }
                    break;
                }
                case 6: {
                    clearScreen();
                    // Each test is written for both inputMode mappings, so the same physical key
                    // acts in either mode. Down pages forward and up pages back. Left or right
                    // switches the mode and returns to page 0.
                    if ((GameCanvas.inputMode == 0 && (GameCanvas.keysPressed & 0x8) != 0x0) || (GameCanvas.inputMode == 1 && (GameCanvas.keysPressed & 0x2) != 0x0)) {
                        ++GameCanvas.menuScroll;
                        // The page count is the ceiling of (length - 8) / 6. With 26 entries, 18 /
                        // 6 gives 3 pages, and moving past the last page wraps to 0.
                        if (GameCanvas.menuScroll >= (GameCanvas.pageItems.length - 1 - 7) / 6 + (((GameCanvas.pageItems.length - 1 - 7) % 6 == 0) ? 0 : 1)) {
                            GameCanvas.menuScroll = 0;
                        }
                    }
                    else if ((GameCanvas.inputMode == 0 && (GameCanvas.keysPressed & 0x4) != 0x0) || (GameCanvas.inputMode == 1 && (GameCanvas.keysPressed & 0x1) != 0x0)) {
                        GameCanvas.menuScroll--;
                        if (GameCanvas.menuScroll < 0) {
                            GameCanvas.menuScroll = (GameCanvas.pageItems.length - 1 - 7) / 6 + (((GameCanvas.pageItems.length - 1 - 7) % 6 == 0) ? 0 : 1) - 1;
                        }
                    }
                    else if ((GameCanvas.inputMode == 0 && (GameCanvas.keysPressed == 1 || GameCanvas.keysPressed == 2)) || (GameCanvas.inputMode == 1 && (GameCanvas.keysPressed == 4 || GameCanvas.keysPressed == 8))) {
                        GameCanvas.inputMode ^= 0x1;
                        GameCanvas.menuScroll = 0;
                    }
                    else if ((GameCanvas.keysPressed & 0x1000) != 0x0 || checkBackPressed()) {
                        GameCanvas.menuScroll = 0;
                        // When help was opened from state 25, leaving it goes to the pause screen
                        // instead.
                        if (GameCanvas.prevState == 25) {
                            this.setState(15);
                        }
                        else {
                            this.setState(GameCanvas.prevState);
                        }
                        clearKeys();
                    }
                    GameCanvas.screen.setColor(85);
                    GameCanvas.screen.fillRoundRect(10, 22, 112, 144, 10, 10);
                    GameCanvas.screen.setColor(16776960);
                    GameCanvas.screen.drawRoundRect(10, 22, 112, 144, 10, 10);
                    // The heading is entry 0 in mode 0 and entry 7 in mode 1.
                    this.drawShadowText(GameCanvas.screen, 8367357, GameCanvas.pageItems[GameCanvas.inputMode * 7], 76222, 66, 6, 17);
                    this.drawArrow(GameCanvas.screen, 25, 11, 3, 8367357);
                    this.drawArrow(GameCanvas.screen, 107, 11, 1, 8367357);
                    this.drawArrow(GameCanvas.screen, 66, 27, 0, 8367357);
                    this.drawArrow(GameCanvas.screen, 66, 161, 2, 8367357);
                    graphics.setColor(16777215);
                    int n14 = 0;
                    // Six rows per page. With 26 entries, mode 0 shows 1 to 6, then 14 to 19, then
                    // 20 to 25. Mode 1 shows 8 to 13 and then the same two later pages, because in
                    // mode 0 an index of 7 or more jumps past the mode-1 block.
                    for (int k = 1; k < 7; ++k) {
                        if (GameCanvas.inputMode == 1) {
                            n14 = k + GameCanvas.menuScroll * 6 + 7;
                        }
                        else if ((n14 = k + GameCanvas.menuScroll * 6) >= 7) {
                            n14 = k + GameCanvas.menuScroll * 6 + 7;
                        }
                        // Rows past the end of pageItems are not drawn.
                        if (n14 >= GameCanvas.pageItems.length) {
                            break;
                        }
                        graphics.drawString(GameCanvas.pageItems[n14], 14, 26 + 18 * k, 20);
                    }
                    this.drawArrow(GameCanvas.screen, 125, 172, 4, 65280);
                    break;
                }
                case 7: {
                    clearScreen();
                    // The text scrolls up until drawScrollingText reports that it has passed the
                    // top, or a press leaves early. Either way the screen returns to prevState.
                    if (checkBackPressed() || drawScrollingText(MapScene.texts[3])) {
                        this.setState(GameCanvas.prevState);
                        clearKeys();
                    }
                    ++GameCanvas.stateTimer;
                    this.drawArrow(GameCanvas.screen, 125, 172, 4, 65280);
                    break;
                }
                case 8: {
                    clearScreen();
                    graphics.drawImage(GameCanvas.images[17][0], 69, 71, 3);
                    // Only the selected entry is shown. The music entry gets texts[27] or
                    // texts[28] appended, depending on musicOn.
                    String s4 = MapScene.texts[GameCanvas.menuItemIds[GameCanvas.menuCursor]];
                    if (GameCanvas.menuItemIds[GameCanvas.menuCursor] == 21) {
                        if (GameCanvas.musicOn) {
                            s4 = new StringBuffer().append(s4).append(MapScene.texts[27]).toString();
                        }
                        else {
                            s4 = new StringBuffer().append(s4).append(MapScene.texts[28]).toString();
                        }
                    }
                    this.drawMenuItem(graphics, s4);
                    graphics.setFont(Font.getFont(0, 1, 8));
                    graphics.drawString(MapScene.texts[5], 66, 163, 17);
                    this.handleMenuInput(GameCanvas.menuItemIds);
                    break;
                }
                case 9: {
                    // The level was left: the next one loads, and after the last the ending runs.
                    if (MapScene.currentLevel < 7) {
                        ++MapScene.currentLevel;
                        this.setState(1);
                        GameCanvas.progress = 0;
                        break;
                    }
                    this.setState(13);
                    break;
                }
                case 12: {
                    clearScreen();
                    // The opening text scrolls, or a press skips it; then level 0 loads from 0%.
                    if (checkBackPressed() || drawScrollingText(MapScene.texts[1])) {
                        MapScene.currentLevel = 0;
                        GameCanvas.progress = 0;
                        this.setState(1);
                    }
                    ++GameCanvas.stateTimer;
                    break;
                }
                case 13: {
                    clearScreen();
                    ++GameCanvas.stateTimer;
                    // The three '|' leave two empty lines between texts[2] and texts[3]. When the
                    // text has scrolled away, or on a press, the main menu returns.
                    if (!checkBackPressed() && !drawScrollingText(new StringBuffer().append(MapScene.texts[2]).append("|||").append(MapScene.texts[3]).toString())) {
                        break;
                    }
                    this.setState(8);
                    clearKeys();
                    break;
                }
                case 15: {
                    // skipUpdate stays true so returning to state 2 does not update sprites until
                    // the menu clears it.
                    GameCanvas.skipUpdate = true;
                    final int lineHeight = 15;
                    final int top = 34;
                    // The scene is redrawn once, only after pauseTimer has run out and while
                    // redrawPending is set.
                    if (GameCanvas.redrawPending && GameCanvas.pauseTimer == 0) {
                        System.out.print("Paint GS_PAUSE");
                        graphics.translate(0, 24);
                        if (!GameCanvas.hideMap) {
                            MapScene.renderTiles();
                            MapScene.sortAndPositionSprites();
                        }
                        else {
                            clearScreen();
                        }
                        graphics.translate(0, -24);
                        drawStatusBar();
                        if (GameCanvas.pauseTimer == 0) {
                            GameCanvas.redrawPending = false;
                        }
                    }
                    if (GameCanvas.needsMenuRedraw && GameCanvas.pauseTimer == 0) {
                        System.out.print("Paint GS_PAUSE1");
                        graphics.setColor(16777215);
                        graphics.setClip(0, 0, 132, 176);
                        // Rows start at y 34 and are 15 pixels apart; the row at menuCursor uses
                        // selectedColor.
                        for (int j = 0; j < GameCanvas.pauseMenuIds.length; ++j) {
                            String s3 = MapScene.texts[GameCanvas.pauseMenuIds[j]];
                            if (GameCanvas.pauseMenuIds[j] == 21) {
                                if (GameCanvas.musicOn) {
                                    s3 = new StringBuffer().append(s3).append(MapScene.texts[27]).toString();
                                }
                                else {
                                    s3 = new StringBuffer().append(s3).append(MapScene.texts[28]).toString();
                                }
                            }
                            if (j == GameCanvas.menuCursor) {
                                this.drawShadowText(graphics, GameCanvas.selectedColor, s3, 0, 66, top + j * lineHeight, 17);
                            }
                            else {
                                this.drawShadowText(graphics, GameCanvas.highlightColor, s3, 0, 66, top + j * lineHeight, 17);
                            }
                            graphics.drawString(s3, 66, top + j * lineHeight, 17);
                            graphics.setColor(16777215);
                        }
                        GameCanvas.needsMenuRedraw = false;
                    }
                    // pauseTimer counts down after the drawing checks, so drawing starts on the
                    // frame after it reaches 0. Menu input is handled even while it counts.
                    if (GameCanvas.pauseTimer > 0) {
                        GameCanvas.pauseTimer--;
                    }
                    this.handleMenuInput(GameCanvas.pauseMenuIds);
                    break;
                }
                // A black frame closes in from all four edges of the 152-pixel play area, 10
                // pixels per frame. The outcome is decided on the 11th frame, when stateTimer is
                // 100.
                case 16: {
                    graphics.translate(0, 24);
                    // With no health left, cached data is released and clip 3 plays on the first
                    // frame only.
                    if (Sprite.player.health <= 0) {
                        GameCanvas.gameData.releaseCaches();
                        if (GameCanvas.stateTimer == 0) {
                            tryPlaySound(3);
                        }
                    }
                    else {
                        MapScene.renderTiles();
                        MapScene.sortAndPositionSprites();
                    }
                    graphics.setClip(0, 0, 132, 176);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, GameCanvas.stateTimer);
                    graphics.fillRect(0, 0, GameCanvas.stateTimer, 152);
                    graphics.fillRect(0, 152 - GameCanvas.stateTimer, 132, GameCanvas.stateTimer);
                    graphics.fillRect(132 - GameCanvas.stateTimer, 0, GameCanvas.stateTimer, 152);
                    if (GameCanvas.stateTimer > 90) {
                        if (Sprite.player.health <= 0) {
                            this.setState(4);
                        }
                        else if (Sprite.pendingSlot < 0) {
                            --Sprite.player.health;
                            Sprite.pendingSlot = Sprite.player.health;
                            if (Sprite.player.health <= 0) {
                                this.setState(4);
                            }
                            else {
                                Sprite.player.cellX = Sprite.packedPos >> 16;
                                Sprite.player.cellY = (Sprite.packedPos & 0xFFFF);
                                Sprite.player.setTile(Sprite.player.cellX, Sprite.player.cellY);
                                Sprite.player.pixelY = Sprite.player.spawnY;
                                Sprite.player.setDirection(0);
                                this.setState(2);
                            }
                        }
                        else {
                            // Otherwise the level is over and state 9 moves on.
                            this.setState(9);
                        }
                    }
                    else {
                        GameCanvas.stateTimer += 10;
                    }
                    graphics.translate(0, -24);
                    drawStatusBar();
                    break;
                }
                case 19: {
                    clearScreen();
                    this.drawTitleCentered(8367357, 66, 30, MapScene.texts[30], false);
                    // 0x1000 sets state 3, which ends run's loop; 0x400 returns to the state that
                    // opened this screen.
                    if ((GameCanvas.keysPressed & 0x1000) != 0x0) {
                        this.setState(3);
                        break;
                    }
                    if ((GameCanvas.keysPressed & 0x400) != 0x0) {
                        this.setState(GameCanvas.prevState);
                    }
                    break;
                }
                case 20: {
                    clearScreen();
                    graphics.drawImage(GameCanvas.images[17][0], 69, 71, 3);
                    this.drawTitleCentered(8367357, 66, 120, MapScene.texts[31], false);
                    // 0x1000 starts a new game through state 12; 0x400 returns to the main menu.
                    if ((GameCanvas.keysPressed & 0x1000) != 0x0) {
                        this.setState(12);
                        break;
                    }
                    if ((GameCanvas.keysPressed & 0x400) != 0x0) {
                        this.setState(8);
                    }
                    break;
                }
                case 21: {
                    clearScreen();
                    this.drawTitleCentered(8367357, 66, 30, MapScene.texts[36], false);
                    // The two keys choose the sound setting: 0x1000 turns it off and 0x400 on.
                    // Both lead to the main menu.
                    if ((GameCanvas.keysPressed & 0x1000) != 0x0) {
                        GameCanvas.musicOn = false;
                        this.setState(8);
                        break;
                    }
                    if ((GameCanvas.keysPressed & 0x400) != 0x0) {
                        GameCanvas.musicOn = true;
                        this.setState(8);
                    }
                    break;
                }
                case 22: {
                    clearScreen();
                    if (GameCanvas.gameData == null) {
                        return;
                    }
                    if (MapScene.texts == null) {
                        return;
                    }
                    // The intro text scrolls until it has gone or a press skips it; then the sound
                    // question follows.
                    if (!checkBackPressed()) {
                        if (drawScrollingText(MapScene.texts[37])) {
                            this.setState(21);
                            clearKeys();
                        }
                    }
                    else {
                        this.setState(21);
                        clearKeys();
                    }
                    ++GameCanvas.stateTimer;
                    break;
                }
                case 25: {
                    // Play stays frozen while the scene is redrawn each frame under texts[34].
                    // 0x1000 resumes the earlier state, and 0x400 opens help, which later returns
                    // to pause.
                    GameCanvas.skipUpdate = true;
                    graphics.translate(0, 24);
                    MapScene.renderTiles();
                    MapScene.sortAndPositionSprites();
                    graphics.translate(0, -24);
                    drawStatusBar();
                    this.drawTitleCentered(0, 66, 30, MapScene.texts[34], true);
                    if ((GameCanvas.keysPressed & 0x1000) != 0x0) {
                        GameCanvas.skipUpdate = false;
                        this.setState(GameCanvas.prevState);
                        break;
                    }
                    if ((GameCanvas.keysPressed & 0x400) != 0x0) {
                        this.setState(6);
                    }
                    break;
                }
            }
            if (graphics == null || GameCanvas.screen == null) {
                return;
            }
            // exitConfirm blacks out two 15-pixel strips, one under the status bar and one at the
            // bottom.
            if (GameCanvas.exitConfirm && GameCanvas.state != 6) {
                graphics.setClip(0, 0, 132, 176);
                graphics.setColor(0);
                graphics.fillRect(0, 24, 132, 15);
                graphics.fillRect(0, 161, 132, 15);
            }
            // Labels are drawn last so they sit on top of everything. Each is drawn four times in
            // black at one-pixel offsets to form an outline, then once on top.
            if (GameCanvas.leftLabel != "") {
                GameCanvas.screen.setFont(Font.getFont(0, 1, 8));
                GameCanvas.screen.setColor(0);
                GameCanvas.screen.drawString(GameCanvas.leftLabel, 1, 175, 36);
                GameCanvas.screen.drawString(GameCanvas.leftLabel, 3, 175, 36);
                GameCanvas.screen.drawString(GameCanvas.leftLabel, 2, 174, 36);
                GameCanvas.screen.drawString(GameCanvas.leftLabel, 2, 176, 36);
                GameCanvas.screen.setColor(16776960);
                GameCanvas.screen.drawString(GameCanvas.leftLabel, 2, 175, 36);
                GameCanvas.screen.setFont(Font.getFont(0, 0, 8));
            }
            if (GameCanvas.rightLabel != "") {
                GameCanvas.screen.setFont(Font.getFont(0, 1, 8));
                GameCanvas.screen.setColor(0);
                GameCanvas.screen.drawString(GameCanvas.rightLabel, 129, 175, 40);
                GameCanvas.screen.drawString(GameCanvas.rightLabel, 131, 175, 40);
                GameCanvas.screen.drawString(GameCanvas.rightLabel, 130, 174, 40);
                GameCanvas.screen.drawString(GameCanvas.rightLabel, 130, 176, 40);
                GameCanvas.screen.setColor(16776960);
                GameCanvas.screen.drawString(GameCanvas.rightLabel, 130, 175, 40);
                GameCanvas.screen.setFont(Font.getFont(0, 0, 8));
            }
        }
        catch (Exception ex12) {
            // The error text holds 13, the state and the timer, so the failing screen can be
            // found.
            GameCanvas.lastError = new StringBuffer().append("13 ").append(GameCanvas.state).append(" ").append(GameCanvas.stateTimer).append(ex12).toString();
        }
    }
    
    /**
     * Up/left and down/right move the cursor with wrap-around and step once over id 15 while
     * noSavedGame is true. In both menus 15 sits at index 1, so moving from 2 lands on 0 and
     * moving from 0 lands on 2. A selection comes from 0x100 or 0x400. Keys are always cleared at
     * the end so one press acts once.
     */
    void handleMenuInput(final int[] array) {
        System.out.print("1");
        // Values are tested for equality, so a direction pressed together with any other key is
        // ignored.
        if (GameCanvas.keysPressed == 4 || GameCanvas.keysPressed == 1) {
            System.out.print("2");
            GameCanvas.menuCursor--;
            if (GameCanvas.menuCursor < 0) {
                GameCanvas.menuCursor = array.length - 1;
            }
            if (GameCanvas.noSavedGame && array[GameCanvas.menuCursor] == 15) {
                GameCanvas.menuCursor--;
            }
            tryPlaySound(6);
            GameCanvas.needsMenuRedraw = true;
        }
        else if (GameCanvas.keysPressed == 8 || GameCanvas.keysPressed == 2) {
            System.out.print("3");
            ++GameCanvas.menuCursor;
            if (GameCanvas.menuCursor > array.length - 1) {
                GameCanvas.menuCursor = 0;
            }
            if (GameCanvas.noSavedGame && array[GameCanvas.menuCursor] == 15) {
                ++GameCanvas.menuCursor;
            }
            tryPlaySound(6);
            GameCanvas.needsMenuRedraw = true;
        }
        else if (checkBackPressed()) {
            System.out.print(new StringBuffer().append("4").append(GameCanvas.menuCursor).toString());
            // Play resumes only when no dialog is open, so a selection does not unfreeze a dialog.
            if (GameCanvas.dialogType == -1) {
                GameCanvas.skipUpdate = false;
            }
            GameCanvas.needsMenuRedraw = true;
            switch (array[GameCanvas.menuCursor]) {
                case 26: {
                    this.setState(2);
                    break;
                }
                case 14: {
                    // With a saved game, a new game asks first through state 20; without one it
                    // starts at once.
                    if (!GameCanvas.noSavedGame) {
                        this.setState(20);
                        break;
                    }
                    this.setState(12);
                    break;
                }
                case 15: {
                    GameCanvas.menuCursor = 0;
                    GameCanvas.restoreDirection = true;
                    reloadSavedGame();
                    GameCanvas.exitConfirm = false;
                    break;
                }
                case 13: {
                    GameCanvas.menuCursor = 0;
                    GameCanvas.exitConfirm = false;
                    this.setState(8);
                    break;
                }
                case 21: {
                    GameCanvas.musicOn = !GameCanvas.musicOn;
                    GameCanvas.redrawPending = true;
                    break;
                }
                case 22: {
                    this.setState(6);
                    break;
                }
                case 17: {
                    this.setState(7);
                    break;
                }
                case 18: {
                    this.setState(19);
                    break;
                }
            }
            // The selection clip plays after the action. After music is toggled off, musicOn
            // suppresses it.
            tryPlaySound(0);
        }
        clearKeys();
    }
    
    /**
     * Draws up to six wrapped lines, centred on x and starting 13 pixels below y. With b true,
     * drawWrappedText uses its own outline colours and colour n has no effect.
     */
    void drawTitleCentered(final int n, final int n2, final int n3, final String s, final boolean b) {
        GameCanvas.screen.setClip(0, 0, 132, 176);
        GameCanvas.screen.setColor(n);
        drawWrappedText(0, s, n2, n3, 17, b);
    }
    
    /**
     * Draws a small triangle whose tip is two pixels from (n, n2): direction 0 points up, 1 right,
     * 2 down and 3 left. Direction 4 is a wider down-pointing triangle; in state 2 it gets a black
     * outline.
     */
    public void drawArrow(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(n4);
        switch (n3) {
            case 0: {
                graphics.drawLine(n, n2 - 2, n, n2 - 2);
                graphics.drawLine(n - 1, n2 - 1, n + 1, n2 - 1);
                graphics.drawLine(n - 2, n2, n + 2, n2);
                break;
            }
            case 1: {
                graphics.drawLine(n, n2 - 2, n, n2 + 2);
                graphics.drawLine(n + 1, n2 - 1, n + 1, n2 + 1);
                graphics.drawLine(n + 2, n2, n + 2, n2);
                break;
            }
            case 2: {
                graphics.drawLine(n, n2 + 2, n, n2 + 2);
                graphics.drawLine(n - 1, n2 + 1, n + 1, n2 + 1);
                graphics.drawLine(n - 2, n2, n + 2, n2);
                break;
            }
            case 3: {
                graphics.drawLine(n, n2 - 2, n, n2 + 2);
                graphics.drawLine(n - 1, n2 - 1, n - 1, n2 + 1);
                graphics.drawLine(n - 2, n2, n - 2, n2);
                break;
            }
            case 4: {
                if (GameCanvas.state == 2) {
                    graphics.drawLine(n - 1, n2 + 1, n + 1, n2 + 1);
                    graphics.drawLine(n - 2, n2 + 0, n + 2, n2 + 0);
                    graphics.drawLine(n - 3, n2 - 1, n + 3, n2 - 1);
                    graphics.drawLine(n - 4, n2 - 2, n + 4, n2 - 2);
                    graphics.drawLine(n - 5, n2 - 3, n + 5, n2 - 3);
                    graphics.setColor(0);
                    graphics.drawLine(n, n2 + 2, n, n2 + 2);
                    graphics.drawLine(n - 6, n2 - 4, n + 6, n2 - 4);
                    graphics.drawLine(n, n2 + 2, n + 6, n2 - 4);
                    graphics.drawLine(n, n2 + 2, n - 6, n2 - 4);
                    break;
                }
                graphics.drawLine(n, n2 + 2, n, n2 + 2);
                graphics.drawLine(n - 1, n2 + 1, n + 1, n2 + 1);
                graphics.drawLine(n - 2, n2 + 0, n + 2, n2 + 0);
                graphics.drawLine(n - 3, n2 - 1, n + 3, n2 - 1);
                graphics.drawLine(n - 4, n2 - 2, n + 4, n2 - 2);
                graphics.drawLine(n - 5, n2 - 3, n + 5, n2 - 3);
                graphics.drawLine(n - 6, n2 - 4, n + 6, n2 - 4);
                break;
            }
        }
    }
    
    /**
     * Draws the entry label at y 138 with arrows on both sides at y 145, 45 pixels from the
     * centre. When lastKeyAction equals selectedSlot, n switches between 0 and 2 every two frames,
     * moving the arrows outward: stateTimer 2 gives 2 / 2 % 2 = 1, shifted to 2.
     */
    void drawMenuItem(final Graphics graphics, final String s) {
        int n = 0;
        if (GameCanvas.lastKeyAction == GameCanvas.selectedSlot) {
            n = GameCanvas.stateTimer / 2 % 2 << 1;
        }
        final int n3 = 66;
        graphics.setClip(0, 0, 132, 176);
        this.drawShadowText(graphics, 8367357, s, 76222, 66, 138, 17);
        graphics.setColor(127, 172, 253);
        this.drawArrow(graphics, n3 + n + 45, 145, 1, 8367357);
        this.drawArrow(graphics, n3 - n - 45, 145, 3, 8367357);
        this.drawArrow(graphics, 122, 170, 4, 16776960);
        graphics.setColor(127, 172, 253);
    }
    
    /**
     * Draws s four times in colour n2, offset one pixel each way, then once in colour n on top,
     * giving an outline. It leaves the font bold and the colour set to n for later calls.
     */
    synchronized void drawShadowText(final Graphics graphics, final int n, final String s, final int n2, final int n3, final int n4, final int n5) {
        if (graphics == null || s == null) {
            return;
        }
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(n2);
        graphics.setFont(Font.getFont(0, 1, 8));
        graphics.drawString(s, n3 - 1, n4, n5);
        graphics.drawString(s, n3 + 1, n4, n5);
        graphics.drawString(s, n3, n4 - 1, n5);
        graphics.drawString(s, n3, n4 + 1, n5);
        graphics.setColor(n);
        graphics.drawString(s, n3, n4, n5);
    }
    
    /**
     * Draws the decimal value right to left, ending near x n2. Example with 27 and n2 129: digit 7
     * is drawn at 123 from the second row, then 2 at 117 from the first row. A value of 0 draws
     * nothing, since the loop runs only while n is non-zero.
     */
    static void drawNumber(int n, int n2, final int n3) {
        final Image image = GameCanvas.images[13][0];
        final int n4 = n;
        while (n != 0) {
            // A number under 10 steps two cells left, so a single digit sits one cell further from
            // the right edge.
            n2 -= ((n4 < 10) ? (GameCanvas.cellWidth << 1) : GameCanvas.cellWidth);
            GameCanvas.screen.setClip(n2, n3, GameCanvas.cellWidth, GameCanvas.cellHeight);
            // Digits 1 to 5 lie in the top row of image 13 and 6 to 9 in the row below it, each
            // cellWidth wide. The clip shows exactly one cell.
            if (n % 10 < 6) {
                GameCanvas.screen.drawImage(image, -(n % 10 - 1) * GameCanvas.cellWidth + n2, n3, 0x4 | 0x10);
            }
            else {
                GameCanvas.screen.drawImage(image, -(n % 10 - 6) * GameCanvas.cellWidth + n2, n3 - GameCanvas.cellHeight, 0x4 | 0x10);
            }
            n /= 10;
        }
    }
    
    /**
     * Freezes sprite updates and hides any hint. For type 2 with non-zero flags, bit 0x10000 makes
     * the first line use the flags as its kind; see advanceDialog.
     */
    static void startDialog(final int dialogType, final int dialogFlags, final String dialogText) {
        GameCanvas.skipUpdate = true;
        GameCanvas.dialogType = dialogType;
        GameCanvas.dialogText = dialogText;
        GameCanvas.dialogFlags = dialogFlags;
        GameCanvas.textVisible = false;
        if (GameCanvas.dialogType == 2 && dialogFlags != 0) {
            GameCanvas.dialogFlags |= 0x10000;
        }
    }
    
    /**
     * Lets sprites update again, drops keys so the closing press does not act in play, and marks
     * that no dialog is open.
     */
    static void endDialog() {
        GameCanvas.skipUpdate = false;
        clearKeys();
        GameCanvas.dialogType = -1;
    }
    
    /**
     * Draws up to six lines of roughly 16 characters from index n, each 13 pixels below the last,
     * breaking at the last space. Example: "the quick brown fox jumps" from 0 gives "the quick
     * brown" and then "fox jumps", and returns 25. With b true, each line gets a black outline.
     */
    static int drawWrappedText(int n, final String s, final int n2, final int n3, final int n4, final boolean b) {
        final int length = s.length();
        int n5 = n;
        for (int i = 0; i < 6; ++i) {
            n5 += 16;
            // After the first line, the start moves past the space where the previous line broke.
            if (n != 0) {
                ++n;
            }
            if (n5 < length) {
                // Back up to the last space at or before the 16-character mark.
                while (n5 > n && s.charAt(n5) != ' ') {
                    --n5;
                }
            }
            else {
                n5 = length;
            }
            if (!b) {
                GameCanvas.screen.drawString(s.substring(n, n5), n2, n3 + (i + 1) * 13, n4);
            }
            else {
                GameCanvas.screen.setFont(Font.getFont(0, 1, 8));
                GameCanvas.screen.setColor(0);
                GameCanvas.screen.drawString(s.substring(n, n5), n2 - 1, n3 + (i + 1) * 13, n4);
                GameCanvas.screen.drawString(s.substring(n, n5), n2 + 1, n3 + (i + 1) * 13, n4);
                GameCanvas.screen.drawString(s.substring(n, n5), n2, n3 + (i + 1) * 13 - 1, n4);
                GameCanvas.screen.drawString(s.substring(n, n5), n2, n3 + (i + 1) * 13 + 1, n4);
                GameCanvas.screen.setColor(16776960);
                GameCanvas.screen.drawString(s.substring(n, n5), n2, n3 + (i + 1) * 13, n4);
            }
            n = n5;
            if (n5 >= length) {
                break;
            }
        }
        // Returns where drawing stopped, so a caller can continue from there for the next page.
        return n5;
    }
    
    /**
     * Encodes two flags as a number: neither gives 0, only the first 1, only the second 2, and
     * both 4.
     */
    static int directionFlags(final boolean b, final boolean b2) {
        if (!b && !b2) {
            return 0;
        }
        if (b && !b2) {
            return 1;
        }
        if (!b && b2) {
            return 2;
        }
        return 4;
    }
    
    /**
     * Draws plain image n with its top-left corner at (n3, n4) on the screen. Does nothing before
     * images or screen exist.
     */
    static void drawSprite(final int n, final int n2, final int n3, final int n4) {
        if (GameCanvas.screen == null || GameCanvas.images == null) {
            return;
        }
        GameCanvas.screen.drawImage(GameCanvas.images[n][0], n3, n4, 0x14);
    }
    
    /**
     * Draws a frame taken from (n3, n4) in image n at (n8, n9); with n7 equal to 1 the frame is
     * flipped. The mirrored image is shifted so the same frame lands in place. Example: frame x 8,
     * width 10, image 40 wide and destination 50 place the image at 28. The flipped frame starts
     * at 40 - 8 - 10 = 22 in it and so lands at 50.
     */
    static void drawSpriteFrame(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9) {
        if (GameCanvas.screen == null || GameCanvas.images == null) {
            return;
        }
        if (0 == n7) {
            GameCanvas.screen.drawImage(GameCanvas.images[n][0], n8 - n3, n9 - n4, 0x14);
        }
        else if (1 == n7) {
            GameCanvas.screen.drawImage(GameCanvas.images[n][1], n8 + n3 + n5 - GameCanvas.images[n][0].getWidth(), n9 - n4, 0x14);
        }
    }
    
    static void drawGameImage(final int n, final int n2, final int n3) {
        if (MapScene.backGraphics == null || GameCanvas.images == null) {
            return;
        }
        MapScene.backGraphics.drawImage(GameCanvas.images[n][0], n2, n3, 0x14);
    }
    
    /**
     * Draws one 8 by 8 tile from image n, source (n2, n3), into the back buffer at (n5, n6),
     * clipped to the tile. With n4 equal to 1 the mirrored image is used. Example: source x 16 in
     * a 64-wide image puts it at n5 - 40, where the flipped tile starts.
     */
    static void drawTile(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (MapScene.backGraphics == null || GameCanvas.images == null) {
            return;
        }
        MapScene.backGraphics.setClip(n5, n6, 8, 8);
        if (0 == n4) {
            MapScene.backGraphics.drawImage(GameCanvas.images[n][0], n5 - n2, n6 - n3, 0x14);
        }
        else if (1 == n4) {
            MapScene.backGraphics.drawImage(GameCanvas.images[n][1], n5 + n2 + 8 - GameCanvas.images[n][1].getWidth(), n6 - n3, 0x14);
        }
    }
    
    /**
     * Loads image index once and returns the index either way, so the call can sit inside drawing
     * expressions. Index 7 is never loaded. Errors are recorded, not thrown.
     */
    static int ensureImage(final int index, final int variant) {
        try {
            if (GameCanvas.images[index] != null || index == 7) {
                return index;
            }
            loadImage(index, variant);
        }
        catch (Exception ex) {
            GameCanvas.lastError = new StringBuffer().append("14").append(ex).toString();
        }
        return index;
    }
    
    static byte[] unpackImage(final byte[] data, final int variant) throws Exception {
        int pos = 0;
        // The data opens with a big-endian 16-bit section count and one 4-byte table entry per
        // section. These overwrite MapScene.sectionCount and sectionOffsets, so afterwards those
        // globals describe this image's sections, not the file opened by loadImage.
        MapScene.sectionCount = ((data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF));
        MapScene.sectionOffsets = new byte[MapScene.sectionCount * 4];
        System.arraycopy(data, pos, MapScene.sectionOffsets, 0, MapScene.sectionCount * 4);
        pos += MapScene.sectionCount * 4;
        // Section 0 is the base image: packed header, palette and pixel rows.
        final int baseLength = MapScene.sectionLength(0);
        final byte[] image = new byte[baseLength];
        System.arraycopy(data, pos, image, 0, baseLength);
        pos += baseLength;
        // A non-zero variant replaces the palette with the one stored for that variant
        if (variant != 0) {
            // The header is read here only to learn paletteLength for the copy below.
            readPngHeader(image, 0);
            // The variant's palette bytes are found relative to the end of section 0, which is why
            // baseLength is subtracted. They overwrite the palette that follows the 4-byte header.
            System.arraycopy(data, pos + (MapScene.readUInt16BE(MapScene.sectionOffsets, 4 * (variant - 1) + 2) - baseLength), image, 4, GameCanvas.paletteLength);
        }
        return image;
    }
    
    /**
     * Image index 7 has no section in /images.b, so indices above 7 map one section lower: index 8
     * reads section 7. The second argument selects a palette variant, with 0 meaning the base
     * palette.
     */
    public static void loadImage(final int n, final int n2) {
        try {
            int n3 = n;
            if (n3 > 7) {
                --n3;
            }
            final InputStream stream = MapScene.openSection("/images.b", n3);
            // sectionLength is read before unpackImage overwrites MapScene's section table with
            // the image's own.
            final byte[] data = new byte[MapScene.sectionLength(n3)];
            stream.read(data);
            final byte[] image = unpackImage(data, n2);
            // Both copies come from the same unpacked bytes. If decoding throws, images[n] can be
            // left holding a pair with null entries.
            GameCanvas.images[n] = new Image[2];
            GameCanvas.images[n][0] = decodeImage(image);
            GameCanvas.images[n][1] = decodeMirroredImage(image);
            stream.close();
        }
        catch (Exception ex) {
            GameCanvas.lastError = new StringBuffer().append("15").append(ex).toString();
            ex.printStackTrace();
        }
    }
    
    /**
     * Drops both copies of image n so they can be collected; a later ensureImage loads them again.
     */
    static void unloadImage(final int n) {
        if (GameCanvas.images[n] != null) {
            for (int i = 0; i < GameCanvas.images[n].length; ++i) {
                GameCanvas.images[n][i] = null;
            }
            GameCanvas.images[n] = null;
        }
    }
    
    /**
     * Width of the plain image; it must already be loaded.
     */
    static int getImageWidth(final int n) {
        return GameCanvas.images[n][0].getWidth();
    }
    
    /**
     * Builds the PNG in pngBuffer, lets the platform decode it and then drops the buffer.
     * pngBuffer and the header fields are shared statics, so two decodes must never overlap.
     */
    public static Image decodeImage(final byte[] array) {
        encodePng(array, 1);
        final Image image = Image.createImage(GameCanvas.pngBuffer, 0, GameCanvas.pngBuffer.length);
        GameCanvas.pngBuffer = null;
        return image;
    }
    
    /**
     * Same as decodeImage, but the pixel rows are mirrored left to right while the PNG is built.
     */
    public static Image decodeMirroredImage(final byte[] array) {
        GameCanvas.pngBuffer = null;
        encodeMirroredPng(array, 1, -1);
        final Image image = Image.createImage(GameCanvas.pngBuffer, 0, GameCanvas.pngBuffer.length);
        GameCanvas.pngBuffer = null;
        return image;
    }
    
    /**
     * Writes the low n2 bytes of n big-endian at pngPos and advances pngPos. For example
     * writeBytes(0x789C01, 3) gives 78 9C 01.
     */
    private static void writeBytes(final int n, final int n2) {
        switch (n2) {
            case 1: {
                GameCanvas.pngBuffer[GameCanvas.pngPos++] = (byte)n;
                break;
            }
            case 2: {
                GameCanvas.pngBuffer[GameCanvas.pngPos++] = (byte)(n >> 8);
                GameCanvas.pngBuffer[GameCanvas.pngPos++] = (byte)n;
                break;
            }
            case 3: {
                GameCanvas.pngBuffer[GameCanvas.pngPos++] = (byte)(n >> 16);
                GameCanvas.pngBuffer[GameCanvas.pngPos++] = (byte)(n >> 8);
                GameCanvas.pngBuffer[GameCanvas.pngPos++] = (byte)n;
                break;
            }
            case 4: {
                GameCanvas.pngBuffer[GameCanvas.pngPos++] = (byte)(n >> 24);
                GameCanvas.pngBuffer[GameCanvas.pngPos++] = (byte)(n >> 16);
                GameCanvas.pngBuffer[GameCanvas.pngPos++] = (byte)(n >> 8);
                GameCanvas.pngBuffer[GameCanvas.pngPos++] = (byte)n;
                break;
            }
        }
    }
    
    /**
     * Reads four bytes from offset n as one big-endian int.
     */
    private static int readInt(final byte[] array, int n) {
        return (array[n++] & 0xFF) << 24 | (array[n++] & 0xFF) << 16 | (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF);
    }
    
    /**
     * Builds the reflected CRC-32 table for polynomial 0xEDB88320, as PNG uses. The conditional
     * after each shift clears the sign bit that >> copies in, which makes it an unsigned shift.
     */
    private static void buildCrcTable() {
        GameCanvas.crcReady = true;
        for (int i = 0; i < 256; ++i) {
            int n = i;
            for (int j = 0; j < 8; ++j) {
                if ((n & 0x1) != 0x0) {
                    n = 0xEDB88320 ^ ((n >> 1 >= 0) ? (n >> 1) : (n >> 1 ^ 0x80000000));
                }
                else {
                    n = ((n >> 1 >= 0) ? (n >> 1) : (n >> 1 ^ 0x80000000));
                }
            }
            GameCanvas.crcTable[i] = n;
        }
    }
    
    /**
     * Running CRC over n3 bytes from offset n2, starting from n. Callers pass -1, and the result
     * is inverted at the end as PNG requires. For a negative value, the other branch clears the
     * top bit, shifts by 8 and puts that bit back at bit 23, giving an unsigned shift.
     */
    private static int crc32(final int n, final byte[] array, final int n2, final int n3) {
        int n4 = n;
        if (!GameCanvas.crcReady) {
            buildCrcTable();
        }
        for (int i = 0; i < n3; ++i) {
            n4 = (((n4 >= 0) ? (n4 >> 8) : ((n4 ^ 0x80000000) >> 8 | 0x800000)) ^ GameCanvas.crcTable[(n4 ^ array[n2 + i]) & 0xFF]);
        }
        return ~n4;
    }
    
    /**
     * zlib Adler-32 over the stored bytes. a sums the bytes starting from 1, b sums the running a,
     * both modulo 65521, and b goes into the high half.
     */
    private static int adler32(final byte[] array, final int n, final int n2) {
        int n3 = 1;
        int n4 = 0;
        for (int i = 0; i < n2; ++i) {
            int n5 = array[i + n];
            if (n5 < 0) {
                n5 += 256;
            }
            n3 = (n3 + n5) % 65521;
            n4 = (n4 + n3) % 65521;
        }
        return (n4 << 16) + n3;
    }
    
    /**
     * Writes a chunk of n alpha values: n - 1 opaque entries, then one fully transparent entry.
     * With n = 1, as it is called here, only palette entry 0 becomes transparent. The chunk then
     * takes 4 + 4 + 1 + 4 = 13 bytes, matching transparencyLength.
     */
    private static void writeTransparencyChunk(final int n) {
        writeBytes(n, 4);
        // The CRC covers the type and the data, which start here.
        final int pngPos = GameCanvas.pngPos;
        writeBytes(0x74524E53, 4);
        for (int i = 0; i < n - 1; ++i) {
            writeBytes(255, 1);
        }
        writeBytes(0, 1);
        writeBytes(crc32(-1, GameCanvas.pngBuffer, pngPos, n + 4), 4);
    }
    
    private static void readPngHeader(final byte[] data, final int offset) {
        // Packed header: bit 30 is the transparency flag, bits 26–29 the bit depth, bits 17–25
        // imageWidth, bits 8–16 imageHeight (the number of rows). The low byte + 1 is the number
        // of palette entries, and paletteLength is that number times 3 (15 gives 48 bytes).
        final int header = readInt(data, offset);
        GameCanvas.transparency = (header >> 30 & 0x1);
        GameCanvas.bitDepth = (header >> 26 & 0xF);
        GameCanvas.paletteLength = ((header & 0xFF) + 1) * 3;
        GameCanvas.imageHeight = (header >> 8 & 0x1FF);
        GameCanvas.imageWidth = (header >> 17 & 0x1FF);
    }
    
    /**
     * Row bytes are the width in bits rounded up to whole bytes: width 10 at 4 bits gives 5. Each
     * row also gets one filter byte. Width 10, 8 rows, 48 palette bytes and transparency give
     * zlibLength 48 and a total of 189 bytes, with idatOffset 110.
     */
    private static int computeLayout(final int width, final int rows, final int bitDepth, final int paletteLength, final int transparency) {
        final int rowBytes = (width * bitDepth + 7) / 8;
        GameCanvas.transparencyLength = ((transparency == 0) ? 0 : 13);
        GameCanvas.zlibLength = (rowBytes + 1) * rows;
        // Signature and IHDR take 33 bytes, and every other chunk adds 12 for its length, type and
        // CRC. IDAT also carries 11 zlib bytes: 2 of header, 5 of stored-block header and 4 of
        // Adler-32.
        GameCanvas.pngTotalLength = 33 + (paletteLength + 12) + GameCanvas.transparencyLength + (GameCanvas.zlibLength + 11 + 12) + 12;
        // Points at the IDAT type, where the IDAT CRC starts, just after its 4-byte length.
        GameCanvas.idatOffset = 33 + paletteLength + 12 + GameCanvas.transparencyLength + 4;
        return rowBytes;
    }
    
    // Writes the PNG signature, IHDR, PLTE, optional tRNS and the IDAT/zlib headers
    private static void writePngChunks(final byte[] data, final int width, final int rows, final int bitDepth, final int paletteLength, final int paletteOffset, final int transparency, final int dataLength) {
        // The buffer is sized exactly by computeLayout, so the number and size of the writes here
        // and in finishPng must match that layout.
        GameCanvas.pngBuffer = new byte[GameCanvas.pngTotalLength];
        GameCanvas.pngPos = 0;
        writeBytes(0x89504E47, 4);
        writeBytes(0x0D0A1A0A, 4);
        // IHDR: length 13, width, height and bit depth, then colour type 3 for indexed pixels and
        // zero compression, filter and interlace bytes.
        writeBytes(13, 4);
        writeBytes(0x49484452, 4);
        writeBytes(width, 4);
        writeBytes(rows, 4);
        writeBytes(bitDepth, 1);
        writeBytes(0x03000000, 4);
        // The IHDR CRC covers its type and 13 data bytes, buffer bytes 12 to 28.
        writeBytes(crc32(-1, GameCanvas.pngBuffer, 12, 17), 4);
        writeBytes(paletteLength, 4);
        writeBytes(0x504C5445, 4);
        System.arraycopy(data, paletteOffset, GameCanvas.pngBuffer, GameCanvas.pngPos, paletteLength);
        GameCanvas.pngPos += paletteLength;
        // The PLTE type starts at 37, right after the 33 bytes of signature and IHDR and its own
        // 4-byte length.
        writeBytes(crc32(-1, GameCanvas.pngBuffer, 37, paletteLength + 4), 4);
        if (transparency != 0) {
            writeTransparencyChunk(1);
        }
        writeBytes(11 + dataLength, 4);
        writeBytes(0x49444154, 4);
        // 0x789C is the zlib header, and 01 opens a single final stored block, so the pixels go in
        // uncompressed.
        writeBytes(0x789C01, 3);
        // The stored length is little-endian, so its bytes are swapped: 48 (0x0030) becomes
        // 0x3000, written as 30 00. It has only 16 bits, so the pixel data must not exceed 65535
        // bytes.
        final int storedLength = (dataLength << 8 | dataLength >> 8 & 0xFF) & 0xFFFF;
        writeBytes(storedLength, 2);
        // The one's complement of the length follows, as the stored-block format requires.
        writeBytes(~storedLength, 2);
    }
    
    /**
     * Called once the pixel bytes sit at pngPos. It appends their Adler-32, the IDAT CRC from
     * crcStart to the current position, and the fixed IEND chunk, which fills pngBuffer exactly.
     */
    private static void finishPng(final int crcStart, final int dataLength) {
        final int adler32 = adler32(GameCanvas.pngBuffer, GameCanvas.pngPos, dataLength);
        GameCanvas.pngPos += dataLength;
        writeBytes(adler32, 4);
        writeBytes(crc32(-1, GameCanvas.pngBuffer, crcStart, GameCanvas.pngPos - crcStart), 4);
        writeBytes(0, 4);
        writeBytes(0x49454E44, 4);
        writeBytes(0xAE426082, 4);
    }
    
    // Builds a horizontally mirrored copy of the image
    private static void encodeMirroredPng(final byte[] data, final int n, final int rowCount) {
        // Copies each row's filter byte and places pixel x of a row at position width - x - 1. For
        // example, at 4 bits and width 10, pixel 0 (high nibble of byte 0) goes to pixel 9 (low
        // nibble of byte 4). depthShift is log2 of the bit depth, so the depth must be 1, 2, 4 or
        // 8. A negative rowCount means all rows.
        readPngHeader(data, 0);
        final int width = GameCanvas.imageWidth;
        final int rows = (rowCount < 0) ? GameCanvas.imageHeight : rowCount;
        final int rowBytes = computeLayout(width, rows, GameCanvas.bitDepth, GameCanvas.paletteLength, GameCanvas.transparency);
        writePngChunks(data, width, rows, GameCanvas.bitDepth, GameCanvas.paletteLength, 4, GameCanvas.transparency, GameCanvas.zlibLength);
        // Pixel rows start after the 4-byte header and the palette; each row is a filter byte
        // followed by rowBytes of pixels.
        final int pixels = 4 + GameCanvas.paletteLength;
        int depthShift = 0;
        while (1 << depthShift < GameCanvas.bitDepth) {
            ++depthShift;
        }
        final byte shift = (byte)(8 - GameCanvas.bitDepth);
        final byte highMask = (byte)(255 << shift);
        // pixelMask keeps the low bitDepth bits, for example 0x0F at depth 4.
        final byte pixelMask = (byte)~(255 << GameCanvas.bitDepth);
        int pos = 0;
        for (int row = 0; row < rows; ++row) {
            GameCanvas.pngBuffer[GameCanvas.pngPos + pos] = data[pixels + pos];
            ++pos;
            for (int x = 0; x < width; ++x) {
                final int bit = x << depthShift;
                // The shifts can leave extra high bits in the extracted value; pixelMask removes
                // them before the write.
                final byte pixel = (byte)((data[pixels + pos + (bit >> 3)] & highMask >> (bit & 0x7)) >> shift - (bit & 0x7));
                final int mirroredBit = width - x - 1 << depthShift;
                final int target = pos + (mirroredBit >> 3);
                // The mask keeps the bits around the mirrored slot, and the pixel is ORed into it.
                // The new buffer starts zeroed, so each slot starts empty.
                GameCanvas.pngBuffer[GameCanvas.pngPos + target] = (byte)(GameCanvas.pngBuffer[GameCanvas.pngPos + target] & (255 << 8 - (mirroredBit & 0x7) | 255 >> (mirroredBit & 0x7) + GameCanvas.bitDepth) | (pixel & pixelMask) << shift - (mirroredBit & 0x7));
            }
            pos += rowBytes;
        }
        finishPng(GameCanvas.idatOffset, GameCanvas.zlibLength);
    }
    
    /**
     * Copies the filter and pixel bytes unchanged into the stored block, so the packed rows must
     * already be valid PNG scanlines.
     */
    private static void encodePng(final byte[] data, final int n) {
        readPngHeader(data, 0);
        final int width = GameCanvas.imageWidth;
        final int rows = GameCanvas.imageHeight;
        computeLayout(width, rows, GameCanvas.bitDepth, GameCanvas.paletteLength, GameCanvas.transparency);
        writePngChunks(data, width, rows, GameCanvas.bitDepth, GameCanvas.paletteLength, 4, GameCanvas.transparency, GameCanvas.zlibLength);
        System.arraycopy(data, 4 + GameCanvas.paletteLength, GameCanvas.pngBuffer, GameCanvas.pngPos, GameCanvas.zlibLength);
        finishPng(GameCanvas.idatOffset, GameCanvas.zlibLength);
    }
    
    /**
     * Reads every clip of /sound.bin in turn from one stream, keeps the bytes, and creates a
     * realized, prefetched MIDI player for each. A failing clip leaves its player null and loading
     * goes on with the rest.
     */
    void loadSounds() {
        try {
            final InputStream openSection = MapScene.openSection("/sound.bin", 0);
            GameCanvas.soundCount = MapScene.sectionCount;
            GameCanvas.players = new Player[GameCanvas.soundCount];
            GameCanvas.soundData = new byte[GameCanvas.soundCount][];
            for (int i = 0; i < GameCanvas.soundCount; ++i) {
                GameCanvas.soundData[i] = new byte[MapScene.sectionLength(i)];
                openSection.read(GameCanvas.soundData[i]);
                GameCanvas.soundStreams[i] = new ByteArrayInputStream(GameCanvas.soundData[i]);
                // Resetting moves the new stream to its default mark at the start, so later resets
                // replay the clip from its first byte.
                GameCanvas.soundStreams[i].reset();
                try {
                    GameCanvas.players[i] = Manager.createPlayer(GameCanvas.soundStreams[i], "audio/midi");
                    GameCanvas.players[i].realize();
                    GameCanvas.players[i].prefetch();
                }
                catch (Exception ex) {
                    GameCanvas.lastError = new StringBuffer().append("16").append(ex).toString();
                }
            }
            openSection.close();
        }
        catch (Exception ex2) {
            GameCanvas.lastError = new StringBuffer().append("17").append(ex2).toString();
        }
    }
    
    /**
     * Drops the request when sound is off, the index is negative or above soundCount, or less than
     * 550 ms have passed since the last clip began.
     */
    static void tryPlaySound(final int i) {
        if (!GameCanvas.musicOn || i > GameCanvas.soundCount || i < 0) {
            return;
        }
        if (System.currentTimeMillis() - GameCanvas.lastSoundTime >= 550L) {
            switchSound(i);
        }
    }
    
    /**
     * Asking for the clip already current (b true) restarts it. Any other clip closes the current
     * one first. The clip's old player is closed and a fresh one is created from the rewound
     * stream each time. currentSound and lastSoundTime are updated only when the call reaches the
     * end.
     */
    static boolean switchSound(final int n) {
        boolean b = false;
        if (GameCanvas.currentSound == n) {
            b = true;
        }
        // For the current clip stopSound returns at once. For another clip it closes the current
        // player, clears currentSound and moves lastSoundTime far back, so the block below is
        // skipped.
        stopSound(b);
        final long n2 = System.currentTimeMillis();
        try {
            // The clip's stream is rewound and a new player is built on it on every call.
            GameCanvas.soundStreams[n].reset();
            if (GameCanvas.players[n] != null) {
                GameCanvas.players[n].close();
            }
            GameCanvas.players[n] = Manager.createPlayer(GameCanvas.soundStreams[n], "audio/midi");
            GameCanvas.players[n].realize();
            GameCanvas.players[n].prefetch();
        }
        catch (Exception ex) {
            GameCanvas.lastError = new StringBuffer().append("18").append(ex).toString();
        }
        try {
            try {
                // currentSound is still set here only when the same clip was requested.
                if (GameCanvas.currentSound != -1 && GameCanvas.currentSound < GameCanvas.soundCount) {
                    if (n2 - GameCanvas.lastSoundTime < 550L) {
                        return false;
                    }
                    if (n < GameCanvas.soundCount && n >= 0) {
                        synchronized (GameCanvas.players) {
                            if (!b && GameCanvas.players[GameCanvas.currentSound] != null && GameCanvas.players[GameCanvas.currentSound].getState() != Player.CLOSED) {
                                GameCanvas.players[GameCanvas.currentSound].close();
                            }
                        }
                        GameCanvas.currentSound = -1;
                    }
                }
                if (n < GameCanvas.soundCount && n >= 0) {
                    synchronized (GameCanvas.players) {
                        // A different clip is re-realized by rewindPlayer and then started.
                        if (!b) {
                            rewindPlayer(n);
                            if (GameCanvas.players[n].getState() != Player.UNREALIZED) {
                                try {
                                    GameCanvas.players[n].start();
                                }
                                catch (MediaException ex2) {
                                    GameCanvas.lastError = new StringBuffer().append("19").append(ex2).toString();
                                }
                            }
                        }
                        else if (GameCanvas.players[n] != null) {
                            // For the same clip, the player was just rebuilt and is started again.
                            if (GameCanvas.players[n].getState() == Player.STARTED) {
                                try {
                                    GameCanvas.players[n].stop();
                                }
                                catch (MediaException ex3) {
                                    GameCanvas.lastError = new StringBuffer().append("20").append(ex3).toString();
                                }
                                try {
                                    GameCanvas.players[n].start();
                                }
                                catch (MediaException ex4) {
                                    GameCanvas.lastError = new StringBuffer().append("21").append(ex4).toString();
                                }
                            }
                            if (GameCanvas.players[n].getState() != Player.UNREALIZED) {
                                try {
                                    GameCanvas.players[n].start();
                                }
                                catch (MediaException ex5) {
                                    GameCanvas.lastError = new StringBuffer().append("22").append(ex5).toString();
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex6) {
                GameCanvas.lastError = new StringBuffer().append("23").append(ex6).toString();
                synchronized (GameCanvas.players) {
                }
                // On this error the call returns true without updating currentSound or
                // lastSoundTime.
                return true;
            }
        }
        catch (ArrayIndexOutOfBoundsException ex7) {
            GameCanvas.lastError = new StringBuffer().append("24").append(ex7).toString();
        }
        GameCanvas.currentSound = n;
        GameCanvas.lastSoundTime = n2;
        return true;
    }
    
    /**
     * Realizes the clip's player again unless it is closed; any error goes to lastError.
     */
    static void rewindPlayer(final int n) {
        new ByteArrayInputStream(GameCanvas.soundData[n]).reset();
        try {
            synchronized (GameCanvas.players) {
                if (GameCanvas.players[n].getState() != Player.CLOSED) {
                    try {
                        GameCanvas.players[n].realize();
                    }
                    catch (MediaException ex) {
                        GameCanvas.lastError = new StringBuffer().append("25").append(ex).toString();
                    }
                }
            }
        }
        catch (Exception ex2) {
            GameCanvas.lastError = new StringBuffer().append("26").append(ex2).toString();
        }
    }
    
    /**
     * With b true nothing happens. Otherwise the current player is closed, currentSound becomes -1
     * and lastSoundTime is set far back, so the next request passes the 550 ms check.
     */
    static void stopSound(final boolean b) {
        if (b) {
            return;
        }
        try {
            if (GameCanvas.currentSound != -1 && GameCanvas.currentSound < GameCanvas.soundCount) {
                synchronized (GameCanvas.players) {
                    if (GameCanvas.players[GameCanvas.currentSound] != null) {
                        GameCanvas.players[GameCanvas.currentSound].close();
                    }
                }
            }
            GameCanvas.currentSound = -1;
            GameCanvas.lastSoundTime = -1000000L;
        }
        catch (Exception ex) {
            GameCanvas.lastError = new StringBuffer().append("27").append(ex).toString();
        }
    }
    
    static void noOp() {
    }
    
    static void resetAudio() {
        noOp();
    }
    
    /**
     * Draws six 10-degree wedges of a 180-pixel circle around the focus sprite, turning 10 degrees
     * per frame. With stateTimer at 3 after the increment, the wedges start at 60, 120, 180, 240,
     * 300 and 360 degrees.
     */
    static void drawSelectionRing() {
        ++GameCanvas.stateTimer;
        // The sprite position is shifted right by 8 to get pixels and made relative to the view;
        // the ring is centred 20 pixels above it.
        final int n = (MapScene.focusSprite.pixelX >> 8) - MapScene.viewX;
        final int n2 = (MapScene.focusSprite.pixelY >> 8) - MapScene.viewY - 20;
        GameCanvas.screen.setClip(0, 0, 132, 176);
        GameCanvas.screen.setColor(16777215);
        for (int i = 0; i < 6; ++i) {
            GameCanvas.screen.fillArc(n - 90, n2 - 90, 180, 180, 360 * i / 6 + 30 + GameCanvas.stateTimer * 10, 10);
        }
    }
    
    /**
     * Reads a big-endian unsigned 16-bit value. At end of stream read gives -1, which the mask
     * turns into 0xFF; an exception leaves 0.
     */
    static int readShort(final InputStream inputStream) {
        int read = 0;
        try {
            read = ((inputStream.read() & 0xFF) << 8 | (inputStream.read() & 0xFF));
        }
        catch (Exception ex) {
            GameCanvas.lastError = new StringBuffer().append("28").append(ex).toString();
        }
        return read;
    }
    
    /**
     * Reads one unsigned byte, 0 to 255. End of stream gives 255 through the mask, and an
     * exception gives 0.
     */
    static int readByte(final InputStream inputStream) {
        int read = 0;
        try {
            read = inputStream.read() & 0xFF;
        }
        catch (Exception ex) {
            GameCanvas.lastError = new StringBuffer().append("29").append(ex).toString();
        }
        return read;
    }
    
    /**
     * Reads a signed big-endian 16-bit length, then that many bytes decoded as UTF-8. A failed
     * length read leaves 0 and an empty result, and a decoding error also returns an empty string.
     */
    static String readUtf(final InputStream inputStream) {
        short n = 0;
        try {
            n = (short)(inputStream.read() << 8 | (inputStream.read() & 0xFF));
        }
        catch (Exception ex) {
            GameCanvas.lastError = new StringBuffer().append("30").append(ex).toString();
        }
        final byte[] b = new byte[n];
        try {
            inputStream.read(b);
        }
        catch (Exception ex2) {
            GameCanvas.lastError = new StringBuffer().append("31").append(ex2).toString();
        }
        try {
            return new String(b, 0, n, "UTF-8");
        }
        catch (Exception ex3) {
            GameCanvas.lastError = new StringBuffer().append("").append(ex3).toString();
            return "";
        }
    }
    
    /**
     * The text starts at y 181 and moves up 2 pixels per frame. A 3-line text ends 54 pixels below
     * its start, so this returns true once 235 - 2 * stateTimer is below 23, first at stateTimer
     * 107.
     */
    static boolean drawScrollingText(final String s) {
        return drawTextBlock(s, 5, 181 - GameCanvas.stateTimer * 2, 2, 1, 0, 176, false);
    }
    
    static boolean drawTextBlock(final String s, final int n, int n2, final int n3, final int n4, final int n5, final int n6, final boolean b) {
        int i = 0;
        int n7 = 0;
        if (s == null || GameCanvas.screen == null) {
            return false;
        }
        GameCanvas.screen.setColor((n4 == 1) ? 8957181 : n4);
        GameCanvas.screen.setClip(0, n5, 132, n6 - n5);
        do {
            GameCanvas.screen.setFont(Font.getFont(0, 0, 8));
            // A leading '*' marks a bold line
            if (i < s.length() && s.charAt(i) == '*') {
                GameCanvas.screen.setFont(Font.getFont(0, 1, 8));
                ++i;
                ++n7;
            }
            // A line ends at '|' or at the end of s; two '|' in a row give an empty line.
            while (i < s.length() && s.charAt(i) != '|') {
                ++i;
            }
            final String substring = s.substring(n7, i);
            if (substring == null) {
                return false;
            }
            // Only lines whose top lies between n5 and n6 are drawn, but every line still advances
            // the y position.
            if (n2 <= n6 && n2 >= n5) {
                if (n3 == 2) {
                    GameCanvas.screen.drawString(substring, 66, n2, 17);
                }
                else if (n3 == 1) {
                    GameCanvas.screen.drawString(substring, n, n2, 24);
                }
                else {
                    GameCanvas.screen.drawString(substring, n, n2, 20);
                }
            }
            n2 += 18;
            ++i;
            n7 = i;
        } while (i < s.length());
        return n2 < 23;
    }
    
    /**
     * Shows hintText for 41 frames: hintTimer goes from 40 down to -1, then it is reset for the
     * next hint and the hint is hidden.
     */
    static void drawHint() {
        GameCanvas.screen.setClip(10, 24, 112, 152);
        GameCanvas.screen.setColor(GameCanvas.highlightColor);
        drawWrappedText(0, GameCanvas.hintText, 20, 29, 0x10 | 0x4, true);
        if (--GameCanvas.hintTimer < 0) {
            GameCanvas.hintTimer = 40;
            GameCanvas.textVisible = false;
        }
    }
    
    /**
     * Draws the current dialog line with its speaker label. Kinds 0 and 1 also draw a menuSprite
     * portrait frame; kinds 3 and 31 show only a label, and any other kind shows neither. The text
     * is clipped to the box below the status bar.
     */
    static void drawDialogLabel() {
        int n = 1;
        String s9;
        switch (GameCanvas.dialogKind) {
            case 0: {
                GameCanvas.menuSprite.setFrame(1, true);
                s9 = MapScene.texts[9];
                break;
            }
            case 1: {
                GameCanvas.menuSprite.setFrame(2, true);
                s9 = MapScene.texts[8];
                break;
            }
            case 3: {
                n = 0;
                s9 = MapScene.texts[10];
                break;
            }
            case 31: {
                n = 0;
                s9 = MapScene.texts[11];
                break;
            }
            default: {
                n = 0;
                s9 = null;
                break;
            }
        }
        if (n != 0) {
            GameCanvas.menuSprite.offsetBy(-4, -24);
        }
        GameCanvas.screen.setColor(GameCanvas.highlightColor);
        GameCanvas.screen.setClip(4, 24, 128, 100);
        GameCanvas.screen.setColor(GameCanvas.highlightColor);
        if (s9 != null) {
            GameCanvas.screen.setFont(Font.getFont(0, 1, 8));
            GameCanvas.screen.setColor(0);
            GameCanvas.screen.drawString(new StringBuffer().append(s9).append(" :").toString(), 23, 24, 0x10 | 0x4);
            GameCanvas.screen.drawString(new StringBuffer().append(s9).append(" :").toString(), 25, 24, 0x10 | 0x4);
            GameCanvas.screen.drawString(new StringBuffer().append(s9).append(" :").toString(), 24, 23, 0x10 | 0x4);
            GameCanvas.screen.drawString(new StringBuffer().append(s9).append(" :").toString(), 24, 25, 0x10 | 0x4);
            GameCanvas.screen.setColor(16776960);
            GameCanvas.screen.drawString(new StringBuffer().append(s9).append(" :").toString(), 24, 24, 0x10 | 0x4);
        }
        // Any fresh key moves to the next page, the end returned by drawWrappedText. After the
        // last page the line is finished, and advanceDialog takes the next one.
        final int end = drawWrappedText(GameCanvas.dialogScroll, GameCanvas.dialogLine, 24, 29, 0x10 | 0x4, true);
        if (GameCanvas.keysPressed != 0) {
            GameCanvas.dialogScroll = end;
            if (GameCanvas.dialogScroll >= GameCanvas.dialogLine.length()) {
                GameCanvas.dialogScroll = 0;
                GameCanvas.dialogActive = false;
            }
        }
    }
    
    /**
     * Shows the active line, or takes the next '|'-separated line from dialogText. Example
     * "Hi|Yo": the first call takes "Hi" and leaves dialogIndex 3, the next takes "Yo" and leaves
     * 6. Since 6 is length + 1, the following call ends the dialog.
     */
    static void advanceDialog() {
        if (GameCanvas.dialogActive) {
            drawDialogLabel();
            return;
        }
        clearKeys();
        final int length = GameCanvas.dialogText.length();
        if (GameCanvas.dialogIndex == length + 1) {
            endDialog();
            GameCanvas.dialogIndex = 0;
            GameCanvas.dialogStart = 0;
            return;
        }
        GameCanvas.dialogStart = GameCanvas.dialogIndex;
        while (GameCanvas.dialogIndex < GameCanvas.dialogText.length() && GameCanvas.dialogText.charAt(GameCanvas.dialogIndex) != '|') {
            ++GameCanvas.dialogIndex;
        }
        GameCanvas.dialogLine = GameCanvas.dialogText.substring(GameCanvas.dialogStart, GameCanvas.dialogIndex++);
        GameCanvas.dialogActive = true;
        // Bit 0x10000 flips on each line, so with flags 1 the kinds go 1, 0, 1 and so on. With
        // flags 0 the bit never gives a non-zero kind, so every line is kind 0.
        if ((GameCanvas.dialogFlags & 0x10000) != 0x0) {
            GameCanvas.dialogKind = (GameCanvas.dialogFlags ^ 0x10000);
        }
        else {
            GameCanvas.dialogKind = 0;
        }
        GameCanvas.dialogFlags ^= 0x10000;
    }
    
    /**
     * Draws the top 24-pixel band: menuSprite frame 0, a one-pixel energy line energy * 19 / 10
     * wide (energy 10 gives 19), health icons and the equipped item from sideSprite, with its
     * count for slot 5. Returns at once until the sprites, the player and the screen exist.
     */
    static void drawStatusBar() {
        if (GameCanvas.menuSprite == null || GameCanvas.sideSprite == null || Sprite.player == null || GameCanvas.screen == null) {
            return;
        }
        final byte health = Sprite.player.health;
        GameCanvas.menuSprite.setFrame(0, true);
        GameCanvas.menuSprite.offsetBy(-63, 0);
        if (Sprite.player.kind == 1) {
            GameCanvas.menuSprite.setFrame(2, true);
            GameCanvas.menuSprite.offsetBy(-2, -2);
        }
        GameCanvas.screen.setClip(0, 0, 132, 24);
        GameCanvas.screen.setColor(65280);
        final int n3 = Sprite.energy * 19 / 10;
        GameCanvas.screen.fillRect(79, 12, n3, 1);
        int n4 = 0;
        // One full icon per 2 health. Example: health 7 gives 3 icons at x arguments -36, -41 and
        // -46, and a half icon at -51, since i is 3 after the loop.
        int n5 = health / 2;
        final int n7 = -11;
        // Above 40 health the icons continue on a second row
        if (health > 40) {
            n4 = 1;
            n5 = 20;
        }
        GameCanvas.menuSprite.setFrame(3, false);
        int i;
        for (i = 0; i < n5; ++i) {
            GameCanvas.menuSprite.offsetBy(-36 - i * 5, -6);
        }
        if (n4 != 0) {
            // Example: health 45 draws 20 icons on the first row and (45 - 40) / 2 = 2 on the
            // second, and the half icon follows them at i = 2 on the second row.
            final int n6 = (health - 40) / 2;
            for (i = 0; i < n6; ++i) {
                GameCanvas.menuSprite.offsetBy(-36 - i * 5, n7);
            }
        }
        if (health % 2 != 0) {
            GameCanvas.menuSprite.setFrame(4, false);
            if (n4 == 0) {
                GameCanvas.menuSprite.offsetBy(-36 - i * 5, -6);
            }
            else {
                GameCanvas.menuSprite.offsetBy(-36 - i * 5, n7);
            }
        }
        if (Sprite.player.kind != 1 && Sprite.equipSlot != -1) {
            GameCanvas.sideSprite.setFrame(Sprite.equipSlot, true);
            GameCanvas.sideSprite.offsetBy(-109, -14);
            if (Sprite.equipSlot == 5) {
                drawNumber(Sprite.equipValue, 129, 9);
            }
        }
    }
    
    static {
        // Both state fields start at -1 until the constructor enters state 0. crcTable is
        // allocated here but filled only on the first crc32 call, and soundStreams gets a fixed 12
        // slots.
        GameCanvas.tickCounter = 0;
        GameCanvas.menuSprite = null;
        GameCanvas.titleSprite = null;
        GameCanvas.keyState = 0;
        GameCanvas.prevKeyState = 0;
        GameCanvas.keysPressed = 0;
        GameCanvas.prevState = -1;
        GameCanvas.state = -1;
        GameCanvas.stateTimer = 0;
        GameCanvas.menuScroll = 0;
        GameCanvas.highlightColor = -1;
        GameCanvas.selectedColor = 16766976;
        GameCanvas.dirty = true;
        GameCanvas.unusedByte = 0;
        GameCanvas.paused = false;
        GameCanvas.statsArray = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        statMax = new int[] { 4, 4, 8, 8, 512, 512, 8, 4 };
        GameCanvas.unusedLong = 0L;
        random = new Random();
        GameCanvas.skipUpdate = false;
        GameCanvas.musicOn = true;
        GameCanvas.noSavedGame = false;
        GameCanvas.hideMap = false;
        GameCanvas.progress = 0;
        GameCanvas.lastError = "";
        GameCanvas.redrawPending = false;
        GameCanvas.pauseTimer = 0;
        GameCanvas.lastKeyAction = 0;
        GameCanvas.selectedSlot = 1;
        GameCanvas.cellWidth = 6;
        GameCanvas.cellHeight = 5;
        GameCanvas.dialogText = "";
        GameCanvas.dialogStart = 0;
        GameCanvas.dialogIndex = 0;
        GameCanvas.dialogType = -1;
        GameCanvas.dialogFlags = 0;
        GameCanvas.sideSprite = null;
        GameCanvas.dialogScroll = 0;
        GameCanvas.dialogActive = false;
        GameCanvas.exitConfirm = false;
        GameCanvas.dialogKind = -1;
        GameCanvas.textVisible = false;
        GameCanvas.hintText = "";
        GameCanvas.hintTimer = 40;
        GameCanvas.imageWidth = 0;
        GameCanvas.imageHeight = 0;
        GameCanvas.bitDepth = 0;
        GameCanvas.paletteLength = 0;
        GameCanvas.transparency = 0;
        GameCanvas.zlibLength = 0;
        GameCanvas.transparencyLength = 0;
        GameCanvas.pngTotalLength = 0;
        GameCanvas.idatOffset = 0;
        GameCanvas.unusedFlag = true;
        GameCanvas.pngPos = 0;
        GameCanvas.crcTable = new int[256];
        GameCanvas.crcReady = false;
        GameCanvas.pngBuffer = null;
        GameCanvas.players = null;
        GameCanvas.lastSoundTime = 0L;
        GameCanvas.currentSound = -1;
        GameCanvas.soundStreams = new InputStream[12];
        GameCanvas.unusedSwitch = false;
        GameCanvas.showRing = false;
    }
}

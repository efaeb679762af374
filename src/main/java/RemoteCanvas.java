/*
 * Shows a remote desktop on a MIDP canvas and turns keypad, menu and touch input into text
 * messages queued on main.connection. A received screen message reaches handleCommand with no
 * command and no display, which passes it to handleFrame. handleFrame reads the geometry header
 * into the offset and size fields and then either draws the decoded image into backBuffer or, in
 * viewer mode, hands it to FrameCodec for the worker thread to render. drawFrame copies backBuffer
 * to the screen and draws the cursor, helper bar, held modifiers and thumbnail over it. sendRemote
 * builds the outgoing messages, while painting, commands, key presses and pointer events mostly go
 * through the synchronized dispatchEvent and run polls timers every 250 ms.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import crypto.BlockCipher;
import crypto.Checksum;
import crypto.Digest;

/**
 * Runs its own worker thread (see run) and is the command listener both for the canvas and for
 * every List and TextBox that setMode shows.
 */
public class RemoteCanvas extends CommandMenuCanvas implements CommandListener, Runnable { //displays and controls remote-desktop
    //modes :
    public static int MODE_MAIN = 0;
    /**
     * MODE_LIST_KEYS to MODE_MENU are compared with mode in handleCommand to decide how a command
     * from the shown screen is read.
     */
    public static int MODE_LIST_KEYS = 1;
    public static int MODE_LIST_SIZES = 2;
    public static int MODE_TEXT = 3;
    public static int MODE_LIST_SPECIAL = 4;
    public static int MODE_LIST_FKEYS = 5;
    public static int MODE_UNUSED = 6;
    public static int MODE_MENU = 7;
    /**
     * Size of backBuffer and of the drawable area, taken from main.screenWidth and
     * main.drawHeight; unlike screenWidth2/screenHeight2 these are never swapped for rotation.
     */
    public int viewWidth, viewHeight;
    public int offsetX = 0, offsetY = 0; //position of the shown area on the remote screen
    /**
     * Remote desktop size in the canvas orientation: when rotation is not 0, handleFrame stores
     * the server's width in remoteHeight and its height in remoteWidth.
     */
    public int remoteWidth = 0, remoteHeight; //remote size
    /**
     * Remote pixels covered by the view; scaledWidth / frameWidth is the remote-to-screen factor
     * that sendRemote mode 0 uses to turn the cursor into remote coordinates.
     */
    public int scaledWidth = 0, scaledHeight = 0; //size of the shown remote area
    /**
     * frameWidth/frameHeight are the picture size the server reports in the header, and a 2x2
     * frame marks the answer to the size probe. screenWidth2/screenHeight2 are the screen size in
     * the rotated drawing space, swapped when rotation is not 0, and are used with the oriented
     * drawing helpers.
     */
    public int frameWidth, frameHeight, screenWidth2, screenHeight2;
    /**
     * Starts at -1 so that no branch of handleCommand matches before the first setMode call.
     */
    private volatile int mode = -1; //screenmode
    private volatile int pendingCode;
    /**
     * Reused from message to message and replaced only when a rebuilt image needs more room, so it
     * can be longer than the image it holds; the length passed to Image.createImage decides what
     * is read.
     */
    private byte[] frameBuffer = null;
    private main app; //global app-ref
    /**
     * Replaced rather than cleared when the canvas is resized and on each scroll outside viewer
     * mode.
     */
    public volatile Image backBuffer; //incoming pictures are merged here, this is displayed on phone-screen
    /**
     * keysFromText makes a choice in the special-key or function-key list go into typedText at
     * caretPos and return to MODE_TEXT, instead of being sent straight away.
     */
    public boolean keysFromText, shortcutsFromText;
    /**
     * Order matters: indexes 0..2 are the modifiers, listed only when the list is opened from the
     * text screen, and the entry four from the end ("F 1-12") opens the function-key list.
     * SPECIAL_KEY_ABBREVS must stay index-aligned with this array.
     */
    public static final String[] SPECIAL_KEY_NAMES = new String[]{"Shift", "Ctrl", "Alt", //keys for shortcuts
                "Escape", "Backspace", "Enter", "Tab",
                "Up", "Down", "Left", "Right",
                "PageUp", "PageDown", "Home", "End",
                "Space", "Delete", "F 1-12", "Windows+", "Windows", "Menu"};
    /**
     * Parallel to SPECIAL_KEY_NAMES. A non-empty entry replaces the name in the sent "#..." token,
     * so index 4 sends "#vk08" rather than "#Backspace"; an empty entry falls back to the name.
     */
    private String[] SPECIAL_KEY_ABBREVS = new String[]{"", "", "",
                "Esc", "vk08", "", "",
                "", "", "", "",
                "PgUp", "PgDn", "", "",
                "Sp", "Del", "", "RWin", "LWin", "App"};
    /**
     * dispatchEvent type 30 appends textInput to typedText. typedText is what the TextBox shows,
     * and it is cleared each time MODE_MAIN is fully entered.
     */
    public String typedText, textInput; //main-text and just-typed-string;
    /**
     * States 0 and 2 change what the select key does in processKey, and state 3 sends every key to
     * direct typing.
     */
    public volatile int cursorState = -1; //-1 none, 0 zoom frame, 1 pointer, 2 scrolling, 3 direct typing
    /**
     * In screen pixels of backBuffer. In state 0 they are the top-left corner of the zoom frame;
     * otherwise they are the pointer tip.
     */
    public volatile int cursorX, cursorY;
    /**
     * Pixels that one direction key moves the cursor. processKey grows it 1, 4, 10, 22 on quick
     * repeats in the same direction, since each step is (step + 1) * 2 until it reaches 20.
     */
    public volatile int moveStep;
    /**
     * Remote pixels per screen pixel in the current view; handleFrame copies it into frameScale
     * when a header arrives.
     */
    public volatile int zoom = 1;
    /**
     * setZoom sets it; sendRemote mode 1, or key '8' in viewer mode, copies it into zoom.
     */
    public volatile int zoomTarget = -1; //zoom chosen but not applied yet
    /**
     * Raised by each scroll message in sendRemote, lowered by each type-2 answer in handleFrame
     * and cleared by any header. sendRemote stops scrolling at 3 outstanding requests, or at 1
     * with altLayout, and with altLayout keyPressed also drops keys while any request is
     * outstanding.
     */
    public volatile int pendingFrames; //scroll requests not answered yet
    /**
     * cursorWidth/cursorHeight give the zoom frame size set in setZoom. maxCursorX/maxCursorY cap
     * the zoom frame at the smaller of the frame size and the view size.
     */
    public volatile int cursorWidth, cursorHeight, maxCursorX, maxCursorY;
    /**
     * clickTime holds the time of a first select press in pointer mode. A second press within 500
     * ms becomes a double click; otherwise run sends a single click.
     */
    private long lastKeyTime = 0, clickTime = 0;
    /**
     * Kept so the entries can be removed later: menuCommand is the zoom-in entry (code 6),
     * fitCommand the full-desktop entry (code 7), zoomInCommand the magnifier entry (code 5) and
     * keysCommand the scroll entry (code 11). processKey also uses menuCommand != null to decide
     * whether select zooms in or returns to the full view.
     */
    public Command menuCommand = null, fitCommand = null, zoomInCommand, keysCommand = null;
    /**
     * The scroll on/off entry, also code 11, which updateSoftKeys swaps to match cursorState.
     */
    public Command softCommand = null;
    /**
     * Marks key names in text sent with "K", e.g. "#Esc". helperText uses the same '#' separator.
     */
    private String keyPrefix = "#";
    /**
     * caretPos is where list choices are inserted into typedText. frameScale is the zoom that the
     * last header was answered with, and handleFrame uses it to map image positions to the screen.
     */
    public int caretPos, frameScale = 1;
    /**
     * awaitingFrame blocks key handling and most main-screen commands from a screen request until
     * the header of the answer arrives. needsRepaint makes drawFrame clear the screen to black
     * once. menuShown makes sure the entries for the connected state are added only once.
     * inSpecialMode turns arrow keys into "#Up" and the like.
     */
    public volatile boolean connected = false, menuShown = false, awaitingFrame = false, needsRepaint = true, inSpecialMode = false, stylusMode = false;
    /**
     * altLayout throttles scrolling and key handling (see keyPressed and sendRemote). showHelper
     * draws a small icon at the top centre.
     */
    public boolean showHelper, altLayout = false;
    /**
     * Built on the first image that needs a rebuilt header and kept for every later one.
     */
    private byte[] keyBuffer = null;
    /**
     * Read from the header, with 32 stored as 24. For any depth other than 24, handleFrame checks
     * whether the image needs a rebuilt header.
     */
    private byte bitDepth;
    private Checksum headerChecksum; //checksum of the rebuilt image header
    /**
     * With altLayout, keyPressed drops keys while this is set.
     */
    public volatile boolean busy = false; //set while an event is dispatched
    private Displayable currentDisplay = null; //what-screen-to-display
    /**
     * rotation 0 is upright, and 1 and 2 swap width and height. rotateOffsetX/rotateOffsetY shift
     * the pointer image in drawFrame by 13 px for rotation 1 and by 8 px for rotation 2.
     */
    public int rotation, rotateOffsetX = 0, rotateOffsetY = 0; //remote-screen-orientation
    /**
     * handleFrame ignores image messages until the first header has set this.
     */
    public boolean frameStarted = false; //first-frame
    public boolean commandMenuMode = false; //softkeys on screen, or commandmenu ?
    /**
     * Cycled 3, 2, 1 by key '7', skipping levels that do not fit the shown area.
     */
    public int zoomLevel = 3;
    /**
     * injectedKey is 1 while sendKey runs processKey. selectKey and menuKey are read from main
     * once in the constructor, and a selectKey of 0 turns off select-key translation in
     * processKey.
     */
    private int injectedKey = 0, selectKey = 0, menuKey = 0;
    /**
     * run loops only while worker is the running thread, so setting worker to another value ends
     * the loop after its next tick.
     */
    public Thread worker;
    public boolean extraOption = false;
    public boolean pixelAlign = false;
    /**
     * run clears it after rendering. handleCommand passes no received message to handleFrame while
     * it is set.
     */
    public boolean framePending = false; //a frame was handed to the codec
    /**
     * Allocated once at thumbWidth * thumbHeight. If that allocation fails, run turns
     * thumbnailEnabled off and the thumbnail is no longer drawn.
     */
    public int[] thumbnailPixels = null;
    public boolean thumbnailEnabled = true;
    /**
     * thumbnailTimer counts the seconds the thumbnail stays visible after a pan or zoom: it is set
     * to 4 and run lowers it once a second. thumbnailLast keeps run from refilling the thumbnail
     * when neither the timer nor the picture has changed.
     */
    public int thumbnailTimer = 0, thumbnailLast = 0;
    /**
     * lastGameAction is the direction of the previous key press; a change of direction resets
     * moveStep to 1.
     */
    public int thumbWidth, thumbHeight, lastGameAction;
    public long thumbTime;
    /**
     * Held as Object and cast on use. Once it is non-null, run never loads it again and drawFrame
     * centres it on the screen.
     */
    private Object overlayImage = null;
    private int overlayWidth, overlayHeight;
    /**
     * run rescales this once on start. 75304/1000*3 = 225, plus (main.lastActionTime & 0xf)*4 (0..60), times
     * 1000, gives a delay between 225000 and 285000 ms.
     */
    protected int pollDelay = 75304; //delay before the overlay image is shown
    int[] specialKeyCodes = new int[2]; //key codes for Enter and Backspace from preferences
    /**
     * Time of the last key in the helper bar; run closes the bar 3 seconds after it.
     */
    private long helperTime;
    private boolean zoomFromScroll = false;
    /**
     * fitToScreen means the whole remote desktop is shown scaled into the view. handleDrag ignores
     * drags then, and updateSoftKeys removes the scroll entry.
     */
    public boolean helperOpen = false, fitToScreen = true;
    private Command helperCommand = null;
    private Vector helperItems; //#,ALT,CTRL, etc
    /**
     * helperItems is used as a ring: helperTop is the index drawn first, and helperSelected is the
     * selection counted from helperTop. helperMode 1 means the ring holds the function keys F 1..F
     * 12.
     */
    public int helperTop, helperSelected, helperMode;
    /**
     * A non-zero value makes drawFrame draw every helper item in the bold font.
     */
    private int helperSubmode = 0;
    private Font fontNormal, fontBold, fontSmall;
    private int fontHeight;
    private String helperText = "";
    /**
     * processKey matches the chosen item against these labels by reference (!=), which works
     * because string literals with the same text are the same object in Java. Indexes 0, 1 and 6
     * are actions; the others add a held modifier.
     */
    private String[] helperLabels = new String[]{"Direct ON", "Direct OFF", "Ctrl", "Alt", "Shift", "Win", "F 1-12"};
    /**
     * Items that '#' puts into the helper bar; processKey then removes "Direct OFF", or "Direct
     * ON" during direct typing. An item not found in helperLabels is sent as a key, using
     * SPECIAL_KEY_ABBREVS where the name matches.
     */
    private String[] helperLabelsAll = new String[]{"Direct ON", "Direct OFF", "#", "Tab", "PageUp", "PageDown", "Home", "End", "Delete", "Windows", "Menu", "Win", "Ctrl", "Alt", "Shift", "F 1-12"};
    /**
     * Touch pad. It is created in the constructor when the STYLUS setting is on, or on the first
     * pointer event, but never on platformType 2.
     */
    private Stylus stylus = null;
    public static final String STYLUS_KEY = "STYLUS"; //ini-file-key name for stylus
    public boolean cursorHidden = false, openKeyMenuOnStart = false, keyMenuOpened = false;
    private ShortcutMenu shortcutMenu;
    /**
     * Created after the worker thread starts. run uses it only in viewer mode, which handleFrame
     * turns on through frameCodec.configure.
     */
    private FrameCodec frameCodec = null;
    /**
     * Set from frameCodec.configure when the size probe is answered. In viewer mode the whole
     * remote screen is fetched and pans and zooms are rendered on the phone through frameCodec, so
     * no new screen area is requested.
     */
    public boolean viewerMode = false;
    Image spareImage = null;
    /**
     * sizeProbePending makes the next full-screen request send the 2x2 probe first. fullRefresh
     * lets viewer mode fetch the whole screen again; without it a full request only resets the
     * codec.
     */
    private boolean startPending = true, sizeProbePending = true, fullRefresh = true;
    /**
     * While showMarker is set, paint draws a 7x7 black square with a white 3x3 centre at markerX,
     * markerY.
     */
    boolean showMarker = false, markerState = showMarker;
    int markerX = 150, markerY = 150; //x-y on screen
    /**
     * While handleDrag is running, sendRemote takes the scroll distance from dragDx/dragDy instead
     * of 30 percent of the view.
     */
    private boolean dragging = false;
    private short dragDx, dragDy;
    /**
     * true when softCommand shows the scroll-on label and false for scroll-off; updateSoftKeys
     * compares it with cursorState.
     */
    private boolean defaultSoftCommand;

    /**
     * lastZoomMode is -2 until applyViewerZoom first runs, then the last zoom it applied, with -1
     * meaning fit. baseWidth/baseHeight keep the full view size from that first call so fit can
     * restore it.
     */
    public int lastZoomMode = -2, baseWidth, baseHeight;
    /**
     * Created, together with a Recorder, on the first recorded message (see transferOutput).
     */
    private Vector outQueue = null;

    /**
     * Fills backBuffer gray before any frame arrives, adds the exit and help entries, reads
     * rotation and other settings, sets up the stylus pad and shortcut menu, and starts the worker
     * thread.
     */
    public RemoteCanvas(main application) { //app-class
        // The screen size must be refreshed before main.screenWidth and main.drawHeight are read
        // below.
        main.updateScreenSize(this);
        // commandMenuMode needs both a non-zero menu key and the fsmKey setting equal to 1.
        if (main.aMenuSetting != 0) {
            main.getInstance();
            if (main.settings.getInt(main.fsmKey) == 1) {
                commandMenuMode = true;
            }
        }
        this.selectKey = main.aSelectSetting;
        this.menuKey = main.aMenuSetting;
        viewWidth = screenWidth2 = main.screenWidth; //fullscreen size
        viewHeight = screenHeight2 = main.drawHeight;
        this.backBuffer = Image.createImage(viewWidth, viewHeight);
        Graphics g = this.backBuffer.getGraphics();
        g.setColor(0);
        g.setColor(10066329); //gray
        g.fillRect(0, 0, this.viewWidth, viewHeight);
        app = application;
        // Exit and help carry codes 15 and 16, which handleCommand compares with
        // command.getPriority() and lets through even while a frame is awaited.
        addMenuCommand(this, main.exitLabel, 8, 15);
        addMenuCommand(this, main.helpLabel, 5, 16);
        headerChecksum = new Checksum();
        // rotation 1 and 2 get the size swap below, and each gets its own pointer image offset.
        rotation = main.settings.getInt(main.deskOrKey); //preferences-rotation-number
        if (rotation != 0) {
            // The oriented drawing helpers work in the rotated space, so with rotation 1 or 2 its
            // width is the screen height.
            screenWidth2 = viewHeight; //swap screen-size
            screenHeight2 = viewWidth;
        }
        if (rotation == 1) {
            this.rotateOffsetX = 13;
        }
        if (rotation == 2) {
            this.rotateOffsetY = 8;
        }
        super.setOrientation(rotation);
        // A canvas made anew (orientation changed in Setup) reports its orientation again.
        if (main.connection != null) {
            main.connection.orientationSent = false;
        }
        // A non-zero value turns on altLayout: only one scroll request at a time, and keys dropped
        // while a request or an event is in progress.
        if (main.settings.getInt("E21") != 0) {
            altLayout = true;
        }
        // Devices without a keypad are driven by touch; dispatchEvent takes pointer events only
        // when stylusMode is set.
        if (!main.hasKeypad()) {
            stylusMode = true;
        }
        this.fontNormal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        this.fontHeight = this.fontNormal.getHeight();
        if (stylusMode) {
            if (main.settings.getInt("STYLUS") != 0) {
                // platformType 2 never gets a stylus pad, here or in dispatchEvent.
                if (main.platformType != 2) {
                    stylus = new Stylus(application, this);
                    stylus.firstFrame = false;
                }
            }
        }
        this.shortcutMenu = new ShortcutMenu(application, this);
        shortcutMenu.loadShortcuts();
        // Reads the key codes for Enter (index 0) and Backspace (index 1); processKey compares
        // them before any other key mapping, and 0 disables an entry.
        for (byte i = 0; i < 2; i++) {
            this.specialKeyCodes[i] = main.settings.getInt(main.textKeySettingPrefix + i);
        }
        // If the thread cannot start, the exception is swallowed and nothing that run does
        // happens: no helper timeout, no delayed single click, no thumbnail countdown and no
        // viewer rendering.
        try {
            this.worker = new Thread(this);
            worker.start();
        } catch (Exception e) {
        }
        // run reads frameCodec only in viewer mode, which cannot be on until handleFrame has
        // configured the codec.
        this.frameCodec = new FrameCodec();
    }

    /**
     * Draws through dispatchEvent so that painting holds the same lock as key and command
     * handling, then calls the superclass paint, and draws the marker last so it stays on top.
     */
    protected void paint(Graphics g) { //canvas-abstract
        this.dispatchEvent(1, null, null, g, 0, 0);
        super.paint(g);
        if (showMarker) {
            g.setColor(0);
            g.fillRect(markerX, markerY, 7, 7);
            g.setColor(16777215);
            g.fillRect(markerX + 2, markerY + 2, 3, 3);
        }
    }

    /**
     * Drawing order matters: backBuffer first, then the mode icons, held modifiers, helper bar,
     * overlay, cursor, the black strip below the view, the thumbnail and the stylus pad, each over
     * the previous one.
     */
    protected void drawFrame(Graphics g) { //called by paint through dispatchEvent
        try {
            if (super.deferredFullScreen) {
                this.setFullScreenMode(true);
                super.deferredFullScreen = false;
            }
            // When the canvas size no longer matches the size main stored, backBuffer is rebuilt
            // and the screen is requested again. Storing the new size in main afterwards makes the
            // check false on the next paint.
            if (this.getWidth() != main.screenWidth || this.getHeight() != main.screenHeight) { //if is resized
                main.updateScreenSize(this);
                viewWidth = screenWidth2 = main.screenWidth;
                viewHeight = screenHeight2 = main.drawHeight;
                main.screenWidth = this.getWidth();
                main.screenHeight = this.getHeight();
                this.needsRepaint = true;
                backBuffer = Image.createImage(viewWidth, main.drawHeight);
                // Both flags are set so sendRemote(2) sends the size probe again and, in viewer
                // mode, fetches the whole screen again.
                sizeProbePending = true;
                fullRefresh = true;
                this.sendRemote(2, null);
            }
            if (this.needsRepaint) {
                g.setColor(0); //black are areas not filled by image
                g.fillRect(0, 0, viewWidth, main.screenHeight);
                this.needsRepaint = false;
            }

            if (this.backBuffer != null) {
                g.drawImage(this.backBuffer, 0, 0, 0);
            }

            // Direct-typing icon at the top left, drawn over the picture.
            if (this.cursorState == 3) {
                drawOrientedImage(g, Util.loadImage(13, rotation), 20, 5); // type-text
            }
            int i;
            // helperText looks like "#Ctrl#Alt". The leading '#' is dropped and the rest joined
            // with '+', giving "Ctrl+Alt+", which is drawn in a white box centred at the top.
            if (this.helperText.length() > 0) { //held modifiers like ALT, CTRL
                g.setFont(this.fontNormal);
                String s1 = this.helperText.substring(1);
                s1 = s1.replace('#', '+');
                s1 = s1 + '+';
                g.setColor(16777215);
                i = this.fontNormal.stringWidth(s1) + 6;
                fillOrientedRect(g, (screenWidth2 - i) / 2, 0, i, this.fontHeight + 4);
                g.setColor(0);
                drawOrientedText(g, s1, screenWidth2 / 2, 3);
                drawOrientedRect(g, (screenWidth2 - i) / 2, 0, i, this.fontHeight + 4);
            }
            int j;
            int k;
            // Two passes: the first walks back from the selection to check that it fits on screen
            // when drawing starts at helperTop, and moves helperTop if not; the second draws items
            // from helperTop until the screen width is used up.
            if (this.helperOpen) {
                g.setFont(this.fontNormal);
                // Top edge of the bar: one font line plus 4 px above the bottom of the rotated
                // screen.
                i = screenHeight2 - this.fontHeight - 4;
                int i1 = 0;
                // A selection past the last item scrolls the ring on by one and pins the selection
                // to the last slot.
                if (this.helperSelected > 0) {
                    if (this.helperSelected >= this.helperItems.size()) {
                        this.helperTop += 1;
                        if (this.helperTop >= this.helperItems.size()) {
                            this.helperTop = 0;
                        }
                        this.helperSelected = (this.helperItems.size() - 1);
                    }
                    j = 1;
                    // Absolute index of the selected item, wrapped around the list size.
                    k = this.helperTop + this.helperSelected;
                    if (k >= this.helperItems.size()) {
                        k -= this.helperItems.size();
                    }
                    // Adds up each item's width plus 6 px of padding, in the font that will draw
                    // it, from the selection back towards helperTop. It stops when the screen is
                    // full, helperTop has been counted, or every item has been counted.
                    do {
                        String s2 = (String) this.helperItems.elementAt(k);
                        if (this.helperMode == 0) {
                            if (this.helperSubmode != 0) {
                                j += this.fontBold.stringWidth(s2);
                            } else if (k == 0) {
                                j += this.fontBold.stringWidth(s2);
                            } else if ((k >= this.helperItems.size() - 5) && (k < this.helperItems.size() - 1) && (this.helperMode == 0)) {
                                j += this.fontSmall.stringWidth(s2);
                            } else {
                                j += this.fontNormal.stringWidth(s2);
                            }
                        }
                        if (this.helperMode == 1) {
                            j += this.fontNormal.stringWidth(s2);
                        }
                        j += 6;
                        i1++;
                        k--;
                        if (k == -1) {
                            k = this.helperItems.size() - 1;
                        }
                    } while ((j < screenWidth2)
                            && (i1 - 1 != this.helperSelected)
                            && (i1 < this.helperItems.size()));
                    // The selection does not fit: i1 - 1 items fit, so the selection becomes slot
                    // i1 - 2 and helperTop moves forward by the difference, wrapping at the list
                    // size.
                    if (j >= screenWidth2) {
                        i1 -= 2;
                        this.helperTop += this.helperSelected - i1;
                        if (this.helperTop >= this.helperItems.size()) {
                            this.helperTop -= this.helperItems.size();
                        }
                        this.helperSelected -= this.helperSelected - i1;
                    }
                }
                // Moving left past the first visible item scrolls helperTop back, wrapping to the
                // end of the ring.
                if (this.helperSelected < 0) {
                    this.helperTop += this.helperSelected;
                    if (this.helperTop < 0) {
                        this.helperTop = (this.helperItems.size() + this.helperTop);
                    }
                    this.helperSelected = 0;
                }
                k = this.helperTop;
                j = 1;
                i1 = 0;
                g.setFont(this.fontNormal);
                // The stylus hit regions are rebuilt while drawing, one per item, so a tap maps to
                // what is on screen.
                if (this.stylus != null) {
                    this.stylus.resetRegions();
                }
                do {
                    if (this.helperMode == 0) {
                        if (this.helperSubmode != 0) {
                            g.setFont(this.fontBold);
                        } else if (k == 0) {
                            g.setFont(this.fontBold);
                        } else if ((k >= this.helperItems.size() - 5) && (k < this.helperItems.size() - 1) && (this.helperMode == 0)) {
                            g.setFont(this.fontSmall);
                        }
                    }
                    String s3 = (String) this.helperItems.elementAt(k);
                    int i2 = g.getFont().stringWidth(s3);
                    // The selected item is drawn inverted, white text on black.
                    if (i1 == this.helperSelected) {
                        g.setColor(0);
                    } else {
                        g.setColor(16777215);
                    }
                    fillOrientedRect(g, j, i, i2 + 6, screenHeight2 - i);
                    if (this.stylus != null) {
                        this.stylus.addRegion(j, i, i2 + 6, screenHeight2 - i);
                    }
                    if (i1 == this.helperSelected) {
                        g.setColor(16777215);
                    } else {
                        g.setColor(0);
                    }
                    drawOrientedText(g, s3, j + 2 + i2 / 2, i + 3);
                    g.setColor(0);
                    // The plain font is restored after a bold or small item so the next item
                    // starts from it.
                    if (k == 0) {
                        g.setFont(this.fontNormal);
                    }
                    if ((k >= this.helperItems.size() - 5)
                            && (k < this.helperItems.size() - 1) && (this.helperMode == 0)) {
                        g.setFont(this.fontNormal);
                    }
                    drawOrientedLine(g, j - 1, i, j - 1, screenHeight2);
                    j += i2 + 6;
                    k++;
                    if (k >= this.helperItems.size()) {
                        k = 0;
                    }
                    i1++;
                } while ((j < screenWidth2) && (i1 < this.helperItems.size()));
                // Closes the bar with a right edge and top and bottom lines as wide as the items
                // drawn.
                g.setColor(0);
                drawOrientedLine(g, j, i, j, screenHeight2);
                drawOrientedLine(g, 0, i, j, i);
                drawOrientedLine(g, 0, screenHeight2 - 1, j, screenHeight2 - 1);
            }
            // The overlay is centred using sizes that run already swapped for rotation.
            if (this.overlayImage != null) {
                drawOrientedImage(g, (Image) this.overlayImage, (screenWidth2 - overlayWidth) / 2, (screenHeight2 - overlayHeight) / 2);
            }
            // j is the width in the rotated space, so the icon sits at the top centre in every
            // orientation.
            if (this.showHelper) {
                j = viewWidth;
                if (rotation != 0) {
                    j = viewHeight;
                }
                g.setColor(16777215);
                fillOrientedRect(g, j / 2 - 6, 5, 12, 12);
                drawOrientedImage(g, Util.loadImage(6, rotation), j / 2 - 6, 5);
            }
            // In special mode its icon replaces every cursor drawing.
            if (this.inSpecialMode) {
                drawOrientedImage(g, Util.iconImage(16), 20, 5);
            } else {
                // Two nested rectangles, black outside and white inside, so the frame shows on
                // both dark and light pictures.
                if (this.cursorState == 0) { //two borders cursor shape (rectangle)
                    g.setColor(0);
                    g.drawRect(cursorX, cursorY, cursorWidth, cursorHeight);
                    g.setColor(16777215);
                    g.drawRect(cursorX + 1, cursorY + 1, cursorWidth - 2, cursorHeight - 2);
                }
                if ((this.cursorState == 1) && (!this.cursorHidden)) {
                    // The pointer image is shifted by rotateOffsetX/rotateOffsetY so its tip sits
                    // on cursorX, cursorY in rotated layouts.
                    g.drawImage(Util.loadImage(3, this.rotation), this.cursorX - this.rotateOffsetX, this.cursorY - this.rotateOffsetY, 0);
                }
                if (this.cursorState == 2) {
                    drawOrientedImage(g, Util.loadImage(0, rotation), 20, 5);
                }
            }
            // Paints black the part of the screen below the view height.
            if (main.screenHeight != viewHeight) {
                g.setColor(0); //change non-used-screen-section to black
                g.fillRect(0, viewHeight, viewWidth, main.screenHeight - viewHeight);
            }

            // While thumbnailTimer runs and the view is zoomed, draws the thumbnail in the
            // top-right corner with a rectangle around the part being viewed, scaled by
            // thumbWidth/remoteWidth. Example: remote width 1280, thumbnail width 80 and offsetX
            // 640 put the left edge 40 px into the thumbnail.
            if (this.viewerMode) {
                if ((this.thumbnailPixels != null) && (!this.fitToScreen) && (this.thumbnailTimer > 0)) {
                    g.drawRGB(this.thumbnailPixels, 0, this.thumbWidth, this.viewWidth - this.thumbWidth - 1, 1, this.thumbWidth, this.thumbHeight, true);
                    g.setColor(-1073741824);
                    g.drawRect(this.viewWidth - this.thumbWidth + this.offsetX * this.thumbWidth / this.remoteWidth - 1, this.offsetY * this.thumbHeight / this.remoteHeight + 1, this.scaledWidth * this.thumbWidth / this.remoteWidth + 1, this.scaledHeight * this.thumbHeight / this.remoteHeight + 1);
                    g.drawRect(this.viewWidth - this.thumbWidth - 2, 0, this.thumbWidth + 1, this.thumbHeight + 1);
                    g.setColor(-1056964609);
                    g.drawRect(this.viewWidth - this.thumbWidth + this.offsetX * this.thumbWidth / this.remoteWidth, this.offsetY * this.thumbHeight / this.remoteHeight + 2, this.scaledWidth * this.thumbWidth / this.remoteWidth - 1, this.scaledHeight * this.thumbHeight / this.remoteHeight - 1);
                }

            }
            // The stylus pad is not drawn during direct typing.
            if ((this.stylus != null) && (this.cursorState != 3)) {
                this.stylus.paint(g);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the screen for mode m, adjusts the menu entries on the canvas and shows the result.
     * Each call starts with fastPolling off, and only the branches that keep the canvas on screen
     * turn it back on.
     */
    public void setMode(int m) { //display, set-mode
        currentDisplay = null;
        if (app.connection != null) {
            app.connection.fastPolling = false;
        }
        if (m == MODE_MAIN) { //main-screen + loading commands
            // Once per canvas, when openKeyMenuOnStart is set, the first MODE_MAIN with a
            // connection opens the file browser instead. The early return leaves mode unchanged.
            if (((app.connection != null) && (openKeyMenuOnStart)) && (!keyMenuOpened)) {
                keyMenuOpened = true;
                if (app.fileBrowser == null) {
                    app.fileBrowser = new FileBrowser(app);
                    app.fileBrowser.refresh();
                }
                app.screenState = app.SCREEN_LOGIN;
                if (app.fileBrowser.folder != null) {
                    app.fileBrowser.folder = "";
                }
                app.fileBrowser.show(0);
                return;
            }
            this.typedText = "";
            if (app.connection != null) {
                app.connection.fastPolling = true;
            }

            if (app.connection != null) {
                // The first MODE_MAIN on a connection requests the whole screen and sets graphicsFlag,
                // so later returns to MODE_MAIN do not reset zoom or request it again.
                if (!app.connection.graphicsFlag) {
                    this.frameScale = 1;
                    this.zoom = 1;
                    this.awaitingFrame = true;
                    this.cursorState = 1;
                    this.cursorX = (this.frameWidth / 2);
                    this.cursorY = (this.frameHeight / 2);
                    if (this.menuCommand != null) {
                        removeMenuCommand(this.menuCommand);
                    }
                    this.menuCommand = null;
                    app.connection.graphicsFlag = true;
                    this.updateSoftKeys();
                    this.sendRemote(2, null);
                }
            }
            // The zoom command is offered only while the shown area is larger than the frame,
            // meaning there are remote pixels to zoom into (in viewer mode in both directions).
            if ((this.viewerMode ? (this.scaledWidth > this.frameWidth) && (this.scaledHeight > this.frameHeight) : (this.scaledWidth > this.frameWidth) || (this.scaledHeight > this.frameHeight)) && (this.menuCommand == null)) {
                this.menuCommand = addMenuCommand(this, app.zoomInLabel, 8, 6);
            }
            // Entries for the connected state: mouse 4, magnifier 5, keyboard 8, shortcut 10,
            // helper 12, setup 13 and file manager 14. The magnifier entry is offered only when
            // the shown area is at least twice the frame in both directions.
            if ((this.connected) && (!this.menuShown)) {
                this.menuShown = true;
                addMenuCommand(this, app.mouseLabel, 8, 4);
                if ((zoomInCommand == null) && (this.frameWidth * 2 <= this.scaledWidth) && (this.frameHeight * 2 <= this.scaledHeight)) {
                    zoomInCommand = addMenuCommand(this, app.magnifierLabel, 8, 5);
                }
                addMenuCommand(this, app.keyboardLabel, 8, 8);
                addMenuCommand(this, "SendSC", 8, 10);
                if (helperCommand == null) {
                    helperCommand = addMenuCommand(this, app.dirInKey, 8, 12);
                }
                addMenuCommand(this, app.setupLabel, 8, 13);
                addMenuCommand(this, app.fmLabel, 8, 14);
            }
            // Adds or removes the scroll entry (code 11) to match the setting each time MODE_MAIN
            // is entered.
            if (app.settings.getInt(app.prefNoMoveCommand) == 0) { //if option
                if (this.keysCommand == null) {
                    this.keysCommand = addMenuCommand(this, app.scrollLabel, 8, 11);
                }
            } else {
                if (this.keysCommand != null) {
                    removeMenuCommand(this.keysCommand);
                }
                this.keysCommand = null;
            }
            currentDisplay = this; //display-Canvas
        }

        // In commandMenuMode the mouse buttons become canvas entries with codes 100..103 and back
        // 104. Because setMode returns before mode is stored, mode stays MODE_MAIN, and
        // handleCommand handles these codes in its MODE_MAIN branch.
        if (m == MODE_LIST_KEYS) { //mouse-button submenu
            int i;
            if (commandMenuMode) {
                toggle();
                for (i = 0; i < 4; i++) {
                    addMenuCommand(this, app.strings.get("M_" + i), 8, 100 + i);
                }
                addMenuCommand(this, app.backLabel, 3, 100 + i);
                currentDisplay = this;
                if (app.connection != null) {
                    app.connection.fastPolling = true;
                }
                return;
            }
            // List.IMPLICIT: a choice fires the select command at once, and
            // handleCommand reads the selected index.
            currentDisplay = new List(app.strings.get(app.mouseLabel), List.IMPLICIT);
            for (i = 0; i < 4; i++) {
                ((List) currentDisplay).append(app.strings.get("M_" + i), null);
            }
            Util.addCommand(currentDisplay, app.backLabel, 3, 9);
        }
        // Lists the levels from 3 (2 in viewer mode) down that still leave the frame smaller than
        // the shown area in both directions. Example: frame 240 wide and scaledWidth 1024 allow 3,
        // because 3*240 = 720 < 1024.
        if (m == MODE_LIST_SIZES) { //zoom submenu
            List list = new List(app.strings.get(app.magnifierLabel), List.IMPLICIT);
            for (int i = viewerMode ? 2 : 3; i > 0; i--) {
                if ((this.frameWidth * i < this.scaledWidth) && (this.frameHeight * i < this.scaledHeight)) {
                    list.append("1 x " + Util.intToString(i), null);
                }
            }
            // With one choice only, or with pixelAlign outside viewer mode, zoom 1 is chosen at
            // once without showing a list.
            if ((list.size() == 1) || ((this.pixelAlign) && (!this.viewerMode))) {
                this.setZoom(1);
                repaint();
                if (app.connection != null) {
                    app.connection.fastPolling = true;
                }
                return;
            }
            // Canvas entries get codes 200+i and back 204, and handleCommand turns codes 200..203
            // into setZoom(code - 200). As with the mouse list, mode stays MODE_MAIN.
            if (commandMenuMode) {
                toggle();
                for (int i = viewerMode ? 2 : 3; i > 0; i--) {
                    if ((this.frameWidth * i < this.scaledWidth) && (this.frameHeight * i < this.scaledHeight)) {
                        addMenuCommand(this, "1 x " + Util.intToString(i), 8, 200 + i);
                    }
                }
                addMenuCommand(this, app.backLabel, 3, 204);
                currentDisplay = this;
                if (app.connection != null) {
                    app.connection.fastPolling = true;
                }
                return;
            }
            // The levels were added in descending order and a lower level always fits when a
            // higher one does, so row r holds level size - r; handleCommand relies on this.
            currentDisplay = list;
            Util.addCommand(currentDisplay, app.backLabel, 3, 9);
        }
        // typedText must not exceed the maximum size of 1024 here, or the TextBox constructor
        // throws. Commands: 9 cancel, 2 send, 3 insert key, 4 insert shortcut, 5 and 6 clipboard,
        // 7 clear; dispatchEvent type 30 raises the size limit when text is appended.
        if (m == MODE_TEXT) { //text-screen
            currentDisplay = new TextBox(app.strings.get(app.keyboardLabel), this.typedText, 1024, 0);
            Util.addCommand(currentDisplay, app.cancelLabel, 2, 9);
            Util.addCommand(currentDisplay, app.sendLabel, 8, 2);
            Util.addCommand(currentDisplay, app.insertKeyLabel, 8, 3);
            Util.addCommand(currentDisplay, "InsertSC", 8, 4);
            Util.addCommand(currentDisplay, app.getClipLabel, 8, 5);
            Util.addCommand(currentDisplay, app.setClipLabel, 8, 6);
            Util.addCommand(currentDisplay, app.clearLabel, 8, 7);
        }
        // The same list serves the text screen and the main screen; keysFromText decides which one
        // it came from.
        if (m == MODE_LIST_SPECIAL) { //special keys list
            currentDisplay = new List(app.strings.get(app.keysLabel), List.IMPLICIT);
            // keysFromText means the list was opened from the text screen. Only then are Shift, Ctrl
            // and Alt listed, and handleCommand shifts the index by 3 when they are absent.
            if (keysFromText) {
                for (int i = 0; i < 3; i++) {
                    ((List) currentDisplay).append(SPECIAL_KEY_NAMES[i], null);
                }
            }
            for (int i = 3; i < SPECIAL_KEY_NAMES.length; i++) {
                ((List) currentDisplay).append(SPECIAL_KEY_NAMES[i], null);
            }
            Util.addCommand(currentDisplay, app.cancelLabel, 2, 9);
        }
        if (m == MODE_LIST_FKEYS) { //function keys list
            // SPECIAL_KEY_NAMES.length - 4 is the "F 1-12" entry, used as the title. Rows 0..11
            // are F 1..F 12.
            currentDisplay = new List(SPECIAL_KEY_NAMES[(SPECIAL_KEY_NAMES.length - 4)], List.IMPLICIT);
            for (int i = 1; i < 13; i++) {
                ((List) currentDisplay).append("F " + Util.intToString(i), null);
            }
            Util.addCommand(currentDisplay, app.cancelLabel, 2, 9);
        }
        // Shortcut menu in append mode; shortcutsFromText, set by the caller, tells whether it was
        // opened from the text screen.
        if (m == MODE_MENU) {
            this.shortcutMenu.appendMode = true;
            this.shortcutMenu.showScreen(1);
        }
        // Stored only after the screen is built, so any branch above that returns early keeps the
        // previous mode.
        this.mode = m;
        // Lists and TextBoxes get this class as their listener, so their commands reach
        // commandAction and then handleCommand with mode already set.
        if (currentDisplay != null) {
            main.showDisplayable(currentDisplay, null);
            Util.setListener(currentDisplay, this);
        }
    }

    public void commandAction(Command command, Displayable display) {
        // Util.handleHotKey gets the first chance; everything else goes through the locked
        // dispatcher.
        if (Util.handleHotKey(this, command, display)) {
            return;
        }
        // Event type 0 runs handleCommand while holding the canvas lock.
        this.dispatchEvent(0, command, display, null, 0, 0);
    }

    /**
     * Single synchronized entry point for command (0), paint (1), key (2), text append (30) and
     * pointer (300, 400, 500) events. busy stays set for the duration so keyPressed can drop keys
     * with altLayout.
     */
    public synchronized void dispatchEvent(int i, Command command, Displayable display, Graphics g, int j, int k) { //dispatch events
        this.busy = true;
        if (i == 0) {
            this.handleCommand(command, display);
        }
        if (i == 1) {
            this.drawFrame(g);
        }

        if (i == 2) {
            // Keys are ignored while a screen request is outstanding, so cursor moves cannot mix
            // with an old view.
            if (!awaitingFrame) {
                this.processKey(j); //keypressed
            }
        }
        // textInput is added after typedText, and the open TextBox gets 1024 characters of room
        // beyond the new length so setString does not overflow it.
        if (i == 30) { //append typed text
            this.typedText = this.typedText + this.textInput;
            if (this.mode == this.MODE_TEXT) {
                if ((currentDisplay instanceof TextBox)) {
                    ((TextBox) currentDisplay).setMaxSize(this.typedText.length() + 1024);
                    ((TextBox) currentDisplay).setString(this.typedText);
                }
            }
        }
        // Pointer events count only with stylusMode and once a frame size is known. i / 100 gives
        // 3 for press, 4 for drag and 5 for release.
        if ((this.stylusMode) && (i >= 300) && (i < 600) && (this.frameWidth != 0)) { //pointer events
            if ((main.platformType != 2) && (i > 100)) {
                int k1 = i / 100; //pointer event type
                // The first touch on a device without the pad creates it and saves STYLUS=1, so
                // later canvases build the pad in the constructor.
                if (this.stylus == null) {
                    this.stylus = new Stylus(this.app, this);
                    main.settings.setInt("STYLUS", 1);
                    repaint(); // the pad's layout is made when it is first painted
                }
                this.stylus.handlePointer(k1, j, k);
            }
        }
        this.busy = false;
    }

    /**
     * Handles a menu command for the current mode, or a received screen message when both command
     * and display are null. eventCode is the command's priority.
     */
    public void handleCommand(Command command, Displayable disp) {
        int eventCode = -1;
        int j = 0;
        try {
            String fkey = "";
            // A null command and display stand for a received message, which is passed to
            // handleFrame only when framePending is clear.
            if ((command == null) && (disp == null) && (!this.framePending)) {
                if (main.connection == null) {
                    return;
                }
                this.handleFrame(main.connection.payload, main.connection.payload.length);
                return;
            }
            eventCode = command.getPriority();
            // main gets the first look at every code and can consume it.
            if (this.app.handleSpecialKey(eventCode, this)) {
                return;
            }
            // Selected row of a List screen, or -1 for other screens.
            int i3 = -1;
            if ((disp instanceof List)) {
                i3 = ((List) disp).getSelectedIndex();
            }
            // While a screen answer is awaited on the main screen, only setup (13), file manager
            // (14), exit (15) and help (16) pass.
            if ((this.awaitingFrame) && (this.mode == this.MODE_MAIN) && (eventCode != 13) && (eventCode != 14) && (eventCode != 15) && (eventCode != 16)) {
                return;
            }
            // Codes from the entries added by the constructor, setMode and updateSoftKeys. Most
            // become the matching keypad code and run through processKey.
            if (this.mode == this.MODE_MAIN) {
                // Mouse entry: in pointer state it opens the button list; otherwise '1' turns the
                // pointer on.
                if (eventCode == 4) {
                    if ((this.cursorState == 1) && (!this.inSpecialMode)) {
                        this.setMode(MODE_LIST_KEYS);
                    } else {
                        // These go through sendKey, which sets injectedKey so processKey skips the user
                        // key mappings. The codes are the MIDP keypad codes: 48..57 for '0'..'9',
                        // 42 for '*', 35 for '#'.
                        this.sendKey(49);
                    }
                }
                // Magnifier: leaves special mode and opens the zoom list.
                if (eventCode == 5) {
                    this.inSpecialMode = false;
                    repaint();
                    this.setMode(MODE_LIST_SIZES); // zoom
                }
                // 6 zoom in becomes '8', 7 full desktop '9', 8 keyboard '0', 10 shortcuts '4' and
                // 11 scroll '*'.
                if (eventCode == 6) {
                    this.sendKey(56);
                }
                if (eventCode == 7) {
                    this.sendKey(57);
                }
                if (eventCode == 8) {
                    this.sendKey(48);
                }
                if (eventCode == 10) {
                    this.sendKey(52);
                }
                if (eventCode == 11) {
                    this.sendKey(42);
                }
                // Turns direct typing on, so processKey sends every following key as text.
                if (eventCode == 12) {
                    this.cursorState = 3;
                    this.updateSoftKeys();
                    repaint();
                    return;
                }
                if (eventCode == 13) {
                    if (main.connection != null) {
                        main.connection.fastPolling = false;
                    }
                    this.app.settingsItem = -1;
                    this.app.menuMode = 1;
                    this.app.selectedIndex = 0;
                    this.app.showScreen(main.SCREEN_SETTINGS);
                }
                if (eventCode == 14) {
                    if (main.connection != null) {
                        main.connection.fastPolling = false;
                    }
                    if (main.fileBrowser == null) {
                        main.fileBrowser = new FileBrowser(this.app);
                        main.fileBrowser.refresh();
                    }
                    this.app.screenState = main.SCREEN_LOGIN;
                    if (main.fileBrowser.folder != null) {
                        main.fileBrowser.folder = "";
                    }
                    main.fileBrowser.show(0);
                }
                // Help opens a TextViewer.
                if (eventCode == 16) {
                    new TextViewer(Util.lookup("d"), main.desktop, 0);
                }
                // Exit first closes the helper bar if it is open. Otherwise it adds this session's
                // traffic counts to the stored totals, asks the connection to stop, drops it and
                // returns to the address list.
                if (eventCode == 15) {
                    if (this.helperOpen) {
                        this.helperSubmode = 0;
                        this.helperText = "";
                        this.helperOpen = false;
                        this.helperItems = null;
                        repaint();
                        return;
                    }
                    main.settings.setInt(main.incomingKey, main.settings.getInt(main.incomingKey) + main.trafficIn);
                    main.settings.setInt(main.outgoingKey, main.settings.getInt(main.outgoingKey) + main.trafficOut);
                    if (main.connection != null) {
                        main.connection.stopRequested = true;
                    }
                    main.connection = null;
                    this.app.connectionState = 0;
                    if (main.fileBrowser != null) {
                        main.fileBrowser.refresh();
                    }
                    this.app.showScreen(main.SCREEN_ADDRESS_LIST);
                }
                // Mouse-button entries from the canvas menu: left, double, right, "B1", and back
                // through the menu key.
                if (eventCode == 100) {
                    this.sendKey(49);
                }
                if (eventCode == 101) {
                    this.sendKey(50);
                }
                if (eventCode == 102) {
                    this.sendKey(51);
                }
                if (eventCode == 103) {
                    this.sendRemote(0, "B1");
                }
                if (eventCode == 104) {
                    this.sendKey(main.aMenuSetting);
                }
                // Zoom entries from the canvas menu; 204 is their back entry.
                if ((eventCode >= 200) && (eventCode < 204)) {
                    this.setZoom(eventCode - 200);
                }
                if (eventCode == 204) {
                    this.sendKey(main.aMenuSetting);
                }
                return;
            }
            // List rows 0..3 match codes 100..103; back (9) only returns to MODE_MAIN.
            if (this.mode == this.MODE_LIST_KEYS) {
                if (eventCode != 9) {   //backcommand
                    if (i3 == 0) {
                        this.sendKey(49);
                    }
                    if (i3 == 1) {
                        this.sendKey(50);
                    }
                    if (i3 == 2) {
                        this.sendKey(51);
                    }
                    if (i3 == 3) {
                        this.sendRemote(0, "B1");
                    }
                }
                this.setMode(MODE_MAIN);
                return;
            }
            // Row r maps to level size - r (see setMode); back or no selection keeps the zoom.
            if (this.mode == this.MODE_LIST_SIZES) {
                if ((eventCode != 9) && (i3 != -1)) {
                    this.setZoom(((List) disp).size() - i3);
                }
                this.setMode(MODE_MAIN);
                return;
            }
            // The TextBox string and caret are saved before every action so that list insertions
            // use them later. A caret at 0 counts as the end: "abc" with caret 0 gives caretPos 3.
            if (this.mode == this.MODE_TEXT) {
                this.typedText = ((TextBox) disp).getString();
                this.caretPos = ((TextBox) disp).getCaretPosition();
                if (this.caretPos <= 0) {
                    this.caretPos = this.typedText.length();
                }

                if (eventCode == 9) {
                    this.setMode(MODE_MAIN);
                }
                if (eventCode == 2) {
                    this.sendRemote(4, this.typedText);
                    this.setMode(MODE_MAIN);
                }
                if (eventCode == 3) {
                    this.keysFromText = true;
                    this.setMode(MODE_LIST_SPECIAL);
                }
                if (eventCode == 4) {
                    this.shortcutsFromText = true;
                    this.setMode(MODE_MENU);
                }
                // Clipboard codes enqueue "C G" or "C S " followed by the text; 6 then returns to
                // the main screen, while 5 stays on the text screen.
                if (eventCode == 5) {
                    if (main.connection != null) {
                        main.connection.enqueue("C G");
                    }
                }
                if (eventCode == 6) {
                    if ((main.connection != null) && (this.typedText.length() > 0)) {
                        main.connection.enqueue("C S " + this.typedText);
                    }
                    this.setMode(MODE_MAIN);
                }
                if (eventCode == 7) {
                    this.typedText = "";
                    ((TextBox) disp).setString("");
                }
                return;
            }
            if (this.mode == this.MODE_LIST_SPECIAL) {
                if (eventCode == 9) {
                } else if (i3 >= 0) {
                    // j1 realigns list rows with SPECIAL_KEY_NAMES when the three modifiers were
                    // left out. From the main screen row 0 is index 3, "Escape", and row 21-3-4 =
                    // 14 is index 17, "F 1-12", which opens the function-key list.
                    int j1 = this.keysFromText ? 0 : 3;
                    if (i3 == SPECIAL_KEY_NAMES.length - j1 - 4) {
                        this.setMode(MODE_LIST_FKEYS);
                        return;
                    }
                    String keyName;
                    if (SPECIAL_KEY_ABBREVS[(i3 + j1)].length() == 0) {
                        keyName = SPECIAL_KEY_NAMES[(i3 + j1)];
                    } else {
                        keyName = SPECIAL_KEY_ABBREVS[(i3 + j1)];
                    }
                    // Builds a token such as "#Esc" or "#Enter".
                    String s = this.keyPrefix + keyName;
                    if (this.keysFromText) {
                        this.typedText = (this.typedText.substring(0, this.caretPos) + s + this.typedText.substring(this.caretPos));
                    } else {
                        this.sendRemote(4, s);
                    }
                }
                // Back or a choice returns to the screen the list was opened from.
                if (this.keysFromText) {
                    this.setMode(MODE_TEXT);
                    return;
                } else {
                    this.setMode(MODE_MAIN);
                }
                return;
            }
            if (this.mode == this.MODE_LIST_FKEYS) {
                if (eventCode == 9) {
                } else if (i3 >= 0) {
                    // Rows 0..11 become "#F01".."#F12"; the first nine get a '0' so every number
                    // has two digits.
                    String prefix = this.keyPrefix + 'F';
                    if (i3 < 9) {
                        prefix = prefix + '0';
                    }
                    fkey = prefix + Util.intToString(i3 + 1);
                }
                if (this.keysFromText) {
                    this.typedText = (this.typedText.substring(0, this.caretPos) + fkey + this.typedText.substring(this.caretPos));
                    this.setMode(MODE_TEXT);
                } else {
                    this.sendRemote(4, fkey);
                    this.setMode(MODE_MAIN);
                }
            }
            if (this.mode == this.MODE_MENU) {
            }

        } catch (Exception e) {
            // Log tag "sc", then mode and code.
            Util.logError(new StringBuffer().append("sc").append(this.mode).append(":").append(eventCode).append(":").append(j).toString(), this, e);
        }
    }

    /**
     * Example: bytes 0x20, 0x03 give 32 + 3*256 = 800.
     */
    int readShort(byte[] data, int offset) { //little-endian 16 bit value
        return (0xFF & data[(offset + 0)]) + 256 * (0xFF & data[(offset + 1)]);
    }

    /**
     * Builds one message for mode: 0 mouse ("M"), 1 zoomed screen area, 2 full screen, 3 sets
     * main.connection.flags, 4/44 key text ("K"), 10..13 scrolling. A non-empty message is
     * enqueued at the end. Area and buffer values start from the current view.
     */
    public void sendRemote(int mode, String toSend) { //builds and transmits a message to the server
        int dispX = this.offsetX;
        int dispY = this.offsetY;
        int dispW = this.scaledWidth;
        int dispH = this.scaledHeight;
        int bufW = this.viewWidth;
        int bufH = this.viewHeight;
        // The first full request of a canvas sends the size probe instead, a 2x2 buffer and 8 as
        // the last field. handleFrame sees the 2x2 frame and calls sendRemote(2) again once the
        // probe is done.
        if ((mode == 2) && (this.sizeProbePending)) {
            if (main.settings.getInt(main.prefNoViewer) == 0) {
                this.drawWaiting();
                if (main.connection != null) {
                    main.connection.enqueue("S 0 0 0 0 2 2 8", false, null);
                }
                sizeProbePending = false;
                return;
            }
        }
        // In viewer mode the whole desktop is fetched once. After that a full request only resets
        // the codec, and a zoom request becomes key '8', which zooms on the phone.
        if (this.viewerMode) {
            if ((mode == 2) && (!this.fullRefresh)) {
                this.frameCodec.reset();
                return;
            }
            if (mode == 1) {
                this.sendKey(56);
                return;
            }
            dispW = this.backBuffer.getWidth() * this.zoom;
            dispH = this.backBuffer.getHeight() * this.zoom;
        }
        boolean binary = false;
        String msg = "";
        // Both orders of Ctrl, Alt and Del are merged into one "#CtrlAltDel" token. Mode 4 also
        // appends keys held on the stylus pad; mode 44 does not.
        if ((mode == 4) || (mode == 44)) {
            toSend = Util.replaceAll(Util.replaceAll(toSend, "#Alt#Ctrl#Del", "#CtrlAltDel"), "#Ctrl#Alt#Del", "#CtrlAltDel");
            if ((this.stylus != null) && (mode == 4)) {
                toSend = toSend + this.stylus.takeHeldKeys();
            }
            msg = "K " + toSend;
        }
        // Maps the cursor to remote coordinates: offset plus cursor * scaledWidth / frameWidth.
        // Example: offsetX 200, scaledWidth 480, frameWidth 240 and cursorX 50 give 200 +
        // 50*480/240 = 300. Rotations swap the axes and mirror one of them against the remote
        // size.
        if (mode == 0) {
            dispX = this.offsetX + this.cursorX * this.scaledWidth / this.frameWidth;
            dispY = this.offsetY + this.cursorY * this.scaledHeight / this.frameHeight;
            if (this.rotation == 2) {
                dispX = this.remoteHeight - this.offsetY - this.cursorY * this.scaledHeight / this.frameHeight;
                dispY = this.offsetX + this.cursorX * this.scaledWidth / this.frameWidth;
            }
            if (this.rotation == 1) {
                dispY = this.remoteWidth - this.offsetX - this.cursorX * this.scaledWidth / this.frameWidth;
                dispX = this.offsetY + this.cursorY * this.scaledHeight / this.frameHeight;
            }

            // In viewer fit mode each scaled size is paired with the frame size of the other axis.
            if ((this.viewerMode) && (this.fitToScreen)) {
                if (this.rotation == 2) {
                    dispX = this.remoteHeight - this.offsetY - this.cursorY * this.scaledWidth / this.frameHeight;
                    dispY = this.offsetX + this.cursorX * this.scaledHeight / this.frameWidth;
                }
                if (this.rotation == 1) {
                    dispY = this.remoteWidth - this.offsetX - this.cursorX * this.scaledHeight / this.frameWidth;
                    dispX = this.offsetY + this.cursorY * this.scaledWidth / this.frameHeight;
                }
            }
            // Plain form "x y" in decimal, e.g. "M C 300 120" for a click.
            String pos = Util.intToString(dispX) + " " + Util.intToString(dispY);
            // A toSend starting with 'D' or 'B' switches to the binary form: hex coordinates after
            // "0000", with a fixed hex tail for 'D' and "0<n>00" for "B<n>" when n is not '0'. The
            // message is then enqueued as binary.
            if (toSend.charAt(0) == 'D') {
                pos = "0000" + Util.toHex(dispX) + Util.toHex(dispY) + "010002000100020001000200";
                toSend = "B";
                binary = true;
            } else if (toSend.charAt(0) == 'B') {
                pos = "0000" + Util.toHex(dispX) + Util.toHex(dispY);
                if (toSend.charAt(1) != '0') {
                    pos = pos + "0" + toSend.charAt(1) + "00";
                }
                toSend = "B";
                binary = true;
            }
            msg = "M " + toSend + " " + pos;
        }

        // The orientation is sent before the first screen request of a connection and of each new
        // canvas. Rotation 1 is reported as 2 and 2 as 1.
        if ((mode == 1) || (mode == 2)) {
            if ((main.connection != null) && (!main.connection.orientationSent)) {
                int orientation = this.rotation;
                if (this.rotation != 0) {
                    if (this.rotation == 1) {
                        orientation = 2;
                    } else {
                        orientation = 1;
                    }
                }
                main.connection.enqueue("D O " + orientation, false, null);
                main.connection.orientationSent = true;
            }
            // The requested area starts at the zoom frame's top-left mapped to remote pixels, is
            // pulled back inside the remote edge, then rounded down to a multiple of zoom, and of
            // 8 with pixelAlign. Example: zoom 2 and left 301 give 300, or 296 with pixelAlign.
            if (mode == 1) {
                this.zoom = this.zoomTarget;
                int left = this.offsetX + this.cursorX * this.scaledWidth / this.frameWidth;
                int top = this.offsetY + this.cursorY * this.scaledHeight / this.frameHeight;
                if (left + this.viewWidth * this.zoom > this.remoteWidth) {
                    left = this.remoteWidth - this.viewWidth * this.zoom;
                }
                if (top + this.viewHeight * this.zoom > this.remoteHeight) {
                    top = this.remoteHeight - this.viewHeight * this.zoom;
                }
                dispY = top / this.zoom * this.zoom;
                dispX = left / this.zoom * this.zoom;
                dispW = this.viewWidth * this.zoom;
                dispH = this.viewHeight * this.zoom;
                if (this.pixelAlign) {
                    dispY = dispY / 8 * 8;
                    dispX = dispX / 8 * 8;
                }
            }
            // Mode 2 sends zeros for the area fields; with 24-bit colour the JPG check below runs
            // once per connection.
            if (mode == 2) {
                dispH = dispW = dispY = dispX = 0;
                // With 24-bit colour, if the device decodes the bundled test image to a width of
                // 1, JPG is requested at quality pref*25+40 (pref 2 gives 90). jpegCheckPending is cleared,
                // so this check is not repeated while it stays false.
                if ((main.settings.getInt(main.screenPalKey) == 24) && (main.connection.jpegCheckPending)) {
                    try {
                        if (Image.createImage(Util.loadKeyBytes("t", 304), 0, 304).getWidth() == 1) {
                            if (main.connection != null) {
                                main.connection.enqueue("C C JPG " + ((main.settings.getInt(main.prefQuality) * 25) + 40),
                                        false, null);
                            }
                        }
                    } catch (Throwable e) {
                    }
                    main.connection.jpegCheckPending = false;
                }
            }
            // Shows the waiting screen, recentres the cursor and drops the zoom-in entry;
            // awaitingFrame then holds keys and most commands until the header arrives.
            super.repaint();
            this.drawWaiting();
            // zoomFromScroll brings scroll mode back after a zoom that was started from scroll mode.
            if (zoomFromScroll) {
                this.cursorState = 2;
            } else {
                this.cursorState = 1;
            }
            this.updateSoftKeys();
            this.cursorX = (this.frameWidth / 2);
            this.cursorY = (this.frameHeight / 2);
            if (this.menuCommand != null) {
                removeMenuCommand(this.menuCommand);
            }
            this.menuCommand = null;
            this.awaitingFrame = true;
            // Swaps the buffer and area sizes into the server's orientation and mirrors the
            // origin. Example for rotation 2: area x 10, y 100, width 320, height 240 on a
            // 768-high remote becomes x = 768 - (100 + 240) = 428 and y = 10.
            if (this.rotation != 0) { //convert to remote orientation
                int k2 = bufW;
                bufW = bufH;
                bufH = k2;
                k2 = dispW;
                dispW = dispH;
                dispH = k2;
                if (this.rotation == 2) {
                    k2 = dispY;
                    dispY = dispX;
                    dispX = this.remoteHeight - (k2 + dispW);
                } else {
                    k2 = dispX;
                    dispX = dispY;
                    dispY = this.remoteWidth - (k2 + dispH);
                }
            }
            // In viewer mode the request always covers the whole remote desktop at full size, in
            // the server's orientation. Clearing fullRefresh makes later full requests only reset
            // the codec.
            if (this.viewerMode) {
                this.fullRefresh = false;
                if (main.connection != null) {
                    main.connection.enqueue("S 0 0 0 0 " + (this.rotation == 0
                            ? this.remoteWidth : this.remoteHeight) + " " + (this.rotation == 0 ? this.remoteHeight : this.remoteWidth) + " " + main.settings.getInt(main.screenPalKey), false, null);
                }
                return;
            }
            repaint();
            // Fields in order: area x, y, width, height, buffer width, height, then the palette
            // setting.
            msg = "S " + Util.intToString(dispX) + " " + Util.intToString(dispY) + " " + Util.intToString(dispW) + " " + Util.intToString(dispH) + " " + Util.intToString(bufW) + " " + Util.intToString(bufH) + " " + main.settings.getString(main.screenPalKey);
        }
        // Sets the connection flag and sends nothing; used after input when refreshInterval is 0.
        if (mode == 3) {
            if (main.connection != null) {
                main.connection.flags = 1;
            }
            return;
        }
        // scrolling: modes 10/11 move left/right, 12/13 up/down
        if (!this.awaitingFrame && mode >= 10 && pendingFrames < (altLayout ? 1 : 3)) {
            // The step is 30 percent of the view, or the drag distance. It is pulled back so the
            // view stays inside the remote desktop, then rounded to whole zoom steps.
            int percent = 30;
            int offsetY_ = 0;
            int offsetX_ = 0;
            if (dragging) {
                offsetX_ = this.dragDx;
            } else {
                if (mode == 10) {
                    offsetX_ = -(dispW * percent) / 100;
                }
                if (mode == 11) {
                    offsetX_ = dispW * percent / 100;
                }
            }
            // step takes away one zoom unit, then offsetX_ = step / zoom * zoom - zoom, and a move
            // under one zoom unit is dropped. Example: zoom 2 and a move of 144 give step 142,
            // then 142/2*2 - 2 = 140.
            if (offsetX_ != 0) {
                if (this.offsetX + offsetX_ + dispW > this.remoteWidth) {
                    offsetX_ = this.remoteWidth - this.offsetX - dispW;
                }
                if (this.offsetX + offsetX_ < 0) {
                    offsetX_ = -this.offsetX;
                }
                int step;
                if (offsetX_ > 0) {
                    step = offsetX_ - this.zoom;
                } else {
                    step = offsetX_ + this.zoom;
                }
                if ((step < this.zoom) && (step > -this.zoom)) {
                    offsetX_ = 0;
                } else {
                    offsetX_ = step / this.zoom * this.zoom - this.zoom;
                    if ((!this.viewerMode) && (this.pixelAlign)) {
                        offsetX_ = offsetX_ / 8 * 8;
                    }
                    this.offsetX += offsetX_;
                }
            }
            if (dragging) {
                offsetY_ = this.dragDy;
            } else {
                if (mode == 12) {
                    offsetY_ = -(dispH * percent) / 100;
                }
                if (mode == 13) {
                    offsetY_ = dispH * percent / 100;
                }
            }
            // Same clamping and rounding as the horizontal step, against remoteHeight and dispH.
            if (offsetY_ != 0) {
                if (this.offsetY + offsetY_ + dispH > this.remoteHeight) {
                    offsetY_ = this.remoteHeight - this.offsetY - dispH;
                }
                if (this.offsetY + offsetY_ < 0) {
                    offsetY_ = -this.offsetY;
                }
                int step;
                if (offsetY_ > 0) {
                    step = offsetY_ - this.zoom;
                } else {
                    step = offsetY_ + this.zoom;
                }
                if ((step < this.zoom) && (step > -this.zoom)) {
                    offsetY_ = 0;
                } else {
                    offsetY_ = step / this.zoom * this.zoom - this.zoom;
                    if ((!this.viewerMode) && (this.pixelAlign)) {
                        offsetY_ = offsetY_ / 8 * 8;
                    }
                    this.offsetY += offsetY_;
                }
            }

            // When dragging, the cursor moves against the scroll so it stays on the same remote
            // point, clamped to the frame.
            if ((offsetX_ != 0) || (offsetY_ != 0)) {
                if (dragging) {
                    this.cursorX -= offsetX_ / this.zoom;
                    this.cursorY -= offsetY_ / this.zoom;
                    if (this.cursorX < 0) {
                        this.cursorX = 0;
                    }
                    if (this.cursorX > this.frameWidth) {
                        this.cursorX = (this.frameWidth - 1);
                    }
                    if (this.cursorY < 0) {
                        this.cursorY = 0;
                    }
                    if (this.cursorY > this.frameHeight) {
                        this.cursorY = (this.frameHeight - 1);
                    }
                }
                // In viewer mode the codec redraws the new area on the phone, so no message is
                // sent, and the thumbnail is shown for 4 seconds.
                if (this.viewerMode) {
                    this.frameCodec.reset();
                    this.thumbnailTimer = 4;
                    this.thumbTime = System.currentTimeMillis();
                    return;
                }
                // Shifts the existing picture by the scroll so its unchanged part stays on screen
                // while the answer is awaited; the uncovered area is black.
                Image i = Image.createImage(this.viewWidth, this.viewHeight);
                Graphics g = i.getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, this.viewWidth, this.viewHeight);
                g.drawImage(this.backBuffer, -offsetX_ / this.zoom, -offsetY_ / this.zoom, 0);
                this.backBuffer = i;
                // The step is turned back into the server's orientation before it is sent.
                if (this.rotation == 2) {
                    int k2 = offsetY_;
                    offsetY_ = offsetX_;
                    offsetX_ = -k2;
                }
                if (this.rotation == 1) {
                    int k2 = offsetX_;
                    offsetX_ = offsetY_;
                    offsetY_ = -k2;
                }
                // Relative scroll "S dx dy" with zero remaining fields; each one sent counts as an
                // outstanding answer in pendingFrames.
                msg = "S " + Util.intToString(offsetX_) + " " + Util.intToString(offsetY_) + " 0 0 0 0 0";
                this.pendingFrames++;
            }
        }
        if ((main.connection != null) && (msg.length() > 0)) {
            main.connection.enqueue(msg, binary, null);
            // Manual refresh: each input the user sends asks for one update.
            if ((mode == 0 || mode == 4 || mode == 44) && main.connection.refreshInterval == 0) {
                this.sendRemote(3, null);
            }
        }
    }

    /**
     * Fills backBuffer gray in the rotated space and, when the localized text has a space, writes
     * it as two centred lines in a white box, first word on top. Text without a space leaves only
     * the gray fill.
     */
    public void drawWaiting() { //draws background with the waiting text
        Graphics g = backBuffer.getGraphics();
        g.setColor(0);
        g.setColor(10066329);
        int k = backBuffer.getWidth();
        int b2 = backBuffer.getHeight();
        if (rotation != 0) {
            k = backBuffer.getHeight();
            b2 = backBuffer.getWidth();
        }
        fillOrientedRect(g, 0, 0, k, b2);
        String s = Util.filterChars(app.strings.get(main.pleaseWaitKey), ".");
        if (s.indexOf(" ") != -1) { //text is shown in two lines
            String s1 = s.substring(0, s.indexOf(" "));
            String s2 = s.substring(s1.length() + 1);
            g.setColor(16777215);
            int i1 = g.getFont().stringWidth(s2);
            if (i1 < g.getFont().stringWidth(s1)) {
                i1 = g.getFont().stringWidth(s1);
            }
            fillOrientedRect(g, (k - i1) / 2 - 2,
                     (b2 - g.getFont().getHeight()) / 2 - 2, i1 + 4, g.getFont().getHeight() * 2 + 4);
            g.setColor(0);
            drawOrientedText(g, s1, k / 2, (b2 - g.getFont().getHeight()) / 2);
            drawOrientedText(g, s2, k / 2, (b2 + g.getFont().getHeight()) / 2);
        }
    }

    /**
     * With altLayout, keys are dropped while scroll answers are outstanding or an event is being
     * handled. In commandMenuMode a key goes to handleKey while the menu is visible or when it is
     * the menu key; other keys take the locked path.
     */
    protected void keyPressed(int keyCode) {
        if (altLayout) {
            if ((pendingFrames != 0) || (busy)) {
                return;
            }
        }
        if (commandMenuMode && ((super.visible) || (keyCode == main.aMenuSetting))) {
            Command command = handleKey(keyCode);
            if (command != null) {
                this.commandAction(command, this);
            }
            repaint();
            return;
        } else {
            this.dispatchEvent(2, null, null, null, keyCode, 0);
        }
    }

    /**
     * Goes through mode 4, so keys held on the stylus pad are appended.
     */
    protected void sendString(String message, boolean fromHelper) {
        this.sendRemote(4, message);
    } //sends keys as text

    protected void sendKey(int key) {
        // injectedKey makes processKey skip the user mappings (special keys, '#', helper bar, direct
        // typing, select translation) and run the action for this code directly. processKey clears
        // it again.
        this.injectedKey = 1;
        this.processKey(key);
    }

    /**
     * Runs in stages: the user key mappings (skipped for injected keys), then actions bound to
     * keypad codes, then direction handling through game actions for any other code. progress
     * feeds only the error log tag.
     */
    protected void processKey(int keyCode) {
        // progress only feeds the error log tag.
        int progress = 0;
        String l = "";
        try {
            progress++;
            // The configured Enter and Backspace keys come before any other mapping when neither
            // menu nor helper bar is open, and send the held modifiers with them.
            if ((this.injectedKey == 0) && (!super.visible) && (!this.helperOpen)) {
                for (int i = 0; i < this.specialKeyCodes.length; i++) {
                    if ((this.specialKeyCodes[i] != 0) && (this.specialKeyCodes[i] == keyCode)) {
                        switch (i) {
                            case 0:
                                this.sendRemote(4, this.helperText + "#Enter");
                                break;
                            case 1:
                                this.sendRemote(4, this.helperText + "#vk08");
                                break; // backspace
                            default:
                                break;
                        }
                        this.helperText = "";
                        repaint();
                        return;
                    }
                }
            }
            if (this.injectedKey == 0) {
                // '#' toggles the helper bar. Opening builds a fresh ring without "Direct OFF", or
                // without "Direct ON" during direct typing, with the selection on the first item.
                if ((keyCode == 35) && (!super.visible)) {
                    if (!this.helperOpen) {
                        this.helperItems = new Vector();
                        for (int i = 0; i < this.helperLabelsAll.length; i++) {
                            this.helperItems.addElement(this.helperLabelsAll[i]);
                        }
                        if (this.cursorState == 3) {
                            this.helperItems.removeElementAt(0);
                        } else {
                            this.helperItems.removeElementAt(1);
                        }
                        this.helperSelected = 0;
                        this.helperTop = 0;
                        this.helperSubmode = 0;
                        this.helperMode = 0;
                        this.helperOpen = true;
                        this.helperTime = System.currentTimeMillis();
                    } else {
                        this.helperText = "";
                        this.helperMode = 0;
                        this.helperSubmode = 0;
                        this.helperOpen = false;
                        this.helperText = "";
                        this.helperItems = null;
                    }
                    repaint();
                    return;
                }
                if (this.helperOpen) {
                    this.helperTime = System.currentTimeMillis();
                    int j;
                    // The menu key closes the bar the same way '#' does.
                    if (keyCode == this.menuKey) {
                        this.processKey(35);
                        return;
                    }
                    // Select is '5', code 10 or the select key. i is the absolute index of the
                    // selected item.
                    if ((keyCode == 53) || (keyCode == 10) || (keyCode == this.selectKey)) {
                        // Absolute index of the selected item, wrapped around the ring.
                        int i = this.helperTop + this.helperSelected;
                        if (i >= this.helperItems.size()) {
                            i -= this.helperItems.size();
                        }
                        String str = (String) this.helperItems.elementAt(i);
                        if (this.helperMode == 0) {
                            // Reference comparison: i stops at the helperLabels entry that is the
                            // same object as the chosen item.
                            for (i = 0; (i < this.helperLabels.length) && (this.helperLabels[i] != str); i++) {
                            }
                            if (i < this.helperLabels.length) { //action entries
                                switch (i) {
                                    case 0: //direct on
                                        this.cursorState = 3;
                                        this.updateSoftKeys();
                                        repaint();
                                        break;
                                    case 1: //direct off
                                        this.exitHelper();
                                        repaint();
                                        break;
                                    case 6: //function keys
                                        this.helperItems = new Vector();
                                        for (int i2 = 0; i2 < 12; i2++) {
                                            this.helperItems.addElement("F " + (i2 + 1));
                                        }
                                        this.helperSelected = 0;
                                        this.helperTop = 0;
                                        this.helperMode = 1;
                                        repaint();
                                        return;
                                    default: //modifier
                                        // Each modifier is added to helperText only once, e.g.
                                        // "#Ctrl#Alt", and stays held for the next key sent; the
                                        // bar then closes.
                                        if (this.helperText.indexOf("#" + str) == -1) {
                                            this.helperText = (this.helperText + "#" + str);
                                        }
                                        break;
                                }
                            } else {
                                // Named keys send their abbreviation when there is one, so
                                // "Delete" goes out as "#Del". Held modifiers go in front and are
                                // then released.
                                for (i = 0; (i < SPECIAL_KEY_NAMES.length) && (SPECIAL_KEY_NAMES[i] != str); i++) {
                                }
                                if ((i < SPECIAL_KEY_NAMES.length) && (SPECIAL_KEY_ABBREVS[i].length() > 0)) {
                                    this.sendRemote(4, this.helperText + "#" + SPECIAL_KEY_ABBREVS[i]);
                                } else {
                                    this.sendRemote(4, this.helperText + "#" + str);
                                }
                                this.helperText = "";
                            }
                        }
                        // In function-key mode i is the absolute item index, so i + 1 is the key
                        // number: the third item sends "#F03".
                        if (this.helperMode == 1) { //function key chosen
                            i++;
                            this.sendString(this.helperText + "#F" + (i < 10 ? "0" + i : "" + i), false);
                            this.helperText = "";
                        }
                        this.helperMode = 0;
                        this.helperSubmode = 0;
                        this.helperOpen = false;
                        this.helperItems = null;
                        repaint();
                        return;
                    }
                    try {
                        // Up and left (game actions 1 and 2) move the selection back; right and
                        // down (5 and 6) move it on. drawFrame then brings the selection into
                        // view.
                        j = mapKeyToAction(keyCode);
                    } catch (Exception e) {
                        return;
                    }
                    switch (j) {
                        case 1:
                            this.helperSelected -= 1;
                            break;
                        case 2:
                            this.helperSelected -= 1;
                            break;
                        case 5:
                            this.helperSelected += 1;
                            break;
                        case 6:
                            this.helperSelected += 1;
                            break;
                        default:
                            break;
                    }
                    repaint();
                    return;
                }
                // Direct typing: codes 8..255 are sent as one character, the select key sends
                // a newline, the menu key leaves the mode, and arrows are sent as "#Up", "#Left"
                // and so on, each with the held modifiers.
                if (this.cursorState == 3) { //direct typing mode
                    if (this.helperText.length() > 0) {
                        repaint();
                    }
                    if (keyCode == this.menuKey) {
                        this.exitHelper();
                        return;
                    }
                    if (keyCode == this.selectKey) {
                        this.sendString(this.helperText + new String(new byte[]{10}), false);
                        this.helperText = "";
                        return;
                    }
                    // Example: key 97 sends "a".
                    if ((keyCode > 7) && (keyCode < 256)) {
                        this.sendString(this.helperText + new String(new byte[]{(byte) keyCode}), false);
                        this.helperText = "";
                        return;
                    }
                    int j;
                    try {
                        // A device-specific mapping from main comes first; 0 means none, and
                        // mapKeyToAction is used then.
                        j = main.mapCodeForPhone(keyCode);
                        if (j == 0) {
                            j = mapKeyToAction(keyCode);
                        }
                    } catch (Exception e) {
                        return;
                    }

                    String str1 = "#";
                    switch (j) {
                        case 1:
                            str1 += "Up";
                            break;
                        case 2:
                            str1 += "Left";
                            break;
                        case 5:
                            str1 += "Right";
                            break;
                        case 6:
                            str1 += "Down";
                            break;
                        default:
                            break;
                    }
                    if (str1.length() > 1) {
                        this.sendString(this.helperText + str1, false);
                    }
                    return;
                }
                // A key bound to a canvas menu entry runs that command. While the menu is visible
                // no other handling happens.
                if (this.commandMenuMode) {
                    Command command = super.handleKey(keyCode);
                    if (command != null) {
                        this.handleCommand(command, this);
                        return;
                    }
                    if (super.visible) {
                        return;
                    }
                }
                // Select key or code 10. In pointer state a first press starts the click timer and
                // a second press within run's 500 ms window becomes '2', a double click. In
                // zoom-frame or scroll state it becomes '8' to zoom in when a zoom-in entry
                // exists, and '9' for the full view otherwise.
                if ((this.selectKey != 0) && ((this.selectKey == keyCode) || (keyCode == 10))) {
                    if (this.cursorState == 1) { //second press in time gives a double click
                        if (this.clickTime != 0) {
                            this.clickTime = 0;
                            keyCode = 50;
                        } else {
                            this.clickTime = System.currentTimeMillis();
                        }
                    }
                    if ((this.cursorState == 0) || (this.cursorState == 2)) {
                        if (this.menuCommand != null) {
                            keyCode = 56;
                        } else {
                            keyCode = 57;
                        }
                    }
                }
            }
            int j = 0;
            progress++;
            // Cleared here so the injected flag covers only this one call; a nested sendKey sets
            // it again.
            this.injectedKey = 0;
            // Any of '1', '2', '3', '5', '6' or '*' leaves special mode. A zoom frame is dropped
            // too, except for '*', and '*' in scroll state does nothing more.
            if (this.inSpecialMode) {
                if ((keyCode == 49) || (keyCode == 50) || (keyCode == 51) || (keyCode == 54) || (keyCode == 53) || (keyCode == 42)) {
                    this.inSpecialMode = false;
                    if ((this.cursorState == 0) && (keyCode != 42)) {
                        this.cursorState = -1;
                        this.updateSoftKeys();
                    }
                    repaint();
                    if ((keyCode == 42) && (this.cursorState == 2)) {
                        return;
                    }
                }
            }
            // MIDP keypad codes: '1' shows the pointer or clicks, '2' double click, '3' right
            // click, '6' "B1", '4' shortcut menu, '7' cycles zoom, '8' zooms in, '9' full view,
            // '0' text screen, '*' scroll mode; '#' and '5' do nothing here. Any other code goes
            // on to direction handling.
            switch (keyCode) {
                case 35:
                case 53:
                    break;
                case 49: //click or show pointer
                    // Turning the pointer on puts it at the frame centre, or at the centre of the
                    // zoom frame when it was shown.
                    if (cursorState != 1) {
                        if (cursorState != 0) {
                            cursorX = frameWidth / 2;
                            cursorY = frameHeight / 2;
                        } else {
                            cursorX += cursorWidth / 2;
                            if (cursorX > frameWidth) {
                                cursorX = frameWidth - 1;
                            }
                            cursorY += cursorHeight / 2;
                            if (cursorY > frameHeight) {
                                cursorY = frameHeight - 1;
                            }
                        }
                        cursorState = 1;
                        updateSoftKeys();
                        repaint();
                    } else {
                        this.sendRemote(0, "C");
                    }
                    break;
                case 50:
                    if (this.cursorState == 1) {
                        this.sendRemote(0, "D");
                    } else {
                        this.sendKey(49);
                    }
                    break;
                case 51:
                    if (this.cursorState == 1) {
                        this.sendRemote(0, "R");
                    } else {
                        this.sendKey(49);
                    }
                    break;
                case 54:
                    if (this.cursorState == 1) {
                        this.sendRemote(0, "B1");
                    } else {
                        this.sendKey(49);
                    }
                    break;
                case 52:
                    this.shortcutsFromText = false;
                    this.setMode(MODE_MENU);
                    break;
                case 55: //change-zoom
                    // Tries up to four levels, in the order 2, 1, 3, 2 starting from 3, and picks
                    // the first that leaves the frame smaller than the shown area. If none fits, n
                    // reaches 4 and the zoom stays as it was.
                    int n = 0;
                    do {
                        this.zoomLevel -= 1;
                        if (this.zoomLevel < 1) {
                            this.zoomLevel = 3;
                        }
                    } while ((++n < 4) && ((this.frameWidth * this.zoomLevel >= this.scaledWidth) || (this.frameHeight * this.zoomLevel >= this.scaledHeight)));
                    if (n != 4) {
                        this.setZoom(this.zoomLevel);
                    }
                    break;
                // In zoom-frame state it applies the chosen zoom. Otherwise it takes the largest
                // of 2 and 1 that fits and applies it at once, restoring scroll mode afterwards if
                // it came from there.
                case 56:
                    if (this.viewerMode) {
                        this.thumbnailTimer = 4;
                        this.thumbTime = System.currentTimeMillis();
                    }
                    if (this.cursorState == 0) {
                        if (this.viewerMode) {
                            this.zoom = this.zoomTarget;
                            this.fitToScreen = false;
                            this.applyViewerZoom();
                            break;
                        }
                        this.sendRemote(1, "");
                        break;
                    }
                    for (int k = 2; k > 0; k--) {
                        if ((this.frameWidth * k < this.scaledWidth) && (this.frameHeight * k < this.scaledHeight)) {
                            if (this.cursorState == 2) {
                                this.zoomFromScroll = true;
                            }
                            if ((this.pixelAlign) && (!this.viewerMode)) {
                                k = 1;
                            }
                            this.setZoom(k);
                            if (this.viewerMode) {
                                this.zoom = this.zoomTarget;
                                this.fitToScreen = false;
                                this.applyViewerZoom();
                            } else {
                                this.sendRemote(1, "");
                            }
                            this.zoomFromScroll = false;
                            return;
                        }
                    }
                    break;
                // Returns to the full view; in viewer mode this is done on the phone, otherwise
                // the whole screen is requested again.
                case 57: //no zoom
                    if (this.viewerMode) {
                        this.fitToScreen = true;
                        this.applyViewerZoom();
                        this.frameScale = 1;
                        this.zoom = 1;
                        break;
                    }
                    this.frameScale = 1;
                    this.zoom = 1;
                    this.sendRemote(2, "");
                    break;
                case 48:
                    this.setMode(MODE_TEXT);
                    break;
                // Scroll mode needs something to scroll: a zoomed view in viewer mode, or a view
                // smaller than the remote desktop in both directions.
                case 42: //toggle scrolling
                    if (this.cursorState != 2) {
                        if (this.viewerMode) {
                            if (!this.fitToScreen) {
                                this.cursorState = 2;
                                repaint();
                            }
                        } else if ((this.remoteWidth > this.scaledWidth) && (this.remoteHeight > this.scaledHeight)) {
                            this.cursorState = 2;
                            repaint();
                        }
                    } else {
                        this.cursorState = 1;
                        repaint();
                    }
                    this.updateSoftKeys();
                    break;
                default:
                    j = 1;
            }
            progress++;
            if (j == 0) {
                return;
            }
            progress = 20;
            progress++;
            try {
                // A device-specific mapping from main comes first, else the standard Canvas game
                // action, where 1, 2, 5 and 6 are up, left, right and down.
                j = main.mapCodeForPhone(keyCode);
                if (j == 0) {
                    j = getGameAction(keyCode);
                }
            } catch (Exception e) {
                return;
            }
            long time = System.currentTimeMillis();
            // Presses under 500 ms apart speed up the cursor (see moveStep); a longer pause
            // restarts at 1 px.
            if (this.lastKeyTime + 500L > time) { //accelerate on quick repeats
                if (this.moveStep < 20) {
                    this.moveStep += 1;
                    this.moveStep *= 2;
                }
            } else {
                this.moveStep = 1;
            }
            this.lastKeyTime = time;
            progress++;
            if (j != this.lastGameAction) {
                this.moveStep = 1;
            } //changing direction
            this.lastGameAction = j;
            boolean canScroll = false;
            // Edge scrolling only in pointer state and only while the view covers less than the
            // remote desktop in both directions.
            if ((this.scaledWidth != 0) && (this.scaledWidth != this.remoteWidth) && (this.scaledHeight != this.remoteHeight) && (this.cursorState == 1)) {
                canScroll = true;
            }
            progress++;
            switch (j) {
                // When the pointer hits the top edge with canScroll, the view scrolls up and the
                // pointer is put where the old top row now appears. Example: scaledHeight 600,
                // offsetY 100 and zoom 2: 30 percent is 180, which is more than 100, so cursorY =
                // 100/2 = 50.
                case 1: //up
                    if (this.inSpecialMode) {
                        this.sendString(this.helperText + "#Up", false);
                        return;
                    }
                    if (this.cursorState < 2) {
                        this.cursorY -= this.moveStep;
                        if (this.cursorY < 0) {
                            this.cursorY = 0;
                            if (canScroll) {
                                if (!this.viewerMode) {
                                    this.cursorY = this.scaledHeight * 30 / 100;
                                    if (this.offsetY - this.cursorY < 0) {
                                        this.cursorY = this.offsetY;
                                    }
                                    this.cursorY /= this.zoom;
                                }
                                this.sendRemote(12, "");
                            }
                        }
                    }
                    if (this.cursorState == 2) {
                        this.sendRemote(12, "");
                    }
                    break;
                case 6: //down
                    if (this.inSpecialMode) {
                        this.sendString(this.helperText + "#Down", false);
                        return;
                    }
                    // Down mirrors up against the bottom edge. When less than 30 percent is left
                    // to scroll, the pointer stays on the bottom row.
                    this.cursorY += this.moveStep;
                    if ((this.cursorState == 1) && (this.cursorY > this.frameHeight)) {
                        this.cursorY = (this.frameHeight - 1);
                        if (canScroll) {
                            if (!this.viewerMode) {
                                this.cursorY = this.scaledHeight * 30 / 100;
                                if (this.offsetY + this.scaledHeight + this.cursorY > this.remoteHeight) {
                                    this.cursorY = 0;
                                }
                                this.cursorY /= this.zoom;
                                this.cursorY = (this.frameHeight - this.cursorY - 1);
                            }
                            this.sendRemote(13, "");
                        }
                    }
                    // The zoom frame stops where its far edge meets maxCursorY.
                    if ((this.cursorState == 0) && (this.cursorY > this.maxCursorY - this.cursorHeight)) {
                        this.cursorY = (this.maxCursorY - this.cursorHeight);
                    }
                    if (this.cursorState == 2) {
                        this.sendRemote(13, "");
                    }
                    break;
                case 5: //right
                    if (this.inSpecialMode) {
                        this.sendString(this.helperText + "#Right", false);
                        return;
                    }
                    // Right mirrors left against the right edge, using scaledWidth and
                    // remoteWidth.
                    this.cursorX += this.moveStep;
                    if ((this.cursorState == 1) && (this.cursorX > this.frameWidth)) {
                        this.cursorX = (this.frameWidth - 1);
                        if (canScroll) {
                            if (!this.viewerMode) {
                                this.cursorX = this.scaledWidth * 30 / 100;
                                if (this.offsetX + this.scaledWidth + this.cursorX > this.remoteWidth) {
                                    this.cursorX = 0;
                                }
                                this.cursorX /= this.zoom;
                                this.cursorX = (this.frameWidth - this.cursorX - 1);
                            }
                            this.sendRemote(11, "");
                        }
                    }
                    if ((this.cursorState == 0) && (this.cursorX > this.maxCursorX - this.cursorWidth)) {
                        this.cursorX = (this.maxCursorX - this.cursorWidth);
                    }
                    if (this.cursorState == 2) {
                        this.sendRemote(11, "");
                    }
                    break;
                case 2: //left
                    if (this.inSpecialMode) {
                        this.sendString(this.helperText + "#Left", false);
                        return;
                    }
                    // Left is the horizontal form of up, scrolling with mode 10 and placing the
                    // pointer where the old left column now is.
                    if (this.cursorState < 2) {
                        this.cursorX -= this.moveStep;
                        if (this.cursorX < 0) {
                            this.cursorX = 0;
                            if (canScroll) {
                                if (!this.viewerMode) {
                                    this.cursorX = this.scaledWidth * 30 / 100;
                                    if (this.offsetX - this.cursorX < 0) {
                                        this.cursorX = this.offsetX;
                                    }
                                    this.cursorX /= this.zoom;
                                }
                                this.sendRemote(10, "");
                            }
                        }
                    }
                    if (this.cursorState == 2) {
                        this.sendRemote(10, "");
                    }
                    break;
                default:
                    break;
            }
            progress++;
            repaint();
        } catch (Exception e2) {
            Util.logError("sk" + keyCode + ":" + progress, this, e2);
        }
    }

    /**
     * Repeats are handled as new presses, which is what drives the moveStep speed-up.
     */
    protected void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }

    /**
     * cursorWidth = frameWidth * viewWidth * n / scaledWidth, the screen size of the area zoom n
     * would show. Example: frame 240, view 240, n 2 and scaledWidth 960 give 240*240*2/960 = 120
     * px. The frame is centred on the pointer and kept inside the frame, or centred in the frame
     * when it is already shown.
     */
    private void setZoom(int n) { //shows the zoom frame for the chosen zoom
        zoomTarget = n;
        if (menuCommand == null) {
            menuCommand = addMenuCommand(this, app.zoomInLabel, 8, 6);
        }
        this.cursorWidth = this.frameWidth * viewWidth * this.zoomTarget / this.scaledWidth;
        this.cursorHeight = this.frameHeight * viewHeight * this.zoomTarget / this.scaledHeight;
        if (this.cursorState != 0) {
            this.cursorX -= this.cursorWidth / 2;
            this.cursorY -= this.cursorHeight / 2;
            if (this.cursorX < 0) {
                this.cursorX = 0;
            }
            if (this.cursorY < 0) {
                this.cursorY = 0;
            }
            if (this.cursorX + this.cursorWidth > this.frameWidth) {
                this.cursorX = (this.frameWidth - this.cursorWidth - 1);
            }
            if (this.cursorY + this.cursorHeight > this.frameHeight) {
                this.cursorY = (this.frameHeight - this.cursorHeight - 1);
            }
        } else {
            this.cursorX = ((this.frameWidth - this.cursorWidth) / 2);
            this.cursorY = ((this.frameHeight - this.cursorHeight) / 2);
        }
        cursorState = 0;
        updateSoftKeys();
        // The size is capped after positioning, so a frame larger than the screen ends up at the
        // screen size.
        if (this.cursorWidth > this.frameWidth) {
            this.cursorWidth = this.frameWidth;
        }
        if (this.cursorHeight > this.frameHeight) {
            this.cursorHeight = this.frameHeight;
        }
        repaint();
    }

    /**
     * Background tick loop: closes the helper bar, shows the overlay, repeats pad scrolling, sends
     * delayed single clicks, counts down the thumbnail and renders viewer frames. Steps that call
     * into the view take the canvas lock.
     */
    public void run() {
        try {
            pollDelay = (pollDelay / 1000 * 3 + ((byte) (int) main.lastActionTime & 0xf) * 4) * 1000;
            while (Thread.currentThread() == this.worker) {
                if ((this.helperOpen) && (this.helperTime + 3000L < System.currentTimeMillis())) {
                    this.helperOpen = false;
                    repaint();
                } //close helper after timeout
                // Shown once after the delay unless main.licensedMode is set. Without the icon, the
                // connection is stopped instead.
                if ((this.overlayImage == null) && (!main.licensedMode) && (main.lastActionTime + pollDelay < System.currentTimeMillis())) {
                    this.overlayImage = Util.loadImage(17, rotation);
                    if (overlayImage != null) {
                        overlayWidth = ((Image) overlayImage).getWidth();
                        this.overlayHeight = ((Image) overlayImage).getHeight();
                        if (rotation != 0) {
                            int k = this.overlayHeight;
                            this.overlayHeight = overlayWidth;
                            overlayWidth = k;
                        }
                    } else {
                        main.connection.stopRequested = true;
                    }
                    repaint();
                }
                // While a pad edge button is held, its scroll is repeated on every tick. The lock
                // keeps the order dispatchEvent takes (canvas, then stylus).
                if (this.stylus != null) {
                    try {
                        if ((this.stylus.hitIndex > 0) && (this.stylus.tapTime + 500L > System.currentTimeMillis())) {
                            synchronized (this) {
                                this.stylus.handlePointer(6, 0, 0);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                if ((this.clickTime != 0) && (this.clickTime + 500L < System.currentTimeMillis())) {
                    this.clickTime = 0;
                    synchronized (this) {
                        this.sendRemote(0, "C");
                    }
                } //single click after the double-click time passed
                // Lowered once a second; reaching 0 repaints so the thumbnail disappears.
                if ((this.thumbnailTimer > 0) && (this.thumbTime + 1000L < System.currentTimeMillis())) {
                    this.thumbTime = System.currentTimeMillis();
                    this.thumbnailTimer -= 1;
                    if (this.thumbnailTimer == 0) {
                        repaint();
                    }
                }
                if (this.viewerMode) {
                    try {
                        // The codec renders frames handed over by handleFrame, and views changed by
                        // a pan or zoom, into the back buffer at the current offset, using the zoom
                        // or -1 for fit. Clearing framePending lets handleFrame take the next frame.
                        if (this.framePending || this.frameCodec.needsRender) {
                            // hasFrame records whether new pixels were rendered; the thumbnail is
                            // then refreshed even if the timer has not changed.
                            boolean hasFrame = this.frameCodec.needsRender;
                            if (hasFrame && (this.frameCodec.render(this.backBuffer, this.offsetX, this.offsetY, 0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight(), this.fitToScreen ? -1 : zoom, false))) {
                                repaint();
                            }
                            this.framePending = false;
                            if ((this.thumbnailEnabled) && (!this.fitToScreen) && (this.thumbnailTimer > 0) && ((this.thumbnailTimer != this.thumbnailLast) || (hasFrame))) {
                                if (this.thumbnailPixels == null) {
                                    // The thumbnail side along the longer screen axis is a third
                                    // of that axis, and the other side keeps the remote aspect.
                                    // Example: view 240x320 and remote 1280x1024 give 106 x
                                    // (106*1280/1024) = 132x106.
                                    if (this.viewWidth < this.viewHeight) {
                                        this.thumbHeight = (this.viewHeight / 3);
                                        this.thumbWidth = (this.thumbHeight * this.remoteWidth / this.remoteHeight);
                                    } else {
                                        this.thumbWidth = (this.viewWidth / 3);
                                        this.thumbHeight = (this.thumbWidth * this.remoteHeight / this.remoteWidth);
                                    }
                                    try {
                                        this.thumbnailPixels = new int[this.thumbWidth * this.thumbHeight];
                                    } catch (Throwable localThrowable) {
                                    }
                                }
                                if (this.thumbnailPixels != null) {
                                    this.frameCodec.fillThumb(this.thumbnailPixels, this.thumbWidth, this.thumbHeight);
                                } else {
                                    this.thumbnailEnabled = false;
                                }
                                this.thumbnailLast = this.thumbnailTimer;
                            }
                        }
                    } catch (Exception e2) {
                    }
                }
                Thread.currentThread();
                // Every timer above is checked at this rate, so they are accurate only to about a
                // quarter second.
                Thread.sleep(250L);
            }
        } catch (Exception e) {
            // Any exception ends the loop, and with it every timer.
            Util.logError("se", this, e);
        }
    }

    /**
     * Only acts in direct typing. It drops held modifiers and the helper bar and leaves the cursor
     * hidden (state -1).
     */
    public void exitHelper() { // leave direct typing mode
        if (this.cursorState == 3) {
            this.helperText = "";
            this.helperOpen = false;
            this.helperItems = null;
            this.helperSubmode = 0;
            this.cursorState = -1;
            this.updateSoftKeys();
        }
    }

    /**
     * Press, drag and release become event types 300, 400 and 500, so dispatchEvent hands the
     * stylus 3, 4 and 5.
     */
    protected void pointerPressed(int x, int y) {
        this.dispatchEvent(300, null, null, null, x, y);
    }

    protected void pointerDragged(int x, int y) {
        this.dispatchEvent(400, null, null, null, x, y);
    }

    protected void pointerReleased(int x, int y) {
        this.dispatchEvent(500, null, null, null, x, y);
    }

    /**
     * In pointer state the pointer moves to the touch point, kept inside the view, and "B<type>"
     * is sent at that point unless type is -1. In zoom-frame state the frame is centred on the
     * point, kept inside the view.
     */
    public void handlePointer(int type, int x, int y) { //moves the pointer or zoom frame, type -1 only moves
        if (this.cursorState == 1) {
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            if (x >= this.viewWidth) {
                x = (this.viewWidth - 1);
            }
            if (y >= this.viewHeight) {
                y = (this.viewHeight - 1);
            }
            this.cursorX = x;
            this.cursorY = y;
            if (type != -1) {
                this.sendRemote(0, "B" + type);
            }
        }
        if (this.cursorState == 0) {
            int localX = x - this.cursorWidth / 2;
            int localY = y - this.cursorHeight / 2;
            if (localX < 0) {
                localX = 0;
            }
            if (localY < 0) {
                localY = 0;
            }
            if (localX + this.cursorWidth >= this.viewWidth) {
                localX = this.viewWidth - 1 - this.cursorWidth;
            }
            if (localY + this.cursorHeight >= this.viewHeight) {
                localY = this.viewHeight - 1 - this.cursorHeight;
            }
            this.cursorX = localX;
            this.cursorY = localY;
        }
        repaint();

    }

    /**
     * Ignored in fit mode. Directions 1..4 are first turned to match the rotation and then sent as
     * scroll modes 12, 13, 10 and 11. For -1 the drag distance is used instead.
     */
    public synchronized void handleDrag(int typeDrag, int dragX, int dragY) { //scroll by direction (1-4) or by drag distance (-1)
        if (this.fitToScreen) {
            return;
        }
        if (rotation == 1) {
            switch (typeDrag) {
                case 1:
                    typeDrag = 4;
                    break;
                case 2:
                    typeDrag = 3;
                    break;
                case 3:
                    typeDrag = 1;
                    break;
                case 4:
                    typeDrag = 2;
                    break;
                default:
                    break;
            }
        }
        if (rotation == 2) {
            switch (typeDrag) {
                case 1:
                    typeDrag = 3;
                    break;
                case 2:
                    typeDrag = 4;
                    break;
                case 3:
                    typeDrag = 2;
                    break;
                case 4:
                    typeDrag = 1;
                    break;
                default:
                    break;
            }
        }
        switch (typeDrag) {
            case 1:
                sendRemote(12, "");
                break;
            case 2:
                sendRemote(13, "");
                break;
            case 3:
                sendRemote(10, "");
                break;
            case 4:
                sendRemote(11, "");
                break;
            default:
                break;
        }
        if (typeDrag != -1) {
            return;
        }
        // Drags under 10 px on both axes are ignored, so a tap does not scroll.
        int threshold = 10;
        if (dragX < threshold && dragX > -threshold && dragY < threshold && dragY > -threshold) {
            return;
        } // if not moved
        this.dragging = true;
        // The screen distance is scaled to remote pixels and capped at two thirds of the screen.
        // Example: dragX 300, zoom 2 and screenWidth2 240 give 600, capped to 240*2*2/3 = 320.
        int x2 = dragX * this.zoom;
        int y2 = dragY * this.zoom;
        int x = x2;
        int y = y2;
        if (x2 < 0) {
            x *= -1;
        }
        if (y2 < 0) {
            y *= -1;
        }
        int maxX = this.screenWidth2 * this.zoom * 2 / 3;
        if (x > maxX) {
            if (x2 < 0) {
                x2 = -maxX;
            } else {
                x2 = maxX;
            }
        }
        int maxY = this.screenHeight2 * this.zoom * 2 / 3;
        if (y > maxY) {
            if (y2 < 0) {
                y2 = -maxY;
            } else {
                y2 = maxY;
            }
        }
        // The larger axis is scrolled first, each axis in its own message, with the other drag
        // field set to 0 so sendRemote moves only one axis.
        if (x >= y) {
            if (x2 != 0) {
                this.dragDx = (short) x2;
                this.dragDy = 0;
                sendRemote(10, "");
            }
            if (y2 != 0) {
                this.dragDx = 0;
                this.dragDy = (short) y2;
                sendRemote(12, "");
            }
        } else {
            if (y2 != 0) {
                this.dragDx = 0;
                this.dragDy = (short) y2;
                sendRemote(12, "");
            }
            if (x2 != 0) {
                this.dragDx = (short) x2;
                this.dragDy = 0;
                sendRemote(10, "");
            }
        }
        this.dragging = false;
    }

    /**
     * In fit mode there is no scroll entry. Otherwise the entry is replaced when its label no
     * longer fits: scroll-off in scroll state, scroll-on otherwise. In special mode the scroll-on
     * entry is removed and added again.
     */
    public void updateSoftKeys() { // for left-right softkeys labels
        if (this.fitToScreen) {
            if (this.softCommand != null) {
                removeMenuCommand(this.softCommand);
            }
            softCommand = null;
        } else {
            if ((this.softCommand != null) && ((((this.cursorState == 2) && (this.defaultSoftCommand))) || ((this.cursorState != 2) && (!this.defaultSoftCommand))
                    || (this.inSpecialMode))) {
                removeMenuCommand(this.softCommand);
                this.softCommand = null;
            }
            if (this.softCommand == null) {
                if ((this.cursorState == 2) && (!this.inSpecialMode)) {
                    this.softCommand = addMenuCommand(this, main.scrollOffLabel, 8, 11);
                    this.defaultSoftCommand = false;
                } else {
                    this.softCommand = addMenuCommand(this, main.scrollOnLabel, 8, 11);
                    this.defaultSoftCommand = true;
                }
            }
        }
    }

    public void repaintScreen() {
        repaint();
    }

    /**
     * Recomputes the offset and scaled size on the phone in viewer mode when fit or zoom has
     * changed since the last call, then updates the menu entries the way handleFrame does outside
     * viewer mode.
     */
    public void applyViewerZoom() { //recomputes the shown area in viewer mode
        if (!this.viewerMode) {
            return;
        }
        // -1 stands for fit, so a change between fit and any zoom is always noticed.
        int zoomMode = this.fitToScreen ? -1 : this.zoom;
        if (zoomMode == this.lastZoomMode) {
            return;
        }
        this.frameWidth = this.viewWidth;
        this.frameHeight = this.viewHeight;
        // The first call stores the full view size, swapped for rotation, so later fits can
        // restore it.
        if (this.lastZoomMode == -2) { //first call: remember full size
            if (this.rotation == 0) {
                this.baseWidth = this.scaledWidth;
                this.baseHeight = this.scaledHeight;
            } else {
                this.baseWidth = this.scaledHeight;
                this.baseHeight = this.scaledWidth;
            }
        }
        if (this.fitToScreen) {
            this.offsetY = (this.offsetX = 0);
            this.scaledWidth = this.baseWidth;
            this.scaledHeight = this.baseHeight;
            this.cursorX = (this.frameWidth / 2);
            this.cursorY = (this.frameHeight / 2);
        } else {
            // The zoom frame's top-left, mapped to remote pixels, becomes the new view origin; the
            // view is then the view size times zoom, kept inside the remote desktop. Example:
            // cursorX 60, scaledWidth 1280 and viewWidth 240 add 60*1280/240 = 320 to offsetX.
            this.offsetX += this.cursorX * this.scaledWidth / this.viewWidth;
            this.offsetY += this.cursorY * this.scaledHeight / this.viewHeight;
            this.scaledWidth = (this.viewWidth * this.zoom);
            this.scaledHeight = (this.viewHeight * this.zoom);
            if (this.offsetX + this.scaledWidth > this.remoteWidth) {
                this.offsetX = this.remoteWidth - this.scaledWidth;
            }
            if (this.offsetY + this.scaledHeight > this.remoteHeight) {
                this.offsetY = this.remoteHeight - this.scaledHeight;
            }
            if (this.offsetX < 0) {
                this.offsetX = 0;
            }
            if (this.offsetY < 0) {
                this.offsetY = 0;
            }
            this.cursorX = (this.frameWidth / 2);
            this.cursorY = (this.frameHeight / 2);
        }
        this.maxCursorX = this.frameWidth;
        if (this.frameWidth > this.viewWidth) {
            this.maxCursorX = this.viewWidth;
        }
        this.maxCursorY = this.frameHeight;
        if (this.frameHeight > this.viewHeight) {
            this.maxCursorY = this.viewHeight;
        }
        // The full-desktop entry exists only while part of the desktop is hidden; a full view also
        // resets the pointer to the centre.
        if (((this.scaledWidth != this.remoteWidth) || (this.scaledHeight != this.remoteHeight)) && (this.fitCommand == null)) {
            this.fitCommand = addMenuCommand(this, app.fullDeskLabel, 8, 7);
        }
        if ((this.scaledWidth == this.remoteWidth) && (this.scaledHeight == this.remoteHeight)) {
            if (this.fitCommand != null) {
                removeMenuCommand(this.fitCommand);
                this.fitCommand = null;
            }
            this.cursorState = 1;
            this.cursorX = (this.frameWidth / 2);
            this.cursorY = (this.frameHeight / 2);
        }
        this.updateSoftKeys();
        if (this.menuCommand != null) {
            removeMenuCommand(this.menuCommand);
        }
        this.menuCommand = null;
        // The zoom entries follow the same rules as in handleFrame: magnifier from twice the frame
        // size, zoom-in whenever the view is larger than the frame.
        if ((this.scaledWidth >= this.frameWidth * 2) && (this.scaledHeight >= this.frameHeight * 2)) {
            if (this.zoomInCommand == null) {
                this.zoomInCommand = addMenuCommand(this, app.magnifierLabel, 8, 5);
            }
            if (this.menuCommand == null) {
                this.menuCommand = addMenuCommand(this, app.zoomInLabel, 8, 6);
            }
        } else {
            if (this.zoomInCommand != null) {
                removeMenuCommand(this.zoomInCommand);
            }
            this.zoomInCommand = null;
            if ((this.scaledWidth > this.frameWidth) && (this.scaledHeight > this.frameHeight)) {
                if (this.menuCommand == null) {
                    this.menuCommand = addMenuCommand(this, app.zoomInLabel, 8, 6);
                }
            }
        }
        // A shown zoom frame is replaced by the pointer, or by scroll mode when the zoom was
        // started from it.
        if (this.cursorState == 0) {
            if (this.zoomFromScroll) {
                this.cursorState = 2;
            } else {
                this.cursorState = 1;
            }
        }
        // The codec is reset on every change except the first, because it has nothing to redraw
        // before that.
        if (this.lastZoomMode != -2) {
            this.frameCodec.reset();
        }
        this.lastZoomMode = zoomMode;
    }

    /**
     * Byte 0 is 1 for a header and 2 for a scroll answer. A header holds little-endian 16-bit
     * offset x, y, scaled size, remote size and frame size, then one depth byte. Then come image
     * x, y, width, height and the image data; for other type values these fields start at offset
     * 0.
     */
    public void handleFrame(byte[] HandledData, int length) { //processes a received screen message
        int i = 0;
        int j = 0;
        try {
            i++;
            if (HandledData[0] == 1) { //screen geometry header
                this.frameStarted = true;
                i++;
                j++;
                int offsetX = readShort(HandledData, j);
                j += 2;
                int offsetY = readShort(HandledData, j);
                j += 2;
                // A change in scaled size means a new view: the zoom frame is dropped and the
                // pointer recentred.
                if (((this.rotation == 0) && ((readShort(HandledData, j) != this.scaledWidth) ||
                        (readShort(HandledData, j + 2) != this.scaledHeight))) || ((this.rotation != 0) &&
                        ((readShort(HandledData, j) != this.scaledHeight) || (readShort(HandledData, j + 2) != this.scaledWidth)))) {
                    if (this.cursorState == 0) {
                        this.cursorState = 1;
                        if (this.menuCommand != null) {
                            removeMenuCommand(this.menuCommand);
                        }
                        this.menuCommand = null;
                        this.updateSoftKeys();
                    }
                    this.cursorX = (this.viewWidth / 2);
                    this.cursorY = (this.viewHeight / 2);
                }
                i = 10;
                if (this.rotation == 0) {
                    this.scaledWidth = readShort(HandledData, j);
                    j += 2;
                    this.scaledHeight = readShort(HandledData, j);
                    j += 2;
                    this.remoteWidth = readShort(HandledData, j);
                    j += 2;
                    this.remoteHeight = readShort(HandledData, j);
                    j += 2;
                    this.frameWidth = readShort(HandledData, j);
                    j += 2;
                    this.frameHeight = readShort(HandledData, j);
                    j += 2;
                    this.offsetX = offsetX;
                    this.offsetY = offsetY;
                }
                // The server's width fields go to the height fields, and the origin is mirrored
                // against the remote size, as in sendRemote.
                if (this.rotation != 0) {
                    this.scaledHeight = readShort(HandledData, j);
                    j += 2;
                    this.scaledWidth = readShort(HandledData, j);
                    j += 2;
                    this.remoteHeight = readShort(HandledData, j);
                    j += 2;
                    this.remoteWidth = readShort(HandledData, j);
                    j += 2;
                    this.frameHeight = readShort(HandledData, j);
                    j += 2;
                    this.frameWidth = readShort(HandledData, j);
                    j += 2;
                    if (this.rotation == 2) {
                        this.offsetX = offsetY;
                        this.offsetY = (this.remoteHeight - (offsetX + this.scaledHeight));
                    } else {
                        this.offsetY = offsetX;
                        this.offsetX = (this.remoteWidth - (offsetY + this.scaledWidth));
                    }
                }
                this.bitDepth = HandledData[j];
                j++;
                if (this.bitDepth == 32) {
                    this.bitDepth = 24;
                }
                // Answer to the size probe: the codec decides whether viewer mode can be used, and
                // the real full-screen request follows straight away.
                if ((this.frameWidth == 2 && this.frameHeight == 2) && (main.settings.getInt(main.prefNoViewer) == 0)) { //answer to the size probe
                    this.viewerMode = this.frameCodec.configure(this.remoteWidth, this.remoteHeight);
                    this.sendRemote(2, null);
                    return;
                }
                // Outside viewer mode the header decides fit mode and the zoom entries; in viewer
                // mode applyViewerZoom does this.
                if ((!this.viewerMode) && ((this.scaledWidth != this.remoteWidth) || (this.scaledHeight != this.remoteHeight)) && (this.fitCommand == null)) {
                    this.fitCommand = addMenuCommand(this, app.fullDeskLabel, 8, 7);
                }
                if (!this.viewerMode) {
                    if ((this.scaledWidth == this.remoteWidth) && (this.scaledHeight == this.remoteHeight)) {
                        this.fitToScreen = true;
                        if (this.fitCommand != null) {
                            removeMenuCommand(this.fitCommand);
                            this.fitCommand = null;
                        }
                        this.cursorState = 1;
                        this.cursorX = (this.frameWidth / 2);
                        this.cursorY = (this.frameHeight / 2);
                    } else {
                        this.fitToScreen = false;
                    }
                }
                if (!this.viewerMode) {
                    this.updateSoftKeys();
                }
                if (!this.viewerMode) {
                    if ((this.scaledWidth >= this.frameWidth * 2) && (this.scaledHeight >= this.frameHeight * 2)) {
                        if (this.zoomInCommand == null) {
                            this.zoomInCommand = addMenuCommand(this, app.magnifierLabel, 8, 5);
                        }
                        if (this.menuCommand == null) {
                            this.menuCommand = addMenuCommand(this, app.zoomInLabel, 8, 6);
                        }
                    } else {
                        if (this.zoomInCommand != null) {
                            removeMenuCommand(this.zoomInCommand);
                        }
                        this.zoomInCommand = null;
                        if ((this.scaledWidth > this.frameWidth) && (this.scaledHeight > this.frameHeight)) {
                            if (this.menuCommand == null) {
                                this.menuCommand = addMenuCommand(this, app.zoomInLabel, 8, 6);
                            }
                        }
                    }
                }
                // Caps the zoom frame at the smaller of the frame size and the view size, and
                // pulls the cursor back inside.
                if (!this.viewerMode) {
                    this.maxCursorX = this.frameWidth;
                    if (this.frameWidth > this.viewWidth) {
                        this.maxCursorX = this.viewWidth;
                    }
                    this.maxCursorY = this.frameHeight;
                    if (this.frameHeight > this.viewHeight) {
                        this.maxCursorY = this.viewHeight;
                    }
                    if (this.cursorX > this.maxCursorX) {
                        this.cursorX = this.maxCursorX;
                    }
                    if (this.cursorY > this.maxCursorY) {
                        this.cursorY = this.maxCursorY;
                    }
                }
                // The first header marks the connection as live, turns the pointer on and shows
                // the main screen if no other screen is up.
                if (!this.connected) {
                    this.connected = true;
                    this.cursorState = 1;
                    if (this.app.screenState == main.SCREEN_NONE) {
                        this.setMode(MODE_MAIN);
                    }
                    this.updateSoftKeys();
                }
                i = 100;
                // A header answers every outstanding request, so pending scrolls are cleared and
                // keys are accepted again.
                this.pendingFrames = 0;
                this.frameScale = zoom;
                this.awaitingFrame = false;
            }
            // Image messages before the first header are dropped.
            if (!this.frameStarted) {
                return;
            }
            if (HandledData[0] == 2) { //answer to a scroll request
                i = 1000;
                j += 1;
                this.pendingFrames -= 1;
                if (this.pendingFrames < 0) {
                    this.pendingFrames = 0;
                }
            }
            i++;
            int realX = readShort(HandledData, j + 0);
            int realY = readShort(HandledData, j + 2);
            int frameX = realX;
            int frameY = realY;
            Image localImage = null;
            // Images are decoded only once the view they belong to is known.
            if (!this.awaitingFrame) {
                byte[] readImage = HandledData;
                int imageLength = length - (j + 8);
                int startImage = j + 8;
                i++;
                if (this.bitDepth != 24) {
                    if ((HandledData[(j + 8)] & 0xFF) != 137 || HandledData[(j + 9)] != 80 ||
                            HandledData[(j + 10)] != 78 || HandledData[(j + 11)] != 71) { //no PNG signature: rebuild the header
                        i = 50;
                        i++;
                        // Built once: loaded bytes transformed by a BlockCipher keyed from a
                        // Digest of main.errorLabel.
                        if (this.keyBuffer == null) {
                            BlockCipher localDigest1 = new BlockCipher();
                            i++;
                            this.keyBuffer = Util.loadKeyBytes("p", 896);
                            i++;
                            Digest localSeeder = new Digest();
                            localSeeder.update(main.errorLabel);
                            localDigest1.init(localSeeder.getKeyBytes());
                            i++;
                            this.keyBuffer = localDigest1.transform(this.keyBuffer, 0, this.keyBuffer.length);
                            i++;
                        }
                        // The length (l2) and source offset (objWidth) of the block taken from
                        // keyBuffer depend on bitDepth.
                        int l2 = 18;
                        int objWidth = 28;
                        if (this.bitDepth == 4) {
                            l2 = 60;
                            objWidth = 46;
                        }
                        i++;
                        if (this.bitDepth == 8) {
                            l2 = 780;
                            objWidth = 106;
                        }
                        i = 80;
                        // Rebuilt layout: 16 bytes from keyBuffer, width at 16 and height at 20 as
                        // 4-byte values, bitDepth at 24, 4 tag bytes at 25, a checksum over bytes
                        // 12..28 at 29, l2 bytes from keyBuffer, the received data, and 12 closing
                        // bytes from keyBuffer offset 16. Example: 8-bit with 1000 data bytes
                        // gives 33+780+1000+12 = 1825.
                        int l3 = 33 + l2 + imageLength + 12;
                        if ((this.frameBuffer == null) || (l3 > this.frameBuffer.length)) {
                            this.frameBuffer = new byte[l3];
                        }
                        System.arraycopy(this.keyBuffer, 0, this.frameBuffer, 0, 16);
                        i++;
                        System.arraycopy(Util.longToBytes(readShort(HandledData, j + 4)), 0, this.frameBuffer, 16, 4);
                        i++;
                        System.arraycopy(Util.longToBytes(readShort(HandledData, j + 6)), 0, this.frameBuffer, 20, 4);
                        i++;
                        this.frameBuffer[24] = this.bitDepth;
                        i++;
                        System.arraycopy(Util.tagBytes(3L), 0, this.frameBuffer, 25, 4);
                        i++;
                        this.headerChecksum.reset();
                        this.headerChecksum.update(this.frameBuffer, 12, 17);
                        i++;
                        System.arraycopy(Util.longToBytes(this.headerChecksum.value()), 0, this.frameBuffer, 29, 4);
                        i++;
                        System.arraycopy(this.keyBuffer, objWidth, this.frameBuffer, 33, l2);
                        i++;
                        System.arraycopy(HandledData, startImage, this.frameBuffer, 33 + l2, imageLength);
                        i++;
                        System.arraycopy(this.keyBuffer, 16, this.frameBuffer, l3 - 12, 12);
                        imageLength = l3;
                        readImage = this.frameBuffer;
                        startImage = 0;
                    }
                }
                i = -1;
                try {
                    localImage = Image.createImage(readImage, startImage, imageLength);
                } catch (Exception e) {
                    Util.logError("sc_-1" + startImage + " " + imageLength, this, e);
                }
                i = -2;
            }
            i++;
            // Moves the image origin into the canvas orientation and, when the view shows only
            // part of the desktop, from remote to screen pixels: (x - offsetX) / frameScale.
            // Example: x 400, offsetX 300 and frameScale 2 give 50.
            if (localImage != null) {
                if (rotation == 2) {
                    int k2 = frameX;
                    frameX = frameY;
                    if ((this.scaledWidth != this.remoteWidth) && (this.scaledHeight != this.remoteHeight)) {
                        frameY = this.remoteHeight - (k2 + localImage.getHeight() * this.frameScale);
                    } else {
                        frameY = this.frameHeight - (k2 + localImage.getHeight());
                    }
                }
                if (rotation == 1) {
                    int k2 = frameY;
                    frameY = frameX;
                    if ((this.scaledWidth != this.remoteWidth) && (this.scaledHeight != this.remoteHeight)) {
                        frameX = this.remoteWidth - (k2 + localImage.getWidth() * this.frameScale);
                    } else {
                        frameX = this.frameWidth - (k2 + localImage.getWidth());
                    }
                }
                if ((this.scaledWidth != this.remoteWidth) && (this.scaledHeight != this.remoteHeight)) {
                    frameX = (frameX - this.offsetX) / this.frameScale;
                    frameY = (frameY - this.offsetY) / this.frameScale;
                }
            }
            // Called for every message; outside viewer mode it returns at once, and in viewer mode
            // it acts only when fit or zoom has changed.
            this.applyViewerZoom();
            i++;
            // Outside viewer mode the image is drawn only when its origin falls inside the view.
            if ((this.viewerMode) || ((!this.awaitingFrame) && (frameX < this.viewWidth) && (frameY < this.viewHeight))) {
                if (localImage != null) {
                    try {
                        // In viewer mode the image goes to the codec with remote coordinates and
                        // framePending is set. Until run has rendered it, handleCommand does not
                        // pass further messages here.
                        if (this.viewerMode) {
                            if (rotation == 2) {
                                int k2 = realX;
                                realX = realY;
                                realY = this.remoteHeight - (k2 + localImage.getHeight());
                            }
                            if (rotation == 1) {
                                int k2 = realY;
                                realY = realX;
                                realX = this.remoteWidth - (k2 + localImage.getWidth());
                            }
                            this.frameCodec.submit(localImage, realX, realY);
                            this.framePending = true;
                            return;
                        }
                        this.backBuffer.getGraphics().drawImage(localImage, frameX, frameY, 0);
                    } catch (Exception e) {
                        Util.logError("sc_-2" + frameX + " " + frameY, this, e);
                    }
                } else {
                    // Logged when no image could be made from the data.
                    Util.logError("sc_ci", this, null);
                }
            }
            this.repaintScreen();
        } catch (Exception e) {
            Util.logError("sd" + i, this, e);
        }
    }

    /**
     * With rec true, appends a copy of the current payload, creating the queue and a Recorder on
     * the first call. With rec false, removes and returns the oldest queued message, or null when
     * the queue is empty.
     */
    public synchronized byte[] transferOutput(boolean rec) { //queues received data for the recorder, or takes the next one
        if (rec) {
            if (this.outQueue == null) {
                this.outQueue = new Vector();
                new Recorder(this);
            }
            // A copy, so the queued bytes stay fixed when payload changes.
            byte[] content = new byte[main.connection.payload.length];
            System.arraycopy(main.connection.payload, 0, content, 0, main.connection.payload.length);
            this.outQueue.addElement(content);
            return null;
        }
        if (this.outQueue.size() > 0) {
            byte[] content = (byte[]) this.outQueue.elementAt(0);
            this.outQueue.removeElementAt(0);
            return content;
        }
        return null;
    }
}

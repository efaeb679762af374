/*
 * Shows a remote desktop on a phone canvas and turns key presses, soft commands and stylus events
 * into text messages for the connection. Frames arrive through handleCommand with both arguments
 * null: a type 1 header sets the view geometry, and later tiles are decoded and drawn into
 * screenImage. paintScreen then draws screenImage with the pointer, zoom box, key menu and other
 * overlays on top. Keys pass through keyPressed, dispatchEvent and processKey, and cursorState
 * decides what each key does; sendKeyEvent builds the K, M and S messages. dispatchEvent is
 * synchronized, so painting, commands and input run one at a time, and a background thread in run
 * handles timeouts such as the single-click delay and key-menu expiry.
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
 * Implements CommandListener because it receives commands both from itself and from the lists and
 * text box it shows. Implements Runnable so the constructor can start its own timer thread.
 */
public class RemoteScreenCanvas extends CommandListCanvas implements CommandListener, Runnable {
    /**
     * Local drawing area in device pixels. It does not swap with orientation; displayWidth and
     * displayHeight hold the rotated sizes.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Remote desktop coordinates of the top-left corner of the area being shown. In rotated
     * orientations they are stored in local axes.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Size of the whole remote desktop as reported in the last type 1 header.
     */
    public int remoteWidth = 0;
    public int remoteHeight;
    /**
     * Size of the remote area currently requested. It equals remoteWidth and remoteHeight when the
     * whole desktop is shown.
     */
    public int viewWidth = 0;
    public int viewHeight = 0;
    /**
     * Size in pixels of the image the header says will be sent. cursorX and cursorY are measured
     * in this space, and sendKeyEvent scales them by view/full to get remote coordinates.
     */
    public int fullWidth;
    public int fullHeight;
    /**
     * Width and height as seen in the current orientation. The constructor swaps them when
     * orientation2 is not 0, and the oriented drawing helpers use them.
     */
    public int displayWidth;
    public int displayHeight;
    /**
     * Current interaction mode, one of the MODE_ constants. handleCommand uses it to tell which
     * list or text box a command came from.
     */
    private volatile int mode = -1;
    private volatile int pendingMode;
    /**
     * The payload most recently taken from the connection. readShort reads from this buffer, so it
     * must be set before any readShort call.
     */
    private byte[] frameBuffer;
    private main mainApp;
    /**
     * Off-screen copy of the remote desktop. Tiles are drawn into it, scrolling replaces it with a
     * shifted copy, and paintScreen draws it at the origin.
     */
    public volatile Image screenImage;
    /**
     * When set, keys and shortcuts chosen in the pickers are inserted into typedText at the caret
     * and the text box is shown again. When clear, they are sent at once.
     */
    private boolean keysFromText;
    private boolean shortcutsFromText;

    /**
     * Indices are shared with keyShortNames. Index 17 must stay the F 1-12 entry, which the key
     * picker finds by position, and the first three are the names listed only when keysFromText is
     * set.
     */
    private String[] keyNames = new String[] {
/*0*/ "Shift", "Ctrl", "Alt", "Escape", "Backspace", "Enter",
/*6*/ "Tab", "Up", "Down", "Left", "Right",
/*11*/ "PageUp", "PageDown", "Home", "End", "Space", "Delete", 
/*17*/ "F 1-12", "Windows+", "Windows", "Menu"
    };

    /**
     * Token sent in place of the display name at the same index; an empty string means keyNames is
     * sent as is. For example, choosing PageUp sends "#PgUp", while Tab sends "#Tab".
     */
    private String[] keyShortNames = new String[] {
"",    "",   "",  "Esc", "vk08",  "",
"",    "",    "",   "",  "",  "PgUp",
"PgDn",  "",     "",  "Sp",  "Del", "",
"RWin", "LWin", "App"
};
    /**
     * Label and token pairs. The shortcut list shows only the even entries, so list index i sends
     * element 2i+1; for example, index 7 ("Close (Alt+F4)") sends "#Alt#F04".
     */
    private String[] shortcutLabels = new String[] {
        "Undo (Ctrl+Z)", "#Ctrlz",
        "Copy (Ctrl+C)", "#Ctrlc",
        "Cut (Ctrl+X)", "#Ctrlx",
        "Paste (Ctrl+V)", "#Ctrlv",
        "Select all (Ctrl+A)", "#Ctrla",
        "Save (Ctrl+S)", "#Ctrls",
        "Find (Ctrl+F)", "#Ctrlf",
        "Close (Alt+F4)", "#Alt#F04",
        "Switch task (Alt+Esc)", "#Alt#Esc",
        "Start menu (Windows)", "#LWin",
        "My Computer (Windows+E)", "#Wine",
        "Search files (Windows+F)", "#Winf",
        "Search computers (Ctrl+Windows+F)", "#Ctrl#Winf",
        "Minimize all (Windows+M)", "#Winm", 
        "Restore all (Windows+Shift+M)", "#Win#Shiftm", 
        "System properties (Windows+Break)", "#Win#vk13", 
        "Run (Windows+R)", "#Winr", 
        "Task manager (Ctrl+Shift+Esc)", "#Ctrl#Shift#Esc", 
        "Lock keyboard (Windows+L)", "#Winl",
        "Ctrl+Alt+Del", "#CtrlAltDel"
    };


    /**
     * Text being edited in the keyboard text box. It keeps its value between visits, and event 30
     * appends appendText to it.
     */
    public String typedText ;
    public String appendText;
    /**
     * Selects how keys and painting behave: 0 is the zoom box, 1 the pointer, 2 arrow-key
     * scrolling, 3 direct typing, and -1 shows none of these. The start value is -1.
     */
    public volatile int cursorState = -1;
    public volatile int cursorX;
    public volatile int cursorY;
    /**
     * Pointer movement per key press, in fullWidth pixels. It grows while keys repeat within 500
     * ms.
     */
    public volatile int moveStep;
    /**
     * zoomLevel is the zoom of the view actually requested. zoomTarget is the zoom chosen by
     * setZoom, which is copied into zoomLevel only when sendKeyEvent(1) sends the request.
     */
    public volatile int zoomLevel = 1;
    public volatile int zoomTarget = 1;
    /**
     * Number of scroll requests sent but not yet acknowledged by a type 2 frame. sendKeyEvent
     * refuses new scrolls once it reaches 1, or 3 when side keys are shown.
     */
    public volatile int actionCount;
    /**
     * Size of the zoom box in fullWidth pixels, computed by setZoom from the chosen zoom.
     */
    public volatile int cursorBoxWidth;
    public volatile int cursorBoxHeight;
    /**
     * Bounds for the zoom box: the smaller of the image size and the local screen size, set on
     * every header.
     */
    public volatile int maxCursorX;
    public volatile int maxCursorY;
    private long lastKeyTime = 0;
    /**
     * Time of the first select-key press in pointer mode, or 0. A second press before the run loop
     * times it out becomes a double click; after 500 ms the loop sends a single click.
     */
    private long selectPressTime = 0;
    public Command menuCommand = null;
    public Command resizeCommand = null;
    public Command zoomCommand;
    public Command refreshCommand = null;
    public Command softCommand = null;
    /**
     * Prefix placed before every key token that the pickers insert or send.
     */
    private String keyPrefix = "#";
    /**
     * Caret position saved when leaving the text box. The pickers insert their tokens at this
     * index.
     */
    private int caretPosition;
    /**
     * Scale used to map incoming tile positions back to local pixels. It is copied from zoomLevel
     * when a header arrives, so it matches the view the server is sending.
     */
    private int pixelScale = 1;
    public volatile boolean connected = false;
    public volatile boolean menuShown = false;
    /**
     * True while a view request is waiting for its header. Keys are ignored, most commands are
     * refused and incoming tiles are not drawn until a type 1 frame clears it.
     */
    public volatile boolean busy = false;
    /**
     * Makes the next paint clear the whole screen to black once.
     */
    public volatile boolean needsRepaint = true;
    public volatile boolean modifierActive = false;
    public boolean hasTitleIcon;
    public boolean sideKeysHidden = false;
    /**
     * Header material, decoded once on the first non-raw tile and cached for every later tile.
     */
    private byte[] encryptKey = null;
    /**
     * Format byte from the last header. 24 means tiles are already complete images; other values
     * choose which stored parts are used to rebuild the header.
     */
    private byte frameType;
    private Checksum checksumCodec;
    /**
     * Set for the length of each dispatchEvent. keyPressed checks it to drop keys during a
     * callback when side keys are hidden.
     */
    public volatile boolean inCallback = false;
    private Displayable currentDisplayable = null;
    /**
     * Display rotation read from settings: 0 upright, 1 and 2 the two rotated layouts. Header
     * fields and outgoing coordinates are swapped according to it.
     */
    public int orientation2;
    /**
     * Offset subtracted when drawing the pointer image in the rotated layouts: 13 for orientation
     * 1, 8 vertically for orientation 2.
     */
    public int landscapeOffsetX = 0;
    public int landscapeOffsetY = 0;
    /**
     * Stays false until the first type 1 header, so tiles that arrive earlier are ignored.
     */
    public boolean frameStarted = false;
    public boolean touchMode = false;
    /**
     * Last zoom picked with key 7. It cycles downward through 3, 2, 1.
     */
    public int zoomSetting = 3;
    // Set by handleKey so that processKey skips the menu and direct-input handling
    private int suppressKeys = 0;
    /**
     * Device key codes for the select and menu soft keys, copied from the app settings at
     * construction.
     */
    private int selectKey = 0;
    private int menuKey = 0;
    public Thread thread;
    private Object logoImage = null;
    private int logoWidth;
    private int logoHeight;
    /**
     * Idle time before the logo appears; run rescales it once at startup.
     */
    protected int logoDelay = 75304;
    /**
     * Last time the key menu was used; run closes the menu 3 s after it.
     */
    private long menuOpenedAt;
    /**
     * Set only around the zoom request in key 8 handling so that sendKeyEvent leaves the cursor in
     * scroll state 2 rather than pointer state 1.
     */
    private boolean zoomFlag = false;
    public boolean keyMenuOpen = false;
    public boolean fitToScreen = true;
    private Command directInputCommand = null;
    private Vector keyMenuItems;
    /**
     * menuScrollBase is the item drawn leftmost and menuScrollOffset is the highlighted item's
     * distance from it, wrapping around keyMenuItems. paintScreen keeps the highlight visible.
     */
    public int menuScrollBase;
    public int menuScrollOffset;
    public int keyMenuMode;
    private int keyMenuSection = 0;
    private Font smallFont;
    private Font boldFont;
    private Font italicFont;
    private int fontHeight;
    /**
     * Modifier tokens collected from the key menu, such as "#Ctrl#Alt". They are put in front of
     * the next key sent and then cleared.
     */
    private String pendingKeys="";
    /**
     * Key-menu entries that act on the menu itself: index 0 and 1 switch direct typing on and off,
     * 2 to 5 collect modifiers, and 6 opens the function-key list.
     */
    private String[] modifierNames = new String[] {
        "Direct ON", "Direct OFF", "Ctrl", "Alt", "Shift", "Win", "F 1-12"
    };
    /**
     * Items of the key menu. Only one of the first two is shown, and the modifier and F entries
     * are matched against modifierNames by reference; this works because both arrays hold the same
     * string literals, which Java interns.
     */
    private String[] keyMenuEntries = new String[] {
        "Direct ON", "Direct OFF", "#", "Tab", "PageUp", "PageDown",
        "Home", "End", "Delete", "Windows", "Menu",
        "Win", "Ctrl", "Alt", "Shift", "F 1-12"
    };
    private TouchPad stylusPad = null;
    public static final String STYLUS_FLAG = "STYLUS";
    /**
     * Marker square drawn on top of the screen by paint, at dotX, dotY when dotVisible is set.
     */
    boolean dotVisible = false;
    boolean dotFlag = false;
    int dotX = 150;
    int dotY = 150;
    /**
     * Records which scroll label the soft command shows: true after scrollOnLabel was added, false
     * after scrollOffLabel.
     */
    private boolean helpMode;

    /**
     * Values for mode, passed to switchMode.
     */
    public static int MODE_MAIN = 0;
    public static int MODE_MENU_ONE = 1;

    public static int MODE_MENU_SIZE = 2;
    public static int MODE_TEXT_INPUT = 3;

    public static int MODE_KEY_PICKER = 4;

    public static int MODE_FKEY_PICKER = 5;

    public static int MODE_STRING_PICKER = 6;
    public static int MODE_SHORTCUT_PICKER = 7;

    /**
     * Reads the device settings, creates a black screenImage, sends the orientation to the server
     * and starts the timer thread. main.updateScreenSize runs first because screenWidth and
     * drawHeight are read right after it.
     */
    public RemoteScreenCanvas(main app) {
        main.updateScreenSize(this);
        // Touch-style menus are used only when a menu key is configured and the fsm setting is 1.
        if (main.aMenuSetting != 0) {
            main.getInstance();
            if (main.settings.getInt(main.fsmKey) == 1) {
                this.touchMode = true;
            }
        }
        this.selectKey = main.aSelectSetting;
        this.menuKey = main.aMenuSetting;
        this.screenWidth = main.screenWidth;
        this.displayWidth = main.screenWidth;
        this.screenHeight = main.drawHeight;
        this.displayHeight = main.drawHeight;
        this.screenImage = Image.createImage(this.screenWidth, main.drawHeight);
        Graphics g = this.screenImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, main.drawHeight);
        this.mainApp = app;
        addMenuCommand(this, main.helpLabel, 5, 13);
        addMenuCommand(this, main.backLabel, 2, 14);
        this.checksumCodec = new Checksum();
        // For a rotated display the logical display size is the device size with width and height
        // swapped.
        this.orientation2 = main.settings.getInt(main.deskOrKey);
        if (this.orientation2 != 0) {
            this.displayWidth = this.screenHeight;
            this.displayHeight = this.screenWidth;
        }
        // The code sent in "D O" swaps 1 and 2 and keeps 0, so orientation 1 is sent as 2 and
        // orientation 2 as 1.
        int orientationCode = this.orientation2;
        if (this.orientation2 != 0) if (this.orientation2 == 1) {
            orientationCode = 2;
        } else {
            orientationCode = 1;
        }

        if (main.connection != null) main.connection.enqueue(new StringBuffer().append("D O ").append(orientationCode).toString(), false, null);
        if (this.orientation2 == 1) this.landscapeOffsetX = 13;
        if (this.orientation2 == 2) this.landscapeOffsetY = 8;
        super.setOrientation(this.orientation2);
        if (main.settings.getInt("E21") != 0) this.sideKeysHidden = true;
        this.smallFont = Font.getFont(0, 0, 8);
        this.boldFont = Font.getFont(0, 1, 8);
        this.italicFont = Font.getFont(0, 2, 8);
        this.fontHeight = this.smallFont.getHeight();
        // The stylus pad is created at startup only when a previous pointer event stored the
        // STYLUS flag; otherwise dispatchEvent creates it on the first touch.
        if (main.settings.getInt(STYLUS_FLAG) != 0) {
            this.stylusPad = new TouchPad(app, this);
            this.stylusPad.ignoreUntilRelease = false;
        }
        // Any failure to start the thread is ignored, which leaves the timeouts in run inactive.
        try {
            this.thread = new Thread(this);
            this.thread.start();
        } catch (Exception e) {}
    }

    /**
     * Painting goes through dispatchEvent so it cannot run at the same time as a command or key.
     * The base class paints its menu after the screen, and the marker dot is drawn last.
     */
    protected void paint(Graphics g) {
        dispatchEvent(1, null, null, g, 0, 0);
        super.paint(g);
        if (this.dotVisible) {
            g.setColor(0);
            g.fillRect(this.dotX, this.dotY, 7, 7);
            g.setColor(16777215);
            g.fillRect(this.dotX + 2, this.dotY + 2, 3, 3);
        }
    }

    /**
     * Draws layers in order: a one-time clear, the desktop image, then the direct-input icon, the
     * pending-modifier label, the key menu, the logo, the title icon, the cursor, a black strip
     * below the drawing area and the stylus overlay. Any exception skips the rest of the frame.
     */
    protected void paintScreen(Graphics g) {
        try {
            // Full-screen mode is switched on here, inside paint, when the base class asked for it
            // to be deferred.
            if (this.deferredFullScreen) {
                setFullScreenMode(true);
                this.deferredFullScreen = false;
            }
            if (this.needsRepaint) {
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, main.screenHeight);
                this.needsRepaint = false;
            }
            if (this.screenImage != null) g.drawImage(this.screenImage, 0, 0, 0);
            if (this.cursorState == 3) drawImageOriented(g, Util.loadImage(13, this.orientation2), 20, 5);
            // Shows collected modifiers as a centred box. For example, "#Ctrl#Alt" is displayed as
            // "Ctrl+Alt+".
            if (this.pendingKeys.length() > 0) {
                g.setFont(this.smallFont);
                String keyPath = this.pendingKeys.substring(1);
                String keyLabel = new StringBuffer().append(keyPath.replace('#', '+')).append('+').toString();
                g.setColor(16777215);
                int labelWidth = this.smallFont.stringWidth(keyLabel) + 6;
                fillOriented(g, (this.displayWidth - labelWidth) / 2, 0, labelWidth, this.fontHeight + 4);
                g.setColor(0);
                drawStringOriented(g, keyLabel, this.displayWidth / 2, 3);
                drawRectOriented(g, (this.displayWidth - labelWidth) / 2, 0, labelWidth, this.fontHeight + 4);
            }
            if (this.keyMenuOpen) {
                g.setFont(this.smallFont);
                int menuTop = this.displayHeight - this.fontHeight - 4;
                int visibleCount = 0;
                // When the highlight moves right, check whether it still fits. An offset past the
                // end moves the base one step, with wraparound, and puts the highlight on the last
                // item.
                if (this.menuScrollOffset > 0) {
                    if (this.menuScrollOffset >= this.keyMenuItems.size()) {
                        this.menuScrollBase++;
                        if (this.menuScrollBase >= this.keyMenuItems.size()) this.menuScrollBase = 0;
                        this.menuScrollOffset = this.keyMenuItems.size() - 1;
                    }
                    int usedWidth = 1;
                    int itemIndex = this.menuScrollBase + this.menuScrollOffset;
                    if (itemIndex >= this.keyMenuItems.size()) itemIndex -= this.keyMenuItems.size();
                    // Measures item widths backward from the highlighted item toward the base,
                    // using the same fonts as drawing, until the row is full or the base is
                    // reached.
                    do {
                        String item = (String) this.keyMenuItems.elementAt(itemIndex);
                        // In the main key menu, item 0 is bold and the four items before the last
                        // are italic. With 15 items, indices 10 to 13 are Win, Ctrl, Alt and
                        // Shift. In section mode every item is bold.
                        if (this.keyMenuMode == 0) if (this.keyMenuSection != 0) usedWidth += this.boldFont.stringWidth(item); else if (itemIndex == 0) usedWidth += this.boldFont.stringWidth(item); else if (itemIndex >= this.keyMenuItems.size() - 5 && itemIndex < this.keyMenuItems.size() - 1 && this.keyMenuMode == 0) usedWidth += this.italicFont.stringWidth(item); else usedWidth += this.smallFont.stringWidth(item);
                        if (this.keyMenuMode == 1) usedWidth += this.smallFont.stringWidth(item);
                        usedWidth += 6;
                        visibleCount++;
                        if (--itemIndex == -1) itemIndex = this.keyMenuItems.size() - 1;
                    } while (usedWidth < this.displayWidth && visibleCount - 1 != this.menuScrollOffset && visibleCount < this.keyMenuItems.size());
                    // If the items overflow, the base moves right so that the highlighted item
                    // becomes the last one that fits. visibleCount drops by 2 to discount the item
                    // that overflowed.
                    if (usedWidth >= this.displayWidth) {
                        visibleCount -= 2;
                        this.menuScrollBase += this.menuScrollOffset - visibleCount;
                        if (this.menuScrollBase >= this.keyMenuItems.size()) this.menuScrollBase -= this.keyMenuItems.size();
                        this.menuScrollOffset -= this.menuScrollOffset - visibleCount;
                    }
                }
                // Moving left past the base shifts the base instead, wrapping to the end of the
                // list, so the highlight stays at the first visible place.
                if (this.menuScrollOffset < 0) {
                    this.menuScrollBase += this.menuScrollOffset;
                    if (this.menuScrollBase < 0) this.menuScrollBase = this.keyMenuItems.size() + this.menuScrollBase;
                    this.menuScrollOffset = 0;
                }
                int scroll = this.menuScrollBase;
                int drawX = 1;
                int drawn = 0;
                g.setFont(this.smallFont);
                // Stylus hit regions are rebuilt each paint so they match the items actually
                // drawn.
                if (this.stylusPad != null) this.stylusPad.clearRegions();
                // Draws items left to right from the base, wrapping around the list, until the
                // screen width is used or every item is drawn once. The highlighted item is drawn
                // in inverted colours.
                do {
                    if (this.keyMenuMode == 0) if (this.keyMenuSection != 0) g.setFont(this.boldFont); else if (scroll == 0) g.setFont(this.boldFont); else if (scroll >= this.keyMenuItems.size() - 5 && scroll < this.keyMenuItems.size() - 1 && this.keyMenuMode == 0) g.setFont(this.italicFont);
                    String item = (String) this.keyMenuItems.elementAt(scroll);
                    int stringWidth = g.getFont().stringWidth(item);
                    if (drawn == this.menuScrollOffset) g.setColor(0); else g.setColor(16777215);
                    fillOriented(g, drawX, menuTop, stringWidth + 6, this.displayHeight - menuTop);
                    if (this.stylusPad != null) this.stylusPad.addRegion(drawX, menuTop, stringWidth + 6, this.displayHeight - menuTop);
                    if (drawn == this.menuScrollOffset) g.setColor(16777215); else g.setColor(0);
                    drawStringOriented(g, item, drawX + 2 + stringWidth / 2, menuTop + 3);
                    g.setColor(0);
                    // Restores the plain font after the bold or italic items so the next item is
                    // measured correctly.
                    if (scroll == 0) g.setFont(this.smallFont);
                    if (scroll >= this.keyMenuItems.size() - 5 && scroll < this.keyMenuItems.size() - 1 && this.keyMenuMode == 0) g.setFont(this.smallFont);
                    drawLineOriented(g, drawX - 1, menuTop, drawX - 1, this.displayHeight);
                    drawX += stringWidth + 6;
                    scroll++;
                    if (scroll >= this.keyMenuItems.size()) scroll = 0;
                    drawn++;
                } while (drawX < this.displayWidth && drawn < this.keyMenuItems.size());
                g.setColor(0);
                drawLineOriented(g, drawX, menuTop, drawX, this.displayHeight);
                drawLineOriented(g, 0, menuTop, drawX, menuTop);
                drawLineOriented(g, 0, this.displayHeight - 1, drawX, this.displayHeight - 1);
            }
            if (this.logoImage != null) drawImageOriented(g, (Image) this.logoImage, (this.displayWidth - this.logoWidth) / 2, (this.displayHeight - this.logoHeight) / 2);
            if (this.hasTitleIcon) {
                int width = this.screenWidth;
                if (this.orientation2 != 0) width = this.screenHeight;
                g.setColor(16777215);
                fillOriented(g, width / 2 - 6, 5, 12, 12);
                drawImageOriented(g, Util.loadImage(6, this.orientation2), width / 2 - 6, 5);
            }
            // While modifierActive is set, its icon replaces the cursor. Otherwise state 0 draws
            // the zoom box with a black and a white outline, state 1 the pointer image and state 2
            // the scroll icon.
            if (this.modifierActive) drawImageOriented(g, Util.iconImage(16), 20, 5); else {
                if (this.cursorState == 0) {
                    g.setColor(0);
                    g.drawRect(this.cursorX, this.cursorY, this.cursorBoxWidth, this.cursorBoxHeight);
                    g.setColor(16777215);
                    g.drawRect(this.cursorX + 1, this.cursorY + 1, this.cursorBoxWidth - 2, this.cursorBoxHeight - 2);
                }
                if (this.cursorState == 1) g.drawImage(Util.loadImage(3, this.orientation2), this.cursorX - this.landscapeOffsetX, this.cursorY - this.landscapeOffsetY, 0);
                if (this.cursorState == 2) drawImageOriented(g, Util.loadImage(0, this.orientation2), 20, 5);
            }
            // Fills the part of the device screen below the drawing height with black.
            if (main.screenHeight != this.screenHeight) {
                g.setColor(0);
                g.fillRect(0, this.screenHeight, this.screenWidth, main.screenHeight - this.screenHeight);
            }
            if (this.stylusPad != null) if (this.cursorState != 3) this.stylusPad.paint(g);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the screen for newMode and adds the matching commands. List modes build a List, or in
     * touch mode add commands to the canvas menu. mode is set before the new displayable is shown
     * and given this as its listener.
     */
    public void switchMode(int newMode) {
        List list = null;
        this.currentDisplayable = null;
        // Fast polling stays on only in main mode; every other mode turns it off.
        if (main.connection != null) main.connection.fastPolling = false;
        if (newMode == MODE_MAIN) {
            if (main.connection != null) main.connection.fastPolling = true;
            // Entering main mode while the connection's graphicsFlag is not set resets the zoom, sets
            // busy and requests the full view. graphicsFlag is then set so this happens only once.
            if (main.connection != null) if (!main.connection.graphicsFlag) {
                this.pixelScale = 1;
                this.zoomLevel = 1;
                this.busy = true;
                this.cursorState = 1;
                this.cursorX = this.fullWidth / 2;
                this.cursorY = this.fullHeight / 2;
                if (this.menuCommand != null) removeMenuCommand(this.menuCommand);
                this.menuCommand = null;
                main.connection.graphicsFlag = true;
                updateSoftKeys();
                sendKeyEvent(2, null);
            }
            // The zoom-in command is offered whenever the requested area is larger than the image,
            // meaning the image is scaled down.
            if (this.viewWidth > this.fullWidth || this.viewHeight > this.fullHeight) if (this.menuCommand == null) this.menuCommand = addMenuCommand(this, main.zoomInLabel, 8, 6);
            // The mouse, keyboard, shortcut and direct-input commands are added once, on the first
            // main-mode entry after connecting. The magnifier also needs room for at least a 2x
            // zoom.
            if (this.connected && !this.menuShown) {
                this.menuShown = true;
                addMenuCommand(this, main.mouseLabel, 8, 4);
                if (this.zoomCommand == null) if (this.fullWidth * 2 < this.viewWidth && this.fullHeight * 2 < this.viewHeight) this.zoomCommand = addMenuCommand(this, main.magnifierLabel, 8, 5);
                addMenuCommand(this, main.keyboardLabel, 8, 8);
                addMenuCommand(this, "SendSC", 8, 10);
                if (this.directInputCommand == null) this.directInputCommand = addMenuCommand(this, main.dirInKey, 8, 12);
            }
            // The manual refresh command appears only when interval refresh is off.
            if (main.settings.getInt(main.intervalRefreshKey) == 0) {
                if (this.refreshCommand == null) this.refreshCommand = addMenuCommand(this, main.refreshLabel, 8, 11);
            } else {
                if (this.refreshCommand != null) removeMenuCommand(this.refreshCommand);
                this.refreshCommand = null;
            }
            this.currentDisplayable = this;
        }
        if (newMode == MODE_MENU_ONE) {
            // In touch mode the mouse menu becomes commands 100 to 103 plus a cancel command at
            // 104 on the canvas, so handleCommand sees them in main mode.
            if (this.touchMode) {
                toggleMenu();
                int index;
                for (index = 0; index < 4; index++) addMenuCommand(this, main.strings.get(new StringBuffer().append("M_").append(index).toString()), 8, 100 + index);
                addMenuCommand(this, main.cancelLabel, 3, 100 + index);
                this.currentDisplayable = this;
                return;
            } else {
                list = new List(main.strings.get(main.mouseLabel), 3);
                for (int index = 0; index < 4; index++) list.append(main.strings.get(new StringBuffer().append("M_").append(index).toString()), null);
                this.currentDisplayable = list;
                Util.addCommand(this.currentDisplayable, main.cancelLabel, 3, 9);
            }
        }
        if (newMode == MODE_MENU_SIZE) {
            list = new List(main.strings.get(main.magnifierLabel), 3);
            // Zoom choices are listed from 3 down to 1, keeping those whose zoomed area still fits
            // inside the view. Since fitting 3 implies fitting 2 and 1, the list is always k down
            // to 1.
            for (int index = 3; index > 0; index--) if (this.fullWidth * index < this.viewWidth && this.fullHeight * index < this.viewHeight) list.append(new StringBuffer().append("1 x ").append(Util.intToString(index)).toString(), null);
            // With only "1 x 1" available, zoom 1 is applied directly and no menu is shown.
            if (list.size() == 1) {
                setZoom(1);
                repaint();
                return;
            }
            if (this.touchMode) {
                toggleMenu();
                // Touch-mode zoom commands use priorities 201 to 203 for zoom 1 to 3, and 204
                // cancels.
                for (int index = 3; index > 0; index--) if (this.fullWidth * index < this.viewWidth && this.fullHeight * index < this.viewHeight) addMenuCommand(this, new StringBuffer().append("1 x ").append(Util.intToString(index)).toString(), 8, 200 + index);
                addMenuCommand(this, main.cancelLabel, 3, 204);
                this.currentDisplayable = this;
                return;
            } else {
                this.currentDisplayable = list;
                Util.addCommand(this.currentDisplayable, main.cancelLabel, 3, 9);
            }
        }
        if (newMode == MODE_TEXT_INPUT) {
            // The text box starts with the previous typedText and holds up to 1024 characters.
            // Event 30 raises the limit when text is appended.
            this.currentDisplayable = new TextBox(main.strings.get(main.keyboardLabel), this.typedText, 1024, 0);
            Util.addCommand(this.currentDisplayable, main.backLabel, 2, 9);
            Util.addCommand(this.currentDisplayable, main.sendLabel, 8, 2);
            Util.addCommand(this.currentDisplayable, main.insertKeyLabel, 8, 3);
            Util.addCommand(this.currentDisplayable, "InsertSC", 8, 4);
            Util.addCommand(this.currentDisplayable, main.getClipLabel, 8, 5);
            Util.addCommand(this.currentDisplayable, main.setClipLabel, 8, 6);
            Util.addCommand(this.currentDisplayable, main.clearLabel, 8, 7);
        }
        if (newMode == MODE_KEY_PICKER) {
            list = new List(main.strings.get(main.keysLabel), 3);
            this.currentDisplayable = list;
            // The first three names, Shift, Ctrl and Alt, are listed only when keysFromText is set.
            if (this.keysFromText) for (int index = 0; index < 3; index++) list.append(this.keyNames[index], null);
            for (int index = 3; index < this.keyNames.length; index++) list.append(this.keyNames[index], null);
            Util.addCommand(this.currentDisplayable, main.backLabel, 2, 9);
        }
        if (newMode == MODE_FKEY_PICKER) {
            // The title is keyNames[length - 4], the "F 1-12" entry.
            List fKeyList = new List(this.keyNames[this.keyNames.length - 4], 3);
            this.currentDisplayable = fKeyList;
            for (int index = 1; index < 13; index++) fKeyList.append(new StringBuffer().append("F ").append(Util.intToString(index)).toString(), null);
            Util.addCommand(this.currentDisplayable, main.backLabel, 2, 9);
        }
        if (newMode == MODE_SHORTCUT_PICKER) {
            List shortcutList = new List(main.strings.get("SendSC"), 3);
            this.currentDisplayable = shortcutList;
            for (int index = 0; index < this.shortcutLabels.length; index += 2) shortcutList.append(this.shortcutLabels[index], null);
            Util.addCommand(this.currentDisplayable, main.backLabel, 2, 9);
        }
        this.mode = newMode;
        if (this.currentDisplayable != null) {
            main.showDisplayable(this.currentDisplayable, null);
            Util.setListener(this.currentDisplayable, this);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        dispatchEvent(0, command, displayable, null, 0, 0);
    }

    /**
     * Routes every UI event through one lock: 0 command, 1 paint, 2 key (ignored while busy), 30
     * append text, and 300 to 599 pointer press, drag and release. inCallback marks the time spent
     * inside.
     */
    public synchronized void dispatchEvent(int event, Command command, Displayable displayable, Graphics g, int arg1, int arg2) {
        this.inCallback = true;
        if (event == 0) handleCommand(command, displayable);
        if (event == 1) paintScreen(g);
        if (event == 2) if (!this.busy) processKey(arg1);
        if (event == 30) {
            // Appends appendText and, if the text box is showing, raises its limit by 1024 before
            // setting the string so that the longer text fits.
            this.typedText = new StringBuffer().append(this.typedText).append(this.appendText).toString();
            if (this.mode == MODE_TEXT_INPUT) if (this.currentDisplayable instanceof TextBox) {
                ((TextBox) this.currentDisplayable).setMaxSize(this.typedText.length() + 1024);
                ((TextBox) this.currentDisplayable).setString(this.typedText);
            }
        }
        if (event >= 300 && event < 600) if (event > 100) {
            // Pointer events use event / 100 as the type, so 300, 400 and 500 pass 3, 4 and 5. The
            // first touch creates the stylus pad and stores the STYLUS flag for later sessions.
            int touchType = event / 100;
            if (this.stylusPad == null) {
                this.stylusPad = new TouchPad(this.mainApp, this);
                main.settings.setInt(STYLUS_FLAG, 1);
            }
            this.stylusPad.handlePointer(touchType, arg1, arg2);
        }
        this.inCallback = false;
    }

    /**
     * Handles both incoming frames (both arguments null) and commands. priority and id record how
     * far processing got, and the catch block logs them.
     */
    public void handleCommand(Command command, Displayable displayable) {
        int priority = -1;
        int id = 0;
        try {
            String placeholder = "";

            int pos = 0;
            if (command == null && displayable == null) {
                if (main.connection == null) return;
                // priority holds the negated frame type so a failure in frame handling logs which
                // type it was.
                this.frameBuffer = main.connection.payload;
                priority = -this.frameBuffer[0];
                id++;
                // Type 1 header layout, in little-endian shorts: x, y, view width and height,
                // remote width and height, image width and height, then one format byte. The tile
                // that follows starts at byte 18.
                if (this.frameBuffer[0] == 1) {
                    this.frameStarted = true;
                    id++;
                    pos++;
                    int firstValue = readShort(pos);
                    pos += 2;
                    int secondValue = readShort(pos);
                    pos += 2;
                    // If the view size in the header differs from the stored one, the zoom box
                    // falls back to the pointer and the cursor returns to the screen centre.
                    if (this.orientation2 == 0 && (readShort(pos) != this.viewWidth || readShort(pos + 2) != this.viewHeight) || this.orientation2 != 0 && (readShort(pos) != this.viewHeight || readShort(pos + 2) != this.viewWidth)) {
                        if (this.cursorState == 0) {
                            this.cursorState = 1;
                            if (this.menuCommand != null) removeMenuCommand(this.menuCommand);
                            this.menuCommand = null;
                            updateSoftKeys();
                        }
                        this.cursorX = this.screenWidth / 2;
                        this.cursorY = this.screenHeight / 2;
                    }
                    id = 10;
                    if (this.orientation2 == 0) {
                        this.viewWidth = readShort(pos);
                        pos += 2;
                        this.viewHeight = readShort(pos);
                        pos += 2;
                        this.remoteWidth = readShort(pos);
                        pos += 2;
                        this.remoteHeight = readShort(pos);
                        pos += 2;
                        this.fullWidth = readShort(pos);
                        pos += 2;
                        this.fullHeight = readShort(pos);
                        pos += 2;
                        this.offsetX = firstValue;
                        this.offsetY = secondValue;
                    }
                    // Rotated headers carry sizes in remote axes, so they are stored swapped. The
                    // offset is mirrored: for orientation 2 with remoteHeight 800, first value 100
                    // and viewHeight 300, offsetY = 800 - 400 = 400.
                    if (this.orientation2 != 0) {
                        this.viewHeight = readShort(pos);
                        pos += 2;
                        this.viewWidth = readShort(pos);
                        pos += 2;
                        this.remoteHeight = readShort(pos);
                        pos += 2;
                        this.remoteWidth = readShort(pos);
                        pos += 2;
                        this.fullHeight = readShort(pos);
                        pos += 2;
                        this.fullWidth = readShort(pos);
                        pos += 2;
                        if (this.orientation2 == 2) {
                            this.offsetX = secondValue;
                            this.offsetY = this.remoteHeight - (firstValue + this.viewHeight);
                        } else {
                            this.offsetY = firstValue;
                            this.offsetX = this.remoteWidth - (secondValue + this.viewWidth);
                        }
                    }
                    this.frameType = this.frameBuffer[pos];
                    pos++;
                    // When only part of the desktop is shown, a command to return to the full
                    // desktop is added and fitToScreen is cleared. When all of it is shown, the
                    // command is removed and the pointer is centred.
                    if (this.viewWidth != this.remoteWidth || this.viewHeight != this.remoteHeight) if (this.resizeCommand == null) this.resizeCommand = addMenuCommand(this, main.fullDeskLabel, 8, 7);
                    if (this.viewWidth != this.remoteWidth || this.viewHeight != this.remoteHeight) {
                        this.fitToScreen = false;
                    } else {
                        this.fitToScreen = true;
                        if (this.resizeCommand != null) {
                            removeMenuCommand(this.resizeCommand);
                            this.resizeCommand = null;
                        }
                        this.cursorState = 1;
                        this.cursorX = this.fullWidth / 2;
                        this.cursorY = this.fullHeight / 2;
                    }
                    updateSoftKeys();
                    // The magnifier needs at least 2x in both directions. Zoom-in is offered for
                    // any scale-down, and the magnifier is removed when 2x no longer fits.
                    if (this.viewWidth > this.fullWidth * 2 && this.viewHeight > this.fullHeight * 2) {
                        if (this.zoomCommand == null) this.zoomCommand = addMenuCommand(this, main.magnifierLabel, 8, 5);
                        if (this.menuCommand == null) this.menuCommand = addMenuCommand(this, main.zoomInLabel, 8, 6);
                    } else {
                        if (this.zoomCommand != null) removeMenuCommand(this.zoomCommand);
                        this.zoomCommand = null;
                        if (this.viewWidth > this.fullWidth && this.viewHeight > this.fullHeight) if (this.menuCommand == null) this.menuCommand = addMenuCommand(this, main.zoomInLabel, 8, 6);
                    }
                    // The cursor is clamped to the smaller of the image and the local screen. For
                    // example, a 320-wide image on a 240-wide screen gives maxCursorX 240.
                    this.maxCursorX = this.fullWidth;
                    if (this.fullWidth > this.screenWidth) this.maxCursorX = this.screenWidth;
                    this.maxCursorY = this.fullHeight;
                    if (this.fullHeight > this.screenHeight) this.maxCursorY = this.screenHeight;
                    if (this.cursorX > this.maxCursorX) this.cursorX = this.maxCursorX;
                    if (this.cursorY > this.maxCursorY) this.cursorY = this.maxCursorY;
                    // On the first header the canvas becomes connected and enters main mode,
                    // unless another screen is in front.
                    if (!this.connected) {
                        this.connected = true;
                        this.cursorState = 1;
                        if (this.mainApp.screenState == main.SCREEN_NONE) switchMode(MODE_MAIN);
                        updateSoftKeys();
                    }
                    // A header ends any pending view change: scroll credits reset, tile scaling
                    // follows the zoom just granted, and keys are accepted again.
                    id = 100;
                    this.actionCount = 0;
                    this.pixelScale = this.zoomLevel;
                    this.busy = false;
                }
                if (!this.frameStarted) return;
                // A type 2 frame acknowledges one scroll; one extra byte is skipped before its
                // tile.
                if (this.frameBuffer[0] == 2) {
                    id = 1000;
                    pos++;
                    this.actionCount--;
                    if (this.actionCount < 0) this.actionCount = 0;
                }
                id++;
                // Tile layout from pos: x, y, width and height as little-endian shorts, then image
                // bytes from pos + 8 to the end of the frame.
                int firstValue = readShort(pos);
                int secondValue = readShort(pos + 2);
                Image decoded = null;
                if (!this.busy) {
                    byte[] decodedPayload = this.frameBuffer;
                    int payloadLength = this.frameBuffer.length - (pos + 8);
                    int payloadStart = pos + 8;
                    id++;
                    // Except for format 24, the tile carries only image data. A complete image is
                    // built as: 16 stored bytes, width at 16, height at 20, format byte at 24, 4
                    // tag bytes at 25, a checksum of bytes 12 to 28 at 29, keyLength stored bytes,
                    // the tile data, and 12 stored bytes at the end.
                    if (this.frameType != 24) {
                        id = 50;
                        id++;
                        if (this.encryptKey == null) {
                            BlockCipher cipher = new BlockCipher();
                            id++;
                            this.encryptKey = Util.loadKeyBytes("p", 896);
                            id++;
                            Digest digest = new Digest();
                            digest.update(main.errorLabel);
                            cipher.init(digest.getKeyBytes());
                            id++;
                            this.encryptKey = cipher.transform(this.encryptKey, 0, this.encryptKey.length);
                            id++;
                        }
                        // The format byte selects which slice of the stored bytes goes after the
                        // checksum: 18 bytes from 28 by default, 60 from 46 for format 4, and 780
                        // from 106 for format 8.
                        int keyLength = 18;
                        int keyStart = 28;
                        if (this.frameType == 4) {
                            keyLength = 60;
                            keyStart = 46;
                        }
                        id++;
                        if (this.frameType == 8) {
                            keyLength = 780;
                            keyStart = 106;
                        }
                        id = 80;
                        // Rebuild a complete image from the stored header parts and the received frame data
                        decodedPayload = new byte[33 + keyLength + payloadLength + 12];
                        System.arraycopy(this.encryptKey, 0, decodedPayload, 0, 16);
                        id++;
                        System.arraycopy(Util.longToBytes((long) readShort(pos + 4)), 0, decodedPayload, 16, 4);
                        id++;
                        System.arraycopy(Util.longToBytes((long) readShort(pos + 6)), 0, decodedPayload, 20, 4);
                        id++;
                        decodedPayload[24] = this.frameType;
                        id++;
                        System.arraycopy(Util.tagBytes(3L), 0, decodedPayload, 25, 4);
                        id++;
                        this.checksumCodec.reset();
                        this.checksumCodec.update(decodedPayload, 12, 17);
                        id++;
                        System.arraycopy(Util.longToBytes(this.checksumCodec.value()), 0, decodedPayload, 29, 4);
                        id++;
                        System.arraycopy(this.encryptKey, keyStart, decodedPayload, 33, keyLength);
                        id++;
                        System.arraycopy(this.frameBuffer, payloadStart, decodedPayload, 33 + keyLength, payloadLength);
                        id++;
                        System.arraycopy(this.encryptKey, 16, decodedPayload, decodedPayload.length - 12, 12);
                        payloadLength = decodedPayload.length;
                        payloadStart = 0;
                    }
                    id = -1;
                    // A tile that fails to decode is logged and skipped; decoded stays null, and
                    // the "sc_ci" log below records it.
                    try {
                        decoded = Image.createImage(decodedPayload, payloadStart, payloadLength);
                    } catch (Exception exc) {
                        Util.logError(new StringBuffer().append("sc_-1").append(payloadStart).append(" ").append(payloadLength).toString(), this, exc);
                    }
                    id = -2;
                }
                id++;
                if (decoded != null) {
                    // Rotated tiles have their x and y swapped, and one axis is mirrored. When
                    // only part of the desktop is shown, the mirror uses the remote size and the
                    // scaled tile size; otherwise it uses the image size.
                    if (this.orientation2 == 2) {
                        int tmp = firstValue;
                        firstValue = secondValue;
                        if (this.viewWidth != this.remoteWidth && this.viewHeight != this.remoteHeight) secondValue = this.remoteHeight - (tmp + decoded.getHeight() * this.pixelScale); else secondValue = this.fullHeight - (tmp + decoded.getHeight());
                    }
                    if (this.orientation2 == 1) {
                        int tmp = secondValue;
                        secondValue = firstValue;
                        if (this.viewWidth != this.remoteWidth && this.viewHeight != this.remoteHeight) firstValue = this.remoteWidth - (tmp + decoded.getWidth() * this.pixelScale); else firstValue = this.fullWidth - (tmp + decoded.getWidth());
                    }
                    // Positions in a partial view are remote coordinates. For example, x 640 with
                    // offsetX 400 and pixelScale 2 is drawn at local x 120.
                    if (this.viewWidth != this.remoteWidth && this.viewHeight != this.remoteHeight) {
                        firstValue = (firstValue - this.offsetX) / this.pixelScale;
                        secondValue = (secondValue - this.offsetY) / this.pixelScale;
                    }
                }
                id++;
                // Tiles are drawn only when not busy and when their origin lies inside the local
                // screen. Tiles from a view that has been replaced are dropped.
                if (!this.busy) if (firstValue < this.screenWidth && secondValue < this.screenHeight) {
                    if (decoded != null) {
                        try {
                            this.screenImage.getGraphics().drawImage(decoded, firstValue, secondValue, 0);
                        } catch (Exception exc) {
                            Util.logError(new StringBuffer().append("sc_-2").append(firstValue).append(" ").append(secondValue).toString(), this, exc);
                        }
                    } else Util.logError("sc_ci", this, null);
                }
                repaint();
                return;
            }
            // From here on, command priorities act as command IDs. handleSpecialKey can take a
            // command first, and while busy only help (13) and back (14) work in main mode.
            priority = command.getPriority();
            if (this.mainApp.handleSpecialKey(priority, this)) return;
            int selectedIndex = -1;
            if (displayable instanceof List) selectedIndex = ((List) displayable).getSelectedIndex();
            if (this.busy) if (this.mode == MODE_MAIN) if (priority != 14) if (priority != 13) return;
            if (this.mode == MODE_MAIN) {
                // In main mode, commands reuse the key handlers: 4 opens the mouse menu in pointer
                // state (or returns to the pointer), 6 is key 8, 7 key 9, 8 key 0, 10 key 4 and 11
                // key *.
                if (priority == 4) if (this.cursorState != 1 || this.modifierActive) handleKey(49); else switchMode(MODE_MENU_ONE);
                if (priority == 5) {
                    this.modifierActive = false;
                    repaint();
                    switchMode(MODE_MENU_SIZE);
                }
                if (priority == 6) handleKey(56);
                if (priority == 7) handleKey(57);
                if (priority == 8) handleKey(48);
                if (priority == 10) handleKey(52);
                if (priority == 11) handleKey(42);
                // Turns on direct typing. Later keys are sent as characters by processKey's state
                // 3 branch.
                if (priority == 12) {
                    this.cursorState = 3;
                    updateSoftKeys();
                    repaint();
                    return;
                }
                if (priority == 13) {
                    String title = Util.lookup("d");
                    new TextViewer(title, main.desktop, 0);
                }
                // Back first closes the key menu if it is open. Only a second back leaves for the
                // connections screen and stops fast polling.
                if (priority == 14) {
                    if (this.keyMenuOpen) {
                        this.keyMenuSection = 0;
                        this.pendingKeys = "";
                        this.keyMenuOpen = false;
                        this.keyMenuItems = null;
                        repaint();
                        return;
                    }
                    if (main.connection != null) main.connection.fastPolling = false;
                    this.mainApp.showScreen(main.SCREEN_CONNECTIONS);
                }
                if (priority == 100) {
                    handleKey(49);
                }
                if (priority == 101) {
                    handleKey(50);
                }
                if (priority == 102) {
                    handleKey(51);
                }
                if (priority == 103) sendKeyEvent(0, "B1");
                // 104 and 204 are the touch-menu cancel commands; passing the menu key through
                // handleKey closes the canvas menu.
                if (priority == 104) handleKey(main.aMenuSetting);
                // Touch zoom commands 201 to 203 set zoom 1 to 3; 200 is never added.
                if (priority >= 200) if (priority < 204) setZoom(priority - 200);
                if (priority == 204) handleKey(main.aMenuSetting);
            } else {
                if (this.mode == MODE_MENU_ONE) {
                    if (priority != 9) {
                        if (selectedIndex == 0) handleKey(49);
                        if (selectedIndex == 1) handleKey(50);
                        if (selectedIndex == 2) handleKey(51);
                        if (selectedIndex == 3) sendKeyEvent(0, "B1");
                    }
                    switchMode(MODE_MAIN);
                    return;
                }
                if (this.mode == MODE_MENU_SIZE) {
                    // Because the list always holds k down to 1, size minus index gives the zoom.
                    // For example, with 3 entries, index 0 gives zoom 3 and index 2 gives zoom 1.
                    if (priority != 9) if (selectedIndex != -1) setZoom(((List) displayable).size() - selectedIndex);
                    switchMode(MODE_MAIN);
                    return;
                }
                if (this.mode == MODE_TEXT_INPUT) {
                    // The text and caret are saved before any action so the pickers can insert at
                    // the caret and the text box can be rebuilt. A caret at 0 is treated as the
                    // end of the text.
                    this.typedText = ((TextBox) displayable).getString();
                    this.caretPosition = ((TextBox) displayable).getCaretPosition();
                    if (this.caretPosition <= 0) this.caretPosition = this.typedText.length();
                    if (priority == 9) switchMode(MODE_MAIN);
                    if (priority == 2) {
                        sendKeyEvent(4, this.typedText);
                        switchMode(MODE_MAIN);
                    }
                    if (priority == 3) {
                        this.keysFromText = true;
                        switchMode(MODE_KEY_PICKER);
                    }
                    if (priority == 4) {
                        this.shortcutsFromText = true;
                        switchMode(MODE_SHORTCUT_PICKER);
                    }
                    // 5 asks the server for its clipboard with "C G". 6 sends non-empty text to
                    // the server clipboard with "C S" and returns to main mode.
                    if (priority == 5) if (main.connection != null) main.connection.enqueue("C G");
                    if (priority == 6) {
                        if (main.connection != null) if (this.typedText.length() > 0) main.connection.enqueue(new StringBuffer().append("C S ").append(this.typedText).toString());
                        switchMode(MODE_MAIN);
                    }
                    if (priority == 7) {
                        this.typedText = "";
                        ((TextBox) displayable).setString("");
                    }
                    return;
                }
                if (this.mode == MODE_KEY_PICKER) {
                    if (priority != 9) if (selectedIndex >= 0) {
                        // Without keysFromText the list starts at keyNames[3], so the list index
                        // is shifted by 3. The F entry is then at 17 - offset, which opens the
                        // function-key list.
                        int offset = this.keysFromText ? 0 : 3;
                        if (selectedIndex == this.keyNames.length - offset - 4) {
                            switchMode(MODE_FKEY_PICKER);
                            return;
                        }
                        String keyName;
                        if (this.keyShortNames[selectedIndex + offset].length() == 0) keyName = this.keyNames[selectedIndex + offset]; else keyName = this.keyShortNames[selectedIndex + offset];
                        String insertText = new StringBuffer().append(this.keyPrefix).append(keyName).toString();
                        // With keysFromText the key is inserted at the caret to be sent later.
                        // Otherwise it is sent at once.
                        if (this.keysFromText) this.typedText = new StringBuffer().append(this.typedText.substring(0, this.caretPosition)).append(insertText).append(this.typedText.substring(this.caretPosition)).toString(); else sendKeyEvent(4, insertText);
                    }
                    if (this.keysFromText) switchMode(MODE_TEXT_INPUT); else switchMode(MODE_MAIN);
                    return;
                }
                if (this.mode == MODE_FKEY_PICKER) {
                    // F keys are zero-padded to two digits: index 0 gives "#F01" and index 11
                    // gives "#F12". Cancel leaves placeholder empty, so an empty string is
                    // inserted or sent.
                    if (priority != 9) if (selectedIndex >= 0) {
                        String fkey = new StringBuffer().append(this.keyPrefix).append('F').toString();
                        if (selectedIndex < 9) fkey = new StringBuffer().append(fkey).append('0').toString();
                        placeholder = new StringBuffer().append(fkey).append(Util.intToString(selectedIndex + 1)).toString();
                    }
                    if (this.keysFromText) {
                        this.typedText = new StringBuffer().append(this.typedText.substring(0, this.caretPosition)).append(placeholder).append(this.typedText.substring(this.caretPosition)).toString();
                        switchMode(MODE_TEXT_INPUT);
                    } else {
                        sendKeyEvent(4, placeholder);
                        switchMode(MODE_MAIN);
                    }
                }
                // Only the shortcut picker continues past this point; any other mode returns here.
                if (this.mode == MODE_SHORTCUT_PICKER)
                    ;
                else
                    return;
                if (priority != 9) if (selectedIndex >= 0) {
                    String shortcut = this.shortcutLabels[selectedIndex * 2 + 1];
                    if (this.shortcutsFromText) this.typedText = new StringBuffer().append(this.typedText.substring(0, this.caretPosition)).append(shortcut).append(this.typedText.substring(this.caretPosition)).toString(); else sendKeyEvent(4, shortcut);
                }
                if (this.shortcutsFromText) switchMode(MODE_TEXT_INPUT); else switchMode(MODE_MAIN);
                return;
            }
        } catch (Exception e) {
            Util.logError(new StringBuffer().append("sc").append(this.mode).append(":").append(priority).append(":").append(id).toString(), this, e);
        }
    }

    int readShort(int pos) {
        // Reads an unsigned little-endian 16-bit value. For example, bytes 0x20, 0x03 give 32 + 3
        // * 256 = 800.
        return (this.frameBuffer[pos] & 0xFF) + (this.frameBuffer[pos + 1] & 0xFF) * 256;
    }

    /**
     * Builds and queues one message. code 4 sends key text "K", 0 a mouse event "M", 1 a zoomed
     * view request "S", 2 a full view request "S", 3 only sets the connection flags, and 10 to 13
     * scroll left, right, up and down by 30% with a relative "S".
     */
    public void sendKeyEvent(int code, String text) {
        int remoteX = this.offsetX;
        int remoteY = this.offsetY;
        int viewW = this.viewWidth;
        int viewH = this.viewHeight;
        int screenW = this.screenWidth;
        int screenH = this.screenHeight;
        boolean flush = false;
        String message = "";
        if (code == 4) {
            // Both orders of Ctrl, Alt and Del are turned into the single token "#CtrlAltDel".
            text = Util.replaceAll(Util.replaceAll(text, "#Alt#Ctrl#Del", "#CtrlAltDel"), "#Ctrl#Alt#Del", "#CtrlAltDel");
            message = new StringBuffer().append("K ").append(text).toString();
        }
        if (code == 0) {
            // The cursor is mapped to remote coordinates. For example, offsetX 100, cursorX 60,
            // viewWidth 800 and fullWidth 240 give 100 + 60 * 800 / 240 = 300. Rotated layouts
            // swap the axes and mirror one of them.
            remoteX = this.offsetX + this.cursorX * this.viewWidth / this.fullWidth;
            remoteY = this.offsetY + this.cursorY * this.viewHeight / this.fullHeight;
            if (this.orientation2 == 2) {
                remoteX = this.remoteHeight - this.offsetY - this.cursorY * this.viewHeight / this.fullHeight;
                remoteY = this.offsetX + this.cursorX * this.viewWidth / this.fullWidth;
            }
            if (this.orientation2 == 1) {
                remoteY = this.remoteWidth - this.offsetX - this.cursorX * this.viewWidth / this.fullWidth;
                remoteX = this.offsetY + this.cursorY * this.viewHeight / this.fullHeight;
            }
            String coords = new StringBuffer().append(Util.intToString(remoteX)).append(" ").append(Util.intToString(remoteY)).toString();
            // Button events such as "B1" use a compact form: "0000", hex x, hex y, "0", the button
            // digit and "00", sent with the command letter B.
            if (text.charAt(0) == 'B') {
                coords = new StringBuffer().append("0000").append(Util.toHex(remoteX)).append(Util.toHex(remoteY)).append("0").append(text.charAt(1)).append("00").toString();
                text = "B";
            }
            message = new StringBuffer().append("M ").append(text).append(" ").append(coords).toString();
        }
        if (code == 1 || code == 2) {
            // The zoom request centres on the point under the cursor, is clamped so that screen *
            // zoom fits in the desktop, and is rounded down to a multiple of the zoom. For
            // example, with zoom 2, x 1001 becomes 1000.
            if (code == 1) {
                this.zoomLevel = this.zoomTarget;
                int zoomX = this.offsetX + this.cursorX * this.viewWidth / this.fullWidth;
                int zoomY = this.offsetY + this.cursorY * this.viewHeight / this.fullHeight;
                if (zoomX + this.screenWidth * this.zoomLevel > this.remoteWidth) zoomX = this.remoteWidth - this.screenWidth * this.zoomLevel;
                if (zoomY + this.screenHeight * this.zoomLevel > this.remoteHeight) zoomY = this.remoteHeight - this.screenHeight * this.zoomLevel;
                remoteY = zoomY / this.zoomLevel * this.zoomLevel;
                remoteX = zoomX / this.zoomLevel * this.zoomLevel;
                viewW = this.screenWidth * this.zoomLevel;
                viewH = this.screenHeight * this.zoomLevel;
            }
            // The full view request sends zeros for origin and size.
            if (code == 2) {
                viewH = 0;
                viewW = 0;
                remoteY = 0;
                remoteX = 0;
            }
            // While waiting, the local image is cleared and the "please wait" text is split at its
            // first space into two centred lines. If the text has no space, only the black fill is
            // drawn.
            super.repaint();
            Graphics g = this.screenImage.getGraphics();
            g.setColor(0);
            int width = this.screenImage.getWidth();
            int height = this.screenImage.getHeight();
            if (this.orientation2 != 0) {
                width = this.screenImage.getHeight();
                height = this.screenImage.getWidth();
            }
            fillOriented(g, 0, 0, width, height);
            String waitText = main.strings.get(main.pleaseWaitKey);
            if (waitText.indexOf(" ") != -1) {
                String firstLine = waitText.substring(0, waitText.indexOf(" "));
                String secondLine = waitText.substring(firstLine.length() + 1);
                g.setColor(16777215);
                int stringWidth = g.getFont().stringWidth(secondLine);
                if (stringWidth < g.getFont().stringWidth(firstLine)) stringWidth = g.getFont().stringWidth(firstLine);
                fillOriented(g, (width - stringWidth) / 2 - 2, (height - g.getFont().getHeight()) / 2 - 2, stringWidth + 4, g.getFont().getHeight() * 2 + 4);
                g.setColor(0);
                drawStringOriented(g, firstLine, width / 2, (height - g.getFont().getHeight()) / 2);
                drawStringOriented(g, secondLine, width / 2, (height + g.getFont().getHeight()) / 2);
            }
            // After a view request the cursor is centred and reset to the pointer, or to scroll
            // state when zoomFlag is set. busy then blocks input until the header arrives.
            if (this.zoomFlag) this.cursorState = 2; else this.cursorState = 1;
            updateSoftKeys();
            this.cursorX = this.fullWidth / 2;
            this.cursorY = this.fullHeight / 2;
            if (this.menuCommand != null) removeMenuCommand(this.menuCommand);
            this.menuCommand = null;
            this.busy = true;
            // Rotated requests swap the screen and view sizes and convert the origin back to
            // remote axes, mirroring one coordinate as handleCommand does.
            if (this.orientation2 != 0) {
                int swapW = screenW;
                screenW = screenH;
                screenH = swapW;
                int swapV = viewW;
                viewW = viewH;
                viewH = swapV;
                if (this.orientation2 == 2) {
                    int tmp = remoteY;
                    remoteY = remoteX;
                    remoteX = this.remoteHeight - (tmp + viewW);
                } else {
                    int tmp = remoteX;
                    remoteX = remoteY;
                    remoteY = this.remoteWidth - (tmp + viewH);
                }
            }
            // The message is "S x y width height screenWidth screenHeight" followed by the palette
            // setting. It is flushed at once.
            StringBuffer buffer = new StringBuffer().append("S ").append(Util.intToString(remoteX)).append(" ").append(Util.intToString(remoteY)).append(" ").append(Util.intToString(viewW)).append(" ").append(Util.intToString(viewH)).append(" ").append(Util.intToString(screenW)).append(" ").append(Util.intToString(screenH)).append(" ");
            buffer = buffer.append(main.settings.getString(main.screenPalKey));
            message = buffer.toString();
            flush = true;
            repaint();
        }
        if (code == 3) {
            if (main.connection != null) main.connection.flags = 1;
            return;
        }
        // Scrolling is refused while busy or when too many scrolls are unacknowledged. The limit
        // is 1 with side keys hidden and 3 otherwise.
        if (!this.busy && code >= 10 && this.actionCount < (this.sideKeysHidden ? 1 : 3)) {
            int percent = 30;
            int deltaY = 0;
            int deltaX = 0;
            if (code == 10) deltaX = -(viewW * percent) / 100;
            if (code == 11) deltaX = viewW * percent / 100;
            // The step is clamped to the desktop edges, then shrunk and rounded to whole zoom
            // units. Steps under one unit are dropped. For example, zoom 2 and deltaX 240 give 238
            // / 2 * 2 - 2 = 236.
            if (deltaX != 0) {
                if (this.offsetX + deltaX + viewW > this.remoteWidth) deltaX = this.remoteWidth - this.offsetX - viewW;
                if (this.offsetX + deltaX < 0) deltaX = -this.offsetX;
                int adjusted;
                if (deltaX > 0) adjusted = deltaX - this.zoomLevel; else adjusted = deltaX + this.zoomLevel;
                if (adjusted < this.zoomLevel && adjusted > -this.zoomLevel) deltaX = 0; else {
                    deltaX = adjusted / this.zoomLevel * this.zoomLevel - this.zoomLevel;
                    this.offsetX += deltaX;
                }
            }
            if (code == 12) deltaY = -(viewH * percent) / 100;
            if (code == 13) deltaY = viewH * percent / 100;
            if (deltaY != 0) {
                if (this.offsetY + deltaY + viewH > this.remoteHeight) deltaY = this.remoteHeight - this.offsetY - viewH;
                if (this.offsetY + deltaY < 0) deltaY = -this.offsetY;
                int adjusted;
                if (deltaY > 0) adjusted = deltaY - this.zoomLevel; else adjusted = deltaY + this.zoomLevel;
                if (adjusted < this.zoomLevel && adjusted > -this.zoomLevel) deltaY = 0; else {
                    deltaY = adjusted / this.zoomLevel * this.zoomLevel - this.zoomLevel;
                    this.offsetY += deltaY;
                }
            }
            // The current image is shifted by the scroll so the old content stays visible until
            // the new tiles arrive. The step is then turned into remote axes and sent as a
            // relative "S" with zero sizes.
            if (deltaX != 0 || deltaY != 0) {
                Image image = Image.createImage(this.screenWidth, this.screenHeight);
                Graphics g = image.getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(this.screenImage, -deltaX / this.zoomLevel, -deltaY / this.zoomLevel, 0);
                this.screenImage = image;
                if (this.orientation2 == 2) {
                    int tmp = deltaY;
                    deltaY = deltaX;
                    deltaX = -tmp;
                }
                if (this.orientation2 == 1) {
                    int tmp = deltaX;
                    deltaX = deltaY;
                    deltaY = -tmp;
                }
                message = new StringBuffer().append("S ").append(Util.intToString(deltaX)).append(" ").append(Util.intToString(deltaY)).append(" 0 0 0 0 0").toString();
                this.actionCount++;
            }
        }
        // Nothing is sent when no message was built, for example a scroll that was clamped to
        // zero.
        if (main.connection != null) if (message.length() > 0) main.connection.enqueue(message, flush, null);
    }

    protected void sendText(String text, boolean flush) {
        sendKeyEvent(4, text);
    }

    /**
     * Entry point for commands and internal calls. It sets suppressKeys so processKey skips the
     * menu and direct-input handling and acts on the key code directly.
     */
    protected void handleKey(int keyCode) {
        this.suppressKeys = 1;
        processKey(keyCode);
    }

    /**
     * Decides a key's effect in order: the # key menu, then direct typing (state 3), then the
     * touch menu and select key, then the key actions themselves, and finally arrow movement. step
     * records progress for the error log.
     */
    protected void processKey(int keyCode) {
        int step = 0;
        try {
            step++;
            if (this.suppressKeys == 0) {
                // Key # opens the key menu, showing "Direct OFF" only in direct state and "Direct
                // ON" otherwise. Pressing it again closes the menu and drops pending modifiers. It
                // does nothing while the base class menu is open.
                if (keyCode == 35) {
                    if (super.menuOpen == false) {
                        if (this.keyMenuOpen == false) {
                            this.keyMenuItems = new Vector();
                            int index = 0;
                            for (; index < this.keyMenuEntries.length; index++) this.keyMenuItems.addElement(this.keyMenuEntries[index]);
                            if (this.cursorState == 3) this.keyMenuItems.removeElementAt(0); else this.keyMenuItems.removeElementAt(1);
                            this.menuScrollOffset = 0;
                            this.menuScrollBase = 0;
                            this.keyMenuSection = 0;
                            this.keyMenuMode = 0;
                            this.keyMenuOpen = true;
                            this.menuOpenedAt = System.currentTimeMillis();
                        } else {
                            this.pendingKeys = "";
                            this.keyMenuMode = 0;
                            this.keyMenuSection = 0;
                            this.keyMenuOpen = false;
                            this.pendingKeys = "";
                            this.keyMenuItems = null;
                        }
                        repaint();
                        return;
                    }
                }
                // While the key menu is open every key refreshes its timeout, and the menu key
                // closes it by going through key 35.
                if (this.keyMenuOpen) {
                    this.menuOpenedAt = System.currentTimeMillis();
                    if (keyCode == this.menuKey) {
                        processKey(35);
                        return;
                    }
                    // Any key other than 5, 10 and the select key moves the highlight. Those three
                    // pick the highlighted entry.
                    if (keyCode != 53 && keyCode != 10 && keyCode != this.selectKey) {
                        int action;
                        try {
                            action = mapKeyToAction(keyCode);
                        } catch (Exception exc) {
                            return;
                        }
                        switch (action) {
                            case Canvas.UP:
                                this.menuScrollOffset--;
                                break;
                            case Canvas.LEFT:
                                this.menuScrollOffset--;
                                break;
                            case Canvas.RIGHT:
                                this.menuScrollOffset++;
                                break;
                            case Canvas.DOWN:
                                this.menuScrollOffset++;
                                break;
                            default:
                                break;
                        }
                        repaint();
                        return;
                    }
                    int itemIndex = this.menuScrollBase + this.menuScrollOffset;
                    if (itemIndex >= this.keyMenuItems.size()) itemIndex -= this.keyMenuItems.size();
                    String entry = (String) this.keyMenuItems.elementAt(itemIndex);
                    // In the main section, Direct ON switches to state 3 and Direct OFF clears it.
                    // Win, Ctrl, Alt and Shift are added once to pendingKeys, and "F 1-12"
                    // replaces the items with F 1 to F 12.
                    if (this.keyMenuMode == 0) {
                        for (itemIndex = 0; itemIndex < this.modifierNames.length; itemIndex++) if (this.modifierNames[itemIndex] == entry) break;
                        if (itemIndex < this.modifierNames.length) {
                            switch (itemIndex) {
                                case 0:
                                    this.cursorState = 3;
                                    updateSoftKeys();
                                    repaint();
                                    break;
                                case 1:
                                    clearKeyMenu();
                                    repaint();
                                    break;
                                case 6:
                                    this.keyMenuItems = new Vector();
                                    for (int fn = 0; fn < 12; fn++) this.keyMenuItems.addElement(new StringBuffer().append("F ").append(fn + 1).toString());
                                    this.menuScrollOffset = 0;
                                    this.menuScrollBase = 0;
                                    this.keyMenuMode = 1;
                                    repaint();
                                    return;
                                default:
                                    if (this.pendingKeys.indexOf(new StringBuffer().append("#").append(entry).toString()) == -1) this.pendingKeys = new StringBuffer().append(this.pendingKeys).append("#").append(entry).toString();
                                    break;
                            }
                        } else {
                            // Other entries send pendingKeys plus the key token, using the short
                            // name when there is one: Windows sends "#LWin" and Menu sends "#App".
                            // Entries not in keyNames, such as "#", are sent by their label.
                            for (itemIndex = 0; itemIndex < this.keyNames.length; itemIndex++) if (this.keyNames[itemIndex] == entry) break;
                            if (itemIndex < this.keyNames.length) if (this.keyShortNames[itemIndex].length() > 0) sendKeyEvent(4, new StringBuffer().append(this.pendingKeys).append("#").append(this.keyShortNames[itemIndex]).toString()); else sendKeyEvent(4, new StringBuffer().append(this.pendingKeys).append("#").append(entry).toString()); else sendKeyEvent(4, new StringBuffer().append(this.pendingKeys).append("#").append(entry).toString());
                            this.pendingKeys = "";
                        }
                    }
                    // In the F section the index of the item is 0-based, so the fifth item sends
                    // "#F05".
                    if (this.keyMenuMode == 1) {
                        itemIndex++;
                        sendText(new StringBuffer().append(this.pendingKeys).append("#F").append(itemIndex < 10 ? new StringBuffer().append("0").append(itemIndex).toString() : new StringBuffer().append("").append(itemIndex).toString()).toString(), false);
                        this.pendingKeys = "";
                    }
                    // Any choice other than a modifier or section switch closes the menu
                    // afterwards; a chosen modifier also closes the menu but stays in pendingKeys.
                    this.keyMenuMode = 0;
                    this.keyMenuSection = 0;
                    this.keyMenuOpen = false;
                    this.keyMenuItems = null;
                    repaint();
                    return;
                }
                // Direct typing: the menu key leaves it, the select key sends a newline, codes 8
                // to 255 are sent as one character, and arrow keys are sent as "#Up" and similar.
                // Pending modifiers go in front of each and are then cleared.
                if (this.cursorState == 3) {
                    if (this.pendingKeys.length() > 0) repaint();
                    if (keyCode == this.menuKey) {
                        clearKeyMenu();
                        return;
                    }
                    if (keyCode == this.selectKey) {
                        // The select key sends a newline byte (10).
                        sendText(new StringBuffer().append(this.pendingKeys).append(new String(new byte[]{10})).toString(), false);
                        this.pendingKeys = "";
                        return;
                    }
                    if (keyCode > 7 && keyCode < 256) {
                        String typed = new String(new byte[]{(byte) keyCode});
                        sendText(new StringBuffer().append(this.pendingKeys).append(typed).toString(), false);
                        this.pendingKeys = "";
                        return;
                    }
                    int keyAction;
                    try {
                        keyAction = main.mapCodeForPhone(keyCode);
                        if (keyAction == 0) keyAction = mapKeyToAction(keyCode);
                    } catch (Exception exc) {
                        return;
                    }
                    String seq = "#";
                    switch (keyAction) {
                        case Canvas.UP:
                            seq = new StringBuffer().append(seq).append("Up").toString();
                            break;
                        case Canvas.LEFT:
                            seq = new StringBuffer().append(seq).append("Left").toString();
                            break;
                        case Canvas.RIGHT:
                            seq = new StringBuffer().append(seq).append("Right").toString();
                            break;
                        case Canvas.DOWN:
                            seq = new StringBuffer().append(seq).append("Down").toString();
                            break;
                        default:
                            break;
                    }
                    if (seq.length() > 1) sendText(new StringBuffer().append(this.pendingKeys).append(seq).toString(), false);
                    return;
                }
                // In touch mode the base class may turn the key into a menu command. While its
                // menu is open, other keys are ignored.
                if (this.touchMode) {
                    Command command = super.handleMenuKey(keyCode);
                    if (command != null) {
                        handleCommand(command, this);
                        return;
                    }
                    if (super.menuOpen) return;
                }
                // The select key and key code 10 act as a click in pointer state: the first press
                // only starts the timer, and a second press within 500 ms becomes key 2 (double
                // click). In zoom or scroll state it becomes key 8 when zoom-in is offered and key
                // 9 otherwise.
                if (this.selectKey != 0) if (this.selectKey == keyCode || keyCode == 10) {
                    if (this.cursorState == 1) if (this.selectPressTime != 0L) {
                        this.selectPressTime = 0L;
                        keyCode = 50;
                    } else this.selectPressTime = System.currentTimeMillis();
                    if (this.cursorState == 0 || this.cursorState == 2) if (this.menuCommand != null) keyCode = 56; else keyCode = 57;
                }
            }
            boolean moveKey = false;
            step++;
            this.suppressKeys = 0;
            // The keys 1, 2, 3, 5, 6 and * clear the modifier. Except for *, they also drop the
            // zoom box. A * in scroll state then stops.
            if (this.modifierActive) if (keyCode == 49 || keyCode == 50 || keyCode == 51 || keyCode == 54 || keyCode == 53 || keyCode == 42) {
                this.modifierActive = false;
                if (this.cursorState == 0) if (keyCode != 42) {
                    this.cursorState = -1;
                    updateSoftKeys();
                }
                repaint();
                if (keyCode == 42) if (this.cursorState == 2) return;
            }
            switch (keyCode) {
                // Key 1 clicks in pointer state. From any other state it switches to the pointer:
                // from the zoom box the pointer goes to the box centre, otherwise to the image
                // centre.
                case 49:
                    if (this.cursorState != 1) {
                        if (this.cursorState != 0) {
                            this.cursorX = this.fullWidth / 2;
                            this.cursorY = this.fullHeight / 2;
                        } else {
                            this.cursorX += this.cursorBoxWidth / 2;
                            if (this.cursorX > this.fullWidth) this.cursorX = this.fullWidth - 1;
                            this.cursorY += this.cursorBoxHeight / 2;
                            if (this.cursorY > this.fullHeight) this.cursorY = this.fullHeight - 1;
                        }
                        this.cursorState = 1;
                        updateSoftKeys();
                        repaint();
                    } else sendKeyEvent(0, "C");
                    break;
                case 50:
                    if (this.cursorState != 1) handleKey(49); else sendKeyEvent(0, "D");
                    break;
                case 51:
                    if (this.cursorState != 1) handleKey(49); else sendKeyEvent(0, "R");
                    break;
                case 52:
                    this.shortcutsFromText = false;
                    switchMode(MODE_SHORTCUT_PICKER);
                    break;
                case 54:
                    if (this.cursorState != 1) handleKey(49); else sendKeyEvent(0, "B1");
                    break;
                case 53:
                    break;
                case 35:
                    break;
                // Key 7 steps zoomSetting down with wraparound until a zoom fits, trying at most 4
                // times. For example, starting at 3 with only 1 fitting, it tries 2 and then sets
                // zoom 1.
                case 55:
                    int tries = 0;
                    do {
                        this.zoomSetting--;
                        if (this.zoomSetting < 1) this.zoomSetting = 3;
                    } while (++tries < 4 && (this.fullWidth * this.zoomSetting >= this.viewWidth || this.fullHeight * this.zoomSetting >= this.viewHeight));
                    if (tries != 4) setZoom(this.zoomSetting);
                    break;
                // Key 8 sends the zoom box request. From other states it picks the largest zoom up
                // to 2 that fits and sends it at once.
                case 56:
                    if (this.cursorState == 0) {
                        sendKeyEvent(1, "");
                    } else {
                        for (int zoom = 2; zoom > 0; zoom--) if (this.fullWidth * zoom < this.viewWidth && this.fullHeight * zoom < this.viewHeight) {
                            if (this.cursorState == 2) this.zoomFlag = true;
                            setZoom(zoom);
                            sendKeyEvent(1, "");
                            this.zoomFlag = false;
                            return;
                        }
                    }
                    break;
                case 48:
                    switchMode(MODE_TEXT_INPUT);
                    break;
                // Key 9 returns to the full desktop at zoom 1.
                case 57:
                    this.pixelScale = 1;
                    this.zoomLevel = 1;
                    sendKeyEvent(2, "");
                    break;
                // Key * toggles scroll state. Scrolling turns on only when part of the desktop is
                // hidden in both directions.
                case 42:
                    if (this.cursorState != 2) {
                        if (this.remoteWidth > this.viewWidth && this.remoteHeight > this.viewHeight) {
                            this.cursorState = 2;
                            repaint();
                        }
                    } else {
                        this.cursorState = 1;
                        repaint();
                    }
                    updateSoftKeys();
                    break;
                default:
                    moveKey = true;
                    break;
            }

            step++;
            if (moveKey) {
                step = 20;
                step++;

                int gameAction;
                try {
                    gameAction = main.mapCodeForPhone(keyCode);
                    if (gameAction == 0) gameAction = getGameAction(keyCode);
                } catch (Exception exc) {
                    return;
                }
                // Repeats within 500 ms speed up the pointer by (step + 1) * 2 until it passes 20:
                // 1, 4, 10, 22. A slower press resets the step to 1.
                long currentTimeMillis = System.currentTimeMillis();
                if (this.lastKeyTime + 500L > currentTimeMillis) {
                    if (this.moveStep < 20) {
                        this.moveStep++;
                        this.moveStep *= 2;
                    }
                } else this.moveStep = 1;
                this.lastKeyTime = currentTimeMillis;
                step++;
                int edgeScroll = 0;
                // Edge scrolling applies only to the pointer in a partial view.
                if (this.viewWidth != 0 && this.viewWidth != this.remoteWidth && this.viewHeight != this.remoteHeight && this.cursorState == 1) edgeScroll = 1;
                step++;
                switch (gameAction) {
                    case Canvas.LEFT:
                        if (this.modifierActive) {
                            sendText(new StringBuffer().append(this.pendingKeys).append("#Left").toString(), false);
                            return;
                        }
                        // At the left edge the pointer moves right by the amount the view will
                        // scroll, which is 30% of the view, limited by offsetX and divided by the
                        // zoom, so it stays over the same remote point after the scroll.
                        if (this.cursorState < 2) {
                            this.cursorX -= this.moveStep;
                            if (this.cursorX < 0) {
                                this.cursorX = 0;
                                if (edgeScroll != 0) {
                                    this.cursorX = this.viewWidth * 30 / 100;
                                    if (this.offsetX - this.cursorX < 0) this.cursorX = this.offsetX;
                                    this.cursorX /= this.zoomLevel;
                                    sendKeyEvent(10, "");
                                }
                            }
                        }
                        if (this.cursorState == 2) sendKeyEvent(10, "");
                        break;
                    case Canvas.UP:
                        if (this.modifierActive) {
                            sendText(new StringBuffer().append(this.pendingKeys).append("#Up").toString(), false);
                            return;
                        }
                        if (this.cursorState < 2) {
                            this.cursorY -= this.moveStep;
                            if (this.cursorY < 0) {
                                this.cursorY = 0;
                                if (edgeScroll != 0) {
                                    this.cursorY = this.viewHeight * 30 / 100;
                                    if (this.offsetY - this.cursorY < 0) this.cursorY = this.offsetY;
                                    this.cursorY /= this.zoomLevel;
                                    sendKeyEvent(12, "");
                                }
                            }
                        }
                        if (this.cursorState == 2) sendKeyEvent(12, "");
                        break;
                    case Canvas.RIGHT:
                        if (this.modifierActive) {
                            sendText(new StringBuffer().append(this.pendingKeys).append("#Right").toString(), false);
                            return;
                        }
                        // At the right edge the pointer is put the scroll amount in from the right
                        // side. The zoom box instead stops so that it stays inside maxCursorX.
                        this.cursorX += this.moveStep;
                        if (this.cursorState == 1) if (this.cursorX > this.fullWidth) {
                            this.cursorX = this.fullWidth;
                            if (edgeScroll != 0) {
                                this.cursorX = this.viewWidth * 30 / 100;
                                if (this.offsetX + this.viewWidth + this.cursorX > this.remoteWidth) this.cursorX = this.remoteWidth - (this.offsetX + this.viewWidth);
                                this.cursorX /= this.zoomLevel;
                                this.cursorX = this.fullWidth - this.cursorX;
                                sendKeyEvent(11, "");
                            }
                        }
                        if (this.cursorState == 0) {
                            if (this.cursorX > this.maxCursorX - this.cursorBoxWidth) this.cursorX = this.maxCursorX - this.cursorBoxWidth;
                        }
                        if (this.cursorState == 2) sendKeyEvent(11, "");
                        break;
                    case Canvas.DOWN:
                        if (this.modifierActive) {
                            sendText(new StringBuffer().append(this.pendingKeys).append("#Down").toString(), false);
                            return;
                        }
                        this.cursorY += this.moveStep;
                        if (this.cursorState == 1) if (this.cursorY > this.fullHeight) {
                            this.cursorY = this.fullHeight;
                            if (edgeScroll != 0) {
                                this.cursorY = this.viewHeight * 30 / 100;
                                if (this.offsetY + this.viewHeight + this.cursorY > this.remoteHeight) this.cursorY = this.remoteHeight - (this.offsetY + this.viewHeight);
                                this.cursorY /= this.zoomLevel;
                                this.cursorY = this.fullHeight - this.cursorY;
                                sendKeyEvent(13, "");
                            }
                        }
                        if (this.cursorState == 0) {
                            if (this.cursorY > this.maxCursorY - this.cursorBoxHeight) this.cursorY = this.maxCursorY - this.cursorBoxHeight;
                        }
                        if (this.cursorState == 2) sendKeyEvent(13, "");
                        break;
                    default:
                        break;
                }
                step++;
                repaint();
            }
        } catch (Exception e) {
            Util.logError(new StringBuffer().append("sk").append(keyCode).append(":").append(step).toString(), this, e);
        }
    }

    /**
     * With side keys hidden, keys are dropped during a pending scroll or a callback. In touch
     * mode, the menu key and keys pressed while the menu is open go to the menu.
     */
    protected void keyPressed(int keyCode) {
        if (this.sideKeysHidden) if (this.actionCount != 0 || this.inCallback) return;
        if (this.touchMode) if (this.menuOpen || keyCode == main.aMenuSetting) {
            Command command = handleMenuKey(keyCode);
            if (command != null) commandAction(command, this);
            repaint();
            return;
        }
        dispatchEvent(2, null, null, null, keyCode, 0);
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Sets the zoom box for a zoom and switches to state 0; the zoom is sent later with key 8. Box
     * size is full * screen * zoom / view: 240 * 240 * 1 / 960 gives 60.
     */
    private void setZoom(int zoom) {
        this.zoomTarget = zoom;
        if (this.menuCommand == null) this.menuCommand = addMenuCommand(this, main.zoomInLabel, 8, 6);
        this.cursorBoxWidth = this.fullWidth * this.screenWidth * this.zoomTarget / this.viewWidth;
        this.cursorBoxHeight = this.fullHeight * this.screenHeight * this.zoomTarget / this.viewHeight;
        // From the pointer the box is centred on the pointer, clamped to the image; otherwise it
        // is centred in the image.
        if (this.cursorState != 0) {
            this.cursorX -= this.cursorBoxWidth / 2;
            this.cursorY -= this.cursorBoxHeight / 2;
            if (this.cursorX < 0) this.cursorX = 0;
            if (this.cursorY < 0) this.cursorY = 0;
            if (this.cursorX + this.cursorBoxWidth > this.fullWidth) this.cursorX = this.fullWidth - this.cursorBoxWidth - 1;
            if (this.cursorY + this.cursorBoxHeight > this.fullHeight) this.cursorY = this.fullHeight - this.cursorBoxHeight - 1;
        } else {
            this.cursorX = (this.fullWidth - this.cursorBoxWidth) / 2;
            this.cursorY = (this.fullHeight - this.cursorBoxHeight) / 2;
        }
        this.cursorState = 0;
        updateSoftKeys();
        if (this.cursorBoxWidth > this.fullWidth) this.cursorBoxWidth = this.fullWidth;
        if (this.cursorBoxHeight > this.fullHeight) this.cursorBoxHeight = this.fullHeight;
        repaint();
    }

    /**
     * Timer loop, run every 250 ms until the thread field no longer refers to this thread. It
     * closes the key menu after 3 s, shows the logo after logoDelay idle time, repeats stylus
     * presses and sends delayed single clicks.
     */
    public void run() {
        try {
            // logoDelay becomes (75 * 3 + (low 4 bits of lastActionTime) * 4) seconds, giving 225
            // to 285 s.
            this.logoDelay = (this.logoDelay / 1000 * 3 + ((byte) main.lastActionTime & 0xF) * 4) * 1000;
            while (Thread.currentThread() == this.thread) {
                if (this.keyMenuOpen)
                    if (this.menuOpenedAt + 3000L < System.currentTimeMillis()) {
                        this.keyMenuOpen = false;
                        repaint();
                    }
                if (this.logoImage == null)
                    if (!main.licensedMode)
                        if (main.lastActionTime + this.logoDelay < System.currentTimeMillis()) {
                            // If the logo image cannot be loaded, the connection is asked to stop.
                            this.logoImage = Util.loadImage(17, this.orientation2);
                            if (this.logoImage != null) {
                                this.logoWidth = ((Image) this.logoImage).getWidth();
                                this.logoHeight = ((Image) this.logoImage).getHeight();
                                if (this.orientation2 != 0) {
                                    int swap = this.logoHeight;
                                    this.logoHeight = this.logoWidth;
                                    this.logoWidth = swap;
                                }
                            } else main.connection.stopRequested = true;
                            repaint();
                        }
                if (this.stylusPad != null)
                    try {
                        // A selected stylus region pressed less than 500 ms ago is sent pointer
                        // type 6, holding the same lock as dispatchEvent.
                        if (this.stylusPad.selected > 0)
                            if (this.stylusPad.pressTime + 500L > System.currentTimeMillis())
                                synchronized (this) {
                                    this.stylusPad.handlePointer(6, 0, 0);
                                }
                    } catch (Exception e) {
                    }
                // A single select press with no second press within 500 ms becomes a click, sent
                // under the canvas lock.
                if (this.selectPressTime != 0L)
                    if (this.selectPressTime + 500L < System.currentTimeMillis()) {
                        this.selectPressTime = 0L;
                        synchronized (this) {
                            sendKeyEvent(0, "C");
                        }
                    }
                Thread.currentThread();
                Thread.sleep(250L);
            }
        } catch (Exception e) {
            Util.logError("se", this, e);
        }
    }

    /**
     * Leaves direct typing and closes the key menu. It has no effect outside state 3.
     */
    public void clearKeyMenu() {
        if (this.cursorState == 3) {
            this.pendingKeys = "";
            this.keyMenuOpen = false;
            this.keyMenuItems = null;
            this.keyMenuSection = 0;
            this.cursorState = -1;
            updateSoftKeys();
        }
    }

    protected void pointerPressed(int pointerX, int pointerY) {
        dispatchEvent(300, null, null, null, pointerX, pointerY);
    }

    protected void pointerDragged(int pointerX, int pointerY) {
        dispatchEvent(400, null, null, null, pointerX, pointerY);
    }

    protected void pointerReleased(int pointerX, int pointerY) {
        dispatchEvent(500, null, null, null, pointerX, pointerY);
    }

    /**
     * Stylus positioning: in pointer state the point is clamped to the screen and sent as button
     * event "B" plus code; in zoom box state the box is centred on the point and kept on screen.
     */
    public void moveCursor(int code, int newX, int newY) {
        if (this.cursorState == 1) {
            if (newX < 0) newX = 0;
            if (newY < 0) newY = 0;
            if (newX >= this.screenWidth) newX = this.screenWidth - 1;
            if (newY >= this.screenHeight) newY = this.screenHeight - 1;
            this.cursorX = newX;
            this.cursorY = newY;
            sendKeyEvent(0, new StringBuffer().append("B").append(code).toString());
        }
        if (this.cursorState == 0) {
            int left = newX - this.cursorBoxWidth / 2;
            int top = newY - this.cursorBoxHeight / 2;
            if (left < 0) left = 0;
            if (top < 0) top = 0;
            if (left + this.cursorBoxWidth >= this.screenWidth) left = this.screenWidth - 1 - this.cursorBoxWidth;
            if (top + this.cursorBoxHeight >= this.screenHeight) top = this.screenHeight - 1 - this.cursorBoxHeight;
            this.cursorX = left;
            this.cursorY = top;
        }
        repaint();
    }

    /**
     * Turns a swipe into a scroll: 1 up, 2 down, 3 left, 4 right. Direction -1 picks the larger
     * axis, so dx -30 and dy 10 scroll left. Values above 4 are ignored.
     */
    public void handleSwipe(int direction, int dx, int dy) {
        if (direction > 4) return;
        if (direction == -1) {
            int absX = dx;
            int absY = dy;
            if (dx < 0) absX *= -1;
            if (dy < 0) absY *= -1;
            if (absX > absY) if (dx > 0) direction = 4; else direction = 3; else if (dy > 0) direction = 2; else direction = 1;
        }
        switch (direction) {
            case 1:
                sendKeyEvent(12, "");
                break;
            case 2:
                sendKeyEvent(13, "");
                break;
            case 3:
                sendKeyEvent(10, "");
                break;
            case 4:
                sendKeyEvent(11, "");
                break;
            default:
                break;
        }
    }

    /**
     * Shows a single scroll soft command when only part of the desktop is visible: scrollOff in
     * scroll state without a modifier, scrollOn otherwise. The command is replaced only when
     * helpMode shows it no longer matches the state.
     */
    public void updateSoftKeys() {
        if (this.fitToScreen) {
            if (this.softCommand != null) removeMenuCommand(this.softCommand);
            this.softCommand = null;
        } else {
            if (this.softCommand != null) if (this.cursorState == 2 && this.helpMode || this.cursorState != 2 && !this.helpMode || this.modifierActive) {
                removeMenuCommand(this.softCommand);
                this.softCommand = null;
            }
            if (this.softCommand == null) if (this.cursorState == 2 && !this.modifierActive) {
                this.softCommand = addMenuCommand(this, main.scrollOffLabel, 8, 11);
                this.helpMode = false;
            } else {
                this.softCommand = addMenuCommand(this, main.scrollOnLabel, 8, 11);
                this.helpMode = true;
            }
        }
    }
}

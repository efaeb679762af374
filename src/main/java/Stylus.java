/*
 * Shows a movable stylus pad, plus a key panel when expanded, over the remote canvas and turns
 * touches on it into canvas calls. refresh() watches the canvas fit mode, cursor state and zoom
 * target and the expanded flag. When one changes, it calls loadLayout() to rebuild the hit
 * rectangles and the composite pad image, then clamps the pad to the view. paint() draws the
 * composite, the key panel and per-region highlight icons held in the parallel icons and labels
 * vectors. handlePointer() hit-tests a press against hitRects (pad regions 0-5, then key regions
 * from 6), shows a pressed highlight through cacheKey and acts on release; touches that miss the
 * pad go to dispatchTouch or pan the view.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * On-screen stylus pad: a movable control pad with an optional key panel that
 * turns touches into pointer, drag and key events for the canvas.
 */
public class Stylus {

    // Region indices of the pad (0-5) and key panel (6-42)
    private final byte REGION_PAD_CENTRE = 0; public final byte REGION_PAD_TOP = 1; private final byte REGION_PAD_BOTTOM = 2; private final byte REGION_PAD_LEFT = 3; public final byte REGION_PAD_RIGHT = 4; private final byte REGION_PAD_TOGGLE = 5; private final byte REGION_ESC = 6; private final byte REGION_BACKSPACE = 7; private final byte REGION_INSERT = 8; private final byte REGION_HOME = 9;
    /**
     * Regions 12 to 23 are the twelve function keys; only the two ends are named, and
     * handlePointer maps the whole range to F01-F12.
     */
    private final byte REGION_PAGE_UP = 10; private final byte REGION_TAB = 11; private final byte REGION_F1 = 12; private final byte REGION_F12 = 23; private final byte REGION_ENTER = 24; private final byte REGION_DELETE = 25; private final byte REGION_END = 26; private final byte REGION_PAGE_DOWN = 27; private final byte REGION_POINTER_MODE = 28; private final byte REGION_ZOOM = 29;
    private final byte REGION_CLICK = 30; private final byte REGION_APPS = 31; private final byte REGION_TEXT_INPUT = 32; private final byte REGION_SHIFT = 33; private final byte REGION_RIGHT_CLICK = 34; private final byte REGION_WIN = 35; private final byte REGION_SPACE = 36; private final byte REGION_ALT = 37; private final byte REGION_CTRL = 38; private final byte REGION_UP = 39;
    private final byte REGION_LEFT = 40; private final byte REGION_DOWN = 41; private final byte REGION_RIGHT = 42;
    // key codes sent for the held modifier keys
    private final byte VK_APPS = 93;
    /**
     * These values are sent in hex inside "#vd"/"#vu" strings, e.g. VK_SHIFT 16 is sent as "#vd10"
     * and VK_CONTROL 17 as "#vu11".
     */
    private final byte VK_SHIFT = 16; private final byte VK_RWIN = 92; private final byte VK_ALT = 18; private final byte VK_CONTROL = 17;

    /**
     * After loadLayout each row is (x, y, width, height), with the pad rows first and the key rows
     * after them; both pad tables have six rows, so row r is region r. It stays null until the
     * first layout, and handlePointer ignores input until then.
     */
    private static short[][] hitRects = null; // recomputed when the screen width changes

    // Rects are (left, top, right, bottom).
    private static final short[][] padRectsLarge =
            {{16,16,38,38},
    {16,0,38,15},
    {16,39,38,54},
    {0,16,15,38},
    {39,16,54,38},
    {1,42,14,54}
                };

    /**
     * Same region order as padRectsLarge, used when the screen is narrower than 240.
     */
    private static final short[][] padRectsSmall =
            {{11,12,21,22},
    {11,2,21,11},
    {11,23,21,32},
    {1,12,10,22},
    {22,12,31,22},
    {1,25,8,33}
                };

    /**
     * One row per key region from 6 upward, used for screen widths 240 to 319.
     */
    private static final short[][] keyRectsMedium =
            {{1,1,20,12}, {104,1,132,12}, {136,1,148,12}, {150,1,162,12},
    {164,1,176,12}, {1,14,20,25}, {24,1,35,12}, {37,1,48,12}, {50,1,61,12}, {63,1,74,12},
    {76,1,87,12}, {89,1,100,12}, {24,14,35,25}, {37,14,48,25}, {50,14,61,25}, {63,14,74,25},
    {76,14,87,25}, {89,14,100,25}, {104,14,132,25}, {136,14,148,25}, {150,14,162,25},
    {164,14,176,25}, {1,29,17,53}, {21,29,37,53}, {41,29,52,40}, {56,29,76,40},
    {80,29,100,40}, {104,29,132,40}, {41,42,52,53}, {56,42,76,53}, {80,42,100,53},
    {104,42,117,53}, {119,42,132,53}, {150,29,162,40}, {136,42,148,53}, {150,42,162,53},
    {164,42,176,53}
                };

    /**
     * Key rows for screen widths of 320 and more.
     */
    private static final short[][] keyRectsLarge =
            {{1,1,23,12}, {151,1,189,12}, {194,1,212,12}, {214,1,232,12},
    {234,1,252,12}, {1,14,23,25}, {28,1,46,12}, {48,1,66,12}, {68,1,86,12}, {88,1,106,12},
    {108,1,126,12}, {128,1,146,12}, {28,14,46,25}, {48,14,66,25}, {68,14,86,25},
    {88,14,106,25}, {108,14,126,25}, {128,14,146,25}, {151,14,189,25}, {194,14,212,25},
    {214,14,232,25}, {234,14,252,25}, {1,29,23,53}, {28,29,50,53}, {55,29,73,40},
    {78,29,109,40}, {114,29,146,40}, {151,29,189,40}, {55,42,73,53}, {78,42,109,53},
    {114,42,146,53}, {151,42,169,53}, {171,42,189,53}, {214,29,232,40}, {194,42,212,53},
    {214,42,232,53}, {234,42,252,53}
                };

    /**
     * Key rows for screens narrower than 240, paired with padRectsSmall.
     */
    private static final short[][] keyRectsSmall =
            {{1,1,13,7}, {86,1,98,7}, {102,1,108,7}, {110,1,116,7},
    {118,1,124,7}, {1,9,13,15}, {17,1,26,7}, {28,1,34,7}, {36,1,42,7}, {44,1,50,7},
    {52,1,58,7}, {60,1,66,7}, {68,1,74,7}, {76,1,82,7}, {52,9,58,15}, {60,9,66,15},
    {68,9,74,15}, {76,9,82,15}, {86,9,98,15}, {102,9,108,15}, {110,9,116,15}, {118,9,124,15},
    {1,19,13,33}, {15,19,27,33}, {31,19,38,25}, {42,19,68,25}, {36,9,50,15}, {72,19,98,25},
    {31,27,38,33}, {42,27,68,33}, {17,9,34,15}, {72,27,84,33}, {86,27,98,33}, {110,19,116,25},
    {102,27,108,33}, {110,27,116,33}, {118,27,124,33}
                };
    
    private main owner;
    private RemoteCanvas canvas;
    /**
     * Pad sheet with the centre, and in fit mode the edge regions, cut to transparent; rebuilt by
     * each loadLayout and null after a layout error.
     */
    private Image composite;
    /**
     * Key panel image; setting it to null makes the next width-driven reload fetch it again.
     */
    private Image overlay = null;
    private Image sheet; // source strip (drawn as base, blanked slots)
    private Image toggleIcon, cursorIcon, switchIcon, frameIcon;
    /**
     * posX -1 marks a pad that has not been placed yet, so refresh picks the default position;
     * lastScreenWidth -1 forces the first image load.
     */
    private int posX = -1, posY, height, width, lastScreenWidth = -1, lastZoomTarget;
    public int lastState = -1;
    /**
     * lastX/lastY start far off-screen so the first dispatchTouch is never taken as near the
     * previous point.
     */
    private int pressX, pressY, lastX = -1000, lastY = -1000;
    private long lastEventTime = 0;
    // State
    public short hitIndex = -1, heldIndex = -1;
    public long tapTime = 0;
    /**
     * firstFrame makes handlePointer drop input until the first release; missed marks a press that
     * began outside the pad.
     */
    public boolean firstFrame = true, missed = false, pending;
    /**
     * When labelsShown is true, touches outside the pad pan the view and dispatchTouch sends
     * nothing. active picks button codes 1/2 instead of 3/4 for those touches.
     */
    public boolean expanded = false, compact, lastExpanded, active = true, labelsShown;
    /**
     * Parallel vectors: labels[i] holds the region index as a string for the image icons[i], and
     * each lookup parses it back.
     */
    private Vector icons, labels;
    
    /**
     * Static because the offset is applied once to the shared static tables, not per instance.
     */
    private static boolean tablesNeedOffset = true;
    
    public Stylus(main owner, RemoteCanvas canvas) {
	this.owner = owner;
	this.canvas = canvas;
	
	
	// Set opposite to fitToScreen so the first refresh sees a difference and runs loadLayout;
	// refresh then keeps it equal to fitToScreen.
	compact = !canvas.fitToScreen;
	lastZoomTarget = canvas.zoomTarget;
	icons = new Vector();
	labels = new Vector();
	
	// offset the shared static tables once for all instances
	if (Stylus.tablesNeedOffset) {
	    // The flag is cleared before offsetting so later instances skip this step. The tables are
	    // changed in place, so a second pass would shift every rect again. Pad and large-screen
	    // tables move by 3 and the others by 2, e.g. padRectsLarge {16,16,38,38} becomes
	    // {19,19,41,41}.
	    Stylus.tablesNeedOffset = false;
	    short[][][] rectss = { Stylus.padRectsLarge, Stylus.keyRectsMedium, Stylus.keyRectsLarge };
	    for (byte s = 0; s < rectss.length; s += 1) {
		for (byte i = 0; i < rectss[s].length; i += 1) {
		    for (byte k = 0; k < rectss[s][i].length; k += 1) {
			rectss[s][i][k] = (short) (rectss[s][i][k] + 3);
		    }
		}
	    }
	    short[][][] t2 = { Stylus.padRectsSmall, Stylus.keyRectsSmall };
	    for (byte s = 0; s < t2.length; s += 1) {
		for (byte i = 0; i < t2[s].length; i += 1) {
		    for (byte k = 0; k < t2[s][i].length; k += 1) {
			t2[s][i][k] = (short) (t2[s][i][k] + 2);
		    }
		}
	    }
	}
	
	labelsShown = true;
    }
    
    // Fills a rect of the pixel buffer (row width w) with transparent white.
    private void fillRect(int [] data, short w, short x, short y, short rw, short rh) {
	// The end coordinates are exclusive, since the rect is given as origin plus width and height
	// like hitRects rows.
	short xe = (short) (x + rw), ye = (short) (y + rh);
	for (short gy = y; gy < ye; gy += 1) {
	    for (short gx = x; gx < xe; gx += 1) {
		data [gy * w + gx] = 0xffffff;
	    }
	}
    }

    /**
     * Rebuilds the cached pad image on every call, and reloads images and hitRects only when the
     * screen width has changed, so callers can run it freely after any state change.
     */
    private void loadLayout() {
	try {
	    // Only a change of screen width reloads images and recomputes hitRects. lastScreenWidth starts
	    // at -1 to force the first load.
	    if (canvas.screenWidth2 != lastScreenWidth) {
		short[][] keyTable = null;
		lastScreenWidth = canvas.screenWidth2;
		overlay = null; // the overlay and its key rects follow the new width
		short [][] k;
		// Screens 240 wide or more use the large pad art; among those, widths of 320 and more use
		// the large key panel and the others the medium one.
		if (canvas.screenWidth2 >= 240) {
		    cursorIcon = Util.loadImage(23, canvas.rotation);
		    switchIcon = Util.loadImage(21, canvas.rotation);
		    frameIcon = Util.loadImage(29, canvas.rotation);
		    k = Stylus.padRectsLarge;
		    sheet = Util.loadImage(19, canvas.rotation);
		    toggleIcon = Util.loadImage(28, canvas.rotation);
		    if (overlay == null) {
			if (canvas.screenWidth2 >= 320) {
			    keyTable = Stylus.keyRectsLarge;
			    overlay = Util.loadImage(26, canvas.rotation);
			} else {
			    keyTable = Stylus.keyRectsMedium;
			    overlay = Util.loadImage(25, canvas.rotation);
			}
		    }
		} else {
		    frameIcon = Util.loadImage(30, canvas.rotation);
		    switchIcon = Util.loadImage(20, canvas.rotation);
		    cursorIcon = Util.loadImage(22, canvas.rotation);
		    k = Stylus.padRectsSmall;
		    keyTable = Stylus.keyRectsSmall;
		    sheet = Util.loadImage(18, canvas.rotation);
		    toggleIcon = Util.loadImage(27, canvas.rotation);
		    if (overlay == null) {
			overlay = Util.loadImage(24, canvas.rotation);
		    }
		}
		Stylus.hitRects = new short[k.length + keyTable.length][4];
		// Adjust to actual hit locations at the current rotation
		if (canvas.rotation == 0) {
		    for (byte i = 0; i < k.length; i += 1) {
			hitRects[i][0] = k[i][0];
			hitRects[i][1] = k[i][1];
			// Bounds are inclusive, so width is right - left + 1. For example, padRectsSmall[0] after
			// its offset is {13,14,23,24}, which gives 11 x 11.
			hitRects[i][2] = (short) (k[i][2] - k[i][0] + 1);
			hitRects[i][3] = (short) (k[i][3] - k[i][1] + 1);
		    }
		    for (byte i = 0; i < keyTable.length; i += 1) {
			hitRects[(k.length + i)][0] = keyTable[i][0];
			hitRects[(k.length + i)][1] = keyTable[i][1];
			hitRects[(k.length + i)][2] = (short) (keyTable[i][2] - keyTable[i][0] + 1);
			hitRects[(k.length + i)][3] = (short) (keyTable[i][3] - keyTable[i][1] + 1);
		    }
		}
		// Rotation 1 turns each rect a quarter turn inside the sheet: new left is
		// sheetWidth-1-bottom, new top is old left, and the sizes swap. For example, offset
		// padRectsLarge[1] {19,3,41,18} on a sheet of width W becomes x=W-19, y=19, 16 wide and 23
		// high.
		if (canvas.rotation == 1) {
		    for (byte i = 0; i < k.length; i += 1) {
			for (byte j = 0; j < 4; j += 1) {
			    hitRects[i][j] = k[i][j];
			}
			short t = hitRects[i][0];
			hitRects[i][0] = (short) (sheet.getWidth() - hitRects[i][3] - 1);
			hitRects[i][3] = hitRects[i][2];
			hitRects[i][2] = (short) (sheet.getWidth() - hitRects[i][1] - 1);
			hitRects[i][1] = t;
			hitRects[i][2] = (short) (hitRects[i][2] - hitRects[i][0] + 1);
			hitRects[i][3] = (short) (hitRects[i][3] - hitRects[i][1] + 1);
		    }
		    for (byte i = 0; i < keyTable.length; i += 1) {
			for (byte j = 0; j < 4; j += 1) {
			    hitRects[(k.length + i)][j] = keyTable[i][j];
			}
			short t = hitRects[(k.length + i)][0];
			hitRects[(k.length + i)][0] = (short) (sheet.getWidth() - hitRects[(k.length + i)][3] - 1);
			hitRects[(k.length + i)][3] = hitRects[(k.length + i)][2];
			hitRects[(k.length + i)][2] = (short) (sheet.getWidth() - hitRects[(k.length + i)][1] - 1);
			hitRects[(k.length + i)][1] = t;
			hitRects[(k.length + i)][2] = (short) (hitRects[(k.length + i)][2] - hitRects[(k.length + i)][0] + 1);
			hitRects[(k.length + i)][3] = (short) (hitRects[(k.length + i)][3] - hitRects[(k.length + i)][1] + 1);
		    }
		}
		// Rotation 2 turns the other way: new left is old top and new top is height-1-right, so
		// the sizes swap again. Key rows use the panel height and pad rows the sheet height.
		if (canvas.rotation == 2) {
		    for (byte i = 0; i < k.length; i += 1) {
			for (byte j = 0; j < 4; j += 1) {
			    hitRects[i][j] = k[i][j];
			}
			short t = hitRects[i][0];
			hitRects[i][0] = hitRects[i][1];
			hitRects[i][1] = (short) (sheet.getHeight() - hitRects[i][2] - 1);
			hitRects[i][2] = hitRects[i][3];
			hitRects[i][3] = (short) (sheet.getHeight() - t - 1);
			hitRects[i][2] = (short) (hitRects[i][2] - hitRects[i][0] + 1);
			hitRects[i][3] = (short) (hitRects[i][3] - hitRects[i][1] + 1);
		    }
		    for (byte i = 0; i < keyTable.length; i += 1) {
			for (byte j = 0; j < 4; j += 1) {
			    hitRects[(k.length + i)][j] = keyTable[i][j];
			}
			short t = hitRects[(k.length + i)][0];
			hitRects[(k.length + i)][0] = hitRects[(k.length + i)][1];
			hitRects[(k.length + i)][1] = (short) (overlay.getHeight() - hitRects[(k.length + i)][2] - 1);
			hitRects[(k.length + i)][2] = hitRects[(k.length + i)][3];
			hitRects[(k.length + i)][3] = (short) (overlay.getHeight() - t - 1);
			hitRects[(k.length + i)][2] = (short) (hitRects[(k.length + i)][2] - hitRects[(k.length + i)][0] + 1);
			hitRects[(k.length + i)][3] = (short) (hitRects[(k.length + i)][3] - hitRects[(k.length + i)][1] + 1);
		    }
		}
	    }
	    // Rebuild and cache the active layout as a single image
	    int [] data = new int [sheet.getWidth() * sheet.getHeight()];
	    // Reads the whole sheet into a packed ARGB array, row width equal to the sheet width, so
	    // fillRect can index it as y*w+x.
	    sheet.getRGB(data, 0, sheet.getWidth(), 0, 0, sheet.getWidth(), sheet.getHeight());
	    
	    // Outside command menu mode the centre region is cut out, and the press hit test likewise
	    // starts after region 0.
	    if (!canvas.commandMenuMode) {
		fillRect(data, (short) (byte) sheet.getWidth(), hitRects[0][0], hitRects[0][1], hitRects[0][2], hitRects[0][3]);
	    }
	    
	    if(canvas.fitToScreen) {
		for (byte i = 1; i <= 4; i += 1) {
		    // blank out the edge regions
		    fillRect(data, (short) (byte) sheet.getWidth(), hitRects[i][0], hitRects[i][1], hitRects[i][2], hitRects[i][3]);
		}
	    }
	    
	    // processAlpha is true, so the zero-alpha cells written by fillRect become see-through.
	    composite = Image.createRGBImage(data, sheet.getWidth(), sheet.getHeight(), true);
	    // The toggle icon is present only while the key panel is expanded; this keeps it in step
	    // after each rebuild.
	    if (expanded) {
		addIcon((short) 0x05, false);
	    } else {
		removeIcon((short) 0x05);
	    }
	} catch (Exception ex) {
	    Util.logError("Stylus error", ex.toString(), null);
	    // With composite null, paint skips the pad.
	    composite = null;
	}
    }

    public void paint(Graphics g) {
	try {
	    // The pad is hidden in cursor state 3 and while the helper is open; refresh runs first so
	    // the layout and position are current.
	    if (canvas.cursorState != 3 && !canvas.helperOpen) {
		refresh();
		if (composite != null) {
		    if (canvas.rotation != -1) {
			short tx = (short) posX;
			short ty = (short) posY;
			// When expanded, rotation 0 puts the panel at posX with the pad to its right, rotation
			// 1 puts the panel on top with the pad below it, and rotation 2 puts the pad at
			// posX,posY with the panel below it.
			if (this.expanded) {
			    tx = (short) (tx + this.overlay.getWidth());
			}
			if (canvas.rotation == 1) {
			    tx = (short) posX;
			    if (this.expanded) {
				ty = (short) (ty + this.overlay.getHeight());
			    }
			}
			if (canvas.rotation == 2) {
			    tx = (short) posX;
			}
			if (this.expanded) {
			    g.drawImage(this.frameIcon, tx, ty, 0);
			}
			g.drawImage(composite, tx, ty, 0);
			if (this.expanded) {
			    if (canvas.rotation == 0) {
				g.drawImage(this.overlay, posX, posY, 0);
			    }
			    if (canvas.rotation == 1) {
				g.drawImage(this.overlay, posX, posY, 0);
			    }
			    if (canvas.rotation == 2) {
				g.drawImage(this.overlay, posX, posY + composite.getHeight(), 0);
			    }
			}
			// Key icons (region 6 and up) are drawn only when expanded and are placed from the
			// panel origin. Pad icons are placed from the pad's x, tx, and shifted down by the
			// panel height under rotation 1.
			for (short i = 0; i < icons.size(); i += 1) {
			    int t = Util.parseInt((String) labels.elementAt(i));
			    if (t >= 6) {
				if (this.expanded) {
				    if (canvas.rotation == 2) {
					g.drawImage((Image) icons.elementAt(i), (posX + Stylus.hitRects[t][0]), ((posY + Stylus.hitRects[t][1]) + composite.getHeight()), 0);
				    } else {
					g.drawImage((Image) icons.elementAt(i), (posX + Stylus.hitRects[t][0]), (posY + Stylus.hitRects[t][1]), 0);
				    }
				}
			    } else if (canvas.rotation == 1) {
				if (this.expanded) {
				    g.drawImage((Image) icons.elementAt(i), (tx + Stylus.hitRects[t][0]), ((overlay.getHeight() + posY) + Stylus.hitRects[t][1]), 0);
				} else {
				    g.drawImage((Image) icons.elementAt(i), (tx + Stylus.hitRects[t][0]), (posY + Stylus.hitRects[t][1]), 0);
				}
			    } else {
				g.drawImage((Image) icons.elementAt(i), (tx + Stylus.hitRects[t][0]), (posY + Stylus.hitRects[t][1]), 0);
			    }
			}
		    }
		}
	    }
	    // With the cursor hidden and labels shown, the cursor icon marks the last touch point,
	    // nudged by a fixed offset for each rotation.
	    if (canvas.cursorHidden && labelsShown && canvas.cursorState != 0) {
		if (canvas.rotation == 0) {
		    g.drawImage(cursorIcon, touchX - 6, touchY, 0);
		}
		if (canvas.rotation == 1) {
		    g.drawImage(cursorIcon, touchX - 13, touchY - 6, 0);
		}
		if (canvas.rotation == 2) {
		    g.drawImage(cursorIcon, touchX, touchY - 6, 0);
		}
	    }
	} catch (Exception ex) {
	    Util.logError("Stylus error2", ex.toString(), null);
	}
    }
    
    /**
     * Adds the pressed highlight for region tid. The toggle, pointer-mode and zoom regions get art
     * from addIcon; other regions get an inverted copy of their pixels.
     */
    private void cacheKey(short tid) {
	try {
	    if (tid == (short) 0x05 && expanded) { // toggle icon
		removeIcon(tid);
		addIcon(tid, true);
		return;
	    }
	    if (tid == (short) 0x1c) {
		addIcon(tid, true);
		return;
	    }
	    // The zoom region gets a highlight only when the zoom target is 1 or pixel alignment is
	    // on; otherwise it falls through to the inverted-copy path below.
	    if (tid == 0x1d && (lastZoomTarget == 1 || canvas.pixelAlign)) {
		addIcon(tid, true);
		return;
	    }
	    // heldIndex stays -1 unless the key already has an icon. In that case it is set to tid
	    // and no new icon is added.
	    heldIndex = -1;
	    // Pad regions are cut from the composite and key regions from the panel image, since
	    // hitRects key rows are relative to the panel.
	    Image t = composite;
	    if (tid >= 6) {
		t = overlay;
	    }
	    short ti;
	    for (ti = 0; ti < labels.size() && (tid != Util.parseInt((String) labels.elementAt(ti))); ti += 1) {}
	    if (ti == labels.size()) {
		// Copies the region and inverts its RGB while keeping alpha, e.g. opaque black 0xff000000
		// becomes 0xffffffff, so the key looks pressed.
		int [] data = new int [hitRects[tid][2] * hitRects[tid][3]];
		t.getRGB(data, 0, hitRects[tid][2], hitRects[tid][0], hitRects[tid][1], hitRects[tid][2], hitRects[tid][3]);
		for (short i_ = 0; i_ < data.length; i_ += 1) {
		    data[i_] = ((data[i_] & ~0xffffff) | (~data[i_] & 0xffffff));
		}
		Image pi = Image.createRGBImage(data, hitRects[tid][2], hitRects[tid][3], true);
		if (pi != null) {
		    icons.addElement(pi);
		    labels.addElement(Util.intToString(tid));
		}
	    } else {
		heldIndex = tid;
	    }
	} catch (Exception ex) {
	    // ignored
	}
    }
    
    /**
     * Builds the icon for one of the toggle (5), pointer-mode (0x1c) and zoom (0x1d) regions. Each
     * path first removes any existing icon for that region, so at most one is kept.
     */
    private void addIcon(short tid, boolean pressed) {
	if (tid == (short) 0x05) {
	    Image pi = toggleIcon;
	    if (pressed) {
		int [] data = new int [pi.getWidth() * pi.getHeight()];
		pi.getRGB(data, 0, pi.getWidth(), 0, 0, pi.getWidth(), pi.getHeight());
		for (short i_ = 0; i_ < data.length; i_ += 1) {
		    data[i_] = ((data[i_] & ~0xffffff) | (~data[i_] & 0xffffff));
		}
		pi = Image.createRGBImage(data, pi.getWidth(), pi.getHeight(), true);
	    }
	    removeIcon(tid);
	    icons.addElement(pi);
	    labels.addElement(Util.intToString(tid));
	}
	if (tid == (short) 0x1c) {
	    Image t = null;
	    removeIcon(tid);
	    int [] data = new int [hitRects[tid][2] * hitRects[tid][3]];
	    // With labels hidden, the pointer-mode key shows its own art inverted when pressed and has
	    // no icon when not pressed.
	    if (!labelsShown) {
		if (pressed) {
		    overlay.getRGB(data, 0, hitRects[tid][2], hitRects[tid][0], hitRects[tid][1], hitRects[tid][2], hitRects[tid][3]);
		    for (short i_ = 0; i_ < data.length; i_ += 1) {
			data[i_] = ((data[i_] & ~0xffffff) | (~data[i_] & 0xffffff));
		    }
		} else {
		    data = null;
		}
	    } else if (canvas.cursorState != 2 && !labelsShown) {
		for (short i_ = 0; i_ < data.length; i_ += 1) {
		    data[i_] = (pressed ? 0xff000000 : 0xffffffff);
		}
	    } else {
		// Starts from opaque white, then centres the cursor art: cx=(w-iconW)/2, e.g. a 20-wide
		// region and a 10-wide icon give 5.
		for (short i_ = 0; i_ < data.length; i_ += 1) {
		    data[i_] = 0xffffffff;
		}
		int []cursorData = new int [cursorIcon.getWidth() * cursorIcon.getHeight()];
		cursorIcon.getRGB(cursorData, 0, cursorIcon.getWidth(), 0, 0, cursorIcon.getWidth(), cursorIcon.getHeight());
		short cx = (short) ((hitRects[tid][2] - cursorIcon.getWidth()) / 2);
		short cy = (short) ((hitRects[tid][3] - cursorIcon.getHeight()) / 2);
		for (short i_ = 0; i_ < cursorIcon.getHeight(); i_ += 1) {
		    // copy each row into the target buffer, centered
		    System.arraycopy(cursorData, cursorIcon.getWidth() * i_, data, cx + (hitRects[tid][2] * (i_ + cy)), cursorIcon.getWidth());
		}
		   
		if (pressed) {
		    // Invert the black and white pixels
		    for (short i_ = 0; i_ < data.length; i_ += 1) {
			// XOR with all ones also flips alpha, which the next loop sets back to opaque.
			data[i_] ^= 0xffffffff;
		    }
		}
		// Make every pixel opaque
		for (short i_ = 0; i_ < data.length; i_ += 1) {
		    data[i_] |= 0xff000000;
		}
	    }
	    if (data != null) {
		t = Image.createRGBImage(data, hitRects[tid][2], hitRects[tid][3], true);
	    }
	    if (t != null) {
		icons.addElement(t);
		labels.addElement(Util.intToString(tid));
	    }
	}
	if (tid == (short) 0x1d) {
	    Image t = null;
	    removeIcon(tid);
	    int [] data = new int [hitRects[tid][2] * hitRects[tid][3]];
	    for (short i_ = 0; i_ < data.length; i_ += 1) {
		data[i_] = 0xffffffff;
	    }
	    int [] switchData = new int [switchIcon.getWidth() * switchIcon.getHeight()];
	    switchIcon.getRGB(switchData, 0, switchIcon.getWidth(), 0, 0, switchIcon.getWidth(), switchIcon.getHeight());
	    // Same centring as the cursor art, here for the switch icon in the zoom region.
	    short cx = (short) ((hitRects[tid][2] - switchIcon.getWidth()) / 2);
	    short cy = (short) ((hitRects[tid][3] - switchIcon.getHeight()) / 2);
	    for (short i_ = 0; i_ < switchIcon.getHeight(); i_ += 1) {
		// copy each row into the target buffer, centered
		System.arraycopy(switchData, switchIcon.getWidth() * i_, data, cx + (hitRects[tid][2] * (i_ + cy)), switchIcon.getWidth());
	    }
	    if (pressed) {
		// Invert the black and white pixels
		for (short i_ = 0; i_ < data.length; i_ += 1) {
		    // Inverts colour and forces full alpha in one step.
		    data[i_] = (data[i_] ^ 0xffffffff) | 0xff000000;
		}
	    }        
	    if (data != null) {
		t = Image.createRGBImage(data, hitRects[tid][2], hitRects[tid][3], true);
	    }
	    if (t != null) {
		icons.addElement(t);
		labels.addElement(Util.intToString(tid));
	    }
	}
    }

    /**
     * Removes only the first entry whose label matches; addIcon's remove-before-add keeps each
     * region to one entry.
     */
    private void removeIcon(short tid) {
	try {
	    short ti;
	    for (ti = 0; ti < labels.size() && (tid != Util.parseInt((String) labels.elementAt(ti))); ti += 1) {}
	    if (ti < labels.size()) {
		labels.removeElementAt(ti);
		icons.removeElementAt(ti);
	    }
	} catch (Exception ex) {
	    // ignored
	}
    }

    /**
     * Recomputes the layout only when fit mode, expansion or cursor state changed since the last
     * call. Zoom target and cursor state changes also rebuild their icons.
     */
    public void refresh() {
	if ((compact != canvas.fitToScreen) || (expanded != lastExpanded) || canvas.cursorState != lastState) {
	    lastExpanded = expanded;
	    canvas.repaint();
	    loadLayout();
	    // Default placement is the bottom-right corner; rotation 1 moves it to x=10 and rotation 2
	    // to y=10.
	    if (posX == -1) { // default placement
		posX = canvas.viewWidth - composite.getWidth();
		posY = canvas.viewHeight - composite.getHeight();
		if (canvas.rotation != 0) {
		    if (canvas.rotation == 1) {
			posX = 10;
		    } else { 
			posY = 10;
		    }
		}
	    }
	    // width and height are the whole footprint used for clamping: the panel adds to the width
	    // under rotation 0 and to the height under rotation 1.
	    height = composite.getHeight();
	    width = composite.getWidth();
	    if (expanded) {
		if (canvas.rotation == 0) {
		    width = width + overlay.getWidth();
		}
		if (canvas.rotation == 1) {
		    height = height + overlay.getHeight();
		}
	    }
	    // Right and bottom are clamped before left and top, so a pad larger than the view ends at
	    // 0, e.g. view 200 and width 250 give -50, then 0.
	    if (posX + width > canvas.viewWidth) {
		posX = canvas.viewWidth - width;
	    }
	    if (posY + height > canvas.viewHeight) {
		posY = canvas.viewHeight - height;
	    }
	    if (posX < 0) {
		posX = 0;
	    }
	    if (posY < 0) {
		posY = 0;
	    }
	}
	compact = canvas.fitToScreen;
	if (lastZoomTarget != canvas.zoomTarget) {
	    lastZoomTarget = canvas.zoomTarget;
	    if (lastZoomTarget == 1) {
		addIcon((short) 0x1d, false);
	    } else {
		removeIcon((short) 0x1d);
	    }
	}
	if (canvas.cursorState != lastState) {
	    lastState = canvas.cursorState;
	    // Cursor state 2 always brings labels back, and the pointer-mode icon is rebuilt to match
	    // the new state.
	    if (lastState == 2) {
		labelsShown = true;
	    }
	    addIcon((short) 0x1c, false);
	    canvas.repaint();
	}
    }
    
    /**
     * Last pointer position, read by paint to place the cursor icon.
     */
    public int touchX, touchY;
    /**
     * Starts as a release so the first press does not trigger a synthetic release.
     */
    public int lastAction = 5;
    public long lastTapTime = 0;
    public int lastTapX, lastTapY;// used only to detect double-tap

    /**
     * Dispatches in priority order: not ready, canvas passthrough, first frame, action 6, cursor
     * state 3, helper, visible canvas, then the pad itself. Because it is synchronized, a paired
     * release and press run in order; the nested call below re-enters the same monitor.
     */
    public synchronized void handlePointer(int action, int x, int y) {
	try {
	    if (Stylus.hitRects == null) {
		return; // not ready yet
	    }
	    touchX = x;
	    touchY = y;
	    // a press without a preceding release gets a release first
	    if (action == 3 && lastAction != 5) {
		handlePointer(5, x, y);
	    }
	    lastAction = action;
	    
	    // While the canvas is not visible, the cursor is in state 0 and no pad region is pressed,
	    // actions 4 and 5 go straight to the canvas.
	    if (!canvas.visible && (canvas.cursorState == 0) && (action > 3) && (action <= 5) && (hitIndex == -1)) {
		canvas.handlePointer(action, x, y);
		return;
	    }
	    
	    if (firstFrame) {
		// ignore input until the first release
		if (action == 5) {
		    firstFrame = false;
		    canvas.repaint();
		}
		return;
	    }
	    
	    // Action 6 repeats the arrow drag for edge regions 1-4 while they stay pressed and
	    // restarts tapTime.
	    if (action == 6) {
		if (hitIndex >= 1 && 4>= hitIndex) {
		    canvas.handleDrag(hitIndex, 0, 0);
		}
		tapTime = System.currentTimeMillis();
		return;
	    }
	    
	    if (canvas.cursorState == 3 && action == 5 && !canvas.helperOpen) {
		canvas.processKey('#');
		return;
	    }
	    
	    if (canvas.helperOpen) {
		if (action == 5) {
		    // Maps the touch into unrotated screen space before testing helper regions: rotation 1
		    // gives (y, screenHeight2-x) and rotation 2 gives (screenWidth2-y, x).
		    if (canvas.rotation != 0) {
			if (canvas.rotation == 1) {
			    int t = x;
			    x = y;
			    y = canvas.screenHeight2 - t;
			} else { 
			    int t = x;
			    x = canvas.screenWidth2 - y;
			    y = t;
			}
		    }
		    for (int i_ = 0; i_ < regions.size(); i_ += 1) {
			Region r = (Region) regions.elementAt(i_);
			// Comparisons are strict, so a point on a region's border does not hit it. The first
			// matching region wins, and its index is added to helperTop.
			if ((((r.x < x)) && (x < (r.x + r.w)) && ((r.y < y)) && (y < (r.y + r.h)))) {
			    canvas.helperTop = canvas.helperTop + i_;
			    canvas.helperSelected = 0;
			    canvas.processKey('5');
			    return;
			}
		    }
		    // Outside every region, the right or left half of the screen sends '6' or '4'; the two
		    // swap under rotation 1.
		    if (x > canvas.screenWidth2 / 2) {
			canvas.processKey((canvas.rotation != 1) ? '6' : '4');
		    } else {
			canvas.processKey((canvas.rotation != 1) ? '4' : '6');
		    }
		}
		return;
	    }
	    
	    if (canvas.visible) {
		pressX = x;
		pressY = y;
		if (action == 5 && canvas.pointerHit(x, y)) {
		    canvas.processKey('6');
		}
		return;
	    }
	    
	    if (action == 5) {
		canvas.cursorHidden = false;
		if (missed) {
		    // A release after a missed press first sends a button-0 event before the handling
		    // further down.
		    dispatchTouch(action, 0, x, y);
		}
	    }
	    if (action == 3) { // tap start
		pressX = x;
		pressY = y;
		missed = false;
		hitIndex = 0; // first one
		// Makes the point relative to the pad; when expanded, the panel's width or height is
		// removed so the point is relative to the pad sheet.
		int tx = x - this.posX;
		int ty = y - this.posY;
		if (!canvas.commandMenuMode) {
		    // in compact mode the blanked edge regions 1-4 are skipped here too
		    hitIndex = (short) (compact ? 5 : 1);
		}
		if (expanded) {
		    if (canvas.rotation == 0) {
			tx = tx - this.overlay.getWidth();
		    }
		    if (canvas.rotation == 1) {
			ty = ty - this.overlay.getHeight();
		    }
		}
		while (hitIndex < Stylus.hitRects.length) {
		    // Bounds are half-open: a point at x+width is outside.
		    if ((Stylus.hitRects[hitIndex][0] <= tx) && (Stylus.hitRects[hitIndex][1] <= ty) && ((Stylus.hitRects[hitIndex][0] + Stylus.hitRects[hitIndex][2]) > tx) && ((Stylus.hitRects[hitIndex][1] + Stylus.hitRects[hitIndex][3]) > ty)) {
			break;
		    } else {
			hitIndex = (short) (hitIndex + 1);
			
			if (compact && (hitIndex == 1)) {
			    // skip regions 1-4 in compact mode
			    hitIndex = 5;
			}
			
			// After the six pad regions, an expanded layout moves the point to the panel origin
			// and goes on with the key rows; a collapsed one ends the search as a miss.
			if (hitIndex == 6) {
			    if (expanded) {
				if (canvas.rotation == 0) {
				    tx = tx + this.overlay.getWidth();
				}
				if (canvas.rotation == 1) {
				    ty = ty + this.overlay.getHeight();
				}
				if (canvas.rotation == 2) {
				    ty = ty - this.sheet.getHeight();
				}
			    } else {
				hitIndex = (short) Stylus.hitRects.length;
				break;
			    }
			}
		    }
		}
		// A miss first tests the pad sheet bounds and then the panel bounds; either gives -2, so
		// the press can only drag the pad.
		if (hitIndex >= Stylus.hitRects.length) {
		    hitIndex = -1;
		    missed = true;
		    tx = pressX - this.posX;
		    ty = pressY - this.posY;
		    if (expanded) {
			if (canvas.rotation == 0) {
			    tx = tx - this.overlay.getWidth();
			}
			if (canvas.rotation == 1) {
			    ty = ty - this.overlay.getHeight();
			}
		    }
		    if (((tx >= 0) && (ty >= 0) && (tx < this.sheet.getWidth()) && (ty < this.sheet.getHeight()))) {
			// Hit the back part of the base layer
			missed = false;
			hitIndex = -2;
		    } else if (expanded) {
			if (canvas.rotation == 0) {
			    tx = tx + this.overlay.getWidth();
			}
			if (canvas.rotation == 1) {
			    ty = ty + this.overlay.getHeight();
			}
			if (canvas.rotation == 2) {
			    ty = ty - this.sheet.getHeight();
			}
			if (((tx >= 0) && (ty >= 0) && (tx < this.overlay.getWidth()) && (ty < this.overlay.getHeight()))) {
			    // Hit the overlay
			    missed = false;
			    hitIndex = -2;
			}
		    }
		} else {
		    // Show the pressed state of the hit key
		    cacheKey(hitIndex);
		}
		tapTime = System.currentTimeMillis();
		// A missed press with labels shown hides the cursor and sends pointer code -1; otherwise
		// it sends a press with button 1 or 3, depending on active.
		if (missed) {
		    if (labelsShown) {
			canvas.cursorHidden = true;
			canvas.repaint();
			canvas.handlePointer(-1, pressX, pressY);
			return;
		    }
		    dispatchTouch(action, active ? 1 : 3, pressX, pressY);
		}
		return;
	    }
	    if (missed) { // touch started outside the pad
		if (labelsShown) {
		    if (action == 5) {
			// Each release pans by the movement since the last point, e.g. press at x=100 and
			// release at x=90 gives a drag of +10.
			canvas.handleDrag(-1, -x + pressX, -y + pressY);
			canvas.repaint();
			pressX = x;
			pressY = y;
		    }
		} else {
		    if (action == 5) {
			// A double tap is a release within 750 ms and 10 px of the previous release.
			// lastTapX/lastTapY hold the previous release point and become the difference here, e.g.
			// 100 then 105 gives -5, inside ±10. The two extra events go before the usual release
			// event.
			if ((System.currentTimeMillis() - lastTapTime) < 750) {
			    // a second release close to the previous one is a double tap
			    int ds = 10;
			    lastTapX = lastTapX - x;
			    lastTapY = lastTapY - y;
			    if (lastTapX < ds && lastTapX > -ds && lastTapY < ds && lastTapY > -ds) {
				dispatchTouch(action, active ? 2 : 4, x, y);
				dispatchTouch(action, active ? 1 : 3, x, y);
			    }
			}
			lastTapX = x;
			lastTapY = y;
			lastTapTime = System.currentTimeMillis();
			
			dispatchTouch(action, active ? 2 : 4, x, y);
		    }
		    if (action == 4) {
			dispatchTouch(action, 0, x, y);
		    }
		}
	    } else if (hitIndex >= 0 || hitIndex == -2) {
		// Moving more than 20 px on either axis turns the press into a pad drag.
		if (((pressX - x) > 20) || ((pressY - y) > 20) || ((pressX - x) < -20) || ((pressY - y) < -20)) {
		    // Keep the same relative position to the stylus while dragging the pad
		    this.posX = x - (pressX - this.posX);
		    this.posY = y - (pressY - this.posY);
		    pressY = y;
		    pressX = x;
		    if (posX < 0) {
			posX = 0;
		    }
		    if (posY < 0) {
			posY = 0;
		    }
		    if (posX + width > canvas.viewWidth) {
			posX = canvas.viewWidth - width;
		    }
		    if (posY + height > canvas.viewHeight) {
			posY = canvas.viewHeight - height;
		    } 
		    // heldIndex equals hitIndex only when the key's icon existed before this press, as
		    // with a held modifier, and that icon is kept. A highlight added by this press is
		    // removed.
		    if (heldIndex != hitIndex) {
			removeIcon(hitIndex);
		    }
		    hitIndex = -2;
		    // Setting these to values that differ from the current state makes the next refresh
		    // rerun loadLayout and rebuild the zoom and pointer icons.
		    lastState = -1;
		    lastZoomTarget = -1;
		    lastExpanded = !expanded;
		    canvas.repaint();
		} else if (action == 5) {
		    // Releasing the centre dismisses the pad, and edge regions 1-4 send one drag step in
		    // their direction.
		    if (hitIndex == 0) {
			removeIcon(hitIndex);
			canvas.dismiss();
		    } else if (hitIndex >= 1 && 4 >= hitIndex) {
			removeIcon(hitIndex);
			canvas.handleDrag(hitIndex, 0, 0);
		    } else if (hitIndex == (short) 0x05) {
			removeIcon(hitIndex);
			// Moves the origin by the panel size so the pad stays still on screen while the panel
			// opens to its left (rotation 0) or above it (rotation 1).
			expanded = !expanded;
			lastState = -1;
			if (!expanded) {
			    if (canvas.rotation == 0) {
				posX = posX + overlay.getWidth();
			    }
			    if (canvas.rotation == 1) {
				posY = posY + overlay.getHeight();
			    }
			} else {
			    if (canvas.rotation == 0) {
				posX = posX - overlay.getWidth();
			    }
			    if (canvas.rotation == 1) {
				posY = posY - overlay.getHeight();
			    }
			}
			
			if (!expanded) {
			    // Collapsing the panel releases every held modifier in one remote message, because
			    // the modifier keys are no longer visible.
			    String s = takeHeldKeys();
			    if (s.length() > 0) {
				canvas.sendRemote(4, s);
			    }
			}
			
			// Called directly because expanded changed after this frame's refresh, and the toggle
			// icon and layout must follow now.
			loadLayout();
		    } else if (hitIndex == (short) 0x1c) {
			removeIcon((short) 0x1c);
			lastState = -1;
			labelsShown = !labelsShown;
			// Hiding labels while the cursor state is not 0 also sends key 49.
			if (!labelsShown && canvas.cursorState != 0) {
			    canvas.sendKey(49);
			}
		    } else if (hitIndex == (short) 0x1d) {
			removeIcon((short) 0x1d);
			// Sends key 56 when the scaled image is larger than the frame on both axes, and key 57
			// otherwise.
			if ((canvas.scaledWidth > canvas.frameWidth) && (canvas.scaledHeight > canvas.frameHeight)) {
			    canvas.sendKey(56);
			    if (canvas.pixelAlign && canvas.zoomTarget == 1) {
				addIcon(hitIndex, false);
			    }
			} else {
			    canvas.sendKey(57);
			}
			lastState = -1;
		    } else if (hitIndex == (short) 0x1e && canvas.cursorState == 1) {
			canvas.sendRemote(0x0, "C");
			removeIcon((short) 0x1e);
		    } else if (hitIndex == (short) 0x22 && canvas.cursorState == 1) {
			canvas.sendRemote(0x0, "R");
			removeIcon((short) 0x22);
		    } else if (hitIndex == REGION_APPS || hitIndex == REGION_SHIFT || hitIndex == REGION_WIN || hitIndex == REGION_ALT || hitIndex == REGION_CTRL) {
			int k = 0;
			switch (hitIndex) {
			    case REGION_APPS:
				k = VK_APPS;
				break;
			    case REGION_SHIFT:
				k = VK_SHIFT;
				break;
			    case REGION_WIN:
				k = VK_RWIN;
				break;
			    case REGION_ALT:
				k = VK_ALT;
				break;
			    case REGION_CTRL:
				k = VK_CONTROL;
				break;
			}
			// The first press adds the highlight and sends key down with 0x2c, and the icon then
			// marks the key as held. Pressing again finds the icon (cacheKey set heldIndex),
			// sends key up with 0x04 and removes the icon.
			if (heldIndex == hitIndex) {
			    removeIcon(hitIndex);
			    canvas.sendRemote(0x04, "#vu" + Integer.toHexString(k));
			} else {
			    canvas.sendRemote(0x2c, "#vd" + Integer.toHexString(k));
			}
		    } else {
			String s = null;
			if (hitIndex == REGION_TEXT_INPUT) {
			    // open the text input screen
			    canvas.sendKey(48);
			} else if (hitIndex >= 12 && 23 >= hitIndex) {
			    // Function keys
			    s = Util.intToString(hitIndex - 12 + 1);
			    if (s.length() == 1) {
				s = "0" + s;
			    }
			    s = "F" + s; // F01 - F12
			} else {
			    // Regions without a case here leave s null, so nothing is sent and only the
			    // highlight is cleared.
			    switch (hitIndex) {
				case 6:
				    s = "Esc";
				    break;
				case 7:
				    s = "vk08";
				    break;
				case 8:
				    s = "Ins";
				    break;
				case 9:
				    s = "Home";
				    break;
				case 10:
				    s = "PgUp";
				    break;
				case 11:
				    s = "Tab";
				    break;
				case 24:
				    s = "Enter";
				    break;
				case 25:
				    s = "Del";
				    break;
				case 26:
				    s = "End";
				    break;
				case 27:
				    s = "PgDn";
				    break;
				case 36:
				    s = "Sp";
				    break;
				case 39:
				    s = "Up";
				    break;
				case 40:
				    s = "Left";
				    break;
				case 41:
				    s = "Down";
				    break;
				case 42:
				    s = "Right";
				break;
			    }
			}
			if (s != null) {
			    canvas.sendRemote(0x04, "#" + s);
			}
			removeIcon(hitIndex);
		    }
		    // Clearing the press lets the next press start a fresh hit test.
		    hitIndex = -1;
		}
		canvas.repaint();
	    }
	} catch (Exception ex) {
	    Util.logError("Stylus error3", ex.toString(), null);
	}
    }

    /**
     * Time of the last press, used to turn a quick nearby release into a click.
     */
    private long lastClickTime = 0;
    
    // Sends a pointer event, repeating the last position for small, quick moves.
    private void dispatchTouch(int action, int button, int x, int y) {
	if (labelsShown) {
	    return;
	}
	if (action == 3) {
	    lastClickTime = System.currentTimeMillis();
	}
	if (action == 4) {
	    canvas.handlePointer(button, x, y);
	} else {
	    // A point is near when it is within one twentieth of the screen size on both axes and
	    // within one second of the last event, e.g. under 12 px on a 240-wide screen.
	    if (lastEventTime + 1000 > System.currentTimeMillis() && lastX - x < (canvas.screenWidth2 / 20) &&
		    lastY - y < (canvas.screenHeight2 / 20) &&
		    lastX - x > -(canvas.screenWidth2 / 20) &&
		    lastY - y > -(canvas.screenHeight2 / 20)) {
		// A near release within a second of the press sends a click "C" instead; other near events
		// resend the previous position so small jitter does not move the pointer.
		if (action == 5 && (System.currentTimeMillis() - lastClickTime) < 1000) {
		    canvas.sendRemote(0x0, "C");
		    lastClickTime = 0;
		} else {
		    canvas.handlePointer(button, lastX, lastY);
		}
	    } else {
		canvas.handlePointer(button, x, y);
		// The stored point changes only on a far event, so a run of small moves stays anchored to
		// where it started.
		lastX = x;
		lastY = y;
	    }
	    lastEventTime = System.currentTimeMillis();
	}
    }
     
    /**
     * Hit targets for the helper screen; resetRegions must run before addRegion or a helper touch,
     * since the vector starts null.
     */
    private Vector regions;
    public void resetRegions() {
	regions = new Vector();
    }
    
    public void addRegion(int x, int y, int w, int h) {
	Region region = new Region(0, x, y, w, h, false);
	regions.addElement(region);
    }
    
    /**
     * Builds one key-up string for each held modifier in labels order, e.g. shift then ctrl gives
     * "#vu10#vu11", and removes their icons. The index steps back after each removal so the entry
     * that slides into its place is still checked.
     */
    public String takeHeldKeys() {
	String keys = "";
	for (short ti = 0; ti < labels.size(); ti += 1) {
	    int k = 0;
	    switch (Util.parseInt((String) labels.elementAt(ti))) {
		case REGION_APPS:
		    k = VK_APPS;
		    break;
		case REGION_SHIFT:
		    k = VK_SHIFT;
		    break;
		case REGION_WIN:
		    k = VK_RWIN;
		    break;
		case REGION_ALT:
		    k = VK_ALT;
		    break;
		case REGION_CTRL:
		    k = VK_CONTROL;
		    break;
	    }
	    if (k != 0) {
		keys += ("#vu" + Integer.toHexString(k));
		labels.removeElementAt(ti);
		icons.removeElementAt(ti);
		canvas.repaint();
		ti -= 1;
	    }
	}
	return keys;
    }
}

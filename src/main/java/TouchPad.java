/*
 * Draws a movable pad image over the remote screen canvas and turns pointer events into canvas
 * actions. The canvas's fitToScreen flag picks one of two images in updateImage, which also places
 * the pad and keeps it inside the screen; paint calls it on every draw. handlePointer routes each
 * event by canvas state: key-menu taps go to stored regions or to key codes 52 or 54, menu taps go
 * to selectAt, and otherwise an event 3 decides whether a pad button was hit. Later events then
 * fire that button, move the cursor through dispatchTouch, or drag the pad itself. regions stays
 * null until clearRegions runs, so key-menu taps before that are dropped by the catch.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TouchPad {
    /**
     * Tap targets used only while the canvas key menu is open.
     */
    private Vector regions;
    private main midlet;
    private RemoteScreenCanvas canvas1;
    private Image displayImage;
    private Image firstImage;
    private Image secondImage;
    /**
     * -1 marks the pad as not yet placed, so the first real updateImage computes its default
     * corner position.
     */
    private int offsetX = -1;
    private int offsetY;
    private int imageHeight;
    private int imageWidth;
    /**
     * Pointer position of the last event 3 or drag step; later events compare against it to tell a
     * tap from a drag.
     */
    private int touchX;
    private int touchY;
    /**
     * Position last sent to moveCursor by a tap; with lastTapTime at 0 the first tap can never
     * reuse it.
     */
    private int anchorX = -1000;
    private int anchorY = -1000;
    private long lastTapTime = 0L;
    /**
     * 0 shows firstImage and 1 shows secondImage; -2 matches neither target, so the first
     * updateImage always runs.
     */
    private int state = -2;
    /**
     * Index into hitBoxes of the button under the current press, or -1 when the press missed every
     * button or turned into a pad drag.
     */
    public int selected = 0;
    public long pressTime = 0L;
    public boolean ignoreUntilRelease = true;
    /**
     * True when the current press hit no pad button, so later events drive the cursor instead of
     * the pad.
     */
    public boolean dragged = false;
    public boolean flagged;

    /**
     * Loads the pad images for the canvas orientation; outside touchMode there is no first image,
     * and a failed load is swallowed, leaving that image null.
     */
    public TouchPad(main midlet, RemoteScreenCanvas canvas) {
        super();
        this.midlet = midlet;
        this.canvas1 = canvas;
        try {
            if (canvas.touchMode) {
                firstImage = Util.loadImage(20, canvas.orientation2);
            } else {
                firstImage = null;
            }
            secondImage = Util.loadImage(canvas.touchMode ? 21 : 22, canvas.orientation2);
        } catch (Exception ex) {
        }
    }

    /**
     * Skips drawing while cursorState is 3 or the key menu is open; otherwise it refreshes image
     * choice and position first.
     */
    public void paint(Graphics graphics) {
        try {
            if (canvas1.cursorState != 3 && !canvas1.keyMenuOpen) {
                updateImage();
                if (displayImage != null) {
                    graphics.drawImage(displayImage, offsetX, offsetY, 0);
                }
            }
        } catch (Exception ex) {
        }
    }

    public void updateImage() {
        int target = 0;
        if (!canvas1.fitToScreen) {
            target = 1;
        }
        // Work is done only when the target changes, so a dragged position survives repeated
        // paints.
        if (state != target) {
            canvas1.repaint();
            state = target;
            if (state != 0) {
                displayImage = secondImage;
            } else {
                displayImage = firstImage;
            }
            if (offsetX == -1) {
                // The default spot is the bottom-right corner with a 10-pixel margin: a 240x320
                // display and a 60x60 image give (170, 250).
                offsetX = canvas1.displayWidth - displayImage.getWidth() - 10;
                offsetY = canvas1.displayHeight - displayImage.getHeight() - 10;
                // Rotated layouts map the corner into screen coordinates. Orientation 1 swaps the
                // axes and mirrors x by screenWidth; any other non-zero value swaps them and
                // mirrors y by screenHeight.
                if (canvas1.orientation2 != 0) {
                    int oldX = offsetX;
                    if (canvas1.orientation2 == 1) {
                        offsetX = canvas1.screenWidth - offsetY - displayImage.getHeight();
                        offsetY = oldX;
                    } else {
                        offsetX = offsetY;
                        offsetY = canvas1.screenHeight - oldX - displayImage.getHeight();
                    }
                }
            }
            // The right and bottom clamps run last, so an image larger than the screen ends at a
            // negative offset.
            if (offsetX < 0) {
                offsetX = 0;
            }
            if (offsetY < 0) {
                offsetY = 0;
            }
            // The cached size is reused by the drag clamping in handlePointer.
            imageHeight = displayImage.getHeight();
            imageWidth = displayImage.getWidth();
            if (offsetX + imageWidth > canvas1.screenWidth) {
                offsetX = canvas1.screenWidth - imageWidth;
            }
            if (offsetY + imageHeight > canvas1.screenHeight) {
                offsetY = canvas1.screenHeight - imageHeight;
            }
        }
    }

    /**
     * Synchronized so calls update the shared press fields one at a time; every exception is
     * swallowed, which drops the event.
     */
    public synchronized void handlePointer(int event, int touchX, int touchY) {
        try {
            int relX;
            int relY;
            // While ignoreUntilRelease is set, every event is consumed. Event 5 only clears the flag, and that event
            // is not handled further.
            if (ignoreUntilRelease) {
                if (event == 5) {
                    ignoreUntilRelease = false;
                    canvas1.repaint();
                }
                return;
            }
            // Event 6 repeats the held edge button (selected above 0) through handleSwipe and
            // restamps pressTime.
            if (event == 6) {
                if (selected > 0) {
                    canvas1.handleSwipe(selected, 0, 0);
                }
                pressTime = System.currentTimeMillis();
                return;
            }
            // With cursorState 3 and the key menu closed, an event 5 only sends key code 35.
            if (canvas1.cursorState == 3 && event == 5 && !canvas1.keyMenuOpen) {
                canvas1.processKey(35);
                return;
            }
            if (canvas1.keyMenuOpen) {
                if (event == 5) {
                    int pad = 0;
                    // The tap is rotated into the regions' layout; orientation 1 maps (x, y) to
                    // (y, displayHeight - x).
                    if (canvas1.orientation2 != 0) {
                        if (canvas1.orientation2 == 1) {
                            int tmp = touchX;
                            touchX = touchY;
                            touchY = canvas1.displayHeight - tmp;
                        } else {
                            int tmp = touchX;
                            touchX = canvas1.displayWidth - touchY;
                            touchY = tmp;
                        }
                    }
                    // The first region strictly containing the point, with edges excluded,
                    // advances menuScrollBase by its index and sends key 53.
                    for (int index = 0; index < regions.size(); index++) {
                        Region hit = (Region) regions.elementAt(index);
                        if (hit.x < touchX && touchX < hit.x + hit.w && hit.y < touchY && touchY < hit.y + hit.h) {
                            canvas1.menuScrollBase += index;
                            canvas1.menuScrollOffset = 0;
                            canvas1.processKey(53);
                            return;
                        }
                    }
                    // A tap outside every region sends 54 on the right half and 52 on the left,
                    // swapped when orientation is 1.
                    if (touchX > canvas1.displayWidth / 2) {
                        canvas1.processKey(canvas1.orientation2 != 1 ? 54 : 52);
                        return;
                    } else {
                        canvas1.processKey(canvas1.orientation2 != 1 ? 52 : 54);
                        return;
                    }
                }
                return;
            }
            // With the canvas menu open, the point is stored, and an event 5 that selectAt accepts
            // sends key 54.
            if (canvas1.menuOpen) {
                this.touchX = touchX;
                this.touchY = touchY;
                if (event == 5 && canvas1.selectAt(touchX, touchY)) {
                    canvas1.processKey(54);
                }
                return;
            }
            if (event == 3) {
                this.touchX = touchX;
                this.touchY = touchY;
                dragged = true;
                selected = 0;
                // In state 0 only box 0 is tested, and only in touchMode; outside touchMode
                // dragged stays true with selected 0.
                if (state == 0) {
                    if (canvas1.touchMode) {
                        relX = touchX - offsetX;
                        relY = touchY - offsetY;
                        if (hitBoxes[selected][0] <= relX && hitBoxes[selected][1] <= relY && hitBoxes[selected][0] + hitBoxes[selected][2] > relX && hitBoxes[selected][1] + hitBoxes[selected][3] > relY) {
                            dragged = false;
                        } else {
                            selected = -1;
                        }
                    }
                } else {
                    // In state 1 the boxes are scanned in order, and box 0 is skipped outside
                    // touchMode. With the image at (100, 200), a press at (130, 205) gives (30,
                    // 5): it misses box 0, falls in box 1, and selected becomes 1.
                    relX = touchX - offsetX;
                    relY = touchY - offsetY;
                    if (!canvas1.touchMode) {
                        selected = 1;
                    }
                    while (selected < 5) {
                        if (hitBoxes[selected][0] <= relX && hitBoxes[selected][1] <= relY && hitBoxes[selected][0] + hitBoxes[selected][2] > relX && hitBoxes[selected][1] + hitBoxes[selected][3] > relY) {
                            break;
                        }
                        selected++;
                    }
                    if (selected < 5) {
                        dragged = false;
                    } else {
                        selected = -1;
                    }
                    pressTime = System.currentTimeMillis();
                }
                // A press that hit no button moves the cursor at once, unless cursorState is 2.
                if (dragged && canvas1.cursorState != 2) {
                    dispatchTouch(event, 1, this.touchX, this.touchY);
                }
                return;
            }
            if (dragged) {
                // In cursorState 2 each event 5 scrolls by five times the pointer movement;
                // otherwise events 5 and 4 reach dispatchTouch with actions 2 and 0.
                if (canvas1.cursorState == 2) {
                    if (event == 5) {
                        canvas1.handleSwipe(-1, (touchX - this.touchX) * 5, (touchY - this.touchY) * 5);
                        this.touchX = touchX;
                        this.touchY = touchY;
                    }
                } else {
                    if (event == 5) {
                        dispatchTouch(event, 2, touchX, touchY);
                    }
                    if (event == 4) {
                        dispatchTouch(event, 0, touchX, touchY);
                    }
                }
            } else if (this.touchX - touchX <= 20 && this.touchY - touchY <= 20 && this.touchX - touchX >= -20 && this.touchY - touchY >= -20) {
                // Staying within 20 pixels of the start on both axes counts as a tap: event 5
                // selects for box 0 or calls handleSwipe for an edge box.
                if (event == 5 && selected >= 0) {
                    if (selected == 0) {
                        canvas1.fireSelect();
                    } else {
                        canvas1.handleSwipe(selected, 0, 0);
                    }
                    selected = 0;
                }
            } else {
                // A larger move drags the pad and keeps the grab point under the pointer: with
                // offset 100, a grab at 130 and the pointer at 150, the offset becomes 120.
                offsetX = touchX - (this.touchX - offsetX);
                offsetY = touchY - (this.touchY - offsetY);
                this.touchY = touchY;
                this.touchX = touchX;
                if (offsetX < 0) {
                    offsetX = 0;
                }
                if (offsetY < 0) {
                    offsetY = 0;
                }
                if (offsetX + imageWidth > canvas1.screenWidth) {
                    offsetX = canvas1.screenWidth - imageWidth;
                }
                if (offsetY + imageHeight > canvas1.screenHeight) {
                    offsetY = canvas1.screenHeight - imageHeight;
                }
                canvas1.repaint();
                // Setting -1 stops a later small move from firing a button once the pad has been
                // dragged.
                selected = -1;
            }
        } catch (Exception ex) {
        }
    }

    private void dispatchTouch(int event, int action, int px, int py) {
        // Event 4 moves the cursor straight to the point and leaves lastTapTime unchanged.
        if (event == 4) {
            canvas1.moveCursor(action, px, py);
        } else {
            // a second tap within a second near the previous one reuses its position
            if (lastTapTime + 1000 > System.currentTimeMillis() && anchorX - px < canvas1.displayWidth / 20 && anchorY - py < canvas1.displayHeight / 20 && anchorX - px > -canvas1.displayWidth / 20 && anchorY - py > -canvas1.displayHeight / 20) {
                // Near means strictly within a twentieth of the display size on each axis, for
                // example fewer than 12 pixels on a 240-wide display.
                canvas1.moveCursor(action, anchorX, anchorY);
            } else {
                canvas1.moveCursor(action, px, py);
                // Otherwise the new point becomes the anchor for the next tap.
                anchorX = px;
                anchorY = py;
            }
            lastTapTime = System.currentTimeMillis();
        }
    }

    public void clearRegions() {
        // Must run before addRegion, which appends to this list.
        regions = new Vector();
    }

    public void addRegion(int x, int y, int width, int height) {
        // Only the bounds are used; handlePointer tests taps against them in rotated display
        // coordinates.
        Region hit = new Region(0, x, y, width, height, false);
        regions.addElement(hit);
    }

    private final byte modeNone = (byte) 0;
    private final byte modeDrag = (byte) 1;
    private final byte modeTap = (byte) 2;
    private final byte modeMenu = (byte) 3;
    private final byte modeScroll = (byte) 4;
    // {x, y, width, height} of the pad's buttons relative to the image
    private final int[][] hitBoxes = {{19, 19, 24, 24}, {19, 0, 24, 19}, {19, 43, 24, 19}, {0, 19, 19, 24}, {43, 19, 19, 24}};
}

/*
 * Draws a pop-up command menu, upright or turned a quarter turn either way, and turns key presses
 * and taps into a chosen Command. Commands are kept in a Vector sorted by priority, with a
 * separator entry added at priority 65536. paint lays out a centered box and shows visibleRows
 * entries starting at scrollOffset, wrapping past the end. It highlights the row at cursor and
 * draws only through the Oriented helpers, which map upright coordinates onto the turned screen.
 * handleKey and pointerHit move cursor and scrollOffset. toggle swaps in a temporary list and
 * keeps the previous one in savedCommands until a choice or a later close restores it.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CommandMenuCanvas extends Canvas {
    /**
     * Set only in the constructor; when false, addMenuCommand and removeMenuCommand leave commands
     * untouched and paint draws no menu.
     */
    public boolean longMode = false;
    /**
     * Whether the menu is open; paint draws the box only while this and longMode are both true,
     * and handleKey ignores all but the open/close keys while it is false.
     */
    public boolean visible = false;
    /**
     * Cleared by toggle and set by every open/close key press, so the first such press after
     * toggle keeps the temporary list and a later one brings savedCommands back.
     */
    public boolean restoreOnClose = false;
    private Vector commands;
    /**
     * The list active before toggle, or null when no temporary list is in use; toggle saves only
     * when this is null, so repeated toggles keep the oldest list.
     */
    private Vector savedCommands = null;
    /**
     * Widest label in pixels, or -1 to make the next paint remeasure labels, recount visibleRows
     * and reset cursor and scrollOffset; every change to the list sets it back to -1.
     */
    private int maxLabelWidth;
    private int rowHeight;
    private int screenWidth;
    private int screenHeight;
    /**
     * Row within the visible window, 0 to visibleRows - 1, not an index into commands; the command
     * shown there is scrollOffset + cursor, wrapped once past the list size.
     */
    private int cursor;
    private int visibleRows;
    /**
     * Index of the command drawn in the first row.
     */
    private int scrollOffset;
    private int padding = 10;
    /**
     * 0 draws upright; 1 and 2 draw turned, with screenWidth and screenHeight swapped so layout
     * code works in upright terms.
     */
    private int orientation;
    private Font font;
    public boolean deferredFullScreen = false;
    /**
     * Box position and size from the last paint, reused by pointerHit to test taps.
     */
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    /**
     * Rotated text images keyed by the label text followed by the color value.
     */
    private Hashtable imageCache = new Hashtable();

    public CommandMenuCanvas() {
        this.longMode = false;
        // Long mode needs both a non-zero menu key setting and the full-screen setting equal to 1.
        if (main.aMenuSetting != 0) {
            if (main.settings.getInt(main.fsmKey) == 1) {
                this.longMode = true;
            }
        }
        if (this.longMode) {
            this.visible = false;
            this.maxLabelWidth = -1;
            // On Sony Ericsson devices full screen is not set here; the flag records that it is
            // still pending.
            if (DeviceIdentifier.isSonyEricsson()) {
                this.deferredFullScreen = true;
            } else {
                setFullScreenMode(true);
            }
            this.commands = new Vector();
            // With priority 65536 the separator stays behind every later command whose priority is
            // at most 65536, which paint and handleKey rely on by treating the last entry as the
            // separator.
            addMenuCommand(null, "-", Command.ITEM, 65536);
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            this.rowHeight = this.font.getHeight() + 1;
        }
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
    }

    /**
     * Stores the orientation and sets the upright screen size, swapping width and height for the
     * turned modes; paint redoes the same swap on each call.
     */
    public void setOrientation(int orient) {
        this.orientation = orient;
        if (orient == 0) {
            this.screenWidth = getWidth();
            this.screenHeight = getHeight();
            return;
        }
        this.screenWidth = getHeight();
        this.screenHeight = getWidth();
    }

    /**
     * Flips visibility and replaces the list with a fresh one holding only the separator, so the
     * caller can add a temporary set of commands.
     */
    public void toggle() {
        this.visible = !this.visible;
        if (this.savedCommands == null) {
            this.savedCommands = this.commands;
        }
        this.commands = new Vector();
        this.restoreOnClose = false;
        this.maxLabelWidth = -1;
        addMenuCommand(null, "-", Command.ITEM, 65536);
        repaint();
    }

    /**
     * For orientation 1 the upright y axis runs right to left along the physical x axis and width
     * and height trade places: with screenHeight 176 (the physical width), a rect at x 10, y 20,
     * 100 by 30 fills physical x 126, y 10, 30 by 100.
     */
    public void fillOrientedRect(Graphics g, int x, int y, int w, int h) {
        if (this.orientation == 0) {
            g.fillRect(x, y, w, h);
        } else if (this.orientation == 1) {
            g.fillRect((this.screenHeight - y) - h, x, h, w);
        } else {
            // Orientation 2 is the opposite turn: upright y becomes physical x, and upright x runs
            // bottom to top from screenWidth, the physical height.
            g.fillRect(y, (this.screenWidth - x) - w, h, w);
        }
    }

    /**
     * Same mapping as fillOrientedRect, for outlines.
     */
    public void drawOrientedRect(Graphics g, int x, int y, int w, int h) {
        if (this.orientation == 0) {
            g.drawRect(x, y, w, h);
        } else if (this.orientation == 1) {
            g.drawRect((this.screenHeight - y) - h, x, h, w);
        } else {
            g.drawRect(y, (this.screenWidth - x) - w, h, w);
        }
    }

    /**
     * Places the image's top-left corner with the same mapping; the image itself is not rotated,
     * so only its width or height enters the offset.
     */
    public void drawOrientedImage(Graphics g, Image img, int x, int y) {
        if (this.orientation == 0) {
            g.drawImage(img, x, y, 0);
        } else if (this.orientation == 1) {
            g.drawImage(img, (this.screenHeight - y) - img.getWidth(), x, 0);
        } else {
            g.drawImage(img, y, (this.screenWidth - x) - img.getHeight(), 0);
        }
    }

    /**
     * Maps both end points; the -1 puts upright coordinate 0 on the last physical pixel, so y1 = 0
     * with screenHeight 176 maps to physical x 175.
     */
    public void drawOrientedLine(Graphics g, int x1, int y1, int x2, int y2) {
        if (this.orientation == 0) {
            g.drawLine(x1, y1, x2, y2);
        } else if (this.orientation == 1) {
            g.drawLine((this.screenHeight - y1) - 1, x1, (this.screenHeight - y2) - 1, x2);
        } else {
            g.drawLine(y1, (this.screenWidth - x1) - 1, y2, (this.screenWidth - x2) - 1);
        }
    }

    public void drawOrientedText(Graphics g, String str, int x, int y) {
        if (this.orientation == 0) {
            // Upright text is centered horizontally on x.
            g.drawString(str, x, y, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // rotated text is rendered once into an image and cached per text and color
        Image img = (Image) this.imageCache.get(new StringBuffer().append(str).append(g.getColor()).toString());
        // On a cache miss the text is drawn onto a new image exactly the size of the string, then
        // rotated.
        if (img == null) {
            this.font = g.getFont();
            int width = this.font.stringWidth(str);
            int height = this.font.getHeight();
            Image t = Image.createImage(width, height);
            Graphics tg = t.getGraphics();
            // The background gets 16777215 when the text color is 0 and 0 otherwise, so it never
            // equals the text color.
            if (g.getColor() == 0) {
                tg.setColor(16777215);
            } else {
                tg.setColor(0);
            }
            tg.fillRect(0, 0, width, height);
            tg.setColor(g.getColor());
            tg.setFont(this.font);
            tg.drawString(str, 0, 0, 0);
            // Transforms 5 and 6 are the MIDP Sprite constants for 90 and 270 degree rotation,
            // matching orientations 1 and 2.
            if (this.orientation == 1) {
                img = Image.createImage(t, 0, 0, width, height, 5);
            } else {
                img = Image.createImage(t, 0, 0, width, height, 6);
            }
            this.imageCache.put(new StringBuffer().append(str).append(g.getColor()).toString(), img);
        }
        // The rotated image's height is the string width, so subtracting half of it centers the
        // text on x along the turned axis, as HCENTER does upright.
        if (this.orientation == 1) {
            g.drawImage(img, (this.screenHeight - y) - img.getWidth(), x - (img.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(img, y, (this.screenWidth - x) - (img.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Outside long mode this only refreshes the upright screen size; errors are caught and passed
     * to Util.logError.
     */
    protected void paint(Graphics g) {
        boolean exactFit = false;
        try {
            if (this.orientation == 0) {
                this.screenWidth = getWidth();
                this.screenHeight = getHeight();
            } else {
                this.screenWidth = getHeight();
                this.screenHeight = getWidth();
            }
            // While the menu is closed in long mode the selection is reset, so it reopens on its
            // first row.
            if (this.longMode && !this.visible) {
                this.cursor = 0;
                this.scrollOffset = 0;
            }
            if (this.longMode && this.visible) {
                g.setFont(this.font);
                // Layout is redone only after maxLabelWidth was set to -1, which also puts cursor
                // and scrollOffset back at the start.
                if (this.maxLabelWidth == -1) {
                    this.cursor = 0;
                    this.scrollOffset = 0;
                    for (int i = 0; i < this.commands.size(); i++) {
                        int width = this.font.stringWidth(((Command) this.commands.elementAt(i)).getLabel());
                        if (width > this.maxLabelWidth) {
                            this.maxLabelWidth = width;
                        }
                    }
                    // Rows that fit inside the padding, capped at one less than the list size so
                    // an unscrolled window hides the separator: screenHeight 208, padding 10 and
                    // rowHeight 17 give 188 / 17 = 11 rows, and 6 commands plus separator cap it
                    // at 6.
                    this.visibleRows = (this.screenHeight - (this.padding * 2)) / this.rowHeight;
                    if (this.visibleRows > this.commands.size() - 1) {
                        this.visibleRows = this.commands.size() - 1;
                    }
                }
                this.boxHeight = (this.visibleRows * this.rowHeight) + (this.padding * 2);
                if (this.boxHeight > this.screenHeight) {
                    this.boxHeight = this.screenHeight;
                }
                // Width falls back in steps of 4, 2 and 1 padding around the widest label, halving
                // then quartering the highlight inset: with padding 10, a 150 pixel label on a 176
                // pixel screen gives 190, too wide, then 170 with inset 5. If even the bare label
                // is wider, the box takes the full width and exactFit drops the side borders.
                this.boxWidth = this.maxLabelWidth + (this.padding * 4);
                int autoPadding = this.padding;
                if (this.boxWidth > this.screenWidth) {
                    if (this.maxLabelWidth + (this.padding * 2) <= this.screenWidth) {
                        this.boxWidth = this.maxLabelWidth + (this.padding * 2);
                        autoPadding /= 2;
                    } else if (this.maxLabelWidth <= this.screenWidth) {
                        this.boxWidth = this.maxLabelWidth + this.padding;
                        autoPadding /= 4;
                    } else {
                        exactFit = true;
                        this.boxWidth = this.screenWidth;
                    }
                }
                this.boxX = (this.screenWidth - this.boxWidth) / 2;
                this.boxY = (this.screenHeight - this.boxHeight) / 2;
                g.setColor(16777215);
                fillOrientedRect(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
                g.setColor(0);
                int y = this.boxY + this.padding + 1;
                // cmdIndex walks from scrollOffset and wraps to 0 at the end, so a scrolled window
                // shows the separator between the last and first commands.
                int cmdIndex = this.scrollOffset;
                for (int i2 = 0; i2 < this.visibleRows; i2++) {
                    // The bar is drawn first and the text over it in the inverse color; with
                    // exactFit the bar spans the whole width from x 0.
                    if (i2 == this.cursor) {
                        g.setColor(0);
                        if (!exactFit) {
                            fillOrientedRect(g, this.boxX + autoPadding, y - 1, this.boxWidth - (autoPadding * 2), this.rowHeight + 1);
                        } else {
                            fillOrientedRect(g, 0, y - 1, this.boxWidth, this.rowHeight + 1);
                        }
                        g.setColor(16777215);
                    }
                    if (cmdIndex != this.commands.size() - 1) {
                        drawOrientedText(g, ((Command) this.commands.elementAt(cmdIndex)).getLabel(), this.screenWidth / 2, y);
                    } else {
                        // the last entry is the separator
                        drawOrientedLine(g, this.boxX + (this.padding * 2) + 1, y + (this.rowHeight / 2) - 1, (this.boxX + this.boxWidth) - (this.padding * 2) - 1, y + (this.rowHeight / 2) - 1);
                        drawOrientedLine(g, this.boxX + (this.padding * 2), y + (this.rowHeight / 2), (this.boxX + this.boxWidth) - (this.padding * 2), y + (this.rowHeight / 2));
                        drawOrientedLine(g, this.boxX + (this.padding * 2) + 1, y + (this.rowHeight / 2) + 1, (this.boxX + this.boxWidth) - (this.padding * 2) - 1, y + (this.rowHeight / 2) + 1);
                    }
                    if (i2 == this.cursor) {
                        g.setColor(0);
                    }
                    y += this.rowHeight;
                    cmdIndex++;
                    if (cmdIndex >= this.commands.size()) {
                        cmdIndex = 0;
                    }
                }
                // Outer frame plus a second one 3 pixels inside; the vertical sides are drawn only
                // when the box does not fill the width.
                drawOrientedLine(g, this.boxX, this.boxY, this.boxX + this.boxWidth, this.boxY);
                drawOrientedLine(g, this.boxX, this.boxY + this.boxHeight, this.boxX + this.boxWidth, this.boxY + this.boxHeight);
                drawOrientedLine(g, this.boxX + 3, this.boxY + 3, (this.boxX + this.boxWidth) - 3, this.boxY + 3);
                drawOrientedLine(g, this.boxX + 3, (this.boxY + this.boxHeight) - 3, (this.boxX + this.boxWidth) - 3, (this.boxY + this.boxHeight) - 3);
                if (!exactFit) {
                    drawOrientedLine(g, this.boxX, this.boxY, this.boxX, this.boxY + this.boxHeight);
                    drawOrientedLine(g, this.boxX + this.boxWidth, this.boxY, this.boxX + this.boxWidth, this.boxY + this.boxHeight);
                    drawOrientedLine(g, this.boxX + 3, this.boxY + 3, this.boxX + 3, (this.boxY + this.boxHeight) - 3);
                    drawOrientedLine(g, (this.boxX + this.boxWidth) - 3, this.boxY + 3, (this.boxX + this.boxWidth) - 3, (this.boxY + this.boxHeight) - 3);
                }
                // Arrows at top and bottom mark scrolling: shown when some commands do not fit, or
                // when all fit but the window has been scrolled.
                if (this.visibleRows < this.commands.size() - 1 || (this.visibleRows == this.commands.size() - 1 && this.scrollOffset != 0)) {
                    for (int i3 = 0; i3 < 4; i3++) {
                        drawOrientedLine(g, (this.screenWidth / 2) - i3, this.boxY + 5 + i3, (this.screenWidth / 2) + i3, this.boxY + 5 + i3);
                    }
                    for (int i4 = 0; i4 < 4; i4++) {
                        drawOrientedLine(g, (this.screenWidth / 2) - i4, ((this.boxY + this.boxHeight) - 5) - i4, (this.screenWidth / 2) + i4, ((this.boxY + this.boxHeight) - 5) - i4);
                    }
                }
            }
        } catch (Exception e) {
            Util.logError("mp", this, e);
        }
    }

    /**
     * In long mode Util.addCommand gets null as its target, and the command is inserted before the
     * first entry whose priority is not lower. That keeps the list ascending, with an equal
     * priority placed in front of existing ones.
     */
    public Command addMenuCommand(Displayable s, String label, int type, int priority) {
        if (this.longMode) {
            s = null;
        }
        Command c = Util.addCommand(s, label, type, priority);
        if (this.longMode) {
            int pos = 0;
            while (pos < this.commands.size() && ((Command) this.commands.elementAt(pos)).getPriority() < priority) {
                pos++;
            }
            this.commands.insertElementAt(c, pos);
            this.maxLabelWidth = -1;
        }
        return c;
    }

    /**
     * Null is ignored; in long mode the command leaves the canvas list and forces relayout,
     * otherwise it is removed from the canvas's own command set.
     */
    public void removeMenuCommand(Command cmd) {
        if (cmd != null) {
            if (this.longMode) {
                this.commands.removeElement(cmd);
                this.maxLabelWidth = -1;
            } else {
                removeCommand(cmd);
            }
        }
    }

    /**
     * Returns the chosen Command, or null when the key only opened, closed or moved the menu or
     * was not understood.
     */
    public Command handleKey(int key) {
        boolean chosen = false;
        // Escape, '5' or the configured menu key opens or closes the menu
        if (27 == key || KEY_NUM5 == key || (main.aMenuSetting != 0 && main.aMenuSetting == key)) {
            // drawOrientedText can overwrite this.font with the Graphics font, so the menu font is
            // reloaded here.
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            this.visible = !this.visible;
            repaint();
            // The saved list comes back only when restoreOnClose was already set, so not on the
            // first open/close press after toggle.
            if (this.savedCommands != null && this.restoreOnClose) {
                this.commands = this.savedCommands;
                this.screenWidth = 0;
                this.maxLabelWidth = -1;
                this.savedCommands = null;
            }
            this.restoreOnClose = true;
            return null;
        } else if (!this.visible) {
            return null;
        } else {
            // The configured select key picks the current row even if it maps to no action.
            if (main.aSelectSetting != 0 && main.aSelectSetting == key) {
                chosen = true;
            }
            int action;
            try {
                // getGameAction rejects key codes that are not valid keys; such keys are ignored.
                action = mapKeyToAction(key);
            } catch (Exception e) {
                return null;
            }
            // number keys 2, 4, 6 and 8 act as up, left, right and down
            switch (key) {
                case KEY_NUM2:
                    action = UP;
                    break;
                case KEY_NUM4:
                    action = LEFT;
                    break;
                case KEY_NUM6:
                    action = RIGHT;
                    break;
                case KEY_NUM8:
                    action = DOWN;
                    break;
                default:
                    break;
            }
            switch (action) {
                case UP: {
                    int pos;
                    // UP and DOWN repeat their step while the position lands on the separator,
                    // unless the separator is the only entry. Above row 0 the window scrolls up
                    // one, and at the top scrollOffset wraps to size - 2: with 4 commands plus
                    // separator it becomes 3, showing command 3, the separator, then commands 0
                    // and 1.
                    do {
                        this.cursor--;
                        if (this.cursor < 0) {
                            this.cursor = 0;
                            if (this.scrollOffset != 0) {
                                this.scrollOffset--;
                            } else {
                                this.scrollOffset = this.commands.size() - 2;
                            }
                        }
                        pos = this.scrollOffset + this.cursor;
                        if (pos >= this.commands.size()) {
                            pos -= this.commands.size();
                        }
                    } while (pos == this.commands.size() - 1 && this.commands.size() > 1);
                    break;
                }
                // LEFT and RIGHT both pick the highlighted command.
                case LEFT:
                    chosen = true;
                    break;
                case RIGHT:
                    chosen = true;
                    break;
                case DOWN: {
                    int pos;
                    // Past the last visible row the window scrolls down one, and scrollOffset
                    // wraps to 0 once it reaches the list size.
                    do {
                        this.cursor++;
                        if (this.cursor >= this.visibleRows) {
                            this.cursor = this.visibleRows - 1;
                            this.scrollOffset++;
                        }
                        if (this.scrollOffset >= this.commands.size()) {
                            this.scrollOffset = 0;
                        }
                        pos = this.scrollOffset + this.cursor;
                        if (pos >= this.commands.size()) {
                            pos -= this.commands.size();
                        }
                    } while (pos == this.commands.size() - 1 && this.commands.size() > 1);
                    break;
                }
                default:
                    break;
            }
            repaint();
            if (!chosen) {
                return null;
            }
            // The row's command index, wrapped once: scrollOffset 3 and cursor 2 in a list of 5
            // give 0.
            int pos = this.scrollOffset + this.cursor;
            if (pos >= this.commands.size()) {
                pos -= this.commands.size();
            }
            // Choosing closes the menu and, if a temporary list was shown, puts the saved one back
            // before returning.
            this.visible = false;
            Command chosenCommand = (Command) this.commands.elementAt(pos);
            if (this.savedCommands != null) {
                this.commands = this.savedCommands;
                this.screenWidth = 0;
                this.maxLabelWidth = -1;
                this.savedCommands = null;
            }
            return chosenCommand;
        }
    }

    /**
     * Sends the same key as '5', so it flips visibility and may restore the saved list, rather
     * than only closing.
     */
    public void dismiss() {
        handleKey(KEY_NUM5);
    }

    /**
     * Converts a physical tap back to upright coordinates with the inverse of the Oriented mapping
     * and tests it against the box from the last paint. A row hit moves cursor there and returns
     * true. The strip above the rows scrolls up and the strip just below scrolls down; any other
     * tap dismisses; all three return false.
     */
    public boolean pointerHit(int x, int y) {
        if (this.orientation != 0) {
            int tapX = x;
            if (this.orientation == 1) {
                x = y;
                y = this.screenHeight - tapX;
            } else {
                x = this.screenWidth - y;
                y = tapX;
            }
        }
        // the row just above the first visible one scrolls up
        int itemY = (this.boxY + this.padding + 1) - this.rowHeight;
        if (this.boxX + this.padding <= x && itemY - 1 <= y && (this.boxX + this.boxWidth) - this.padding > x && itemY + this.rowHeight > y) {
            handleKey(KEY_NUM2);
            return false;
        }
        int rowY = itemY + this.rowHeight;
        int cmdIndex = 0;
        // Steps down row by row until a row's band, from rowY - 1 to the next row, and the inner
        // width contain the tap; cmdIndex ends at visibleRows when none does.
        while (cmdIndex < this.visibleRows && (this.boxX + this.padding > x || rowY - 1 > y || (this.boxX + this.boxWidth) - this.padding <= x || rowY + this.rowHeight <= y)) {
            rowY += this.rowHeight;
            cmdIndex++;
        }
        // After the loop rowY is the band just below the last row, so a tap there scrolls down.
        if (cmdIndex == this.visibleRows) {
            if (this.boxX + this.padding <= x && rowY - 1 <= y && (this.boxX + this.boxWidth) - this.padding > x && rowY + this.rowHeight > y) {
                handleKey(KEY_NUM8);
            } else {
                dismiss();
            }
            return false;
        }
        this.cursor = cmdIndex;
        return true;
    }

    public int mapKeyToAction(int key) {
        // A mapping from main.mapCodeForPhone wins and is never rotated. Only platform game actions are
        // turned to suit the orientation.
        int action = main.mapCodeForPhone(key);
        if (action == 0) {
            action = getGameAction(key);
            // For orientation 1 the game actions UP 1, LEFT 2, RIGHT 5 and DOWN 6 become LEFT,
            // DOWN, UP and RIGHT; orientation 2 turns them the other way, UP to RIGHT, LEFT to UP,
            // RIGHT to DOWN, DOWN to LEFT, and other actions pass unchanged.
            if (this.orientation == 1) {
                switch (action) {
                    case 1:
                        action = 2;
                        break;
                    case 2:
                        action = 6;
                        break;
                    case 5:
                        action = 1;
                        break;
                    case 6:
                        action = 5;
                        break;
                }
            }
            if (this.orientation == 2) {
                switch (action) {
                    case 1:
                        action = 5;
                        break;
                    case 2:
                        action = 1;
                        break;
                    case 5:
                        action = 6;
                        break;
                    case 6:
                        action = 2;
                        break;
                }
            }
        }
        return action;
    }
}

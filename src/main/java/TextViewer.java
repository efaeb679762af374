/*
 * Shows a block of text on a MIDP canvas as scrollable lines, optionally word-wrapped to the
 * screen width, with a highlighted cursor that can pick one source line of a paged document. The
 * constructor splits the text into line-start offsets, builds the menu for the given mode and
 * shows the canvas. Commands, paints and key presses all pass through the synchronized
 * dispatchEvent into handleCommand, renderPage or handleAction. Most menu commands are turned into
 * simulated key codes, so handleAction holds most of the behaviour. Wrapping swaps lineOffsets
 * with wrappedOffsets, and moveCursor maps between the two sets so the highlight covers whole
 * source lines; in mode 2 the viewer reads and writes paging and selection state on main.document.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The mode value passed in changes behaviour. Mode 2 gets page navigation, a page-position bar and
 * line selection. Mode 3 gets run, history, edit, desktop and exit commands. Modes 0, 1 and 3 draw
 * the first line of the text as a coloured header.
 */
public class TextViewer extends CommandMenuCanvas implements CommandListener {
    /**
     * The source string with each LF replaced by a space. Its length and offsets match the source,
     * so a line's substring ends with the space that stood in for its LF.
     */
    private String text;
    /**
     * height is main.drawHeight, the area used for text and scrollbars. width is the full screen
     * width. length is the source string's length.
     */
    private int width, height, lineHeight, visibleLines, length;
    /**
     * Index into lineOffsets of the first row drawn at the top of the screen.
     */
    private int topLine = 0;
    /**
     * lastLine is lineOffsets.size() - 1, the number of rows, because lineOffsets ends with an
     * extra end entry. scrollStep grows by one on each key press that comes within 500 ms of the
     * previous one and is used as a scroll multiplier.
     */
    private int lastLine, scrollStep;
    /**
     * Horizontal text offset in pixels for unwrapped text. It stays at or below 0 and moves in
     * steps of a third of the width.
     */
    private int scrollX = 0;
    private int fontSize = Font.SIZE_SMALL;
    private int mode;
    /**
     * Time of the previous key press, compared in handleAction to decide whether scrollStep grows.
     */
    private long lastKeyTime = 0;
    private main app;

    private Font textFont;
    /**
     * Start offsets of the displayed rows, held as decimal strings, followed by the text length as
     * an end entry. For example, "ab\ncd" gives "0", "3", "5", which is the rows "ab " and "cd".
     */
    private Vector lineOffsets;
    /**
     * Null until wrapping is first turned on. After that it holds whichever offset set is not
     * displayed, so each toggle only swaps the vectors.
     */
    private Vector wrappedOffsets = null;
    /**
     * When wrapped, entry k is the number of wrapped rows that source line k spans. It is built
     * lazily by moveCursor and then reused.
     */
    private int[] rowCounts = null;
    private boolean wrapped = false;
    /**
     * wrapCommand switches between the Wrap and Unwrap labels, modeCommand switches between the
     * selection on and off labels, and altCommand is the Choose command shown while selecting.
     */
    private Command wrapCommand, altCommand, modeCommand;
    /**
     * The canvas that opened this viewer, or null. It decides where key 1 returns to and whether #
     * opens the guide.
     */
    private Canvas parentCanvas;
    /**
     * Off-screen image the page is drawn into before being copied to the screen.
     */
    Image buffer;

    // Selection
    private boolean selecting;
    /**
     * cursorRow is the visible row where the highlight starts. cursorSpan is how many rows it
     * covers: 1 when unwrapped, or the source line's row count when wrapped. cursorIndex is the
     * highlighted source line when wrapped.
     */
    private int cursorRow, cursorSpan, cursorIndex;
    /**
     * When true, the selection setup in the constructor and the key 4 toggle are skipped.
     */
    private boolean frozen = false;
    private boolean ready = false;
    /**
     * When markerShown is set, paint draws a 7-pixel black square with a white centre at markerX,
     * markerY, on top of the page.
     */
    boolean markerShown = false;
    /**
     * Takes markerShown's value once, at construction.
     */
    boolean markerVisible = markerShown;
    int markerX = 150, markerY = 150;

    /**
     * Builds the layout and menu, then shows itself. str must not be null: str.length() would
     * throw, and any exception is only logged, which leaves the viewer partly built.
     */
    public TextViewer(String str, Canvas caller, int initialMode) {
        try {
            // The buffer gets the full screen height before height is cut down to drawHeight, so
            // the image covers the whole screen while the text layout uses drawHeight.
            main.updateScreenSize(this);
            width = main.screenWidth;
            height = main.screenHeight;
            buffer = Image.createImage(width, height);
            height = main.drawHeight;

            mode = initialMode;
            parentCanvas = caller;
            length = str.length();

            app = main.getInstance();

            // messageViewKey set to 1 selects the medium font. The value 2 turns off pointer
            // handling in dispatchEvent.
            if (main.settings.getInt(main.messageViewKey) == 1) {
                fontSize = Font.SIZE_MEDIUM;
            }

            // Face 0 and style 0 are Font.FACE_SYSTEM and Font.STYLE_PLAIN.
            textFont = Font.getFont(0, 0, fontSize);
            lineHeight = textFont.getHeight();
            // Integer division drops a partly fitting row; for example, a height of 300 and a line
            // height of 16 give 18 rows. renderPage draws one extra row so that partial row still
            // shows.
            visibleLines = height / lineHeight;

            // Calculate line offsets
            lineOffsets = new Vector();
            lineOffsets.addElement("0");
            // Each LF adds the offset just past it as the start of the next line.
            for (int pos = 0, next;
                 (next = str.indexOf("\n", pos)) != -1; ) {
                pos = next + 1;
                lineOffsets.addElement(Util.intToString(pos));
            }
            // The end entry closes the last line. Text ending in LF therefore gets a final empty
            // line, whose start equals length.
            lineOffsets.addElement(Util.intToString(length));

            if (mode == 0 && app.viewerExitFlag == 1) {
                addMenuCommand(this, main.exitLabel, Command.ITEM, 2);
            }

            // Equals the number of rows, because of the end entry.
            lastLine = lineOffsets.size() - 1;
            // Replace every LF within str with a single space
            text = str.replace('\n', ' ');

            // The saved "gt" flag set to 1 re-applies wrapping at once through the key 3 path.
            // That path also adds the Unwrap command, so only the unwrapped case adds Wrap here.
            if (main.settings.getInt("gt") == 1) {
                handleAction(51);
            } else {
                wrapCommand = addMenuCommand(this, main.wrapLabel, Command.ITEM, 3);
            }
                        
            // Back has priority 0, which handleCommand turns into key 1.
            if (mode != 3) {
                addMenuCommand(this, main.backLabel, Command.BACK, 0);
            }

            // Opened from the log screen, the viewer gets a Desktop command at priority 1, which
            // handleCommand sends to resumeDesktop.
            if (app.previousScreen ==
                                main.SCREEN_LOG) {
                addMenuCommand(this, main.desktopLabel, Command.ITEM, 1);
            }
            // A pending jump of 'p' or 'b' opens the page at its last screenful. For example, 50
            // rows with 18 visible start at topLine 32. The jump is then cleared so it is applied
            // only once.
            if (mode == 2) {
                if (main.document.pendingJump == 'p'
                    || main.document.pendingJump == 'b') {
                    if (lastLine - visibleLines > 0) {
                        topLine = lastLine - visibleLines;
                    }
                    main.document.pendingJump = 0;
                }

                // Top is offered only when this page is not at the document start. Bottom is
                // offered only when the page does not reach totalLength.
                if (main.document.pageStart !=
                                0) {
                    addMenuCommand(this, main.topLabel, Command.ITEM,
                        4);
                }
                if (main.document.pageStart + main.document.pageLength !=
                                main.document.totalLength) {
                    addMenuCommand(this, main.bottomLabel, Command.ITEM,
                        7);
                }
            }

            // These priorities are handled by the mode 3 branch of handleCommand. handleAction(42)
            // is KEY_STAR, which scrolls to the last screenful.
            if (mode == 3) {
                addMenuCommand(this, main.runLabel, Command.ITEM, 1);
                if (main.historyStore.entries.size() > 0) {
                    addMenuCommand(this, main.historyLabel, Command.ITEM, 2);
                }

                // Edit is left out when the text is exactly the ready string plus LF.
                if (!str.equals(main.strings.get(main.readyLabel) + "\n")) {
                    addMenuCommand(this, main.editLabel, Command.ITEM, 99);
                }
                addMenuCommand(this, main.desktopLabel, Command.BACK, 100);
                addMenuCommand(this, main.exitLabel, Command.ITEM, 101);
                handleAction(42);
            }

            // The listener is set and the canvas is shown before the selection setup below, which
            // then adjusts a displayed canvas.
            Util.setListener(this, this);
            main.showDisplayable(this, 
                null);

            if (mode == 2) {
                if (!frozen) {
                    // The select mode is stored under the textCurOnLabel key, and 0 starts without
                    // selection. Empty text falls to the else branch and starts selecting, with
                    // Choose but no toggle command.
                    if (main.settings.getInt(main.textCurOnLabel) ==
                                    0 && length != 0) {
                        modeCommand = addMenuCommand(this, main.textCurOnLabel,
                            Command.ITEM, 9);

                        selecting = false;
                    } else {
                        if (length != 0) {
                            modeCommand = addMenuCommand(this, main.textCurOffLabel,
                                Command.ITEM, 9);
                        }

                        selecting = true;
                        altCommand = addMenuCommand(this, main.viewLabel,
                            Command.ITEM, 1);
                    }
                }
                // Runs whether or not selecting is on, so a cursor position saved in the document
                // is restored, and cleared, on every mode 2 open.
                moveCursor(0);
            }

            repaint();

            // Row commands get priorities from 50 upward. handleCommand forwards only 50 to 69,
            // each as priority minus 40; for example, the first row command, 50, reaches the app
            // as 10.
            if (mode == 0 && app.previousScreen == main.SCREEN_LOG && caller == null && main.rowCommands != null) {
                for (int i = 0; i < main.rowCommands.size(); i++) {
                    addMenuCommand(this, (String)main.rowCommands.elementAt(i), Command.ITEM, i + 50);
                }
            }
            // Pointer events are ignored until the viewer is built.
            ready = true;
        } catch (Exception ee) {
            Util.logError("g", this, ee);
        }
    }

    /**
     * Routed through dispatchEvent so commands run under the same lock as paints and keys.
     */
    public void commandAction(Command aCommand, Displayable disp) {
        dispatchEvent(0, aCommand, disp, null, 0, 0);
    }

    /**
     * The page is drawn through dispatchEvent, and the marker is then drawn straight onto g over
     * it.
     */
    protected void paint(Graphics g) {
        dispatchEvent(1, null, null, g, 0, 0);
        if (markerShown) {
            g.setColor(0x0);
            g.fillRect(markerX, markerY, 7, 7);
            g.setColor(0xFFFFFF);
            g.fillRect(markerX + 2, markerY + 2, 3, 3);
        }
    }

    /**
     * When the menu is in long mode, a key goes to the menu if the menu is visible, or if the key
     * is 5 (53) or the configured menu key. Any command the menu picks is run. All other keys
     * become event 2.
     */
    protected void keyPressed(int keys) {
        if (super.longMode && (super.visible || keys == 53 || keys == main.aMenuSetting)) {
            Command cmd = handleKey(keys);
            if (cmd != null) {
                commandAction(cmd, this);
            }
            repaint();
            return;
        }

        dispatchEvent(2, null, null, null, keys, 0);
    }

    /**
     * Event ids are 0 for a command, 1 for a paint, 2 for a key, and 300, 400 and 500 for pointer
     * press, drag and release, with x passed in aKeyCode. Being synchronized, each viewer handles
     * one event at a time.
     */
    public synchronized void dispatchEvent(int eventId, Command aCommand, Displayable disp, 
                                           Graphics g, int aKeyCode, 
                                           int pointerY) {
        if (eventId == 0) {
            handleCommand(aCommand, disp);
        }
        if (eventId == 1) {
            renderPage(g);
        }
        if (eventId == 2) {
            handleAction(aKeyCode);
        }
        // Pointer events
        if (ready && eventId >= 300) {
            if (main.settings.getInt(main.messageViewKey) != 2) {
                if (eventId == 500) {
                    if (super.visible) {
                        if (super.pointerHit(aKeyCode, pointerY)) {
                            keyPressed(54);
                        }
                    } else {
                        dismiss();
                    }
                }

                // The first pointer use records STYLUS as 1.
                if (main.settings.getInt("STYLUS") == 0) {
                    main.settings.setInt("STYLUS", 1);
                }
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        dispatchEvent(300, null, null, null, x, y);
    }

    protected void pointerDragged(int x, int y) {
        dispatchEvent(400, null, null, null, x, y);
    }

    protected void pointerReleased(int x, int y) {
        dispatchEvent(500, null, null, null, x, y);
    }

    /**
     * Dispatches on the command's priority, after app.handleSpecialKey has had the first chance to
     * handle it. Unknown priorities do nothing. Any exception is logged with "gc" and the
     * priority, which is -1 when c is null.
     */
    public void handleCommand(Command c, Displayable d) {
        int type = -1;

        try {
            type = c.getPriority();

            if (app.handleSpecialKey(type, this)) {
                return;
            }
            // Mode 3 handles priorities 1, 2, 99, 100 and 101 itself and returns. Its other
            // priorities fall through to the general table below.
            if (mode == 3) {
                if (type == 1) {
                    // Run opens the text box in textBoxMode 1 with the run title and empty text.
                    // Edit (99) opens it with empty text and leaves textBoxMode as it is.
                    app.textBoxMode = 1;
                    app.dialogTitle = main.strings.get(main.runLabel);
                    app.dialogText = "";
                    app.showScreen(main.SCREEN_TEXT_BOX);
                    return;
                }
                if (type == 2) {
                    app.showScreen(main.SCREEN_HISTORY);
                    return;
                }

                if (type == 99) {
                    app.dialogText = "";
                    app.showScreen(main.SCREEN_TEXT_BOX);
                    return;
                }

                if (type == 100) {
                    // Key 1 in mode 3 resets textBoxMode and resumes the desktop.
                    keyPressed(49);
                    return;
                }

                if (type == 101) {
                    main.exitApp();
                    return;
                }
            }

            // Priority 1 serves both Desktop, which resumes the desktop, and Choose, which goes
            // through key 7 to take the selection.
            if (type == 1) {
                if (app.previousScreen ==
                                main.SCREEN_LOG || mode == 3) {
                    app.resumeDesktop();
                    return;
                } else {
                    // Key 7 (55) takes the selection.
                    keyPressed(55);
                }
            }

            // Priority 2 exits here. In mode 3 it means History instead and has already returned.
            if (type == 2) {
                main.exitApp();
            }

            // Priority 3 is the wrap toggle, key 3.
            if (type == 3) {
                keyPressed(51);
            }

            // Top asks the document to load the first page ("t"), unless this page already starts
            // at 0.
            if (type == 4 && mode == 2 && main.document.pageStart != 0) {
                main.document.request(3, "t");
            }

            // Priorities 5 and 6 become keys 6 and 9, which request the previous and next page.
            if (type == 5) {
                keyPressed(54);
            }

            if (type == 6) {
                keyPressed(57);
            }

            // Bottom asks for the last page ("b") while this page does not reach totalLength.
            if (type == 7 && mode == 2
                && main.document.pageStart + main.document.pageLength !=
                                main.document.totalLength) {
                main.document.request(3, "b");
            }

            // Priority 8 is key *, which jumps to the end. Priority 9 is key 4, which toggles
            // selection.
            if (type == 8) {
                keyPressed(42);
            }

            if (type == 9) {
                keyPressed(52);
            }

            if ((type >= 50 && 70 > type)) {
                // The app's screen state is set back to the previous screen before the command is
                // forwarded with priority minus 40.
                app.screenState = app.previousScreen;
                app.commandAction(
                    new Command("", Command.ITEM, type -
                        40), null);
                return;
            }

            // Priority 110 is key #. Priority 0 (Back) is key 1.
            if (type == 110) {
                keyPressed(35);
            }

            if (type == 0) {
                keyPressed(49);
            }
        } catch (Exception ex) {
            Util.logError("gc" + type, this, ex);
        }
    }

    /**
     * Draws the rows, the selection band, an optional header and up to two scrollbars into the
     * buffer, lets the menu draw over them, then copies the result to the screen. Exceptions are
     * swallowed, so a failed paint shows whatever was drawn.
     */
    protected void renderPage(Graphics g) {
        try {
            // A pending full-screen switch is applied during a paint, and the flag is cleared so
            // it happens once.
            if (super.deferredFullScreen) {
                setFullScreenMode(true);
                super.deferredFullScreen = false;
            }
            Graphics buffergr = buffer.getGraphics();
            // If the buffer cannot be drawn into, drawing goes straight to the screen's Graphics
            // instead.
            if (!buffer.isMutable()) {
                buffergr = g;
            }

            buffergr.setColor(0xffffff);
            // Clears the full screen height, not just drawHeight.
            buffergr.fillRect(0, 0, width, main.screenHeight);
            int graphicsYOffset = 0;
            String s;

            buffergr.setColor(0x0);

            buffergr.setFont(textFont);

            int i = 0;
            // visibleLines + 1 rows are drawn so a partial bottom row shows. The loop stops early
            // when getLine returns null past the last row.
            while (i < visibleLines + 1) {
                if ((s = getLine(topLine + i)) == null) {
                    break;
                }

                // The highlight is a black band cursorSpan rows tall with white text. At row
                // cursorRow + cursorSpan - 1 the colour goes back to black for later rows. For
                // example, cursorRow 2 with span 3 highlights rows 2 to 4.
                if (selecting && i == cursorRow) {
                    buffergr.setColor(0x0);
                    buffergr.fillRect(0, i * lineHeight, width,
                        lineHeight * cursorSpan);
                    buffergr.setColor(0xffffff);
                }

                // The text's first row, in modes 0, 1 and 3, is drawn white on a blue band
                // lineHeight + 3 tall. graphicsYOffset then shifts the following rows down 4
                // pixels; it stays 0 when the first row is scrolled off.
                if ((topLine + i == 0 &&
                    (mode == 0
                        || mode == 1
                        || mode == 3))) {
                    buffergr.setColor(0x42b1df);
                    buffergr.fillRect(0, 0, width * 3, lineHeight + 3);
                    buffergr.setColor(0xffffff);
                    // Carriage returns are drawn as spaces.
                    buffergr.drawString(s.replace('\r', ' '), scrollX + 2, i * lineHeight + 2, Graphics.TOP | Graphics.LEFT);
                    buffergr.setColor(0x0);
                    graphicsYOffset = 4;
                } else {
                    buffergr.drawString(s.replace('\r', ' '), scrollX + 1, i * lineHeight + graphicsYOffset, Graphics.TOP | Graphics.LEFT);
                }

                if (selecting && i == cursorRow + cursorSpan - 1) {
                    buffergr.setColor(0x0);
                }
                i++;
            }

            // Draw scrollbar
            int barWidth = 0;
            // The scrollbar is drawn only when there are more rows than fit: a two-pixel black
            // track at the right edge with a white thumb on the outer column. For example, height
            // 288, 18 visible and 72 rows give a thumb 73 tall; at topLine 27 it starts at 27 *
            // 215 / 54 = 107.
            if (lastLine > visibleLines) {
                buffergr.setColor( 0x0);
                buffergr.drawLine(width - 1, 0, width - 1, height);
                buffergr.drawLine(width - 2, 0, width - 2, height);
                int barHeight = (height * visibleLines / lastLine) + 1;

                buffergr.setColor(0xffffff);
                int val = (topLine * (height - barHeight) / (lastLine - visibleLines));
                buffergr.drawLine(width - 1, val, width - 1, val + barHeight);
                barWidth = 2;
            }

            // Draw the position of the page within the whole document
            if (mode == 2) {
                // A second bar, just left of the first, shows this page's place in the whole
                // document using the same formula. For example, pageLength 1000 of 4000 at height
                // 288 gives a thumb 73 tall; at pageStart 2000 it starts at 2000 * 215 / 3000 =
                // 143.
                if (main.document.pageLength < main.document.totalLength) {
                    buffergr.setColor(0x0);
                    buffergr.drawLine(width - 1 - barWidth, 0, width - 1 - barWidth, height);
                    buffergr.drawLine(width - 2 - barWidth, 0, width - 2 - barWidth, height);
                    int barHeight = (main.document.pageLength * height / main.document.totalLength) + 1;
                    int val = (main.document.pageStart * (height - barHeight) / (main.document.totalLength - main.document.pageLength));
                    buffergr.setColor(0xffffff);
                    buffergr.drawLine(width - 1 - barWidth, val, width - 1 - barWidth, val + barHeight);
                }
            }

            // The superclass draws the command menu over the page before the copy.
            super.paint(buffergr);

            if (buffergr != g) {
                g.drawImage(buffer, 0, 0, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null past the last line
     */
    public String getLine(int line) {
        // Row line is the text between its offset and the next one, so it includes the trailing
        // space that replaced its LF. The last valid row is lastLine - 1.
        String s = null;
        if (line + 1 < lineOffsets.size()) {
            s = text.substring(Util.parseInt((String)lineOffsets.elementAt(line)),
                Util.parseInt((String)lineOffsets.elementAt(line + 1)));
        }
        return s;
    }

    /**
     * Handles number keys directly. Any other key is mapped to a game action for scrolling. Every
     * path that finishes normally ends with a repaint.
     */
    protected void handleAction(int key) {
        try {
            // The configured select key acts as key 7.
            if (main.aSelectSetting != 0 && main.aSelectSetting == key) {
                handleAction(55);
                return;
            }

            // Presses closer than 500 ms apart speed scrolling. For example, three quick DOWN
            // presses move 1, 2 and then 3 rows. Held keys also arrive here through keyRepeated.
            long currTime = System.currentTimeMillis();
            if (lastKeyTime + 500 > currTime) {
                scrollStep++;
            } else {
                scrollStep = 1;
            }
            lastKeyTime = currTime;

            boolean keyHandled = true;
            switch (key) {
            // Only a viewer without a parent opens the text found under "m" in a new mode 0 viewer
            // and records the guideLabel setting. That child has this viewer as its parent, so #
            // does nothing inside it.
            case Canvas.KEY_POUND:
                if (parentCanvas == null) {
                    String files = Util.lookup("m");

                    new TextViewer(files, this, 0);

                    main.settings.setInt(main.guideLabel, 1);
                }
                break;
            // Jumps to the last screenful, or to 0 when the text fits on one screen.
            case Canvas.KEY_STAR:
                topLine = lastLine - visibleLines;
                if (topLine < 0) {
                    topLine = 0;
                }

                if (mode == 2 && selecting) {
                    moveCursor(0);
                }
                break;
            // Pages forward by visibleLines times scrollStep, or stops at the last screenful. For
            // example, 100 rows, 18 visible, topLine 0 and step 1 give topLine 18.
            case Canvas.KEY_NUM0:
                if (lastLine - (topLine + (visibleLines * scrollStep)) > visibleLines) {
                    topLine += visibleLines * scrollStep;
                } else {
                    topLine = lastLine - visibleLines;
                }
                if (topLine < 0) {
                    topLine = 0;
                }

                if (mode == 2 && selecting) {
                    moveCursor(0);
                }
                break;
            // In mode 3, key 1 clears textBoxMode and goes back to the desktop.
            case Canvas.KEY_NUM1:
                if (mode == 3) {
                    app.textBoxMode = 0;
                    app.resumeDesktop();
                    break;

                }

                // handleSpecialKey may consume the key first. Otherwise mode 0 returns to its parent or
                // re-shows the current screen, and other modes without a parent close the
                // document; with a parent they do nothing.
                if (app.handleSpecialKey(0, this)) {
                    return;
                }

                if (mode == 0) {
                    if (parentCanvas == null) {
                        app.showScreen(app.previousScreen);
                    } else {
                        main.showDisplayable(parentCanvas, null);
                    }
                } else if (parentCanvas == null) {
                    main.document.close(main.document.returnScreen);
                }
                break;
            case Canvas.KEY_NUM2:
                // Jumps to the first row.
                topLine = 0;

                if (mode == 2 && selecting) {
                    moveCursor(0);
                }
                break;
            // Toggles wrapping. The first use computes the wrapped offsets from the source
            // offsets; later uses only swap the two vectors and remap the top row.
            case Canvas.KEY_NUM3:
                if (wrappedOffsets == null) {
                    wrappedOffsets = new Vector();
                    // Width caches: a byte table for characters below 256, where -1 means not yet
                    // measured, and a Hashtable for wider characters keyed by their code as a
                    // string. The space width is stored first because the break rule divides by
                    // it.
                    Hashtable wideCharWidths = new Hashtable();
                    byte[] charWidths = new byte[256];
                    for (int i = 0; i < 256; charWidths[i] = -1, i++) {
                    };
                    charWidths[' '] = (byte)textFont.stringWidth(" ");

                    // Each source line is wrapped on its own. Every line except a final empty one
                    // holds at least its LF space, so only that final line adds no wrapped rows.
                    for (int i = 1; i < lineOffsets.size(); i++) {
                        int startOffset = Util.parseInt((String)lineOffsets.elementAt(i - 1));
                        int endOffset = Util.parseInt((String)lineOffsets.elementAt(i));
                        String currentLine = text.substring(startOffset, endOffset);
                        int charOffset = 0, charWidth = 0;

                        if (currentLine.length() > 0) {
                            // Each outer pass starts one wrapped row. The inner loop adds
                            // character widths until the row reaches width - 2 or the line ends,
                            // including the character that crossed the limit.
                            do {
                                if (charOffset > 0) {
                                    charOffset--; // Step back to the character that did not fit
                                }
                                // After a full row, the break moves back to just after the last
                                // space if that space is close enough. For example, width 240 with
                                // a 4-pixel space allows (240 / 4) / 4 = 15, so the space must be
                                // fewer than 15 characters back.
                                if (charWidth >= width - 2 && charOffset != 0) {
                                    // Break at the last space if it is near enough
                                    int tmpCharOffset = currentLine.lastIndexOf(
                                        ' ', charOffset);
                                    if (tmpCharOffset != -1
                                        && charOffset - tmpCharOffset < (width / charWidths[' ']) / 4) {
                                        charOffset = tmpCharOffset + 1;
                                    }
                                }
                                // New wrapped line begins
                                wrappedOffsets.addElement(Util.intToString(
                                                startOffset + charOffset));
                                charWidth = 0;
                                do {
                                    char c = currentLine.charAt(charOffset);
                                    // Widths are measured once per character with substringWidth
                                    // and then read from the cache.
                                    if (c < 256) {
                                        if (charWidths[c] == -1) {
                                            charWidths[c] = (byte)textFont.substringWidth(currentLine, charOffset, 1);
                                        }
                                        charWidth +=
                                                charWidths[c];
                                    } else {
                                        String widthText = ((String)wideCharWidths.get(Util.
                                                        intToString(c)));

                                        if (widthText == null) {
                                            widthText = Util.intToString(
                                                    textFont.substringWidth(currentLine,
                                                            charOffset, 1));
                                            wideCharWidths.put(Util.intToString(
                                                    c), widthText);
                                        }
                                        charWidth +=
                                                Util.parseInt(widthText);
                                    }
                                    charOffset++;

                                } while (charWidth <
                                                width - 2 && charOffset <
                                                currentLine.length());
                            } while (charOffset < currentLine.length());
                        }

                    }
                    // The end of the text closes the last wrapped line
                    wrappedOffsets.addElement(lineOffsets.elementAt(
                                    lineOffsets.size() - 1));
                }
                // The new top row is the first offset in the other set that is not below the
                // current top row's start. For example, a start of 120 against 0, 40, 80, 120
                // gives 3. When unwrapping from the middle of a source line, this is the following
                // source line.
                int curLineOffset = Util.parseInt((String)
                                lineOffsets.elementAt(
                                                topLine));

                int i = 0;
                while (curLineOffset >
                             Util.parseInt((String)
                                wrappedOffsets.elementAt(i)) &&
                    i < wrappedOffsets.size() - 1) {
                    i++;
                }

                topLine = i;

                // After the swap, lineOffsets holds the displayed set, and wrappedOffsets keeps
                // the other set for the next toggle.
                Vector swap = wrappedOffsets;
                wrappedOffsets = lineOffsets;
                lineOffsets = swap;

                lastLine = lineOffsets.size() - 1;

                // Do not leave empty lines shortly top of screen
                if (lastLine - topLine <= visibleLines) {
                    topLine = lastLine - visibleLines;
                }
                if (topLine < 0) {
                    topLine = 0;
                }

                // Wrapped text is drawn from the left edge, and LEFT and RIGHT are ignored while
                // wrapped.
                scrollX = 0;
                // i becomes the new wrap state, stored under "gt" so the constructor can restore
                // it next time.
                i = 1;
                if (wrapped) {
                    i = 0;
                }

                main.settings.setInt("gt", i);

                wrapped = !wrapped;
                // The Wrap and Unwrap labels replace each other at priority 3.
                removeMenuCommand(wrapCommand);
                if (i == 1) {
                    wrapCommand = addMenuCommand(this, main.unwrapLabel,
                        Command.ITEM, 3);
                } else {
                    wrapCommand = addMenuCommand(this, main.wrapLabel,
                        Command.ITEM, 3);
                }
                if (mode == 2 && selecting) {
                    moveCursor(0);
                }
                break;
            case Canvas.KEY_NUM4:
                // Toggles selection in mode 2 unless frozen, and saves the choice under
                // textCurOnLabel for the constructor to read. The Choose command (altCommand) is
                // added when selection is on and removed when it is off.
                if (mode == 2 && !frozen) {
                    selecting = !selecting;
                    i = 0;
                    removeMenuCommand(modeCommand);
                    if (selecting) {
                        modeCommand = addMenuCommand(this, main.textCurOffLabel,
                            Command.ITEM, 9);
                        altCommand = addMenuCommand(this, main.viewLabel,
                            Command.ITEM, 1);
                        i = 1;
                        moveCursor(0);
                    } else {
                        modeCommand = addMenuCommand(this, main.textCurOnLabel,
                            Command.ITEM, 9);
                        if (altCommand != 
                                        null) {
                            removeMenuCommand(altCommand);
                        }
                    }
                    main.settings.setInt(main.textCurOnLabel, i);
                }
                break;
            // Key 5 is handled as doing nothing, so it is not mapped to a game action.
            case Canvas.KEY_NUM5:
                break;
            // Asks the document for the previous page unless this is the first.
            case Canvas.KEY_NUM6:
                if (mode == 2 && main.document.pageStart !=
                                0) {
                    main.document.request(3,
                        "p");
                }
                break;
            // Writes the highlighted source line into the document as the selection and runs the
            // select action. The length includes the line's trailing LF, because the text is cut
            // from document.content.
            case Canvas.KEY_NUM7:
                if (mode == 2 && selecting) {
                    if (wrapped) {
                        // With no following offset there is no line to select, so it returns
                        // without a repaint.
                        if (cursorIndex + 1 >= wrappedOffsets.size()) {
                            return;
                        }
                        main.document.positionText = cursorIndex + "/" +
                                        (rowCounts.length -
                                        1);
                        main.document.selectionStart =
                                        Util.parseInt((String)wrappedOffsets.
                                                elementAt(
                                                                cursorIndex)) -
                                        Util.parseInt((String)wrappedOffsets.
                                                elementAt(
                                                                0));
                        main.document.selectionLength =
                                        Util.parseInt((String)
                                wrappedOffsets.elementAt(cursorIndex + 1)) -
                                        main.document.selectionStart -
                                        Util.parseInt((String)wrappedOffsets.elementAt(0));
                    } else {
                        if (topLine + cursorRow + 1 >= lineOffsets.size()) {
                            return;
                        }

                        // Unwrapped, the row under the cursor is topLine + cursorRow, and
                        // lineOffsets.size() - 2 is the last row's index.
                        main.document.positionText = topLine + cursorRow + "/" +
                                        (lineOffsets.size() - 2);

                        main.document.selectionStart =
                                        Util.parseInt((String)lineOffsets.elementAt(
                                                topLine +
                                                cursorRow)) -
                                        Util.parseInt((String)lineOffsets.elementAt(
                                                0));
                        main.document.selectionLength =
                                        Util.parseInt((String)lineOffsets.elementAt(
                                                topLine +
                                                cursorRow + 1)) -
                                        main.document.selectionStart -
                                        Util.parseInt((String)lineOffsets.elementAt(
                                                0));

                    }
                    main.document.selectedText = main.document.content.substring(
                                    main.document.selectionStart,
                                    main.document.selectionStart + main.document.selectionLength);
                    main.document.hasSelection = true;
                    main.document.selectionChanged = true;
                    // The view and cursor are saved so moveCursor(0) can restore them when the
                    // viewer is built again.
                    main.document.savedTopLine = topLine;
                    main.document.savedCursorRow =
                                    cursorRow;
                    main.document.perform(Document.actionSelect);
                }
                break;
            // Pages back by visibleLines times scrollStep, stopping at 0.
            case Canvas.KEY_NUM8:
                topLine =
                                topLine - (visibleLines * scrollStep);
                if (topLine < 0) {
                    topLine = 0;
                }

                if (mode == 2 && selecting) {
                    moveCursor(0);
                }

                break;
            // Asks the document for the next page while more text follows this one.
            case Canvas.KEY_NUM9:
                if (mode == 2 && main.document.pageStart +
                                main.document.pageLength !=
                                main.document.totalLength) {
                    main.document.request(3,
                        "n");
                }
                break;
            default:
                keyHandled = false;
            }

            // Unmatched keys use main.mapCodeForPhone first and getGameAction second. If
            // getGameAction throws, the method returns without a repaint.
            if (keyHandled == false) {
                int gameKey = 0;
                try {
                    gameKey = main.mapCodeForPhone(key);
                    if (gameKey == 0) {
                        gameKey = getGameAction(key);
                    }
                } catch (Exception oops) {
                    return;
                }
                switch (gameKey) {
                // LEFT moves toward the start by a third of the width, never past 0. RIGHT moves
                // further into long lines with no limit.
                case Canvas.LEFT:
                    if (!wrapped) {
                        scrollX += width / 3;
                        if (scrollX > 0) {
                            scrollX = 0;
                        }
                    }
                    break;
                case Canvas.RIGHT:
                    if (!wrapped) {
                        scrollX = scrollX - (width / 3);
                    }
                    break;
                // While selecting, moveCursor(1) moves the highlight and returns true only when
                // the view itself should scroll. Scrolling past the top in mode 2 also asks for
                // the previous page.
                case Canvas.UP:
                    if (!selecting || moveCursor(1)) {
                        topLine = topLine - scrollStep;
                        if (topLine < 0) {
                            topLine = 0;
                            if (mode == 2 &&
                                            main.document.pageStart != 0) {
                                main.document.request(3,
                                    "p");
                            }
                        }
                    }
                    break;
                // At the last screenful, or when all rows fit, the next page is requested before
                // scrolling. For example, 40 rows, 18 visible, topLine 20 and step 3 give 40 - 20
                // - 3 = 17, which is not above 18, so topLine becomes 22 and the step resets to 1.
                case Canvas.DOWN:
                    if (!selecting || moveCursor(2)) {
                        if (((topLine == lastLine -
                                        visibleLines ||
                                        lastLine <=
                                        visibleLines)) &&
                            mode == 2 &&
                                main.document.pageStart +
                                main.document.pageLength !=
                                main.document.totalLength) {
                            main.document.request(3,
                                "n");
                        }

                        if (lastLine - topLine -
                            scrollStep >
                            visibleLines) {
                            topLine += scrollStep;
                        } else {
                            topLine = lastLine - visibleLines;
                            scrollStep = 1;
                        }
                        if (topLine < 0) {
                            topLine = 0;
                        }
                    }
                    break;
                }
            }
            repaint();
        } catch (Exception e) {
            // Errors from key code -11 are not logged.
            if (key != -11) {
                Util.logError("gk" + key, this, e);
            }
        }
    }

    /**
     * Repeats go through keyPressed, so the menu rules and scroll acceleration apply to them too.
     */
    protected void keyRepeated(int keys) {
        keyPressed(keys);
    }

    /**
     * Direction 0 resets or aligns the cursor, 1 moves it up and 2 moves it down. Only the
     * unwrapped up and down branches return true, meaning the caller should scroll the view. Any
     * exception is swallowed and gives false.
     */
    private boolean moveCursor(int direction) {
        try {
            if (direction == 0) {
                // By default the cursor sits on the top visible row.
                cursorRow = 0;
                cursorIndex = 1;

                // Restore a saved cursor position
                if (main.document.savedTopLine != -1) {
                    int maxPos = lineOffsets.size();
                    if (!(maxPos > main.document.savedTopLine)) {
                        main.document.savedTopLine = -1;
                    } else {
                        topLine = main.document.savedTopLine;
                        cursorRow = main.document.savedCursorRow;
                        main.document.savedTopLine = -1;
                    }
                }

                cursorSpan = 1;

                // A cursor beyond the last offset entry moves the view to that entry, with the
                // cursor on the top row.
                if (topLine + cursorRow >
                                lineOffsets.size() - 1) {
                    topLine = lineOffsets.size() - 1;
                    cursorRow = 0;
                }
                // Align cursor
                if (wrapped) {
                    // For example, source offsets 0, 50, 60 and wrapped offsets 0, 30, 50, 60 give
                    // rowCounts [2, 1]. Each entry counts the wrapped rows that start before the
                    // next source line and are not already counted.
                    if (rowCounts == null) {
                        rowCounts = new int[wrappedOffsets.size() - 1];

                        int wrappedOffsetIndex = 0;
                        // Count the wrapped lines that belong to each source line
                        for (int i = 1; i < wrappedOffsets.size(); i++) {
                            rowCounts[i - 1] = wrappedOffsetIndex;

                            while ((
                                            wrappedOffsetIndex <
                                            lineOffsets.size() &&
                                            Util.parseInt((String)
                                lineOffsets.elementAt(wrappedOffsetIndex)) <
                                            Util.parseInt((String)
                                wrappedOffsets.elementAt(i)))) {
                                wrappedOffsetIndex++;
                            }
                            rowCounts[i - 1] =
                                            wrappedOffsetIndex -
                                            rowCounts[i - 1];
                        }
                    }

                    // cursorIndex becomes the first source line whose start is not below the
                    // offset of the wrapped row under the cursor. If there is no such line, it
                    // gives false.
                    int cursorLine = topLine + cursorRow;
                    // Find the source line under the cursor
                    int cursorOffset =
                                    Util.parseInt((String)lineOffsets.elementAt(cursorLine));
                    int i = 0;

                    while (
                          (
                                wrappedOffsets.size() > i &&
                                cursorOffset >
                                                Util.parseInt((String)wrappedOffsets.elementAt(
                                                                i)))) {
                        i++;
                    }

                    if (i < wrappedOffsets.size()) {
                        cursorIndex = i;
                    } else {
                        return false;
                    }

                    // Adds up the source line row counts until the total reaches topLine, so the
                    // view snaps to the start of a source line's block. For example, rowCounts [2,
                    // 1, 3] with topLine 1 gives topLine 2.
                    int blockStart = 0;
                    for (i = 0;
                         i < rowCounts.length && topLine >
                                         blockStart; i++) {
                        blockStart += rowCounts[i];
                    }

                    if (i < rowCounts.length) {
                        topLine = blockStart;
                        if (cursorIndex >= rowCounts.length) {
                            cursorIndex = rowCounts.length - 1;
                        }

                        // The highlight grows to cover all rows of that source line.
                        cursorSpan = rowCounts[cursorIndex];
                    } else {
                        return false;
                    }
                }
            }

            // Wrapped, up moves to the previous source line and raises the highlight by that
            // line's row count. Any overflow above the window scrolls the view; for example,
            // cursorRow 1 with a 3-row line gives topLine - 2 and cursorRow 0. At the very first
            // line it asks for the previous page instead.
            if (direction == 1) {
                if (wrapped) {
                    if (cursorIndex == 0 && topLine == 0) {
                        if (main.document.pageStart != 0) {
                            main.document.request(3,
                                "p");
                        }
                        return false;
                    }

                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    }

                    cursorSpan = rowCounts[cursorIndex];

                    cursorRow -= cursorSpan;
                    if (cursorRow < 0) {
                        topLine += cursorRow;
                        cursorRow = 0;
                    }
                } else {
                    // Unwrapped, up moves one row, and at the top row it returns true so the
                    // caller scrolls.
                    cursorRow--;
                    if (cursorRow < 0) {
                        cursorRow = 0;
                        return true; // Scroll
                    }
                }
            }

            if (direction == 2) {
                if (wrapped) {
                    // On the last source line, down asks for the next page if any and moves
                    // nothing.
                    if (cursorIndex + 1 == rowCounts.length) {
                        // Falling below end
                        if (main.document.pageStart + main.document.pageLength !=
                                        main.document.totalLength) {
                            main.document.request(3,
                                "n");
                        }
                        return false;
                    }
                    cursorIndex++;
                    cursorRow += cursorSpan;
                    if (cursorIndex > rowCounts.length) {
                        cursorIndex = rowCounts.length - 1;
                    }
                    cursorSpan = rowCounts[cursorIndex];
                    // If the new block passes the bottom, the view scrolls by the excess. For
                    // example, 18 visible rows with cursorRow 17 and span 3 give topLine + 2 and
                    // cursorRow 15.
                    if (cursorRow + cursorSpan > visibleLines) {
                        topLine += (cursorRow +
                                        cursorSpan) - visibleLines;

                        cursorRow -= (cursorRow +
                                        cursorSpan - visibleLines);
                    }
                    if (cursorRow < 0) {
                        topLine += cursorRow;
                        cursorRow = 0;
                    }
                } else {
                    // At the last row it returns true and leaves the clamping to the caller.
                    // Moving past the bottom visible row keeps the cursor there and returns true
                    // so the view scrolls.
                    if (topLine + cursorRow +
                        cursorSpan >=
                        lastLine) {
                        return true;
                    }
                    cursorRow++;
                    if (cursorRow + cursorSpan >
                                    visibleLines) {
                        cursorRow = visibleLines - 1;
                        return true;
                    }
                }
            }
        } catch (Exception e) {}
        return false;
    }
}

import java.util.Vector;

/**
 * One folder listing or file of the file manager, shown a page at a time by TextViewer mode 2 as
 * main.document. pageStart, pageLength and totalLength count entries in a listing and bytes in a
 * file. The viewer writes the chosen line and its cursor here before it calls perform.
 */
public class Document {
    static final int actionSelect = 1, PAGE = 4000;
    FileBrowser browser;
    /** The listing a file was opened from; Back from the file (returnScreen SCREEN_LOGIN) shows it. */
    Document parent;
    /** A folder ends with '/', "" being the top. */
    String path = "";
    /** A listing's entries: label is the line shown, code the path it opens. Null for a file. */
    Vector entries;
    TextViewer viewer;
    String content = "", selectedText, positionText;
    int pageStart, pageLength, totalLength, pendingJump, returnScreen, savedTopLine = -1, savedCursorRow, selectionStart, selectionLength;
    boolean hasSelection, selectionChanged;

    Document(FileBrowser browser, int returnScreen) {
        this.browser = browser;
        this.returnScreen = returnScreen;
    }

    /** Code 3 pages to the top ("t"), previous ("p"), next ("n") or bottom ("b") page. */
    void request(int code, String where) {
        int size = entries != null ? 100 : PAGE;
        pendingJump = where.charAt(0);
        savedTopLine = -1;
        int start = pendingJump == 't' ? 0 : pendingJump == 'n' ? pageStart + pageLength : (pendingJump == 'p' ? pageStart : totalLength) - size;
        if (start < 0) {
            start = 0;
        }
        if (entries == null) {
            browser.fetch(path, start);
            return;
        }
        // A listing is held whole, so its pages are cut here.
        StringBuffer page = new StringBuffer();
        totalLength = entries.size();
        pageStart = start;
        pageLength = Math.min(size, totalLength - start);
        for (int i = start; i < start + pageLength; i++) {
            page.append(i > start ? "\n" : "").append(((MenuEntry) entries.elementAt(i)).label);
        }
        content = page.toString();
        show();
    }

    void show() {
        browser.owner.screenState = main.SCREEN_LOGIN;
        viewer = new TextViewer(content, null, 2);
    }

    /** The chosen line of a listing opens its folder, or its file as a new document. */
    void perform(int action) {
        if (action != actionSelect || entries == null) {
            return;
        }
        String code = ((MenuEntry) entries.elementAt(pageStart + Util.parseInt(positionText.substring(0, positionText.indexOf('/'))))).code;
        if (code.length() == 0 || code.endsWith("/")) {
            browser.fetch(code, -1);
            return;
        }
        Document file = new Document(browser, main.SCREEN_LOGIN);
        file.parent = this;
        file.path = code;
        main.document = file;
        browser.fetch(code, 0);
    }

    /**
     * Back. While a page is on its way it stays on the page shown before, if any; otherwise a file
     * goes back to its listing and a listing to the screen the file manager was opened from.
     */
    void close(int screen) {
        main owner = browser.owner;
        browser.cancelled = true;
        if (viewer != null && owner.screenState == main.SCREEN_ALERT) {
            owner.screenState = main.SCREEN_LOGIN;
            main.showDisplayable(viewer, null);
        } else if (screen == main.SCREEN_LOGIN) {
            main.document = parent;
            parent.show();
        } else if (screen == main.SCREEN_NONE) {
            owner.resumeDesktop();
        } else {
            owner.showScreen(screen);
        }
    }
}

/*
 * Runs the MIDP front end of a remote-desktop client. startApp loads the settings, string tables
 * and record stores once. navigate then passes through the licence checks, the start password,
 * autoconnect and a reminder to reach the first screen. showScreen builds each lcdui screen from
 * shared fields such as screenState, alertType, dialogTitle, dialogText and selectedIndex, and
 * handleCommand reads the same fields to act on each command by its priority; postEvent feeds
 * session events into handleCommand with both arguments null. Address records are joined lines,
 * optionally prefixed with G and encrypted by transformText, and connectTo turns one into a
 * PollingConnection and RemoteCanvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import crypto.BlockCipher;
import crypto.Digest;
import crypto.TextCodec;

public class main extends MIDlet implements CommandListener {

    // Constants
    public static String appVersion = "3.5.2";
    /**
     * Language code picked in startApp: Language.defaultLanguage() when the Language setting is 0,
     * otherwise Language.forIndex of the stored index. Settings item 9 changes it and reloads the
     * string table.
     */
    public static String language = "";
    public static final String appName = "RDM+";
    public static final String supportHost = "remote-desktop.example";
    public static final String supportEmail = "support@remote-desktop.example";
    public static final String productCode = "ZZZ_RDM_JAVA";
    public static final String resourcePath = "/_rdmc/";
    /**
     * Stays 0 unless startApp finds one of two vendor names in the platform property, giving 1 or
     * 2. The value then picks the default select and menu key codes, and type 2 together with
     * isSonyEricssonP turns on mapCodeForPhone.
     */
    public static int platformType = 0;
    /**
     * Becomes 1 only together with platformType 2, when the platform string also matches the
     * longer name checked in startApp. It moves the default select key to -42 and enables the two
     * key remappings in mapCodeForPhone.
     */
    public static int isSonyEricssonP = 0;
    public static final int MODE_SINGLE = 1, MODE_DOUBLE = 2, MODE_TRIPLE = 3, MODE_DEFAULT = 1;
    /**
     * Screen ids kept in screenState and previousScreen. showScreen builds one screen per id, and
     * handleCommand dispatches on the id that was current when the command arrived. SCREEN_NONE
     * marks the live desktop. SCREEN_LOGIN and SCREEN_SUBMENU are set while a FileBrowser,
     * KeyBindingCanvas or MenuCanvas is on screen, so no list branch reacts to their commands.
     * SCREEN_EMPTY builds nothing.
     */
    static int SCREEN_ADDRESS_LIST = 0,
            SCREEN_EDIT_ADDRESS = 1,
            SCREEN_ALERT = 2,
            SCREEN_SETTINGS = 3,
            SCREEN_CONNECTIONS = 4,
            SCREEN_TEXT_BOX = 5,
            SCREEN_NONE = -2,
            SCREEN_HISTORY = 6,
            SCREEN_SCRIPT = 7,
            SCREEN_LOG = 8,
            SCREEN_LOGIN = 9,
            SCREEN_SUBMENU = 10,
            SCREEN_REGISTER = 11,
            SCREEN_REG_WAIT = 12,
            SCREEN_EMPTY = 13,
            SCREEN_UNUSED = 14;
    /**
     * UI state shared by showScreen and handleCommand. listMode is 0 for the first entry (Cancel),
     * 1 for a new address and 2 for editing the selected one. alertType picks the SCREEN_ALERT
     * variant. textBoxMode is 0 to view, 1 to run a command with history, 2 for free text.
     * settingsItem/settingsSubItem are -1 for a list, -2 while a sub-list is shown, otherwise the
     * row being edited. menuMode picks where Back from settings returns: 0 address list, 1
     * connections, 2 register.
     */
    int listMode,
            alertType,
            connErrorCode,
            textBoxMode,
            settingsItem,
            settingsSubItem,
            menuMode,
            viewerExitFlag,
            unusedFlag2,
            unusedFlag3;
    // Keys of localized strings
    static String
            setupLabel = "Setup",
            exitLabel = "Exit",
            addressBookLabel = "AddressBook",
            deleteLabel = "Delete",
            backLabel = "Back",
            sendLabel = "Send",
            newAddressLabel = "NewAddress",
            saveLabel = "Save",
            passwordLabel = "Password",
            addressLabel = "Address",
            editLabel = "Edit",
            errorLabel = "Error",
            incorrectFieldKey = "IncorrectField",
            screenPalKey = "ScreenPal",
            permissionKey = "Permission",
            messageViewKey = "mm",
            connectToKey = "ConnectTo",
            readyLabel = "Ready",
            reconnectLabel = "Reconnect",
            noPasswordKey = "NoPassword",
            pleaseWaitKey = "PleaseWait",
            aboutLabel = "About",
            usernameLabel = "Username",
            connectLabel = "Connect",
            disconnectLabel = "Disconnect",
            serverAddressKey = "ServerAddress",
            cancelLabel = "Cancel",
            sizeItemKey = "SizeItem",
            refreshLabel = "Refresh",
            mouseLabel = "Mouse",
            magnifierLabel = "Magnifier",
            zoomInLabel = "ZoomIn",
            fullDeskLabel = "FullDesk",
            autoConnectKey = "AutoConnect",
            scrollLabel = "Scroll",
            keyboardLabel = "Keyboard",
            keysLabel = "Keys",
            runLabel = "Run",
            propDeskLabel = "PropDesk",
            enterPassKey = "EnterPass",
            rePassKey = "RePass",
            savePassKey = "SavePass",
            wrapLabel = "Wrap",
            unwrapLabel = "Unwrap",
            delAccountKey = "DelAccount",
            sureLabel = "Sure",
            okLabel = "Ok",
            desktopLabel = "Desktop",
            commandsLabel = "Commands",
            historyLabel = "History",
            helpLabel = "Help",
            intervalRefreshKey = "IntervalRefresh",
            insertKeyLabel = "InsertKey",
            fmLabel = "FM",
            attentionLabel = "Attention",
            clearListLabel = "ClearList",
            clearLabel = "Clear",
            sendKeyLabel = "SendKey",
            proxyKey = "Proxy",
            languageKey = "Language",
            trafficLabel = "Traffic",
            lastSessKey = "LastSess",
            incomingKey = "Incoming",
            outgoingKey = "Outgoing",
            totalLabel = "Total",
            serverLabel = "SerVer",
            aSelectKey = "ASelect",
            enterPassLabel = "EnterPass",
            enableLabel = "enable",
            disabledLabel = "disabled",
            o5Key = "O5",
            autoScrollLabel = "Auto scroll",
            scrollOffsetKey = "ScrOffset",
            prevLabel = "Prev",
            nextLabel = "Next",
            topLabel = "Top",
            bottomLabel = "Bottom",
            freeLabel = "free",
            lineModeLabel = "LineMode",
            editLineLabel = "EditLine",
            typeKey = "Type",
            viewModeKey = "ViewMode",
            aMenuKey = "AMenu",
            noneLabel = "none",
            fsmKey = "FSM",
            unassLabel = "unass",
            assLabel = "ass",
            repetitionKey = "Repetition",
            gateKey = "Gate",
            onSerAddrKey = "OnSerAddr",
            compNumKey = "CompNum",
            connTypeKey = "ConnType",
            onSerKey = "OnSer",
            enDirSerKey = "EnDirSer",
            dirAccKey = "DirAcc",
            hostKey = "Host",
            resetSettKey = "ResetSett",
            drfKey = "DRF",
            setClipLabel = "SetClip",
            getClipLabel = "GetClip",
            deskOrKey = "DeskOr",
            descKey = "Desc",
            exceptionLabel = "Exception",
            regKeyLabel = "RegKey",
            registerLabel = "Register",
            trialLabel = "Trial",
            infoLabel = "Info",
            connectionLabel = "Connection",
            rkUnRegKey = "RKUnReg",
            unregLabel = "Unreg",
            textCurKey = "TextCur",
            viewLabel = "View",
            detailsLabel = "Details",
            registrationLabel = "Registration",
            yesLabel = "Yes",
            noLabel = "No",
            closeLabel = "Close",
            protocolKey = "Protocol",
            sentLogKey = "SentLog",
            autoconfigKey = "Autoconfig",
            supportLabel = "Support",
            remindingKey = "Reminding",
            guideLabel = "Guide",
            scrollOnLabel = "ScrollOn",
            scrollOffLabel = "ScrollOff",
            textCurOnLabel = "TextCurOn",
            textCurOffLabel = "TextCurOff",
            textKeySettingPrefix = "TextKey";
    public static String tcpmdsKey = "TCPMDS";
    // Settings RemoteCanvas reads; no Setup item offers them, so they keep their default 0.
    static String prefNoViewer = "NoViewer", prefQuality = "Quality", prefNoMoveCommand = "NoMove";
    /**
     * fieldSeparator joins user name and description inside field 0 of an address record, is
     * appended to the key phrase when the cipher key is derived, and stands in the password field
     * of the edit form when a hash is stored. listHeaderPrefix marks session messages that carry a
     * table for SCREEN_LOG.
     */
    static String
            dirInKey = "DirIn",
            fieldSeparator = "+_-`;1c3,.",
            startPassKey = "StartPass",
            listHeaderPrefix = "//@List:",
            microeditionPrefix = "microedition.",
            profilesKey = "profiles",
            platformKey = "platform";
    /**
     * Target of the current or edited session, filled by connectTo or the edit form. In connectTo
     * gateCode keeps only what follows a leading GATE, and userName@hostName titles the
     * connections list.
     */
    String gateCode;
    String hostName;
    String userName;
    /**
     * Plain password typed for the current address, fieldSeparator while the edit form shows a
     * stored hash, or null when none was asked for yet. connectTo hashes it into hashedPassword
     * whenever the record holds no saved hash.
     */
    String passwordField;
    String hashedPassword;
    /**
     * Inputs of SCREEN_ALERT, SCREEN_TEXT_BOX and the registration wait screen. For alertType 13
     * both hold several lines, and each display of that alert consumes the first line of each.
     */
    String dialogTitle = "", dialogText = "";
    /**
     * lastAddressKey and lastPassword remember the record saved last, so connectTo can reuse its
     * typed password without asking. keyPhrase is the start password and the key for
     * transformText. detailMessage backs the Details command of registration results. lastRegDate
     * is the date text built from a trial reply.
     */
    String lastAddressKey = "", lastPassword, logText, proxyHost, proxyPassword, proxyUser, pendingPassword, lastPendingPassword, addressKey, description, keyPhrase = "", detailMessage = "", lastRegDate = "";
    // Global singleton instance
    static main instance;
    static Digest digest;
    /**
     * Displayable most recently built by showScreen; alerts posted while wasInterrupted is set are
     * shown over it.
     */
    static Displayable activeDisplayable = null;
    /**
     * Record-store keys of the rows in the current address or history list, filled by loadList in
     * row order, so selectedIndex picks the matching key.
     */
    volatile Vector addressKeys;
    /**
     * Session log shown on SCREEN_CONNECTIONS, oldest entry first. handleCommand drops the oldest
     * when it grows past 30, and the list displays it reversed.
     */
    volatile Vector messages;
    static PollingConnection connection;
    static RemoteCanvas desktop = null;
    /**
     * Only the latest event given to postEvent; handleCommand(null, null) reads its code and text,
     * and may rewrite both for list messages.
     */
    static LogEntry pendingEntry;
    Command backCommand;
    static FileBrowser fileBrowser = null;
    /** The file manager's page in TextViewer mode 2. */
    static Document document;
    /** Full screen asked for on a device that applies it only at the first paint (splash, MenuCanvas). */
    static boolean pendingFullScreen;
    public static boolean started = false;
    public static boolean hasPendingChange;
    public static boolean wasInterrupted = false;
    public static boolean isGateMode;
    public static boolean pendingRestart = false;
    /**
     * Cleared before each user command is dispatched and set by every showScreen call. The default
     * branches of handleCommand, which act on a plain row selection, therefore run only when no
     * earlier branch already opened a screen.
     */
    boolean commandHandled;
    static StringTable strings;
    static StringTable cryptStrings;
    static SettingsStore settings = null;
    static SettingsStore addressStore;
    static SettingsStore historyStore;
    static int screenWidth = 0, drawHeight, screenHeight, numColors;
    /**
     * Receives the old screenState on every showScreen; text boxes and TextViewer returns go back
     * to it.
     */
    volatile int previousScreen;
    /**
     * selectedIndex is the row read from any List before dispatch, or -1 for an empty list.
     * connectionState is 0 while connecting, 1 after event 1 and 2 after event 2 (offering
     * Reconnect). scriptState 1 shows the script list, 2 the form of script scriptIndex.
     */
    volatile int screenState = -1, selectedIndex, connectionState, scriptIndex, scriptState;
    /**
     * trafficIn/trafficOut count the current session and are added to the stored totals on
     * Disconnect and on exit. columnCount is parsed from a SCREEN_LOG header. pendingLevel starts
     * at -100, meaning the reminder has not been shown in this run.
     */
    static int trafficIn = 0, trafficOut = 0, columnCount, fileApiType = -1, aSelectSetting, aMenuSetting, returnScreen, pendingLevel = -100;
    /**
     * Cipher key derived on the first transformText call and reused until set back to null, so a
     * later key argument has no effect until then.
     */
    private byte[] keyBytes = null;
    /**
     * Set when the previous start left SKA at 1, so its splash never reached navigate; this start
     * measures the screen itself and navigates without a splash.
     */
    private boolean skipSplash = false;
    public HttpFetcher registrationRequest = null;
    public static boolean licensedMode = false;
    public static String licenceCode = "", lastLicenceCode = "";
    /**
     * Decides whether a registration result offers Details and whether, once its lines run out, it
     * returns to SCREEN_REGISTER instead of calling navigate(1).
     */
    public static boolean canRetry;
    /**
     * False during the silent licence recheck from navigate, so a successful reply adds no
     * confirmation lines to the result alert.
     */
    public static boolean showErrors = true;
    public static long lastActionTime;
    /**
     * Labels of the commands added to a SCREEN_LOG list, in the order of their priorities 10, 11
     * and on; reset to null when the connections list is rebuilt.
     */
    public static Vector rowCommands = null;
    public int groupType = ChoiceGroup.EXCLUSIVE;
    public static String unusedText = "";
    /**
     * currentDisplayable is what showDisplayable last set without an alert. exitConfirmForm is the
     * exit question while shown, and returnDisplayable is the screen No goes back to, kept current
     * if another screen is shown meanwhile.
     */
    public static Displayable currentDisplayable = null;
    public static Displayable exitConfirmForm = null;
    public static Displayable returnDisplayable = null;
    private BlockCipher cipherStream = null;

    /** Create the MIDlet and register as the global singleton. */
    public main() {
        // Every static helper reaches the MIDlet through instance, so it has to exist before
        // startApp runs; exitApp clears it.
        instance = this;
    }

    /** MIDP entry point — initializes settings, ciphers and stores. */
    public void startApp() {
        // step only labels failures: the error log entry reads m followed by the count of steps
        // passed.
        int step = 0;
        LoadingCanvas splash = null;
        try {
            // The platform may call startApp again after a pause; started keeps the whole setup to
            // the first successful call.
            if (!started) {
                step++;
                settings = new SettingsStore(setupLabel, 0);
                step++;
                // On the very first run the l-prefixed marker is set and full screen mode starts
                // off.
                if (settings.getInt("l" + fsmKey) == 0) {
                    settings.setInt("l" + fsmKey, 1);
                    settings.setInt(fsmKey, 0);
                }
                // Full screen stays on only while both stored screen sizes, xFSM and yFSM, are
                // non-zero.
                if (settings.getInt("x" + fsmKey) == 0 || settings.getInt("y" + fsmKey) == 0) {
                    settings.setInt(fsmKey, 0);
                }
                step++;
                aSelectSetting = settings.getInt(aSelectKey);
                aMenuSetting = settings.getInt(aMenuKey);
                step++;
                // getSystemProperty adds the microedition. prefix, so this reads
                // microedition.platform, which may be null.
                String platform = getSystemProperty(platformKey);
                if (platform != null) {
                    // Both vendor checks are case-insensitive and run in order, so a string
                    // matching both names ends with platformType 2.
                    if (platform.toLowerCase().indexOf("nokia") != -1) {
                        platformType = 1;
                    }
                    if (platform.toLowerCase().indexOf("sonyericsson") != -1) {
                        platformType = 2;
                        if (platform.toLowerCase().indexOf("sonyericssonp") != -1) {
                            isSonyEricssonP = 1;
                        }
                    }
                }
                // Default key codes are chosen once, guarded by n3, on MIDP 2 or later, and only
                // while neither key is assigned. A null platform gets -21/-22, both vendor types
                // get -6/-5, and the P series moves select to -42. Any assignment is stored
                // together with full screen on; other platforms keep 0, leaving both keys
                // unassigned.
                if (!isLegacyMidp() && settings.getString("n3").length() == 0 && aSelectSetting == 0 && aMenuSetting == 0) {
                    settings.setInt("n3", 1);
                    if (platform == null) {
                        aMenuSetting = -21;
                        aSelectSetting = -22;
                    } else if (platformType == 2 || platformType == 1) {
                        aMenuSetting = -6;
                        aSelectSetting = -5;
                        if (isSonyEricssonP == 1) {
                            aSelectSetting = -42;
                        }
                    }
                    if (aMenuSetting != 0) {
                        settings.setInt(aMenuKey, aMenuSetting);
                        settings.setInt(aSelectKey, aSelectSetting);
                        settings.setInt(fsmKey, 1);
                    }
                }
                // LTS holds the start time in seconds. A start whose clock reads earlier than the
                // stored value clears L3, the time of the last successful licence check, so
                // navigate's age test forces a recheck.
                String key = "LTS";
                int now = (int) (System.currentTimeMillis() / 1000L);
                if (now < settings.getInt(key)) {
                    settings.setString("L3", "");
                }
                settings.setInt(key, now);
                step++;
                // SKA is 1 only between showing the splash here and reaching navigate, which
                // resets it. Finding it already 1 means the last splash never finished, so this
                // start skips the splash.
                if (settings.getInt("SKA") != 1) {
                    settings.setInt("SKA", 1);
                    splash = new LoadingCanvas();
                } else {
                    skipSplash = true;
                }
                step++;
                step++;
                // O7 stores the settings item 6 choice minus one, giving -1, 0 or 1; 0 means
                // auto-detect and is resolved here through Util.detectFileApi.
                fileApiType = settings.getInt("O7");
                step++;
                if (fileApiType == 0) {
                    fileApiType = Util.detectFileApi();
                }
                step++;
                digest = new Digest();
                step++;
                messages = new Vector();
                // Language index 0 means the device default; other indices come from settings item
                // 9.
                if (settings.getInt(languageKey) == 0) {
                    language = Language.defaultLanguage();
                } else {
                    language = Language.forIndex(settings.getInt(languageKey));
                }
                step++;
                // Two tables: l holds the localized UI texts looked up by the label keys above,
                // and c holds the script and log-table commands looked up by number.
                strings = new StringTable("l", false);
                step++;
                cryptStrings = new StringTable("c", true);
                step++;
                // Run-command history and the address book live in separate stores, used by
                // SCREEN_HISTORY and SCREEN_ADDRESS_LIST respectively.
                historyStore = new SettingsStore(historyLabel, 100);
                addressStore = new SettingsStore(addressBookLabel, 1000);
                step++;
                // The gate user name and password are emptied on every start, so neither survives
                // a restart.
                settings.setString(gateKey + usernameLabel, "");
                settings.setString(gateKey + passwordLabel, "");
                // Refresh mode defaults once from older settings: with no stored interval it
                // becomes 1 and the interval 3000; a stored 2000 gives mode 2; any other non-zero
                // interval gives mode 3.
                if (settings.getString(drfKey).length() == 0) {
                    settings.setInt(drfKey, 1);
                    if (settings.getInt(intervalRefreshKey) != 0) {
                        settings.setInt(drfKey, 3);
                        if (settings.getInt(intervalRefreshKey) == 2000) {
                            settings.setInt(drfKey, 2);
                        }
                    } else {
                        settings.setInt(intervalRefreshKey, 3000);
                    }
                }
                // First-run display defaults: message labels cut at 50 characters, palette 8 bits,
                // and gt set to 1.
                if (settings.getInt(sizeItemKey) == 0) {
                    settings.setInt("gt", 1);
                    settings.setInt(sizeItemKey, 50);
                    settings.setInt(screenPalKey, 8);
                    step++;
                }
                // On first run a demo entry is written unencrypted. appendLine nests from the
                // inside out, so its fields read user demo, host 10-000-000, empty hash and flag
                // 1, and the leading G marks gate mode. A default gate host is stored only if none
                // exists.
                if (settings.getInt("S1") == 0) {
                    settings.setInt("S1", 1);
                    addressStore.setString(null, "G" + Util.appendLine("1", Util.appendLine("", Util.appendLine("10-000-000", Util.appendLine("demo", "")))));
                    if (settings.getString(gateKey).length() == 0) {
                        settings.setString(gateKey, "relay.example");
                    }
                }
                step++;
                // Must run after the demo entry is written: with oldKey null, reencryptAddresses
                // encrypts every stored record as if it were plain text under keyPhrase, still
                // empty here. n5 keeps this to one run, so records are never encrypted twice.
                if (settings.getString("n5").length() == 0) {
                    settings.setInt("n5", 1);
                    reencryptAddresses(null);
                }
                step++;
                step++;
                try {
                    if (settings.getInt("I") == 0) {
                        String idText = Util.intToString((int) (System.currentTimeMillis() / 1000L));
                        if (idText.length() > 2) {
                            idText = idText.substring(2);
                        }
                        settings.setString("I", new StringBuffer().append((int) (System.currentTimeMillis() % 1000L)).append("").append(idText).toString());
                    }
                } catch (Exception ex) {
                }
                // n9 marks a one-time reset of the STYLUS setting to 0.
                if (settings.getString("n9").length() == 0) {
                    settings.setInt("n9", 1);
                    settings.setInt("STYLUS", 0);
                }
                started = true;
                step++;
                step++;
                // adjustStrings edits the table just loaded, so it must follow every StringTable
                // load.
                adjustStrings();
            }
        } catch (Exception ex) {
            // A failure is logged and setup stops there; started stays false, so a later startApp
            // repeats the setup.
            Util.logError(new StringBuffer().append("m").append(step).toString(), this, ex);
        }
        // Tells the splash created above that setup has finished.
        if (splash != null) {
            splash.ready = true;
        }
        // Without a splash the screen is measured here and navigate(-1) runs directly; -1 is the
        // only level that asks for the start password.
        if (skipSplash) {
            try {
                // A throwaway canvas only serves to measure the screen
                FullScreenCanvas measure = new FullScreenCanvas(this);
                measure.applyFullScreen();
                updateScreenSize(measure);
            } catch (Exception ex) {
            }
            navigate(-1);
        }
    }

    /** Puts the app's name and support host into the string table's texts, after each load of the table. */
    static void adjustStrings() {
        // Each call adds another name prefix to OnSer, so it runs once per freshly loaded table.
        // In RKUnReg, ~ is replaced by the support host and | by the app name.
        strings.set(onSerKey, new StringBuffer().append("RDM+ ").append(strings.get(onSerKey)).toString());
        strings.set(rkUnRegKey, Util.replaceAll(strings.get(rkUnRegKey), "~", "remote-desktop.example"));
        strings.set(rkUnRegKey, Util.replaceAll(strings.get(rkUnRegKey), "|", "RDM+"));
    }

    /** False on a touch screen, where RemoteCanvas takes pointer input for its stylus pad. */
    static boolean hasKeypad() {
        // A new FullScreenCanvas is built only to ask the platform whether pointer events exist.
        return !new FullScreenCanvas(instance).hasPointerEvents();
    }

    /** Recalculate screen dimensions from the given canvas and settings (fullscreen mode). */
    public static void updateScreenSize(Canvas canvas) {
        // With full screen on, the stored sizes xFSM and yFSM replace the canvas size, each
        // falling back to the canvas value when not positive. drawHeight leaves the scroll offset
        // free: height 320 and offset 20 give 300.
        if (settings.getInt(fsmKey) != 0) {
            screenWidth = settings.getInt(new StringBuffer().append("x").append(fsmKey).toString());
            if (screenWidth <= 0) {
                screenWidth = canvas.getWidth();
            }
            screenHeight = settings.getInt(new StringBuffer().append("y").append(fsmKey).toString());
            if (screenHeight <= 0) {
                screenHeight = canvas.getHeight();
            }
        } else {
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
        }
        drawHeight = screenHeight - settings.getInt(scrollOffsetKey);
    }

    /** Navigate to the appropriate screen based on registration state and auto-connect settings. */
    public void navigate(int level) {
        // A start that showed the splash clears SKA here, so the next start shows the splash
        // again.
        if (!skipSplash) {
            settings.setInt("SKA", 0);
        }
        // Each navigation starts with retries allowed; registration replies may turn canRetry off.
        canRetry = true;
        // With a start password set, only level -1 asks for it, as alert type 1. A correct
        // password calls navigate(0), which skips this test.
        if (settings.getString(startPassKey).length() > 0 && level == -1) {
            alertType = 1;
            dialogTitle = o5Key;
            dialogText = enterPassKey;
            showScreen(SCREEN_ALERT);
            return;
        }
        // Levels 0 and below run the licence checks; level 1 and above skip them. L5 counts starts
        // since the last success, and once it reaches 16 plus the low three bits of the current
        // second (16–23), L3 is cleared to force a recheck.
        if (level <= 0) {
            String countKey = "L5";
            int count = settings.getInt(countKey) + 1;
            settings.setInt(countKey, count);
            if (count >= 16 + ((int) (System.currentTimeMillis() / 1000L) & 7)) {
                settings.setString("L3", "");
            }
            // L2 holds the code from the last successful licence check; without it the user must
            // register first.
            if (settings.getString("L2").length() == 0) {
                showScreen(SCREEN_REGISTER);
                return;
            }
            // Checks older than 600000 seconds, about 6.9 days, start a silent recheck with the
            // stored licence code L1, and this navigation ends here.
            if ((int) (System.currentTimeMillis() / 1000L) - settings.getInt("L3") > 600000) {
                showErrors = false;
                startRegistration(settings.getString("L1"));
                return;
            }
            // From here on the session counts as licensed, and level 1 means the checks are done.
            licensedMode = true;
            level = 1;
        }
        // autoConnectKey holds the record key of the autoconnect entry; an empty or undecodable
        // record decodes to an empty string and no question is asked.
        String connectTo = addressStore.getString(settings.getString(autoConnectKey));
        if (connectTo.length() > 0) {
            String stripped = stripGatePrefix(transformText(connectTo, keyPhrase, false));
            // Levels 0 and 1 ask first (alert type 2). Its Cancel calls navigate(2), which skips
            // autoconnect, and its Yes calls navigate(3), which connects below.
            if (stripped.length() > 0 && level < 2) {
                alertType = 2;
                dialogTitle = permissionKey;
                description = Util.field(0, stripped);
                // Field 0 is user, fieldSeparator and description. A description, when present,
                // names the target in the question; otherwise Util.formatName of the record does.
                int indexOf = description.indexOf(fieldSeparator);
                dialogText = new StringBuffer().append(strings.get(connectToKey)).append(' ').toString();
                if (indexOf != -1) {
                    description = description.substring(indexOf + fieldSeparator.length());
                } else {
                    description = "";
                }
                if (description.length() > 0) {
                    dialogText = new StringBuffer().append(dialogText).append(description).toString();
                } else {
                    dialogText = new StringBuffer().append(dialogText).append(Util.formatName(stripped, false)).toString();
                }
                dialogText = new StringBuffer().append(dialogText).append("?").toString();
                showScreen(SCREEN_ALERT);
                return;
            }
        }
        // Level 3 connects to the autoconnect entry with no password typed, so connectTo may still
        // ask for one.
        if (level == 3) {
            addressKey = settings.getString(autoConnectKey);
            passwordField = null;
            pendingPassword = null;
            connectTo(null);
            return;
        }
        // The reminder appears at most once per run, while pendingLevel is -100, unless both
        // reminder settings are already 1. When the first one is 1, the static key gains a 1
        // suffix, so the checkbox and text use the second setting. pendingLevel keeps the level
        // that the reminder's Ok resumes.
        if (main.pendingLevel == -100
                && (settings.getInt(remindingKey) != 1
                || settings.getInt(new StringBuffer().append(remindingKey).append('1').toString()) != 1)) {
            if (settings.getInt(remindingKey) == 1) {
                remindingKey = new StringBuffer().append(remindingKey).append('1').toString();
            }
            alertType = 19;
            dialogTitle = "";
            showScreen(SCREEN_ALERT);
            main.pendingLevel = level;
            return;
        }
        // An empty address book with EnDirSer set asks how to connect (alert type 10); otherwise
        // the first-entry form opens at once.
        if (addressStore.entries.size() == 0) {
            if (settings.getInt(enDirSerKey) != 0) {
                isGateMode = true;
                alertType = 10;
                dialogTitle = "";
                showScreen(SCREEN_ALERT);
                return;
            }
            // isGateMode ends true, so the first-entry form always asks for a computer number;
            // listMode 0 gives it Cancel instead of Back.
            isGateMode = false;
            listMode = 0;
            hasPendingChange = false;
            isGateMode = true;
            showScreen(SCREEN_EDIT_ADDRESS);
        } else {
            showScreen(SCREEN_ADDRESS_LIST);
        }
    }

    /**
     * Empty: pausing leaves the connection and screens as they are.
     */
    public void pauseApp() {
    }

    /** MIDP teardown — closes the active session if any. */
    public void destroyApp(boolean unconditional) {
        // Closes the session; the record stores and fields are left as they are.
        if (connection != null) {
            connection.close();
        }
    }

    /** Return the global MIDlet singleton. */
    public static main getInstance() {
        return instance;
    }

    /** Shut down the app, stop the session and clear the singleton. */
    public static void exitApp() {
        // The session and any file browser work are stopped before the platform is told to destroy
        // the MIDlet; instance is cleared last, so no static helper may run after this.
        if (connection != null) {
            connection.stopRequested = true;
            connection.close();
        }
        if (fileBrowser != null) {
            fileBrowser.cancelled = true;
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /** Switch the active displayable, optionally showing an alert in front of it. */
    public static synchronized void showDisplayable(Displayable target, final Alert alert) {
        // Without an alert the target becomes current at once and, while the exit question is
        // shown, also becomes the screen that No returns to.
        if (alert == null) {
            main.currentDisplayable = target;
            if (exitConfirmForm != null && target != exitConfirmForm) {
                returnDisplayable = target;
            }
            Display.getDisplay(instance).setCurrent(target);
        } else {
            // wasInterrupted, set by event 4 right after rebuilding the connections list, sends
            // the alert over activeDisplayable instead, and is consumed here.
            if (wasInterrupted) {
                target = activeDisplayable;
                wasInterrupted = false;
            }
            final Displayable next = target;
            // A plain setCurrent waits in the display's queue; the alert follows it there, so that switch cannot cover it.
            Display.getDisplay(instance).callSerially(new Runnable() {
                public void run() {
                    // A null target keeps whatever is current underneath the alert.
                    Display.getDisplay(instance).setCurrent(alert, next != null ? next : Display.getDisplay(instance).getCurrent());
                }
            });
        }
    }

    /** Show a modal alert with the given title and text. */
    public static synchronized void showAlert(String title, String text, Displayable returnTo) {
        try {
            // The FOREVER timeout keeps the alert until the user dismisses it; any exception while
            // building it just drops the alert.
            Alert alert = new Alert(title, text, Util.loadImage("/icon.png"), AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            if (returnTo != null) {
                showDisplayable(returnTo, alert);
            } else {
                showDisplayable(null, alert);
            }
        } catch (Exception ex) {
        }
    }

    /** Build and display the given screen with its commands. */
    public void showScreen(int screen) {
        // step only labels the error log entry of the connections screen build.
        int step = 0;
        try {
            int index = 0;
            int index2 = 0;
            String text1 = "";
            // Marks the current command as handled; see the commandHandled field.
            commandHandled = true;
            // Each record is decrypted and loses its G prefix; stripGatePrefix also sets
            // isGateMode per record, which picks the Proxy or OnSer wording for that row. With a
            // description the row reads description (host, …); without one it shows
            // Util.formatName plus NoPassword when field 2 holds no saved hash.
            if (screen == SCREEN_ADDRESS_LIST) {
                List list = new List(strings.get(addressBookLabel), List.IMPLICIT);
                Vector vector = new Vector();
                addressKeys = new Vector();
                // loadList fills the keys and the record texts in the same order, so list row i
                // belongs to addressKeys element i.
                addressStore.loadList(addressKeys, vector);
                for (index = 0; index < vector.size(); index++) {
                    text1 = stripGatePrefix(transformText((String) vector.elementAt(index), keyPhrase, false));
                    String raw = Util.field(0, text1);
                    this.description = "";
                    index2 = raw.indexOf(fieldSeparator);
                    if (index2 != -1) {
                        this.description = raw.substring(index2 + fieldSeparator.length());
                    }
                    String label;
                    if (this.description.length() > 0) {
                        String title = this.description;
                        String suffix = new StringBuffer().append(title).append(" (").append(Util.field(1, text1)).toString();
                        if (Util.field(5, text1).length() > 0) {
                            suffix = new StringBuffer().append(suffix).append(", ").append(strings.get(!isGateMode ? proxyKey : onSerKey)).append(": ").append(Util.field(5, text1)).toString();
                        }
                        label = new StringBuffer().append(suffix).append(")").toString();
                    } else {
                        String suffix = "";
                        if (Util.field(2, text1).equals("")) {
                            suffix = new StringBuffer().append(" ").append(strings.get(noPasswordKey)).toString();
                        }
                        label = new StringBuffer().append(Util.formatName(text1, false)).append(suffix).toString();
                        if (Util.field(5, text1).length() > 0) {
                            // Field 5, when present, follows the proxy or service label. In gate
                            // mode without field 4 it is shown raw, otherwise through
                            // Util.formatName(…, true); outside gate mode an empty field 6 adds
                            // NoPassword.
                            label = new StringBuffer().append(label).append(", ").append(strings.get(!isGateMode ? proxyKey : onSerKey)).append(": ").append(isGateMode && Util.field(4, text1).length() == 0 ? Util.field(5, text1) : Util.formatName(text1, true)).toString();
                            if (!isGateMode && Util.field(6, text1).equals("")) {
                                label = new StringBuffer().append(label).append(" ").append(strings.get(noPasswordKey)).toString();
                            }
                        }
                    }
                    list.append(label, null);
                }
                activeDisplayable = list;
                // Connect, Edit and Delete appear only when a record exists. Connect (priority 1)
                // has no branch of its own in handleCommand, so it falls through to the default
                // branch that connects to the selected row, as a plain selection does on MIDP 1
                // lists.
                if (addressStore.entries.size() > 0) {
                    if (!isLegacyMidp()) {
                        list.setSelectCommand(Util.addCommand(activeDisplayable, connectLabel, 8, 1));
                    }
                    Util.addCommand(activeDisplayable, editLabel, 8, 2);
                    Util.addCommand(activeDisplayable, deleteLabel, 8, 5);
                }
                Util.addCommand(activeDisplayable, newAddressLabel, 8, 4);
                // The file manager command needs a detected file API (fileApiType above 0).
                if (fileApiType > 0) {
                    Util.addCommand(activeDisplayable, fmLabel, 8, 6);
                }
                Util.addCommand(activeDisplayable, trafficLabel, 8, 7);
                Util.addCommand(activeDisplayable, setupLabel, 8, 8);
                // Registration is offered only while unlicensed.
                if (!licensedMode) {
                    Util.addCommand(activeDisplayable, registrationLabel, 8, 9);
                }
                Util.addCommand(activeDisplayable, aboutLabel, 8, 12);
                // Restores the row selected before, when it is still in range.
                if (selectedIndex > -1 && selectedIndex < addressKeys.size()) {
                    list.setSelectedIndex(selectedIndex, true);
                }
            }
            // All fields are cleared first so a new entry starts empty, and listMode 2 then fills
            // them from the selected record. The form order (host, user, password, description,
            // choice group) is what handleCommand reads as items 0–4.
            if (screen == SCREEN_EDIT_ADDRESS) {
                Form form = new Form(strings.get(addressLabel));
                activeDisplayable = form;
                ChoiceGroup group = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
                group.append(strings.get(savePassKey), null);
                group.append(strings.get(autoConnectKey), null);
                this.description = "";
                passwordField = "";
                userName = "";
                hostName = "";
                gateCode = "";
                proxyPassword = "";
                proxyHost = "";
                proxyUser = "";
                if (listMode == 2) {
                    text1 = stripGatePrefix(transformText(addressStore.getString((String) addressKeys.elementAt(selectedIndex)), keyPhrase, false));
                    userName = Util.field(0, text1);
                    index = userName.indexOf(fieldSeparator);
                    if (index != -1) {
                        this.description = userName.substring(index + fieldSeparator.length());
                        userName = userName.substring(0, index);
                    }
                    hostName = Util.field(1, text1);
                    hashedPassword = Util.field(2, text1);
                    gateCode = Util.field(4, text1);
                    // Field 3 is the save-password flag; the value 1 ticks Save password.
                    group.setSelectedIndex(0, Util.parseInt(Util.field(3, text1)) == 1);
                    // When a hash is stored the password field shows fieldSeparator instead of a
                    // password; on Save that exact text means keep the stored hash.
                    if (hashedPassword.equals("")) {
                        passwordField = "";
                    } else {
                        passwordField = fieldSeparator;
                    }
                    if (((String) addressKeys.elementAt(selectedIndex)).equals(settings.getString(autoConnectKey))) {
                        group.setSelectedIndex(1, true);
                    }
                    proxyHost = Util.field(5, text1);
                    // Proxy values are loaded only when field 5 is present, or when a change is
                    // already pending.
                    if (proxyHost.length() > 0 || hasPendingChange) {
                        hasPendingChange = true;
                        proxyUser = Util.field(4, text1);
                        proxyPassword = Util.field(6, text1);
                    }
                } else {
                    group.setSelectedIndex(0, true);
                }
                // The first field is labelled as a computer number in gate mode and as a host
                // otherwise.
                form.append(new TextField(strings.get(!isGateMode ? hostKey : compNumKey), hostName, 255, 0));
                form.append(new TextField(strings.get(usernameLabel), userName, 255, 0));
                form.append(new TextField(new StringBuffer().append(strings.get(passwordLabel)).append(":").toString(), passwordField, 255, TextField.PASSWORD));
                form.append(new TextField(new StringBuffer().append(strings.get(descKey)).append(":").toString(), this.description, 255, 0));
                form.append(group);
                Util.addCommand(activeDisplayable, saveLabel, 8, 1);
                // A first entry (listMode 0) gets Cancel; new or edited entries get Back. Both
                // return to the address list.
                if (listMode != 0) {
                    Util.addCommand(activeDisplayable, backLabel, 2, 2);
                } else {
                    Util.addCommand(activeDisplayable, cancelLabel, 3, 2);
                }
            }
            if (screen == SCREEN_ALERT) {
                // dialogTitle is a string-table key here, except for type 13, which replaces the
                // title with the key taken from its first line.
                Form form = new Form(strings.get(dialogTitle));
                activeDisplayable = form;
                // Info screen with version, device id and support text; its Ok leads to
                // SCREEN_REGISTER.
                if (alertType == 21) {
                    form.append(new StringItem("", new StringBuffer().append("RDM+ ver. ").append(appVersion).toString()));
                    form.append(new StringItem("", new StringBuffer().append(strings.get("deviceID")).append(" ").append(DeviceIdentifier.getImei()).toString()));
                    form.append(new StringItem("", strings.get("SupportWEB")));
                    Util.addCommand(activeDisplayable, okLabel, 4, 6);
                }
                // Reminder with a single No-remind checkbox read back as item 0; Ok has priority
                // 5.
                if (alertType == 19) {
                    ChoiceGroup group = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
                    group.append(strings.get("NoRemind"), null);
                    form.append(group);
                    form.append(new StringItem("", strings.get(remindingKey)));
                    Util.addCommand(activeDisplayable, okLabel, 2, 5);
                }
                // RKUnReg has its <> placeholder replaced by lastRegDate before it is shown.
                if (alertType == 14) {
                    text1 = Util.replaceAll(strings.get(rkUnRegKey), "<>", lastRegDate);
                    form.append(new StringItem("", strings.get(text1)));
                    Util.addCommand(activeDisplayable, okLabel, 4, 3);
                }
                // dialogTitle and dialogText hold one line per message. Each display takes the
                // first line of each through Util.prefixOf and keeps the rest through
                // withoutPrefix. Ok (priority 6) calls showScreen again for the next pair. With no
                // lines left it opens SCREEN_REGISTER when canRetry holds, else calls navigate(1).
                // Two messages thus give two alerts before that exit.
                if (alertType == 13) {
                    String prefix;
                    if ((prefix = Util.prefixOf(dialogTitle)).length() <= 0) {
                        if (canRetry) {
                            showScreen(SCREEN_REGISTER);
                            return;
                        }
                        navigate(1);
                        return;
                    }
                    dialogTitle = Util.withoutPrefix(dialogTitle);
                    form.setTitle(strings.get(prefix));
                    text1 = Util.prefixOf(dialogText);
                    dialogText = Util.withoutPrefix(dialogText);
                    Util.addCommand(activeDisplayable, okLabel, 4, 6);
                    if (canRetry) {
                        // Details (priority 10) shows detailMessage in a system alert, filled with
                        // NoDetail when empty.
                        Util.addCommand(activeDisplayable, detailsLabel, 8, 10);
                    }
                    if (detailMessage.length() == 0) {
                        detailMessage = strings.get("NoDetail");
                    }
                    form.append(new StringItem("", strings.get(text1)));
                }
                // Two-step reset confirmation: type 11 shows RS1 and its Yes moves to 12 with RS2;
                // Yes on 12 wipes the stores.
                if (alertType == 11 || alertType == 12) {
                    Util.addCommand(activeDisplayable, cancelLabel, 3, 3);
                    Util.addCommand(activeDisplayable, yesLabel, 4, 6);
                    form.append(new StringItem("", strings.get(dialogText)));
                }
                // A list replaces the form. Row 0 chooses the online service (gate mode) and row 1
                // a direct address; Back returns to the address list.
                if (alertType == 10) {
                    List list = new List(strings.get("ConnThr"), List.IMPLICIT);
                    list.append(strings.get("useonl"), null);
                    list.append(strings.get("usedir"), null);
                    Util.addCommand(list, backLabel, 2, 10);
                    activeDisplayable = list;
                }
                if (alertType == 9) {
                    Util.addCommand(activeDisplayable, okLabel, 4, 6);
                    form.append(new StringItem("", dialogText));
                }
                // Traffic: stored totals plus the current session counters; Clear (priority 6)
                // resets both.
                if (alertType == 7) {
                    form.append(new StringItem("", new StringBuffer().append(strings.get(totalLabel)).append(":\n").append(strings.get(incomingKey)).append(" - ").append(Util.formatBytes(settings.getInt(incomingKey))).append("\n").append(strings.get(outgoingKey)).append(" - ").append(Util.formatBytes(settings.getInt(outgoingKey))).append("\n\n").append(strings.get(lastSessKey)).append(":\n").append(strings.get(incomingKey)).append(" - ").append(Util.formatBytes(trafficIn)).append("\n").append(strings.get(outgoingKey)).append(" - ").append(Util.formatBytes(trafficOut)).toString()));
                    Util.addCommand(activeDisplayable, clearLabel, 8, 6);
                    Util.addCommand(activeDisplayable, backLabel, 2, 10);
                }
                if (alertType == 6) {
                    Util.addCommand(activeDisplayable, backLabel, 2, 6);
                    form.append(new StringItem("", dialogText));
                }
                // Types 0–4 share an Ok/Yes command with priority 2 and Cancel with 3: 0 delete, 2
                // autoconnect question, 4 exit question, 1 start password with Reset settings
                // (14), 3 a password for connectTo. handleCommand reads the type 1 password from
                // item 1 and the type 3 password from item 0, matching the order appended here.
                if (alertType < 5) {
                    Util.addCommand(activeDisplayable, alertType != 0 && alertType != 2 ? okLabel : yesLabel, 4, 2);
                    if (alertType == 0 || alertType == 2 || alertType == 4) {
                        Util.addCommand(activeDisplayable, cancelLabel, 3, 3);
                        form.append(new StringItem("", dialogText));
                    }
                    if (alertType == 1 || alertType == 3) {
                        if (alertType == 3) {
                            Util.addCommand(activeDisplayable, cancelLabel, 3, 3);
                        }
                        if (alertType == 1) {
                            form.append(new StringItem(new StringBuffer().append(strings.get(dialogText)).append(":").toString(), ""));
                            form.append(new TextField("", "", 255, TextField.PASSWORD));
                            Util.addCommand(activeDisplayable, resetSettKey, 8, 14);
                        } else {
                            form.append(new TextField(strings.get(dialogText), "", 255, TextField.PASSWORD));
                        }
                    }
                }
            }
            if (screen == SCREEN_SETTINGS) {
                // Top list rows 0–7 use keys O0–O7, and rows 8 and 9 are connection type and
                // language, so settingsItem equals the row picked.
                if (settingsItem == -1) {
                    List list = new List(strings.get(setupLabel), List.IMPLICIT);
                    index2 = 7;
                    for (index = 0; index <= index2; index++) {
                        list.append(strings.get(new StringBuffer().append("O").append(index).toString()), null);
                    }
                    list.append(strings.get(connTypeKey), null);
                    list.append(strings.get(languageKey), null);
                    activeDisplayable = list;
                    if (selectedIndex > -1 && selectedIndex < list.size()) {
                        list.setSelectedIndex(selectedIndex, true);
                    }
                    settingsSubItem = -1;
                } else {
                    Form form = new Form(strings.get(new StringBuffer().append("O").append(settingsItem).toString()));
                    activeDisplayable = form;
                    if (settingsItem == 0) {
                        ChoiceGroup group = new ChoiceGroup(strings.get(drfKey), groupType);
                        for (int i3 = 0; i3 < 4; i3++) {
                            group.append(strings.get(new StringBuffer().append(drfKey).append(i3).toString()), null);
                        }
                        form.append(group);
                        index = settings.getInt(drfKey);
                        if (index >= 0 && index < 4) {
                            group.setSelectedIndex(index, true);
                        }
                        // Interval field is form item 1; Save rejects values outside 0–1000000.
                        form.append(new TextField(strings.get(new StringBuffer().append(drfKey).append(3).toString()), settings.getString(intervalRefreshKey), 100, TextField.NUMERIC));
                    }
                    if (settingsItem == 1) {
                        ChoiceGroup group = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
                        // The full screen checkbox exists only on MIDP 2 or later, so the group is
                        // empty on older devices.
                        if (!isLegacyMidp()) {
                            group.append(strings.get(fsmKey), null);
                            group.setSelectedIndex(0, settings.getInt(fsmKey) != 0);
                        }
                        form.append(group);
                        form.append(new TextField(strings.get(scrollOffsetKey), Util.intToString(settings.getInt(scrollOffsetKey)), 100, TextField.NUMERIC));
                    }
                    // Stored palette bits map to rows by dividing by 4: 1→0, 4→1, 8→2, and 24
                    // gives 6, which is moved to row 3.
                    if (settingsItem == 2) {
                        String bits = " bits";
                        ChoiceGroup group = new ChoiceGroup(strings.get(screenPalKey), groupType, new String[]{new StringBuffer().append("1").append(bits).toString(), new StringBuffer().append("4").append(bits).toString(), new StringBuffer().append("8").append(bits).toString(), new StringBuffer().append("24").append(bits).toString()}, null);
                        index = settings.getInt(screenPalKey) / 4;
                        if (index == 6) {
                            index = 3;
                        }
                        group.setSelectedIndex(index, true);
                        form.append(group);
                    }
                    // This item is a List, so settingsItem becomes -2 to tell handleCommand that
                    // the next selection assigns a key. Row 0 is the select key and row 1 the menu
                    // key; MIDP 1 shows only row 0. Clear has priority 1.
                    if (settingsItem == 3) {
                        aSelectSetting = settings.getInt(aSelectKey);
                        aMenuSetting = settings.getInt(aMenuKey);
                        List list = new List(strings.get(new StringBuffer().append("O").append(settingsItem).toString()), List.IMPLICIT);
                        list.append(new StringBuffer().append(strings.get("A1")).append(" ").append(strings.get(aSelectKey)).append(" ").append(aSelectSetting == 0 ? strings.get(unassLabel) : strings.get(assLabel)).toString(), null);
                        if (!isLegacyMidp()) {
                            list.append(new StringBuffer().append(strings.get("A1")).append(" ").append(strings.get(aMenuKey)).append(" ").append(aMenuSetting == 0 ? strings.get(unassLabel) : strings.get(assLabel)).toString(), null);
                        }
                        activeDisplayable = list;
                        settingsItem = -2;
                        Util.addCommand(activeDisplayable, clearLabel, 8, 1);
                    }
                    if (settingsItem == 4) {
                        // Label length (item 0) and message view mode (item 1); view mode 2 makes
                        // messages open in a TextBox instead of TextViewer.
                        form.append(new TextField(strings.get(sizeItemKey), settings.getString(sizeItemKey), 10, TextField.NUMERIC));
                        ChoiceGroup group = new ChoiceGroup(strings.get(messageViewKey), groupType, new String[]{strings.get("m0"), strings.get("m1"), strings.get("m2")}, null);
                        group.setSelectedIndex(settings.getInt(messageViewKey), true);
                        form.append(group);
                    }
                    // Start password typed twice; text1 is still empty here, so both fields start
                    // blank.
                    if (settingsItem == 5) {
                        form.append(new TextField(new StringBuffer().append(strings.get(o5Key)).append(":").toString(), text1, 100, TextField.PASSWORD));
                        form.append(new TextField(new StringBuffer().append(strings.get(rePassKey)).append(":").toString(), text1, 100, TextField.PASSWORD));
                    }
                    // Three storage choices map to O7 values -1, 0 and 1, hence the +1 when
                    // preselecting. Row 1 (auto-detect) shows the detected API in brackets when O7
                    // is 0 and a type was found.
                    index2 = 3;
                    if (settingsItem == 6) {
                        ChoiceGroup group = new ChoiceGroup(strings.get(typeKey), groupType);
                        for (index = 0; index < index2; index++) {
                            String suffix = "";
                            if (index == 1 && fileApiType != 0 && settings.getInt("O7") == 0) {
                                suffix = new StringBuffer().append(" [").append(strings.get(new StringBuffer().append("fs").append(1 + fileApiType).toString())).append("]").toString();
                            }
                            group.append(new StringBuffer().append(strings.get(new StringBuffer().append("fs").append(index).toString())).append(suffix).toString(), null);
                        }
                        group.setSelectedIndex(settings.getInt("O7") + 1, true);
                        form.append(group);
                    }
                    if (settingsItem == 7) {
                        ChoiceGroup group = new ChoiceGroup("", groupType);
                        int i3 = 13;
                        group.append(strings.get("Default"), Util.iconImage(i3));
                        group.append(strings.get("Right"), Util.loadImage(i3, 1));
                        group.append(strings.get("Left"), Util.loadImage(i3, 2));
                        index = settings.getInt(deskOrKey);
                        group.setSelectedIndex(index, true);
                        form.append(group);
                    }
                    // The first visit shows a two-row list with settingsSubItem -2; picking a row
                    // sets settingsSubItem 0 for the protocol or 1 for the service host, each with
                    // its own form.
                    if (settingsItem == 8) {
                        if (settingsSubItem == -1) {
                            List list = new List(strings.get(connTypeKey), List.IMPLICIT);
                            list.append(strings.get(connTypeKey), null);
                            list.append(strings.get(onSerKey), null);
                            if (selectedIndex > -1 && selectedIndex < list.size()) {
                                list.setSelectedIndex(selectedIndex, true);
                            }
                            activeDisplayable = list;
                            settingsSubItem = -2;
                        } else {
                            if (settingsSubItem == 0) {
                                form.append(new StringItem("", strings.get(tcpmdsKey)));
                                ChoiceGroup group = new ChoiceGroup("", groupType);
                                form.setTitle(strings.get(connTypeKey));
                                group.append("TCP/IP", null);
                                group.append("HTTP", null);
                                // Protocol row 0 is TCP/IP and row 1 HTTP; a negative stored value
                                // shows row 0.
                                index2 = settings.getInt(protocolKey);
                                if (index2 < 0) {
                                    index2 = 0;
                                }
                                group.setSelectedIndex(index2, true);
                                form.append(group);
                            }
                            if (settingsSubItem == 1) {
                                form.setTitle(strings.get(onSerKey));
                                form.append(new TextField(new StringBuffer().append(strings.get(FileBrowser.hostFieldKey)).append(":").toString(), settings.getString(gateKey), 255, 0));
                            }
                        }
                    }
                    if (settingsItem == 9) {
                        form.setTitle(strings.get(languageKey));
                        ChoiceGroup group = new ChoiceGroup(strings.get("SelectLang"), groupType);
                        // Three language rows; only stored indices 1 and 2 are preselected here.
                        for (int i3 = 0; i3 < 3; i3++) {
                            group.append(strings.get(new StringBuffer().append("LN").append(i3).toString()), null);
                        }
                        index = settings.getInt(languageKey);
                        if (index > 0 && index < 3) {
                            group.setSelectedIndex(index, true);
                        }
                        form.append(group);
                        activeDisplayable = form;
                    }
                    // Save (priority 3) goes on every form but not on the key list (-2) or the
                    // connection type list (subitem -2).
                    if (settingsItem != -2 && settingsItem != 8 || settingsSubItem != -2 && settingsItem == 8) {
                        Util.addCommand(activeDisplayable, saveLabel, 8, 3);
                    }
                }
                // Back uses priority 20 on every settings screen, which handleCommand treats as
                // leaving the current level.
                Util.addCommand(activeDisplayable, backLabel, 2, 20);
            }
            if (screen == SCREEN_CONNECTIONS) {
                rowCommands = null;
                step++;
                // Title is userName@hostName as set by connectTo.
                List list = new List(new StringBuffer().append(userName).append("@").append(hostName).toString(), List.IMPLICIT);
                step++;
                // Entries are listed newest first; handleCommand maps row r back to element size -
                // 1 - r.
                for (index = messages.size() - 1; index >= 0; index--) {
                    step = 3;
                    index2 = ((LogEntry) messages.elementAt(index)).code;
                    Image image = null;
                    String label = "";
                    step++;
                    // Icons follow the event code; codes without one of these icons get icon 6.
                    if (index2 < 2) {
                        image = Util.iconImage(2);
                    }
                    if (index2 == 2) {
                        image = Util.iconImage(1);
                    }
                    if (index2 == 4 || index2 == 8) {
                        image = Util.iconImage(7);
                    }
                    if (index2 == 6) {
                        image = Util.iconImage(4);
                    }
                    // A code 7 table is labelled with the text before its first colon, its title.
                    if (index2 == 7) {
                        image = Util.iconImage(5);
                        step++;
                        label = ((LogEntry) messages.elementAt(index)).text.substring(0, ((LogEntry) messages.elementAt(index)).text.indexOf(":"));
                    }
                    step++;
                    if (image == null) {
                        image = Util.iconImage(6);
                    }
                    step++;
                    if (label.length() == 0) {
                        step++;
                        // Labels longer than the SizeItem setting are cut: with 50, a 70-character
                        // message shows 50 characters and "...".
                        if (((LogEntry) messages.elementAt(index)).text.length() > settings.getInt(sizeItemKey)) {
                            label = new StringBuffer().append(((LogEntry) messages.elementAt(index)).text.substring(0, settings.getInt(sizeItemKey))).append("...").toString();
                        } else {
                            label = ((LogEntry) messages.elementAt(index)).text;
                        }
                    }
                    step++;
                    list.append(label.replace('\n', ' ').replace('\r', ' ').trim(), image);
                }
                step++;
                activeDisplayable = list;
                // View (priority 1) has no branch of its own, so it falls to the default branch
                // that opens the selected message.
                if (!isLegacyMidp() && messages.size() > 0) {
                    list.setSelectCommand(Util.addCommand(activeDisplayable, viewLabel, 8, 1));
                }
                // Connected sessions get the working commands; while connecting (0) only Cancel is
                // offered, and after event 2 Reconnect and Cancel.
                if (connectionState == 1) {
                    Util.addCommand(activeDisplayable, desktopLabel, 8, 2);
                    Util.addCommand(activeDisplayable, fmLabel, 8, 3);
                    Util.addCommand(activeDisplayable, commandsLabel, 8, 4);
                    Util.addCommand(activeDisplayable, runLabel, 8, 5);
                    if (messages.size() > 0) {
                        Util.addCommand(activeDisplayable, clearListLabel, 8, 7);
                    }
                    Util.addCommand(activeDisplayable, disconnectLabel, 8, 9);
                    Util.addCommand(activeDisplayable, setupLabel, 8, 10);
                }
                if (connectionState == 0) {
                    Util.addCommand(activeDisplayable, cancelLabel, 3, 9);
                }
                if (connectionState == 2) {
                    Util.addCommand(activeDisplayable, reconnectLabel, 4, 8);
                    Util.addCommand(activeDisplayable, cancelLabel, 3, 9);
                }
                step++;
                if (selectedIndex > -1 && selectedIndex < messages.size()) {
                    list.setSelectedIndex(selectedIndex, true);
                }
            }
            if (screen == SCREEN_TEXT_BOX) {
                try {
                    // Capacity is the text length plus 1024 so the user can extend it. If the
                    // TextBox cannot be built, the text opens in TextViewer instead, with
                    // screenState -1 so no screen branch reacts.
                    activeDisplayable = new TextBox(dialogTitle, dialogText, dialogText.length() + 1024, 0);
                    // Mode 1 sends the text as a run command and offers History when the store has
                    // entries; mode 2 sends free text and offers Clear; mode 0 only views.
                    if (textBoxMode == 1 || textBoxMode == 2) {
                        Util.addCommand(activeDisplayable, sendLabel, 8, 2);
                    }
                    if (textBoxMode == 1 && historyStore.entries.size() > 0) {
                        Util.addCommand(activeDisplayable, historyLabel, 8, 6);
                    }
                    if (textBoxMode == 2) {
                        Util.addCommand(activeDisplayable, clearLabel, 8, 4);
                    }
                    if (textBoxMode == 0 && connectionState == 1) {
                        Util.addCommand(activeDisplayable, desktopLabel, 8, 1);
                    }
                    Util.addCommand(activeDisplayable, backLabel, 2, 30);
                } catch (Exception ex) {
                    this.screenState = -1;
                    new TextViewer(new StringBuffer().append(dialogTitle).append("\n").append(dialogText).toString(), null, 0);
                    return;
                }
            }
            if (screen == SCREEN_HISTORY) {
                List list = new List(strings.get(historyLabel), List.IMPLICIT);
                Vector vector = new Vector();
                addressKeys = new Vector();
                // History keys go into addressKeys, so the address list's keys are replaced while
                // this list is shown.
                historyStore.loadList(addressKeys, vector);
                for (index = 0; index < vector.size(); index++) {
                    list.append((String) vector.elementAt(index), null);
                }
                activeDisplayable = list;
                if (!isLegacyMidp()) {
                    // Send has priority 0, which no branch matches, so it reaches the default
                    // branch that sends the selected entry.
                    list.setSelectCommand(Util.addCommand(activeDisplayable, sendLabel, 8, 0));
                }
                Util.addCommand(activeDisplayable, editLabel, 8, 3);
                Util.addCommand(activeDisplayable, deleteLabel, 8, 4);
                Util.addCommand(activeDisplayable, backLabel, 2, 10);
                if (selectedIndex > -1 && selectedIndex < list.size()) {
                    list.setSelectedIndex(selectedIndex, true);
                }
            }
            if (screen == SCREEN_SCRIPT) {
                // Template Np of script N supplies fields in angle brackets. A field with a colon
                // becomes a ChoiceGroup: its first segment is the label (an empty label makes one
                // MULTIPLE checkbox), later segments are options, and a trailing + marks the
                // preselected option. A field without options becomes a TextField, with text after
                // ! as its initial value.
                if (scriptState == 2) {
                    Form form = new Form(strings.get(cryptStrings.lookup(Util.intToString(scriptIndex))));
                    String line = cryptStrings.lookup(new StringBuffer().append(Util.intToString(scriptIndex)).append('p').toString());
                    String field;
                    while ((field = Util.segment(line, index++, '<', '>')) != null) {
                        int i3 = 0;
                        ChoiceGroup group = null;
                        String option;
                        while ((option = Util.segment(new StringBuffer().append(field).append(';').toString(), i3++, ':', ';')) != null) {
                            if (i3 == 1) {
                                group = new ChoiceGroup(option, option.length() > 0 ? groupType : ChoiceGroup.MULTIPLE);
                                continue;
                            }
                            // i3 is incremented in the loop test, so the first option is read with
                            // i3 at 2; i3 - 2 is therefore its index in the group.
                            if (option.charAt(option.length() - 1) == '+') {
                                index2 = i3 - 2;
                                option = option.substring(0, option.length() - 1);
                            }
                            group.append(option, null);
                        }
                        if (group != null) {
                            group.setSelectedIndex(index2, true);
                            form.append(group);
                            continue;
                        }
                        String initial = "";
                        int indexOf;
                        if ((indexOf = field.indexOf(33)) != -1) {
                            initial = field.substring(indexOf + 1);
                            field = field.substring(0, indexOf);
                        }
                        form.append(new TextField(field, initial, 1024, 0));
                    }
                    activeDisplayable = form;
                    Util.addCommand(activeDisplayable, sendLabel, 8, 2);
                } else {
                    // Script titles are looked up as 0, 1, 2 … until a number has no entry.
                    List list = new List(strings.get(commandsLabel), List.IMPLICIT);
                    String entry;
                    while ((entry = cryptStrings.lookup(Util.intToString(index++))) != null) {
                        list.append(entry, null);
                    }
                    activeDisplayable = list;
                    if (scriptIndex > 0 && scriptIndex < list.size()) {
                        list.setSelectedIndex(scriptIndex, true);
                    }
                }
                Util.addCommand(activeDisplayable, backLabel, 2, 10);
            }
            if (screen == SCREEN_LOG) {
                // First line is "Title: N": the title names the list and N is the column count.
                // Each later newline-terminated line is a row of tab-ended "name:value" cells, and
                // a line without a final newline is not listed.
                int indexOf = logText.indexOf(":");
                dialogTitle = "";
                if (indexOf != -1) {
                    dialogTitle = logText.substring(0, indexOf);
                }
                List list = new List(dialogTitle, List.IMPLICIT);
                int lineStart = logText.indexOf("\n");
                columnCount = 0;
                if (indexOf != -1 && lineStart != -1 && lineStart > indexOf) {
                    columnCount = Util.parseInt(logText.substring(indexOf + 1, lineStart).trim());
                }
                lineStart++;
                int lineEnd;
                for (; (lineEnd = logText.indexOf("\n", lineStart)) != -1; lineStart = lineEnd + 1) {
                    String row = logText.substring(lineStart, lineEnd);
                    int i3 = 0;
                    String cell = "";
                    int i4 = 0;
                    // The values of the first columnCount cells are joined without a separator.
                    // Row "a:1\tb:2\tc:3\t" with 2 columns gives "12": the colon at 1 and tab at 3
                    // give "1", then the colon at 5 and tab at 7 give "2".
                    while (i3 < columnCount) {
                        i3++;
                        int colon = row.indexOf(":", i4);
                        if (colon != -1) {
                            i4 = colon;
                            int tab = row.indexOf(9, i4);
                            if (tab != -1) {
                                i4 = tab;
                                cell = new StringBuffer().append(cell).append(row.substring(colon + 1, tab)).toString();
                            }
                        }
                    }
                    if (cell.length() > settings.getInt(sizeItemKey)) {
                        cell = new StringBuffer().append(cell.substring(0, settings.getInt(sizeItemKey))).append("...").toString();
                    }
                    list.append(cell, null);
                }
                activeDisplayable = list;
                if (connectionState == 1) {
                    Util.addCommand(activeDisplayable, desktopLabel, 8, 1);
                }
                Util.addCommand(activeDisplayable, backLabel, 2, 2);
                if (selectedIndex > -1 && selectedIndex < list.size()) {
                    list.setSelectedIndex(selectedIndex, true);
                }
                // Table commands are looked up as title0, title1 … and get priorities 10, 11 …;
                // handleCommand subtracts 10 to find the matching template.
                if (dialogTitle.length() > 0 && list.size() > 0) {
                    int i3 = 0;
                    rowCommands = new Vector();
                    String logLine;
                    for (; (logLine = cryptStrings.lookup(new StringBuffer().append(dialogTitle).append(i3).toString())) != null; i3++) {
                        Util.addCommand(activeDisplayable, logLine, 8, 10 + i3);
                        rowCommands.addElement(logLine);
                    }
                }
            }
            if (screen == SCREEN_REGISTER) {
                Form form = new Form(strings.get("Reg1"));
                form.append(new StringItem("", strings.get("Reg2")));
                form.append(new StringItem(new StringBuffer().append(strings.get(regKeyLabel)).append(":").toString(), ""));
                form.append(new TextField("", settings.getString("LRT"), 255, 0));
                activeDisplayable = form;
                Util.addCommand(activeDisplayable, registerLabel, 8, 3);
                // Opened from the address list by an unlicensed user it offers Back; reached from
                // navigate it offers Trial and Setup instead.
                if (this.screenState == SCREEN_ADDRESS_LIST) {
                    Util.addCommand(activeDisplayable, backLabel, 2, 13);
                } else {
                    Util.addCommand(activeDisplayable, trialLabel, 8, 5);
                    Util.addCommand(activeDisplayable, setupLabel, 8, 7);
                }
                Util.addCommand(activeDisplayable, infoLabel, 8, 10);
            }
            if (screen == SCREEN_REG_WAIT) {
                Form form = new Form(strings.get("Reg1"));
                // dialogTitle holds Reg4 or Reg5 from startRegistration; Cancel has priority 13.
                form.append(new StringItem("", new StringBuffer().append(strings.get(dialogTitle)).append("\n").append(strings.get(pleaseWaitKey)).toString()));
                activeDisplayable = form;
                Util.addCommand(activeDisplayable, cancelLabel, 8, 13);
            }
            if (screen == SCREEN_EMPTY) {
            }
            if (activeDisplayable != null) {
                // Top-level screens and the start password prompt get Exit (priority 127), which
                // handleSpecialKey turns into an exit question.
                if (screen == SCREEN_ADDRESS_LIST || screen == SCREEN_REGISTER || screen == SCREEN_CONNECTIONS || screen == SCREEN_ALERT && alertType == 1) {
                    Util.addCommand(activeDisplayable, exitLabel, 7, 127);
                }
                // screenState changes before the display switch, so a command on the new screen is
                // dispatched by its own id.
                previousScreen = this.screenState;
                this.screenState = screen;
                showDisplayable(activeDisplayable, null);
                Util.setListener(activeDisplayable, this);
            }
        } catch (Exception ex) {
            // The log entry names the screen with the selection and step, or for alerts the alert
            // type and connection error code.
            if (screen != SCREEN_ALERT) {
                Util.logError(new StringBuffer().append("mb").append(screen).append(":").append(selectedIndex).append(":").append(step).toString(), this, ex);
            } else {
                Util.logError(new StringBuffer().append("mb").append(screen).append(":").append(alertType).append(":").append(connErrorCode).toString(), this, ex);
            }
        }
    }

    /** Handle the exit confirmation dialog and its answers. */
    public boolean handleSpecialKey(int key, CommandListener listener) {
        try {
            // The Exit command opens a Yes/No form; the screen current at that moment is kept as
            // returnDisplayable for No.
            if (key == 127) {
                Form form = new Form(strings.get(exitLabel));
                form.append(new StringItem("", strings.get(sureLabel)));
                Util.addCommand(form, noLabel, 7, 3);
                Util.addCommand(form, yesLabel, 4, 4);
                returnDisplayable = currentDisplayable;
                exitConfirmForm = form;
                showDisplayable(form, null);
                form.setCommandListener(listener);
                return true;
            }
            // Without a pending exit question the command is not consumed and normal dispatch
            // continues.
            if (returnDisplayable == null) {
                return false;
            }
            // Any answer but Yes (4) returns to returnDisplayable and reattaches the listener. Yes
            // adds the session traffic to the totals when a session exists, then exits.
            if (key != 4 && returnDisplayable != null) {
                showDisplayable(returnDisplayable, null);
                returnDisplayable.setCommandListener(listener);
            } else {
                if (connection != null) {
                    settings.setInt(incomingKey, settings.getInt(incomingKey) + trafficIn);
                    settings.setInt(outgoingKey, settings.getInt(outgoingKey) + trafficOut);
                }
                exitApp();
            }
            exitConfirmForm = null;
            returnDisplayable = null;
            return true;
        } catch (Exception ex) {
            Util.logError("me", this, ex);
            return false;
        }
    }

    /** Delegate commands from the Displayable to the main command handler. */
    public void commandAction(Command command, Displayable displayable) {
        handleCommand(command, displayable);
    }

    /** Main command processor — dispatches user actions and posted session events (both arguments null). */
    public synchronized void handleCommand(Command command, Displayable displayable) {
        // priority stays -1 until known, so error logs show which command failed.
        int priority = -1;
        int index = 0;
        int screen = this.screenState;
        try {
            // Both arguments null means postEvent called; the event is in pendingEntry.
            if (command == null && displayable == null) {
                // The negated code is kept only for the error log entry.
                priority = -pendingEntry.code;
                int code = pendingEntry.code;
                // Codes 100–109 are registration results; each ends on alert type 13, which shows
                // the lines gathered in dialogTitle and dialogText.
                if (code >= 100 && code < 110) {
                    String text = pendingEntry.text;
                    dialogTitle = "";
                    dialogText = "";
                    try {
                        if (text == null) {
                            text = "";
                        }
                        if (code == 100) {
                            // Before any successful registration (L2 empty) a failure shows
                            // ErrConRegSer, or the E23 message when the text is E23; any other raw
                            // text becomes the Details message.
                            if (settings.getString("L2").length() == 0) {
                                dialogTitle = Util.appendLine(errorLabel, "");
                                if (text.equals("E23")) {
                                    dialogText = Util.appendLine(strings.get("E23"), "");
                                    text = "";
                                } else {
                                    dialogText = Util.appendLine(strings.get("ErrConRegSer"), "");
                                }
                                detailMessage = text;
                            } else {
                                // Once registered, failed rechecks are counted in L4. When the
                                // count passes 16 plus the low three bits of the current second,
                                // L2 is cleared and the next navigate demands registration. No
                                // lines are added and canRetry is false, so the empty alert calls
                                // navigate(1) and the session continues as licensed.
                                String countKey = "L4";
                                code = settings.getInt(countKey) + 1;
                                settings.setInt(countKey, code);
                                if (code > 16 + ((int) (System.currentTimeMillis() / 1000L) & 7)) {
                                    settings.setString("L2", "");
                                }
                                canRetry = false;
                            }
                        }
                        if (code == 101) {
                            String body = text;
                            int start = body.indexOf("<pre>");
                            int end = body.indexOf("</pre>");
                            if (start != -1 && end != -1) {
                                // The payload sits between the tags: start + 7 skips the
                                // five-character <pre> and two more characters, and end - 2 drops
                                // two before </pre>. Tags at 0 and 20 keep characters 7 to 17.
                                String payload = body.substring(start + 7, end - 2);
                                if (!licensedMode) {
                                    payload = DeviceIdentifier.xorEncrypt(payload);
                                }
                                String separator = ": ";
                                String status;
                                // A non-zero status under the Util.keyName(2) field is an error:
                                // L2 is cleared and the message comes from Util.errorText, with
                                // code 4 read as 4000 on a trial request.
                                if (!(status = DeviceIdentifier.extractAfter(payload, Util.keyName(2))).equals("0")) {
                                    dialogTitle = Util.appendLine(errorLabel, dialogTitle);
                                    int errorCode = Util.parseInt(status);
                                    if (!licensedMode && errorCode == 4) {
                                        errorCode = 4000;
                                    }
                                    settings.setString("L2", "");
                                    dialogText = Util.appendLine(Util.errorText(errorCode), dialogText);
                                } else if (licensedMode) {
                                    // A licensed reply counts only when its code equals the hash
                                    // prefix of this device's id. Slots L1–L5 then receive the
                                    // licence code, the returned code, the time in seconds, and
                                    // zero for both counters (L4 failures, L5 starts).
                                    if (DeviceIdentifier.hashPrefix(DeviceIdentifier.getDeviceId()).equals(lastLicenceCode = DeviceIdentifier.extractAfter(payload, Util.keyName(0)))) {
                                        int slot = 1;
                                        settings.setString(new StringBuffer().append("L").append(slot).toString(), licenceCode);
                                        slot++;
                                        settings.setString(new StringBuffer().append("L").append(slot).toString(), lastLicenceCode);
                                        slot++;
                                        settings.setInt(new StringBuffer().append("L").append(slot).toString(), (int) (System.currentTimeMillis() / 1000L));
                                        slot++;
                                        settings.setInt(new StringBuffer().append("L").append(slot).toString(), 0);
                                        slot++;
                                        settings.setInt(new StringBuffer().append("L").append(slot).toString(), 0);
                                        canRetry = false;
                                        if (showErrors) {
                                            dialogTitle = Util.appendLine(registrationLabel, dialogTitle);
                                            dialogText = Util.appendLine(Util.errorText(0), dialogText);
                                        }
                                    } else {
                                        settings.setString("L2", "");
                                        dialogTitle = Util.appendLine(errorLabel, dialogTitle);
                                        dialogText = Util.appendLine(Util.errorText(1001), dialogText);
                                    }
                                } else {
                                    // A trial reply stops retries and, when its date field has 10
                                    // characters, keeps it as day, month name and year. Characters
                                    // 3–4 hold the month: month 3 gives offset 6 and the name Mar,
                                    // and an offset below 0 gives Jan.
                                    canRetry = false;
                                    String dateText;
                                    if (!(dateText = DeviceIdentifier.extractAfter(payload, Util.keyName(1))).equals("0") && dateText.length() == 10) {
                                        String months = "JanFebMarAprMayJunJulAugSepOctNovDec";
                                        int monthOffset = (Util.parseInt(dateText.substring(3, 5)) - 1) * 3;
                                        if (monthOffset < 0) {
                                            monthOffset = 0;
                                        }
                                        lastRegDate = new StringBuffer().append(dateText.substring(0, 2)).append(" ").append(months.substring(monthOffset, monthOffset + 3)).append(" ").append(dateText.substring(6)).toString();
                                    }
                                }
                                // Every value under the Util.keyName(3) and Util.keyName(4) fields
                                // adds one alert line, titled with that field name.
                                Vector vector = DeviceIdentifier.parseFields(payload, Util.keyName(3));
                                for (int i3 = 0; i3 < vector.size(); i3++) {
                                    dialogTitle = Util.appendLine(Util.keyName(3), dialogTitle);
                                    dialogText = Util.appendLine((String) vector.elementAt(i3), dialogText);
                                }
                                Vector vector2 = DeviceIdentifier.parseFields(payload, Util.keyName(4));
                                for (int i3 = 0; i3 < vector2.size(); i3++) {
                                    dialogTitle = Util.appendLine(Util.keyName(4), dialogTitle);
                                    dialogText = Util.appendLine((String) vector2.elementAt(i3), dialogText);
                                }
                            } else {
                                dialogTitle = Util.appendLine(errorLabel, "");
                                dialogText = Util.appendLine(Util.keyName(5), "");
                            }
                        }
                        alertType = 13;
                        showScreen(SCREEN_ALERT);
                        return;
                    } catch (Exception ex) {
                        Util.logError("cs", this, ex);
                        return;
                    }
                }
                // Ordinary session messages: code 1 marks the session connected, code 2 moves it
                // to state 2.
                if (code < 4 || code == 6) {
                    if (code == 1) {
                        connectionState = 1;
                    }
                    if (code == 2) {
                        connectionState = 2;
                    }
                    // Text longer than 10 characters that starts with //@List: becomes a code 7
                    // table. The header is the text between the prefix and the first newline, and
                    // the stored text loses the 8-character prefix, so SCREEN_LOG sees "Title:
                    // columns" first. Older tables with the same first line are removed, so each
                    // title keeps only its latest table.
                    if (pendingEntry.text.length() > 10 && pendingEntry.text.substring(0, 8).equals(listHeaderPrefix)) {
                        int newline = pendingEntry.text.indexOf("\n");
                        String header = "";
                        if (newline != -1) {
                            header = pendingEntry.text.substring(8, newline);
                            pendingEntry.text = pendingEntry.text.substring(8);
                        }
                        pendingEntry.code = 7;
                        for (int i3 = 0; i3 < messages.size(); i3++) {
                            if (((LogEntry) messages.elementAt(i3)).code == 7) {
                                int indexOf3 = ((LogEntry) messages.elementAt(i3)).text.indexOf("\n");
                                if (indexOf3 != -1 && ((LogEntry) messages.elementAt(i3)).text.substring(0, indexOf3).equals(header)) {
                                    messages.removeElementAt(i3);
                                    i3--;
                                }
                            }
                        }
                    }
                    desktop.showHelper = true;
                    messages.addElement(pendingEntry);
                    // Past 30 entries the oldest is dropped, keeping the list and its memory
                    // bounded.
                    if (messages.size() > 30) {
                        messages.removeElementAt(0);
                    }
                    // The list is rebuilt when it is showing or when code 2 arrives, but never
                    // over an open message alert of type 9.
                    if ((this.screenState == SCREEN_CONNECTIONS || code == 2) && (this.screenState != SCREEN_ALERT || alertType != 9)) {
                        showScreen(SCREEN_CONNECTIONS);
                    }
                }
                // Code 4 is logged, refreshes the connections list if it is showing, and pops a
                // system alert over it.
                if (code == 4) {
                    desktop.showHelper = true;
                    messages.addElement(pendingEntry);
                    if (this.screenState == SCREEN_CONNECTIONS) {
                        showScreen(SCREEN_CONNECTIONS);
                        wasInterrupted = true;
                    }
                    showAlert(strings.get(attentionLabel), pendingEntry.text, null);
                }
                // Code 8 opens alert type 9 and remembers the current screen in returnScreen, so
                // Ok can go back there.
                if (code == 8) {
                    desktop.showHelper = true;
                    messages.addElement(pendingEntry);
                    alertType = 9;
                    returnScreen = this.screenState;
                    dialogTitle = attentionLabel;
                    dialogText = pendingEntry.text;
                    showScreen(SCREEN_ALERT);
                }
                // Codes 5 and 30 are handed to the desktop canvas as events 0 and 30; code 30
                // passes its text through textInput.
                if (code == 5) {
                    desktop.dispatchEvent(0, null, null, null, 0, 0);
                }
                if (code == 30) {
                    desktop.textInput = pendingEntry.text;
                    desktop.dispatchEvent(30, null, null, null, 0, 0);
                }
                // Code 20 refreshes the text of an open type 6 alert and is ignored otherwise.
                if (code == 20 && this.screenState == SCREEN_ALERT && alertType == 6) {
                    dialogText = pendingEntry.text;
                    if (this.screenState == SCREEN_ALERT && alertType == 9) {
                        return;
                    }
                    showScreen(SCREEN_ALERT);
                }
                return;
            }
            commandHandled = false;
            try {
                // Any List reports its selection before dispatch; an empty one gives -1 so row
                // branches do nothing.
                if (displayable instanceof List) {
                    if (((List) displayable).size() > 0) {
                        selectedIndex = ((List) displayable).getSelectedIndex();
                    } else {
                        selectedIndex = -1;
                    }
                }
            } catch (Exception ex) {
            }
            priority = command.getPriority();
            // The exit question consumes Exit itself and the Yes/No answers given on it.
            if (handleSpecialKey(priority, this)) {
                return;
            }
            if (screen == SCREEN_ADDRESS_LIST) {
                // Edit (2), New (4) and Delete (5) open the form or a delete question for the
                // selected row; New always starts in gate mode.
                if (priority == 2 && selectedIndex > -1 && selectedIndex < addressKeys.size()) {
                    listMode = 2;
                    hasPendingChange = false;
                    showScreen(SCREEN_EDIT_ADDRESS);
                }
                if (priority == 4) {
                    isGateMode = true;
                    listMode = 1;
                    hasPendingChange = false;
                    showScreen(SCREEN_EDIT_ADDRESS);
                }
                if (priority == 5 && selectedIndex > -1 && selectedIndex < addressKeys.size()) {
                    alertType = 0;
                    dialogTitle = "";
                    dialogText = new StringBuffer().append(strings.get(delAccountKey)).append(" ").append(((List) displayable).getString(selectedIndex)).append(" \n").append(strings.get(sureLabel)).toString();
                    showScreen(SCREEN_ALERT);
                }
                // FM opens the file browser with show(1); the connections screen uses show(0).
                // SCREEN_LOGIN keeps list branches from reacting while it is open.
                if (priority == 6) {
                    if (fileBrowser == null) {
                        fileBrowser = new FileBrowser(this);
                        fileBrowser.refresh();
                    }
                    this.screenState = SCREEN_LOGIN;
                    fileBrowser.show(1);
                    return;
                }
                if (priority == 7) {
                    alertType = 7;
                    dialogTitle = trafficLabel;
                    showScreen(SCREEN_ALERT);
                }
                if (priority == 8) {
                    selectedIndex = 0;
                    settingsItem = -1;
                    menuMode = 0;
                    showScreen(SCREEN_SETTINGS);
                }
                if (priority == 9) {
                    showScreen(SCREEN_REGISTER);
                }
                if (priority == 10) {
                    alertType = 15;
                    connErrorCode = 2;
                    dialogTitle = "AutoConn";
                    showScreen(SCREEN_ALERT);
                }
                if (priority == 12) {
                    // About reuses the splash canvas with a long timeout and marks it ready at
                    // once.
                    LoadingCanvas aboutSplash = new LoadingCanvas();
                    aboutSplash.timeout = 1000000L;
                    aboutSplash.ready = true;
                    return;
                }
                if (priority == 13) {
                    exitApp();
                    return;
                }
                // Reached by Connect or a plain row selection. The key returned by
                // addressStore.setString(key, null) is used from here on, and the autoconnect
                // setting follows it when it pointed at the old key. Unlicensed users first see
                // the type 14 reminder, whose Ok connects.
                if (!commandHandled && selectedIndex > -1 && selectedIndex < addressKeys.size()) {
                    String newKey = addressStore.setString((String) addressKeys.elementAt(selectedIndex), null);
                    if (((String) addressKeys.elementAt(selectedIndex)).equals(settings.getString(autoConnectKey))) {
                        settings.setString(autoConnectKey, newKey);
                    }
                    addressKey = newKey;
                    passwordField = null;
                    pendingPassword = null;
                    if (!licensedMode) {
                        dialogTitle = unregLabel;
                        alertType = 14;
                        showScreen(SCREEN_ALERT);
                    } else {
                        connectTo((String) null);
                    }
                }
            }
            if (screen == SCREEN_EDIT_ADDRESS) {
                // Save reads form items 0–3 by position, so the field order in showScreen must not
                // change.
                if (priority == 1) {
                    hostName = ((TextField) ((Form) displayable).get(0)).getString();
                    userName = ((TextField) ((Form) displayable).get(1)).getString();
                    passwordField = ((TextField) ((Form) displayable).get(2)).getString();
                    description = ((TextField) ((Form) displayable).get(3)).getString();
                    if (hostName.length() == 0) {
                        showAlert(strings.get(errorLabel), strings.get("CanNotSave"), displayable);
                        return;
                    }
                    // The host may only contain digits, dashes and spaces; anything else empties
                    // it so the next test reports the field as incorrect.
                    if (Util.filterChars(hostName, "0123456789- ").length() != 0) {
                        hostName = "";
                    }
                    if (hostName.length() == 0) {
                        showAlert(strings.get(errorLabel), new StringBuffer().append(strings.get(incorrectFieldKey)).append(" ").append(Util.filterChars(strings.get(isGateMode ? compNumKey : serverAddressKey), ":")).toString(), displayable);
                        return;
                    }
                    if (userName.length() == 0) {
                        showAlert(strings.get(errorLabel), new StringBuffer().append(strings.get(incorrectFieldKey)).append(" ").append(Util.filterChars(strings.get(usernameLabel), ":")).toString(), displayable);
                        return;
                    }
                    boolean[] flags = new boolean[2];
                    ((ChoiceGroup) ((Form) displayable).get(4)).getSelectedFlags(flags);
                    // fieldSeparator in the password field means the stored hash is kept; any
                    // other text is hashed through the digest.
                    if (!passwordField.equals(fieldSeparator)) {
                        digest.reset();
                        digest.update(Util.encodeKey(passwordField));
                        hashedPassword = digest.hexDigest();
                    }
                    String flag;
                    if (flags[0]) {
                        flag = "1";
                    } else {
                        flag = "0";
                    }
                    // An empty password or an unticked Save password stores no hash, so connectTo
                    // will ask each time.
                    if (passwordField.equals("") || !flags[0]) {
                        hashedPassword = "";
                    }
                    // appendLine nests from the inside out, so the record reads
                    // user+fieldSeparator+description, host, hash, flag, gate code: fields 0–4 of
                    // Util.field.
                    String record = Util.appendLine(gateCode, Util.appendLine(flag, Util.appendLine(hashedPassword, Util.appendLine(hostName, Util.appendLine(new StringBuffer().append(userName).append(fieldSeparator).append(description).toString(), "")))));
                    // A host of digits, dashes and spaces switches to gate mode, and records saved
                    // in gate mode get the G prefix before encryption.
                    if (!isGateMode && Util.filterChars(hostName, "0123456789- ").length() == 0) {
                        isGateMode = true;
                    }
                    if (isGateMode) {
                        record = new StringBuffer().append("G").append(record).toString();
                    }
                    String encoded = transformText(record, this.keyPhrase, true);
                    String stored;
                    // An edit overwrites the record and then takes its key from setString(key,
                    // null); a new record takes the key returned when it is added.
                    if (listMode == 2) {
                        addressStore.setString((String) addressKeys.elementAt(selectedIndex), encoded);
                        stored = addressStore.setString((String) addressKeys.elementAt(selectedIndex), null);
                    } else {
                        stored = addressStore.setString(null, encoded);
                    }
                    if (flags[1]) {
                        settings.setString(autoConnectKey, stored);
                    }
                    // Remembered so connectTo can reuse the typed password for this entry without
                    // asking.
                    lastAddressKey = stored;
                    lastPassword = passwordField;
                    lastPendingPassword = pendingPassword;
                    selectedIndex = 0;
                }
                // Save and Back/Cancel both end on the address list.
                showScreen(SCREEN_ADDRESS_LIST);
            }
            if (screen == SCREEN_ALERT) {
                if (alertType == 21) {
                    showScreen(SCREEN_REGISTER);
                    return;
                }
                if (alertType == 19) {
                    // A ticked No-remind box stores 1 under the key now current, then the
                    // navigation that was interrupted resumes at pendingLevel.
                    if (((ChoiceGroup) ((Form) displayable).get(0)).isSelected(0)) {
                        settings.setInt(remindingKey, 1);
                    }
                    navigate(pendingLevel);
                    return;
                }
                // Ok on the unregistered reminder (type 14) connects to the entry chosen earlier.
                if (alertType == 14 && priority == 3) {
                    connectTo((String) null);
                    return;
                }
                if (alertType == 13) {
                    if (priority == 10) {
                        showAlert(strings.get(detailsLabel), detailMessage, displayable);
                        return;
                    }
                    if (priority == 6) {
                        detailMessage = "";
                        showScreen(SCREEN_ALERT);
                        return;
                    }
                }
                // Types 11 and 12, the reset confirmation, are handled after this block.
                if (alertType != 11 && alertType != 12) {
                    if (alertType == 10) {
                        if (priority == 10) {
                            showScreen(SCREEN_ADDRESS_LIST);
                            return;
                        }
                        isGateMode = false;
                        // Row 0 (online service) selects gate mode, any other row a direct
                        // address.
                        if (selectedIndex == 0) {
                            isGateMode = true;
                        }
                        listMode = 1;
                        hasPendingChange = false;
                        showScreen(SCREEN_EDIT_ADDRESS);
                        return;
                    }
                    if (alertType == 9) {
                        // After a message alert the screen saved in returnScreen comes back,
                        // unless it was a text box, the file browser or no screen; those return to
                        // the connections list.
                        if (SCREEN_TEXT_BOX != returnScreen && SCREEN_LOGIN != returnScreen && returnScreen >= 0) {
                            showScreen(returnScreen);
                            return;
                        }
                        showScreen(SCREEN_CONNECTIONS);
                        return;
                    }
                    if (alertType == 7) {
                        if (priority == 6) {
                            trafficOut = 0;
                            trafficIn = 0;
                            settings.setInt(incomingKey, 0);
                            settings.setInt(outgoingKey, 0);
                            showScreen(SCREEN_ALERT);
                            return;
                        }
                        showScreen(SCREEN_ADDRESS_LIST);
                        return;
                    }
                    if (alertType == 6) {
                        // Type 6 belongs to the file manager page; Back closes it through
                        // Document.close with its own return screen.
                        document.close(document.returnScreen);
                        return;
                    }
                    if (priority == 6) {
                        alertType = 5;
                        connection = null;
                        showScreen(SCREEN_ALERT);
                    }
                    if (priority == 10) {
                        showScreen(SCREEN_ADDRESS_LIST);
                    }
                    // Yes (2) on the delete question removes the selected record; either answer
                    // returns to the list.
                    if (alertType == 0) {
                        if (priority == 2) {
                            addressStore.remove((String) addressKeys.elementAt(selectedIndex));
                        }
                        showScreen(SCREEN_ADDRESS_LIST);
                        return;
                    }
                    // Start password prompt: Reset settings (14) starts the two-step reset, and Ok
                    // (2) hashes the typed text the way the stored value was made.
                    if (alertType == 1) {
                        if (priority == 16) {
                            exitApp();
                        }
                        if (priority == 14) {
                            alertType = 11;
                            dialogTitle = attentionLabel;
                            dialogText = "RS1";
                            showScreen(SCREEN_ALERT);
                        }
                        if (priority == 2) {
                            String string = ((TextField) ((Form) displayable).get(1)).getString();
                            digest.reset();
                            digest.update(Util.encodeKey(string));
                            // On a match the typed text becomes keyPhrase, the key that decrypts
                            // the address book, and navigate(0) runs the licence checks.
                            if (settings.getString(startPassKey).equals(digest.hexDigest())) {
                                this.keyPhrase = string;
                                navigate(0);
                                return;
                            }
                            showAlert(strings.get(errorLabel), strings.get("BadPass"), displayable);
                        }
                        return;
                    }
                    // Yes connects through navigate(3); any other answer continues with
                    // navigate(2), which skips autoconnect.
                    if (alertType == 2) {
                        if (priority == 2) {
                            navigate(3);
                            return;
                        }
                        navigate(2);
                        return;
                    }
                    if (alertType == 3) {
                        if (priority == 2) {
                            // The typed password reaches connectTo, which keeps it as
                            // passwordField or pendingPassword.
                            connectTo(((TextField) ((Form) displayable).get(0)).getString());
                        } else {
                            showScreen(SCREEN_ADDRESS_LIST);
                        }
                    }
                    // Yes on the exit question exits; Cancel returns to the connections list.
                    if (alertType == 4) {
                        if (priority == 2) {
                            exitApp();
                            return;
                        }
                        showScreen(SCREEN_CONNECTIONS);
                    }
                    return;
                }
                // Cancel on either reset step returns to the start password prompt.
                if (priority == 3) {
                    alertType = 1;
                    dialogTitle = o5Key;
                    dialogText = enterPassKey;
                    showScreen(SCREEN_ALERT);
                }
                if (priority == 6) {
                    if (alertType == 11) {
                        alertType++;
                        dialogText = "RS2";
                        showScreen(SCREEN_ALERT);
                        return;
                    }
                    // Everything is wiped except the install id I, which is saved first and
                    // written back before exiting.
                    String savedId = settings.getString("I");
                    addressStore.clear();
                    settings.clear();
                    historyStore.clear();
                    settings.setString("I", savedId);
                    exitApp();
                }
                return;
            }
            if (screen == SCREEN_SETTINGS) {
                // A sub-list is on screen: Back returns to the main list at the row of this item,
                // any other command opens the picked sub-item's form.
                if (settingsSubItem == -2) {
                    if (priority == 20) {
                        selectedIndex = settingsItem;
                        settingsItem = -1;
                        showScreen(SCREEN_SETTINGS);
                        return;
                    }
                    settingsSubItem = selectedIndex;
                    showScreen(SCREEN_SETTINGS);
                    return;
                }
                // Sub-item forms store only on Save (priority 3); every command then returns to
                // the sub-list with the edited row selected.
                if (settingsSubItem >= 0) {
                    if (priority == 3) {
                        if (settingsSubItem == 0) {
                            settings.setInt(protocolKey, ((ChoiceGroup) ((Form) displayable).get(1)).getSelectedIndex());
                        }
                        if (settingsSubItem == 1) {
                            settings.setString(gateKey, ((TextField) ((Form) displayable).get(0)).getString());
                        }
                    }
                    selectedIndex = settingsSubItem;
                    settingsSubItem = -1;
                    showScreen(SCREEN_SETTINGS);
                    return;
                }
                // Key list: Clear (priority 1) unassigns the selected key and rebuilds the list; a
                // plain selection opens KeyBindingCanvas to capture a key; Back returns to row 3
                // of the main list.
                if (settingsItem == -2) {
                    if (priority != 20 && selectedIndex >= 0 && selectedIndex < 2) {
                        String key = selectedIndex == 0 ? aSelectKey : aMenuKey;
                        if (priority == 1) {
                            settings.setInt(key, 0);
                            settingsItem = 3;
                            if (connection != null) {
                                connection.graphicsFlag = false;
                            }
                            showScreen(SCREEN_SETTINGS);
                            return;
                        }
                        this.screenState = SCREEN_SUBMENU;
                        new KeyBindingCanvas(key);
                        return;
                    }
                    selectedIndex = 3;
                    settingsItem = -1;
                    showScreen(SCREEN_SETTINGS);
                } else if (settingsItem == -1) {
                    if (priority == 20) {
                        selectedIndex = 0;
                        if (menuMode == 0) {
                            showScreen(SCREEN_ADDRESS_LIST);
                        }
                        if (menuMode == 1) {
                            showScreen(SCREEN_CONNECTIONS);
                        }
                        if (menuMode == 2) {
                            showScreen(SCREEN_REGISTER);
                        }
                    } else {
                        settingsItem = selectedIndex;
                        showScreen(SCREEN_SETTINGS);
                    }
                } else {
                    // selectedIndex still holds the main list row, because only List screens
                    // overwrite it, so it names the form being saved.
                    if (priority == 3) {
                        if (selectedIndex == 0) {
                            settings.setInt(drfKey, ((ChoiceGroup) ((Form) displayable).get(0)).getSelectedIndex());
                            index = Util.parseInt(((TextField) ((Form) displayable).get(1)).getString());
                            if (index < 0 || index > 1000000) {
                                showAlert(strings.get(errorLabel), strings.get("PleaseSpec2"), displayable);
                                return;
                            }
                            settings.setInt(intervalRefreshKey, index);
                            if (connection != null) {
                                connection.applyRefreshInterval();
                            }
                        }
                        if (selectedIndex == 1) {
                            if (!isLegacyMidp()) {
                                int enabled = ((ChoiceGroup) ((Form) displayable).get(0)).isSelected(0) ? 1 : 0;
                                if (enabled != settings.getInt(fsmKey)) {
                                    // Full screen needs an assigned menu key; otherwise the box is
                                    // unticked and an error shown. Turning it on opens MenuCanvas;
                                    // turning it off rebuilds an existing desktop canvas.
                                    if (enabled == 1 && aMenuSetting == 0) {
                                        ((ChoiceGroup) ((Form) displayable).get(0)).setSelectedIndex(0, false);
                                        showAlert(strings.get(errorLabel), strings.get("PSKMENU"), activeDisplayable);
                                        return;
                                    }
                                    settings.setInt(fsmKey, enabled);
                                    if (connection != null) {
                                        connection.graphicsFlag = false;
                                    }
                                    if (enabled == 1) {
                                        this.screenState = SCREEN_SUBMENU;
                                        new MenuCanvas();
                                        return;
                                    }
                                    if (desktop != null) {
                                        desktop = new RemoteCanvas(this);
                                    }
                                }
                            }
                            index = Util.parseInt(((TextField) ((Form) displayable).get(1)).getString());
                            // The scroll offset must lie from 0 up to screenHeight - 2. A change
                            // recomputes drawHeight and replaces the desktop back buffer with one
                            // of the new height.
                            if (index >= 0 && index < screenHeight - 1 && index != settings.getInt(scrollOffsetKey)) {
                                settings.setInt(scrollOffsetKey, index);
                                if (desktop != null) {
                                    desktop.needsRepaint = true;
                                }
                                drawHeight = screenHeight - index;
                                if (connection != null) {
                                    connection.graphicsFlag = false;
                                }
                                if (desktop != null) {
                                    desktop.viewHeight = drawHeight;
                                    desktop.backBuffer = Image.createImage(screenWidth, drawHeight);
                                }
                            }
                        }
                        if (selectedIndex == 2) {
                            ChoiceGroup group = (ChoiceGroup) ((Form) displayable).get(0);
                            // The chosen row text, such as "24 bits", is cut at its first space,
                            // and only "24" is stored.
                            String string = group.getString(group.getSelectedIndex());
                            index = string.indexOf(32);
                            String bits = string.substring(0, index);
                            if (!settings.getString(screenPalKey).equals(bits)) {
                                settings.setString(screenPalKey, bits);
                                if (connection != null) {
                                    connection.graphicsFlag = false;
                                }
                            }
                        }
                        if (selectedIndex == 4) {
                            index = Util.parseInt(((TextField) ((Form) displayable).get(0)).getString());
                            // The label length must be 1–1000000; the message view mode is stored
                            // as its row index.
                            if (index <= 0 || index > 1000000) {
                                showAlert(strings.get(errorLabel), strings.get("PleaseSpec2"), displayable);
                                return;
                            }
                            if (settings.getInt(sizeItemKey) != index && index > 0) {
                                settings.setInt(sizeItemKey, index);
                            }
                            settings.setInt(messageViewKey, ((ChoiceGroup) ((Form) displayable).get(1)).getSelectedIndex());
                        }
                        if (selectedIndex == 5) {
                            String string = ((TextField) ((Form) displayable).get(0)).getString();
                            // Both entries must match. An empty password clears the stored hash;
                            // the key is then switched and every address record decrypted with the
                            // old phrase and encrypted with the new one.
                            if (!string.equals(((TextField) ((Form) displayable).get(1)).getString())) {
                                showAlert(strings.get(errorLabel), strings.get("NotMatch"), displayable);
                                return;
                            }
                            digest.reset();
                            digest.update(Util.encodeKey(string));
                            if (string.length() != 0) {
                                settings.setString(startPassKey, digest.hexDigest());
                            } else {
                                settings.setString(startPassKey, "");
                            }
                            String oldKey = this.keyPhrase;
                            this.keyPhrase = string;
                            // Clearing the cached cipher makes the next transformText derive its
                            // key from the new phrase.
                            cipherStream = null;
                            keyBytes = null;
                            reencryptAddresses(oldKey);
                        }
                        if (selectedIndex == 6) {
                            index = fileApiType;
                            // The row minus one is stored as O7; a changed type drops the file
                            // browser so it is recreated for the new API, and 0 resolves to the
                            // detected API.
                            settings.setInt("O7", fileApiType = ((ChoiceGroup) ((Form) displayable).get(0)).getSelectedIndex() - 1);
                            if (index != fileApiType && fileBrowser != null) {
                                fileBrowser.owner = null;
                                fileBrowser = null;
                            }
                            if (fileApiType == 0) {
                                fileApiType = Util.detectFileApi();
                            }
                        }
                        if (selectedIndex == 7) {
                            index = ((ChoiceGroup) ((Form) displayable).get(0)).getSelectedIndex();
                            settings.setInt(deskOrKey, index);
                            if (connection != null) {
                                connection.graphicsFlag = false;
                            }
                            if (desktop != null) {
                                desktop = new RemoteCanvas(this);
                            }
                        }
                        if (selectedIndex == 8) {
                            settingsSubItem = -1;
                            showScreen(SCREEN_SETTINGS);
                            return;
                        }
                        if (selectedIndex == 9) {
                            // A new language reloads the string table, reapplies adjustStrings,
                            // and rebuilds an existing desktop canvas.
                            int languageIndex = settings.getInt(languageKey);
                            index = ((ChoiceGroup) ((Form) displayable).get(0)).getSelectedIndex();
                            if (index != languageIndex) {
                                settings.setInt(languageKey, index);
                                language = Language.forIndex(index);
                                strings = new StringTable("l", false);
                                adjustStrings();
                                if (connection != null) {
                                    connection.graphicsFlag = false;
                                }
                                if (desktop != null) {
                                    desktop = new RemoteCanvas(this);
                                }
                            }
                        }
                    }
                    // Every save returns to the main settings list.
                    settingsItem = -1;
                    showScreen(SCREEN_SETTINGS);
                }
            }
            if (screen == SCREEN_CONNECTIONS) {
                if (priority == 2) {
                    resumeDesktop();
                    return;
                }
                if (priority == 3) {
                    if (fileBrowser == null) {
                        fileBrowser = new FileBrowser(this);
                        fileBrowser.refresh();
                    }
                    this.screenState = SCREEN_LOGIN;
                    fileBrowser.show(0);
                    return;
                }
                if (priority == 4) {
                    scriptState = 1;
                    scriptIndex = 0;
                    showScreen(SCREEN_SCRIPT);
                }
                if (priority == 5) {
                    dialogTitle = strings.get(runLabel);
                    dialogText = "";
                    textBoxMode = 1;
                    showScreen(SCREEN_TEXT_BOX);
                }
                if (priority == 7) {
                    messages.removeAllElements();
                    showScreen(SCREEN_CONNECTIONS);
                }
                // Reconnect asks the old connection to stop and starts a fresh one in state 0.
                if (priority == 8) {
                    if (connection != null) {
                        connection.stopRequested = true;
                    }
                    connection = new PollingConnection(false);
                    connectionState = 0;
                    showScreen(SCREEN_CONNECTIONS);
                }
                if (priority == 10) {
                    settingsItem = -1;
                    menuMode = 1;
                    selectedIndex = 0;
                    showScreen(SCREEN_SETTINGS);
                }
                // Disconnect (9) has two blocks: this one adds the session traffic to the stored
                // totals, the later one stops the session and shows the address list.
                if (priority == 9) {
                    settings.setInt(incomingKey, settings.getInt(incomingKey) + trafficIn);
                    settings.setInt(outgoingKey, settings.getInt(outgoingKey) + trafficOut);
                    if (fileBrowser != null) {
                        fileBrowser.refresh();
                    }
                }
                if (priority == 11) {
                    alertType = 4;
                    dialogTitle = "";
                    dialogText = new StringBuffer().append(strings.get(exitLabel)).append("\n").append(strings.get(sureLabel)).toString();
                    showScreen(SCREEN_ALERT);
                    return;
                }
                if (priority == 9) {
                    if (connection != null) {
                        connection.stopRequested = true;
                    }
                    connection = null;
                    selectedIndex = 0;
                    if (fileBrowser != null) {
                        fileBrowser.refresh();
                    }
                    showScreen(SCREEN_ADDRESS_LIST);
                }
                // The list is reversed, so row r is element size - 1 - r: with 5 messages, row 0
                // is element 4, the newest. Tables open SCREEN_LOG, code 6 opens a free-text box,
                // and other messages open TextViewer or, in view mode 2, a read-only text box.
                if (!commandHandled && selectedIndex > -1 && selectedIndex < messages.size()) {
                    LogEntry entry = (LogEntry) messages.elementAt(messages.size() - 1 - selectedIndex);
                    dialogTitle = Util.formatTime(entry.time);
                    if (entry.code == 7) {
                        logText = entry.text;
                        selectedIndex = 0;
                        showScreen(SCREEN_LOG);
                        return;
                    }
                    dialogText = entry.text;
                    previousScreen = screen;
                    if (entry.code == 6) {
                        textBoxMode = 2;
                        showScreen(SCREEN_TEXT_BOX);
                    } else if (settings.getInt(messageViewKey) != 2) {
                        this.screenState = -1;
                        new TextViewer(new StringBuffer().append(dialogTitle).append("\n").append(dialogText).toString(), null, 0);
                    } else {
                        textBoxMode = 0;
                        showScreen(SCREEN_TEXT_BOX);
                    }
                }
            }
            if (screen == SCREEN_TEXT_BOX) {
                String string = ((TextBox) displayable).getString();
                if (priority == 1) {
                    resumeDesktop();
                    return;
                }
                if (priority == 2) {
                    // Blank text is refused. Free-text mode sends "P " plus the text; run mode
                    // sends "E " plus the text and adds it to the history.
                    String trimmed = string.trim();
                    if (trimmed.length() == 0) {
                        showAlert(strings.get(errorLabel), strings.get("PleaseSpec2"), displayable);
                        return;
                    }
                    if (connection != null) {
                        if (textBoxMode == 2) {
                            connection.enqueue(new StringBuffer().append("P ").append(trimmed).toString());
                        } else {
                            connection.enqueue(new StringBuffer().append("E ").append(trimmed).toString());
                            historyStore.add(trimmed);
                        }
                    }
                    showScreen(SCREEN_CONNECTIONS);
                }
                if (priority == 4) {
                    ((TextBox) displayable).setString("");
                }
                // Back from a run box goes to the connections list at the top, other boxes to the
                // previous screen.
                if (priority == 30) {
                    if (textBoxMode == 1) {
                        selectedIndex = 0;
                        showScreen(SCREEN_CONNECTIONS);
                    } else {
                        showScreen(previousScreen);
                    }
                }
                // History keeps the typed text in dialogText while the list is shown.
                if (priority == 6) {
                    dialogText = ((TextBox) displayable).getString();
                    selectedIndex = 0;
                    showScreen(SCREEN_HISTORY);
                }
            }
            if (screen == SCREEN_HISTORY) {
                // Back from history reopens the run box with dialogText unchanged.
                if (priority == 10) {
                    textBoxMode = 1;
                    showScreen(SCREEN_TEXT_BOX);
                }
                if (selectedIndex >= 0 && selectedIndex < addressKeys.size()) {
                    String key = (String) addressKeys.elementAt(selectedIndex);
                    if (priority == 3) {
                        dialogTitle = strings.get(runLabel);
                        dialogText = historyStore.getString(key);
                        textBoxMode = 1;
                        showScreen(SCREEN_TEXT_BOX);
                    }
                    if (priority == 4) {
                        historyStore.remove(key);
                        // Deleting the last entry returns to the run box, since an empty history
                        // list would have nothing to show.
                        if (addressKeys.size() > 1) {
                            showScreen(SCREEN_HISTORY);
                        } else {
                            textBoxMode = 1;
                            showScreen(SCREEN_TEXT_BOX);
                        }
                    }
                    // A plain selection, or Send with priority 0, sends the entry as "E " plus its
                    // text, adds it to the history again and returns to the connections list.
                    if (!commandHandled) {
                        String entry = historyStore.getString(key);
                        if (connection != null) {
                            connection.enqueue(new StringBuffer().append("E ").append(entry).toString());
                        }
                        historyStore.add(entry);
                        selectedIndex = 0;
                        showScreen(SCREEN_CONNECTIONS);
                    }
                }
            }
            if (screen == SCREEN_SCRIPT) {
                // Back leaves the script list for the connections list, or leaves a script form
                // for the script list.
                if (priority == 10 && scriptState == 1) {
                    selectedIndex = 0;
                    showScreen(SCREEN_CONNECTIONS);
                }
                if (priority == 10 && scriptState == 2) {
                    scriptState = 1;
                    showScreen(SCREEN_SCRIPT);
                }
                // Rebuilds the template by replacing each bracketed field with its form item,
                // whose position in the form equals the field's index: "run <cmd!> now" with "ls"
                // typed sends "run ls now". A field with ! must not be left empty; a one-option
                // group adds its text only when ticked.
                if (priority == 2) {
                    String result = "";
                    int position = 0;
                    String template = cryptStrings.lookup(new StringBuffer().append(Util.intToString(scriptIndex)).append('p').toString());
                    String field;
                    for (; (field = Util.segment(template, index, '<', '>')) != null; index++) {
                        int indexOf;
                        result = new StringBuffer().append(result).append(template.substring(position, indexOf = template.indexOf(new StringBuffer().append('<').append(field).append('>').toString()))).toString();
                        position = indexOf + (field.length() + 2);
                        if (((Form) displayable).get(index) instanceof TextField) {
                            String string = ((TextField) ((Form) displayable).get(index)).getString();
                            int indexOf1;
                            if ((indexOf1 = field.indexOf(33)) != -1 && string.length() == 0) {
                                showAlert(strings.get(errorLabel), new StringBuffer().append(strings.get(incorrectFieldKey)).append(" ").append(field.substring(0, indexOf1)).toString(), displayable);
                                return;
                            }
                            result = new StringBuffer().append(result).append(string).toString();
                        } else {
                            ChoiceGroup group = (ChoiceGroup) ((Form) displayable).get(index);
                            int choice;
                            if (group.size() != 1) {
                                choice = group.getSelectedIndex();
                            } else {
                                choice = group.isSelected(0) ? 0 : -1;
                            }
                            if (choice >= 0) {
                                result = new StringBuffer().append(result).append(Util.segment(field, choice, ';', ':')).toString();
                            }
                        }
                    }
                    String message = new StringBuffer().append(result).append(template.substring(position)).toString();
                    if (connection != null) {
                        connection.enqueue(message);
                    }
                    selectedIndex = 0;
                    showScreen(SCREEN_CONNECTIONS);
                }
                // A selection in the script list: template [] opens a free-text box, a template
                // with fields opens its form, and any other template is sent as it is.
                if (scriptState == 1 && !commandHandled && selectedIndex >= 0 && selectedIndex < cryptStrings.entries.size()) {
                    String s3 = cryptStrings.lookup(new StringBuffer().append(Util.intToString(selectedIndex)).append('p').toString());
                    if (s3.equals("[]")) {
                        dialogTitle = cryptStrings.lookup(Util.intToString(selectedIndex));
                        dialogText = "";
                        textBoxMode = 2;
                        showScreen(SCREEN_TEXT_BOX);
                    } else if (Util.segment(s3, 0, '<', '>') != null) {
                        scriptIndex = selectedIndex;
                        scriptState = 2;
                        showScreen(SCREEN_SCRIPT);
                    } else {
                        if (connection != null) {
                            connection.enqueue(s3);
                        }
                        selectedIndex = 0;
                        showScreen(SCREEN_CONNECTIONS);
                    }
                }
            }
            if (screen == SCREEN_LOG) {
                // Desktop (priority 1) leaves the log for the live desktop; Back (2) goes to the
                // connections list.
                if (priority == 1) {
                    resumeDesktop();
                    return;
                }
                if (priority != 2 && selectedIndex >= 0 && (!(displayable instanceof List) || selectedIndex < ((List) displayable).size())) {
                    int i3 = 0;
                    int indexOf = logText.indexOf("\n");
                    indexOf++;
                    int indexOf1;
                    for (; (indexOf1 = logText.indexOf("\n", indexOf)) != -1; indexOf = indexOf1 + 1) {
                        if (i3 == selectedIndex) {
                            dialogText = logText.substring(indexOf, indexOf1).trim();
                            // A table command fills its template's first bracketed name with the
                            // matching cell of the selected row: with template "kill <pid>" and a
                            // row holding "pid:42", "kill 42" is sent.
                            if (priority >= 10) {
                                String s3 = cryptStrings.lookup(new StringBuffer().append(dialogTitle).append(priority - 10).append("p").toString());
                                if (s3 != null) {
                                    String s4 = Util.segment(s3, 0, '<', '>');
                                    if (s4 != null) {
                                        dialogText = new StringBuffer().append("\t").append(dialogText).append("\t").toString();
                                        String s5;
                                        for (indexOf1 = 0; (s5 = Util.segment(dialogText, indexOf1, '\t', ':')) != null && !s5.equals(s4); indexOf1++) {
                                        }
                                        if (s5 != null) {
                                            String s6 = Util.segment(dialogText, indexOf1, ':', '\t');
                                            if (s6 != null) {
                                                String s7 = Util.replaceAll(s3, new StringBuffer().append("<").append(s4).append(">").toString(), s6.trim());
                                                if (connection != null) {
                                                    connection.enqueue(s7);
                                                }
                                            }
                                        }
                                    }
                                }
                                selectedIndex = 0;
                                showScreen(SCREEN_CONNECTIONS);
                            } else {
                                // Detail view: tabs become line breaks and the first columnCount
                                // "name:" labels are removed, so the text begins with the same
                                // joined values as the list row. Among the first ten fields, empty
                                // values lose their labels too.
                                dialogText = new StringBuffer().append("\n").append(dialogText.replace('\t', '\n')).toString();
                                for (int i4 = 0; i4 < columnCount; i4++) {
                                    String s3 = Util.segment(dialogText, 0, '\n', ':');
                                    if (s3 != null) {
                                        dialogText = Util.replaceAll(dialogText, new StringBuffer().append("\n").append(s3).append(":").toString(), "");
                                    }
                                }
                                dialogText = new StringBuffer().append(dialogText).append("\n").toString();
                                indexOf1 = 0;
                                do {
                                    String s3 = Util.segment(dialogText, indexOf1, ':', '\n');
                                    if (s3 == null || s3.length() == 0) {
                                        String s4 = Util.segment(dialogText, indexOf1, '\n', ':');
                                        if (s4 != null) {
                                            dialogText = Util.replaceAll(dialogText, new StringBuffer().append("\n").append(s4).append(":").toString(), "");
                                        }
                                    }
                                } while (++indexOf1 < 10);
                                if (settings.getInt(messageViewKey) != 2) {
                                    this.screenState = -1;
                                    previousScreen = screen;
                                    new TextViewer(dialogText, null, 0);
                                } else {
                                    textBoxMode = 0;
                                    showScreen(SCREEN_TEXT_BOX);
                                }
                            }
                        }
                        i3++;
                    }
                } else {
                    selectedIndex = 0;
                    showScreen(SCREEN_CONNECTIONS);
                }
            }
            if (screen == SCREEN_REGISTER) {
                if (priority == 3) {
                    // selectedIndex is reused as a progress marker, so a failure logs how far the
                    // check got.
                    selectedIndex = 1;
                    String string = ((TextField) ((Form) displayable).get(2)).getString();
                    if (string != null) {
                        selectedIndex = 2;
                        String code = string.toLowerCase();
                        selectedIndex = 3;
                        // Only a 15-character code, lower-cased, that passes the checksum is
                        // stored as LRT and sent; anything else shows Reg3.
                        if (code.length() == 15 && DeviceIdentifier.isValidChecksum(code)) {
                            selectedIndex = 4;
                            settings.setString("LRT", code);
                            selectedIndex = 5;
                            startRegistration(code);
                            return;
                        }
                    }
                    showAlert(strings.get(errorLabel), strings.get("Reg3"), displayable);
                }
                if (priority == 5) {
                    // Trial sends a request without a licence code.
                    startRegistration((String) null);
                }
                if (priority == 7) {
                    selectedIndex = 0;
                    settingsItem = -1;
                    menuMode = 2;
                    showScreen(SCREEN_SETTINGS);
                }
                if (priority == 8) {
                    alertType = 15;
                    connErrorCode = 1;
                    dialogTitle = "AutoConn";
                    showScreen(SCREEN_ALERT);
                }
                if (priority == 10) {
                    dialogTitle = infoLabel;
                    alertType = 21;
                    showScreen(SCREEN_ALERT);
                }
                if (priority == 11) {
                    exitApp();
                    return;
                }
                if (priority == 13) {
                    showScreen(SCREEN_ADDRESS_LIST);
                }
            }
            if (screen == SCREEN_REG_WAIT && priority == 13) {
                // Cancelling the wait aborts the request and returns to the registration form.
                if (registrationRequest != null) {
                    registrationRequest.abort(true);
                    registrationRequest = null;
                }
                showScreen(SCREEN_REGISTER);
            }
            if (screen == SCREEN_EMPTY) {
            }
        } catch (Exception ex) {
            Util.logError(new StringBuffer().append("mc").append(screen).append(":").append(priority).append(":").append(selectedIndex).toString(), this, ex);
        }
    }

    /** Return to the live desktop view. */
    public void resumeDesktop() {
        // SCREEN_NONE means no list branch reacts while the desktop is shown. A cursor state other
        // than -1 or 1 is set to 1 and centred: a 240 by 320 frame puts it at 120, 160.
        screenState = SCREEN_NONE;
        desktop.showHelper = false;
        if (desktop.cursorState != -1 && desktop.cursorState != 1) {
            desktop.cursorState = 1;
            desktop.cursorX = desktop.frameWidth / 2;
            desktop.cursorY = desktop.frameHeight / 2;
        }
        // The desktop's helper menu command is removed before returning to main mode, so it is not
        // left on the canvas.
        if (desktop.menuCommand != null) {
            desktop.removeMenuCommand(desktop.menuCommand);
        }
        desktop.menuCommand = null;
        desktop.setMode(RemoteCanvas.MODE_MAIN);
    }

    /** Start a session with the selected address entry, asking for a password if none is stored. */
    public void connectTo(String password) {
        // The record is decrypted with the current key phrase and loses its G prefix, which also
        // sets isGateMode.
        lastActionTime = System.currentTimeMillis();
        String s1 = stripGatePrefix(transformText(addressStore.getString(addressKey), keyPhrase, false));
        // A password from the prompt fills passwordField first; a second one, while passwordField
        // is already set, goes to pendingPassword.
        if (password != null) {
            if (this.passwordField == null) {
                this.passwordField = password;
            } else if (pendingPassword == null) {
                pendingPassword = password;
            }
        }
        // Flag 0 means no saved password: the one typed when this entry was last saved is reused,
        // otherwise alert type 3 asks and this call ends.
        if (Util.parseInt(Util.field(3, s1)) == 0) {
            if (lastAddressKey.equals(addressKey)) {
                this.passwordField = lastPassword;
            }
            if (this.passwordField == null) {
                alertType = 3;
                dialogTitle = Util.formatName(s1, false);
                dialogText = strings.get(enterPassKey);
                showScreen(SCREEN_ALERT);
                return;
            }
        }
        userName = Util.field(0, s1);
        int indexOf = userName.indexOf(fieldSeparator);
        if (indexOf != -1) {
            userName = userName.substring(0, indexOf);
        }
        hostName = Util.field(1, s1);
        hashedPassword = Util.field(2, s1);
        // Without a usable saved hash the typed password, or an empty one, is hashed here.
        if (Util.parseInt(Util.field(3, s1)) == 0 || hashedPassword.equals("")) {
            digest.reset();
            if (this.passwordField == null) {
                this.passwordField = "";
            }
            digest.update(Util.encodeKey(this.passwordField));
            hashedPassword = digest.hexDigest();
        }
        proxyPassword = "";
        proxyHost = "";
        proxyUser = "";
        gateCode = Util.field(4, s1);
        // Only a gate field longer than four characters starting with GATE keeps its remainder;
        // "GATE7" gives "7", anything else gives "".
        if (gateCode.length() > 4 && gateCode.substring(0, 4).equals("GATE")) {
            gateCode = gateCode.substring(4);
        } else {
            gateCode = "";
        }
        // A new session starts with empty counters, messages and details; the connection and
        // desktop canvas are created fresh, and state 0 shows only Cancel.
        detailMessage = "";
        trafficOut = 0;
        trafficIn = 0;
        selectedIndex = 0;
        messages.removeAllElements();
        connection = new PollingConnection(false);
        desktop = new RemoteCanvas(this);
        if (fileBrowser != null) {
            fileBrowser.refresh();
        }
        connectionState = 0;
        showScreen(SCREEN_CONNECTIONS);
    }

    /** Post a session event to the command handler. */
    public static void postEvent(int code, String text) {
        // The event is handled at once, on the caller's thread, inside the synchronized
        // handleCommand.
        pendingEntry = new LogEntry(code, text);
        getInstance().handleCommand(null, null);
    }

    /** Return true if the device supports neither MIDP 2 nor MIDP 3. */
    public boolean isLegacyMidp() {
        // Reads microedition.profiles and reports legacy only when neither MIDP-2 nor MIDP-3
        // appears in it.
        if (System.getProperty(new StringBuffer().append(microeditionPrefix).append(profilesKey).toString()).indexOf("MIDP-2") == -1
                && System.getProperty(new StringBuffer().append(microeditionPrefix).append(profilesKey).toString()).indexOf("MIDP-3") == -1) {
            return true;
        }
        return false;
    }

    /** Build a "|"-separated device and settings summary. */
    public String buildDiagnostics(boolean includeLog) {
        // Returns "Error" if anything fails, otherwise fields joined by |: id; version with J;
        // platform, profiles, configuration, locale and protocol; total memory in KB; store size
        // in KB; WxH:colours; file API name; stored error log; IMEI; and L1&L2 when includeLog is
        // set.
        String result = "Error";
        try {
            try {
                // A device that fails to report its colour count shows -1.
                numColors = Display.getDisplay(this).numColors();
            } catch (Exception ex) {
                numColors = -1;
            }
            String s2 = settings.getString("I");
            String s3 = new StringBuffer().append(s2).append("|").append(appVersion).toString();
            String s4 = new StringBuffer().append(s3).append('J').toString();
            String s5 = new StringBuffer().append(s4).append("|").append(DeviceIdentifier.getPlatform()).toString();
            String s6 = new StringBuffer().append(s5).append(" (").append(System.getProperty(new StringBuffer().append(microeditionPrefix).append(profilesKey).toString())).toString();
            String s7 = new StringBuffer().append(s6).append(",").append(System.getProperty(new StringBuffer().append(microeditionPrefix).append("configuration").toString())).toString();
            String s8 = new StringBuffer().append(s7).append(") [").append(System.getProperty(new StringBuffer().append(microeditionPrefix).append("locale").toString())).toString();
            String s9 = new StringBuffer().append(s8).append("]").toString();
            String s10 = new StringBuffer().append(s9).append(" ").append(settings.getInt(protocolKey) == 0 ? "TCP" : "HTTP").toString();
            String s11 = new StringBuffer().append(s10).append("|").append((int) Runtime.getRuntime().totalMemory() / 1024).toString();
            String s12 = new StringBuffer().append(s11).append("|").append(settings.storeSize / 1024).toString();
            String s13 = new StringBuffer().append(s12).append("|").append(screenWidth).append("x").append(screenHeight).append(":").append(numColors).append("|").toString();
            String s14;
            // The names follow fileApiType: 0 auto-detect, 1 JSR-75, 2 the vendor API, anything
            // else None.
            switch (fileApiType) {
                case 0:
                    s14 = new StringBuffer().append(s13).append("Auto detect").toString();
                    break;
                case 1:
                    s14 = new StringBuffer().append(s13).append("JSR-75").toString();
                    break;
                case 2:
                    s14 = new StringBuffer().append(s13).append("Siemens API").toString();
                    break;
                default:
                    s14 = new StringBuffer().append(s13).append("None").toString();
                    break;
            }
            String s15 = new StringBuffer().append(s14).append("|").toString();
            if (includeLog) {
                // The stored error log E is sent once and then cleared.
                String s16 = settings.getString("E");
                if (s16.length() > 0) {
                    s15 = new StringBuffer().append(s15).append(s16).toString();
                    settings.setString("E", "");
                }
            }
            String s16 = new StringBuffer().append(s15).append("|").toString();
            String s17 = new StringBuffer().append(s16).append(DeviceIdentifier.getImei()).toString();
            String s18 = new StringBuffer().append(s17).append("|").toString();
            if (includeLog) {
                s18 = new StringBuffer().append(s18).append(settings.getString("L1")).append("&").append(settings.getString("L2")).toString();
            }
            result = new StringBuffer().append(s18).append("|").toString();
        } catch (Exception ex) {
        }
        return result;
    }

    /** Strip the "G" (gate) prefix from a decoded address string and set isGateMode. */
    public static String stripGatePrefix(String text) {
        // isGateMode always reflects the last text passed here, so callers must read it right
        // after the call.
        isGateMode = false;
        if (text.length() > 0 && text.charAt(0) == 'G') {
            text = text.substring(1);
            isGateMode = true;
        }
        return text;
    }

    /** Read a system property; names without a dot get the "microedition." prefix. */
    public static String getSystemProperty(String name) {
        String value = null;
        try {
            // Character 46 is '.', so "platform" reads microedition.platform while dotted names
            // stay as given; a failure returns null.
            value = System.getProperty(new StringBuffer().append(name.indexOf(46) == -1 ? microeditionPrefix : "").append(name).toString());
        } catch (Exception ex) {
        }
        return value;
    }

    /**
     * Encrypt or decrypt text; the cipher key is derived from key + fieldSeparator on first use.
     *
     * @param text    plaintext to encrypt, or encoded ciphertext to decrypt
     * @param key     key phrase
     * @param encrypt true to encrypt, false to decrypt
     */
    public String transformText(String text, String key, boolean encrypt) {
        String result = "";
        try {
            // The key comes from digesting the key phrase followed by fieldSeparator, and only
            // when keyBytes is null. Callers that switch phrases must clear keyBytes first, as
            // reencryptAddresses does.
            if (keyBytes == null) {
                byte[] keyRaw = Util.toBytes(key);
                byte[] keyPadded = new byte[keyRaw.length + fieldSeparator.length()];
                System.arraycopy(keyRaw, 0, keyPadded, 0, keyRaw.length);
                System.arraycopy(fieldSeparator.getBytes(), 0, keyPadded, keyRaw.length, fieldSeparator.length());
                // The shared digest is replaced by a fresh one; its other users reset it before
                // each update.
                digest = new Digest();
                digest.update(keyPadded, keyPadded.length);
                keyBytes = digest.getKeyBytes();
                cipherStream = new BlockCipher();
                cipherStream.init(keyBytes);
            }
            if (encrypt) {
                byte[] data = Util.toBytes(text);
                // Encryption returns TextCodec text and decryption expects it; any failure returns
                // "", which callers treat as an empty record.
                result = TextCodec.encode(cipherStream.transformBlocks(data));
            } else {
                byte[] data = TextCodec.decode(text);
                result = Util.fromBytes(cipherStream.transform(data, 0, data.length));
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /** Re-encrypt all stored addresses with the current key phrase (decrypting with oldKey if given). */
    public void reencryptAddresses(String oldKey) {
        try {
            Vector vector = new Vector();
            addressKeys = new Vector();
            addressStore.loadList(addressKeys, vector);
            // With oldKey set, each record is decrypted under oldKey and encrypted under
            // keyPhrase, with keyBytes cleared after each step so both keys are derived again.
            // With oldKey null, records are taken as plain text.
            for (int i = 0; i < vector.size(); i++) {
                String entry = (String) vector.elementAt(i);
                if (oldKey != null) {
                    entry = transformText(entry, oldKey, false);
                    keyBytes = null;
                }
                String updated = transformText(entry, keyPhrase, true);
                keyBytes = null;
                addressStore.setString((String) addressKeys.elementAt(i), updated);
            }
            // The cache is cleared at the end so the next transformText call uses keyPhrase.
            cipherStream = null;
            keyBytes = null;
        } catch (Exception ex) {
        }
    }

    /** Send a registration request: a trial request when licence is null, otherwise a licence check. */
    public void startRegistration(String licence) {
        detailMessage = "";
        int step = 0;
        try {
            // These characters are removed from the platform and locale text before they go into
            // the request URL.
            String fragment = " -\\/&=?:";
            // The Registration-URL application property, when set, replaces the built-in server
            // address.
            String baseUrl = (getAppProperty("Registration-URL") != null ? getAppProperty("Registration-URL") : "http://registration.example:8080/regServer/registration") + "?instCode=";
            step++;
            String url1 = new StringBuffer().append(baseUrl).append(DeviceIdentifier.getDeviceId()).toString();
            step++;
            String url2 = new StringBuffer().append(url1).append("&imei=").append(DeviceIdentifier.getImei()).toString();
            step++;
            String url3 = new StringBuffer().append(url2).append("&product=ZZZ_RDM_JAVA").toString();
            step++;
            String url4 = new StringBuffer().append(url3).append("&version=1&device=").toString();
            step++;
            String url5 = new StringBuffer().append(url4).append(Util.filterChars(DeviceIdentifier.getPlatform(), fragment)).toString();
            step++;
            dialogTitle = "Reg";
            String fullUrl;
            // Trial: the request carries a checksum of the device id, a fixed key and at most
            // three locale characters. "en-US" loses its dash and becomes "enU", and an empty
            // locale is sent as "non".
            if (licence == null) {
                step = 20;
                licensedMode = false;
                dialogTitle = new StringBuffer().append(dialogTitle).append('5').toString();
                step++;
                dialogText = getSystemProperty("locale");
                step++;
                if (dialogText == null || dialogText.length() == 0) {
                    dialogText = "non";
                }
                step++;
                dialogText = Util.filterChars(dialogText, fragment);
                step++;
                if (dialogText.length() > 3) {
                    dialogText = dialogText.substring(0, 3);
                }
                step++;
                fullUrl = new StringBuffer().append(url5).append("&checksum=").append(DeviceIdentifier.computeNumericId(DeviceIdentifier.getDeviceId())).append("&key=").append("REGISTRATION_KEY").append("&lang=").append(dialogText).toString();
                step++;
            } else {
                // Licence check: the code is sent and kept in licenceCode, which a successful
                // reply stores in L1.
                step = 10;
                licensedMode = true;
                dialogTitle = new StringBuffer().append(dialogTitle).append('4').toString();
                fullUrl = new StringBuffer().append(url5).append("&licenceCode=").append(licence).toString();
                main.licenceCode = licence;
            }
            step++;
            // The wait screen shows Reg4 or Reg5 from dialogTitle until the reply or Cancel.
            showScreen(SCREEN_REG_WAIT);
            step++;
            String encodedUrl = Util.encodeUrl(fullUrl);
            step++;
            registrationRequest = new HttpFetcher(encodedUrl, this);
            step++;
        } catch (Exception ex) {
            // A failure at the first step logs DeviceIdentifier.progress, the others their step
            // count.
            if (step == 1) {
                Util.logError(new StringBuffer().append("ma:").append(DeviceIdentifier.progress).toString(), this, ex);
            } else {
                Util.logError(new StringBuffer().append("mr:").append(step).toString(), this, ex);
            }
        }
    }

    /** Map SonyEricsson P-series key codes; returns 0 for all other keys and devices. */
    public static int mapCodeForPhone(int code) {
        // Only on platformType 2 with isSonyEricssonP set, -38 maps to 1 and -39 to 6; everything
        // else returns 0.
        if (platformType == 2 && isSonyEricssonP == 1) {
            if (code == -38) {
                return 1;
            }
            if (code == -39) {
                return 6;
            }
        }
        return 0;
    }

    /** Store the gate code within the current address and reconnect. */
    public void saveGateCode(String newGate) {
        // The record is rewritten with the gate field set to GATE plus the new code and fields 0–3
        // kept; fields after the gate field are not written back.
        String s1 = stripGatePrefix(transformText(addressStore.getString(addressKey), keyPhrase, false));
        String s2 = transformText(new StringBuffer().append("G").append(Util.appendLine(new StringBuffer().append("GATE").append(newGate).toString(), Util.appendLine(Util.field(3, s1), Util.appendLine(Util.field(2, s1), Util.appendLine(Util.field(1, s1), Util.appendLine(Util.field(0, s1), "")))))).toString(), keyPhrase, true);
        addressStore.setString(addressKey, s2);
        this.gateCode = newGate;
        // The current connection is closed and asked to stop before the replacement is created.
        if (connection != null) {
            connection.close();
            connection.stopRequested = true;
        }
        connection = new PollingConnection(true);
    }
}

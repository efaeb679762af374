/*
 * Lets the user bind a key code to the setting named settingKey. The constructor shows the canvas
 * through main.showDisplayable, and paint lists the setting's name, its current binding if any,
 * and instructions. keyPressed stores the next acceptable key code in main.settings and returns to
 * the settings screen; keyLabel supplies the display names used on both sides.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class KeyBindingCanvas extends Canvas {
    private String settingKey;

    public KeyBindingCanvas(String settingKey) {
        // Full screen is not requested on legacy MIDP or Sony Ericsson devices.
        if (!main.getInstance().isLegacyMidp() && !DeviceIdentifier.isSonyEricsson()) {
            setFullScreenMode(true);
        }
        this.settingKey = settingKey;
        main.showDisplayable(this, null);
    }

    protected void paint(Graphics g) {
        try {
            int width = main.screenWidth;
            int height = main.screenHeight;
            g.setColor(16777193);
            g.fillRect(0, 0, width, height);
            g.setColor(0);
            Font font = Font.getFont(0, 0, 8);
            g.setFont(font);
            int lineHeight = font.getHeight();
            String assignedText = "";
            int lineCount = 8;
            int n = 0;
            // A non-zero setting counts as bound and adds a line naming the key, making 9 lines
            // instead of 8.
            if (main.settings.getInt(this.settingKey) != 0) {
                lineCount = 9;
                assignedText = main.strings.get(main.assLabel);
            }
            String[] lines = new String[lineCount];
            lines[n++] = new StringBuffer().append(main.strings.get("A1")).append(" ").append(keyLabel(this.settingKey)).toString();
            if (assignedText.length() > 0) {
                lines[n++] = assignedText;
                lines[n++] = new StringBuffer().append("(").append(main.strings.get("A2")).append(" ")
                        .append(Util.keyCodeName(main.settings.getInt(this.settingKey))).append(")").toString();
            } else {
                lines[n++] = main.strings.get(main.unassLabel);
            }
            lines[n++] = "";
            lines[n++] = main.strings.get("A0");
            lines[n++] = main.strings.get("A3");
            lines[n++] = keyLabel(this.settingKey);
            lines[n++] = "";
            lines[n++] = main.strings.get("A4");
            // The block is centered vertically and pinned to the top when taller than the screen:
            // height 208 and 9 lines of 16 pixels give (208 - 144) / 2 = 32.
            int top = (height - lineHeight * lineCount) / 2;
            if (top < 0) {
                top = 0;
            }
            for (int i = 0; i < lineCount; i++) {
                // Each line is centered horizontally by its own width.
                g.drawString(lines[i], (width - font.stringWidth(lines[i])) / 2, top + lineHeight * i, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A rejected key returns early and leaves this screen showing; an accepted key or '0' goes
     * back to the settings screen with settingsItem 3.
     */
    protected void keyPressed(int keyCode) {
        // '0' returns without changing the binding
        if (keyCode != Canvas.KEY_NUM0) {
            int gameAction;
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception e) {
                return;
            }
            // direction keys cannot be assigned
            if (gameAction == Canvas.RIGHT || gameAction == Canvas.LEFT || gameAction == Canvas.DOWN || gameAction == Canvas.UP) {
                return;
            }
            // key codes already bound to the other settings
            String used = ",";
            // Codes of the menu key, select key and both text keys, except the one being edited,
            // are joined as ",a,b,c," so searching for ",code," matches whole codes only:
            // ",35,42," holds ",42," but not ",4,".
            if (!this.settingKey.equals(main.aMenuKey)) {
                used = new StringBuffer().append(used).append(main.settings.getInt(main.aMenuKey)).append(",").toString();
            }
            if (!this.settingKey.equals(main.aSelectKey)) {
                used = new StringBuffer().append(used).append(main.settings.getInt(main.aSelectKey)).append(",").toString();
            }
            // The text-key settings are the prefix followed by 0 and 1.
            for (byte b = 0; b < 2; b++) {
                if (!this.settingKey.equals(new StringBuffer().append(main.textKeySettingPrefix).append(b).toString())) {
                    used = new StringBuffer().append(used)
                            .append(main.settings.getInt(new StringBuffer().append(main.textKeySettingPrefix).append(b).toString())).append(",")
                            .toString();
                }
            }
            if (used.indexOf(new StringBuffer().append(",").append(Util.intToString(keyCode)).append(",").toString()) != -1) {
                return;
            }
            main.settings.setInt(this.settingKey, keyCode);
        }
        main.getInstance().settingsItem = 3;
        main.getInstance().showScreen(main.SCREEN_SETTINGS);
    }

    /**
     * Returns the localized name for the select and menu settings and a quoted name for text-key
     * settings: "Enter" for suffix 0, "Backspace" for 1, empty quotes for any other number.
     * Anything else gives an empty string.
     */
    public static String keyLabel(String key) {
        if (key.equals(main.aSelectKey)) {
            return main.strings.get(main.aSelectKey);
        }
        if (key.equals(main.aMenuKey)) {
            return main.strings.get(main.aMenuKey);
        }
        // The key must be longer than the prefix and start with it.
        if (key.length() > main.textKeySettingPrefix.length() && main.textKeySettingPrefix.equals(key.substring(0, main.textKeySettingPrefix.length()))) {
            String name = "";
            switch (Util.parseInt(key.substring(main.textKeySettingPrefix.length()))) {
                case 0:
                    name = "Enter";
                    break;
                case 1:
                    name = "Backspace";
                    break;
                default:
                    break;
            }
            return new StringBuffer().append("\"").append(name).append("\"").toString();
        }
        return "";
    }
}

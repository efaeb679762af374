/*
 * An empty canvas whose applyFullScreen turns on full screen only off legacy MIDP, with the
 * full-screen setting at 1, and not on Sony Ericsson devices.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class FullScreenCanvas extends Canvas {
    private final main owner;

    FullScreenCanvas(main owner) {
        this.owner = owner;
    }

    void applyFullScreen() {
        if (!owner.isLegacyMidp() && main.settings.getInt(main.fsmKey) == 1 && !DeviceIdentifier.isSonyEricsson()) {
            setFullScreenMode(true);
        }
    }

    protected void paint(Graphics g) {
    }
}

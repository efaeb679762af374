import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Viewer mode of RemoteCanvas: keeps a full-size copy of the remote screen, built from the images
 * handed over by submit, and draws any part of it, shrunk by the zoom factor or fitted whole, into
 * the canvas's back buffer with no traffic to the server.
 */
public class FrameCodec {
    /**
     * Set by submit and reset, cleared by render: the view has to be drawn again.
     */
    public boolean needsRender = false;
    private Image store = null;
    private int width, height;

    /**
     * Makes the store for a remote screen of w x h pixels (phone orientation). False when there is
     * no memory for it; the canvas then stays out of viewer mode.
     */
    public boolean configure(int w, int h) {
        try {
            this.store = null;
            this.store = Image.createImage(w, h);
            this.width = w;
            this.height = h;
            return true;
        } catch (Throwable e) {
            this.store = null;
            return false;
        }
    }

    /**
     * Draws a received image into the store at remote position x, y.
     */
    public void submit(Image tile, int x, int y) {
        this.store.getGraphics().drawImage(tile, x, y, 0);
        this.needsRender = true;
    }

    /**
     * The offset or zoom changed: the next render draws the view again.
     */
    public void reset() {
        this.needsRender = true;
    }

    /**
     * Draws the view into dst at dstX, dstY, w x h pixels. Each pixel is taken from the store at
     * srcX, srcY plus zoom times its position, or with zoom -1 from the whole store stretched to w x
     * h. Parts past the store are black. Returns false, drawing nothing, when nothing changed since
     * the last render, unless force is set.
     */
    public boolean render(Image dst, int srcX, int srcY, int dstX, int dstY, int w, int h, int zoom, boolean force) {
        if ((this.store == null) || (!this.needsRender && !force)) {
            return false;
        }
        this.needsRender = false;
        int[] row = new int[this.width];
        int[] line = new int[w];
        Graphics g = dst.getGraphics();
        for (int y = 0; y < h; y++) {
            int sy = (zoom < 0) ? y * this.height / h : srcY + y * zoom;
            if (sy < this.height) {
                this.store.getRGB(row, 0, this.width, 0, sy, this.width, 1);
            }
            for (int x = 0; x < w; x++) {
                int sx = (zoom < 0) ? x * this.width / w : srcX + x * zoom;
                line[x] = ((sx < this.width) && (sy < this.height)) ? row[sx] : 0;
            }
            g.drawRGB(line, 0, w, dstX, dstY + y, w, 1, false);
        }
        return true;
    }

    /**
     * Fills argb (w x h, row by row) with the whole store shrunk to that size, for the overview.
     */
    public void fillThumb(int[] argb, int w, int h) {
        if (this.store == null) {
            return;
        }
        int[] row = new int[this.width];
        for (int y = 0; y < h; y++) {
            this.store.getRGB(row, 0, this.width, 0, y * this.height / h, this.width, 1);
            for (int x = 0; x < w; x++) {
                argb[y * w + x] = row[x * this.width / w] | 0xff000000;
            }
        }
    }
}

/** A rectangle of the touch pad that a tap can hit. */
public class Region {
    int id, x, y, w, h;
    boolean flag;

    public Region(int id, int x, int y, int w, int h, boolean flag) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.flag = flag;
    }
}

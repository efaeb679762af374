/**
 * Holds one menu row's label, hint, code and enabled and selected flags.
 */
public class MenuEntry {
    public String label;
    public String hint;
    public String code;
    public boolean enabled;
    public boolean selected;
}

/** One event of the session log: main's event code, its text and when it came. */
public class LogEntry {
    int code;
    String text;
    long time = System.currentTimeMillis();

    public LogEntry(int code, String text) {
        this.code = code;
        this.text = text;
    }
}

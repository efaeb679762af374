/** The languages of the string tables: automatic (the phone's locale), English, German. */
public class Language {
    static final String[] codes = {"en", "de"};

    /** The phone's language where a table exists for it, else English. */
    static String defaultLanguage() {
        String locale = System.getProperty("microedition.locale");
        for (int i = 0; locale != null && i < codes.length; i++) {
            if (locale.startsWith(codes[i])) {
                return codes[i];
            }
        }
        return codes[0];
    }

    /** The language of Setup's choice n (0 = automatic). */
    static String forIndex(int n) {
        return n > 0 && n <= codes.length ? codes[n - 1] : defaultLanguage();
    }
}

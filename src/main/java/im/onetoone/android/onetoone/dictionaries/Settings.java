/*
 * Holds app-wide constants: the protocol label that ContactListFragment passes to ContactsLoader,
 * third-party service keys, and the three-letter language codes that StartActivity stores in
 * Prefs.
 */
package im.onetoone.android.onetoone.dictionaries;

public class Settings {
    public static final String SETTING_PROTOCOL_LABEL = "1to1";
    public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
    public static final String AVIARY_API_KEY = "YOUR_AVIARY_API_KEY";
    public static final String AVIARY_API_SECRET = "YOUR_AVIARY_API_SECRET";

    /**
     * Codes saved as the chosen language; StartActivity only ever stores ENGLISH, RUSSIAN or
     * ARABIC.
     */
    public static class LANGUAGES {
        public static String ENGLISH = "eng";
        public static String RUSSIAN = "rus";
        public static String SPANISH = "spa";
        public static String GERMAN = "deu";
        public static String UKRAINIAN = "ukr";
        public static String ARABIC = "ara";
        public static String TURKISH = "tur";
        public static String FRENCH = "fra";
    }
}

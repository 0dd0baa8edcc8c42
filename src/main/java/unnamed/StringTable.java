package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * A lazily created single instance. Indices below 1000 read the language table, and indices from
 * 1000 up read the brand table at index - 1000.
 */
public final class StringTable {

    private static StringTable instance;


    /**
     * Selects which block of the brand resource file is loaded.
     */
    private static int brandLevel = 0;

    private static int defaultLanguage = 0;

    /**
     * Language setting the current string table was loaded for
     */
    private static int currentLanguage = 0;

    /**
     * For detecting whether we need to reload <brandStrings> (e.g. for a language change)
     */
    private static int loadedLanguage = -1;

    private static int loadedBrandLevel = -1;

    private static String[] langStrings = null;
    private static String[] brandStrings = null;

    // reloads the language strings and the localized quick texts
    public static final synchronized void refreshStrings() {
        // The instance is created only in getFormattedString, so a string must have been requested
        // before this runs.
        defaultLanguage = Config.getIntSetting((short) 35);

        currentLanguage = defaultLanguage;

        instance.loadLangStrings();

        // and new quick texts
        String[] prefQuickText;
        if (Config.hasRecordName("QUICKTEXT")) {
            prefQuickText = Config.getQuickTexts();
        } else {
            prefQuickText = null;
        }

        String[] quickText;
        if (prefQuickText == null || prefQuickText.length == 0) {
            // not defined, so use defaults
            quickText = new String[]{getString(119),
                getString(120),
                getString(121),
                getString(122),
                getString(123),
                getString(124),
                getString(125),
                getString(126),
                getString(127),
                getString(128)
            };
        } else if (prefQuickText.length > 10) {
            // the first ten entries get the default texts, the rest are kept

            quickText = new String[prefQuickText.length];
            for (int i = 0; i < 10; ++i) {
                quickText[i] = getString(119 + i);
            }

            for (int i = 10; i < prefQuickText.length; ++i) {
                quickText[i] = prefQuickText[i];
            }
        } else {
            // ten or fewer entries
            quickText = new String[prefQuickText.length];
            // With ten or fewer stored entries, the count is kept but every entry becomes a
            // default. For example, 3 entries become strings 119 to 121.
            for (int i = 0; i < prefQuickText.length; ++i) {
                quickText[i] = getString(119 + i);
            }
        }

        Config.setQuickTexts(quickText);

        // Rebuilds the commands so their labels use the reloaded strings.
        CommandBar.resetCommands();
    }

    private StringTable() {
        defaultLanguage = Config.getIntSetting((short) 35);
        currentLanguage = defaultLanguage;

        initLanguage();
    }

    // close approximation of java.lang.String.replace, but targets only the first match
    private static String replaceFirst(String src, String match, String replacement) {
        // Only the first occurrence is replaced. For example, "%1 and %1" with ["x"] gives "x and
        // %1".
        int matchIndex = src.indexOf(match);

        if (matchIndex >= 0) {
            StringBuffer rtn = new StringBuffer();
            rtn.append(src.substring(0, matchIndex));
            rtn.append(replacement);
            rtn.append(src.substring(matchIndex + match.length()));

            return rtn.toString();
        } else {
            return src;
        }
    }

    // replaces %1, %2, and so on with the matching argument
    private static String fillPlaceholders(String parent, String[] arguments) {
        String rtn = parent;

        if (arguments != null) {
            for (int i = 0; i < arguments.length; ++i) {
                // Placeholders are replaced in order, so "%1" also matches the front of "%10".
                rtn = replaceFirst(rtn, "%" + (i + 1), arguments[i]);
            }
        }

        return rtn;
    }

    /* <originalString> parameter is not used */
    private static String localeSuffix(String originalString) {
        // Language 0 gives resources like "/oz_lang.en_US" and language 1 gives "es_US". Any other
        // value uses en_US.
        if (defaultLanguage == 0) {
            // English
            return "en_US";
        } else if (defaultLanguage == 1) {
            // Spanish
            return "es_US";
        } else {
            return "en_US";
        }
    }


    private DataInputStream openResource(String baseName) {
        InputStream iStream = this.getClass().getResourceAsStream(baseName + localeSuffix(null));

        if (iStream == null)
        {
            // if a resource wasn't found for the current locale, fall back to the generic resource
            iStream = this.getClass().getResourceAsStream(baseName + "xx");
        }

        // When neither resource exists this returns null. The readers then fail inside their try
        // blocks, leaving entries null, and those entries come back as "NoLang".
        return (iStream != null) ? new DataInputStream(iStream) : null;
    }


    private synchronized void loadBrandStrings() {
        // The brand file holds one block of 122 strings per level. For example, level 2 skips 244
        // strings and then reads 122.
        final int MAX_BRAND_KEY = 122;

        if (brandStrings == null) {
            brandStrings = new String[MAX_BRAND_KEY];
        }

        DataInputStream iStream = openResource("/oz_brand.");
        int langIdx = brandLevel;

        try {
            for (int level = 0; level <= langIdx; ++level) {
                for (int stringIdx = 0; stringIdx < MAX_BRAND_KEY; ++stringIdx) {
                    if (level == langIdx) {
                        brandStrings[stringIdx] = iStream.readUTF();
                    } else {
                        // skip the strings of earlier levels
                        iStream.readUTF();
                    }
                }

            }
        } catch (Exception e) {
        } finally {
            try { iStream.close(); } catch (Exception e) { }
        }
        // remember current Brand level and current language, for the next time this is called
        loadedBrandLevel = langIdx;
        loadedLanguage = currentLanguage;
    }


    private synchronized void loadLangStrings() {
        // A fresh array on each reload: entries past a read failure stay null.
        langStrings = new String[194];
        DataInputStream iStream = openResource("/oz_lang.");

        try {
            for (int i = 0; i < 194; ++i) {
                langStrings[i] = iStream.readUTF();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            try { iStream.close(); } catch (Exception e) { }
        }
    }


    private void initLanguage() {
        loadLangStrings();
    }


    /**
     * Sets the brand level whose strings are loaded
     */
    public static final void setBrandLevel(int langIdx) {
        // Takes effect on the next brand lookup, which compares this value with loadedBrandLevel.
        brandLevel = langIdx;
    }

    public static final synchronized String getString(int index) {
        return getFormattedString(index, null);
    }

    public static final synchronized String getFormattedString(int index, String[] arguments) {
        if (instance == null) {
            instance = new StringTable();
        }

        String rtn = null;
        // Brand indices run from 1000 to 1121.
        if (index > 999) {
            if ((brandLevel != loadedBrandLevel) || (currentLanguage != loadedLanguage)) {
                instance.loadBrandStrings();
            }

            rtn = brandStrings[index - 1000];
        } else {
            rtn = langStrings[index];
        }

        if (rtn != null) {
            rtn = fillPlaceholders(rtn, arguments);
        } else {
            rtn = "NoLang";
        }

        return rtn;
    }
}

package unnamed;

/**
 * Target of RenderRequest.format, where each request kind maps to one overload. The constructor
 * reads MainController.instance.session, so both must exist before any request is formatted.
 */
public abstract class TextRenderer {
public String text;
public String lookupValue;

public TextRenderer(String text) {
this.text = text;
this.lookupValue = MainController.instance.session.getScreenName();
}

public abstract String render(String value);

public abstract String render(String col, String currentTheme, String key, String label, String text);

public abstract String render(boolean exception);

public abstract String render(String value, boolean flag);

public abstract String render();

public abstract String convert(String net);

public abstract String wrap(String header);

public abstract String convert();

public abstract String wrap();

public abstract String render(String uin, String status, int isNick, String screen, int reason);

public abstract String adjust(String uiContext);

public abstract String render(String secondLine, String network, String currentTheme, String[] lines, String errorMessage);

public abstract String render(String uin, String uid, String status, String nick, boolean isNick);

public abstract String render(String first, String second, String third, String fourth);

public abstract String render(String uin, String uid, String status, String nick, boolean themeId, boolean themeName, boolean text);

public abstract String render(String uin, String uid);

public abstract String convert(String first, String second);

public abstract String convert(String numericUids, String currentUid, String currentTheme, String themes, String numericThemes);

public abstract String adjust();

public abstract String render(boolean isLast, boolean isFirst, String s);

public abstract String wrap(String oldTheme, String newTheme);
}

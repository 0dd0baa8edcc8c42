/*
 * Keeps the application's settings as two string tables saved in a record store: a 36-entry
 * general table addressed by keys below 100, and a 28-entry table for the current network
 * addressed by keys 100 and up and saved under a record named after the network id. initialize
 * must run first. It settles the text encoding and opens the store. It rebuilds the general table
 * from built-in defaults and application properties when the stored copy is missing, the wrong
 * size or from another RMSVersion, then loads the network table through switchNetwork. Typed
 * getters and setters convert to and from strings and set dirty flags, and save writes only the
 * dirty tables before closing the store. The class also loads branded icons and sounds, splits
 * semicolon fields and addresses, converts hex, runs the reversible byte cipher applied to network
 * setting 102, and manages a quick-text list kept in the same store.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Config
{
  public static boolean enabled = false;

  /**
   * Starts as UTF-8 and is replaced by the platform's microedition.encoding only if UTF-8 is
   * unsupported; encode, decode and the cipher all use it.
   */
  private static String encoding = "UTF-8";

  /**
   * Null until initialize runs, so every store-backed method depends on initialize having been
   * called first.
   */
  private static RmsStringStore store;

  /**
   * Holds exactly 36 entries after initialize; a key outside the array throws
   * ArrayIndexOutOfBoundsException in both the getter and the setter.
   */
  private static String[] configValues;

  /**
   * Set by setString when a general entry changes and cleared by save, so unchanged tables are not
   * rewritten.
   */
  private static boolean configDirty;

  /**
   * Entry key-100 holds network key; loaded by switchNetwork from record "NS-<id>" and null until
   * then.
   */
  private static String[] networkValues;

  private static boolean networkDirty;

  public static final int[] limits = { 1024, 10, 10, 1024, 1024 };

  /**
   * Indexed by bits 8-11 of an icon code without the 0x1000 bit and looked up under the brand
   * directory from setting 106.
   */
  private static final String[] iconDirs = { "icons", "splash", "incoming", "decobar", "decobar_chat", "watermark", "emoticons", "anim_splash", "ao", "ac", "copyright" };

  /**
   * Indexed by the same bits when the 0x1000 bit is set, directly under /icons/ with no brand
   * directory.
   */
  private static final String[] iconNames = { "oz_IMselector", "wait", "sysmsg", "checked", "unchecked", "error", "broken", "pbo", "about_provider" };

  /**
   * A single player is kept across calls so that replaying the same file reuses it instead of
   * creating a new one.
   */
  private static Player player = null;

  /**
   * Resource path last started; playMedia compares it to decide whether the current player must be
   * released first.
   */
  private static String playingPath = null;

  public static final String getEncoding()
  {
    return encoding;
  }

  /**
   * Returns an empty array instead of throwing when the encoding is unsupported, so callers never
   * receive null from an encoding failure.
   */
  public static final byte[] encode(String sStr)
  {
    try
    {
      return sStr.getBytes(encoding);
    }
    catch (UnsupportedEncodingException e)
    {
    }
    return new byte[0];
  }

  /**
   * Returns "" instead of throwing when the encoding is unsupported.
   */
  public static final String decode(byte[] b)
  {
    try
    {
      return new String(b, encoding);
    }
    catch (UnsupportedEncodingException e)
    {
    }
    return "";
  }

  private static void initEncoding()
  {
    try
    {
      "".getBytes(encoding);
    }
    catch (UnsupportedEncodingException exc)
    {
      encoding = System.getProperty("microedition.encoding");
    }
  }

  /**
   * True only when a version is given and the stored RMSVersion list is empty or differs in its
   * first entry; e.g. version "3" against stored ["2"] gives true, and stored ["3"] gives false.
   */
  private static boolean isVersionChanged(String version)
  {
    String[] stored = store.getList("RMSVersion");
    if (version != null)
    {
      if (stored.length == 0) {
        return true;
      }
      if (!version.equals(stored[0])) {
        return true;
      }
      return false;
    }

    return false;
  }

  public static final void initialize()
  {
    // Runs first so the store, the defaults and the cipher all see the final encoding.
    initEncoding();

    store = new RmsStringStore("CFG", -1, -1, false);
    // The application property wins; without it the version is "0", so a non-null value always
    // reaches isVersionChanged.
    String version = getStringProperty("RMSVersion", "0");

    configValues = store.getList("B");

    // An empty list on first run also fails the length test, so the defaults are built both on
    // first run and after a format or version change.
    if ((configValues.length != 36) || (isVersionChanged(version)))
    {
      // Deleting the whole store also drops every network record and the quick texts, which is why
      // the QUICKTEXT check below reseeds them.
      store.deleteStore();
      store.save("RMSVersion", new String[] { version });
      // This string splits into exactly 36 fields, with the empty ones becoming "", which
      // satisfies the length test on the next start.
      configValues = splitSemicolon("0;;0;;;;;2;;0;0;2;0;0;0;;20;0;15;4000;4000;800;800;90000;0;2500;1;;;5000;200;3600;2;9;0;0");

      // Overlays application properties on the defaults; e.g. with no idle property, entry 16 goes
      // from "20" to 20*60 = 1200.
      applySettings();

      // Generated only on reset; it is the first half of the key for setting 102, so an existing
      // encrypted 102 only reads back while this value is unchanged.
      setString((short)33, Long.toString(new Random().nextLong()));

      // Setting 0 holds the current network id, taken from property NS-Def or 0.
      setInt((short)0, getIntProperty("NS-Def", 0));
    }

    // Runs on every start, not only after a reset, to load the network table for the stored id.
    switchNetwork(getIntSetting((short)0));

    if (!hasRecordName("QUICKTEXT"))
    {
      // Seeds ten entries from the string table only when no QUICKTEXT record exists, for example
      // after the reset above.
      setQuickTexts(new String[] { StringTable.getString(119), StringTable.getString(120), StringTable.getString(121), StringTable.getString(122), StringTable.getString(123), StringTable.getString(124), StringTable.getString(125), StringTable.getString(126), StringTable.getString(127), StringTable.getString(128) });
    }
  }

  public static final void applySettings()
  {
    // Each line reads a property with the current setting as its default, so an absent or empty
    // property keeps the current value, and a non-numeric one falls back to it through parseIntOr;
    // the two idle values are then multiplied by 60.
    setInt((short)16, 60 * getIntProperty("IdleTimeBeforeBackground", getIntSetting((short)16)));

    setInt((short)17, 60 * getIntProperty("IdleTimeBeforeTurnOffBacklight", getIntSetting((short)17)));

    setInt((short)18, getIntProperty("MaxCont", getIntSetting((short)18)));

    setInt((short)19, getIntProperty("MaxHist", getIntSetting((short)19)));

    setInt((short)20, getIntProperty("MaxActive", getIntSetting((short)20)));

    setInt((short)21, getIntProperty("MaxChatSize", getIntSetting((short)21)));

    setInt((short)22, getIntProperty("MaxChatDisplaySize", getIntSetting((short)22)));

    setBoolean((short)10, getBooleanProperty("ManualGetPresence", isEnabled((short)10)));

    setInt((short)23, getIntProperty("TransactionTimeout", getIntSetting((short)23)));

    setBoolean((short)24, getBooleanProperty("UseBinaryTransport", isEnabled((short)24)));

    setInt((short)25, getIntProperty("SmsResendSleep", getIntSetting((short)25)));

    setInt((short)26, getIntProperty("SmsResendMax", getIntSetting((short)26)));

    setString((short)27, getStringProperty("SWVersion", getStringSetting((short)27)));

    setString((short)28, getStringProperty("ClientID", getStringSetting((short)28)));

    String cli = getStringSetting((short)28);
    String swn = getStringProperty("SWName", "");
    String sv = getStringSetting((short)27);
    String pv = getStringProperty("PhoneVendor", "");
    String pm = getStringProperty("PhoneModel", "");
    if (isEmpty(cli))
      if ((!swn.equals("")) && (!sv.equals("")) && (!pv.equals("")) && (!pm.equals("")))
      {
        setString((short)28, "wv:" + swn + sv + "$" + "16096" + "@" + pv + "." + pm);
      }
      else {
        // During initialize the network table is not yet loaded, so this returns null through the
        // caught exception and setting 28 becomes "".
        String fallbackClientId = getStringSetting((short)104);
        if (!isEmpty(fallbackClientId)) {
          setString((short)28, fallbackClientId);
        }
        else
        {
          setString((short)28, "");
        }
      }
    setInt((short)13, getIntProperty("DefaultSortOrder", getIntSetting((short)13)));

    setInt((short)30, getIntProperty("REBusySleep", getIntSetting((short)30)));

    setInt((short)29, getIntProperty("EngineSleep", getIntSetting((short)29)));

    setInt((short)31, getIntProperty("TTL", getIntSetting((short)31)));

    setInt((short)32, getIntProperty("HttpRetryBeforeFallbackMax", getIntSetting((short)32)));
  }

  public static final boolean isEnabled(short key)
  {
    String value = getStringSetting(key);
    // Case-sensitive, unlike getBooleanProperty: "T..." or "1..." count as true, while "true" is
    // false.
    if ((value.startsWith("T")) || (value.startsWith("1"))) {
      return true;
    }
    return false;
  }

  public static final int getIntSetting(short key)
  {
    // Empty, null or non-numeric values give 0.
    return parseIntOr(getStringSetting(key), 0);
  }

  public static final String getStringSetting(short key)
  {
    String value = null;
    try
    {
      // Keys 0-99 index the general table and keys 100 and up index the network table at key-100,
      // e.g. 104 reads networkValues[4].
      if (key < 100)
      {
        value = configValues[key];
      }
      else
      {
        value = networkValues[(key - 100)];
        // setting 102 is kept encrypted with settings 33 and 100 as the key
        if (key == 102)
        {
          value = decryptText(getStringSetting((short)33) + getStringSetting((short)100), value);
        }
      }
    }
    catch (NullPointerException exc)
    {
    }

    return value;
  }

  public static final void setBoolean(short key, boolean value)
  {
    // Stores "T" or "F", the forms isEnabled and isTrueString read back as true and false.
    setString(key, value ? "T" : "F");
  }

  public static final void setInt(short key, int value)
  {
    setString(key, Integer.toString(value));
  }

  public static final void setString(short key, String value)
  {
    // Null is stored as "" so the tables never hold null once written.
    if (value == null) value = "";

    if (key < 100)
    {
      // The check compares references, so an equal string from a different object still sets the
      // dirty flag.
      if (configValues[key] != value)
      {
        configValues[key] = value;
        configDirty = true;
      }
    }
    else
    {
      if (key == 102)
      {
        // The key is built from the current settings 33 and 100, so both must already hold their
        // final values before 102 is written or it will not decrypt to the same text.
        value = encryptText(getStringSetting((short)33) + getStringSetting((short)100), value);
      }
      if (networkValues[(key - 100)] != value)
      {
        networkValues[(key - 100)] = value;
        networkDirty = true;
      }
    }
  }

  public static final void save()
  {
    if (configDirty)
    {
      store.save("B", configValues);
      configDirty = false;
    }
    if (networkDirty)
    {
      // Saved under the network id currently in setting 0, which switchNetwork sets to the network
      // whose values are loaded.
      String recName = "NS-" + getIntSetting((short)0);
      store.save(recName, networkValues);
      networkDirty = false;
    }

    // The store is closed after every save, including when nothing was dirty.
    store.closeStore();
  }

  public static final void switchNetwork(int networkId)
  {
    boolean failed = false;
    String recName = "NS-" + Integer.toString(networkId);

    networkValues = store.getList(recName);
    // A missing record or one of the wrong size is rebuilt from the application property
    // "NS-<id>", and the dirty flag makes the next save persist it.
    if (networkValues.length != 28)
    {
      String sDefaultVal = getStringProperty("NS-" + networkId, "");
      networkValues = splitSemicolon(sDefaultVal);
      failed = true;

      networkDirty = true;
    }

    // A default that does not split into exactly 28 fields ends in an exception, so each network
    // id in use needs a complete property.
    if (networkValues.length != 28)
    {
      throw new IllegalStateException("Config.changeNetworkConfig - Failed to switch to network: " + networkId + "\nWrong number of network params in jad file!" + "\nsNetworkConfig.length=" + networkValues.length);
    }

    setInt((short)0, networkId);

    // Setting 106 also names the icon and sound directory and is what the isNetworkMode checks
    // compare.
    StringTable.setBrandLevel(getIntSetting((short)106));

    // A per-network ClientID-<id> property comes first, then the plain ClientID property, then the
    // current setting 28.
    String clientID = getStringProperty("ClientID-" + networkId, null);
    if (isEmpty(clientID))
    {
      clientID = getStringProperty("ClientID", getStringSetting((short)28));
    }
    setString((short)28, clientID);

    if (failed)
    {
      // Field 2 of the freshly parsed defaults is plaintext; passing it through setString encrypts
      // it to hex with the key from settings 33 and 100.
      setString((short)102, networkValues[2]);

      int mode = getIntSetting((short)120);
      if ((mode < 0) && (mode > 2))
      {
        setInt((short)120, 0);
      }

      // Setting 120 ends as 0 for every network first loaded from defaults.
      setInt((short)120, 0);

      updateConnectionState();
    }
  }

  /**
   * Result in setting 34: with 105 = 1 and 120 = 1 the state is 1; with 105 = 1, 120 = 0, a
   * non-empty 104 and 123 = 2 the state is 0; with 105 other than 1 it is 0.
   */
  public static final void updateConnectionState()
  {
    int state = 0;
    if (getIntSetting((short)105) == 1)
    {
      int cirChannel = getIntSetting((short)123);
      int connectionMode = getIntSetting((short)120);
      if ((connectionMode == 0) && (!isEmpty(getStringSetting((short)104))))
      {
        if (cirChannel == 1)
        {
          state = 1;
          setInt((short)123, 1);
        }
      }
      else
      {
        state = 1;
        if (cirChannel == 2)
        {
          setInt((short)123, 2);
        }
      }
    }

    // A "pd" value of this property overrides the result above, forcing both setting 34 and
    // setting 105 to 0.
    if (getStringProperty("com.nokia.network.access", "").equals("pd"))
    {
      state = 0;
      setInt((short)105, 0);
    }

    setInt((short)34, state);
  }

  /**
   * Each isNetworkMode check compares setting 106 with one fixed number; a non-numeric 106 reads
   * as 0 and matches none.
   */
  public static final boolean isNetworkMode4()
  {
    return getIntSetting((short)106) == 4;
  }

  public static final boolean isNetworkMode1()
  {
    return getIntSetting((short)106) == 1;
  }

  public static final boolean isNetworkMode3()
  {
    return getIntSetting((short)106) == 3;
  }

  public static final boolean isNetworkMode2()
  {
    return getIntSetting((short)106) == 2;
  }

  public static final boolean getBooleanProperty(String name, boolean defaultValue)
  {
    // The default is passed as "T" or "F", so an absent property is read back through the same
    // parsing; "true" and "1" give true, "yes" gives false.
    String value = getStringProperty(name, defaultValue ? "T" : "F");
    if (!isEmpty(value))
    {
      if ((value.toUpperCase().startsWith("T")) || (value.startsWith("1")))
      {
        return true;
      }
      return false;
    }

    return defaultValue;
  }

  public static final int getIntProperty(String name, int defaultValue)
  {
    // A non-numeric property value falls back to the default as well.
    String value = getStringProperty(name, Integer.toString(defaultValue));
    return parseIntOr(value, defaultValue);
  }

  public static final String getStringProperty(String name, String defaultValue)
  {
    String value = IM.midlet.getAppProperty(name);
    // An empty property counts as absent; the default may be null, as switchNetwork passes.
    if (!isEmpty(value)) return value;
    return defaultValue;
  }

  public static final boolean isSmsCir()
  {
    return getIntSetting((short)123) == 1;
  }

  public static final boolean isTcpCir()
  {
    return getIntSetting((short)123) == 2;
  }

  public static final boolean isOfflineAvailable()
  {
    // All four must hold: setting 105 is 1, state 34 is non-zero, 104 is empty and channel 123 is
    // 0.
    return (getIntSetting((short)105) == 1) && (getIntSetting((short)34) != 0) && (isEmpty(getStringSetting((short)104))) && (getIntSetting((short)123) == 0);
  }

  public static final boolean isDirectMode()
  {
    // True when setting 104 is non-empty and either mode 120 is 0 or the channel is SMS (123 = 1).
    return (!isEmpty(getStringSetting((short)104))) && ((getIntSetting((short)120) == 0) || (isSmsCir()));
  }

  // code layout: 0x1000 = common icon, bits 8-11 = name index, bits 4-7 = frame count, bits 0-3 = frame index
  public static final synchronized Image getIcon(short code)
  {
    Image img = null;
    StringBuffer path = new StringBuffer("/icons/");
    // E.g. 0x0132 with setting 106 "2" gives "/icons/2/splash.png" cut into 3 slices with slice 2
    // kept; on a 90-pixel-wide image that is x = 60, width 30. 0x1100 gives "/icons/wait.png"
    // uncut.
    boolean common = (code & 0x1000) != 0;
    int directory = code >> 8 & 0xF;
    int frames = code >> 4 & 0xF;
    int frame = code & 0xF;
    if (!common)
    {
      path.append(getStringSetting((short)106));
      path.append("/");
      path.append(iconDirs[directory]);
    }
    else
    {
      path.append(iconNames[directory]);
    }
    path.append(".png");
    try
    {
      img = Image.createImage(path.toString());
      // A frame count of 0 returns the whole image.
      if (frames != 0)
      {
        int frameWidth = img.getWidth() / frames;
        img = Image.createImage(img, frame * frameWidth, 0, frameWidth, img.getHeight(), 0);
      }
    }
    catch (IOException exc)
    {
      // Only a missing or unreadable resource gives null; other errors propagate.
      return null;
    }
    return img;
  }

  /**
   * Each argument must fit its own bits (frame count and index 0-15), or it spills into other
   * fields; e.g. (0x0100, 2, 3) gives 0x0132.
   */
  public static final short packIconCode(int base, int frameIndex, int frameCount)
  {
    return (short)(frameCount << 4 | frameIndex | base);
  }

  private static void stopPlayer()
  {
    if (player != null) {
      try
      {
        // Each state is read again after the previous step, so one call steps a started player
        // down through stop, deallocate and close.
        if (player.getState() == Player.STARTED) {
          player.stop();
        }
        if (player.getState() == Player.PREFETCHED) {
          player.deallocate();
        }
        if ((player.getState() == Player.REALIZED) || (player.getState() == Player.UNREALIZED))
          player.close();
      }
      catch (MediaException e) {
      }
    }
    // Cleared even when a media call failed, so the next playMedia builds a new player.
    player = null;
  }

  private static synchronized boolean playMedia(String filename, String mimeType)
  {
    if (!isEmpty(filename))
    {
      try
      {
        // filename begins with "/", so e.g. "/IMAlert.mid" with setting 106 "2" becomes
        // "/icons/2/IMAlert.mid".
        String file = "/icons/" + getStringSetting((short)106) + filename;

        if (!isEmpty(playingPath)) {
          if (!playingPath.equals(file)) {
            stopPlayer();
          }
        }
        // The same file keeps its prefetched player and is only started again.
        if (player == null)
        {
          player = Manager.createPlayer(Runtime.getRuntime().getClass().getResourceAsStream(file), mimeType);

          player.prefetch();
        }
        player.start();

        playingPath = file;
      }
      catch (Exception e)
      {
        // Any failure, including a missing resource, releases the player so a broken one is not
        // reused, and reports false so the caller can fall back.
        stopPlayer();
        return false;
      }
      return true;
    }

    return false;
  }

  public static final void playAlert(int type)
  {
    String name;
    // Type 0 and 1 pick their own files; any other value plays the system-message sound.
    if (type == 0)
    {
      name = "/ContactAlert";
    }
    else if (type == 1)
    {
      name = "/IMAlert";
    }
    else
    {
      name = "/SystemMessageAlert";
    }
    String file = name + ".mid";

    // When the MIDI file cannot play, the warning alert type's system sound is played on the
    // shared display instead.
    if (!playMedia(file, "audio/midi")) {
      Alert alert = new Alert(null);
      alert.setType(AlertType.WARNING);
      AlertType alertType = alert.getType();
      alertType.playSound(MainController.display);
    }
  }

  public static final int compareIgnoreCase(String thisValue, String anotherValue)
  {
    int len1 = thisValue.length();
    int len2 = anotherValue.length();
    int n = Math.min(len1, len2);
    char v1 = ' ';
    char v2 = ' ';
    int k = 0;
    int j = 0;
    // Compares at most the shorter length; e.g. "abc" against "ABD" returns 'c' - 'd' = -1.
    while (n-- != 0)
    {
      v1 = Character.toLowerCase(thisValue.charAt(k++));
      v2 = Character.toLowerCase(anotherValue.charAt(j++));
      if (v1 != v2)
      {
        return v1 - v2;
      }
    }
    if (len1 > len2)
    {
      return 1;
    }

    // A string that the other begins with sorts first.
    return len1 < len2 ? -1 : 0;
  }

  public static final void appendField(StringBuffer sBuff, String value, boolean last)
  {
    // A null buffer is ignored and a null value is written as empty; e.g. ("a", false) then ("b",
    // true) produce "a;b".
    if (sBuff != null)
    {
      sBuff.append(value != null ? value : "");
      if (!last) sBuff.append(';');
    }
  }

  // returns the position of the separator before the field (0 for the first field), or -1
  public static final int indexOfField(StringBuffer sBuff, String field)
  {
    int myLen;
    if ((myLen = sBuff.length()) != 0)
    {
      // The buffer itself is changed: a missing trailing ';' is appended so the last field is
      // ended like the others.
      if (sBuff.charAt(myLen - 1) != ';') {
        sBuff.append(';');
      }

      StringBuffer tempBuff = new StringBuffer();
      int fieldStart = 0;
      for (int i = 0; i < sBuff.length(); i++)
      {
        char ch = sBuff.charAt(i);
        if (ch == ';')
        {
          String current = tempBuff.toString();
          if (current.equals(field))
          {
            // E.g. "a;b;c" becomes "a;b;c;" and searching "b" returns 1, the ';' before it.
            return fieldStart;
          }
          tempBuff.setLength(0);
          fieldStart = i;
        }
        else {
          tempBuff.append(ch);
        }
      }
    }

    return -1;
  }

  public static final boolean removeField(StringBuffer sBuff, String field)
  {
    int pos;
    if ((pos = indexOfField(sBuff, field)) != -1)
    {
      // Removes the field with its trailing ';' when it is first, otherwise the ';' before it;
      // e.g. "a;b;c;" minus "b" gives "a;c;" and minus "a" gives "b;c;".
      sBuff.delete(pos, pos + field.length() + 1);
      return true;
    }

    return false;
  }

  public static final String[] splitSemicolon(String text)
  {
    return split(text, ';');
  }

  public static final String[] split(String text, char separator)
  {
    // A null or empty text returns null, not an empty array.
    String[] parts = null;

    if (!isEmpty(text))
    {
      int pos = 0;
      int count = 0;
      while (-1 != (pos = text.indexOf(separator, pos)))
      {
        pos++;
        count++;
      }
      // A trailing separator adds no empty last part: "a;b;" gives two parts, while "a;;b" gives
      // three with an empty middle.
      if (text.charAt(text.length() - 1) != separator) {
        count++;
      }
      parts = new String[count];

      int startIndex = 0;
      int finishIndex = -1;
      int index = 0;

      while (-1 != (finishIndex = text.indexOf(separator, startIndex)))
      {
        String part = text.substring(startIndex, finishIndex);
        parts[index] = part;
        startIndex = finishIndex + 1;
        index++;
      }

      // Fills the last part only when text does not end with the separator.
      if (index < count)
      {
        parts[(count - 1)] = text.substring(startIndex);
      }
    }

    return parts;
  }

  public static final int parseIntOr(String text, int defaultValue)
  {
    int result = defaultValue;
    try
    {
      // Null, empty or non-numeric text all land in the catch and keep the default.
      result = Integer.parseInt(text);
    }
    catch (Exception exc)
    {
    }
    return result;
  }

  public static final boolean isEmpty(String text)
  {
    if ((text == null) || (text.length() == 0)) return true;
    return false;
  }

  public static final String toHex(byte[] data)
  {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < data.length; i++)
    {
      int value;
      // Values below 16 get a leading '0' so every byte is two lowercase digits; {0x0A, 0xFF}
      // gives "0aff".
      if ((value = 0xFF & data[i]) < 16) {
        buffer.append('0');
      }
      buffer.append(Integer.toString(value, 16));
    }

    return buffer.toString();
  }

  public static final byte[] fromHex(String hex)
  {
    int len = hex.length();
    // An odd trailing character is ignored, and a non-hex pair throws NumberFormatException.
    byte[] result = new byte[len / 2];
    for (int i = 0; i < len / 2; i++)
    {
      String pair = hex.substring(i * 2, i * 2 + 2);
      result[i] = ((byte)Integer.parseInt(pair, 16));
    }

    return result;
  }

  public static final String truncate(String text, int maxLength)
  {
    String result = "";
    // Only a null test here, so null gives "".
    if ((text instanceof String))
    {
      result = text;
      if (result.length() > maxLength)
      {
        result = result.substring(0, maxLength);
      }
    }

    return result;
  }

  public static final String encryptText(String key, String text)
  {
    // The hex output has 16 characters per 8-byte block; e.g. a 5-byte text becomes 16 characters.
    byte[] bytes = cipher(encode(text), encode(key), true);

    return toHex(bytes);
  }

  public static final String decryptText(String key, String hex)
  {
    byte[] bytes = cipher(fromHex(hex), encode(key), false);

    return decode(bytes);
  }

  public static final byte[] cipher(byte[] data, byte[] key, boolean encrypt)
  {
    byte[] result = null;
    byte bRes1;
    byte bRes2;

    // pad the data to whole 8-byte blocks
    int bCount = (data.length + 7) / 8;
    // Empty data still becomes one block of 8 zero bytes.
    if (bCount == 0)
    {
      bCount++;
    }
    result = resizeBytes(data, bCount * 8);

    byte[] bFullKey = key;
    int i;
    // An empty key is replaced by one zero byte so the index modulo below never divides by zero.
    if (key.length == 0)
    {
      bFullKey = new byte[] { 0 };
    }

    for (i = 0; i < result.length; i++)
    {
      byte bKey = bFullKey[(i % bFullKey.length)];
      byte bData = result[i];
      if (encrypt)
      {
        // Minus binds tighter than ^, so this is (d - (k + 7)) ^ (k - 13); with d = 65, k = 49: 65
        // - 56 = 9, then 9 ^ 36 = 45.
        bRes1 = (byte)(bData - (bKey + 7));
        bRes2 = (byte)(bRes1 ^ bKey - 13);
      }
      else
      {
        // The exact inverse: 45 ^ 36 = 9, then 9 + 56 = 65, with byte wraparound on both sides.
        bRes1 = (byte)(bData ^ bKey - 13);
        bRes2 = (byte)(bRes1 + (bKey + 7));
      }
      result[i] = bRes2;
    }

    if (!encrypt)
    {
      // drop the zero padding
      i = result.length - 1;
      // Zero bytes that ended the original text are removed along with the padding.
      while ((i >= 0) && (result[i] == 0)) {
        i--;
      }
      result = resizeBytes(result, i + 1);
    }

    return result;
  }

  public static final byte[] resizeBytes(byte[] data, int size)
  {
    byte[] result = new byte[size];
    // Copies the shorter length, so the array is cut or padded with zeros.
    System.arraycopy(data, 0, result, 0, Math.min(size, data.length));

    return result;
  }

  public static final boolean isTrueString(String value)
  {
    boolean result = false;

    if (value != null)
    {
      // Only exact "T" is true; "1" or "t" are false here, unlike isEnabled.
      if (value.equals("T"))
      {
        result = true;
      }
    }

    return result;
  }

  public static final String toPresenceName(String code)
  {
    if ("AV".equals(code))
      return "AVAILABLE";
    if ("DI".equals(code))
      return "DISCREET";
    if ("NA".equals(code))
    {
      return "NOT_AVAILABLE";
    }

    // Any other code, including null, is returned unchanged.
    return code;
  }

  public static final boolean isSuccessCode(String code)
  {
    // Null or non-numeric codes are treated as 200, so they count as success; only 200-299 pass.
    int status = parseIntOr(code, 200);

    if ((status >= 200) && (status < 300))
    {
      return true;
    }

    return false;
  }

  public static final String stripPrefixLower(String address)
  {
    return stripPrefix(address).toLowerCase();
  }

  public static final String stripPrefix(String address)
  {
    String result = address;
    if (result == null) { return "";
    }

    int pos = 0;
    // Drops everything up to the first ':'; e.g. "abc:user@host" gives "user@host".
    if ((pos = result.indexOf(':')) != -1)
    {
      result = result.substring(pos + 1);
    }

    return result;
  }

  public static final String getUserPart(String address)
  {
    String result = address;
    if (result == null) { return "";
    }

    int pos = 0;
    // Keeps the text before the first '@', or the whole address when there is none.
    if ((pos = result.indexOf('@')) != -1)
    {
      result = result.substring(0, pos);
    }

    return result;
  }

  public static final boolean equalsNullSafe(String first, String second)
  {
    // Null is treated as "", so null equals "".
    if ((first == null) || (second == null))
    {
      first = first == null ? "" : first;
      second = second == null ? "" : second;
    }
    if (first.equals(second))
    {
      return true;
    }
    return false;
  }

  public static final String getDomainPart(String address)
  {
    String domain = "";
    int pos = 0;
    // Empty for a null address or one without '@'; otherwise the text after the first '@'.
    if ((address != null) && ((pos = address.indexOf('@')) != -1))
    {
      domain = address.substring(pos + 1, address.length());
    }
    return domain;
  }

  public static final String buildJid(String resource, boolean keepCase)
  {
    // E.g. setting 101 "user@host" and resource "Phone" without keepCase give "user/phone@host":
    // the domain follows the resource.
    resource = keepCase ?  resource : resource.toLowerCase();
    String account = getStringSetting((short)101);
    String user = getUserPart(account);
    String domain = getDomainPart(account);

    StringBuffer buffer = new StringBuffer();
    buffer.append(user);
    buffer.append('/');
    buffer.append(resource);
    if (domain.length() != 0)
    {
      buffer.append('@');
      buffer.append(domain);
    }
    return buffer.toString();
  }

  public static final boolean isSingleWord(String text)
  {
    // Only spaces are checked, so text with tabs still counts as one word.
    return (text != null) && (text.length() > 0) && (text.indexOf(' ') == -1);
  }

  public static final boolean isStatusBusy()
  {
    return 1 == getIntSetting((short)7);
  }

  public static final String[] getQuickTexts()
  {
    String[] texts = store.getList("QUICKTEXT");
    // The store is closed after the read; an empty list becomes one default entry from the string
    // table so callers always get at least one text.
    store.closeStore();
    if (texts.length == 0) {
      texts = new String[1];
      texts[0] = StringTable.getString(116);
    }
    return texts;
  }

  public static final void setQuickTexts(String[] texts)
  {
    // Overwrites the whole list.
    store.save("QUICKTEXT", texts);
    store.closeStore();
  }

  public static final boolean addQuickText(String text)
  {
    boolean added = false;
    int maxSize = getIntProperty("MaxQuickText", 750);
    // The limit is a byte budget from property MaxQuickText (750 by default), compared with the
    // stored size plus the text's bytes in the platform default encoding; over budget nothing is
    // written and false is returned.
    if (store.getSize("QUICKTEXT") + text.getBytes().length <= maxSize) {
      added = store.putOne("QUICKTEXT", text);
      store.closeStore();
    }
    return added;
  }

  public static final boolean removeQuickText(int index)
  {
    boolean removed = false;
    String[] texts = store.getList("QUICKTEXT");
    // An out-of-range index saves nothing and returns false, but the store is closed on both
    // paths.
    if ((index >= 0) && (index < texts.length)) {
      String[] remaining = new String[texts.length - 1];
      int target = 0;
      for (int i = 0; i < texts.length; i++)
      {
        if (i != index)
        {
          remaining[target] = texts[i];
          target++;
        }
      }
      removed = store.save("QUICKTEXT", remaining);
      store.closeStore();
    } else {
      store.closeStore();
    }
    return removed;
  }

  public static final boolean hasRecordName(String name)
  {
    boolean result = false;

    String[] recordNames = store.getKeys();
    for (int i = 0; i < recordNames.length; i++) {
      // An exact, case-sensitive match; the store is left open.
      if (name.compareTo(recordNames[i]) == 0) {
        result = true;
        break;
      }
    }
    return result;
  }

  public static final String getPresenceName(int presence)
  {
    switch (presence)
    {
    case 0:
      return "Online";
    case 1:
      return "Busy";
    case 2:
      return "Offline";
    case 3:
      return "Away";
    }
    // Any value other than 0-3 is shown as "Online".
    return "Online";
  }

  public static final int[] getPresenceOrder()
  {
    // The returned numbers are the getPresenceName indices; e.g. order 10 gives Online, Busy,
    // Away, Offline, and any value other than 10, 2 or 1 gives Online, Busy, Offline.
    int order = getIntSetting((short)116);
    int[] result;
    if (order == 10) {
      result = new int[] { 0, 1, 3, 2 };
    }
    else {
      if (order == 2) {
        result = new int[] { 0, 1 };
      }
      else
      {
        if (order == 1) {
          result = new int[] { 0, 2 };
        }
        else
        {
          result = new int[] { 0, 1, 2 };
        }
      }
    }
    return result;
  }
}

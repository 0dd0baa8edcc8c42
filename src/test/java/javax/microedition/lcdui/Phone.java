package javax.microedition.lcdui;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.oz.mid.appl.wvim.IM;

import unnamed.BuddyList;
import unnamed.CommandBar;
import unnamed.MenuCanvas;
import unnamed.ScreenHost;
import unnamed.ScrollableMenu;

/**
 * Test harness: starts the MIDlet from a JAD in MicroEmulator, in this JVM (headless, app classes
 * from the class path), and drives its screens the way the phone does: commands go to the
 * current screen's command listener, keys to its keyPressed. Lives in the lcdui package to reach
 * the emulator's package-private getCommands / getCommandListener / keyPressed.
 * Each test class runs in a JVM of its own (see the pom), so the MIDlet starts once per class.
 */
public final class Phone {

    private Phone() {
    }

    /**
     * Starts the MIDlet with app/IM.jad, changed by the overrides: "Name: value" replaces a JAD
     * property, "NS-0.N: value" field N (100..127) of network 0.
     */
    public static void start(String... overrides) throws Exception {
        Map<String, String> jad = new LinkedHashMap<>();
        for (String line : Files.readAllLines(new File("IM.jad").toPath(), StandardCharsets.UTF_8)) {
            jad.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
        }
        for (String override : overrides) {
            String key = override.substring(0, override.indexOf(':'));
            String value = override.substring(key.length() + 1).trim();
            if (key.startsWith("NS-0.")) {
                String[] fields = jad.get("NS-0").split(";", -1);
                fields[Integer.parseInt(key.substring(5)) - 100] = value;
                value = String.join(";", fields);
                key = "NS-0";
            }
            jad.put(key, value);
        }
        List<String> lines = new ArrayList<>();
        jad.forEach((key, value) -> lines.add(key + ": " + value));
        File file = File.createTempFile("test", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", file.getPath(), IM.class.getName()});
    }

    /**
     * Ends the MIDlet as the phone's end key does (destroyApp, then notifyDestroyed) and starts it
     * again from the same JAD, keeping the record stores: a restart of the app.
     */
    public static void restart() throws Exception {
        MIDletBridge.getMIDletAccess(IM.midlet).destroyApp(true);
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof IM));
        // A phone starts the MIDlet in a new VM; here the classes stay loaded, so the contact
        // list kept in static fields is dropped, to be read back from the record store.
        BuddyList.store = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    /** The phone puts the MIDlet in the background, as on an incoming call. */
    public static void pause() {
        MIDletBridge.getMIDletAccess(IM.midlet).pauseApp();
    }

    /** The phone brings the paused MIDlet back. */
    public static void resume() throws Exception {
        MIDletBridge.getMIDletAccess(IM.midlet).startApp();
    }

    /** Waits for the sign-in screen, then signs in with this user id and password. */
    public static void signIn(String user, String password) throws Exception {
        waitForText("User ID");
        ((TextField) item("User ID")).setString(user);
        ((TextField) item("Password")).setString(password);
        press("Sign in");
    }

    public static Displayable current() {
        return IM.midlet == null ? null : Display.getDisplay(IM.midlet).getCurrent();
    }

    /** Waits up to ten seconds for the condition. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, 10, condition);
    }

    public static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen:\n" + text());
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the current screen shows the text. */
    public static void waitForText(String text) throws InterruptedException {
        waitFor("\"" + text + "\"", () -> text().contains(text));
    }

    /** What the current screen shows: titles, items, list rows and command labels, a line each. */
    public static String text() {
        Displayable d = current();
        StringBuilder sb = new StringBuilder();
        if (d == null) {
            return "";
        }
        line(sb, d.getTitle());
        for (Class<?> c = d.getClass(); c != null; c = c.getSuperclass()) {
            for (String name : new String[] {"title", "items", "labels"}) {
                Object value = field(d, c, name);
                line(sb, value);
            }
        }
        if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                line(sb, item.getLabel());
                if (item instanceof TextField) {
                    line(sb, ((TextField) item).getString());
                } else if (item instanceof StringItem) {
                    line(sb, ((StringItem) item).getText());
                } else if (item instanceof ChoiceGroup) {
                    for (int j = 0; j < ((ChoiceGroup) item).size(); j++) {
                        line(sb, ((ChoiceGroup) item).getString(j));
                    }
                } else {
                    line(sb, field(item, item.getClass(), "lines"));
                }
            }
        }
        for (Command c : commands(d)) {
            line(sb, "[" + c.getLabel() + "]");
        }
        return sb.toString();
    }

    /**
     * The commands the user can reach on the screen: those on the displayable, and for the app's
     * full-screen canvases those of its CommandBar (soft keys and menu; secondary ones only when
     * enabled).
     */
    private static List<Command> commands(Displayable d) {
        List<Command> list = new ArrayList<>();
        for (Object c : d.getCommands()) {
            list.add((Command) c);
        }
        if (d instanceof MenuCanvas) {
            CommandBar bar = ((MenuCanvas) d).menuManager;
            Object listener = field(bar, CommandBar.class, "listener");
            for (Object c : (Vector<?>) field(bar, CommandBar.class, "secondaryCommands")) {
                if (!(listener instanceof ScreenHost) || ((ScreenHost) listener).isCommandEnabled((Command) c)) {
                    list.add((Command) c);
                }
            }
            for (Object c : (Vector<?>) field(bar, CommandBar.class, "primaryCommands")) {
                list.add((Command) c);
            }
            for (String name : new String[] {"defaultCommand", "overrideCommand"}) {
                if (field(bar, CommandBar.class, name) != null) {
                    list.add((Command) field(bar, CommandBar.class, name));
                }
            }
        }
        return list;
    }

    /** Fires the current screen's command with this label, as the phone's soft keys do. */
    public static void press(String label) {
        Displayable d = current();
        for (Command c : commands(d)) {
            if (c.getLabel().equals(label)) {
                CommandListener listener = d instanceof MenuCanvas ? ((MenuCanvas) d).menuManager : d.getCommandListener();
                listener.commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command [" + label + "] on the screen:\n" + text());
    }

    /** The select (fire) key on the current list canvas: its CommandBar gets List.SELECT_COMMAND. */
    public static void fire() {
        MenuCanvas canvas = (MenuCanvas) current();
        canvas.menuManager.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, canvas);
    }

    /** A key press on the current screen. */
    public static void key(int keyCode) {
        current().keyPressed(keyCode);
    }

    /** The form item whose label is this. */
    @SuppressWarnings("unchecked")
    public static <T extends Item> T item(String label) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return (T) form.get(i);
            }
        }
        throw new AssertionError("no item " + label + " on the screen:\n" + text());
    }

    /** Moves the selection of the current list canvas to the row with this label. */
    public static void select(String label) {
        ScrollableMenu menu = (ScrollableMenu) current();
        for (int i = 0; i < menu.count; i++) {
            if (menu.getLabel(i).equals(label)) {
                menu.deselected = false;
                menu.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError("no row " + label + " on the screen:\n" + text());
    }

    /** Ticks the form's check box or choice with this text, telling the form's listener. */
    public static void choose(String choice) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ChoiceGroup) {
                ChoiceGroup group = (ChoiceGroup) form.get(i);
                for (int j = 0; j < group.size(); j++) {
                    if (group.getString(j).equals(choice)) {
                        group.setSelectedIndex(j, true);
                        ItemStateListener listener = (ItemStateListener) field(form, Form.class, "itemStateListener");
                        if (listener != null) {
                            listener.itemStateChanged(group);
                        }
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no choice " + choice + " on the screen:\n" + text());
    }

    private static Object field(Object o, Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static void line(StringBuilder sb, Object o) {
        if (o instanceof Object[]) {
            for (Object e : (Object[]) o) {
                line(sb, e);
            }
        } else if (o instanceof Vector) {
            for (Object e : (Vector<?>) o) {
                line(sb, e);
            }
        } else if (o instanceof String) {
            sb.append(o).append('\n');
        }
    }
}

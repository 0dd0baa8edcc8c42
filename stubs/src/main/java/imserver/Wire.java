/*
 * Stand-in IM server (stubs/): the IM gateway the client talks to can't be had, so this small
 * server speaks the client's wire protocol, as the client's RequestBuilder writes it and its
 * MessageParser reads it. This file reads and writes one message.
 */
package imserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One message: "WV12" + type + transaction digits [+ part letters] + " " + KEY=value fields. */
final class Wire {
    final String type;
    final String transaction;
    final String parts;
    final Map<String, Object> fields = new LinkedHashMap<>();

    private final String text;
    private int pos;

    Wire(String type, String transaction) {
        this.type = type;
        this.transaction = transaction;
        this.parts = "";
        this.text = null;
    }

    private Wire(String message) {
        text = message;
        int space = message.indexOf(' ');
        String header = space < 0 ? message : message.substring(0, space);
        type = header.substring(4, 6);
        StringBuilder digits = new StringBuilder();
        StringBuilder letters = new StringBuilder();
        for (char c : header.substring(6).toCharArray()) {
            (Character.isDigit(c) ? digits : letters).append(c);
        }
        transaction = digits.toString();
        parts = letters.toString();
        pos = space < 0 ? message.length() : space + 1;
        while (pos < text.length()) {
            int eq = text.indexOf('=', pos);
            if (eq < 0) {
                break;
            }
            String key = text.substring(pos, eq).trim();
            pos = eq + 1;
            fields.put(key, value());
            while (pos < text.length() && text.charAt(pos) == ' ') {
                pos++;
            }
        }
    }

    /** Reads a message; the text after a part header's body is taken as it is. */
    static Wire parse(String message) {
        return new Wire(message.trim());
    }

    /** The body of a message split in parts, for joining them. */
    static String body(String message) {
        int space = message.indexOf(' ');
        return space < 0 ? "" : message.substring(space + 1);
    }

    private Object value() {
        if (pos >= text.length()) {
            return "";
        }
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            List<Object> list = new ArrayList<>();
            while (pos < text.length()) {
                list.add(value());
                char sep = pos < text.length() ? text.charAt(pos++) : ')';
                if (sep == ')') {
                    break;
                }
            }
            return list;
        }
        StringBuilder sb = new StringBuilder();
        if (c == '"') {
            pos++;
            while (pos < text.length()) {
                char q = text.charAt(pos++);
                if (q == '"') {
                    if (pos < text.length() && text.charAt(pos) == '"') {
                        pos++;
                    } else {
                        break;
                    }
                }
                sb.append(q);
            }
            return sb.toString();
        }
        while (pos < text.length() && " ,)&".indexOf(text.charAt(pos)) < 0) {
            sb.append(text.charAt(pos++));
        }
        return sb.toString();
    }

    String get(String key) {
        Object v = fields.get(key);
        return v instanceof String ? (String) v : null;
    }

    @SuppressWarnings("unchecked")
    List<Object> list(String key) {
        Object v = fields.get(key);
        return v instanceof List ? (List<Object>) v : null;
    }

    Wire put(String key, Object value) {
        fields.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("WV12").append(type).append(transaction).append(parts);
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            sb.append(' ').append(e.getKey()).append('=');
            write(sb, e.getValue());
        }
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof List) {
            sb.append('(');
            String sep = "";
            for (Object o : (List<?>) value) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(')');
            return;
        }
        String s = String.valueOf(value);
        boolean quote = false;
        for (char c : s.toCharArray()) {
            quote |= " ,()=&\"".indexOf(c) >= 0;
        }
        sb.append(quote ? '"' + s.replace("\"", "\"\"") + '"' : s);
    }

    /** A list of the values, for building list fields. */
    static List<Object> of(Object... values) {
        List<Object> list = new ArrayList<>();
        for (Object v : values) {
            list.add(v);
        }
        return list;
    }
}

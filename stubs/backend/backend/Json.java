/*
 * Part of the stand-in for the app's backend (see StandInServer): a tiny JSON reader and writer.
 * Objects read as LinkedHashMap, arrays as ArrayList, whole numbers as Long, others as Double.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        if (p.skip() != text.length()) throw new IllegalArgumentException("text after JSON at " + p.i);
        return v;
    }

    private int skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private char next(String expected) {
        skip();
        char c = s.charAt(i++);
        if (expected.indexOf(c) < 0) throw new IllegalArgumentException("expected one of " + expected + " at " + (i - 1));
        return c;
    }

    private Object value() {
        char c = s.charAt(skip());
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            if (s.charAt(skip()) == '}') {
                i++;
                return m;
            }
            do {
                next("\"");
                i--;
                String k = string();
                next(":");
                m.put(k, value());
            } while (next(",}") == ',');
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i++;
            if (s.charAt(skip()) == ']') {
                i++;
                return l;
            }
            do l.add(value()); while (next(",]") == ',');
            return l;
        }
        if (c == '"') return string();
        for (String w : new String[]{"true", "false", "null"}) {
            if (s.startsWith(w, i)) {
                i += w.length();
                return w.equals("null") ? null : Boolean.valueOf(w);
            }
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String num = s.substring(start, i);
        return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        for (i++; s.charAt(i) != '"'; i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                b.append(c);
                continue;
            }
            char e = s.charAt(++i);
            int at = "nrtbf".indexOf(e);
            if (e == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                b.append(at >= 0 ? "\n\r\t\b\f".charAt(at) : e);
            }
        }
        i++;
        return b.toString();
    }

    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(o, b);
        return b.toString();
    }

    private static void write(Object o, StringBuilder b) {
        if (o instanceof Map || o instanceof List) {
            boolean map = o instanceof Map, first = true;
            b.append(map ? '{' : '[');
            for (Object e : map ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
                if (!first) b.append(',');
                first = false;
                if (map) {
                    write(String.valueOf(((Map.Entry<?, ?>) e).getKey()), b);
                    b.append(':');
                    e = ((Map.Entry<?, ?>) e).getValue();
                }
                write(e, b);
            }
            b.append(map ? '}' : ']');
        } else if (o instanceof String) {
            b.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else {
            b.append(o);
        }
    }
}

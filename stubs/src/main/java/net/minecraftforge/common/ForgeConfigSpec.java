// Stand-in for net.minecraftforge.common.ForgeConfigSpec (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A spec holds its values in definition order. Values hold their defaults until {@link #load}
 * reads the file; a missing, unparsable or invalid entry falls back to the default. The file is a
 * plain TOML subset ([sections], key = value, strings, numbers, booleans, lists, # comments).
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<String, String> sectionComments;
    private Supplier<Path> file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<String, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        values.forEach(v -> v.spec = this);
    }

    /** Set by ModLoadingContext.registerConfig; resolved when loading or saving. */
    public void setFile(Supplier<Path> file) { this.file = file; }

    /** Reads the file if present (every value is reset to its default first), then writes it back complete. */
    public synchronized void load() {
        Map<String, Object> raw = new HashMap<>();
        Path path = file == null ? null : file.get();
        if (path != null && Files.exists(path)) {
            try {
                raw = Toml.parse(Files.readString(path, StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                System.err.println("[config] cannot read " + path + ", using defaults: " + e.getMessage());
            }
        }
        for (ConfigValue<?> v : values) v.load(raw.get(String.join(".", v.path)));
        save();
    }

    /** Writes every value with its comment; does nothing before the spec is registered. */
    public synchronized void save() {
        Path path = file == null ? null : file.get();
        if (path == null) return;
        try {
            if (path.getParent() != null) Files.createDirectories(path.getParent());
            Files.writeString(path, Toml.write(values, sectionComments), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("[config] cannot write " + path + ": " + e.getMessage());
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<String, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) { comment = String.join("\n", lines); return this; }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(String.join(".", path), comment);
            comment = null;
            return this;
        }

        public Builder pop() { path.remove(path.size() - 1); return this; }

        private <T, V extends ConfigValue<T>> V add(V v) { values.add(v); comment = null; return v; }

        private List<String> keyPath(String key) { List<String> p = new ArrayList<>(path); p.add(key); return p; }

        public <T> ConfigValue<T> define(String key, T def) { return define(key, def, o -> def.getClass().isInstance(o)); }

        public <T> ConfigValue<T> define(String key, T def, Predicate<Object> validator) {
            return add(new ConfigValue<>(keyPath(key), comment, def, o -> validator.test(o) ? o : null));
        }

        public BooleanValue define(String key, boolean def) {
            return add(new BooleanValue(keyPath(key), comment, def));
        }

        public IntValue defineInRange(String key, int def, int min, int max) {
            return add(new IntValue(keyPath(key), comment, def, min, max));
        }

        public LongValue defineInRange(String key, long def, long min, long max) {
            return add(new LongValue(keyPath(key), comment, def, min, max));
        }

        public DoubleValue defineInRange(String key, double def, double min, double max) {
            return add(new DoubleValue(keyPath(key), comment, def, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String key, V def) {
            return add(new EnumValue<>(keyPath(key), comment, def));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String key, List<? extends T> def, Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(keyPath(key), comment, def, o -> {
                if (!(o instanceof List<?> l) || !l.stream().allMatch(elementValidator)) return null;
                @SuppressWarnings("unchecked") List<? extends T> list = List.copyOf((List<? extends T>) l);
                return list;
            }));
        }

        public ForgeConfigSpec build() { return new ForgeConfigSpec(List.copyOf(values), sectionComments); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final String comment;
        final T defaultValue;
        /** Turns a parsed TOML value into T, or null when it is the wrong type or out of range. */
        private final java.util.function.Function<Object, ?> converter;
        private volatile T value;
        ForgeConfigSpec spec;

        ConfigValue(List<String> path, String comment, T def, java.util.function.Function<Object, ?> converter) {
            this.path = List.copyOf(path);
            this.comment = comment;
            this.defaultValue = def;
            this.converter = converter;
            this.value = def;
        }

        public List<String> getPath() { return path; }
        /**
         * Before load this gives the default value, while real Forge throws IllegalStateException
         * when a value is read before its config is loaded.
         */
        public T get() { return value; }
        public T getDefault() { return defaultValue; }
        public void set(T value) { this.value = value; }
        public void save() { if (spec != null) spec.save(); }

        @SuppressWarnings("unchecked")
        void load(Object raw) {
            Object v = raw == null ? null : converter.apply(raw);
            if (raw != null && v == null) {
                System.err.println("[config] " + String.join(".", path) + " = " + raw + " is invalid, using default " + defaultValue);
            }
            value = v == null ? defaultValue : (T) v;
        }

        /** Extra comment line written under the value's own comment (range or allowed values). */
        String hint() { return null; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean def) {
            super(path, comment, def, o -> o instanceof Boolean ? o : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;
        IntValue(List<String> path, String comment, int def, int min, int max) {
            // Here a number outside min..max falls back to the default. Real Forge clamps it to
            // the nearer bound instead. The long and double values below behave the same way here.
            super(path, comment, def, o -> o instanceof Long n && n >= min && n <= max ? n.intValue() : null);
            this.min = min;
            this.max = max;
        }
        @Override String hint() { return "Range: " + min + " ~ " + max; }
    }

    public static class LongValue extends ConfigValue<Long> {
        private final long min, max;
        LongValue(List<String> path, String comment, long def, long min, long max) {
            super(path, comment, def, o -> o instanceof Long n && n >= min && n <= max ? n : null);
            this.min = min;
            this.max = max;
        }
        @Override String hint() { return "Range: " + min + " ~ " + max; }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;
        DoubleValue(List<String> path, String comment, double def, double min, double max) {
            super(path, comment, def, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max ? n.doubleValue() : null);
            this.min = min;
            this.max = max;
        }
        @Override String hint() { return "Range: " + min + " ~ " + max; }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, String comment, T def) {
            super(path, comment, def, o -> Arrays.stream(def.getDeclaringClass().getEnumConstants())
                    .filter(c -> c.name().equalsIgnoreCase(String.valueOf(o))).findFirst().orElse(null));
        }
        @Override String hint() {
            return "Allowed Values: " + String.join(", ", Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants()).map(Enum::name).toList());
        }
    }

    /** The TOML subset: reading gives dotted keys to Boolean, Long, Double, String or List values. */
    static final class Toml {
        static Map<String, Object> parse(String text) {
            Map<String, Object> out = new HashMap<>();
            String section = "";
            String pending = null;
            for (String line : text.split("\r?\n")) {
                line = pending == null ? stripComment(line).trim() : pending + " " + stripComment(line).trim();
                pending = null;
                if (line.isEmpty()) continue;
                if (line.startsWith("[") && !line.contains("=")) {
                    section = line.substring(1, line.lastIndexOf(']')).trim() + ".";
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String value = line.substring(eq + 1).trim();
                if (value.startsWith("[") && depth(value) > 0) { pending = line; continue; }
                try {
                    out.put(section + unquote(line.substring(0, eq).trim()), value(value, new int[] {0}));
                } catch (RuntimeException e) {
                    System.err.println("[config] unreadable value, default kept: " + line);
                }
            }
            return out;
        }

        private static int depth(String s) {
            int d = 0;
            boolean str = false;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' && (i == 0 || s.charAt(i - 1) != '\\')) str = !str;
                else if (!str && c == '[') d++;
                else if (!str && c == ']') d--;
            }
            return d;
        }

        private static String stripComment(String line) {
            boolean str = false;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '"' && (i == 0 || line.charAt(i - 1) != '\\')) str = !str;
                else if (c == '#' && !str) return line.substring(0, i);
            }
            return line;
        }

        private static String unquote(String key) {
            return key.length() >= 2 && key.startsWith("\"") && key.endsWith("\"") ? key.substring(1, key.length() - 1) : key;
        }

        /**
         * Only double-quoted strings, lists, true/false and decimal numbers are read. Other TOML
         * forms that real Forge accepts, such as single-quoted strings, hex integers, inf and
         * dates, are not understood.
         */
        private static Object value(String s, int[] pos) {
            while (pos[0] < s.length() && s.charAt(pos[0]) == ' ') pos[0]++;
            char c = s.charAt(pos[0]);
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (pos[0]++; s.charAt(pos[0]) != '"'; pos[0]++) {
                    char ch = s.charAt(pos[0]);
                    if (ch == '\\') {
                        ch = s.charAt(++pos[0]);
                        ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch;
                    }
                    sb.append(ch);
                }
                pos[0]++;
                return sb.toString();
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos[0]++;
                while (true) {
                    while (pos[0] < s.length() && (s.charAt(pos[0]) == ' ' || s.charAt(pos[0]) == ',')) pos[0]++;
                    if (s.charAt(pos[0]) == ']') { pos[0]++; return list; }
                    list.add(value(s, pos));
                }
            }
            int end = pos[0];
            while (end < s.length() && ",] ".indexOf(s.charAt(end)) < 0) end++;
            String word = s.substring(pos[0], end);
            pos[0] = end;
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            String num = word.replace("_", "");
            if (num.matches("[+-]?\\d+")) return Long.valueOf(num);
            return Double.valueOf(num); // NumberFormatException for anything else: that key keeps its default
        }

        static String write(List<ConfigValue<?>> values, Map<String, String> sectionComments) {
            StringBuilder sb = new StringBuilder();
            Set<String> written = new HashSet<>();
            String section = "";
            // TOML keeps top-level keys before the first [section].
            List<ConfigValue<?>> ordered = new ArrayList<>(values);
            ordered.sort(Comparator.comparingInt(v -> v.path.size() == 1 ? 0 : 1));
            for (ConfigValue<?> v : ordered) {
                List<String> parents = v.path.subList(0, v.path.size() - 1);
                String indent = "\t".repeat(parents.size());
                if (!String.join(".", parents).equals(section)) {
                    section = String.join(".", parents);
                    for (int depth = 1; depth <= parents.size(); depth++) {
                        String s = String.join(".", parents.subList(0, depth));
                        if (!written.add(s)) continue;
                        sb.append('\n');
                        comment(sb, sectionComments.get(s), "\t".repeat(depth - 1));
                        sb.append("\t".repeat(depth - 1)).append('[').append(s).append("]\n");
                    }
                }
                comment(sb, v.comment, indent);
                comment(sb, v.hint(), indent);
                sb.append(indent).append(v.path.get(v.path.size() - 1)).append(" = ").append(literal(v.get())).append('\n');
            }
            return sb.toString().stripLeading();
        }

        private static void comment(StringBuilder sb, String text, String indent) {
            if (text != null) for (String l : text.split("\n")) sb.append(indent).append('#').append(l).append('\n');
        }

        private static String literal(Object o) {
            if (o instanceof List<?> l) return "[" + String.join(", ", l.stream().map(Toml::literal).toList()) + "]";
            if (o instanceof String || o instanceof Enum<?>) {
                return '"' + o.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t") + '"';
            }
            return String.valueOf(o);
        }
    }
}

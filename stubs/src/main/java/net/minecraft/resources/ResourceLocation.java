// Stand-in for net.minecraft.resources.ResourceLocation (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace, path;

    /** Vanilla 1.20.1 constructor; rejects characters outside [a-z0-9_.-] (namespace) and [a-z0-9/_.-] (path). */
    public ResourceLocation(String namespace, String path) {
        // Throws IllegalArgumentException; the game throws ResourceLocationException, a
        // RuntimeException that its tryParse catches instead.
        if (!valid(namespace, false) || !valid(path, true))
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in resource location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }
 public String m_135815_() { return path; }
 public String m_135827_() { return namespace; }
 public static ResourceLocation m_135820_(String s) {
        try { return parse(s); } catch (IllegalArgumentException e) { return null; }
    }
 public static ResourceLocation fromNamespaceAndPath(String ns, String path) { return new ResourceLocation(ns, path); }
    /** "ns:path", or "path" in the minecraft namespace. */
 public static ResourceLocation parse(String s) {
        int i = s.indexOf(':');
        return i < 0 ? new ResourceLocation("minecraft", s)
                : new ResourceLocation(i == 0 ? "minecraft" : s.substring(0, i), s.substring(i + 1));
    }

    private static boolean valid(String s, boolean path) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || path && c == '/')) return false;
        }
        return true;
    }
    @Override public boolean equals(Object o) {
        return this == o || o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}

// Stand-in for net.minecraft.client.KeyMapping (Minecraft API, not the real one): called members only.
// The launcher's key verb presses and releases mappings by name through Minecraft.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int key;
    private final String category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = keyCode;
        this.category = category;
    }

    public boolean m_90857_() { return isDown; } // isDown

    // Official name: HyperslideCrawlCompat reads the crawl key reflectively by it.
    public boolean isDown() { return m_90857_(); }

    // consumeClick: true once per press not yet handled.
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public void m_7249_(boolean down) { isDown = down; } // setDown

    // Key press: counts a click and holds the key down.
    void press() {
        clickCount++;
        isDown = true;
    }

    public String m_90860_() { return name; } // getName
    public int keyCode() { return key; }
}

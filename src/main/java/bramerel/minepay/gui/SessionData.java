package bramerel.minepay.gui;

import java.util.Map;

final class SessionData {

    public Map attributes;
    public String key;
    public int count;
    public double ratio;
    public boolean enabled;
    /**
     * The constructor never sets prefix, suffix, active or tag, so they start empty or false
     * rather than null.
     */
    public String prefix = "";
    public String suffix = "";
    public boolean active = false;
    public String tag = "";

    public SessionData(Map attributes, String key, int count, double ratio, boolean enabled) {
        // Keeps the caller's map itself, so later changes to it show here.
        this.attributes = attributes;
        this.key = key;
        this.count = count;
        this.ratio = ratio;
        this.enabled = enabled;
    }
}

package hu.dravatec.cmadvertisement.entities;

import java.util.HashMap;
import java.util.Map;

/**
 * The type of a banner (simple-img, scroll-img, gyro-img, cube, WebView) and its options.
 */
public class BannerConfigEntity extends Entity {
    private String type;
    private Map<String, String> options = new HashMap<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void putOption(String key, String value) {
        options.put(key, value);
    }

    /**
     * An absent key gives "".
     */
    public String getOption(String key) {
        String value = options.get(key);
        return value == null ? "" : value;
    }

    public Map<String, String> getOptions() {
        return options;
    }
}

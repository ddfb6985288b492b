package stubs;

import java.util.HashMap;
import java.util.Map;

/** System properties a test sets, put back as they were before it. */
public class SystemProperties {
    private final Map<String, String> saved = new HashMap<>();

    /** Sets the property, keeping the value it had first. */
    public void set(String name, String value) {
        // Only the first value is kept, so setting a name twice still restores the value from
        // before the test.
        if (!saved.containsKey(name)) {
            saved.put(name, System.getProperty(name));
        }
        System.setProperty(name, value);
    }

    /** Puts back every property set, or clears one that had no value. */
    public void restore() {
        saved.forEach((name, value) -> {
            if (value == null) {
                System.clearProperty(name);
            } else {
                System.setProperty(name, value);
            }
        });
        // Emptied so that a second restore changes nothing.
        saved.clear();
    }
}

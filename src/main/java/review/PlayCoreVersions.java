package review;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import playcore.TagLogger;

public abstract class PlayCoreVersions {

    private static final Map<String, Integer> versions;

    static {
        new HashSet<>(Arrays.asList("native", "unity"));
        versions = new HashMap<>();
        new TagLogger("PlayCoreVersion");
    }

    /**
     * Returns the shared version map after registering the core version under "java".
     */
    public static synchronized Map<String, Integer> getVersions() {
        // Written again on every call, so the "java" entry reads 20002 even if a caller changed
        // it. Callers all get the same mutable map.
        versions.put("java", 20002);
        return versions;
    }


}

// Stand-in, for this project, of the TiVo ThreadUtils (written from the project's callers).
package com.tivo.core.ds;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the monitor that stands for an object.
 */
public class ThreadUtils {
    public static ThreadUtils obj = new ThreadUtils();
    private final Map<Object, Object> monitors = new WeakHashMap<>();

    public synchronized void setMonitorFor(Object object, Object monitor) {
        monitors.put(object, monitor);
    }
}

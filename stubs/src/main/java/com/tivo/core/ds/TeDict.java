// Stand-in, for this project, of the TiVo TeDict (written from the project's callers).
package com.tivo.core.ds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dictionary of names to lists of values, in the order the names were first added.
 */
public class TeDict {
    private final Map<String, List<Object>> values = new LinkedHashMap<>();

    public TeDict() {
    }

    public void add(String name, String value) {
        values.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
    }

    public void add(String name, long value) {
        values.computeIfAbsent(name, n -> new ArrayList<>()).add(Long.valueOf(value));
    }

    public TeIterator getNames() {
        return new TeIterator(new ArrayList<>(values.keySet()).iterator());
    }

    /** The index-th value of the name, or null. */
    public Object getValue(String name, int index) {
        List<Object> list = values.get(name);
        return list == null || index >= list.size() ? null : list.get(index);
    }

    public String getStringOrDefault(String name, int index, String defaultValue) {
        Object value = getValue(name, index);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public String toString() {
        return values.toString();
    }
}

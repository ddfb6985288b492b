// Stand-in, for this project, of the TiVo TeIterator (written from the project's callers).
package com.tivo.core.ds;

import java.util.Iterator;

/**
 * Iterates over the names of a TeDict.
 */
public class TeIterator {
    private final Iterator<?> iterator;

    TeIterator(Iterator<?> iterator) {
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public Object next() {
        return iterator.next();
    }
}

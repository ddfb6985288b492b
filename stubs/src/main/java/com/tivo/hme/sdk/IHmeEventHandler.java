// Stand-in, for this project, of the TiVo HME SDK interface IHmeEventHandler (written from the project's callers).
package com.tivo.hme.sdk;

/**
 * Receives the events of a resource it was added to with Resource.addHandler.
 */
public interface IHmeEventHandler {
    void postEvent(HmeEvent event);
}

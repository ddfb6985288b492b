// Stand-in, for this project, of the TiVo HME SDK interface IContext (written from the project's callers).
package com.tivo.hme.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

/**
 * One receiver connection, as the factory and application see it.
 */
public interface IContext {
    URL getBaseURI();

    String getConnectionAttribute(String name);

    Map getConnectionAttributes();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    ILogger getLogger();

    String getPersistentData(String key);

    void setPersistentData(String key, String value);
}

/*
 * Performs the HME handshake on a new connection and then builds the application: it writes a
 * magic number and the offered version, reads the client's magic and version back, rejects a wrong
 * magic or a lower major version, and creates an instance of the configured class as a
 * V49BApplication. The version the client reported is passed to setContext, where V49BApplication
 * keeps it for its feature checks.
 */
package com.valrotia.david.tivo;

import com.tivo.core.ds.ThreadUtils;
import com.tivo.hme.interfaces.IApplication;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.sdk.Factory;
import com.tivo.hme.sdk.io.HmeInputStream;
import com.tivo.hme.sdk.io.HmeOutputStream;

import java.io.IOException;

/**
 * Factory that negotiates HME protocol version 49 and creates V49BApplication instances
 */
public class V49BApplicationFactory extends Factory {

    public IApplication createApplication(IContext context) throws IOException {
        // Always offers 49, which the check below splits into major 0 and minor 49.
        return supercreateApplication(context, V49IHmeProtocol.VERSION_0_49 );

    }

    public IApplication supercreateApplication(IContext context, int appVer) throws IOException {
        V49BApplication app = null;
        int protocolVersion = -1;
        HmeOutputStream output = null;
        HmeInputStream input = null;

        // A stream that is already an HME stream is used as is, so that buffered bytes are not
        // split across two wrappers.
        if (context.getOutputStream() instanceof HmeOutputStream)
            output = (HmeOutputStream) context.getOutputStream();
        else
            output = new HmeOutputStream(context.getOutputStream());

        if (context.getInputStream() instanceof HmeInputStream)
            input = (HmeInputStream) context.getInputStream();
        else
            input = new HmeInputStream(context.getInputStream());


        synchronized (output.getMonitor()) {
            // send over the magic and version to the client
            output.writeInt(1396855894);
            output.writeInt(appVer);
            output.flush();
        }
        // read back the version from the client
        int m = input.readInt();
        if (m != 1396855894) {
            throw new IOException("bad magic: 0x" + Integer.toHexString(m));
        }
        protocolVersion = input.readInt();
        // Only the major part (value >> 8) is compared: with appVer 49 the major is 0, so a client
        // reporting 45 still passes even though its minor is lower.
        if ((protocolVersion >> 8) < (appVer >> 8)) {
            throw new IOException("version mismatch: " + (protocolVersion >> 8) + "." + (protocolVersion & 0xff)
                    + " < " + (appVer >> 8) + "." + (appVer & 0xff));
        }


        try {

            // A class that is not a V49BApplication throws ClassCastException here, and the catch
            // blocks below do not handle it.
            V49BApplication newApp = (V49BApplication) clazz.newInstance();
            synchronized (newApp) {
                newApp.setFactory(this);

                newApp.setContext(context, protocolVersion);
                newApp.setMonitor(newApp);
                ThreadUtils.obj.setMonitorFor(this, this);
                app = newApp;
            }

        } catch (InstantiationException e) {
            // On either failure the error is logged, and the method still returns null.
            log(2, e);
        } catch (IllegalAccessException e) {
            log(2, e);
        }

        output.flush();

        return app;
    }
}

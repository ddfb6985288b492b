// Stand-in, for this project, of the TiVo HME SDK Factory (written from the project's callers).
package com.tivo.hme.sdk;

import com.tivo.hme.interfaces.IApplication;
import com.tivo.hme.interfaces.IArgumentList;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.interfaces.IFactory;
import com.tivo.hme.interfaces.IHttpRequest;
import com.tivo.hme.sdk.io.HmeInputStream;
import com.tivo.hme.sdk.io.HmeOutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;

/**
 * The factory of one application class: the host makes one, shared by every receiver that
 * connects; it creates an application per connection and serves the application's assets over
 * HTTP under its name.
 */
public class Factory implements IFactory {
    static final int MAGIC = 0x53425456;
    protected Object lock = new Object();
    protected Class clazz;
    private String appName;
    private String appTitle;
    /** The URL the host serves this factory's assets at. */
    URL assetURI;

    public Factory() {
    }

    /** Loads the application class and hands the arguments to init. */
    public void initFactory(String appClassName, ClassLoader loader, IArgumentList args) {
        try {
            clazz = Class.forName(appClassName, true, loader);
        } catch (ClassNotFoundException e) {
            throw new HmeException("no application class " + appClassName);
        }
        init(args);
    }

    protected void init(IArgumentList args) {
    }

    /**
     * One receiver connection: the HME handshake (magic and version each way), then a new
     * application with this factory and the context.
     */
    public IApplication createApplication(IContext context) throws IOException {
        HmeOutputStream output = new HmeOutputStream(context.getOutputStream());
        HmeInputStream input = new HmeInputStream(context.getInputStream());
        int version;
        synchronized (lock) {
            output.writeInt(MAGIC);
            output.writeInt(49);
            output.flush();
            if (input.readInt() != MAGIC) {
                throw new IOException("bad magic from the receiver");
            }
            version = input.readInt();
        }
        try {
            Application app = (Application) clazz.getDeclaredConstructor().newInstance();
            app.setFactory(this);
            app.setContext(context, version);
            return app;
        } catch (ReflectiveOperationException e) {
            throw new IOException("can't create " + clazz.getName(), e);
        }
    }

    /** An asset of the application: a class path resource beside its class, else from the root. */
    public InputStream getStream(String uri) throws IOException {
        String name = uri.startsWith("/") ? uri.substring(1) : uri;
        InputStream in = clazz.getResourceAsStream(name);
        if (in == null) {
            ClassLoader loader = clazz.getClassLoader();
            in = loader == null ? null : loader.getResourceAsStream(name);
        }
        if (in == null) {
            throw new FileNotFoundException(uri);
        }
        return in;
    }

    /** Headers of an asset's response; by default its Content-Type, from its name. */
    protected void addHeaders(IHttpRequest request, String uri) throws IOException {
        String type = URLConnection.guessContentTypeFromName(uri);
        if (type != null) {
            request.addHeader("Content-Type", type);
        }
    }

    protected void close() {
    }

    /**
     * The name the application is served under, ending in "/": the one set, else the class's
     * static URI field, else the last part of its package.
     */
    public String getAppName() {
        String name = appName != null ? appName : staticField("URI");
        if (name == null) {
            String pkg = clazz.getName().substring(0, Math.max(0, clazz.getName().lastIndexOf('.')));
            name = pkg.substring(pkg.lastIndexOf('.') + 1);
        }
        return name.endsWith("/") ? name : name + "/";
    }

    /** The menu title: the one set, else the class's static TITLE field, else its simple name. */
    public String getAppTitle() {
        String title = appTitle != null ? appTitle : staticField("TITLE");
        return title != null ? title : clazz.getSimpleName();
    }

    public void setAppName(String name) {
        appName = name;
    }

    public void setAppTitle(String title) {
        appTitle = title;
    }

    public URL getAssetURI() {
        return assetURI;
    }

    /** The path the application is served at, such as "/tivo/". */
    public String getURI() {
        return "/" + getAppName();
    }

    /** Logs a message or a Throwable; priority 1 debug, 2 warning, 3 error. */
    public void log(int priority, Object message) {
        System.err.println("[" + getAppName() + "] " + priority + " " + message);
        if (message instanceof Throwable) {
            ((Throwable) message).printStackTrace();
        }
    }

    private String staticField(String name) {
        try {
            Field field = clazz.getField(name);
            Object value = field.get(null);
            return value instanceof String ? (String) value : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}

// Stand-in, for this project, of the TiVo Bananas BSkin (written from the project's callers).
package com.tivo.hme.bananas;

import com.tivo.hme.sdk.Resource;

import java.awt.Color;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The images of the Bananas toolkit by name ("bar", "up", "pageup", ...). The stand-in's own
 * skin has no art: each element is a plain colour of its size.
 */
public class BSkin {
    final BApplication app;
    private final Map<String, Element> elements = new ConcurrentHashMap<>();

    public BSkin(BApplication app) {
        this.app = app;
    }

    /** The element of the name; the stand-in's skin has one of every name. */
    public Element get(String name) {
        return elements.computeIfAbsent(name, n -> new Element(n, "bar".equals(n) ? app.getWidth() : 40, 40, null, null));
    }

    /** Registers an element, for skins that bring their own (CustomSkin). */
    protected void register(String name, int width, int height, String file, Properties properties) {
        elements.put(name, new Element(name, width, height, file, properties));
    }

    /** A view under parent at (x, y) showing the element stretched to the width. */
    public BView createSkinStretch(BView parent, String name, int x, int y, int width) {
        Element element = get(name);
        BView view = new BView(parent, x, y, width, element.getHeight());
        view.setResource(element.getResource());
        return view;
    }

    /** One element: its size, its image (a file name of the application, or none) and properties. */
    public class Element {
        final String name;
        private final int width;
        private final int height;
        private final String file;
        private final Properties properties;
        private Resource resource;

        Element(String name, int width, int height, String file, Properties properties) {
            this.name = name;
            this.width = width;
            this.height = height;
            this.file = file;
            this.properties = properties == null ? new Properties() : properties;
        }

        public String getName() {
            return name;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getInt(String key, int defaultValue) {
            String value = properties.getProperty(key);
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        }

        public synchronized Resource getResource() {
            if (resource == null) {
                resource = file == null ? app.createColor(new Color(0x2a, 0x3e, 0x6e)) : app.createImage(file);
            }
            return resource;
        }
    }
}

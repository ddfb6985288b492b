// Stand-in, for this project, of the "bananas-hd" CustomSkin (written from the project's callers).
package com.almilli.tivo.bananas.hd;

import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BSkin;

import java.util.Properties;

/**
 * A skin whose elements the application registers itself, with their size and image file.
 */
public class CustomSkin extends BSkin {
    public CustomSkin(BApplication app) {
        super(app);
    }

    public void add(String name, int width, int height, String file) {
        add(name, width, height, file, null);
    }

    public void add(String name, int width, int height, String file, Properties properties) {
        register(name, width, height, file, properties);
    }
}

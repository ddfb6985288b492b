// Stand-in, for this project, of the TiVo Bananas BText (written from the project's callers).
package com.tivo.hme.bananas;

import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.View;

import java.awt.Color;

/**
 * A view that shows a text value in its font, colour and layout flags.
 */
public class BText extends BView {
    private Object value;
    private Object font = "default-25.font";
    private Object color = Color.white;
    private int flags = 0x22;
    private Resource text;

    public BText(View parent, int x, int y, int width, int height) {
        this(parent, x, y, width, height, true);
    }

    public BText(View parent, int x, int y, int width, int height, boolean visible) {
        super(parent, x, y, width, height, visible);
    }

    public void setValue(Object value) {
        this.value = value;
        update();
    }

    /** A descriptor such as "default-20.font", or a font resource. */
    public void setFont(Object font) {
        this.font = font;
        update();
    }

    /** A Color or "0xRRGGBB". */
    public void setColor(Object color) {
        this.color = color;
        update();
    }

    /** RSRC_ layout flags. */
    public void setFlags(int flags) {
        this.flags = flags;
        update();
    }

    /** A drop shadow under the text; the stand-in receiver draws none. */
    public void setShadow(boolean shadow) {
    }

    public void setShadow(Object color, int offset) {
    }

    private void update() {
        Resource old = text;
        text = value == null ? null : createText(font, color, String.valueOf(value));
        setResource(text, flags);
        if (old != null) {
            old.remove();
        }
    }
}

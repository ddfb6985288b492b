// Stand-in, for this project, of the TiVo HME SDK Resolution (written from the project's callers).
package com.tivo.hme.sdk;

/**
 * A rendering resolution of the receiver; equal when width and height are.
 */
public class Resolution {
    /**
     * Lacks the SDK's pixel aspect ratio.
     */
    private final int width;
    private final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean equals(Object o) {
        return o instanceof Resolution && ((Resolution) o).width == width && ((Resolution) o).height == height;
    }

    public int hashCode() {
        return width * 31 + height;
    }

    public String toString() {
        return width + "x" + height;
    }
}

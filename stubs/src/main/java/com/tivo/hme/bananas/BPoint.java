// Stand-in, for this project, of the TiVo Bananas BPoint (written from the project's callers).
package com.tivo.hme.bananas;

/**
 * A point on the screen.
 */
public class BPoint {
    public int x;
    public int y;

    BPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

package com.valrotia.david.html;

/**
 * HR that you render
 *
 */
public class HTMLHRChunk extends HTMLChunk
{
    /**
     * How much of the area it should claim
     */
    public float percent;

    /**
     * The width of this <code>HTMLChunk</code> in pixels.
     */
    public int width;

    /**
     * The height of this <code>HTMLChunk</code> in pixels.
     */
    public int height;

    /**
     * A fixed marker string; size and percent are not shown.
     */
    public String toString()
    {
        return "---HR---"; 
    }
    
    /**
     * Make a horizontal rule
     * @param percent
     * @param width
     * @param height
     */
    public HTMLHRChunk(float percent, int width, int height)
    {
        // The type is fixed at HR for every instance.
        this.chunkType = ChunkType.HR;
        // percent, width and height are stored as given, with no range checks.
        this.percent = percent;
        this.width = width;
        this.height = height;
    }

}

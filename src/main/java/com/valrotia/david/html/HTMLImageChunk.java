package com.valrotia.david.html;

/**
 * An image that you render
 *
 */
public class HTMLImageChunk extends HTMLChunk
{
    /**
     * The src attribute from the <img> tag.
     */
    public String src;

    /**
     * The width of the image
     */
    public int width;

    /**
     * The height of the image
     */
    public int height;

    /**
     * If this is part of an anchor, store its link specifier.
     */
    public String link;
    
    /**
     * If this is part of an anchor, store its anchor name.
     */
    public String anchor;

    /**
     * The alt attribute from the <img> tag.
     */
    public String alt;

    /**
     * Shows only the src, which may be null.
     */
    public String toString()
    {
        return "img:" + src; 
    }
    
    /**
     * Make an image
     * @param src src attribute from <img> tag
     * @param width of image
     * @param height of image
     * @param link specification for anchor, if any
     * @param alt image text in case it can't be rendered
     */
    public HTMLImageChunk(String src, int width, int height, String link, String alt)
    {
        // A TAB splits the spec into "anchor<TAB>link"; only the first TAB counts.
        if (link != null && link.indexOf("\t") >= 0)
        {
            // if this is a link with an anchor, snoop out the anchor
            // what comes before the TAB is the anchor name
            this.link = link.substring(link.indexOf("\t")+1);
            // The anchor is the text before the first TAB.
            this.anchor = link.substring(0, link.indexOf("\t"));
            // An empty part on either side of the TAB becomes null, so "\tpage" gives a link with
            // no anchor.
            if (anchor.length() == 0) anchor = null;
            if (this.link.length() == 0) this.link = null;
        }
        else
            // no anchor, so there's just a link (which may be null, for none)
            this.link = link;

        // The type is fixed at IMAGE; the other fields are stored as given.
        this.chunkType = ChunkType.IMAGE;
        this.src = src;
        this.width = width;
        this.height = height;
        this.alt = alt;
    }

}

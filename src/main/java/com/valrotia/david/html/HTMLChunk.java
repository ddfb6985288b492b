package com.valrotia.david.html;

/**
 * A base class for pieces of rendered HTML on the HTML page
 *
 */
public class HTMLChunk
{
    /**
     * Set by each subclass constructor, so the type matches the concrete chunk class.
     */
    protected ChunkType chunkType; // what type of chunk this is
    
    /**
     * The type of HTMLChunk this is.
     */
    public enum ChunkType {TEXT, IMAGE, HR, TABLECELL, FORM}


    /**
     * Get the type of this chunk
     * @return the chunk's type
     */
    public ChunkType getType()
    {
        // Null if a subclass never sets chunkType.
        return chunkType;
    }
}

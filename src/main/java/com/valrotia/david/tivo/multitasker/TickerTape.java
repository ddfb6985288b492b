/*
 * Defines a ticker content source: init is called with the application, then getNextContent
 * supplies segments one at a time. A segment carries text, an optional group and image, and a flag
 * saying whether its source has more to give. A default segment implementation is included.
 */
package com.valrotia.david.tivo.multitasker;

public interface TickerTape
{
    /**
     * The one-argument constructor yields a finished segment with no group or image. The
     * four-argument one stores an empty image string as null, so getImage returns either null or a
     * non-empty name. toString throws if content is null.
     */
    public class TickerTapeSegmentDefault implements TickerTape.TickerTapeSegment
    {
        private String content;
        private String group = null;
        private String image = null;
        private final boolean isNotFinished;

        public TickerTapeSegmentDefault(String content)
        {
            this.content = content;
            this.isNotFinished = false;
        }

        public TickerTapeSegmentDefault(String group, String content, String image, boolean isNotFinished)
        {
            this.content = content;
            this.group = group;
            this.isNotFinished = isNotFinished;
            if(image!=null && image.length() > 0)
            {
                this.image = image;
            }
        }

        public String getContent()
        {
            return content;
        }

        public String getGroup()
        {
            return group;
        }

        public String getImage()
        {
            return image;
        }

        public String toString()
        {
            return content.toString();
        }

        public boolean isNotFinished()
        {
            return isNotFinished;
        }
    }

    /**
     * isNotFinished returning true tells a caller such as MultiTicker to keep asking the same
     * source on its next call.
     */
    public interface TickerTapeSegment
    {
        public String getContent();
        public String getGroup();
        public boolean isNotFinished();
        public String getImage(); //may be null
    }

    /**
     * @return the next content to be displayed
     */
    public TickerTape.TickerTapeSegment getNextContent();


    public void init(MultiTaskerApplication app);
}

/*
 * Extends Item with recording details read from a details element. initDetails runs the superclass
 * parsing first, then copies each known child element into a field, and the getters return those
 * fields. Fields whose element is absent keep Java defaults, so numbers read 0 and flags read
 * false.
 */
package com.valrotia.david.tivo.hmoclient;

import java.util.Date;

import org.w3c.dom.Element;

public class VideoItem extends Item
{
	private long duration;
	private String captureDate;
	private String episodeTitle;
	private String description;
	private int sourceChannel;
	private String sourceStation;
	private boolean inProgress;
	private boolean highDefinition;
	private String programId;
	private String seriesId;
	private int episodeNumber;
	private long byteOffset;
	private int recordingQuality;
	private int pausePointTime;
	private int tvRating;

	public VideoItem(ContainerRequest request, Element node)
	{
		super(request, node);
	}

	public VideoItem(ContainerRequest request)
	{
		super(request);
	}

	protected void initDetails(Element details)
	{
		super.initDetails(details);

		Element element;

		// Numeric fields are assigned only when their element exists and otherwise stay 0; int
		// fields take the long value narrowed by a cast.
		if ((element = getSingleChildElementByTagName(details, "Duration")) != null)
		{
			duration = getLong(element);
		}

		// String fields take whatever getNodeValue returns for the lookup, which is passed in even
		// when the element is missing.
		captureDate = getNodeValue(getSingleChildElementByTagName(details, "CaptureDate"));

		episodeTitle = getNodeValue(getSingleChildElementByTagName(details, "EpisodeTitle"));

		description = getNodeValue(getSingleChildElementByTagName(details, "Description"));

		if ((element = getSingleChildElementByTagName(details, "SourceChannel")) != null)
		{
			// A value beyond int range keeps only its low 32 bits after the cast, so 4294967297
			// becomes 1.
			sourceChannel = (int)getLong(element);
		}

		if ((element = getSingleChildElementByTagName(details, "RecordingQuality")) != null)
		{
			recordingQuality = (int)getLong(element);
		}

		if ((element = getSingleChildElementByTagName(details, "PausePointTime")) != null)
		{
			pausePointTime = (int)getLong(element);
		}

		if ((element = getSingleChildElementByTagName(details, "TvRating")) != null)
		{
			tvRating = (int)getLong(element);
		}

		sourceStation = getNodeValue(getSingleChildElementByTagName(details, "SourceStation"));

		String temp;

		temp = getNodeValue(getSingleChildElementByTagName(details, "InProgress"));
		// Only "Yes", in any case, sets the flag; a missing element or "No" leaves it false.
		inProgress = (temp != null) && temp.equalsIgnoreCase("Yes");

		temp = getNodeValue(getSingleChildElementByTagName(details, "HighDefinition"));
		highDefinition = (temp != null) && temp.equalsIgnoreCase("Yes");

		programId = getNodeValue(getSingleChildElementByTagName(details, "ProgramId"));

		seriesId = getNodeValue(getSingleChildElementByTagName(details, "SeriesId"));

		if ((element = getSingleChildElementByTagName(details, "EpisodeNumber")) != null)
		{
			episodeNumber = (int)getLong(element);
		}

		// Kept as a full long, unlike the int fields, so large offsets are not truncated.
		if ((element = getSingleChildElementByTagName(details, "ByteOffset")) != null)
		{
			byteOffset = getLong(element);
		}
	}

	public boolean isInProgress()
	{
		return inProgress;
	}

	public boolean isHighDefinition()
	{
		return highDefinition;
	}

	public long getByteOffset()
	{
		return byteOffset;
	}

	public String getCaptureDate()
	{
		return captureDate;
	}

	/**
	 * Parses the stored capture text with the inherited getDate on each call, and returns null
	 * when no capture date was read.
	 */
	public Date getCaptured()
	{
		return captureDate != null ? getDate(captureDate) : null;
	}

	public String getEpisodeTitle()
	{
		return episodeTitle;
	}

	public String getProgramId()
	{
		return programId;
	}

	public String getSeriesId()
	{
		return seriesId;
	}

	public int getSourceChannel()
	{
		return sourceChannel;
	}

	public String getSourceStation()
	{
		return sourceStation;
	}

	public String getDescription()
	{
		return description;
	}

	public long getDuration()
	{
		return duration;
	}

	public int getEpisodeNumber()
	{
		return episodeNumber;
	}

	public int getPausePointTime()
	{
		return pausePointTime;
	}

	public int getRecordingQuality()
	{
		return recordingQuality;
	}

	public int getTvRating()
	{
		return tvRating;
	}
}

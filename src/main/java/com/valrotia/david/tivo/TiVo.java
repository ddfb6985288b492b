package com.valrotia.david.tivo;

/**
 * The TiVo interface contains the resource identifiers and constants for use in
 * an implementation of a smartSDK application.
 */
public interface TiVo {

	/** The SELECT sound. */
	public static final String SOUND_SELECT = "select.snd";

	/** The ALERT sound. */
	public static final String SOUND_ALERT = "alert.snd";

	/** The BONK sound. */
	public static final String SOUND_BONK = "bonk.snd";

	/** The DESELECT sound. */
	public static final String SOUND_DESELECT = "deselect.snd";

	/** The ERROR sound. */
	public static final String SOUND_ERROR = "error.snd";

	/** The LEFT sound. */
	public static final String SOUND_LEFT = "left.snd";

	/** The PAGEDOWN sound. */
	public static final String SOUND_PAGEDOWN = "pagedown.snd";

	/** The PAGEUP sound. */
	public static final String SOUND_PAGEUP = "pageup.snd";

	/** The RIGHT sound. */
	public static final String SOUND_RIGHT = "right.snd";

	/** The SLOWDOWN1 sound. */
	public static final String SOUND_SLOWDOWN1 = "slowdown1.snd";

	/** The SPEEDUP1 sound. */
	public static final String SOUND_SPEEDUP1 = "speedup1.snd";

	/** The SPEEDUP2 sound. */
	public static final String SOUND_SPEEDUP2 = "speedup2.snd";

	/** The SPEEDUP3 sound. */
	public static final String SOUND_SPEEDUP3 = "speedup3.snd";

	/** The THUMBSDOWN sound. */
	public static final String SOUND_THUMBSDOWN = "thumbsdown.snd";

	/** The THUMBSUP sound. */
	public static final String SOUND_THUMBSUP = "thumbsup.snd";

	/** The TIVO sound. */
	public static final String SOUND_TIVO = "tivo.snd";

	/** The UPDOWN sound. */
	public static final String SOUND_UPDOWN = "updown.snd";

	/** The DEFAULT font. */
	public static final String FONT_DEFAULT = "default.ttf";

	/** The SYSTEM font. */
	public static final String FONT_SYSTEM = "system.ttf";

}

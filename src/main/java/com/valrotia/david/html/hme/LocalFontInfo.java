/*
 * Builds HME font metrics from a local AWT Font rather than from a receiver event. newFontInfo
 * measures ascent, descent, height and leading on a fixed sample of letters and digits, and
 * collects each character's advance and width. It passes these to the HmeEvent.FontInfo
 * constructor and keeps the original Font.
 */
package com.valrotia.david.html.hme;

import com.tivo.hme.sdk.HmeEvent;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Map;

public class LocalFontInfo extends HmeEvent.FontInfo {

	private static String lineMetricsString = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/**
	 * One shared render context, with antialiasing and fractional metrics on, is used for every
	 * line and glyph measurement, so all values come from the same scaled transform.
	 */
	private static FontRenderContext lineMetricsFRC = new FontRenderContext(AffineTransform.getScaleInstance(3,4), true, true);
	private Font font;
	
	private LocalFontInfo (final Font font, final int id, float ascent, float descent, float height, float lineGap, Map glyphs) {
		super (id, ascent, descent, height, lineGap, glyphs);
		this.font = font;
	}
	
	public Font getFont () {
		return font;
	}
	
	public static LocalFontInfo newFontInfo(Font font) {
		return new LocalFontInfo(font, getId(font), 
				calcAscent (font), calcDescent (font), 
				calcHeight (font), calcLineGap (font),createGlyphInfo (font));
	}
	
	private static int getId (Font font) {
		return -1;
	}

	private static float calcAscent (Font font) {
		return font.getLineMetrics (lineMetricsString, lineMetricsFRC).getAscent ();
	}
	
	private static float calcDescent (Font font) {
		return font.getLineMetrics (lineMetricsString, lineMetricsFRC).getDescent ();
	}
	
	private static float calcHeight (Font font) {
		return font.getLineMetrics (lineMetricsString, lineMetricsFRC).getHeight ();
	}
	
	private static float calcLineGap (Font font) {
		return font.getLineMetrics (lineMetricsString, lineMetricsFRC).getLeading ();
	}
	
	private static Map createGlyphInfo (Font font) {
		final HashMap map = new HashMap ();
		// Only character codes below both 128 and the font's glyph count are tried; for example, a
		// font with 100 glyphs is checked for codes 0 to 99. Codes the font cannot display are
		// skipped.
		final int max = Math.min(font.getNumGlyphs (), 128);
		for (int i=0; i<max; ++i) {
			Character c = (char)i;
			if (!font.canDisplay (c.charValue ()))
				continue;
			GlyphVector vector = font.createGlyphVector (lineMetricsFRC, new char[] {c.charValue ()});
			final GlyphMetrics metrics = vector.getGlyphMetrics (0);
			map.put (c,
				new HmeEvent.FontInfo.GlyphInfo (c,
					metrics.getAdvance (),
					(float)metrics.getBounds2D ().getWidth ()));
		}
		return map;
	}
	
}

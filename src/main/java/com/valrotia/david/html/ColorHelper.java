package com.valrotia.david.html;

import java.awt.Color;
import java.util.HashMap;

/**
 * Static helper class for getting Color objects from HTML color specs.
 */
public class ColorHelper
{
	/**
	 * A map from the default 16 color names to their Color objects.
	 */
	private static final HashMap<String, Color> basicColors;
	/**
	 * A map from the extended HTML color names to their Color objects.
	 */
	private static final HashMap<String, Color> extendedColors;
	
	/**
	 * Both maps are filled once when the class loads and only read afterwards; the basic names
	 * come back with the same RGB values from either map.
	 */
	static
	{
		// Keys must be lowercase because getColor lowercases the spec before looking it up.
		basicColors = new HashMap<String, Color>();
		basicColors.put("black", 	new Color(0, 0, 0));
		basicColors.put("silver", 	new Color(0xc0, 0xc0, 0xc0));
		basicColors.put("gray", 	new Color(0x80, 0x80, 0x80));
		basicColors.put("white", 	new Color(0xff, 0xff, 0xff));
		basicColors.put("maroon", 	new Color(0x80, 0, 0));
		basicColors.put("red", 		new Color(0xff, 0, 0));
		basicColors.put("purple", 	new Color(0x80, 0, 0x80));
		basicColors.put("fuchsia", 	new Color(0xff, 0, 0xff));
		basicColors.put("green", 	new Color(0, 0x80, 0));
		basicColors.put("lime", 	new Color(0, 0xff, 0));
		basicColors.put("olive", 	new Color(0x80, 0x80, 0));
		basicColors.put("yellow", 	new Color(0xff, 0xff, 0));
		basicColors.put("navy", 	new Color(0, 0, 0x80));
		basicColors.put("blue", 	new Color(0, 0, 0xff));
		basicColors.put("teal", 	new Color(0, 0x80, 0x80));
		basicColors.put("aqua", 	new Color(0, 0xff, 0xff));
		
		// Aliases such as "grey"/"gray" and "cyan"/"aqua" are separate keys carrying the same RGB
		// values, so either spelling resolves.
		extendedColors = new HashMap<String, Color>();
		extendedColors.put("aliceblue",             new Color(240, 248, 255) );
		extendedColors.put("antiquewhite",          new Color(250, 235, 215) );
		extendedColors.put("aqua",                  new Color(0, 255, 255) );
		extendedColors.put("aquamarine",            new Color(127, 255, 212) );
		extendedColors.put("azure",                 new Color(240, 255, 255) );
		extendedColors.put("beige",                 new Color(245, 245, 220) );
		extendedColors.put("bisque",                new Color(255, 228, 196) );
		extendedColors.put("black",                 new Color(0, 0, 0) );
		extendedColors.put("blanchedalmond",        new Color(255, 235, 205) );
		extendedColors.put("blue",                  new Color(0, 0, 255) );
		extendedColors.put("blueviolet",            new Color(138, 43, 226) );
		extendedColors.put("brown",                 new Color(165, 42, 42) );
		extendedColors.put("burlywood",             new Color(222, 184, 135) );
		extendedColors.put("cadetblue",             new Color(95, 158, 160) );
		extendedColors.put("chartreuse",            new Color(127, 255, 0) );
		extendedColors.put("chocolate",             new Color(210, 105, 30) );
		extendedColors.put("coral",                 new Color(255, 127, 80) );
		extendedColors.put("cornflowerblue",        new Color(100, 149, 237) );
		extendedColors.put("cornsilk",              new Color(255, 248, 220) );
		extendedColors.put("crimson",               new Color(220, 20, 60) );
		extendedColors.put("cyan",                  new Color(0, 255, 255) );
		extendedColors.put("darkblue",              new Color(0, 0, 139) );
		extendedColors.put("darkcyan",              new Color(0, 139, 139) );
		extendedColors.put("darkgoldenrod",         new Color(184, 134, 11) );
		extendedColors.put("darkgray",              new Color(169, 169, 169) );
		extendedColors.put("darkgreen",             new Color(0, 100, 0) );
		extendedColors.put("darkgrey",              new Color(169, 169, 169) );
		extendedColors.put("darkkhaki",             new Color(189, 183, 107) );
		extendedColors.put("darkmagenta",           new Color(139, 0, 139) );
		extendedColors.put("darkolivegreen",        new Color(85, 107, 47) );
		extendedColors.put("darkorange",            new Color(255, 140, 0) );
		extendedColors.put("darkorchid",            new Color(153, 50, 204) );
		extendedColors.put("darkred",               new Color(139, 0, 0) );
		extendedColors.put("darksalmon",            new Color(233, 150, 122) );
		extendedColors.put("darkseagreen",          new Color(143, 188, 143) );
		extendedColors.put("darkslateblue",         new Color(72, 61, 139) );
		extendedColors.put("darkslategray",         new Color(47, 79, 79) );
		extendedColors.put("darkslategrey",         new Color(47, 79, 79) );
		extendedColors.put("darkturquoise",         new Color(0, 206, 209) );
		extendedColors.put("darkviolet",            new Color(148, 0, 211) );
		extendedColors.put("deeppink",              new Color(255, 20, 147) );
		extendedColors.put("deepskyblue",           new Color(0, 191, 255) );
		extendedColors.put("dimgray",               new Color(105, 105, 105) );
		extendedColors.put("dimgrey",               new Color(105, 105, 105) );
		extendedColors.put("dodgerblue",            new Color(30, 144, 255) );
		extendedColors.put("firebrick",             new Color(178, 34, 34) );
		extendedColors.put("floralwhite",           new Color(255, 250, 240) );
		extendedColors.put("forestgreen",           new Color(34, 139, 34) );
		extendedColors.put("fuchsia",               new Color(255, 0, 255) );
		extendedColors.put("gainsboro",             new Color(220, 220, 220) );
		extendedColors.put("ghostwhite",            new Color(248, 248, 255) );
		extendedColors.put("gold",                  new Color(255, 215, 0) );
		extendedColors.put("goldenrod",             new Color(218, 165, 32) );
		extendedColors.put("gray",                  new Color(128, 128, 128) );
		extendedColors.put("green",                 new Color(0, 128, 0) );
		extendedColors.put("greenyellow",           new Color(173, 255, 47) );
		extendedColors.put("grey",                  new Color(128, 128, 128) );
		extendedColors.put("honeydew",              new Color(240, 255, 240) );
		extendedColors.put("hotpink",               new Color(255, 105, 180) );
		extendedColors.put("indianred",             new Color(205, 92, 92) );
		extendedColors.put("indigo",                new Color(75, 0, 130) );
		extendedColors.put("ivory",                 new Color(255, 255, 240) );
		extendedColors.put("khaki",                 new Color(240, 230, 140) );
		extendedColors.put("lavender",              new Color(230, 230, 250) );
		extendedColors.put("lavenderblush",         new Color(255, 240, 245) );
		extendedColors.put("lawngreen",             new Color(124, 252, 0) );
		extendedColors.put("lemonchiffon",          new Color(255, 250, 205) );
		extendedColors.put("lightblue",             new Color(173, 216, 230) );
		extendedColors.put("lightcoral",            new Color(240, 128, 128) );
		extendedColors.put("lightcyan",             new Color(224, 255, 255) );
		extendedColors.put("lightgoldenrodyellow",  new Color(250, 250, 210) );
		extendedColors.put("lightgray",             new Color(211, 211, 211) );
		extendedColors.put("lightgreen",            new Color(144, 238, 144) );
		extendedColors.put("lightgrey",             new Color(211, 211, 211) );
		extendedColors.put("lightpink",             new Color(255, 182, 193) );
		extendedColors.put("lightsalmon",           new Color(255, 160, 122) );
		extendedColors.put("lightseagreen",         new Color(32, 178, 170) );
		extendedColors.put("lightskyblue",          new Color(135, 206, 250) );
		extendedColors.put("lightslategray",        new Color(119, 136, 153) );
		extendedColors.put("lightslategrey",        new Color(119, 136, 153) );
		extendedColors.put("lightsteelblue",        new Color(176, 196, 222) );
		extendedColors.put("lightyellow",           new Color(255, 255, 224) );
		extendedColors.put("lime",                  new Color(0, 255, 0) );
		extendedColors.put("limegreen",             new Color(50, 205, 50) );
		extendedColors.put("linen",                 new Color(250, 240, 230) );
		extendedColors.put("magenta",               new Color(255, 0, 255) );
		extendedColors.put("maroon",                new Color(128, 0, 0) );
		extendedColors.put("mediumaquamarine",      new Color(102, 205, 170) );
		extendedColors.put("mediumblue",            new Color(0, 0, 205) );
		extendedColors.put("mediumorchid",          new Color(186, 85, 211) );
		extendedColors.put("mediumpurple",          new Color(147, 112, 219) );
		extendedColors.put("mediumseagreen",        new Color(60, 179, 113) );
		extendedColors.put("mediumslateblue",       new Color(123, 104, 238) );
		extendedColors.put("mediumspringgreen",     new Color(0, 250, 154) );
		extendedColors.put("mediumturquoise",       new Color(72, 209, 204) );
		extendedColors.put("mediumvioletred",       new Color(199, 21, 133) );
		extendedColors.put("midnightblue",          new Color(25, 25, 112) );
		extendedColors.put("mintcream",             new Color(245, 255, 250) );
		extendedColors.put("mistyrose",             new Color(255, 228, 225) );
		extendedColors.put("moccasin",              new Color(255, 228, 181) );
		extendedColors.put("navajowhite",           new Color(255, 222, 173) );
		extendedColors.put("navy",                  new Color(0, 0, 128) );
		extendedColors.put("oldlace",               new Color(253, 245, 230) );
		extendedColors.put("olive",                 new Color(128, 128, 0) );
		extendedColors.put("olivedrab",             new Color(107, 142, 35) );
		extendedColors.put("orange",                new Color(255, 165, 0) );
		extendedColors.put("orangered",             new Color(255, 69, 0) );
		extendedColors.put("orchid",                new Color(218, 112, 214) );
		extendedColors.put("palegoldenrod",         new Color(238, 232, 170) );
		extendedColors.put("palegreen",             new Color(152, 251, 152) );
		extendedColors.put("paleturquoise",         new Color(175, 238, 238) );
		extendedColors.put("palevioletred",         new Color(219, 112, 147) );
		extendedColors.put("papayawhip",            new Color(255, 239, 213) );
		extendedColors.put("peachpuff",             new Color(255, 218, 185) );
		extendedColors.put("peru",                  new Color(205, 133, 63) );
		extendedColors.put("pink",                  new Color(255, 192, 203) );
		extendedColors.put("plum",                  new Color(221, 160, 221) );
		extendedColors.put("powderblue",            new Color(176, 224, 230) );
		extendedColors.put("purple",                new Color(128, 0, 128) );
		extendedColors.put("red",                   new Color(255, 0, 0) );
		extendedColors.put("rosybrown",             new Color(188, 143, 143) );
		extendedColors.put("royalblue",             new Color(65, 105, 225) );
		extendedColors.put("saddlebrown",           new Color(139, 69, 19) );
		extendedColors.put("salmon",                new Color(250, 128, 114) );
		extendedColors.put("sandybrown",            new Color(244, 164, 96) );
		extendedColors.put("seagreen",              new Color(46, 139, 87) );
		extendedColors.put("seashell",              new Color(255, 245, 238) );
		extendedColors.put("sienna",                new Color(160, 82, 45) );
		extendedColors.put("silver",                new Color(192, 192, 192) );
		extendedColors.put("skyblue",               new Color(135, 206, 235) );
		extendedColors.put("slateblue",             new Color(106, 90, 205) );
		extendedColors.put("slategray",             new Color(112, 128, 144) );
		extendedColors.put("slategrey",             new Color(112, 128, 144) );
		extendedColors.put("snow",                  new Color(255, 250, 250) );
		extendedColors.put("springgreen",           new Color(0, 255, 127) );
		extendedColors.put("steelblue",             new Color(70, 130, 180) );
		extendedColors.put("tan",                   new Color(210, 180, 140) );
		extendedColors.put("teal",                  new Color(0, 128, 128) );
		extendedColors.put("thistle",               new Color(216, 191, 216) );
		extendedColors.put("tomato",                new Color(255, 99, 71) );
		extendedColors.put("turquoise",             new Color(64, 224, 208) );
		extendedColors.put("violet",                new Color(238, 130, 238) );
		extendedColors.put("wheat",                 new Color(245, 222, 179) );
		extendedColors.put("white",                 new Color(255, 255, 255) );
		extendedColors.put("whitesmoke",            new Color(245, 245, 245) );
		extendedColors.put("yellow",                new Color(255, 255, 0) );
		extendedColors.put("yellowgreen",           new Color(154, 205, 50) );
	}
	
	/**
	 * Get a <code>Color</code> based on a color string color specification. Parses 3- and 6-character
	 * hexadecimal RGB specifications, as well as named HTML colors.
	 * Transparent colors are not allowed.
	 * @param value the color specification to be parsed.
	 * @return a <code>Color</code> as specified in <code>value</code>.
	 */
	public static Color getColor(String value)
	{
		return getColor(value, false);
	}
	
	/**
	 * Get a <code>Color</code> based on a color string color specification. Parses 3- and 6-character
	 * hexadecimal RGB specifications, as well as named HTML colors.
	 * Reads and honors the transparency specification for HSLA and RGBA colors.
	 * @param value the color specification to be parsed.
	 * @param allowTransparent Allows colors to be transparent. Use for background colors.
	 * @return a <code>Color</code> as specified in <code>value</code>.
	 */
	public static Color getColor(String value, boolean allowTransparent)
	{
		// Null, empty and all-blank specs all yield null rather than an exception.
		if (value == null || value.trim().length() == 0) return null;
		// Trimming and lowercasing here lets " RED " and "Red" match the lowercase map keys and
		// the "#", "rgb" and "hsl" prefixes.
		value = value.trim().toLowerCase();
		
		// css3 introduces these new color function codes
		if (value.equals("transparent")) {if (!allowTransparent) return null; else value = "rgba(0,0,0,0)";}
		
		// The current text color isn't known here, so this keyword yields null and the caller
		// keeps its own color.
		if (value.equals("currentcolor")) return null;
		
		// Any parse failure below (bad hex, non-integer argument, bad alpha) is turned into a null
		// result instead of propagating.
		try
		{
			// The hash test must run before the map lookups, since no color name starts with "#".
			if (value.startsWith("#"))
				return getHashColor(value);
			// This prefix test also catches "rgba(" and "hsla(", which share the same parser.
			if (value.startsWith("rgb") || value.startsWith("hsl"))
				return getFunctionColor(value, allowTransparent);
		
			// Basic names are checked first, but both maps give the same RGB for every basic name,
			// so the order doesn't change the result.
			Color result = basicColors.get(value);
			if (result != null) return result;
			result = extendedColors.get(value);
			if (result != null) return result;
		}
		catch (Exception e) {return null;}
		
		//There was no color spec
		return null;
	}
	
	/**
	 * Get a color from the static field of the <code>Color</code> class
	 * whose name is the uppercase version of the value passed in.
	 * @param name the color name
	 * @return the matching <code>Color</code>, or null if there is none
	 */
	@SuppressWarnings("unused")
	private static Color getFieldColor(String name)
	{
		// Color's public static fields hold Color objects, so the cast normally succeeds; a
		// missing field is logged and null is returned.
		try {return (Color)(Color.class.getField(name.toUpperCase()).get(null));}
		catch (NoSuchFieldException e) {System.err.println(name + ".toUpperCase() isn't a Color field");}
		catch (SecurityException e) {e.printStackTrace();}
		catch (IllegalArgumentException e) {e.printStackTrace();}
		catch (IllegalAccessException e) {e.printStackTrace();}
		catch (ClassCastException e) {}
		return null;
	}
	
	/**
	 * Get a <code>Color</code> based on a rgb(x,y,z) or hsl(x,y,z) color specification.
	 * Components can be numbers 0-255 or 0-360 for rgb or hsl, respectively.
	 * Percentages are accepted as well for both types of color spec.
	 * Also handles RGBA or HSLA color specifications including an alpha value.
	 * @param value rgb(x,y,z) or hsl(x,y,z)
	 * @param allowAlpha handles rgba or hsla color functions
	 * @return the <code>Color</code> object
	 */
	private static Color getFunctionColor(String value, boolean allowAlpha)
	{
		// Only the first "(" and first ")" count, so nested parentheses are not supported.
		int left = value.indexOf("(");
		int right = value.indexOf(")");
		// A "(" at index 0 would leave no function name, so it is rejected the same way as a
		// missing parenthesis.
		if (left <= 0 || right <= 0) return null; // you have to wrap the arguments!
		
		// Blank arguments are trimmed later by the component parsers; an empty argument reaches
		// Integer.parseInt, which throws, and getColor turns that into null.
		String[] argStrings = value.substring(left+1, right).trim().split(",");
		// The argument count is checked, not the function name, so "rgb(1,2,3,0.5)" is read as
		// RGBA too.
		if (argStrings.length != 3 && argStrings.length != 4) return null; // there must be exactly 3 or 4 arguments
		
		// if this is an rgba() color, let's grab the alpha channel (if there is one)
		int alpha = 0xff;
		// With three arguments alpha stays 0xff (opaque); a fourth argument is clamped to 0.0..1.0
		// and scaled to 0..255.
		if (argStrings.length == 4)
			alpha = getFunctionAlpha(argStrings[3]);
		
		// Even an alpha of 0.99 (which becomes 252) counts as transparent and is rejected when
		// transparency isn't allowed.
		if (!allowAlpha && alpha < 0xff) return null;

		// Anything that doesn't start with "rgb" started with "hsl", because getColor only sends
		// those two prefixes here.
		if (value.startsWith("rgb"))
		{
			// Each channel is clamped to 0..255, and a percentage is scaled, so "50%" becomes 127.
			int red = getFunctionComponent(argStrings[0], 255);
			int green = getFunctionComponent(argStrings[1], 255);
			int blue = getFunctionComponent(argStrings[2], 255);
			return new Color(red, green, blue, alpha);
		}
		else
			return hslColor(value, argStrings, alpha);
	}
	
	/**
	 * Find the right Color for an HSL color definition.
	 * @param value the HSL color specification String
	 * @param argStrings the split parameter strings in that String
	 * @param alpha the specified alpha value (or 0xff if none was specified)
	 * @return the requested <code>Color</code> object.
	 */
	private static Color hslColor(String value, String[] argStrings, int alpha)
	{
		// determine what kind of argument is in each position
		int hueInt = getFunctionComponent(argStrings[0], 360);
		// Saturation and lightness use a scale of 1000, so "50%" becomes 500 and then 0.5; this
		// keeps three decimal digits before the float division.
		int satInt = getFunctionComponent(argStrings[1], 1000);
		int lumInt = getFunctionComponent(argStrings[2], 1000);
		
		// convert the ints to floats
		float hue = ((float)hueInt) / 360f;
		float sat = ((float)satInt) / 1000f;
		float lum = ((float)lumInt) / 1000f;
		
		// Zero lightness is always black, whatever the hue or saturation; returning early also
		// avoids dividing 0 by 0 when saturation is derived below.
		if (lum == 0f) return Color.black;
		
		// convert HSL to HSB: brightness = lum + chroma, saturation = 2 * chroma / brightness
		float chroma = sat * ((lum <= 0.5) ? lum : (1.0f - lum));
		// lum is above 0 here, so the denominator lum + chroma is always positive.
		float saturation = (2*chroma) / (lum + chroma);
		// Color.HSBtoRGB sets the top byte to 0xff, so alpha is ORed in only when it is below
		// 0xff.
		int rgb = Color.HSBtoRGB(hue, saturation, lum + chroma);
		if (alpha < 0xff)
			return new Color((rgb & 0x00ffffff) | (alpha<<24), true);
		else
			return new Color(rgb);
	}
	
	/**
	 * Get a color from a hex string in #xxxxxx format. Will work with odd-length strings. 
	 * @param value the color specification.
	 * @return the requested Color object
	 */
	private static Color getHashColor(String value)
	{
		// A 3-digit shorthand is doubled per digit, so "#abc" becomes "#aabbcc"; other lengths are
		// passed to Color.decode as they are.
		if (value.length() == 4)
		{
			char c1 = value.charAt(1);
			char c2 = value.charAt(2);
			char c3 = value.charAt(3);
			value = "#" + c1 + c1 + c2 + c2 + c3 + c3;
		}
		// Color.decode throws NumberFormatException on non-hex input; getColor catches it and
		// returns null.
		return Color.decode("0x" + value.substring(1).trim());
	}
	
	/**
	 * Get an alpha component from a 0.0000 to 1.0000 value
	 * @param valueString the alpha value string
	 * @return the alpha component, 0 to 255
	 */
	private static int getFunctionAlpha(String valueString)
	{
		// A non-number throws NumberFormatException here, and getColor turns it into null.
		double alphaPercent = Double.parseDouble(valueString.trim()); // snag the alpha bytes

		// just checking the bounds of the alpha
		alphaPercent = Math.max(alphaPercent, 0.0);
		// The result is truncated, not rounded, so 0.5 gives 127 and 1.0 gives 255.
		alphaPercent = Math.min(alphaPercent, 1.0);

		// can't have fractional alpha; determine the value from the percentage
		return (int)(0xff * alphaPercent);
	}

	/**
	 * A component can either be:
	 * <ol><li>a NUMBER string</li><li>a NUMBER% string; or</li></ol>
	 * @param valueString the string to evaluate--NUMBER or NUMBER%
	 * @param multiplier multiplied by divided by 100 if <code>valueString</code> is a "%" value--255 or 360 for color components
	 * @return the int value of the component
	 */
	private static int getFunctionComponent(String valueString, int multiplier)
	{
		// Only integers are accepted; "12.5" or "12.5%" throws, and the caller's try turns that
		// into null.
		int component;  // the component we're assembling
		valueString = valueString.trim();
		
		if (valueString.endsWith("%"))
		{
			String percentString = valueString.substring(0, valueString.length() - 1).trim();
			// Worked example: "50%" with multiplier 255 gives (50 / 100.0) * 255 = 127.5, which
			// truncates to 127.
			component = (int)((Integer.parseInt(percentString) / 100.0f) * multiplier);
		}
		else
			component = Integer.parseInt(valueString);

		// clamp the value between 0 and the multiplier
		component = Math.max(component, 0);
		// Plain numbers above the multiplier are clamped too, so rgb(300,0,0) gives a red of 255.
		component = Math.min(component, multiplier);
		
		return component;
	}
}

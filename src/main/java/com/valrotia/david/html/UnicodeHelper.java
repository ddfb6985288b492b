package com.valrotia.david.html;

import java.util.HashMap;
import java.util.Set;

/**
 *
 * Helper class for some mundane Unicode tasks, such as converting
 * non-breaking spaces and bullet strings in HTML into plain text.
 */
public class UnicodeHelper {

    // Map of special Unicode characters to string replacements.
    private static HashMap<Character, String> fixTextMap
        = new HashMap<Character, String>();

    // Bullets for unordered lists
    private static final String DISC_BULLET_CHAR    = " \u00B7 ";
    /**
     * Circle and square bullets have only a leading space, unlike the disc bullet.
     */
    private static final String CIRCLE_BULLET_CHAR  = " \u00B0";
    private static final String SQUARE_BULLET_CHAR  = " \u25A0";

    /**
     * Replaces common special Unicode characters with plain-text
     * equivalents.
     * @param s
     * @return
     */
    public static String fixTextForRendering(String s) {
        // Null and empty input are returned unchanged.
        if(s == null || s.length() == 0)
            return s;

        // Filled lazily on first use; the map is unsynchronized, so two threads calling at once
        // can race on this fill and the iteration below.
        if(fixTextMap.size() == 0) {
            fixTextMap.put((char)0xA0, " ");        // non-breaking space
            fixTextMap.put((char)0x2002, " ");      // en space
            fixTextMap.put((char)0x2003, "  ");     // em space
            fixTextMap.put((char)0x2009, " ");      // thin space
            fixTextMap.put((char)0x2026, "...");    // hellip
            fixTextMap.put((char)0x2018, "'");      // left single quote
            fixTextMap.put((char)0x2019, "'");      // right single quote
            fixTextMap.put((char)0x201C, "\"");     // left double quote
            fixTextMap.put((char)0x201D, "\"");     // right double quote
            fixTextMap.put((char)0x2013, "-");      // ndash
            fixTextMap.put((char)0x2014, "--");     // mdash
            fixTextMap.put((char)0x2022, "\u00b7"); // bullet
            fixTextMap.put((char)0x2122, "tm");     // trademark
        }

        // Single character replacements are done char for char
        Set<Character> keys = fixTextMap.keySet();
        for(Character ch : keys) {
            String repl = fixTextMap.get(ch);
            // One-character replacements use the char overload; longer ones such as "..." or "--"
            // need the string overload.
            if(repl.length() == 1)
                s = s.replace(ch.charValue(), repl.charAt(0));
            else
                s = s.replace(ch.toString(), repl);
        }

        return s;
    }

    public static final String getDiscBulletCharacter() {
        return DISC_BULLET_CHAR;
    }
    public static final String getCircleBulletCharacter() {
        return CIRCLE_BULLET_CHAR;
    }
    public static final String getSquareBulletCharacter() {
        return SQUARE_BULLET_CHAR;
    }

}

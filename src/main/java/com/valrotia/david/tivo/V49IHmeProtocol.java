/*
 * Holds the constants that V49BApplication and its factory use on top of the base HME protocol:
 * the offered version, text render limits, extra resource status codes, key codes, font and sound
 * resource ids, and HTTP header names. Key codes for printable characters are built as
 * KEY_OPT_ASCII_OFFSET plus the character's ASCII code.
 */
package com.valrotia.david.tivo;

import com.tivo.hme.sdk.IHmeProtocol;

/**
 * extends IHmeProtocol with constants for HME protocol version 49
 */
public interface V49IHmeProtocol extends IHmeProtocol {

    /**
     * 49 is 0x0031, the version named in the heading below; the factory sends it as major 0, minor
     * 49.
     */
    public static final int VERSION_0_49 = 49;
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //PROTOCOL VERSION 0x0031

    public static final int LIMIT_TEXT_RENDER_WIDTH = 1920;
    /**
     * Compared with the 640 by 480 base used for the width and height multipliers, 1920 by 1080 is
     * 3 times the width and 2.25 times the height.
     */
    public static final int LIMIT_TEXT_RENDER_HEIGHT = 1080;
    /**
     * Follow the error status 10 that V49BApplication checks in its resource error handling.
     */
    public static final int RSRC_STATUS_END = 11;
    public static final int RSRC_STATUS_BUFFER_OVERFLOW = 12;
    public static final int KEY_OPT_ZOOM = 22;
    public static final int KEY_OPT_ON_DEMAND = 30;
    public static final int KEY_OPT_ACTION_A = 56;
    public static final int KEY_OPT_ACTION_B = 57;
    public static final int KEY_OPT_ACTION_C = 58;
    public static final int KEY_OPT_ACTION_D = 59;

    /**
     * Both names share 65, so a key event carrying 65 matches either, and the two cannot both be
     * case labels in one switch.
     */
    public static final int KEY_OPT_BACKSPACE = 65;
    public static final int KEY_OPT_BACK = 65;
    public static final int KEY_OPT_META_SELECT = 70;
    public static final int KEY_OPT_LSHIFT = 71;
    public static final int KEY_OPT_RSHIFT = 72;
    public static final int KEY_OPT_LMETA = 73;
    public static final int KEY_OPT_RMETA = 74;
    public static final int KEY_OPT_CAPS = 75;

    public static final int KEY_OPT_KBDUP = 2;
    public static final int KEY_OPT_KBDDOWN = 3;
    public static final int KEY_OPT_KBDLEFT = 4;
    public static final int KEY_OPT_KBDRIGHT = 5;
    public static final int KEY_OPT_KBDENTER = 6;
    public static final int KEY_OPT_ESCAPE = 28;


    /**
     * Every constant from here to KEY_OPT_DELETE equals 0, so comparisons cannot tell them apart;
     * the same holds for the zero-valued block below.
     */
    public static final int KEY_OPT_LCONTROL = 0;
    public static final int KEY_OPT_RCONTROL = 0;
    public static final int KEY_OPT_PAGEUP = 0;
    public static final int KEY_OPT_PAGEDOWN = 0;
    public static final int KEY_OPT_HOME = 0;
    public static final int KEY_OPT_INSERT = 0;
    public static final int KEY_OPT_DELETE = 0;

    public static final int KEY_OPT_DELIMITER = 13;

    public static final int KEY_OPT_CC_ON = 0;
    public static final int KEY_OPT_CC_OFF = 0;
    public static final int KEY_OPT_ASPECT_CORRECTION_FULL = 0;
    public static final int KEY_OPT_ASPECT_CORRECTION_PANEL = 0;
    public static final int KEY_OPT_ASPECT_CORRECTION_ZOOM = 0;
    public static final int KEY_OPT_ASPECT_CORRECTION_WIDE_ZOOM = 0;
    public static final int KEY_OPT_VIDEO_MODE_FIXED_480i = 0;
    public static final int KEY_OPT_STANDBY = 0;
    /**
     * The only constant in this block that is not 0.
     */
    public static final int KEY_OPT_DIRECTV = 1;
    public static final int KEY_OPT_NOWSHOWING = 0;
    public static final int KEY_OPT_LIST = 0;


    /**
     * 0x10000 is 65536, so each character code is offset by it.
     */
    public static final int KEY_OPT_ASCII_OFFSET = 0x10000;
    /**
     * 65568 is 65536 + 32, the ASCII space; the next two lines follow as 32 + 1 and 32 + 2.
     */
    public static final int KEY_OPT_ASCII_SPACE = 65568;
    public static final int KEY_OPT_ASCII_EXCLAMATION = 65569;
    public static final int KEY_OPT_ASCII_DOUBLEQUOTE = 65570;

    /**
     * For example, 65536 + 35 gives 65571; subtracting KEY_OPT_ASCII_OFFSET from a key code gives
     * back the character code.
     */
    public static final int KEY_OPT_ASCII_HASH = KEY_OPT_ASCII_OFFSET + 35;
    public static final int KEY_OPT_ASCII_DOLLAR = KEY_OPT_ASCII_OFFSET + 36;
    public static final int KEY_OPT_ASCII_PERCENT = KEY_OPT_ASCII_OFFSET + 37;
    public static final int KEY_OPT_ASCII_AMPERSAND = KEY_OPT_ASCII_OFFSET + 38;
    public static final int KEY_OPT_ASCII_QUOTE = KEY_OPT_ASCII_OFFSET + 39;
    public static final int KEY_OPT_ASCII_LPAREN = KEY_OPT_ASCII_OFFSET + 40;
    public static final int KEY_OPT_ASCII_RPAREN = KEY_OPT_ASCII_OFFSET + 41;
    public static final int KEY_OPT_ASCII_ASTERISK = KEY_OPT_ASCII_OFFSET + 42;
    public static final int KEY_OPT_ASCII_PLUS = KEY_OPT_ASCII_OFFSET + 43;
    public static final int KEY_OPT_ASCII_COMMA = KEY_OPT_ASCII_OFFSET + 44;
    public static final int KEY_OPT_ASCII_MINUS = KEY_OPT_ASCII_OFFSET + 45;
    public static final int KEY_OPT_ASCII_PERIOD = KEY_OPT_ASCII_OFFSET + 46;
    public static final int KEY_OPT_ASCII_SLASH = KEY_OPT_ASCII_OFFSET + 47;
    public static final int KEY_OPT_ASCII_COLON = KEY_OPT_ASCII_OFFSET + 58;
    public static final int KEY_OPT_ASCII_SEMICOLON = KEY_OPT_ASCII_OFFSET + 59;
    public static final int KEY_OPT_ASCII_LESS = KEY_OPT_ASCII_OFFSET + 60;
    public static final int KEY_OPT_ASCII_EQUALS = KEY_OPT_ASCII_OFFSET + 61;
    public static final int KEY_OPT_ASCII_GREATER = KEY_OPT_ASCII_OFFSET + 62;
    public static final int KEY_OPT_ASCII_QUESTION = KEY_OPT_ASCII_OFFSET + 63;
    public static final int KEY_OPT_ASCII_AT = KEY_OPT_ASCII_OFFSET + 64;
    /**
     * Only A and Z are declared; B through Y are KEY_OPT_ASCII_OFFSET plus 66 through 89.
     */
    public static final int KEY_OPT_ASCII_A_UPPER = KEY_OPT_ASCII_OFFSET + 65;

    public static final int KEY_OPT_ASCII_Z_UPPER = KEY_OPT_ASCII_OFFSET + 90;
    public static final int KEY_OPT_ASCII_LBRACKET = KEY_OPT_ASCII_OFFSET + 91;
    public static final int KEY_OPT_ASCII_BACKSLASH = KEY_OPT_ASCII_OFFSET + 92;
    public static final int KEY_OPT_ASCII_RBRACKET = KEY_OPT_ASCII_OFFSET + 93;
    public static final int KEY_OPT_ASCII_CIRCUMFLEX = KEY_OPT_ASCII_OFFSET + 94;
    public static final int KEY_OPT_ASCII_UNDERSCORE = KEY_OPT_ASCII_OFFSET + 95;
    public static final int KEY_OPT_ASCII_BACKQUOTE = KEY_OPT_ASCII_OFFSET + 96;
    /**
     * Lowercase letters sit 32 above the uppercase ones, so b through y are KEY_OPT_ASCII_OFFSET
     * plus 98 through 121.
     */
    public static final int KEY_OPT_ASCII_A_LOWER = KEY_OPT_ASCII_OFFSET + 97;

    public static final int KEY_OPT_ASCII_Z_LOWER = KEY_OPT_ASCII_OFFSET + 122;
    public static final int KEY_OPT_ASCII_LBRACE = KEY_OPT_ASCII_OFFSET + 123;
    public static final int KEY_OPT_ASCII_BAR = KEY_OPT_ASCII_OFFSET + 124;
    public static final int KEY_OPT_ASCII_RBRACE = KEY_OPT_ASCII_OFFSET + 125;
    public static final int KEY_OPT_ASCII_TILDE = KEY_OPT_ASCII_OFFSET + 126;
    /**
     * START and END span 65568 to 65662, covering all 95 printable ASCII characters, both ends
     * included.
     */
    public static final int KEY_OPT_ASCII_START = KEY_OPT_ASCII_SPACE;
    public static final int KEY_OPT_ASCII_END = KEY_OPT_ASCII_TILDE;

    /**
     * V49BApplication.createTrueType maps the three series4 font file names to these ids instead
     * of passing them to the base class.
     */
    public static final int ID_FONT3_TTF = 13;
    public static final int ID_FONT3ITALIC_TTF = 14;
    public static final int ID_FONT3BOLD_TTF = 15;

    public static final int ID_SPEEDUP4_SOUND = 37;

    public static final String HTTP_HEADER_TIVO_ID = "TiVo_TCD_ID";
    public static final String HTTP_HEADER_TIVO_VERSION = "TiVo_SW_VER";

    public static final String HTTP_HEADER_TIVO_DURATION = "X-TiVo-Accurate-Duration";
}

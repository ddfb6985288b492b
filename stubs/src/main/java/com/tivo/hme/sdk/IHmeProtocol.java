// Stand-in, for this project, of the TiVo HME SDK protocol constants (values as the project's callers use them).
package com.tivo.hme.sdk;

/**
 * Key codes and resource layout flags of the HME protocol.
 */
public interface IHmeProtocol {
    int KEY_TIVO = 1;
    int KEY_UP = 2;
    int KEY_DOWN = 3;
    int KEY_LEFT = 4;
    int KEY_RIGHT = 5;
    int KEY_SELECT = 6;
    int KEY_PLAY = 7;
    int KEY_PAUSE = 8;
    int KEY_SLOW = 9;
    int KEY_REVERSE = 10;
    int KEY_FORWARD = 11;
    int KEY_REPLAY = 12;
    int KEY_ADVANCE = 13;
    int KEY_THUMBSUP = 14;
    int KEY_THUMBSDOWN = 15;
    int KEY_VOLUMEUP = 16;
    int KEY_VOLUMEDOWN = 17;
    int KEY_CHANNELUP = 18;
    int KEY_CHANNELDOWN = 19;
    int KEY_MUTE = 20;
    int KEY_RECORD = 21;
    int KEY_WINDOW = 22;
    int KEY_LIVETV = 23;
    int KEY_INFO = 25;
    int KEY_GUIDE = 27;
    int KEY_CLEAR = 28;
    int KEY_ENTER = 29;
    int KEY_NUM0 = 40;
    int KEY_NUM1 = 41;
    int KEY_NUM2 = 42;
    int KEY_NUM3 = 43;
    int KEY_NUM4 = 44;
    int KEY_NUM5 = 45;
    int KEY_NUM6 = 46;
    int KEY_NUM7 = 47;
    int KEY_NUM8 = 48;
    int KEY_NUM9 = 49;

    int RSRC_HALIGN_LEFT = 0x1;
    int RSRC_VALIGN_TOP = 0x10;
    int RSRC_VALIGN_CENTER = 0x20;
    int RSRC_TEXT_WRAP = 0x100;
}

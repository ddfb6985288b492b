// Stand-in, for this project, of the TiVo HME SDK HmeEvent and its kinds (written from the project's callers).
package com.tivo.hme.sdk;

import com.tivo.core.ds.TeDict;

import java.util.HashMap;
import java.util.Map;

/**
 * An event from the receiver, or one the application makes for itself. The opcode tells its kind:
 * 1 device info, 2 application info, 3 resource info, 4 key, 6 font info, 7 init info,
 * 2048 resource status.
 */
public class HmeEvent {
    private final int opcode;
    private final int id;

    protected HmeEvent(int opcode, int id) {
        this.opcode = opcode;
        this.id = id;
    }

    public int getOpCode() {
        return opcode;
    }

    public int getID() {
        return id;
    }

    public String toString() {
        return getClass().getSimpleName() + "(id=" + id + ",opcode=" + opcode + ")";
    }

    /** Receiver device information: "version", "zoneinfo" and the like. */
    public static class DeviceInfo extends HmeEvent {
        private final Map map;

        public DeviceInfo(int id, Map map) {
            super(1, id);
            this.map = map;
        }

        public Map getMap() {
            return map;
        }

        public String toString() {
            return "DeviceInfo" + map;
        }
    }

    /** Application information: errors ("error.code", "error.text", "error.rsrc") and "active". */
    public static class ApplicationInfo extends HmeEvent {
        private final Map map;

        public ApplicationInfo(int id, Map map) {
            super(2, id);
            this.map = map;
        }

        public Map getMap() {
            return map;
        }

        public String toString() {
            return "ApplicationInfo" + map;
        }
    }

    /** Parameters and memento handed to an application that another one transitioned to. */
    public static class InitInfo extends HmeEvent {
        private final TeDict params;
        private final byte[] memento;

        public InitInfo(int id, TeDict params, byte[] memento) {
            super(7, id);
            this.params = params;
            this.memento = memento;
        }

        public TeDict getParams() {
            return params;
        }

        public byte[] getMemento() {
            return memento;
        }
    }

    /** A key of the remote or keyboard: action 1 press, 2 repeat, 3 release. */
    public static class Key extends HmeEvent {
        private final int action;
        private final int code;
        private final long rawcode;

        public Key(int id, int action, int code, long rawcode) {
            super(4, id);
            this.action = action;
            this.code = code;
            this.rawcode = rawcode;
        }

        public int getAction() {
            return action;
        }

        public int getCode() {
            return code;
        }

        public long getRawCode() {
            return rawcode;
        }

        public String toString() {
            String name = action == 1 ? "press" : action == 2 ? "repeat" : action == 3 ? "release" : "action " + action;
            return "Key(" + name + ", code=" + code + ", rawcode=" + rawcode + ")";
        }
    }

    /** Status (opcode 2048) or information (opcode 3) about a resource. */
    public static class ResourceInfo extends HmeEvent {
        private static final String[] NAMES = {"unknown", "connecting", "connected", "loading", "ready",
            "playing", "paused", "seeking", "closed", "complete", "error", "end", "buffer overflow"};
        private final Resource resource;
        private final int status;
        private final Map map;

        public ResourceInfo(int opcode, int id, Resource resource, int status, Map map) {
            super(opcode, id);
            this.resource = resource;
            this.status = status;
            this.map = map;
        }

        /** A status change of the resource with this id, as the application reports it itself. */
        public ResourceInfo(int id, int status, Map map) {
            this(2048, id, null, status, map);
        }

        public Resource getResource() {
            return resource;
        }

        public int getStatus() {
            return status;
        }

        public Map getMap() {
            return map;
        }

        public static String statusToString(int status) {
            return status >= 0 && status < NAMES.length ? NAMES[status] : String.valueOf(status);
        }

        public String toString() {
            return getID() + (getOpCode() == 3 ? ".RSRC_INFO(" : ".RSRC_STATUS(") + statusToString(status) + ")" + (map == null ? "" : map);
        }
    }

    /** Metrics of a font created with flags 3. */
    public static class FontInfo extends HmeEvent {
        private final float ascent;
        private final float descent;
        private final float height;
        private final float lineGap;
        private final Map glyphs;

        public FontInfo(int id, float ascent, float descent, float height, float lineGap, Map glyphs) {
            super(6, id);
            this.ascent = ascent;
            this.descent = descent;
            this.height = height;
            this.lineGap = lineGap;
            this.glyphs = glyphs == null ? new HashMap() : glyphs;
        }

        public float getAscent() {
            return ascent;
        }

        public float getDescent() {
            return descent;
        }

        public float getHeight() {
            return height;
        }

        public float getLineGap() {
            return lineGap;
        }

        public GlyphInfo getGlyphInfo(char c) {
            return (GlyphInfo) glyphs.get(Character.valueOf(c));
        }

        /** The sum of the advances of the string's characters; unknown characters count 0. */
        public int measureTextWidth(String text) {
            float width = 0;
            for (int i = 0; i < text.length(); i++) {
                GlyphInfo glyph = getGlyphInfo(text.charAt(i));
                if (glyph != null) {
                    width += glyph.getAdvance();
                }
            }
            return Math.round(width);
        }

        /** Metrics of one character. */
        public static class GlyphInfo {
            private final char c;
            private final float advance;
            private final float boundingWidth;

            public GlyphInfo(char c, float advance, float boundingWidth) {
                this.c = c;
                this.advance = advance;
                this.boundingWidth = boundingWidth;
            }

            public float getAdvance() {
                return advance;
            }

            public float getBoundingWidth() {
                return boundingWidth;
            }

            public String toString() {
                return c + ":" + advance;
            }
        }
    }

    /** The receiver's resolutions: the one it renders at and the one it prefers. */
    public static class ResolutionInfo extends HmeEvent {
        private final Resolution rendering;
        private final Resolution preferred;

        public ResolutionInfo(int id, Resolution rendering, Resolution preferred) {
            super(8, id);
            this.rendering = rendering;
            this.preferred = preferred;
        }

        public Resolution getRenderingResolution() {
            return rendering;
        }

        public Resolution getPreferredRenderingResolution() {
            return preferred;
        }

        public String toString() {
            return "ResolutionInfo(rendering=" + rendering + ",preferred=" + preferred + ")";
        }
    }
}

/*
 * Measures and draws text for two font slots, each of which is either the device default font
 * (kind -1), a system Font (kind 1), or a bitmap font (kind 0) cut from an image sheet. The static
 * block fills metrics for kind 1 slots, and load() fills them for kind 0 slots. When
 * GameScreen.useBitmapFont is false, or the slot is not kind 0, measuring and drawing fall through
 * to a system Font. For bitmap slots, load() must run before drawText shows anything. findGlyph
 * binary-searches each slot's character table, so that table has to be sorted ascending.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    /**
     * Per slot, one sprite per character, in the same order as charTables; null means the bitmap
     * font is not loaded.
     */
    private static Sprite[][] glyphSets = new Sprite[2][];
    private static char[][] charTables = new char[2][];
    private static int[] glyphSpacings = new int[2];

    /**
     * These metrics are public and shared by both paths: the static block sets them for kind 1
     * slots and load() sets them for kind 0 slots.
     */
    public static int[] cellWidths = new int[2];
    public static int[] lineHeights = new int[2];
    public static int[] baselines = new int[2];

    static {
        // fontYOffsets holds a top and bottom padding pair per font. For example, top 2, bottom 1
        // and a font height of 14 give a line height of 17, and the baseline moves down by the
        // bottom pad. The width of 'W' serves as the cell width.
        for (int i = 0; i < 2; i++) {
            if (GameScreen.fontKinds[i] == 1) {
                int fi = GameScreen.fontIndices[i << 1];
                int top = GameScreen.fontYOffsets[fi << 1];
                int bot = GameScreen.fontYOffsets[(fi << 1) + 1];
                lineHeights[i] = top + bot + GameScreen.fonts[fi].getHeight();
                baselines[i] = bot + GameScreen.fonts[fi].getBaselinePosition();
                cellWidths[i] = GameScreen.fonts[fi].charWidth('W');
            }
        }

        // Table of accented lower/upper case letter pairs; not used afterwards
        char[] fcm = new char[]{
                0x010D, 0x010C,
                0x017E, 0x017D,
                0x016F, 0x016E,
                0x0159, 0x0158,
                0x00E9, 0x00C9,
                0x00E0, 0x00C0,
                0x00F3, 0x00D3,
                0x00E7, 0x00C7,
                0x00E3, 0x00C3,
                0x00E1, 0x00C1,
                0x00FA, 0x00DA,
                0x00ED, 0x00CD,
                0x00F1, 0x00D1,
                0x00E2, 0x00C2,
                0x00EA, 0x00CA,
                0x00EE, 0x00CE,
                0x00F4, 0x00D4,
                0x00FB, 0x00DB,
                0x00F6, 0x00D6,
                0x00E8, 0x00C8,
                0x00F2, 0x00D2,
                0x00FC, 0x00DC,
                0x00E4, 0x00C4,
                0x00F5, 0x00D5,
                0x00F9, 0x00D9,
                0x00EC, 0x00CC,
        };
    }

    public static final boolean isLoaded(int i) {
        return glyphSets[i] != null;
    }

    public static final void load(int i) {
        // Only kind 0 slots load, and a slot that already has glyphs is not read again.
        if (GameScreen.fontKinds[i] != 0 || glyphSets[i] != null) {
            return;
        }
        try {
            // fontIndices holds two entries per slot: the font index, then a mask or colour value.
            // fontTypes holds two per font: the sheet resource, then the metrics resource.
            int fontIdx = GameScreen.fontIndices[i << 1];
            int resId = GameScreen.fontTypes[(fontIdx << 1) + 1];
            byte[] data = Resources.load(resId);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

            // The header is four signed bytes. For example, a line height of 12 and a y offset of
            // 3 give a baseline of 9.
            glyphSpacings[i] = dis.readByte();
            cellWidths[i] = dis.readByte();
            lineHeights[i] = dis.readByte();
            byte yOff = dis.readByte();
            baselines[i] = lineHeights[i] - yOff;

            // The count is one unsigned byte (0..255). findGlyph indexes the glyphs by position in
            // the UTF string, so that string must have count characters in ascending order.
            int charCount = dis.read();
            String chars = dis.readUTF();
            charTables[i] = chars.toCharArray();

            byte[] widths = new byte[charCount];
            short[] pixelCoords = new short[charCount * 2];

            // All widths come first, then one x,y short pair per glyph giving its position on the
            // sheet.
            for (int j = 0; j < charCount; j++) {
                widths[j] = dis.readByte();
            }
            for (int j = 0; j < charCount * 2; j++) {
                pixelCoords[j] = dis.readShort();
            }

            Sprite sheet;
            int baseResId = GameScreen.fontTypes[fontIdx << 1];
            byte[] baseData = Resources.load(baseResId);
            int maskResId = GameScreen.fontIndices[(i << 1) + 1];

            // A mask id of -1 uses the sheet as is; any other id merges that resource into the
            // sheet first.
            if (maskResId == -1) {
                sheet = new Sprite(baseData);
            } else {
                byte[] maskData = Resources.load(maskResId);
                sheet = new Sprite(App.mergeImages(baseData, maskData));
            }

            // Each glyph is a region of the shared sheet image, as wide as its width entry and as
            // tall as the whole line.
            Sprite[] set = new Sprite[charCount];
            for (int j = 0; j < set.length; j++) {
                int w = widths[j];
                int ux = pixelCoords[j << 1];
                int vy = pixelCoords[(j << 1) + 1];
                set[j] = new Sprite(sheet, ux, vy, w, lineHeights[i]);
            }
            // The set is stored only after every glyph is built, so an exception part way leaves
            // the slot unloaded. isLoaded is then the only sign of failure, since the exception is
            // swallowed.
            glyphSets[i] = set;
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * The metrics are kept, so widths can still be measured after unloading.
     */
    public static final void unload(int i) {
        glyphSets[i] = null;
        charTables[i] = null;
    }

    /**
     * Binary search over the half-open range [lo, hi), returning the index or -1. For table "ABC"
     * and 'C': mid 1 holds 'B', so lo becomes 1; mid 2 holds 'C', so it returns 2. For 'D' the
     * range shrinks to lo 2, and 'C' != 'D' gives -1. An empty table gives -1 at once.
     */
    public static final int findGlyph(int fontIdx, char ch) {
        int lo = 0, hi = charTables[fontIdx].length;
        while (true) {
            int mid = ((hi - lo) >> 1) + lo;
            // The loop ends once the range narrows to one entry, the one at lo, which is compared
            // last.
            if (mid == lo) return lo < hi && charTables[fontIdx][lo] == ch ? lo : -1;
            char c = charTables[fontIdx][mid];
            if (c == ch) return mid;
            if (c > ch) hi = mid;
            else lo = mid;
        }
    }

    /**
     * A glyph's width plus the slot spacing. An unknown character counts as half the cell width.
     */
    public static final int charWidth2(int i, char ch) {
        if (GameScreen.fontKinds[i] == -1)
            return Font.getDefaultFont().charWidth(ch);
        if (!GameScreen.useBitmapFont || GameScreen.fontKinds[i] != 0) {
            Font f = GameScreen.fonts[GameScreen.fontIndices[i << 1]];
            return f.charWidth(ch);
        }
        int g = findGlyph(i, ch);
        if (g != -1) {
            return glyphSets[i][g].width + glyphSpacings[i];
        }
        return cellWidths[i] >> 1;
    }

    public static final int stringWidth2(int i, String s) {
        if (GameScreen.fontKinds[i] == -1)
            return Font.getDefaultFont().stringWidth(s);
        if (!GameScreen.useBitmapFont || GameScreen.fontKinds[i] != 0) {
            Font f = GameScreen.fonts[GameScreen.fontIndices[i << 1]];
            return f.stringWidth(s);
        }
        // Spaces and missing characters add half the cell width, and glyphs add width plus
        // spacing. One spacing is taken off at the end: widths 5 and 6 with spacing 1 give 6 + 7 -
        // 1 = 12. An empty string yields minus the spacing.
        char[] cs = s.toCharArray();
        int w = 0;
        for (int j = 0; j < cs.length; j++) {
            char c = cs[j];
            if (c == ' ') {
                w += cellWidths[i] >> 1;
                continue;
            }
            int idx = findGlyph(i, c);
            if (idx != -1) {
                w += glyphSets[i][idx].width + glyphSpacings[i];
                continue;
            }
            w += cellWidths[i] >> 1;
        }
        return w - glyphSpacings[i];
    }

    /**
     * The flag bits move the point: 1 centres horizontally, 8 right-aligns, 32 lifts by the line
     * height, 64 lifts to the baseline, and 2 (used only without 64) centres vertically.
     */
    public static final void drawText(int i, Graphics g, String str, int x, int y, int flags) {
        if (GameScreen.fontKinds[i] == -1)
            return;
        if (!GameScreen.useBitmapFont || GameScreen.fontKinds[i] != 0) {
            int fi = GameScreen.fontIndices[i << 1];
            Font f = GameScreen.fonts[fi];
            if ((flags & 1) > 0)
                x -= f.stringWidth(str) >> 1;
            else if ((flags & 8) > 0)
                x -= f.stringWidth(str);
            if ((flags & 32) > 0)
                y -= lineHeights[i];
            if ((flags & 64) > 0)
                y -= baselines[i];
            else if ((flags & 2) > 0)
                y -= lineHeights[i] >> 1;
            g.setFont(f);
            // A value of -2 draws a black copy offset by one pixel and then white text on top. -1
            // keeps the current colour, and any other value is used as the RGB colour. Text is
            // drawn top-left and shifted down by the bottom pad.
            int pal = GameScreen.fontIndices[(i << 1) + 1];
            if (pal == -2) {
                g.setColor(0);
                g.drawString(str, x + 1, y + GameScreen.fontYOffsets[(fi << 1) + 1] + 1, 20);
                g.setColor(0xFFFFFF);
            } else if (pal != -1) {
                g.setColor(pal);
            }
            g.drawString(str, x, y + GameScreen.fontYOffsets[(fi << 1) + 1], 20);
            return;
        }
        if (glyphSets[i] == null)
            return;
        int len = str.length();
        char[] cs = str.toCharArray();
        // Alignment uses stringWidth2, so the trailing spacing is not counted.
        if ((flags & 1) > 0)
            x -= stringWidth2(i, str) >> 1;
        else if ((flags & 8) > 0)
            x -= stringWidth2(i, str);
        if ((flags & 32) > 0)
            y -= lineHeights[i];
        if ((flags & 64) > 0)
            y -= baselines[i];
        else if ((flags & 2) > 0)
            y -= lineHeights[i] >> 1;

        for (int j = 0; j < len; j++) {
            char ch = cs[j];
            // Spaces advance half a cell without drawing, matching stringWidth2.
            if (ch == ' ') { x += cellWidths[i] >> 1; continue; }
            int idx = findGlyph(i, ch);
            // A missing glyph is drawn as a white box with the character in the current system
            // font. It advances half a cell, the same as it measured.
            if (idx == -1) {
                g.setColor(0xFFFFFF);
                g.fillRect(x + 1, y + 1, (cellWidths[i] >> 1) - 1, lineHeights[i] - 1);
                g.setColor(0);
                g.drawString("" + ch, x + 1, y + 1, 20);
                x += cellWidths[i] >> 1;
                continue;
            }
            Sprite s = glyphSets[i][idx];
            s.draw(g, x, y);
            x += s.width + glyphSpacings[i];
        }
    }
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font read from a .ssf stream (big-endian):
 * u8 height, u8 padding, s8 spacing, u16 firstChar, u16 count, u8 width[count],
 * then a PNG to the end of the stream holding the glyphs in one row, left to right.
 * Chars outside the sheet are skipped and advance by the width of a space.
 */
public class FontSheet {

    /** Height of a glyph row in pixels. */
    public int height = 1;
    /** Extra pixels between lines. */
    public int padding;
    private int spacing;
    private int firstChar;
    private int[] widths = new int[0];
    private int[] offsets;
    private Image image;

    /**
     * A null or short stream leaves a font that draws nothing.
     */
    public FontSheet(DataInputStream in, int[] palette) {
        try {
            int rowHeight = in.readUnsignedByte();
            padding = in.readUnsignedByte();
            spacing = in.readByte();
            firstChar = in.readUnsignedShort();
            int[] glyphWidths = new int[in.readUnsignedShort()];
            offsets = new int[glyphWidths.length];
            for (int i = 0; i < glyphWidths.length; i++) {
                glyphWidths[i] = in.readUnsignedByte();
                if (i > 0) {
                    offsets[i] = offsets[i - 1] + glyphWidths[i - 1];
                }
            }
            height = rowHeight;
            widths = glyphWidths;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int i = in.read(buffer); i != -1; i = in.read(buffer)) {
                bytes.write(buffer, 0, i);
            }
            in.close();
            byte[] png = bytes.toByteArray();
            if (palette != null) {
                Trig.applyPalette(png, palette);
            }
            image = Image.createImage(png, 0, png.length);
        } catch (Exception e) {
        }
    }

    int charWidth(char c) {
        int i = c - firstChar;
        if (i >= 0 && i < widths.length) {
            return widths[i] + spacing;
        }
        return c == ' ' ? spacing : charWidth(' ');
    }

    int stringWidth(char[] s, int offset, int length) {
        int width = 0;
        for (int i = offset; i < offset + length; i++) {
            width += charWidth(s[i]);
        }
        return width;
    }

    /**
     * One line with (x, y) as the anchor point of the usual MIDP anchors.
     */
    public void drawText(Graphics g, char[] s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s, 0, s.length) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s, 0, s.length);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }
        // Each glyph sets its own clip, so text shows outside the caller's clip; the caller's is put back.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int k = 0; k < s.length; k++) {
            int i = s[k] - firstChar;
            if (i >= 0 && i < widths.length && image != null) {
                g.setClip(x, y, widths[i], height);
                g.drawImage(image, x - offsets[i], y, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(s[k]);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The text wrapped into the box (x, y, w, h), as many lines as fit in h.
     */
    public void drawText(Graphics g, char[] s, int x, int y, int w, int h, int anchor) {
        drawText(g, s, x, y, w, h, anchor, 0, Math.max(1, h / (height + padding)));
    }

    /**
     * The text wrapped to width w, lines firstLine .. firstLine + maxLines - 1, each placed in the
     * box by the horizontal anchor; VCENTER centres the lines drawn in h.
     */
    public void drawText(Graphics g, char[] s, int x, int y, int w, int h, int anchor, int firstLine, int maxLines) {
        drawLines(g, wrapText(s, w), x, y, w, h, anchor, firstLine, maxLines);
    }

    /**
     * As above; when the text has more lines than maxLines, a scroll marker of colour rgb is drawn
     * to the right of the box.
     */
    public void drawText(Graphics g, char[] s, int x, int y, int w, int h, int anchor, int firstLine, int maxLines, int rgb) {
        char[][] lines = wrapText(s, w);
        drawLines(g, lines, x, y, w, h, anchor, firstLine, maxLines);
        if (lines.length > maxLines) {
            g.setColor(rgb);
            g.fillRect(x + w + 3, y + h * firstLine / lines.length, 2, h * maxLines / lines.length);
        }
    }

    private void drawLines(Graphics g, char[][] lines, int x, int y, int w, int h, int anchor, int firstLine, int maxLines) {
        int last = Math.min(lines.length, firstLine + maxLines);
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - (last - firstLine) * (height + padding)) / 2;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x += w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
        }
        for (int i = firstLine; i < last; i++) {
            drawText(g, lines[i], x, y, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP);
            y += height + padding;
        }
    }

    /**
     * Splits the text into lines no wider than width pixels: at '\n', else at the last space that
     * fits (the space is dropped), else inside a word too long for a line.
     */
    public char[][] wrapText(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length) {
            int lastSpace = -1;
            int lineWidth = 0;
            int i = start;
            while (i < text.length && text[i] != '\n') {
                lineWidth += charWidth(text[i]);
                if (lineWidth > width && i > start) {
                    break;
                }
                if (text[i] == ' ') {
                    lastSpace = i;
                }
                i++;
            }
            int end = i;
            int next = i + 1;
            // A '\n' or a space where the line is full is dropped; a word that is cut off moves to
            // the next line whole, unless it alone is wider than the line.
            if (i < text.length && text[i] != '\n' && text[i] != ' ') {
                if (lastSpace > start) {
                    end = lastSpace;
                    next = lastSpace + 1;
                } else {
                    next = i;
                }
            }
            char[] line = new char[end - start];
            System.arraycopy(text, start, line, 0, line.length);
            lines.addElement(line);
            start = next;
        }
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }
}

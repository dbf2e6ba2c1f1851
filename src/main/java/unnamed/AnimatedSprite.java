/*
 * Decodes a sprite sheet from one binary stream and draws its animations. The stream holds region
 * rectangles, then frames built from placed regions, then timed frame sequences, then, for the
 * palette constructor only, a palette block, and last the encoded image, which takes up the rest
 * of the stream. Drawing turns a time into a frame index through a sequence's durations, then
 * draws each of the frame's parts by clipping the whole sheet to one region. The measuring methods
 * overwrite the public bounds fields as a side effect, so those fields hold the most recently
 * measured frame.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite
{

    private int regionCount;
    private int frameCount;
    private int sequenceCount;
    private int paletteCount;
    private Image image;
    /**
     * Written by measureFrameWidth and measureFrameHeight, relative to the frame's anchor point;
     * after construction they hold the bounds of the last frame.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    // four entries per region: source x, source y, width, height
    private short regions[];
    // three entries per frame part: region index, x offset, y offset
    private short frames[][];
    // entry 0 holds the total duration, then pairs of frame index and duration
    private short sequences[][];
    /**
     * Cached unmirrored sizes, one per frame, filled by computeFrameSizes once loading is done.
     */
    private short frameWidths[];
    private short frameHeights[];

    /**
     * Palette index 0 still reads the palette block, so the stream moves on to the image, but it
     * loads the image unchanged. Any exception is printed and swallowed, which can leave the later
     * fields null.
     */
    public AnimatedSprite(DataInputStream in, int paletteIndex)
    {
        try
        {
            readData(in);
            int palette[] = readPalettes(in, paletteIndex);
            if(paletteIndex == 0)
            {
                loadImage(in, null);
            } else
            {
                loadImage(in, palette);
            }
            computeFrameSizes();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Expects a stream with no palette block between the sequence data and the image.
     */
    public AnimatedSprite(DataInputStream in)
    {
        try
        {
            readData(in);
            loadImage(in, null);
            computeFrameSizes();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Every count is an unsigned byte, so there are at most 255 regions, frames, sequences, parts
     * per frame and entries per sequence. Region x and y are signed shorts, while widths and
     * heights are unsigned bytes up to 255.
     */
    private void readData(DataInputStream in)
        throws Exception
    {
        regionCount = in.readUnsignedByte();
        regions = new short[regionCount << 2];
        for(int i = 0; i < regionCount; i++)
        {
            regions[i << 2] = in.readShort();
            regions[(i << 2) + 1] = in.readShort();
            regions[(i << 2) + 2] = (short)in.readUnsignedByte();
            regions[(i << 2) + 3] = (short)in.readUnsignedByte();
        }

        frameCount = in.readUnsignedByte();
        frames = new short[frameCount][];
        for(int frame = 0; frame < frameCount; frame++)
        {
            int partCount = in.readUnsignedByte();
            frames[frame] = new short[partCount * 3];
            for(int part = 0; part < partCount; part++)
            {
                frames[frame][part * 3] = (short)in.readUnsignedByte();
                frames[frame][part * 3 + 1] = in.readShort();
                frames[frame][part * 3 + 2] = in.readShort();
            }
        }

        sequenceCount = in.readUnsignedByte();
        sequences = new short[sequenceCount][];
        for(int seq = 0; seq < sequenceCount; seq++)
        {
            // A short, so a sum of durations above 32767 wraps around.
            short totalDuration = 0;
            int entryCount = in.readUnsignedByte();
            sequences[seq] = new short[(entryCount << 1) + 1];
            for(int entry = 0; entry < entryCount; entry++)
            {
                sequences[seq][1 + (entry << 1)] = (short)in.readUnsignedByte();
                short duration = in.readShort();
                sequences[seq][1 + (entry << 1) + 1] = duration;
                totalDuration += duration;
            }

            sequences[seq][0] = totalDuration;
        }

    }

    /**
     * Reads to end of stream in 128-byte chunks, so the image has to come last. The input stream
     * is closed afterwards.
     */
    private void loadImage(DataInputStream in, int palette[])
        throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte buffer[] = new byte[128];
        for(int read = in.read(buffer); read != -1; read = in.read(buffer))
        {
            bytes.write(buffer, 0, read);
        }

        byte png[] = bytes.toByteArray();
        if(palette != null)
        {
            Trig.applyPalette(png, palette);
        }
        image = Image.createImage(png, 0, png.length);
        bytes.close();
        in.close();
    }

    /**
     * Layout: a palette count byte, a color count int, then count times count ints. Only the
     * chosen palette's colors are kept, and the rest are read only to skip them. If the index is
     * not below the palette count, the returned array keeps its zero entries.
     */
    private int[] readPalettes(DataInputStream in, int paletteIndex)
        throws Exception
    {
        paletteCount = in.readUnsignedByte();
        int colorCount = in.readInt();
        int palette[] = new int[colorCount];
        for(int p = 0; p < paletteCount; p++)
        {
            for(int color = 0; color < colorCount; color++)
            {
                if(p == paletteIndex)
                {
                    // color index in the top byte, RGB in the lower three
                    palette[color] = color << 24 | 0xffffff & in.readInt();
                } else
                {
                    in.readInt();
                }
            }

        }

        return palette;
    }

    /**
     * Uses the unmirrored width (transform 0), so mirrored sizes have to come from
     * measureFrameWidth directly.
     */
    private void computeFrameSizes()
    {
        frameWidths = new short[frameCount];
        frameHeights = new short[frameCount];
        for(int i = 0; i < frameCount; i++)
        {
            frameWidths[i] = (short)measureFrameWidth(i, 0);
            frameHeights[i] = (short)measureFrameHeight(i);
        }

    }

    /**
     * A negative time is made positive first. Errors are caught and only the time is printed: a
     * bad index, a sequence with no entries, or a looping sequence of total duration zero, where
     * the modulo throws. The clip set while drawing is not restored.
     */
    public final void drawAnimation(Graphics g, int sequenceNum, long time, int x, int y, boolean looping, int transform)
    {
        try
        {
            int currentFrame = getFrameAtTime(sequenceNum, Math.abs(time), looping);
            drawFrameWithTransform(g, currentFrame, x, y, transform);
        }
        catch(Exception exception)
        {
            System.out.println("Time = " + time);
        }
    }

    /**
     * Draws with no transform. It reports finished when the shown frame index is at least the last
     * pair's frame index, so it compares frame numbers, not positions in the sequence. If drawing
     * threw, the frame stays -1 and the result is normally false.
     */
    public final boolean drawAnimationFinished(Graphics g, int sequenceNum, long time, int x, int y, boolean looping)
    {
        int currentFrame = -1;
        try
        {
            currentFrame = getFrameAtTime(sequenceNum, Math.abs(time), looping);
            drawFrame(g, currentFrame, x, y);
        }
        catch(Exception exception)
        {
            System.out.println("Time = " + time);
        }
        return currentFrame >= getLastFrameIndex(sequenceNum);
    }

    private void drawFrame(Graphics g, int frameNum, int x, int y)
    {
        short parts[] = frames[frameNum];
        for(int i = 0; i < parts.length / 3; i++)
        {
            int regionNum = parts[i * 3];
            int offsetX = parts[i * 3 + 1];
            int offsetY = parts[i * 3 + 2];
            drawRegion(g, regionNum, x + offsetX, y + offsetY);
        }

    }

    private void drawRegion(Graphics g, int regionNum, int x, int y)
    {
        int rx = regions[regionNum << 2];
        int ry = regions[(regionNum << 2) + 1];
        int rw = regions[(regionNum << 2) + 2] & 0xff;
        int rh = regions[(regionNum << 2) + 3] & 0xff;
        // The clip limits drawing to one region, and shifting the whole sheet by the region's
        // source corner puts that region at x,y.
        g.setClip(x, y, rw, rh);
        g.drawImage(image, x - rx, y - ry, Graphics.TOP | Graphics.LEFT);
    }

    private int getLastFrameIndex(int sequenceNum)
    {
        // The frame index of the sequence's last pair.
        return sequences[sequenceNum][sequences[sequenceNum].length - 2];
    }

    private void drawFrameWithTransform(Graphics g, int frameNum, int x, int y, int trans)
    {
        short parts[] = frames[frameNum];
        for(int i = 0; i < parts.length / 3; i++)
        {
            int regionNum = parts[i * 3];
            int offsetX = parts[i * 3 + 1];
            int offsetY = parts[i * 3 + 2];
            // The mirror transform flips x offsets around the anchor x.
            if(trans == Sprite.TRANS_MIRROR)
            {
                drawRegionWithTransform(g, regionNum, x - offsetX, y + offsetY, trans);
            } else
            {
                drawRegionWithTransform(g, regionNum, x + offsetX, y + offsetY, trans);
            }
        }

    }

    private void drawRegionWithTransform(Graphics g, int regionNum, int x, int y, int trans)
    {
        int rx = regions[regionNum << 2];
        int ry = regions[(regionNum << 2) + 1];
        int rw = regions[(regionNum << 2) + 2] & 0xff;
        int rh = regions[(regionNum << 2) + 3] & 0xff;
        if(trans == Sprite.TRANS_MIRROR)
        {
            // After mirroring, x marks the part's right edge, so the width is taken off to get the
            // left edge. Anchor 100, offset 10, width 20: the plain span is 110–130, and the
            // mirrored span is 70–90.
            x -= rw;
        }
        g.setClip(x, y, rw, rh);
        g.drawRegion(image, rx, ry, rw, rh, trans, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private int getFrameAtTime(int sequenceNum, long time, boolean looping)
    {
        // A long, so adding up short durations cannot overflow here.
        long elapsed = 0L;
        if(looping)
        {
            // Wraps the time into a single pass of the sequence. Time 250 with a total of 150
            // becomes 100.
            time %= sequences[sequenceNum][0];
        }
        int entry = 0;
        // Each pass adds one frame's duration, and the loop stops once the running total passes
        // the time. For durations 100 and 50 with time 120, the total reaches 100 (still not past
        // 120), then 150, so entry ends at 2 and the second entry is shown. A time of exactly 100
        // also lands on the second entry, so a frame's end belongs to the next frame. When not
        // looping, entry never passes the entry count, so late times hold the last entry.
        for(int entryCount = sequences[sequenceNum].length - 1 >> 1; elapsed <= time && entry < entryCount; entry++)
        {
            elapsed += sequences[sequenceNum][1 + (entry << 1) + 1];
        }

        // Reads the frame index of pair entry-1, the pair whose time span holds the time.
        return sequences[sequenceNum][1 + (entry - 1 << 1)];
    }

    /**
     * Returns the cached unmirrored width, not a new measurement.
     */
    public final int getFrameWidth(int frameNum)
    {
        return frameWidths[frameNum];
    }

    /**
     * With the mirror transform, each part spans from -offset-width to -offset. Two parts at
     * offset 0 width 16 and offset 10 width 8 give a plain span of 0 to 18. Mirrored, they give
     * -18 to 0. The width is 18 in both cases.
     */
    public final int measureFrameWidth(int frameNum, int trans)
    {
        short parts[] = frames[frameNum];
        minX = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        for(int i = 0; i < parts.length / 3; i++)
        {
            int regionNum = parts[i * 3];
            int offsetX = parts[i * 3 + 1];
            int width = regions[(regionNum << 2) + 2] & 0xff;
            if(trans == Sprite.TRANS_MIRROR)
            {
                minX = Math.min(minX, -offsetX - width);
                maxX = Math.max(maxX, -offsetX);
            } else
            {
                minX = Math.min(minX, offsetX);
                maxX = Math.max(maxX, offsetX + width);
            }
        }

        return Math.abs(maxX - minX);
    }

    public final int getFrameHeight(int frameNum)
    {
        return frameHeights[frameNum];
    }

    /**
     * Vertical bounds do not depend on any transform, because mirroring only flips x.
     */
    public final int measureFrameHeight(int frameNum)
    {
        short parts[] = frames[frameNum];
        minY = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;
        for(int i = 0; i < parts.length / 3; i++)
        {
            int regionNum = parts[i * 3];
            int offsetY = parts[i * 3 + 2];
            int height = regions[(regionNum << 2) + 3] & 0xff;
            minY = Math.min(minY, offsetY);
            maxY = Math.max(maxY, offsetY + height);
        }

        return Math.abs(maxY - minY);
    }

    /**
     * The y offset of the frame's first part only. A frame with no parts throws here.
     */
    public final int getFrameOffsetY(int frameNum)
    {
        return frames[frameNum][2];
    }
}

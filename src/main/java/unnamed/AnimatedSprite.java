package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet split into rectangular regions; frames place several regions at offsets, and
 * sequences play frames for set durations. Stream order is region table, frame table, sequence
 * table, optional palettes, then the image bytes up to end of stream.
 */
public final class AnimatedSprite
{

    private int regionCount;
    private int frameCount;
    private int sequenceCount;
    private int paletteCount;
    private Image image;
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
    private short frameWidths[];
    private short frameHeights[];

    public AnimatedSprite(DataInputStream datainputstream, int i)
    {
        try
        {
            readData(datainputstream);
            int ai[] = readPalettes(datainputstream, i);
            // Palette 0 keeps the image bytes as stored, although the palette block has already
            // been consumed.
            if(i == 0)
            {
                loadImage(datainputstream, null);
            } else
            {
                loadImage(datainputstream, ai);
            }
            computeFrameSizes();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public AnimatedSprite(DataInputStream datainputstream)
    {
        try
        {
            readData(datainputstream);
            loadImage(datainputstream, null);
            computeFrameSizes();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void readData(DataInputStream datainputstream)
        throws Exception
    {
        regionCount = datainputstream.readUnsignedByte();
        regions = new short[regionCount << 2];
        for(int i = 0; i < regionCount; i++)
        {
            short word0 = datainputstream.readShort();
            short word1 = datainputstream.readShort();
            // Source x and y are signed 16-bit, but width and height are unsigned bytes, so a
            // region is at most 255 by 255.
            short word2 = (short)datainputstream.readUnsignedByte();
            short word3 = (short)datainputstream.readUnsignedByte();
            regions[(i << 2) + 0] = word0;
            regions[(i << 2) + 1] = word1;
            regions[(i << 2) + 2] = word2;
            regions[(i << 2) + 3] = word3;
        }

        frameCount = datainputstream.readUnsignedByte();
        frames = new short[frameCount][];
        for(int j = 0; j < frameCount; j++)
        {
            int k = datainputstream.readUnsignedByte();
            frames[j] = new short[k * 3];
            for(int k1 = 0; k1 < k; k1++)
            {
                short word5 = (short)datainputstream.readUnsignedByte();
                short word7 = datainputstream.readShort();
                short word9 = datainputstream.readShort();
                frames[j][k1 * 3 + 0] = word5;
                frames[j][k1 * 3 + 1] = word7;
                frames[j][k1 * 3 + 2] = word9;
            }
        }

        sequenceCount = datainputstream.readUnsignedByte();
        sequences = new short[sequenceCount][];
        for(int l = 0; l < sequenceCount; l++)
        {
            short word4 = 0;
            int i1 = datainputstream.readUnsignedByte();
            // Slot 0 is kept for the total duration, followed by two slots per entry.
            sequences[l] = new short[(i1 << 1) + 1];
            for(int l1 = 0; l1 < i1; l1++)
            {
                short word6 = (short)datainputstream.readUnsignedByte();
                short word8 = datainputstream.readShort();
                sequences[l][1 + (l1 << 1) + 0] = word6;
                sequences[l][1 + (l1 << 1) + 1] = word8;
                word4 += word8;
            }

            sequences[l][0] = word4;
        }

    }

    private void loadImage(DataInputStream datainputstream, int ai[])
        throws Exception
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        byte abyte0[] = new byte[128];
        // The image is whatever is left in the stream; the stream is closed once it is read.
        for(int i = datainputstream.read(abyte0); i != -1; i = datainputstream.read(abyte0))
        {
            bytearrayoutputstream.write(abyte0, 0, i);
        }

        abyte0 = bytearrayoutputstream.toByteArray();
        if(ai != null)
        {
            Trig.applyPalette(abyte0, ai);
        }
        image = Image.createImage(abyte0, 0, abyte0.length);
        bytearrayoutputstream.close();
        datainputstream.close();
    }

    private int[] readPalettes(DataInputStream datainputstream, int i)
        throws Exception
    {
        paletteCount = datainputstream.readUnsignedByte();
        int j = datainputstream.readInt();
        int ai[] = new int[j];
        // Palettes that are not chosen must still be read past, so the image bytes that follow
        // start at the right place.
        for(int k = 0; k < paletteCount; k++)
        {
            for(int l = 0; l < j; l++)
            {
                if(k == i)
                {
                    // color index in the top byte, RGB in the lower three
                    ai[l] = l << 24 | 0xffffff & datainputstream.readInt();
                } else
                {
                    datainputstream.readInt();
                }
            }

        }

        return ai;
    }

    private void computeFrameSizes()
    {
        frameWidths = new short[frameCount];
        frameHeights = new short[frameCount];
        for(int i = 0; i < frameCount; i++)
        {
            // Measured without the mirror, because mirroring gives the same width.
            frameWidths[i] = (short)measureFrameWidth(i, 0);
            frameHeights[i] = (short)measureFrameHeight(i);
        }

    }

    public final void drawAnimation(Graphics g, int sequenceNum, long time, int x, int y, boolean looping, int transform)
    {
        try
        {
            // Negative times are treated as their positive value.
            int currentFrame = getFrameAtTime(sequenceNum, Math.abs(time), looping);
            drawFrameWithTransform(g, currentFrame, x, y, transform);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Time = ").append(time).toString());
        }
    }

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
            System.out.println((new StringBuffer()).append("Time = ").append(time).toString());
        }
        if(currentFrame >= getLastFrameIndex(sequenceNum))
        {
            return true;
        } else
        {
            return false;
        }
    }

    private void drawFrame(Graphics g, int frameNum, int x, int y)
    {
        short parts[] = frames[frameNum];
        for(int i = 0; i < parts.length / 3; i++)
        {
            int regionNum = parts[i * 3 + 0];
            int rx = parts[i * 3 + 1];
            int ry = parts[i * 3 + 2];
            drawRegion(g, regionNum, x + rx, y + ry);
        }

    }

    private void drawRegion(Graphics g, int regionNum, int x, int y)
    {
        int rx = regions[(regionNum << 2) + 0];
        int ry = regions[(regionNum << 2) + 1];
        // Masking keeps the width as 0 to 255, matching the unsigned byte it was read from.
        int rw = regions[(regionNum << 2) + 2] & 0xff;
        int rh = regions[(regionNum << 2) + 3] & 0xff;
        // The clip limits drawing to one region, and shifting the whole sheet by the region's
        // source corner puts that region at x,y. Anchor 20 is TOP|LEFT.
        g.setClip(x, y, rw, rh);
        g.drawImage(image, x - rx, y - ry, 20);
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
            int regionNum = parts[i * 3 + 0];
            int rx = parts[i * 3 + 1];
            int ry = parts[i * 3 + 2];
            // Transform 2 mirrors horizontally, so x offsets are flipped around the anchor x.
            if(trans == 2)
            {
                drawRegionWithTransform(g, regionNum, x - rx, y + ry, trans);
            } else
            {
                drawRegionWithTransform(g, regionNum, x + rx, y + ry, trans);
            }
        }

    }

    private void drawRegionWithTransform(Graphics g, int regionNum, int x, int y, int trans)
    {
        int rx = regions[(regionNum << 2) + 0];
        int ry = regions[(regionNum << 2) + 1];
        int rw = regions[(regionNum << 2) + 2] & 0xff;
        int rh = regions[(regionNum << 2) + 3] & 0xff;
        if(trans == 2)
        {
            // A mirrored region extends left from its flipped offset, so its left edge moves back
            // by its width.
            x -= rw;
        }
        g.setClip(x, y, rw, rh);
        g.drawRegion(image, rx, ry, rw, rh, trans, x, y, 20);
    }

    private int getFrameAtTime(int sequenceNum, long time, boolean looping)
    {
        long tick = 0L;
        if(looping)
        {
            // Wraps the time into one cycle using the total kept in entry 0. With a total of 150,
            // a time of 170 becomes 20.
            time %= sequences[sequenceNum][0];
        }
        int j = 0;
        // Each pass adds one frame's duration, and the loop stops once the running total passes
        // the time. For durations 100 and 50 with time 120, the total reaches 100 (still not past
        // 120), then 150, so j ends at 2 and the second entry is shown. A time of exactly 100 also
        // lands on the second entry, so a frame's end belongs to the next frame. When not looping,
        // j never passes the entry count, so late times hold the last entry.
        for(int i = sequences[sequenceNum].length - 1 >> 1; tick <= time && j < i; j++)
        {
            tick += sequences[sequenceNum][1 + (j << 1) + 1];
        }

        // Reads the frame index of pair j-1, the pair whose time span holds the time.
        return sequences[sequenceNum][1 + (j - 1 << 1)];
    }

    public final int getFrameWidth(int frameNum)
    {
        return frameWidths[frameNum];
    }

    public final int measureFrameWidth(int frameNum, int trans)
    {
        short parts[] = frames[frameNum];
        // Start values make sure the first part sets both bounds. The bounds stay in the public
        // fields after the call.
        minX = 0x7fffffff;
        maxX = 0x80000000;
        for(int i = 0; i < parts.length / 3; i++)
        {
            int j = parts[i * 3 + 0];
            int k = parts[i * 3 + 1];
            int l = regions[(j << 2) + 2] & 0xff;
            if(trans == 2)
            {
                // Under mirroring, a part at offset 4 with width 10 covers -14 to -4.
                minX = Math.min(minX, -k - l);
                maxX = Math.max(maxX, -k);
            } else
            {
                minX = Math.min(minX, k);
                maxX = Math.max(maxX, k + l);
            }
        }

        return Math.abs(maxX - minX);
    }

    public final int getFrameHeight(int frameNum)
    {
        return frameHeights[frameNum];
    }

    public final int measureFrameHeight(int frameNum)
    {
        short parts[] = frames[frameNum];
        minY = 0x7fffffff;
        maxY = 0x80000000;
        for(int i = 0; i < parts.length / 3; i++)
        {
            int j = parts[i * 3 + 0];
            int k = parts[i * 3 + 2];
            int l = regions[(j << 2) + 3] & 0xff;
            minY = Math.min(minY, k);
            maxY = Math.max(maxY, k + l);
        }

        return Math.abs(maxY - minY);
    }

    public final int getFrameOffsetY(int frameNum)
    {
        // Gives the y offset of the frame's first part, so the frame needs at least one part.
        return frames[frameNum][2];
    }
}

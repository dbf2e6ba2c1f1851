/*
 * Builds an AnimatedSprite from a byte stream written in memory and checks that drawing sequence 2
 * reports it as not finished at time 50 but finished at time 150.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The end of a sequence, on a sheet with one region, two frames and three sequences (more sequences
 * than frames), and no image.
 */
public class AnimatedSpriteTest {

    @Test
    public void aSequenceIsFinishedOnItsLastFrame() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(8);
        out.writeByte(8);
        out.writeByte(2);
        for (int frame = 0; frame < 2; frame++) {
            out.writeByte(1);
            out.writeByte(0);
            out.writeShort(frame);
            out.writeShort(0);
        }
        // Three sequences against two frames, so sequence 2 exists even though there is no frame
        // 2. Each sequence holds two entries, for frames 0 and 1, each given 100.
        out.writeByte(3);
        for (int sequence = 0; sequence < 3; sequence++) {
            out.writeByte(2);
            out.writeByte(0);
            out.writeShort(100);
            out.writeByte(1);
            out.writeShort(100);
        }
        AnimatedSprite sprite = new AnimatedSprite(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // At 50 the time lies within the first entry of 100. At 150 it has passed that entry and
        // reached the last one, so the sequence counts as finished.
        assertFalse(sprite.drawAnimationFinished(null, 2, 50, 0, 0, false));
        assertTrue(sprite.drawAnimationFinished(null, 2, 150, 0, 0, false));
    }
}

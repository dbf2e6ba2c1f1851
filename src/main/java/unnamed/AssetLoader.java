package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Opens the resources of the jar, which all sit at its root.
 */
public class AssetLoader {

    /**
     * Returns the resource as a stream, or null when it is absent.
     */
    public DataInputStream openResource(String name) {
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            System.out.println("Missing resource: " + name);
            return null;
        }
        return new DataInputStream(in);
    }

    /**
     * Returns the PNG image, or null when it is absent or cannot be decoded.
     */
    public Image loadPng(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            System.out.println("Missing image: " + name);
            return null;
        }
    }
}

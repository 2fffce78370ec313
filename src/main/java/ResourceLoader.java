import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bundles the game's resources are packed in: /1 the image sets, /2 the screen images,
 * /3 and /4 the gem and special item variants. A bundle is a short count of entries, then each
 * entry as an int length and its bytes. One bundle is open at a time.
 */
public class ResourceLoader {

    private static byte[][] entries;

    public static void openBundle(String name) {
        try {
            InputStream stream = ResourceLoader.class.getResourceAsStream(name);
            if (stream == null) {
                throw new IOException("no bundle " + name);
            }
            DataInputStream in = new DataInputStream(stream);
            // The whole bundle is read into memory at once, one array per entry.
            entries = new byte[in.readShort()][];
            for (int i = 0; i < entries.length; ++i) {
                entries[i] = new byte[in.readInt()];
                // A bundle shorter than its lengths fails here with an EOFException.
                in.readFully(entries[i]);
            }
            in.close();
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    /** The bytes of an entry of the open bundle. */
    public static byte[] getImage(int index) {
        // Valid only between openBundle and flush; after flush this throws.
        return entries[index];
    }

    public static void flush() {
        entries = null;
    }

    /** Whether number key 0 to 9 is down, or was pressed since the last frame. */
    public static boolean isPressed(int key) {
        // Key 0 to 9 maps to bit 16 to 25.
        return Controller.isHeld(1 << (Controller.NUMBER_KEYS + key));
    }
}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image set: frames cut from one image, sequences of frame numbers, and variant images laid
 * out like the set's own image (one per gem kind, say). Frames in the set's range are drawn from
 * the selected variant, the others from the variant the colour index selects; a variant that is
 * not loaded leaves the set's own image.
 *
 * An entry of bundle /1 holds the frame count, then x, y, width and height of each frame, the
 * sequence count, then each sequence's length and frame numbers, all as shorts, and the PNG
 * image after them.
 */
public class Animation {

    private Image image;
    private Vector variants = new Vector();
    private int variant = -1;
    private int colorIndex = -1;
    private int firstFrame = 0;
    private int lastFrame = -1;
    private short[] frames;
    private short[][] sequences;

    public void init(byte[] data, int offset) {
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data, offset, data.length - offset);
            DataInputStream in = new DataInputStream(bytes);
            // Four shorts per frame: x, y, width, height. Frame n starts at n * 4, so frame 3's
            // height is at 15.
            this.frames = new short[in.readShort() * 4];
            for (int i = 0; i < this.frames.length; ++i) {
                this.frames[i] = in.readShort();
            }
            this.sequences = new short[in.readShort()][];
            for (int s = 0; s < this.sequences.length; ++s) {
                this.sequences[s] = new short[in.readShort()];
                for (int i = 0; i < this.sequences[s].length; ++i) {
                    this.sequences[s][i] = in.readShort();
                }
            }
            // The stream covers data from offset to the end, so the bytes still unread are the
            // image, starting at data.length - left.
            int left = bytes.available();
            this.image = Image.createImage(data, data.length - left, left);
        } catch (IOException e) {
            // An entry cut short fails as an EOFException while reading shorts and surfaces here
            // as an IllegalArgumentException.
            throw new IllegalArgumentException(e.toString());
        }
    }

    public void setFrameImage(int variant, byte[] png) {
        // Growing the vector lets variants be set in any order; slots not yet set hold null.
        if (this.variants.size() <= variant) {
            this.variants.setSize(variant + 1);
        }
        this.variants.setElementAt(Image.createImage(png, 0, png.length), variant);
    }

    /** Selects the variant the set starts with. */
    public void start(int variant) {
        this.setVariant(variant);
    }

    /** Frames first to last (last -1: to the end) are drawn from the selected variant. */
    public void setRange(int first, int variant, int last, int colorIndex) {
        this.firstFrame = first;
        this.lastFrame = last;
        this.setVariant(variant);
        this.setColorIndex(colorIndex);
    }

    public void setVariant(int variant) {
        this.variant = variant;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public void release() {
        this.image = null;
        // Only the images and tables go; the selected variant, colour index and frame range are
        // kept.
        this.variants = new Vector();
        this.frames = null;
        this.sequences = null;
    }

    public int width(int frame) {
        return this.frames[frame * 4 + 2];
    }

    public int height(int frame) {
        return this.frames[frame * 4 + 3];
    }

    public int getFrameWidth(int frame) {
        return this.width(frame);
    }

    public int getFrameHeight(int frame) {
        return this.height(frame);
    }

    public int sequenceLength(int sequence) {
        return this.sequences[sequence].length;
    }

    /** The frame at a step of a sequence, or -1 for a step below 0. */
    public int frameAt(int sequence, int step) {
        // step must be below sequenceLength(sequence), or the lookup throws.
        return step < 0 ? -1 : this.sequences[sequence][step];
    }

    /**
     * Draws the frame with its top-left corner at x + dx, y + dy. The low three bits of flags are
     * a Sprite transform; mirror flips it left to right.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy, boolean mirror) {
        Image source = this.image;
        // With first 2 and last 5, frames 2 to 5 use variant and frames 0, 1 and 6 on use
        // colorIndex. With last -1, every frame from first on uses variant.
        int selected = frame >= this.firstFrame && (this.lastFrame < 0 || frame <= this.lastFrame) ? this.variant : this.colorIndex;
        // A negative index, or one past the loaded variants, keeps the set's own image.
        if (selected >= 0 && selected < this.variants.size()) {
            source = (Image) this.variants.elementAt(selected);
        }
        int transform = flags & 7;
        if (mirror) {
            // Bit 2 is the mirror bit of the Sprite transforms, so the xor mirrors on top of any
            // rotation. 0 becomes 2 (TRANS_MIRROR), and 3 (TRANS_ROT180) becomes 1
            // (TRANS_MIRROR_ROT180).
            transform ^= 2;
        }
        int f = frame * 4;
        g.drawRegion(source, this.frames[f], this.frames[f + 1], this.frames[f + 2], this.frames[f + 3], transform,
                x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets rect to the left, top, right and bottom of the sequence step's frame drawn at x, y. A
     * step below 0 leaves rect as it is.
     */
    public void getFrameBounds(int[] rect, int step, int sequence, int x, int y, int flags) {
        // frameAt would give -1 here, and frame -1 would index before the frame table.
        if (step >= 0) {
            this.getFrameBounds(rect, this.frameAt(sequence, step), x, y, flags);
        }
    }

    public void getFrameBounds(int[] rect, int frame, int x, int y, int flags) {
        int w = this.width(frame);
        int h = this.height(frame);
        // Transforms 4 to 7 turn the frame a quarter, so its width and height trade places.
        if ((flags & 4) != 0) {
            w = h;
            // w already holds the height, so the width is read again.
            h = this.width(frame);
        }
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + w;
        rect[3] = y + h;
    }
}

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's strings and text drawing, rectangle arithmetic and random numbers. A rectangle is
 * left, top, right and bottom. The strings are in resource /5, one "id=text" a line, in UTF-8.
 */
public class TextRenderer {

    private static final int TEXT_COLOR = 0xFFFFFF;

    private static Hashtable strings;
    /**
     * Set when the class loads: small and plain.
     */
    private static Font font = fontFor(0);
    private static final Random random = new Random();

    // The text laid out by prepareText, and where drawText puts it
    private static Vector lines;
    private static String preparedText;
    private static int textX;
    private static int textY;
    private static int textMargin;
    private static int textAnchor;

    public static String getString(int id) {
        if (strings == null) {
            strings = new Hashtable();
            String all = readAll("/5");
            for (int start = 0; start < all.length();) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                // Each line splits at its first '='. trim drops a trailing '\r'. Lines with no id
                // before the '=' are skipped, a non-numeric id throws NumberFormatException, and a
                // repeated id replaces the earlier text.
                int equals = line.indexOf('=');
                if (equals > 0) {
                    strings.put(new Integer(Integer.parseInt(line.substring(0, equals).trim())), line.substring(equals + 1).trim());
                }
                start = end + 1;
            }
        }
        String text = (String) strings.get(new Integer(id));
        // An unknown id gives empty text rather than null.
        return text == null ? "" : text;
    }

    private static String readAll(String name) {
        try {
            InputStream in = TextRenderer.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    /**
     * Lays text out for drawText: wrapped to the screen width less margin on each side, anchored
     * at x, y by anchor (Graphics anchor bits, VCENTER allowed).
     */
    public static void prepareText(String text, int margin, int anchor, int x, int y) {
        textMargin = margin;
        textAnchor = anchor;
        textX = x;
        textY = y;
        preparedText = text;
        // 176 is the screen width, so margin 8 wraps to 160 pixels.
        lines = wrap(text, 176 - 2 * margin);
    }

    public static boolean canDraw() {
        return lines != null;
    }

    /**
     * Draws text where prepareText put it, from line firstLine on, clipped to clip unless it is
     * null. Another text than the prepared one is laid out anew first.
     */
    public static void drawText(String text, Graphics g, int[] clip, int firstLine) {
        // A new text reuses the margin, anchor and position of the last prepareText.
        if (!text.equals(preparedText)) {
            prepareText(text, textMargin, textAnchor, textX, textY);
        }
        if (clip != null) {
            // clip is a rectangle (left, top, right, bottom), while setClip takes x, y, width,
            // height. The clip stays set on g afterwards.
            clipTo(g, clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
        drawLines(g, lines, firstLine, textX, textY, textAnchor);
    }

    /** Draws text wrapped to width, anchored at x, y by anchor. */
    public static void drawText(String text, Graphics g, int width, int x, int y, int anchor) {
        drawLines(g, wrap(text, width), 0, x, y, anchor);
    }

    private static Vector wrap(String text, int width) {
        Vector wrapped = new Vector();
        StringBuffer line = new StringBuffer();
        for (int start = 0; start < text.length();) {
            // Words split at single spaces, so two spaces in a row give an empty word, and the
            // line keeps one extra space for it.
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            // The width check includes the joining space. A word wider than width alone still gets
            // a line of its own and is never broken.
            if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
                wrapped.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            start = end + 1;
        }
        if (line.length() > 0) {
            wrapped.addElement(line.toString());
        }
        return wrapped;
    }

    private static void drawLines(Graphics g, Vector text, int firstLine, int x, int y, int anchor) {
        // Only the lines drawn count. With 5 lines, firstLine 2 and a 12-pixel font, height is 36,
        // and VCENTER moves y up 18.
        int height = (text.size() - firstLine) * font.getHeight();
        // drawString does not accept VCENTER or BOTTOM, so these are turned into a shift here, and
        // every line is drawn anchored at its top.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        g.setFont(font);
        g.setColor(TEXT_COLOR);
        for (int i = firstLine; i < text.size(); ++i) {
            // With no horizontal bit, lines are drawn from the left.
            g.drawString((String) text.elementAt(i), x, y, Graphics.TOP | (horizontal == 0 ? Graphics.LEFT : horizontal));
            y += font.getHeight();
        }
    }

    /** Font 0 is small, 1 medium and bold, 2 large and bold. */
    private static Font fontFor(int id) {
        return Font.getFont(Font.FACE_SYSTEM, id == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
                id == 0 ? Font.SIZE_SMALL : id == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
    }

    public static void setFont(int id) {
        font = fontFor(id);
    }

    public static int fontWidth(int id) {
        // A digit's width stands for the font's width.
        return fontFor(id).charWidth('0');
    }

    public static int fontHeight(int id) {
        return fontFor(id).getHeight();
    }

    /** Draws the edge of a panel just outside the rectangle x, y, w, h. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x6070FF);
        // drawRect covers w + 1 by h + 1 pixels. This ring spans x - 2 to x + w + 1, and the next
        // one spans x - 1 to x + w, so the panel itself stays uncovered.
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
        g.setColor(0xC0D0FF);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    public static Image loadImage(String bundle, int index) {
        ResourceLoader.openBundle(bundle);
        byte[] png = ResourceLoader.getImage(index);
        // Flushing at once keeps only the one entry in memory.
        ResourceLoader.flush();
        return Image.createImage(png, 0, png.length);
    }

    public static boolean isValidRect(int[] rect) {
        // A zero-width or zero-height rectangle counts as empty.
        return rect != null && rect[0] < rect[2] && rect[1] < rect[3];
    }

    /** The overlap of a and b, or null when they do not overlap. */
    public static int[] intersect(int[] a, int[] b) {
        int[] overlap = {Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.min(a[2], b[2]), Math.min(a[3], b[3])};
        // Rectangles that only touch do not overlap. With a's right at 10 and b's left at 10, the
        // overlap has left 10 and right 10, which is empty.
        return isValidRect(overlap) ? overlap : null;
    }

    /** Sets out to the smallest rectangle holding a and b; an empty one adds nothing. */
    public static void combine(int[] a, int[] b, int[] out) {
        // If both are empty, out becomes a copy of a.
        if (!isValidRect(b)) {
            b = a;
        } else if (!isValidRect(a)) {
            a = b;
        }
        int left = Math.min(a[0], b[0]);
        int top = Math.min(a[1], b[1]);
        int right = Math.max(a[2], b[2]);
        int bottom = Math.max(a[3], b[3]);
        out[0] = left;
        out[1] = top;
        out[2] = right;
        out[3] = bottom;
    }

    public static void clipTo(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /** A random number from 0 to below n. */
    public static int nextRandom(int n) {
        // n must be positive; Random.nextInt throws otherwise.
        return random.nextInt(n);
    }

    /** Shuffles values in place. */
    public static void randomize(int[] values) {
        // Each position from the end swaps with a random one at or before it, so every order is
        // equally likely.
        for (int i = values.length - 1; i > 0; --i) {
            int j = nextRandom(i + 1);
            int swap = values[i];
            values[i] = values[j];
            values[j] = swap;
        }
    }
}

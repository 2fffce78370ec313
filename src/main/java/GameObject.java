/*
 * A screen piece built from a short config array whose first entry picks a type code, which then
 * decides what the constructor loads, how paint draws the piece and how update moves it. Each
 * piece keeps a destination (posX/posY) and a drawn position (currentX/currentY); setTarget picks
 * a direction code, and moveBy, driven by update, steps the drawn position toward the destination.
 * Flag 256 is set at construction and by moves and drawSprite, and paint clears it after drawing
 * images, digits, panels and animated sprites, but not text or pixel types. Gem, special and type
 * 3 pieces also report the areas they leave and enter to Game.intersectClip so only those regions
 * need redrawing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameObject extends BaseObject {

    public int type = 0;
    /**
     * Taken from the static instanceCount, so each piece gets the next number in creation order.
     */
    public int instanceIndex = 0;
    /**
     * When 0 or more, paint passes it to the animation's setVariant; gem and special pieces read
     * it from config[3], and isFinished compares state against it.
     */
    public int itemIndex = -1;
    /**
     * For type 15 this indexes lineColors, so it must be 0 to 4; when 0 or more it is also passed
     * to setColorIndex before a sprite draw.
     */
    public int colorIndex = -1;
    /**
     * Set by setTarget; moveBy only moves for the four Game.MOVE_ codes, and any other value
     * leaves the drawn position unchanged but still marks the piece dirty.
     */
    public int direction = 0;
    /**
     * Both stay -1 until setTarget runs; moveBy treats a type 3 piece with both set as a request
     * to jump straight to its destination.
     */
    public int targetX = -1;
    public int targetY = -1;
    /**
     * Pixels moved per update call through moveBy.
     */
    public int speed = 1;
    public Animation sprite;
    public Image image;
    /**
     * Shared by every type 10 piece: the first one loads it and later ones reuse it, ignoring
     * their own config[3].
     */
    public static Image sharedImage;

    /**
     * Allocated with two empty slots only for type 3.
     */
    public GameObject[] children;
    public Vector items = null;

    public int spare = 0;
    public int limit = 10;
    public boolean enabled = false;

    /**
     * Passed with animIndex to setLocation when a sprite is bound; isFinished compares it with
     * itemIndex + 6 for gem and special pieces.
     */
    public int state = -1;

    /**
     * Explicit frame that drawAt and getBounds fall back on when the bound animation has no
     * current frame.
     */
    private int frame = -1;
    private int animIndex = 0;
    /**
     * Bit set: 64 and 256 are tested by paint, 16 makes update skip drawSprite, and the whole
     * value is passed to the sprite draw and bounds calls.
     */
    private int flags = 0;
    private int fillColor = 0;
    private int width = 0;
    private int height = 0;
    /**
     * Drawn position; it differs from posX/posY only while a slide is in progress.
     */
    public int currentX = 0;
    public int currentY = 0;
    private static int instanceCount = 0;

    public int textStyle = 0;
    public int textOffset = 0;
    public int textId = 0;
    public int alignment = 0;
    public int fontId = 0;
    public String text = "";

    public int spare2 = 0;
    private int clipX = 0;
    private int clipY = 0;
    /**
     * Default clip for non-board pieces covers a 176 by 220 area from the origin, until setClip
     * replaces it.
     */
    private int clipWidth = 176;
    private int clipHeight = 220;

    /**
     * Reused by drawSprite for each bounds query instead of allocating a new array every call.
     */
    int[] tempRect = new int[4];
    /**
     * One 24-bit RGB value per colorIndex, used only by type 15 pieces.
     */
    public static final int[] lineColors = { 0xF6FF00, 0xFF0000, 0xFF00FF, 0x00FF00, 0x0000FF };

    /**
     * config[0] is the type and config[1], config[2] the position; later entries vary by type, so
     * a short array for a type that reads config[3] to config[5] throws.
     */
    public GameObject(short[] config) {
        this.type = config[0];
        this.instanceIndex = instanceCount++;
        this.posX = config[1];
        this.posY = config[2];
        // Starting with drawn position equal to destination means no slide begins until one of
        // them is changed.
        this.currentX = this.posX;
        this.currentY = this.posY;
        this.sprite = null;
        this.state = -1;
        this.frame = -1;
        this.animIndex = -1;

        switch (this.type) {
            case 1:
                // Each sprite type loads its asset set before reading Game.imageSets, since the
                // array entry is read right after the load.
                Game.loadAsset(2);
                this.sprite = Game.imageSets[2];
                break;

            case Game.TYPE_GEM:
                Game.loadAsset(4);
                this.sprite = Game.imageSets[4];
                this.frame = 0;
                this.itemIndex = config[3];
                this.speed = 5;
                break;

            case 3:
                Game.loadAsset(6);
                this.sprite = Game.imageSets[6];
                this.children = new GameObject[2];
                this.state = 0;
                this.frame = 0;
                this.itemIndex = -1;
                this.animIndex = -1;
                this.speed = 7;
                break;

            case 4:
                Game.loadAsset(6);
                this.sprite = Game.imageSets[6];
                this.frame = 0;
                this.itemIndex = -1;
                this.animIndex = -1;
                break;

            case 5:
                Game.loadAsset(7);
                this.sprite = Game.imageSets[7];
                this.speed = 1;
                this.setFrame(0);
                break;

            case 6:
                Game.loadAsset(7);
                this.sprite = Game.imageSets[7];
                this.speed = 1;
                this.setFrame(1);
                break;

            case 7:
                Game.loadAsset(1);
                this.sprite = Game.imageSets[1];
                break;

            case 8:
                Game.loadAsset(3);
                this.sprite = Game.imageSets[3];
                this.setFrame(config[3]);
                break;

            case 9:
                this.textOffset = config[3];
                this.textStyle = config[4];
                this.textId = config[5];
                String str = "";
                // A textId of -1 lays out an empty string instead of a looked-up one.
                if (this.textId != -1) {
                    str = TextRenderer.getString(this.textId);
                }
                TextRenderer.prepareText(str, this.textOffset, this.textStyle, this.posX, this.posY);
                break;

            case 10:
                if (sharedImage == null) {
                    this.image = TextRenderer.loadImage("/2", config[3]);
                    sharedImage = this.image;
                } else {
                    this.image = sharedImage;
                }
                this.addFlags(256);
                break;

            case 11:
                Game.loadAsset(9);
                this.sprite = Game.imageSets[9];
                this.setFrame(1);
                break;

            case 12:
                this.alignment = config[3];
                this.fontId = config[4];
                this.textId = config[5];
                break;

            // Type 16 falls through into type 13: posY is lifted 45 pixels after currentY was
            // already set, so the piece starts 45 pixels below its destination and closes the gap
            // at 5 pixels per update once a direction is set.
            case 16:
                this.posY -= 45;
                this.speed = 5;
            case 13:
                Game.loadAsset(7);
                this.sprite = Game.imageSets[7];
                this.setFrame(31);
                this.alignment = config[3];
                break;

            case 14:
                Game.loadAsset(7);
                this.sprite = Game.imageSets[7];
                this.setFrame(30);
                break;

            // No sprite is loaded; paint draws this type as a single pixel in
            // lineColors[colorIndex].
            case 15:
                this.colorIndex = config[3];
                this.speed = 7;
                break;

            case 100:
                this.width = config[3];
                this.height = config[4];
                // The panel fill starts black until setFillColor changes it.
                this.fillColor = 0;
                this.speed = 4;
                break;

            case 102:
                Game.loadAsset(8);
                this.sprite = Game.imageSets[8];
                this.state = -1;
                this.animIndex = -1;
                break;

            case Game.TYPE_SPECIAL:
                Game.loadAsset(5);
                this.sprite = Game.imageSets[5];
                this.frame = 0;
                this.itemIndex = config[3];
                this.speed = 5;
                break;

            case 105:
                this.image = TextRenderer.loadImage("/2", config[3]);
                this.addFlags(256);
                break;
        }

        // Only sprite types bind their animation and apply the starting state and animIndex, which
        // most types leave at -1.
        if (this.sprite != null) {
            this.setAnimation(this.sprite);
            this.setLocation(this.state, this.animIndex);
        }

        // Every piece starts marked for drawing, so its first paint call draws it.
        this.addFlags(256);
    }

    /**
     * Lays the text out again with the stored offset, style and destination; paint for type 9
     * shows it only when textId is -1.
     */
    public void setText(String text) {
        TextRenderer.prepareText(text, this.textOffset, this.textStyle, this.posX, this.posY);
        this.text = text;
    }

    /**
     * Sets destination and drawn position together, which cancels any slide in progress and makes
     * isAtPosition true.
     */
    public void setPosition(int x, int y) {
        this.posX = x;
        this.currentX = x;
        this.posY = y;
        this.currentY = y;
    }

    /**
     * With a current animation frame, paintSprite draws at posX/posY, so those are swapped to cx,
     * cy and restored afterwards; otherwise the explicit frame is drawn, and with neither frame
     * nothing is drawn.
     */
    public void drawAt(Graphics g, int cx, int cy) {
        int savedX;
        int savedY;

        if (this.getAnimation() != null && this.getFrame() >= 0) {
            savedX = this.posX;
            savedY = this.posY;
            this.posX = cx;
            this.posY = cy;
            this.paintSprite();
            this.posX = savedX;
            this.posY = savedY;
        } else if (this.frame >= 0) {
            this.sprite.drawFrame(g, this.frame, cx, cy, this.flags, 0, 0, false);
        }
    }

    /**
     * Clips by type, then draws by type; cx and cy are added to the drawn position for digits,
     * panels and sprites but not for images, type 12 text or pixels.
     */
    public void paint(Graphics g, int cx, int cy) {
        // flag 64 hides the object, flag 256 marks it as needing a redraw
        if (this.hasFlag(64) || !this.hasFlag(256)) {
            return;
        }

        // Either way drawX ends as currentX, since posX is used only when the two already match;
        // the same holds for drawY.
        int drawX = this.posX;
        int drawY = this.posY;
        if (this.currentX != this.posX) {
            drawX = this.currentX;
        }
        if (this.currentY != this.posY) {
            drawY = this.currentY;
        }

        switch (this.type) {
            case Game.TYPE_GEM:
            case Game.TYPE_SPECIAL:
                // boardRect holds left, top, right, bottom; the offset shifts the left and top
                // edges while the width shrinks by the same amount, so the right edge stays put,
                // e.g. left 10, right 170, offsetX 5 gives x 15, width 155.
                g.setClip(
                    Game.boardRect[0] + Game.offsetX,
                    Game.boardRect[1] + Game.offsetY,
                    Game.boardRect[2] - Game.boardRect[0] - Game.offsetX,
                    Game.boardRect[3] - Game.boardRect[1] - Game.offsetY
                );
                break;
            default:
                g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                break;
        }

        String displayText;
        switch (this.type) {
            // Type 9 returns without clearing flag 256, so it is drawn again on every paint while
            // canDraw allows.
            case 9:
                TextRenderer.setFont(0);
                if (TextRenderer.canDraw()) {
                    displayText = "";
                    if (this.textId != -1) {
                        displayText = TextRenderer.getString(this.textId);
                    } else {
                        displayText = this.text;
                    }
                    TextRenderer.drawText(displayText, g, null, 0);
                }
                return;

            // Images are drawn at the destination, not the drawn position, and ignore cx and cy.
            case 10:
            case 105:
                if (this.image != null) {
                    g.drawImage(this.image, this.posX, this.posY, 0);
                }
                this.clearFlags(256);
                return;

            // The string is fetched again on every paint when textId is 0 or more, and the flag is
            // not cleared.
            case 12:
                if (this.textId >= 0) {
                    this.text = TextRenderer.getString(this.textId);
                }
                TextRenderer.setFont(this.fontId);
                TextRenderer.drawText(this.text, g, 176, this.currentX, this.currentY, this.alignment);
                return;

            case 13:
            case 16:
                // digits of the text are drawn as sprite frames 31 to 40
                int totalWidth = 0;
                // First pass measures: characters that are not digits throw in parseInt and are
                // skipped, adding no width, and each digit adds its frame width plus a 1-pixel
                // gap, e.g. widths 6 and 7 give 15.
                int maxHeight = 0;

                for (int k = 0; k < this.text.length(); k++) {
                    try {
                        int charVal = Integer.parseInt(String.valueOf(this.text.charAt(k)));
                        this.setFrame(31 + charVal);
                        totalWidth += this.getAnimation().getFrameWidth(31 + charVal) + 1;
                        int charH = this.getAnimation().getFrameHeight(31 + charVal);
                        if (charH > maxHeight) {
                            maxHeight = charH;
                        }
                    } catch (Exception e) {}
                }

                // Bit 32 anchors the bottom and bit 2 the vertical middle; bit 8 anchors the right
                // edge and bit 1 the horizontal middle, e.g. a 15-pixel total with bit 1 moves cx
                // left by 7.
                if ((this.alignment & 32) != 0) {
                    cy -= maxHeight;
                } else if ((this.alignment & 2) != 0) {
                    cy -= maxHeight >> 1;
                }

                if ((this.alignment & 8) != 0) {
                    cx -= totalWidth;
                } else if ((this.alignment & 1) != 0) {
                    cx -= totalWidth >> 1;
                }

                // Reset so the second pass can reuse it as the running x offset for each digit.
                totalWidth = 0;
                for (int k = 0; k < this.text.length(); k++) {
                    try {
                        int charVal = Integer.parseInt(String.valueOf(this.text.charAt(k)));
                        this.setFrame(31 + charVal);
                        this.drawAt(g, drawX + cx + totalWidth, drawY + cy);
                        totalWidth += this.getAnimation().getFrameWidth(31 + charVal) + 1;
                    } catch (Exception e) {}
                }
                // The frame is left at the last digit drawn.
                this.clearFlags(256);
                return;

            case 15:
                // Draws a one-pixel line at the destination, and does not clear flag 256.
                g.setColor(lineColors[this.colorIndex]);
                g.drawLine(this.posX, this.posY, this.posX, this.posY);
                return;

            case 100:
                // The panel is drawn first and then filled over the same rectangle with fillColor.
                TextRenderer.drawPanel(g, drawX + cx, drawY + cy, this.width, this.height);
                g.setColor(this.fillColor);
                g.fillRect(drawX + cx, drawY + cy, this.width, this.height);
                this.clearFlags(256);
                return;

            default:
                break;
        }

        // Other types need a bound animation; without one nothing is drawn and flag 256 stays set.
        Animation anim = this.getAnimation();
        if (anim == null) {
            return;
        }

        // Pieces of one type get the same Game.imageSets entry, so each piece's variant and color
        // are applied right before its own draw.
        if (this.itemIndex >= 0) {
            anim.setVariant(this.itemIndex);
        }
        if (this.colorIndex >= 0) {
            anim.setColorIndex(this.colorIndex);
        }

        this.drawAt(g, drawX + cx, drawY + cy);
        this.clearFlags(256);
    }

    /**
     * Advances the piece one tick: types listed step by speed, any other type steps by 7, and then
     * the sprite bounds are recomputed unless flag 16 is set.
     */
    public void update() {
        switch (this.type) {
            case Game.TYPE_GEM:
            case Game.TYPE_SPECIAL:
                this.moveBy(this.speed);
                break;

            case 3:
            case 5:
            case 6:
            case 16:
            case 100:
                this.moveBy(this.speed);
                break;

            case 15:
                // setPosition also moves the drawn position, so the following moveBy finds no gap
                // and returns, e.g. posY 219 becomes 222, then wraps to 0 since it passes 220.
                this.setPosition(this.posX, this.posY + 3);
                if (this.posY > 220) {
                    this.setPosition(this.posX, 0);
                }
                this.moveBy(this.speed);
                break;

            default:
                this.moveBy(7);
                break;
        }

        if ((this.flags & 16) == 0 && this.sprite != null) {
            this.drawSprite();
        }
    }

    /**
     * Bounds are taken at the destination with the current flags, cleared first so a failed fill
     * leaves zeros, then passed to Game.addOffset.
     */
    public void drawSprite() {
        if (this.getAnimation() != null && this.getFrame() >= 0) {
            this.prepareBounds();
            this.tempRect[0] = 0;
            this.tempRect[1] = 0;
            this.tempRect[2] = 0;
            this.tempRect[3] = 0;
            this.sprite.getFrameBounds(this.tempRect, this.getFrame(), this.getSequence(), this.posX, this.posY, this.flags);
            Game.addOffset(this.tempRect);
            this.addFlags(256);
        }
    }

    public boolean isFinished() {
        // Gem and special pieces are done once state reaches itemIndex + 6, e.g. itemIndex 2
        // finishes at state 8.
        if (this.type == Game.TYPE_GEM && this.state == this.itemIndex + 6) {
            return true;
        }
        if (this.type == Game.TYPE_SPECIAL && this.state == this.itemIndex + 6) {
            return true;
        }
        // Otherwise a piece counts as finished with no current frame, when hidden, or while
        // animIndex is -1, which holds for many types until setLocation supplies one.
        return this.getFrame() < 0 || this.isHidden() || this.animIndex == -1;
    }

    /**
     * Keeps its own copy of animIndex for isFinished before passing both values to BaseObject.
     */
    public void setLocation(int state, int animIndex) {
        this.animIndex = animIndex;
        super.setLocation(state, animIndex);
    }

    /**
     * When an animation is bound, the sequence is reset to -1 along with storing the explicit
     * frame.
     */
    public void setFrame(int frame) {
        this.frame = frame;
        if (this.getAnimation() != null) {
            this.setSequence(-1);
        }
    }

    public void addFlags(int flags) {
        this.flags |= flags;
    }

    public void clearFlags(int flags) {
        this.flags &= ~flags;
    }

    public boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Compares the drawn position with the target: y picks the row and x the column, giving
     * down-right 7, down-left 6, up-right 5, up-left 4, straight moves as Game.MOVE_ codes, and -1
     * when equal, e.g. current (10,10), target (20,30) gives 7.
     */
    public void setTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;

        if (this.currentY < targetY) {
            if (this.currentX < targetX) {
                this.direction = 7;
            } else if (this.currentX > targetX) {
                this.direction = 6;
            } else {
                this.direction = Game.MOVE_DOWN;
            }
        } else if (this.currentY > targetY) {
            if (this.currentX < targetX) {
                this.direction = 5;
            } else if (this.currentX > targetX) {
                this.direction = 4;
            } else {
                this.direction = Game.MOVE_UP;
            }
        } else {
            if (this.currentX < targetX) {
                this.direction = Game.MOVE_RIGHT;
            } else if (this.currentX > targetX) {
                this.direction = Game.MOVE_LEFT;
            } else {
                this.direction = -1;
            }
        }
    }

    public void moveBy(int step) {
        // No move is needed once the drawn position has reached the destination, so the piece is
        // not marked dirty.
        if (this.posX == this.currentX && this.posY == this.currentY) {
            return;
        }

        if (this.targetX != -1 && this.targetY != -1 && this.type == 3) {
            // A type 3 piece with a target jumps at once: the area around its old drawn spot, 7
            // pixels left and up of it, is reported for redraw, and the target is cleared.
            Game.intersectClip(
                this.currentX - 7,
                this.currentY - 7,
                this.currentX + 15,
                this.currentY + 15
            );
            this.currentX = this.posX;
            this.currentY = this.posY;
            this.targetX = -1;
            this.targetY = -1;
            this.addFlags(256);
            return;
        }

        // Each direction steps the drawn position toward the destination and clamps it so it never
        // passes it, then aligns the other axis, e.g. down with currentY 30, posY 40, step 7 gives
        // 37, then 44 clamped to 40.
        switch (this.direction) {
            case Game.MOVE_UP:
                this.currentY -= step;
                if (this.currentY < this.posY) {
                    this.currentY = this.posY;
                }
                this.currentX = this.posX;
                if (this.type == Game.TYPE_GEM || this.type == 3 || this.type == Game.TYPE_SPECIAL) {
                    // The reported area reaches 7 pixels past the usual 15 on the side the piece
                    // just left; for up that is below the new position.
                    Game.intersectClip(
                        this.currentX,
                        this.currentY,
                        this.currentX + 15,
                        this.currentY + 22
                    );
                }
                break;

            case Game.MOVE_DOWN:
                this.currentY += step;
                if (this.currentY > this.posY) {
                    this.currentY = this.posY;
                }
                this.currentX = this.posX;
                if (this.type == Game.TYPE_GEM || this.type == 3 || this.type == Game.TYPE_SPECIAL) {
                    Game.intersectClip(
                        this.currentX,
                        this.currentY - 7,
                        this.currentX + 15,
                        this.currentY + 15
                    );
                }
                break;

            case Game.MOVE_LEFT:
                this.currentX -= step;
                if (this.currentX < this.posX) {
                    this.currentX = this.posX;
                }
                this.currentY = this.posY;
                if (this.type == Game.TYPE_GEM || this.type == 3 || this.type == Game.TYPE_SPECIAL) {
                    Game.intersectClip(
                        this.currentX,
                        this.currentY,
                        this.currentX + 22,
                        this.currentY + 15
                    );
                }
                break;

            case Game.MOVE_RIGHT:
                // Right reports its area before stepping, from 7 pixels left of the old x, while
                // the other directions report after stepping.
                if (this.type == Game.TYPE_GEM || this.type == 3 || this.type == Game.TYPE_SPECIAL) {
                    Game.intersectClip(
                        this.currentX - 7,
                        this.currentY,
                        this.currentX + 15,
                        this.currentY + 15
                    );
                }
                this.currentX += step;
                if (this.currentX > this.posX) {
                    this.currentX = this.posX;
                }
                this.currentY = this.posY;
                break;
        }

        // Marked dirty even when the direction code matched none of the cases.
        this.addFlags(256);
    }

    public boolean isAtPosition() {
        return this.posX == this.currentX && this.posY == this.currentY;
    }

    /**
     * Returns a new array, left at zeros when neither the animation frame nor the explicit frame
     * is 0 or more.
     */
    public int[] getBounds() {
        int[] bounds = new int[4];
        if (this.getFrame() >= 0) {
            this.sprite.getFrameBounds(bounds, this.getFrame(), this.getSequence(), this.posX, this.posY, this.flags);
        } else if (this.frame >= 0) {
            this.sprite.getFrameBounds(bounds, this.frame, this.posX, this.posY, this.flags);
        }
        return bounds;
    }

    /**
     * Replaces the default 176 by 220 clip that paint uses for pieces other than gem and special.
     */
    public void setClip(int x, int y, int w, int h) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = w;
        this.clipHeight = h;
    }
}

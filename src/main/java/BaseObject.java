import javax.microedition.lcdui.Graphics;

/**
 * An object bound to an image set, able to run one of its sequences. posX/posY is the position
 * it is heading to and where its frames are drawn. A sequence runs one step per prepareBounds();
 * one started with a loop count ends after that many runs, with getFrame() at -1, and one with
 * loops -1 runs on.
 */
public class BaseObject {

    // The Graphics being painted; the canvas sets it before each paint.
    static Graphics graphics;

    public int posX = 0;
    public int posY = 0;

    private Animation animation;
    private int sequence = -1;
    private int position = -1;
    private int loops = 0;

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public void setSprite(Animation animation) {
        this.setAnimation(animation);
    }

    public void setAnimation(int sequence, int loops) {
        this.setLocation(sequence, loops);
    }

    /**
     * Starts the sequence from its first step, to run loops times, or on and on for -1. A
     * negative sequence stops it.
     */
    public void setLocation(int sequence, int loops) {
        this.loops = loops;
        this.setSequence(sequence);
    }

    public Animation getAnimation() {
        return this.animation;
    }

    /** The step of the running sequence, or -1 when none runs. */
    public int getFrame() {
        // With no image set, the object reads as not running, whatever position is kept.
        return this.animation == null ? -1 : this.position;
    }

    public int getSequence() {
        return this.sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
        this.position = sequence >= 0 ? 0 : -1;
    }

    public void paintSprite() {
        // Call only while a sequence runs. Step -1 gives frame -1, which has no entry in the frame
        // table.
        this.animation.drawFrame(graphics, this.animation.frameAt(this.sequence, this.position), this.posX, this.posY, 0, 0, 0, false);
    }

    /** Moves the running sequence on one step, before its new bounds are taken. */
    public void prepareBounds() {
        // A stopped sequence stays stopped until setSequence starts it again.
        if (this.position < 0) {
            return;
        }
        if (++this.position < this.animation.sequenceLength(this.sequence)) {
            return;
        }
        // Past the last step the sequence wraps to step 0.
        this.position = 0;
        // Only a positive count counts down, once per full run, and stops at zero. With loops 2 it
        // stops after the second run. 0 and -1 both run on.
        if (this.loops > 0 && --this.loops == 0) {
            this.position = -1;
        }
    }

    public boolean isHidden() {
        return this.animation == null;
    }
}

/*
 * Plays a looping frame sequence from a Cartoon tile set, moving one tick forward on each render
 * call. setSequence picks the sequence and rewinds it. render draws the current frame, then
 * advances when the tick count passes that frame's duration, wrapping back to frame 0. tileSet
 * must be assigned, through load or directly, before render runs.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {

    private short sequence;
    private short frameIndex;
    private short tickCount;
    public boolean finished;
    private int[] row1 = new int[]{1, 1, 2, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1};
    private int[] row2 = new int[]{1, 2, 3, 4, 4, 3, 2, 1, 1, 1, 1, 1};
    public Cartoon tileSet;

    public AnimatedSprite() {
    }

    /**
     * Emotes are the sequences of the NPC cartoon, one per effect id.
     */
    public final void load(short id) {
        this.tileSet = GameCanvas.npcAnim;
        this.setSequence(id);
    }

    public final void setSequence(short seqIndex) {
        this.sequence = seqIndex;
        this.frameIndex = 0;
        this.tickCount = 0;
        this.finished = false;
    }

    public final void render(Graphics graphics, int xPos, int yPos, boolean rotated, boolean flipH, boolean flipV) {
        try {
            Cartoon.drawFrame(graphics, this.tileSet.images, this.tileSet, this.tileSet.frameImages[this.sequence][this.frameIndex], xPos, yPos, rotated, flipH);
            ++this.tickCount;
            boolean looped = false;
            // The tick is counted before the strict comparison, so a frame lasts its duration plus
            // one render: with duration 2, ticks 1 and 2 hold the frame and tick 3 moves on.
            if (this.tickCount > this.tileSet.frameDurations[this.sequence][this.frameIndex]) {
                ++this.frameIndex;
                this.tickCount = 0;
                if (this.frameIndex >= this.tileSet.frameImages[this.sequence].length) {
                    this.frameIndex = 0;
                    looped = true;
                }
            }
            // True only for the render call in which the sequence wrapped; the next call sets it
            // back to false.
            this.finished = looped;
        }
        catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
        }
    }
}

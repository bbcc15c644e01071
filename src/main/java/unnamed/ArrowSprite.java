/*
 * Draws an animated sprite whose images come from MathUtil.loadImages and whose box size,
 * per-frame offsets and transform bits are read from MathUtil byte tables at offsets 2728 and
 * 2804. setFrame loads the images and box size, and paint culls against the view, steps an
 * optional duration/frame sequence through advance, then draws the current frame. Rotated or
 * flipped frames are drawn through Nokia DirectGraphics, and other frames through plain Graphics.
 * paint and advance share the sequence state (elapsed, seqIndex) and the flags word, whose bit 0x2
 * decides whether a finished sequence loops or hides the sprite.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArrowSprite extends Sprite
{
    public Image[] frames;
    public int[] frameData;
    public int frameCount;
    public int currentFrame;
    private int elapsed;
    private int seqIndex;
    /**
     * Pairs of end time and frame index; seqIndex points at a pair's time, so seqIndex + 1 holds
     * its frame.
     */
    private int[] sequence;
    /**
     * The id passed to setFrame when its images loaded, or -1 otherwise; it selects the sprite's
     * record in the 2728 table.
     */
    private int frameIndex;
    /**
     * Bit 0x2 makes a finished sequence restart instead of hiding the sprite.
     */
    private int flags;
    
    public ArrowSprite(final int id) {
        this.setFrame(id);
    }
    
    public final void setPosition(final int x, final int y) {
        super.setPosition(x, y);
        // Writing 1 also clears the loop bit 0x2.
        this.flags = 1;
    }
    
    public final void setFrame(final int id) {
        final Image[] images = MathUtil.loadImages(id);
        // Bytes 6 and 7 of the sprite's record give the box width and height used for culling,
        // slicing and mirroring.
        final int base = MathUtil.getOffset(2728, id);
        super.width = MathUtil.readUnsignedByte(base + 6); super.height = MathUtil.readUnsignedByte(base + 7);
        if (images != null) {
            this.frameIndex = id;
            this.setImages(images, true);
        }
        else {
            this.frameIndex = -1;
        }
        this.currentFrame = 0;
        this.flags = 1;
    }
    
    public final int getCenterY() {
        // Integer division rounds down, so a height of 13 gives y + 6.
        return super.y + super.height / 2;
    }
    
    private void resetAnimation() {
        this.elapsed = 0;
        this.seqIndex = 0;
    }
    
    /**
     * elapsed is not reset between pairs, so times act as cumulative end points: with
     * {100,0,200,1} and a delta of 50, elapsed goes 0, 50, 100, moves to the second pair at 150,
     * reaches 200, then hides or restarts.
     */
    private void advance(final int delta) {
        final int duration = this.sequence[this.seqIndex];
        if (this.elapsed < duration) {
            this.elapsed += delta;
            return;
        }
        if (this.sequence.length - this.seqIndex == 2) {
            if ((this.flags & 0x2) != 0x0) {
                this.resetAnimation();
                return;
            }
            super.visible = false;
            return;
        }
        else {
            this.seqIndex += 2;
            this.elapsed += delta;
        }
    }
    
    /**
     * Counting runs only while frameIndex is -1: a sliced image adds one frame per box-sized cell,
     * so 26x26 with a 13x13 box adds 4. A single image adds one frame per image.
     */
    private void setImages(final Image[] frames, final boolean single) {
        this.frames = frames;
        final int length = frames.length;
        final boolean sliced = !single;
        this.frameCount = 0;
        if (this.frameIndex == -1) {
            for (int i = 0; i < length; ++i) {
                final int width = frames[i].getWidth();
                final int height = frames[i].getHeight();
                if (sliced) {
                    this.frameCount += width / super.width * (height / super.height);
                }
                else if (single) {
                    ++this.frameCount;
                }
                else {
                    this.frameData[3 * i + 1] = -1;
                }
            }
        }
        if (sliced) {
            return;
        }
        if (single) {
            this.frameCount = this.frames.length;
        }
    }
    
    @Override
    public final void paint(final Graphics graphics) {
        if (super.visible) {
            final int viewX = MathUtil.getViewX(graphics);
            final int viewY = MathUtil.getViewY(graphics);
            final int viewWidth = MathUtil.getViewWidth();
            final int viewHeight = MathUtil.getViewHeight();
            // Returns only when the box lies wholly outside the view; an edge that touches the
            // view still draws.
            if (super.x + super.width < viewX || super.y + super.height < viewY || super.x >= viewX + viewWidth || super.y >= viewY + viewHeight) {
                return;
            }
            if (this.frames != null) {
                if (this.sequence != null) {
                    this.currentFrame = this.sequence[this.seqIndex + 1];
                    this.advance(MathUtil.frameTime);
                }
                boolean transformed = false;
                int transform = 0;
                int passes = 1;
                final int spriteOffset = MathUtil.getOffset(2728, this.frameIndex);
                // Bytes 1 and 2 of the sprite record give a base index into the frame table.
                // Adding currentFrame selects the entry whose bytes 0, 1 and 2 are read as x
                // offset, y offset and flags.
                final int frameOffset = MathUtil.getOffset(2804, MathUtil.readShort(spriteOffset + 1) + this.currentFrame);
                int currentFrame;
                if (this.frameIndex != -1) {
                    // low two bits: quarter turns; 0x8: vertical flip; 0x4: horizontal flip
                    final byte frameFlags = MathUtil.readByte(frameOffset + 2);
                    transformed = (frameFlags != 0);
                    if ((frameFlags & 0x3) != 0x0) {
                        // A quarter-turn count of 1 to 3 becomes 90, 180 or 270, which are
                        // DirectGraphics rotations; 16384 and 8192 are its vertical and horizontal
                        // flips.
                        transform = 90 * (frameFlags & 0x3);
                    }
                    if ((frameFlags & 0x8) != 0x0) {
                        transform |= 16384;
                    }
                    if ((frameFlags & 0x4) != 0x0) {
                        transform |= 8192;
                    }
                    currentFrame = this.currentFrame;
                }
                else {
                    currentFrame = this.currentFrame;
                }
                int width = 9;
                int height = 9;
                try {
                    width = this.frames[this.currentFrame].getWidth();
                    height = this.frames[this.currentFrame].getHeight();
                }
                catch (Exception e) {
                    // If reading the frame fails, a fallback resource image is put in that slot;
                    // if that also fails, the 9 by 9 default stays.
                    try {
                        this.frames[this.currentFrame] = Image.createImage("/M4{arrows}{s6230i}.png");
                        width = this.frames[this.currentFrame].getWidth();
                        height = this.frames[this.currentFrame].getHeight();
                    }
                    catch (Exception e1) {}
                }
                final int offsetX = MathUtil.readByte(frameOffset);
                final int offsetY = MathUtil.readByte(frameOffset + 1);
                // A non-zero flag byte without rotation or flip bits leaves transform at 0 and
                // uses the plain path below.
                if (transformed && transform != 0) {
                    int i = passes;
                    while (i > 0) {
                        int drawX = offsetX;
                        int drawY = offsetY;
                        if ((transform & 0x2000) != 0x0) {
                            // Mirrors the offset inside the box: with a box width of 20, offsetX 3
                            // and an image width of 9, drawX becomes 8.
                            drawX = super.width - offsetX - width;
                        }
                        if ((transform & 0x4000) != 0x0) {
                            drawY = super.height - offsetY - height;
                        }
                        try {
                            // Anchor 20 is TOP|LEFT.
                            DirectUtils.getDirectGraphics(graphics).drawImage(this.frames[currentFrame], super.x + drawX - 0, super.y + drawY - 0, 20, transform);
                        }
                        catch (Exception e) {}
                        --i;
                    }
                    return;
                }
                try {
                    // a 26x26 image holds two 13x13 frames side by side; clip to the selected half
                    if (width == 26 && height == 26) {
                        if (this.currentFrame == 0) {
                            graphics.setClip(super.x - 0 + offsetX, super.y - 0 + offsetY, 13, 13);
                            graphics.drawImage(this.frames[currentFrame], super.x - 0 + offsetX, super.y - 0 + offsetY, 20);
                        }
                        else if (this.currentFrame == 1) {
                            graphics.setClip(super.x - 0 + offsetX, super.y - 0 + offsetY, 13, 13);
                            // Shifting the image 13 pixels left brings its right half under the
                            // 13x13 clip.
                            graphics.drawImage(this.frames[currentFrame], super.x - 0 + offsetX - 13, super.y - 0 + offsetY, 20);
                        }
                        // Restores a 208x208 clip; frames other than 0 and 1 draw nothing in this
                        // branch.
                        graphics.setClip(0, 0, 208, 208);
                    }
                    else {
                        graphics.drawImage(this.frames[currentFrame], super.x - 0 + offsetX, super.y - 0 + offsetY, 20);
                    }
                }
                catch (Exception e) {}
            }
        }
    }
}

/*
 * Plays and draws a frame sequence from a TileMapRenderer sheet. The position is stored in fixed
 * point with 14 fractional bits and is offset by any chain of parent sprites. reset or resetTo
 * chooses the sequence and sets lastFrame, the frame where a pass ends. advance moves frame by
 * direction whenever the current cell's duration in ticks elapses, for up to the shared maxSteps
 * ticks per call. paint and getBounds then use sequence and frame, and a negative frameTicks turns
 * the sprite into a static tile or frame that advance leaves alone.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class AnimatedSprite {

    /**
     * Starts sequence anim on frame 0 going forward; without a sheet, lastFrame stays -1 so that
     * setSheet can fill it in later.
     */
    final void reset(int anim) {
        sequence = anim;
        frame = 0;
        frameTicks = 0;
        loops = -1; // indicate infinite loop by default
        finished = false;
        direction = 1;
        lastFrame = -1;
        if (sheet != null) {
            lastFrame = sheet.getFrameCount(sequence) - 1;
        }
    }

    /**
     * loopCount is how many times the sequence wraps back to its start before it holds on its end
     * frame; for example, 1 plays it twice and 0 plays it once.
     */
    final void resetTo(int anim, int loopCount) {
        reset(anim);
        loops = loopCount;
    }

    final void setSheet(TileMapRenderer newSheet) {
        sheet = newSheet;
        // Fills lastFrame only when reset ran without a sheet; for the backward direction the pass
        // starts on the last frame and ends on frame 0.
        if (frameTicks >= 0 && lastFrame < 0) {
            if (direction == 1) {
                lastFrame = sheet.getFrameCount(sequence) - 1;
            } else {
                lastFrame = 0;
                frame = sheet.getFrameCount(sequence) - 1;
            }
        }
    }

    /**
     * advance clears finished at its start, so this reports whether the latest advance reached the
     * end of a pass; when it did, frame is snapped to the end frame for the direction.
     */
    final boolean checkFinished() { // indicate if animation is finished
        if (finished) {
            frame = direction == 1 ? sheet.getFrameCount(sequence) - 1 : 0;
        }
        return finished;
    }

    protected final void paint(Graphics g) {
        if (sheet == null) {
            return;
        }
        int px = x;
        int py = y;
        // positions are relative to the chain of parents
        for (AnimatedSprite ancestor = parent; ancestor != null; ancestor = ancestor.parent) {
            px += ancestor.x;
            py += ancestor.y;
        }

        // Shifting after the sum lets the fractional parts of parent positions add up before
        // truncation; for example, x of 3<<14 under a parent at 5<<14 draws at pixel 8.
        px >>= 14;
        py >>= 14;
        TileMapRenderer.setGraphics(g);
        // A negative frameTicks means a static image: the single tile numbered sequence is drawn
        // if one is set, otherwise the whole frame numbered frame.
        if (frameTicks >= 0) {
            sheet.drawCellAt(sequence, frame, px, py, 0);
        } else if (sequence >= 0) {
            sheet.drawTile(sequence, px, py, 0);
        } else if (frame >= 0) {
            sheet.drawFrame(frame, px, py, 0);
        }
    }

    final void advance() { // advances the animation by up to maxSteps ticks
        finished = false;
        if (sheet == null) {
            return;
        }
        if (frameTicks < 0) { //not animation
            return;
        }
        // maxSteps is shared by all sprites and starts at 0, so no sprite advances until it is
        // set; each iteration is one tick.
        for (int i = 0; i < maxSteps; i++) {
            int frameTime;
            // The duration is read again on each tick because frame can change inside the loop.
            if ((frameTime = sheet.getCellDuration(sequence, frame)) == 0) {
                return; // no animation.
            }
            frameTicks++;
            if (frameTime <= frameTicks) {
                frameTicks = 0;
                frame += direction;
                boolean wrapped = false;
                if (direction == 1) {
                    if (frame > lastFrame) {
                        if (loops != -1 && loops <= 0) {
                            frame = sheet.getFrameCount(sequence) - 1;
                        } else {
                            frame = 0;
                            wrapped = true;
                        }
                        finished = true;
                    }
                } else if (frame < lastFrame) {
                    if (loops != -1 && loops <= 0) {
                        frame = 0;
                    } else {
                        frame = sheet.getFrameCount(sequence) - 1;
                        wrapped = true;
                    }
                    finished = true;
                }
                // Only a wrap uses up a loop, and the endless value -1 is never decremented.
                if (wrapped && loops != -1) {
                    loops--;
                }
            }
        }

    }

    /**
     * Fills and returns the one shared bounds array, so a later call overwrites the result.
     * Entries 0 and 2 are x values and entries 1 and 3 are y values, offset by this sprite's own
     * pixel position without parent offsets. The sheet's precomputed cellRects or frameRects are
     * used when present.
     */
    final int[] getBounds() {
        int px = x >> 14;
        int py = y >> 14;
        // Allocated lazily for sprites built with the no-argument constructor.
        if (bounds == null) {
            bounds = new int[4];
        }
        if (sheet != null) {
            if (frameTicks >= 0) {
                if (sheet.cellRects != null) {
                    bounds[0] = sheet.cellRects[sequence][frame][0] + px;
                    bounds[1] = sheet.cellRects[sequence][frame][1] + py;
                    bounds[2] = sheet.cellRects[sequence][frame][2] + px;
                    bounds[3] = sheet.cellRects[sequence][frame][3] + py;
                } else {
                    sheet.computeBounds(bounds, sequence, frame, px, py, 0);
                }
            } else if (sequence >= 0) {
                sheet.expandBounds(bounds, sequence, px, py, 0);
            } else if (frame >= 0) {
                if (sheet.frameRects != null) {
                    bounds[0] = sheet.frameRects[frame][0] + px;
                    bounds[1] = sheet.frameRects[frame][1] + py;
                    bounds[2] = sheet.frameRects[frame][2] + px;
                    bounds[3] = sheet.frameRects[frame][3] + py;
                } else {
                    sheet.getBounds(bounds, frame, px, py, 0);
                }
            }
        }
        return bounds;
    }

    final void setX(int pixelX) {
        // Converts pixels to fixed point; for example, 10 becomes 163840, and pixel values must
        // stay below 131072 in magnitude to fit an int.
        x = pixelX << 14;
    }

    final void setY(int pixelY) {
        y = pixelY << 14;
    }

    final void setPosition(int pixelX, int pixelY) {
        x = pixelX << 14;
        y = pixelY << 14;
    }

    /**
     * Sums the tick durations of every cell in the current sequence; this needs a sheet.
     */
    final int totalDuration() {
        int count = sheet.getFrameCount(sequence);
        int total = 0;
        for (int k = 0; k < count; k++) {
            total += sheet.getCellDuration(sequence, k);
        }

        return total;
    }

    static int ticks = 0;
    static int maxSteps = 0;
    /**
     * Fixed-point position with 14 fractional bits, relative to the parent.
     */
    int x;
    int y;
    TileMapRenderer sheet;
    int sequence;
    int frame;
    /**
     * Ticks spent on the current frame; a negative value marks a static image.
     */
    int frameTicks;
    private int bounds[];
    int loops;
    private boolean finished;
    int direction; // 1 - forward; -1 - backward
    /**
     * Frame index at which a pass ends in the current direction.
     */
    int lastFrame;
    private AnimatedSprite parent;

    AnimatedSprite() {
    }

    /**
     * Leaves sequence, frame, frameTicks, loops and lastFrame at 0, so reset or resetTo sets up
     * the end of the sequence before advancing.
     */
    AnimatedSprite(TileMapRenderer sheet, int pixelX, int pixelY, AnimatedSprite parentSprite) {
        x = pixelX << 14;
        y = pixelY << 14;
        this.sheet = sheet;
        bounds = new int[4];
        parent = parentSprite;
        finished = false;
    }
}

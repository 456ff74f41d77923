package unnamed;

import javax.microedition.lcdui.Graphics;

final class AnimatedSprite {

    /**
     * Loops default to -1, which advance treats as endless; lastFrame stays -1 until a sprite is
     * attached.
     */
    final void reset(int i) {
        sequence = i;
        frame = 0;
        frameTicks = 0;
        loops = -1; // indicate infinite loop by default
        finished = false;
        direction = 1;
        lastFrame = -1;
        if (sprite != null) {
            lastFrame = sprite.getFrameCount(sequence) - 1;
        }
    }

    final void resetTo(int i, int j) {
        reset(i);
        loops = j;
    }

    final void setSprite(TileMapRenderer k1) {
        sprite = k1;
        // A negative lastFrame means reset ran before a sprite was set, so the end frame is filled
        // in here, for forward or backward play.
        if (frameTicks >= 0 && lastFrame < 0) {
            if (direction == 1) {
                lastFrame = sprite.getFrameCount(sequence) - 1;
            } else {
                lastFrame = 0;
                frame = sprite.getFrameCount(sequence) - 1;
            }
        }
    }

    final boolean checkFinished() { // indicate if animation is finished
        if (finished) {
            frame = direction == 1 ? sprite.getFrameCount(sequence) - 1 : 0;
        }
        return finished;
    }

    protected final void paint(Graphics g) {
        if (sprite == null) {
            return;
        }
        int i = x;
        int j = y;
        // positions are relative to the chain of parents
        for (AnimatedSprite animatedsprite = parent; animatedsprite != null; animatedsprite = animatedsprite.parent) {
            i += animatedsprite.x;
            j += animatedsprite.y;
        }

        // Positions are kept as fixed point with 14 fractional bits; for example, setX(10) stores
        // 163840, which shifts back to pixel 10.
        i >>= 14;
        j >>= 14;
        TileMapRenderer.setGraphics(g);
        // A negative frameTicks means a static image: a whole sequence is drawn if one is set,
        // otherwise a single frame.
        if (frameTicks >= 0) {
            sprite.drawCellAt(sequence, frame, i, j, 0);
        } else if (sequence >= 0) {
            sprite.drawCell(sequence, i, j, 0);
        } else if (frame >= 0) {
            sprite.drawFrame(frame, i, j, 0);
        }
    }

    final void advance() { // advances the animation by up to maxSteps ticks
        finished = false;
        if (sprite == null) {
            return;
        }
        if (frameTicks < 0) { //not animation
            return;
        }
        // Runs up to maxSteps ticks per call, so a frame may advance several times in one call; a
        // frame time of 0 halts the animation on that frame.
        for (int i = 0; i < maxSteps; i++) {
            int j;
            if ((j = sprite.getCellIndex(sequence, frame)) == 0) {
                return; // no animation.
            }
            frameTicks++;
            if (j <= frameTicks) {
                frameTicks = 0;
                frame += direction;
                boolean flag = false;
                if (direction == 1) {
                    if (frame > lastFrame) {
                        // With a finite loop count used up, the animation holds on its end frame;
                        // otherwise it wraps and spends one loop.
                        if (loops != -1 && loops <= 0) {
                            frame = sprite.getFrameCount(sequence) - 1;
                        } else {
                            frame = 0;
                            flag = true;
                        }
                        finished = true;
                    }
                } else if (frame < lastFrame) {
                    if (loops != -1 && loops <= 0) {
                        frame = 0;
                    } else {
                        frame = sprite.getFrameCount(sequence) - 1;
                        flag = true;
                    }
                    finished = true;
                }
                if (flag && loops != -1) {
                    loops--;
                }
            }
        }

    }

    /**
     * The same offsets array is reused and returned on every call, so callers must copy it before
     * calling again.
     */
    final int[] getBounds() {
        int i = x >> 14;
        int j = y >> 14;
        if (offsets == null) {
            offsets = new int[4];
        }
        if (sprite != null) {
            if (frameTicks >= 0) {
                if (sprite.frameRects != null) {
                    offsets[0] = sprite.frameRects[sequence][frame][0] + i;
                    offsets[1] = sprite.frameRects[sequence][frame][1] + j;
                    offsets[2] = sprite.frameRects[sequence][frame][2] + i;
                    offsets[3] = sprite.frameRects[sequence][frame][3] + j;
                } else {
                    sprite.computeBounds(offsets, sequence, frame, i, j, 0);
                }
            } else if (sequence >= 0) {
                sprite.expandBounds(offsets, sequence, i, j, 0);
            } else if (frame >= 0) {
                if (sprite.tileRects != null) {
                    offsets[0] = sprite.tileRects[frame][0] + i;
                    offsets[1] = sprite.tileRects[frame][1] + j;
                    offsets[2] = sprite.tileRects[frame][2] + i;
                    offsets[3] = sprite.tileRects[frame][3] + j;
                } else {
                    sprite.getBounds(offsets, frame, i, j, 0);
                }
            }
        }
        return offsets;
    }

    final void setX(int i) {
        x = i << 14;
    }

    final void setY(int i) {
        y = i << 14;
    }

    final void setPosition(int i, int j) {
        x = i << 14;
        y = j << 14;
    }

    /**
     * Sums the frame times of the current sequence, giving the ticks one full pass takes at one
     * tick per step.
     */
    final int totalDuration() {
        int i = sprite.getFrameCount(sequence);
        int j = 0;
        for (int k = 0; k < i; k++) {
            j += sprite.getCellIndex(sequence, k);
        }

        return j;
    }

    static int ticks = 0;
    static int maxSteps = 0;
    int x;
    int y;
    TileMapRenderer sprite;
    int sequence;
    int frame;
    int frameTicks;
    private int offsets[];
    int loops;
    private boolean finished;
    int direction; // 1 - forward; -1 - backward
    int lastFrame;
    private AnimatedSprite parent;

    AnimatedSprite() {
    }

    AnimatedSprite(TileMapRenderer k1, int i, int j, AnimatedSprite animatedsprite) {
        x = i << 14;
        y = j << 14;
        sprite = k1;
        offsets = new int[4];
        parent = animatedsprite;
        finished = false;
    }
}

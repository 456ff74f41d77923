package unnamed;

final class Dither {

    public Dither() {
    }

    /**
     * Moves one 8-bit channel by 8, skipping the step if it would leave the 0 to 255 range.
     */
    private static int shiftChannel(int value, int channel, boolean up) {
        value = (value >> channel) & 0xff;
        if (up) {
            if (value + 8 <= 255) {
                value += 8;
            }
        }
        else if (value >= 8) {
            value -= 8;
        }
        return value << channel;
    }

    private static boolean testFlag(int flags, int bit) {
        if ((flags & bit) != 0) {
            return true;
        }
        return false;
    }

    // fills opaque pixels with the color, shifting each channel by 8 per row
    public static void dither(int pixels[], int xSize, int ySize, int color, int flags) {
        // The flags argument is ignored; the constant 2 tested here makes every testFlag call
        // false, so flipRow is the middle row.
        int flipRow = testFlag(2, 4096) ? count++ % ySize : (ySize >> 1) - 1;
        boolean up = !testFlag(2, 1) && !testFlag(2, 4);
        int pos = 0;
        for (int k = 0; k < ySize; k++) {
            for (int l = 0; l < xSize; ++l) {
                // Pixels with zero alpha are cleared to 0 and all others take the color.
                pixels[pos + l] = (pixels[pos + l] & 0xff000000) != 0 ? color : 0;
            }

            color = color & 0xff000000 | shiftChannel(color, 16, up) | shiftChannel(color, 8, up) | shiftChannel(color, 0, up);
            if ((testFlag(2, 4096) || testFlag(2, 4) || testFlag(2, 8)) && k == flipRow) {
                up = !up;
            }
            pos += xSize;
        }

    }

    static int count = 0;

    static {
        System.currentTimeMillis();
    }

}

package unnamed;

final class Dither {

    public Dither() {
    }

    /**
     * Moves one 8-bit channel by 8, skipping the step if it would leave the 0 to 255 range.
     */
    private static int shiftChannel(int i, int channel, boolean up) {
        i = (i >> channel) & 0xff;
        if (up) {
            if (i + 8 <= 255) {
                i += 8;
            }
        }
        else if (i >= 8) {
            i -= 8;
        }
        return i << channel;
    }

    private static boolean testFlag(int i, int j) {
        if ((i & j) != 0) {
            return true;
        }
        return false;
    }

    // fills opaque pixels with the color, shifting each channel by 8 per row
    public static void dither(int pixel[], int xSize, int ySize, int componentCount, int flags) {
        // The flags argument is ignored; the constant 2 tested here makes every testFlag call
        // false, so i is the middle row.
        int i = testFlag(2, 4096) ? count++ % ySize : (ySize >> 1) - 1;
        boolean flag = !testFlag(2, 1) && !testFlag(2, 4);
        int pos = 0;
        for (int k = 0; k < ySize; k++) {
            for (int l = 0; l < xSize; ++l) {
                // componentCount is used as the fill color; pixels with zero alpha are cleared to
                // 0 and all others take the color.
                pixel[pos + l] = (pixel[pos + l] & 0xff000000) != 0 ? componentCount : 0;
            }

            componentCount = componentCount & 0xff000000 | shiftChannel(componentCount, 16, flag) | shiftChannel(componentCount, 8, flag) | shiftChannel(componentCount, 0, flag);
            if ((testFlag(2, 4096) || testFlag(2, 4) || testFlag(2, 8)) && k == i) {
                flag = !flag;
            }
            pos += xSize;
        }

    }

    static int count = 0;

    static {
        System.currentTimeMillis();
    }

}

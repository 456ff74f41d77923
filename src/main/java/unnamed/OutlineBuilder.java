/*
 * Builds an outlined copy of a square image in the static mask array, where it stays until the
 * next call. mask and stride are sized from the first call's width and reused afterwards.
 */
package unnamed;

final class OutlineBuilder {

    OutlineBuilder() {
    }

    // copies the square image into a buffer one pixel larger on each side
    // and marks transparent neighbours of opaque pixels with the outline color
    public static void buildOutline(int pixels[], int width, int height) {
        if (mask == null) {
            stride = width + 2;
            mask = new int[stride * stride];
        }
        for (int k = 0; k < mask.length; k++) {
            mask[k] = 0;
        }

        int srcPos = 0;
        // dstPos starts at stride + 1, the first cell inside the border; for width 4, stride is 6,
        // mask has 36 cells and dstPos is 7.
        int dstPos = stride + 1;
        for (int row = 0; row < width; row++) {
            for (int col = 0; col < width; col++) {
                if (pixels[srcPos + col] != 0) {
                    // Copying overwrites any outline mark an earlier neighbour placed here, while
                    // markOutline skips cells whose alpha byte is set, so opaque pixels keep their
                    // own color.
                    mask[dstPos + col] = pixels[srcPos + col];
                    markOutline(dstPos + col - 1);
                    markOutline(dstPos + col + 1);
                    markOutline(dstPos + col - stride);
                    markOutline(dstPos + col + stride);
                }
            }

            srcPos += width;
            dstPos += stride;
        }

    }

    private static void markOutline(int pos) {
        if ((mask[pos] & 0xff000000) == 0) {
            mask[pos] = outlineColor;
        }
    }

    static int mask[];
    static int stride;
    static int outlineColor = -2150986;
}

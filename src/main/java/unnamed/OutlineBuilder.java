package unnamed;

final class OutlineBuilder {

    OutlineBuilder() {
    }

    // copies the square image into a buffer one pixel larger on each side
    // and marks transparent neighbours of opaque pixels with the outline color
    public static void buildOutline(int ai[], int i, int j) {
        // The buffer is sized on the first call only, so every later image must be the same size
        // or smaller.
        if (mask == null) {
            stride = i + 2;
            mask = new int[stride * stride];
        }
        for (int k = 0; k < mask.length; k++) {
            mask[k] = 0;
        }

        int l = 0;
        // Output starts one row and one column in, leaving a one-pixel border for outline marks.
        int i1 = stride + 1;
        for (int row = 0; row < i; row++) {
            for (int j1 = 0; j1 < i; j1++) {
                if (ai[l + j1] != 0) {
                    mask[i1 + j1] = ai[l + j1];
                    markOutline(i1 + j1 - 1);
                    markOutline(i1 + j1 + 1);
                    markOutline(i1 + j1 - stride);
                    markOutline(i1 + j1 + stride);
                }
            }

            l += i;
            i1 += stride;
        }

    }

    private static void markOutline(int i) {
        // Only pixels with zero alpha become outline, so image pixels copied earlier are never
        // painted over.
        if ((mask[i] & 0xff000000) == 0) {
            mask[i] = outlineColor;
        }
    }

    static int mask[];
    static int stride;
    static int outlineColor = -2150986;
}

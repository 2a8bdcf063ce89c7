// Stand-in for TensorFlow Lite's Interpreter (no JVM build runs here): outputs computed from the input image (corners of the bright document for an 8-value output, brightness shares for the others).
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

public final class Interpreter implements AutoCloseable {

    public static class Options {
        int numThreads = -1;

        /**
         * numThreads is stored but never read, unlike TensorFlow Lite, where it sets the thread
         * count.
         */
        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }
    }

    private boolean closed;

    /** Accepts a model that carries the TensorFlow Lite file identifier "TFL3" at bytes 4..7. */
    public Interpreter(ByteBuffer model, Options options) {
        if (model.limit() < 8 || model.get(4) != 'T' || model.get(5) != 'F' || model.get(6) != 'L' || model.get(7) != '3') {
            throw new IllegalArgumentException("The model is not a valid Flatbuffer buffer");
        }
    }

    public void run(Object input, Object output) {
        runForMultipleInputsOutputs(new Object[] {input}, Map.of(0, output));
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (closed) throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        // Unlike TensorFlow Lite, which runs the loaded model, this stub ignores the model and
        // derives every output from the first input.
        int[] lum = luminance((ByteBuffer) inputs[0]);
        for (Object output : outputs.values()) {
            float[] values = ((float[][]) output)[0];
            if (values.length == 8) corners(lum, values); else shares(lum, values);
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Reads a square RGB (3 bytes a pixel) or RGBA (4 bytes a pixel) image as luminance 0..255. */
    private static int[] luminance(ByteBuffer buffer) {
        int bytes = buffer.limit();
        int bpp = isSquare(bytes / 3) && bytes % 3 == 0 ? 3 : 4;
        int[] lum = new int[bytes / bpp];
        for (int i = 0; i < lum.length; i++) {
            int r = buffer.get(i * bpp) & 0xFF, g = buffer.get(i * bpp + 1) & 0xFF, b = buffer.get(i * bpp + 2) & 0xFF;
            lum[i] = (r * 299 + g * 587 + b * 114) / 1000;
        }
        return lum;
    }

    private static boolean isSquare(int n) {
        int side = (int) Math.round(Math.sqrt(n));
        return side * side == n;
    }

    /**
     * x and y of the top left, top right, bottom right and bottom left corner (0..1) of the pixels
     * brighter than the middle of the image's range; -1 when the image has no such contrast.
     */
    private static void corners(int[] lum, float[] out) {
        int side = (int) Math.round(Math.sqrt(lum.length));
        int min = 255, max = 0;
        for (int v : lum) { min = Math.min(min, v); max = Math.max(max, v); }
        java.util.Arrays.fill(out, -1f);
        if (max - min < 48) return;
        int threshold = (min + max) / 2;
        // Extremes of x + y and x - y: tL, bR, tR, bL.
        int[] best = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE};
        int[] at = new int[4];
        for (int i = 0; i < lum.length; i++) {
            if (lum[i] <= threshold) continue;
            int x = i % side, y = i / side;
            int[] keys = {x + y, x + y, x - y, x - y};
            for (int k = 0; k < 4; k++) {
                boolean lower = k == 0 || k == 3;
                if (lower ? keys[k] < best[k] : keys[k] > best[k]) { best[k] = keys[k]; at[k] = i; }
            }
        }
        int[] order = {0, 2, 1, 3}; // tL, tR, bR, bL
        for (int c = 0; c < 4; c++) {
            int i = at[order[c]];
            out[c * 2] = (i % side + 0.5f) / side;
            out[c * 2 + 1] = (i / side + 0.5f) / side;
        }
    }

    /** Share of pixels in each of out.length equal brightness bands. */
    private static void shares(int[] lum, float[] out) {
        java.util.Arrays.fill(out, 0f);
        for (int v : lum) out[v * out.length / 256] += 1f / lum.length;
    }
}

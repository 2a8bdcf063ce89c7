// Replacement for the native image library's image (a native class): holds ARGB pixels in memory.
package com.ixrerex.jvision.jvcorejava.swig;

/**
 * An image of Width() x Height() ARGB pixels, stored row by row; delete() frees them.
 */
public class ImageSource {
    private final int width;
    private final int height;
    private int[] pixels;

    public ImageSource(int width, int height, int[] pixels) {
        if (pixels.length != width * height) {
            throw new IllegalArgumentException("Expected " + width * height + " pixels, got " + pixels.length);
        }
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public int Width() {
        return width;
    }

    public int Height() {
        return height;
    }

    /** The pixels, or an empty array once the image was deleted. */
    public int[] getPixels() {
        return pixels;
    }

    public void delete() {
        pixels = new int[0];
    }
}

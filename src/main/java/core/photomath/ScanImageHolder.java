/*
 * Static storage shared by the whole process that holds one photo at a time; setImageBytes
 * overwrites and release drops the reference.
 */
package core.photomath;

/**
 * Hands the photo's bytes from the camera screen to the result screen
 */
public class ScanImageHolder {
    private static byte[] imageBytes;

    public static byte[] getImageBytes() {
        return imageBytes;
    }

    public static void setImageBytes(byte[] bytes) {
        imageBytes = bytes;
    }

    public static void release() {
        imageBytes = null;
    }
}

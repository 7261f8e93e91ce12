package fr.weldelia.vikazimut.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

final class LargeBitmapFactory {
    static final long MAXIMUM_BITMAP_SIZE = 25000000L;

    private LargeBitmapFactory() {}

    /**
     * Decodes the image file at the given path, subsampled by a power of 2
     * computed from the image size and the required size.
     *
     * @param path The path of the file
     * @param requiredWidth The requiredWidth to fit into the ImageView.
     * @param requiredHeight The requiredHeight to fit into the ImageView.
     */
    static Bitmap decodeSampledBitmapFromResource(String path, int requiredWidth, int requiredHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Calculate the largest inSampleSize value that is a power of 2
        options.inSampleSize = calculateTheLargestInSampleSizeValueThatIsAPowerOf2(options.outWidth, options.outHeight,
                requiredWidth, requiredHeight);
        // Decode the bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // This second decode reuses the same options, now with inSampleSize set.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Calculate an inSampleSize for use in a decoding. This implementation calculates
     * a power of 2 from the ratio between the image size and the required size, and
     * doubles it while the decoded bitmap would exceed MAXIMUM_BITMAP_SIZE pixels.
     * @param width The width of the image to decode into bitmap.
     * @param height The height of the image to decode into bitmap.
     * @param requiredWidth The requiredWidth to fit into the ImageView.
     * @param requiredHeight The requiredHeight to fit into the ImageView.
     */
    static int calculateTheLargestInSampleSizeValueThatIsAPowerOf2(int width, int height,
                                                                   int requiredWidth, int requiredHeight) {

        // Ratio of the image size to the required size
        double ratio = (double) Math.max(width, height) / Math.max(requiredWidth, requiredHeight);

        // inSampleSize is rounded to the nearest power of 2
        double nearestInSampleSize = 0.25 * ratio;
        // Clamping to 1 keeps the logarithm non-negative, so inSampleSize is never below 1.
        if (nearestInSampleSize < 1) {
            nearestInSampleSize = 1;
        }
        // Example: an 8000x6000 image for 1000x800 gives ratio 8, then 0.25 * 8 = 2, log2 = 1, and
        // inSampleSize = 2.
        int currentInSampleSize = (int) Math.round(Math.log(nearestInSampleSize) / Math.log(2));
        int inSampleSize = (int) Math.pow(2, currentInSampleSize);

        // Check that the bitmap will fit in memory
        while ((width / inSampleSize) * (height / inSampleSize) > MAXIMUM_BITMAP_SIZE) {
            inSampleSize = inSampleSize * 2;
        }

        return inSampleSize;
    }

}

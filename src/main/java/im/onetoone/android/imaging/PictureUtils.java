/*
 * Normalises a JPEG in place. The orientation is read from EXIF first. The picture is then decoded
 * small, scaled and turned in one matrix, and written back over the same file.
 */
package im.onetoone.android.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;

public class PictureUtils {

    /**
     * Rewrites the JPEG at path upright (turned as its EXIF orientation says) with its longer side
     * at most size pixels. The rewritten file has no EXIF orientation left to apply.
     */
    public static void fixRotationAndSave(String path, int size) throws IOException {
        int angle;
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
            case ExifInterface.ORIENTATION_ROTATE_90: angle = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: angle = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: angle = 270; break;
            // A missing tag, and any other orientation value including the mirrored ones, leaves
            // the picture unturned.
            default: angle = 0;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Decoding at a power-of-two fraction keeps a large photo out of memory.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / size);
        options.inJustDecodeBounds = false;
        Bitmap picture = BitmapFactory.decodeFile(path, options);
        if (picture == null) {
            throw new IOException("Not a picture: " + path);
        }

        // The scale never enlarges. A 3000x2000 photo with size 1024 decodes at 1500x1000, is
        // scaled by 1024 / 1500 to about 1024x683, and a turn of 90 or 270 then swaps the sides.
        float scale = Math.min(1f, (float) size / Math.max(picture.getWidth(), picture.getHeight()));
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postRotate(angle);
        Bitmap result = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);

        FileOutputStream out = new FileOutputStream(path);
        try {
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }
}

/*
 * Builds a new bitmap of exactly the configured size. The source is scaled uniformly until it
 * covers both sides, centred, and painted through a shader as a circle, so everything outside the
 * circle stays transparent.
 */
package im.onetoone.android.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation for avatars: center-crops the picture to width x height and masks it to
 * a circle.
 */
public class ImageCropAndRound implements Transformation {

    private final int mWidth;
    private final int mHeight;

    public ImageCropAndRound(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        float scale = Math.max((float) mWidth / source.getWidth(), (float) mHeight / source.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Example: a 200x100 source for a 50x50 result gets scale max(0.25, 0.5) = 0.5. It becomes
        // 100x50 and is shifted by (50 - 100) / 2 = -25, which keeps its middle 50 columns.
        matrix.postTranslate((mWidth - source.getWidth() * scale) / 2, (mHeight - source.getHeight() * scale) / 2);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);

        Bitmap result = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawCircle(mWidth / 2f, mHeight / 2f, Math.min(mWidth, mHeight) / 2f, paint);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso caches results by key, so each size gets its own cache entry.
        return "cropAndRound(" + mWidth + "x" + mHeight + ")";
    }
}

/*
 * Produces a bitmap of the configured width, with a height that follows the source's aspect ratio.
 * The scaled source is painted through a shader into a rounded rectangle, so the margin strip and
 * the corners stay transparent.
 */
package im.onetoone.android.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation for chat photos: scales the picture to the width keeping its aspect
 * ratio and rounds its corners with the radius, inset by the margin on every side.
 */
public class RoundedTransformation implements Transformation {

    private final int mWidth;
    private final int mRadius;
    private final int mMargin;

    public RoundedTransformation(int width, int radius, int margin) {
        mWidth = width;
        mRadius = radius;
        mMargin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        float scale = (float) mWidth / source.getWidth();
        // Example: a 400x300 source at width 200 gets scale 0.5 and height 150.
        int height = Math.round(source.getHeight() * scale);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);

        Bitmap result = Bitmap.createBitmap(mWidth, height, Bitmap.Config.ARGB_8888);
        // The shader is not shifted by the margin, so the margin crops the picture's edges instead
        // of moving the picture. With margin 4 on a 200x150 result, the drawn area is 192x142.
        RectF rect = new RectF(mMargin, mMargin, mWidth - mMargin, height - mMargin);
        new Canvas(result).drawRoundRect(rect, mRadius, mRadius, paint);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "rounded(" + mWidth + "," + mRadius + "," + mMargin + ")";
    }
}

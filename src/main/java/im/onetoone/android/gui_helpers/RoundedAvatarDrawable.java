/*
 * Draws an avatar bitmap as a circle that fills the drawable's bounds. The bitmap is never drawn
 * directly. It backs a clamped shader on the paint, and onBoundsChange maps the whole bitmap onto
 * the bounds through the shader's matrix. draw then only paints a circle with that paint, so the
 * circle shows whatever part of the stretched bitmap lies under it. Alpha and the color filter go
 * to the same paint.
 */
package im.onetoone.android.gui_helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws the bitmap, stretched to the bounds, as a circle.
 */
public class RoundedAvatarDrawable extends Drawable {

    private final Bitmap mBitmap;
    private final BitmapShader mShader;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedAvatarDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(mShader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // FILL scales each axis on its own, so a 100x50 bitmap in 80x80 bounds is scaled by 0.8
        // across and by 1.6 down.
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), new RectF(bounds),
                Matrix.ScaleToFit.FILL);
        mShader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius is half the shorter side. In 80x40 bounds the radius is 20, and both ends of
        // the stretched bitmap stay undrawn.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                Math.min(bounds.width(), bounds.height()) / 2f, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

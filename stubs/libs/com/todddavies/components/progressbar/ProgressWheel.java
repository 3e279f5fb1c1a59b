// Small replacement for the ProgressWheel view library: a ring with an arc drawn over it for the
// progress, 0 to 360 degrees (a full ring at 360). Only the called members.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress;

    /**
     * The custom attributes in attrs (bar and rim colours and widths) are ignored, unlike the
     * library's view, which reads them; here the colours and the 4dp stroke are fixed.
     */
    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 4 * getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[] {mRimPaint, mBarPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
        }
        mRimPaint.setColor(Color.LTGRAY);
        mBarPaint.setColor(Color.rgb(0x33, 0x99, 0xCC));
    }

    /** Progress in degrees of the ring, 0 to 360. */
    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mBarPaint.getStrokeWidth() / 2;
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
        canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
    }
}

/*
 * Draws a translucent tint over the whole layout, on top of its children, with a fully transparent
 * circle cut out at the centre. The tint is painted once into an off-screen bitmap the size of the
 * view and redrawn from that bitmap on later frames. Each layout pass drops the bitmap, so the
 * next draw rebuilds it at the current size.
 */
package com.solvitec.visitormanagement.newGuest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.solvitec.visitormanagement.R;

public class CircleOverlayView extends LinearLayout {

    /**
     * Cached overlay mask; null means the next dispatchDraw rebuilds it.
     */
    private Bitmap bitmap;

    public CircleOverlayView(Context context) {
        super(context);
    }

    public CircleOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CircleOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the overlay bitmap lands on top of them.
        super.dispatchDraw(canvas);

        if (bitmap == null) {
            createWindowFrame();
        }

        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    protected void createWindowFrame() {
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        Canvas osCanvas = new Canvas(bitmap);

        RectF outerRectangle = new RectF(0, 0, getWidth(), getHeight());

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.colorOverlay));
        // Alpha 99 of 255 makes the tint about 39% opaque and replaces whatever alpha the colour
        // resource has.
        paint.setAlpha(99);
        osCanvas.drawRect(outerRectangle, paint);

        paint.setColor(Color.TRANSPARENT);
        // SRC_OUT keeps the source only where the destination is empty; with a transparent source
        // this clears every tinted pixel under the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        // Integer division puts the centre on whole pixels, e.g. a width of 1081 gives x = 540.
        osCanvas.drawCircle(getWidth()/2,getHeight()/2,getResources().getDimensionPixelSize(R.dimen.radius),paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cleared on every layout pass, changed or not, so a new size never reuses a mask built
        // for the old one.
        bitmap = null;
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }
}

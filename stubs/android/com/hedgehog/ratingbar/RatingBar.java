// Stands in for hedgehog's com.hedgehog.ratingbar.RatingBar: a row of drawn stars, starCount of them,
// the first `star` filled (a fraction fills part of a star); a tap sets the rating and tells the
// OnRatingChangeListener. android:clickable="false" in the layout makes it display only.
package com.hedgehog.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RatingBar extends View {
    public interface OnRatingChangeListener {
        void onRatingChange(float ratingCount);
    }

    private int starCount = 5;
    private float star;
    private final boolean mClickable;
    private OnRatingChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mClickable = attrs == null
                || attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "clickable", true);
    }

    public int getStarCount() {
        return starCount;
    }

    public void setStarCount(int count) {
        starCount = count;
        requestLayout();
        invalidate();
    }

    public float getStar() {
        return star;
    }

    public void setStar(float value) {
        star = Math.max(0, Math.min(value, starCount));
        invalidate();
    }

    public void setOnRatingChangeListener(OnRatingChangeListener onRatingChangeListener) {
        listener = onRatingChangeListener;
    }

    private float gap() {
        return 4 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Star size and gap are fixed at 18dp and 4dp here; the library takes them from its layout
        // attributes.
        float size = 18 * getResources().getDisplayMetrics().density;
        int w = (int) (starCount * size + (starCount - 1) * gap()) + getPaddingLeft() + getPaddingRight();
        int h = (int) size + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    private float starSize() {
        float byHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float byWidth = (getWidth() - getPaddingLeft() - getPaddingRight() - (starCount - 1) * gap()) / Math.max(1, starCount);
        return Math.max(0, Math.min(byHeight, byWidth));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = starSize();
        float r = size / 2;
        float cy = getPaddingTop() + r;
        for (int i = 0; i < starCount; i++) {
            float left = getPaddingLeft() + i * (size + gap());
            path.reset();
            for (int k = 0; k < 10; k++) {
                double a = Math.PI / 2 + k * Math.PI / 5;
                float rr = k % 2 == 0 ? r : r * 0.4f;
                float x = left + r - (float) (rr * Math.cos(a)), y = cy - (float) (rr * Math.sin(a));
                if (k == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close();
            // Fixed grey and amber fills stand in for the empty and filled star drawables the
            // library takes from the layout.
            paint.setColor(0xFFDDDDDD);
            canvas.drawPath(path, paint);
            float fill = Math.min(1f, star - i);
            if (fill > 0) {
                canvas.save();
                canvas.clipRect(left, 0, left + size * fill, getHeight());
                paint.setColor(0xFFFFB400);
                canvas.drawPath(path, paint);
                canvas.restore();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mClickable || starCount <= 0) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float x = event.getX() - getPaddingLeft();
            int value = Math.max(1, Math.min(starCount, (int) (x / (starSize() + gap())) + 1));
            setStar(value);
            if (listener != null) listener.onRatingChange(value);
            performClick();
        }
        return true;
    }
}

package com.dorlanix.tm.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Pay password box: a row of digit cells over a number field, each typed digit drawn as a dot.
 * The listener hears onFinish(password) once all cells are filled and noFinish() on any other
 * change. Java, as callers override onFinish with both String and String?.
 */
public class PayPwdEditText extends EditText {
    private int count = 6;
    private float dotRadius;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTextFinishListener listener;

    public PayPwdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCursorVisible(false);
        setLongClickable(false);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
        dotRadius = 6 * getResources().getDisplayMetrics().density;
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int n, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int n) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                invalidate();
                if (listener == null) return;
                if (s.length() == count) listener.onFinish(s.toString());
                else listener.noFinish();
            }
        });
    }

    /**
     * bgDrawable: the box background; count: number of digits; spacing: width in dp of the lines
     * between cells; borderColor, textColor: colour resources of the lines and the dots;
     * textSize: dot size in sp.
     */
    public void initStyle(int bgDrawable, int count, float spacing, int borderColor, int textColor, int textSize) {
        this.count = count;
        setBackgroundResource(bgDrawable);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
        linePaint.setStrokeWidth(Math.max(1f, spacing * getResources().getDisplayMetrics().density));
        linePaint.setColor(ContextCompat.getColor(getContext(), borderColor));
        dotPaint.setColor(ContextCompat.getColor(getContext(), textColor));
        dotRadius = textSize * getResources().getDisplayMetrics().scaledDensity / 4;
        invalidate();
    }

    public void setOnTextFinishListener(OnTextFinishListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The caret stays at the end, so digits are only added or removed there.
        CharSequence text = getText();
        if (text != null && (selStart != text.length() || selEnd != text.length())) {
            setSelection(text.length());
            return;
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (float) getWidth() / count;
        for (int i = 1; i < count; i++) {
            canvas.drawLine(cell * i, 0, cell * i, getHeight(), linePaint);
        }
        int typed = getText() == null ? 0 : getText().length();
        for (int i = 0; i < typed; i++) {
            canvas.drawCircle(cell * i + cell / 2, getHeight() / 2f, dotRadius, dotPaint);
        }
    }

    public interface OnTextFinishListener {
        void onFinish(String str);

        void noFinish();
    }
}

/*
 * Draws a horizontal bar with its percentage text at the end of the filled part. onDraw splits the
 * width, left to right, into the filled bar, a gap, the text, a gap and the grey bar. setProgress
 * clamps the value and redraws. onMeasure sets the height to the taller of the bar and the text.
 */
package mark.rob.custom.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A horizontal progress bar that shows its value as a number ("42%") riding at the end of the
 * filled part. The progress runs from 0 to 100.
 */
public class Mark_Rob_NumberProgressBar extends View {
    private static final int MAX = 100;
    private int progress;
    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barHeight;
    private final float textGap;

    public Mark_Rob_NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        reachedPaint.setColor(Color.parseColor("#3F51B5"));
        unreachedPaint.setColor(Color.parseColor("#CCCCCC"));
        textPaint.setColor(Color.parseColor("#3F51B5"));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
        textGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
    }

    /** Sets the progress; values outside 0..100 are held at the nearest end. */
    public void setProgress(int progress) {
        if (progress < 0)
            progress = 0;
        if (progress > MAX)
            progress = MAX;
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted height is the taller of the 3dp bar and the 12sp text line, rounded up, plus
        // vertical padding. resolveSize lets an exact spec, or a smaller at-most spec, override
        // it.
        int wanted = (int) Math.ceil(Math.max(barHeight, textPaint.descent() - textPaint.ascent()))
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress + "%";
        float textWidth = textPaint.measureText(text);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        // Width left for the two bars once the text and both gaps are set aside. For example,
        // 300px of content, 30px of text and 8px gaps leave 254px, so at 50% the filled part ends
        // at left + 127.
        float barSpace = right - left - textWidth - 2 * textGap;
        float centerY = getHeight() / 2f;
        float reachedEnd = left + barSpace * progress / MAX;
        // At 0% no filled bar is drawn, and the text starts one gap from the left padding.
        if (reachedEnd > left)
            canvas.drawRect(left, centerY - barHeight / 2, reachedEnd, centerY + barHeight / 2,
                    reachedPaint);
        float textStart = reachedEnd + textGap;
        // The baseline is moved by half of descent plus ascent, so the text box is centred on the
        // bar's line.
        canvas.drawText(text, textStart,
                centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        float unreachedStart = textStart + textWidth + textGap;
        // At 100% unreachedStart works out to exactly right, so no grey bar is drawn.
        if (unreachedStart < right)
            canvas.drawRect(unreachedStart, centerY - barHeight / 2, right,
                    centerY + barHeight / 2, unreachedPaint);
    }
}

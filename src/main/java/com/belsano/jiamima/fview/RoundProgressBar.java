/*
 * Custom view that draws a ring: a full circle in the line colour, then an arc in the main colour
 * that starts at the top and sweeps clockwise in proportion to progress over max. Each setter
 * stores its value and calls invalidate, so the next onDraw uses it.
 */
package com.belsano.jiamima.fview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belsano.jiamima.R;

/**
 * 圆环进度条：灰色的圆环上画出进度的圆弧。
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a twelfth of the width, with a floor of 2 px; for example, a 120 px wide
        // view gets a 10 px stroke.
        float stroke = Math.max(2, getWidth() / 12f);
        // Half the shorter side minus a full stroke, so the centred stroke stays inside the view:
        // 120x120 gives a radius of 50.
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStrokeWidth(stroke);
        paint.setColor(getResources().getColor(R.color.line_color));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(getResources().getColor(R.color.main_color));
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // -90 degrees is twelve o'clock. The float maths avoids integer truncation: 25 of 100
        // sweeps 90 degrees. With max 0, the division gives Infinity, or NaN when progress is also
        // 0.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
    }
}

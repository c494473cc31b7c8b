// Stand-in for the ring progress view of com.timqi.sectorprogressview, which no registry here
// serves: a ring whose arc, from the top and clockwise, covers the set percentage (0 to 100).
package com.timqi.sectorprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorfulRingProgressView extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float percent;

    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke width and colors are fixed and the XML attributes are ignored, unlike the library
        // view, which reads its colors and stroke width from them.
        float stroke = 8 * getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[]{track, arc}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
        }
        track.setColor(Color.LTGRAY);
        arc.setColor(0xFFFFB300);
    }

    public void setPercent(float percent) {
        this.percent = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = track.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, track);
        canvas.drawArc(bounds, -90f, 360f * percent / 100f, false, arc);
    }
}

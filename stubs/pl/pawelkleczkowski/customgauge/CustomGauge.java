package pl.pawelkleczkowski.customgauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the CustomGauge view (not served): an arc of 270 degrees, filled in proportion to
 * the value set, from 0 to 100.
 */
public class CustomGauge extends View {
    private int value;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Unlike the library's CustomGauge, which reads stroke, colours, angles and range from XML
     * attributes, this stub fixes them.
     */
    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(20);
        track.setColor(0xFFCFD8DC);
        fill.set(track);
        fill.setColor(0xFF43A047);
    }

    public void setValue(int value) {
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF oval = new RectF(20, 20, getWidth() - 20, getHeight() - 20);
        canvas.drawArc(oval, 135, 270, false, track);
        canvas.drawArc(oval, 135, 270 * value / 100f, false, fill);
    }
}

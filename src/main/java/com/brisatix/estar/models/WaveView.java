/*
 * Draws a tank of water clipped to a circle or a square, with two sine waves a quarter wavelength
 * apart and an outline in the front colour. Setters clamp or store a value and invalidate, and
 * onDraw rebuilds the outline and both waves from the current level, amplitude and shift.
 * WaveAnimator moves the waves by driving the shift through its setter.
 */
package com.brisatix.estar.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Water in a circle or a square, up to the level set, with a sine wave moving on top: a wave behind
 * and a wave in front, each in its own colour.
 */
public class WaveView extends View {
    private WaveShape shapeType = WaveShape.CIRCLE;
    /**
     * Wave height as a share of the view height: 0.05 of 200 px is 10 px.
     */
    private float amplitudeRatio = 0.05f;
    private float waterLevelRatio = 0.5f;
    /**
     * One unit of shift moves the wave one full wavelength, so animating 0 to 1 loops without a
     * jump.
     */
    private float waveShiftRatio = 0f;
    private final Paint behindPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for every wave drawn, so drawing does not allocate a new wave path each frame.
     */
    private final Path path = new Path();

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4);
        // The border always takes the front colour.
        setWaveColor(0x401E88E5, 0xFF1E88E5);
    }

    public void setShapeType(WaveShape shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setAmplitudeRatio(float amplitudeRatio) {
        this.amplitudeRatio = amplitudeRatio;
        invalidate();
    }

    /**
     * The height of the water, from 0 (empty) to 1 (full).
     */
    public void setWaterLevelRatio(float waterLevelRatio) {
        // Clamped so that, for example, 1.3 becomes 1 and -0.2 becomes 0.
        this.waterLevelRatio = Math.max(0f, Math.min(1f, waterLevelRatio));
        invalidate();
    }

    /**
     * WaveAnimator finds this setter by the property name "waveShiftRatio"; renaming it stops the
     * animation.
     */
    public void setWaveShiftRatio(float waveShiftRatio) {
        this.waveShiftRatio = waveShiftRatio;
        invalidate();
    }

    public void setWaveColor(int behindColor, int frontColor) {
        behindPaint.setColor(behindColor);
        frontPaint.setColor(frontColor);
        borderPaint.setColor(frontColor);
        invalidate();
    }

    public void setColors(int behindColor, int frontColor) {
        setWaveColor(behindColor, frontColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Nothing is drawn before layout has given the view a size.
        if (width == 0 || height == 0) {
            return;
        }
        canvas.save();
        Path outline = new Path();
        if (shapeType == WaveShape.CIRCLE) {
            // The circle is centred, with a radius of half the shorter side.
            outline.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        } else {
            outline.addRect(0, 0, width, height, Path.Direction.CW);
        }
        // The clip keeps both waves inside the shape; it is undone by restore below.
        canvas.clipPath(outline);
        // The behind wave is offset a quarter wavelength and drawn first so the front wave covers
        // it.
        drawWave(canvas, behindPaint, width, height, waveShiftRatio + 0.25f);
        drawWave(canvas, frontPaint, width, height, waveShiftRatio);
        canvas.restore();
        // Drawn after restore so the border stroke is not cut off by the clip.
        canvas.drawPath(outline, borderPaint);
    }

    private void drawWave(Canvas canvas, Paint paint, int width, int height, float shift) {
        // Canvas y grows downward: a level of 0.5 on a 200 px view puts the still water at y =
        // 100.
        float level = height * (1f - waterLevelRatio);
        float amplitude = height * amplitudeRatio;
        path.reset();
        // Starts at the bottom-left corner so the closed path fills everything below the curve.
        path.moveTo(0, height);
        // One full sine period spans the view width, sampled every 4 px.
        for (int x = 0; x <= width; x += 4) {
            path.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * ((float) x / width + shift)));
        }
        // Reaches the right edge even when the width is not a multiple of 4, then drops to the
        // bottom to close the fill.
        path.lineTo(width, height);
        path.close();
        canvas.drawPath(path, paint);
    }
}

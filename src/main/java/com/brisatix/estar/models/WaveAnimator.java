package com.brisatix.estar.models;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/**
 * Moves a WaveView's wave along without end; the water level stays as it is set.
 */
public class WaveAnimator {
    private final ObjectAnimator shiftAnimator;

    public WaveAnimator(WaveView waveView) {
        // Goes through setWaveShiftRatio by name, so renaming that setter stops the wave without
        // any error.
        shiftAnimator = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f);
        shiftAnimator.setRepeatCount(ValueAnimator.INFINITE);
        shiftAnimator.setDuration(1500);
        // A shift of 0 and of 1 draw the same wave, so each linear repeat joins the last without a
        // jump.
        shiftAnimator.setInterpolator(new LinearInterpolator());
    }

    public void start() {
        shiftAnimator.start();
    }

    public void cancel() {
        shiftAnimator.cancel();
    }
}

/*
 * Shows a splash screen that spins the eStar image through one full turn about its centre in 500
 * ms. When the rotation ends, the listener starts ScanActivity and finishes the splash, so going
 * back from the scan screen does not return here.
 */
package com.brisatix.estar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.brisatix.estar.R;

public class SplashActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		final ImageView eStar = (ImageView) findViewById(R.id.eStar);

		// Pivot values of 0.5 relative to the view itself place the rotation point at the image's
		// centre.
		Animation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 
				.5f, Animation.RELATIVE_TO_SELF, .5f);

		anim.setDuration(500);

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			// This is the only listener callback with work to do; navigation waits until the spin
			// completes.
			@Override
			public void onAnimationEnd(Animation animation) {
				Intent intent = new Intent(getApplicationContext(),
						ScanActivity.class);

				startActivity(intent);
				// Finishing removes the splash from the back stack once the next screen has been
				// launched.
				finish();
			}
		});
		eStar.setAnimation(anim);
		eStar.animate().start();
	}
}

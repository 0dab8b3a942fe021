/*
 * Builds one page of the three-page guide from the page index in its arguments. Indices 0 and 1
 * use screenshot layouts with a title, description, icon and animated image, and index 2 uses a
 * layout with only an animated image. It then wires the buttons: next moves the shared pager
 * forward, or ends the activity on the last page. Previous is wired on every page but the first,
 * and close ends the activity.
 */
package com.brisatix.estar.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisatix.estar.R;
import com.brisatix.estar.utility.PlayGifView;

public class GuideObjectFragment extends Fragment {
        PlayGifView gifView;
        Button previousButton;
        Button nextButton;
        ImageButton closeButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Every branch below replaces this view, so it is never returned.
            View rootView = inflater.inflate(
                    R.layout.help, container, false);

            // Relies on the pager adapter having set the argument bundle with the "page" key.
            int pageId = getArguments().getInt("page");
            if(pageId == 2) {
                rootView = inflater.inflate(
                        R.layout.guide_star, container, false);
                gifView = (PlayGifView) rootView.findViewById(R.id.viewGif);
                gifView.setImageResource(R.drawable.marketgif);
            } else if (pageId == 0) {
                rootView = inflater.inflate(
                        R.layout.guide_screenshot, container, false);
                ((TextView)rootView.findViewById(R.id.titleTextView)).setText(R.string.scan_text);
                ((TextView)rootView.findViewById(R.id.descriptionTextView)).setText(R.string.optimize_description);
                gifView = (PlayGifView) rootView.findViewById(R.id.viewGif);
                gifView.setImageResource(R.drawable.closegif);
                ((ImageView)rootView.findViewById(R.id.iconImageView)).setImageResource(R.drawable.optimize_icon);
            } else {
                // Any index other than 0 or 2 lands here, which with three pages means index 1.
                rootView = inflater.inflate(
                        R.layout.guide_screenshot_2, container, false);

                ((TextView)rootView.findViewById(R.id.titleTextView)).setText("Energy Profile");
                ((TextView)rootView.findViewById(R.id.descriptionTextView)).setText("Tap to look at the Energy Profile");
                gifView = (PlayGifView) rootView.findViewById(R.id.viewGif);
                gifView.setImageResource(R.drawable.detailgif);
                ((ImageView)rootView.findViewById(R.id.iconImageView)).setImageResource(R.drawable.market_icon);
            }
            nextButton = (Button) rootView.findViewById(R.id.nextButton);
            // Example: page 0 gets a next listener to position 1, while page 2 gets the finish
            // listener instead.
            if(pageId < 2) {
                final int position = pageId+1;
                nextButton.setOnClickListener(new GuideNextListener(this, position));
            } else {
                nextButton.setOnClickListener(new GuideFinishListener(this));
            }
            // The previous button is looked up and wired only from page 1 on, so on page 0 it
            // keeps no listener.
            if(pageId > 0) {
                final int position = pageId-1;
                previousButton = (Button) rootView.findViewById(R.id.previousButton);
                previousButton.setOnClickListener(new GuidePreviousListener(this, position));
            }

            closeButton = (ImageButton) rootView.findViewById(R.id.closeButton);
            closeButton.setOnClickListener(new GuideCloseListener(this));
            return rootView;
        }
    }

/*
 * Holds the views of one item_app row and turns clicks on the icon or the action button into calls
 * on the adapter's StateListener, passing the AppInfo at the row's current position.
 */
package com.brisatix.estar.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisatix.estar.R;
import com.brisatix.estar.models.AppInfo;

public class AppListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView appNameView;
    public ImageView warningImageView;
    public TextView stopButton;
    public ImageView iconImageView;
    public TextView batterySaveTextView;
    public ImageView energyImageView;

    final AppListAdapter adapter;

    public AppListViewHolder(final AppListAdapter adapter, final View view) {
        super(view);
        this.adapter = adapter;
        batterySaveTextView = (TextView) view.findViewById(R.id.batterySaveTextView);
        iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
        warningImageView = (ImageView)view.findViewById(R.id.warningImageView);
        appNameView = (TextView) view.findViewById(R.id.appEntryName);
        energyImageView = (ImageView) view.findViewById(R.id.energyImageView);

        stopButton = (TextView) view.findViewById(R.id.stopButton);
        iconImageView.setOnClickListener(this);
        stopButton.setOnClickListener(this);
    }

    /**
     * Each branch first checks that the position is neither NO_POSITION nor past the end of the
     * adapter's list, so a click during a list change does nothing.
     */
    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        switch (v.getId()) {
            // The button's text decides the callback: DETAIL, set by AppListAdapter when
            // showAction is false, calls onUsageEnded; any other text calls onUsageStarted.
            case R.id.stopButton:
                if (((TextView) v).getText().equals("DETAIL")) {
                    if (position != RecyclerView.NO_POSITION && position < adapter.apps.size())
                        adapter.listener.onUsageEnded((AppInfo) adapter.apps.get(getAdapterPosition()));
                } else {
                    if (position != RecyclerView.NO_POSITION && position < adapter.apps.size())
                        adapter.listener.onUsageStarted((AppInfo) adapter.apps.get(getAdapterPosition()));
                }
                break;
            // Tapping the icon calls onUsageEnded whatever the button shows.
            case R.id.iconImageView:
                if (position != RecyclerView.NO_POSITION && position < adapter.apps.size())
                    adapter.listener.onUsageEnded((AppInfo) adapter.apps.get(getAdapterPosition()));
                break;
            default:
                break;
        }
    }
}

/*
 * Binds one list row and turns taps and long presses on its ripple layout into actions on the
 * shared HomeAdapter. Both listeners read the holder's current adapter position and map it to an
 * entry of allApps: rows below batteryHogs.size() + 1 subtract one, later rows subtract two. A tap
 * hands that entry to the adapter's listener, while a long press starts a drag, stores the entry
 * as the adapter's selectedApp and recolors the wave view if one is set.
 */
package com.brisatix.estar.adapters;

import android.support.v7.widget.RecyclerView;
import android.content.ClipData;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.brisatix.estar.R;


public class BatteryViewHolder extends RecyclerView.ViewHolder {

    public ImageView badgeImage;

    public ImageView icon;
    public TextView header;
    public TextView batterySaveText;

    final HomeAdapter adapter;

    public BatteryViewHolder(final HomeAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        batterySaveText = (TextView) itemView.findViewById(R.id.batterySaveTextView);
        icon = (ImageView)itemView.findViewById(R.id.iconImageView);
        header = (TextView)itemView.findViewById(R.id.header);
        MaterialRippleLayout ripple = (MaterialRippleLayout)itemView.findViewById(R.id.ripple);

        // a tap on the row passes the matching app to the adapter's listener
        ripple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = getAdapterPosition();

                // With three batteryHogs, positions 1 to 3 read allApps indexes 0 to 2, and
                // position 5 reads index 3.
                if (position < adapter.batteryHogs.size() + 1) {
                    // RecyclerView reports -1 (NO_POSITION) while the holder is not bound to a
                    // current item, so nothing is reported then.
                    if (position != -1) {
                        adapter.listener.onUsageEnded(adapter.allApps.get(position - 1));
                    }
                } else {
                    if (position != -1 && position < adapter.allApps.size() + 2) {
                        adapter.listener.onUsageEnded(adapter.allApps.get(position - 2));
                    }
                }
            }
        });

        // for start of drag action
        ripple.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // get the adapter item position
                int position = getAdapterPosition();
                // initiate a drag
                view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), view, 0);

                if (position != -1 && position < adapter.batteryHogs.size() + 1) {
                    adapter.selectedApp = adapter.allApps.get(position - 1);
                } else if (position != -1 && position < adapter.allApps.size() + 2) {
                    adapter.selectedApp = adapter.allApps.get(position - 2);
                }

                if (adapter.waveView != null)
                    adapter.waveView.setColors(adapter.context.getResources().getColor(R.color.colorAccent),
                        adapter.context.getResources().getColor(R.color.colorAccentLight));
                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;
            }
        });

    }
}

/*
 * Shows a list of AppInfo objects as item_app rows with icon, name, warning marker, energy rating
 * and a time summary. The context given to the constructor must implement StateListener, which
 * AppListViewHolder calls on clicks. showAction picks between two row styles: a savings time, or a
 * DETAIL button with foreground and background times.
 */
package com.brisatix.estar.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisatix.estar.EstarApplication;
import com.brisatix.estar.R;
import com.brisatix.estar.listener.StateListener;
import com.brisatix.estar.image.ImageLoader;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.services.EstarService;
import com.brisatix.estar.utility.BatteryUtils;
import com.brisatix.estar.utility.Logger;

import java.util.ArrayList;

public class AppListAdapter extends RecyclerView.Adapter {
    static String TAG = AppListAdapter.class.getSimpleName();
    ArrayList apps;
    private EstarApplication app;
    private Context context;
    boolean showAction = false;
    StateListener listener;

    public AppListAdapter(ArrayList apps, EstarApplication app, Context context, boolean showAction) {
        this.apps = apps;
        this.app = app;
        this.context = context;
        // The cast fails with ClassCastException when the context does not implement
        // StateListener.
        listener = (StateListener) context;
        this.showAction = showAction;
    }

    @Override
    public int getItemCount() {
        return apps.size() ;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppListViewHolder viewHolder = (AppListViewHolder) holder;
        AppInfo app = (AppInfo) apps.get(position);

        String pkg = app.getPackageName();
        ImageLoader imageLoader = this.app.getImageFetcher();


        // Without an ImageLoader the placeholder drawable is shown; otherwise the icon is
        // requested under the key icon: plus the package name.
        if (imageLoader == null) {
            viewHolder.iconImageView.setImageDrawable(viewHolder.iconImageView.getContext().getResources().getDrawable(R.drawable.image_loading));
        }else{
            imageLoader.load("icon:" + app.getPackageName(), viewHolder.iconImageView);
        }
        viewHolder.appNameView.setText(app.getAppName());
        boolean isFound = false;
        // The warning marker is shown only when the package appears in EstarService.warningApps,
        // found by a linear scan; layouts without the view skip this.
        if(viewHolder.warningImageView != null) {
            for (AppInfo warningApp : EstarService.warningApps) {
                if (warningApp.getPackageName().equals(pkg)) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound)
                viewHolder.warningImageView.setVisibility(View.INVISIBLE);
            else
                viewHolder.warningImageView.setVisibility(View.VISIBLE);
        }

        double rating = app.getEnergy(-1);
        if(viewHolder.energyImageView != null)
            BatteryUtils.setBatteryRating(rating, viewHolder.energyImageView);

        Logger.debug(TAG, app.getPackageName()+","+app.getStats()[0]);
        // Only stats entries 0, 1 and 3 are read here; entry 0 is shown as the foreground
        // duration.
        long[] stats = app.getStats();
        long duration1 = stats[0];
        double duration2 = stats[1];
        double duration3 = stats[3];
        // Background time is 10 * stats[3] / 320 truncated to a long, so 3200 gives 100.
        long sleepDuration = (long) (10 * duration3 / 320.0);
        double usagePerDay = 10 * duration3 / 3600.0 / app.getDuration() * 1000 * 3600 * 24;
        String usage1 = BatteryUtils.formatCurrent(stats, 10 * duration2 / (double)duration1);
        String usage2 = BatteryUtils.formatDuration((int) duration1);
        String usage3 = BatteryUtils.formatEnergy(duration3);
        String usage4 = BatteryUtils.formatDuration((int) sleepDuration);
        String usage5 = BatteryUtils.formatDuration((int) (sleepDuration + duration1) );

        // With showAction the row shows the app's savings prefixed by +. Otherwise the button text
        // becomes DETAIL, which AppListViewHolder compares against to choose onUsageEnded, and the
        // text reads foreground (F) plus background (B).
        if(showAction) {
            viewHolder.batterySaveTextView.setText("+" + BatteryUtils.formatClock((int) app.getSavings()));
        }else {
            viewHolder.stopButton.setText("DETAIL");
            viewHolder.stopButton.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            viewHolder.batterySaveTextView.setText(BatteryUtils.formatClock((int) duration1) + "(F) + " + BatteryUtils.formatClock((int) sleepDuration) + "(B)");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app, parent, false);
        return new AppListViewHolder(this, v);
    }

}

/*
 * Shows two sections in one list, battery hogs first and then recent apps, each under a header
 * row. The constructor removes repeated packages from each list in place and concatenates them
 * into allApps, whose order matches the rows once the two headers are skipped. isHeaderPosition,
 * getItemViewType and onBindViewHolder all place the headers at 0 and batteryHogs.size() + 1.
 * allApps is built once, so it reflects the lists as they were when the adapter was made.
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
import com.brisatix.estar.models.WaveView;
import com.brisatix.estar.utility.BatteryUtils;

import java.util.ArrayList;

public class HomeAdapter extends RecyclerView.Adapter {
    static String TAG = HomeAdapter.class.getSimpleName();
    ArrayList batteryHogs;
    private ArrayList recentApps;
    private EstarApplication app;
    Context context;
    ArrayList<AppInfo> allApps;
    WaveView waveView;
    public AppInfo selectedApp;
    StateListener listener;

    public HomeAdapter(ArrayList batteryHogs, ArrayList recentApps, EstarApplication app, Context context, WaveView waveView) {
        this.batteryHogs = batteryHogs;
        this.recentApps = recentApps;
        // Both lists passed in are changed in place. Duplicates are only removed within a list, so
        // a package can still appear in both sections.
        removeDuplicates(this.batteryHogs);
        removeDuplicates(recentApps);
        this.allApps = new ArrayList<AppInfo>();
        this.allApps.addAll(this.batteryHogs);
        this.allApps.addAll(this.recentApps);
        this.app = app;
        this.context = context;
        this.listener = (StateListener)context;
        this.waveView = waveView;
    }

    /**
     * Walks from the end keeping the first occurrence seen, which is the last in list order: [A,
     * B, A] becomes [B, A].
     */
    private void removeDuplicates(ArrayList apps){
        ArrayList<String> packages = new ArrayList<>();
        for(int i=apps.size()-1; i >=0 ; i--){
            AppInfo app = (AppInfo) apps.get(i);
            if(!packages.contains(app.getPackageName()))
                packages.add(app.getPackageName());
            else
                apps.remove(i);
        }
    }

    /**
     * Header rows sit at 0 and right after the hogs: with two hogs they are 0 and 3.
     */
    public boolean isHeaderPosition(int position) {
        return position == 0 || position == 1 + batteryHogs.size();
    }


    @Override
    public int getItemCount() {
        if(allApps.size() == 0)
            return 0;

        // Both headers always stand, as isHeaderPosition expects; the header of an empty list is
        // hidden when it is bound.
        return allApps.size() + 2;//2 headers, one for battery hog list and one for previous app list
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 is a header row and type 1 an app row; onCreateViewHolder inflates the matching
        // layouts.
        if (isHeaderPosition(position))
            return 2;
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            if(position == 0) {
                // The hogs header hides the heading and both bars, while the recent header below
                // hides its whole headerLayout.
                if(batteryHogs.size() == 0){
                    viewHolder.headingView.setVisibility(View.GONE);
                    viewHolder.firstBar.setVisibility(View.GONE);
                    viewHolder.secondBar.setVisibility(View.GONE);
                }else{
                    viewHolder.headingView.setVisibility(View.VISIBLE);
                    viewHolder.firstBar.setVisibility(View.VISIBLE);
                    viewHolder.secondBar.setVisibility(View.VISIBLE);
                }
                viewHolder.headingView.setText("Battery Hogs");
            }else{
                viewHolder.headingView.setText("Recent Apps");
                if(recentApps.size() == 0)
                    viewHolder.headerLayout.setVisibility(View.GONE);
                else
                    viewHolder.headerLayout.setVisibility(View.VISIBLE);
            }
        } else {
            BatteryViewHolder viewHolder = (BatteryViewHolder) holder;

            if(allApps.size() == 0){
                viewHolder.header.setVisibility(View.VISIBLE);
                viewHolder.icon.setVisibility(View.GONE);
                viewHolder.batterySaveText.setVisibility(View.GONE);
                viewHolder.badgeImage.setVisibility(View.GONE);
            }else {
                AppInfo appEntry;
                // The test reduces to position <= batteryHogs.size(). With two hogs and three
                // recent apps, rows 1 and 2 map to allApps 0 and 1, and rows 4 to 6 map to allApps
                // 2 to 4 after subtracting both headers.
                if (position + 1 < 1 + batteryHogs.size() + 1)
                    appEntry = (AppInfo) allApps.get(position - 1);//header at 0
                else
                    appEntry = (AppInfo) allApps.get(position - 2);

                String pkg = appEntry.getPackageName();
                ImageLoader imageLoader = app.getImageFetcher();
                if (imageLoader == null) {
                    viewHolder.icon.setImageDrawable(viewHolder.icon.getContext().getResources().getDrawable(R.drawable.image_loading));
                } else {
                    imageLoader.load("icon:" + appEntry.getPackageName(), viewHolder.icon);
                }
                // App rows show only the icon and the savings time prefixed by a plus.
                viewHolder.batterySaveText.setText("+ " + BatteryUtils.formatClock((int)appEntry.getSavings()));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_header_main, parent, false);
            vh = new HeaderViewHolder(this, v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_open_app, parent, false);
            vh = new BatteryViewHolder(this, v);
        }
        return vh;
    }
}

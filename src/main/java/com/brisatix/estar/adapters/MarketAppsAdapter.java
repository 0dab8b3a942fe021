/*
 * Binds market AppInfo entries to item_market_app rows: name, optional company, price, icon, star
 * rating, battery rating and user count. Rows are created with a MarketAppViewHolder, which
 * handles taps using this adapter's apps and context.
 */
package com.brisatix.estar.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisatix.estar.R;
import com.brisatix.estar.image.ImageLoader;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.utility.BatteryUtils;

import java.util.ArrayList;

public class MarketAppsAdapter extends RecyclerView.Adapter {
    final ArrayList apps;
    final Context context;
    private final ImageLoader imageLoader;

    public MarketAppsAdapter(ArrayList apps, Context context, ImageLoader imageLoader) {
        this.apps = apps;
        this.context = context;
        this.imageLoader = imageLoader;

    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MarketAppViewHolder viewHolder = (MarketAppViewHolder) holder;
        AppInfo app = (AppInfo) apps.get(position);
        // The company view is optional in the layout and is filled only when present.
        if(viewHolder.companyView != null)
            viewHolder.companyView.setText(app.getCompany());
        viewHolder.appNameView.setText(app.getAppName());
        // Price text comes from BatteryUtils.formatPrice; MarketAppsFetchTask stores -1 when the
        // page gives no price.
        viewHolder.priceView.setText(BatteryUtils.formatPrice(app.getPrice()));

        // A null icon URL or a missing ImageLoader shows the placeholder. Otherwise the URL itself
        // is the load key, unlike the icon: keys used by the other adapters.
        if (app.getIconUrl() == null) {
            viewHolder.iconImageView.setImageDrawable(viewHolder.iconImageView.getContext().getResources().getDrawable(R.drawable.image_loading));
        }else if(imageLoader == null){
            viewHolder.iconImageView.setImageDrawable(viewHolder.iconImageView.getContext().getResources().getDrawable(R.drawable.image_loading));
        }else{
            imageLoader.load( app.getIconUrl(), viewHolder.iconImageView);
        }
        BatteryUtils.setStarRating(app.getRating(), viewHolder.ratingImageView);

        // The same energy value drives both the battery icon and the user info.
        double cdf = app.getEnergy(-1);
        BatteryUtils.setBatteryRating(cdf, viewHolder.energyImageView);
        BatteryUtils.showUserInfo(app.getUserCount(), cdf, viewHolder.userImageView, viewHolder.userCountView);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_market_app, parent, false);
        return new MarketAppViewHolder(this, v);
    }

}

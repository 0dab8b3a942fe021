/*
 * Holds the views of one item_market_app row, which MarketAppsAdapter fills. Tapping the card logs
 * a FlurryAgent event named substitute_app_button with the app's package, then opens the app's URL
 * with an ACTION_VIEW intent through the adapter's context.
 */
package com.brisatix.estar.adapters;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.brisatix.estar.R;
import com.brisatix.estar.models.AppInfo;

import java.util.HashMap;
import java.util.Map;

public class MarketAppViewHolder extends RecyclerView.ViewHolder {
    final MarketAppsAdapter adapter;
    final ImageView iconImageView ;
    final TextView appNameView ;
    final ImageView ratingImageView ;
    final ImageView energyImageView;
    final ImageView userImageView;
    final TextView userCountView;
    final TextView companyView;
    final TextView priceView;
    private final CardView cardView;

    public MarketAppViewHolder(final MarketAppsAdapter adapter, final View view) {
        super(view);
        this.adapter = adapter;


        iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
        appNameView = (TextView) view.findViewById(R.id.appEntryName);
        ratingImageView = (ImageView) view.findViewById(R.id.ratingImageView);
        energyImageView = (ImageView) view.findViewById(R.id.energyImageView);
        userImageView = (ImageView) view.findViewById(R.id.userImageView);
        userCountView = (TextView) view.findViewById(R.id.userTextView);
        companyView = (TextView) view.findViewById(R.id.appEntryCompany);
        priceView = (TextView) view.findViewById(R.id.appEntryPrice);
        // Only the card listens for taps; the other views are read by the adapter when it binds a
        // row.
        cardView = (CardView) view.findViewById(R.id.card);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A card with no adapter position (-1 while the list is updated) is not opened.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                Map<String, String> params = new HashMap<>();
                // The app is looked up by the current adapter position, so after the list is
                // reordered the tap acts on whatever app now sits in that row.
                params.put("package", ((AppInfo)adapter.apps.get(getAdapterPosition())).getPackageName());
                FlurryAgent.logEvent("substitute_app_button", params);
                // The intent is started from adapter.context, so whatever app handles viewing that
                // URL, such as a browser, opens it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(((AppInfo)adapter.apps.get(getAdapterPosition())).getUrl()));
                adapter.context.startActivity(browserIntent);
            }
        });
    }
}

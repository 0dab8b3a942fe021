/*
 * Shows one row per recommendation category, where each element of the list is a Map.Entry whose
 * key is a category code and whose value is an array of AppInfo. getView inflates a row, sets its
 * title from the key through BatteryUtils, and hands the app array to
 * BatteryUtils.populateMarketList to fill the row's horizontal strip. It also wires the "show
 * more" area to open RecommendDetailActivity for that category. The Handler and the fragment's
 * image fetcher are passed straight through to the populate call.
 */
package com.brisatix.estar.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.estar.R;
import com.brisatix.estar.activities.MarketActivity;
import com.brisatix.estar.activities.RecommendDetailActivity;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.utility.BatteryUtils;

import java.util.ArrayList;
import java.util.Map;

class RecommendAdapter extends ArrayAdapter {

    private final Context context;
    /**
     * This is the same list given to the superclass, and getView casts each element to
     * Map.Entry<String, AppInfo[]>, so an element of any other type fails with ClassCastException.
     */
    final ArrayList entries;
    final RecommendFragment fragment;
    int selectedPosition = -1;// no selection
    private Handler handler;

    // constructor
    public RecommendAdapter(RecommendFragment fragment, Context context, ArrayList objects, Handler handler) {
        super(context, R.layout.recommend_entry, objects);
        this.fragment = fragment;
        this.context = context;
        this.entries = objects;
        this.handler = handler;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AppInfo[] tops = ((Map.Entry<String, AppInfo[]>) entries.get(position)).getValue();
        // bind view
        convertView = inflater.inflate(R.layout.recommend_entry, parent, false);
        TextView recommTitle = (TextView) convertView
                .findViewById(R.id.recommendTitle);

        recommTitle.setText(BatteryUtils.getCategoryTitleRes(((Map.Entry<String, AppInfo[]>) entries.get(position)).getKey()));

        RelativeLayout showMore = (RelativeLayout) convertView.findViewById(R.id.showmoreLayout);
        showMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The category key is read from entries when the click happens, using the captured
                // position, and is sent as the "category" extra.
                Intent intent = new Intent(MarketActivity.getContext(), RecommendDetailActivity.class);
                String topic = ((Map.Entry<String, AppInfo[]>) entries.get(position)).getKey();
                intent.putExtra("category", topic);
                fragment.startActivity(intent);
            }
        });

        LinearLayout appLayout = (LinearLayout) convertView
                .findViewById(R.id.horizontalAppLayout);
        BatteryUtils.populateMarketList(context, tops, appLayout, 3, position, inflater, handler, fragment.app.getImageFetcher(), "recommend_app");

        return convertView;
    }
}

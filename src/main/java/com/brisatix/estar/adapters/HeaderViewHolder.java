/*
 * Holds the heading text, its surrounding layout and the two bars of one item_header_main row;
 * HomeAdapter's onBindViewHolder sets the text and hides or shows these views for its two headers.
 */
package com.brisatix.estar.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.estar.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder{
    TextView headingView;
    LinearLayout headerLayout;
    final HomeAdapter adapter;
    View firstBar;
    View secondBar;

    public HeaderViewHolder(HomeAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        headingView = (TextView) view.findViewById(R.id.heading);
        headerLayout = (LinearLayout) view.findViewById(R.id.headerLayout);
        firstBar = view.findViewById(R.id.bar1);
        secondBar = view.findViewById(R.id.bar2);
    }
}

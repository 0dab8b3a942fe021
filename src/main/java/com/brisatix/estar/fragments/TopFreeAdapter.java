/*
 * Backs an expandable list in which each group is one AppInfo from entries and every group has
 * exactly one child. The owning TopFreeFragment builds both the group and the child views through
 * bindAppView and bindChildView, and this adapter passes it the shared entries list and inflater.
 * Each time a child view is built, a Flurry "topfree_app" event is logged with that app's package
 * name.
 */
package com.brisatix.estar.fragments;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.flurry.android.FlurryAgent;
import com.brisatix.estar.models.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TopFreeAdapter extends BaseExpandableListAdapter {
    public Context context;
    public LayoutInflater inflater;
    Handler handler;
    final TopFreeFragment fragment;
    private final ArrayList entries;

    public TopFreeAdapter(TopFreeFragment fragment, Context context, ArrayList entries, Handler handler) {
        this.fragment = fragment;
        this.context = context;
        this.entries = entries;
        this.handler = handler;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child index is ignored, so a group's single child maps to the same AppInfo as the
        // group itself.
        return entries.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every id is 0, which fits with hasStableIds returning false.
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // The event is sent on every child bind, so redrawing an expanded row logs it again.
        Map<String, String> params = new HashMap<String, String>();
        params.put("package", ((AppInfo) entries.get(groupPosition)).getPackageName());
        FlurryAgent.logEvent("topfree_app", params);

        return fragment.bindChildView(context, groupPosition, convertView, parent, entries, inflater);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Exactly one child per group: expanding an app row always reveals a single detail view.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return entries.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return entries.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // The two false flags are passed unchanged to the fragment's bindAppView.
        return fragment.bindAppView(groupPosition, entries, context, convertView, parent, inflater, false, false);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children cannot be selected, so list selection never lands on the detail view.
        return false;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

}

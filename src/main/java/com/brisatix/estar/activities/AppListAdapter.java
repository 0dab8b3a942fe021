/*
 * Feeds an expandable list from a flat list of entries, giving every entry one group row with
 * exactly one child row beneath it. Both kinds of row are built by the owning AppListActivity,
 * which gets the shared entries list, context and inflater on each call, so the adapter holds no
 * row layout logic itself. Group and child lookups return the same entry for a group position, and
 * all ids are zero and declared unstable.
 */
package com.brisatix.estar.activities;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;

/**
 * Provides an interface between entry collection and activities display 
 * one or more entries. 
 *
 */
public class AppListAdapter extends BaseExpandableListAdapter {

	final AppListActivity activity;
	public Context context;
	/**
	 * Held by reference, so getGroupCount reflects whatever the caller has put into this list at
	 * the moment the list widget asks.
	 */
	private final ArrayList entries;
	public LayoutInflater inflater;
	Handler handler;

	public AppListAdapter(AppListActivity activity, Context context, ArrayList entries, Handler handler) {
		super();
		this.activity = activity;
		this.context = context;
		this.entries = entries;
		this.handler = handler;
		// The inflater is fetched once here and handed to every row-building call on the activity.
		inflater = (LayoutInflater) context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Object getChild(int arg0, int arg1) {
		// The child position is ignored because each group has exactly one child, so the child
		// object is simply the group's entry.
		return entries.get(arg0);
	}

	@Override
	public long getChildId(int arg0, int arg1) {
		return 0;
	}

	@Override
	public View getChildView(int groupPos, int childPos, boolean isLastChild,
			View convertView, ViewGroup parent) {
		// childPos and isLastChild are not forwarded; the activity builds the single child row
		// from the group position alone.
		return activity.getChildView(context, groupPos, convertView, parent, entries, inflater);
	}

	@Override
	public int getChildrenCount(int arg0) {
		// A constant one means every group expands to exactly one detail row.
		return 1;
	}

	@Override
	public Object getGroup(int arg0) {
		return entries.get(arg0);
	}

	@Override
	public int getGroupCount() {
		return entries.size();
	}

	@Override
	public long getGroupId(int arg0) {
		return 0;
	}

	@Override
	public View getGroupView(int pos, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// isExpanded is not forwarded here, and the two trailing flags are fixed for this list.
		return activity.getEntryView(pos, entries, context, convertView, parent, inflater, true, false);
	}

	@Override
	public boolean hasStableIds() {
		// Must stay false because getGroupId and getChildId return 0 for every row.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public void onGroupCollapsed (int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded (int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}
}

/*
 * Drives an expandable list for LocalActivity from a flat list of entries, with one group and
 * exactly one child per entry. Row construction is delegated to the activity's createEntryView and
 * createChildView, which receive the shared entries list, context and inflater on every call.
 * Group and child lookups return the same entry for a group position, and ids are a constant zero
 * declared unstable.
 */
package com.brisatix.estar.activities;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;

public class LocalListAdapter extends BaseExpandableListAdapter {

	final LocalActivity activity;
	public Context context;
	/**
	 * Held by reference, so the group count follows whatever the caller has placed in this list
	 * when the widget queries it.
	 */
	private final ArrayList entries;
	public LayoutInflater inflater;
	Handler handler;

	public LocalListAdapter(LocalActivity activity, Context context, ArrayList entries, Handler handler) {
		super();
		this.activity = activity;
		this.context = context;
		this.entries = entries;
		this.handler = handler;
		// Looked up once and reused for every row the activity inflates.
		inflater = (LayoutInflater) context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Object getChild(int pos, int arg) {
		// The child index is ignored; each group's single child is represented by the group's own
		// entry.
		return entries.get(pos);
	}

	@Override
	public long getChildId(int arg0, int arg1) {
		return 0;
	}

	@Override
	public View getChildView(int groupPos, int childPos, boolean isLastChild,
			View convertView, ViewGroup parent) {
		// Only the group position reaches the activity, because a group never has more than one
		// child.
		return activity.createChildView(context, groupPos, convertView, parent, entries, inflater);

	}

	@Override
	public int getChildrenCount(int arg0) {
		// Every group expands to exactly one child row.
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
		// Unlike the app list, isExpanded is forwarded so the group row can be built to match its
		// expansion state; the two other flags are fixed at false.
		return activity.createEntryView(pos, entries, context, convertView, parent, inflater, false, false, isExpanded);
	}

	@Override
	public boolean hasStableIds() {
		// Kept false since every group and child id is 0.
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

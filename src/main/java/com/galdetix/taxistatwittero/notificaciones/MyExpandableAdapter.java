/*
 * Adapts a list of HeaderInfo groups to an ExpandableListView. Group and child counts are read
 * live from the list, so changes to it show once the view refreshes after notifyDataSetChanged.
 * Rows are plain TextViews built in code, with no layout file.
 */
package com.galdetix.taxistatwittero.notificaciones;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

/**
 * Los títulos de las notificaciones como grupos y sus textos como hijos.
 */
public class MyExpandableAdapter extends BaseExpandableListAdapter {
	private Context context;
	private ArrayList<HeaderInfo> headerList;

	public MyExpandableAdapter(Context context, ArrayList<HeaderInfo> headerList) {
		this.context = context;
		this.headerList = headerList;
	}

	@Override
	public int getGroupCount() {
		return headerList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return headerList.get(groupPosition).getDetailList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return headerList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return headerList.get(groupPosition).getDetailList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are the positions, so the third group has id 2 whatever its title.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are only the child position, so the first child of every group has id 0. They
		// are unique only within one group.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Reuses the recycled view when it is a TextView and builds one otherwise. Padding is set on
	 * every call: the left value gives the indent, 64 px for groups and 96 px for children, and
	 * the other sides get 16 px.
	 */
	private TextView text(View view, int left) {
		TextView text = view instanceof TextView ? (TextView) view : new TextView(context);
		text.setPadding(left, 16, 16, 16);
		return text;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		TextView text = text(view, 64);
		text.setText(headerList.get(groupPosition).getName());
		text.setTextSize(18);
		return text;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
		DetailInfo detail = headerList.get(groupPosition).getDetailList().get(childPosition);
		TextView text = text(view, 96);
		// For example, sequence "2" and name "Pago" show as "2. Pago". A null field shows as the
		// text "null".
		text.setText(detail.getSequence() + ". " + detail.getName());
		return text;
	}
}

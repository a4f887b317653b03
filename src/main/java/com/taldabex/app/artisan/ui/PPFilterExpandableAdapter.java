/*
 * Backs a three-group expandable filter list. Group 0 is a fixed list of category names, and
 * groups 1 and 2 are style and color labels looked up from the map passed to setItems, keyed by
 * the chosen category. The child-click listener set in the constructor records the chosen index
 * for each group and moves the user forward: choosing a category clears the other two choices and
 * opens group 1, choosing a style opens group 2, and choosing a color closes it. getChild and
 * getChildrenCount read the same nested map, and the getters expose the current choices.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldabex.app.artisan.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PPFilterExpandableAdapter extends BaseExpandableListAdapter {
	private Context                                     mContext = null;
	private ExpandableListView							mListview = null;
	private LayoutInflater                              mInflater = null;
	
	/**
	 * Group titles, indexed by the group positions 0 to 2 that every method tests.
	 */
	private String[] groups = new String[]{"品类", "款式", "颜色"};
	/**
	 * Category names; position i maps to key i+1 in the label map.
	 */
	private String types[] = new String[]{"美甲", "美足", "美睫", "脱毛", "护理"};
	private HashMap<String, Object> mSearchLabels = null;
	/**
	 * The "label" entry of mSearchLabels; it stays null until setItems runs, so groups 1 and 2
	 * show no rows until then.
	 */
	private HashMap<String, Object> mSubLabels = null;
	
	/**
	 * Selected child index per group; in groups 1 and 2, index 0 is the synthetic "all" row.
	 */
	private int mCurrentSelected = 0;
	private int mCurrentStyleSelected = 0;
	private int mCurrentColorSelected = 0;

	public PPFilterExpandableAdapter(Context context, ExpandableListView listview) {
        mContext = context;
        mListview = listview;
        mInflater = LayoutInflater.from(context);
        mListview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				if(groupPosition == 0)
				{
					mCurrentSelected = childPosition;
					// The style and color lists depend on the category, so old indexes may not
					// exist in the new category's lists and are reset to the "all" row.
					mCurrentStyleSelected = 0;
					mCurrentColorSelected = 0;
					// All groups are collapsed first so that only the style group ends up open.
					mListview.collapseGroup(0);
					mListview.collapseGroup(1);
					mListview.collapseGroup(2);
					mListview.expandGroup(1);
				}
				else if(groupPosition == 1)
				{
					mCurrentStyleSelected = childPosition;
					mListview.collapseGroup(groupPosition);
					// For group 1 this opens group 2, the color list.
					mListview.expandGroup(groupPosition + 1);
				}
				else if(groupPosition == 2)
				{
					mCurrentColorSelected = childPosition;
					mListview.collapseGroup(groupPosition);
				}
				// Returning false leaves the click unconsumed, so the list view's default handling
				// still runs.
				return false;
			}
		});
	}
	
	/**
	 * Restores the first category and the "all" choices, then redraws so the headers show the
	 * reset values before the category group reopens with animation.
	 */
	public void resetFilter()
	{
		mCurrentSelected = 0;
		mCurrentStyleSelected = 0;
		mCurrentColorSelected = 0;
		mListview.collapseGroup(1);
		mListview.collapseGroup(2);
		notifyDataSetChanged();
		mListview.expandGroup(0, true);
	}
	
	public int getTypeFilter()
	{
		// Gives a 1-based category id, the same form used as the key into mSubLabels; index 2
		// yields 3.
		return mCurrentSelected + 1;
	}
	
	public HashMap<String, String> getStyleFilter()
	{
		// Gives null when "all" is chosen, because child 0 is a String and fails the instanceof
		// test, or when no labels are loaded.
		Object obj = getChild(1, mCurrentStyleSelected);
		if(obj != null && obj instanceof HashMap<?, ?>)
		{
			return (HashMap<String, String>) obj;
		}
		return null;
	}
	
	public HashMap<String, Object> getColorFilter()
	{
		Object obj = getChild(2, mCurrentColorSelected);
		if(obj != null && obj instanceof HashMap<?, ?>)
		{
			return (HashMap<String, Object>) obj;
		}
		return null;
	}
	
	public void setItems(HashMap<String, Object> items) {
		mSearchLabels = items;
		// The item map must hold a HashMap under "label"; each key in it is a category id as a
		// string, and each value maps "1" or "2" to that group's list of label maps.
		mSubLabels = (HashMap<String, Object>) mSearchLabels.get("label");
		notifyDataSetChanged();;
    }
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object result = null;
		if(0 == groupPosition) {
			result = types[childPosition];
		} else if(0 == childPosition) {
			// the first child of the style and color groups is the "all" entry
			result = "全部";
		} else {
			if(mSubLabels != null) {
				HashMap<String, Object> typeMap = (HashMap<String, Object>)mSubLabels.get(""+(mCurrentSelected+1));
				if(typeMap != null) {
					ArrayList<HashMap<String, String>> itemsList = (ArrayList<HashMap<String, String>>) typeMap.get(""+groupPosition);
					if(itemsList != null) {
						// The list is offset by one because row 0 is the "all" row and has no
						// entry in the list.
						result = itemsList.get(childPosition-1);
					}
				}
			}
		}
		return result;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Positions act as ids, which hasStableIds reports as stable.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int result = 0;
		if(0 == groupPosition) {
			result = types.length;
		} else {
			if(mSubLabels != null) {
				HashMap<String, Object> typeMap = (HashMap<String, Object>)mSubLabels.get(""+(mCurrentSelected+1));
				if(typeMap != null) {
					ArrayList<HashMap<String, String>> itemsList = (ArrayList<HashMap<String, String>>) typeMap.get(""+groupPosition);
					if(itemsList != null) {
						// One extra row for "all"; 4 style labels give 5 rows. If the category has
						// no list for this group, the count is 0 and even the "all" row is not
						// shown.
						result = itemsList.size()+1;
					}
				}
			}
		}
		return result;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Recycled rows keep their ViewHolder in the tag, so the findViewById lookups run only
		// once per inflated row.
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_listview_item_city, parent, false);
			holder.mTitleTextView = (TextView)convertView.findViewById(R.id.title);
			holder.mSelectedImageView = (ImageView)convertView.findViewById(R.id.imageview_city_selected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		boolean bSelected = false;
		String titlename = "";
		if(0 == groupPosition) {
			bSelected = childPosition==mCurrentSelected;
			titlename = types[childPosition];
		} else if(1 == groupPosition) {
			bSelected = childPosition==mCurrentStyleSelected;
			if(0 == childPosition) {
				titlename = "全部";
			} else {
				HashMap<String, String> item = (HashMap<String, String>)getChild(groupPosition, childPosition);
				// Label maps carry their display text under "label_name".
				titlename = item.get("label_name");
			}
		} else if(2 == groupPosition) {
			bSelected = childPosition==mCurrentColorSelected;
			if(0 == childPosition) {
				titlename = "全部";
			} else {
				HashMap<String, String> item = (HashMap<String, String>)getChild(groupPosition, childPosition);
				titlename = item.get("label_name");
			}
		}
		// The selected row gets the selected text state and a visible check image, and other rows
		// hide the image.
		if(bSelected) {
			holder.mTitleTextView.setSelected(true);
			holder.mSelectedImageView.setVisibility(View.VISIBLE);
		} else {
			holder.mTitleTextView.setSelected(false);
			holder.mSelectedImageView.setVisibility(View.GONE);
		}
		holder.mTitleTextView.setText(titlename);
		
		return convertView;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return groups.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_listview_item_header, parent, false);
			holder.mTitleTextView = (TextView)convertView.findViewById(R.id.title);
			holder.mSelectedImageView = (ImageView)convertView.findViewById(R.id.imageview_drow);
			holder.mSelectType = (TextView)convertView.findViewById(R.id.select_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		String type = "";
		if(0 == groupPosition) {
			// This cast holds because group 0 children are always Strings.
			type = (String)getChild(groupPosition, mCurrentSelected);
		} else if(1 == groupPosition) {
			// Index 0 resolves to the "all" String, and other indexes resolve to a label map whose
			// name is read.
			if(0 == mCurrentStyleSelected) {
				type = (String)getChild(groupPosition, mCurrentStyleSelected);
			} else {
				HashMap<String, String> item = (HashMap<String, String>)getChild(groupPosition, mCurrentStyleSelected);
				type = item.get("label_name");
			}
		} else if(2 == groupPosition) {
			if(0 == mCurrentColorSelected) {
				type = (String)getChild(groupPosition, mCurrentColorSelected);
			} else {
				HashMap<String, String> item = (HashMap<String, String>)getChild(groupPosition, mCurrentColorSelected);
				type = item.get("label_name");
			}
		}
		holder.mSelectType.setText(type);
		holder.mTitleTextView.setText(groups[groupPosition]);
		// The arrow image follows the expanded state.
		if(isExpanded) {
			holder.mSelectedImageView.setImageResource(R.drawable.pull_up_defoult_selector);
		} else {
			holder.mSelectedImageView.setImageResource(R.drawable.pull_down_defoult_selector);
		}
		
		return convertView;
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
	 * Shared by child and group rows; mSelectType is only looked up and used for group rows.
	 */
	class ViewHolder {
		TextView          mTitleTextView;
    	ImageView         mSelectedImageView;
    	TextView mSelectType;
	}

}

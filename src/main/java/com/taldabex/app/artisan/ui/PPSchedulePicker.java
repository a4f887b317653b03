/*
 * Shows a full-width dialog at the bottom of the screen with four date buttons above a grid of
 * time slots. nailSchedule maps date keys to maps of slot to state, where state 1 marks an
 * available slot. Each date button carries its key and slot map in tags; clicking one highlights
 * it, sets mCurrentDate and reloads the grid adapter. Grid item clicks go to the caller's
 * listener, which can read getCurrentDate for the date in view.
 */
package com.taldabex.app.artisan.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.taldabex.app.artisan.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PPSchedulePicker {
	private AlertDialog mDialog = null;
	private Button mCurrentButton = null;
	private String mCurrentDate = null;
	
	/**
	 * Holds the key of the selected date button: the first sorted date after displayAlert, null
	 * before it.
	 */
	public String getCurrentDate(){
		return mCurrentDate;
	}

	public void displayAlert(Context context,
			HashMap<String, Object> nailSchedule,
			AdapterView.OnItemClickListener onItemClickListener) {
		mDialog = new AlertDialog.Builder(context).create();

		LayoutInflater inflaterDl = LayoutInflater.from(context);
		View layout = inflaterDl.inflate(R.layout.layout_nail_schedule, null);

		// Final so the date-button listener below can reload it.
		final PPScheduleAdapter adapter = new PPScheduleAdapter(context);

		GridView gridView = (GridView) layout.findViewById(R.id.gridView);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(onItemClickListener);

		Button date1 = (Button) layout.findViewById(R.id.date1);
		Button date2 = (Button) layout.findViewById(R.id.date2);
		Button date3 = (Button) layout.findViewById(R.id.date3);
		Button date4 = (Button) layout.findViewById(R.id.date4);
		date1.setSelected(true);
		mCurrentButton = date1;

		View.OnClickListener listener = null;
		listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Button button = (Button) v;
				// A click on the button already selected does nothing, so the grid is not
				// reloaded.
				if(mCurrentButton!= button){
					mCurrentButton.setSelected(false);
					mCurrentButton = button;
					mCurrentButton.setSelected(true);
					mCurrentDate = (String) button.getTag(R.id.tag_key);
					adapter.setItems((HashMap<String, Object>) button
							.getTag(R.id.tag_value));
				}
			}
		};

		date1.setOnClickListener(listener);
		date2.setOnClickListener(listener);
		date3.setOnClickListener(listener);
		date4.setOnClickListener(listener);

		// Dates are sorted by string order, and the loop reads the first four, so nailSchedule
		// needs at least four keys and any after the fourth are not shown.
		Object[] scheduleDates = nailSchedule.keySet().toArray();
		Arrays.sort(scheduleDates);
		for (int i = 0; i < 4; i++) {
			String key = (String) scheduleDates[i];
			Button button = null;
			if (i == 0) {
				button = date1;
			} else if (i == 1) {
				button = date2;
			} else if (i == 2) {
				button = date3;
			} else {
				button = date4;
			}

			@SuppressWarnings("unchecked")
			HashMap<String, Integer> slots = (HashMap<String, Integer>) nailSchedule.get(key);

			// Keeps the first suffix unless some slot of that day has state 1; the loop stops at
			// the first such slot.
			String state = "(忙)";
			int stateInt = 0;

			Iterator<Map.Entry<String, Integer>> iter = slots.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Integer> entry = iter.next();
				Object slotState = entry.getValue();
				// Slot states may come as numeric strings or Integers; a non-numeric string throws
				// NumberFormatException from parseInt, and other types are skipped.
				if (slotState instanceof String) {
					String stateStr = (String) slotState;
					stateInt = Integer.parseInt(stateStr);
					if (stateInt != 1) {
						continue;
					} else {
						state = "(闲)";
						break;
					}
				} else if (slotState instanceof Integer) {
					stateInt = (Integer) slotState;
					if (stateInt != 1) {
						continue;
					} else {
						state = "(闲)";
						break;
					}
				}
			}

			// The label drops the key's first five characters and appends the day's suffix.
			button.setText(key.substring(5) + state);
			button.setTag(R.id.tag_key, key);
			button.setTag(R.id.tag_value, slots);
		}

		// Starts with the first sorted date shown, matching date1 being selected above.
		mCurrentDate = (String)date1.getTag(R.id.tag_key);
		adapter.setItems((HashMap<String, Object>) date1
				.getTag(R.id.tag_value));

		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
		// Set after show() so this layout replaces the alert's own content.
		mDialog.setContentView(layout);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(mDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.BOTTOM;
		mDialog.getWindow().setAttributes(lp);
	}

	/**
	 * Needs displayAlert to have run; before that mDialog is null.
	 */
	public void dismissAlert() {
		mDialog.dismiss();
	}

	/**
	 * Lists one grid cell for each slot key of the selected date, in sorted order.
	 */
	private class PPScheduleAdapter extends BaseAdapter {

		private Context mContext = null;
		private LayoutInflater mInflater = null;
		private HashMap<String, Object> mTimes = null;
		private Object[] mKeys = null;

		public PPScheduleAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		/**
		 * A null map is ignored, so the previous slots stay in view.
		 */
		public void setItems(HashMap<String, Object> times) {
			if (times != null) {
				mTimes = times;
				mKeys = mTimes.keySet().toArray();
				// Sorting is by string order, so "9" comes after "10".
				Arrays.sort(mKeys);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			// Returns zero until setItems gets a non-null map.
			return mKeys == null ? 0 : mKeys.length;
		}

		@Override
		public Object getItem(int position) {
			return mKeys[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		/**
		 * A slot is disabled only when its state is a number other than 1; a null state or one of
		 * another type counts as 1 and stays enabled.
		 */
		@Override
		public boolean isEnabled(int position) {
			boolean enabled = true;
			String title = (String) mKeys[position];
			Object state = mTimes.get(title);
			int stateInt = 1;
			if (state instanceof String) {
				String stateStr = (String) state;
				stateInt = Integer.parseInt(stateStr);
			} else if (state instanceof Integer) {
				stateInt = (Integer) state;
			}
			if (stateInt != 1) {
				enabled = false;
			}
			return enabled;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.layout_gridview_item_schedule, parent, false);
				holder.mTime = (TextView) convertView.findViewById(R.id.title);
				holder.mState = (TextView) convertView.findViewById(R.id.state);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String title = (String) mKeys[position];
			Object state = mTimes.get(title);
			int stateInt = 1;
			if (state instanceof String) {
				String stateStr = (String) state;
				stateInt = Integer.parseInt(stateStr);
			} else if (state instanceof Integer) {
				stateInt = (Integer) state;
			}

			// Keys are shown as whole hours: "14" becomes "14:00".
			holder.mTime.setText(title + ":00");
			if (stateInt == 1) {
				holder.mState.setVisibility(View.VISIBLE);
				holder.mTime.setTextColor(Color.WHITE);
				convertView.setBackgroundDrawable(mContext.getResources()
						.getDrawable(R.drawable.gridview_item_schedule_selector));
				convertView.setEnabled(true);
			} else {
				holder.mState.setVisibility(View.GONE);
				holder.mTime.setTextColor(mContext.getResources().getColor(
						R.color.theme_color_text_light));
				convertView
						.setBackgroundDrawable(mContext
								.getResources()
								.getDrawable(
										R.drawable.gridview_item_schedule_disable_selector));
				// Disabling the cell view as well keeps the disabled look in step with isEnabled.
				convertView.setEnabled(false);
			}

			return convertView;
		}
	}

	/**
	 * Caches a cell's two text views in its tag so a recycled cell skips the lookups.
	 */
	class ViewHolder {
		TextView mTime;
		TextView mState;
	}
}

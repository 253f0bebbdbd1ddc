/*
 * Backs a call-history list in which each row shows the first call log of a grouped entry: photo,
 * name, grouped-call count, number, direction icon and time. In choice mode each row's photo and
 * info button give way to a checkbox, and checked entries are kept in a selection list.
 * setInChoiceMode creates that list the first time choice mode is entered and empties it on each
 * call. The checkbox listeners add and remove entries, and getSelectedCallLogIds joins their ids
 * with commas. The info button opens a contact viewer for the row.
 */
package org.lanremex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HistoryListAdapter extends BaseAdapter{

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Backing list, replaced as a whole by updateListView; it may be null, in which case getCount
	 * reports 0 rows.
	 */
	private List<LanremexUniteCallLog> uniteLogs;
	
	private boolean inChoiceMode = false;
	/**
	 * Stays null until choice mode is first entered, then is reused for the adapter's lifetime.
	 */
	private List<LanremexUniteCallLog> selectedLogs;
	
	public HistoryListAdapter(Context mContext, List<LanremexUniteCallLog> logs) {
		this.context = mContext;
		this.inflater = LayoutInflater.from(context);
		this.uniteLogs = logs;
	}
	
	public void setInChoiceMode(boolean mode) {
		this.inChoiceMode = mode;
		
		if (inChoiceMode && selectedLogs == null) {
			this.selectedLogs = new ArrayList<LanremexUniteCallLog>();
		}
		
		// Clearing on both entering and leaving choice mode means each choice session starts with
		// nothing checked.
		if (selectedLogs != null && !selectedLogs.isEmpty()) {
			selectedLogs.clear();
		}
		
		// Rebinds every row so checkbox visibility and checked state follow the new mode.
		notifyDataSetChanged();
	}
	
	public boolean isInChoiceMode() {
		return inChoiceMode;
	}
	
	public void updateListView(List<LanremexUniteCallLog> logs) {
		this.uniteLogs = logs;
		
		notifyDataSetChanged();
	}
	
	/**
	 * Returns "" when nothing is selected. Otherwise it concatenates each selected group's id
	 * string, so groups whose getCallLogIds return "3,4" and "7" yield "3,4,7".
	 */
	public String getSelectedCallLogIds() {
		String ids = "";
		
		if (selectedLogs == null || selectedLogs.isEmpty()) {
			ids = "";
		} else {
			StringBuffer buffer = new StringBuffer();
			for (LanremexUniteCallLog log : selectedLogs) {
				ids = log.getCallLogIds();
				buffer.append(ids + ",");
			}
			// The loop ran at least once, so there is always a trailing comma to drop.
			buffer.deleteCharAt(buffer.length() - 1);
			ids = buffer.toString();
		}
		
		return ids;
	}
	
	@Override
	public int getCount() {
		return uniteLogs == null ? 0 : uniteLogs.size();
	}

	@Override
	public Object getItem(int position) {
		return uniteLogs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow an entry across updateListView.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		HistoryViewHolder holder;
		// A recycled row reuses the view lookups cached in its tag, avoiding findViewById on every
		// bind.
		if (convertView == null) {
			holder = new HistoryViewHolder();
			convertView = inflater.inflate(R.layout.lanremex_history_cell, parent, false);
			holder.cb = (CheckBox) convertView.findViewById(R.id.cb_history_cell_choice);
			holder.photo = (ImageView) convertView.findViewById(R.id.iv_history_cell_photo);
			holder.name = (TextView) convertView.findViewById(R.id.tv_history_cell_name);
			holder.count = (TextView) convertView.findViewById(R.id.tv_history_cell_count);
			holder.number = (TextView) convertView.findViewById(R.id.tv_history_cell_number);
			holder.direction = (ImageView) convertView.findViewById(R.id.iv_history_cell_direction);
			holder.time = (TextView) convertView.findViewById(R.id.tv_history_cell_time);
			holder.info = (ImageView) convertView.findViewById(R.id.iv_history_cell_info);
			holder.empty = convertView.findViewById(R.id.v_history_cell_empty);
			
			convertView.setTag(holder);
		} else {
			holder = (HistoryViewHolder) convertView.getTag();
		}
		
		// Declared final so the checkbox and info listeners below capture this row's entry.
		final LanremexUniteCallLog ulog = (LanremexUniteCallLog) getItem(position);
		
		MyLanremexCallLog calllog = ulog.getFirstLanremexCallLog();
		
		Bitmap bitmap;
		Contact contact = calllog.getContact();
		if (contact == null) {
			bitmap = CacheUtils.getDefaultPhoto();
		} else {
			byte[] image = CacheUtils.getPhotoByContactId(contact.getId());
			if (image != null) {
				bitmap = CacheUtils.imageBytesToBitmap(image);
			} else {
				bitmap = CacheUtils.getDefaultPhoto();
			}
		}
		
		holder.photo.setImageBitmap(bitmap);
		holder.name.setText(calllog.getUsername());
		// The count appears only for groups of two or more (3 logs show "(3)"); null clears text
		// left on a recycled row.
		holder.count.setText(ulog.getLogCount() <= 1 ? null : "(" + ulog.getLogCount() + ")");
		holder.number.setText(calllog.getNumber());
		holder.time.setText(TimeUtils.getTimeFormat(calllog.getStartTime(), TimeUtils.FormatFlag.CALL_HISTORY));
		// The colour is reset on every bind because a recycled row may still be red from a missed
		// call.
		holder.name.setTextColor(context.getResources().getColor(R.color.title_bar));
		if (calllog.isOutGoingCall()) {
			holder.direction.setImageResource(R.drawable.gh_outgoing);
		} else if(calllog.isMissedCall()) {
			// Missed calls get no direction icon; instead the name is drawn in red.
			holder.direction.setImageDrawable(null);
			holder.name.setTextColor(context.getResources().getColor(R.color.light_red));
		} else if(calllog.isConnectedInComingCall()) {
			holder.direction.setImageResource(R.drawable.gh_incoming); 
		}
		
		// The listener is replaced before setChecked below, so checking a recycled box fires this
		// row's listener, not the old one. The contains checks keep duplicates out when setChecked
		// restores an existing state.
		holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && !selectedLogs.contains(ulog)) {
					selectedLogs.add(ulog);
				} else if (!isChecked && selectedLogs.contains(ulog)) {
					selectedLogs.remove(ulog);
				}
				
				System.out.println("....selectedCallLogIds=" + getSelectedCallLogIds());
			}
		});
		
		holder.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showContact(ulog);
            }
 		});
		
		if (inChoiceMode) {
			holder.cb.setVisibility(View.VISIBLE);
			holder.photo.setVisibility(View.GONE);
			holder.info.setVisibility(View.GONE);
			holder.empty.setVisibility(View.VISIBLE);
			
			// The checkbox state is rebuilt from the selection list, since recycled rows carry
			// another entry's state.
			holder.cb.setChecked(selectedLogs.contains(ulog));
		} else {
			holder.cb.setVisibility(View.GONE);
			holder.photo.setVisibility(View.VISIBLE);
			holder.info.setVisibility(View.VISIBLE);
			holder.empty.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * Passes the grouped log plus either the Contact or, for unknown callers, the bare number.
	 */
	private void showContact(LanremexUniteCallLog log) {
        Intent intent = new Intent(context, LanremexContactViewer.class);
        intent.putExtra("unitelog", log);
        intent.putExtra("isContainHistory", true);
        
        MyLanremexCallLog calllog = log.getFirstLanremexCallLog();
        Contact c = calllog.getContact();
        if (c != null) {
            intent.putExtra("contact", c);
        } else {
            intent.putExtra("unknownNumber", calllog.getNumber());
        }
        context.startActivity(intent);
    }
	
	static class HistoryViewHolder {
		CheckBox cb;
		ImageView photo;
		TextView number;
		TextView count;
		TextView name;
		ImageView direction;
		TextView time;
		ImageView info;
		View empty;
	}
}

/*
 * Shows a list of KeyInfo items, each with a name and an on/off switch. Switch changes go through
 * checkedListener to the CheckedChangeListener given to the constructor. getView stores the row
 * position in the switch's tag, so the controller can tell which row changed. addOrUpdate merges
 * incoming items into the stored ones, so rows keep their place when refreshed.
 */
package com.elbeto.smartlock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.elbeto.smartlock.b.CheckedChangeListener;
import com.elbeto.smartlock.c.KeyInfo;
import com.elbeto.smartlock.until.PacketUtils;
import com.yuwentong.smartlock.neutral.R;

import java.util.ArrayList;

public class TouchListAdapter extends BaseAdapter {
	private Context context;
	private CheckedChangeListener controller;
	private ArrayList<KeyInfo> items = new ArrayList<KeyInfo>();
	
	private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only the stateButton switch is forwarded. Anything the controller throws is logged
			// and swallowed, so a failing handler does not stop the list.
			if (buttonView.getId() == R.id.stateButton) {
				try {
					controller.onCheckedChanged(buttonView, isChecked);
				} catch(Exception e) {
					PacketUtils.printLog(e.toString());
				}
			}
		}
	};
	
	public TouchListAdapter(Context context, CheckedChangeListener controller) {
		this.context = context;
		this.controller = controller;
	}
	
	/**
	 * For a known item, the fields are copied onto the stored object with the same id. The list
	 * keeps that object and its position, and only new items are added at the end.
	 */
	public void addOrUpdate(KeyInfo item) {
		if(items.contains(item)) {
			for(KeyInfo existing : items) {
				if(item.getId() == existing.getId()) {
					existing.setName(item.getName());
					existing.setLocked(item.isLocked());
					existing.setActive(item.isActive());
					break;
				}
			}
		}else {
			items.add(item);
		}
	}
	
	/**
	 * Checks every item and returns true if any stored name equals the candidate's name.
	 */
	public boolean containsName(KeyInfo candidate) {
		boolean result = false;
		for(KeyInfo item : items) {
			if(candidate.getName().equals(item.getName())) {
				result = true;
			}
		}
		return result;
	}
	
	public void removeItem(KeyInfo item) {
		items.remove(item);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.touch_list_item, null);
		}

		KeyInfo keyInfo = (KeyInfo) getItem(position);
		String name = keyInfo.getName();
		// A locked item shows the touch_touchlist_emptyname text in place of its real name.
		if(keyInfo.isLocked()) {
			name = context.getString(R.string.touch_touchlist_emptyname);
		}
		TextView nameText = convertView
				.findViewById(R.id.nameText);
		nameText.setText(name);

		SwitchCompat switchCompat = convertView
				.findViewById(R.id.stateButton);
		// Detach the listener while recycling so setChecked does not fire it
		switchCompat.setOnCheckedChangeListener(null);
		switchCompat.setTag(0);
		switchCompat.setChecked(keyInfo.isActive());
		switchCompat.setOnCheckedChangeListener(checkedListener);
		// The tag is set after the listener is reattached, so a later toggle reports this row's
		// position to the controller.
		switchCompat.setTag(position);

		return convertView;
	}
}

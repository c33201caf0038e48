/*
 * Feeds a list view from an in-memory list of scan results that callers fill with addDevice and
 * empty with clearDevices. A position is a plain list index for getDevice, getItem and getItemId.
 * The mutators do not call notifyDataSetChanged, so callers must refresh the view themselves.
 */
package com.elbeto.smartlock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbeto.smartlock.c.ScanResult;
import com.yuwentong.smartlock.neutral.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps scanned devices unique and sorted by ScanResult's own ordering.
 */
public class DeviceListAdapter extends BaseAdapter {
	private Context context;
	
	private ArrayList<ScanResult> devices = new ArrayList<ScanResult>();
	
	public DeviceListAdapter(Context context) {
		this.context = context;
	}
	
	public void addDevice(ScanResult device) {
		// Duplicates are found with ScanResult.equals.
		if(!devices.contains(device)) {
			devices.add(device);
			// Re-sorting after every insert can move existing rows, so a position taken before an
			// addDevice may point to a different device afterwards.
			Collections.sort(devices);
		}
	}
	
	public void clearDevices() {
		devices.clear();
	}
	
	public ScanResult getDevice(int position) {
		return devices.get(position);
	}
	
	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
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
			convertView = inflater.inflate(R.layout.device_list_item, null);
		}
		
		TextView textView = convertView
				.findViewById(R.id.textView);
		String deviceName = devices.get(position).getDevice().getName();
		// A null or empty device name shows the lock_emptyname string instead.
		if(deviceName != null && deviceName.length() > 0){
			textView.setText(deviceName);
		}else{
			textView.setText(R.string.lock_emptyname);
		}
		return convertView;
	}
}

package com.bradara.guaua;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;

// The BLE devices found by a scan, one entry per address.
public class LeDeviceListAdapter {
	private final ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();

	public LeDeviceListAdapter(Context context) {
	}

	// Returns true when the device's address was not in the list yet.
	public boolean addDevice(BluetoothDevice device) {
		for (BluetoothDevice known : mLeDevices) {
			if (known.getAddress().equals(device.getAddress()))
				return false;
		}
		mLeDevices.add(device);
		return true;
	}

	public void clear() {
		mLeDevices.clear();
	}
}

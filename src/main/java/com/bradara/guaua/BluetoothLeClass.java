/*
 * Wraps a single GATT connection and turns the platform's callbacks into calls on four optional
 * listeners. A caller runs initialize to fetch the adapter, then connect with a device address.
 * The callback reports the connection, starts service discovery by itself, and forwards discovery,
 * reads and notified values. The one BluetoothGatt field is shared by every method: connect
 * replaces it and close releases it and sets it to null. While it is null, writes, notification
 * setup and the service list do nothing or return false or null.
 */
package com.bradara.guaua;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;
import java.util.UUID;

// A GATT client to one BLE device, reporting its events to the activity's listeners.
public class BluetoothLeClass {
	// The client characteristic configuration descriptor, written to turn notifications on or off.
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public interface OnConnectListener {
		void onConnect(BluetoothGatt gatt);
	}

	public interface OnDisconnectListener {
		void onDisconnect(BluetoothGatt gatt);
	}

	public interface OnServiceDiscoverListener {
		void onServiceDiscover(BluetoothGatt gatt);
	}

	public interface OnDataAvailableListener {
		void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

		// Called with each value that the device notifies.
		void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	}

	private final Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private OnConnectListener mOnConnectListener;
	private OnDisconnectListener mOnDisconnectListener;
	private OnServiceDiscoverListener mOnServiceDiscoverListener;
	private OnDataAvailableListener mOnDataAvailableListener;

	public BluetoothLeClass(Context context) {
		mContext = context;
	}

	public void setOnConnectListener(OnConnectListener listener) {
		mOnConnectListener = listener;
	}

	public void setOnDisconnectListener(OnDisconnectListener listener) {
		mOnDisconnectListener = listener;
	}

	public void setOnServiceDiscoverListener(OnServiceDiscoverListener listener) {
		mOnServiceDiscoverListener = listener;
	}

	public void setOnDataAvailableListener(OnDataAvailableListener listener) {
		mOnDataAvailableListener = listener;
	}

	/**
	 * This object is handed to connectGatt, and each listener field is read when its event fires,
	 * so a listener set after connect still receives later events.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Only newState decides the branch and status is not consulted. The listener hears of
			// the connection before discovery starts, and the discovery result comes later through
			// onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (mOnConnectListener != null)
					mOnConnectListener.onConnect(gatt);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				if (mOnDisconnectListener != null)
					mOnDisconnectListener.onDisconnect(gatt);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery calls no listener, so the caller gets neither services nor an
			// error.
			if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null)
				mOnServiceDiscoverListener.onServiceDiscover(gatt);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (mOnDataAvailableListener != null)
				mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Write completions are not overridden, so the outcome of writeCharacteristic never
			// reaches a listener. Only values changed by the device arrive here.
			if (mOnDataAvailableListener != null)
				mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic);
		}
	};

	/**
	 * Returns false when the system has no Bluetooth service or no adapter. connect refuses to run
	 * until an adapter has been stored here.
	 */
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null)
			mBluetoothAdapter = bluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Any earlier GATT is closed first, so at most one connection is held at a time. A true result
	 * only means the attempt began; the connection itself is reported later through the callback.
	 * getRemoteDevice throws IllegalArgumentException for a malformed address.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null)
			return false;
		close();
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	/**
	 * Keeps the GATT object so the disconnect event can still arrive; close is what releases it.
	 */
	public void disconnect() {
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
	}

	public void close() {
		// A second call returns here because the field was nulled by the first.
		if (mBluetoothGatt == null)
			return;
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		// True only means the platform accepted the write request, not that the device received
		// it.
		return mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(characteristic);
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		// Two steps are needed. setCharacteristicNotification enables local delivery, and the
		// descriptor write tells the device to send notifications. A characteristic without the
		// configuration descriptor gets only the local step.
		if (mBluetoothGatt == null)
			return;
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// Null without a connection, and empty until discovery has finished.
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}
}

/*
 * Drives the activity's BLE MIDI path under Robolectric. Shadowed location, feature and adapter
 * state decide how far starBle gets, scan results are fed straight into the registered
 * ScanCallback, and GATT events and notifications are pushed through the shadow GATT's callback.
 * The helpers build on each other: scanning launches and prepares everything, and connected scans,
 * connects to the piano and waits for the delayed GATT. addMidiService and notify play the
 * device's side. Assertions read what Unity received through the log helpers in
 * UnityPlayerExtendActivityTest, so each test checks the order of those messages since it began.
 */
package com.bradara.guaua;

import static com.bradara.guaua.UnityPlayerExtendActivityTest.dialogMessage;
import static com.bradara.guaua.UnityPlayerExtendActivityTest.idle;
import static com.bradara.guaua.UnityPlayerExtendActivityTest.launch;
import static com.bradara.guaua.UnityPlayerExtendActivityTest.unity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleMidiTest {
	/**
	 * The same address appears after the dollar sign in every BlePanel message about the piano.
	 */
	private static final String PIANO = "11:22:33:44:55:66";
	private static final UUID MIDI = UUID.fromString("7772e5db-3868-4112-a1a9-f2669d106bf3");
	private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	private UnityPlayerExtendActivity activity;
	private BluetoothGatt gatt;

	/**
	 * Each flag sets one condition that starBle checks: the GPS provider, the BLE system feature
	 * and whether the adapter is enabled.
	 */
	private void ready(boolean location, boolean ble, boolean bluetooth) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, location);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
		shadowOf(adapter).setEnabled(bluetooth);
	}

	private void scanning() {
		activity = launch();
		ready(true, true, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		activity.starBle();
	}

	/**
	 * Takes the first registered callback; starBle starts a single scan, so results fed here reach
	 * the activity's own handler.
	 */
	private ScanCallback scanCallback() {
		return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	// Connects to the piano, which offers the MIDI characteristic only when it has the service.
	private void connected(boolean midiService) {
		scanning();
		BluetoothDevice piano = device(PIANO, "Piano");
		// Counts the GATTs already opened on the device, so the new one can be found by index even
		// when connected runs twice in one test.
		int gatts = shadowOf(piano).getBluetoothGatts().size();
		activity.connectBle(PIANO);
		// connectBle does not open the GATT at once. The count stays the same until idle(3000)
		// runs the delayed work on the main looper.
		assertEquals(gatts, shadowOf(piano).getBluetoothGatts().size());
		idle(3000);
		// The GATT opened by that delay is the one just past the old count.
		gatt = shadowOf(piano).getBluetoothGatts().get(gatts);
		// Services must exist before notifyConnection, because the connect callback starts
		// discovery right away and the activity takes what is found then.
		if (midiService)
			addMidiService();
		shadowOf(gatt).notifyConnection(PIANO);
	}

	private BluetoothGattCharacteristic addMidiService() {
		// One characteristic that can be written without response and can notify, carrying the
		// configuration descriptor the app writes to subscribe.
		BluetoothGattService service = new BluetoothGattService(UUID.fromString("03b80e5a-ede8-4b33-a751-6ce34ec4c700"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic midi = new BluetoothGattCharacteristic(MIDI, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
		midi.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(midi);
		shadowOf(gatt).addDiscoverableService(service);
		return midi;
	}

	/**
	 * Ints are narrowed to bytes so values like 0x80 need no casts. The value then goes straight
	 * to onCharacteristicChanged, as a device notification would.
	 */
	private void notify(int... bytes) {
		// Assumes the MIDI service is the first discovered service.
		BluetoothGattCharacteristic midi = gatt.getServices().get(0).getCharacteristic(MIDI);
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			value[i] = (byte) bytes[i];
		midi.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, midi);
	}

	@Test
	public void starBleStopsAtTheFirstMissingConditionWithItsDialog() {
		activity = launch();
		ready(false, false, false);
		activity.starBle();
		assertEquals("要与设备通信，传输MIDI与节奏数据，需要连接蓝牙，连接蓝牙需要打开定位服务，3秒后请打定位服务，再刷新蓝牙", dialogMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
		idle(3000);
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

		ready(true, false, false);
		// Android 6.0, the first to ask at run time.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
		activity.starBle();
		assertEquals("要与设备通信，传输MIDI与节奏数据，需要连接蓝牙，请准许APP访问位置信息权限，才能连接蓝牙！", dialogMessage());
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		activity.starBle();
		assertEquals("设备不支持BLE-MIDI", dialogMessage());

		ready(true, true, false);
		activity.starBle();
		assertEquals("要与设备通信，传输MIDI与节奏数据，请打开蓝牙。", dialogMessage());
		// All four runs together sent Unity just two messages, and none of them started a scan.
		assertEquals("[BlePanel.ShowBleblequanxian(0), BlePanel.ShowBleblequanxian(0)]", unity().toString());
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
	}

	@Test
	public void scanReportsEachNamedDeviceOnceForTenSeconds() {
		scanning();
		assertEquals("搜索中，请稍等。。。", dialogMessage());
		BluetoothDevice piano = device(PIANO, "Piano");
		scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(piano, null, -50, 0));
		scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(piano, null, -40, 0));
		scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), null, -50, 0));
		assertEquals("[BlePanel.ShowBleblequanxian(0), BlePanel.BleDeviceADD(Piano$11:22:33:44:55:66)]", unity().toString());
		idle(10000);
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
	}

	@Test
	public void connectedDeviceNotifiesMidiUntilItIsLost() {
		connected(true);
		// Index 0 is the message from scanning, so the connection report is at index 1.
		assertEquals("BlePanel.IsConnected(Piano$11:22:33:44:55:66)", unity().get(1));
		assertNull(dialogMessage());
		// Connecting also subscribed, by writing the enable value into the configuration
		// descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				gatt.getServices().get(0).getCharacteristic(MIDI).getDescriptor(CLIENT_CONFIGURATION).getValue());

		// BLE MIDI packets: a header and a timestamp byte, then the messages, with running status.
		notify(0x80, 0x80, 0x90, 0x3c, 0x64, 0x3e, 0x50);
		// A SysEx packet goes to Unity whole as hex, header and timestamp bytes included.
		notify(0x80, 0x80, 0xf0, 0x7e, 0x7f, 0xf7);
		// With usbconnect set, this third packet produces no Unity message, as the total of six
		// shows.
		activity.usbconnect = true;
		notify(0x80, 0x80, 0x90, 0x40, 0x64);
		shadowOf(gatt).notifyDisconnection(PIANO);
		assertEquals("[CameraPlay.ReceiveBleMidi(903c64), CameraPlay.ReceiveBleMidi(903e50), BlePanel.ReceiveBleSysEx(8080f07e7ff7), "
				+ "BlePanel.NotConnected(Piano$11:22:33:44:55:66)]", unity().subList(2, 6).toString());
		assertEquals(6, unity().size());
	}

	@Test
	public void sendWritesToTheMidiCharacteristicOnceFound() {
		// Without the MIDI service nothing is written.
		connected(false);
		byte[] note = {(byte) 0x80, (byte) 0x80, (byte) 0x90, 0x3c, 0x64};
		activity.sendData(note);
		assertNull(shadowOf(gatt).getLatestWrittenBytes());

		addMidiService();
		// Discovering again finds the characteristic. Writes then carry the bytes unchanged,
		// packet header included.
		gatt.discoverServices();
		activity.sendData(note);
		assertArrayEquals(note, shadowOf(gatt).getLatestWrittenBytes());
		byte[] sysEx = {(byte) 0x80, (byte) 0x80, (byte) 0xf0, 0x43, 0x10, (byte) 0x80, (byte) 0xf7};
		activity.sendDataSysEx(sysEx);
		assertArrayEquals(sysEx, shadowOf(gatt).getLatestWrittenBytes());
		// What the app writes does not come back to Unity as if played.
		assertEquals(2, unity().size());
	}

	@Test
	public void disconnectEndsScanAndGatt() {
		connected(true);
		activity.disconnectBle();
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		assertTrue(shadowOf(gatt).isClosed());
		assertEquals("BlePanel.NotConnected(Piano$11:22:33:44:55:66)", unity().get(2));

		connected(true);
		activity.closeBle();
		assertTrue(shadowOf(gatt).isClosed());
	}
}

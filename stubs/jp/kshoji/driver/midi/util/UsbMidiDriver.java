// A small working replacement of the USB MIDI driver library (not served here): finds the attached
// USB MIDI streaming interfaces (audio class, subclass 3) on Android's USB host API, follows attach
// and detach, and opens a MidiInputDevice and a MidiOutputDevice on each one's bulk endpoints.
// Only note on and note off are read; the other callbacks are declared for the activity to override.
package jp.kshoji.driver.midi.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;

public abstract class UsbMidiDriver {
	private static final String ACTION_USB_PERMISSION = "jp.kshoji.driver.midi.USB_PERMISSION";
	private static final int USB_SUBCLASS_MIDISTREAMING = 3;

	private static final class OpenDevice {
		UsbDeviceConnection connection;
		UsbInterface usbInterface;
		MidiInputDevice input;
		MidiOutputDevice output;
	}

	private final Context mContext;
	private final UsbManager mUsbManager;
	private final HashMap<UsbDevice, OpenDevice> mOpenDevices = new HashMap<UsbDevice, OpenDevice>();

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (device == null)
				return;
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()))
				detach(device);
			else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())
					|| intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
				attach(device);
		}
	};

	public UsbMidiDriver(Context context) {
		mContext = context;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	public void open() {
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
		mContext.registerReceiver(mReceiver, filter);
		for (UsbDevice device : mUsbManager.getDeviceList().values())
			attach(device);
	}

	public void close() {
		mContext.unregisterReceiver(mReceiver);
		for (UsbDevice device : new ArrayList<UsbDevice>(mOpenDevices.keySet()))
			detach(device);
	}

	private void attach(UsbDevice device) {
		if (mOpenDevices.containsKey(device))
			return;
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface usbInterface = device.getInterface(i);
			if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_AUDIO
					|| usbInterface.getInterfaceSubclass() != USB_SUBCLASS_MIDISTREAMING)
				continue;
			if (!mUsbManager.hasPermission(device)) {
				// The answer comes back as a broadcast to mReceiver.
				mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0));
				return;
			}
			OpenDevice open = new OpenDevice();
			open.connection = mUsbManager.openDevice(device);
			open.usbInterface = usbInterface;
			if (open.connection == null || !open.connection.claimInterface(usbInterface, true))
				return;
			mOpenDevices.put(device, open);
			onDeviceAttached(device);
			for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
				UsbEndpoint endpoint = usbInterface.getEndpoint(e);
				if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
					continue;
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && open.input == null) {
					open.input = new MidiInputDevice(open.connection, endpoint, this);
					onMidiInputDeviceAttached(open.input);
				} else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && open.output == null) {
					open.output = new MidiOutputDevice(open.connection, endpoint);
					onMidiOutputDeviceAttached(open.output);
				}
			}
			return;
		}
	}

	private void detach(UsbDevice device) {
		OpenDevice open = mOpenDevices.remove(device);
		if (open == null)
			return;
		if (open.input != null) {
			open.input.stop();
			onMidiInputDeviceDetached(open.input);
		}
		if (open.output != null)
			onMidiOutputDeviceDetached(open.output);
		open.connection.releaseInterface(open.usbInterface);
		open.connection.close();
		onDeviceDetached(device);
	}

	public abstract void onDeviceAttached(UsbDevice usbDevice);

	public abstract void onDeviceDetached(UsbDevice usbDevice);

	public abstract void onMidiInputDeviceAttached(MidiInputDevice midiInputDevice);

	public abstract void onMidiOutputDeviceAttached(MidiOutputDevice midiOutputDevice);

	public abstract void onMidiInputDeviceDetached(MidiInputDevice midiInputDevice);

	public abstract void onMidiOutputDeviceDetached(MidiOutputDevice midiOutputDevice);

	public abstract void onMidiNoteOn(MidiInputDevice sender, int cable, int channel, int note, int velocity);

	public abstract void onMidiNoteOff(MidiInputDevice sender, int cable, int channel, int note, int velocity);

	/**
	 * The library parses each incoming USB-MIDI packet into its matching callback, such as this
	 * one or onMidiControlChange. In this stub, MidiInputDevice calls onMidiNoteOn and
	 * onMidiNoteOff for matching packets and drops every other kind, so this callback and the
	 * other message callbacks below are never called with device data.
	 */
	public abstract void onMidiSystemExclusive(MidiInputDevice sender, int cable, byte[] systemExclusive);

	public abstract void onMidiSystemCommonMessage(MidiInputDevice sender, int cable, byte[] bytes);

	public abstract void onMidiSingleByte(MidiInputDevice sender, int cable, int byte1);

	public abstract void onMidiTimeCodeQuarterFrame(MidiInputDevice sender, int cable, int timing);

	public abstract void onMidiSongSelect(MidiInputDevice sender, int cable, int song);

	public abstract void onMidiSongPositionPointer(MidiInputDevice sender, int cable, int position);

	public abstract void onMidiTuneRequest(MidiInputDevice sender, int cable);

	public abstract void onMidiTimingClock(MidiInputDevice sender, int cable);

	public abstract void onMidiStart(MidiInputDevice sender, int cable);

	public abstract void onMidiContinue(MidiInputDevice sender, int cable);

	public abstract void onMidiStop(MidiInputDevice sender, int cable);

	public abstract void onMidiActiveSensing(MidiInputDevice sender, int cable);

	public abstract void onMidiReset(MidiInputDevice sender, int cable);

	public abstract void onMidiMiscellaneousFunctionCodes(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3);

	public abstract void onMidiCableEvents(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3);

	public abstract void onMidiControlChange(MidiInputDevice sender, int cable, int channel, int function, int value);

	public abstract void onMidiProgramChange(MidiInputDevice sender, int cable, int channel, int program);

	public abstract void onMidiPolyphonicAftertouch(MidiInputDevice sender, int cable, int channel, int note, int pressure);

	public abstract void onMidiChannelAftertouch(MidiInputDevice sender, int cable, int channel, int pressure);

	public abstract void onMidiPitchWheel(MidiInputDevice sender, int cable, int channel, int amount);
}

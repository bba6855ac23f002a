/*
 * Exercises the activity's USB MIDI driver against Robolectric's USB manager holding one fake
 * keyboard. plugIn registers the device so openUsbMidiDriver finds it, and the tests then feed
 * bytes in through the shadow connection and read back what the driver wrote out. Incoming bytes
 * are handled off the test thread, so awaitUnity polls the log. Each USB MIDI event packet is four
 * bytes: a cable and code index byte, then up to three MIDI bytes.
 */
package com.bradara.guaua;

import static com.bradara.guaua.UnityPlayerExtendActivityTest.launch;
import static com.bradara.guaua.UnityPlayerExtendActivityTest.unity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsbMidiTest {
	// A USB MIDI keyboard: a MIDI streaming interface with a bulk IN and a bulk OUT endpoint.
	static UsbDevice plugIn() {
		UsbInterface midi = new UsbInterface(1, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
		// Address 0x81 has the direction bit set, so it is the IN endpoint; 0x02 is OUT. Both
		// allow 64-byte packets.
		midi.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0, 50);
		configuration.setInterfaces(new Parcelable[] {midi});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0499, 0x1054, 0, 0, 0, "Maker", "Keys", "1.0",
				new UsbConfiguration[] {configuration}, "1", false, false, true, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
		// The true flag grants permission, so the driver can open the device without a prompt.
		shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	private static ShadowUsbDeviceConnection connection(UnityPlayerExtendActivity activity) {
		// Reads the driver's private mConnection by reflection, so renaming that field breaks
		// these tests.
		return shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(activity.midiOutputDevice1, "mConnection"));
	}

	private static void awaitUnity(int count) throws InterruptedException {
		// Waits at most 200 × 10 ms = 2 s for the count, then returns anyway so the assertion
		// reports what arrived.
		for (int i = 0; i < 200 && unity().size() < count; i++)
			Thread.sleep(10);
	}

	@Test
	public void keyboardNotesReachUnityUntilItIsUnplugged() throws Exception {
		UsbDevice device = plugIn();
		UnityPlayerExtendActivity activity = launch();
		activity.openUsbMidiDriver();
		assertEquals("[BlePanel.Connected(yes)]", unity().toString());
		byte[] packets = new byte[64];
		// Two packets on cable 0: code 0x09 carrying 91 3c 64 and code 0x08 carrying 81 3c 00,
		// with the rest of the buffer zero. Unity receives them with the channel cleared, as
		// 903c64 and 803c00.
		System.arraycopy(new byte[] {0x09, (byte) 0x91, 0x3c, 0x64, 0x08, (byte) 0x81, 0x3c, 0x00}, 0, packets, 0, 8);
		connection(activity).writeIncomingData(packets);
		awaitUnity(3);
		assertEquals("[BlePanel.Connected(yes), CameraPlay.ReceiveBleMidi(903c64), CameraPlay.ReceiveBleMidi(803c00)]", unity().toString());

		// The detach broadcast is delivered on the main looper, so idle(0) runs it before the
		// checks.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		UnityPlayerExtendActivityTest.idle(0);
		assertEquals("BlePanel.Connected(not)", unity().get(3));
		assertNull(activity.midiOutputDevice1);
	}

	@Test
	public void messagesGoOutAsUsbMidiPacketsOnCableZero() throws Exception {
		plugIn();
		UnityPlayerExtendActivity activity = launch();
		// This message is sent before the driver is opened and does not appear in the output.
		activity.sendMidiToDevic(0x90, 60, 100);
		activity.openUsbMidiDriver();
		ShadowUsbDeviceConnection device = connection(activity);
		activity.sendMidiToDevic(0xe0, 0, 64);
		activity.sendMidiToDevic(0x93, 60, 100);
		activity.sendMidiToDevic(0x83, 60, 0);
		activity.sendMidiToDevic(0xb1, 7, 90);
		activity.sendMidiToDevic(0xc2, 25, 0);
		activity.sendMidiSystemExclusive((byte) 0xf0, (byte) 0x43, (byte) 0x10, (byte) 0x4c, (byte) 0, (byte) 0, (byte) 0x7e, (byte) 0xf7);
		byte[] sent = new byte[28];
		device.readOutgoingData(sent);
		// Codes are 0x09 note on, 0x08 note off, 0x0b control change and 0x0c program change. The
		// eight SysEx bytes become f0 43 10 and 4c 00 00 under code 0x04, then 7e f7 00 under
		// 0x06, which ends with two bytes and pads the third with zero.
		assertArrayEquals(new byte[] {0x09, (byte) 0x93, 60, 100, 0x08, (byte) 0x83, 60, 0, 0x0b, (byte) 0xb1, 7, 90, 0x0c, (byte) 0xc2, 25, 0,
				0x04, (byte) 0xf0, 0x43, 0x10, 0x04, 0x4c, 0, 0, 0x06, 0x7e, (byte) 0xf7, 0}, sent);
		// Nothing was written beyond those 28 bytes.
		assertEquals(0, device.getOutgoingDataStream().available());

		// Closing the driver tells Unity the device is no longer connected.
		activity.closeUsbMidiDriver();
		assertEquals("[BlePanel.Connected(yes), BlePanel.Connected(not)]", unity().toString());
	}
}

// A small working replacement of the USB MIDI driver library's output device (the library is not
// served here): sends MIDI messages as 4-byte USB-MIDI event packets to a bulk OUT endpoint.
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

public final class MidiOutputDevice {
	private final UsbDeviceConnection mConnection;
	private final UsbEndpoint mEndpoint;

	public MidiOutputDevice(UsbDeviceConnection connection, UsbEndpoint endpoint) {
		mConnection = connection;
		mEndpoint = endpoint;
	}

	// The channel's low four bits make the status byte's channel.
	public void sendMidiNoteOn(int cable, int channel, int note, int velocity) {
		sendChannelMessage(cable, 0x9, channel, note, velocity);
	}

	public void sendMidiNoteOff(int cable, int channel, int note, int velocity) {
		sendChannelMessage(cable, 0x8, channel, note, velocity);
	}

	public void sendMidiControlChange(int cable, int channel, int function, int value) {
		sendChannelMessage(cable, 0xb, channel, function, value);
	}

	public void sendMidiProgramChange(int cable, int channel, int program) {
		sendChannelMessage(cable, 0xc, channel, program, 0);
	}

	// Three bytes a packet: code index 4 while more follow, then 5, 6 or 7 for the last one to three.
	public void sendMidiSystemExclusive(int cable, byte[] systemExclusive) {
		byte[] packets = new byte[(systemExclusive.length + 2) / 3 * 4];
		for (int i = 0; i < systemExclusive.length; i += 3) {
			int left = systemExclusive.length - i;
			packets[i / 3 * 4] = (byte) ((cable & 0xf) << 4 | (left > 3 ? 0x4 : 0x4 + left));
			System.arraycopy(systemExclusive, i, packets, i / 3 * 4 + 1, Math.min(left, 3));
		}
		mConnection.bulkTransfer(mEndpoint, packets, packets.length, 100);
	}

	private void sendChannelMessage(int cable, int codeIndex, int channel, int byte1, int byte2) {
		byte[] packet = {(byte) ((cable & 0xf) << 4 | codeIndex), (byte) (codeIndex << 4 | (channel & 0xf)),
				(byte) byte1, (byte) byte2};
		mConnection.bulkTransfer(mEndpoint, packet, packet.length, 100);
	}
}

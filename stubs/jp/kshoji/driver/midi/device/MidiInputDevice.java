// A small working replacement of the USB MIDI driver library's input device (the library is not
// served here): reads 4-byte USB-MIDI event packets from a bulk IN endpoint on a thread of its own
// and hands note on and note off to the driver.
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import jp.kshoji.driver.midi.util.UsbMidiDriver;

public final class MidiInputDevice {
	private final UsbRequest mRequest = new UsbRequest();

	public MidiInputDevice(final UsbDeviceConnection connection, UsbEndpoint endpoint, final UsbMidiDriver driver) {
		mRequest.initialize(connection, endpoint);
		final ByteBuffer buffer = ByteBuffer.allocate(endpoint.getMaxPacketSize());
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (mRequest.queue(buffer, buffer.capacity()) && connection.requestWait() == mRequest) {
					byte[] bytes = buffer.array();
					for (int i = 0; i + 4 <= buffer.position(); i += 4) {
						int cable = (bytes[i] >> 4) & 0xf;
						int channel = bytes[i + 1] & 0xf;
						if ((bytes[i] & 0xf) == 0x9)
							driver.onMidiNoteOn(MidiInputDevice.this, cable, channel, bytes[i + 2] & 0x7f, bytes[i + 3] & 0x7f);
						else if ((bytes[i] & 0xf) == 0x8)
							driver.onMidiNoteOff(MidiInputDevice.this, cable, channel, bytes[i + 2] & 0x7f, bytes[i + 3] & 0x7f);
					}
					buffer.clear();
				}
			}
		}).start();
	}

	// Ends the reading; the driver then releases the connection.
	public void stop() {
		mRequest.close();
	}
}

// Stand-in for the FluidSynth engine (a native synthesizer, not rebuilt here): the three members the
// activity calls, each logging what it was given.
package net.volcanomobile.fluidsynthmidi;

import android.content.Context;
import android.util.Log;

public class SynthEngine {
	private static final String TAG = "SynthEngine";

	public static void IntiFluid(Context context, String soundFont) {
		Log.i(TAG, "IntiFluid(" + soundFont + ")");
	}

	public static void SetProgramSelect(int channel, int bank, int program) {
		Log.i(TAG, "SetProgramSelect(" + channel + ", " + bank + ", " + program + ")");
	}

	public static void SendMidi(int type, int channel, byte data1, byte data2) {
		Log.i(TAG, "SendMidi(" + type + ", " + channel + ", " + data1 + ", " + data2 + ")");
	}
}

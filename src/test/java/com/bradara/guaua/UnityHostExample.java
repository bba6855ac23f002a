package com.bradara.guaua;

import static com.bradara.guaua.UnityPlayerExtendActivityTest.idle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The start: plays Unity's side, which is not served anywhere. It launches the activity as Android's
// launcher does, makes a few of the calls Unity's scripts make and prints what Unity and the synth get.
// Run it with: mvn -q test -Dtest=UnityHostExample (the plain test run leaves it out).
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		UnityPlayerExtendActivity activity = UnityPlayerExtendActivityTest.launch();
		activity.IntiFluid();
		idle(500);
		activity.SetProgramSelect(0, 0, 0);
		activity.SendMidi(0x90, 60, 100);
		activity.updateWebView("https://example.com/", true, true, 0, 100, 0, 0);
		idle(0);
		Thread.sleep(1100);
		long drums = ShadowLog.getLogsForTag("Unity").stream().filter(item -> item.msg.equals("CameraPlay.Drum(1)")).count();
		for (String call : UnityPlayerExtendActivityTest.synth())
			System.out.println("FluidSynth <- " + call);
		for (String message : UnityPlayerExtendActivityTest.unity())
			System.out.println("Unity <- " + message);
		System.out.println("Unity <- CameraPlay.Drum(1), " + drums + " times since the start");
	}
}

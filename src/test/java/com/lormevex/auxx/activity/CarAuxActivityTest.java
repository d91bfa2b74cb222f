/*
 * Drives CarAuxActivity under Robolectric and checks its effects on the outside world: frames it
 * broadcasts on McuWriteUart, text written to the serial port file, and how it reacts to incoming
 * status and lock broadcasts. Each test gets a newly set-up activity whose port resolves to ttyS0
 * in a temp folder made for that test. Helpers send input broadcasts and run them at once, collect
 * outgoing frames, count open handles on the port file, and check the go-home sequence. Timed
 * behaviour is checked by moving the looper clock to just before and just after each delay.
 */
package com.lormevex.auxx.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CarAuxActivityTest {
	/**
	 * The activity receives on these two actions; tests feed them int arrays under the McuReadData
	 * extra.
	 */
	private static final String STATUS = "com.lormevex.device.McuReadUartToDeviceStatus";
	private static final String LOCK = "com.lormevex.device.McuReadUart";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File serialDir;
	private ActivityController<CarAuxActivity> controller;
	private CarAuxActivity activity;

	@Before
	public void setUp() throws Exception{
		serialDir = folder.newFolder();
		// Set before the activity is built, so any port it opens becomes ttyS0 in this test's
		// folder instead of under java.io.tmpdir.
		System.setProperty("serial.dir", serialDir.getPath());
		controller = Robolectric.buildActivity(CarAuxActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * A (int[]) null argument leaves the extra out, which tests the missing-data path. Idling the
	 * main looper makes the receiver run before send returns, so the next assertion already sees
	 * its effect.
	 */
	private void send(String action, int... data){
		Intent intent = new Intent(action);
		if(data != null){
			intent.putExtra("McuReadData", data);
		}
		activity.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The recorded broadcasts include the ones the tests send themselves, so only McuWriteUart
	 * intents are kept, in the order they were sent.
	 */
	private List<int[]> frames(){
		List<int[]> frames = new ArrayList<>();
		for(Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()){
			if("com.lormevex.device.McuWriteUart".equals(intent.getAction())){
				frames.add(intent.getIntArrayExtra("McuWriteData"));
			}
		}
		return frames;
	}

	/**
	 * Counts this process's descriptors under /proc/self/fd whose resolved target is the port
	 * file, so a handle left open after destroy would show up.
	 */
	private int openPorts() throws Exception{
		int count = 0;
		for(File fd : new File("/proc/self/fd").listFiles()){
			if(fd.getCanonicalFile().equals(new File(serialDir, "ttyS0").getCanonicalFile())){
				count++;
			}
		}
		return count;
	}

	private void assertWentHome(){
		List<int[]> frames = frames();
		// Only the most recent frame is compared, so frames sent earlier in the same test do not
		// affect the result.
		assertArrayEquals(new int[] {0x5A, 0xA5, 5, 3, 0, 0, 1, -9}, frames.get(frames.size() - 1));
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertEquals(new ComponentName("com.gtp.nextlauncher.os", "com.gtp.nextlauncher.LauncherActivity"), home.getComponent());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startSendsEnterAux(){
		// Startup alone sends exactly one frame.
		assertEquals(1, frames().size());
		assertArrayEquals(new int[] {0x5A, 0xA5, 4, 6, 11, 11, -32}, frames().get(0));
	}

	@Test
	public void remoteKeysAreWrittenToSerialPort() throws Exception{
		int[] keys = {R.id.button_menu, R.id.button_mod, R.id.button_up, R.id.button_down, R.id.button_enter};
		for(int key : keys){
			activity.findViewById(key).performClick();
		}
		// Each button writes its name between CRLF pairs, in click order.
		assertEquals("\r\nmenu\r\n\r\nmod\r\n\r\nup\r\n\r\ndown\r\n\r\nenter\r\n",
				new String(Files.readAllBytes(new File(serialDir, "ttyS0").toPath()), "US-ASCII"));
		assertFalse(activity.findViewById(R.id.button_enter).isEnabled());
		// The enter button stays disabled for 3000 ms: still disabled at 2999 ms and enabled after
		// 1 ms more.
		ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
		assertFalse(activity.findViewById(R.id.button_enter).isEnabled());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertTrue(activity.findViewById(R.id.button_enter).isEnabled());
		assertEquals(1, openPorts());
		controller.pause().stop().destroy();
		assertEquals(0, openPorts());
	}

	@Test
	public void homeButtonAndBackKeysGoHome(){
		activity.findViewById(R.id.home).performClick();
		assertWentHome();

		// A fresh activity is needed because the previous one is already finishing.
		activity = Robolectric.buildActivity(CarAuxActivity.class).setup().get();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertWentHome();

		activity = Robolectric.buildActivity(CarAuxActivity.class).setup().get();
		send(STATUS, 0x5A, 0xA5, 2, 240, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Back is sent to the dialog, not the activity, so going home from inside the brake dialog
		// is checked separately.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertWentHome();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void brakeStatusShowsAndDismissesWarning(){
		// A 240 status frame ending in 1 shows the warning; the same frame ending in 0 dismisses
		// it.
		send(STATUS, 0x5A, 0xA5, 2, 240, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.WARN), shadowOf(dialog).getTitle());
		// The message is the first child of the dialog's custom view.
		TextView text = (TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
		assertEquals(activity.getString(R.string.BRAKE), text.getText());
		send(STATUS, 0x5A, 0xA5, 2, 240, 0);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void closeFrameFromMcuFinishes(){
		// A 135 frame finishes the activity only when both trailing values are 0x98.
		send(STATUS, 0x5A, 0xA5, 3, 135, 0x01, 0x98);
		assertFalse(activity.isFinishing());
		send(STATUS, 0x5A, 0xA5, 3, 135, 0x98, 0x98);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lockFrameStopsScreenAfterHalfASecond(){
		// A lock frame ending in 1 does not finish the activity, even after a full second.
		send(LOCK, 0x5A, 0xA5, 8, 139, 0, 0, 0, 0, 0, 0, 1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(activity.isFinishing());

		send(STATUS, 0x5A, 0xA5, 2, 240, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Ending in 0 finishes the activity after 500 ms (not at 499, yes at 500), and the open
		// dialog stays shown until then.
		send(LOCK, 0x5A, 0xA5, 8, 139, 0, 0, 0, 0, 0, 0, 0);
		ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
		assertFalse(activity.isFinishing());
		assertTrue(dialog.isShowing());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertTrue(activity.isFinishing());
		// Stopping closes the dialog and unregisters both receivers.
		controller.pause().stop();
		assertFalse(dialog.isShowing());
		assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(STATUS)).isEmpty());
		assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(LOCK)).isEmpty());
	}

	@Test
	public void missingOrShortDataIsIgnored(){
		// Full frames here hold 5 status values or 11 lock values. Missing arrays, and arrays one
		// or more values short, must show no dialog and must not finish the activity.
		send(STATUS, (int[]) null);
		send(LOCK, (int[]) null);
		send(STATUS, 0x5A, 0xA5, 2);
		send(LOCK, 0x5A, 0xA5, 2);
		send(STATUS, 0x5A, 0xA5, 2, 240);
		send(LOCK, 0x5A, 0xA5, 8, 139, 0, 0, 0, 0, 0, 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(activity.isFinishing());
	}
}

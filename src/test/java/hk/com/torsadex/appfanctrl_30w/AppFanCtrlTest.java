/*
 * Robolectric tests that drive the AppFanCtrl panel and the Find_BT_Address picker against an
 * in-memory FanController, which a shadowed Bluetooth socket reaches on connect. Each test gets a
 * fresh controller, then uses RunAppFanCtrl.launch to bond the device and start the panel, or
 * RunAppFanCtrl.start to also pick the device and hand the result back. Checks read the frames the
 * controller recorded as two hex bytes, plus views, toasts and dialogs. Polling runs on another
 * thread, so await sleeps and idles the main looper to let its messages reach the views. Tests
 * that leave the fan running click power at the end, which stops the fan and its polling.
 */
package hk.com.torsadex.appfanctrl_30w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import fancontroller.FanController;
import fancontroller.RunAppFanCtrl;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppFanCtrlTest {
	/**
	 * The controller that the next socket connect reaches; it records every frame the panel sends.
	 */
	private FanController fan;

	@Before
	public void newController() {
		// reset marks the previous controller as replaced, so a poller left over from an earlier
		// test waits for a reply that never comes instead of feeding this test.
		fan = FanController.reset();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int image(Activity activity, int id) {
		// Robolectric records the resource a drawable was created from, so the result can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private List<String> lastFrames(int count) {
		// Takes the last count frames of a copied list; asking for more frames than were received
		// throws IndexOutOfBoundsException from subList.
		List<String> frames = fan.received();
		return frames.subList(frames.size() - count, frames.size());
	}

	/** Lets the poller's messages reach the panel until ok holds, for ten seconds at most. */
	private static void await(BooleanSupplier ok) throws InterruptedException {
		// At most 100 rounds of a 100 ms sleep followed by idling the main looper, so handler
		// messages posted by the poller run before the next check.
		for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If the condition never held within the ten seconds, the test fails here.
		assertTrue(ok.getAsBoolean());
	}

	private void assertNoMorePolling() throws InterruptedException {
		// Any frame received during the 1.5 s wait fails the test.
		int sent = fan.received().size();
		Thread.sleep(1500);
		assertEquals(sent, fan.received().size());
	}

	@Test
	public void startShowsThePanelAndOpensThePicker() {
		AppFanCtrl app = RunAppFanCtrl.launch();
		// launch alone leaves the picker request unanswered, so the panel is still idle and
		// showing the power-on image.
		assertEquals(R.drawable.but_pwr_on, image(app, R.id.imgPwr));
		IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(AppFanCtrl.FINDBTACTIVITY, asked.requestCode);
		assertEquals(Find_BT_Address.class.getName(), asked.intent.getComponent().getClassName());
	}

	@Test
	public void pickerTurnsBluetoothOnListsTheBondedDeviceAndReturnsItsAddress() {
		AppFanCtrl app = RunAppFanCtrl.launch();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth starts disabled, so the check at 98 shows that the picker turned it on.
		shadowOf(adapter).setEnabled(false);
		Find_BT_Address picker = Robolectric.buildActivity(Find_BT_Address.class,
				shadowOf(app).getNextStartedActivityForResult().intent).setup().get();
		assertTrue(adapter.isEnabled());
		ListView rows = picker.findViewById(R.id.bluetooth_list);
		assertEquals(1, rows.getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(RunAppFanCtrl.NAME, ((TextView) row.findViewById(R.id.Bluetooth_Name)).getText());
		assertEquals(RunAppFanCtrl.ADDRESS, ((TextView) row.findViewById(R.id.Bluetooth_Address)).getText());
		// Clicking the row ends the picker with RESULT_OK and puts the address in the "STR" extra.
		rows.performItemClick(row, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(RunAppFanCtrl.ADDRESS, shadowOf(picker).getResultIntent().getStringExtra("STR"));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void pickerWithoutBluetoothToastsAndClosesAndSoDoesThePanel() {
		AppFanCtrl app = RunAppFanCtrl.launch();
		Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
		// Bluetooth is marked unsupported only after the panel has asked, so just the picker sees
		// it; create() alone is enough for its toast and finish.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Find_BT_Address picker = Robolectric.buildActivity(Find_BT_Address.class, asked).create().get();
		assertEquals("不支援Bluetooth", ShadowToast.getTextOfLatestToast());
		assertTrue(picker.isFinishing());
		// Handing the picker's result back to the panel makes the panel finish too.
		shadowOf(app).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertTrue(app.isFinishing());
	}

	/** An adapter that refuses to turn Bluetooth on, and fails the test when it is asked twice. */
	@Implements(BluetoothAdapter.class)
	public static class RefusingBluetoothAdapter extends ShadowBluetoothAdapter {
		/**
		 * Set on the first enable() call, so a second call fails the assertion on 130.
		 */
		private boolean asked;

		@Implementation
		@Override
		protected boolean enable() {
			assertFalse("enable() asked again after it was refused", asked);
			asked = true;
			// Returning false keeps the adapter disabled, which leaves the picker list empty.
			return false;
		}
	}

	@Test
	@Config(shadows = RefusingBluetoothAdapter.class)
	public void pickerAsksOnceWhenBluetoothIsRefused() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		// The picker is built without the panel's intent; it must still ask only once and list
		// nothing.
		Find_BT_Address picker = Robolectric.buildActivity(Find_BT_Address.class).setup().get();
		assertFalse(adapter.isEnabled());
		assertEquals(0, ((ListView) picker.findViewById(R.id.bluetooth_list)).getCount());
	}

	@Test
	public void connectChecksTheLinkAndLoadsTheControllerState() {
		// Speed and wind are preset before connecting, so the panel has to read them back from the
		// controller.
		fan.setSpeed(60);
		fan.setWind(0x03);
		AppFanCtrl app = RunAppFanCtrl.start();
		// 7E 1E is the connect check; the controller answers it with its connect reply, 0x02 by
		// default.
		assertEquals("7E 1E", fan.received().get(0));
		TextView connect = app.findViewById(R.id.txtConnect);
		assertEquals("已連接上--魔法盒", connect.getText().toString());
		assertEquals(Color.rgb(0, 0, 255), connect.getCurrentTextColor());
		assertEquals(60, ((SeekBar) app.findViewById(R.id.seekBar)).getProgress());
		assertEquals("風扇速度   : 60%", text(app, R.id.txtSeekBarPosCurr));
		assertEquals("自然風_適", text(app, R.id.txtWind));
		assertEquals(Color.rgb(31, 240, 55), ((TextView) app.findViewById(R.id.txtWind)).getCurrentTextColor());
		assertEquals(R.drawable.natural_wind, image(app, R.id.imgWind));
		assertTrue(app.findViewById(R.id.imgTr).isClickable());
		// The status line shows what was read back: stopped (1), timer off (1), speed 60 and wind
		// style 3.
		assertEquals("serial_count=0/ ProRunStop=1/ TrOnOff=1/ Subprogress=60/ WindStyle=3",
				text(app, R.id.txtShowaddr));
	}

	@Test
	public void anotherConnectReplyHidesThePowerButtonAndAFailedConnectClosesThePanel() {
		// Replying 0x01 to the connect check makes the panel hide the power button.
		fan.setConnectReply(0x01);
		AppFanCtrl app = RunAppFanCtrl.start();
		assertEquals(View.INVISIBLE, app.findViewById(R.id.imgPwr).getVisibility());
		assertFalse("已連接上--魔法盒".equals(text(app, R.id.txtConnect)));
		// A fresh controller that is switched off makes the socket connect throw IOException, and
		// the panel toasts and finishes.
		FanController.reset().switchOff();
		AppFanCtrl failed = RunAppFanCtrl.start();
		assertEquals("連接失敗", ShadowToast.getTextOfLatestToast());
		assertTrue(failed.isFinishing());
	}

	@Test
	public void powerRunsAndStopsTheFanAndItsPolling() throws Exception {
		AppFanCtrl app = RunAppFanCtrl.start();
		View power = app.findViewById(R.id.imgPwr);
		View timer = app.findViewById(R.id.imgTr);
		power.performClick();
		// 0x02 means running and 0x01 stopped, matching the controller's default runStop of 0x01.
		assertEquals(0x02, fan.runStop());
		assertEquals(R.drawable.but_pwr_off, image(app, R.id.imgPwr));
		assertFalse(timer.isClickable());
		// 7F 01 reads the seconds left on the timer, so its arrival shows that polling has begun.
		await(() -> fan.received().contains("7F 01"));
		power.performClick();
		assertEquals(0x01, fan.runStop());
		assertEquals(R.drawable.but_pwr_on, image(app, R.id.imgPwr));
		assertTrue(timer.isClickable());
		assertNoMorePolling();
	}

	@Test
	public void leavingThePanelClosesTheLinkAndStopsPolling() throws Exception {
		// The controller is already running, so the panel starts polling straight after connect.
		fan.setRunStop(0x02);
		RunAppFanCtrl.start();
		await(() -> fan.received().contains("7F 01"));
		// Pause, stop and destroy must close the socket, which the controller records as closed.
		RunAppFanCtrl.panel.pause().stop().destroy();
		assertTrue(fan.closed());
		assertNoMorePolling();
	}

	@Test
	public void windCyclesThroughTheStylesAndBackToStandardResendsTheSpeed() {
		fan.setSpeed(40);
		AppFanCtrl app = RunAppFanCtrl.start();
		TextView wind = app.findViewById(R.id.txtWind);
		String[] texts = { "自然風_輕", "自然風_適", "自然風_強", "標準風" };
		int[] colours = { Color.rgb(49, 196, 110), Color.rgb(245, 130, 7), Color.rgb(250, 5, 34),
				Color.rgb(7, 175, 245) };
		// Each click moves to the next style: natural 02, 03, 04, then standard 01.
		int[] styles = { 0x02, 0x03, 0x04, 0x01 };
		for (int i = 0; i < 4; i++) {
			app.findViewById(R.id.imgWind).performClick();
			assertEquals(texts[i], wind.getText().toString());
			assertEquals(colours[i], wind.getCurrentTextColor());
			assertEquals(i < 3 ? R.drawable.natural_wind : R.drawable.stand_wind, image(app, R.id.imgWind));
			assertEquals(styles[i], fan.wind());
		}
		// Going back to standard sends wind 01 and then resends speed 0x28, which is the preset
		// 40.
		assertEquals(Arrays.asList("07 01", "06 28"), lastFrames(2));
	}

	@Test
	public void seekBarSendsTheSpeed() {
		AppFanCtrl app = RunAppFanCtrl.start();
		((SeekBar) app.findViewById(R.id.seekBar)).setProgress(73);
		assertEquals(73, fan.speed());
		assertEquals("風扇速度   : 73%", text(app, R.id.txtSeekBarPosCurr));
	}

	@Test
	public void timerStepsThroughTheDurationsThenStopsAndWraps() {
		AppFanCtrl app = RunAppFanCtrl.start();
		View timer = app.findViewById(R.id.imgTr);
		timer.performClick();
		// The first click sends seconds 0, minutes 0x1E (30) and hours 0, then 04 02 to switch the
		// timer on.
		assertEquals(Arrays.asList("01 00", "02 1E", "03 00", "04 02"), lastFrames(4));
		assertEquals("0小時 : 30分", text(app, R.id.txtTimerRemain));
		assertEquals(View.VISIBLE, app.findViewById(R.id.txtTimerRemain).getVisibility());
		assertEquals(R.drawable.timer_on, image(app, R.id.imgTr));
		for (int step = 2; step <= 17; step++) {
			timer.performClick();
			// Steps 2 to 10 add 30 minutes each (60 to 300); steps 11 to 17 add an hour each. For
			// step 11, 360 minutes shows as 6小時 : 0分 and is sent as 02 00 and 03 06.
			int minutes = step <= 10 ? step * 30 : (step - 5) * 60;
			assertEquals(minutes / 60 + "小時 : " + minutes % 60 + "分", text(app, R.id.txtTimerRemain));
			// Later steps send only the three duration frames, with no 04 frame, since the timer
			// is already on.
			assertEquals(Arrays.asList("01 00", String.format("02 %02X", minutes % 60),
					String.format("03 %02X", minutes / 60)), lastFrames(3));
		}
		int sent = fan.received().size();
		// The 18th click sends only 04 01, switching the timer off.
		timer.performClick();
		assertEquals(Arrays.asList("04 01"), fan.received().subList(sent, fan.received().size()));
		assertEquals(View.INVISIBLE, app.findViewById(R.id.txtTimerRemain).getVisibility());
		assertEquals(R.drawable.timer_off, image(app, R.id.imgTr));
		// One more click wraps back to 30 minutes and switches the timer on again.
		timer.performClick();
		assertEquals(Arrays.asList("01 00", "02 1E", "03 00", "04 02"), lastFrames(4));
	}

	@Test
	public void saveWhileRunningWritesTheEepromAndPollingReadsOnInStep() throws Exception {
		fan.setRunStop(0x02);
		AppFanCtrl app = RunAppFanCtrl.start();
		await(() -> fan.received().contains("7F 01"));
		// The controller sets saved only when item 08 is read, so saved shows that the panel asked
		// for it.
		app.findViewById(R.id.imgSave).performClick();
		assertTrue(fan.saved());
		assertEquals("斷電設置己保存", ShadowToast.getTextOfLatestToast());
		fan.setHeatSinkTemp(42);
		// The new temperature shows up only through a later poll, so this proves polling continued
		// after the save.
		await(() -> text(app, R.id.txtShowaddr).contains("Subprogress=50/ WindStyle=1/ HeatSinkTemp=42/"));
		app.findViewById(R.id.imgPwr).performClick();
	}

	@Test
	public void pollingShowsTheTimerSpeedAndStatus() throws Exception {
		fan.setRunStop(0x02);
		// The timer is running from 1 h 2 min 30 s, so after a few seconds the panel shows 1小時 :
		// 2分 and some seconds.
		fan.startTimer(1, 2, 30);
		// With hi 0x01 and lo 0x05, the status line is expected to show HiLo_Data=105.
		fan.setHiLo(0x01, 0x05);
		AppFanCtrl app = RunAppFanCtrl.start();
		// Because the controller is running at connect, the panel shows the power-off image and
		// locks the timer.
		assertEquals(R.drawable.but_pwr_off, image(app, R.id.imgPwr));
		assertFalse(app.findViewById(R.id.imgTr).isClickable());
		// This speed change after connect can reach the seek bar only through polling.
		fan.setSpeed(65);
		await(() -> text(app, R.id.txtShowaddr).contains("ProRunStop=2/ TrOnOff=2/ Subprogress=65/ "
				+ "WindStyle=1/ HeatSinkTemp=35/ MaxHS_Temp=35/ HiLo_Data=105"));
		assertEquals("自動關機剩餘時間", text(app, R.id.txtTimerTitle));
		assertTrue(text(app, R.id.txtTimerRemain).matches("1小時 : 2分 : \\d+秒"));
		assertEquals(65, ((SeekBar) app.findViewById(R.id.seekBar)).getProgress());
		app.findViewById(R.id.imgPwr).performClick();
	}

	@Test
	public void overheatAlarmSoundsAndShowsOnceOnly() throws Exception {
		fan.setRunStop(0x02);
		// A heat sink at 80 while running is expected to raise the overheat alarm.
		fan.setHeatSinkTemp(80);
		AppFanCtrl app = RunAppFanCtrl.start();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alarm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("注意！注意！控制器過熱。", shadowOf(alarm).getTitle().toString());
		assertTrue(app.overheat_sound.isPlaying());
		// The positive button dismisses the alarm and stops its sound.
		alarm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.overheat_sound.isPlaying());
		fan.setHeatSinkTemp(90);
		await(() -> text(app, R.id.txtShowaddr).contains("MaxHS_Temp=90/"));
		// Even after the temperature rose to 90 and was polled, only the first alarm dialog was
		// ever shown.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		app.findViewById(R.id.imgPwr).performClick();
	}

	@Test
	public void fourthLongPressShowsTheStatusLineAndFifthHidesIt() {
		AppFanCtrl app = RunAppFanCtrl.launch();
		View connect = app.findViewById(R.id.txtConnect);
		// Each long press toasts its running count; only the fourth shows the status line, and the
		// fifth hides it again.
		for (int press = 1; press <= 5; press++) {
			connect.performLongClick();
			assertEquals(String.valueOf(press), ShadowToast.getTextOfLatestToast());
			assertEquals(press == 4 ? View.VISIBLE : View.INVISIBLE,
					app.findViewById(R.id.txtShowaddr).getVisibility());
		}
	}

	@Test
	public void exitTurnsBluetoothOffAndEndsTheProcess() {
		AppFanCtrl app = RunAppFanCtrl.start();
		// The exit button disables the adapter and kills the process, which Robolectric records
		// instead of ending the run.
		app.findViewById(R.id.imgBye).performClick();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void saveWhileStoppedThenPowerOnAndOffLeavesNoPoller() throws Exception {
		AppFanCtrl app = RunAppFanCtrl.start();
		// Saving while stopped, then powering on and off, must leave no poller sending frames.
		app.findViewById(R.id.imgSave).performClick();
		View power = app.findViewById(R.id.imgPwr);
		power.performClick();
		power.performClick();
		assertNoMorePolling();
	}
}

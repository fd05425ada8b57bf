/*
 * The start: does the host's part around AppFanCtrl under Robolectric. It bonds one stand-in
 * controller, starts AppFanCtrl, opens the picker that AppFanCtrl asks for, taps the first row,
 * hands the result back and prints the panel. Run it with: mvn -B test -Dtest=RunAppFanCtrl
 */
package fancontroller;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.torsadex.appfanctrl_30w.AppFanCtrl;
import hk.com.torsadex.appfanctrl_30w.Find_BT_Address;
import hk.com.torsadex.appfanctrl_30w.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RunAppFanCtrl {
	public static final String NAME = "FAN-30W";
	public static final String ADDRESS = "00:11:22:33:44:55";
	/** The last panel launched, for a test to take it through its lifecycle. */
	public static ActivityController<AppFanCtrl> panel;

	/** Bonds the stand-in controller and starts AppFanCtrl, which opens its picker. */
	public static AppFanCtrl launch() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice controller = adapter.getRemoteDevice(ADDRESS);
		shadowOf(controller).setName(NAME);
		shadowOf(adapter).setBondedDevices(Collections.singleton(controller));
		panel = Robolectric.buildActivity(AppFanCtrl.class).setup();
		return panel.get();
	}

	/** Opens the picker that the app asked for, taps the first row and hands the result back. */
	public static AppFanCtrl start() {
		AppFanCtrl app = launch();
		Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
		Find_BT_Address picker = Robolectric.buildActivity(Find_BT_Address.class, asked).setup().get();
		ListView rows = picker.findViewById(R.id.bluetooth_list);
		for (int i = 0; i < rows.getCount(); i++) {
			System.out.println("picker row " + i + ": " + rows.getItemAtPosition(i));
		}
		rows.performItemClick(null, 0, 0);
		shadowOf(app).receiveResult(asked, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		return app;
	}

	@Test
	public void run() {
		FanController fan = FanController.reset();
		fan.setSpeed(60);
		fan.setWind(0x03);
		AppFanCtrl app = start();
		for (int id : new int[] { R.id.txtConnect, R.id.txtSeekBarPosCurr, R.id.txtWind,
				R.id.txtTimerTitle, R.id.txtShowaddr }) {
			TextView view = app.findViewById(id);
			System.out.println(app.getResources().getResourceEntryName(id) + ": " + view.getText());
		}
	}
}

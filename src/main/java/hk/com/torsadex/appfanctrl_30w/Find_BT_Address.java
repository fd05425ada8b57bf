/*
 * Shows the phone's paired Bluetooth devices in a list and returns the tapped device's address to
 * the activity that started this one. findBluetooth, run from onCreate, switches the radio on if
 * needed, copies each bonded device's name and address into a list of maps and binds it to the
 * list view. If there is no Bluetooth adapter, it shows a message and finishes instead.
 * onItemClick reads the address back from that same list and returns it as the result.
 */
package hk.com.torsadex.appfanctrl_30w;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class Find_BT_Address extends Activity implements AdapterView.OnItemClickListener {
	private ListView listViewItem;
	private ArrayList<HashMap<String, String>> arrayList;
	private HashMap<String, String> map;
	private String selectedAddress;
	private BluetoothAdapter bluetoothAdapter;
	private SimpleAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_bt_address);
		listViewItem = findViewById(R.id.bluetooth_list);
		findBluetooth();
		listViewItem.setOnItemClickListener(this);
	}

	private void findBluetooth() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			Toast.makeText(this, "不支援Bluetooth", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// enable() can return before the radio is on, so this waits until the adapter reports
		// enabled, for 3 s at most, and not at all when enable() is refused.
		if (!bluetoothAdapter.isEnabled() && bluetoothAdapter.enable()) {
			for (int i = 0; i < 30 && !bluetoothAdapter.isEnabled(); i++) {
				SystemClock.sleep(100);
			}
		}

		arrayList = new ArrayList<HashMap<String, String>>();
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter
				.getBondedDevices();
		if (bondedDevices.size() > 0) {
			for (BluetoothDevice bDevice : bondedDevices) {
				// Each device needs a fresh map; reusing one would make every row show the last
				// device.
				map = new HashMap<String, String>();
				map.put("arrayName", bDevice.getName());// 裝置名稱
				map.put("arrayAddress", bDevice.getAddress());// 裝置位址
				arrayList.add(map);
			}
		}
		// The key array and the view-id array pair up by position, so the name fills
		// Bluetooth_Name and the address fills Bluetooth_Address.
		adapter = new SimpleAdapter(this, arrayList, R.layout.bluetoothitem,
				new String[] { "arrayName", "arrayAddress" }, new int[] {
						R.id.Bluetooth_Name, R.id.Bluetooth_Address });
		listViewItem.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter shows arrayList in its own order, so the clicked position indexes it
		// directly.
		selectedAddress = arrayList.get(position).get("arrayAddress");
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("STR", selectedAddress); // 將藍牙位址傳回前頁
		intent.putExtras(bundle);
		// Only a tap sets RESULT_OK; leaving by Back returns no address.
		this.setResult(RESULT_OK, intent);// 回傳值
		finish();
	}
}

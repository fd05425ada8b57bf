/*
 * Stand-in for the RFCOMM link: a Robolectric shadow of BluetoothSocket, registered in
 * robolectric.properties, that connects at once to the stand-in fan controller (FanController),
 * unless it is switched off.
 */
package fancontroller;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothSocket.class)
public class ShadowFanSocket {
	private FanController controller;

	@Implementation
	protected void connect() throws IOException {
		controller = FanController.current();
		controller.open();
	}

	@Implementation
	protected void close() {
		if (controller != null) {
			controller.close();
		}
	}

	@Implementation
	protected InputStream getInputStream() {
		return controller.input();
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return controller.output();
	}
}

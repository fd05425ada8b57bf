/*
 * Stand-in for the 8051 fan controller that AppFanCtrl drives over Bluetooth RFCOMM. It keeps the
 * controller's state in memory and answers the two-byte frames that AppFanCtrl sends: writes 01..07
 * set it, 7E 1E answers the connect check, 7F nn answers item nn with one byte. It takes one link
 * at a time.
 */
package fancontroller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class FanController {
	private static FanController current = new FanController();

	private final ArrayDeque<Integer> replies = new ArrayDeque<Integer>();
	private final List<String> received = new ArrayList<String>();
	private boolean replaced, off, closed;
	private int connectReply = 0x02;
	private int durationSec, durationMin, durationHr;
	private long timerStartedAt;
	private int timerOnOff = 0x01, runStop = 0x01, speed = 50, wind = 0x01;
	private int heatSinkTemp = 35, hiData, loData;
	private boolean saved;

	/** The controller that a socket connecting now reaches. */
	public static synchronized FanController current() {
		return current;
	}

	/**
	 * Puts a new controller in place for the next connection. The one it replaces answers no more,
	 * so that a poller still reading it waits there and sends the new run nothing.
	 */
	public static synchronized FanController reset() {
		synchronized (current) {
			current.replaced = true;
		}
		current = new FanController();
		return current;
	}

	/** Switches the controller off, so that a socket can no longer connect to it. */
	public synchronized void switchOff() {
		off = true;
	}

	public synchronized void setConnectReply(int reply) {
		connectReply = reply;
	}

	public synchronized void setRunStop(int value) {
		runStop = value;
	}

	public synchronized void setSpeed(int value) {
		speed = value;
	}

	public synchronized void setWind(int value) {
		wind = value;
	}

	/** Starts the timer with the given duration, as frames 01..04 would. */
	public synchronized void startTimer(int hours, int minutes, int seconds) {
		durationHr = hours;
		durationMin = minutes;
		durationSec = seconds;
		timerOnOff = 0x02;
		timerStartedAt = System.currentTimeMillis();
	}

	public synchronized void setHeatSinkTemp(int value) {
		heatSinkTemp = value;
	}

	public synchronized void setHiLo(int hi, int lo) {
		hiData = hi;
		loData = lo;
	}

	public synchronized int runStop() {
		return runStop;
	}

	public synchronized int speed() {
		return speed;
	}

	public synchronized int wind() {
		return wind;
	}

	public synchronized boolean saved() {
		return saved;
	}

	/** Every frame received so far, each as two hex bytes such as "05 02". */
	public synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	/** Opens the link, as a socket's connect does; fails when the controller is off. */
	synchronized void open() throws IOException {
		if (off) {
			throw new IOException("controller is off");
		}
		closed = false;
	}

	/** Closes the link: reads and writes fail from now on, and a read that waits ends. */
	synchronized void close() {
		closed = true;
		notifyAll();
	}

	public synchronized boolean closed() {
		return closed;
	}

	synchronized void frame(int command, int value) throws IOException {
		if (closed) {
			throw new IOException("socket closed");
		}
		received.add(String.format("%02X %02X", command, value));
		switch (command) {
		case 0x01: durationSec = value; break;
		case 0x02: durationMin = value; break;
		case 0x03: durationHr = value; break;
		case 0x04:
			timerOnOff = value;
			timerStartedAt = System.currentTimeMillis();
			break;
		case 0x05: runStop = value; break;
		case 0x06: speed = value; break;
		case 0x07: wind = value; break;
		case 0x7E: reply(connectReply); break;
		case 0x7F: reply(item(value)); break;
		}
	}

	private void reply(int value) {
		if (!replaced) {
			replies.add(value);
			notifyAll();
		}
	}

	private int item(int item) {
		int left = durationHr * 3600 + durationMin * 60 + durationSec;
		if (timerOnOff == 0x02) {
			left = Math.max(0, left - (int) ((System.currentTimeMillis() - timerStartedAt) / 1000));
		}
		switch (item) {
		case 0x01: return left % 60;
		case 0x02: return left / 60 % 60;
		case 0x03: return left / 3600;
		case 0x04: return timerOnOff;
		case 0x05: return runStop;
		case 0x06: return speed;
		case 0x07: return wind;
		case 0x08:
			saved = true;
			return 0x01;
		case 0x09: return heatSinkTemp;
		case 0x0A: return hiData;
		case 0x0B: return loData;
		default: return 0;
		}
	}

	/**
	 * Waits for the next reply as a socket does: an interrupt does not end the wait, and it is
	 * handed on once the byte is there.
	 */
	private synchronized int nextReply() throws IOException {
		boolean interrupted = false;
		while (replies.isEmpty()) {
			if (closed) {
				throw new IOException("socket closed");
			}
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return replies.poll();
	}

	/** What the app reads from the socket. */
	InputStream input() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				return nextReply();
			}

			/** Returns the replies that are there, waiting only for the first. */
			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException {
				if (length == 0) {
					return 0;
				}
				buffer[offset] = (byte) nextReply();
				int count = 1;
				synchronized (FanController.this) {
					while (count < length && !replies.isEmpty()) {
						buffer[offset + count++] = (byte) (int) replies.poll();
					}
				}
				return count;
			}
		};
	}

	/** What the app writes to the socket: every two bytes are one frame. */
	OutputStream output() {
		return new OutputStream() {
			private int command = -1;

			@Override
			public void write(int b) throws IOException {
				if (command < 0) {
					command = b & 0xFF;
				} else {
					frame(command, b & 0xFF);
					command = -1;
				}
			}
		};
	}
}

// Stand-in for the emulator hook: MicroEmulator's Connector.open("sensor:...") loads
// org.microemu.cldc.sensor.Connection from the JVM class path. Serves the JSR-256 stand-in.
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * An accelerometer whose readings come from the system properties accel.x, accel.y and
 * accel.z (integers, milli-g), read again every 50 ms. While none of them is set, no
 * reading is sent; an unset axis reads 0.
 */
public class Connection implements ConnectionImplementation, SensorConnection, Runnable {

	private static final String[] AXES = { "x", "y", "z" };

	private DataListener listener;
	private Thread thread;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		return this;
	}

	/**
	 * bufferSize is ignored here, and each call sends one reading per axis; JSR-256 buffers that
	 * many values.
	 */
	public synchronized void setDataListener(DataListener listener, int bufferSize) {
		this.listener = listener;
		if (listener != null && thread == null) {
			thread = new Thread(this, "accelerometer stand-in");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public synchronized void close() throws IOException {
		listener = null;
		thread = null;
	}

	public void run() {
		while (true) {
			DataListener target;
			synchronized (this) {
				if (thread != Thread.currentThread()) {
					return;
				}
				target = listener;
			}
			Data[] data = read();
			if (target != null && data != null) {
				target.dataReceived(this, data, false);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static Data[] read() {
		Data[] data = new Data[AXES.length];
		boolean any = false;
		for (int i = 0; i < AXES.length; i++) {
			String value = System.getProperty("accel." + AXES[i]);
			int reading = 0;
			if (value != null && value.trim().length() > 0) {
				any = true;
				reading = Integer.parseInt(value.trim());
			}
			data[i] = new Data(new ChannelInfo("axis_" + AXES[i]), new int[] { reading });
		}
		return any ? data : null;
	}
}

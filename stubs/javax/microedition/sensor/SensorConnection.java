// Stand-in for the JSR-256 API (javax.microedition.sensor), for running the game in MicroEmulator.
package javax.microedition.sensor;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {

	/**
	 * JSR-256 also offers getData and removeDataListener, which this stub lacks.
	 */
	void setDataListener(DataListener listener, int bufferSize);

	void close() throws IOException;
}

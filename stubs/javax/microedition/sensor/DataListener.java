// Stand-in for the JSR-256 API (javax.microedition.sensor), for running the game in MicroEmulator.
package javax.microedition.sensor;

public interface DataListener {

	void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}

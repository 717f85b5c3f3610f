// Stand-in for the JSR-256 API (javax.microedition.sensor), for running the game in MicroEmulator.
package javax.microedition.sensor;

/** Knows one sensor: the accelerometer that org.microemu.cldc.sensor.Connection serves. */
public class SensorManager {

	public static SensorInfo[] findSensors(String quantity, String contextType) {
		// A null quantity finds nothing here, though JSR-256 accepts any quantity for null.
		if (!"acceleration".equals(quantity)) {
			return new SensorInfo[0];
		}
		return new SensorInfo[] { new SensorInfo("sensor:acceleration;contextType=" + contextType) };
	}
}

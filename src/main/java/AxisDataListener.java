/*
 * Turns each batch of sensor readings into one tilt value in the shared GameScreen.tiltReading,
 * picking the axis by the screen's shape.
 */
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

final class AxisDataListener implements DataListener {

	public final void dataReceived(final SensorConnection connection, final Data[] data, final boolean isDataLost) {
		int landscape = 0;
		int x = 0;
		int y = 0;
		
		
		// 0 when the screen is taller than wide, otherwise -1.
		landscape = (GameScreen.screenWidth < GameScreen.screenHeight)? 0 : -1;
		

		// An axis missing from the batch leaves its value at 0.
		for (int i = 0; i < data.length; i++) {
			if (data[i].getChannelInfo().getName().compareTo("axis_x") == 0) {
				// Negation binds before the shift, so a reading of 500 gives (-500 << 16) / 1000 =
				// -32768.
				x = (data[i].getIntValues()[0] * -1 << 16) / 1000;
			} else if (data[i].getChannelInfo().getName().compareTo("axis_y") == 0) {
				y = (data[i].getIntValues()[0] * -1 << 16) / 1000;
			} else if (data[i].getChannelInfo().getName().compareTo("axis_z") == 0) {
				data[i].getIntValues();
			} 
		}
		
		if (landscape == 0){
			GameScreen.tiltReading = x;
		} else {
			// When GameScreen.screenWidth is not below GameScreen.screenHeight, the y axis is used with its sign flipped in place of
			// x.
			GameScreen.tiltReading = -y;
		}
	}
}

// Stand-in for the JSR-256 API (javax.microedition.sensor), for running the game in MicroEmulator.
package javax.microedition.sensor;

/**
 * JSR-256 ChannelInfo also reports data type, unit and scale; this stub gives only the name.
 */
public class ChannelInfo {

	private final String name;

	public ChannelInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

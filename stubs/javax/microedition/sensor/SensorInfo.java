// Stand-in for the JSR-256 API (javax.microedition.sensor), for running the game in MicroEmulator.
package javax.microedition.sensor;

/**
 * JSR-256 SensorInfo also reports quantity, model and channels; this stub gives only the URL.
 */
public class SensorInfo {

	public static final String CONTEXT_TYPE_USER = "user";

	private final String url;

	SensorInfo(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}

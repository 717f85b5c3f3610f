// Stand-in for the JSR-256 API (javax.microedition.sensor), for running the game in MicroEmulator.
package javax.microedition.sensor;

/** One channel's integer readings. */
public class Data {

	private final ChannelInfo channelInfo;
	private final int[] values;

	/**
	 * JSR-256 Data also gives timestamps, which this stub does not keep.
	 */
	public Data(ChannelInfo channelInfo, int[] values) {
		this.channelInfo = channelInfo;
		this.values = values;
	}

	public ChannelInfo getChannelInfo() {
		return channelInfo;
	}

	public int[] getIntValues() {
		return values;
	}
}

/*
 * Builds one instance on first use, under the class lock, around a SignalConfig. It passes three
 * of the SignalFormat getters through to that object and returns whatever arrays it returns.
 */
package unnamed;

/**
 * The defaults DeviceConfig falls back to, taken from a SignalFormat (SignalConfig): its
 * channels are the power channels, its square waves the command levels.
 */
public final class DefaultConfig {
	private static DefaultConfig instance;
	private final SignalFormat format;

	private DefaultConfig(SignalFormat format) {
		this.format = format;
	}

	/**
	 * Being synchronized keeps two first callers from each building an instance.
	 */
	public static synchronized DefaultConfig getInstance() {
		if (instance == null)
			instance = new DefaultConfig(new SignalConfig());
		return instance;
	}

	public final int[] getPowerChannels() {
		return format.getPowerChannels();
	}

	public final short[][] getCommandSignals() {
		return format.getSquareWaves();
	}

	public final int[] getSampleRates() {
		return format.getSampleRates();
	}
}

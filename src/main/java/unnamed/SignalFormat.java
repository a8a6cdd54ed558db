/*
 * SignalConfig implements this; DefaultConfig reads sample rates, power channels and square waves
 * through it, one array per call.
 */
package unnamed;

/**
 * The reader's signal settings: capture rates, power channels, command levels (square-wave
 * polarities) and input rates. SignalConfig is the default one.
 */
public interface SignalFormat {
	int[] getSampleRates();

	int[] getPowerChannels();

	short[][] getSquareWaves();

	int[] getInputRates();
}

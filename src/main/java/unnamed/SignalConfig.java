/*
 * Supplies a fixed signal format: 8000 Hz as the only output and input rate, left and right as
 * power channels, and two full-scale two-sample square waves in opposite phase.
 */
package unnamed;

public final class SignalConfig implements SignalFormat {

	@Override
	public final int[] getSampleRates() {
		return new int[] {
			8000
		};
	}

	@Override
	public final int[] getPowerChannels() {
		return new int[] {
			AudioUtils.CHANNEL_LEFT,
			AudioUtils.CHANNEL_RIGHT,
		};
	}

	@Override
	public final short[][] getSquareWaves() {
		return new short[][] {
			new short[] {
				Short.MAX_VALUE, Short.MIN_VALUE,
			},
			new short[] {
				Short.MIN_VALUE, Short.MAX_VALUE,
			}
		};
	}

	@Override
	public final int[] getInputRates() {
		return new int[] {
			8000
		};
	}
}

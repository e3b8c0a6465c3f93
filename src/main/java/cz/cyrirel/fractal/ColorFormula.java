package cz.cyrirel.fractal;

import java.awt.Color;

/**
 * Maps a value in [0, range] to a colour, one curve per channel (0 red, 1 green, 2 blue).
 * Each curve has four parameters: 0 exponent, 1 horizontal move, 2 k move, 3 y max.
 */
public class ColorFormula {

	public static final String[] presetNames = new String[]{"grayscale", "fire", "ice"};
	/**
	 * Each preset sits at the same index as its name in presetNames; preset 0 keeps the defaults,
	 * so it is the grey ramp.
	 */
	public static final ColorFormula[] presets = new ColorFormula[]{new ColorFormula(), new ColorFormula(), new ColorFormula()};

	static {
		// fire: red linear, green squared, blue to the fourth; ice: the same with blue and red swapped
		presets[1].setParameter(1, 0, 2);
		presets[1].setParameter(2, 0, 4);
		presets[2].setParameter(1, 0, 2);
		presets[2].setParameter(0, 0, 4);
	}

	// Parameters of each channel, the defaults give a grey ramp from black to white
	private final double[][] parameters = new double[][]{{1, 0, 0, 1}, {1, 0, 0, 1}, {1, 0, 0, 1}};

	/**
	 * Sets one parameter of one channel's curve.
	 * @param channel 0 red, 1 green, 2 blue
	 * @param index 0 exponent, 1 horizontal move (colour units), 2 k move, 3 y max
	 * @param value new value of the parameter
	 */
	public void setParameter(int channel, int index, double value) {
		// A channel outside 0..2 or an index outside 0..3 throws ArrayIndexOutOfBoundsException.
		parameters[channel][index] = value;
	}

	/**
	 * Computes the colour of a value: for each channel, with s = max(0, (255 * value / range - move) / 255),
	 * the channel is 255 * (ymax * s^exponent + k), rounded and clamped to 0..255.
	 * @param value value in [0, range]
	 * @param range upper bound of the values
	 * @return colour of the value
	 */
	public Color getColor(double value, double range) {
		int[] rgb = new int[3];
		for (int i = 0; i < rgb.length; i++) {
			double[] p = parameters[i];
			// Values below the move give s = 0 instead of a negative base for pow. Example: value
			// 5, range 10, move 0 gives s = 0.5.
			double s = Math.max(0, (255 * value / range - p[1]) / 255);
			long channel = Math.round(255 * (p[3] * Math.pow(s, p[0]) + p[2]));
			// The clamp is needed because k or a y max outside 0..1 can push the rounded value
			// past 0..255.
			rgb[i] = (int) Math.min(255, Math.max(0, channel));
		}
		return new Color(rgb[0], rgb[1], rgb[2]);
	}
}

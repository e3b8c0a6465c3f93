/*
 * Checks ColorFormula against values worked by hand: the grey ramp, each parameter acting on its
 * own channel, clamping, and presets that are not grey.
 */
package cz.cyrirel.fractal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Color;

import org.junit.Test;

public class ColorFormulaTest {

	@Test
	public void defaultIsGreyRamp() {
		ColorFormula formula = new ColorFormula();
		assertEquals(Color.BLACK, formula.getColor(0, 10));
		// At 5 of 10, s is 0.5 and 255 * 0.5 = 127.5, which Math.round takes up to 128.
		assertEquals(new Color(128, 128, 128), formula.getColor(5, 10));
		assertEquals(Color.WHITE, formula.getColor(10, 10));
	}

	@Test
	public void eachParameterChangesOnlyItsChannel() {
		ColorFormula formula = new ColorFormula();
		formula.setParameter(0, 0, 2); // red: 255 * 0.5^2
		formula.setParameter(1, 1, 25.5); // green: 255 * (127.5 - 25.5) / 255
		formula.setParameter(2, 2, -0.25); // blue: 255 * (0.5 - 0.25)
		// Red and blue each come to 63.75, rounded to 64; green comes to exactly 102.
		assertEquals(new Color(64, 102, 64), formula.getColor(0.5, 1));
		formula.setParameter(2, 2, 0);
		formula.setParameter(2, 3, 0.25); // blue: 255 * 0.25 * 0.5
		assertEquals(new Color(64, 102, 32), formula.getColor(0.5, 1));
	}

	@Test
	public void resultIsClamped() {
		ColorFormula formula = new ColorFormula();
		formula.setParameter(0, 3, -1);
		formula.setParameter(1, 2, -1);
		// Red is 255 * (-1 * 1 + 0) = -255, clamped to 0; green is 255 * (1 - 1) = 0; blue keeps
		// 255.
		assertEquals(new Color(0, 0, 255), formula.getColor(1, 1));
	}

	@Test
	public void presetsDifferFromGreyRamp() {
		assertEquals(ColorFormula.presetNames.length, ColorFormula.presets.length);
		assertEquals(new Color(128, 128, 128), ColorFormula.presets[0].getColor(0.5, 1));
		// Both fire and ice square green, so at s = 0.5 green is 64 while the linear channel is
		// 128.
		for (int i = 1; i < ColorFormula.presets.length; i++)
			assertNotEquals(ColorFormula.presetNames[i], new Color(128, 128, 128), ColorFormula.presets[i].getColor(0.5, 1));
	}
}

/*
 * Checks, by counting 20000 draws, how chooseRandom shares its picks between maps, and that
 * samples keep their base object.
 */
package cz.cyrirel.fractal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.HashMap;

import org.junit.Test;

public class TransformationSetTest {

	/**
	 * For a share of 0.25 the standard error of 20000 draws is sqrt(0.25 * 0.75 / 20000), about
	 * 0.003, well inside the 0.03 tolerance.
	 */
	private static final int DRAWS = 20000;
	private final Polygon square = new Polygon(new int[]{0, 2, 2, 0}, new int[]{0, 0, 2, 2}, 4);

	// Share of the draws that each transformation gets
	private static HashMap<AffineTransform, Double> shares(TransformationSet set) {
		HashMap<AffineTransform, Double> shares = new HashMap<AffineTransform, Double>();
		for (int i = 0; i < DRAWS; i++)
			shares.merge(set.chooseRandom(), 1.0 / DRAWS, Double::sum);
		return shares;
	}

	@Test
	public void weightWithoutBaseIsDeterminant() {
		AffineTransform rotation = AffineTransform.getRotateInstance(Math.PI / 4);
		rotation.scale(0.5, 0.5); // determinant 0.25
		TransformationSet set = new TransformationSet();
		set.addTransform(rotation);
		set.addTransform(AffineTransform.getScaleInstance(0.75, 1)); // determinant 0.75
		// 0.25 over a total of 0.25 + 0.75 gives a share of 0.25.
		assertEquals(0.25, shares(set).get(rotation), 0.03);
	}

	@Test
	public void sampleKeepsBaseAndWeighsByArea() {
		assertSame(TransformationSet.baseObjects[1], TransformationSet.getSample(1).getBaseObject());
		TransformationSet sample = TransformationSet.getSample(0, square);
		assertSame(square, sample.getBaseObject());
		// Each map has a quarter of the base area; the quarter left over goes to the first one
		assertEquals(0.5, shares(sample).values().stream().max(Double::compare).get(), 0.03);
	}

	@Test
	public void anchorIsMeanOfVertices() {
		// The vertices (0,0), (2,0), (2,2) and (0,2) average to (1,1).
		assertEquals(new Point2D.Double(1, 1), TransformationSet.getAnchor(square, null));
	}
}

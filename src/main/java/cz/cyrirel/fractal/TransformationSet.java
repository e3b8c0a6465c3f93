package cz.cyrirel.fractal;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 * Contains list of 2-D affine transformations with their contraction factor.
 */
public class TransformationSet {

	// Base polygons for the samples, indexed like IFS
	public static final Polygon[] baseObjects = new Polygon[]{
	null,
	generatePolygon(5,20),
	generatePolygon(5,20),
	generatePolygon(5,20),
	generatePolygon(5,20),
	generatePolygon(5,20),
	null,
	generatePolygon(3,50),
	generatePolygon(5,20),
	generatePolygon(3,50),
	generatePolygon(3,50),
	generatePolygon(8,50),
	};

	public static final Random r = new Random();
	
	private double contractSum = 0; // Sum of all contractions. To recompute contraction factors.
	private double baseObjectArea = 0; // Area of base object
	private HashMap<AffineTransform, Double> map; // Contain affine transformations with their contraction factors.
	private Polygon baseObject = null; // Base object for which we compute areas

	public TransformationSet() {
		this(null);
	}

	public TransformationSet(Polygon baseObject) {
		map = new HashMap<AffineTransform, Double>(8);
		this.baseObject = baseObject;
		if (baseObject != null)
			baseObjectArea = area(baseObject, null);
	}

	/**
	 * Adds affine transformation to list, its contraction factor is derived from its matrix coefficients
	 * (or from the transformed base object area when a base object is set).
	 * Also recomputes previous contraction factors to the same proportions but computed over all transformations.
	 * @param transform new transformation
	 */
	public synchronized void addTransform(AffineTransform transform) {
		// Without a base object the weight is the determinant |m00*m11 - m01*m10| of the matrix,
		// floored at 0.0001. The floor keeps every transformation choosable, even a degenerate one.
		if (baseObject == null) {
			// Selection probability is proportional to a coefficient computed from the matrix
			double coef = Math.abs(transform.getScaleX() * transform.getScaleY() - transform.getShearX() * transform.getShearY());
			if (coef < 0.0001) coef = 0.0001; // Prevent zeros in probabilities

			// Recompute previous contraction factors (probabilities) from contractSum to contractSum + coef
			double prev = contractSum;
			// Invariant: contractSum is the sum of all raw coefficients, so the stored values
			// always add up to 1. For example, with a first coef of 0.25 the map holds 1.0; adding
			// a coef of 0.75 rescales it to 0.25*1.0/1.0 = 0.25 and stores 0.75.
			contractSum += coef;
			Iterator<AffineTransform> iter = map.keySet().iterator();
			while (iter.hasNext()) {
				AffineTransform next = iter.next();
				// Old value times the old sum gives back the raw coefficient, which is then
				// divided by the new sum. Changing the value of an existing key during keySet
				// iteration is not a structural change, so the iterator stays valid.
				map.put(next, prev * map.get(next) / contractSum);
			}

			// Adding the same transformation twice replaces its entry, yet its coef is already
			// counted in contractSum, so the stored factors then sum to less than 1.
			map.put(transform, coef / contractSum);
		} else {
			// Transformations have probabilities baseOnA' / baseObjectA
			double area = area(baseObject, transform);
			// In this branch each factor is the ratio of transformed area to base area, and
			// nothing rescales them. Their sum may differ from 1, which chooseRandom absorbs
			// through its fallback.
			map.put(transform, area / baseObjectArea);
		}
	}

	/**
	 * Chooses random transformation based on it's contraction factor
	 * @return affine transformation with probability according to its contraction factor
	 */
	public synchronized AffineTransform chooseRandom() {
		double sum = 0;
		// Roulette selection: walk the factors in HashMap order and return the first entry whose
		// running total reaches the uniform value in [0, 1).
		double percent = r.nextDouble();
		AffineTransform max=null;
		double maxper=0;

		Iterator<AffineTransform> iter = map.keySet().iterator();
		while (iter.hasNext()) {
			AffineTransform next = iter.next();
			double per=map.get(next);
			if(per > maxper) {
				max=next;
				maxper=per;
			}
			sum += per;
			if (sum >= percent)
				return next;
		}
		
		// Reached only when the factors sum below percent, through rounding or unnormalized area
		// ratios. The largest factor is then returned. The result is null when the map is empty.
		return max;
	}

	/**
	 * For debugging purposes only. It just print contraction factor and matrix of each transformation on System.out.
	 */
	public synchronized void print() {
		Iterator<AffineTransform> iter = map.keySet().iterator();
		while (iter.hasNext()) {
			AffineTransform next = iter.next();
			double[] matrix = new double[6];
			next.getMatrix(matrix);
			System.out.print("{");
			for (int i = 0; i < matrix.length; i++) {
				System.out.print(matrix[i] + ",");
			}
			System.out.println(map.get(next) + "}");
		}
	}
	
	/**
	 * Returns the live key view of the map, not a copy, and without synchronization. Changes to
	 * the set remove transformations without updating contractSum.
	 */
	public Set<AffineTransform> getTransforms() {
		return map.keySet();
	}

	public Polygon getBaseObject() {
		return baseObject;
	}

	/**
	 * Computes area of a polygon
	 * @param polygon polygon with points to be checked
	 * @param transform tranformation on polygon points
	 * @return area of polygon with polygon points tranformed by affine transformation
	 */
	public static double area(Polygon polygon, AffineTransform transform) {
		ArrayList<Point2D> points = new ArrayList<Point2D>();   // Collection of polygon points
		// The path of a closed Polygon ends with a SEG_CLOSE segment that writes no coordinates.
		// That segment is still recorded here as a trailing (0,0) point, so the count of real
		// vertices is size - 1.
		PathIterator iter = polygon.getPathIterator(transform);
		while (!iter.isDone()) {
			double[] point = new double[2];
			iter.currentSegment(point);
			points.add(new Point2D.Double(point[0], point[1]));
			iter.next();
		}

		Point2D[] array = new Point2D[points.size()];
		points.toArray(array);
		// Passing length - 1 drops the trailing SEG_CLOSE entry from the shoelace sum.
		return area(array, array.length - 1);
	}

	/**
	 * Computes area of a polygon
	 * @param points list of consecutive polygon points
	 * @param count number of polygon points
	 * @return area of polygon given with points parameter
	 */
	public static double area(Point2D[] points, int count) {
		int j = 0;
		double area = 0;

		for (int i = 0; i < count; i++) {
			// j is always i + 1, wrapping to 0 on the last vertex, so the final edge closes the
			// polygon.
			if (++j == count) {
				j = 0;
			}
			// Trapezoid form of the shoelace formula. A unit square (0,0),(1,0),(1,1),(0,1) sums
			// to -2, giving the area 1 after abs and halving.
			area += (points[i].getX() + points[j].getX()) * (points[i].getY() - points[j].getY());
		}

		return Math.abs(area / 2);
	}

	/**
	 * Compute first moments of polygon.
	 * Actually, it just counts mean of coordinates of polygon points.
	 * @param polygon base polygon for computation
	 * @param transform transformation applied on polygon points
	 * @return mean of polygon points
	 */
	public static Point2D getAnchor(Polygon polygon, AffineTransform transform) {
		double x = 0;
		double y = 0;
		int count = 0;
		PathIterator iter = polygon.getPathIterator(transform);
		while (!iter.isDone()) {
			double[] point = new double[2];
			if (iter.currentSegment(point) != PathIterator.SEG_CLOSE) {
				x += point[0];
				y += point[1];
				count++;
			}
			iter.next();
		}

		// The SEG_CLOSE step is not a vertex. An empty polygon gives 0/0 = NaN.
		return new Point2D.Double(x / count, y / count);
	}

	// Well known set of transformations
	public static final float[][][] IFS = {
		{	{1f / 2, 0, 0, 1f / 2, 0, 0},
			{1f / 2, 0, 0, 1f / 2, 0, 1f},
			{1f / 2, 0, 0, 1f / 2, 1f, 1f}
		},
		{	{0.3f, 0.00f, 0f, 0.16f, 0f, 0f},
			{0.90f, -0.26f, 0.23f, 0.22f, 0f, 1.6f},
			{-0.95f, 0.28f, .26f, .24f, 0f, 0.44f},
			{.85f, .04f, -.04f, .85f, 0f, 1.6f}
		},
		{	{.174f, -.100f, .100f, .174f, .2f, 1f},
			{.174f, -.700f, .100f, .574f, .2f, 1f},
			{.8265f, -.475f, .475f, .8265f, 0f, 0f}
		},
		{	{0.625f, 0.375f, -0.375f, 0.625f, -1.8679f, 1.8787f},
			{0.0f, 0.25f, -0.25f, 0.125f, -4.4305f, 7.9701f},
			{0.25f, -0.125f, 0.0f, 0.25f, -2.9603f, 0.5506f},
			{0.0f, -0.25f, 0.25f, -0.125f, 4.4592f, 2.0208f},
			{-0.25f, 0.125f, 0.0f, -0.25f, 2.9890f, 9.4403f}
		},
		{	{0.8241f, 0.2815f, -0.2123f, 0.8642f, -1.8823f, -0.1106f},
			{0.0883f, 0.5210f, -0.4639f, -0.3778f, 0.7854f, 8.0958f}
		},
		{	{0.7455f, -0.4591f, 0.4061f, 0.8871f, 1.4603f, 0.6911f},
			{-0.4242f, -0.0652f, -0.1758f, -0.2182f, 3.8096f, 6.7415f}
		},
		{	{0.5910f, -0.4432f, 0.5152f, -0.0947f, 4.2866f, 2.9258f},
			{0.0910f, -0.9432f, 0.5152f, -0.0947f, 4.2866f, 2.9258f},
			{-0.9910f, -0.0432f, -0.5152f, -0.0947f, 4.2866f, 2.9258f},
			{0.6970f, -0.4811f, -.4940f, -0.6629f, 2.1470f, 10.3103f}
		},
		{	{.2385f, .5984f, -.1674f, .8523f, 73f, 3f},
			{-.7775f, -.3825f, -.4491f, .6622f, -55f, -77.6f}
		},
		{	{0.5910f, -0.4432f, 0.5152f, -0.0947f, 4.2866f, 2.9258f},
			{0.0910f, -0.9432f, 0.5152f, -0.0947f, 4.2866f, 2.9258f},
			{0.6970f, -0.4811f, -.3940f, -0.6629f, 2.1470f, 10.3103f}},
		{	{0.0910f, -0.9432f, 0.5152f, -0.0947f, 4.2866f, 2.9258f},
			{0.7455f, -0.4591f, 0.4061f, 0.8871f, 1.4603f, 0.6911f},
			{-0.4242f, -0.0652f, -0.1758f, -0.2182f, 3.8096f, 6.7415f}
		},
		{	{0.6741f, 0.4269f, -0.3915f, 0.7350f, -124f, -70f},
			{0.9975f, 0.1388f, -0.5241f, 0.2642f, 34f, -114f}
		},
	};


	public static final String[] IFS_names = new String[]{
		"Sierpin triangle",
		"fog",
		"spiral 1",
		"spiral 2",
		"fractal drake",
		"spiral 3",
		"cross",
		"vampire teeth",
		"relief",
		"cosmic spiral",
		"spiral 4"
	};

	/**
	 * Generates sample of TransformationSet with id.
	 * @param id id of sample
	 * @return transformation set from or null in case of unsuccessful id
	 */
	public static TransformationSet getSample(int id) {
		// Throws ArrayIndexOutOfBoundsException for an id of 12 or more, or a negative id, before
		// the null check in the overload can run.
		return getSample(id, baseObjects[id]);
	}

	/**
	 * Generates sample of TransformationSet with id.
	 * @param id id of sample
	 * @return transformation set from or null in case of unsuccessful id
	 */
	public static TransformationSet getSample(int id, Polygon baseObject) {
		// A negative id is not caught here and throws on the IFS lookup.
		if (id >= IFS.length) {
			return null;
		}
		TransformationSet sample = new TransformationSet(baseObject);
		for (int i = 0; i < IFS[id].length; i++) {
			// The AffineTransform(float[]) constructor reads six values as m00, m10, m01, m11,
			// m02, m12, which is column order.
			sample.addTransform(new AffineTransform(IFS[id][i]));
		}
		return sample;
	}

	/**
	 * Generates polygon with given number of vertices.
	 * @param vertices number of vertices
	 * @param radius initial radius
	 * @return new polygon with specified number of vertices
	 */
	public static Polygon generatePolygon(int vertices, int radius) {
		Polygon polygon = new Polygon();
		Point point = new Point(0, radius);
		// A positive angle turns from +x toward +y. The first vertex is already one step past (0,
		// radius).
		AffineTransform rotation = AffineTransform.getRotateInstance(2 * Math.PI / vertices);
		for (int i = 0; i < vertices; i++) {
			// Point holds ints, so every step rounds the coordinates and the rounding error adds
			// up around the polygon.
			rotation.transform(point, point);
			polygon.addPoint(point.x, point.y);
		}

		return polygon;
	}
}

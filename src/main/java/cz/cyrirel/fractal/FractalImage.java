package cz.cyrirel.fractal;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Image of an IFS fractal rendered by the chaos game. It counts the hits of each pixel and colours
 * the pixels by their hit counts on a log scale through a ColorFormula.
 */
public class FractalImage extends BufferedImage {

	private final int[] hits; // Hit count of each pixel, row by row
	private int maxHits = 0; // The most hits of any pixel
	private ColorFormula formula = new ColorFormula();
	private Point2D point = new Point2D.Double(); // Current point of the chaos game
	private AffineTransform generateTransform; // Transformation of the last generate
	private Rectangle2D bounds; // Bounding box of the mapped points since the last prepare

	public FractalImage() {
		super(800, 600, TYPE_INT_RGB);
		hits = new int[getWidth() * getHeight()];
	}

	/**
	 * Starts a render: clears every hit count and pixel to black and starts the iterated point afresh.
	 * @param position transformation from fractal coordinates to pixels
	 */
	public void prepare(AffineTransform position) {
		Arrays.fill(hits, 0);
		maxHits = 0;
		// An all-zero int array blacks out every pixel of this TYPE_INT_RGB raster in one call.
		getRaster().setDataElements(0, 0, getWidth(), getHeight(), new int[hits.length]);
		// The chaos game restarts from the origin, so a render does not depend on the previous
		// one.
		point = new Point2D.Double();
		bounds = null;
	}

	/**
	 * Iterates count more points of the chaos game and counts a hit on each pixel where a point lands.
	 * @param count number of points
	 * @param position transformation from fractal coordinates to pixels
	 * @param set transformations of the fractal
	 * @param plot colour each hit pixel at once
	 * @param recolor recalculate the colouring of the whole image at the end
	 */
	public void advance(int count, AffineTransform position, TransformationSet set, boolean plot, boolean recolor) {
		Point2D pixel = new Point2D.Double();
		for (int i = 0; i < count; i++) {
			AffineTransform transform = set.chooseRandom();
			// A null transformation ends the iteration at once and the rest of count is dropped.
			// The image then keeps whatever it already holds.
			if (transform == null)
				break;
			// The point is transformed in place, so each step continues from the last one.
			transform.transform(point, point);
			position.transform(point, pixel);
			// The bounds take every mapped point, including those outside the image, so
			// getSuggestedTransformation can fit the whole fractal.
			if (bounds == null)
				bounds = new Rectangle2D.Double(pixel.getX(), pixel.getY(), 0, 0);
			else
				bounds.add(pixel);
			// Written so that NaN coordinates of a diverging point are not counted either
			if (pixel.getX() >= 0 && pixel.getX() < getWidth() && pixel.getY() >= 0 && pixel.getY() < getHeight()) {
				int x = (int) pixel.getX();
				int y = (int) pixel.getY();
				// Both coordinates are checked non-negative above, so truncation picks the pixel
				// they fall in. The index is row by row.
				int h = ++hits[y * getWidth() + x];
				// maxHits only grows during a render, so colours plotted early are scaled to a
				// smaller maximum until recalculateColoring runs.
				maxHits = Math.max(maxHits, h);
				if (plot)
					setRGB(x, y, colorOf(h));
			}
		}
		if (recolor)
			recalculateColoring();
	}

	/**
	 * Starts a render with transform and iterates count points, recording their bounding box.
	 * @param count number of points
	 * @param transform transformation from fractal coordinates to pixels
	 * @param set transformations of the fractal
	 */
	public void generate(int count, AffineTransform transform, TransformationSet set) {
		prepare(transform);
		generateTransform = transform;
		advance(count, transform, set, false, false);
	}

	/**
	 * Returns the transformation of the last generate followed by the fit that scales the bounding box of
	 * its points uniformly to margin of the image in its tighter dimension and centres it in the image.
	 * @param margin part of the image the fractal fills
	 * @return transformation from fractal coordinates to pixels
	 */
	public AffineTransform getSuggestedTransformation(double margin) {
		if (bounds == null) // No point was generated
			return new AffineTransform(generateTransform);
		AffineTransform fit = new AffineTransform();
		// Example: 400 by 200 bounds, margin 0.9 and an 800 by 600 image give min(2, 3) * 0.9 =
		// 1.8.
		double scale = margin * Math.min(getWidth() / bounds.getWidth(), getHeight() / bounds.getHeight());
		fit.translate(getWidth() / 2.0, getHeight() / 2.0);
		fit.scale(scale, scale);
		fit.translate(-bounds.getCenterX(), -bounds.getCenterY());
		// Concatenating last makes generateTransform act first. After it, the bounds centre moves
		// to the origin, is scaled, and moves to the image centre.
		fit.concatenate(generateTransform);
		return fit;
	}

	/**
	 * Sets the colour formula used from now on.
	 * @param formula new colour formula
	 */
	public void setColorFormula(ColorFormula formula) {
		this.formula = formula;
	}

	/**
	 * Colours every pixel from its hit count.
	 */
	public void recalculateColoring() {
		for (int i = 0; i < hits.length; i++)
			setRGB(i % getWidth(), i / getWidth(), colorOf(hits[i]));
	}

	// Never hit is black, else the formula's colour of log(1 + hits) over log(1 + maxHits)
	private int colorOf(int h) {
		// h equal to maxHits reaches the top of the ramp. Example: maxHits 99 and h 9 give log 10
		// / log 100 = 0.5. Testing h == 0 first also avoids 0 / 0 while maxHits is 0.
		return h == 0 ? 0 : formula.getColor(Math.log(1 + h), Math.log(1 + maxHits)).getRGB();
	}

	/**
	 * Saves the image in the format of the file's extension, jpg, png or gif; any other name is written as png.
	 * @param file file to write
	 */
	public void save(File file) {
		String name = file.getName();
		// With no dot, lastIndexOf gives -1, so the whole name is taken and falls back to png. So
		// does "jpeg".
		String format = name.substring(name.lastIndexOf('.') + 1);
		// matches needs the whole extension to be jpg or gif, in any case.
		if (!format.matches("(?i)jpg|gif"))
			format = "png";
		try {
			ImageIO.write(this, format, file);
		} catch (IOException e) {
			// A failed write is only printed; callers get no exception and no result.
			System.err.println("Cannot save " + file + ": " + e.getMessage());
		}
	}
}

/*
 * Renders a sample fractal as a preview, refits it and renders afresh in steps, then checks the
 * lit area, recolouring, an empty set and saving by extension.
 */
package cz.cyrirel.fractal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

public class FractalImageTest {

	private final FractalImage image = new FractalImage();

	// Renders as FractalFrame does: a preview fitted with margin 0.9, then steps of 1000 points
	private void render(TransformationSet set) {
		// Only the bounding box of these preview points is used, since getSuggestedTransformation
		// refits it.
		image.generate(10000, new AffineTransform(400.0f, 0.0f, 0.0f, 400.0f, 0, 1), set);
		AffineTransform position = image.getSuggestedTransformation(0.9);
		// Clears the preview's hits, so only the 50000 points of the fitted transformation are
		// counted, each coloured as it lands.
		image.prepare(position);
		for (int i = 0; i < 50; i++)
			image.advance(1000, position, set, true, false);
	}

	private Rectangle litBounds() {
		Rectangle lit = null;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xffffff) != 0)
					lit = lit == null ? new Rectangle(x, y, 1, 1) : lit.union(new Rectangle(x, y, 1, 1));
		return lit;
	}

	@Test
	public void renderFitsAndCentresFractal() {
		render(TransformationSet.getSample(0));
		Rectangle lit = litBounds();
		// Height is the tighter dimension for this sample, so the lit height is near 0.9 * 600 =
		// 540 pixels.
		assertEquals(0.9 * image.getHeight(), lit.getHeight(), 10);
		assertEquals(image.getWidth() / 2.0, lit.getCenterX(), 3);
		assertEquals(image.getHeight() / 2.0, lit.getCenterY(), 3);
	}

	@Test
	public void recoloringUsesFormulaAndLogScale() {
		render(TransformationSet.getSample(0));
		image.recalculateColoring();
		int brightest = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				brightest = Math.max(brightest, image.getRGB(x, y) & 0xffffff);
		// The most hit pixel has log(1 + maxHits) over itself, so s is 1 and every channel is 255.
		assertEquals(0xffffff, brightest); // the most hit pixel is at the top of the ramp
		ColorFormula flat = new ColorFormula(); // exponent 0: the same colour at every hit count
		for (int channel = 0; channel < 3; channel++)
			flat.setParameter(channel, 0, 0);
		// Math.pow(s, 0) is 1 for every s, even 0, so every hit pixel gets red 255, green 0 and
		// blue 255.
		flat.setParameter(1, 3, 0);
		image.setColorFormula(flat);
		image.recalculateColoring();
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				int rgb = image.getRGB(x, y) & 0xffffff;
				assertTrue(Integer.toHexString(rgb), rgb == 0 || rgb == 0xff00ff);
			}
		assertEquals(0.9 * image.getHeight(), litBounds().getHeight(), 10);
	}

	@Test
	public void emptySetLeavesImageBlack() {
		render(TransformationSet.getSample(0));
		// The first render lit the image, so all black shows the second prepare cleared it and no
		// point of the empty set was counted.
		render(new TransformationSet());
		image.recalculateColoring();
		assertEquals(null, litBounds());
	}

	@Test
	public void saveWritesFormatOfExtension() throws Exception {
		render(TransformationSet.getSample(0));
		File dir = Files.createTempDirectory("fractal").toFile();
		// The JPEG reader names its format "jpeg"; bmp is neither jpg nor gif, so it is written as
		// png.
		String[][] cases = {{"a.jpg", "jpeg"}, {"a.png", "png"}, {"a.gif", "gif"}, {"a.bmp", "png"}};
		for (String[] c : cases) {
			File file = new File(dir, c[0]);
			image.save(file);
			try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
				ImageReader reader = ImageIO.getImageReaders(in).next();
				assertEquals(c[1], reader.getFormatName().toLowerCase());
				reader.setInput(in);
				assertEquals(image.getWidth(), reader.getWidth(0));
				assertEquals(image.getHeight(), reader.getHeight(0));
			}
		}
		image.save(new File(dir, "missing/a.png")); // reported, not thrown
	}
}

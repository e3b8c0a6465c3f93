package cz.cyrirel.gui;

import cz.cyrirel.fractal.ColorFormula;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Class implements color picker dialog which uses PreciseJSlider extensively
 * to allow user set some predefined color palettes
 */
public class ColorPicker extends JDialog implements ChangeListener {

	private PreciseJSlider kSlider, exponentSlider, moveSlider, ymaxSlider; // sliders to change coloring parameters
	private ColorCanvas colorView;              // canvas for displaying coloring formula
	private GradientCanvas colorGradient;       // canvas of color gradients
	private JComboBox color;                    // picker of color functions to change
	/**
	 * Identity mapping from the combo box position to the color channel index in ColorFormula.
	 */
	private final int[] colorIndices = new int[]{0, 1, 2};  // maps color picker indices to indices we use in coloring formula

	/**
	 * Creates new color picker for parent
	 * @param parent Parent frame for dialog
	 */
	public ColorPicker(Frame parent) {
		super(parent);
		initComponents();
	}

	/**
	 * Creates and lays out all dialog components
	 */
	public void initComponents() {
		// String names as colors
		String[] data = new String[]{"red", "green", "blue"};

		color = new JComboBox(data);

		kSlider = new PreciseJSlider(PreciseJSlider.HORIZONTAL, 0.0, 255.0, 0.0);
		kSlider.setMajorTickSpacing(20);
		kSlider.setMinorTickSpacing(5);
		kSlider.setPaintTicks(true);
		kSlider.addChangeListener(this);

		ymaxSlider = new PreciseJSlider(PreciseJSlider.VERTICAL, -255.0, 255.0, 255.0);
		ymaxSlider.setMajorTickSpacing(20);
		ymaxSlider.setMinorTickSpacing(5);
		ymaxSlider.setPaintTicks(true);
		ymaxSlider.addChangeListener(this);

		exponentSlider = new PreciseJSlider(PreciseJSlider.HORIZONTAL, 0.0, 10.0, 1.0);
		exponentSlider.setMajorTickSpacing(2);
		exponentSlider.setMinorTickSpacing(1);
		exponentSlider.setPaintTicks(true);
		exponentSlider.addChangeListener(this);

		moveSlider = new PreciseJSlider(PreciseJSlider.VERTICAL, 0.0, 255.0, 0.0);
		moveSlider.setMajorTickSpacing(20);
		moveSlider.setMinorTickSpacing(5);
		moveSlider.setPaintTicks(true);
		moveSlider.addChangeListener(this);

		colorView = new ColorCanvas();
		colorGradient = new GradientCanvas(colorView.getColoring());

		setLayout(new GridBagLayout());
		setResizable(false);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = .5;
		c.weighty = .5;
		add(color, c);

		c.gridx = 1;
		c.gridy = 1;
		c.weightx = .5;
		c.weighty = .5;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(exponentSlider, c);

		c.gridx = 1;
		c.gridy = 3;
		add(kSlider, c);

		c.gridx = 2;
		c.gridy = 2;
		c.fill = GridBagConstraints.VERTICAL;
		add(ymaxSlider, c);

		c.gridx = 0;
		c.gridy = 2;
		add(moveSlider, c);

		c.gridx = 1;
		c.gridy = 2;
		c.ipadx = 250;
		c.ipady = 250;
		add(colorView, c);

		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.ipady = 50;
		add(colorGradient, c);
	}

	/**
	 * Returns color function created during color picking.
	 * This method sets dialog invisible.
	 * @return Color function
	 */
	public ColorFormula getColoring() {
		setVisible(false);
		return this.colorView.getColoring();
	}

	/**
	 * Show color picker
	 */
	public void showColorPicker() {
		// The dialog is 400x400, so subtracting 200 centres it on the parent.
		setBounds(this.getParent().getX() + (this.getParent().getWidth() / 2) - 200, this.getParent().getY() + (this.getParent().getHeight() / 2) - 200, 400, 400);
		// With modality set before setVisible, the call blocks until getColoring hides the dialog.
		setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		setVisible(true);
	}

	/**
	 * Reacts to changes on slider and informs canvas and gradient to repaint itself
	 * @param e change event of a slider
	 */
	public void stateChanged(ChangeEvent e) {
		// The cast holds only because this listener is registered only on PreciseJSlider
		// instances.
		PreciseJSlider sliderSource = (PreciseJSlider) e.getSource();
		ColorFormula coloring = colorView.getColoring();

		// Parameter indices: 0 exponent, 1 horizontal move, 2 k move, 3 y max
		if (sliderSource.equals(kSlider)) {
			// k is stored negated and scaled into [-1, 0]. A slider value of 255 gives -1.
			coloring.setParameter(colorIndices[color.getSelectedIndex()], 2, -kSlider.getDoubleValue() / 255);
		} else if (sliderSource.equals(exponentSlider)) {
			coloring.setParameter(colorIndices[color.getSelectedIndex()], 0, exponentSlider.getDoubleValue());
		} else if (sliderSource.equals(moveSlider)) {
			coloring.setParameter(colorIndices[color.getSelectedIndex()], 1, moveSlider.getDoubleValue());
		} else if (sliderSource.equals(ymaxSlider)) {
			// y max is scaled into [-1, 1]. A slider value of 255 gives 1.
			coloring.setParameter(colorIndices[color.getSelectedIndex()], 3, ymaxSlider.getDoubleValue() / 255);
		}

		// Both canvases share one ColorFormula instance, so repainting both is enough to show the
		// change.
		colorView.repaint();
		colorGradient.repaint();
	}

	/**
	 * Canvas for drawing coloring formula
	 */
	private class ColorCanvas extends JPanel {

		private ColorFormula formula = new ColorFormula();

		public void paint(Graphics graphics) {
			Graphics2D g = (Graphics2D) graphics;
			int height = getHeight();
			int width = getWidth();

			// Clear color
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);

			// Get current color for each color component
			Color curr = formula.getColor(0.0, height);
			// Screen y grows downward, so a channel value of 255 maps to y = 0 (top) and 0 maps to
			// y = height.
			Point lastRed = new Point(0, height - (int) (curr.getRed() / 255d * height));
			Point lastGreen = new Point(0, height - (int) (curr.getGreen() / 255d * height));
			Point lastBlue = new Point(0, height - (int) (curr.getBlue() / 255d * height));

			// For each i get color from formula and project last point to current color
			for (double i = 1; i < width; i++) {
				// The x pixel is rescaled into [0, height) because height is the range passed to
				// getColor. For example, with width 300 and height 250, x = 150 queries 125.
				curr = formula.getColor(i / width * height, height);
				Point nextRed = new Point((int) i, height - (int) (curr.getRed() / 255d * height));
				Point nextGreen = new Point((int) i, height - (int) (curr.getGreen() / 255d * height));
				Point nextBlue = new Point((int) i, height - (int) (curr.getBlue() / 255d * height));

				g.setColor(Color.RED);
				g.drawLine(lastRed.x, lastRed.y, nextRed.x, nextRed.y);
				lastRed = nextRed;

				g.setColor(Color.GREEN);
				g.drawLine(lastGreen.x, lastGreen.y, nextGreen.x, nextGreen.y);
				lastGreen = nextGreen;

				g.setColor(Color.BLUE);
				g.drawLine(lastBlue.x, lastBlue.y, nextBlue.x, nextBlue.y);
				lastBlue = nextBlue;
			}
		}

		public ColorFormula getColoring() {
			return formula;
		}
	}

	/**
	 * Canvas for drawing gradient
	 */
	private class GradientCanvas extends JPanel {

		private ColorFormula formula = null;

		public GradientCanvas(ColorFormula coloring) {
			formula = coloring;
		}

		public void paint(Graphics g) {
			int width = getWidth();

			// Fills the background in the Graphics' current color before the per-column strokes,
			// which cover every column of the canvas.
			g.fillRect(0, 0, width, getHeight());
			for (int x = 0; x < width; x++) {
				g.setColor(formula.getColor(x, width));
				g.fillRect(x, 0, 1, getHeight());
			}
		}
	}
}

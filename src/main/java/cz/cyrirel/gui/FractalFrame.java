/*
 * Builds the main window: a fractal view fills the centre, and a settings column on the right
 * holds a six-column matrix table, preset combo boxes, dialogs for custom transforms and
 * colouring, an iteration count, and render and save buttons. A volatile state field gates most
 * actions. Rendering moves it from IDLE to PREPARING_ANIMATION, where a worker thread runs a first
 * pass and picks the view transform, and then to ANIMATING, where each repaint of the panel adds
 * 1000 points and schedules the next repaint until the requested count is reached. The panel then
 * returns to IDLE and starts an UpdateColor thread, which holds RECOLORING while the colour
 * formula is reapplied. The transformation set, colour formula and view transform are fields
 * shared between the Swing thread and these workers.
 */
package cz.cyrirel.gui;

import cz.cyrirel.fractal.ColorFormula;
import cz.cyrirel.fractal.FractalImage;
import cz.cyrirel.fractal.TransformationSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Listens to its own buttons and combo boxes, and tells them apart by the action command strings
 * set in getSettingsPane, getMatrixPane and getColorPane.
 */
public class FractalFrame extends JFrame implements ActionListener
{
   private final FractalImagePanel fractalPanel;
   private final FractalImage fractal;
   private final TransformPicker transformPicker;
   private final ColorPicker colorPicker;
   /**
    * States of the render cycle. Rendering and preset recolouring start only from IDLE, while
    * matrix editing is also allowed in RECOLORING because recolouring never reads set.
    */
   private final int IDLE = 0;
   private final int PREPARING_ANIMATION = 1;
   private final int ANIMATING = 2;
   private final int RECOLORING = 3;
   /**
    * One chooser is reused for every save, so it keeps the last directory between dialogs.
    */
   private final JFileChooser fc = new JFileChooser();
   private final String[] extensions = {"jpg","png","gif"};
   /**
    * The transformations shown in the table and rendered. Presets, the picker and each DRAW
    * replace it, and the preparing thread and paint read it.
    */
   private TransformationSet set;
   /**
    * View transform picked by the preparing thread; it must be written before state becomes
    * ANIMATING.
    */
   private AffineTransform position;
   private ColorFormula colorFormula;
   private BufferedImage histogram = null;
   private JButton draw;
   private JButton save;
   private JTable matrixTable;
   private JTextField iterationCount;
   /**
    * Points added so far and points requested. Both are touched only on the Swing thread, in
    * animateFractal and paint.
    */
   private int iter;
   private int max_iter;
   /**
    * Written by worker threads and by the Swing paint code, hence volatile.
    */
   private volatile int state;

   public FractalFrame()
   {
      fractal = new FractalImage();
      fractalPanel = new FractalImagePanel();
      state = IDLE;

      initComponents();
      transformPicker = new TransformPicker(this);
      colorPicker = new ColorPicker(this);
      fillTable();

      fc.setFileFilter(new FileNameExtensionFilter("image files (jpg,png,gif)", extensions));
   }

   public void initComponents()
   {
      setLayout(new BorderLayout());
      setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      add(fractalPanel, BorderLayout.CENTER);
      add(getSettingsPane(), BorderLayout.EAST);
   }

   /**
    * Return current fractal associated with this Frame
    *
    * @return fractal associated with this frame
    */
   public FractalImage getFractalImage()
   {
      return fractal;
   }

   /**
    * Ignored unless IDLE. It disables saving, shows the preparing message, and runs the slow
    * preparation on a new thread so the window stays responsive.
    */
   public void animateFractal(int iterations, TransformationSet fractalSet)
   {
      if (state != IDLE) return;
      set = fractalSet;
      max_iter = iterations;
      iter = 0;
      state = PREPARING_ANIMATION;
      save.setEnabled(false);
      fractalPanel.repaint();
      Thread prepareAnimationThread = new Thread()
      {
         public void run()
         {
            // Runs 10000 points under a fixed transform that scales by 400 and shifts y by 1,
            // before position is taken from getSuggestedTransformation(0.9).
            fractal.generate(10000, new AffineTransform(400.0f, 0.0f, 0.0f, 400.0f, 0, 1), set);
            position = fractal.getSuggestedTransformation(0.9);
            fractal.prepare(position);
            // Written after position, so paint, which reads the volatile state first, is
            // guaranteed to see the new position.
            state = ANIMATING;
            fractalPanel.repaint();
         }
      };
      prepareAnimationThread.start();
   }

   public void actionPerformed(ActionEvent e)
   {
      // The new set is built on the base object of the current set, so set must already be
      // non-null from a preset or the picker.
      if (e.getActionCommand().equals("DRAW")) //user clicked on "render fractal" button
      {
         TransformationSet fractalSet = new TransformationSet(set.getBaseObject());
         double[] matrix;
         // Each row is read as the six matrix entries in the column order m00, m10, m01, m11, m02,
         // m12, which is the order AffineTransform(double[]) expects.
         for (int i = 0; i < matrixTable.getRowCount(); i++)
         {
            boolean nullMatrix = true;
            matrix = new double[6];
            for (int j = 0; j < matrix.length; j++)
            {
               String val = matrixTable.getValueAt(i, j).toString();
               // Cells cleared by fillTable hold the empty string and count as 0.0, so a cleared
               // row ends the list at the all-zero check.
               if (val.equals(""))
                  val = "0.0";
               try
               {
                  matrix[j] = Double.parseDouble(val);
               }
               catch (NumberFormatException exception)
               {
                  // Any unparsable cell aborts the whole render, and set stays as it was because
                  // only the local fractalSet was changed.
                  JOptionPane.showMessageDialog(this, "You have entered invalid data into the matrix table!", "Invalid data", JOptionPane.ERROR_MESSAGE);
                  return;
               }
               if (matrix[j] != 0.0d)
                  nullMatrix = false;
            }
            //the first all-zero row ends the list of transformations
            if (nullMatrix)
               break;
            fractalSet.addTransform(new AffineTransform(matrix));
         }
         // The default text 1000000 gives 1000 paint steps of 1000 points each. A count of zero or
         // less still runs the preparation, but the first paint then ends the animation without
         // adding points.
         int count = 1000000;
         try
         {
            count = Integer.parseInt(iterationCount.getText());
         }
         catch (NumberFormatException ex)
         {
            JOptionPane.showMessageDialog(this, "You have entered invalid data into the iteration count textfield!", "Invalid data", JOptionPane.ERROR_MESSAGE);
            return;
         }
         animateFractal(count, fractalSet);
      } else if (e.getActionCommand().equals("MATRIX_PRESET_SELECTED")) //user changed matrices preset
      {
         // Allowed while recolouring because UpdateColor never reads set, but blocked while
         // preparing or animating, since both read it.
         if (state != IDLE && state != RECOLORING) return;
         JComboBox comboBox = (JComboBox) e.getSource();
         set = TransformationSet.getSample(comboBox.getSelectedIndex());
         fillTable();
      } else if (e.getActionCommand().equals("COLOR_PRESET_SELECTED")) //user changed coloring
      {
         if (state != IDLE) return;
         JComboBox comboBox = (JComboBox) e.getSource();
         // The combo index is used directly as an index into ColorFormula.presets, so that array
         // must line up with presetNames.
         colorFormula = ColorFormula.presets[comboBox.getSelectedIndex()];
         UpdateColor update = new UpdateColor();
         update.start();
      } else if (e.getActionCommand().equals("PICK")) //user wants to pick matrices graphically
      {
         if (state != IDLE && state != RECOLORING) return;
         // The dialog is application modal, so this call blocks until done hides it; only then is
         // the built set collected.
         transformPicker.showTransformPicker();
         TransformationSet newSet = transformPicker.getCreatedTransformationSet();
         if (newSet != null)
         {
            set = newSet;
            fillTable();
         }
      } else if (e.getActionCommand().equals("COLOR")) //user wants to create custom coloring
      {
         // The custom formula is stored even when busy. If the state is not IDLE, the next
         // UpdateColor applies it, such as the one paint starts when the animation ends.
         colorPicker.showColorPicker();
         colorFormula = colorPicker.getColoring();
         if (state != IDLE) return;
         UpdateColor update = new UpdateColor();
         update.start();
      } else if (e.getActionCommand().equals("SAVE")) //user wants to save the image
      {
         int returnVal = fc.showSaveDialog(this);
         if (returnVal == JFileChooser.APPROVE_OPTION)
         {
            File file = fc.getSelectedFile();
            // Asks before overwriting. Only "Yes" overwrites.
            if (file.exists())
            {
               int ret = JOptionPane.showConfirmDialog(this, "File already exists, do you want to rewrite?", "File exists", JOptionPane.YES_NO_OPTION);
               switch (ret)
               {
                  case JOptionPane.YES_OPTION:
                     file.delete();
                     break;
                  default:
                     return;
               }
            }
            fractal.save(file);
         }
      }
   }

   /**
    * Create the settings panel, initialize all components and return the panel
    */
   private JPanel getSettingsPane()
   {
      // Matrix pane in row 0, stretched and padded 70 pixels taller; colour pane in row 1;
      // iteration field in row 3; the render and save buttons side by side in row 4.
      JPanel setupPane = new JPanel(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 2;
      c.weightx = 0.5d;
      c.weighty = 0.5d;
      c.ipady = 70;
      c.fill = GridBagConstraints.BOTH;

      setupPane.add(getMatrixPane(), c);

      c.gridx = 0;
      c.gridy = 1;
      c.gridwidth = 2;
      c.ipady = 0;
      c.fill = GridBagConstraints.HORIZONTAL;

      setupPane.add(getColorPane(), c);

      JPanel iterationsPane = new JPanel(new BorderLayout());
      JLabel iterationsLabel = new JLabel("iterations: ");
      iterationCount = new JTextField("1000000");
      iterationsPane.add(iterationsLabel, BorderLayout.WEST);
      iterationsPane.add(iterationCount, BorderLayout.CENTER);
      c.gridx = 0;
      c.gridy = 3;
      c.gridwidth = 2;
      c.ipady = 0;
      c.fill = GridBagConstraints.HORIZONTAL;

      setupPane.add(iterationsPane, c);

      c.gridx = 0;
      c.gridy = 4;
      c.gridwidth = 1;
      c.ipady = 0;
      c.fill = GridBagConstraints.NONE;

      draw = new JButton("Render fractal");
      draw.setActionCommand("DRAW");
      draw.addActionListener(this);
      setupPane.add(draw, c);

      c.gridx = 1;

      save = new JButton("Save image");
      save.setActionCommand("SAVE");
      save.addActionListener(this);
      // Stays off until an animation finishes and paint enables it.
      save.setEnabled(false);

      setupPane.add(save, c);

      return setupPane;
   }

   /**
    * Create the matrix configuration panel, initialize all components and return the panel
    */
   private JPanel getMatrixPane()
   {
      JPanel matrixPane = new JPanel(new BorderLayout());
      matrixPane.setBorder(BorderFactory.createTitledBorder("transformation matrices"));
      JPanel presetPane = new JPanel(new BorderLayout());
      JComboBox matrixPreset = new JComboBox(TransformationSet.IFS_names);
      matrixPreset.setActionCommand("MATRIX_PRESET_SELECTED");
      matrixPreset.addActionListener(this);
      JLabel presetLabel = new JLabel("presets: ");
      presetPane.add(presetLabel, BorderLayout.WEST);
      presetPane.add(matrixPreset, BorderLayout.CENTER);

      String[] columnNames = {"m00", "m10", "m01", "m11", "m02", "m12"};
      // Eight rows of six columns; fillTable hardcodes these sizes.
      Object[][] data = {{0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};

      matrixTable = new JTable(data, columnNames);
      matrixTable.setDragEnabled(false);
      JScrollPane scrollPane = new JScrollPane(matrixTable);
      matrixTable.setFillsViewportHeight(true);

      JPanel buttonPane = new JPanel(new FlowLayout());

      JButton createMatrix = new JButton("matrices creation tool");
      createMatrix.setActionCommand("PICK");
      createMatrix.addActionListener(this);
      buttonPane.add(createMatrix);

      // These two calls write into matrixTable, so they must come after it is created.
      matrixPreset.setSelectedIndex(0);
      fillTable();

      matrixPane.add(presetPane, BorderLayout.NORTH);
      matrixPane.add(scrollPane, BorderLayout.CENTER);
      matrixPane.add(buttonPane, BorderLayout.SOUTH);

      return matrixPane;
   }

   /**
    * Create the color configuration panel, initialize all components and return the panel
    */
   private JPanel getColorPane()
   {
      JPanel colorPane = new JPanel(new GridBagLayout());
      colorPane.setBorder(BorderFactory.createTitledBorder("fractal coloring"));

      JPanel presetPane = new JPanel(new BorderLayout());
      JComboBox colorPreset = new JComboBox(ColorFormula.presetNames);
      colorPreset.setActionCommand("COLOR_PRESET_SELECTED");
      colorPreset.addActionListener(this);
      JLabel presetLabel = new JLabel("presets: ");
      presetPane.add(presetLabel, BorderLayout.WEST);
      presetPane.add(colorPreset, BorderLayout.CENTER);
      JPanel buttonPane = new JPanel(new FlowLayout());

      JButton createColor = new JButton("create custom coloring");
      createColor.setActionCommand("COLOR");
      createColor.addActionListener(this);
      buttonPane.add(createColor);
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0.5d;
      c.weighty = 0.5d;
      c.fill = GridBagConstraints.HORIZONTAL;
      colorPane.add(presetPane, c);

      c.weightx = 0.0d;
      c.weighty = 0.0d;
      c.gridy++;
      colorPane.add(buttonPane, c);

      return colorPane;
   }

   /**
    * Fill the table of affine transformation with correct values
    */
   private void fillTable()
   {
      // Clearing first leaves no rows behind from a longer previous set, and the empty rows end
      // the list when DRAW reads the table back.
      for (int row = 0; row < 8; row++)   //nahazeni vsech hodnot na ""
      {
         for (int column = 0; column < 6; column++)
            matrixTable.setValueAt("", row, column);
      }
      if (set == null) //nebyl vybran preset transformaci, koncim
         return;
      // Writes each transform's six entries in the same column order DRAW reads, one transform per
      // row starting at row 0.
      Iterator<AffineTransform> i = set.getTransforms().iterator();
      int row = 0;
      while (i.hasNext())
      {
         double[] flatmatrix = new double[6];
         i.next().getMatrix(flatmatrix);
         for (int column = 0; column < flatmatrix.length; column++)
            matrixTable.setValueAt(flatmatrix[column], row, column);
         row++;
      }
   }


   /**
    * Draws the fractal stretched to the panel. While ANIMATING it also drives the generation: each
    * paint adds a batch and calls repaint, so the Swing thread loops until max_iter is reached.
    */
   private class FractalImagePanel extends JPanel
   {
      public void paint(Graphics g)
      {
         if (this.getWidth() == 0 || this.getHeight() == 0) return;
         g.setColor(Color.BLACK);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         if (state == ANIMATING)
         {
            if (iter < max_iter)   //jeste nebezi 100% generovani
            {
               // Adds 1000 points per paint using the view transform chosen by the preparing
               // thread.
               fractal.advance(1000, position, set, true, false);
               iter += 1000;
               ((Graphics2D) g).drawImage(fractal, AffineTransform.getScaleInstance((double) this.getWidth() / fractal.getWidth(), (double) this.getHeight() / fractal.getHeight()), null);
               g.setColor(Color.RED);
               // 100L keeps 100 * iter within long range for large counts; for example, iter
               // 250000 of 1000000 shows 25%.
               g.drawString("generating fractal..." + (100L * iter / max_iter) + "%", 10, 20);
               // Requests the next frame, which is what keeps the animation going.
               repaint();
            } else
            {
               // At the end, saving is enabled and the colouring is recalculated on a new thread,
               // whose constructor switches the state on to RECOLORING.
               state = IDLE;
               save.setEnabled(true);
               UpdateColor update = new UpdateColor();
               update.start();
            }
         } else
         {
            ((Graphics2D) g).drawImage(fractal, AffineTransform.getScaleInstance((double) this.getWidth() / fractal.getWidth(), (double) this.getHeight() / fractal.getHeight()), null);
            if (histogram != null)
               g.drawImage(histogram, 10, 10, null);
            // Stays empty in IDLE, so no status text appears.
            String drawString = "";
            if (state == PREPARING_ANIMATION)
               drawString = "preparing animation...";
            else if (state == RECOLORING)
               drawString = "recoloring fractal...";
            g.setColor(Color.RED);
            g.drawString(drawString, 10, 20);
         }
      }
   }


   /**
    * Recolours the finished fractal off the Swing thread. Repaint runs before and after, so the
    * panel first shows the recolouring message and then the result.
    */
   private class UpdateColor extends Thread
   {
      UpdateColor()
      {
         // Set before the thread starts, so no click passes an IDLE check in between.
         state = RECOLORING;
      }

      public void run()
      {
         FractalFrame.this.repaint();
         // A null formula, as before any colour choice, keeps whatever formula the fractal already
         // has.
         if (colorFormula != null)
            fractal.setColorFormula(colorFormula);
         fractal.recalculateColoring();
         state = IDLE;
         FractalFrame.this.repaint();
      }
   }

   public static void main(String[] args)
   {
      FractalFrame frame = new FractalFrame();
      frame.setVisible(true);
      frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
   }
}

/*
 * Drives the main window from the test thread: every read or change of a component runs on the
 * event dispatch thread through onEdt, components are found by type and button text, dialogs are
 * found among showing windows and answered, and background work is awaited by polling with a 60
 * second limit. Each test starts from a fresh 1000 by 700 window and follows one job, from presets
 * through rendering, the colouring and matrix tools, to saving.
 */
package cz.cyrirel.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cz.cyrirel.fractal.FractalImage;
import cz.cyrirel.fractal.TransformationSet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives each job of the main window as its main starts it. Needs a display (xvfb-run).
 */
public class FractalFrameTest
{
   private FractalFrame frame;

   @Before
   public void start() throws Exception
   {
      // Swing components are built and shown on the event dispatch thread; onEdt blocks until that
      // is done.
      frame = onEdt(() -> new FractalFrame());
      onEdt(() ->
      {
         frame.setSize(1000, 700);
         frame.setVisible(true);
         return null;
      });
   }

   @After
   public void stop() throws Exception
   {
      onEdt(() ->
      {
         // Disposing each window keeps it out of the windows that showing searches in the next
         // test.
         frame.dispose();
         return null;
      });
   }

   private static <T> T onEdt(Callable<T> call) throws Exception
   {
      // A lambda cannot assign a local, so the result goes into a list; invokeAndWait has run the
      // call when it returns, so get(0) finds it. Calling onEdt from the event dispatch thread
      // makes invokeAndWait throw an Error.
      List<T> result = new ArrayList<>();
      SwingUtilities.invokeAndWait(() ->
      {
         try
         {
            result.add(call.call());
         }
         catch (Exception e)
         {
            // Wrapping lets a checked exception leave the Runnable; invokeAndWait rethrows it as
            // an InvocationTargetException, failing the test.
            throw new RuntimeException(e);
         }
      });
      return result.get(0);
   }

   private static void waitUntil(BooleanSupplier condition) throws Exception
   {
      long end = System.currentTimeMillis() + 60000;
      // The condition runs on the event dispatch thread so it reads Swing state consistently; each
      // failed check sleeps 50 ms until the deadline fails the assert.
      while (!onEdt(condition::getAsBoolean))
      {
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(50);
      }
   }

   private static <T> List<T> all(Container root, Class<T> type)
   {
      List<T> found = new ArrayList<>();
      // The search goes depth first through nested containers; dialogs are separate windows, so
      // showing searches them instead.
      for (Component c : root.getComponents())
      {
         if (type.isInstance(c))
            found.add(type.cast(c));
         if (c instanceof Container)
            found.addAll(all((Container) c, type));
      }
      return found;
   }

   private static AbstractButton button(Container root, String text)
   {
      return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
   }

   private JComboBox<?> combo(String firstItem)
   {
      // The combo boxes are told apart by their first item: "Sierpin triangle" for matrix presets,
      // "grayscale" for colour presets.
      return all(frame, JComboBox.class).stream().filter(c -> firstItem.equals(c.getItemAt(0))).findFirst().get();
   }

   /** The showing window that holds a component of the given type, waited for */
   private static <T> T showing(Class<T> type) throws Exception
   {
      List<T> found = new ArrayList<>();
      waitUntil(() ->
      {
         for (Window w : Window.getWindows())
            if (w.isShowing() && (type.isInstance(w) || !all(w, type).isEmpty()))
               found.add(type.isInstance(w) ? type.cast(w) : all(w, type).get(0));
         return !found.isEmpty();
      });
      return found.get(0);
   }

   /** Closes the showing message or question with an answer, or without one when answer is null */
   private static String answer(Integer answer) throws Exception
   {
      JOptionPane pane = showing(JOptionPane.class);
      return onEdt(() ->
      {
         Window dialog = SwingUtilities.getWindowAncestor(pane);
         // Title and message are returned so callers can tell which dialog appeared by its text.
         String text = ((JDialog) dialog).getTitle() + ": " + pane.getMessage();
         if (answer == null)
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
         else
            pane.setValue(answer);
         return text;
      });
   }

   private void click(String text) throws Exception
   {
      onEdt(() ->
      {
         button(frame, text).doClick();
         return null;
      });
   }

   /** Clicks a button that opens a modal dialog, without waiting for it to close */
   private static void clickLater(Container root, String text)
   {
      // doClick on a button that opens a modal dialog returns only when the dialog closes, so
      // running it later frees the test thread to find and answer the dialog.
      SwingUtilities.invokeLater(() -> button(root, text).doClick());
   }

   private int state() throws Exception
   {
      // The tests expect the private state to be 0 once a render has ended or been refused.
      Field state = FractalFrame.class.getDeclaredField("state");
      state.setAccessible(true);
      return state.getInt(frame);
   }

   private JTable table()
   {
      return all(frame, JTable.class).get(0);
   }

   private void render() throws Exception
   {
      onEdt(() ->
      {
         // The first text field holds the point count; 20000 keeps the render short beside the
         // default 1000000.
         all(frame, JTextField.class).get(0).setText("20000");
         return null;
      });
      click("Render fractal");
      // Save image becomes enabled when a render ends, so its enabling marks the end.
      waitUntil(() -> button(frame, "Save image").isEnabled());
      // The paint that ended the render has started the recolouring: wait for it
      onEdt(() -> null);
      // The recolouring thread is found among all live threads by the end of its class name and
      // joined for up to 60 seconds.
      for (Thread t : Thread.getAllStackTraces().keySet())
         if (t.getClass().getName().endsWith("$UpdateColor"))
            t.join(60000);
      assertEquals(0, state());
   }

   /** A lit pixel of the fractal image below white, as {x, y, rgb}, or null when there is none */
   private int[] litPixel()
   {
      FractalImage image = frame.getFractalImage();
      for (int x = 0; x < image.getWidth(); x++)
         for (int y = 0; y < image.getHeight(); y++)
            if ((image.getRGB(x, y) & 0xffffff) != 0 && (image.getRGB(x, y) & 0xffffff) != 0xffffff)
               return new int[] {x, y, image.getRGB(x, y)};
      return null;
   }

   private Set<List<String>> rows()
   {
      Set<List<String>> rows = new HashSet<>();
      for (int row = 0; row < table().getRowCount(); row++)
      {
         List<String> cells = new ArrayList<>();
         for (int column = 0; column < table().getColumnCount(); column++)
            cells.add(table().getValueAt(row, column).toString());
         rows.add(cells);
      }
      return rows;
   }

   private static Set<List<String>> rows(float[][] matrices, boolean blankRows)
   {
      Set<List<String>> rows = new HashSet<>();
      for (float[] matrix : matrices)
      {
         List<String> cells = new ArrayList<>();
         for (float value : matrix)
            cells.add(Double.toString(value));
         rows.add(cells);
      }
      if (blankRows)
         rows.add(List.of("", "", "", "", "", ""));
      return rows;
   }

   @Test
   public void startsWithSierpinTriangle() throws Exception
   {
      onEdt(() ->
      {
         assertEquals("Sierpin triangle", combo("Sierpin triangle").getSelectedItem());
         assertEquals(rows(TransformationSet.IFS[0], true), rows());
         assertEquals("1000000", all(frame, JTextField.class).get(0).getText());
         assertFalse(button(frame, "Save image").isEnabled());
         return null;
      });
   }

   @Test
   public void matrixPresetFillsTable() throws Exception
   {
      onEdt(() ->
      {
         // Selecting an item fires the combo's listeners at once on this thread, so the table is
         // refilled before it is read.
         combo("Sierpin triangle").setSelectedItem("fog");
         assertEquals(rows(TransformationSet.IFS[1], true), rows());
         return null;
      });
   }

   @Test
   public void renderLightsImageAndRefusesInvalidData() throws Exception
   {
      // Each pair puts a bad value in either the first matrix cell or the point count.
      String[][] mistakes = {{"abc", "1000"}, {"0.5", "x"}};
      for (String[] mistake : mistakes)
      {
         onEdt(() ->
         {
            table().setValueAt(mistake[0], 0, 0);
            all(frame, JTextField.class).get(0).setText(mistake[1]);
            return null;
         });
         clickLater(frame, "Render fractal");
         // OK_OPTION closes the error message; the refused render must leave state 0 and the image
         // black.
         assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Invalid data"));
         assertEquals(0, state());
         assertEquals(null, litPixel());
      }
      render();
      assertTrue(button(frame, "Save image").isEnabled());
      assertNotEquals(null, litPixel());
   }

   @Test
   public void colorPresetRecolors() throws Exception
   {
      render();
      int[] before = litPixel();
      onEdt(() ->
      {
         combo("grayscale").setSelectedItem("fire");
         return null;
      });
      // Recolouring runs in the background, so the test waits until the sample pixel has changed.
      waitUntil(() -> frame.getFractalImage().getRGB(before[0], before[1]) != before[2]);
      // Lets that recolouring end
      render();
      onEdt(() ->
      {
         // A render asked for while recolouring is ignored and leaves saving on
         combo("grayscale").setSelectedItem("grayscale");
         button(frame, "Render fractal").doClick(0);
         assertTrue(button(frame, "Save image").isEnabled());
         return null;
      });
   }

   @Test
   public void customColoringRecolors() throws Exception
   {
      render();
      int[] before = litPixel();
      clickLater(frame, "create custom coloring");
      ColorPicker picker = showing(ColorPicker.class);
      onEdt(() ->
      {
         // y max of red down to 0
         for (PreciseJSlider slider : all(picker, PreciseJSlider.class))
            if (slider.getDoubleMinimum() < 0)
               slider.setDoubleValue(0);
         picker.dispatchEvent(new WindowEvent(picker, WindowEvent.WINDOW_CLOSING));
         return null;
      });
      // With y max 0, red is 255 * k = 0, so the old colour with its red byte masked out by
      // 0xff00ffff is expected.
      waitUntil(() -> frame.getFractalImage().getRGB(before[0], before[1]) == (before[2] & 0xff00ffff));
   }

   /** Drags from (fromX, fromY) to (toX, toY), measured from the canvas centre */
   private static void drag(Component canvas, int fromX, int fromY, int toX, int toY) throws Exception
   {
      onEdt(() ->
      {
         int x = canvas.getWidth() / 2;
         int y = canvas.getHeight() / 2;
         // Only a press and one drag are sent, with no release; the drag carries the first
         // button's down mask as a held button would.
         canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, x + fromX, y + fromY, 1, false));
         canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, x + toX, y + toY, 0, false));
         return null;
      });
   }

   @Test
   public void matricesCreationToolFillsTable() throws Exception
   {
      clickLater(frame, "matrices creation tool");
      TransformPicker picker = showing(TransformPicker.class);
      Component canvas = picker.getContentPane().getComponent(1);
      // Before the first add there is nothing to move
      onEdt(() ->
      {
         button(picker, "move").doClick();
         return null;
      });
      drag(canvas, 0, 0, 50, 50);
      onEdt(() ->
      {
         button(picker, "add").doClick();
         button(picker, "scale").doClick();
         return null;
      });
      // From (100,100) to (50,50) halves the distance to the centre, matching the 0.5 entries of
      // the first expected matrix.
      drag(canvas, 100, 100, 50, 50);
      onEdt(() ->
      {
         button(picker, "add").doClick();
         return null;
      });
      clickLater(picker, "done");
      // Done is refused with a message containing "not valid", and the picker must stay open.
      assertTrue(answer(JOptionPane.OK_OPTION).contains("not valid"));
      // An empty call lets the message's closing finish before the picker is checked.
      onEdt(() -> null);
      assertTrue(picker.isShowing());
      // From (100,100) to (25,25) quarters the distance, matching the 0.25 entries of the second
      // expected matrix.
      drag(canvas, 100, 100, 25, 25);
      onEdt(() ->
      {
         button(picker, "rot").doClick();
         return null;
      });
      // A quarter turn the way the mouse goes, then a drag from the centre that turns nothing
      drag(canvas, 100, 0, 0, 100);
      drag(canvas, 0, 0, 100, 0);
      clickLater(picker, "done");
      waitUntil(() -> !picker.isShowing());
      // The text of -0.0f is "-0.0", not "0.0", so the sign of the zero left by the turn matters.
      float[][] created = {{0.5f, 0, 0, 0.5f, 0, 0}, {0, 0.25f, -0.25f, -0.0f, 0, 0}};
      // The click on done runs later, so the table is polled until it holds both matrices and a
      // blank row.
      waitUntil(() -> rows().equals(rows(created, true)));
   }

   private void save(File file) throws Exception
   {
      clickLater(frame, "Save image");
      JFileChooser chooser = showing(JFileChooser.class);
      onEdt(() ->
      {
         // The chooser's first text field is taken as its file name field, and its approve button
         // is found by the text its look and feel gives.
         all(chooser, JTextField.class).get(0).setText(file.getPath());
         button(chooser, chooser.getUI().getApproveButtonText(chooser)).doClick();
         return null;
      });
   }

   @Test
   public void saveWritesImageAndAsksBeforeOverwriting() throws Exception
   {
      render();
      File file = new File(Files.createTempDirectory("fractal").toFile(), "fractal.png");
      save(file);
      // The save starts from a later click, so the file is polled until it has content.
      waitUntil(() -> file.length() > 0);
      assertEquals(frame.getFractalImage().getWidth(), ImageIO.read(file).getWidth());
      assertEquals(frame.getFractalImage().getHeight(), ImageIO.read(file).getHeight());
      byte[] old = {1, 2, 3};
      // Three known bytes replace the image so that any write over them would show.
      Files.write(file.toPath(), old);
      // Both a No answer and closing the question without one must leave the file as it was.
      Integer[] answers = {JOptionPane.NO_OPTION, null};
      for (Integer answer : answers)
      {
         save(file);
         assertTrue(answer(answer).startsWith("File exists"));
         // An empty call lets events queued by the answer run before the file is read.
         onEdt(() -> null);
         assertArrayEquals(old, Files.readAllBytes(file.toPath()));
      }
   }
}

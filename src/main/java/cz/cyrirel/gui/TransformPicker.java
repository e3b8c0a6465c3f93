/*
 * Provides a modal dialog in which the user builds an affine transformation set by hand. The
 * canvas draws a base polygon centred on the panel. Each add commits the polygon being edited, if
 * any, and starts a fresh one, and the rotate, scale and move buttons choose what a mouse drag
 * changes. A transform is accepted only while the summed areas of all committed copies stay within
 * the base polygon's area, which is shown as a percentage while editing. Done commits the last
 * edit and hides the dialog; getCreatedTransformationSet then hands out the set and resets the
 * canvas for the next use.
 */
package cz.cyrirel.gui;

import cz.cyrirel.fractal.TransformationSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class TransformPicker extends JDialog implements ActionListener
{
   private JButton add;
   private JButton rotate;
   private JButton scale;
   private JButton move;
   private JButton done;
   private PickerCanvas picker;
   private TransformationSet createdTransformation = null;
   /**
    * Drag modes for PickerCanvas; action 0, set by flush, matches no case, so drags change
    * nothing.
    */
   private static final int ROTATE = 1;
   private static final int SCALE = 2;
   private static final int MOVE = 3;

   public TransformPicker(Frame parent)
   {
      super(parent);
      this.setResizable(false);
      this.setLayout(new BorderLayout());
      JPanel controlPanel = new JPanel();
      controlPanel.setLayout(new FlowLayout());
      add = new JButton("add");
      add.setActionCommand("add");
      add.addActionListener(this);
      rotate = new JButton("rot");
      rotate.setActionCommand("rot");
      rotate.addActionListener(this);
      scale = new JButton("scale");
      scale.setActionCommand("scale");
      scale.addActionListener(this);
      move = new JButton("move");
      move.setActionCommand("move");
      move.addActionListener(this);
      done = new JButton("done");
      done.setActionCommand("done");
      done.addActionListener(this);
      controlPanel.add(add);
      controlPanel.add(rotate);
      controlPanel.add(scale);
      controlPanel.add(move);
      controlPanel.add(done);
      picker = new PickerCanvas();
      add(controlPanel, BorderLayout.NORTH);
      add(picker, BorderLayout.CENTER);
      // The window's close button does nothing, so only done, after a valid commit, hides the
      // dialog.
      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
   }

   public void showTransformPicker()
   {
      // The dialog is 400x400, so a shift by 200 centres it on the parent.
      this.setBounds(this.getParent().getX() + this.getParent().getWidth() / 2 - 200, this.getParent().getY() + this.getParent().getHeight() / 2 - 200, 400, 400);
      // Restored on each show because done switches the dialog to modeless before hiding it. Being
      // application modal, setVisible blocks the caller until then.
      this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setVisible(true);
   }

   public TransformationSet getCreatedTransformationSet()
   {
      // The canvas's set is taken before flush replaces it with a new empty one, so later edits no
      // longer change the returned set.
      createdTransformation = picker.getTransformationSet();
      if (createdTransformation != null)
         picker.flush();
      setVisible(false);
      return createdTransformation;
   }

   public void actionPerformed(ActionEvent e)
   {
      if (e.getActionCommand().equals("add"))
      {
         picker.addTransform();
      } else if (e.getActionCommand().equals("rot"))
      {
         picker.setAction(ROTATE);
      } else if (e.getActionCommand().equals("scale"))
      {
         picker.setAction(SCALE);
      } else if (e.getActionCommand().equals("move"))
      {
         picker.setAction(MOVE);
      } else if (e.getActionCommand().equals("done"))
      {
         // A false result means the last polygon was too large, and the dialog stays open so the
         // user can shrink it.
         if (picker.dialogClosing())
         {
            this.setModalityType(Dialog.ModalityType.MODELESS);
            setVisible(false);
         }
      }
   }

   /**
    * Edits one polygon at a time in coordinates centred on the panel. translation, scale and theta
    * describe the polygon being edited, current_size sums the areas already committed, and
    * max_size is the base polygon's area.
    */
   private class PickerCanvas extends JPanel implements MouseListener, MouseMotionListener
   {
      private TransformationSet transforms;
      private AffineTransform translation, scale;
      private Polygon current_polygon, base;
      private int action, press_x, press_y, vertices, radius;
      private double max_size, current_size, theta;

      public PickerCanvas()
      {
         addMouseListener(this);
         addMouseMotionListener(this);
         vertices = 8;
         radius = 50;
         flush();
      }

      /**
       * Concatenation applies the last factor first, so a point is rotated, then scaled, then
       * translated. For example, theta pi/2, scale 2 and translation (10,0) send (1,0) to (0,1),
       * then (0,2), then (10,2).
       */
      private AffineTransform createConcatenated()
      {
         AffineTransform current_transform = new AffineTransform();
         if (translation != null)
            current_transform.concatenate(translation);
         if (scale != null)
            current_transform.concatenate(scale);
         current_transform.rotate(theta);
         return current_transform;
      }

      /**
       * The first call only creates the polygon to edit and has nothing to commit. Later calls
       * commit the edited transform if its area fits in what remains of max_size, then start a
       * fresh polygon with identity translation and scale and no rotation. For example, with
       * max_size 100 and current_size 60, area 30 is accepted and raises current_size to 90, while
       * area 50 is rejected.
       */
      public boolean addTransform()
      {
         AffineTransform current_transform = null;
         if (current_polygon != null)
         {
            current_transform = createConcatenated();
            double this_size = TransformationSet.area(current_polygon, current_transform);
            if (this_size + current_size > max_size)
            {
               JOptionPane.showMessageDialog(this, "This transformation is not valid, make the transformed object smaller!!!");
               // Rejection returns before the reset, so the polygon and its transform stay for
               // further editing.
               return false;
            }
            current_size += this_size;
         }
         current_polygon = TransformationSet.generatePolygon(vertices, radius);
         if (current_transform != null)
            transforms.addTransform(current_transform);
         translation = new AffineTransform();
         theta = 0;
         scale = new AffineTransform();
         repaint();
         return true;
      }

      /**
       * Returns true with nothing to commit when no edit is open, shown by the null fields that
       * flush or a previous close leave. Otherwise it commits the edit and clears those fields
       * again, or returns false if the area check fails.
       */
      public boolean dialogClosing()
      {
         if (translation == null && theta == 0 && scale == null)
            return true;
         if (addTransform())
         {
            translation = null;
            theta = 0;
            scale = null;
            return true;
         } else
            return false;
      }

      public void setAction(int action)
      {
         this.action = action;
      }

      public void paint(Graphics graphics)
      {
         Graphics2D g = (Graphics2D) graphics;
         g.setColor(Color.WHITE);
         g.fillRect(0, 0, getWidth(), getHeight());
         // Moves the origin to the centre to match the mouse coordinates used in mousePressed and
         // mouseDragged.
         g.translate(getWidth() / 2, getHeight() / 2);
         g.setColor(Color.CYAN);
         g.draw(new Area(base));
         g.setColor(Color.BLUE);
         // Committed transforms are drawn applied to current_polygon; the first add creates that
         // polygon before anything is committed.
         Iterator<AffineTransform> iter = transforms.getTransforms().iterator();
         while (iter.hasNext())
         {
            AffineTransform at = iter.next();
            g.draw(new Area(current_polygon).createTransformedArea(at));
         }
         if (current_polygon != null)
         {
            AffineTransform current_transform = createConcatenated();
            g.setColor(Color.BLACK);
            double area = TransformationSet.area(current_polygon, current_transform);
            // Share of the area budget with this edit included, cut to one decimal by string
            // slicing; for example, 37.5621 shows as 37.5.
            String per = (current_size + area) / max_size * 100 + "";
            per = per.substring(0, per.indexOf(".")) + per.substring(per.indexOf("."), per.indexOf(".") + 2);
            g.drawString(per, 10, 10);
            // Green while under the budget, red at or over it.
            if (current_size + area < max_size)
               g.setColor(Color.GREEN);
            else
               g.setColor(Color.RED);
            g.draw(new Area(current_polygon).createTransformedArea(current_transform));
         }
      }

      public TransformationSet getTransformationSet()
      {
         return transforms;
      }

      public void flush()
      {
         // Resets to an empty set with no edit open; action becomes 0, so drags do nothing until a
         // mode is chosen again.
         press_y = press_x = action = 0;
         current_size = max_size = 0;
         translation = null;
         theta = 0;
         scale = null;
         base = TransformationSet.generatePolygon(vertices, radius);
         // The base polygon's area is the budget addTransform checks against.
         max_size = TransformationSet.area(base, null);
         transforms = new TransformationSet(base);
         current_polygon = null;
      }

      public void mouseClicked(MouseEvent e)
      {
      }

      public void mouseEntered(MouseEvent e)
      {
      }

      public void mouseExited(MouseEvent e)
      {
      }

      public void mousePressed(MouseEvent e)
      {
         // Stored relative to the panel centre; each drag measures from this point.
         press_x = e.getX() - getWidth() / 2;
         press_y = e.getY() - getHeight() / 2;
      }

      public void mouseReleased(MouseEvent e)
      {
      }

      public void mouseDragged(MouseEvent e)
      {
         // Nothing is edited before the first add, and translation and scale are still null.
         if (current_polygon == null)
            return;
         int x = e.getX() - getWidth() / 2;
         int y = e.getY() - getHeight() / 2;
         Point2D pressPoint = new Point(press_x, press_y);
         Point2D currentPoint = new Point(x, y);
         switch (action)
         {
            case ROTATE:
               //COMPUTE CURRENT ROTATION FROM ABSOLUTE ROTATION
               double thetaA = Math.atan2(press_y, press_x);
               // Adds the change in angle about the centre; for example, dragging from (50,0) to
               // (0,50) increases theta by pi/2.
               double thetaB = Math.atan2(y, x);
               theta += thetaB - thetaA;
               break;
            case SCALE:
               // Scales each axis by the ratio of the new coordinate to the old; for example,
               // (20,10) to (40,10) doubles x and keeps y. Any zero coordinate skips the step,
               // which avoids dividing by zero or collapsing an axis.
               if (currentPoint.getX() != 0 && currentPoint.getY() != 0 && pressPoint.getX() != 0 && pressPoint.getY() != 0)
                  scale.scale(currentPoint.getX() / pressPoint.getX(), currentPoint.getY() / pressPoint.getY());
               break;
            case MOVE:
               // Translation is applied last, so the shift is in panel pixels and follows the
               // pointer exactly.
               translation.translate(currentPoint.getX() - pressPoint.getX(), currentPoint.getY() - pressPoint.getY());
               break;
         }
         // The current point becomes the next reference, so each event applies only the change
         // since the previous one.
         press_x = x;
         press_y = y;
         repaint();
      }

      public void mouseMoved(MouseEvent e)
      {
      }
   }

}

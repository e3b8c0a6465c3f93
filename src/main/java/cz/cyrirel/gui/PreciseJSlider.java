/*
 * Lets a JSlider work with doubles by storing each value as an int scaled by 100, which gives two
 * decimal places.
 */
package cz.cyrirel.gui;

import javax.swing.JSlider;

public class PreciseJSlider extends JSlider
{

   /**
    * Conversions truncate toward zero: 0.257 is stored as 25 and reads back as 0.25.
    */
   private final double PRECISION = 100;

   public PreciseJSlider(double min, double max, double val)
   {
      this(HORIZONTAL, min, max, val);
   }

   public PreciseJSlider(int orientation, double min, double max, double val)
   {
      super(orientation);
      this.setDoubleMinimum(min);
      this.setDoubleMaximum(max);
      // The value is set last, so JSlider clamps it into the new range rather than the default 0
      // to 100.
      this.setDoubleValue(val);
   }

   public double getDoubleMaximum()
   {
      return this.getMaximum() / PRECISION;
   }

   public double getDoubleMinimum()
   {
      return this.getMinimum() / PRECISION;
   }

   public double getDoubleValue()
   {
      return this.getValue() / PRECISION;
   }

   public void setDoubleMaximum(double max)
   {
      this.setMaximum((int) (max * PRECISION));
   }

   public void setDoubleMinimum(double min)
   {
      this.setMinimum((int) (min * PRECISION));
   }

   public void setDoubleValue(double val)
   {
      this.setValue((int) (val * PRECISION));
   }

   public void setMajorTickSpacing(int tick)
   {
      // Spacing is given in whole double units: a tick of 1 becomes 100 int steps, marking every
      // 1.0.
      super.setMajorTickSpacing((int) (tick * PRECISION));
   }

   public void setMinorTickSpacing(int tick)
   {
      super.setMinorTickSpacing((int) (tick * PRECISION));
   }

}

/*
 * Holds a fixed table of fourteen three-point sets, indexed 0 to 13 by row. In every row the first
 * two points share one y value, and the third lies between them in x and further down, with a
 * larger y.
 */
package com.km.faceswap.animalmask;

import android.graphics.Point;

public class MaskPointTable {
  /**
   * Read by row index and then by point index 0 to 2; the array and its Point objects are shared
   * by every caller that reads them.
   */
  public static final Point[][] points = {
      // 0
    {
      new Point(103, 136), new Point(187, 136), new Point(136, 249)
    },
    
    // 1
    {
      new Point(115,118), new Point(187,118), new Point(151,216)
    },
    
    // 2
    {
      new Point(109,141), new Point(187,141), new Point(144,250)
    },
    
    // 3
    {
      new Point(107,105), new Point(180,105), new Point(140,191)
    },
    
    // 4
    {
      new Point(101,180), new Point(200,180), new Point(152,268)
    },
    
    // 5
    {
      new Point(116,155), new Point(190,155), new Point(145,255)
    },
    
    // 6
    {
      new Point(101,103), new Point(203,103), new Point(150,208)
    },
    
    // 7
    {
      new Point(107,154), new Point(194,154), new Point(155,234)
    },
    
    // 8
    {
      new Point(114,137), new Point(204,137), new Point(161,263)
    },
    
    // 9
    {
      new Point(110,131), new Point(204,131), new Point(166,229)
    },
    
    // 10
    {
      new Point(106,170), new Point(198,170), new Point(150,270)
    },
    
    // 11
    {
      new Point(105,150), new Point(191,150), new Point(145,245)
    },
    
    // 12
    {
      new Point(92,110), new Point(208,110), new Point(150,250)
    },
    
    // 13
    {
      new Point(107,134), new Point(194,134), new Point(150,197)
    }
    };
}

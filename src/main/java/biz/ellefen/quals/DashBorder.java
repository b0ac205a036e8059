/*
 * Paints a one-pixel dashed rectangle (five pixels on, five off) in a fixed blue around a
 * component, instead of the solid line LineBorder would draw.
 */
package biz.ellefen.quals;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.border.LineBorder;

public class DashBorder extends LineBorder
{
    private BasicStroke stroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1, new float[] {5,5}, 0);
    private static Color ddBlue = new Color(0x109cef);

    public DashBorder()
    {
        super(ddBlue);
    }

    public void paintBorder(Component c,Graphics graph, int x, int y, int w, int h)
    {
        // Drawing on a copy keeps the dashed stroke from leaking into later painting; dispose
        // releases that copy.
        Graphics2D g = (Graphics2D)graph.create();
        g.setStroke(stroke);
        g.setColor(lineColor);
        g.drawRect(x,y,w-1,h-1);
        g.dispose();
    }
}

/*
 * Image button that, after normal button painting, draws a white bold text caption centred over
 * its image.
 */
package biz.ellefen.quals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class QualsButton extends JButton
{
    private static Font labelFont=new Font("SansSerif",Font.BOLD,12);
    private String value;

    public QualsButton(ImageIcon image, int val)
    {
        super(image);
        // The int becomes its decimal text, e.g. 300 gives "300".
        value=val+"";
    }

    public QualsButton(ImageIcon image, String val)
    {
        super(image);
        value=val;
    }

    public void paint(Graphics graph)
    {
        super.paint(graph);
        Graphics2D g=(Graphics2D)graph;
        g.setFont(labelFont);
        g.setColor(Color.WHITE);
        FontRenderContext frc =  g.getFontRenderContext();
        Rectangle2D bounds = labelFont.getStringBounds(value,frc);

        Dimension d=getSize();

        // Horizontal centring subtracts the text width; the baseline sits half the text height
        // below the middle, e.g. a 60-pixel-high button and 14-pixel-high text give y = 37.
        float x=(float)((d.width-bounds.getWidth())/2);
        float y=(float)((d.height+bounds.getHeight())/2);

        g.drawString(value,x,y);
    }
}

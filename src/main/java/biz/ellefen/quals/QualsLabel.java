/*
 * Paints the label's image, then draws its text over it as one bold white word per line, centered
 * horizontally and as a block vertically; each word's bounds are measured first so the total
 * height is known before drawing.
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
import javax.swing.JLabel;

public class QualsLabel
    extends JLabel
{
    private static Font labelFont = new Font( "SansSerif", Font.BOLD, 12 );
    private String[] parts;

    public QualsLabel( ImageIcon image, String lbl )
    {
        super( image );
        // Splitting on a single space means each extra space yields an empty word that still takes
        // a line.
        parts = lbl.split( " " );
    }

    public void paint( Graphics g )
    {
        super.paint(g);

        Graphics2D g2 = (Graphics2D) g;
        
        g2.setFont( labelFont );
        g2.setColor(Color.WHITE);

        FontRenderContext frc = g2.getFontRenderContext();
        Dimension size = this.getSize();

        float x = 0;
        float y = 0;

        Rectangle2D[] bounds = new Rectangle2D[ parts.length ];
        float totalHeight = 0;
        for ( int i = 0; i < parts.length; ++i )
        {
            bounds[i] = labelFont.getStringBounds(parts[i], frc);
            totalHeight += bounds[i].getHeight();
        }

        // Center the block of words vertically, one word per line
        y = (size.height - totalHeight) / 2.0F;

        // For example, with height 60 and two words 15 high, y starts at 15, so the baselines fall
        // at 30 and 45.
        for ( int i = 0; i < parts.length; ++i )
        {
            x = (float) ((size.width - bounds[i].getWidth()) / 2.0);
            y += bounds[i].getHeight();
            g2.drawString( parts[i], x, y );
        }
    }
}

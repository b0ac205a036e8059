package biz.ellefen.quals;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Desktop;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JFrame;

/**
 * The host's part for the applet when main runs it in a window instead of a browser: the window's
 * title is the status line, and documents open in the desktop's browser.
 */
public class QualsAppletStub
    implements AppletStub, AppletContext
{
    /**
     * The window whose title serves as the status line.
     */
    private JFrame frame;

    public QualsAppletStub( JFrame frame )
    {
        this.frame = frame;
    }

    public void showStatus( String status )
    {
        // A null status is passed to the title as it is.
        frame.setTitle( status );
    }

    public void showDocument( URL url )
    {
        showDocument( url, "_blank" );
    }

    /**
     * The target is ignored: every document opens in the desktop's browser, and a failed browse is
     * dropped without notice.
     */
    public void showDocument( URL url, String target )
    {
        try
        {
            Desktop.getDesktop().browse( url.toURI() );
        }
        catch ( Exception e )
        {
        }
    }

    public AppletContext getAppletContext()
    {
        // The stub is its own context.
        return this;
    }

    /** main hands the server's address and port to the applet itself */
    public String getParameter( String name )
    {
        return null;
    }

    public boolean isActive()
    {
        // Always active, even after the window closes.
        return true;
    }

    public URL getDocumentBase()
    {
        // Applet code that resolves relative URLs against this base gets null.
        return null;
    }

    public URL getCodeBase()
    {
        return null;
    }

    public void appletResize( int width, int height )
    {
    }

    public AudioClip getAudioClip( URL url )
    {
        return null;
    }

    public Image getImage( URL url )
    {
        return null;
    }

    public Applet getApplet( String name )
    {
        return null;
    }

    public Enumeration<Applet> getApplets()
    {
        return Collections.emptyEnumeration();
    }

    public void setStream( String key, InputStream stream )
    {
    }

    public InputStream getStream( String key )
    {
        return null;
    }

    public Iterator<String> getStreamKeys()
    {
        return Collections.emptyIterator();
    }
}

/*
 * Drives the board window end to end. Before each test, startServer launches
 * stubs/QualsServer.java as a child process on a free port, and stopAll tears everything down
 * afterwards, so every test talks to a fresh server with empty sessions and zero scores. Each test
 * opens boards through QualsBoard.main, acts on them as a user would, and reads private fields by
 * reflection to check what the board shows. The click, logIn and answer helpers run actions on the
 * Swing event thread. The ask helper talks to the server over a raw socket to check session state
 * from outside the board.
 */
package biz.ellefen.quals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What a user does on the board, opened by QualsBoard.main against the stand-in server of
 * stubs/, started as its own process.
 */
class QualsBoardTest
{
    /** The stand-in's board for a new team: the cells of stubs/quals.txt that hold a question */
    static final String NEW_BOARD = "111000010100000001000000000010";

    /**
     * The server's port, chosen once in startServer and reused when
     * logsInAgainWhenTheSessionIsLost restarts the server, so the address a board was opened with
     * stays valid.
     */
    int port;
    Process server;
    /**
     * Every window that open has found, so stopAll can close each one; updatesPeriodically removes
     * a window that it disposes itself.
     */
    List<JFrame> frames = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception
    {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // child process can bind the same number.
        try ( ServerSocket free = new ServerSocket( 0 ) )
        {
            port = free.getLocalPort();
        }
        startServerProcess();
    }

    void startServerProcess() throws Exception
    {
        // The child runs on the java binary of the JVM running the tests; given a .java file, that
        // binary compiles and runs the single source file.
        String java = Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString();
        // Stderr is merged into stdout, so the one line read below may be either the listening
        // message or an early error.
        server = new ProcessBuilder( java, "stubs/QualsServer.java", "" + port, "stubs/quals.txt" )
            .redirectErrorStream( true ).start();
        // the stand-in prints one line once it listens
        assertNotNull( new BufferedReader( new InputStreamReader( server.getInputStream() ) ).readLine() );
    }

    @AfterEach
    void stopAll() throws Exception
    {
        for ( JFrame frame : frames )
        {
            QualsBoard board = (QualsBoard) frame.getContentPane();
            // Boards whose client field is null are only disposed, without destroy.
            if ( get( board, "client" ) != null )
                board.destroy();
            frame.dispose();
        }
        // Waiting for the process to end lets the next test's server start without the old one
        // still running.
        server.destroy();
        server.waitFor();
    }

    /** Opens a board as the program does, and returns it */
    QualsBoard open() throws Exception
    {
        // main opens its own window and does not return the board, so the new window is looked up
        // among all frames.
        QualsBoard.main( new String[] { "127.0.0.1", "" + port } );
        for ( Frame frame : Frame.getFrames() )
        {
            // The frames check skips windows opened by earlier calls in the same test. In
            // updatesPeriodically, for example, the second call must return carol's board, not
            // alice's.
            if ( frame.isDisplayable() && !frames.contains( frame ) && frame instanceof JFrame
                 && ( (JFrame) frame ).getContentPane() instanceof QualsBoard )
            {
                frames.add( (JFrame) frame );
                return (QualsBoard) ( (JFrame) frame ).getContentPane();
            }
        }
        // fail always throws; returning its generic result lets the method end without a separate
        // throw.
        return fail( "main opened no window" );
    }

    @SuppressWarnings( "unchecked" )
    static <T> T get( Object owner, String name ) throws Exception
    {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses. So
        // get on a square for value works only because the squares' class declares that field
        // itself.
        Field field = owner.getClass().getDeclaredField( name );
        field.setAccessible( true );
        // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller, not
        // here.
        return (T) field.get( owner );
    }

    static QualsClient client( QualsBoard board ) throws Exception
    {
        return get( board, "client" );
    }

    static JButton square( QualsBoard board, int row, int col ) throws Exception
    {
        return ( (JButton[][]) get( board, "board" ) )[row][col];
    }

    static String states( QualsBoard board ) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        // Flattens buttonStates row by row into one digit string, the same row-major layout as the
        // server's board reply, so it can be compared with NEW_BOARD. For example, cell (1,1)
        // lands at index 1*6+1 = 7.
        for ( byte[] row : (byte[][]) get( board, "buttonStates" ) )
            for ( byte state : row )
                sb.append( state );
        return sb.toString();
    }

    static String text( QualsBoard board, String name ) throws Exception
    {
        Object component = get( board, name );
        // Editor panes hold HTML, so the document's text is read; getText would return the markup
        // as well.
        if ( component instanceof JEditorPane )
        {
            JEditorPane pane = (JEditorPane) component;
            return pane.getDocument().getText( 0, pane.getDocument().getLength() );
        }
        return ( (JLabel) component ).getText();
    }

    /** Clicks as a person does, on the event thread */
    static void click( JButton button ) throws Exception
    {
        // invokeAndWait returns only after the click's listeners have run on the event thread, so
        // the assertions that follow see their effects.
        SwingUtilities.invokeAndWait( button::doClick );
    }

    static void logIn( QualsBoard board, String name, String password ) throws Exception
    {
        ( (JTextField) get( board, "user" ) ).setText( name );
        ( (JPasswordField) get( board, "pass" ) ).setText( password );
        click( get( board, "loginButton" ) );
    }

    static void answer( QualsBoard board, String answer ) throws Exception
    {
        ( (JTextField) get( board, "answer" ) ).setText( answer );
        click( get( board, "submit" ) );
    }

    static boolean shows( QualsBoard board, String panel ) throws Exception
    {
        // A panel counts as shown when its parent is rightPanel.
        return ( (JPanel) get( board, panel ) ).getParent() == get( board, "rightPanel" );
    }

    /** Sends one command straight to the stand-in and returns the first line of its reply */
    String ask( String... lines ) throws Exception
    {
        // The server handles one command per connection, so each ask opens its own socket,
        // separate from the board's client.
        try ( Socket s = new Socket( "127.0.0.1", port ) )
        {
            PrintStream ps = new PrintStream( s.getOutputStream(), true );
            for ( String line : lines )
                ps.println( line );
            // Only the first reply line is read, which carries the status code: for example 401
            // for an unknown cookie, or 205 for a live session.
            return new BufferedReader( new InputStreamReader( s.getInputStream() ) ).readLine();
        }
    }

    @Test
    void opensTheBoard() throws Exception
    {
        QualsBoard board = open();

        // The grid holds 6 header labels, then the 30 squares row by row, so square (row, col) is
        // component 6 + row*6 + col; for example, (2,3) is component 6+12+3 = 21.
        Component[] grid = ( (JPanel) get( board, "buttonBoard" ) ).getComponents();
        assertEquals( 36, grid.length );
        for ( int i = 0; i < 6; ++i )
            assertTrue( grid[i] instanceof QualsLabel );
        for ( int row = 0; row < 5; ++row )
        {
            for ( int col = 0; col < 6; ++col )
            {
                assertSame( square( board, row, col ), grid[6 + row * 6 + col] );
                // A row's value is (row+1)*100, the same points the server adds when that row's
                // question is answered correctly.
                assertEquals( "" + ( row + 1 ) * 100, get( square( board, row, col ), "value" ) );
                assertFalse( square( board, row, col ).isEnabled() );
            }
        }
        assertEquals( "Score: 0", text( board, "scoreLabel" ) );
        assertTrue( shows( board, "loginPanel" ) );

        // the score's border is dashed: its top edge is drawn in part
        JLabel score = get( board, "scoreLabel" );
        // Only the outer border is painted, onto a 40 by 10 image. Top-row pixels that differ from
        // the centre pixel at (20,5), which the border does not reach, are counted as drawn: a
        // solid line would give 40, and no line would give 0.
        BufferedImage image = new BufferedImage( 40, 10, BufferedImage.TYPE_INT_RGB );
        ( (CompoundBorder) score.getBorder() ).getOutsideBorder().paintBorder( score, image.getGraphics(), 0, 0, 40, 10 );
        int drawn = 0;
        for ( int x = 0; x < 40; ++x )
            drawn += image.getRGB( x, 0 ) == image.getRGB( 20, 5 ) ? 0 : 1;
        assertTrue( drawn > 0 && drawn < 40, drawn + " of 40" );
    }

    @Test
    void logsIn() throws Exception
    {
        QualsBoard board = open();
        // A wrong password is tried through the client directly, before the real login through the
        // form.
        assertFalse( client( board ).login( "alice", "wrong" ) );

        logIn( board, "alice", "wonderland" );

        // The board states match what the server sends for a team with nothing solved and nothing
        // chosen.
        assertEquals( NEW_BOARD, states( board ) );
        assertTrue( square( board, 0, 0 ).isEnabled() );
        assertFalse( square( board, 4, 5 ).isEnabled() );
        assertTrue( text( board, "scores" ).contains( "Hatters 0" ) );
        assertEquals( "Rabbits Score: 0", text( board, "scoreLabel" ) );
        assertEquals( "Logged in as: alice", text( board, "whoLabel" ) );
        assertTrue( shows( board, "questionPanel" ) );
        // Login leaves the client's updater thread running; logsOut expects the field to be null
        // again afterwards.
        assertTrue( ( (Thread) get( client( board ), "updater" ) ).isAlive() );
    }

    @Test
    void sendsForgottenPassword() throws Exception
    {
        QualsClient client = client( open() );
        // carol is a user in the data file and nobody is not.
        assertTrue( client.forgotPass( "carol" ) );
        assertFalse( client.forgotPass( "nobody" ) );
    }

    @Test
    void choosesASquare() throws Exception
    {
        QualsBoard board = open();
        logIn( board, "alice", "wonderland" );

        click( square( board, 1, 1 ) );

        assertTrue( text( board, "questionText" ).contains( "16 bytes" ) );
        // Choosing (1,1) marks index 1*6+1 = 7 as current, digit 5.
        assertEquals( '5', states( board ).charAt( 7 ) );
        assertEquals( new Point( 1, 1 ), board.current );
        // a square without a question gives none
        assertNull( client( board ).choose( 4, 5 ) );
    }

    @Test
    void answers() throws Exception
    {
        QualsBoard board = open();
        logIn( board, "alice", "wonderland" );
        click( square( board, 0, 2 ) );

        answer( board, "80" );
        assertEquals( "WRONG!", text( board, "status" ) );

        // The server trims the answer and ignores case, so " 53 " counts as right.
        answer( board, " 53 " );
        assertEquals( "CORRECT!", text( board, "status" ) );
        // Row 0 is worth (0+1)*100 = 100, and cell 2 turns to solved, digit 2.
        assertEquals( "Rabbits Score: 100", text( board, "scoreLabel" ) );
        assertEquals( '2', states( board ).charAt( 2 ) );
        assertTrue( text( board, "scores" ).contains( "Rabbits 100" ) );

        answer( board, "53" );
        // The server answers 403 for a cell already solved, and the board shows this as SLOW DOWN!
        assertEquals( "SLOW DOWN!", text( board, "status" ) );
    }

    @Test
    void updatesPeriodically() throws Exception
    {
        QualsBoard alice = open();
        logIn( alice, "alice", "wonderland" );
        QualsBoard carol = open();
        logIn( carol, "carol", "secret" );
        click( square( carol, 0, 0 ) );
        answer( carol, "TCP" );
        // alice's board does not show carol's new score yet, because it learns of it only through
        // its own periodic update.
        assertFalse( text( alice, "scores" ).contains( "Hatters 100" ) );

        // carol logs out while her update thread waits for her client, busy with another action
        QualsClient client = client( carol );
        Thread updater = get( client, "updater" );
        // This thread holds carol's client monitor and waits until the updater is BLOCKED, that
        // is, waiting to enter the same monitor, and only then logs out. The test therefore
        // requires logout to finish without waiting for the updater to end.
        Thread logout = new Thread( () -> {
            synchronized ( client )
            {
                while ( updater.getState() != Thread.State.BLOCKED )
                    LockSupport.parkNanos( 10000000 );
                client.logout();
            }
        } );
        // As a daemon, a stuck logout thread cannot keep the test JVM alive.
        logout.setDaemon( true );
        logout.start();

        // alice's update thread asks the server 40 seconds after her login
        long deadline = System.currentTimeMillis() + 50000;
        // Polls every half second for up to 50 s, 10 s beyond the 40 s mark, so alice's first
        // periodic update has time to arrive.
        while ( !text( alice, "scores" ).contains( "Hatters 100" ) && System.currentTimeMillis() < deadline )
            Thread.sleep( 500 );

        logout.join( 10000 );
        // If logout is still stuck after 10 s, carol's window is dropped from frames, so stopAll
        // will not call destroy on the stuck client.
        if ( logout.isAlive() )
        {
            // carol's board is stuck: close its window without a logout
            frames.remove( SwingUtilities.getWindowAncestor( carol ) );
            SwingUtilities.getWindowAncestor( carol ).dispose();
        }
        assertTrue( text( alice, "scores" ).contains( "Hatters 100" ) );
        assertFalse( logout.isAlive(), "logout and update wait for each other" );
    }

    @Test
    void logsOut() throws Exception
    {
        QualsBoard board = open();
        logIn( board, "alice", "wonderland" );
        // The cookie is kept so the server can be asked afterwards whether the session still
        // exists.
        String cookie = get( client( board ), "cookie" );

        click( get( board, "logoutButton" ) );

        // Logout resets all 30 states to 0 and, below, clears the team name, leaving " Score: 0"
        // with its leading space.
        assertEquals( "0".repeat( 30 ), states( board ) );
        assertFalse( text( board, "scores" ).contains( "Rabbits" ) );
        assertEquals( " Score: 0", text( board, "scoreLabel" ) );
        assertTrue( shows( board, "loginPanel" ) );
        assertNull( get( client( board ), "updater" ) );
        // The server no longer knows the old cookie, so the session was ended on the server too.
        assertEquals( "401", ask( "update", cookie ) );
    }

    @Test
    void logsInAgainWhenTheSessionIsLost() throws Exception
    {
        QualsBoard board = open();
        logIn( board, "alice", "wonderland" );
        String cookie = get( client( board ), "cookie" );
        // Clearing the board and score first means the checks below can only pass if update
        // refilled them.
        board.setBoardState( "0".repeat( 30 ) );
        board.setScore( "" );

        // Restarting the server on the same port empties its in-memory sessions, so the old cookie
        // becomes unknown.
        server.destroy();
        server.waitFor();
        startServerProcess();
        // update is called directly, and the assertions require it to end with a new cookie that
        // the server accepts, after reloading the board and score.
        client( board ).update();

        String newCookie = get( client( board ), "cookie" );
        assertNotEquals( cookie, newCookie );
        assertEquals( "205", ask( "update", newCookie ) );
        assertEquals( NEW_BOARD, states( board ) );
        assertEquals( "Rabbits Score: 0", text( board, "scoreLabel" ) );
        // The title, which acts as the status line, is left empty after the recovery.
        assertEquals( "", frames.get( 0 ).getTitle() );
    }

    @Test
    void showsLinksInTheStatus() throws Exception
    {
        QualsBoard board = open();
        URL link = new URL( "https://example.org/md5" );

        // The frame's title is the status line, as QualsAppletStub.showStatus sets it: entering a
        // link shows its URL, and leaving clears it.
        board.hyperlinkUpdate( new HyperlinkEvent( this, HyperlinkEvent.EventType.ENTERED, link ) );
        assertEquals( link.toString(), frames.get( 0 ).getTitle() );

        board.hyperlinkUpdate( new HyperlinkEvent( this, HyperlinkEvent.EventType.EXITED, link ) );
        assertEquals( "", frames.get( 0 ).getTitle() );
    }

    @Test
    void logsOutWhenTheWindowCloses() throws Exception
    {
        QualsBoard board = open();
        logIn( board, "alice", "wonderland" );
        String cookie = get( client( board ), "cookie" );

        // the window's own listeners, without the exit that follows them
        JFrame frame = frames.get( 0 );
        for ( WindowListener listener : frame.getWindowListeners() )
            listener.windowClosing( new WindowEvent( frame, WindowEvent.WINDOW_CLOSING ) );

        // Closing the window ended the session on the server.
        assertEquals( "401", ask( "update", cookie ) );
    }
}

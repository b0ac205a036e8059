/*
 * Stand-in for the quals server, which can't be had: a plain server that lets the client run.
 * It speaks the server's line protocol, one command a connection, and computes every reply from
 * its data file (users and questions, see quals.txt) and the requests.  Sessions live in memory.
 *
 * Start: java stubs/QualsServer.java [PORT] [DATA]   (3128 and stubs/quals.txt when not given)
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class QualsServer
{
    static final int MAX_ROWS = 5;
    static final int MAX_COLS = 6;
    static final int MAX_LEADERS = 15;

    /** A user's password, team and email */
    static class User
    {
        String name, password, team, email;
    }

    /** What the users of one team share */
    static class Team
    {
        String name;
        int score;
        int current = -1;
        Set<Integer> solved = new HashSet<>();
    }

    static Map<String, User> users = new HashMap<>();
    static Map<String, Team> teams = new LinkedHashMap<>();
    static String[] answers = new String[MAX_ROWS * MAX_COLS];
    static String[] questions = new String[MAX_ROWS * MAX_COLS];
    static Map<String, Team> sessions = new HashMap<>();
    static SecureRandom rand = new SecureRandom();

    public static void main( String[] args ) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt( args[0] ) : 3128;
        String data = args.length > 1 ? args[1] : "stubs/quals.txt";

        // user NAME PASSWORD TEAM EMAIL  or  question ROW COL ANSWER HTML
        for ( String line : Files.readAllLines( Paths.get( data ), StandardCharsets.UTF_8 ) )
        {
            String[] f = line.trim().split( "\\s+", 5 );
            if ( f[0].equals( "user" ) )
            {
                User u = new User();
                u.name = f[1];
                u.password = f[2];
                u.team = f[3];
                u.email = f[4];
                users.put( u.name, u );
                teams.computeIfAbsent( u.team, t -> new Team() ).name = u.team;
            }
            else if ( f[0].equals( "question" ) )
            {
                int cell = Integer.parseInt( f[1] ) * MAX_COLS + Integer.parseInt( f[2] );
                answers[cell] = f[3];
                questions[cell] = f[4];
            }
        }

        ServerSocket server = new ServerSocket();
        server.setReuseAddress( true );
        server.bind( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ) );
        System.out.println( "quals stand-in listening on " + server.getLocalSocketAddress() );

        while ( true )
        {
            try ( Socket s = server.accept() )
            {
                s.setSoTimeout( 10000 );
                handle( s.getInputStream(), s.getOutputStream() );
            }
            catch ( Exception e )
            {
                System.err.println( "connection: " + e );
            }
        }
    }

    static void handle( InputStream in, OutputStream out ) throws Exception
    {
        List<String> reply = new ArrayList<>();
        String cmd = readLine( in );

        if ( "login".equals( cmd ) )
        {
            byte[] challenge = new byte[32];
            rand.nextBytes( challenge );
            out.write( challenge );
            out.flush();

            User u = users.get( readLine( in ) );
            byte[] response = in.readNBytes( 16 );
            if ( u == null || !MessageDigest.isEqual( response, hmac( challenge, u.password ) ) )
            {
                reply.add( "403" );
            }
            else
            {
                Team t = teams.get( u.team );
                String cookie = String.format( "%016x", rand.nextLong() );
                sessions.put( cookie, t );
                reply.add( "205" );
                reply.add( cookie );
                reply.add( board( t ) );
                reply.add( leaders() );
                reply.add( t.name );
                reply.add( "" + t.score );
                reply.add( t.current < 0 ? "" : questions[t.current] );
            }
        }
        else if ( "dumbass".equals( cmd ) )
        {
            String name = readLine( in );
            User found = null;
            for ( User u : users.values() )
            {
                if ( u.name.equals( name ) || u.email.equals( name ) )
                    found = u;
            }
            if ( found == null )
            {
                reply.add( "404" );
            }
            else
            {
                System.out.println( "To: " + found.email + "\nSubject: your quals password\n\n"
                                    + "User " + found.name + ", your password is: " + found.password + "\n" );
                reply.add( "200" );
            }
        }
        else if ( "logout".equals( cmd ) )
        {
            sessions.remove( readLine( in ) );
        }
        else if ( "update".equals( cmd ) || "choice".equals( cmd ) || "answer".equals( cmd ) )
        {
            Team t = sessions.get( readLine( in ) );
            if ( t == null )
            {
                reply.add( "401" );
            }
            else if ( "update".equals( cmd ) )
            {
                reply.add( "205" );
                reply.add( board( t ) );
                reply.add( leaders() );
                reply.add( "" + t.score );
            }
            else
            {
                int row, col;
                try
                {
                    row = Integer.parseInt( readLine( in ).trim() );
                    col = Integer.parseInt( readLine( in ).trim() );
                }
                catch ( RuntimeException e )
                {
                    row = col = -1;
                }
                int cell = row * MAX_COLS + col;

                if ( row < 0 || row >= MAX_ROWS || col < 0 || col >= MAX_COLS || questions[cell] == null )
                {
                    reply.add( "400" );
                }
                else if ( "choice".equals( cmd ) )
                {
                    t.current = cell;
                    reply.add( "205" );
                    reply.add( questions[cell] );
                    reply.add( board( t ) );
                }
                else if ( t.solved.contains( cell ) )
                {
                    reply.add( "403" );
                }
                else if ( answers[cell].equalsIgnoreCase( String.valueOf( readLine( in ) ).trim() ) )
                {
                    t.solved.add( cell );
                    t.score += ( row + 1 ) * 100;
                    t.current = -1;
                    reply.add( "205" );
                    reply.add( board( t ) );
                    reply.add( leaders() );
                    reply.add( "" + t.score );
                }
                else
                {
                    reply.add( "404" );
                }
            }
        }
        else
        {
            reply.add( "400" );
        }

        for ( String line : reply )
        {
            out.write( ( line + "\n" ).getBytes( StandardCharsets.UTF_8 ) );
        }
        out.flush();
    }

    /** One digit a cell, row-major: 2 complete, 5 current, 1 open, 0 closed */
    static String board( Team t )
    {
        StringBuilder sb = new StringBuilder();
        for ( int cell = 0; cell < MAX_ROWS * MAX_COLS; ++cell )
        {
            if ( t.solved.contains( cell ) )
                sb.append( '2' );
            else if ( cell == t.current )
                sb.append( '5' );
            else if ( questions[cell] != null )
                sb.append( '1' );
            else
                sb.append( '0' );
        }
        return sb.toString();
    }

    static String leaders()
    {
        List<Team> ranked = new ArrayList<>( teams.values() );
        ranked.sort( ( a, b ) -> b.score - a.score );
        StringBuilder sb = new StringBuilder( "<html><head></head><body><hr>Leaders<hr><ol>" );
        for ( Team t : ranked.subList( 0, Math.min( MAX_LEADERS, ranked.size() ) ) )
        {
            sb.append( "<li>" ).append( t.name ).append( ' ' ).append( t.score ).append( "</li>" );
        }
        return sb.append( "</ol></body></html>" ).toString();
    }

    static byte[] hmac( byte[] challenge, String password ) throws Exception
    {
        Mac mac = Mac.getInstance( "HmacMD5" );
        mac.init( new SecretKeySpec( password.getBytes(), "HmacMD5" ) );
        return mac.doFinal( challenge );
    }

    /** Reads one line off the raw stream, so that the bytes after it stay unread */
    static String readLine( InputStream in ) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int ch;
        while ( ( ch = in.read() ) != -1 && ch != '\n' )
        {
            if ( ch != '\r' )
                line.write( ch );
        }
        return ch == -1 && line.size() == 0 ? null : line.toString( StandardCharsets.UTF_8 );
    }
}

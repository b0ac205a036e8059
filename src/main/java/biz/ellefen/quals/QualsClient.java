package biz.ellefen.quals;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The QualsClient class handles the client-side network communication with the quals server.  Since
 * each network action is its own connection and closed immediately, it's safe to communicate with
 * the server in the start thread, support threads, or the AWT thread.
 *
 */

public class QualsClient
    implements QualsConstants
{
    /** Size of an MD5 sum in bytes */
    public static final int MD5_LEN = 16;
    /** Size of the login challenge string in bytes */
    public static final int CHALLENGE_LEN = 32;

    /** This is the QualsBoard object that created the client */
    public QualsBoard parent;
    /** Password used for private keystore */
    private char[] keyStorePassword = 
    {'c','h','a','n','g','e','m','e' };

    /** Password used for the truststore.  Equal to keyStorePassword when private store */
    private char[] trustStorePassword = null;

    /** Private keystore used for client's private and public keys */
    private KeyStore keyStore;
    /** Name of the private keystore */
    private String keyStoreFile = "cks";
    /** Truststore used to hold one or more certificates trusted by the client */
    private KeyStore trustStore;
    /** Name of the truststore */
    private String trustStoreFile = "cts";
    /** SSLSocketFactory used for creating SSL socket connections */
    private SSLSocketFactory sslSocketFactory;
    
    /** port for socket communication */
    private int serverPort;
    /** Address for socket communication */
    private String serverAddress;

    // User info for client
    /** Cookie value for current user */
    private String cookie;
    /** User name for current user */
    private String userName;
    /** User password for current user */
    private String password;

    /** String containing the last board received from the server.  Can be used by the
     * parent applet if it needs to get the current state
     */
    private String lastBoard;
    /** Update the client with info from the server periodically using this thread */
    private UpdateThread updater;

    /** boolean indicating whether to use SSL for server communication */
    private static final boolean useSSL = false;
    
    public QualsClient( QualsBoard parent, String serverAddress, int serverPort )
    {
        this.parent         = parent;
        this.serverAddress  = serverAddress;
        this.serverPort     = serverPort;
    }

    public String getLastBoard()
    {
        return lastBoard;
    }
    

    public void loadKeyStore( InputStream fis)
    {
        try
        {   
            keyStore = KeyStore.getInstance( "JKS" );
            keyStore.load( fis, keyStorePassword );
        }
        catch (Exception e)
        {
        }
    }

    public void loadTrustStore( InputStream fis)
    {
        try
        {
            trustStore = KeyStore.getInstance( "JKS" );
            trustStore.load( fis, trustStorePassword );
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Initialize the ssl stuff for use
     */
    public void initSSL()
    {
        try
        {
            ClassLoader cl = this.getClass().getClassLoader();

            // loadTrustStore reads trustStorePassword, so it has to be set before the trust store
            // is loaded.
            trustStorePassword = keyStorePassword;
            loadKeyStore( cl.getResourceAsStream( keyStoreFile ));
            loadTrustStore( cl.getResourceAsStream( trustStoreFile ));
            KeyManager[] keyManagers;
            KeyManagerFactory kmf =
                KeyManagerFactory.getInstance("SunX509");
            // The loaders swallow their own errors. Any exception from here down is caught below
            // and leaves sslSocketFactory unset.
            kmf.init(keyStore, keyStorePassword);
            keyManagers = kmf.getKeyManagers();
            TrustManagerFactory tmf =
                TrustManagerFactory.getInstance("PKIX");
            tmf.init(trustStore);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            // A null SecureRandom makes the context use the platform default source.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(keyManagers, trustManagers, null);
            sslSocketFactory = sslContext.getSocketFactory();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Create a new socket connection to the server.
     * @return a new QualsConnection; retries until the connection succeeds.  This
     * is a synchronized method since our networking is synchronized, as we
     * don't want to be sending a command and receiving another update in
     * the middle of it.
     */
    private synchronized QualsConnection connect()
    {
        // This can block indefinitely, since we have to have the connection in order to run.
        while (true)
        {
            Socket s = null;
            try
            {
                if ( !useSSL )
                    s = new Socket(serverAddress, serverPort);
            }
            catch (Exception e)
            {
                // Retries at once, with no pause between failed attempts.
                continue;
            }
            
            return new QualsConnection(s);
        }
    }


    /**
     * Compute the HMAC (HMACMD5).
     * @param msg the data
     * @param key shared key
     * @return HMAC byte array
     */
    protected static byte[] hmac(byte[] msg, byte[] key)
    {
        MessageDigest md = null;
        byte[] ipad;
        byte[] opad;

        try
        {
            // Every Java platform is required to provide MD5.
            md    = MessageDigest.getInstance("MD5");
        }
        catch (Exception e)
        {
        }

        // Keys longer than the 64-byte MD5 block are first hashed down to MD5_LEN (16) bytes.
        if (key.length > 64)
        {

            md.reset();
            key = md.digest(key);
        }

        // The key is zero-padded to 64 bytes. For a 5-byte key, bytes 5..63 are zero, and the XORs
        // below turn them into 0x36 and 0x5C.
        ipad = new byte[64];
        System.arraycopy(key, 0, ipad, 0, key.length);
        // Cloned before the XOR loop so both pads start from the same padded key.
        opad = ipad.clone();

        for (int i = 0; i < ipad.length; ++i)
        {
            ipad[i] ^= 0x36;
            opad[i] ^= 0x5C;
        }

        md.reset();
        md.update(ipad);
        // Inner hash is MD5(ipad || msg).
        byte[] digest = md.digest(msg);
        md.reset();
        md.update(opad);
        // Outer hash is MD5(opad || inner hash), giving MD5_LEN bytes.
        digest = md.digest(digest);

        return digest;
    }

    /**
     * Re-login to get a new session.  Uses stored credentials.
     */
    public synchronized boolean relogin()
    {
        parent.appCtx.showStatus("Attempting reconnect...");
        // Returns true on a full update reply and false on any other non-null reply. A dropped
        // connection, an I/O error or a missing cookie all lead to another try.
        while ( true )       // retry every 20 seconds
        {
            QualsConnection qc = null;
            try
            {
                qc = connect();
                qc.ps.println(CMD_LOGIN);
              
                // Receive challenge
                byte[] challenge = new byte[CHALLENGE_LEN];          
                // Blocks until exactly CHALLENGE_LEN bytes arrive. An early end of stream throws,
                // which here means another try.
                new DataInputStream(qc.is).readFully(challenge);
                
                // Protocol order: command line, raw challenge in, user name line, then the raw
                // digest.
                qc.ps.println(userName);

                // Compute response
                byte[] response = hmac(challenge, password.getBytes());
                
                // Send HMAC digest for challenge
                qc.ps.write(response);

                // The digest is written as raw bytes with no line ending. The status line follows
                // it.
                String message = qc.readLine();
                // The lines after the status must be read in the server's order: cookie, board,
                // score list, team name, score, optional question.
                if ( UPDATE_MESSAGE.equals( message ) )
                {
                    //if everything went well, get the cookie, store it, and return true
                    cookie = qc.readLine();
                    if ( cookie != null )
                    {
                        lastBoard = qc.readLine();
                        parent.setBoardState( lastBoard );

                        String scorelist = qc.readLine();
                        parent.setScoreList( scorelist );

                        String teamName = qc.readLine();
                        parent.setTeamName( teamName );

                        String score = qc.readLine();
                        parent.setScore( score );

                        String question = qc.readLine();
                        // Null when the server closes the connection after the score, so the
                        // question is optional.
                        if ( question != null )
                        {
                            parent.setQuestion( question );
                        }
                        
                        parent.appCtx.showStatus("");
                        return true;
                    }
                }
                else if ( message != null )
                {
                    // the server refused the stored credentials: no retry will change that
                    parent.appCtx.showStatus("");
                    return false;
                }
            }
            catch ( Exception e )
            {
            }
            finally
            {
                try
                {
                    if ( qc != null )
                    {
                        // Closing the socket also closes its streams.
                        qc.s.close();
                        qc = null;
                    }
                }
                catch ( Exception ex )
                {
                }
            }
            // sleep for 20 seconds and try again
            try
            {
                // An interrupt only cuts this sleep short; the loop keeps retrying.
                Thread.sleep( 20000 );
            }
            catch ( Exception e )
            {
            }
        }
    }
    
    /**
     * Start a session with the server.
     * @param name the user name
     * @param pass the password
     * @return true if the login succeeded
     */
    public synchronized boolean login( String name, String pass )
    {
        QualsConnection qc = null;
        boolean loginStatus = false;
        try
        {
            qc = connect();
            qc.ps.println(CMD_LOGIN);

            // Receive challenge
            byte[] challenge = new byte[CHALLENGE_LEN];          
            new DataInputStream(qc.is).readFully(challenge);

            // Send user name
            qc.ps.println(name);

            // Compute response
            byte[] response = hmac(challenge, pass.getBytes());

            // Send HMAC digest for challenge
            qc.ps.write(response);
           
            String message = qc.readLine();
            if ( UPDATE_MESSAGE.equals( message ) )
            {
                //if everything went well, get the cookie, store it, and return true
                cookie = qc.readLine();
                
                if ( cookie != null )
                {
                    // Credentials are stored only once a cookie arrives, so relogin always uses
                    // the last accepted pair.
                    userName = name;
                    password = pass;

                    lastBoard = qc.readLine();
                    parent.setBoardState( lastBoard );
                    
                    String scorelist = qc.readLine();
                    parent.setScoreList( scorelist );
                    
                    String teamName = qc.readLine();
                    parent.setTeamName( teamName );
                    
                    String score = qc.readLine();
                    parent.setScore( score );
                    
                    String question = qc.readLine();
                    if ( question != null )
                    {
                        parent.setQuestion( question );
                    }

                    //Start the thread that handles updating the client
                    if ( updater == null )
                    {
                        updater = new UpdateThread( this );
                        updater.start();
                    }

                    // Success!
                    loginStatus = true;
                }
            }

        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if ( qc != null )
                {
                    qc.s.close();
                    qc = null;
                }
            }
            catch ( Exception ex )
            {
            }
        }

        return loginStatus;
    }

    /**
     * Get a new password
     * @param name the user name
     * @return true if the server accepted the request
     */
    public synchronized boolean forgotPass( String name )
    {
        QualsConnection qc = null;
        boolean accepted = false;
        try
        {
            qc = connect();
            qc.ps.println(CMD_FORGOT);

            // Send user name
            qc.ps.println( name );

            String message = qc.readLine();
            // Any other reply, or none, counts as refused.
            if ( SUCCESS_MESSAGE.equals( message ) )
            {
                accepted = true;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if ( qc != null )
                {
                    qc.s.close();
                    qc = null;
                }
            }
            catch ( Exception ex )
            {
            }
        }

        return accepted;
    }
    
    /**
     * End the client's session
     */
    public synchronized void logout()
    {
        // Kill the update thread
        if ( updater != null )
        {
            // Stopped first so the updater cannot call update while the session is being torn
            // down.
            updater.kill();
            updater = null;
        }

        if ( cookie != null) 
        {
            QualsConnection qc = null;
            try
            {
                qc = connect();
                qc.ps.println(CMD_LOGOUT);
                qc.ps.println(cookie);
                
                // No reply is read for a logout.
                cookie = null;
            }
            catch (Exception e)
            {
            }
            finally
            {
                try
                {
                    if ( qc != null )
                    {
                        qc.s.close();
                        qc = null;
                    }
                }
                catch ( Exception ex )
                {
                }
            }
        }

        // Local credentials are cleared even if the logout request could not be sent.
        cookie = null;
        userName = null;
        password = null;
        parent.clearDisplays();
        return;
    }

    public synchronized boolean update()
    {
        boolean updateStatus;
        QualsConnection qc = null;
        
        // Nothing is sent without a session.
        if ( cookie == null )
            return false;

        updateStatus = false;
        try
        {
            qc = connect();
            qc.ps.println(CMD_UPDATE);
            qc.ps.println(cookie);
            
            String status = qc.readLine();
            if ( BAD_COOKIE_MESSAGE.equals(status) )
            {
                // status still holds the bad-cookie reply after relogin, so this call returns
                // false. The fresh state comes from relogin itself.
                this.relogin();
            }
            
            if ( UPDATE_MESSAGE.equals( status ) )
            {
                // status is ok; get the update
                lastBoard = qc.readLine();
                // Unlike the login reply, an update reply has no team name or question.
                parent.setBoardState( lastBoard );
                
                String scorelist = qc.readLine();
                parent.setScoreList( scorelist );
                
                String score = qc.readLine();
                parent.setScore( score );

                updateStatus = true;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if ( qc != null )
                {
                    qc.s.close();
                    qc = null;
                }
            }
            catch ( Exception ex )
            {
            }
        }
        
        return updateStatus;
    }

    /**
     * Choose a square on the play board
     * @param r - row of square
     * @param c - col of square
     */
    public synchronized String choose(int r, int c)
    {
        if (cookie == null)
            return null;

        String question = null;
        QualsConnection qc = null;
        try
        {
            qc = connect();
            qc.ps.println(CMD_CHOICE);
            qc.ps.println(cookie);
            // Row and column go as decimal text lines.
            qc.ps.println( "" + r);
            qc.ps.println( "" + c);
            
            String status = qc.readLine();
            if ( BAD_COOKIE_MESSAGE.equals(status) )
            {
                // Returns null after a relogin; the choice is not resent.
                this.relogin();
            }
            else if ( UPDATE_MESSAGE.equals(status) )
            {
                // status is ok; get update
                question = qc.readLine();
                // The question line comes before the board line in this reply.
                lastBoard = qc.readLine();
                parent.setBoardState( lastBoard );
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if ( qc != null )
                {
                    qc.s.close();
                    qc = null;
                }
            }
            catch ( Exception ex )
            {
            }
        }
        
        return question;
    }

    /**
     * Submit an answer to the server
     * @param r the row of the chosen square
     * @param c the column of the chosen square
     * @param ans the answer to the question
     * @return a status code
     */
    public synchronized int answer( int r, int c, String ans)
    {
        if (cookie == null)
            return BAD_COOKIE;

        // Any reply not matched below, a null line or an I/O error all report INCORRECT.
        int status = INCORRECT;
        QualsConnection qc = null;
        try
        {
            qc = connect();
            qc.ps.println(CMD_ANSWER);
            qc.ps.println(cookie);
            qc.ps.println( "" + r);
            qc.ps.println( "" + c);
            qc.ps.println(ans);

            String response = qc.readLine();
            if ( BAD_COOKIE_MESSAGE.equals(response) )
            {
                // Unlike update and choose, no relogin is tried here.
                status = BAD_COOKIE;
            }
            else if ( UPDATE_MESSAGE.equals(response) )
            {
                // status is ok; get update
                lastBoard = qc.readLine();
                parent.setBoardState( lastBoard );

                String scorelist = qc.readLine();
                parent.setScoreList( scorelist );

                String score = qc.readLine();
                parent.setScore( score );
                
                status = CORRECT;
            }
            else if ( DENIED_MESSAGE.equals(response) )
            {
                status = DENIED;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if ( qc != null )
                {
                    qc.s.close();
                    qc = null;
                }
            }
            catch ( Exception ex )
            {
            }
        }
        
        return status;
    }


    // ------------------------------------------------------------------------
    // Inner classes
    // ------------------------------------------------------------------------

    public class QualsConnection
    {
        public Socket s;
        public BufferedReader br;
        public PrintStream ps;
        public InputStream is;
        
        /**
         * QualsConnection constructor
         * @param s a connection to the quals server
         */
        public QualsConnection( Socket s )
        {
            this.s = s;
            try
            {
                OutputStream os = this.s.getOutputStream();
                is = this.s.getInputStream();
                // Autoflush, so each println is on the wire before the reply is read.
                ps = new PrintStream(os, true);
            }
            catch (Exception e)
            {
            }
        }

        public String readLine( int max ) throws IOException
        {
            boolean sawSomething = false;
            int ch = 0;
            int sz = 0;
            StringBuffer sb = new StringBuffer();

            // max counts only kept characters. The rest of a longer line stays in the stream for
            // the next read.
            while ( sz < max )
            {
                ch = is.read();
                
                if ( ch == -1 )
                    break;
                else
                    sawSomething = true;

                // CR is dropped wherever it appears and is not counted toward max.
                if ( ch == '\r' )
                    continue;
                
                if ( ch == '\n' )
                    break;

                ++sz;
                // Each byte becomes one char in U+0000..U+00FF, so multibyte text is not decoded.
                sb.append( (char) ch );
            }
            
            // Null only when the stream ended before any byte. A bare "\n" gives "".
            return ( sawSomething ) ? sb.toString() : null;
        }
        
        /**
         * Read a line from the input stream (including spaces)
         * @return the line read from the socket
         */
        public String readLine() throws IOException
        {
            int ch;
            boolean sawSomething = false;
            
            StringBuffer sb = new StringBuffer();
            while ( true )
            {
                ch = is.read();
                if ( ch == -1 )
                    break;
                else
                    sawSomething = true;
                
                // Every CR is dropped, not only one before LF.
                if ( ch == '\r' )
                    continue;
                
                if ( ch == '\n' )
                    break;
                
                sb.append( (char) ch );
            }

            // Null only on end of stream before any byte, which callers treat as no reply.
            return (sawSomething ? sb.toString() : null);
        }
        
    }
}

package biz.ellefen.quals;

/***
 * This class is launched as a thread for a logged-in client to request
 * updates from the server periodically.
 */
public class UpdateThread
    extends Thread
{
    public volatile boolean done = false;
    public volatile QualsClient client;

    public UpdateThread( QualsClient client )
    {
        this.client = client;
    }

    public void kill()
    {
        // client is cleared first. A sleeping thread then fails in client.update() and leaves the
        // loop.
        this.client = null;
        done = true;
    }

    public void run()
    {
        while ( !done )
        {
            try
            {
                // An interrupt only ends this sleep early.
                sleep( 40000 ); // sleep for 40 seconds between updates

                client.update();
            }
            catch ( NullPointerException e )
            {
                // A NullPointerException from inside update also lands here. client is still set
                // then, so the session is logged out below.
                break;
            }
            catch ( Exception e )
            {
            }
        }

        // After kill, client is null, so logout is not called a second time.
        if ( client != null )
            client.logout();
    }
}

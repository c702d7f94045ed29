/**
 * Stand-in for the client of the licence check server. It contacts nothing and always refuses:
 * the first poll sets status 0, the refusal, whatever the arguments.
 */
public class AudioPlayer
{
    /** -3 pending, -2 and -1 errors, 0 refused, 1 passed, 2 passed with a newer version. */
    public int status = -3;

    public AudioPlayer(String authOn, String url, String authPath, String cmax, String tmax)
    {
    }

    public void poll()
    {
        status = 0;
    }
}

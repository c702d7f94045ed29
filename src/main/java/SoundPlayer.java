import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound at a time through a single Player. Starting a new sound closes the previous one.
 */
final public class SoundPlayer implements PlayerListener
{

    /** An array of sounds that should be loaded */
    private String[] soundNames;

    /** The volumes of the sounds, per index */
    public int[] volumes;

    /** Loop count for the sounds, per index (0 loops forever) */
    public int[] loopCounts;

    /** The durations of the sounds */
    public int[] durations;

    private boolean[] looping;

    /** Set if the sound should be played or not */
    public boolean soundEnabled = true;

    /** Set if the sound is paused **/
    public boolean paused = false;

    /** Player */
    public Player player;

    /** Index of the current sound */
    public int currentSound;

    private boolean finished;

    /** Set once the load count has been claimed */
    public boolean loadStarted;

    /**
     * Sound player constructor - sound enabled by default
     */
    public SoundPlayer()
    {
        soundEnabled = true;
    }

    /**
     * Load a set of sounds.
     * @param soundNames - the names of the sounds
     * @param durations - the length of each sound
     * @param volumes - the loudness of each sound
     * @param loopCounts - the loop counts of each sound
     */
    final public void load(String[] soundNames,
                           int[] durations, int[] volumes, int[] loopCounts)
                           throws IllegalArgumentException
    {

        // The fields are replaced before the length check, so they already hold the new arrays if
        // the exception is thrown. Only arrays passed in are checked, not the defaults. A null
        // soundNames throws NullPointerException.
        loadStarted = false;
        this.soundNames = soundNames;
        this.durations = durations;
        this.volumes = volumes;

        if (this.volumes == null)
        {
            this.volumes = new int[this.soundNames.length];
        }

        this.loopCounts = loopCounts;

        if (this.loopCounts == null)
        {
            this.loopCounts = new int[this.soundNames.length];
            // By default every sound plays once.
            for (int i = this.loopCounts.length-1; i >= 0; i--)
            {
                this.loopCounts[i] = 1;
            }
        }

        if (  (this.durations != null && soundNames.length != this.durations.length)
                || (volumes != null && soundNames.length != volumes.length)
                || (loopCounts != null && soundNames.length != loopCounts.length))
        {
            throw new IllegalArgumentException("loadSoundsByName: lengths of arrays do not match");
        }

        // A fresh array here means no loop from the previous sound set is resumed.
        looping = new boolean[soundNames.length];

    }

    /**
     * Returns the number of sounds once per load, and 0 after that.
     */
    final public int claimLoadCount()
    {
        if (!loadStarted)
        {
            loadStarted = true;
            return soundNames.length;
        }
        return 0;
    }

    private Player createPlayer(int i)
    {
        Player p = null;
        String soundName = soundNames[i];
        String type;
        // The type comes from the extension, in any case. A name without '.' makes substring(-1)
        // throw.
        String ext = soundName.substring(soundName.lastIndexOf('.')).toLowerCase();

        if (ext.equals(".mid"))
        {
            type = "audio/midi";
        }
        else if (ext.equals(".mp3"))
        {
            type = "audio/mpeg";
        }
        else if (ext.equals(".amr"))
        {
            type = "audio/amr";
        }
        else if (ext.equals(".wav"))
        {
            type = "audio/x-wav";
        }
        else
        {
            throw new IllegalArgumentException("Unsupported sound type: " + ext);
        }

        // Failures are swallowed. This returns null if the player could not be created. If a later
        // step fails, it returns a player that may not be prefetched or may have no volume set.
        try
        {
            p = Manager.createPlayer(this.getClass().getResourceAsStream(soundName), type);
            try
            {
                p.prefetch();
                p.realize();
                final VolumeControl volume = (VolumeControl)p.getControl("VolumeControl");
                // Volume is always 60 on the 0 to 100 scale; the volumes array is not used here.
                volume.setLevel( 6 * 10 );
            }
            catch (Exception e)
            {
            }
        }
        catch (Exception e)
        {
        }
        return p;
    }

    /**
     * Starts a sound player to play the soundName
     */
    final public void play(int i)
    {
        // While paused, requests are dropped, not queued.
        if (paused)
        {
            return;
        }

        if (soundNames[i] == null)
        {
            return;
        }

        if (player != null)
        {
            try
            {
                player.close();
                player = null;
            }
            catch (Exception e)
            {
            }
        }

        // Create the player and set its loop count
        try
        {

            // If createPlayer returns null, setLoopCount throws and is swallowed, but currentSound
            // is already updated.
            player = createPlayer(i);
            currentSound = i;

            // A loop count of 0 maps to -1, which MMAPI treats as looping forever.
            if (loopCounts[i] == 0)
            {
                player.setLoopCount(-1);
            }
            else
            {
                player.setLoopCount(loopCounts[i]);
            }

        }
        catch (Exception e)
        {
        }

        // Make it playable once its ready, unless of course it disabled
        try
        {
            if (soundEnabled)
            {
                player.start();
            }

            // Runs even when sound is disabled, so resume can later start a looping sound. Only
            // index i can stay flagged.
            for (int j = looping.length-1; j >= 0; j--)
            {
                looping[j] = (j == i && loopCounts[i] == 0);
            }
        }
        catch (Exception e)
        {
        }

        finished = false;
    }

    final public void resume()
    {
        try
        {
            Thread.sleep(100);
        }
        catch (Exception e)
        {
        }

        soundEnabled = true;

        // Start any looping-sounds
        if (looping != null)
        {
            for (int i = looping.length-1; i >= 0; i--)
            {
                if (looping[i])
                {
                    // play clears the other flags, so at most one looping sound restarts.
                    play(i);
                }
            }
        }
    }
    final public void mute()
    {
        // Only stops the player. The player and its looping flags are kept for resume.
        stopPlayer();
        soundEnabled = false;
    }

    final public void pause()
    {
        stopPlayer();
        // Blocks play until restartLoops clears it.
        paused = true;
    }

    final public void restartLoops()
    {
        paused = false;
        // Start any looping-sounds
        if (looping != null)
        {
            for (int i = looping.length-1; i >= 0; i--)
            {
                if (looping[i] && !finished && player != null)
                {
                    player.removePlayerListener(this);
                    player.close();
                    player = null;

                    // The restarted sound is recreated from scratch.
                    play(currentSound);
                }
            }
        }
    }

    private void stopPlayer()
    {
        if (player != null)
        {
            try
            {
                // stop keeps the player allocated, so it can still be closed or restarted.
                player.stop();
            }
            catch (Exception e)
            {
            }
        }
    }

    final public void clearLoops()
    {
        stopPlayer();
        if (looping != null)
        {
            for (int i = looping.length-1; i >= 0; i--)
            {
                // Once the flags are cleared, neither resume nor restartLoops will restart a loop.
                looping[i] = false;
            }
        }
    }

    /** Resets the sound player. */
    final public void reset()
    {
        clearLoops();
        paused = false;
    }

    /** Deallocates the current player when a sound has finished playing.
     * @param player
     * @param event
     * @param eventData
     */
    final public void playerUpdate(Player player, String event, Object eventData)
    {
        if (event == PlayerListener.END_OF_MEDIA)
        {
            try
            {
                if (this.player != null)
                {
                    // Deallocates the field, not the argument. The field stays non-null, so the
                    // next play still closes it.
                    this.player.deallocate();
                }
            }
            catch (Exception e)
            {
            }
        }
    }
}

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;
import javax.microedition.media.control.VolumeControl;

public final class SynthPlayer implements Player, VolumeControl
{
    /**
     * Runs data through SoundPlayer; the state only follows calls and events and does no real
     * loading.
     */
    private SoundPlayer mydriver = null;
    private long duration = 0;
    private String contentType;
    private int state;
    private int loopCount = 1;

    private Vector listeners;
    private int type;

    private int volume;

    public SynthPlayer(byte[] data, String contentType)
    {
        this.contentType = contentType;

        type = 1;

        // WAV uses driver type 5; tone sequences and all other types use 1.
        if (contentType.equals("audio/x-wav"))
        {
            type = 5;
        }
        else if (contentType.equals("audio/x-tone-seq"))
        {
            type = 1;
        }

        mydriver = new SoundPlayer(data, type);

        listeners = new Vector();
        mydriver.owner = this;
        state = Player.UNREALIZED;
    }

    public void addPlayerListener(PlayerListener listener)
    {
        listeners.addElement(listener);
    }

    public void close()
    {
        mydriver.close();
        state = Player.CLOSED;
        fireEvent(PlayerListener.CLOSED);
    }

    public void deallocate()
    {
        mydriver.close();
        state = Player.UNREALIZED;
    }

    public String getContentType()
    {
        return contentType;
    }

    public long getDuration()
    {
        return duration;
    }

    public long getMediaTime()
    {
        return Player.TIME_UNKNOWN;
    }

    public int getState()
    {
        return state;
    }

    public void prefetch() throws MediaException
    {
        state = Player.PREFETCHED;
    }

    public void realize() throws MediaException
    {
        state = Player.REALIZED;
    }

    public void removePlayerListener(PlayerListener listener)
    {
        listeners.removeElement(listener);
    }

    public void setLoopCount(int count)
    {
        if (count == -1)
        {
            // The Player API uses -1 for endless play, so it is mapped to 0 here.
            loopCount = 0; // sound implementation uses 0 for indefinite
        }
        else
        {
            loopCount = count;
        }
    }

    public long setMediaTime(long now) throws MediaException
    {
        return Player.TIME_UNKNOWN;
    }

    public void start() throws MediaException
    {
        state = Player.STARTED;

        // Start playback, looping the specified number of times
        mydriver.playLooped(loopCount);

        fireEvent(PlayerListener.STARTED);
    }

    public void stop() throws MediaException
    {
        mydriver.pause();
        state = Player.PREFETCHED;
        fireEvent(PlayerListener.STOPPED);
    }
    /***** Controllable *******/

    /**
     * Returns a list of the Controls supported by this Controllable
     */
    public Control[] getControls()
    {
        // return volume control as an array
        return new Control[]
                {
                    this
                };
    }

    /**
     * Returns the requested Control; only "VolumeControl" is supported.
     */
    public Control getControl(String controlType)
    {
        // The short and the fully qualified name both give the volume control; any other is null.
        if (controlType.equals("VolumeControl") || controlType.equals("javax.microedition.media.control.VolumeControl"))
        {
            return this;
        }
        else
        {
            return null;
        }
    }


    /**
     * Driver codes: 0 started, 1 stopped, 3 closed; each updates the state and notifies every
     * listener.
     */
    public void notifyListeners(SoundPlayer sp, int type)
    {
        // The state follows the driver even when no listener is registered.
        state = 1 == type ? Player.PREFETCHED : 3 == type ? Player.UNREALIZED : 0 == type ? Player.STARTED : state;
        for (int i = 0; i < listeners.size(); i++)
        {
            PlayerListener player = (PlayerListener) listeners.elementAt(i);

            switch (type)
            {
                case 1:
                    player.playerUpdate(this, PlayerListener.STOPPED, sp);
                    break;
                case 3:
                    player.playerUpdate(this, PlayerListener.CLOSED, sp);
                    break;
                case 0:
                    player.playerUpdate(this, PlayerListener.STARTED, sp);
                    break;
            }
        }
    }


    private void fireEvent(String type)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            PlayerListener player = (PlayerListener) listeners.elementAt(i);
            player.playerUpdate(this, type, mydriver);
        }
    }

    public void setTimeBase(TimeBase master) throws MediaException
    {
        throw new MediaException("setTimeBase not supported");
    }

    /**
     * Throws an Error, not a MediaException.
     */
    public TimeBase getTimeBase()
    {
        throw new Error("getTimeBase not supported");
    }

    /**
     * Sets the mute state.
     */
    public void setMute(boolean mute)
    {
        if (mute)
        {
            // The level is saved so that unmuting restores it; muting again keeps the saved level.
            if (!isMuted())
                volume = mydriver.volume;

            mydriver.volume = 0;
        }
        else if (isMuted())
        {
            mydriver.volume = volume;
        }
    }

    /**
     * Gets the current mute state.
     *
     * @see #setMute
     *
     * @return true if audio is muted.
     */
    public boolean isMuted()
    {
        boolean result = false;

        if (mydriver.volume == 0)
            result = true;

        return result;
    }

    /**
     * Sets the output gain linear scale factor.
     * @return  The actual gain set
     */
    public int setLevel(int level)
    {
        int result = level;

        if (result < 0)
            result = 0;
        else if (result > 100)
            result = 100;

        // A level of 0-100 is scaled to 0-255; for example 50 gives 127, and getLevel turns it
        // back into 49.
        mydriver.volume = (result * 255) / 100;

        return result;
    }

    /**
     * Gets the current gain scale factor.
     *
     * @see #setLevel
     *
     * @return The current gain level; 0 if no gain is set
     */
    public int getLevel()
    {
        int volume = mydriver.volume;
        return (volume * 100) / 255;
    }
}

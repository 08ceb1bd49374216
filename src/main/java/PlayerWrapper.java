/*
 * Wraps another Player and ties it to PlayerRegistry: starting asks the registry's stopOthers
 * first, and closing removes the wrapper once the delegate reports CLOSED. Most other calls pass
 * straight to delegate. The wrapper also remembers the loop count and whether it was started, so
 * restartLoop can resume an endlessly looping player, and it keeps its own TimeBase. delegate must
 * be set before any call.
 */
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;

public final class PlayerWrapper implements Player
{

    public void close()
    {
        delegate.close();
        // The registry entry is dropped only if the delegate actually reached CLOSED.
        if (delegate.getState() == Player.CLOSED)
        {
            PlayerRegistry.removePlayer(this);
        }
    }

    public void start() throws MediaException
    {
        PlayerRegistry.stopOthers(this);

        delegate.start();
        // Set only after delegate.start returns, so a start that throws leaves started false.
        started = true;
    }

    public void stop() throws MediaException
    {
        delegate.stop();
        started = false;
    }

    public void deallocate()
    {
        delegate.deallocate();
    }

    public long getDuration()
    {
        return delegate.getDuration();
    }

    public long getMediaTime()
    {
        return delegate.getMediaTime();
    }

    public int getState()
    {
        return delegate.getState();
    }

    public void realize() throws MediaException
    {
        delegate.realize();
    }

    public void prefetch() throws MediaException
    {
        delegate.prefetch();
    }

    public void setLoopCount(int count)
    {
        // Kept because restartLoop acts only when this is -1.
        loopCount = count;
        delegate.setLoopCount(count);
    }

    public long setMediaTime(long now) throws MediaException
    {
        return delegate.setMediaTime(now);
    }

    public void setTimeBase(TimeBase timeBase) throws MediaException
    {
        // Stored here and never passed to the delegate, so getTimeBase returns exactly this value.
        this.timeBase = timeBase;
    }

    public TimeBase getTimeBase()
    {
        return timeBase;
    }

    public void addPlayerListener(PlayerListener playerListener)
    {
        delegate.addPlayerListener(playerListener);
    }

    public void removePlayerListener(PlayerListener playerListener)
    {
        delegate.removePlayerListener(playerListener);
    }

    public Control[] getControls()
    {
        return delegate.getControls();
    }

    public Control getControl(String controlType)
    {
        return delegate.getControl(controlType);
    }

    public String getContentType()
    {
        return delegate.getContentType();
    }

    /**
     * Restart player when looping
     */
    public void restartLoop() throws MediaException
    {
        // Restarts only for a count of -1 and only between a successful start and a stop.
        if (loopCount == -1)
        {
            if(started)
            {
               delegate.start();
            }
        }
    }
    public int loopCount;
    public boolean started;
    public TimeBase timeBase;
    public Player delegate;
}

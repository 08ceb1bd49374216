import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.media.Control;

import org.junit.Test;

public class SynthPlayerTest
{
    static SynthPlayer slot(int i) throws Exception
    {
        InputStream in = SynthPlayerTest.class.getResourceAsStream("/s60/a/" + i + ".mid");
        return (SynthPlayer) StreamPlayers.createPlayer(in, "audio/midi");
    }

    @Test
    public void levelsOf0To100AreScaledTo255AndMuteKeepsTheLevel() throws Exception
    {
        SynthPlayer p = slot(0);
        assertEquals(127, p.setLevel(50));
        assertEquals(49, p.getLevel());
        p.setLevel(-5);
        assertEquals(0, p.getLevel());
        assertEquals(255, p.setLevel(150));
        assertEquals(100, p.getLevel());
        p.setMute(true);
        assertTrue(p.isMuted());
        assertEquals(0, p.getLevel());
        p.setMute(false);
        assertFalse(p.isMuted());
        assertEquals(100, p.getLevel());
    }

    @Test
    public void onlyTheVolumeControlIsOffered() throws Exception
    {
        SynthPlayer p = slot(1);
        assertSame(p, p.getControl("VolumeControl"));
        Control[] all = p.getControls();
        assertEquals(1, all.length);
        assertSame(p, all[0]);
        try
        {
            p.getControl("ToneControl");
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
    }
}

/*
 * Checks a SynthPlayer built from bundled MIDI resources: how its volume level is scaled, clamped
 * and kept across muting, that it offers itself as its only control, and that it leaves STARTED by
 * itself once the sound ends.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Player;

import org.junit.Test;

public class SynthPlayerTest
{
    static SynthPlayer slot(int i) throws Exception
    {
        InputStream in = SynthPlayerTest.class.getResourceAsStream("/s60/a/" + i + ".mid");
        // The cast assumes createPlayer returns a SynthPlayer for "audio/midi".
        return (SynthPlayer) StreamPlayers.createPlayer(in, "audio/midi");
    }

    @Test
    public void levelsOf0To100AreScaledTo255AndMuteKeepsTheLevel() throws Exception
    {
        SynthPlayer p = slot(0);
        p.setMute(false); // never muted: the level stays
        assertEquals(100, p.getLevel());
        assertEquals(50, p.setLevel(50));
        // The level is held on a 0-255 scale, so setting 50 reads back as 49.
        assertEquals(49, p.getLevel());
        p.setLevel(-5);
        assertEquals(0, p.getLevel());
        // Out-of-range levels are clamped to 0-100, and setLevel returns the clamped value.
        assertEquals(100, p.setLevel(150));
        assertEquals(100, p.getLevel());
        p.setMute(true);
        // The second mute must not overwrite the saved level, or unmuting would give 0.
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
        assertSame(p, p.getControl("javax.microedition.media.control.VolumeControl"));
        Control[] all = p.getControls();
        assertEquals(1, all.length);
        assertSame(p, all[0]);
        assertNull(p.getControl("ToneControl"));
    }

    @Test
    public void theStateFollowsTheSoundWithNoListener() throws Exception
    {
        SynthPlayer p = slot(2);
        p.start();
        assertEquals(Player.STARTED, p.getState());
        // No listener is attached, so this polls getState until it leaves STARTED.
        Phone.waitFor("the sound to end", () -> Player.STARTED != p.getState());
    }
}

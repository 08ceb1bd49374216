/*
 * Stand-in for JSR-135's javax.microedition.media.TimeBase, which no Maven artifact serves for
 * MicroEmulator. Compile-only: it lets SynthPlayer and PlayerWrapper declare
 * Player.setTimeBase/getTimeBase, and it is left out of the MIDlet jar. Nothing calls a member.
 */
package javax.microedition.media;

/**
 * Empty, unlike JSR-135's TimeBase, which declares getTime().
 */
public interface TimeBase
{
}

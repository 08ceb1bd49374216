/*
 * Checks how MediaUtil.detectMimeType picks a MIME type from the leading bytes of sound data.
 * Buffers are padded with zeros. RIFF is told apart by its form type, SMAF by the chunk after its
 * header, and anything unknown falls back to audio/midi. A buffer too short for a check throws.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MediaUtilTest
{
    static byte[] bytes(String s, int length)
    {
        byte[] b = new byte[length];
        for (int i = 0; i < s.length(); i++)
            b[i] = (byte) s.charAt(i);
        return b;
    }

    @Test
    public void soundDataIsToldApartByItsMagicBytes()
    {
        assertEquals("audio/x-wav", MediaUtil.detectMimeType(bytes("RIFF\0\0\0\0WAVE", 16)));
        assertEquals("audio/vnd.qcelp", MediaUtil.detectMimeType(bytes("RIFF\0\0\0\0QLCM", 16)));
        assertEquals("audio/midi", MediaUtil.detectMimeType(bytes("MThd", 16)));
        assertEquals("audio/amr", MediaUtil.detectMimeType(bytes("#!AMR", 16)));
        // 0xFF followed by 0xFB is an MPEG audio frame start.
        assertEquals("audio/mp3", MediaUtil.detectMimeType(new byte[] {(byte) 0xFF, (byte) 0xFB, 0, 0}));
        // Unknown leading bytes and an unknown RIFF form both fall back to audio/midi.
        assertEquals("audio/midi", MediaUtil.detectMimeType(bytes("OggS", 16)));
        assertEquals("audio/midi", MediaUtil.detectMimeType(bytes("RIFF\0\0\0\0AVI ", 16)));
    }

    @Test
    public void smafDataIsReadPastItsHeader()
    {
        // The header length sits at byte 15; the chunk name follows it.
        byte[] smaf = bytes("MMMD", 32);
        // The header length of 4 sits at byte 15, so the chunk name starts at 16 + 4 = 20.
        smaf[15] = 4;
        System.arraycopy(bytes("ATR", 3), 0, smaf, 20, 3);
        assertEquals("audio/adpmc", MediaUtil.detectMimeType(smaf));
        System.arraycopy(bytes("MTR", 3), 0, smaf, 20, 3);
        assertEquals("audio/adpmc", MediaUtil.detectMimeType(smaf));
        System.arraycopy(bytes("MMM", 3), 0, smaf, 20, 3);
        assertEquals("audio/smaf-phrase", MediaUtil.detectMimeType(smaf));
        System.arraycopy(bytes("XYZ", 3), 0, smaf, 20, 3);
        assertEquals("audio/midi", MediaUtil.detectMimeType(smaf));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void dataTooShortForItsCheckThrows()
    {
        // A four-byte RIFF buffer leaves no form type to read, so the check runs past the end.
        MediaUtil.detectMimeType(bytes("RIFF", 4));
    }
}

/*
 * Checks TextUtil: split keeps only fields closed by the separator, and formatTime prints
 * milliseconds as hh:mm:ss.
 */
package RalteVel;

import static org.junit.Assert.*;

import org.junit.Test;

public class TextUtilTest {
    @Test
    public void splitDropsTextAfterTheLastSeparator() {
        assertArrayEquals(new String[] {"a", "", "b"}, TextUtil.split("a\1\1b\1tail", 1));
        assertEquals(0, TextUtil.split("no separator", 1).length);
        assertEquals(0, TextUtil.split("", 1).length);
        assertEquals(0, TextUtil.split(null, 1).length);
    }

    @Test
    public void formatTimeShowsHoursMinutesSeconds() {
        // 3723999 ms is 3723 whole seconds, or 1 h 2 min 3 s; the 999 ms are dropped, and a
        // negative time gives zero.
        assertEquals("01:02:03", TextUtil.formatTime(3723999));
        assertEquals("00:00:00", TextUtil.formatTime(-5000));
    }
}

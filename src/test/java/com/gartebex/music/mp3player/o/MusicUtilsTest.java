/*
 * Checks two MusicUtils formatters without the app running. ID3 genre numbers, bare or in
 * parentheses, become genre names, while other text and null pass through. Second counts become
 * m:ss, or h:mm:ss from one hour up.
 */
package com.gartebex.music.mp3player.o;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicUtilsTest {

    @Test
    public void genreNumbersShowAsTheirId3Names() {
        assertEquals("Pop", MusicUtils.formatGenreName("13"));
        assertEquals("Pop", MusicUtils.formatGenreName("(13)"));
        assertEquals("Rock", MusicUtils.formatGenreName("(17)"));
        assertEquals("Jazz", MusicUtils.formatGenreName("Jazz"));
        assertEquals("80s Pop", MusicUtils.formatGenreName("80s Pop"));
        assertEquals(null, MusicUtils.formatGenreName(null));
    }

    @Test
    public void timesShowAsMinutesAndSecondsOrHours() {
        assertEquals("0:00", MusicUtils.makeTimeString(null, 0));
        assertEquals("0:07", MusicUtils.makeTimeString(null, 7));
        assertEquals("3:35", MusicUtils.makeTimeString(null, 215));
        assertEquals("59:59", MusicUtils.makeTimeString(null, 3599));
        assertEquals("1:00:00", MusicUtils.makeTimeString(null, 3600));
        // 3725 s is 1 h, 2 min, 5 s. Minutes get two digits only once hours show, as "3:35" keeps
        // one.
        assertEquals("1:02:05", MusicUtils.makeTimeString(null, 3725));
    }
}

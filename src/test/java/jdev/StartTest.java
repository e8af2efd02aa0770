/*
 * Starts only the MIDlet, not a game, and checks the title state: a 240x320 screen, the first
 * label, the about entry's text, and a title item list that depends on CatMID.hasData.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ChannelConfig;

/** The MIDlet starts to the title menu, its items, about and the more-games link. */
public class StartTest extends MidletHarness {
    @BeforeClass
    public static void start() {
        startMidlet();
    }

    @Test
    public void startsToTheTitleMenuOnA240x320Screen() {
        assertEquals(100, canvas.menuState);
        assertEquals(240, DataUtil.width);
        assertEquals(320, DataUtil.screenHeight);
        assertEquals("猫之传说", DataUtil.textOf(canvas.labels[0], 0));
    }

    @Test
    public void aboutShowsTheChannelText() {
        // The cursor moves down until it rests on title item 3. The first message line must then
        // start with the first line of ChannelConfig.about.
        while (canvas.titleItems()[canvas.titleCursor] != 3) {
            press(-2);
        }
        press(-5);
        waitUntil(() -> MessageBox.lines != null);
        assertTrue(String.join("", MessageBox.lines).startsWith(DataUtil.split(ChannelConfig.about, '\n')[0]));
        dismissMessages();
        assertEquals(100, canvas.menuState);
    }

    @Test
    public void moreGamesIsOfferedOnlyWithALink() {
        assertTrue(ChannelConfig.wapUrl.startsWith("http://localhost"));
        assertTrue(CatMID.hasData);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, canvas.titleItems());
        // Clearing hasData drops item 2 from the list; the flag is set back so that other tests
        // see all five items.
        CatMID.hasData = false;
        assertArrayEquals(new int[] {0, 1, 3, 4}, canvas.titleItems());
        CatMID.hasData = true;
    }
}

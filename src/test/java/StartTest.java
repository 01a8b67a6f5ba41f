/*
 * Checks the state right after start: the canvas is shown, there are 14 cities, and the date and
 * opening orders are as expected.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheScenarioWithTheOpeningRecallsQueued() throws Exception {
        Main midlet = Play.start();
        BattleCanvas canvas = midlet.canvas;
        assertSame(canvas, Play.shown(midlet, BattleCanvas.class));
        assertTrue(canvas.loaded);
        String[] names = canvas.renderer.loadStrings("info", 3);
        assertEquals(14, canvas.cities.length);
        assertEquals(14, names.length);
        assertEquals("江夏", names[1]);
        // yearOffset 10 gives the year 206.
        assertEquals(206, 196 + canvas.yearOffset);
        assertEquals(1, canvas.currentSide);
        assertEquals(10, canvas.actions.size());
        byte[] first = (byte[]) canvas.actions.elementAt(0);
        // Ten orders are queued; the first is kind 1 for general 25 of legion 23, and he already
        // stands in that legion's field list.
        assertArrayEquals(new byte[]{1, 23, 25, 0, 0, 0}, first);
        assertTrue(canvas.generals[25].assigned);
        assertTrue(canvas.armies[1][canvas.indexOfLegion(23)].fieldGenerals.contains(canvas.generals[25]));
        assertEquals(50, canvas.armies[0][0].kind);
    }
}

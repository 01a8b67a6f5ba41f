/*
 * Checks the monthly turn: the key that ends a month, the year rollover, paged news, marching
 * orders, and the engine's upkeep, morale, defection, upgrade, recruiting, succession and recall
 * rules. Most rule tests stop the loop with Play.still, call one private engine step by reflection
 * on a fresh TurnEngine, and compare the result with hand-worked numbers.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TurnTest {
    /**
     * Manhattan distance from a cell to the target held in an order's bytes 4 and 5.
     */
    private static int distance(byte[] position, byte[] order) {
        return PageView.abs(position[0] - order[4]) + PageView.abs(position[1] - order[5]);
    }

    /** Queues the order as the next one the loop marches, and lets it march. */
    private static void march(BattleCanvas canvas, byte[] order) throws Exception {
        // Appending the order and pointing actionIndex at it under the lock makes it the next one
        // march takes; settle waits until it has gone.
        synchronized (canvas) {
            canvas.actions.addElement(order);
            canvas.actionIndex = canvas.actions.size() - 1;
        }
        Play.settle(canvas);
    }

    @Test
    public void theKeyEndsTheMonthAndTheTurnRuns() throws Exception {
        BattleCanvas canvas = Play.start().canvas;
        int horses = canvas.cities[12].horses;
        Play.press(canvas, Play.FIRE);
        // One FIRE with the menu shut moves month 1 to 2 in the same year, and the turn changes
        // city 12's horses.
        assertEquals(2, canvas.currentSide);
        assertEquals(10, canvas.yearOffset);
        assertTrue(canvas.cities[12].horses != horses);
    }

    @Test
    public void decemberEndsTheYear() throws Exception {
        Main midlet = Play.start();
        // Marked as bought, so month 12 may end.
        midlet.unlockFlags[0] = 1;
        synchronized (midlet.canvas) {
            midlet.canvas.currentSide = 12;
        }
        Play.press(midlet.canvas, Play.FIRE);
        assertEquals(1, midlet.canvas.currentSide);
        assertEquals(207, 196 + midlet.canvas.yearOffset);
    }

    @Test
    public void postedLinesShowAPageAtATime() throws Exception {
        BattleCanvas canvas = Play.start().canvas;
        canvas.renderer.addText("刘表病死！");
        canvas.renderer.addText("刘琮继任刘表主君之位！");
        Play.settle(canvas);
        assertEquals("刘表病死！", Play.get(canvas.renderer, "line1"));
        // Each # press shows the next posted line; after the last one, no line is shown.
        Play.press(canvas, Canvas.KEY_POUND);
        assertEquals("刘琮继任刘表主君之位！", Play.get(canvas.renderer, "line1"));
        Play.press(canvas, Canvas.KEY_POUND);
        assertNull(Play.get(canvas.renderer, "line1"));
    }

    @Test
    public void anOrderMovesItsGeneralAFewCellsAMonth() throws Exception {
        BattleCanvas canvas = Play.start().canvas;
        General general = canvas.generals[4];
        // A kind-4 order to (10, 13); one march leaves general 4 four cells short of it.
        byte[] order = {4, 0, 4, 0, 10, 13};
        march(canvas, order);
        assertEquals(4, distance(general.position, order));
        assertTrue(((Integer) Play.get(canvas, "pathSteps")).intValue() > 0);
        // Orders of any kind but 3 stay in the list after marching.
        assertTrue(canvas.actions.contains(order));
    }

    @Test
    public void aMarchHomeEndsInTheGarrison() throws Exception {
        BattleCanvas canvas = Play.start().canvas;
        General general = canvas.generals[4];
        // A kind-3 order home to (10, 6); moving him to row 8 brings the target within one march.
        byte[] order = {3, 0, 4, 1, 10, 6};
        general.position[1] = 8;
        march(canvas, order);
        // Arrival drops the order, puts him in city 0's garrison and takes him off the field.
        assertFalse(canvas.actions.contains(order));
        assertTrue(canvas.cities[0].garrison.contains(general));
        assertFalse(canvas.armies[1][canvas.indexOfLegion(0)].fieldGenerals.contains(general));
        assertFalse(general.assigned);
    }

    @Test
    public void upkeepACityCannotPayCutsTroopsAndWarns() throws Exception {
        BattleCanvas canvas = Play.still();
        TurnEngine engine = new TurnEngine(canvas);
        int money = canvas.cities[0].money;
        // First pass: city 0 pays exactly row 0's money figure from the upkeep table.
        Play.call(engine, "payUpkeep");
        assertEquals(money - ((int[][]) Play.get(engine, "upkeep"))[0][0], canvas.cities[0].money);
        Level city = canvas.cities[12];
        General general = canvas.generals[14];
        // City 12 is cut down to one general with one troop entry, and the armies[0] legion's
        // troops are cleared, so only his upkeep counts.
        city.garrison.removeAllElements();
        city.garrison.addElement(general);
        canvas.armies[0][0].troops.removeAllElements();
        general.troops.removeAllElements();
        general.troops.addElement(new int[]{0, 10, 50});
        general.supply = 100;
        city.money = 100;
        city.grain = 10;
        city.wood = city.horses = city.copper = 0;
        // Afterwards the entry holds 5 troops instead of 10, supply and money have each lost 5,
        // the grain is used up, and a warning naming the city is queued.
        Play.call(engine, "payUpkeep");
        assertEquals(5, ((int[]) general.troops.elementAt(0))[1]);
        assertEquals(95, general.supply);
        assertEquals(95, city.money);
        assertEquals(0, city.grain);
        Vector news = (Vector) Play.get(canvas.renderer, "pendingLines");
        assertEquals("警告！柴桑军用粮草不足，有逃兵现象！", news.lastElement());
    }

    @Test
    public void moraleGrowsEachMonth() throws Exception {
        BattleCanvas canvas = Play.still();
        Play.call(new TurnEngine(canvas), "growRandomStats");
        // All three morale values end above 70 after one call.
        assertTrue(canvas.generals[6].morale > 70);
        assertTrue(canvas.generals[3].morale > 70);
        assertTrue(canvas.armies[1][canvas.indexOfLegion(0)].morale > 70);
    }

    @Test
    public void aDefectorServesHisNewLegion() throws Exception {
        BattleCanvas canvas = Play.still();
        canvas.currentSide = 3;
        Play.call(new TurnEngine(canvas), "scheduleDefections");
        General general = canvas.generals[34];
        assertTrue(canvas.cities[11].garrison.contains(general));
        assertEquals(23, general.owner);
        // placeGeneral uses the new owner code, so he joins legion 23's field list.
        canvas.placeGeneral(34);
        assertFalse(canvas.cities[11].garrison.contains(general));
        assertTrue(canvas.armies[1][canvas.indexOfLegion(23)].fieldGenerals.contains(general));
    }

    @Test
    public void upgradesStopAtTheFirstUnaffordableOrDoneOne() throws Exception {
        BattleCanvas canvas = Play.still();
        TurnEngine engine = new TurnEngine(canvas);
        Level city = canvas.cities[0];
        // Grain 800 alone is not enough: nothing is paid, flags stay 0x7f and phase stays 0.
        city.grain = 800;
        Play.call(engine, "upgradeCities");
        assertEquals(0x7f, city.flags);
        assertEquals(0, city.phase);
        assertEquals(800, city.grain);
        city.grain = city.horses = city.money = city.wood = city.copper = 10000;
        // With 10000 of each stock the upgrade is paid, 1000 grain and 400 money, and flags drop
        // to 0.
        Play.call(engine, "upgradeCities");
        assertEquals(0, city.flags);
        assertEquals(0, city.phase);
        assertEquals(9000, city.grain);
        assertEquals(9600, city.money);
        // A third call moves the city to phase 1 with speed 0.
        Play.call(engine, "upgradeCities");
        assertEquals(1, city.phase);
        assertEquals(0, city.speed);
    }

    @Test
    public void recruitingAddsATypeAboveTheHighestOrTopsUpTheSmallest() throws Exception {
        BattleCanvas canvas = Play.still();
        TurnEngine engine = new TurnEngine(canvas);
        Level city = canvas.cities[0];
        city.money = 300;
        city.grain = 600;
        city.wood = city.horses = city.copper = 300;
        Vector troops = new Vector();
        troops.addElement(new int[]{3, 10, 50});
        troops.addElement(new int[]{5, 10, 50});
        // Type 6 costs 2 money a troop: a third of 300 pays for 50
        assertEquals(50, Play.call(engine, "recruit", troops, city, 100));
        // The new entry is type 6, one above the highest type 5, with 50 troops; money falls by 50
        // × 2 = 100.
        assertArrayEquals(new int[]{6, 50, 60}, (int[]) troops.lastElement());
        assertEquals(200, city.money);
        troops.addElement(new int[]{2, 10, 50});
        int[] smallest = (int[]) troops.elementAt(0);
        // With a type-2 entry added, a limit of 5 tops up that lowest-type entry from 10 to 15
        // rather than adding a type; the type-3 entry keeps 10 and the list keeps 4 entries.
        assertEquals(5, Play.call(engine, "recruit", troops, city, 5));
        assertEquals(15, ((int[]) troops.lastElement())[1]);
        assertEquals(10, smallest[1]);
        assertEquals(4, troops.size());
    }

    @Test
    public void aCitysShareCountsOnlyItsOwnGenerals() throws Exception {
        BattleCanvas canvas = Play.still();
        TurnEngine engine = new TurnEngine(canvas);
        for (int i = 0; i < 14; i++) {
            Level city = canvas.cities[i];
            // Huge stocks in every city, so no stock limits recruiting.
            city.money = city.grain = city.wood = city.horses = city.copper = 1000000;
        }
        Play.call(engine, "payUpkeep");
        Play.call(engine, "recruitTroops");
        // Fancheng holds 17 and 18 and has 19 in the field: 50 / 3 each
        assertEquals(16, ((int[]) canvas.generals[18].troops.lastElement())[1]);
    }

    @Test
    public void theRulerDiesIn208AndHisHeirTakesOver() throws Exception {
        BattleCanvas canvas = Play.still();
        // yearOffset 12 and month 8 give month 8 of the year 208 (196 + 12).
        canvas.yearOffset = 12;
        canvas.currentSide = 8;
        Play.call(new TurnEngine(canvas), "triggerAllEvents");
        // Legion 0 is gone, and its cities and generals pass to legions 2 and 1, as the checks
        // below trace.
        assertEquals(127, canvas.indexOfLegion(0));
        Unit heir = canvas.armies[1][canvas.indexOfLegion(2)];
        assertTrue(heir.cities.contains(canvas.cities[0]));
        assertEquals(2, canvas.cities[4].owner);
        Unit liuQi = canvas.armies[1][canvas.indexOfLegion(1)];
        assertEquals(1, liuQi.capital);
        assertTrue(liuQi.cities.contains(canvas.cities[1]) && liuQi.cities.contains(canvas.cities[2]));
        assertEquals(1, canvas.generals[21].owner);
        assertNull(canvas.generals[1]);
        assertNull(canvas.generals[2]);
        Vector news = (Vector) Play.get(canvas.renderer, "pendingLines");
        assertEquals("刘琮继任刘表主君之位！", news.elementAt(1));
    }

    @Test
    public void withoutAnHeirTheLegionEnds() throws Exception {
        BattleCanvas canvas = Play.still();
        // General 2 is removed for good before the events run.
        canvas.removeGeneral(2, true);
        canvas.yearOffset = 12;
        canvas.currentSide = 8;
        int legions = canvas.armies[1].length;
        Play.call(new TurnEngine(canvas), "triggerAllEvents");
        assertEquals(127, canvas.indexOfLegion(0));
        // The legion count ends unchanged, city 0 becomes unowned and city 1 goes to owner 1.
        assertEquals(legions, canvas.armies[1].length);
        assertNull(canvas.generals[0]);
        assertEquals(0x7f, canvas.cities[0].owner);
        assertEquals(1, canvas.cities[1].owner);
    }

    @Test
    public void recallsTakeFreeCellsOrGoHome() throws Exception {
        BattleCanvas canvas = Play.still();
        TurnEngine engine = new TurnEngine(canvas);
        Play.call(engine, "rebuildPathing");
        byte[] four = (byte[]) canvas.actions.elementAt(1);
        byte[] five = (byte[]) canvas.actions.elementAt(2);
        // Orders 1 and 2 get different target cells.
        assertFalse(four[4] == five[4] && four[5] == five[5]);
        // Jiangling has no camp cell: its general is back in the garrison
        assertTrue(canvas.cities[2].garrison.contains(canvas.generals[20]));
        assertEquals(9, canvas.actions.size());
        for (int y = 0; y < canvas.mapData.length; y++) {
            // Code 17 everywhere leaves no cell with code 0, so no camp cell is left.
            java.util.Arrays.fill(canvas.mapData[y], (byte) 17);
        }
        canvas.generals[4].position[1] = 9;
        Play.call(engine, "rebuildPathing");
        // Order 1 is rewritten in place as a kind-3 march home to (10, 6), and order 2 is dropped
        // with its general back in city 0's garrison.
        assertArrayEquals(new byte[]{3, 0, 4, 1, 10, 6}, four);
        assertFalse(canvas.actions.contains(five));
        assertTrue(canvas.cities[0].garrison.contains(canvas.generals[5]));
    }
}

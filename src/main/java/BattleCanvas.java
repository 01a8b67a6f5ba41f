/*
 * Runs a turn-based campaign map on a phone canvas. startGame unpacks the scenario into 14 cities,
 * the generals and two legion arrays, runs the engine's planning and starts the music. A thread in
 * runGameLoop then calls step and repaint every 50 ms. step consumes the last key, drives the menu
 * or ends the month, and marches at most one queued order per tick. step and paint both lock the
 * canvas, and the public helpers move generals, cities and resources between the shared
 * structures.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class BattleCanvas extends Canvas{
    public PageView renderer;
    /**
     * Fourteen cities, indexed by the cityIndex that generals and legions store.
     */
    public Level[] cities;
    public General[] generals;
    /**
     * armies[0] holds the one legion whose ruler has an owner code of 0x32 or more; armies[1]
     * holds every other legion, found by kind through indexOfLegion.
     */
    public Unit[][] armies;
    /**
     * Six-byte orders: byte 0 is the kind, byte 2 the general id, and bytes 4 and 5 the target
     * cell; entries before actionIndex have already been marched.
     */
    public Vector actions;
    /**
     * int[6] orders that wait here until queuePendingOrders narrows them to bytes and appends them
     * to actions.
     */
    public Vector pendingActions;
    /**
     * Tile codes indexed [y][x]; paint colours them, and routes avoid the WATER code.
     */
    public byte[][] mapData;
    public int yearOffset;
    /**
     * Holds the month, 1 to 12, and endMonth wraps it.
     */
    public int currentSide;
    /**
     * Index of the next order that march takes.
     */
    public int actionIndex;
    /**
     * Keeps runGameLoop going; clearing it stops the loop.
     */
    public boolean loaded;
    public boolean soundOn;
    Player music;
    private Main midlet;
    private TurnEngine engine;
    /**
     * Latest key code from keyPressed, which step reads and zeroes; 0 means no key.
     */
    private int key;
    private int pathSteps;
    private boolean menuOpen;
    private int menuIndex;
    /**
     * Returned by runGameLoop; only the menu's last entry sets it.
     */
    private boolean leaving;
    /**
     * Held for the whole of runGameLoop, so only one thread runs the loop at a time.
     */
    private final Object loop = new Object();

    /**
     * Pixels per map cell on each side.
     */
    private static final int CELL = 10;
    private static final int WATER = 23;
    // Tile colours: plain, city (16), forest (17), hills (18), wood, copper, grain, horses, water (23)
    private static final int[] TILE_COLORS = {0x7cc45a, 0xc8b48c, 0x2e7d32, 0x8d6e63, 0x558b2f, 0xb87333, 0xf2d16b, 0xa1887f, 0x3f7fd0};

    /**
     * The sound flag (record 1 of emperorset, on when no record exists) is read before startGame,
     * so the opening music follows it; loaded is set only once the scenario is built.
     */
    public BattleCanvas(Main midlet){
        this.midlet = midlet;
        setFullScreenMode(true);
        renderer = new PageView(this);
        soundOn = renderer.readFlag("emperorset", 1);
        engine = new TurnEngine(this);
        startGame();
        loaded = true;
    }

    /** Loads the scenario: di 0 holds the date, map size, the 14 cities and every general. */
    public final synchronized void startGame(){
        // Layout of s: [0] year offset, [1] month, [2] and [3] the map's row and column counts;
        // then per city twelve fields, a worked-cell count and that many x, y pairs; then the
        // general count and per general five fields, a troop count and three ints per troop.
        int[] s = renderer.loadIntArray("di", 0);
        yearOffset = s[0];
        currentSide = s[1];
        mapData = new byte[s[2]][s[3]];
        PageView.fillTiles(renderer.loadResourceBytes("db", 0), mapData);
        // n walks s past the four header values, and each read advances it, so the field order
        // here must match the resource exactly.
        int n = 4;
        cities = new Level[14];
        for (int i = 0; i < 14; i++) {
            Level city = cities[i] = new Level();
            city.cityIndex = (byte) i;
            city.owner = (byte) s[n++];
            city.governor = (byte) s[n++];
            city.posX = s[n++];
            city.posY = (byte) s[n++];
            city.direction = (byte) s[n++];
            city.flags = (byte) s[n++];
            city.group = (byte) s[n++];
            city.money = s[n++];
            city.grain = s[n++];
            city.wood = s[n++];
            city.horses = s[n++];
            city.copper = s[n++];
            for (int k = s[n++]; k > 0; k--) {
                city.workedCells.addElement(new byte[]{(byte) s[n++], (byte) s[n++]});
            }
        }
        // Place: 0 garrison, 1 field, 2 free in the city, 3 ruler of a legion
        generals = new General[s[n++]];
        // Remembers place-1 generals; they can only be placed once every legion and city list
        // exists.
        boolean[] field = new boolean[generals.length];
        Vector legions = new Vector();
        // armies[0] is filled when its ruler is read, and armies[1] only after all generals have
        // been read.
        armies = new Unit[2][];
        for (int i = 0; i < generals.length; i++) {
            General general = generals[i] = new General();
            general.id = (byte) i;
            general.owner = (byte) s[n++];
            general.cityIndex = (byte) s[n++];
            int place = s[n++];
            general.supply = s[n++];
            general.morale = s[n++];
            for (int k = s[n++]; k > 0; k--) {
                general.troops.addElement(new int[]{s[n++], s[n++], s[n++]});
            }
            // A place-3 general rules a legion; an owner code of 0x32 or more puts that legion in
            // armies[0].
            if (place == 3 && general.owner >= 0x32) {
                armies[0] = new Unit[]{newLegion(general)};
            } else if (place == 3) {
                legions.addElement(newLegion(general));
            } else if (place == 2) {
                cities[general.cityIndex].freeGenerals.addElement(general);
            } else {
                cities[general.cityIndex].garrison.addElement(general);
                // Place-1 generals start in the garrison and leave it later through placeGeneral.
                field[i] = place == 1;
            }
        }
        armies[1] = new Unit[legions.size()];
        legions.copyInto(armies[1]);
        // Each owned city joins its owner's legion; 0x7f marks a city without an owner.
        for (int i = 0; i < 14; i++) {
            if (cities[i].owner != 0x7f) {
                legionOf(cities[i].owner).cities.addElement(cities[i]);
            }
        }
        // This runs last because placeGeneral looks up the owner's legion and the city cell table.
        for (int i = 0; i < generals.length; i++) {
            if (field[i]) {
                placeGeneral(i);
            }
        }
        actions = new Vector();
        pendingActions = new Vector();
        // Both vectors must exist before planning runs, because the opening orders go into
        // actions.
        engine.runPlanning();
        // The opening orders get their cells in the first turn; nothing marches before it.
        actionIndex = actions.size();
        // A loop count of -1 repeats the tune until it is stopped.
        playMusic("start", -1);
    }

    /** Runs until the game stops; true when the player leaves. A second thread waits here. */
    public final boolean runGameLoop(){
        // A second caller blocks here until the thread holding loop returns.
        synchronized (loop) {
            while (loaded) {
                step();
                repaint();
                try {
                    // About 20 steps a second; an interrupt only cuts the pause short.
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                }
            }
            return leaving;
        }
    }

    /**
     * Runs under the canvas lock, as paint does, so a frame never shows a half-applied step. Keys
     * are handled first, then the message update, then at most one march, so orders advance one
     * per tick.
     */
    private final synchronized void step(){
        // Reading and zeroing key together means each press is acted on once; a press made between
        // two steps replaces any unread one.
        int pressed = key;
        key = 0;
        // Key 0 opens or shuts the menu and rebuilds its entries each time, so the music entry
        // matches soundOn and the cursor returns to the top.
        if (pressed == KEY_NUM0) {
            menuOpen = !menuOpen;
            menuIndex = 0;
            renderer.setItems(40, 60, new int[]{1, 1, 1}, "菜单", new String[]{"结束本月", soundOn ? "关闭音乐" : "打开音乐", "离开游戏"}, PageView.loadImage("frame.png"), PageView.loadImage("arrow.png"));
        } else if (pressed == KEY_POUND) {
            // The # key marks the message area dirty, which TurnTest shows moves it to the next
            // posted line.
            renderer.markDirty();
        } else if (pressed != 0 && menuOpen) {
            int action = getGameAction(pressed);
            // The cursor stops at 0 and at 2 and does not wrap, so extra DOWN presses leave it on
            // the last entry.
            if (action == UP && menuIndex > 0) {
                renderer.setTopIndex(--menuIndex);
            } else if (action == DOWN && menuIndex < 2) {
                renderer.setTopIndex(++menuIndex);
            } else if (action == FIRE && renderer.getItemStateValue() == 1) {
                menuOpen = false;
                choose(menuIndex);
            }
        } else if (pressed != 0 && getGameAction(pressed) == FIRE) {
            endMonth();
        }
        renderer.updateMessage(234);
        if (actionIndex < actions.size()) {
            march();
        }
    }

    /**
     * Indices follow the menu order built in step: 0 ends the month, 1 flips the sound and saves
     * it, and any other index leaves.
     */
    private final void choose(int item){
        if (item == 0) {
            endMonth();
        } else if (item == 1) {
            soundOn = !soundOn;
            // Saved at once, so a new canvas starts with the same setting.
            renderer.saveFlag("emperorset", 1, soundOn);
            // playMusic stops the current player first, so turning sound off silences it and
            // turning it on starts the tune again.
            playMusic("start", -1);
        } else {
            leaving = true;
            // Clearing loaded ends runGameLoop, which then returns true.
            loaded = false;
        }
    }

    private final void endMonth(){
        // The trial is the first year of play: its last month ends only once bought
        if (currentSide == 12 && midlet.unlockFlags[0] != 1) {
            midlet.unlockIndex = 1;
            midlet.showTrialExpired();
            return;
        }
        // Month 12 rolls to 1 and adds a year: yearOffset 10 in month 12 becomes 11 in month 1,
        // shown as 207.
        if (++currentSide > 12) {
            currentSide = 1;
            yearOffset++;
        }
        // The turn runs after the date moves, so it sees the new month.
        engine.runTurn();
    }

    /** Moves the general of the next order a few cells along its route. */
    private final void march(){
        // The index moves first, so a skipped order is consumed too.
        byte[] order = (byte[]) actions.elementAt(actionIndex++);
        General general = generals[order[2]];
        // Kind 5 names two generals in bytes 4 and 5, not a cell.
        if (general == null || order[0] == 5) {
            return;
        }
        // Route entries are {x, y} pairs beginning at the general's own cell, as PageViewTest
        // shows; an unreachable target gives an empty route and the general stays put.
        Vector route = renderer.findRoute(mapData, WATER, general.position[0], general.position[1], order[4], order[5]);
        if (route.size() > 0) {
            // Entry 3 lies three cells on from the start, so one march advances at most three
            // cells; a shorter route lands on its last entry, the target. Example: a route of
            // start plus target uses entry 1.
            System.arraycopy(route.elementAt(PageView.min(3, route.size() - 1)), 0, general.position, 0, 2);
        }
        // Only kind-3 orders end on arrival: the general leaves every field list, returns to his
        // home city's garrison and can be placed again.
        if (order[0] == 3 && general.position[0] == order[4] && general.position[1] == order[5]) {
            removeGeneral(order[2], false);
            cities[general.cityIndex].garrison.addElement(general);
            general.assigned = false;
            // Removing the order and stepping actionIndex back keeps the next order from being
            // skipped.
            actions.removeElementAt(--actionIndex);
        }
    }

    /**
     * Draws the tiles, city squares and field generals, then three status lines and the message
     * area under the map, with the menu on top when it is open.
     */
    protected final synchronized void paint(Graphics g){
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int y = 0; y < mapData.length; y++) {
            for (int x = 0; x < mapData[y].length; x++) {
                // Codes below 16 share entry 0; codes 16 to 23 map to entries 1 to 8, so 17 uses
                // entry 2. The table has entries only for codes up to 23.
                g.setColor(TILE_COLORS[mapData[y][x] < 16 ? 0 : mapData[y][x] - 15]);
                g.fillRect(x * CELL, y * CELL, CELL, CELL);
            }
        }
        // db resource 5 holds one x, y byte pair per city: 28 bytes for 14 cities.
        byte[] positions = renderer.loadResourceBytes("db", 5);
        for (int i = 0; i < 14; i++) {
            // White marks an unowned city (0x7f), blue an owner code of 0x32 or more, and red any
            // other owner.
            g.setColor(cities[i].owner == 0x7f ? 0xffffff : cities[i].owner >= 0x32 ? 0x0000ff : 0xff0000);
            g.fillRect(positions[i * 2] * CELL + 1, positions[i * 2 + 1] * CELL + 1, CELL - 2, CELL - 2);
        }
        for (int j = 0; j < 2; j++) {
            // Only generals in a legion's field list are drawn: those of armies[0] in navy, the
            // rest in maroon.
            g.setColor(j == 0 ? 0x000080 : 0x800000);
            for (int k = 0; k < armies[j].length; k++) {
                for (int m = 0; m < armies[j][k].fieldGenerals.size(); m++) {
                    byte[] p = ((General) armies[j][k].fieldGenerals.elementAt(m)).position;
                    g.fillArc(p[0] * CELL + 2, p[1] * CELL + 2, CELL - 4, CELL - 4, 0, 360);
                }
            }
        }
        int y = mapData.length * CELL + 2;
        int h = renderer.font.getHeight();
        g.setColor(0);
        // Year 196 plus yearOffset, the month, and the last value passed to showPathSteps.
        g.drawString(new StringBuffer().append(196 + yearOffset).append("年").append(currentSide).append("月  寻路").append(pathSteps).toString(), 2, y, 0);
        // The stocks shown are those of the armies[0] legion's capital.
        Level capital = cities[armies[0][0].capital];
        g.drawString(new StringBuffer().append("金钱").append(capital.money).append(" 粮草").append(capital.grain).append(" 木材").append(capital.wood).toString(), 2, y + h, 0);
        g.drawString(new StringBuffer().append("马匹").append(capital.horses).append(" 铜矿").append(capital.copper).toString(), 2, y + 2 * h, 0);
        renderer.drawMessage(g, 2, y + 3 * h);
        if (menuOpen) {
            renderer.draw(g);
        }
    }

    /**
     * Only stores the code; step acts on it under the canvas lock.
     */
    protected final void keyPressed(int keyCode){
        key = keyCode;
    }

    /**
     * Drops any unread key and stops the music.
     */
    public final void clearRunning(){
        key = 0;
        stopMusic();
    }

    /**
     * The current player is always stopped first, so at most one exists; with sound off the method
     * ends there and music stays null.
     */
    public final void playMusic(String name, int loops){
        stopMusic();
        if (!soundOn) {
            return;
        }
        try {
            // Loads /res/<name>.mid as MIDI. If creating the player fails, music stays null; if a
            // later call fails, music keeps the player. The failure is printed either way.
            music = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/res/").append(name).append(".mid").toString()), "audio/midi");
            music.setLoopCount(loops);
            music.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Nulling music after close lets playMusic and the tests see that there is no player.
     */
    private final void stopMusic(){
        if (music != null) {
            music.close();
            music = null;
        }
    }

    public final void showPathSteps(int steps){
        pathSteps = steps;
    }

    /**
     * Linear search by id, returning 0x7f (127) when no general matches.
     */
    public static int indexOfGeneral(Vector generals, int id){
        for (int i = 0; i < generals.size(); i++) {
            if (((General) generals.elementAt(i)).id == id) {
                return i;
            }
        }
        return 0x7f;
    }

    /** Plain cells are the camp cells; -1 (off the map) and cells marked +10 as taken are not. */
    public static boolean isCampCell(byte tile){
        return tile == 0;
    }

    /**
     * Builds a legion from its ruler: kind is the ruler's id and capital his home city. troops and
     * position are the same objects as the general's, so a change through either shows in both.
     */
    public static Unit newLegion(General general){
        Unit unit = new Unit();
        unit.kind = general.id;
        unit.capital = general.cityIndex;
        unit.troops = general.troops;
        unit.supply = general.supply;
        unit.morale = general.morale;
        unit.position = general.position;
        return unit;
    }

    /**
     * Every owner code of 0x32 or more maps to the single armies[0] legion; a lower code is taken
     * as the kind of an armies[1] legion, and that legion must exist, because 127 is not a valid
     * index.
     */
    private final Unit legionOf(int kind){
        return kind >= 0x32 ? armies[0][0] : armies[1][indexOfLegion(kind)];
    }

    /**
     * A general already assigned is left alone, so a repeat call adds nobody twice. Otherwise he
     * leaves his home garrison for the field list of his current owner's legion and starts on his
     * home city's cell.
     */
    public final void placeGeneral(int id){
        General general = generals[id];
        if (general.assigned) {
            return;
        }
        cities[general.cityIndex].garrison.removeElement(general);
        legionOf(general.owner).fieldGenerals.addElement(general);
        byte[] positions = renderer.loadResourceBytes("db", 5);
        general.position[0] = positions[general.cityIndex * 2];
        general.position[1] = positions[general.cityIndex * 2 + 1];
        general.assigned = true;
    }

    /**
     * Returns 127 when no armies[1] legion has this kind; armies[0] is not searched.
     */
    public final int indexOfLegion(int kind){
        for (int i = 0; i < armies[1].length; i++) {
            if (armies[1][i].kind == kind) {
                return i;
            }
        }
        return 127;
    }

    /**
     * Drops the city from every legion's list, then marks it 0x7f, which paint draws white.
     */
    public final void releaseCity(int city){
        for (int j = 0; j < 2; j++) {
            for (int k = 0; k < armies[j].length; k++) {
                armies[j][k].cities.removeElement(cities[city]);
            }
        }
        cities[city].owner = 0x7f;
    }

    /**
     * The order is money, grain, wood, horses, copper; weights, totals and shortage bits all use
     * the same index k.
     */
    private static int[] stocks(Level city){
        return new int[]{city.money, city.grain, city.wood, city.horses, city.copper};
    }

    /** How many troops of the type the city pays from 1/divisor of each stock the type uses. */
    public final int affordableTroops(Level city, int type, int divisor, int limit){
        // Five weights per type, one for each stock: 55 values for 11 types. A weight of 0 means
        // the type does not use that stock.
        short[] weights = renderer.loadShortArray("ds", 1);
        int[] stock = stocks(city);
        int amount = limit;
        for (int k = 0; k < 5; k++) {
            if (weights[type * 5 + k] > 0) {
                // Integer division at each step: stock 300, divisor 3 and weight 2 give 300/3/2 =
                // 50. The smallest such figure over the used stocks wins.
                amount = PageView.min(amount, stock[k] / divisor / weights[type * 5 + k]);
            }
        }
        // A negative stock can give a negative figure, so it is returned as 0.
        return amount > 0 ? amount : 0;
    }

    /**
     * Bit k is set when stock k is below totals[k]. Example: short of grain and horses only gives
     * 2 + 8 = 10; 0 means every stock is enough.
     */
    public final int findShortages(int city, int[] totals){
        int[] stock = stocks(cities[city]);
        int shortBits = 0;
        for (int k = 0; k < 5; k++) {
            if (stock[k] < totals[k]) {
                shortBits |= 1 << k;
            }
        }
        return shortBits;
    }

    /**
     * Nothing is checked here, so stocks can go below zero.
     */
    public final void subtractCityResources(int city, int[] totals){
        cities[city].money -= totals[0];
        cities[city].grain -= totals[1];
        cities[city].wood -= totals[2];
        cities[city].horses -= totals[3];
        cities[city].copper -= totals[4];
    }

    /**
     * Each int[6] is narrowed to bytes and appended after the orders already queued, and its
     * general goes into the field at once.
     */
    public final void queuePendingOrders(){
        for (int i = 0; i < pendingActions.size(); i++) {
            int[] p = (int[]) pendingActions.elementAt(i);
            actions.addElement(new byte[]{(byte) p[0], (byte) p[1], (byte) p[2], (byte) p[3], (byte) p[4], (byte) p[5]});
            placeGeneral(p[2]);
        }
        // The pending list is cleared afterwards, so a second call queues nothing twice.
        pendingActions.removeAllElements();
    }

    public final void setCityOwners(Vector group, int owner){
        for (int i = 0; i < group.size(); i++) {
            ((Level) group.elementAt(i)).owner = (byte) owner;
        }
    }

    public final void setGeneralOwners(Vector group, int owner){
        for (int i = 0; i < group.size(); i++) {
            ((General) group.elementAt(i)).owner = (byte) owner;
        }
    }

    /**
     * Removes the general from every garrison, free list and field list. With gone set his slot
     * becomes null, so march passes over his orders, while the other generals keep their indices.
     */
    public final void removeGeneral(int id, boolean gone){
        General general = generals[id];
        for (int i = 0; i < 14; i++) {
            cities[i].garrison.removeElement(general);
            cities[i].freeGenerals.removeElement(general);
        }
        for (int j = 0; j < 2; j++) {
            for (int k = 0; k < armies[j].length; k++) {
                armies[j][k].fieldGenerals.removeElement(general);
            }
        }
        if (gone) {
            generals[id] = null;
        }
    }

    /**
     * Example: with four legions, removing index 1 copies entry 0, then entries 2 and 3, into a
     * three-slot array. gone nulls the ruler's slot, found through the legion's kind.
     */
    public final void removeLegion(int legion, boolean gone){
        Unit[] rest = new Unit[armies[1].length - 1];
        System.arraycopy(armies[1], 0, rest, 0, legion);
        System.arraycopy(armies[1], legion + 1, rest, legion, rest.length - legion);
        if (gone) {
            generals[armies[1][legion].kind] = null;
        }
        armies[1] = rest;
    }
}

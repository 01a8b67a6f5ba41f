/*
 * Advances the shared BattleCanvas state by one turn: cities harvest worked map tiles, pay troop
 * upkeep, buy upgrades and recruit, and scripted events move generals between legions and queue
 * orders. runTurn calls the steps in a fixed order, and payUpkeep fills the per-city upkeep table
 * that recruitTroops reads and then clears. Orders are six-byte arrays in state.actions, laid out
 * as kind, side, general index and then three parameters. rebuildPathing fills in target cells for
 * the recall orders among them. Cost and position tables come from the PageView held in rules, and
 * 0x7f serves as the "none" value for owners and lookups.
 */
import java.util.Vector;

public final class TurnEngine {
	/**
	 * Per-city upkeep totals: 14 rows of five resources in the order money, grain, wood, horses,
	 * copper. payUpkeep builds it and recruitTroops sets it to null at its end, so it is only
	 * valid between those two calls.
	 */
	private int[][] upkeep;
	/**
	 * Taken from state.renderer when the engine is built; every data table and message in this
	 * class goes through it.
	 */
	PageView rules;
    BattleCanvas state;
	public TurnEngine(BattleCanvas state) {
		this.state = state;
		rules = state.renderer;
	}

	/**
	 * Each troop entry is an int array of type, count and a third value in slot 2. Only slot 2
	 * changes, through clampAdd after it is narrowed to a byte. An empty vector changes nothing.
	 */
	private final void raiseMorale(Vector entries, int factor) {
		for (int i = 0; i < entries.size(); i++) {
			int[] entry = (int[]) entries.elementAt(i);
			entry[2] = PageView.clampAdd((byte) entry[2], factor);
 		}
	}

	/**
	 * Orders built here use the six-byte layout of state.actions. The three trailing parameters
	 * are narrowed to bytes, so values outside -128..127 wrap.
	 */
	private final boolean tryAddOrder(int kind, int unitKind, int generalIdx, int first, int second, int third) {
		// This returns false when the general is missing, belongs to another side, or is neither
		// assigned nor present in its city's garrison. Otherwise any pending entry for the general
		// is dropped, and an existing action for the same side and general is overwritten instead
		// of a second one being added.
		if (state.generals[generalIdx] == null) return false;
		if (state.generals[generalIdx].owner != unitKind) return false;
		for (int j = 0; j < state.pendingActions.size(); j++) {
			int[] pending = (int[]) state.pendingActions.elementAt(j);
			// Only the first pending entry for this general with a nonzero first field is removed,
			// and it stays removed even when the method later returns false.
			if (pending[0] != 0 && pending[2] == generalIdx) {
				state.pendingActions.removeElementAt(j);
				break;
			}
		}
		for (int j = 0; j < state.actions.size(); j++) {
			byte[] action = (byte[]) state.actions.elementAt(j);
			if (action[1] == unitKind && action[2] == generalIdx) {
				action[0]= (byte) kind;
				action[3] = (byte) first;
				action[4] = (byte) second;
				action[5] = (byte) third;
				return true;
			}
		}
		if (!state.generals[generalIdx].assigned && BattleCanvas.indexOfGeneral(state.cities[state.generals[generalIdx].cityIndex].garrison,generalIdx) == 0x7f) {
			return false;
		}
		byte[] action = new byte[6];
		action[0] = (byte) kind;
		action[1] = (byte) unitKind;
		action[2] = (byte) generalIdx;
		action[3] = (byte) first;
		action[4] = (byte) second;
		action[5] = (byte) third;
		state.actions.addElement(action);
		// placeGeneral runs only on this append path. An overwritten action does not call it, so
		// some callers call it again themselves.
		state.placeGeneral(generalIdx);
		return true;
	}

	/**
	 * Grows posX of each of the 14 cities by (posX / 6000) * posY. For example, posX 12000 and
	 * posY 3 give 12000 + 2 * 3 = 12006. Cities whose posX is above 1000000000 are skipped.
	 */
	private final void growLoyalty() {
		for (int i = 0; i < 14; i++) {
			if (state.cities[i].posX <= 1000000000) {
				int amount = (state.cities[i].posX / 6000);
				state.cities[i].posX += amount* state.cities[i].posY;
			}
		}
	}

	/**
	 * cell[0] is the column and cell[1] the row of mapData. The base yield is 10 plus
	 * randomUpTo(90) seeded from the clock. Tile 0x13 gives ten times that in wood, and 0x15 gives
	 * grain of amount * 7 * posY / 2 (amount 50 with posY 4 gives 700). Any other tile yields
	 * nothing.
	 */
	private final void harvestCell(byte cityIdx, byte[] cell) {
		int amount = PageView.randomUpTo(90, System.currentTimeMillis()) + 10;
		switch (state.mapData[cell[1]][cell[0]]) {
			case 0x13:
				state.cities[cityIdx].wood += amount * 10;
				break;
			case 0x14:
				state.cities[cityIdx].copper += amount;
				break;
			case 0x15:
				state.cities[cityIdx].grain += amount* 7 * state.cities[cityIdx].posY / 2;
				break;
			case 0x16:
				state.cities[cityIdx].horses += amount;
				break;
			default:
				return;
		}
	}

	/**
	 * Appends a kind 1 order for the given side and general without any of the checks tryAddOrder
	 * makes, and leaves slots 3 to 5 at zero. rebuildPathing later writes the target cell into
	 * slots 4 and 5.
	 */
	private final void addRecallOrder(int kind, int generalIdx) {
		byte[] order = new byte[6];
		order[0] = 1;
		order[1] = (byte) kind;
		order[2] = (byte) generalIdx;
        state.actions.addElement(order);
		state.placeGeneral(generalIdx);
	}

	/**
	 * Returns false only when the upgrade is already in place. For types 0 to 3 that means the
	 * flag is set; for types 4 and 7 it means the level is not 0x7f and is already at least value.
	 * Otherwise it returns true whether or not the city could pay, so a true result does not mean
	 * the upgrade was bought.
	 */
	private final boolean tryUpgrade(Level level, int rank, int type, int value) {
		switch (type) {
			case 0:
				if( level.phase == 1 )
				{
					return false;
				}
				break;
			case 1:
				if( level.speed == 1 )
				{
					return false;
				}
				break;
			case 2:
				if( level.stage == 1 )
				{
					return false;
				}
				break;
			case 3:
				if( level.state == 1 )
				{
					return false;
				}
				break;
			case 4:
				if (level.flags == 0x7f || level.flags < value) {
				} else {
					return false;
				}
				break;
			case 7:
				if (level.group == 0x7f || level.group < value) {
				} else {
					return false;
				}
				break;
		}
		// Costs are five ints per row, starting at (type + value) * 5. The calls from
		// upgradeCities land on rows 0, 5, 10 and 15 for types 0 to 3, on 20, 25 and 30 for type
		// 4, and on 35, 40 and 45 for type 7; type 7 with value 2 reads slots 45 to 49.
		int[] costs = rules.loadIntArray("di",1);
		int offset = (type + value) * 5;
		if( level.grain < costs[offset] )
		{
			return true;
		}
		if( level.horses < costs[offset + 1] )
		{
			return true;
		}
		if( rank < costs[offset + 2] )
		{
			return true;
		}
		if( level.wood < costs[offset + 3] )
		{
			return true;
		}
		if( level.copper < costs[offset + 4] )
		{
			return true;
		}
		// Reached only when all five checks pass, so the level is set and the costs are charged
		// together.
		switch (type) {
			case 0:
				level.phase = 1;
				break;
			case 1:
				level.speed = 1;
				break;
			case 2:
				level.stage = 1;
				break;
			case 3:
				level.state = 1;
				break;
			case 4:
				level.flags = (byte) value;
				break;
			case 7:
				level.group = (byte) value;
				break;
		}
		// The offset is moved forward after each read, so the five fields are charged in the same
		// order the checks above used. The third cost is checked against rank but taken from
		// money.
		level.grain -= costs[offset++];
		level.horses -= costs[offset++];
		level.money -= costs[offset++];
		level.wood -= costs[offset++];
		level.copper -= costs[offset];
		return true;
	}

	/**
	 * For each entry, adds weight times count to each of the five totals, using the five weights
	 * at entry type * 5. For example, type 2 with count 4 adds 4 * weights[10..14]. totals is
	 * added to rather than reset.
	 */
	private static void accumulateWeighted(Vector entries, int[] totals, short[] weights) {
		for (int i = 0; i < entries.size(); i++) {
			int[] entry = (int[]) entries.elementAt(i);
			int base = entry[0] * 5;
			for (int j = 0; j < 5; j++) {
				totals[j] += weights[base++] * entry[1];
			}
		}
	}

	/**
	 * This only acts on the given month. It moves a general to the target legion's home
	 * city, then removes the general from wherever they were held before: the city's free generals
	 * if unowned, the legion's field generals if assigned, and otherwise the garrison. A city left
	 * with no garrison is released from its legion. The general then serves that legion in its city.
	 */
	private final void defect(int generalIdx, int legionKind, int month) {
		// The month test comes first, so a scripted call does nothing in any other month. A
		// missing general, or one already on the target side, is also left alone.
		if (month != state.currentSide) return;
		if (state.generals[generalIdx] == null) return;
		if( state.generals[generalIdx].owner == legionKind )
		{
			return;
		}
		// legionIdx indexes armies[1]. When the target side has no legion there, the lookup
		// returns 0x7f and the move stops.
		int legionIdx =state.indexOfLegion(legionKind);
		if( legionIdx == 0x7f )
		{
			return;
		}
		byte targetCity= state.armies[1][legionIdx].capital;
        // The general joins the target garrison before leaving the old place. The owner is read
        // before it is overwritten, so the message is built from the old side.
        state.cities[targetCity].garrison.addElement(state.generals[generalIdx]);
		if( state.generals[generalIdx].owner == state.armies[0][0].kind )
		{
			String msg = new StringBuffer().append( rules.loadString("info",5, state.generals[generalIdx].id) ).append("叛变到").toString();
			String msg2 = new StringBuffer().append( msg ).append( rules.loadString("info",5, legionKind) ).append("部").toString();
			rules.addText(msg2);
		}
		// Unowned generals are handled first and only leave their city's free list.
		if( state.generals[generalIdx].owner == 0x7f )
		{
			byte cityIdx= state.generals[generalIdx].cityIndex;
			int slot = BattleCanvas.indexOfGeneral(state.cities[cityIdx].freeGenerals,generalIdx);
			state.cities[cityIdx].freeGenerals.removeElementAt(slot);
			state.generals[generalIdx].owner = (byte) legionKind;
			state.generals[generalIdx].cityIndex = targetCity;
			return;
		}
		if( state.generals[generalIdx].assigned )
		{
			int armyGroup = 1;
			int armyIdx;
			// Owners of 0x32 and up are taken from armies[0][0]; lower owners are looked up in
			// armies[1].
			if (state.generals[generalIdx].owner >= 0x32) {
				armyGroup = 0;
				armyIdx = 0;
			} else {
				armyIdx = state.indexOfLegion(state.generals[generalIdx].owner);
			}
			int slot = BattleCanvas.indexOfGeneral(state.armies[armyGroup][armyIdx].fieldGenerals,generalIdx);
			state.armies[armyGroup][armyIdx].fieldGenerals.removeElementAt(slot);
			state.generals[generalIdx].owner = (byte) legionKind;
			state.generals[generalIdx].cityIndex = targetCity;
			state.generals[generalIdx].assigned = false;
			return;
		}
		byte cityIdx=state.generals[generalIdx].cityIndex;
		int slot= BattleCanvas.indexOfGeneral(state.cities[cityIdx].garrison,generalIdx);
		state.cities[cityIdx].garrison.removeElementAt(slot);
		// A city whose last garrison general defects is released, so it no longer belongs to the
		// old legion.
		if( state.cities[cityIdx].garrison.size() == 0 )
		{
			state.releaseCity(cityIdx);
		}
		state.generals[generalIdx].owner = (byte) legionKind;
		state.generals[generalIdx].cityIndex = targetCity;
	}

	/**
	 * Only cities with an owner below 0x32 buy upgrades, which also excludes unowned ones at 0x7f.
	 * rank is a third of the city's money.
	 */
	private final void upgradeCities() {
		for (int i = 0; i < 14; i++) {
			if (state.cities[i].owner == 0x7f || state.cities[i].owner >= 0x32) {
				continue;
			}
			int rank = state.cities[i].money / 3;
			// Stops at the first upgrade that is either unaffordable or performed
			if (!tryUpgrade(state.cities[i], rank, 4, 0) && !tryUpgrade(state.cities[i], rank, 0, 0) && !tryUpgrade(state.cities[i], rank, 1, 0) && !tryUpgrade(state.cities[i], rank, 2, 0) && !tryUpgrade(state.cities[i], rank, 3, 0) && !tryUpgrade(state.cities[i], rank, 7, 0) && !tryUpgrade(state.cities[i], rank, 4, 1) && !tryUpgrade(state.cities[i], rank, 7, 1) && !tryUpgrade(state.cities[i], rank, 4, 2)) {
				// This last step runs only when every earlier step is already done. Because
				// unaffordable steps also return true, upgrades come strictly in this order, and
				// at most one is bought per city per turn.
				tryUpgrade(state.cities[i], rank, 7, 2);
			}
		}
	}
	/**
	 * Reads map[y][x], rows first. Any x or y outside the map returns -1 instead of throwing. The
	 * column bound comes from row 0, so all rows are taken to share one length.
	 */
	private static byte getByteAt(byte[][] map, int x, int y) {
		if (0 <= x && x < map[0].length) {
			if (0 <= y && y < map.length) {
				return map[y][x];
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Searches square rings of radius 1 to 4 around pos. For each offset k it tries a cell on the
	 * lower row (y + radius), the upper row, the left column and the right column. It returns the
	 * first hit packed as (x << 16) | y, or -1 when none qualifies.
	 */
	private final int findNearbyCell(byte[][] map, byte[] pos) {
		for (int radius = 1; radius < 5; radius++) {
			// At radius 3 with k = 0, the first cell tried is (x - 3, y + 3). It lies at distance
			// 6, so isValidTarget rejects it; ring corners only qualify up to radius 2.
			for (int k = 0; k <= radius * 2; k++) {
				int x = pos[0] - radius + k;
				int y = pos[1] + radius;
				if (isValidTarget(map, pos, x, y)) {
					return (x << 16) | y;
				}
				int lowY = pos[1] - radius;
				if (isValidTarget(map, pos, x, lowY)) {
					return (x << 16) | lowY;
				}
				x = pos[0] - radius;
				y = lowY + k;
				if (isValidTarget(map, pos, x, y)) {
					return (x << 16) | y;
				}
				x = pos[0] + radius;
				if (isValidTarget(map, pos, x, y)) {
					return (x << 16) | y;
				}
			}
		}
		return -1;
	}
	/**
	 * Each owned city's posY moves by a step chosen from its owner, and its direction moves by
	 * half that step, truncated toward zero. Owner 0 gives +1 and 0, owner 0x17 gives +3 and +1,
	 * the four listed kinds give 0 and 0, and every other owner gives -2 and -1.
	 */
	private final void adjustStats() {
		int amount=0;
		for (int i = 0; i < 14; i++) {
			if (state.cities[i].owner == 0x7f) {
				continue;
			}
			switch (state.cities[i].owner) {
				case 0x0:
					amount = 3;
					break;
				case 0x17:
					amount = 5;
					break;
				case 0x26:
				case 0x29:
				case 0x2c:
				case 0x2e:
					amount = 2;
					break;
				default:
					amount = 0;
					break;
			}
			// The shift by 2 makes unlisted owners lose 2. The listed kinds change by 1, 3
			// or 0.
			amount -= 2;
			state.cities[i].posY = PageView.clampAdd(state.cities[i].posY, amount);
			state.cities[i].direction = PageView.clampAdd(state.cities[i].direction, amount / 2);
		}
	}

	/**
	 * Runs harvestCell on every worked cell of all 14 cities, owned or not.
	 */
	private final void harvest() {
		for (byte cityIdx = 0; cityIdx < 14; cityIdx++) {
			for (int j = 0; j < state.cities[cityIdx].workedCells.size(); j++) {
				harvestCell(cityIdx, (byte[]) state.cities[cityIdx].workedCells.elementAt(j));
			}
		}
	}

	/**
	 * Besides runTurn, this is the only public entry. It just queues the fixed recall orders.
	 */
	public final void runPlanning() {
		queueInitialActions();
	}

	/**
	 * A cell qualifies only within Manhattan distance 5 of pos, and only when
	 * BattleCanvas.isCampCell accepts its tile. Cells outside the map pass -1 to that check.
	 */
	private final boolean isValidTarget(byte[][] map, byte[] pos, int x, int y) {
		if (PageView.abs(pos[0] - x) + PageView.abs(pos[1] - y) > 5) {
			return false;
		}
		byte tile = getByteAt(map, x, y);
        return BattleCanvas.isCampCell(tile);
    }
	private final void scheduleDefections() {
		// The year, yearOffset plus 0xc4, picks the defection; defect runs it only in its month.
		switch (state.yearOffset + 0xc4) {
			case 0xce/*206*/:
				// For example, yearOffset 10 gives 206, so when currentSide is 3, general 34 goes
				// over to side 23.
				defect(34, 23, 3);
				break;
			case 0xcf:
				defect(36, 23, 8);
				break;
			case 0xd0:
				defect(33, 23, 4);
				break;
			case 0xd1:
				defect(37, 23, 10);
				break;
		}
	}

	/**
	 * Runs at most one scripted event per call; the first matching year and month in the chain
	 * wins. Positions come from the db 5 table, two bytes per city as x then y, so city 8 uses
	 * bytes 16 and 17.
	 */
	private final void triggerStoryEvents() {
		byte[] db = rules.loadResourceBytes("db",5);
		if (isEventMatch(0xce/*206*/, 3)) {
			if (state.cities[8].owner == 0x7f) {
				tryAddOrder(4, 23, 24, 0, db[16], db[17]);
				tryAddOrder(4, 23, 29, 0, db[16], db[17]);
				tryAddOrder(4, 23, 30, 0, db[16], db[17]);
			} else if (state.cities[8].owner >= 0x32) {
				byte playerCity = state.armies[0][0].capital;
				tryAddOrder(2, 23, 24, 3, db[playerCity * 2], db[playerCity * 2 + 1]);
				tryAddOrder(2, 23, 29, 3, db[playerCity * 2], db[playerCity * 2 + 1]);
				tryAddOrder(2, 23, 30, 3, db[playerCity * 2], db[playerCity * 2 + 1]);
			}
		} else if (isEventMatch(0xcf/*207*/, 1)) {
			// 127 marks an empty slot. The two slots become the order's second and third
			// parameters.
			byte[] rebels = new byte[]{(byte) 127, (byte) 127};
			if (state.generals[18] != null && state.generals[18].owner == 0) {
				rebels[0] = 18;
			}
			if( state.generals[19] != null && state.generals[19].owner == 0)
			{
				rebels[1] = 19;
			}
			if (rebels[0] == 127 && rebels[1] == 127) {
				return;
			}
			int joined = 0;
			String str = "";
			if (tryAddOrder(5, 23, 25, 0, rebels[0], rebels[1])) {
				// tryAddOrder calls placeGeneral only when it appends, so this call also covers an
				// overwritten order for general 25.
				state.placeGeneral(25);
				str = "张飞";
				joined = 1;
			}
			if (tryAddOrder(5, 23, 28, 0, rebels[0], rebels[1])) {
				state.placeGeneral(28);
				if (joined != 0) {
					str = new StringBuffer().append(str).append("、").toString();
				}
				str = new StringBuffer().append(str).append("糜竺").toString();
				joined = 1;
			}
			if (joined == 0) {
				return;
			}
			rules.addText(new StringBuffer().append(str).append("援助江夏剿灭叛匪！").toString());
		} else if (isEventMatch(0xd0/*208*/, 8)) {
			byte[] positions = rules.loadResourceBytes("db", 5);
			int legionIdx,targetCity =127;
			// Cities 0 and 4 are tried in that order. An owner of 0x32 or more, including 0x7f,
			// rules a city out.
			if ((legionIdx = state.indexOfLegion(23)) != 127) {
				if (state.cities[0].owner < 0x32) {
					targetCity = 0;
				} else if (state.cities[4].owner < 0x32) {
					targetCity = 4;
				}
				if (targetCity != 127) {
					tryAddOrder(4, 23, 25, 0, positions[targetCity * 2], positions[targetCity * 2 + 1]);
					tryAddOrder(4, 23, 26, 0, positions[targetCity * 2], positions[targetCity * 2 + 1]);
				}
			} else if (state.generals[23] != null) {
			}
		}
	}

	/**
	 * Like triggerStoryEvents, it handles at most one matching date per call. It runs first in
	 * triggerAllEvents, so in year 207 month 1 the side 0 orders for generals 18 and 19 are queued
	 * before the story event reads those generals.
	 */
	private final void triggerLateEvents() {
		byte[] db =rules.loadResourceBytes("db", 5);
		if (isEventMatch(0xcf/*207*/, 1)) {
			String str=null;
			if (state.generals[18] != null && tryAddOrder(6, 0, 18, 0, db[2], db[3])) {
				str ="张武";
			}
			// str stays null when general 18 got no order, so the null check chooses between
			// starting the list and adding a separator.
			if (state.generals[19] != null && tryAddOrder(6, 0, 19, 0, db[2], db[3])) {
				if (str != null) {
					str = new StringBuffer().append(str).append("、").toString();
				}
				str = new StringBuffer().append(str == null ? "" : str).append("陈孙").toString();
			}
			if (str == null) return;
			rules.addText(new StringBuffer().append(str).append("叛变攻打江夏！").toString());
		} else if (isEventMatch(0xd0/*208*/, 1)) {
			// Every test must pass before anything changes: city 1 is held below 0x32, and general
			// 16 is present and its governor.
			if (state.cities[1].owner >= 0x32) {
				return;
			}
			if (state.generals[16] == null) {
				return;
			}
			if (state.cities[1].governor != 16) {
				return;
			}
			int slot = BattleCanvas.indexOfGeneral(state.cities[1].garrison,16);
			state.cities[1].garrison.removeElementAt(slot);
			// The general is dropped from the garrison and the roster. General 1 of side 0 is then
			// ordered toward city 1's position.
			state.generals[16] = null;
			tryAddOrder(4, 0, 1, 0, db[2], db[3]);
			return;
		} else if (isEventMatch(0xd0/*208*/, 8)) {
			int legionIdx;
			if ((legionIdx = state.indexOfLegion(0)) == 127) {
				return;
			}
			rules.addText("刘表病死！");
			if (state.generals[2] != null) {
				rules.addText("刘琮继任刘表主君之位！");
				// The successor legion reuses the old legion's city and field-general vectors
				// after their owners are set to 2. It takes the old legion's slot in armies[1], so
				// legionIdx stays valid.
				state.setCityOwners(state.armies[1][legionIdx].cities, (byte) 2);
				Unit s= BattleCanvas.newLegion(state.generals[2]);
				s.cities = state.armies[1][legionIdx].cities;
				state.setGeneralOwners(state.armies[1][legionIdx].fieldGenerals,(byte) 2);
				s.fieldGenerals =state.armies[1][legionIdx].fieldGenerals;
				state.armies[1][legionIdx] = s;
				state.removeGeneral(2, true);
			} else {
				// With no successor, the cities become unowned and the legion is removed.
				state.setCityOwners(state.armies[1][legionIdx].cities, (byte) 0x7f);
				state.removeLegion(legionIdx, true);
			}
			if (state.generals[1] == null) {
				return;
			}
			rules.addText("刘琦在江夏自立为君主！");
			// armies[1] grows by copying into an array one slot longer. The new legion sits at the
			// old length, so existing indices keep their meaning.
			int i=state.armies[1].length;
			Unit[] armies = new Unit[i + 1];
			for (int j = 0; j < i; j++) {
				armies[j] = state.armies[1][j];
			}
			armies[i] = BattleCanvas.newLegion(state.generals[1]);
			state.removeGeneral(1, true);
			armies[i].capital = 1;
			// The city is released before its owner is set to 1, and only then added to the new
			// legion's cities.
			state.releaseCity(1);
			state.cities[1].owner = 1;
			armies[i].cities.addElement(state.cities[1]);
			state.armies[1] = armies;
			if (state.generals[21] == null) {
				return;
			}
			rules.addText("刘先投靠到刘琦帐下！");
			// If general 21 governs city 2, the whole city changes hands along with its garrison
			// and free generals. Otherwise only the general moves into city 1's garrison.
			if (state.cities[2].governor == 21) {
				state.releaseCity(2);
				armies[i].cities.addElement(state.cities[2]);
				state.cities[2].owner = 1;
				state.setGeneralOwners(state.cities[2].garrison,(byte) 1);
				state.setGeneralOwners(state.cities[2].freeGenerals,(byte) 1);
				return;
			}
			state.removeGeneral(21, false);
			state.cities[1].garrison.addElement(state.generals[21]);
			return;
		}  else if(isEventMatch(0xd0/*208*/, 9))
		{
			// Each order goes through tryAddOrder, so a missing general, or one of another side,
			// is skipped without notice. City 2's position is bytes 4 and 5, and city 4's is bytes
			// 8 and 9.
			if( state.cities[2].owner == 1 )
			{
				if( tryAddOrder(2, 2, 3, 3, db[4], db[5]) )
				{
					state.placeGeneral(3);
				}
				if( tryAddOrder(2, 2, 4, 3, db[4], db[5]) )
				{
					state.placeGeneral(4);
				}
				if( tryAddOrder(2, 2, 5, 3, db[4], db[5]) )
				{
					state.placeGeneral(5);
				}
			}
			if( state.cities[4].owner == 2 )
			{
				if( tryAddOrder(2, 1, 20, 3, db[8], db[9]) )
				{
					state.placeGeneral(20);
				}
			}
		}
	}

	/**
	 * The late events run before the story events; triggerLateEvents explains why this order
	 * matters in year 207.
	 */
	private final void triggerAllEvents() {
		triggerLateEvents();
		triggerStoryEvents();
	}

	/**
	 * Gives a recruit cap from a legion kind and a subtype; callers pass either the legion kind
	 * itself or a general id as the subtype. Any kind not listed returns 0, and each listed kind
	 * has a default for other subtypes. For example, kind 0x26 gives 30 with subtype 0x27 and 5
	 * with subtype 5.
	 */
	private static int recruitLimit(int type, int subtype) {
		switch (type) {
			case 0x00:
				switch (subtype) {
					case 0x00:
						return 30;
					case 0x01:
					case 0x02:
					case 0x03:
					case 0x07:
					case 0x08:
						return 12;
					default:
						return 2;
				}
			case 0x17:
				switch (subtype) {
					case 0x17:
					case 0x18:
					case 0x19:
					case 0x1a:
						return 20;
					default:
						return 5;
				}
			case 0x26:
				switch (subtype) {
					case 0x26:
						return 40;
					case 0x27:
					case 0x28:
						return 30;
					default:
						return 5;
				}
			case 0x29:
				switch (subtype) {
					case 0x29:
						return 40;
					case 0x2a:
					case 0x2b:
						return 30;
					default:
						return 7;
				}
			case 0x2c:
				switch (subtype) {
					case 0x2c:
						return 60;
					case 0x2d:
						return 40;
					default:
						return 7;
				}
			case 0x2e:
				switch (subtype) {
					case 0x2e:
						return 30;
					case 0x2f:
					case 0x30:
					case 0x31:
						return 33;
					default:
						return 7;
				}
		}
		return 0;
	}
	/**
	 * Reads upkeep[cityIdx], so payUpkeep must have run earlier in the same turn; otherwise upkeep
	 * is null.
	 */
	private final void recruitTroops() {
		int i=0;
		for (int cityIdx = 0; cityIdx < 14; cityIdx++) {
			boolean isCapital;
			// Only cities with an owner below 0x32 whose totals show no shortage receive troops
			// here.
			if (state.cities[cityIdx].owner >= 0x32) {
			} else if (state.findShortages(cityIdx,this.upkeep[cityIdx]) != 0) {
			} else {
				// i counts this city's generals: the owning legion's field generals stationed here
				// plus the garrison.
				int legion = state.indexOfLegion(state.cities[cityIdx].owner);
				i = 0;
                if (state.armies[1][legion].capital == cityIdx) {
					isCapital = true;
				} else {
					isCapital = false;
				}
				for (int k = 0; k < state.armies[1][legion].fieldGenerals.size(); k++) {
					if (((General) state.armies[1][legion].fieldGenerals.elementAt(k)).cityIndex == cityIdx) {
						i++;
					}
				}
				i += state.cities[cityIdx].garrison.size();
				// At the capital, the legion's own troops and each garrison general get
				// recruitLimit caps. Elsewhere the governor gets 50 and every other garrison
				// general gets 50 / i; for example, i = 3 gives 16.
				if (isCapital) {
					recruit(state.armies[1][legion].troops, state.cities[cityIdx], recruitLimit(state.armies[1][legion].kind, state.armies[1][legion].kind));
					int k=0;
					while( k < state.cities[cityIdx].garrison.size())
					{
						General general = (General) state.cities[cityIdx].garrison.elementAt(k);
						recruit(general.troops, state.cities[cityIdx], recruitLimit(state.armies[1][legion].kind, general.id));
						k++;
					}
				} else {
					for (int j = 0; j < state.cities[cityIdx].garrison.size(); j++) {
						int allocationLimit;
						General general = (General) state.cities[cityIdx].garrison.elementAt(j);
						if (general.id == state.cities[cityIdx].governor) {
							allocationLimit = 0x32;
						} else {
							// i counts this city's generals. If i were 0 this would divide by
							// zero, but it is only reached while the city's garrison holds a
							// general, which makes i at least 1.
							allocationLimit = 50 / i;
						}
						recruit(general.troops, state.cities[cityIdx], allocationLimit);
					}
				}
				// Field generals stationed here are recruited too, under the same capital or 50 /
				// i rule.
				for (int k2 = 0; k2 < state.armies[1][legion].fieldGenerals.size(); k2++) {
					General general2 = (General) state.armies[1][legion].fieldGenerals.elementAt(k2);
					if (general2.cityIndex == cityIdx) {
						int allocationLimit;
						if (isCapital) {
							allocationLimit = recruitLimit(state.armies[1][legion].kind, general2.id);
						} else {
							allocationLimit = 50 / i;
						}
						recruit(general2.troops, state.cities[cityIdx], allocationLimit);
					}
				}
			}
		}
		this.upkeep = null;
	}
	/**
	 * Picks a troop type and buys as many troops as affordableTroops allows under limit. It
	 * charges the city and returns the number bought. An empty troop list returns 0 at once.
	 */
	private final int recruit(Vector troops, Level city, int limit) {
		if (troops.size() == 0) {
			return 0;
		}
		int[] entry = (int[]) troops.elementAt(0);
		int targetType;
		int i = 1;
		// With fewer than four entries, it opens a new type one above the highest held. When type
		// 10 is held, it takes the highest free type below instead: holding types 10 and 9 gives
		// 8, and holding 0 to 10 gives 0. Types must lie in 0 to 10 to index arr.
		if (troops.size() < 4) {
			byte[] arr = new byte[11];
			arr[entry[0]] = 1;
			int allocType = entry[0];
			while( i < troops.size())
			{
				entry = (int[]) troops.elementAt(i);
				arr[entry[0]] = 1;
				if( entry[0] >= allocType )
				{
					allocType = entry[0];
				}
				i++;
			}
			if( allocType == 10 )
			{
				// Highest type is taken: fall back to the highest free type below it
				int j=allocType;
				do
				{
					j--;
					if( j < 0 )
					{
						break;
					}
				}while (arr[j] == 1);
				targetType = j < 0 ? 0 : j;
			}
			else
			{
				targetType = allocType + 1;
			}
		} else {
			// With four or more entries, it tops up the entry with the smallest count; the <=
			// makes a later entry win a tie.
			for (; i < troops.size(); i++) {
				int[] candidate = (int[]) troops.elementAt(i);
				if (candidate[1] <= entry[1]) {
					entry = candidate;
				}
			}
			targetType = entry[0];
		}
		int amount = state.affordableTroops(city, targetType, 3,limit);
		if( amount == 0 )
		{
			return 0;
		}
		// The weights are five per type, taken in the order money, grain, wood, horses,
		// copper. This differs from the order used in tryUpgrade.
		short[] weights = rules.loadShortArray("ds",1);
		int base = targetType * 5;
		city.money -= weights[base++] * amount;
		city.grain -= weights[base++] * amount;
		city.wood -= weights[base++] * amount;
		city.horses -= weights[base++] * amount;
		city.copper -= weights[base] * amount;
		// A new entry takes its third field from the db 4 table at type * 3 + 2. Otherwise the
		// chosen entry's count grows.
		if (troops.size() < 4) {
			byte[] db4 = rules.loadResourceBytes("db",4);
			int costIdx = targetType * 3 + 2;
            int[] newEntry = new int[3];
			newEntry[0] = targetType;
			newEntry[1] = amount;
			newEntry[2] = db4[costIdx];
			troops.addElement(newEntry);
		} else {
			entry[1] += amount;
		}
		return amount;
	}

	/**
	 * Each call pairs a side with a general. These orders start with no target; rebuildPathing
	 * assigns one when it runs.
	 */
	private final void queueInitialActions() {
		addRecallOrder(23, 25);
		addRecallOrder(0, 4);
		addRecallOrder(0, 5);
		addRecallOrder(0, 19);
		addRecallOrder(0, 20);
		addRecallOrder(0, 22);
		addRecallOrder(38, 39);
		addRecallOrder(44, 45);
		addRecallOrder(41, 42);
		addRecallOrder(46, 49);
	}

	/**
	 * Works on a copy of mapData, so the +10 marks on worked and chosen cells never reach the real
	 * map. Only kind 1 orders are handled.
	 */
	private final void rebuildPathing() {
		int row;
		byte[][] map = new byte[state.mapData.length][state.mapData[0].length];
		for (row = 0; row < state.mapData.length; row++) {
			System.arraycopy(state.mapData[row], 0, map[row], 0, map[row].length);
		}
		for (int cityIdx = 0; cityIdx < 14; cityIdx++) {
			for (int j = 0; j < state.cities[cityIdx].workedCells.size(); j++) {
				byte[] item = (byte[]) state.cities[cityIdx].workedCells.elementAt(j);
				map[item[1]][item[0]] += 10;
			}
		}
		for (int i = 0; i < state.actions.size(); i++) {
			byte[] action = (byte[]) state.actions.elementAt(i);
			if (action[0] == 1) {
				General general = state.generals[action[2]];
				// cell is packed as (x << 16) | y: the low 16 bits are the row and the high bits
				// the column.
				int cell = findNearbyCell(map, general.position);
				if (cell == -1) {
					byte[] db = rules.loadResourceBytes("db", 5);
					byte homeCity = state.generals[action[2]].cityIndex;
					// db 5 holds each city's x and y, so this tests whether the general already
					// stands on the home city's cell.
					if (db[homeCity * 2] == general.position[0] && db[homeCity * 2 + 1] == general.position[1]) {
						// Already back home: return the general to the city garrison
						int legion = state.indexOfLegion(action[1]);
						int slot = BattleCanvas.indexOfGeneral(state.armies[1][legion].fieldGenerals,(int) action[2]);
						if (slot == 0x7f) {
							continue;
						}
						state.armies[1][legion].fieldGenerals.removeElementAt(slot);
						state.cities[homeCity].garrison.addElement(state.generals[action[2]]);
						state.generals[action[2]].assigned = false;
						// Removing the order and stepping i back keeps the loop from skipping the
						// next action.
						state.actions.removeElementAt(i);
						i--;
						continue;
					}
					// With no free cell nearby, the order becomes kind 3 with parameter 1, aimed
					// at the home city's cell.
					action[0] = 3;
					action[3] = 1;
					cell = (db[homeCity * 2] << 16) | db[(homeCity * 2) + 1];
				} else {
					// This marks the cell just found as busy, so later recalls in the same pass
					// pick other cells.
					map[cell & 65535][cell >> 16] = (byte) (map[cell & 65535][cell >> 16] + 10);
				}
				action[4] = (byte) (cell >> 16);
				action[5] = (byte) (cell & 65535);
			}
		}
	}

    /**
     * The order of these steps matters. payUpkeep fills upkeep, recruitTroops then uses
     * it and clears it, and the events run before pathing so that the actions they queue get their
     * target cells.
     */
    public final void runTurn() {
		// actionIndex is reset before any step adds orders.
		state.actionIndex = 0;
		harvest();
		adjustStats();
		payUpkeep();
		growRandomStats();
		upgradeCities();
		recruitTroops();
		scheduleDefections();
		triggerAllEvents();
		rebuildPathing();
		growLoyalty();
	}
	/**
	 * For each entry, cap starts at 10 and drops to the lowest share among the resources its type
	 * uses. The count becomes count * cap / 10, and the weighted cost of the survivors is added to
	 * totals; entries cut to 0 are removed. Returns the total troops lost: counts 25 and 8 with
	 * cap 4 become 10 and 3, returning 15 + 5 = 20.
	 */
	private static int applyWeightedCost(Vector entries, int[] limits, int[] totals, short[] weights) {
		int remainderSum = 0;
		for (int index = 0; index < entries.size(); index++) {
			int[] entry = (int[]) entries.elementAt(index);
			int base = entry[0] * 5;
			int cap = 10;
			for (int j = 0; j < 5; j++) {
				if (weights[base + j] != 0 && limits[j] < cap) {
					cap = limits[j];
				}
			}
			int carry = remainderSum + entry[1];
			entry[1] = entry[1] * cap / 10;
			remainderSum = carry - entry[1];
			if (entry[1] != 0) {
				for (int k = 0; k < 5; k++) {
					totals[k] += weights[base++] * entry[1];
				}
			} else {
				entries.removeElementAt(index);
				index--;
			}
		}
		return remainderSum;
	}
	/**
	 * For each owned city, sums the weighted upkeep of its garrison. For legions in both groups
	 * whose capital is this city and whose kind owns it, it also adds the legion's troops and its
	 * field generals stationed there. If findShortages reports nothing, the totals are paid in
	 * full.
	 */
	private final void payUpkeep() {
		short[] weights = rules.loadShortArray("ds",1);
		String msg = null;
		// upkeep is rebuilt on every turn and read by recruitTroops, which then sets it back to
		// null. This method must therefore run before that one.
		this.upkeep = new int[14][5];
		for (int i = 0; i < 14; i++) {
			if (state.cities[i].owner == 0x7f) {
				continue;
			}
			int[] totals = new int[5];
			for (int j = 0; j < state.cities[i].garrison.size(); j++) {
				accumulateWeighted(((General) state.cities[i].garrison.elementAt(j)).troops, totals, weights);
			}
			for (int j = 0; j < 2; j++) {
				for (int k = 0; k < state.armies[j].length; k++) {
					if (state.armies[j][k].capital == i && state.armies[j][k].kind == state.cities[i].owner) {
						accumulateWeighted(state.armies[j][k].troops, totals, weights);
						for (int m = 0; m < state.armies[j][k].fieldGenerals.size(); m++) {
							if (((General) state.armies[j][k].fieldGenerals.elementAt(m)).cityIndex == state.cities[i].cityIndex) {
								accumulateWeighted(((General) state.armies[j][k].fieldGenerals.elementAt(m)).troops, totals, weights);
							}
						}
					}
				}
			}
			// The full totals are stored before any shortage handling, so recruitTroops sees
			// demand rather than what was paid.
			System.arraycopy(totals, 0, this.upkeep[i], 0, this.upkeep[i].length);
			int found;
			if ((found = state.findShortages(i, totals)) == 0) {
				state.subtractCityResources(i, totals);
				continue;
			}
			// Each share is the stock per 10 units of demand. Money 30 against a demand of 100
			// gives 3, so troops that use money keep 3 in 10. Shares above 10 have no extra effect
			// because the cap starts at 10.
			int[] shares = new int[5];
			if (totals[0] > 0) {
				shares[0] = (10 * state.cities[i].money) / totals[0];
			}
			if (totals[1] > 0) {
				shares[1] = (10 * state.cities[i].grain) / totals[1];
			}
			if (totals[2] > 0) {
				shares[2] = (10 * state.cities[i].wood) / totals[2];
			}
			if (totals[3] > 0) {
				shares[3] = (10 * state.cities[i].horses) / totals[3];
			}
			if (totals[4] > 0) {
				shares[4] = (10 * state.cities[i].copper) / totals[4];
			}
			int[] losses = new int[5];
			int loss;
			for (int k = 0; k < state.cities[i].garrison.size(); k++) {
				General general = (General) state.cities[i].garrison.elementAt(k);
				// Each general's supply falls by the troops it lost, and the city is then charged
				// only for what the survivors cost.
				general.supply -= applyWeightedCost(general.troops, shares, losses, weights);
			}
			for (int k = 0; k < 2; k++) {
				for (int m = 0; m < state.armies[k].length; m++) {
					if (state.armies[k][m].capital == i && state.armies[k][m].kind == state.cities[i].owner) {
						int l = applyWeightedCost(state.armies[k][m].troops, shares, losses, weights);
						state.armies[k][m].supply -= l;
						for (int m2 = 0; m2 < state.armies[k][m].fieldGenerals.size(); m2++) {
							if (((General) state.armies[k][m].fieldGenerals.elementAt(m2)).cityIndex == state.cities[i].cityIndex) {
								loss = applyWeightedCost(((General) state.armies[k][m].fieldGenerals.elementAt(m2)).troops, shares, losses, weights);
								((General) (state.armies[k][m].fieldGenerals.elementAt(m2))).supply -= loss;
							}
						}
					}
				}
			}
			state.subtractCityResources(i, losses);
			if (state.cities[i].owner != state.armies[0][0].kind) {
				continue;
			}
			int outa =0;
			msg = new StringBuffer().append("警告！").append(rules.loadString("info", 3,state.cities[i].cityIndex)).toString();
			msg = new StringBuffer().append(msg).append("军用").toString();
			String[] infos = {"金钱", "粮草", "木材", "马匹", "铜矿"};
			for (int k = 0; k < 5; k++) {
				// found is read as a bit mask: bit k names resource k in the order of infos.
				if (((found >> k) & 1) == 1) {
					if (outa > 0) {
						msg = new StringBuffer().append(msg).append("、").toString();
					}
					msg = new StringBuffer().append(msg).append(infos[k]).toString();
					outa++;
				}
			}
			msg = new StringBuffer().append(msg).append("不足，有逃兵现象！").toString();
			rules.addText(msg);
		}
		// msg is set only when a city owned by the armies[0][0] side ran short. Pending orders are
		// therefore queued only on a turn with no such shortage.
		if (msg == null) {
			state.queuePendingOrders();
		}
	}

	/**
	 * The year is yearOffset plus 0xc4, and currentSide is compared with month.
	 */
	private final boolean isEventMatch(int year, int month) {
		return (state.yearOffset + 0xc4 == year && state.currentSide == month);
	}

	/**
	 * The outer loop covers only armies group 1. Each legion, each garrison general in its cities
	 * and each of its field generals gains 1 plus randomUpTo(2) morale, capped at 100. Their
	 * troops gain 1 plus randomUpTo(4) in slot 2. The random seeds are the clock plus fixed
	 * offsets.
	 */
	private final void growRandomStats() {
		for (int group = 1; group < 2; group++) {
			for (int idx = 0; idx < state.armies[group].length; idx++) {
				raiseMorale(state.armies[group][idx].troops, PageView.randomUpTo(4, System.currentTimeMillis()) + 1);
				state.armies[group][idx].morale += PageView.randomUpTo(2, System.currentTimeMillis() + 1000L) + 1;
				state.armies[group][idx].morale = PageView.min(state.armies[group][idx].morale, 100);
				for (int b = 0; b < state.armies[group][idx].cities.size(); b++) {
					Level city = (Level) state.armies[group][idx].cities.elementAt(b);
					for (int e = 0; e < city.garrison.size(); e++) {
						General general = (General) city.garrison.elementAt(e);
						raiseMorale(general.troops, PageView.randomUpTo(4, System.currentTimeMillis()) + 1);
						general.morale += PageView.randomUpTo(2, System.currentTimeMillis() + 200L) + 1;
						general.morale = PageView.min(general.morale, 100);
					}
				}
				for (int n = 0; n < state.armies[group][idx].fieldGenerals.size(); n++) {
					General general2=( General) state.armies[group][idx].fieldGenerals.elementAt(n);
					raiseMorale(general2.troops, PageView.randomUpTo(4, System.currentTimeMillis()) + 1);
					general2.morale += PageView.randomUpTo(2, System.currentTimeMillis() + 700L) + 1;
					general2.morale = PageView.min(general2.morale, 100);
				}
			}
		}
	}

}

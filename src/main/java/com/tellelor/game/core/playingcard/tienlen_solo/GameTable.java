/*
 * A two-player table variant that keeps all of the tien len table's behaviour and changes only the
 * slot count and the placement code for each slot index.
 */
package com.tellelor.game.core.playingcard.tienlen_solo;

import com.tellelor.game.place.Place;

import java.util.LinkedHashMap;
import java.util.Map;

public class GameTable extends com.tellelor.game.core.playingcard.tienlen.GameTable {
    public GameTable(String name, Place parent) {
        super(name, parent);
    }

    @Override
    public Map<Byte, String> getSlotPlacementByIndex() {
        // The LinkedHashMap keeps indices 0 to 3 in insertion order; four placements are mapped
        // while getNumberOfSlot reports 2.
        Map<Byte, String> map = new LinkedHashMap<>();
        map.put((byte)0, "b");
        map.put((byte)1, "t");
        map.put((byte)2, "r");
        map.put((byte)3, "l");
        return map;
    }

    @Override
    public byte getNumberOfSlot() {
        return 2;
    }
}

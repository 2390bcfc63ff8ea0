/*
 * Two-player variant of the Phom table: it keeps all Phom behaviour but reports two slots and maps
 * placement indices 0–3 to the codes b, t, r and l.
 */
package com.tellelor.game.core.playingcard.phom_solo;

import com.tellelor.game.place.Place;

import java.util.LinkedHashMap;
import java.util.Map;

public class GameTable extends com.tellelor.game.core.playingcard.phom.GameTable {
    public GameTable(String name, Place place) {
        super(name, place);
    }

    @Override
    public Map<Byte, String> getSlotPlacementByIndex() {
        // A LinkedHashMap returns the entries in insertion order, 0 to 3, when iterated.
        Map<Byte, String> m = new LinkedHashMap<>();
        m.put((byte)0, "b");
        m.put((byte)1, "t");
        m.put((byte)2, "r");
        m.put((byte)3, "l");
        return m;
    }

    @Override
    public byte getNumberOfSlot() {
        return 2;
    }
}

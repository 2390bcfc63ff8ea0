package com.tellelor.game.core.playingcard.tienlen_solo;

import com.tellelor.game.core.AbstractGameTable;
import com.tellelor.game.core.AbstractTableBuilder;
import com.tellelor.game.core.Zone;
import com.tellelor.game.place.Place;

/**
 * Builder for the two-slot TienLen table in this package.
 */
public class TableBuilder extends AbstractTableBuilder {
    public TableBuilder(Zone zone) {
        super(zone);
    }

    @Override
    public AbstractGameTable createTable(String name, Place parent) {
        // The name becomes the table's id and the place its parent.
        return new GameTable(name, parent);
    }
}

package com.tellelor.game.core.playingcard.tienlen_solo;

import com.tellelor.game.core.AbstractGameTable;
import com.tellelor.game.core.AbstractTableBuilder;
import com.tellelor.game.core.Zone;
import com.tellelor.game.place.Place;

/**
 * Builder for the two-slot TienLen table in this package.
 */
public class TableBuilder extends AbstractTableBuilder {
    public TableBuilder(Zone top) {
        super(top);
    }

    @Override
    public AbstractGameTable createTable(String id, Place cell) {
        // The id becomes the table name and the cell becomes its top place.
        return new GameTable(id, cell);
    }
}

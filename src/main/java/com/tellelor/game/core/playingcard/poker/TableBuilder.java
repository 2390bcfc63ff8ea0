/*
 * Passes the zone to AbstractTableBuilder and answers each createTable request with a new poker
 * GameTable from this package, built with the given name and place.
 */
package com.tellelor.game.core.playingcard.poker;

import com.tellelor.game.core.AbstractGameTable;
import com.tellelor.game.core.AbstractTableBuilder;
import com.tellelor.game.core.Zone;
import com.tellelor.game.place.Place;

public class TableBuilder extends AbstractTableBuilder {
    public TableBuilder(Zone zone) {
        super(zone);
    }

    @Override
    public AbstractGameTable createTable(String name, Place place) {
        return new GameTable(name, place);
    }
}

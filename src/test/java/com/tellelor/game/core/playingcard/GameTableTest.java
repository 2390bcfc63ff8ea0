package com.tellelor.game.core.playingcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;

import org.junit.jupiter.api.Test;

class GameTableTest {

    @Test
    void aBoardBlockIsReadWholeWithoutAScreen() throws Exception {
        OutboundMessage os = new OutboundMessage("BOARD");
        // two lines: seat 0 line 0 with a face and a face-down card, the centre's line 1 emptied
        os.write(new byte[]{2, 0, 0, 2, 5, -1, -1, 1, 0});
        os.writeByte((byte) 42);
        InboundMessage is = new InboundMessage(os.getCommandCode(), os.getData(), 0);

        new GameTable("1", null).loadBoardData(is, false);

        assertEquals(42, is.readByte());
    }
}

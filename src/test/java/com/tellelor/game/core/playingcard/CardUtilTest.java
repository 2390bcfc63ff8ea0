/*
 * Checks CardUtil's card id mapping: svrIdsToIds turns each server id below CARD_COUNT into a
 * distinct id in that same range, svrIdById maps it back, and -1 maps to -1 both ways.
 */
package com.tellelor.game.core.playingcard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CardUtilTest {

    @Test
    void everyServerIdIsOneFaceAndBack() {
        Set<Byte> faces = new HashSet<>();
        for (byte svrId = 0; svrId < PlayingCardSprite.CARD_COUNT; svrId++) {
            byte id = CardUtil.svrIdsToIds(new byte[]{svrId})[0];
            assertTrue(id >= 0 && id < PlayingCardSprite.CARD_COUNT);
            // HashSet.add returns false on a repeat, so two server ids that share one id fail
            // here.
            assertTrue(faces.add(id));
            assertEquals(svrId, CardUtil.svrIdById.get(id).byteValue());
        }
    }

    @Test
    void aFaceDownCardStaysFaceDownBothWays() {
        byte[] ids = CardUtil.svrIdsToIds(new byte[]{-1, 7, -1});
        assertArrayEquals(new byte[]{-1, CardUtil.idBySvrId.get((byte) 7), -1}, ids);
        assertEquals(-1, CardUtil.svrIdById.get((byte) -1).byteValue());
    }
}

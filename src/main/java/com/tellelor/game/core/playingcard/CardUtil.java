package com.tellelor.game.core.playingcard;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the server's card ids to card ids (the face indexes of PlayingCardSprite) and back. A card
 * id is 4 * (rank - 1) + suit, rank 1 to 13 for A to K and suit 0 to 3 for spades, clubs,
 * diamonds and hearts; the server numbers cards the same way. -1 is a face-down card on both
 * sides. Unknown ids are not mapped.
 */
public class CardUtil {
    public static final Map<Byte, Byte> idBySvrId = new HashMap<>();
    public static final Map<Byte, Byte> svrIdById = new HashMap<>();

    static {
        for (byte id = -1; id < PlayingCardSprite.CARD_COUNT; id++) {
            idBySvrId.put(id, id);
            svrIdById.put(id, id);
        }
    }

    public static byte[] svrIdsToIds(byte[] svrIds) {
        byte[] ids = new byte[svrIds.length];
        for (int i = 0; i < svrIds.length; i++) {
            ids[i] = idBySvrId.get(svrIds[i]);
        }
        return ids;
    }
}

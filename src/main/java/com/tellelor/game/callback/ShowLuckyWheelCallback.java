/*
 * Asks the server for the remaining spin count with GET_REMAIN_SPIN and, once the reply arrives,
 * opens the lucky wheel dialog with that count and the prize list carried in the same reply.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.place.LuckyWheelDialog;

import java.util.ArrayList;
import java.util.List;

public class ShowLuckyWheelCallback implements Callback {

    public ShowLuckyWheelCallback() {
    }

    @Override
    public void call() throws Exception {
        System.out.println("XXXX 1");
        App.send(new OutboundMessage("GET_REMAIN_SPIN"), new ResponseProcessor() {
            @Override
            public void process(InboundMessage message) throws Exception {
                System.out.println("XXXX 2");
                int remain = message.readInt();
                List<LuckyWheelDialog.Prize> prizes = new ArrayList<>();
                // After the int count comes a byte prize count, then per prize a byte and an int
                // passed to the Prize constructor in that order; reads must follow the server's
                // layout.
                byte size = message.readByte();
                for (int i = 0; i < size; ++i) {
                    prizes.add(new LuckyWheelDialog.Prize(message.readByte(), message.readInt()));
                }
                App.showDialog(new LuckyWheelDialog(remain, prizes));
            }
        }, true, true);
    }

}

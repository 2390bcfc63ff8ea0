/*
 * Prompts for a violation description. When the trimmed text is not blank, it sends "REPORT_ABUSE"
 * with the player id, full name and text, then alerts success when the server replies.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.util.StringUtil;

public class ReportAbuseCallback implements Callback {
    private long playerId;
    private String fullName;

    public ReportAbuseCallback(long playerId, String fullName) {
        this.playerId = playerId;
        this.fullName = fullName;
    }

    @Override
    public void call() throws Exception {
        UI.prompt(App.getString("REPORT_ABUSE.VIOLATION_CONTENT"), "", false
                , new ArgCallback<String>() {
                    @Override
                    public void call(String content) throws Exception {
                        // The input is trimmed, so whitespace-only text counts as empty and
                        // nothing is sent.
                        content = StringUtil.nvl(content, "").trim();
                        if (content == null || content.isEmpty()) {
                            return;
                        }

                        try {
                            // Fields are written in this order: player id as a long, then full
                            // name, then content.
                            OutboundMessage req = new OutboundMessage("REPORT_ABUSE");
                            req.writeLong(playerId);
                            req.writeString(fullName);
                            req.writeString(content);
                            App.send(req, new ResponseProcessor() {
                                @Override
                                public void process(InboundMessage r) throws Exception {
                                    UI.alert(App.getString("REPORT_ABUSE.SUCCESS"), 0);
                                }
                            }, true, true);
                        } catch (Exception ex) {
                            // Errors from building or sending the request go to
                            // App.handleException rather than escaping the prompt callback.
                            App.handleException(ex);
                        }
                    }
                }
        );
    }
}

/*
 * Runs a binary request/response protocol over a WebSocket whose transport is supplied by
 * subclasses through the abstract create, send, open-check and close methods. Outgoing commands go
 * through send, which frames a command header plus payload and parks one response handler per
 * command code in resHandlers. Incoming frames enter processMessage(byte[]), are decoded and
 * queued in pendingMessages, and are drained only while not paused. Each message is then matched
 * first against a waiting response handler, then PING, then reqHandlers, with handler work posted
 * to the libGDX render thread. The class itself serves as the request handler for the shared
 * server pushes that resetHandlers registers, and a self-rescheduling keep-alive closes the link
 * after a silence.
 */
package com.tellelor.game.network;

import com.badlogic.gdx.Gdx;
import com.tellelor.game.App;
import com.tellelor.game.CommandTranslator;
import com.tellelor.game.UI;
import com.tellelor.game.callback.AchmAchievedCallback;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.UpdateLevelCallback;
import com.tellelor.game.core.Zone;
import com.tellelor.game.place.EvenOddBetDialog;
import com.tellelor.game.place.FloatAccordion;
import com.tellelor.game.place.Gate;
import com.tellelor.game.place.HighLowBetDialog;
import com.tellelor.game.place.HighLowBetImpDialog;
import com.tellelor.game.place.Lobby;
import com.tellelor.game.place.MiniGameContainer;
import com.tellelor.game.place.Place;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class AbstractWebSocketClient implements RequestHandler {

    /**
     * Keep-alive period in seconds: it is passed as the scheduling delay and multiplied by 1000
     * before being compared with millisecond times.
     */
    private final float keepAliveInterval = 7.5f;
    /**
     * Milliseconds without any received frame before the keep-alive task closes the socket, twice
     * the ping period.
     */
    private final long keepAliveTimeout = 15_000;
    /**
     * Command code to handler for server-initiated messages, guarded by synchronizing on the map
     * itself because frames can arrive off the render thread.
     */
    protected final Map<String, RequestHandler> reqHandlers = new HashMap<>();
    /**
     * Waiting reply handlers keyed by command code, so at most one request per command code can be
     * outstanding; processMessage removes the entry when the reply arrives.
     */
    protected final Map<String, SendArgument> resHandlers = new HashMap<>();
    /**
     * Decoded messages held in arrival order until the client is not paused.
     */
    protected final LinkedList<InboundMessage> pendingMessages = new LinkedList<>();
    /**
     * lastReceivedTime stays 0 until the socket opens, which onWebSocketClose uses to tell a
     * never-opened connection apart; lastRequestTime only moves for sends that expect a reply.
     */
    protected long lastReceivedTime = 0, lastRequestTime, lastSentTime;
    protected String lastCommand;
    private boolean active = true;
    private final Map<Byte, ChatBox> chatBoxByChannelType = new HashMap<>();
    /**
     * Starts true so that an error before onWebSocketOpen is reported as a failed connect and
     * queued messages wait.
     */
    protected boolean paused = true;
    /**
     * Maps command codes to compact numeric ids and back, for both encoding and decoding headers.
     */
    protected CommandTranslator translator = App.instance.commandTranslator;

    /**
     * When a connectivity helper exists and reports no network, the user is notified and no socket
     * is created, so the callback is never invoked.
     */
    public AbstractWebSocketClient(String url, final ArgCallback<AbstractWebSocketClient> cb) throws Exception {
        if (App.instance.getConnectivityHelper() != null && !App.instance.getConnectivityHelper().isNetworkConnected()) {
            App.notifyNetworkUnreached();
            return;
        }
        createWebSocket(url, cb);
    }

    public abstract void createWebSocket(String url, final ArgCallback<AbstractWebSocketClient> cb) throws Exception;

    public abstract boolean sendData(byte[] data);

    public abstract boolean isOpen();

    public abstract void closeWebSocket(Runnable cb);

    /**
     * After the transport closes, the interruption alert and fade back to the gate appear only
     * when this client is not paused and is still App.instance.ws; a paused or replaced client
     * closes silently.
     */
    public void close() {
        closeWebSocket(new Runnable() {
            @Override
            public void run() {
                Gdx.app.log("NW", "WebSocketClient finished");
                if (!paused && AbstractWebSocketClient.this == App.instance.ws) {
                    new Gate(null).open("fade", new Callback() {
                        @Override
                        public void call() {
                            UI.alert(App.getString("CONNECTION_INTERRUPTED"), 0);
                        }
                    }, false);
                }
            }
        });
    }

    /**
     * A failure while still paused (normally before the socket ever opened) is shown as a failed
     * connect; close() then runs in every case.
     */
    protected void onWebSocketError() {
        if (paused) {
            UI.alert(App.getString("CONNECT_FAIL"), 0);
        }
        close();
    }

    protected void onWebSocketClose() {
        // A close that arrives before onWebSocketOpen ever ran is ignored, leaving the connect
        // error path to report it.
        if (lastReceivedTime == 0) {
            return;
        }
        close();
    }

    protected void onWebSocketOpen(final ArgCallback<AbstractWebSocketClient> cb) {
        // Cleared before the open check, so a socket that is already closed again still leaves the
        // client unpaused.
        paused = false;
        if (!isOpen()) {
            return;
        }

        UI.hideAllProgressBar();
        Gdx.app.log("NW", "WebSocketClient started");
        // Seeds the silence timer so the first keep-alive tick does not see a 0 timestamp and
        // close at once.
        lastReceivedTime = System.currentTimeMillis();
        startKeepAlive();
        // Re-registers the built-in push handlers on every open; handlers registered by other code
        // are kept unless they use the same codes.
        resetHandlers();

        // The caller's callback runs on the render thread, where UI work is allowed.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    cb.call(AbstractWebSocketClient.this);
                } catch (Exception e) {
                    App.handleException(e);
                }
            }
        });
    }

    /**
     * Only sends that expect a reply refresh lastRequestTime, so PING and PONG do not count; after
     * 60 seconds without a request this sends GET_CLIENT_MODE with a default handler.
     */
    public void keepAlive() {
        if (System.currentTimeMillis() - lastRequestTime > 60000) {
            send(new OutboundMessage("GET_CLIENT_MODE"), new DefaultResponseHandler(), false, false);
        }
    }

    /**
     * detectDuplicated drops a repeat of the last sent command within 200 ms, for example a second
     * tap 150 ms after the first; a request is also dropped when a reply handler for the same code
     * is still waiting.
     */
    public void send(OutboundMessage message, ResponseHandler resHandler, boolean detectDuplicated, boolean showProgressbar) {
        long now = System.currentTimeMillis();
        if (detectDuplicated && lastCommand != null && lastCommand.equals(message.getCommandCode()) && now - lastSentTime < 200) {
            return;
        }

        synchronized (resHandlers) {
            // Only requests with a handler are blocked here; fire-and-forget sends such as PING
            // pass even while a reply to the same code is pending.
            if (resHandler != null && resHandlers.containsKey(message.getCommandCode())) {
                return;
            }
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] data = message.getData();
            String commandCode = message.getCommandCode();
            Integer commandId = translator.getCommandId(commandCode);
            // Unknown codes are sent inline: "FOO" becomes byte -3 followed by its three bytes, so
            // inline codes of 1 to 128 characters give the negative first byte the decoder looks
            // for.
            if (commandId == null) {
                bos.write(-commandCode.length());
                bos.write(commandCode.getBytes());
            } else {
                // A known id is written big-endian in two bytes, for example 300 as 0x01, 0x2C;
                // the decoder reads the id path only when the first byte is non-negative, so ids
                // up to 32767 round-trip.
                int id = commandId;
                bos.write(new byte[] {(byte) (id >> 8), (byte) id});
            }

            bos.write(data);
            bos.close();
        } catch (Exception e) {
            App.handleException(e);
            return;
        }

        try {
            // The handler is registered before the frame leaves, since a near server can answer
            // before sendData returns; a failed send takes it back.
            if (resHandler != null) {
                synchronized (resHandlers) {
                    resHandlers.put(message.getCommandCode(), new SendArgument(resHandler, showProgressbar));
                }
            }
            // sendData reports failure by returning false rather than throwing, which is why the
            // handler registered just before is removed on that path.
            boolean ok = sendData(bos.toByteArray());
            if (!ok) {
                synchronized (resHandlers) {
                    resHandlers.remove(message.getCommandCode());
                }
                return;
            }
            Gdx.app.log("NW", "SENT " + message);
            // Timestamps and lastCommand are updated only after sendData reports success, so a
            // failed send does not block a retry.
            lastSentTime = now;
            if (resHandler != null) {
                lastRequestTime = now;

                if (showProgressbar) {
                    // The progress bar shown here is hidden by processMessage only when the reply
                    // arrives, using the flag kept in SendArgument.
                    UI.showProgressBar(10);
                }
            }
            lastCommand = message.getCommandCode();
        } catch (Exception e) {
            App.handleException(e);
            // Any exception during the send itself is treated as a broken connection.
            close();
        }
    }

    /**
     * Decodes the header, queues the message, and when not paused drains the whole queue in order,
     * so messages held while paused are delivered only when a later frame arrives after resume.
     */
    protected void processMessage(byte[] data) {
        String commandCode;
        int start = 0;
        // An inline header such as -4, 'P','I','N','G' gives code "PING" and a payload starting at
        // index 5.
        if (data[0] < 0) {
            // negative first byte: command code sent inline with that length
            int len = -data[0];
            commandCode = new String(data, 1, len);
            start = 1 + len;
        } else {
            start = 2;
            // Ids the translator does not know become their decimal text, for example "300", which
            // then matches no handler and is logged and dropped.
            int commandId = (data[0] << 8) | (data[1] & 0xFF);
            String knownCode = translator.getCommandCode(commandId);
            commandCode = knownCode == null ? String.valueOf(commandId) : knownCode;
        }

        InboundMessage message;
        try {
            // A payload that cannot be parsed closes the connection rather than leaving the stream
            // half read.
            message = new InboundMessage(commandCode, data, start);
        } catch (Exception e) {
            App.handleException(e);
            close();
            return;
        }
        Gdx.app.log("NW", "RECV " + message);

        // Any decoded frame, queued or not, counts as activity for the keep-alive timeout.
        lastReceivedTime = System.currentTimeMillis();
        synchronized (pendingMessages) {
            pendingMessages.addLast(message);
        }

        if (!paused) {
            synchronized (pendingMessages) {
                while (!pendingMessages.isEmpty()) {
                    processMessage(pendingMessages.removeFirst());
                }
            }
        }
    }

    /**
     * Routes one message: a waiting reply handler wins first, then a server PING, then a
     * registered request handler; the active flag gates only the last.
     */
    private void processMessage(final InboundMessage message) {

        try {
            final String command = message.getCommandCode();
            SendArgument sendArgument;
            synchronized (resHandlers) {
                // Removing rather than reading frees the slot so the same command can be sent
                // again.
                sendArgument = resHandlers.remove(command);
            }

            if (sendArgument != null) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Checked on the render thread at run time, so replies queued before a
                            // close are dropped.
                            if (!isOpen()) {
                                return;
                            }

                            // Every reply starts with a status byte, 0 meaning success; otherwise
                            // an error string follows, and it is alerted only when the handler
                            // returns false for the failure and the text is not empty.
                            byte status = message.readByte();
                            if (status != 0) {
                                String errMsg = message.readString();
                                if (!sendArgument.handler.handle(message, false)) {
                                    if (errMsg != null && !errMsg.isEmpty()) {
                                        UI.alert(errMsg, status);
                                    }
                                }
                            } else {
                                sendArgument.handler.handle(message, true);
                            }

                            if (sendArgument.showProgressbar) {
                                UI.hideProgressBar();
                            }
                        } catch (Exception e) {
                            App.handleException(e);
                            close();
                        }
                    }
                });
                return;
            }

            // Pings are answered even while the client is inactivated, so the server keeps the
            // link alive.
            if (command.equals("PING")) {
                send(new OutboundMessage("PONG"), null, false, false);
                return;
            }

            if (!active) {
                return;
            }

            RequestHandler requestHandler;
            synchronized (reqHandlers) {
                requestHandler = reqHandlers.get(command);
            }
            if (requestHandler == null) {
                Gdx.app.log("NW", "No handler for message " + command);
                return;
            }

            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        // App.instance can be gone by the time the posted runnable runs, for
                        // example while the app is shutting down.
                        if (App.instance == null) {
                            return;
                        }
                        if (!isOpen()) {
                            return;
                        }

                        requestHandler.handle(command, message);
                    } catch (Exception e) {
                        App.handleException(e);
                        close();
                    }
                }
            });

        } catch (Exception e) {
            App.handleException(e);
            close();
        }
    }

    /**
     * Each run schedules the next one, so the chain stops by itself once isOpen is false or the
     * timeout closes the socket.
     */
    private void startKeepAlive() {

        App.schedule(new Runnable() {

            @Override
            public void run() {
                if (!isOpen()) {
                    return;
                }

                long now = System.currentTimeMillis();
                long interval = now - lastReceivedTime;
                // With the default values, 8000 ms of silence sends a PING and 16000 ms closes the
                // connection.
                if (interval > keepAliveTimeout) {
                    close();
                    return;
                }

                if (interval >= keepAliveInterval * 1000) {
                    send(new OutboundMessage("PING"), null, false, false);
                }

                startKeepAlive();
            }
        }, keepAliveInterval);
    }

    /**
     * Only sets the flag; messages keep being queued, and the close alert is suppressed while it
     * is set.
     */
    public void pause() {
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    public void resume() {
        paused = false;
    }

    /**
     * A later registration for the same code replaces the earlier handler.
     */
    public void registerHandler(String commandCode, RequestHandler reqHandler) {
        synchronized (reqHandlers) {
            reqHandlers.put(commandCode, reqHandler);
        }
    }

    public void unregisterHandler(String commandCode) {
        synchronized (reqHandlers) {
            reqHandlers.remove(commandCode);
        }
    }

    /**
     * Points every built-in server push at this object's handle method; each code registered here
     * has a case there.
     */
    public void resetHandlers() {
        registerHandler("PONG", this);
        registerHandler("ALERT", this);
        registerHandler("PM.UNREAD", this);
        registerHandler("PM.CREATE", this);
        registerHandler("RIBBON_MESSAGE", this);
        registerHandler("BALANCE_CHANGED", this);
        registerHandler("BROADCAST", this);
        registerHandler("CHAT.MSG", this);
        registerHandler("INVITE", this);
        registerHandler("ENTER_PLACE", this);
        registerHandler("RELOAD", this);
        registerHandler("NAVIGATE", this);
        registerHandler("CONFIRM_NAVIGATE", this);
        registerHandler("SHOW_LUCKY_WHEEL", this);
        registerHandler("ACHM_ACHIEVED", this);
        registerHandler("UPDATE_LEVEL", this);
        registerHandler("HL_BET.START", this);
        registerHandler("HL_BET.CREATED", this);
        registerHandler("HL_BET.COMMITTED", this);
        registerHandler("HL_BET.DICE", this);
        registerHandler("HL_BET.RESULT", this);
        registerHandler("HEADLINE.CREATE", this);
    }

    /**
     * Runs on the render thread; fields must be read in the exact order the server wrote them, so
     * skipped reads stay even when their values are unused, and an unknown code throws, which
     * closes the connection.
     */
    @Override
    public void handle(String commandCode, InboundMessage res) throws Exception {

        switch (commandCode) {
            case "PONG":
                break;

            case "ALERT": {
                final String content = res.readString();
                final byte type = res.readByte();
                // The alert is shown after a short scheduled delay instead of immediately.
                App.schedule(new Runnable() {
                    @Override
                    public void run() {
                        UI.alert(content, type);
                    }
                }, 0.1f);
                System.out.println("ALERT: " + content);
                break;
            }

            case "PM.UNREAD":
                App.getCPlayer().setMailUnreadCount(res.readInt());
                break;

            case "PM.CREATE":
                App.notifyIMReceived(res.readLong(), res.readString(), res.readString());
                break;

            case "RIBBON_MESSAGE": {
                String ribbonMessage = res.readString();
                Place place = UI.currentPlace;
                if (place != null) {
                    place.showRibbonMessage(ribbonMessage);
                }
                break;
            }

            case "BALANCE_CHANGED": {
                // A negative wc updates the current player's four balances directly; otherwise all
                // four values go, together with wc, to the current place, if any.
                byte wc = res.readByte();
                long chipBalance = res.readLong();
                long starBalance = res.readLong();
                long chipHoldAmount = res.readLong();
                long starHoldAmount = res.readLong();
                if (wc < 0) {
                    App.getCPlayer().setChipBalance(chipBalance);
                    App.getCPlayer().setStarBalance(starBalance);
                    App.getCPlayer().setChipHoldBalance(chipHoldAmount);
                    App.getCPlayer().setStarHoldBalance(starHoldAmount);
                } else {
                    Place place = UI.currentPlace;
                    if (place != null) {
                        place.handleBalanceChange(wc, chipBalance, starBalance, chipHoldAmount, starHoldAmount);
                    }
                }
                break;
            }

            case "BROADCAST": {
                String playerName = res.readString();
                String message = res.readString();
                // These two values are read only to reach the sender id behind them.
                res.readAscii();
                res.readByte();
                long senderId = res.readLong();
                Place place = UI.currentPlace;
                if (place != null) {
                    // -1 is passed as the channel, which CHAT.MSG never sends through this path
                    // since its channel is a real byte.
                    place.showBroadcastMessage(senderId, playerName, message, -1);
                }
                break;
            }

            case "CHAT.MSG": {
                byte channelType = res.readByte();
                String playerName = res.readString();
                String message = res.readString();
                res.readAscii();
                res.readByte();
                long senderId = res.readLong();
                // A dialog's own chat (channels numbered 100 and above) gets its lines directly.
                ChatBox chatBox = chatBoxByChannelType.get(channelType);
                if (chatBox != null) {
                    chatBox.addLine(senderId, playerName, message, false, true);
                    break;
                }
                Place place = UI.currentPlace;
                if (place != null) {
                    place.showBroadcastMessage(senderId, playerName, message, channelType);
                }
                break;
            }

            case "INVITE": {
                App.playSound("ready");
                final String fromPlayerName = res.readString();
                // The room id arrives as a single byte and is passed on as its decimal string.
                final String roomId = String.valueOf(res.readByte());
                final short tableId = res.readShort();
                final String password = res.readString();
                final Place currentPlace = UI.currentPlace;
                // The invitation is shown only when the current place can find its zone; otherwise
                // only the sound plays.
                Zone fromZone = currentPlace == null ? null : currentPlace.findZone();
                if (fromZone != null) {
                    fromZone.showTableDialog(roomId, tableId, false, password, fromPlayerName + " " + App.getString("INVITE_YOU"));
                }
                break;
            }

            case "ENTER_PLACE": {
                String code = res.readAscii();
                String target = res.readAscii();
                Place fromPlace = UI.currentPlace;
                if (fromPlace != null) {
                    Lobby lobby = fromPlace.findLobby();
                    if (lobby != null) {
                        lobby.navigate(code, target, "", App.MODE_PLAY);
                    }
                }
                break;
            }

            case "RELOAD": {
                Place fromPlace = UI.currentPlace;
                if (fromPlace != null) {
                    fromPlace.reload();
                }
                break;
            }

            case "NAVIGATE":
                App.openCustomizedURI(res.readAscii());
                break;

            case "CONFIRM_NAVIGATE": {
                // The link precedes the prompt text in the payload, so it is read first and
                // captured for the confirm callback.
                final String link = res.readAscii();
                UI.confirm(res.readString(), "YES", "NO", new Callback() {
                    @Override
                    public void call() throws Exception {
                        App.openCustomizedURI(link);
                    }
                });
                break;
            }

            case "SHOW_LUCKY_WHEEL":
                App.getCPlayer().setShowLuckyWheel(true);
                break;

            case "ACHM_ACHIEVED": {
                final String gameId = res.readAscii();
                final String code = res.readAscii();
                final String name = res.readString();
                final int prize = res.readInt();
                new AchmAchievedCallback(gameId, code, name, prize).call();
                break;
            }

            case "UPDATE_LEVEL": {
                final int oldLevel = res.readInt();
                final int newLevel = res.readInt();
                final String newLevelName = res.readString();
                new UpdateLevelCallback(oldLevel, newLevel, newLevelName).call();
                break;
            }

            case "HL_BET.START": {
                final byte type = res.readByte();
                res.readByte();
                // duration is in seconds, so 30 becomes a 30000 ms countdown, which restarts the
                // mini-game icon countdown whatever the type.
                final byte duration = res.readByte();
                final long issueId = res.readLong();
                final String transCode = res.readAscii();
                // The win rate arrives as thousandths, for example 1500 becomes 1.5f.
                final float winRate = res.readShort() / 1000f;
                // The same round start goes to both bet dialog kinds; each reacts only when its
                // own type matches.
                HighLowBetImpDialog dialog = (HighLowBetImpDialog) NakedDialog.instanceByClass.get(HighLowBetImpDialog.class);
                if (dialog != null && type == dialog.getType()) {
                    dialog.reset(issueId, transCode, duration * 1000, winRate);
                }
                EvenOddBetDialog evenOddDialog = (EvenOddBetDialog) NakedDialog.instanceByClass.get(EvenOddBetDialog.class);
                if (evenOddDialog != null && type == evenOddDialog.getType()) {
                    evenOddDialog.reset(issueId, transCode, duration * 1000, winRate);
                }
                MiniGameContainer container = FloatAccordion.getInstance(MiniGameContainer.class);
                if (container != null) {
                    container.restartCountdown("ic_highlow", duration * 1000);
                }
                break;
            }

            case "HL_BET.CREATED": {
                // The second byte is skipped; the values are applied to whichever open dialog
                // matches type.
                final byte type = res.readByte();
                res.readByte();
                final long playerId = res.readLong();
                final byte side = res.readByte();
                final long amount = res.readLong();
                final long sideTotal = res.readLong();
                final int playerCount = res.readInt();
                hlCreated(type, playerId, side, amount, sideTotal, playerCount,
                        (HighLowBetImpDialog) NakedDialog.instanceByClass.get(HighLowBetImpDialog.class));
                hlCreated(type, playerId, side, amount, sideTotal, playerCount,
                        (EvenOddBetDialog) NakedDialog.instanceByClass.get(EvenOddBetDialog.class));
                break;
            }

            case "HL_BET.COMMITTED": {
                final byte type = res.readByte();
                res.readByte();
                final byte n = res.readByte();
                // Both arrays hold n entries of paired totals and refunds, read in record order.
                final long[] myTotals = new long[n];
                final long[] refunds = new long[n];
                // A byte counter is enough because n itself arrives as one byte.
                for (byte i = 0; i < n; i++) {
                    myTotals[i] = res.readLong();
                    refunds[i] = res.readLong();
                }
                hlCommitted(type, n, myTotals, refunds, (HighLowBetImpDialog) NakedDialog.instanceByClass.get(
                        HighLowBetImpDialog.class));
                hlCommitted(type, n, myTotals, refunds, (EvenOddBetDialog) NakedDialog.instanceByClass.get(
                        EvenOddBetDialog.class));
                break;
            }

            case "HL_BET.DICE": {
                final byte type = res.readByte();
                res.readByte();
                res.readByte();
                // The dice dialogs are given ranks 0, 1 and 2, so the three ranks must be present.
                final byte n = res.readByte();
                final byte[] ranks = new byte[n];
                for (byte i = 0; i < n; i++) {
                    ranks[i] = res.readByte();
                }
                final long transId = res.readLong();
                final String transCode = res.readAscii();
                final byte status = res.readByte();
                HighLowBetImpDialog highLowBetImpDialog = (HighLowBetImpDialog) NakedDialog.instanceByClass.get(
                        HighLowBetImpDialog.class);
                if (highLowBetImpDialog != null && highLowBetImpDialog.getType() == type) {
                    highLowBetImpDialog.dice(transId, transCode, status, ranks[0], ranks[1], ranks[2], true);
                }

                EvenOddBetDialog evenOddBetDialog = (EvenOddBetDialog) NakedDialog.instanceByClass.get(
                        EvenOddBetDialog.class);
                if (evenOddBetDialog != null && evenOddBetDialog.getType() == type) {
                    evenOddBetDialog.dice(transId, transCode, status, ranks[0], ranks[1], ranks[2], true);
                }
                break;
            }

            case "HL_BET.RESULT": {
                byte type = res.readByte();
                res.readByte();
                // Seconds left before the next round, handed to each matching dialog.
                byte remainingSeconds = res.readByte();
                HighLowBetImpDialog dialog = (HighLowBetImpDialog) NakedDialog.instanceByClass.get(HighLowBetImpDialog.class);
                if (dialog != null && type == dialog.getType()) {
                    dialog.result(remainingSeconds);
                }
                EvenOddBetDialog evenOddDialog = (EvenOddBetDialog) NakedDialog.instanceByClass.get(EvenOddBetDialog.class);
                if (evenOddDialog != null && type == evenOddDialog.getType()) {
                    evenOddDialog.result(remainingSeconds);
                }
                break;
            }

            case "HEADLINE.CREATE": {
                final String content = res.readString();
                final String url = res.readAscii();
                Place place = UI.currentPlace;
                if (place != null) {
                    place.pushHeadLine(content, url);
                }
                break;
            }

            default:
                throw new Exception("Command " + commandCode + " not supported");
        }
    }

    /**
     * Applies committed totals and refunds to records 0..n-1 of a dialog of the matching type,
     * animating a "+amount" label over each record with a refund above 0.
     */
    private void hlCommitted(byte type, byte n, long[] myTotals, long[] refunds, HighLowBetDialog dialog) {
        // A closed dialog or one of another type is left untouched, which lets the caller pass
        // both dialog kinds blindly.
        if (dialog == null || type != dialog.getType()) {
            return;
        }

        for (byte i = 0; i < n; i++) {
            HighLowBetDialog.HighLowBetRecord record = dialog.getRecord(i);
            record.setMyAmount(myTotals[i], myTotals[i], refunds[i]);
            if (refunds[i] > 0) {
                // The earned label starts at the centre of the record's total-bet label.
                float x = record.totalBetAmountLabel.getWidth() / 2 + record.totalBetAmountLabel.getX();
                float y = record.totalBetAmountLabel.getHeight() / 2 + record.totalBetAmountLabel.getY();
                dialog.animateEarned("+" + StringUtil.formatMoney(refunds[i]), x, y);
            }
            dialog.equalizeBetAmount();
        }
    }

    private void hlCreated(byte type, long playerId, byte side, long amount, long sideTotal, int playerCount,
                          HighLowBetDialog dialog) {
        // Every player's bet updates the side total and count; only the current player's own bet
        // raises their amount and shows the success message.
        if (dialog != null && dialog.getType() == type) {
            // side selects the record that the totals apply to.
            HighLowBetDialog.HighLowBetRecord record = dialog.getRecord(side);
            record.setTotalBetAmount(sideTotal);
            record.setPlayerCount(playerCount);
            if (playerId == App.getCPlayer().getId()) {
                record.increaseMyBetAmount(amount);
                dialog.displayMessage(App.getString("HIGH_LOW_GAME.BET_SUCCESS"));
            }
        }
    }

    /**
     * While inactive, server pushes are dropped without queueing; replies to requests and pings
     * still go through.
     */
    public void inactivate() {
        active = false;
    }

    public void reactivate() {
        active = true;
    }

    /**
     * Pairs a reply handler with whether its request showed a progress bar that the reply must
     * hide.
     */
    protected static class SendArgument {

        public ResponseHandler handler;
        public boolean showProgressbar;

        public SendArgument(ResponseHandler handler, boolean showProgressbar) {
            this.handler = handler;
            this.showProgressbar = showProgressbar;
        }
    }

    /**
     * Afterwards CHAT.MSG lines for that channel go back to the current place.
     */
    public void unregisterChatBox(byte type) {
        chatBoxByChannelType.remove(type);
    }

    /**
     * Keyed by channel byte; a second box on the same channel replaces the first.
     */
    public void registerChatBox(byte type, ChatBox chatBox) {
        chatBoxByChannelType.put(type, chatBox);
    }
}

/*
 * Checks how requests are framed and how a reply finds its handler, with no network involved.
 * LoopbackClient keeps each sent frame in sent and feeds handmade frames back through
 * processMessage. roundTrip sends a request, cuts the header off the captured frame, echoes that
 * header back with a short reply body, and returns it for the tests to inspect. start must run
 * first, because it loads the translator that the tests query.
 */
package com.tellelor.game.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tellelor.game.App;
import com.tellelor.game.CommandTranslator;
import com.tellelor.game.Headless;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.desktop.DesktopLauncher;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A command's code travels in the frame header as the id CommandCode.txt gives it, or inline where
 * the file lacks it; the reply's header leads back to the handler of the request.
 */
class FramingTest {
    /**
     * Holds every frame sent in this class; roundTrip removes the last one.
     */
    private static final List<byte[]> sent = new ArrayList<>();

    private static class LoopbackClient extends AbstractWebSocketClient {
        LoopbackClient() throws Exception {
            super("ws://loopback", null);
        }

        @Override
        public void createWebSocket(String url, ArgCallback<AbstractWebSocketClient> cb) {
        }

        @Override
        public boolean sendData(byte[] data) {
            return sent.add(data);
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void closeWebSocket(Runnable cb) {
        }

        void receive(byte[] frame) {
            // Feeds a frame into the base class's inbound path as if the server had sent it.
            processMessage(frame);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Headless.start();
        App.instance = new DesktopLauncher();
        App.instance.commandTranslator = new CommandTranslator(new InputStreamReader(
                FramingTest.class.getResourceAsStream("/CommandCode.txt"), StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() {
        App.instance = null;
    }

    private static byte[] roundTrip(String code) throws Exception {
        LoopbackClient client = new LoopbackClient();
        client.resume();
        BlockingQueue<String> replies = new ArrayBlockingQueue<>(1);
        OutboundMessage request = new OutboundMessage(code);
        request.writeLong(42);
        client.send(request, new ResponseProcessor() {
            @Override
            public void process(InboundMessage reader) {
                replies.add(reader.getCommandCode() + " " + reader.readAscii());
            }
        }, false, false);

        byte[] frame = sent.remove(sent.size() - 1);
        // A frame is the header followed by the body. For LOGIN_EX the body is the 8-byte long 42,
        // which leaves a 2-byte header.
        int header = frame.length - request.getData().length;
        assertArrayEquals(request.getData(), Arrays.copyOfRange(frame, header, frame.length));
        // The reply: the request's header, status 0, then an Ascii field.
        byte[] reply = Arrays.copyOf(frame, header + 4);
        // The reply is the header plus four bytes: status 0, then the Ascii field as length 2
        // followed by 'o' and 'k'.
        reply[header] = 0;
        reply[header + 1] = 2;
        reply[header + 2] = 'o';
        reply[header + 3] = 'k';
        client.receive(reply);
        // Only the echoed header links the reply to its request. poll returns null if the handler
        // hasn't run within five seconds.
        assertEquals(code + " ok", replies.poll(5, TimeUnit.SECONDS));
        return Arrays.copyOf(frame, header);
    }

    @Test
    void aKnownCodeTravelsAsItsIdAndComesBack() throws Exception {
        int id = App.instance.commandTranslator.getCommandId("LOGIN_EX");
        assertEquals("LOGIN_EX", App.instance.commandTranslator.getCommandCode(id));
        // A listed code is sent as its id in two big-endian bytes, high byte first.
        assertArrayEquals(new byte[] {(byte) (id >> 8), (byte) id}, roundTrip("LOGIN_EX"));
    }

    @Test
    void aCodeTheFileLacksTravelsInline() throws Exception {
        byte[] header = roundTrip("HOLY_SWORD.SPIN");
        // An unlisted code goes inline: its negated length comes first, so 15 characters give -15,
        // then one byte per character.
        assertEquals(-15, header[0]);
        assertEquals("HOLY_SWORD.SPIN", new String(header, 1, 15, StandardCharsets.ISO_8859_1));
    }
}

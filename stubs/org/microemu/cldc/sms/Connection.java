/*
 * Stand-in for the phone's SMS gateway, a billing service: MicroEmulator's Connector.open("sms://...")
 * loads this class. It answers unpaid (send fails) unless a test's own call sets accept.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public final class Connection implements ConnectionImplementation, MessageConnection {
    /** Only a test sets this; the gateway then takes the message. */
    public static boolean accept;
    /** The last message taken: address and payload. */
    public static String sent;
    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        address = name;
        return this;
    }

    /**
     * The type is ignored; JSR 120 rejects unknown types with IllegalArgumentException.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        if (!accept) {
            throw new IOException("payment refused");
        }
        sent = address + " " + ((Text) message).payload;
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String payload;

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}

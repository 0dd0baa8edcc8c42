/*
 * Stand-in for the phone's SMS radio (stubs/): one text or binary SMS.
 */
package org.microemu.cldc.sms;

import java.nio.charset.StandardCharsets;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

abstract class SmsMessage implements Message {
    final boolean binary;
    /**
     * A new message reads as empty here, where JSR 120 getters give null before a payload is set.
     */
    byte[] payload = new byte[0];

    private SmsMessage(boolean binary) {
        this.binary = binary;
    }

    static SmsMessage of(boolean binary, byte[] payload) {
        SmsMessage m = binary ? new Binary() : new Text();
        m.payload = payload;
        return m;
    }

    static final class Text extends SmsMessage implements TextMessage {
        Text() {
            super(false);
        }

        public String getPayloadText() {
            return new String(payload, StandardCharsets.UTF_8);
        }

        public void setPayloadText(String text) {
            payload = text.getBytes(StandardCharsets.UTF_8);
        }
    }

    static final class Binary extends SmsMessage implements BinaryMessage {
        Binary() {
            super(true);
        }

        public byte[] getPayloadData() {
            return payload;
        }

        public void setPayloadData(byte[] data) {
            payload = data;
        }
    }
}

/*
 * Stand-in for the phone's SMS radio (stubs/): MicroEmulator's Connector opens "sms://..." through
 * the class org.microemu.cldc.sms.Connection. Messages go over loopback TCP to the SMS centre of
 * the stand-in IM server, which delivers SMS back to the listening ports. Settings (system
 * properties): sms.centre = host:port of the centre (localhost:7651), sms.number = this phone's
 * own number (5550001).
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        // "sms://+number:port" sends to that number, "sms://:port" receives on the port.
        String rest = name.substring("sms://".length());
        int colon = rest.lastIndexOf(':');
        String address = colon < 0 ? rest : rest.substring(0, colon);
        int port = colon < 0 ? 0 : Integer.parseInt(rest.substring(colon + 1));
        return new SmsConnection(Radio.get(), address, port);
    }
}

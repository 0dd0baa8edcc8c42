/*
 * These tests format requests built by RenderRequest, parse the text back with ProtocolMessage,
 * and check the message type and field values that come out. The remaining tests feed hand-written
 * server text to the parser and cover replies chained with '&', headers split into lettered parts
 * and joined again, and status lists. session() runs once before any test and sets up the static
 * Config and MainController state that formatting reads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;


import org.junit.BeforeClass;
import org.junit.Test;

/** What RequestBuilder writes, read back by MessageParser, and the parser's own rules. */
public class WireFormatTest {

    @BeforeClass
    public static void session() throws Exception {
        // Settings as on a fresh install: none stored yet (the MIDlet's RMS is not needed here).
        java.lang.reflect.Field values = Config.class.getDeclaredField("configValues");
        values.setAccessible(true);
        // Replaces the private static array with 36 empty slots, so every setting reads as unset.
        // setAccessible is needed because the field cannot be reached from this package otherwise.
        values.set(null, new String[36]);
        // Stores "s1" under key 3; the hand-written messages below carry the same SI value.
        Config.setString((short) 3, "s1");
        // TextRenderer reads the session id from the running controller's session.
        MainController.instance = new MainController();
        MainController.instance.session = new WvSession(MainController.instance, null);
    }

    /**
     * Each request is formatted with argument 0 and read straight back, so a test sees exactly
     * what went on the wire.
     */
    private static ProtocolMessage read(RenderRequest request) {
        return ProtocolMessage.parse(request.format((short) 0));
    }

    @Test
    public void sendMessageQuotesTextAndAddressesGoOutAsWv() {
        ProtocolMessage m = read(RenderRequest.createSendMessage("Alice", "Bob", "say \"hi\", ok", "text/plain", null));
        assertEquals("SM", m.type);
        // Both addresses come back lowercased and with the wv: prefix added.
        assertEquals("wv:alice", m.getValue("SE"));
        assertEquals("wv:bob", m.getValue("RE"));
        // The quotes and the comma inside the text survive the round trip as a single value.
        assertEquals("say \"hi\", ok", m.getValue("MC"));
        assertEquals("F", m.getValue("DE"));
    }

    @Test
    public void addToListWritesNestedListWithPrefixOnlyWhereMissing() {
        RenderRequest req = RenderRequest.create("AddNickList", "wv:alice/list", "Bob Smith", "Bob");
        ProtocolMessage m = read(req);
        assertEquals("LM", m.type);
        // The parsed transaction id is the request's own key.
        assertEquals(req.key, m.getTransactionId());
        // "wv:alice/list" already has its prefix and is kept as given. "Bob", in contrast, becomes
        // "wv:bob".
        assertEquals("wv:alice/list", m.getValue("CL"));
        Vector outer = (Vector) m.getValue("AN");
        Vector pair = (Vector) outer.elementAt(0);
        assertEquals("Bob Smith", pair.elementAt(0));
        assertEquals("wv:bob", pair.elementAt(1));
        assertEquals("T", m.getValue("RL"));
    }

    @Test
    public void presenceUpdateMapsNamesToCodesAndQuotesStatusText() {
        ProtocolMessage m = read(RenderRequest.create("T", "NOT_AVAILABLE", "", "", false, false, false));
        Vector uv = (Vector) m.getValue("UV");
        // The first UV pair has the key OS. In the second pair, the name NOT_AVAILABLE has become
        // the code NA.
        assertEquals("OS", ((Vector) uv.elementAt(0)).elementAt(0));
        assertEquals("NA", ((Vector) uv.elementAt(1)).elementAt(1));
        uv = (Vector) read(RenderRequest.create("T", "", "", "Out, back (soon)", false, false, false)).getValue("UV");
        // The comma and the parentheses stay inside one quoted value and are not read as list
        // structure.
        assertEquals("Out, back (soon)", ((Vector) uv.elementAt(0)).elementAt(1));
    }

    @Test
    public void chainedRepliesAreWalkedWithCopy() {
        // The '&' inside the quoted MC text is kept as text; only the '&' between messages
        // separates them.
        ProtocolMessage first = ProtocolMessage.parse("WV12NM5 SI=s1 SE=wv:bob MC=\"a & b\" MI=9&WV12PN6 SI=s1 PR=((wv:bob,((OS,T),(UA,AV))))");
        assertEquals("NM", first.type);
        assertEquals("5", first.getTransactionId());
        assertEquals("s1", first.getSessionId());
        assertEquals("a & b", first.getValue("MC"));
        ProtocolMessage second = first.next();
        assertEquals("PN", second.type);
        Vector pr = (Vector) ((Vector) second.getValue("PR")).elementAt(0);
        assertEquals("wv:bob", pr.elementAt(0));
        assertNull(second.next());
    }

    @Test
    public void partLettersSplitTheHeaderAndLinkJoinsTheBody() {
        // In "15ab", "a" is this part and "b" is the last part letter, which gives index 0 of 2
        // parts. The address "wv:bob" is cut in two, across the two bodies.
        ProtocolMessage a = ProtocolMessage.parse("WV12ML15ab SI=s UN=((Bob,wv:b");
        ProtocolMessage b = ProtocolMessage.parse("WV12ML15bb ob))");
        assertTrue(a.isPart());
        assertEquals("15", a.getTransactionId());
        assertEquals(0, a.getPartIndex());
        assertEquals(2, a.getPartCount());
        assertEquals(1, b.getPartIndex());
        // Only after linking does the joined body parse into a complete UN list.
        a.link(b, true);
        Vector un = (Vector) ((Vector) a.getValue("UN")).elementAt(0);
        assertEquals("wv:bob", un.elementAt(1));
    }

    @Test
    public void statusListGivesCodeAndContext() {
        ProtocolMessage m = ProtocolMessage.parse("WV12RL3 ST=(531,\"no such user\")");
        assertEquals("531", m.getStringValue());
        assertEquals("no such user", m.getSecondStringValue());
        // A list that is never closed gives null for its field rather than a partial value.
        assertNull(ProtocolMessage.parse("WV12RL3 UN=(a,b").getValue("UN"));
    }
}

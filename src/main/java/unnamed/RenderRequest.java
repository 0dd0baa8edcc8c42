/*
 * Packs one outgoing request as a kind code plus positional string, int, boolean and object
 * arrays, built by the static factories. format later creates a RequestBuilder with the request
 * key and calls the TextRenderer method for the kind, reading the arrays at the positions the
 * factory wrote. The key is the caller's first string for kinds that needsText accepts; otherwise
 * it is a transaction id from generateId, which keeps a counter in setting 2.
 */
package unnamed;

import java.util.Random;

public final class RenderRequest {
/**
 * Selects the renderer method in format. Each factory fixes it; for example, create(String) gives
 * 0 and createSendMessage gives 18.
 */
public short kind;
public String key;
private String[] strings;
private int[] ints;
private boolean[] flags;
private Object[] objects;

private RenderRequest() {
}

private RenderRequest(short kind, String[] strings, int[] ints, boolean[] flags, Object[] objects) {
this.kind = kind;
this.strings = strings;
this.ints = ints;
this.flags = flags;
this.objects = objects;
// Example: createDelivered("42", x) keys the request as "42". An empty first string, or any other
// kind, falls through to generateId, which advances the stored counter.
if (needsText(this.kind) && strings != null && strings.length > 0 && strings[0].length() > 0) {
this.key = strings[0];
} else {
this.key = generateId();
}
}

public final String format(short ignored) {
String result = null;
TextRenderer renderer = new RequestBuilder(this.key);
// Kinds with no case, such as 15, leave the result null.
switch (this.kind) {
case 0: {
result = renderer.statusReply(this.strings[0]);
break;
}
case 1: {
result = renderer.login(this.strings[0], this.strings[1], this.strings[2], this.strings[3], this.strings[4]);
break;
}
case 2: {
result = renderer.logout(this.flags[0]);
break;
}
case 3: {
result = renderer.presenceReply(this.strings[0], this.flags[0]);
break;
}
case 4: {
result = renderer.getList();
break;
}
case 5: {
result = renderer.keepAlive(this.strings[0]);
break;
}
case 6: {
result = renderer.poll(this.strings[0]);
break;
}
case 7: {
result = renderer.serviceQuery();
break;
}
case 8: {
result = renderer.clientCapabilities();
break;
}
case 9: {
result = renderer.search(this.strings[0], this.strings[1], this.ints[0], this.strings[2], this.ints[1]);
break;
}
case 10: {
result = renderer.stopSearch(this.strings[0]);
break;
}
case 11: {
result = renderer.invite(this.strings[0], this.strings[1], this.strings[2], (String[])this.objects[0], this.strings[3]);
break;
}
case 12: {
result = renderer.inviteReply(this.strings[0], this.strings[1], this.strings[2], this.strings[2], this.flags[0]);
break;
}
case 13: {
result = renderer.manageList(this.strings[0], this.strings[1], this.strings[2], this.strings[3]);
break;
}
case 14: {
result = renderer.updatePresence(this.strings[0], this.strings[1], this.strings[2], this.strings[3], this.flags[0], this.flags[1], this.flags[2]);
break;
}
case 16: {
result = renderer.subscribePresence(this.strings[0], this.strings[1]);
break;
}
case 17: {
result = renderer.getPresence(this.strings[0], this.strings[1]);
break;
}
case 18: {
result = renderer.sendMessage(this.strings[0], this.strings[1], this.strings[2], this.strings[3], this.strings[4]);
break;
}
case 19: {
result = renderer.getBlockedList();
break;
}
case 20: {
result = renderer.block(this.flags[0], this.flags[1], this.strings[0]);
break;
}
case 21: {
result = renderer.messageDelivered(this.strings[0], this.strings[1]);
break;
}
default: {
}
}
return result;
}

/**
 * Overloads pick the kind by parameter list: one String is 0, five Strings 1, one boolean 2, a
 * String plus a boolean 3, and none 4. Requests with the same parameter shape use distinct names
 * instead; for example, create(String, String) is 16 and createGetPresence is 17.
 */
public final static RenderRequest create(String a) {
return new RenderRequest((short) 0, new String[] {a}, null, null, null);
}

public final static RenderRequest create(String a, String b, String c, String d, String e) {
return new RenderRequest((short) 1, new String[] {a, b, c, d, e}, null, null, null);
}

public final static RenderRequest create(boolean a) {
return new RenderRequest((short) 2, null, null, new boolean[] {a}, null);
}

public final static RenderRequest create(String a, boolean b) {
return new RenderRequest((short) 3, new String[] {a}, null, new boolean[] {b}, null);
}

public final static RenderRequest create() {
return new RenderRequest((short) 4, null, null, null, null);
}

public final static RenderRequest createKeepAlive(String a) {
return new RenderRequest((short) 5, new String[] {a}, null, null, null);
}

public final static RenderRequest createPoll(String a) {
return new RenderRequest((short) 6, new String[] {a}, null, null, null);
}

public final static RenderRequest createServiceQuery() {
return new RenderRequest((short) 7, null, null, null, null);
}

public final static RenderRequest createCapabilities() {
return new RenderRequest((short) 8, null, null, null, null);
}

public final static RenderRequest create(String a, String b, String c, String d) {
return new RenderRequest((short) 13, new String[] {a, b, c, d}, null, null, null);
}

public final static RenderRequest create(String a, String b, String c, String d, boolean e, boolean f, boolean g) {
return new RenderRequest((short) 14, new String[] {a, b, c, d}, null, new boolean[] {e, f, g}, null);
}

public final static RenderRequest create(String a, String b) {
return new RenderRequest((short) 16, new String[] {a, b}, null, null, null);
}

public final static RenderRequest createGetPresence(String a, String b) {
return new RenderRequest((short) 17, new String[] {a, b}, null, null, null);
}

public final static RenderRequest createSendMessage(String a, String b, String c, String d, String e) {
return new RenderRequest((short) 18, new String[] {a, b, c, d, e}, null, null, null);
}

public final static RenderRequest createGetBlockedList() {
return new RenderRequest((short) 19, null, null, null, null);
}

public final static RenderRequest create(boolean a, boolean b, String c) {
return new RenderRequest((short) 20, new String[] {c}, null, new boolean[] {a, b}, null);
}

public final static RenderRequest createDelivered(String a, String b) {
return new RenderRequest((short) 21, new String[] {a, b}, null, null, null);
}

/**
 * Only kinds 0 and 21 reuse their first string as the key.
 */
public final static boolean needsText(short requestType) {
boolean result = false;
switch (requestType) {
case 0: {
result = true;
break;
}
case 21: {
result = true;
break;
}
}
return result;
}

// Next request id: stored counter wrapping at 999, or a random seed when none is stored
private static synchronized String generateId() {
Random r;
String prefixed;
// Synchronized, so the read, advance and write of setting 2 happen together across threads.
int next = Config.getIntSetting((short) 2);
// Random start: a value of magnitude 1000 or more keeps its last three digits, and anything over
// 500 is lowered by 500. Example: -123456789 gives "789", then 289; 1234100 gives 100. A value
// between -999 and 999 is kept as is, so a zero or negative result makes the next call draw again.
if (next <= 0) {
r = new Random();
next = r.nextInt();
if ((next >= 1000 || next <= -1000)
&& (next = Integer.parseInt((prefixed = Integer.toString(next)).substring(prefixed.length() - 3))) > 500) {
next -= 500;
}
} else {
// The stored counter runs from 1 to 999: 998 becomes 999, and 999 or more wraps to 1.
if (next >= 999) {
next = 1;
} else {
next += 1;
}
}
Config.setInt((short) 2, next);
return Integer.toString(next);
}
}

package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.TextMessage;

/**
 * Manages the messaging session: MD5 challenge login, keep-alive polling
 * and dispatch of incoming server messages.
 */
public final class WvSession implements ScreenHost, Runnable {


    /**
     * ST_CONNECTED means the login was accepted but setup has not finished. Only ST_SIGNED_ON
     * counts as signed on.
     */
    private int state = 0; 
    private SmsSyncClient queue;
    private MainController app;
    /**
     * Keyed by the request key and looked up by the transaction id of incoming messages.
     */
    public Hashtable pendingRequests;
    public Hashtable cookies = new Hashtable();
    private Hashtable partialMessages;
    private String loginName;
    public boolean rosterReady = false;
    private static long lastActivityTime;
    private static long lastPollTime;
    private static long loginTime = 0;
    public boolean awaitingInitialList = true;
    private String password = null;
    public boolean dirty = true;
    public boolean compat = true;
    public Hashtable pendingComposes = new Hashtable();

    // --- Request tags passed back to navigate() ---
    private static final int SCREEN_PING = 666;
    /**
     * These tags must stay distinct from each other and from 0, which navigate treats as a plain
     * reply.
     */
    private static final int SCREEN_CHALLENGE = 667;
    private static final int SCREEN_SIGN_OFF = 668;
    private static final int SCREEN_PRESENCE = 669;
    private static final int SCREEN_SET_STATUS = 670;

    // --- Connection States ---
    private static final int ST_LOGGING_IN = 10;
    private static final int ST_CONNECTED = 20;
    private static final int ST_SIGNED_ON = 30;
    private static final int ST_LOGGED_OFF = 40;
    private static final int ST_IDLE = 0;

    public WvSession(MainController app, SmsSyncClient smsClient) {
        this.app = app;
        this.queue = smsClient;
        this.pendingRequests = new Hashtable();
        this.partialMessages = new Hashtable(5);
    }


    // --- ScreenHost Interface ---
    public final void dismiss() {
    }

    public final Displayable getDisplay() {
        return null;
    }

    public final String getScreenName() {
        return Config.getStringSetting((short) 3);
    }

    public final boolean isLoggingIn() {
        return this.state == ST_LOGGING_IN;
    }

    public final boolean isConnected() {
	    return this.state == ST_CONNECTED || this.state == ST_SIGNED_ON;
    }
    
    public final boolean isSignedOn() {
	    return this.state == ST_SIGNED_ON;
        }


    public final void onDialogResult(String key, int type, int value, boolean arg4) {
    }

    public final boolean isCommandEnabled(Command command) {
        return false;
    }


    public final boolean isIdle() {
        return this.state == ST_IDLE;
    }

    /**
     * Persists settings and the buddy list. Failures are ignored so that finishing the login is
     * not interrupted.
     */
    public final void clearSession() {
        try {
            Config.save();
            BuddyList.save();
        } catch (Throwable t) {
            // Ignore save errors
        }
    }


    private boolean tryCookieLogin() {
        boolean autoSelect = Config.isEnabled((short) 112);
        boolean directMode = Config.isDirectMode();
        RenderRequest req = RenderRequest.create(autoSelect && directMode);
        int authType = Config.getIntSetting((short) 120);

        // Returns true only on this direct path, where the logout is submitted straight to the
        // queue and the session is reset here. On the other path the SCREEN_SIGN_OFF reply
        // finishes the reset in navigate.
        if (directMode && authType == 0) {
            try {
                app.setProgress(15, StringTable.getString(1073));
                this.queue.sendSms(req.format((short) authType));
                resetSession(true);
            } catch (Exception e) {
                // Ignore logout errors
            }
            app.setProgress(100, StringTable.getString(1074));
            return true;
        }
        
        app.setProgress(15, StringTable.getString(1073));
        sendRequest(req, this, SCREEN_SIGN_OFF, true);
        return false;
    }

    public final void startLogin(String password) {
        try {
            SmsSyncClient.active = false;
            clearCache();
            this.queue.clearQueues();
        } catch (Exception e) {
            DebugLog.logException("WVSession.STARTLOGIN()", e);
        }
        // The state is set before the first challenge request so that isLoggingIn holds while
        // replies arrive. The password is kept for the digest step.
        this.state = ST_LOGGING_IN;
        this.password = password;
        this.awaitingInitialList = true;
        Config.updateConnectionState();
        sendRequest(
            RenderRequest.create(Config.getStringSetting((short) 101), "", "(MD5)", "", Config.getStringSetting((short) 31)),
            this, SCREEN_CHALLENGE, true, Config.isEnabled((short) 126)
        );
        app.setProgress(10, StringTable.getString(1066));
        Config.setBoolean((short) 14, false);
    }

    /**
     * With autoRetry the logout request is issued on the caller's thread. Otherwise run() does it
     * on a new thread.
     */
    public final void signOff(boolean autoRetry) {
        // A session that is not connected is just reset offline, without telling the server.
        if (!isConnected()) {
            resetSession(true);
            return;
        }
        app.setState(11);
        if (!autoRetry) {
            app.setProgress(5, StringTable.getString(1072));
        }
        Config.setBoolean((short) 14, true);
        Config.save();
        if (autoRetry) {
            tryCookieLogin();
            return;
        }
        Thread t = new Thread(this);
        t.start();
    }

    public final void run() {
        if (tryCookieLogin()) {
            String msg = StringTable.getString(1074);
            if (!MessagePanel.isCaption(msg)) {
                app.setProgress(100, msg);
            }
            app.onSignedOff(false);
        }
    }

    public final void resetSession(boolean offline) {
        // Repeated calls are no-ops until a new login or session start changes the state.
        if (this.state == ST_IDLE || this.state == ST_LOGGED_OFF) return;
        // Offline goes to ST_IDLE and also forgets the stored screen name and cached data.
        // Otherwise ST_LOGGED_OFF keeps them for a later startSession.
        this.state = offline ? ST_IDLE : ST_LOGGED_OFF;
        this.queue.start();
        this.queue.clearQueues();
        this.queue.wakeThreads();
        this.pendingRequests.clear();
        this.partialMessages.clear();
        if (offline) {
            if (!Config.isEmpty(Config.getStringSetting((short) 3))) {
                Config.setString((short) 3, null);
                Config.save();
            }
            clearCache();
        }
    }

    public final void clearCache() {
        clearScreenName();
        BuddyList.refresh();
        ChatHistory.clearHistory();
    }

    private void clearScreenName() {
        Config.setString((short) 4, "");
        this.loginName = null;
    }

    public final String getLoginName() {
        // An empty string, as opposed to null, marks a login name to be rebuilt lazily from
        // setting 109. Null, as set by clearScreenName, stays null.
        if (this.loginName != null && this.loginName.length() == 0) {
            this.loginName = Config.buildJid(Config.getStringSetting((short) 109), true);
        }
        return this.loginName;
    }

    /**
     * Resumes a signed-on session from the stored screen name without a login exchange. Returns
     * false when no screen name is stored.
     */
    public final boolean startSession() {
        String screenName = Config.getStringSetting((short) 3);
        if (!Config.isEmpty(screenName)) {
            this.loginName = Config.getStringSetting((short) 4);
            if (this.loginName == null) {
                this.loginName = "";
            }
            if (Config.isEmpty(this.loginName)) {
                this.loginName = Config.buildJid(Config.getStringSetting((short) 109), true);
            }
            if (BuddyList.store == null) {
                BuddyList.store = new RmsStringStore("CNT", Config.getIntSetting((short) 19), Config.getIntSetting((short) 19), false);
                BuddyList.init();
            }
            BuddyList.load();
            this.state = ST_SIGNED_ON;
            int connectionMode = Config.getIntSetting((short) 105);
            if (connectionMode != 0) {
                Config.setInt((short) 34, 1);
            }
            if (connectionMode == 0) {
                // Backdates loginTime so the first presence poll fires almost at once. With
                // setting 34 at 0 and the poll time just marked, getPollInterval gives 90000, so
                // the 89990 ms head start leaves about 10 ms. With setting 34 at 1 the interval is
                // 30000 and the 30000 ms head start leaves none.
                loginTime = System.currentTimeMillis() - 89990L;
            } else {
                loginTime = System.currentTimeMillis() - 30000L;
            }
            markPollTime();
            // Backdates last activity by eight tenths of the raw setting 31 value.
            lastActivityTime = System.currentTimeMillis() - (Config.getIntSetting((short) 31) * 8 / 10);
            return true;
        }
        return false;
    }

    public final void sendRequest(RenderRequest req, ScreenHost host, int tag, boolean requiresAuth) {
        sendRequest(req, host, tag, requiresAuth, false);
    }

    public final void sendRequest(RenderRequest req, ScreenHost host, int tag, boolean requiresAuth, boolean queueOnly) {
        boolean send = true;
        short type = req.kind;

        // Requests of these kinds without a host are not queued twice
        if (type == 17 || type == 6 || type == 5) {
            if (host != null) {
                send = true;
            } else {
                send = !this.queue.hasPendingType(type);
            }
        }
        if (!send) return;
        ScreenState state = new ScreenState(req, host, tag, requiresAuth, queueOnly);
        this.queue.submit(state);
        markActivity();
    }

    public final void storePending(ScreenState state) {
	    // Kind 6 and kinds that need text are never stored. Their replies therefore reach
	    // dispatchByType with no pending state. A second request with the same key replaces the
	    // first.
	    if (state.context.kind == 6 || RenderRequest.needsText(state.context.kind)) return;
	    this.pendingRequests.put(state.context.key, state);
    }

    public final void keepAlive() {
	    if (!isConnected()) {
	        return;
	    }
        boolean sent;
	// In the foreground, presence polling drives traffic. While paused, only the idle keep-alive
	// runs.
	if (!app.isSmsActive()) {
        sent = checkTimeout();
	} else {
        sent = pingIfIdle();
    }
        // Falls back to a ping when neither check sent anything.
        if (!sent && Config.isOfflineAvailable()) {
            sendRequest(RenderRequest.createPoll(getScreenName()), this.app.session, SCREEN_PING, false);
        }
    }

    /**
     * Sends a keep-alive request once nine tenths of the configured
     * keep-alive interval have passed since the last request.
     */
    private boolean pingIfIdle() {
        if (this.state == ST_SIGNED_ON && lastActivityTime != 0) {
            long idleTime = System.currentTimeMillis() - lastActivityTime;
            int interval = Config.getIntSetting((short) 31);
            // Example: with setting 31 at 600, a request goes out after 540000 ms (nine minutes)
            // of no requests.
            if (idleTime > (interval * 1000L * 9 / 10)) {
                markActivity();
                sendRequest(RenderRequest.createKeepAlive(String.valueOf(interval)), this, 0, false);
                return true;
            }
        }
        return false;
    }

    private void markActivity() {
        lastActivityTime = System.currentTimeMillis();
    }

    private void applyServerTimeout(Object keepAlive) {
        if (keepAlive == null) return;
        if (!(keepAlive instanceof String)) return;
        int val = Config.parseIntOr((String)keepAlive, Config.getIntSetting((short) 31));
        // Only values from 301 to 604799 are stored. An unparsable string falls back to the
        // current setting, which is then stored again only if it is in range.
        if (val > 300 && val < 604800) {
            Config.setInt((short) 31, val);
        }
    }

    private boolean checkTimeout() {
        boolean anyTimeOut = false;
        if (this.state == ST_SIGNED_ON && loginTime != 0) {
            long idleTime = System.currentTimeMillis() - loginTime;
            if (idleTime > getPollInterval()) {
                requestBuddyInfo((String) null);
                anyTimeOut = true;
            }
            return anyTimeOut;
        }
        return false;
    }

    private static void markLoginTime() {
        loginTime = System.currentTimeMillis();
    }

    /**
     * This is a back-off table keyed on time since the last markPollTime. With setting 34 at 0 the
     * interval is 90 s under 5 min, 180 s under 10 min, then 600 s. Otherwise it is 30 s, 60 s,
     * then 600 s.
     */
    private static int getPollInterval() {
        long timeSinceLastPoll = System.currentTimeMillis() - lastPollTime;
        if (Config.getIntSetting((short) 34) == 0) {
            if (timeSinceLastPoll < 300000L) return 90000;
            if (timeSinceLastPoll < 600000L) return 180000;
            return 600000;
        }
        if (timeSinceLastPoll < 300000L) return 30000;
        if (timeSinceLastPoll < 600000L) return 60000;
        return 600000;
    }

    public final void markPollTime() {
        lastPollTime = System.currentTimeMillis();
    }

 /**
     * Handles both text and binary incoming frames.  It decodes the payload,
     * parses it into a {@link ProtocolMessage}, matches it with a pending request,
     * and dispatches to the appropriate UI layer.
     */
    public final void handleIncoming(Object rawMsg) {
        ProtocolMessage msg = null;
        boolean smsCir = false;

        try {
            if (rawMsg instanceof TextMessage) {
                TextMessage textMsg = (TextMessage) rawMsg;
                String text = textMsg.getPayloadText();
                if (Config.isSmsCir()) {
                    smsCir = true;
                } else {
                    msg = ProtocolMessage.parse(text);
                }
            }
            else if (rawMsg instanceof BinaryMessage) {
                // Binary message: convert to string using the configured encoding,
                // stripping any trailing NUL bytes.
                BinaryMessage binMsg = (BinaryMessage) rawMsg;
                byte[] data = binMsg.getPayloadData();
                int offset = data.length;

                // Trailing zero bytes are cut before decoding. Example: an 8-byte payload ending
                // in 3 zeros decodes only its first 5 bytes, and an all-zero payload decodes zero
                // bytes.
                while (offset > 0 && data[offset - 1] == 0) {
                    offset--;
                }

                String text = new String(binMsg.getPayloadData(), 0, offset, Config.getEncoding());
                if (Config.isSmsCir()) {
                    smsCir = true;
                } else {
                    msg = ProtocolMessage.parse(text);
                }
            } else {
                // Already parsed message
                msg = (ProtocolMessage) rawMsg;
            }

            if (smsCir) {
                sendRequest(RenderRequest.createPoll(getScreenName()), this, SCREEN_PING, false);
                return;
            }

            boolean sent = false; // Tracks if we dispatched something (used as "keep processing" flag below)

            // Once sent is set it stays true, so the loop keeps going until next() returns null.
            // An OK and empty message that is only routed ends after one pass, because
            // routeMessage returns null while parts are still missing or after a handler consumed
            // it.
            while (msg != null) {
                ScreenState pending = (ScreenState)(this.pendingRequests.get(msg.getTransactionId()));
                if (msg.isOk() && msg.isPart()) {
                    msg = routeMessage(msg, pending);
                    dispatchMessage(msg, pending);
                } else {
                    dispatchMessage(msg, pending);
                    sent = true;
                }
                // 'sent' acting as a loop control: once a message was dispatched directly,
                // continue with the next message chained in the same frame.
                if (sent && msg != null) {
                    msg = msg.next();
                } else {
                    msg = null;
                }
            }
        } catch (Exception e) {
            // Ignore couldnt parse message
        }
    }

    private ProtocolMessage routeMessage(ProtocolMessage msg, ScreenState pending) {
        if (msg == null) {
            return null;
        }

        ProtocolMessage combined = null;
        boolean handled = false;
        if (!(handled = handleMlMessage(msg, pending))) {
            handled = handlePgMessage(msg, pending);
        }
        if (!handled) {
            handled = handleBgMessage(msg, pending);
        }
        if (handled) {
            return null;
        }
        
        // Handle multi-part messages (e.g., large message sets)
        // Use a per-transaction buffer keyed by transaction id
        Vector multiPartBuckets;
        // Each transaction gets its own part buffer. It is removed only when the part count
        // reaches the declared total, so a set that never completes stays buffered until
        // resetSession clears all of them.
        if ((multiPartBuckets = (Vector) this.partialMessages.get(msg.getTransactionId())) == null) {
            multiPartBuckets = new Vector(6, 2);
            this.partialMessages.put(msg.getTransactionId(), multiPartBuckets);
        }
        int count = multiPartBuckets.size();
        for (int i = 0; i < count; i++) {
            try {
                ProtocolMessage existing;
                // A part whose start offset is already buffered is dropped. Each slot in
                // combineParts is therefore filled at most once.
                if ((existing = (ProtocolMessage) multiPartBuckets.elementAt(i)) == null || 
                        existing.getPartIndex() != msg.getPartIndex()) {
                    continue;
                }
                return null;
            } catch (Exception e) {
                // Skip unreadable part
            }
        }
        multiPartBuckets.addElement(msg);
        // Example: with a declared total of 3, the third distinct part triggers combining. If
        // combining throws, the parts are gone and null is returned.
        if (multiPartBuckets.size() == msg.getPartCount()) {
            this.partialMessages.remove(msg.getTransactionId());
            try {
				combined = combineParts(multiPartBuckets);
        	} catch (Exception e) {
				// Ignore multi-part message
	    	}
        }
        return combined;
    }

    /**
     * Assembles a vector of partial ProtocolMessages that represent a multi-part
     * response into a single, complete ProtocolMessage.
     * Handles cases where parts arrive out of order by sorting them by their
     * offset.
     *
     * @param parts A vector containing all the {@link ProtocolMessage} parts.
     * @return The combined {@link ProtocolMessage}, or null if parts are missing or empty.
     */
    private ProtocolMessage combineParts(Vector parts) {
        int size;
        // Guard against zero part count to avoid allocations
        if ((size = parts.size()) ==  0) {
            return null;
        }
        Vector sorted;
        // Allocate array-backed vector with exact capacity for sorted parts
        sorted = new Vector(size, 1);
        sorted.setSize(size);

        // Place each part at its declared offset
        for (int i = 0; i < size; ++i) {
            ProtocolMessage part = (ProtocolMessage)parts.elementAt(i);
            // A start offset at or beyond the part count throws here. routeMessage catches that
            // and treats the set as lost. Example: parts arriving with offsets 2, 0, 1 are placed
            // at slots 0, 1, 2 and linked onto the part at offset 0.
            sorted.setElementAt(part, part.getPartIndex());
        }

        // Verify that no offset slot is missing a part
        for (int i = 0; i < size; ++i) {
            if (sorted.elementAt(i) == null) {
                return null;
            }
        }
        // Link the sorted sequence into a single ProtocolMessage chain
        ProtocolMessage combined = (ProtocolMessage)sorted.elementAt(0);
        for (int i = 1; i < size; ++i) {
            combined.link((ProtocolMessage)sorted.elementAt(i), false);
        }
        combined.parseValues();
        return combined;
    }

    private boolean handleMlMessage(ProtocolMessage msg, ScreenState pending) {
        boolean handled = false;
        if ("ML".equals(msg.type)) {
            if (pending == null) {
                return true;
            }
            if (this.state == ST_SIGNED_ON) {
                // While signed on, only the first ML part (offset 0) is dispatched. Later parts
                // are still reported as handled, so they never reach the multi-part buffer.
                if (msg.getPartIndex() == 0) {
                    msg.parseValues();
                    dispatchMessage(msg, pending);
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Handles BG messages.
     * If there is no pending request, consume the message.
     */
    private boolean handleBgMessage(ProtocolMessage msg, ScreenState pending) {
        if ("BG".equals(msg.type)) {
            if (pending == null) {
                return true;
            }
        }
        return false;
    }

    private boolean handlePgMessage(ProtocolMessage msg, ScreenState pending) {
        if (!"PG".equals(msg.type)) {
            return false;
        }
        return pending == null;
    }

   /**
     * Routes a decoded ProtocolMessage to the host of its pending request,
     * or by type to the session's own handlers.
     */
    private void dispatchMessage(ProtocolMessage msg, ScreenState pending) {
        try {
	        String name;
	        String sessionId;
	        String type;
	        boolean knownType = false;

            if (msg == null) {
                return;
            }
            name = msg.getTransactionId();
            sessionId = msg.getSessionId();
            type = msg.type;
            if (name == null && sessionId == null && type == null) {
                return;
            }

            // Unless the pending request is of kind 1, a message must carry this session's id. A null
            // session id throws here and the message is silently dropped.
            if ((pending == null || pending.context.kind != 1) &&
                    !sessionId.equals(getScreenName())) {
                return;
            }

            // The pending entry is kept while isKnownType(true) holds, so further replies under
            // the same name still find it.
            if (pending != null && !msg.isKnownType(true)) {
                this.pendingRequests.remove(name);
            }

            String stringValue = msg.getStringValue();
            if (stringValue == null) stringValue = "";
            // A status value starting with 6 goes to the sign-off handler before any routing by
            // type or by pending host.
            if (stringValue.startsWith("6")) {
                handleSignOffNotice(msg);
            } else {
             if ((knownType = msg.isKnownType(false)) && (Config.isSmsCir() || Config.isTcpCir() || Config.isOfflineAvailable())) {
                        sendRequest(RenderRequest.createPoll(getScreenName()), this, SCREEN_PING, false);
                }
                if (pending != null && !knownType) {
                    if (pending.host != null) {
                        pending.host.navigate(true, msg, pending.code);
                    } else {
                        dispatchByType(msg);
                    }
                } else {
                    dispatchByType(msg);
                }
            }
        } catch (Exception e) {
            // Ignore presence message
        }
    }

    /**
     * Routes the dispatched message to the correct handler based on its
     * protocol type. Centralizes the mapping between protocol types and
     * handler methods.
     *
     * @param msg The ProtocolMessage to route.
     */
   private void dispatchByType(ProtocolMessage msg) {
        String type = msg.type;
        if (type.equals("BG")) {
            handleBuddyLists(msg, "UserID");
            handleBuddyLists(msg, "GroupID");
        }
        if (type.equals("PN")) {
            handleBuddyList(msg);
            sendRequest(RenderRequest.create(msg.getTransactionId()), null, 0, false);
        }
        if (type.equals("NM")) {
            handleInstantMessage(msg);
        }
        if (type.equals("DI")) {
            handleSignOffNotice(msg);
        }
        if (type.equals("PR")) {
            handlePresence(msg);
        }
        if (type.equals("PG")) {
            markLoginTime();
            handleBuddyList(msg);
        }
    }

    /**
     * Requests presence information; an empty name also restarts the poll timer.
     *
     * @param name The buddy name to request info for (can be empty).
     */
    public final void requestBuddyInfo(String name) {
        if (this.state != ST_SIGNED_ON) return;
        // An empty name also restarts the poll clock used by checkTimeout.
        if (Config.isEmpty(name)) {
            markLoginTime();
        }
        sendRequest(RenderRequest.createGetPresence(name, getLoginName()), this, SCREEN_PRESENCE, false);
    }

    /**
     * Handles incoming presence requests (PR).  The behavior depends on the
     * current user settings (e.g., reply with buddy status, reply anyway,
     * or store the message without reply).
     *
     * @param msg The ProtocolMessage containing the presence request.
     */
    private void handlePresence(ProtocolMessage msg) {
        sendRequest(RenderRequest.create(msg.getTransactionId()), null, 0, false);
        String uin = Config.stripPrefixLower((String)msg.getValue("UI"));
        int replyType = Config.getIntSetting((short) 11);
        
        // Reply type 0 answers online only for listed, unblocked buddies, and type 1 always
        // answers online. Type 2 stores the request without replying, and any other value does
        // nothing beyond the request above.
        if (replyType == 0) {
            boolean online = false;
            if (-1 != BuddyList.indexOf(uin) && !BuddyList.isBlocked(uin)) {
                online = true;
            }
            sendRequest(RenderRequest.create(uin, online), null, 0, false);
            return;
        }
        if (replyType == 1) {
            sendRequest(RenderRequest.create(uin, true), null, 0, false);
            return;
        }
        if (replyType == 2) {
            ChatHistory.storeQuery(uin, MainController.state);
        }
    }

    /**
     * Parses incoming buddy list data (PR tags from the server).
     * Updates the BuddyList with current online status, state,
     * availability information, and notes.
     *
     * @param msg The ProtocolMessage containing buddy list data.
     */
    public final void handleBuddyList(ProtocolMessage msg) {
        try {
            String screenName;
            int updatedAny = 0;
            Vector prFrames;
            
            if ((prFrames = (Vector)msg.getValue("PR")) != null) {
                int frameIdx = prFrames.size();
                
                while (--frameIdx >= 0) {
                    Vector frame;
                    screenName = Config.stripPrefixLower((String)(frame = (Vector)prFrames.elementAt(frameIdx)).elementAt(0));
                    
                    Vector attributes;
                    String statusValue = null;
                    String availValue = null;
                    String alertValue = null;
                    int attrIdx = (attributes = (Vector)frame.elementAt(1)).size();
                    
                    // Attributes are walked from last to first, so when a key repeats, its
                    // earliest entry is the one kept. The value is always the last element of the
                    // attribute vector.
                    while (--attrIdx >= 0) {
                        Vector attr;
                        String key = (String)(attr = (Vector)attributes.elementAt(attrIdx)).elementAt(0);
                        Object value = attr.lastElement();
                        
                        if (key.equals("OS")) {
                            statusValue = (String)value;
                        } else if (key.equals("UA")) {
                            availValue = (String)value;
                        } else if (key.equals("CC")) {
                            // CC attribute — intentionally ignored
                        } else if (key.equals("CT")) {
                            alertValue = (String)value;
                        } else if (key.equals("CF")) {
                            // CF attribute (may contain nested CT)
                            try {
                                if (value instanceof Vector) {
                                    Vector cfVec = (Vector)value;
                                    for (int i = 0; i < cfVec.size(); i++) {
                                        Object item = cfVec.elementAt(i);
                                        if (item instanceof String) {
                                            String s = (String)item;
                                            if (s.equals("CT")) {
                                                alertValue = (String)cfVec.elementAt(1);
                                                break;
                                            }
                                        } else if (item instanceof Vector) {
                                            String key2 = (String)((Vector)item).elementAt(0);
                                            if (key2.equals("CT")) {
                                                alertValue = (String)((Vector)item).elementAt(1);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Mark the note as unreadable
                                alertValue = "error";
                            }
                        }
                    }

                    if (updateBuddyStatus(screenName, statusValue, availValue, alertValue)) {
                        updatedAny = 1;
                    }
                }

                // rosterReady is set here only when at least one buddy's online flag actually
                // changed.
                if (updatedAny != 0) {
                    this.rosterReady = true;
                }
            }
        } catch (Exception e) {
            // Ignore buddy list parse error
        }
    }

    /**
     * Updates a single buddy's status fields (online flag, state, and note).
     * Returns true when the buddy's online flag changed.
     */
    private boolean updateBuddyStatus(String name, String statusValue, String availValue, String alertValue) {
        if (!BuddyList.contains(name)) {
            return false;
        }

        boolean statusChanged = false;
        boolean online = Config.isTrueString(statusValue);

        // A null status leaves the online flag untouched. The availability fallback is filled in
        // only when the flag changes.
        if (statusValue != null && online != BuddyList.isOnline(name)) {
            statusChanged = true;
            BuddyList.setOnline(name, online);
            if (Config.isEmpty(availValue)) {
                availValue = online ? "AVAILABLE" : "NOT_AVAILABLE";
            }
        }

        String availMapped = Config.toPresenceName(availValue);
        if (availValue != null && !availMapped.equals(BuddyList.getState(name))) {
            BuddyList.setState(name, availMapped);
        }

        if (!Config.isEmpty(alertValue)) {
            BuddyList.setNote(name, alertValue);
        }

        boolean fetchInfo = true;
        // The alert fires once per buddy because its flag is cleared here. This path also skips
        // the chat screen notification below.
        if (statusChanged && BuddyList.isAlert(name)) {
            String message = BuddyList.describe(name, online, availMapped);
            BuddyList.setAlert(name, false);
            fetchInfo = false;

            if (MainController.openChat != null) {
                ChatHistory.addMessage(MainController.openChat.groupId, message, "");
            } else {
                MainController.showAlert(null, message, null, AlertType.INFO, 5000, null);
            }
            Config.playAlert(0);
            sendRequest(RenderRequest.create(name, getLoginName()), null, 0, false);
        }

        if (app.contactList != null && fetchInfo) {
            app.contactList.updateContact(name);
        }

        return statusChanged;
    }

    private void handleInstantMessage(ProtocolMessage msg) {
        String sender;
        String senderName = null;

        // SE takes precedence. Otherwise the first SN entry supplies display name and sender id,
        // in that order.
        if ((sender = (String)msg.getValue("SE")) == null) {
            try {
                Vector senderInfo = (Vector)((Vector)msg.getValue("SN")).elementAt(0);
                senderName = (String)senderInfo.elementAt(0);
                sender = (String)senderInfo.elementAt(1);
            } catch (Exception e) {
                // Ignore parsing error for instant message
            }
        }

        // The message text is cut to 310 characters. The receipt and ping are sent only when
        // addMessage accepts the message.
        if (!ChatHistory.addMessage(Config.stripPrefixLower(sender), Config.truncate(
                                     (String)msg.getValue("MC"), 310), 
                                     senderName)) {
            return;
        }
        
        String instantId = (String)msg.getValue("MI");
        sendRequest(RenderRequest.createDelivered(msg.getTransactionId(), instantId), this, 0, false);
        sendRequest(RenderRequest.createPoll(getScreenName()), this, SCREEN_PING, false);
    }

  /**
     * Handles disconnect notices (DI).  They go to the controller, unless they
     * answer a pending request of kind 2; then the session is shown as logged out.
     *
     * @param msg The ProtocolMessage representing the sign‑off notice.
     */
    private void handleSignOffNotice(ProtocolMessage msg) {
        boolean shouldReset = true;
        ScreenState state;
        
        if ((state = (ScreenState)this.pendingRequests.get(msg.getTransactionId())) != null) {
            // A DI answering a pending request of kind 2 means the requested logout finished, so
            // the session is closed locally instead of being reported as an error.
            if (state.context.kind == 2) {
                shouldReset = false;
            }
        }
        if (shouldReset) {
            this.app.onLoginFailed(msg);
        } else {
            // Indicate that the session is not connected and reset the UI state.
            app.setProgress(100, StringTable.getString(1074));
            app.onSignedOff(false);
        }
    }

    private void handleBuddyLists(ProtocolMessage msg, String listName) {
        // GroupID reads the BG list and anything else reads BL. Every entry found is marked
        // blocked.
        String type = listName.equals("GroupID") ? "BG" : "BL";
        try {
            Vector bl;
            if ((bl = (Vector)msg.getValue(type)) != null) {
                for (int i = 0; i < bl.size(); i++) {
                    BuddyList.setBlocked(Config.stripPrefixLower((String)bl.elementAt(i)), true);
                }
            }
        } catch (Exception e) {
            // Ignore exception
        }
    }

    /**
     * Callback for responses to requests sent with this session as host.
     * The tag identifies the request: the login sequence, presence requests,
     * the initial status, sign off, or keep-alive.
     *
     * @param success True if the request succeeded, false otherwise.
     * @param msg The ProtocolMessage returned by the server.
     * @param tag An integer tag that identifies the request.
     */
    public final void navigate(boolean success, ProtocolMessage msg, int tag) {
        try {
            String type;

            // The login exchange runs as a chain of stages under this single tag. Each stage
            // either sends the next request with the same tag and waits, or rewrites type so the
            // following stage runs in this same call: RL, then QS, PC, LG and ML.
            if (tag == SCREEN_CHALLENGE) {
                // Login challenge/response handling
                if (success) {
                    // If the type is ST but the status is not a success code, treat as RL
                    if ((type = msg.type).equals("ST") &&
                            !Config.isSuccessCode(msg.getStringValue())) {
                        type = "RL";
                    }
                    // Process login replies (challenge or error)
                    if (type.equals("RL")) {
                        String errorCode;
		     	// Parse the error or success code from the server
                                                  boolean isSuccess = Config.isSuccessCode((errorCode = msg.getStringValue()));
                        int responseCode = Config.parseIntOr(errorCode, 500);
                        String nonce = (String) msg.getValue("NO");
                        
                         // This reduces to a success code with no nonce, meaning the server
                         // accepted the login outright. A nonce, or a 401 or 200 code, leads to
                         // the challenge branch below.
                         if (isSuccess && (!isSuccess || Config.isEmpty(nonce))) {
                            String screenName = msg.getSessionId();
                            if (screenName != null) {
                                // Update configuration and transition to the next state
                                Config.setString((short) 3, screenName);
				                this.state = ST_CONNECTED;
                                int connectionMode;
                                if ((connectionMode = Config.getIntSetting((short) 105)) == 1 || connectionMode == 2) {
                                    Config.setInt((short) 34, 1);
                                }
                                applyServerTimeout(msg.getValue("KA"));
                                markActivity();
                                // With setting 110 enabled, the next stage runs in this call.
                                // Otherwise another request is sent and the stage waits for its
                                // reply.
                                if (Config.isEnabled((short) 110)) {
                                    type = "QS";
                                } else {
                                    app.setProgress(60, StringTable.getString(1068));
                                    sendRequest(RenderRequest.createServiceQuery(), this, SCREEN_CHALLENGE, true);
                                }
                            } else {
                                // If no screen provided, revert to idle state
                                        this.state = ST_IDLE;
                            }
                            // Handle failure responses other than the challenge (401, 200)
                        } else if (responseCode != 401 && responseCode != 200) {
                            resetSession(true);
                            String failureMessage;
                            if ((failureMessage = errorText(errorCode, (short) 1)) != null) {
                                app.showLoginError(failureMessage, (String) null);
                            }
                        }
                         else {
                            // Challenge: answer it with MD5 digests built from the nonce
                            String method = (String)msg.getValue("DI");
                            if (!"MD5".equals(method.toUpperCase())) {
                                // Unsupported authentication method
                                app.showLoginError("Unrecognized digestMethod in login challenge.", (String) null);
                            } else {
                                // Each digest is MD5(nonce + secret + client id)
                                String normPass = Md5Hash.normalizeAlnum(password);

                                // The response field joins three digests in this order: password
                                // as typed, the normalized password, and the setting 28 value,
                                // each prefixed by the server nonce. Changing the order changes
                                // the payload.
                                String passHashPlain = Md5Hash.hash(nonce + password + "AOL Instant Messenger (SM)");
                                String passHashNorm = Md5Hash.hash(nonce + normPass + "AOL Instant Messenger (SM)");
                                String digest = Md5Hash.hash(nonce + Config.getStringSetting((short) 28) + "CLIENT_KEY_PLACEHOLDER");

                                StringBuffer passwordData = new StringBuffer();
                                passwordData.append(passHashPlain);
                                passwordData.append(passHashNorm);
                                passwordData.append(digest);
                                app.setProgress(30, StringTable.getString(1066));
				// Send the challenge response
                                sendRequest(RenderRequest.create(Config.getStringSetting((short) 101), "", "", passwordData.toString(), Config.getStringSetting((short) 31)), this, SCREEN_CHALLENGE, true);
                            }
                        }
                        app.setProgress(50, StringTable.getString(1067));
                    }
                    // Handle QS replies
                    int connectionMode = Config.getIntSetting((short) 105);
                    if (type.equals("QS")) {
                        int staticAuth = Config.getIntSetting((short) 120);
                        // Sends one more request and waits. Otherwise PC handling continues in
                        // this call.
                        if (Config.getIntSetting((short) 34) == 1 && staticAuth != 0
                                || (Config.isTcpCir() || Config.isSmsCir()) && connectionMode == 1) {
                            sendRequest(RenderRequest.createCapabilities(), this, SCREEN_CHALLENGE, true);
                        } else {
                            type = "PC";
                        }
                    }
                    // Process PC (config change)
                    if (type.equals("PC")) {
                        if (connectionMode == 1 && !Config.isOfflineAvailable()) {
                            // Persist the provided values if present
                            if (!Config.isEmpty((String)msg.getValue("TA"))) {
                                Config.setString((short) 5, (String)msg.getValue("TA"));
                            }
                            if (!Config.isEmpty((String)msg.getValue("TP"))) {
                                Config.setString((short) 6, (String)msg.getValue("TP"));
                            }
                            Object ap;
                            // If an AP list is present, parse it
                            if ((ap = msg.getValue("AP")) instanceof Vector) {
                                Vector providers = (Vector) ap;
                                for (int i = 0; i < providers.size(); i++) {
                                    Vector prov;
                                    Object entry;
                                    if ((entry = providers.elementAt(i)) instanceof Vector
                                            && (prov = (Vector)entry).size() == 2
                                            && prov.elementAt(0) instanceof String) {
                                        String tag2;
                                        if ((tag2 = (String)prov.elementAt(0)).equals("TA")) {
                                            if (prov.elementAt(1) instanceof String && ((String)prov.elementAt(1)).length() > 0) {
                                                Config.setString((short) 5, (String)prov.elementAt(1));
                                            }
                                        } else if (tag2.equals("TP") && prov.elementAt(1) instanceof String && ((String)prov.elementAt(1)).length() > 0) {
                                            Config.setString((short) 6, (String)prov.elementAt(1));
                                        }
                                    }
                                }
                            }
                        }
                        // Clear cached profile data and refresh UI model
                        clearScreenName();
                        BuddyList.refresh();
                        BuddyList.init();
                        // An empty setting 109 needs one more round trip before LG. Otherwise LG
                        // runs in this call.
                        if (Config.isEmpty(Config.getStringSetting((short) 109))) {
                            sendRequest(RenderRequest.create(), this, SCREEN_CHALLENGE, true);
                        } else {
                            type = "LG";
                        }
                    }
                    // Handle LG (login result) and proceed to buddy list retrieval
                    if (type.equals("LG")) {
                        // Determine the local login name either from configuration
                        // or from the server response.
                        if (Config.isEmpty(Config.getStringSetting((short) 109))) {
                            this.loginName = (String)msg.getValue("DC");
                            if (this.loginName == null) {
                                Object cl;
                                if ((cl = msg.getValue("CL")) != null) {
                                    if (cl instanceof String) {
                                        this.loginName = (String)cl;
                                    } else if (cl instanceof Vector) {
                                        this.loginName = (String)((Vector)cl).elementAt(0);
                                    }
                                }
                                // Fallback to a default service user
                                if (this.loginName == null) {
                                    this.loginName = "vip";
                                }
                            }
                        } else {
                            this.loginName = Config.buildJid(Config.getStringSetting((short) 109), true);
                        }
                        this.loginName = Config.stripPrefix(this.loginName);
                        app.setProgress(80, StringTable.getString(1069));
                        Config.setString((short) 4, this.loginName);
			// Request the contact list
                        sendRequest(RenderRequest.create("", getLoginName(), "", ""), this, SCREEN_CHALLENGE, true);
                    }
                    // Handle ML (contact list response)
                    if (type.equals("ML")) {
                        boolean isPresence;
                        if (isPresence = Config.isSuccessCode(msg.getStringValue())) {
                            app.setProgress(90, StringTable.getString(1070));
                            try {
                                Vector buddies = (Vector) msg.getValue("UN");
                                // Entries are read from last to first. Each is either one string
                                // used as both name and alias, or a name and alias pair. The
                                // lowercased alias is the list key, and aliases already listed are
                                // skipped.
                                for (int bi = buddies.size(); bi != 0; bi--) {
                                    Object buddyObj = buddies.elementAt(bi - 1);
                                    String buddyName;
                                    String buddyAlias;
                                    if (buddyObj instanceof String) {
                                        buddyAlias = buddyName = (String)buddyObj;
                                    } else {
                                        buddyName = (String)((Vector)buddyObj).elementAt(0);
                                        buddyAlias = (String)((Vector)buddyObj).elementAt(1);
                                    }
                                    String buddySn = Config.stripPrefixLower(buddyAlias);

                                    // Normalize buddies with "wv:" prefix and populate the list
                                    if (buddyName != null && buddyName.startsWith("wv:")) {
                                        buddyName = Config.getUserPart(Config.stripPrefix(buddyName));
                                    }

                                    if (!buddySn.equals("") && !BuddyList.contains(buddySn)) {
                                        BuddyList.add(buddySn);
                                        BuddyList.setDetail(buddySn, buddyName);
                                    }
                                }
                            } catch (Exception e) {
                                // Fallback: single buddy name
                                Object single;
                                String singleSn;
                                if ((single = msg.getValue("UN")) != null
                                        && single instanceof String
                                        && !(singleSn = Config.stripPrefixLower((String)single)).equals("")
                                        && !BuddyList.contains(singleSn)) {
                                    BuddyList.add(singleSn);
                                    BuddyList.setDetail(singleSn, singleSn);
                                }
                            }
                        }
                        // Publish the initial presence unless disabled
                        if (!Config.isEnabled((short) 111)) {
                            sendRequest(RenderRequest.create("", "AVAILABLE", "", "", true, true, true), this, SCREEN_SET_STATUS, false);
                        }

                        Config.setInt((short) 7, 0);
                        // The password is held only from startLogin until the contact list reply
                        // arrives.
                        this.password = null;
                        this.rosterReady = true;
                        clearSession();
                        app.setProgress(100, StringTable.getString(1071));
                        app.showWelcome();
                        // The state must become ST_SIGNED_ON before requestBuddyInfo, which
                        // returns at once in any other state, so this order lets the first
                        // presence poll go out.
                        this.state = ST_SIGNED_ON;
                        requestBuddyInfo((String) null);
                        sendRequest(RenderRequest.createGetBlockedList(), null, 0, false);
                        this.queue.checkConnections();
                        sendRequest(RenderRequest.createPoll(getScreenName()), this, SCREEN_PING, false);
                    }
                } else {
                    // Failure during challenge handling
                    resetSession(true);
                    app.showLoginError(StringTable.getString(17), (String) null);
                }
            } else if (tag == SCREEN_PRESENCE) {
                if (success) {
                    // Successful response: handle presence information
                    if (Config.isSuccessCode(msg.getStringValue())) {
                        handleBuddyList(msg);
                    } else if (this.awaitingInitialList) {
                        // If we were waiting for the initial list but got an error,
                        // clear the flag to avoid repeated attempts.
                        this.awaitingInitialList = false;
                    }
                }
            } else if (tag == SCREEN_SET_STATUS) {
                // Handle replies to the initial status request
                if (success && !Config.isSuccessCode(msg.getStringValue())) {
                    if (this.awaitingInitialList) {
                        this.awaitingInitialList = false;
                    }
                    // The retry has no host and tag 0, so its failure does not come back here and
                    // cannot loop.
                    sendRequest(RenderRequest.create("", "AVAILABLE", "", "", false, false, false),
                            null, 0, false);
                }
            } else if (tag == SCREEN_SIGN_OFF) {
                // Any reply to the sign-off request, successful or not, ends the session.
                app.setProgress(100, StringTable.getString(1074));
                app.onSignedOff(false);
            } else if (success && msg != null && msg.type.equals("AK")) {
                applyServerTimeout(msg.getValue("KA"));
            }
        } catch (Exception e) {
		// Ignore generic navigation exception
	}
    }

    // Error Mapping
    public final String errorText(String codeStr, short mode) {
        return errorText(Config.parseIntOr(codeStr, -1), null, mode);
    }

    public final String errorText(String codeStr, String msgContext, short mode) {
        if (Config.isEmpty(codeStr)) return null;
        return errorText(Config.parseIntOr(codeStr, -1), msgContext, mode);
    }

    public final String errorText(int code, short mode) {
        return errorText(code, null, mode);
    }

    /**
     * Codes below zero, including unparsable strings mapped to -1, give null. Mode-specific texts
     * are chosen first, then the shared table; codes in neither give null.
     */
    public final String errorText(int code, String context, short mode) {
        if (code < 0) return null;
        
        String result = null;
        if (mode == 1) {
            if (code == 531 || code == 409) {
                result = StringTable.getString(1016);
            } else if (code == 402) {
                result = StringTable.getString(1016);
            }
        } else if (mode == 2) {
            if (code == 403) {
                result = StringTable.getString(1014);
            } else if (code == 531) {
                result = StringTable.getString(1015);
            }
        } else if (mode == 3) {
            if (code == 531) {
                result = StringTable.getString(1106);
            } else if (code == 533) {
                result = StringTable.getString(132);
            }
        }
        
        if (result == null) {
            switch(code) {
                case 400: case 402: case 404: case 408: case 410: case 420:
                case 422: case 423: case 424: case 425: case 426: case 432:
                case 500: case 505: case 516: case 531:
                    result = StringTable.getFormattedString(1015, new String[]{String.valueOf(code), context});
                    break;
                case 533:
                    result = StringTable.getFormattedString(1078, new String[]{String.valueOf(code), context});
                    break;
                case 401: case 403: case 405: case 415: case 501:
                case 503: case 504: case 506: case 507: case 521:
	        case 522: case 902: case 903:
                    result = StringTable.getFormattedString(1075, new String[]{String.valueOf(code), context});
                    break;
                case 600: case 604:
                    result = StringTable.getFormattedString(153, new String[]{String.valueOf(code), context});
                    break;
                case 540:
                    result = StringTable.getFormattedString(21, new String[]{String.valueOf(code), context});
                    break;
                case 601:
                    result = StringTable.getFormattedString(1076, new String[]{String.valueOf(code), context});
                    break;
                case 802: case 803: case 804: case 805: case 816:
                    result = StringTable.getFormattedString(1075, new String[]{String.valueOf(code), context});
                    break;
                case 811:
                    result = StringTable.getFormattedString(1077, new String[]{String.valueOf(code), context});
                    break;
		
		case 817: 
		case 823:
		    result = StringTable.getFormattedString(157, new String[]{String.valueOf(code), context});
		    break;

                default:
                    break;
            }
        }
        return result;
    }
}

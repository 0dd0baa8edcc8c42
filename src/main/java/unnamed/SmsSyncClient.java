package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/********************************************************************
* 
*	SmsSyncClient - WAP Synchronous Message Transport class
* 
********************************************************************/
final public
class SmsSyncClient implements MessageListener, ScreenHost
{
	// *** Various flags/vars ***
	public static boolean				active = false;					// flag to turn on message processing

	// *** Various WvClient objects ***
	private MainController				app;

	// *** SMS Threads ***	
	private WorkerThread			outboundThread, sendThread, 
									heartbeatThread, keepAliveThread;
	
	// *** Socket vars for sending ***
	private DataInputStream 			socketIn;
	private DataOutputStream 			socketOut;
	private StreamConnection 			socketConnection;
	// the "lastPingTime" variable will be used to determine
	// if it is time to ping the host to keep the connection alive
	private long    					lastPingTime = 0;
	
	// *** List of pending requests the client submitted ***
	private Vector 						pendingRequests = null;
	
	// *** Incoming messages waiting to be handled ***
	private Vector 						pendingMessages;
	
	// *** Connection objects ***	
	private MessageConnection 			receiveConnection, 
										sendConnection;
	private boolean 					listening = false;
	private ReceiveLoop 					receiveLoop;
	private String			mdn;

	private static int      				retryDelay = 180000;
	
	// These instance variables are used to reuse the HTTP connection
	private Connection 					socket = null;
	private OutputStream 				socketOutput = null;
	private InputStream 				socketInput = null;
	private String 						socketHost = null;

	// Loop and message counters
	private int 						loopCount = 0;
	private int 						pollCount = 0;
	private int 						messageCount;

	// Connection and streams of the request currently being posted
	private Connection 					httpConnection = null;
	private InputStream 				httpInput = null;
	private OutputStream 				httpOutput = null;

	// Time the request currently being sent was started, 0 if none
	private long    					lastActivity = 0L;

	public
	SmsSyncClient(MainController app)
	{
		this.app = app;
		
		// setup internal vars
		pendingRequests = new Vector(1, 1);
		pendingMessages = new Vector(2, 2);
		mdn = null;
	}

	
	/**
	 * Resets every transport: stops the SMS receiver and closes the notification streams, the
	 * persistent socket and any HTTP connection still open. The socket is closed first, so
	 * closeHttp then closes the per-request streams itself.
	 */
	public final void start() {
		stopReceiver();
		closeStreams();
		closeSocket();
		closeHttp();
	}

	public final void clearQueues()
	{
		pendingMessages.removeAllElements();
		pendingRequests.removeAllElements();
	}
	
	/**
	 * Makes sure the outbound loop runs, then opens the SMS receiver if needed. Returns false only
	 * when the receiver cannot be opened. On success the send connection and mdn are cleared, and
	 * keep-alive starts for a signed-on session with TCP CIR.
	 */
	public final boolean refresh()
	{
		if (outboundThread == null)
			startThread(1);

		if ((Config.isSmsCir() && (!app.session.isSignedOn() || Config.isSmsCir() == false))
				|| ensureReceiver()) {
			clearSendConnection();
			if (app.session.isSignedOn() && Config.isTcpCir())
				startKeepAlive();
			mdn = null;

			return true;
		}
		return false;
	}
	
	
	/**
	 * SMS CIR takes precedence, so only one of the heartbeat and keep-alive threads is
	 * started here.
	 */
	public final void checkConnections() {
		if( app.session.isSignedOn() ) {
			if( Config.isSmsCir() ) {
				startHeartbeat();
			} else if( Config.isTcpCir() ) {
				startKeepAlive();
			}
		}
	}

	public final void
	enable()
	{
		active = true;
	}
	
	
	public final synchronized void 
	wakeThreads()
	{
		if (outboundThread != null)
			outboundThread.wakeUp();
		if (sendThread != null)
			sendThread.wakeUp();
	}
	
	
	/**
	 * Only one outbound loop runs at a time. The loop clears outboundThread when it ends, so a
	 * later call starts a fresh one.
	 */
	public final void
	startPolling()
	{
		if (active && outboundThread == null)
			startThread(1);
	}



	// *** THREAD-RELATED MANAGEMENT ***
	private WorkerThread
	startThread(int mode)
	{
		// The mode picks the loop WorkerThread runs: 1 outbound, 2 send, 3 keep-alive, 4 HELO.
		// Threads run at minimum priority.
		WorkerThread wt = new WorkerThread(this, mode);
		// The loops of modes 1 and 2 use their field as soon as they run and clear it when they
		// end, so it is set here, before the thread starts, and not by the caller afterwards.
		if (mode == 1) outboundThread = wt;
		else if (mode == 2) sendThread = wt;
		Thread t = new Thread(wt);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		return wt;
	}



	/**
	 * Handles one incoming message per pass and keeps the session alive while both queues are
	 * empty. Any Throwable ends the loop. outboundThread is cleared afterwards so startPolling can
	 * start a new loop.
	 */
	private void
	outboundLoop()
	{
		// Start of the idle period that checkIdle measures. It is reset each time checkIdle sends
		// a request.
		long tempTime = System.currentTimeMillis();

		try {
			boolean keepGoing = true;
			while (keepGoing) {
				loopCount++;
				WvSession sess = app.session;
				
				if( !pendingMessages.isEmpty() ) {
					Object msg = pendingMessages.firstElement();
					pendingMessages.removeElement(msg);
					sess.handleIncoming(msg);
				}

				if( pendingMessages.isEmpty() && pendingRequests.isEmpty() ) {
					sess.keepAlive();
				}
			
				if (active == false)
					expireRequests();
			
				if (app.isOffline())
					keepGoing = false;
				else {
					// The buddy list is saved on every pass while more than 50000 bytes are free.
					if (50000 < Runtime.getRuntime().freeMemory())
						BuddyList.save();
				
					// determine what the delay time should be
					int delay = Config.getIntSetting((short) 29);
					// While messages are waiting, setting 30 replaces setting 29 as the delay.
					if( !pendingMessages.isEmpty() ) {
						delay = Config.getIntSetting((short) 30);
					}
					
					// wait for a while
					outboundThread.sleepFor( delay );

					// Checked again because the state may have changed during the sleep.
					if (app.isOffline())
						keepGoing = false;
					else if (active) {
						if (Config.isOfflineAvailable() == false) {
							if (pendingMessages.isEmpty() && pendingRequests.isEmpty())
								keepGoing = false;
						}
					}
		
					if (keepGoing && !active) {
						tempTime = checkIdle(tempTime);
					}
				}
			}
		}
		catch (Throwable t) { }

		outboundThread = null;
	}
	

	
	/**
	 * Expires at most one request per call. It picks the first session request older than setting
	 * 23 ms, or else the head of the send queue while the current send has run past that timeout.
	 * A stamp of 0 means the timer has not started, and such a request never expires.
	 */
	private void
	expireRequests()
	{
		boolean timeExpired = false;
		Hashtable allRequests = app.session.pendingRequests;

		ScreenState state = null;
		long now = System.currentTimeMillis();
		int timeout = Config.getIntSetting((short) 23);
		for (Enumeration e = allRequests.elements(); e.hasMoreElements(); ) {
			state = (ScreenState)e.nextElement();
			long diff = (state == null || state.stamp == 0L)
							? 0L : now - state.stamp;
			
			if (diff > timeout) {
				timeExpired = true;
				break;
			}
		}
			
		// Special case: we're waiting for a response on an active HTTP service connection
		if (timeExpired == false
			&& lastActivity != 0L
			&& now - lastActivity > timeout
			&& pendingRequests.isEmpty() == false)
		{
			state = (ScreenState)pendingRequests.firstElement();
			long diff = (state == null || state.stamp == 0L)
							? 0L : now - state.stamp;
			if (diff > timeout)
				timeExpired = true;
			else if (state.stamp == 0L)
				state.stamp = now;
		}

		if( timeExpired ) {
			// Flag 3 marks the request as expired. sendPending checks this flag and skips failure
			// handling for such a request.
			state.flags = 3;

			allRequests.remove(state.context.key);
			pendingRequests.removeElement(state);
			if (state.host != null)
				state.host.navigate( false, null, state.code );
			
			// If the expired request was the one being sent (its stamp was set from lastActivity),
			// the next request's timer starts now. This is skipped if sendPending already started
			// it (flags non-zero).
			if( lastActivity == state.stamp && !pendingRequests.isEmpty() ) {
				ScreenState _ss = (ScreenState)pendingRequests.firstElement();
				// check to see if the "timer" for this request has already been started
				if( _ss.flags == 0 ) {
					_ss.stamp = now;
				}
			}
		}
		
		// Runs even when nothing expired. For a per-request connection this closes it. With the
		// persistent socket, closeHttp only drops the references.
		if (lastActivity != 0L
			&& now - lastActivity > timeout )
		{
			// The current request took too long, close its connection
			closeHttp();
		}
	}
	

	// While signed on in SMS mode, sends a request to the server every retryDelay ms;
	// the delay grows after each request until the server acknowledges
	private long
	checkIdle(long timeElapsed)
	{
		WvSession sess = app.session;

		if (sess.isSignedOn() && !active) {
			// Only in mode 2 of setting 105 while setting 34 is 0, the value for which sendPending
			// sends over SMS. A timeElapsed of 0 never triggers a request.
			if ((Config.getIntSetting((short) 105) == 2) 
				&& (Config.getIntSetting((short) 34) == 0)
				&& timeElapsed != 0L
				&& System.currentTimeMillis() - timeElapsed > retryDelay)
			{
				// Send the request
				timeElapsed = System.currentTimeMillis();
				// The delay grows 180000, 360000, 540000 ms and then stays at 540000. navigate
				// resets it when an AK reply arrives.
				if ( retryDelay < 540000) {
					retryDelay += 180000;
				}
				
				String serviceId = Config.getStringSetting((short) 31);
				sess.sendRequest(RenderRequest.createKeepAlive(serviceId), this, 0, true);
			}
			
		}

		return timeElapsed;
	}


	/**
	 * Null is ignored. If no outbound loop is running, the message waits until startPolling or
	 * refresh starts one.
	 */
	private void
	enqueue(Object obj)
	{
		if (obj != null) {
			// the object must be ProtocolMessage or Message
			pendingMessages.addElement(obj);
			if (outboundThread != null)
				outboundThread.wakeUp();
		}
	}

	
	
	/**
	 * The first submission starts the send thread. Later ones wake it from its idle wait in
	 * sendPending.
	 */
	public final void
	submit(ScreenState ss)
	{
		if (ss != null) {
			pendingRequests.addElement(ss);
			if (sendThread == null)
				startThread(2);
			else
				sendThread.wakeUp();
		}
	}
	


	// Whether a queued request of the given kind is waiting to be sent
	public final boolean
	hasPendingType(short kind)
	{
		boolean b = false;
		for (Enumeration e = pendingRequests.elements(); e.hasMoreElements(); ) {
			ScreenState state = (ScreenState)e.nextElement();
			if (state.context.kind == kind) {
				b = true;
				break;
			}
		}
		
		return b;
	}



	private String
	post(String req, boolean connCheck) throws Exception
	{
		String link = Config.getStringSetting((short) 103) ;

		// if asked for, use https
		if (connCheck && link.startsWith("http://"))
			link = "https" + link.substring(4);

		return httpPost(req, link);
	}
	
	
	
	/**
	 * Only one persistent socket may exist. On any failure, whatever was opened is closed, all
	 * three fields are cleared and the error is rethrown. socket is then null, which httpPost
	 * relies on to fall back to per-request connections.
	 */
	private void
	openSocket(String link) throws Exception
	{
		if (socket != null) {
			// Theoretically, this should never happen.
			throw new Exception("Error: attempting to create a second persistent connection!");
		}
		
		try {
			// Persistent connections always go to port 80 of the link's host.
			String hostUrl = null;
			int start = (link.indexOf("://")) + 3;
			int end;
			// end is an index into the substring, so it is shifted by start to index into link.
			// The host part lies between "://" and the next '/', and ":80" is appended to it.
			end = (link.substring(start)).indexOf('/');
			if (end != -1) {
				end += start;
			}
				
			if (end == -1) {
				socketHost = link.substring(start) + ":80";
				hostUrl = "socket://" + link.substring(start) + ":80";
			} else {
				socketHost = link.substring(start, end) + ":80";
				hostUrl = "socket://" + link.substring(start, end) + ":80";
			}
			
			socket = (SocketConnection) Connector.open(hostUrl, Connector.READ_WRITE, true);
			((SocketConnection) socket).setSocketOption(SocketConnection.LINGER, 5);
			((SocketConnection) socket).setSocketOption(SocketConnection.DELAY, 5);
			((SocketConnection) socket).setSocketOption(SocketConnection.KEEPALIVE, 1);
			
			socketOutput = ((SocketConnection)socket).openOutputStream();
			socketInput = ((SocketConnection)socket).openInputStream();
		} catch (Exception e) {
			if (socketOutput != null) {
				socketOutput.close();
			}
			if (socketInput != null) {
				socketInput.close();
			}
			if (socket != null) {
				socket.close();
			}
			socketOutput = null;
			socketInput = null;
			socket = null;
			throw new Exception(e.toString());
		}
	}

	
	
	private void
	closeSocket()
	{
		// Close the connections
		try {
			if (socketOutput != null)
				socketOutput.close();
			if (socketInput != null)
				socketInput.close();
			if (socket != null)
				socket.close();

			socketOutput = null;
			socketInput = null;
			socket = null;
		} catch (Exception e) {}	
	}

	
	
	/**
	 * Setting 120 selects the payload type: 0 sms, 1 xml, any other value wbxml. httpPost makes
	 * the same choice for per-request connections. The header block ends with an empty line.
	 */
	private static
	String buildHeaders(int contentLen, String host)
	{
		String contentType = null;
		int mode = Config.getIntSetting((short) 120);
		if (mode == 0)
			contentType = "application/vnd.wv.csp.sms";
		else if (mode == 1)
			contentType = "application/vnd.wv.csp.xml";
		else
			contentType = "application/vnd.wv.csp.wbxml";

		// Build the header
		return "POST /wv/csp HTTP/1.1" + "\r\n"
				+ "Host: " + host + "\r\n"
				+ "User-Agent: \"" + "Profile/MIDP-1.0 Configuration/CLDC-1.0" + "\"" + "\r\n"
				+ "Content-Language: en-US" + "\r\n"
				+ "Content-Type: " + contentType + "; charset=\"" + Config.getEncoding() + "\"" + "\r\n"				
				+ "Accept: " + contentType + "\r\n"
				+ "Connection: Keep-Alive" + "\r\n"
				+ "Content-Length: " + Integer.toString(contentLen) + "\r\n" + "\r\n";
	}

	
	
	/**
	 * The header name match is case-sensitive. A missing header throws IOException, and a
	 * non-numeric value throws NumberFormatException. Example: "HTTP/1.1 200 OK\r\nContent-Length:
	 * 42\r\n\r\n" gives 42.
	 */
	private static
	int parseContentLength(String headers) throws Exception
	{
		int len = -1, index;
		if ((index = headers.indexOf("Content-Length: ")) == -1)
			throw new IOException("Content-Length not found in header");

		int endIndex = -1;
		// 16 is the length of "Content-Length: ".
		headers = headers.substring(index + 16);
		endIndex = headers.indexOf("\r");
		if (endIndex == -1 || headers.indexOf("\n") < endIndex)
			endIndex = headers.indexOf("\n");
		headers = headers.substring(0, endIndex);
		len = Integer.parseInt(headers);
		
		return len;
	}
	
	
	
	public final static
	boolean isReady()
	{
		return true;
	}



	/**
	 * Uses the persistent raw socket while Config.enabled, otherwise one HttpConnection per
	 * request. closeHttp always runs in finally. Failures are rethrown as a plain Exception
	 * carrying the original toString(), which handleSendFailure parses.
	 */
	private String
	httpPost(String req, String link) throws Exception
	{
		// first set up the connection
		String contentType = null;
		String header = null;
		int len = 0;

		byte[] body = null;

		// Content-Length counts the encoded bytes that go on the wire.
		len = req.getBytes(Config.getEncoding()).length;
		
		try {
			if (Config.enabled) {
				if (socket == null)
				{
					try {
						openSocket(link);
					} catch (Exception e) {
						if (socket == null)
						{
							// If we encounter an error while first trying to establish a persistent
							// connection with the server, disable persistent connections so we do
							// not continue making the same mistake.	
							Config.enabled = false;
							// Runs at most once, since enabled is now false and the retry takes
							// the per-request branch.
							return httpPost(req, link);
						} 
					} 
				}
			
				// The socket's streams are shared through the http fields. closeHttp leaves them
				// open as long as socket is set.
				httpConnection = socket;
				httpOutput = socketOutput;
				httpInput = socketInput;
			
				// Build the header
				header = buildHeaders(len, socketHost);
    
				// Send the payload on the wire
				httpOutput.write((header + req).getBytes(Config.getEncoding()));
				httpOutput.flush();
				
				// Read the response
				ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
				ByteArrayOutputStream body_ = new ByteArrayOutputStream();
				String response = null;
				
				// Read the headers
				try {
					// The buffer is decoded after each byte so the header ends as soon as the
					// blank line arrives.
					do {
						int ch = httpInput.read();
						if (ch == -1)
							throw new IOException("connection closed in the header");
						headerBuffer.write(ch);
						response = new String(headerBuffer.toByteArray(),
												Config.getEncoding());
					} while ( !(response.indexOf("\r\n\r\n") != -1
								|| response.indexOf("\n\n") != -1) );
					
					headerBuffer = null;
					int contentLength = parseContentLength(response);
    
					// Now read the content. We know how big the content
					// will be.
					for (int ix = 0; ix < contentLength; ++ix)
						body_.write(httpInput.read());
					body = body_.toByteArray();
				} catch (Exception e) {
					// A broken socket is closed, so the next request opens a new one.
					closeSocket();
					throw new Exception(e.toString());
				}
    
				// The contents are read. Determine what to do with it
				String resp_ = new String(body, Config.getEncoding());
    
				// Characters 9 to 11 of the status line are the code: "HTTP/1.1 200 OK" gives
				// "200".
				String stat = response.substring(9, 12);
				int status = Integer.parseInt(stat);

				if (status == 200){
					return resp_;
				} else {
					throw new Exception("HTTP ERROR RECEIVED");
				}
			} else {
				// a new HTTP connection for each request
				httpConnection = (HttpConnection)Connector.open(link, Connector.READ_WRITE, true );
				((HttpConnection) httpConnection).setRequestMethod("POST");
				contentType = null;
        
				int mode = Config.getIntSetting((short) 120);
				if (mode == 0)
					contentType = "application/vnd.wv.csp.sms";
				else if (mode == 1)
					contentType = "application/vnd.wv.csp.xml";
				else
					contentType = "application/vnd.wv.csp.wbxml";
        
				((HttpConnection) httpConnection).setRequestProperty(
					"User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
				((HttpConnection) httpConnection).setRequestProperty(
					"Content-Language", "en-US");
				((HttpConnection) httpConnection).setRequestProperty(
					"Content-Type", contentType + "; charset=\"" + Config.getEncoding() + "\"");			
				((HttpConnection) httpConnection).setRequestProperty(
					"Accept", contentType);
				// The x-pcs-mdn header is sent only when mdn is set. The constructor and refresh
				// clear it.
				if (!Config.isEmpty(mdn)) {
					((HttpConnection) httpConnection).setRequestProperty(
						"x-pcs-mdn", mdn);
				}
        		
				// Send the payload on the wire
				httpOutput = ((HttpConnection) httpConnection).openOutputStream();
				httpOutput.write(req.getBytes(Config.getEncoding()));
				httpInput = ((HttpConnection) httpConnection).openInputStream();
        	
				int response = 0 ;
				int length = 0 ;
				response = ((HttpConnection) httpConnection).getResponseCode();
				length = (int) ((HttpConnection) httpConnection).getLength();
				String resp;
				if( response == HttpConnection.HTTP_OK) {
					// A length of -1 (unknown) reads to end of stream. Otherwise the loop repeats
					// because read may return fewer bytes than asked.
					if( length == -1 ) {
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						int ch;
						while((ch=httpInput.read())!=-1){
								bout.write(ch);
						}
						body = bout.toByteArray();
					} else {
						body = new byte[length];
						int read = 0;
						while (read < length) {
								int n = httpInput.read(body, read, length - read);
								if (n == -1)
									throw new IOException("connection closed in the body");
								read += n;
						}
					}
					resp = new String(body, Config.getEncoding());
				} else {
					// The message ends with the code, e.g. "status : 404". handleSendFailure reads
					// the last three characters.
					throw new Exception("status : " + response );
				}
           		return resp;
			}
		} catch (Exception e) {
			if (e instanceof IOException)
				closeSocket();
			throw new Exception(e.toString());
		} finally {
			closeHttp();
		}		
	}
	

	/**
	 * While the persistent socket is open its streams stay open. Only the per-request ones are
	 * closed. The fields are cleared unless a close throws.
	 */
	private void
	closeHttp()
	{
		// Close the connections
		try {
			if (httpInput != null && socketInput == null)
				httpInput.close();
			if (httpOutput != null && socketOutput == null)
				httpOutput.close();
			if (httpConnection != null && socket == null)
				httpConnection.close();
       		
			httpInput = null;
			httpOutput = null;
			httpConnection = null;
		} catch (Exception e) {
		}		
	}

	/**
	 * Listens on SMS port 3590, or 3716 with SMS CIR, and only in direct mode. Returns true
	 * when not in direct mode. Returns false only when opening fails, which also stops the receive
	 * loop and clears listening.
	 */
	public final
	boolean ensureReceiver() {
		boolean b = true;

		listening = true;
		b = Config.isDirectMode();
		if (receiveConnection == null && b) {
			try {
				int port = 3590;
				if ( Config.isSmsCir()) {
					port = 3716;
				}
				receiveConnection = (MessageConnection)Connector.open("sms://:" + port, Connector.READ);
				receiveConnection.setMessageListener(this);
			} catch (Exception e) {
				if (receiveLoop != null)
					receiveLoop.stop();
				listening = false;
				return false;
			}
		}

		return true;
	}
	
	
	private void
	stopReceiver()
	{
		// The listener is detached before closing. Clearing heartbeatThread lets startHeartbeat
		// start a new HELO thread.
		if (receiveConnection != null) {
			try {
				receiveConnection.setMessageListener(null);
				receiveConnection.close();
			} catch (Exception e) {}
			receiveConnection = null;
			
			clearSendConnection();
		}

		listening = false;
		if (receiveLoop != null)
			receiveLoop.stop();
		receiveLoop = null;
		
		heartbeatThread = null;
		
	}
	
	
	private void
	clearSendConnection()
	{
		try {
			if (sendConnection != null)
				sendConnection.close();
		} catch (IOException e) {}
		sendConnection = null;
	}
	
	
	
	// Called for each incoming SMS
	public final void
	notifyIncomingMessage(MessageConnection conn)
	{
		messageCount++;
		receiveMessage();
	}
	
	

	// Reads one message and queues it while the session is connected or logging in
	private void
	receiveMessage()
	{
		try {
			// Messages arriving outside a connected or logging-in session are read and dropped.
			// The outbound loop is started either way.
			Message message = receiveConnection.receive();
			WvSession sess = app.session;
			if( sess.isConnected() || sess.isLoggingIn() ) {
				enqueue(message);
			}				
			startPolling();
		} catch (Exception e) { }
	}
	

	/**
	 * Starts the thread that sends a HELO over SMS.
	 */
	public final void
	startHeartbeat() {
		if( heartbeatThread == null && Config.isSmsCir() ) {
			heartbeatThread = startThread(4);
		}
	}

	private void
	sendHelo() {
		WvSession sess = app.session;
		String serviceId = Config.getStringSetting((short) 104);
		// Needs the SMS number in setting 104 and a signed-on session. The receiver is reopened if
		// needed, and send errors are ignored.
		if (!Config.isEmpty(serviceId) && sess.isSignedOn()) {
			try {
				ensureReceiver();
				sendSms("HELO " + sess.getScreenName());
			} catch (IOException e) {}
		}
	}

	
	
	// *** Pseudo-Comet management ***
	public final void
	startKeepAlive() {
		if (keepAliveThread == null && Config.isTcpCir()) {
			keepAliveThread = startThread(3);
		}
	}



	
	// This loop keeps the socket opened on the notification server.
	// It reconnects the port if necessary.
	private void
	keepAliveLoop() {
		while( ! app.isOffline() && app.session != null && app.session.isSignedOn() ) {
			boolean forceReconnect = false;
			WvSession sess = app.session;

			try {
				long pingInterval = 0;
				String rawData = null;
				
				if (socketIn == null) {
					connectSocket();
				}

				if (socketIn != null) {
					// Without patience this returns at once with what is buffered, or null. Any
					// data counts as a notification and triggers a request with code 666.
					rawData = readResponse(socketIn, 0, 0);
					
					if (Config.isEmpty(rawData) == false) {
						lastPingTime = System.currentTimeMillis();
						sess.sendRequest(RenderRequest.createPoll(sess.getScreenName()), sess, 666, false);
					}
					
					// if the last data from the server came more than 10 minutes ago, ping
					pingInterval = (lastPingTime == 0)?0:System.currentTimeMillis() - lastPingTime;
					if (pingInterval > 600000L) {
						lastPingTime = System.currentTimeMillis();
						socketOut.writeUTF("PING\r\n");
						socketOut.flush();
						
						// Waits up to 8000 ms, in four 2000 ms slices, for at least 4 characters.
						rawData = readResponse(socketIn, 8000 , 4);
						// if we were unable to get a response, it's time to reconnect
						forceReconnect = true;
						if (Config.isEmpty(rawData) == false) {
							if (rawData.toUpperCase().indexOf("OK") != -1
								|| rawData.toUpperCase().indexOf("PING") != -1) {
								// consider the connection to be valid
								forceReconnect = false;
								
							}
						}	
					}
				}

				if( app.isOffline() || app.session == null || !app.session.isSignedOn() ) {
					break;
				}
			} catch (IOException e) {
				// if there was an IOError, be sure to reconnect.
				forceReconnect = true;
			}

			WvSession current = app.session;
			try {
				if( forceReconnect ) {
					// notify the session, then reconnect after a pause
					current.sendRequest(RenderRequest.createPoll(current.getScreenName()), current, 666, false);
					closeStreams();
					// After the pause, the next pass reconnects because closeStreams left socketIn
					// null.
					Thread.sleep(30000);
				}
				else {
					Thread.sleep(pollInterval());
				}
			} catch( InterruptedException ex ) {
			}
		}
		
		closeStreams();
		keepAliveThread = null;
	}

	
	
	private int
	pollInterval() {
		// sleep longer once the application has been idle for a while
		if (app.idleCounter > 300) {
			return 5000;
		} else {
			return 500;
		}
	}
	

	
	/* Reads whatever the socket has available. With a wait time, polls up to four times,
	 * spread over that time, until at least minimumLength characters arrived.
	 */
	private
	String readResponse(DataInputStream socketIn, int totalPatience, int minimumLength) throws IOException {
		String response = null, thisPass;
		int howMuch;
		int readRepeats = 1;
		
		if (totalPatience != 0) {
			readRepeats = 4;
		}
		
		// Reads only what available() reports, so reads never block. With patience 8000 each of
		// the four passes sleeps 2000 ms.
		for (int ix = 0; ix < readRepeats; ++ix) {
			thisPass = null;
			// See if there's any data ready to be read from the socket
			if ((howMuch = socketIn.available()) > 0) {
				byte[] buffer = new byte[howMuch];
				socketIn.read(buffer, 0, buffer.length);

				thisPass = new String(buffer, Config.getEncoding());
			}

			if (response == null) {
				response = thisPass;
			} else if (thisPass != null) {
				response = response + thisPass;
			}
			
			// if there was no 'patience' set, return immediately
			if (readRepeats == 1) {
				break;				
			}
			
			// if we met the required minimum, end
			if (response != null && response.length() >=minimumLength) {
				break;
			}
			
			try {				
				// wait the given time slice for the next mini iteration
				Thread.sleep(totalPatience / readRepeats);
			} catch( InterruptedException e ) {}
		}
		
		return response;		
	}
	
	
	/**
	 * The host comes from setting 5 and the optional port from setting 6. With no host nothing is
	 * opened. Success needs an OK or HELO reply within 8000 ms. Otherwise the streams are closed
	 * and socketIn stays null.
	 */
	private synchronized void 
	connectSocket()
	{
		// close existing streams just in case
		closeStreams();
		
		StreamConnection connection = null;
		boolean isError = true;
		String connectString = null;

		String serverName = Config.getStringSetting((short) 5);
		String port = Config.getStringSetting((short) 6);
		if (!Config.isEmpty(serverName)) {
			connectString = serverName;
		}
		
		if (connectString != null) {
			if (!Config.isEmpty(port)) {
				connectString = connectString + ":" + port;
			}		
		}

		if (connectString != null) {
			connectString = "socket://" + connectString;

			try {
				connection = (StreamConnection)Connector.open(connectString, Connector.READ_WRITE);
				// Kept so that closeStreams closes the connection with its streams.
				socketConnection = connection;
				socketOut = ((OutputConnection) connection).openDataOutputStream();
				// Issue the connect request: "HELO <screenName>\r\n"
				String serviceId = "HELO " + app.session.getScreenName();
				// writeUTF sends a two-byte length before the modified UTF-8 text.
				socketOut.writeUTF(serviceId + "\r\n");
				socketOut.flush();
				socketIn = ((InputConnection) connection).openDataInputStream();
				
				// the server answers the helo with OK or HELO
				String rawData = readResponse(socketIn, 8000 , 4);
				if (!Config.isEmpty(rawData) && (rawData.toUpperCase().indexOf("OK") != -1
					|| rawData.toUpperCase().indexOf("HELO") != -1))  {
					isError = false;
					lastPingTime = System.currentTimeMillis();
				}
			} catch( IOException ignored ) {	}
		}
		
		if( isError ) {
			closeStreams();
		}
	}
	
	/**
	 * closes the socket streams and their connection, ignoring errors
	 */
	public final
	synchronized void closeStreams() {
		try {
			if( socketIn != null ) {
				socketIn.close();
				socketIn = null;
			}
		} catch( IOException e ) {}

		try {
			if( socketOut != null ) {
				socketOut.close();
				socketOut = null;
			}
		} catch( IOException e ) {}

		try {
			if( socketConnection != null ) {
				socketConnection.close();
				socketConnection = null;
			}
		} catch( IOException e ) {}
	}	

	
	
	public final void
	navigate(boolean result, ProtocolMessage oper, int code)
	{
		// Only an AK reply is acted on: it resets the backoff to 180000 ms and is passed to the
		// session. Other results are ignored.
		if (result && oper != null) {
			if (oper.type.equals("AK")) {
				// receive ACK, reset timer
				retryDelay = 180000;
				
				app.session.navigate(result, oper, 0);
			}
		}
	}
	
	/**
	 * This client has no screen, so the ScreenHost methods do nothing.
	 */
	public final void	dismiss() {}
	public final Displayable 	getDisplay() {return null;}
	public final void	onDialogResult(String text, int id, int index, boolean isEditBox) {}
	public final boolean	isCommandEnabled(Command command) {return false;}



	// *** Messaging ***
	public final void
	sendSms(String message) throws IOException
	{
		// Each call closes the previous send connection and opens a new one to setting 104 on port
		// 3590, or 3716 with SMS CIR. A message with no space after its first character is
		// dropped without error. The text before the first space is the command.
		byte[] out = null;
		
		synchronized( this ) {
			int port = 3590;
			if( Config.isSmsCir() ) {
				port = 3716;
			}
		
			clearSendConnection();
			sendConnection = (MessageConnection)Connector.open(
				"sms://" + Config.getStringSetting((short) 104) + ":" + port, Connector.WRITE);
		}

		// In binary mode (setting 24) one message holds 128 bytes. In text mode it holds 140.
		int size = (Config.isEnabled((short) 24) ? 128 : 140);
		
		int ix = 0;
		ix = message.indexOf(' ', ix);
		if (ix <= 0)
			return;

		String cmd = null, msg = message;
		if ((out = msg.getBytes(Config.getEncoding())).length <= size) {
			// send the msg directly since it fits into one SMS
			Message msg_sms = null;
			// Tries once, then retries up to setting 26 times, setting 25 ms apart. The message
			// object is built once and resent. If every try fails, it returns without error.
			for (int tries = 0; tries <= Config.getIntSetting((short) 26); ++tries) {
				if( tries > 0) {
					try {
						Thread.sleep(Config.getIntSetting((short) 25));
					} catch (InterruptedException ie) {}
				}
				try {
					if( Config.isEnabled((short) 24) ) {
						if( msg_sms == null ) {
							msg_sms = sendConnection.newMessage(MessageConnection.BINARY_MESSAGE);
							((BinaryMessage)msg_sms).setPayloadData(out);
						}
						sendConnection.send((BinaryMessage) msg_sms);
					} else {
						if( msg_sms == null ) {
							msg_sms = sendConnection.newMessage(MessageConnection.TEXT_MESSAGE);
							((TextMessage)msg_sms).setPayloadText(msg);
						}
						sendConnection.send((TextMessage) msg_sms);
					}
					break;
				}
				catch (Exception e) {}
			}
		} else {
			// reply split into multiple messages
			int splitSize = 130;
			if( Config.isEnabled((short) 24) ) {
				splitSize = 116;
			}

			cmd = msg.substring(0, ix);
			msg = msg.substring(ix + 1);									

			Vector chunks = new Vector();
			while (msg.length() > 0) {
				int totalSize = msg.length();
				int msgPartSize = totalSize;
				if (msgPartSize > splitSize) {
					msgPartSize = splitSize;
				}
				// A part holds at most splitSize bytes once encoded.
				while (msg.substring(0, msgPartSize).getBytes(Config.getEncoding()).length > splitSize) {
					--msgPartSize;
				}

				chunks.addElement(msg.substring(0, msgPartSize));
				if (totalSize == msgPartSize) {
					msg = "";
				}
				else {
					msg = msg.substring(msgPartSize);
				}
			}

			// Parts are lettered from 'a'. With three parts, "CMD text" is sent as "CMDac ...",
			// "CMDbc ...", "CMDcc ...".
			char si = 'a';
			char sc = (char)(si + chunks.size() - 1);

			for (int ix2 = 0; ix2 < chunks.size(); ++ix2) {
				// each part starts with the command, its own letter and the letter of the last part
				String head = cmd + (char)(si + ix2);
				String tail = head + sc + " ";
				String m_string = tail + (String) chunks.elementAt(ix2);

				Message msg_smsTemp = null;
				for (int tries = 0;  tries <= Config.getIntSetting((short) 26); ++tries) {
					if( tries > 0) {
						try {
							Thread.sleep(Config.getIntSetting((short) 25));
						} catch (InterruptedException ie) {}
					}
					try {
						if( Config.isEnabled((short) 24) ) {
							if( msg_smsTemp == null ) {
								msg_smsTemp = sendConnection.newMessage(MessageConnection.BINARY_MESSAGE);
								((BinaryMessage)msg_smsTemp).setPayloadData(m_string.getBytes(Config.getEncoding()));
							}
							sendConnection.send((BinaryMessage) msg_smsTemp);
						} else {
							if( msg_smsTemp == null ) {
								msg_smsTemp = sendConnection.newMessage(MessageConnection.TEXT_MESSAGE);
								((TextMessage)msg_smsTemp).setPayloadText(m_string);
							}
							sendConnection.send((TextMessage) msg_smsTemp);
						}
						break;
					}
					catch (IOException e) {}
				}
			}
		}
	}

	
	/**
	 * Sends the head of the queue, one request per pass every setting-30 ms, until the app can
	 * send. After the attempt the request is removed unless handleSendFailure returned false. In
	 * that case it stays at the head and is retried.
	 */
	private void
	sendPending()
	{
		String resBody = null;
		ProtocolMessage pm = null;

		// see if there are any pending messages
		while (app.isOffline() == false) {
			++pollCount;

			try {
				// get some sleep first so we don't get weirdo looping
				if (pendingRequests.isEmpty() == false) {
					Thread.sleep(Config.getIntSetting((short) 30));
					
					if (app.isOffline() == false) {
						ScreenState ss = null;
						boolean valid = true, delete_ = true;
						try {
							ss = (ScreenState)pendingRequests.firstElement();
							// lastActivity marks a send in progress for expireRequests. The outer
							// finally resets it to 0.
							lastActivity = System.currentTimeMillis();
							
							// The first attempt starts the request's timer. Retries keep the
							// original stamp.
							if (ss.flags == 0) {
								ss.flags = 1;
								ss.stamp = lastActivity;
							}
							
							app.session.storePending(ss);

							// First sign-in attempt in SMS mode: switch the connect mode
							// and tell the user unless setting 108 is on
							if (ss.context.kind == 5 && ss.count == 0
									&& Config.getIntSetting((short) 105) == 2
									&& Config.getIntSetting((short) 34) == 0) {
								Config.setInt((short) 34, 1);
								if (!Config.isEnabled((short) 108)) {
									MainController.showAlert(StringTable.getString(72), AlertType.INFO, null);
								}
							}
							
							// Send the message using the requested transport mechanism
							if (Config.getIntSetting((short) 34) == 0) {
								sendSms(ss.context.format((short) 0));
							} else {
								String req = ss.context.format((short) Config.getIntSetting((short) 120));
								try {
									resBody = post(req, ss.enabled);
								} catch ( Throwable st ) {
									// mark the state as invalid so we can properly erase again
									valid = false;
									// Parse the error to see if we should add it to the queue again
									if (ss.flags != 3) {										
										delete_ = handleSendFailure(ss, st);
									}
								}
							}
							
							// Only a successful post sets resBody. The SMS path leaves it null.
							if (valid && !Config.isEmpty(resBody)) {
								try {
									pm = ProtocolMessage.parse(resBody);
								}								
		   		 				catch (OutOfMemoryError e)	{
									e.printStackTrace();
		   		 				} 
					    		catch (Exception e)	{
									// A reply that cannot be read fails the request for its host.
									if (ss.host != null)
										ss.host.navigate(false, null, ss.code);
								}
							}
						} catch (Exception e) {
							// something went wrong
							if (ss.host != null)
								ss.host.navigate(false, null, ss.code);
						} finally {
							if (delete_) {
								pendingRequests.removeElement(ss);
							}							
						}
					} else {
						break;
					}
				}
			}
			catch (Throwable t) {}
			finally {
				lastActivity = 0L;
				// In mode 1 the reply is handled on this thread. Otherwise it is queued for the
				// outbound loop.
				if (pm != null) {
					if (Config.getIntSetting((short) 105) == 1)
					{
						app.session.handleIncoming(pm);
					} else {
						// enqueue the process of the reply
						enqueue(pm);
					}
					pm = null;
				}	
				resBody = null;
			}
		
			if (app.isOffline())
				break;
			else if (pendingRequests.isEmpty())
				sendThread.sleepFor(0);	// 0 waits until woken up
		}

		sendThread = null;
	}
	
	

	/**
	 * Returns false to keep the request queued, or throws so sendPending drops it and reports
	 * failure to its host. In mode 2 failures are counted. The 34th failure from count 0 resets
	 * the count to 1, switches setting 34 back to 0 (SMS) and shows an alert unless setting 108 is
	 * on.
	 */
	private boolean
	handleSendFailure(ScreenState ss, Throwable t) throws Exception
	{
		boolean delete_ = false;
		
		if (Config.getIntSetting((short) 105) == 2) {
			if (ss.count <= 32) {
				++ss.count;
			} else {
				ss.count = 1;
				Config.setInt((short) 34, 0);
				if (!Config.isEnabled((short) 108)) {
					MainController.showAlert(StringTable.getString(77), AlertType.INFO, null);
				}
			}
		} else {
			// In other modes the request is dropped on ConnectionNotFoundException or when the
			// message ends in a status from 300 to 505 other than 302. "status : 404" is dropped,
			// "status : 302" is kept, and other errors keep the request.
			if (t.toString().indexOf("ConnectionNotFoundException") != -1)
				throw new Exception(t.toString());	// indirect terminate
				
			String s = t.toString();
			try {
				// Get the HTTP error out of the error string, starting from the rear
				int status = Integer.parseInt(s.substring(s.length() - 3));
				if (status >= 300 && status <= 505 && status != 302) {
					throw new Exception(t.toString());	// indirect terminate
				}
			}
			catch (NumberFormatException nfe) {}
		}

		return delete_;
	}


	// Entry points for the worker threads
	public final static void	runOutbound(SmsSyncClient client) {client.outboundLoop();}
	public final static void	runSendPending(SmsSyncClient client) {client.sendPending();}
	public final static void	runKeepAlive(SmsSyncClient client) {client.keepAliveLoop();}
	public final static void	runHelo(SmsSyncClient client) {client.sendHelo();}
	public final static boolean	isListening(SmsSyncClient client) {return client.listening;}
	public final static void	runReceive(SmsSyncClient client) {client.receiveMessage();}
}

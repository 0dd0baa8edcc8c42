/*
 * Runs on its own thread, waiting on its own monitor until notified, then rechecking the client's
 * listening flag and the stop flag before having the client read one message. stop() sets that
 * flag and notifies, so the loop ends without another receive.
 */
package unnamed;

/********************************************************************
* 
*	ReceiveLoop - thread that receives messages and processes the wakeUp() notifications
*
********************************************************************/
public final class ReceiveLoop implements Runnable {
	private int pendingMessages = 0;
	private boolean isDead;
	private SmsSyncClient client;

	public ReceiveLoop(SmsSyncClient client) {
		this.client = client;
	}

	public final void
	run()
	{
		while (SmsSyncClient.isListening(client) && isDead == false) {
			synchronized(this) {
				try {
					if (pendingMessages == 0)
						wait();
				} catch (Exception e) {
					continue;
				}
			}
				
			// The state may have changed during the wait, so it is checked again before any
			// receive.
			if (!SmsSyncClient.isListening(client) || isDead == true)
				break;
				
			--pendingMessages;
			SmsSyncClient.runReceive(client);
		}
	}
	
	// Ends the loop and wakes it up
	public final synchronized void
	stop() {
		isDead = true;
		notify();
	}
}

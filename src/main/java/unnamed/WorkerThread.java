package unnamed;

// Runs one of the client's loops on its own thread
final class
WorkerThread implements Runnable
{
	public int mode = 0;
	private final SmsSyncClient client;
	
	WorkerThread( SmsSyncClient client, int _mode )
	{
		this.client = client;
		mode = _mode;
	}

	/**
	 * Modes 3 and 4 run only if their CIR channel is set when the thread starts. Exceptions end the
	 * thread quietly.
	 */
	public final void
	run() {
		try {
			if( mode == 1 ) {
				SmsSyncClient.runOutbound(client);
			} else if( mode == 2) {
				SmsSyncClient.runSendPending(client);
			} else if (mode == 3 && Config.isTcpCir()) {
				SmsSyncClient.runKeepAlive(client);
			} else if (mode == 4 && Config.isSmsCir()) {
				SmsSyncClient.runHelo(client);
			}
		} catch( Exception e) {}
	}
	
	public final synchronized void
	wakeUp()
	{
		// Wakes a thread in sleepFor. A wake-up with no thread waiting is lost.
		notify();
	}
	
	public final synchronized void
	sleepFor( int time )
	{
		try {
			// if we pass zero, wait until awaken
			if( time <= 0 ) {
				wait();
			} else {
				wait(time);
			}
		} catch( InterruptedException ex ) {}
	}
}

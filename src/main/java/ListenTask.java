/**
 * Join, second step: looks for the race service on the phones found.
 */
public class ListenTask extends Thread {
	public void run() {
		// On 0, Session.url holds the service found; any other code is shown as a connect error.
		int result = Session.findService();
		if (result == 0) {
			GameMidlet.showCredits();
		} else {
			GameMidlet.showConnectError(result);
		}
	}
}

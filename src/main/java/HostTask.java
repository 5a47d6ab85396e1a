/**
 * Host: opens the service and waits in acceptAndOpen for the other phone.
 */
public class HostTask extends Thread {
	public void run() {
		// openServer gives 0 once the other phone has connected; any other code is shown as a
		// setup error.
		int result = GameMidlet.openServer();
		if (result == 0) {
			GameMidlet.startNewGame();
		} else {
			GameMidlet.showSetupError(result);
		}
	}
}

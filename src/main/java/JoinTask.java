/**
 * Join, first step: looks for the phones in range.
 */
public class JoinTask extends Thread {
	public void run() {
		// restart clears any earlier search, so a new join starts with no devices and no URL.
		Session.restart();
		int result = Session.findDevices();
		if (result == 0) {
			GameMidlet.showOptions();
		} else {
			GameMidlet.showConnectError(result);
		}
	}
}

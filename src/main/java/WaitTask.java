/*
 * Opens the found URL as an L2CAP connection and hands it to a new BtLink, whose reader starts at
 * once. A failure shows error 3 with the exception text; success starts the game.
 */
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connector;

/**
 * Join, last step: connects to the service found.
 */
public class WaitTask extends Thread {
	public void run() {
		try {
			GameMidlet.connectionHandler = new BtLink((L2CAPConnection) Connector.open(Session.url));
		} catch (IOException ex) {
			GameMidlet.errorText = ex.toString();
			GameMidlet.showConnectError(3);
			return;
		}
		GameMidlet.errorText = null;
		GameMidlet.startNewGame();
	}
}

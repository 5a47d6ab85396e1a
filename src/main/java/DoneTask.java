/*
 * Runs once the link has dropped: closes the connection, marks the game unconnected and shows
 * error 3 with the reader's last error.
 */
import java.io.IOException;

/**
 * The link is lost: closes it and reports the error.
 */
public class DoneTask extends Thread {
	public void run() {
		try {
			BtLink.getConnection().close();
		} catch (IOException ex) {
		}
		GameMidlet.connState = 0;
		GameMidlet.errorText = BtLink.lastError;
		GameMidlet.showLinkError(3);
	}
}

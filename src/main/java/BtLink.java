/*
 * Owns the one connection and a reader thread that the constructor starts at once. The thread
 * blocks for each 41-byte message and stores it with setCachedBytes while holding the primary
 * object's lock. It then wakes whoever waits on the secondary object, and send writes from the
 * caller's thread. connected and lastError tell the game when the link has broken.
 */
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

/**
 * The link to the other phone: 41-byte messages over one L2CAP connection. The reader thread
 * hands each received message to GameMidlet.receiveBytes through primaryList and loadLock.
 */
public class BtLink extends Thread {
	public static volatile boolean connected;
	public static String lastError;
	private static L2CAPConnection connection;

	public BtLink(L2CAPConnection l2CAPConnection) {
		connection = l2CAPConnection;
		lastError = null;
		connected = true;
		start();
	}

	public static L2CAPConnection getConnection() {
		return connection;
	}

	public static void send(byte[] output) throws IOException {
		connection.send(output);
	}

	public void run() {
		try {
			while (true) {
				byte[] input = new byte[41];
				connection.receive(input);
				synchronized (GameMidlet.getPrimaryObject()) {
					GameMidlet.setCachedBytes(input);
				}
				Object lock = GameMidlet.getSecondaryObject();
				synchronized (lock) {
					lock.notify();
				}
			}
		} catch (IOException ex) {
			lastError = ex.toString();
		}
		connected = false;
	}
}

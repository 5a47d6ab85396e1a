/*
 * Runs Bluetooth discovery as blocking calls for the join tasks. Each call starts an inquiry or a
 * service search with this object as listener, then waits on it until the completion callback
 * clears searching and notifies. devices collects the phones found and url the first service URL.
 * stop and restart let another thread cancel or reset a search, and once stopped every call ends
 * in 8.
 */
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * The joining phone's search: the phones in range (JoinTask), then the one offering the race
 * service (ListenTask), whose URL WaitTask connects to. Results are 0 or a getErrorLabel code.
 */
public class Session implements DiscoveryListener {
	private static final UUID SERVICE = new UUID("fe7b048017c611dbac5d0800200c9a66", false);
	private static final Session listener = new Session();
	private static DiscoveryAgent agent;
	private static final Vector devices = new Vector();
	public static String url;
	private static boolean searching;
	private static int transId;
	private static boolean stopped;

	public static int findDevices() {
		try {
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			synchronized (listener) {
				// The stopped check runs under the same lock as the start. A stop therefore either
				// comes first and prevents the search, or comes after and cancels it.
				if (stopped) {
					return 8;
				}
				// When startInquiry returns false, searching is false and the wait is skipped.
				searching = agent.startInquiry(DiscoveryAgent.GIAC, listener);
				while (searching) {
					listener.wait();
				}
			}
		} catch (BluetoothStateException ex) {
			GameMidlet.errorText = ex.toString();
			return 1;
		} catch (InterruptedException ex) {
		}
		if (stopped) {
			return 8;
		}
		// 4 means the inquiry ended with no phone found. 1 means a Bluetooth error, whose text
		// went to errorText.
		return devices.isEmpty() ? 4 : 0;
	}

	public static int findService() {
		try {
			// Phones are searched one at a time, stopping at the first that offers the service.
			for (int i = 0; i < devices.size() && url == null; i++) {
				synchronized (listener) {
					if (stopped) {
						return 8;
					}
					searching = true;
					transId = agent.searchServices(null, new UUID[] {SERVICE}, (RemoteDevice) devices.elementAt(i), listener);
					while (searching) {
						listener.wait();
					}
				}
			}
		} catch (BluetoothStateException ex) {
			GameMidlet.errorText = ex.toString();
			return 1;
		} catch (InterruptedException ex) {
		}
		if (stopped) {
			return 8;
		}
		return url == null ? 5 : 0;
	}

	// Cancels the inquiry or service search in progress; the task waiting on it reports 8
	public static void stop() {
		synchronized (listener) {
			stopped = true;
			if (searching) {
				// cancelInquiry returns false when no inquiry is running. The search in progress
				// is then a service search, cancelled by its transId.
				if (!agent.cancelInquiry(listener)) {
					agent.cancelServiceSearch(transId);
				}
			}
		}
	}

	// Forgets the last search before a new one
	public static void restart() {
		synchronized (listener) {
			stopped = false;
			devices.removeAllElements();
			url = null;
		}
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		devices.addElement(device);
	}

	public void inquiryCompleted(int discType) {
		synchronized (listener) {
			searching = false;
			listener.notify();
		}
	}

	public void servicesDiscovered(int id, ServiceRecord[] records) {
		// Only the first record is used, for a connection with no authentication or encryption.
		url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
	}

	public void serviceSearchCompleted(int id, int respCode) {
		synchronized (listener) {
			searching = false;
			listener.notify();
		}
	}
}

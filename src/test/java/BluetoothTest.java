/*
 * Tests the two-phone race end to end on BlueCove's emulated radio, inside one JVM. The game runs
 * on the default emulated stack that every thread shares. A second phone runs on its own stack in
 * a helper thread, joins by the race service's UUID and exchanges 41-byte messages whose byte 0 is
 * the type and byte 1 the value. The tests drive the game through key presses, wait for screen
 * numbers, and read or set its fields by name. The second test calls handleProtocolStep directly
 * and restores every field it changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/** The two-phone race over BlueCove's emulated radio, run in this JVM (no network): the game and a second phone. */
public class BluetoothTest {
    private static L2CAPConnection other;
    private static Object otherStack;

    @BeforeClass
    public static void radio() throws Exception {
        // The emulator reads its settings from this temporary file: a short device inquiry with no
        // random delay, so a join with no other phone fails quickly.
        File config = File.createTempFile("bluecove", ".properties");
        config.deleteOnExit();
        FileWriter w = new FileWriter(config);
        w.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
        w.close();
        System.setProperty("bluecove.emulator.properties", config.getPath());
        EmulatorTestsHelper.startInProcessServer();
        // the game's phone: the emulated device every thread of the game uses
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Making this stack the default means the game's own threads, the tasks and the link
        // reader, use the same emulated device.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Phone.startAtTitle();
    }

    @AfterClass
    public static void radioOff() {
        EmulatorTestsHelper.stopInProcessServer();
    }

    /** The second phone joins on its own emulated device: finds the race service by its UUID and connects. */
    private static void otherPhoneJoins() throws Exception {
        // runNewEmulatorStack gives the Runnable its own emulated device, so it is a different
        // phone from the game's. Its stack id is kept for otherLeaves.
        Thread t = EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    otherStack = BlueCoveImpl.getThreadBluetoothStackID();
                    // selectService searches the phones in range for the UUID and returns the URL
                    // of a match.
                    String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
                            new UUID("fe7b048017c611dbac5d0800200c9a66", false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                    other = (L2CAPConnection) Connector.open(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Allows up to 20 seconds for discovery and the connection. other stays null if either
        // failed, and the assert reports it.
        t.join(20000);
        assertTrue("second phone connected", other != null);
    }

    /** The second phone is switched off: its radio is gone from the air. */
    private static void otherLeaves() throws Exception {
        Object game = BlueCoveImpl.getThreadBluetoothStackID();
        // The other phone's stack is shut down from this thread by switching to its id and back,
        // so the game's stack is current here again afterwards.
        BlueCoveImpl.setThreadBluetoothStackID(otherStack);
        BlueCoveImpl.shutdownThreadBluetoothStack();
        BlueCoveImpl.setThreadBluetoothStackID(game);
    }

    private static byte[] otherReceives() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms and fails after 10 seconds with no message.
        while (!other.ready()) {
            assertTrue("message from the game", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        byte[] msg = new byte[41];
        // Each message must arrive whole, at 41 bytes.
        assertEquals(41, other.receive(msg));
        return msg;
    }

    private static Object carId(int slot) throws Exception {
        // Reads, through reflection, the id of the car attached to the racer at the given index of
        // pidPool.
        return Actor.class.getField("id").get(((Actor[]) Phone.get("pidPool"))[slot].body);
    }

    @Test
    public void joinWithNoHostFailsThenHostExchangesCourseAndCarsAndLostLinkReturnsToMenu() throws Exception {
        // From the title, down and fire reach the two-player menu, screen 9.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(9);
        // join with no other phone in range: the error, then back to the two-player menu
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(15);
        assertEquals("No phone found. ", Phone.get("noticeText"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(9);
        // host; the second phone joins
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(12);
        otherPhoneJoins();
        Phone.waitScreen(20);
        // Right then fire chooses the course, and the second phone receives type 0 with value 1.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        byte[] course = otherReceives();
        assertEquals(0, course[0]);
        assertEquals(1, course[1]);
        Phone.waitScreen(21);
        // At screen 21, the car choice, right and fire pick car 1. Fire on screen 22 leads to
        // screen 18.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(22);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(18);
        // The second phone answers with type 2, car 2, and the host replies with type 1, car 1.
        // Racer slots 0 and 1 then hold cars 1 and 2, and screen 14 is the race.
        byte[] car = new byte[41];
        car[0] = 2;
        car[1] = 2;
        other.send(car);
        byte[] hostCar = otherReceives();
        assertEquals(1, hostCar[0]);
        assertEquals(1, hostCar[1]);
        assertEquals(1, carId(0));
        assertEquals(2, carId(1));
        Phone.waitScreen(14);
        // the other phone goes away during the race: the question, then the error and the menu
        other.close();
        otherLeaves();
        Phone.waitScreen(16);
        // Left soft answers question 16. The notice then starts with the label for error 3
        // followed by the link's error text.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(15);
        assertTrue((String) Phone.get("noticeText"), ((String) Phone.get("noticeText")).startsWith("Connection lost. "));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(9);
        // the race is released and the menu is in menu mode: hosting again sends the course
        assertEquals(0, Phone.get("mode"));
        assertNull(((Object[]) Phone.get("figures"))[0]);
        // The cursor is still on host, so fire alone hosts again.
        Phone.press(Phone.FIRE);
        Phone.waitScreen(12);
        otherPhoneJoins();
        Phone.waitScreen(20);
        // Fire with no right keeps the first course, and only the message type is checked.
        Phone.press(Phone.FIRE);
        assertEquals(0, otherReceives()[0]);
        Phone.waitScreen(21);
        Phone.press(Phone.RIGHT_SOFT); // the host leaves from the car choice: question 19, yes
        Phone.waitScreen(19);
        // Left soft is the yes of question 19, which returns to screen 9.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(9);
        other.close();
    }

    private static byte[] message(int type, int value) {
        // Builds a 41-byte message with the type in byte 0, the value in byte 1 and zeros after.
        byte[] msg = new byte[41];
        msg[0] = (byte) type;
        msg[1] = (byte) value;
        return msg;
    }

    @Test
    public void protocolErrorsBadMessageTimeoutLostLink() throws Exception {
        // These fields and the link flag are saved here and put back in finally, so this test
        // leaves the game as it found it.
        Object counter = Phone.get("counter"), step = Phone.get("dialogCount");
        boolean connected = BtLink.connected;
        try {
            // the joiner waits for the course (counter 4, step 2)
            Phone.set("counter", 4);
            Phone.set("dialogCount", 2);
            BtLink.connected = true;
            // Setting primaryList hands the step a received message. A type 2 message while the
            // course is awaited, and a course value of 99, both give 6.
            Phone.set("primaryList", message(2, 1));
            assertEquals(6, Phone.call("handleProtocolStep"));
            Phone.set("primaryList", message(0, 99));
            assertEquals(6, Phone.call("handleProtocolStep"));
            // nothing came: the step waits on; a read times out with no detail
            assertEquals(0, Phone.call("handleProtocolStep"));
            // receiveBytes waits at most the given 1 ms and returns 7 when nothing arrives.
            assertEquals(7, Phone.call("receiveBytes", new byte[41], 1L));
            assertEquals("No answer. ", Phone.call("getErrorLabel", 7));
            // the link broke
            BtLink.connected = false;
            BtLink.lastError = "java.io.EOFException";
            // With the link flag down the step returns 3, and that label appends lastError.
            assertEquals(3, Phone.call("handleProtocolStep"));
            assertEquals("Connection lost. java.io.EOFException", Phone.call("getErrorLabel", 3));
        } finally {
            Phone.set("counter", counter);
            Phone.set("dialogCount", step);
            Phone.set("primaryList", null);
            Phone.set("errorText", null);
            BtLink.connected = connected;
        }
    }
}

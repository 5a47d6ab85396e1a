import com.mascotcapsule.micro3d.v3.AffineTrans;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends MIDlet {
	/** Application instance. */
	public static GameMidlet instance;
	private static int gameState;
	private static int[] frameData = new int[33];
	private static Image[] images = new Image[11];
	private static int[] menuValues = new int[8];
	private static final byte[][] fontData = new byte[2][];
	private static final byte[][] fontWidths = new byte[2][];
	private static final Font[] fonts = new Font[2];
	private static String[] textLines = null;
	private static final byte[] soundStates = new byte[5];
	private static final Object[] sounds = new Object[5];
	private static int currentSound = -1;
	private static final short[][] shortTables = new short[0][];
	private static final byte[][] byteTables = new byte[0][];
	private static final int[] counters = new int[8];
	private static final short[][] glyphOffsets = new short[2][];
	private static final int[][] glyphWidths = new int[2][];
	private static final Image[][] glyphImages = new Image[2][];
	private static final int[] layout = new int[24];
	public static int mode;
	private static int cheatPosition;
	private static final String[] cheatWords = {"KEYMASTER", "ROADRUNNER", "LOSE"};
	private static final boolean[] cheatFlags = new boolean[0];
	private static final int[] cheatProgress = new int[3];
	private static int cheatMatched = -1;
	private static int cheatTimer;
	public static int tick;
	public static int transition;
	private static int targetScreen;
	private static int targetItem;
	private static int idleTime;
	public static int animating;
	private static int scrollX;
	private static int scrollY;
	public static final int[][] palette = {{16777215, 9474192}};
	public static final int[][] altPalette = {{16777215, 9474192}};
	private static int menuIndex;
	private static final int[] pageTextIds = {140, 141, 142, 143, 144};
	private static final int[] maps = {11, 1, 2, 3, 10};
	private static final int[] mapIndex = {6, 7, 2, 3, 4, 5};
	private static final int[] spriteIds = {40, 41, 43, 44, 45};
	private static final int[] level = {25, 26, 27};
	private static final int[] errorScreens = {303, 304};
	private static int cursorX;
	private static int cursorY;
	private static int listTop;
	private static int listSize;
	private static int listOffset;
	private static int itemHeight;
	private static int visibleItems;
	private static int scrollPos;
	private static int scrollMax;
	public static String title;
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static Random random = new Random();
	private static final int[] rankOrder = new int[8];
	public static final int[] positions = new int[8];
	private static String[][] rankNames = new String[8][2];
	private static int[][] rankValues = new int[8][2];
	public static int posX;
	public static int posY;
	public static int posZ;
	public static int frameTime;
	public static byte[] levelData;
	public static final byte[] courseTypes;
	public static Actor[] actors;
	public static boolean disconnectAsked;
	public static int raceStage;
	public static int currentLap;
	public static int totalLaps;
	public static int morecontext;
	public static int offset;
	public static final int[] cost;
	public static final int[][] animTable;
	public static final byte[] requiredCost;
	public static final byte[] dealerWeights;
	public static int counter;
	private static int[] dealerIds;
	private static int[][] levels;
	public static int[][] matrix;
	private static int[][] qualifier;
	public static int dialogCount;
	private static int currentPos;
	private static int selectedCourse;
	private static boolean seriesComplete;
	public static String[] powerNames;
	public static int scrollAccum;
	public static int[] scores;
	public static int[][] teamStats;
	private static int[] scoreCache;
	private static Actor[] pidPool;
	public static int[] bonusValues;
	public static int effectCount;
	public static int effectMax;
	public static int connState;
	public static String errorText;
	private static Object primaryObject;
	private static Object loadLock;
	public static boolean hostMode;
	private static volatile byte[] primaryList;
	private static L2CAPConnectionNotifier notifier;
	private static int previousDiscoverable;
	public static AffineTrans transform;
	public static int frameIndex;

	private static void addPlayerScore(int value) {
		scores[counter] += value;
	}

	private static void setPlayerScore(int value) {
		scores[counter] = value;
	}

	private static int getPlayerScore() {
		return scores[counter];
	}

	private static void advanceAllLevels() {
		for (int i = levels.length - 1; i >= 0; --i) {
			fillArray(levels[i], 1);
		}
	}

	private static int[] getCourseTimes(int level) {
		if (counter >= 3) {
			return new int[] {matrix[1][level], qualifier[1][level]};
		} else {
			return new int[] {matrix[counter][level], qualifier[counter][level]};
		}
	}

	private static Actor getCurrentNode() {
		return pidPool[0].body;
	}

	private static void enterCourse(int contextOffsetIn) {
		counter = contextOffsetIn;
		selectedCourse = dealerIds[counter];
		if (counter == 4) {
			showInfoScreen();
		} else {
			startAnimation(29, 208, 2);
		}
	}

	private static void beginCourseRun() {
		dialogCount = 1;

		if (counter == 3) {
			buildSliderMenu(selectedCourse, animTable[1], new int[animTable[1].length], 1);
		} else {
			buildSliderMenu(selectedCourse, animTable[counter], levels[counter], counter);
		}
	}

	private static void showInfoScreen() {
		dialogCount = 2;
		addMenuItem(18, getString(75), 1, 4);
	}

	private static void setSelectedCourse(int contextOffset) {
		// Save this for later
		dealerIds[counter] = contextOffset;
		selectedCourse = contextOffset;
	}

	private static void advanceStage() {
		if (counter == 3) {
			showInfoScreen();
		} else {
			startTournamentStage();
		}
	}

	private static void buildContestants() {
		if (counter >= 3) {
			pidPool = new Actor[2];
			if (counter == 3) {
				pidPool[0] = new Actor();
				pidPool[0].setType(0);

				pidPool[1] = new Actor();
				pidPool[1].setType(3);
			} else {
				pidPool[0] = new Actor();
				pidPool[0].setType(4);

				pidPool[1] = new Actor();
				pidPool[1].setType(0);
			}
		} else {
			pidPool = new Actor[4];
			for (int i = 4; --i >= 0;) {
				pidPool[i] = new Actor();
				if (i == 0) {
					pidPool[i].setType(0);
				} else {
					int id;
					if (courseTypes[animTable[counter][selectedCourse]] == 2) {
						id = 1;
					} else {
						id = 2;
					}

					pidPool[i].setType(id);
				}
			}
		}
	}

	private static void startTournamentStage() {
		buildContestants();
		dialogCount = 3;
		currentPos = -1;
		processNextContestant();
	}

	private static final void processNextContestant() {
		if (++currentPos >= pidPool.length) {
			beginAwardPhase();
		} else {
			Actor node;
			if ((node = pidPool[currentPos]).isFull()) {
				startAnimation(29, 209, 1);
			} else {
				if (node.id == 4) {
					processNextContestant();
				} else if (node.id == 3) {
					processNextContestant();
				} else {
					addNode(wrapInt(pidPool[currentPos - 1].body.id + 1, 0, 4));
				}
			}
		}
	}

	private static void showCourseDetails() {
		buildScoreMenu(scoreCache[counter]);
	}

	private static void setTeamId(int car) {
		scoreCache[counter] = car;
	}

	private static void addNode(int id) {
		Actor pid = new Actor();
		pid.setId(id);
		pidPool[currentPos].attachChild(pid);

		processNextContestant();
	}

	private static void beginAwardPhase() {
		dialogCount = 4;
		currentPos = -1;
		applyNextAward();
	}

	private static void applyNextAward() {
		if (++currentPos >= pidPool.length) {
			showPostResults();
		} else {
			Actor node;
			if ((node = pidPool[currentPos]).isFull()) {
				setPendingRequest(pidPool[currentPos].body.id, teamStats[counter]);
				startAnimation(29, 210, 1);
			} else {
				if (node.id == 4) {
					applyNextAward();
				} else if (node.id == 3) {
					applyNextAward();
				} else {
					applyResultBytes();
				}
			}
		}
	}

	private static final void applyResultBytes() {
		int[] result = new int[4];
		int index = selectedCourse * 16 + pidPool[currentPos].body.id * 4;
		for (int i = 4; --i >= 0;) {
			result[i]  = dealerWeights[index + i];
		}
		pidPool[currentPos].body.setStats(result);

		applyNextAward();
	}

	private static void applyStatsToCurrent() {
		commitSkillPoints();
		pidPool[currentPos].body.setStats(bonusValues);
	}

	private static void showPostResults() {
		dialogCount = 5;
		if (counter >= 3) {
			addMenuItem(18, getString(75), 1, 4);
		} else {
			showFinalScreen();
		}
	}

	private static void showFinalScreen() {
		dialogCount = 15;
		if (counter >= 3) {
			addMenuItem(18, getString(75), 1, 4);
		} else {
			showRoster();
		}
	}

	private static void showRoster() {
		dialogCount = 6;
		if (counter >= 3) {
			openContestants(animTable[1][selectedCourse], pidPool);
		} else {
			openContestants(animTable[counter][selectedCourse], pidPool);
		}
		startAnimation(29, 30, 1);
	}

	private static void finishCourse() {
		if (counter < 3) {
			updateCourseTime();
		}

		// Save the record
		saveRecords();
		showCourseComplete();
	}

	private static String describeItem(int slot , int item2) {
		return formatArgs(getString(123), new String[] {getTeamName(slot), Integer.toString(item2 + 1), getStageName(animTable[slot][item2] )});
	}

	private static String describeItemsForSlot(int slot, int item2) {
		StringBuffer output = new StringBuffer();
		// Check on the previous course
		if (item2 != 0 && isIncomplete(slot, item2 - 1)) {
			output.append(format1(getString(124), describeItem(slot, item2 - 1)) + "\n");
		}
		// Start of sequence
		if (item2 % 3 == 0) {
			// Check if their running total is sufficient
			if (item2 != 0 && !hasEnoughCost(slot, item2)) {
				output.append(format2(getString(125), Integer.toString(requiredCost[item2 / 3 - 1]), Integer.toString(sumCost(slot, item2))) + "\n");
			}
			if (slot == 2 && item2 != 9) {
				if (isLocked(0, item2 + 3)) {
					output.append(format1(getString(126), describeItem(0, item2 + 3)) + "\n");
				}
				if (isLocked(1, item2 + 3)) {
					output.append(format1(getString(126), describeItem(1, item2 + 3)) + "\n");
				}
			}
		}
		return output.toString();
	}

	private static final void updateCourseTime() {
		int slot = rankOf(getCurrentNode()) + 1;
		int currentSlot;
		if ((currentSlot = levels[counter][selectedCourse]) < 1 || slot < currentSlot) {
			levels[counter][selectedCourse] = slot;
			int cost0 = cost[slot - 1];
			// Only the difference to the earlier result is paid
			if (currentSlot > 0) {
				cost0 -= cost[currentSlot - 1];
			}
			addPlayerScore(cost0);
		}

		// Save the best times
		int bestLap = matrix[counter][selectedCourse];
		int bestX2 = qualifier[counter][selectedCourse];
		if (offset < bestLap) {
			matrix[counter][selectedCourse] = offset;
		}
		if (morecontext < bestX2) {
			qualifier[counter][selectedCourse] = morecontext;
		}

		seriesComplete = false;
		powerNames = new String[2];
		scrollAccum = 0;

		// Update starting position for next course
		int nextContext;
		if ((nextContext = selectedCourse + 1) == animTable[counter].length) {
			seriesComplete = (currentSlot != 1 && slot == 1);
		} else if(nextContext % 3  != 0 && isLocked(counter, nextContext)) {
			clearEntry(counter, nextContext);
		}

		if (counter != 2) {
			for (int i = 9; i > 0; i -= 3) {
				// Check if a set started
				if (!isIncomplete(counter, i - 1) && isLocked(counter, i)
					&& hasEnoughCost(counter, i)) {
					unlockEntry(counter, i);
				}
			}
		}

		if (isLocked(2, 0)) {
			if (isLocked(0, 3) || isLocked(1, 3)) {
				// Do nothing
			} else {
				unlockEntry(2, 0);
			}
		} else if(isLocked(2, 3)) {
			if (isIncomplete(2, 2) || !hasEnoughCost(2, 3) || isLocked(0, 6)
				|| isLocked(1, 6)) {
				// Do nothing
			} else {
				unlockEntry(2, 3);
			}
		} else if(isLocked(2, 6)) {
			if (isIncomplete(2, 5) || !hasEnoughCost(2, 6) || isLocked(0, 9)
				|| isLocked(1, 9)) {
				// Do nothing
			} else {
				unlockEntry(2, 6);
			}
		} else if(isLocked(2, 9)) {
			if (isIncomplete(2, 8) || !hasEnoughCost(2, 9)) {
				// Do nothing
			} else {
				unlockEntry(2, 9);
			}
		}
	}

	private static final boolean isIncomplete(int slot, int item2) {
		return levels[slot][item2] <= 0;
	}

	private static final boolean isLocked(int slot, int item2) {
		return levels[slot][item2] == -1;
	}

	private static final void clearEntry(int slot, int item2) {
		levels[slot][item2] = 0;
	}

	private static final void unlockEntry(int slot, int item2) {
		clearEntry(slot, item2);
		powerNames[scrollAccum++] = describeItem(slot, item2);
	}

	private static final int sumCost(int slot, int item2) {
		int sumCost = 0;
		for (int j = item2; --j >= 0;) {
			int i2;
			if ((i2 = levels[slot][j]) > 0) {
				sumCost += cost[i2 - 1];
			}
		}
		return sumCost;
	}

	private static final boolean hasEnoughCost(int slot, int item2) {
		return sumCost(slot, item2) >= requiredCost[item2 / 3 - 1];
	}

	private static final void showCourseComplete() {
		dialogCount = 7;
		startAnimation(29, 212, 3);
	}

	private static void onNextPressed() {
		if (counter >= 3) {
			enterCourse(counter);
		} else if (scrollAccum > 0) {
			showUnlockPrompt();
		} else {
			continueNext();
		}
	}

	private static void showUnlockPrompt() {
		dialogCount = 8;
		startAnimation(29, 213, 1);
	}

	private static void confirmStep() {
		continueNext();
	}

	private static final int getCourseLength() {
		return animTable[counter].length;
	}

	private static final void continueNext() {
		advanceCourse();
	}

	private static void advanceCourse() {
		int nextContext;
		if ((nextContext = 1 + selectedCourse) == getCourseLength()) {
			if (seriesComplete) {
				beginFinalStage();
			} else {
				startAnimation(29, 208, 2);
			}
		} else {
			// Move on only if the next course is available
			if (!isLocked(counter, nextContext)) {
				++selectedCourse;
			}
			startAnimation(29, 208, 2);
		}
	}

	private static final void beginFinalStage() {
		dialogCount = 9;
		saveRecords();
		// Show the results page
		showInfoMenu();
	}

	private static void resetRecords() {
		clearTournament();
		saveRecords();
	}

	private static void loadRecords() {
		clearTournament();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("TournamentStore", false);
			byte[] input = store.getRecord(1);
			DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(input));
			readState(dataIn);
			dataIn.close();
			store.closeRecordStore();
			return;
		} catch (Exception _ex) {
			try {
				store.closeRecordStore();
			} catch (Exception _ex1) {
			}
			return;
		}
	}

	private static void saveRecords() {
		// Remove the old record store first
		try {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("TournamentStore", false);
				store.deleteRecord(1);
				store.closeRecordStore();
			} catch (Exception _ex) {
				try {
					store.closeRecordStore();
				} catch (Exception _ex1) {
				}
			}
			RecordStore.deleteRecordStore("TournamentStore");
		} catch (Exception _ex) {
		}
		RecordStore store = null;
		try {
			ByteArrayOutputStream byteOut;
			DataOutputStream dataOut;

			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			writeState(dataOut);
			dataOut.close();
			byte[] output = byteOut.toByteArray();
			store = RecordStore.openRecordStore("TournamentStore", true);
			store.addRecord(output, 0, output.length);
			store.closeRecordStore();
			return;
		} catch (Exception _ex) {
			try {
				store.closeRecordStore();
			} catch (Exception _ex1) {
			}
			return;
		}
	}

	private final static void writeState(DataOutputStream out) throws IOException {
		writeIntArray2D(out, levels);
		writeIntArray2D(out, matrix);
		writeIntArray2D(out, qualifier);
		writeIntArray(out, dealerIds);
		writeIntArray(out, scores);
		writeIntArray2D(out, teamStats);
	}

	private final static void readState(DataInputStream in) throws IOException {
		levels = readIntArray2D(in);
		matrix = readIntArray2D(in);
		qualifier = readIntArray2D(in);

		dealerIds = readIntArray(in);
		scores = readIntArray(in);
		teamStats = readIntArray2D(in);
	}

	// Returns 0 on success, 6 on a protocol error, otherwise the link error code
	private static int handleProtocolStep() {
		if (counter == 3) {
			if (dialogCount == 2) {
				// Send the selected course
				byte[] output = new byte[41];
				output[0] = (byte) 0;
				output[1] = (byte) selectedCourse;
				sendBytes(output);
				startTournamentStage();
				return 0;
			} else if (dialogCount == 5) {
				// Receive the other player's car
				byte[] input = new byte[41];
				int i;
				if ((i = receiveBytes(input, 1)) == 7) {
					return 0;
				} else if (i != 0) {
					return i;
				}

				if (input[0] != 2) {
					return 6;
				} else {
					byte from = input[1];
					Actor pid = new Actor();
					pid.setId(from);
					pidPool[1].attachChild(pid);
					pidPool[1].body.setStats(bonusValues);
				}
				showFinalScreen();
				return 0;
			} else if (dialogCount == 15) {
				byte[] output = new byte[41];
				output[0] = (byte) 1;
				output[1] = (byte) pidPool[0].body.id;
				sendBytes(output);
				showRoster();
				return 0;
			}
			return 0;
		} else if (counter == 4) {
			if (dialogCount == 2) {
				// Receive the selected course
				byte[] input = new byte[41];
				int i;
				if ((i = receiveBytes(input, 1)) == 7) {
					return 0;
				} else if (i != 0) {
					return i;
				}

				if (input[0] != 0) {
					return 6;
				} else if (input[1] < 0 || input[1] >= animTable[1].length) {
					return 6;
				} else {
					selectedCourse = input[1];
				}
				advanceStage();
				return 0;
			} else if (dialogCount == 5) {
				byte[] output = new byte[41];
				output[0] = (byte) 2;
				output[1] = (byte) pidPool[1].body.id;
				sendBytes(output);
				showFinalScreen();
				return 0;
			} else if (dialogCount == 15) {
				byte[] input = new byte[41];
				int i0;
				if ((i0 = receiveBytes(input, 1)) == 7) {
					return 0;
				} else if (i0 != 0) {
					return i0;
				}
				if (input[0] != 1) {
					return 6;
				} else {
					byte carId = input[1];
					Actor pid = new Actor();
					pid.setId(carId);
					pidPool[0].attachChild(pid);
					pidPool[0].body.setStats(bonusValues);
				}
				showRoster();
				return 0;
			}
			return 0;
		}
		return 6;
	}

	private static void setPendingRequest(int effect , int[] info) {
		// Save target slot
		effectCount = effect;

		// Save stats
		bonusValues = info;

		// Fetch current points
		effectMax = getPlayerScore();
	}

	private static void commitSkillPoints() {
		setPlayerScore(effectMax);
	}

	private static int getSkillPoints() {
		return effectMax;
	}

	private static void increaseStat(int stat) {
		if (bonusValues[stat] < 11) {
			if (effectMax >= 1) {
				effectMax--;
				bonusValues[stat]++;
			}
		}
	}

	private static void decreaseStat(int stat) {
		if (bonusValues[stat] > 0) {
			bonusValues[stat]--;
			effectMax++;
		}
	}

	// Returns 0 on success, 3 when disconnected, 7 on timeout
	private static int receiveBytes(byte[] input, long timeoutMS) {
		int output = 0;
		if (BtLink.connected) {
			while (primaryList == null) {
				// Wait up to the timeout
				synchronized (loadLock) {
					try {
						loadLock.wait(timeoutMS);
					} catch (InterruptedException ex) {
					}
				}
				// Check if the link died
				if (!BtLink.connected) {
					errorText = BtLink.lastError;
					return 3;
				}
				if (primaryList == null) {
					errorText = null;
					return 7;
				}
			}
			synchronized (primaryObject) {
				System.arraycopy(primaryList, 0, input, 0, minInt(primaryList.length, input.length));
				// Free the bytes
				primaryList = null;
			}
		} else {
			errorText = BtLink.lastError;
			return 3;
		}
		return output;
	}

	private static int sendBytes(byte[] output) {
		try {
			BtLink.send(output);
			return 0;
		} catch (IOException ex) {
			errorText = ex.toString();
			return 3;
		}
	}

	private static String getErrorLabel(int num) {
		String select;
		switch (num) {
		case 0:
			select = getString(0);
			break;
		case 1:
			select = getString(1);
			break;
		case 2:
			select = getString(2);
			break;
		case 3:
			select = getString(5);
			break;
		case 4:
			select = getString(3);
			break;
		case 5:
			select = getString(4);
			break;
		case 8:
			select = getString(6);
			break;
		default:
			select = getString(7);
			break;
		}
		if (errorText != null) {
			select = format1(select, errorText);
		}

		return select;
	}

	private static void startHostMode() {
		hostMode = true;
		startHostThread();
	}

	private static final void startHostThread() {
		connState = 3;
		new HostTask().start();
	}

	private static void resumeSession() {
		stopServer();
	}

	private static void startClientMode() {
		hostMode = false;
		startJoinThread();
	}

	private static void startJoinThread() {
		connState = 1;
		new JoinTask().start();
	}

	private static void startListenThread() {
		connState = 2;
		new ListenTask().start();
	}

	private static void startWaitThread() {
		connState = 3;

		new WaitTask().start();
	}

	private static void startDoneThread() {
		connState = 6;
		new DoneTask().start();
	}

	private static void stopSession() {
		Session.stop();
	}

	private static void restartSession() {
		Session.restart();
	}

	private static void updateConnection() {
		if (connState == 0 || connState == 1 || connState == 2 || connState == 3) {
			return;
		} else if (connState == 4) {
			switch (getPhase()) {
				case 0:
					connState = 5;
					startAnimation(29, 215, 1);
					return;
				case 3:
					startDoneThread();
					break;
				default:
					break;
			}
			return;
		} else if (connState == 6) {
			return;
		} else if (connState == 5) {
			if (mode == 0) {
				if (handleProtocolStep() != 0) {
					return;
				}
			} else if (mode == 1) {
				if (!disconnectAsked && animating == 0 && getPhase() != 0) {
					requestConnect();
				}
			}
		}
	}

	private static void closeConnection() {
		try {
			((Connection)BtLink.getConnection()).close();
		} catch (Exception ex) {
		}
		connState = 0;
	}

	private static void enterWaitState() {
		startAnimation(29, 307, 1);
		connState = 4;
	}

	private static void disconnectAndMenu() {
		closeConnection();
		if (mode == 0) {
			startAnimation(29, 302, 1);
		} else {
			startAnimation(29, 219, 1);
		}
	}

	private static void readPlayerFrom(Actor node, byte[] data, int offset) {
		node.attrA = readInt(data, offset);
		node.attrB = readInt(data, offset + 4);
		node.attrC = readInt(data, offset + 8);
		node.attrD = readInt(data, offset + 12);
		node.attrE = readInt(data, offset + 16);
	}

	private static void writePlayerTo(Actor node, byte[] data, int offset) {
		save4(node.attrA, data, offset);
		save4(node.attrB, data, offset + 4);
		save4(node.attrC, data, offset + 8);
		save4(node.attrD, data, offset + 12);
		save4(node.attrE, data, offset + 16);
	}

	// Big-endian 32-bit read
	private static int readInt(byte[] data, int offset) {
		int row = 0;
		int ndata = data[offset++] & 0xFF;
		row += ndata << 24;
		ndata = data[offset++] & 0xFF;
		row += ndata << 16;
		ndata = data[offset++] & 0xFF;
		row += ndata << 8;
		ndata = data[offset] & 0xFF;
		row += ndata << 0;

		return row;
	}

	// Big-endian 32-bit write
	private static void save4(int row, byte[] data, int offset) {
		data[offset++] = (byte)((row & 0xFF000000) >> 24);
		data[offset++] = (byte)((row & 0x00FF0000) >> 16);
		data[offset++] = (byte)((row & 0x0000FF00) >> 8);
		data[offset] = (byte)((row & 0x000000FF) >> 0);
	}

	public static final void startNewGame() {
		connState = 5;
		if (hostMode) {
			enterCourse(3);
		} else {
			enterCourse(4);
		}
	}

	public static void showConnectError(int target) {
		if (target == 8) {
			startAnimation(29, 302, 1);
			return;
		}
		title = getErrorLabel(target);
		startAnimation(29, 305, 1);
	}

	public static void showCredits() {
		startAnimation(29, 311, 1);
	}

	public static void showLinkError(int i) {
		if (i == 8) {
			startAnimation(29, 302, 1);
			return;
		}
		title = getErrorLabel(i);
		startAnimation(29, 305, 1);
	}

	public static void showOptions() {
		startAnimation(29, 308, 1);
	}

	public static void showSetupError(int i) {
		if (i == 8) {
			startAnimation(29, 302, 1);
			return;
		}
		title = getErrorLabel(i);
		startAnimation(29, 305, 1);
	}

	private static void requestConnect() {
		disconnectAsked = true;
		startAnimation(29, 306, 3);
	}

	// Makes the device discoverable and opens the L2CAP service
	public static final int openServer() {
		LocalDevice localDevice;
		try {
			localDevice = LocalDevice.getLocalDevice();
			previousDiscoverable = localDevice.getDiscoverable();
			// 10390323 is DiscoveryAgent.GIAC
			if (!localDevice.setDiscoverable(10390323) && localDevice.getDiscoverable() != 10390323
					&& localDevice.getDiscoverable() != 0) {
				errorText = "javax.bluetooth.LocalDevice.setDiscoverable(DiscoveryAgent.GIAC) failed, localDevice.getDiscoverable() == 0x"
						+ Integer.toString(localDevice.getDiscoverable(), 16);
				return 3;
			}
		} catch (BluetoothStateException ex) {
			errorText = ex.toString();
			return 1;
		}
		try {
			notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:fe7b048017c611dbac5d0800200c9a66;ReceiveMTU=128;TransmitMTU=128;authenticate=false;authorize=false;encrypt=false;name=4X4RALLY");
		} catch (SecurityException ex) {
			errorText = ex.toString();
			return 2;
		} catch (IOException ex) {
			errorText = "Connector.open: " + ex.toString();
			return 3;
		}
		localDevice.getRecord(notifier).setAttributeValue(8, new DataElement(8, 255L));
		return acceptClient();
	}
}

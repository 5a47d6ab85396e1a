import com.mascotcapsule.micro3d.v3.Graphics3D;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    private static int[] tempValues = new int[8];
    private static final byte[][] packData = new byte[2][];
    private static final byte[][] packIndex = new byte[2][];
    private static final Font[] fonts = new Font[2];
    private static String[] textTable = null;
    private static final byte[] settings = new byte[5];
    private static int loadedPack = -1;
    private static final byte[][] emptyData = new byte[0][];
    private static final short[][] shortData = new short[2][];
    private static final Image[][] imageSets = new Image[2][];
    public static int mode;
    private static final String[] keycode = {"KEYMASTER", "ROADRUNNER", "LOSE"};
    private static int returnState;
    public static int viewWidth;
    public static int viewHeight;
    private static int nextState;
    public static int softKeyMode;
    public static final int[][] textColors = {{16777215, 9474192}};
    public static final int[][] highlightColors = {{16777215, 9474192}};
    /**
     * Screen 23 subtracts 140 from these to get the stage.
     */
    private static final int[] stageActions = {140, 141, 142, 143, 144};
    private static final int[] mainMenuActions = {6, 7, 2, 3, 4, 5};
    private static int recordSelection;
    private static int mainMenuSelection;
    private static int replaySelection;
    private static int settingsSelection;
    private static int gameMenuSelection;
    private static int ghostSelection;
    private static int rankingSelection;
    public static String statusText;
    private static int startTime;
    private static int courseSelection;
    private static int modeSelection;
    private static Random random = new Random();
    // 画面スロットの種類 (0 = 空き)
    private static final int[] screenTypes = new int[8];
    public static final int[] screenIds = new int[8];
    /**
     * The second index selects soft key 0 or 1, and dialogSoftKey uses its softKey argument as
     * this index. A null label hides the key, and action -1 disables it.
     */
    private static String[][] softKeyLabels = new String[8][2];
    private static int[][] softKeyActions = new int[8][2];
    /**
     * -1 means the slot has no child.
     */
    private static int[] childScreens = new int[8];
    public static String title;
    public static boolean frameVisible;
    public static int visibleRows;
    private static String[] menuItems;
    private static int[] menuActions;
    private static int menuIndex;
    private static int menuTop;
    // 16.16 固定小数点のカーソル位置
    private static int menuCursor;
    public static int currentLevel;
    public static int currentCourse;
    public static int currentLap;
    public static int totalLaps;
    public static int confirmFlag;
    public static int confirmMode;
    public static boolean running;
    public static final String[] names;
    public static Actor[] actors;
    public static Actor[] opponents;
    public static int actorCount;
    public static boolean soundEnabled;
    public static int phase;
    public static int stage;
    public static boolean ready;
    public static final byte[] keyStates;
    public static final int[] values;
    public static int posX;
    public static int posY;
    public static int posZ;
    public static int speed;
    public static int angle;
    public static int distance;
    public static byte[] trackData;
    public static byte[] mapData;
    public static byte[] pathData;
    public static byte[] colorData;
    public static byte[] tileData;
    public static int tileCount;
    public static int[] checkpoints;
    public static boolean[] checkpointPassed;
    public static int checkpointCount;
    public static int[] lapTimes;
    public static int lapIndex;
    public static int[] bestTimes;
    public static int[][] rankings;
    public static int[][] records;
    public static int recordCount;
    public static int[] scores;
    public static final byte[] defaults;
    public static final int[] limits;
    public static int gameState;
    public static int subState;
    public static Actor[] activeActors;
    public static boolean inputLocked;
    public static int timeLeft;
    public static int timeBonus;
    public static int timeLimit;
    public static final int[] offsets;
    public static final int[][] vertices;
    public static final byte[] unlockFlags;
    public static final byte[] trackFlags;
    public static final int[] thresholds;
    public static int resultRank;
    public static int[][] matrix;
    public static int sessionType;
    public static String[] messageLines;
    public static int messageCount;
    public static int[] buffer;
    public static int[][] table;
    public static int[] indices;
    public static String messageText;
    public static Scene scene;
    public static Graphics3D graphics3D;
    public static int frameCount;
    public static final int[] palette;
    public static int timeValue;

    private static void showSettingsScreen(int screenId, int x, int y) {
        int screen = createDialogScreen(screenId, text(55));
        setFrameVisible(false);
        setChildScreen(screen, createItemList(new String[]{text(56), text(57), text(58), text(59)}, new String[]{settingValue(text(60)), settingValue(text(61)), settingValue(text(62)), settingValue(text(63))}));
        // An empty label is still non-null, so paintDialogScreen draws this soft key. Only null
        // hides one.
        setSoftKey(screen, 1, "", 11);
        pushScreen(screen, x, y);
    }

    private static void showInfoScreen() {
        int screen = createDialogScreen(30, text(64));
        setFrameVisible(false);
        setChildScreen(screen, createInfoPanel());
        setSoftKey(screen, 0, "", 14);
        pushScreen(screen, 1, 4);
    }

    private static void showMessageScreen() {
        int screen = createDialogScreen(31, text(65));
        setFrameVisible(false);
        StringBuffer buffer = new StringBuffer(text(66));
        int count = GameMidlet.messageCount;
        // Lines are appended from index messageCount - 1 down to 0, so the last stored line
        // appears first under the header. With messageCount 0, only the header from text(66) is
        // shown.
        while (--count >= 0) {
            buffer.append('\n').append(messageLines[count]);
        }
        setChildScreen(screen, createTextPanel(buffer.toString()));
        setSoftKey(screen, 0, "", 14);
        pushScreen(screen, 1, 4);
    }

    private static void showTextScreen() {
        int screen = createDialogScreen(32, text(67));
        setFrameVisible(false);
        setChildScreen(screen, createTextPanel(text(68)));
        setSoftKey(screen, 0, "", 14);
        pushScreen(screen, 1, 4);
    }

    private static void showInfoMenuScreen(int x, int y) {
        int screen = createDialogScreen(6, text(69));
        setFrameVisible(false);
        setChildScreen(screen, createItemList(new String[]{text(70), text(71)}, new String[]{text(72), text(73)}));
        setSoftKey(screen, 1, "", 11);
        pushScreen(screen, x, y);
    }

    // 画面 ID とアクションに応じて次の画面へ遷移する
    private static void onAction(int screenId, int action) {
        // Most branches call scheduleAction with 29 and a code from 200 to 311. Those are the
        // codes the screenId == 29 branch below turns into screens.
        if (screenId == 0) {
            // Screen 0 actions are offset by 50 to form the option index, so 52 sets option 2.
            setOption(action - 50);
            resetInput();
            scheduleAction(29, 200, 1);
            return;
        }
        if (screenId == 4) {
            // On screen 4, action 11 leaves the option unchanged. Any other action is applied with
            // the same 50 offset.
            if (action != 11) {
                setOption(action - 50);
            }
            scheduleAction(29, 206, 1);
            return;
        }
        if (screenId == 1) {
            if (action == 16) {
                // resetGame(true) runs whichever action came in. Only action 16 sets the two flags
                // and raises event 66.
                confirmFlag = 1;
                triggerEvent(66);
                confirmMode = 1;
            } else {
                confirmMode = 0;
                confirmFlag = 0;
            }
            resetGame(true);
            scheduleAction(29, 203, 1);
            return;
        }
        if (screenId == 7) {
            // Actions other than 16 and 17 fall out of the chain and do nothing.
            if (action == 16) {
                quit();
                return;
            }
            if (action == 17) {
                scheduleAction(29, 203, 1);
                return;
            }
        } else {
            if (screenId == 26) {
                if (action == 16) {
                    clearRecords();
                    return;
                }
                scheduleAction(29, 214, 1);
                return;
            }
            if (screenId == 27) {
                if (action == 16) {
                    scheduleAction(29, 219, 1);
                    return;
                }
                scheduleAction(29, 214, 1);
                return;
            }
            if (screenId == 8) {
                if (action == 16) {
                    resetData();
                }
                scheduleAction(29, 206, 1);
                return;
            }
            if (screenId == 2) {
                // The selection is stored before branching, so it is kept whatever action follows.
                mainMenuSelection = menuSelection();
                if (action == 6) {
                    scheduleAction(29, 300, 1);
                    return;
                }
                if (action == 7) {
                    scheduleAction(29, 302, 1);
                    return;
                }
                if (action == 2) {
                    scheduleAction(29, 206, 1);
                    return;
                }
                if (action == 3) {
                    scheduleAction(29, 201, 2);
                    return;
                }
                if (action == 4) {
                    scheduleAction(29, 202, 2);
                    return;
                }
                if (action == 5) {
                    scheduleAction(29, 205, 1);
                    return;
                }
            } else {
                if (screenId == 15) {
                    scheduleAction(29, 302, 1);
                    return;
                }
                if (screenId == 11) {
                    if (action == 19) {
                        commitRecord();
                        return;
                    }
                } else if (screenId == 12) {
                    if (action == 19) {
                        commitScore();
                        return;
                    }
                } else if (screenId == 13) {
                    if (action == 19) {
                        commitGhost();
                        return;
                    }
                } else if (screenId != 14) {
                    if (screenId == 10) {
                        if (action >= 25) {
                            courseSelection = menuSelection();
                            // Actions from 25 upward map to course indices from 0, so 27 starts
                            // course 2.
                            startCourse(action - 25);
                            return;
                        }
                        // Actions below 25 reset the stored selection to 0 and go to code 203.
                        courseSelection = 0;
                        scheduleAction(29, 203, 1);
                        return;
                    }
                    if (screenId == 9) {
                        if (action == 11) {
                            modeSelection = 0;
                            scheduleAction(29, 203, 1);
                            return;
                        }
                        // Stored after the action-11 check, so that action resets it to 0 instead.
                        modeSelection = menuSelection();
                        if (action == 303) {
                            scheduleAction(29, 309, 1);
                            return;
                        }
                        if (action == 304) {
                            scheduleAction(29, 310, 1);
                            return;
                        }
                    } else if (screenId == 16) {
                        if (action == 16) {
                            startSession();
                            return;
                        }
                        if (action == 17) {
                            endSession();
                            return;
                        }
                    } else if (screenId == 17) {
                        if (action == 19) {
                            showStatusMessage();
                            return;
                        }
                    } else if (screenId == 18) {
                        if (action == 19) {
                            showConfirm(19, null, text(74), 1, 4);
                            return;
                        }
                    } else {
                        if (screenId == 19) {
                            if (action == 16) {
                                endSession();
                                return;
                            }
                            // Any action other than 16 picks the next screen from sessionType: 1
                            // or 3, and a notice for any other value.
                            if (sessionType == 1) {
                                showLobby();
                                return;
                            }
                            if (sessionType == 3) {
                                scheduleAction(29, 209, 1);
                                return;
                            }
                            showNotice(18, text(75), 1, 4);
                            return;
                        }
                        if (screenId == 3) {
                            // Stored before branching, like the other menu selections.
                            gameMenuSelection = menuSelection();
                            if (action == 45) {
                                scheduleAction(29, 207, 1);
                                return;
                            }
                            if (action == 44) {
                                scheduleAction(29, 251, 1);
                                return;
                            }
                            if (action == 40) {
                                restartRace();
                                closeMenu();
                                return;
                            }
                            if (action == 41) {
                                retireRace();
                                closeMenu();
                                return;
                            }
                            if (action == 43) {
                                continueRace();
                                closeMenu();
                                startTransition(100);
                                return;
                            }
                            if (action == 11) {
                                resetInput();
                                gameMenuSelection = 0;
                                // The target depends on onlineMode(): 0 goes to code 203, anything
                                // else to 214.
                                if (onlineMode() == 0) {
                                    scheduleAction(29, 203, 1);
                                    return;
                                }
                                scheduleAction(29, 214, 1);
                                return;
                            }
                        } else {
                            if (screenId == 5) {
                                scheduleAction(29, 204, 1);
                                return;
                            }
                            if (screenId == 25) {
                                scheduleAction(29, 214, 1);
                                return;
                            }
                            if (screenId == 6) {
                                scheduleAction(29, 204, 1);
                                return;
                            }
                            if (screenId == 30) {
                                if (action == 14) {
                                    continueInfo();
                                    return;
                                }
                            } else {
                                if (screenId == 31) {
                                    closeMessage();
                                    return;
                                }
                                if (screenId == 32) {
                                    scheduleAction(29, 204, 1);
                                    return;
                                }
                                if (screenId == 22) {
                                    // Ranges are checked from the highest down, so 135 gives
                                    // chooseItem(5) and 125 gives chooseEntry(5).
                                    if (action >= 130) {
                                        chooseItem(action - 130);
                                        return;
                                    }
                                    if (action >= 120) {
                                        chooseEntry(action - 120);
                                        return;
                                    }
                                    // Every remaining action hides the list first, including those
                                    // that then do nothing.
                                    hideList();
                                    if (action == 14) {
                                        listNext();
                                        return;
                                    }
                                    if (action == 11) {
                                        listBack();
                                        return;
                                    }
                                } else if (screenId == 24) {
                                    settingsSelection = menuSelection();
                                    if (action == 11) {
                                        scheduleAction(29, 215, 1);
                                        return;
                                    }
                                    if (action == 1) {
                                        scheduleAction(29, 217, 1);
                                        return;
                                    }
                                    if (action == 2) {
                                        scheduleAction(29, 206, 1);
                                        return;
                                    }
                                    if (action == 3) {
                                        scheduleAction(29, 216, 1);
                                        return;
                                    }
                                    if (action == 10) {
                                        scheduleAction(29, 218, 1);
                                        return;
                                    }
                                } else {
                                    if (screenId == 20) {
                                        // The highlighted course is applied before any branch, so
                                        // it also holds when only its info is shown or a confirm
                                        // appears.
                                        setCourse(selectedCourse());
                                        if (action == 14) {
                                            showCourseInfo();
                                            return;
                                        }
                                        if (action == 19) {
                                            showConfirm(19, null, text(74), 1, 4);
                                            return;
                                        }
                                        prepareRace();
                                        scheduleAction(29, 301, 2);
                                        return;
                                    }
                                    if (screenId == 21) {
                                        // The highlighted car is applied before any branch, as
                                        // with the course on screen 20.
                                        setCar(selectedCar());
                                        if (action == 14) {
                                            showCarInfo(selectedCar());
                                            return;
                                        }
                                        if (action == 19) {
                                            showConfirm(19, null, text(74), 1, 4);
                                            return;
                                        }
                                        scheduleAction(29, 208, 1);
                                        return;
                                    }
                                    if (screenId == 23) {
                                        // stageActions 140 to 144 map to stages 0 to 4.
                                        setStage(action - 140);
                                        setStageMode(1);
                                        showGameScreen(3, 4);
                                        return;
                                    }
                                    if (screenId == 29) {
                                        if (action == 30) {
                                            resumeGame();
                                            return;
                                        }
                                        if (action == 200) {
                                            showConfirm(1, null, text(76), 2, 4);
                                            return;
                                        }
                                        if (action == 201) {
                                            showSettingsScreen(5, 1, 4);
                                            return;
                                        }
                                        if (action == 202) {
                                            showInfoMenuScreen(1, 4);
                                            return;
                                        }
                                        if (action == 203) {
                                            showMainMenu(1, 4);
                                            return;
                                        }
                                        if (action == 204) {
                                            showMainMenu(2, 4);
                                            return;
                                        }
                                        if (action == 205) {
                                            showConfirm(7, null, text(77), 1, 4);
                                            return;
                                        }
                                        if (action == 206) {
                                            showOptionsMenu(1, 4);
                                            return;
                                        }
                                        if (action == 300) {
                                            showCourseMenu(1, 4);
                                            return;
                                        }
                                        if (action == 301) {
                                            showCourseMenu(2, 4);
                                            return;
                                        }
                                        if (action == 302) {
                                            showRecordsMenu(1, 4);
                                            return;
                                        }
                                        if (action == 207) {
                                            showConfirm(8, null, text(78), 1, 4);
                                            return;
                                        }
                                        if (action == 208) {
                                            showLobby();
                                            return;
                                        }
                                        if (action == 209) {
                                            joinSession();
                                            return;
                                        }
                                        if (action == 210) {
                                            showResults();
                                            return;
                                        }
                                        if (action == 211) {
                                            showPauseMenu(1, 4);
                                            return;
                                        }
                                        if (action == 212) {
                                            showOnlineMenu();
                                            return;
                                        }
                                        if (action == 213) {
                                            showMessageScreen();
                                            return;
                                        }
                                        if (action == 214) {
                                            showOnlineLobby(1, 4);
                                            return;
                                        }
                                        if (action == 215) {
                                            prepareOnlineRace();
                                            showGameScreen(3, 4);
                                            return;
                                        }
                                        if (action == 216) {
                                            showSettingsScreen(25, 1, 4);
                                            return;
                                        }
                                        if (action == 217) {
                                            showConfirm(26, text(79), text(80), 1, 4);
                                            return;
                                        }
                                        if (action == 218) {
                                            showConfirm(27, text(81), text(82), 1, 4);
                                            return;
                                        }
                                        if (action == 219) {
                                            applyReset();
                                            return;
                                        }
                                        if (action == 250) {
                                            showRanking(false, 1);
                                            return;
                                        }
                                        if (action == 251) {
                                            showRanking(true, 1);
                                            return;
                                        }
                                        if (action == 305) {
                                            showRecordList(1, 4);
                                            return;
                                        }
                                        if (action == 306) {
                                            showGhostList(1, 4);
                                            return;
                                        }
                                        if (action == 307) {
                                            showNotice(17, text(75), 1, 4);
                                            return;
                                        }
                                        if (action == 308) {
                                            loadRecordData();
                                            showRecordData();
                                            return;
                                        }
                                        if (action == 309) {
                                            loadScoreData();
                                            showScoreData();
                                            return;
                                        }
                                        if (action == 310) {
                                            loadGhostData();
                                            showGhostData();
                                            return;
                                        }
                                        if (action == 311) {
                                            loadRankData();
                                            showRankData();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // value を [low, high) の範囲に巡回させる
    public static final int wrap(int value, int low, int high) {
        // Java's % keeps the sign of the dividend, so a value below low leaves a negative
        // remainder and needs high - low added back. For example, wrap(-1, 0, 5) computes -1 % 5 =
        // -1, then -1 + 5 = 4, and wrap(7, 0, 5) gives 2. high must differ from low, or the %
        // throws ArithmeticException.
        int result;
        if ((result = low + (value - low) % (high - low)) >= low) {
            return result;
        }
        return result + (high - low);
    }

    private static long wrapLong(long value, long low, long high) {
        long result;
        // Same sign correction as wrap, for long values.
        if ((result = low + (value - low) % (high - low)) >= low) {
            return result;
        }
        return result + (high - low);
    }

    private static int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    private static int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static final int clamp(int value, int low, int high) {
        // When high < low the result is low.
        return max(low, min(value, high));
    }

    private static boolean rangesOverlap(int start1, int end1, int start2, int end2) {
        // Ends are inclusive, so ranges that only touch, such as [0,10] and [10,15], overlap.
        if (end1 >= start2 && start1 <= end2) {
            return true;
        }
        return false;
    }

    public static final boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Right and bottom edges are x + w and y + h, inclusive. A 10-wide rect at x=0 and one at
        // x=10 intersect.
        if (rangesOverlap(x1, x1 + w1, x2, x2 + w2) && rangesOverlap(y1, y1 + h1, y2, y2 + h2)) {
            return true;
        }
        return false;
    }

    private static int absDiff(int a, int b) {
        return Math.abs(a - b);
    }

    private static boolean inRange(int value, int low, int high) {
        // Both bounds are inclusive.
        if (value >= low && value <= high) {
            return true;
        }
        return false;
    }

    private static int randomRange(int low, int high) {
        // The remainder lies strictly between -(high - low) and high - low, and abs folds it to 0
        // through high - low - 1. The result is therefore in [low, high) when high > low. Equal
        // bounds make % throw.
        return low + abs(random.nextInt() % (high - low));
    }

    public static final boolean randomBoolean() {
        // Uses the lowest bit of nextInt().
        if ((random.nextInt() & 1) == 1) {
            return true;
        }
        return false;
    }

    private static Actor[] resize(Actor[] source, int length) {
        Actor[] result = new Actor[length];
        // A shorter length truncates, and extra slots stay null.
        System.arraycopy(source, 0, result, 0, Math.min(source.length, length));
        return result;
    }

    // ミリ秒を "ss.cc" 形式に整形する
    private static String formatSeconds(int millis) {
        // Seconds wrap at 60, and the second field is hundredths, so 83456 ms gives "23.45".
        return new StringBuffer().append(padLeft(Integer.toString(millis / 1000 % 60), 2, '0')).append(".")
                .append(padLeft(Integer.toString(millis % 1000 / 10), 2, '0')).toString();
    }

    // ミリ秒を "mm:ss.cc" 形式に整形する
    private static String formatTime(int millis) {
        // Minutes are not taken modulo 60. 83456 ms gives "01:23.45".
        return new StringBuffer().append(padLeft(Integer.toString(millis / 1000 / 60), 2, '0')).append(":").append(formatSeconds(millis))
                .toString();
    }

    // 空いている画面スロットを確保する。空きがなければ -1
    private static int allocScreen(int type) {
        // The search runs from slot 7 down to 0. If every slot is taken, the loop exits with -1.
        // Callers index arrays with the result directly, so no more than eight screens may be live
        // at once.
        int slot = 8;
        while (--slot >= 0) {
            if (screenTypes[slot] == 0) {
                screenTypes[slot] = type;
                // screenId stays -1 until the creating function assigns it.
                screenIds[slot] = -1;
                break;
            }
        }
        return slot;
    }

    private static void freeScreen(int screen) {
        // Type-specific cleanup runs before the slot is marked free. A dialog frees its child
        // first, and that call recurses.
        if (screenTypes[screen] == 2) {
            freeDialogScreen(screen);
        } else if (screenTypes[screen] == 6) {
            freeConnection();
        } else if (screenTypes[screen] == 5) {
            freeLoading();
        }
        screenTypes[screen] = 0;
    }

    private static void paintScreen(int screen, Graphics graphics) {
        switch (screenTypes[screen]) {
            case 1:
                paintGameScreen(graphics);
                return;
            case 2:
                paintDialogScreen(screen, graphics);
                return;
            case 3:
                paintTextView(screen, graphics);
                break;
            case 4:
                paintListView(screen, graphics);
                return;
            case 5:
                paintLoading(graphics);
                return;
            case 6:
                paintConnection(graphics);
                return;
            case 7:
                paintMenuScreen(screen, graphics);
                return;
            case 8:
                paintInput(graphics);
                return;
            case 9:
                paintSplash(graphics);
                return;
            default:
                break;
        }
    }

    private static void screenKeyPressed(int screen, int key) {
        switch (screenTypes[screen]) {
            case 1:
                gameKeyPressed(key);
                break;
            case 2:
                break;
            case 3:
                // No return here, so this falls into default and returns, and text views never
                // reach dialogKeyPressed.
                textViewKeyPressed(key);
            default:
                return;
            case 4:
                listViewKeyPressed(screen, key);
                return;
            case 5:
                loadingKeyPressed(screen, key);
                return;
            case 6:
                connectionKeyPressed(key);
                return;
            case 7:
                menuKeyPressed(screen, key);
                return;
            case 8:
                inputKeyPressed(screen, key);
                return;
        }
        // Reached only by the cases that break. For type 2 this is the dialog's own key handling.
        dialogKeyPressed(screen, key);
    }

    private static boolean screenSoftKey(int screen, int softKey) {
        switch (screenTypes[screen]) {
            case 1:
                return gameSoftKey();
            case 2:
                return dialogSoftKey(screen, softKey);
            case 3:
                return textViewSoftKey(screen, softKey);
            case 4:
                return listViewSoftKey(screen, softKey);
            case 6:
                return connectionSoftKey(screen, softKey);
            case 7:
                return menuSoftKey(screen, softKey);
            default:
                return false;
        }
    }

    private static void updateScreen(int screen) {
        switch (screenTypes[screen]) {
            case 1:
                updateGameScreen();
                return;
            case 2:
                updateDialogScreen(screen);
                return;
            case 3:
                updateTextView();
                break;
            case 4:
                updateListView();
                return;
            case 5:
                updateLoading();
                return;
            case 6:
                updateConnection();
                return;
            case 7:
                updateMenuScreen(screen);
                return;
            default:
                break;
        }
    }

    private static void fireAction(int screen, int action) {
        postAction(screenIds[screen], action);
    }

    private static int screenType(int screen) {
        return screenTypes[screen];
    }

    private static int createGameScreen(int screenId) {
        int screen = allocScreen(1);
        screenIds[screen] = screenId;
        return screen;
    }

    private static void paintGameScreen(Graphics graphics) {
        paintGame(graphics);
    }

    private static void updateGameScreen() {
        // While inputLocked is set, both input processing and the game update are skipped.
        // Painting is unaffected.
        if (!inputLocked) {
            processInput();
            updateGame();
        }
    }

    private static boolean gameSoftKey() {
        // In game states 3 and 4 the game is not paused; a "Paused" status message is shown
        // instead. This always returns true, so a dialog holding a game child never fires its own
        // soft-key action.
        if (gameState != 3 && gameState != 4) {
            pause(false);
            return true;
        }
        messageText = "Paused";
        showStatusMessage();
        return true;
    }

    private static void gameKeyPressed(int key) {
        // 42 is the MIDP key code for '*' (Canvas.KEY_STAR).
        if (key == 42) {
            onStarKey();
        }
    }

    private static int createDialogScreen(int screenId, String title) {
        int screen = allocDialogScreen(screenId);
        setTitle(title);
        return screen;
    }

    private static int allocDialogScreen(int screenId) {
        int screen = allocScreen(2);
        String[] labels = softKeyLabels[screen];
        // Slots are reused, so both soft keys and the child must be reset here. A stale child
        // index would otherwise be freed again by setChildScreen.
        softKeyLabels[screen][1] = null;
        labels[0] = null;
        int[] actions = softKeyActions[screen];
        softKeyActions[screen][1] = -1;
        actions[0] = -1;
        childScreens[screen] = -1;
        // title and frameVisible are single statics shared by every dialog, not kept per slot, so
        // the most recently created dialog decides them for all. Callers must change them after
        // this call, which is why setFrameVisible(false) always follows createDialogScreen.
        title = null;
        frameVisible = true;
        screenIds[screen] = screenId;
        return screen;
    }

    private static void setTitle(String title) {
        GameMidlet.title = title;
    }

    private static void setFrameVisible(boolean frameVisible) {
        GameMidlet.frameVisible = frameVisible;
    }

    private static void freeDialogScreen(int screen) {
        if (childScreens[screen] != -1) {
            freeScreen(childScreens[screen]);
            childScreens[screen] = -1;
        }
    }

    private static void paintDialogScreen(int screen, Graphics graphics) {
        paintBackground(graphics);
        if (frameVisible) {
            paintFrame(graphics);
        }
        if (title != null) {
            paintTitle(graphics, title);
        }
        if (childScreens[screen] != -1) {
            paintScreen(childScreens[screen], graphics);
        }
        if (softKeyMode == 0) {
            if (softKeyLabels[screen][0] != null) {
                paintSoftKey(graphics, softKeyActions[screen][0], softKeyLabels[screen][0], 4);
            }
            if (softKeyLabels[screen][1] != null) {
                paintSoftKey(graphics, softKeyActions[screen][1], softKeyLabels[screen][1], 8);
            }
        }
    }

    private static void dialogKeyPressed(int screen, int key) {
        if (!isBusy()) {
            // Action 16 goes to the dialog's first soft key only when there is no child or the
            // child's type is 4 or above. Children of types 1 to 3 receive it through
            // screenKeyPressed instead.
            if (KeyMap.toAction(key) == 16 && (childScreens[screen] == -1 || screenType(childScreens[screen]) >= 4)) {
                dialogSoftKey(screen, 0);
                return;
            }
            if (childScreens[screen] != -1) {
                screenKeyPressed(childScreens[screen], key);
            }
        }
    }

    private static void updateDialogScreen(int screen) {
        if (childScreens[screen] != -1) {
            updateScreen(childScreens[screen]);
        }
    }

    private static boolean dialogSoftKey(int screen, int softKey) {
        if (!isBusy()) {
            // The child gets the soft key first. When the child reports it handled, the dialog's
            // own action is not fired. True is returned even while busy, so the key always counts
            // as consumed.
            if (childScreens[screen] != -1 && screenSoftKey(childScreens[screen], softKey)) {
                return true;
            }
            if (softKeyActions[screen][softKey] != -1) {
                fireAction(screen, softKeyActions[screen][softKey]);
            }
        }
        return true;
    }

    private static void setSoftKey(int screen, int softKey, String label, int action) {
        softKeyLabels[screen][softKey] = label;
        softKeyActions[screen][softKey] = action;
    }

    private static void setChildScreen(int screen, int child) {
        // The old child is released before being replaced, so its slot returns to the pool. The
        // new child must already be allocated. In the show functions, the list or panel is built
        // as an argument after createDialogScreen has run.
        if (childScreens[screen] != -1) {
            freeScreen(childScreens[screen]);
            childScreens[screen] = -1;
        }
        childScreens[screen] = child;
    }

    private static int createMenuScreen(int screenId) {
        // Menu state is one set of statics, so creating a menu screen wipes the items of any other
        // menu screen.
        menuItems = null;
        menuActions = null;
        menuIndex = 0;
        menuCursor = 0;
        menuTop = 0;
        int screen = allocScreen(7);
        screenIds[screen] = screenId;
        return screen;
    }

    private static int menuVisibleCount() {
        // menuItems must be set through setMenu before painting or scrolling, because a null array
        // throws here.
        return min(visibleRows, menuItems.length);
    }

    private static void setMenu(String[] menuItems, int[] menuActions) {
        GameMidlet.menuItems = menuItems;
        GameMidlet.menuActions = menuActions;
    }

    private static void selectMenuItem(int screen, int index) {
        // clamp returns low when high < low, so an empty action list gives index 0 here.
        menuIndex = clamp(index, 0, menuActions.length - 1);
        // The index becomes a 16.16 fixed-point cursor, so index 3 is 196608.
        menuCursor = menuIndex << 16;
        // Shift binds looser than + and -, so the bound is (menuTop + visible - 2) << 16. The loop
        // scrolls until the selected row is at most the second-to-last visible row. With 5 visible
        // rows and index 6, menuTop stops at 3. menuTop only grows here and never shrinks.
        while (menuCursor > menuTop + menuVisibleCount() - 2 << 16) {
            menuTop++;
        }
    }

    private static int menuSelection() {
        // menuKeyPressed moves menuIndex by one without bounds, so reading it through wrap makes
        // the list cyclic. With 4 actions, -1 reads as 3 and 4 reads as 0. An empty menuActions
        // makes the range zero, and wrap throws.
        return wrap(menuIndex, 0, menuActions.length);
    }

    private static void setMenuIndex(int menuIndex) {
        GameMidlet.menuIndex = menuIndex;
    }

    private static void paintMenuScreen(int screen, Graphics graphics) {
        // The cursor is wrapped in the 16.16 domain so its fraction survives. With 3 items, -1 <<
        // 16 = -65536 wraps to 131072, which is row 2.0.
        paintMenu(graphics, menuItems, menuTop, menuVisibleCount(), wrap(menuCursor, 0, menuActions.length << 16));
        if (softKeyMode == 0) {
            paintSoftKey(graphics, 18, "", 4);
        }
    }

    private static void menuKeyPressed(int screen, int key) {
        int action;
        if ((action = KeyMap.toAction(key)) == 16) {
            // Action 16 is ignored while pendingCount() is nonzero.
            if (pendingCount() == 0) {
                menuSoftKey(screen, 0);
                return;
            }
        } else {
            if (action == 1) {
                // No bounds are applied here. menuSelection and menuSoftKey wrap the index when
                // they read it.
                setMenuIndex(menuIndex - 1);
                return;
            }
            if (action == 2) {
                setMenuIndex(menuIndex + 1);
            }
        }
    }

    private static boolean menuSoftKey(int screen, int softKey) {
        if (softKey == 0) {
            // Wrapped the same way as menuSelection, so an out-of-range index still maps to an
            // action.
            fireAction(screen, menuActions[wrap(menuIndex, 0, menuActions.length)]);
            return true;
        }
        return false;
    }
}

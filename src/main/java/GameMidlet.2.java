import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    private static final byte[][] fontBlobs = new byte[2][];
    private static final short[][] shortTables = new short[0][];
    public static int currentKey;
    private static final boolean[] flags = new boolean[0];
    private static int optionIndex = -1;
    private static int optionTimer;
    public static int focusedItem;
    public static int head;
    public static int lr;
    private static int animFromX;
    private static int animFromY;
    private static int animMode;
    public static int animRemaining;
    private static int focusX;
    private static int focusY;
    public static final int[][] palette = {{16777215, 9474192}};
    public static final int[][] altPalette = {{16777215, 9474192}};
    private static int bonus2;
    private static final int[] keyCodes = {140, 141, 142, 143, 144};
    private static final int[] commandIds = {11, 1, 2, 3, 10};
    private static final int[] animIds = {6, 7, 2, 3, 4, 5};
    private static final int[] moveIds = {40, 41, 43, 44, 45};
    private static final int[] levelIds = {25, 26, 27};
    private static final int[] effectIds = {303, 304};
    private static int pauseList;
    private static int pauseSelection;
    private static int mainList;
    private static int mainSelection;
    private static int optionsList;
    private static int optionsSelection;
    private static int gridList;
    private static int detailList;
    private static int scoreList;
    public static String noticeText;
    private static int infoList;
    private static int infoSelection;
    private static int confirmSelection;
    public static final int[] slotValues = new int[8];
    public static String statusText2;
    public static boolean status;
    public static int toScreenY2;
    private static String[] labelsA;
    private static String[] labelNames;
    private static String[] bodyTexts;
    private static int labelCount;
    private static int bodyCount;
    public static int counter;
    public static int stageValue;
    public static String[] textLines;
    public static int scrollX;
    public static int scrollY;
    public static int scrollStep;
    public static final int[] shadeColors = {15461355, 15461355, 12040119, 12040119, 8355711, 8355711, 12040119, 12040119};
    public static int settingValue;
    public static int choiceIndex;
    public static int primarySetting;
    public static int secondarySetting;
    public static boolean flagSetting;
    public static final String[] choiceNames;
    public static Actor[] actors;
    public static Actor[] props;
    public static int actorCount;
    public static boolean running;
    public static int timeValue;
    public static int lives;
    public static boolean gameOver;
    public static final byte[] keyBytes;
    public static final int[] levelOffsets;
    public static int mapHeight;
    public static int bonus;
    public static int columnCount;
    public static int rowCount;
    public static int resourceBase;
    public static int mapWidth;
    public static byte[] dataA;
    public static int frameIndex;
    public static int[] tileValues;
    public static boolean[] cellFlags;
    public static int cellCount;
    public static int[] cellValues;
    public static int targetIndex;
    public static int targetCount;
    public static int[] pathValues;
    public static final byte[] iconData;
    public static final int[] costTable;
    public static int goldCount;
    public static int gemCount;
    public static int keyCount;
    public static Actor[] bullets;
    public static boolean bonusActive;
    public static int bonusTimer;
    public static int comboCount;
    public static int comboTimer;
    public static final byte[] byteTable;
    public static final byte[] blobB;
    public static final int[] indexTable;
    public static int retryCount;
    public static int[] rankValues;
    public static int[] highScores;
    public static int highScoreCount;
    public static int lastScore;
    public static String entryText;
    public static GameData gameData;
    public static int recordIndex;
    public static final int[] faceColors;
    public static final int[] faceShades;

    private static String menuTitle(int index) {
        return (new String[]{getString(12), getString(13), getString(14)})[index];
    }

    private static void paintOptions(Graphics g) {
        optionTimer -= 83;
        fillRectColor(g, 0, 0, 128, 160, 0);
        StringBuffer buffer = new StringBuffer(menuTitle(optionIndex));
        if (optionIndex < 0) {
            buffer.append(' ').append(flags[optionIndex] ? getString(15) : getString(16));
        }
        g.setColor(16777215);
        drawFontString(ensureFont(13), g, buffer.toString(), 64, 80, 65);
    }

    /**
     * Actions 1 and 2 start a round only in game mode 1, with goldCount at most 2 and progress
     * stage 5. Action 1 passes true. Action 0 resumes the game. Anything else returns false.
     */
    private static final boolean performAction(int action) {
        if (action != 1 && action != 2) {
            if (action == 0) {
                resumeGame();
                return true;
            }
        } else if (getGameMode() == 1 && goldCount <= 2 && getProgressStage() == 5) {
            beginRound(action == 1);
            return true;
        }
        return false;
    }

    private static final boolean toggleOption(int index) {
        if (index < 0) {
            flags[index] = !flags[index];
            return true;
        }
        return false;
    }

    // Maps a soft key icon id to its frame in the icon sheet.
    private static int keyToSlot(int key) {
        switch (key) {
            case 5:
            case 17:
            case 19:
                return 3;
            case 11:
                return 2;
            case 14:
                return 0;
            case 20:
                return 4;
            default:
                return 1;
        }
    }

    private static void resetSelection() {
        focusedItem = -1;
        layoutButtons();
    }

    /**
     * -1 means no slot is focused. The previous slot is freed before it is replaced.
     */
    private static final void setFocus2(int state) {
        if (focusedItem != -1) {
            freeSlot(focusedItem);
        }
        focusedItem = state;
    }

    /**
     * Zeroing animRemaining cuts off any running transition without firing its deferred command.
     */
    private static void setFocusAndReset(int state) {
        setFocus2(state);
        animRemaining = 0;
    }

    private static void showPanel(int slot, int effect, int duration) {
        setFocusAndReset(slot);
        // An effect of 0 means the panel appears without a timed transition.
        if (effect != 0) {
            startTimer(effect, duration);
        }
    }

    private static void paintAll(Graphics g) {
        if (focusedItem != -1) {
            paintSlot(focusedItem, g);
        }
        paintEffects(g);
    }

    private static void paintEffects(Graphics g) {
        if (animRemaining > 0) {
            paintFrame(g, head, getTransitionProgress());
        }
    }

    /**
     * Keys are dropped while a transition runs or when no slot is focused.
     */
    private static void forwardLeft(int key) {
        if (animRemaining <= 0 && focusedItem != -1) {
            handleSlotKey(focusedItem, key);
        }
    }

    private static void forwardRight(int key) {
        if (animRemaining <= 0 && focusedItem != -1) {
            dispatchKey(focusedItem, key);
        }
    }

    /**
     * Advances the wave clock, then either counts down the running transition or updates the
     * focused slot, never both in one tick.
     */
    private static void tick() {
        advanceTimer();
        if (animRemaining > 0) {
            // The deferred command runs only when a mode 1 countdown reaches zero here. If
            // animRemaining is cleared elsewhere, the command is dropped.
            if (--animRemaining == 0 && animMode == 1) {
                startTransition(animFromX, animFromY);
            }
            return;
        }
        if (focusedItem != -1) {
            updateSlot(focusedItem);
        }
    }

    private static void startTransition(int x, int y) {
        handleCommand(x, y);
    }

    /**
     * The transition always lasts 4 ticks. When it ends, tick hands x and y to startTransition.
     */
    private static void startAnimation(int x, int y, int state) {
        head = state;
        animFromX = x;
        animFromY = y;
        lr = 4;
        animRemaining = 4;
        animMode = 1;
    }

    private static void startTimer(int state, int duration) {
        head = state;
        lr = duration;
        animRemaining = duration;
        animMode = 0;
    }

    private static boolean isAnimating() {
        return animRemaining > 0;
    }

    private static boolean isAnimatingTo(int x) {
        return animRemaining > 0 && head == x;
    }

    // Progress of the running transition in 16.16 fixed point.
    private static int getTransitionProgress() {
        if (animMode == 0) {
            return (animRemaining * 65536) / lr;
        }
        if (animMode == 1) {
            return ((lr - animRemaining) * 65536) / lr;
        }
        return 0;
    }

    private static void showBackdrop() {
        enqueueEvent(720896);
    }

    private static void clearBackdrop() {
        setState(0);
    }

    private static void drawFrame(Graphics g) {
        drawBlurred(g, 0, 0, 128, 160, 31685, 3400);
    }

    /**
     * Fits as many font lines as possible into 103 pixels minus padding, at most 6. A third of the
     * leftover becomes the margin. For example, fh = 12 gives 95 / 12 = 7, capped to 6. The
     * leftover is 23, so focusX = 7 and focusY = 54.
     */
    private static void layoutButtons() {
        int fh = fontHeight(ensureFont(13));
        toScreenY2 = (103 - (2 * getPadding())) / fh;
        toScreenY2 = minInt(toScreenY2, 6);
        focusX = ((103 - (2 * getPadding())) - (toScreenY2 * fh)) / 3;
        focusY = 2 + focusX + 45;
    }

    private static void drawBox(Graphics g, int x, int y, int w, int h) {
        drawPanel(g, x, y, w, h, true);
    }

    /**
     * The border is one line per palette entry, so its width equals palette[0].length. The edge
     * lines stop one sheet cell short of each end, and the corner cells are drawn last over those
     * gaps. The bottom edge uses altPalette.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h, boolean withBackground) {
        int sheet = ensureSheet(8);
        int sw = sheetCellWidth(sheet);
        int sh = sheetCellHeight(sheet);
        if (withBackground) {
            int gt = getBorderWidth();
            // The background is inset horizontally by the border width so the edge lines sit
            // outside it.
            drawBlurred(g, x + gt, y, w - (2 * gt), h, 8011, 812);
        }
        int[] colors = palette[0];
        int i = colors.length;
        while (--i >= 0) {
            drawLineColor(g, x + sw, y + i, (x + w) - sw - 1, y + i, colors[i]);
            drawLineColor(g, x + i, y + sh, x + i, (y + h) - sh - 1, colors[i]);
            drawLineColor(g, (x + w) - 1 - i, y + sh, (x + w) - 1 - i, (y + h) - sh - 1, colors[i]);
        }
        int[] bottomColors = altPalette[0];
        int i2 = bottomColors.length;
        while (--i2 >= 0) {
            drawLineColor(g, x + sw, ((y + h) - i2) - 1, (x + w) - sw - 1, ((y + h) - i2) - 1, bottomColors[i2]);
        }
        drawSheetCell(sheet, g, 0, x, y);
        drawSheetCell(sheet, g, 1, (x + w) - sw, y);
        drawSheetCell(sheet, g, 2, x, (y + h) - sh);
        drawSheetCell(sheet, g, 3, (x + w) - sw, (y + h) - sh);
    }

    private static int getPadding() {
        return 4;
    }

    private static int getBorderWidth() {
        return palette[0].length;
    }

    /**
     * For a slot of kind 2, the top bound follows the layout margin or the height of one status
     * line. Otherwise it is 2.
     */
    private static int getLeftX() {
        int item = focusedItem;
        if (item != -1 && slotKind(item) == 2) {
            if (status) {
                return focusY;
            }
            if (statusText2 != null) {
                return 2 + measureLines(1);
            }
        }
        return 2;
    }

    /**
     * This mirrors getLeftX from the bottom. For example, with status set it returns 150 - focusY.
     */
    private static int getRightX() {
        int item = focusedItem;
        if (item != -1 && slotKind(item) == 2) {
            if (status) {
                return 150 - focusY;
            }
            if (statusText2 != null) {
                return 146 - measureLines(1);
            }
        }
        return 148;
    }

    /**
     * For example, 3 lines with a 12 pixel font give 36 + 8 = 44.
     */
    private static int measureLines(int count) {
        return (count * fontHeight(ensureFont(13))) + (2 * getPadding());
    }

    /**
     * The box slides right as progress grows. At 0 it sits at x = 3, and at 65536 it sits at x =
     * 128, off screen. Anchor 17 is HCENTER | TOP, so the text is centred in the 122 pixel box.
     */
    private static void drawList(Graphics g, String[] items, int y) {
        int font = ensureFont(13);
        int x = 3 + ((125 * getTransitionProgress()) / 65536);
        drawBox(g, x, y, 122, measureLines(items.length));
        g.setColor(16777215);
        int y2 = y + getPadding();
        for (int i = 0; i < items.length; i++) {
            drawFontString(font, g, items[i], x + 61, y2, 17);
            y2 += fontHeight(font);
        }
    }

    private static void drawLabel(Graphics g, String text) {
        drawList(g, new String[]{text}, 2);
    }

    /**
     * While a transition to state 2 runs, the image moves right by up to (128 + width) / 2 (131072
     * is 2 * 65536). At full progress its centre reaches 128 + width / 2, which puts the whole
     * image off screen.
     */
    private static void drawFlash(Graphics g) {
        int ni = ensureImage(1);
        drawImage(ni, g, 64 + (isAnimatingTo(2) ? (getTransitionProgress() * (128 + getImageWidth(ni))) / 131072 : 0), 2, 17);
    }

    private static void drawFramed(Graphics g, int x, int y, int w, int h, int fillX, int fillColor, int borderColor) {
        // A missX of -1 never exceeds fillX, so only the fill colour is drawn.
        drawFramedColors(g, x, y, w, h, fillX, -1, fillColor, -1, borderColor);
    }

    /**
     * The border lies one pixel outside the area. The fill covers fillX + 1 pixels. The second
     * colour is drawn only when missX > fillX and covers x + fillX + 1 through x + missX. For
     * example, fillX = 10 and missX = 20 give 11 pixels of each colour.
     */
    private static void drawFramedColors(Graphics g, int x, int y, int w, int h, int fillX, int missX, int fillColor, int missColor, int borderColor) {
        g.setColor(borderColor);
        g.drawLine(x, y - 1, x + w + 1, y - 1);
        g.drawLine(x, y + h, x + w + 1, y + h);
        g.drawLine(x - 1, y, x - 1, (y + h) - 1);
        g.drawLine(x + w + 2, y, x + w + 2, (y + h) - 1);
        g.setColor(fillColor);
        g.fillRect(x, y, fillX + 1, h);
        if (missX > fillX) {
            g.setColor(missColor);
            g.fillRect((x + fillX) + 1, y, (1 + missX) - fillX, h);
        }
    }

    /**
     * This draws a two pixel outer border with a shade line inside its bottom and right. Fill and
     * remainder together span w + 1 pixels: fillX + 1 pixels plus w - fillX pixels.
     */
    private static void drawBorderLines(Graphics g, int x, int y, int w, int h, int fillX, int borderColor, int shadeColor, int fillColor, int missColor) {
        g.setColor(borderColor);
        g.drawLine(x - 1, y - 2, x + w + 1, y - 2);
        g.drawLine(x - 1, y + h + 1, x + w + 1, y + h + 1);
        g.drawLine(x - 2, y, x - 2, y + h);
        g.drawLine(x + w + 2, y, x + w + 2, y + h);
        g.drawLine(x - 1, y - 1, x + w + 1, y - 1);
        g.drawLine(x - 1, y - 1, x - 1, y + h);
        g.setColor(shadeColor);
        g.drawLine(x, y + h, x + w, y + h);
        g.drawLine(x + w + 1, y, x + w + 1, y + h);
        g.setColor(fillColor);
        g.fillRect(x, y, fillX + 1, h);
        g.setColor(missColor);
        g.fillRect(x + fillX + 1, y, w - fillX, h);
    }

    private static int getSlotWidth() {
        return sheetCellWidth(ensureSheet(9));
    }

    private static void drawWidget(Graphics g, int x, int y, int w, int h, int delta) {
        int sh = getItemHeight();
        // The bar is 3/5 of the item height wide and at least 1 pixel tall.
        fillRectColor(g, x + (sh / 5), y + h + sh, (3 * sh) / 5, maxInt(1, (delta - h) - (2 * sh)), 16777215);
        drawTextAt(2, g, false, x, y, 20);
        drawTextAt(3, g, false, x, y + w, 36);
    }

    private static int getItemHeight() {
        return sheetCellWidth(ensureSheet(9));
    }

    /**
     * Highlighted cells sit 4 places later in the sheet. The align bits follow the Graphics
     * anchors: 8 is RIGHT, 32 is BOTTOM and 2 is VCENTER.
     */
    private static void drawTextAt(int id, Graphics g, boolean highlighted, int x, int y, int align) {
        int sx = ensureSheet(9);
        if (highlighted) {
            id += 4;
        }
        if ((align & 8) != 0) {
            x -= sheetCellWidth(sx);
        }
        if ((align & 32) != 0) {
            y -= sheetCellHeight(sx);
        } else if ((align & 2) != 0) {
            y -= sheetCellHeight(sx) / 2;
        }
        drawSheetCell(sx, g, id, x, y);
    }

    /**
     * The icon is kept 3 pixels in from the anchored side. Its bottom edge sits at y, raised by 2
     * for BOTTOM.
     */
    private static final void drawIconAt(Graphics g, int id, int x, int y, int align) {
        int sheet = ensureSheet(7);
        int sheetW = sheetCellWidth(sheet);
        if ((align & 8) != 0) {
            x -= 3 + sheetW;
        } else {
            x += 3;
        }
        if ((align & 32) != 0) {
            y -= 2;
        }
        drawSheetCell(sheet, g, keyToSlot(id), x, y - sheetCellHeight(sheet));
    }

    /**
     * Side 8 places the icon in the bottom right corner and side 4 in the bottom left. Other sides
     * draw nothing.
     */
    private static void drawBorder(Graphics g, int icon, String label, int side) {
        if (side == 8) {
            drawIconAt(g, icon, 128, 160, 40);
            return;
        }
        if (side == 4) {
            drawIconAt(g, icon, 0, 160, 36);
        }
    }

    /**
     * scroll is 16.16. Its integer part, modulo the item count, picks the current item, and the
     * next item is the one after it. The fractional part blends their colours. For example,
     * 0x18000 makes items 1 and 2 each get 32768. The box slides left as progress grows, opposite
     * to drawList.
     */
    private static void drawSelectList(Graphics g, String[] items, int first, int count, int scroll) {
        int fh = ensureFont(13);
        int listH = fontHeight(fh);
        int boxHeight = (count * listH) + (2 * getPadding());
        int boxY = getLeftX() + (getRightX() - boxHeight) / 2;
        int boxX = 3 + ((-125 * getTransitionProgress()) / 65536);
        int textX = boxX + 61;
        int textY = boxY + getPadding();
        drawBox(g, boxX, boxY, 122, boxHeight);
        int current = (scroll >> 16) % items.length;
        int next = ((scroll + 65536) >> 16) % items.length;
        for (int i = first; i < first + count; i++) {
            // wrapInt lets first + count run past the end of items and start again at the front.
            int k = wrapInt(i, 0, items.length);
            if (k == current) {
                g.setColor(blendColor(16777215, 5596808, scroll % 65536));
            } else if (k == next) {
                g.setColor(blendColor(16777215, 5596808, 65536 - (scroll % 65536)));
            } else {
                g.setColor(5596808);
            }
            drawFontString(fh, g, items[k], textX, textY, 17);
            textY += listH;
        }
    }

    private static void advanceTimer() {
        // The clock stands still while a transition to state 3 runs, which freezes the wave.
        if (!isAnimatingTo(3)) {
            bonus2 += 83;
        }
    }

    // Wave offset for a grid point, driven by the running clock.
    private static int waveValue(int x, int y) {
        return (sinFixed((int) wrapLong(bonus2 * 114L * 65536L / 1000L + (y + x) * 57 * 65536 / 2, 0L, 23592960L)) * 5) >> 16;
    }

    /**
     * Columns are 128 / 6 pixels apart. For example, col 3 lands at 64 plus the wave offset.
     */
    private static int computeWaveX(int col, int wave) {
        return wave + ((col * 128) / 6);
    }

    private static void drawBlurred(Graphics g, int x, int y, int w, int h, int oddColor, int evenColor) {
        drawWarped(g, x, y, w, h, oddColor, evenColor, 65536);
    }

    // Fills the area with a wavy checkerboard of tiles, clipped to the given rectangle.
    private static void drawWarped(Graphics g, int x, int y, int w, int h, int oddColor, int evenColor, int scale) {
        int clx = g.getClipX();
        int cly = g.getClipY();
        int clw = g.getClipWidth();
        int clh = g.getClipHeight();
        g.clipRect(x, y, w, h);
        // Rows and columns reach 5 pixels and one extra cell past the rectangle, so tiles pushed
        // by the wave still cover its edges. For example, y = 0 and h = 160 give rows -1 through
        // 8.
        int endRow = (y + h + 5) * 6 / 128 + 1;
        int endCol = (x + w + 5) * 6 / 128 + 1;
        for (int row = (y - 5) * 6 / 128 - 1; row <= endRow; row++) {
            for (int col = (x - 5) * 6 / 128 - 1; col <= endCol; col++) {
                int w00 = waveValue(col, row);
                int w01 = waveValue(col, row + 1);
                int w11 = waveValue(col + 1, row + 1);
                int w10 = waveValue(col + 1, row);
                int left = minInt(computeWaveX(col, w00), computeWaveX(col, w01));
                int right = maxInt(computeWaveX(col + 1, w11), computeWaveX(col + 1, 3));
                int top = minInt(computeWaveX(row, w00), computeWaveX(row, w10));
                int bottom = maxInt(computeWaveX(row + 1, w01), computeWaveX(row + 1, w11));
                // The size factor is capped at 65536. drawBlurred passes 65536, so its tiles are
                // always full size.
                int pixelSize = Math.min(scale + 2 * scale * ((row + 1) * (col + 1)) / 49, 65536);
                fillRectColor(g, left, top, (right - left) * pixelSize / 65536, (bottom - top) * pixelSize / 65536,
                        ((row + col) & 1) == 0 ? evenColor : oddColor);
            }
        }
        g.setClip(clx, cly, clw, clh);
    }

    /**
     * The queue is cleared first, so these four events are the only ones pending.
     */
    private static void queueMenuEvents() {
        clearEventQueue();
        enqueueEvent(589825);
        enqueueEvent(589826);
        enqueueEvent(589827);
        enqueueEvent(589828);
    }

    // Loads what the given start-up phase needs.
    private static void initPhase(int phase) {
        switch (phase) {
            case 1:
                setViewVisible(true);
                setViewport(0, 0, 128, 146);
                return;
            case 2:
                loadLabels();
                loadMenus();
                return;
            case 3:
                loadBodies();
                return;
            case 4:
                loadResource(resourceBase);
                loadResource(3 + resourceBase);
                break;
            default:
                break;
        }
    }

    // Releases what the start-up phases loaded.
    private static void releasePhases() {
        releaseResource(3 + resourceBase);
        releaseResource(resourceBase);
        freeBodies();
        freeLabels();
        freeMenus();
    }

    private static void paintLayers(Graphics g) {
        paintBackground(g);
        paintScene(g);
        // The overlay is updated between the scene and its own paint, so it reflects this frame's
        // scene.
        updateOverlay();
        paintOverlay(g);
        paintTop(g);
    }

    private static void stepFrame() {
        stepWorld();
        stepEffects();
    }

    private static void showCustomScreen(int effect, int duration) {
        showPanel(createCustomScreen(28), effect, duration);
    }

    private static void showChoiceMenu(boolean alternate, int effect) {
        int screen = createScreen(alternate ? 4 : 0);
        int list = createMenuList(alternate ? 4 : 0);
        int[] ids = new int[5];
        // Ids 50 to 54 are built for exactly five entries.
        for (int i = 0; i < 5; i++) {
            ids[i] = 50 + i;
        }
        setMenuItems(choiceNames, ids);
        setSelection(list, choiceIndex);
        if (alternate) {
            setSoftKey(screen, 1, "", 11);
        }
        attachContent(screen, list);
        showPanel(screen, effect, 4);
    }

    private static void showMainMenu(int effect, int duration) {
        String[] items = {getString(17), getString(18), getString(19), getString(20), getString(21)};
        int screen = createTitledScreen(24, getString(22));
        setFrameless(false);
        mainList = createMenuList(24);
        setMenuItems(items, commandIds);
        setSelection(mainList, mainSelection);
        attachContent(screen, mainList);
        setSoftKey(screen, 1, "", 11);
        showPanel(screen, effect, duration);
    }

    private static void showPauseMenu(int effect, int duration) {
        String[] items = {getString(23), getString(24), getString(19), getString(20), getString(25), getString(26)};
        int screen = createScreen(2);
        pauseList = createMenuList(2);
        setMenuItems(items, animIds);
        setSelection(pauseList, pauseSelection);
        attachContent(screen, pauseList);
        setSoftKey(screen, 1, "", 5);
        showPanel(screen, effect, duration);
    }

    private static void showChapterMenu(int effect, int duration) {
        String[] items = {getString(27), getString(28), getString(29), getString(30), getString(31)};
        int screen = createTitledScreen(23, getString(32));
        setFrameless(false);
        int list = createMenuList(23);
        setMenuItems(items, keyCodes);
        setSelection(list, getChapter());
        attachContent(screen, list);
        showPanel(screen, effect, duration);
    }

    private static void showGridScreen() {
        int screen = createTitledScreen(22, getString(33));
        setFrameless(false);
        int[] ids = new int[4];
        int[] altIds = new int[4];
        int i = 4;
        // Grid cells get ids 120 to 123 and alternate ids 130 to 133.
        while (--i >= 0) {
            ids[i] = 120 + i;
            altIds[i] = 130 + i;
        }
        gridList = createGridList(22, ids, altIds);
        setGridSelection(0);
        attachContent(screen, gridList);
        setSoftKey(screen, 0, "", 14);
        setSoftKey(screen, 1, "", 11);
        showPanel(screen, 1, 4);
    }

    private static void showDetailScreen(int item) {
        int screen = createScreen(21);
        setFrameless(false);
        detailList = createDetailList(item, screen);
        attachContent(screen, detailList);
        setSoftKey(screen, 0, "", 14);
        // From the third retry on, the right soft key shows icon 19 instead of 11.
        if (retryCount >= 3) {
            setSoftKey(screen, 1, "", 19);
        } else {
            setSoftKey(screen, 1, "", 11);
        }
        showPanel(screen, 1, 4);
    }

    private static void showScoreScreen(int mode, int[] scores, int[] ranks, int count) {
        int screen = createTitledScreen(20, getString(34));
        setFrameless(false);
        scoreList = createScoreList(20, screen);
        setScoreMode(mode);
        fillScores(scores, ranks, count);
        attachContent(screen, scoreList);
        if (retryCount >= 3) {
            setSoftKey(screen, 1, "", 19);
        } else {
            setSoftKey(screen, 1, "", 11);
        }
        showPanel(screen, 2, 4);
    }

    /**
     * Only 0 maps to string 35. Any other value maps to string 36.
     */
    private static final String onOffLabel(int value) {
        if (value == 0) {
            return getString(35);
        }
        return getString(36);
    }

    /**
     * labels and moveIds must stay index-aligned.
     */
    private static final void buildOptionItems() {
        String[] labels = {formatLabel(getString(37), onOffLabel(primarySetting)), formatLabel(getString(38), onOffLabel(secondarySetting)),
                formatLabel(getString(39), flagSetting ? getString(40) : getString(41)), formatLabel(getString(42), choiceNames[choiceIndex]),
                getString(43)};
        int length = labels.length;
        boolean reduced = getGameMode() == 1;
        // In game mode 1 the options 40, 44 and 45 are left out.
        if (reduced) {
            length--;
            length--;
            length--;
        }
        String[] items = new String[length];
        int[] ids = new int[length];
        int source = labels.length;
        // Walking backward while filling from the end keeps the original order. In reduced mode
        // only ids 41 and 43 remain.
        while (--source >= 0) {
            if (reduced && (moveIds[source] == 45 || moveIds[source] == 40 || moveIds[source] == 44)) {
                continue;
            }
            length--;
            items[length] = labels[source];
            ids[length] = moveIds[source];
        }
        setMenuItems(items, ids);
    }

    private static void showOptionsMenu(int effect, int duration) {
        int screen = createScreen(3);
        if (getGameMode() == 1) {
            setFrameless(false);
            setHeader(getString(44));
        }
        optionsList = createMenuList(3);
        buildOptionItems();
        setSelection(optionsList, optionsSelection);
        attachContent(screen, optionsList);
        setSoftKey(screen, 1, "", 11);
        showPanel(screen, effect, duration);
    }

    private static void showInfoMenu(int effect, int duration) {
        String[] items = {getString(45), getString(46), getString(47)};
        int screen = createScreen(10);
        infoList = createMenuList(10);
        setMenuItems(items, levelIds);
        setSelection(infoList, infoSelection);
        attachContent(screen, infoList);
        setSoftKey(screen, 1, "", 11);
        showPanel(screen, effect, duration);
    }

    private static void showConfirmMenu(int effect, int duration) {
        String[] items = {getString(48), getString(49)};
        int screen = createScreen(9);
        int list = createMenuList(9);
        setMenuItems(items, effectIds);
        setSelection(list, confirmSelection);
        attachContent(screen, list);
        setSoftKey(screen, 1, "", 11);
        showPanel(screen, effect, duration);
    }

    private static void showHelpText() {
        int screen = createScreen(11);
        setFrameless(false);
        attachContent(screen, createTextContent(getString(50)));
        setSoftKey(screen, 1, "", 19);
        showPanel(screen, 1, 4);
    }

    private static void showRulesText() {
        int screen = createScreen(12);
        setFrameless(false);
        attachContent(screen, createTextContent(getString(51)));
        setSoftKey(screen, 1, "", 19);
        showPanel(screen, 1, 4);
    }

    private static void showCreditsText() {
        int screen = createScreen(13);
        setFrameless(false);
        attachContent(screen, createTextContent(getString(52)));
        setSoftKey(screen, 1, "", 19);
        showPanel(screen, 1, 4);
    }

    private static void showEndText() {
        int screen = createScreen(14);
        setFrameless(false);
        attachContent(screen, createTextContent(getString(53)));
        showPanel(screen, 1, 4);
    }

    private static void showNotice(int effect, int duration) {
        int screen = createScreen(15);
        setFrameless(false);
        attachContent(screen, createTextContent(noticeText));
        setSoftKey(screen, 0, "", 14);
        showPanel(screen, effect, duration);
    }

    private static void showQuestion(int effect, int duration) {
        int screen = createScreen(16);
        setFrameless(false);
        attachContent(screen, createTextContent(getString(54)));
        setSoftKey(screen, 0, "", 16);
        setSoftKey(screen, 1, "", 17);
        showPanel(screen, effect, duration);
    }

    private static void showTextScreen(int id, String text, int effect, int duration) {
        int screen = createScreen(id);
        setFrameless(false);
        attachContent(screen, createTextContent(text));
        setSoftKey(screen, 1, "", 19);
        showPanel(screen, effect, duration);
    }

    private static void showQuestionScreen(int id, String title, String text, int effect, int duration) {
        int screen = createTitledScreen(id, title);
        // The screen is frameless exactly when no title is given.
        setFrameless(title == null);
        attachContent(screen, createWrappedText(text, 1));
        setSoftKey(screen, 0, "", 16);
        setSoftKey(screen, 1, "", 17);
        showPanel(screen, effect, duration);
    }
}

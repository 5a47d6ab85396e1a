import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The text layout fields (labels3, holdCount, currentPage, activeCount, energy, alignMode) are
 * shared static state. Laying out any text replaces the previous one, so only one laid-out text is
 * live at a time.
 */
public final class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    private static Image[] images = new Image[11];
    public static int mode;
    public static int animTarget;
    public static int animRemaining;
    public static final int[][] palette = {{0xffffff, 0x909090}};
    public static final int[][] altPalette = {{0xffffff, 0x909090}};
    private static final int[] effectIds = {303, 304};
    public static String statusText;
    public static final int[] slotValues = new int[8];
    private static int lineCount;
    private static int lineIndex;
    private static int lineHeight;
    private static String[] labelNames;
    private static String[] bodyTexts;
    private static int layoutState;
    /**
     * Scroll target in 16.16 rows; spriteState is the animated position that moves toward it.
     */
    private static int spriteCount;
    private static int spriteState;
    private static boolean spritesReady;
    private static int lineGap;
    public static int fontId;
    public static int holdCount;
    public static int currentPage;
    public static String[] labels3;
    public static int energy;
    public static int alignMode;
    public static int activeCount;
    private static int cameraState;
    private static int fadeTarget;
    private static int fadeTimer;
    private static boolean compactLayout = false;
    private static int cameraY2;
    private static int[] itemValues;
    private static int[] itemFlags;
    private static int itemNameId;
    private static int inputDialogId;
    private static int inputDialogArg;
    public static final int[] colorTable = {0xebebeb, 0xebebeb, 0xb7b7b7, 0xb7b7b7, 0x7f7f7f, 0x7f7f7f, 0xb7b7b7, 0xb7b7b7};
    public static int alpha;
    private static int[] listValues;
    private static int[] listAltValues;
    private static int listCursor;
    private static int listTop;
    private static int blinkFrame;
    // Multi-tap characters for the digit keys 0..9
    private static final String[] keypadLetters = {" 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    private static int inputMode;
    private static StringBuffer inputBuffer;
    private static int caretPos;
    private static int inputLen;
    private static int blinkTick;
    private static int inputLast;
    public static int countdown;
    public static int menuSelA;
    public static int menuSelB;
    public static boolean soundOn;
    public static final String[] labels;
    public static Actor[] actors;
    public static Actor[] actorPool;
    public static int camMode;
    public static boolean finished;
    public static int camX;
    public static int bonus;
    public static boolean paused;
    public static int phase;
    public static byte[] dataB;
    public static byte[] audioData;
    public static int frameIndex;
    public static int[] frameDelays;
    public static boolean[] cellFlags;
    public static int cellCount;
    public static int[] cellIndex;
    public static int cellCount2;
    public static int[] cellValues;
    public static int[][] cellGrid;
    public static int[][] cellCounts;
    public static int gameState;
    public static int cheatIndex;
    public static int[] cheatCodes;
    public static final byte[] iconData;
    public static final int[] scoreTable;
    public static int goldCount;
    public static int menuState;
    public static int bossMax;
    public static Actor[] bullets;
    public static boolean busy;
    public static int progressValue;
    public static int progressMax;
    public static int stepValue;
    public static int stepCount;
    public static int tickValue;
    public static final int[] animSteps;
    public static final int[][] valueGrid;
    public static final byte[] packedData;
    public static final int[] indexTable;
    public static int[] bonusValues;
    public static int effectCount;
    public static int effectMax;
    public static int countdown2;
    public static String errorText;
    public static BtLink connectionHandler;
    public static boolean hostMode;
    public static Graphics3D renderer3D;
    public static int screenWidth;
    public static int screenHeight;
    public static int camAxisA;
    public static int camAxisB;
    public static int camAxisC;
    public static int camAxisD;
    public static final int[] cameraParams;
    public static int cameraAngle;
    public static int cameraMode;
    public static AffineTrans cameraTransform;
    public static AffineTrans modelTransform;
    public static int lastRender;

    // Direction in which the 16.16 scroll position still has to move to reach the target line
    private static int scrollSign() {
        int diff;
        if ((diff = lineHeight - (GameMidlet.lineCount << 16)) < 0) {
            return 1;
        }
        if (diff > 0) {
            return -1;
        }
        return 0;
    }

    private static void updateScroll(int delta) {
        if (scrollSign() != 0) {
            if (scrollSign() == 1) {
                // Each call moves 10878/65536, about a sixth of a row. An overshoot of less than
                // one step snaps to the target, so the position never oscillates around it.
                if (between(lineHeight += 10878, GameMidlet.lineCount << 16, (GameMidlet.lineCount << 16) + 10878)) {
                    lineHeight = GameMidlet.lineCount << 16;
                }
                if (GameMidlet.visibleRows() == 1) {
                    lineIndex = lineHeight >> 16;
                    return;
                }
                // The shift applies to the whole sum. This keeps the moving position no lower than
                // the second-to-last visible row, so the view scrolls ahead of it.
                while (lineHeight > GameMidlet.lineIndex + GameMidlet.visibleRows() - 2 << 16) {
                    GameMidlet.lineIndex++;
                }
            } else if (scrollSign() == -1) {
                if (between(lineHeight -= 10878, (GameMidlet.lineCount << 16) - 10878, GameMidlet.lineCount << 16)) {
                    lineHeight = GameMidlet.lineCount << 16;
                }
                if (GameMidlet.visibleRows() == 1) {
                    lineIndex = lineHeight >> 16;
                    return;
                }
                // When scrolling up, this keeps at least one row visible above the position.
                while (lineHeight >> 16 < GameMidlet.lineIndex + 1) {
                    GameMidlet.lineIndex--;
                }
            }
        }
    }

    private static int openMessage(String s) {
        return openDialog((String[]) null, new String[]{s}, 4);
    }

    private static int openMessageAligned(String s, int align) {
        return openDialog((String[]) null, new String[]{s}, align);
    }

    private static int openChoiceDialog(String[] labelList, String[] bodyList) {
        return openDialog(labelList, bodyList, 4);
    }

    private static int openDialog(String[] labelList, String[] bodyList, int gap) {
        int slot = allocSlot(4);
        labelNames = labelList;
        bodyTexts = bodyList;
        lineGap = gap;
        setPage(0);
        return slot;
    }

    /**
     * This returns the text width inside a 122-pixel box, not a height. With extra it also leaves
     * 3 px plus the slot width for the scrollbar drawn at x + holdCount + 3.
     */
    private static final int dialogHeight(boolean extra) {
        int height = 122 - 2 * getPadding();
        if (extra) {
            return height - 3 - getSlotWidth();
        }
        return height;
    }

    /**
     * Layout runs twice. If the text is taller than the view at full width, it is wrapped again
     * narrower to make room for the scrollbar. The narrower wrap can only add lines, so
     * spritesReady stays correct.
     */
    private static void setPage(int page) {
        layoutState = page;
        spriteState = 0;
        spriteCount = 0;
        int fontSize = ensureFont(13);
        int labelSpace = (labelNames != null && bodyTexts.length > 1 ? 1 : 0) != 0 ? fontHeight(fontSize) + 2 * getPadding() : 0;
        // This value is passed as the view height cap, not as a width.
        int textWidth = getRightX() - 2 * getPadding() - labelSpace;
        String body;
        // Must run before spritesReady is computed, because maxTextScroll and visibleTextLines
        // read the fields this sets.
        layoutText(body = bodyTexts[page], dialogHeight(false), textWidth, lineGap);
        spritesReady = visibleTextLines() < maxTextScroll();
        if (spritesReady) {
            layoutText(body, dialogHeight(true), textWidth, lineGap);
        }
    }

    private static void setText(String text, int viewHeight, int gap) {
        labelNames = null;
        bodyTexts = new String[]{text};
        lineGap = gap;
        layoutState = 0;
        spriteState = 0;
        spriteCount = 0;
        layoutText(text, dialogHeight(false), viewHeight, lineGap);
        spritesReady = visibleTextLines() < maxTextScroll();
        if (spritesReady) {
            layoutText(text, dialogHeight(true), viewHeight, lineGap);
        }
    }

    private static void drawTextDialog(Graphics graphics, int x, int y) {
        setLineScroll(spriteState);
        drawTextLines(graphics, x, y);
        if (spritesReady) {
            // The thumb follows the target, not the animated position. For example, a target of 2
            // rows, a 60 px view and 10 rows of text give a top of 12.
            int thumbTop = spriteCount * currentPage / maxTextScroll();
            int thumbBottom = (spriteCount + visibleTextLines()) * currentPage / maxTextScroll();
            drawWidget(graphics, x + holdCount + 3, y, currentPage, thumbTop, thumbBottom);
        }
    }

    private static void drawChoiceDialog(int unused, Graphics graphics) {
        int fontSize = ensureFont(13);
        int hasLabels;
        int labelSpace = (hasLabels = labelNames != null && labelNames.length > 1 ? 1 : 0) != 0 ? fontHeight(fontSize) : 0;
        int pad = getPadding();
        int boxH = labelSpace + currentPage + 2 * pad;
        // Offset is 0 at no progress and a full 128 px at 65536.
        int boxX = -getBorderWidth() - 128 * getTransitionProgress() / 65536;
        int boxY = getLeftX() + (getRightX() - boxH) / 2;
        int textX = boxX + pad;
        int textY = boxY + pad;
        drawBox(graphics, boxX, boxY, 122, boxH);
        if (hasLabels != 0) {
            graphics.setColor(0xffffff);
            String pageText = (layoutState + 1) + "/" + labelNames.length;
            drawFontString(fontSize, graphics, "< " + labelNames[layoutState] + " " + pageText + " >", textX, textY, 20);
        }
        graphics.setColor(0x556688);
        drawTextDialog(graphics, textX, textY + labelSpace);
        if (GameMidlet.animRemaining == 0 && hasLabels != 0) {
            drawBorder(graphics, 14, "", 4);
        }
    }

    /**
     * New key input is taken only once the animation has settled. Each key moves the target one
     * row (65536), clamped to 0..maxScroll. For example, 10 rows with 5 visible gives a maxScroll
     * of 5 rows.
     */
    private static void updateTextScroll() {
        if (spritesReady && spriteState == spriteCount) {
            int maxScroll = maxTextScroll() - visibleTextLines();
            if (Clock.keyDir == 1) {
                spriteCount = clampInt(spriteCount - 65536, 0, maxScroll);
            } else if (Clock.keyDir == 2) {
                spriteCount = clampInt(spriteCount + 65536, 0, maxScroll);
            }
        }
        // The animated position moves a quarter row per tick and never passes the target.
        if (spriteState < spriteCount) {
            spriteState = minInt(spriteState + 16384, spriteCount);
            return;
        }
        if (spriteState > spriteCount) {
            spriteState = maxInt(spriteState - 16384, spriteCount);
        }
    }

    private static void handleChoiceKey(int unused, int action) {
        int key = Clock.translateKey(action);
        if (labelNames != null && labelNames.length > 1) {
            if (key == 4) {
                setPage(wrapInt(layoutState - 1, 0, bodyTexts.length));
                return;
            }
            if (key == 8) {
                setPage(wrapInt(layoutState + 1, 0, bodyTexts.length));
            }
        }
    }

    private static boolean handleNextPage(int unused, int action) {
        if (action == 0 && labelNames != null && labelNames.length > 1) {
            setPage(wrapInt(layoutState + 1, 0, bodyTexts.length));
            return true;
        }
        return false;
    }

    /**
     * width sets the wrap width; viewHeight caps currentPage, the drawn height.
     */
    private static void layoutText(String text, int width, int viewHeight, int align) {
        holdCount = width;
        fontId = ensureFont(13);
        labels3 = splitString(wrapLines(text, fontId, width), '\n');
        // activeCount is the full text height; currentPage is the visible part of it.
        currentPage = minInt(viewHeight, activeCount = computeTextHeight());
        energy = 0;
        alignMode = align;
    }

    private static final int computeTextHeight() {
        int total = 0;
        for (int idx = 0; idx < labels3.length; idx++) {
            if (labels3[idx] != null) {
                total += fontHeight(fontId);
            }
        }
        return total;
    }

    private static void drawTextLines(Graphics graphics, int x, int top) {
        graphics.setClip(x, top, holdCount, currentPage);
        // energy is a 16.16 row offset. For example, 1.5 rows with a 12 px font shift the text up
        // by 18 px.
        int lineY = top - energy * fontHeight(fontId) / 65536;
        for (int idx = 0; idx < labels3.length; idx++) {
            String line;
            if ((line = labels3[idx]) != null) {
                // 4 draws left-aligned with anchor 20 (TOP|LEFT). Any other value centres on the
                // width with anchor 17 (TOP|HCENTER).
                if (alignMode == 4) {
                    drawFontString(fontId, graphics, line, x, lineY, 20);
                    lineY += fontHeight(fontId);
                } else {
                    drawFontString(fontId, graphics, line, x + holdCount / 2, lineY, 17);
                    lineY += fontHeight(fontId);
                }
            }
        }
        // Restores the full 128x160 clip so later drawing is not cut to the text area.
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Both results are rows in 16.16, so they compare directly with the scroll fields.
     */
    private static int maxTextScroll() {
        return activeCount * 65536 / fontHeight(fontId);
    }

    private static int visibleTextLines() {
        return currentPage * 65536 / fontHeight(fontId);
    }

    private static void setLineScroll(int value) {
        energy = value;
    }

    private static int openMainMenu(int state, int target) {
        int slot = allocSlot(5);
        cameraState = state;
        fadeTarget = target;
        initScene(true);
        setViewport(0, 0, 128, 160);
        GameMidlet.camAxisA = 0;
        GameMidlet.camAxisD = 3932160;
        GameMidlet.camAxisB = 6553;
        GameMidlet.camAxisC = 1114112;
        GameMidlet.cameraAngle = -2293760;
        GameMidlet.cameraParams[0] = 0;
        GameMidlet.cameraParams[1] = 49152;
        GameMidlet.cameraParams[2] = -65536;
        cameraMode = 0;
        updateCamera2();
        showMenuTitle();
        return slot;
    }

    private static void refreshMenuView() {
        releaseOffscreen();
    }

    private static int getMenuIndex() {
        return cameraState;
    }

    private static void drawCharacterPanel(Graphics graphics) {
        int sheet;
        int cellH = sheetCellHeight(sheet = ensureSheet(10));
        int pad = getPadding();
        int statsH = 4 * cellH + 2 * pad;
        int gap = pad;
        int viewH = compactLayout ? 30 : getRightX() - statsH - 3 * gap;
        // The view is at most twice as wide as it is tall and never wider than the 122 px box.
        int viewW = minInt(2 * viewH, 122);
        // This panel slides in from the right by its own width as progress rises.
        int viewX = getBorderWidth() + 128 - viewW + (getTransitionProgress() * viewW >> 16);
        int viewY = getLeftX() + gap;
        drawBox(graphics, viewX, viewY, viewW, viewH);
        setViewport(viewX + pad, viewY + pad, viewW - 2 * pad, viewH - 2 * pad);
        updateCamera2();
        renderFrame(graphics);
        drawIntList(cameraState, new int[]{0, 0, 0}, fadeTimer);
        endFrame();
        drawTextAt(0, graphics, false, viewX + pad, viewY + viewH / 2, 6);
        drawTextAt(1, graphics, false, viewX + viewW - pad, viewY + viewH / 2, 10);
        int statsW = compactLayout ? viewX - pad : 122;
        int statsX = -getBorderWidth() - 128 * getTransitionProgress() / 65536;
        int statsY = compactLayout ? getLeftX() + getRightX() - statsH - gap : viewY + viewH + gap;
        drawBox(graphics, statsX, statsY, statsW, statsH);
        int x0 = statsX + pad;
        int rowY = statsY + pad;
        graphics.setColor(0xbbbbbb);
        int cellW = sheetCellWidth(sheet);
        int barW = statsW - 2 * pad - 5 * cellW / 2;
        for (int row = 0; row < 4; row++) {
            drawSheetCell(sheet, graphics, 2 * row, x0 + cellW / 2, rowY);
            // full is the projected bar after 11 gains and cur is the current value. Both are
            // scaled over statMins..indexTable. For example, barW 60, min 10, max 40 and value 25
            // give cur 30.
            int full = barW * (Actor.statValues[cameraState][row] + 11 * Actor.statGains[row] - Actor.statMins[row]) / (indexTable[row] - Actor.statMins[row]);
            int cur = barW * (Actor.statValues[cameraState][row] - Actor.statMins[row]) / (indexTable[row] - Actor.statMins[row]);
            drawFramed(graphics, x0 + 2 * cellW, rowY + cellH / 4, full, cellH / 2, cur, 0xffffff, 0xb4b4b4);
            rowY += cellH;
        }
    }

    private static final void showMenuTitle() {
        setMessage("< " + Actor.getName(cameraState) + " >");
    }

    private static void handleCharacterKey(int unused, int keyCode) {
        int key;
        if ((key = Clock.translateKey(keyCode)) == 4) {
            cameraState--;
        } else if (key == 8) {
            cameraState++;
        }
        // Wraps over four entries, so left from 0 gives 3.
        cameraState = wrapInt(cameraState, 0, 4);
        showMenuTitle();
    }

    private static void updateSpinAngle() {
        // deltaMillis/1000 makes the turn rate independent of frame time. For example, 50 ms adds
        // 294912.
        fadeTimer = wrapFade(fadeTimer + 5898240 * Clock.deltaMillis() / 1000);
    }

    private static int openValueInput(int value, int arg) {
        int slot = allocSlot(6);
        slotValues[slot] = value;
        inputDialogArg = arg;
        // The inner message dialog's slot is kept so showValueInput can free it.
        inputDialogId = openMessage("");
        return slot;
    }

    private static void showValueInput() {
        freeSlot(inputDialogId);
    }

    private static int getItemIndex() {
        return cameraY2;
    }

    private static void setItemIndex(int index) {
        cameraY2 = index;
    }

    private static void openItemList(int[] values, int[] flags, int nameId) {
        itemValues = values;
        itemFlags = flags;
        itemNameId = nameId;
        refreshItemView();
    }

    private static void drawItemPanel(Graphics graphics) {
        int item = itemValues[cameraY2];
        int[] times = getCourseTimes(cameraY2);
        // Items with icon type 2 show two time rows.
        int timeRows = iconData[item] == 2 ? 2 : 1;
        int flag;
        // A flag above 0 is a cost, shown with animSteps[flag - 1]. -1 marks a locked item, drawn
        // as red wrapped text. 0 shows neither.
        int hasCost = (flag = itemFlags[cameraY2]) > 0 ? 1 : 0;
        int locked = flag == -1 ? 1 : 0;
        int pad = getPadding();
        int fontSize = ensureFont(13);
        int sheet;
        int cellH = sheetCellHeight(sheet = ensureSheet(10));
        int lineH = fontHeight(fontSize);
        int boxX = -getBorderWidth() - 128 * getTransitionProgress() / 65536;
        int boxH = lineH + 2 * pad + timeRows * cellH;
        if (hasCost != 0) {
            boxH += cellH;
        }
        if (locked != 0) {
            // A locked item's box height comes from the text laid out by refreshItemView.
            boxH = currentPage + 2 * pad;
        }
        int gap = (getRightX() - boxH) / 2;
        int boxY = getLeftX() + gap;
        drawBox(graphics, boxX, boxY, 122, boxH);
        int x0 = boxX + pad;
        int y0 = boxY + pad;
        if (locked != 0) {
            graphics.setColor(0xff0000);
            drawTextDialog(graphics, x0, y0);
        } else {
            drawFontString(fontSize, graphics, getItemName(item), x0, y0, 20);
            int rowY = y0 + lineH;
            if (hasCost != 0) {
                graphics.setColor(0xffffff);
                drawFontString(fontSize, graphics, format1(getString(127), Integer.toString(flag)), x0, rowY + cellH / 2, 6);
                drawSheetCell(sheet, graphics, 8, x0 + (122 - pad) / 2, rowY);
                drawFontString(fontSize, graphics, Integer.toString(animSteps[flag - 1]), x0 + (122 - pad) / 2 + sheetCellWidth(sheet), rowY + cellH / 2, 6);
                rowY += cellH;
            }
            for (int row = 0; row < timeRows; row++) {
                drawSheetCell(sheet, graphics, 10 + row, x0, rowY);
                graphics.setColor(0xffffff);
                drawFontString(fontSize, graphics, formatTime(times[row]), x0 + 122 - 2 * pad, rowY + cellH / 2, 10);
                rowY += cellH;
            }
        }
        if (GameMidlet.animRemaining == 0 && locked == 0) {
            drawBorder(graphics, 14, "", 4);
        }
    }

    private static void tickTextScroll() {
        updateTextScroll();
    }

    /**
     * Must run after every cameraY2 change. For locked items it lays out the text that
     * drawItemPanel draws.
     */
    private static final void refreshItemView() {
        // The shown index is 1-based.
        setMessage(formatArgs(getString(34), new String[]{getItemLabel(itemNameId), Integer.toString(cameraY2 + 1)}));
        if ((itemFlags[cameraY2] == -1 ? 1 : 0) != 0) {
            int height = getRightX() - 2 * getPadding();
            setText(describeItemsForSlot(itemNameId, cameraY2), height, 4);
        }
    }

    private static void handleItemKey(int keyCode) {
        int key = Clock.translateKey(keyCode);
        if (key != 4 && key != 8) {
            handleChoiceKey(inputDialogId, keyCode);
            return;
        }
        cameraY2 = wrapInt(cameraY2 + (key == 4 ? -1 : 1), 0, itemValues.length);
        refreshItemView();
    }

    private static boolean handleSelectKey(int slot, int action) {
        // Locked items cannot be confirmed; the key is left to other handlers.
        if (action == 0 && itemFlags[cameraY2] != -1) {
            invokeSlot(slot, 14);
            return true;
        }
        return false;
    }

    private static int openListMenu(int value, int[] values, int[] altValues) {
        // Rows that fit in the inner height, minus one for the header row. For example, 94 px with
        // 12 px cells gives 7 - 1 = 6.
        alpha = (getRightX() - 2 * getPadding()) / sheetCellHeight(ensureSheet(10)) - 1;
        listValues = values;
        listAltValues = altValues;
        listCursor = 0;
        listTop = 0;
        int slot = allocSlot(8);
        slotValues[slot] = value;
        return slot;
    }

    /**
     * Clamps the cursor, then moves the window by the least amount that keeps the cursor within
     * listTop..listTop+alpha-1.
     */
    private static void moveListCursor(int index) {
        listCursor = clampInt(index, 0, listValues.length - 1);
        if (listCursor < listTop) {
            listTop = listCursor;
            return;
        }
        if (listCursor > listTop + alpha - 1) {
            listTop = listCursor - alpha + 1;
        }
    }

    private static void drawListMenu(Graphics graphics) {
        int entryIndex = effectCount;
        int fontSize = ensureFont(13);
        int sheet;
        int cellH = sheetCellHeight(sheet = ensureSheet(10));
        int cellW = sheetCellWidth(sheet);
        int itemH = getItemHeight();
        int min = Math.min(alpha, listValues.length);
        int pad = getPadding();
        int boxH = 2 * pad + (min + 1) * cellH;
        int boxX = -getBorderWidth() - 128 * getTransitionProgress() / 65536;
        int boxY = getLeftX() + (getRightX() - boxH) / 2;
        drawBox(graphics, boxX, boxY, 122, boxH);
        int innerW = 122 - 2 * pad;
        int x0 = boxX + pad;
        int y0 = boxY + pad;
        graphics.setColor(0xffffff);
        drawFontString(fontSize, graphics, Actor.getName(entryIndex), x0, y0 + cellH / 2, 6);
        int iconX = x0 + innerW - 2 * cellW;
        drawSheetCell(sheet, graphics, 8, iconX, y0);
        drawFontString(fontSize, graphics, Integer.toString(getSkillPoints()), iconX + 3 * cellW / 2, y0 + cellH / 2, 3);
        int rowY = y0 + cellH;
        int barW = innerW - 2 * itemH - 5 * cellW / 2 - 2;
        // Each row is also a stat index into statValues.
        for (int row = listTop; row < listTop + min; row++) {
            int cellId = 2 * row + 1;
            int full = barW * (Actor.statValues[entryIndex][row] + 11 * Actor.statGains[row] - Actor.statMins[row]) / (indexTable[row] - Actor.statMins[row]);
            int cur = barW * (Actor.statValues[entryIndex][row] - Actor.statMins[row]) / (indexTable[row] - Actor.statMins[row]);
            // bonusW extends the bar by the pending bonusValues gains.
            int bonusW = barW * (Actor.statValues[entryIndex][row] + bonusValues[row] * Actor.statGains[row] - Actor.statMins[row]) / (indexTable[row] - Actor.statMins[row]);
            int color = 0xb4b4b4;
            if (row == listCursor) {
                // The selected row uses the preceding, even cell and the blinking colour.
                cellId--;
                color = colorTable[blinkFrame];
                int textY = rowY + (cellH - itemH) / 2;
                drawTextAt(0, graphics, false, x0 + 2 * cellW, textY, 20);
                drawTextAt(1, graphics, false, x0 + 2 * cellW + itemH + full + 2, textY, 20);
            }
            drawSheetCell(sheet, graphics, cellId, x0 + cellW / 2, rowY);
            drawFramedColors(graphics, x0 + 2 * cellW + itemH, rowY + cellH / 4, full, cellH / 2, cur, bonusW, 0xffffff, 0xff, color);
            rowY += cellH;
        }
        // Advances every draw, cycling the 8 colorTable entries.
        blinkFrame = wrapInt(blinkFrame + 1, 0, colorTable.length);
    }

    private static void handleListKey(int slot, int keyCode) {
        int key = Clock.translateKey(keyCode);
        if (key == 1) {
            moveListCursor(listCursor - 1);
            return;
        }
        if (key == 2) {
            moveListCursor(listCursor + 1);
            return;
        }
        // Left and right confirm only when an alternate list exists; up and down always move the
        // cursor.
        if (listAltValues != null) {
            if (key == 4) {
                invokeSlot(slot, listValues[listCursor]);
                return;
            }
            if (key == 8) {
                invokeSlot(slot, listAltValues[listCursor]);
            }
        }
    }

    private static int allocateDialog() {
        return allocSlot(9);
    }

    private static void drawMenuItems(Graphics graphics) {
        int pad = getPadding();
        int[] times = getTimeValues();
        int ammo = bossMax;
        int selected = sqrtFixed(getCursorIndex());
        int fontSize;
        int lineH = fontHeight(fontSize = ensureFont(13));
        int sheet;
        int cellW = sheetCellWidth(sheet = ensureSheet(10));
        int boxX = -getBorderWidth() - 128 * getTransitionProgress() / 65536;
        int totalH = (bullets.length + 1) * lineH + 3 * pad;
        if (selected == bullets.length - 1) {
            // Adds room for the icon, which is taller than a text line, when the last row is
            // selected.
            totalH += maxInt((sheetCellHeight(sheet) - lineH) / 2, 0);
        }
        int gap = (getRightX() - totalH) / 3;
        int top = getLeftX() + gap;
        drawBox(graphics, boxX, top, 122, totalH);
        int textX = boxX + pad;
        int y = top + pad;
        drawFontString(fontSize, graphics, getItemName(ammo), textX, y, 20);
        int rowY = y + (lineH + pad);
        for (int idx = 0; idx < bullets.length; idx++) {
            graphics.setColor(0x999999);
            if (idx == selected) {
                graphics.setColor(0xffffff);
                if (goldCount <= 2) {
                    int iconX = textX + 122 - 3 * (pad + cellW);
                    drawSheetCell(sheet, graphics, 8, iconX, rowY - (sheetCellHeight(sheet) - lineH) / 2);
                    drawFontString(fontSize, graphics, Integer.toString(animSteps[selected]), iconX + 3 * cellW / 2, rowY, 17);
                }
            }
            drawFontString(fontSize, graphics, 1 + idx + ":", textX, rowY, 20);
            drawFontString(fontSize, graphics, formatTime(times[idx]), textX + cellW, rowY, 20);
            rowY += lineH;
        }
    }

    private static void drawTextInput(int unused, Graphics graphics) {
        int fontSize = ensureFont(13);
        int pad = getPadding();
        int h = fontHeight(fontSize) + 2 * pad;
        int boxX = -getBorderWidth() - 128 * getTransitionProgress() / 65536;
        int boxY;
        int textY = (boxY = getLeftX() + (getRightX() - h) / 2) + pad;
        drawBox(graphics, boxX, boxY, 122, h);
        String text = getInputText();
        int textX = boxX + (122 - getStringWidth(fontSize, text)) / 2;
        graphics.setColor(0xffffff);
        drawFontString(fontSize, graphics, text, textX, textY, 20);
        int caret = caretPos;
        // The caret covers the char under it, or a space at the end, plus 1 px.
        int caretW = fontCharWidth(fontSize, caret < text.length() ? text.charAt(caret) : ' ') + 1;
        int caretX = textX + getStringWidth(fontSize, text.substring(0, caret));
        if (isCaretBlinkOn()) {
            fillRectColor(graphics, caretX, textY, caretW, fontHeight(fontSize), 0xffffff);
        }
        // The confirm label is shown only when there is text to submit.
        if (GameMidlet.getInputText().length() > 0) {
            drawBorder(graphics, 12, "", 4);
        }
        drawBorder(graphics, 20, "", 8);
    }

    private static String getInputText() {
        return inputBuffer.toString();
    }

    // Multi-tap entry: a repeated key cycles the character under the caret
    private static final void applyMultiTap(int key) {
        // 48 is '0', so the index is 0..9 into keypadLetters.
        int index = key - 48;
        // At the end of the buffer a key starts a new char, but only while the length is below
        // inputMode. A full buffer ignores the key.
        if (caretPos >= inputBuffer.length()) {
            if (inputBuffer.length() < inputMode) {
                inputBuffer.append(keypadLetters[index].charAt(0));
                return;
            }
        } else {
            for (int j = 0; j < keypadLetters[index].length(); j++) {
                if (keypadLetters[index].charAt(j) == inputBuffer.charAt(caretPos)) {
                    inputBuffer.setCharAt(caretPos, keypadLetters[index].charAt(wrapInt(j + 1, 0, keypadLetters[index].length())));
                    return;
                }
            }
            // A different key commits the open char. The new letter goes at the end and the caret
            // follows it, so the caret is always the last index or the length.
            if (inputBuffer.length() < inputMode) {
                inputBuffer.append(keypadLetters[index].charAt(0));
            }
            moveCaretRight();
        }
    }

    private static void handleDigitKey(int key) {
        // Only key codes '0'..'9' are handled. Each one restarts the 12-tick commit timer.
        if (key >= 48 && key <= 57) {
            applyMultiTap(key);
            inputLen = 0;
        }
    }

    /**
     * Always returns true, so both soft keys are consumed even when an empty text blocks
     * submitting.
     */
    private static boolean handleInputSoftKey(int slot, int action) {
        if (action == 0) {
            if (GameMidlet.getInputText().length() > 0) {
                GameMidlet.invokeSlot(slot, GameMidlet.inputLast);
            }
        } else if (action == 1) {
            deleteInputChar();
        }
        return true;
    }

    /**
     * After more than 12 ticks without a digit, the open char is committed. inputLen is not reset
     * here, but moveCaretRight stops at the buffer end.
     */
    private static void tickInputTimer() {
        blinkTick++;
        if (++inputLen > 12) {
            moveCaretRight();
        }
    }

    /**
     * At the end of the buffer, the caret steps back so the last char is removed. On an open char,
     * that char and everything after it are cut. On an empty buffer the caret stays 0.
     */
    private static final void deleteInputChar() {
        if (caretPos >= inputBuffer.length()) {
            caretPos = Math.max(caretPos - 1, 0);
        }
        inputBuffer.setLength(caretPos);
    }

    private static final void moveCaretRight() {
        if (caretPos < inputBuffer.length()) {
            caretPos++;
        }
    }

    /**
     * Bit 2 of the tick counter, so the caret is on for 4 ticks and off for 4.
     */
    private static final boolean isCaretBlinkOn() {
        if ((blinkTick >> 2 & 1) != 0) {
            return true;
        }
        return false;
    }

    private static int toTextId(int index) {
        return 16 + index;
    }

    public static final void drawIntList(int id, int[] values, int arg) {
        renderFigure(ensureFigure(toTextId(id)), values, arg);
    }

    private static void setSettingLevel(int level) {
        countdown = level;
        loadStrings(73 + level);
    }

    private static void toggleOptionA() {
        menuSelA = (menuSelA + 1) % 2;
        applyInput(true);
    }

    private static void toggleOptionB() {
        menuSelB = (menuSelB + 1) % 2;
        applyInput(false);
    }

    private static void toggleVibration() {
        soundOn = !soundOn;
    }

    /**
     * Defaults are set first so a missing or unreadable store leaves them in place.
     */
    private static void loadSettings() {
        countdown = 0;
        soundOn = true;
        RecordStore store = null;
        try {
            // Opening with false throws if the store does not exist. Record 1 holds an int then a
            // boolean, read in that order.
            byte[] record = (store = RecordStore.openRecordStore("SettingsStore", false)).getRecord(1);
            // The store is closed before parsing; the bytes are already copied out.
            store.closeRecordStore();
            DataInputStream stream;
            countdown = (stream = new DataInputStream(new ByteArrayInputStream(record))).readInt();
            soundOn = stream.readBoolean();
            return;
        } catch (Exception error) {
            // store may still be null here, or already closed. Both make this call throw, which
            // the inner catch absorbs.
            try {
                store.closeRecordStore();
                return;
            } catch (Exception closeError) {
                return;
            }
        }
    }
}

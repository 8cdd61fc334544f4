/*
 * Runs a fighting game on a MIDP Canvas. A thread started by the constructor calls tick and then
 * repaints, once per frameDelay milliseconds. Key events are turned into bit masks under keyLock,
 * and at the start of each tick the keys hit since the last tick become keysPressed, which the
 * screens read through pressedKeys. Mode 0 hands each tick to GameMenu's loading and menu states,
 * and mode 1 runs a best-of-three fight. In that fight two FighterState objects step through rows
 * of a frame table, their hit boxes are tested against hurt boxes, and thrown effects live in a
 * fixed slot array. Images and sprites are int handles into parallel arrays, and progress is kept
 * as 43 ints in one RecordStore record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Serves as both the screen and the game loop's Runnable. tick runs inside synchronized(this) and
 * paint is a synchronized method, so game state never changes while a frame is being drawn.
 */
final class FightCanvas extends Canvas implements Runnable {
    // rows of the fighters' frame table (3768); the moves of the help pages follow from ROW_SPECIAL on, in page order
    static final int ROW_IDLE = 0, ROW_WALK = 1, ROW_JUMP = 2, ROW_CROUCH = 3, ROW_BLOCK = 4, ROW_ATTACK = 5, ROW_HIT = 7, ROW_DOWN = 8, ROW_SPECIAL = 9;
    // rows of the effects table (3769)
    static final int EFFECT_SPARK = 0, EFFECT_BLOCK = 2;
    // the help page of each fighter
    private static final int[] CHARACTER_PAGE = {0, 1, 2, 4, 0, 3, 6, 5, 10, 9, 7, 8};
    // the two direction keys of each move of a page, as the help pages show them: 0 back, 1 up, 2 forward, 3 down, 8 none (5 pressed quickly)
    private static final byte[] MOVE_KEYS = {
        3, 2, 2, 3, 3, 0, 8, 8, 0, 2, 8, 8, 8, 8, 0, 2, 8, 8, 8, 8, 3, 1, 8, 8, 0, 2, 3, 1, 8, 8, 3, 2, 0, 2, 8, 8,
        3, 1, 8, 8, 8, 8, 0, 2, 0, 2, 8, 8, 3, 1, 3, 1, 0, 2, 3, 2, 3, 2, 2, 3, 0, 2, 0, 2, 3, 1};
    // the long texts that layoutMessages wraps: about, the ending, more games
    private static final int[] LONG_TEXTS = {98, 99, 100};

    NewFighter fighter;
    GameScreen moreGamesHandler;
    FighterState fighter1 = new FighterState();
    FighterState fighter2 = new FighterState();
    String fighter1Name = "";
    String fighter2Name = "";
    Random random = new Random();
    int screenWidth;
    int screenHeight;
    int frameDelay;
    /**
     * Starts at 1, so the first ticks run GameMenu's loading steps and paint draws the progress
     * bar until something sets it to 0.
     */
    int phase = 1;
    /**
     * 0 selects the menus and 1 the fight. The run loop ends once this is 6 and exitRequested has
     * gone back to 0.
     */
    int mode;
    int menuState;
    int menuStep;
    int menuMode;
    int pendingState;
    int loadStep;
    int loadIndex;
    int loadCount;
    int loadProgress;
    int idleTicks, blinkTicks, fadeTicks, delayTicks, waitTicks, pauseTicks, holdTicks;
    int tempValue, rowIndex, colIndex, rouletteTimer;
    int selection;
    int counter;
    int optionCursor;
    int arrowOffset;
    int arrowPhase;
    /**
     * -1 means no wipe is running. Otherwise this runs from 0 up to transitionLength.
     */
    int transitionState = -1;
    int exitRequested;
    int difficulty;
    int stageIndex;
    int versusMode;
    int score;
    int overlaySprite;
    boolean needsSetup, menuActive, fightActive, screenReady, labelsChanged;
    String leftLabel = "";
    String rightLabel = "";
    String[] texts;
    String[] messages;
    int[] messageIds;
    String[] pageTitles = new String[11];
    int[] pageTitleIndex = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * The number of moves on each help page, which is at most 3 because each page has 6 bytes in
     * MOVE_KEYS.
     */
    int[] pageLineCount = {3, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3};
    /**
     * moveFor subtracts pageTextStart[0] from these, so each page's moves get consecutive rows in
     * the frame table after ROW_SPECIAL.
     */
    int[] pageTextStart = {44, 47, 49, 51, 53, 55, 57, 59, 62, 65, 68};
    /**
     * settings[3] switches music: updateOptions sets it to 0 for off and 5 for on, and both run
     * and updateOptions treat any positive value as on.
     */
    int[] settings = {0, 0, 0, 5};
    /**
     * Saved as one record. endMatch fills slots 14 to 42, and savedData[14] == 0 means there is no
     * game to resume.
     */
    int[] savedData = new int[43];
    int[] opponentOrder = new int[12];
    int[] defeated = new int[13];
    int[] selectedPortraits = new int[2];
    int[] fighterSprites = new int[2];
    int[] menuSprites = new int[16];
    int[] pageSprites;
    int[] images;
    int[][] portraits;
    int[][] gridPositions;
    int[][] lineBuffer;
    int[][] cellBuffer;
    int firstGraphic;
    int secondGraphic;
    short[][] firstTable;
    short[][] secondTable;
    Image extraImage;
    // images[i] are loaded from these; 0 the menu, 1..12 the grid icons, 13 and 14 the arrows, 15 the select frame, 16 the key icons
    String[] spriteSheets = {
        "menu.png", "icon0.png", "icon1.png", "icon2.png", "icon3.png", "icon4.png", "icon5.png", "icon6.png", "icon7.png",
        "icon8.png", "icon9.png", "icon10.png", "icon11.png", "arrow.png", "arrow.png", "frame.png", "keys.png"};

    // image handles
    private Image[] imageList = new Image[64];
    /**
     * Frame cell size for each image handle. addImage sets it to the whole image, and setFrameSize
     * cuts the image into a grid of cells.
     */
    private int[] frameWidth = new int[64];
    private int[] frameHeight = new int[64];
    // sprite handles
    int spriteCount;
    /**
     * spriteModes 2 marks a bouncing arrow. In spriteFlags, bit 2 shows the sprite, bit 4 mirrors
     * it and bit 0x1000 animates it along its row.
     */
    int[] spriteModes;
    private int[] spriteImage, spriteFrame, spriteX, spriteY, anchorX, anchorY, spriteFlags;
    private Sprite[] effects;
    private Player[] sounds;
    // drawText, drawLabel and drawBox of a tick, drawn over its sprites
    private Vector drawQueue = new Vector();
    private Font textFont;
    private Font titleFont;
    private final Object keyLock = new Object();
    /**
     * keysHit and keysHeld are written from the event thread. keysPressed is written only in tick,
     * which makes it a stable per-tick snapshot.
     */
    private int keysHit, keysPressed, keysHeld;
    private int ticks;
    private boolean paused, resumed;
    private int transitionKind, transitionLength;
    // the fight
    int round, roundTime, fightPhase, phaseTicks;
    private String resultText;

    /**
     * Stores this instance in GameMenu.game so the static helpers can reach it. The thread starts
     * last, after texts and the record are loaded.
     */
    FightCanvas(NewFighter fighter) {
        this.fighter = fighter;
        GameMenu.game = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        try {
            texts = readTexts();
            System.arraycopy(texts, 33, pageTitles, 0, pageTitles.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        loadRecord();
        new Thread(this).start();
    }

    public void run() {
        do {
            long start = System.currentTimeMillis();
            // showNotify only sets a flag, so resuming happens on the loop's thread.
            if (resumed) {
                // shown again: the game goes on, with its music when that is on
                resumed = paused = false;
                if (phase == 0 && settings[3] > 0) {
                    // During a fight the track follows the opponent's character; otherwise it is
                    // track 0.
                    GameMenu.loadTrack(mode == 1 ? fighter2.character : 0);
                    GameMenu.startPlayback();
                }
            }
            // While hidden, the loop keeps sleeping but neither ticks nor paints.
            if (!paused) {
                synchronized (this) {
                    tick();
                }
                repaint();
                serviceRepaints();
            }
            // The sleep is the frame budget minus the time this pass took, and it is at least 1
            // ms. For example, with frameDelay 50 and a 30 ms pass the thread sleeps 20 ms, and an
            // overrun sleeps 1 ms.
            long wait = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        } while (mode != 6 || exitRequested != 0);
    }

    private void tick() {
        synchronized (keyLock) {
            // A press seen between two ticks shows up in keysPressed for exactly one tick, so a
            // menu acts on it once.
            keysPressed = keysHit;
            keysHit = 0;
        }
        // The queue is emptied every tick, so a screen has to queue its text again on every tick
        // it is shown.
        drawQueue.removeAllElements();
        ticks++;
        if (phase == 1) {
            GameMenu.runLoadingStep();
        } else if (mode == 0) {
            // A state change requested through pendingState takes effect only at the start of the
            // next menu tick.
            if (pendingState != 0) {
                menuState = pendingState;
                pendingState = 0;
            }
            GameMenu.runGameState();
        } else if (mode == 1) {
            updateFight();
        } else if (mode == 6 && exitRequested != 0) {
            // Clearing the flag here makes the loop's condition false after this pass, so the loop
            // stops once the SaveThread is started.
            exitRequested = 0;
            new SaveThread(this).start();
        }
        // animated sprites cycle the frames of their row
        for (int s = 0; (ticks & 7) == 0 && s < spriteCount; s++) {
            if ((spriteFlags[s] & 0x1000) != 0 && imageList[spriteImage[s]] != null) {
                int columns = imageList[spriteImage[s]].getWidth() / frameWidth[spriteImage[s]];
                // Moves to the next column while staying on the same row, wrapping at the row's
                // end. For example, with 4 columns, frame 7 (row 1, column 3) becomes 7 + 0 - 3 =
                // 4 (row 1, column 0). This runs only on ticks that are multiples of 8.
                spriteFrame[s] += (spriteFrame[s] + 1) % columns - spriteFrame[s] % columns;
            }
        }
        if (transitionState >= 0) {
            // The step is a tenth of the length plus one, so a wipe finishes in about ten ticks
            // whatever its length. For example, length 100 steps by 11 until it reaches 110 and is
            // reset to -1.
            transitionState += transitionLength / 10 + 1;
            if (transitionState > transitionLength) {
                transitionState = -1;
            }
        }
    }

    protected synchronized void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Draw order is the fight background, visible sprites, fight overlays, queued text, wipe
        // bars, soft-key labels, and then the loading bar.
        if (mode == 1) {
            g.drawImage(imageList[firstGraphic], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        for (int s = 0; s < spriteCount; s++) {
            Image image = imageList[spriteImage[s]];
            if ((spriteFlags[s] & 2) == 0 || image == null) {
                continue;
            }
            int w = frameWidth[spriteImage[s]], h = frameHeight[spriteImage[s]], columns = image.getWidth() / w;
            boolean mirrored = (spriteFlags[s] & 4) != 0;
            // the menu's arrows bounce outwards
            int bounce = spriteModes[s] == 2 ? ((ticks + arrowPhase) >> 2 & 3) * arrowOffset / 8 : 0;
            // The source cell is column frame % columns and row frame / columns. When mirrored,
            // the x offset becomes w - anchorX, so the anchor stays on the same screen point. The
            // bounce is added on the mirrored side and subtracted on the other, which moves the
            // two arrows in opposite directions.
            g.drawRegion(image, spriteFrame[s] % columns * w, spriteFrame[s] / columns * h, w, h,
                mirrored ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0,
                spriteX[s] - (mirrored ? w - anchorX[s] + bounce : anchorX[s] - bounce), spriteY[s] - anchorY[s], Graphics.TOP | Graphics.LEFT);
        }
        if (mode == 1) {
            paintFight(g);
        }
        for (int i = 0; i < drawQueue.size(); i++) {
            Object[] entry = (Object[]) drawQueue.elementAt(i);
            int[] a = (int[]) entry[0];
            String text = (String) entry[1];
            g.setColor(a[5]);
            if (a[0] == 2) {
                g.drawRect(a[1], a[2], a[3], a[4]);
            } else if (text == null) {
                // the mark over a beaten fighter in the grid
                g.drawLine(a[1] - 12, a[2] - 15, a[1] + 12, a[2] + 15);
                g.drawLine(a[1] + 12, a[2] - 15, a[1] - 12, a[2] + 15);
            } else {
                Font font = fontFor(a[3]);
                int x = a[1];
                // Font value 1 or any value with bit 256 centres the text: half the free width is
                // added to x. For example, 266 is 256 + 10, which gives centred text in the title
                // font.
                if (a[3] == 1 || (a[3] & 256) != 0) {
                    x += (screenWidth - font.stringWidth(text)) / 2;
                }
                if (a[0] == 1) {
                    g.setColor(a[6]);
                    // A label gets its background box first, 2 pixels wider on each side and 1
                    // pixel taller above and below the text.
                    g.fillRect(x - 2, a[2] - 1, font.stringWidth(text) + 4, font.getHeight() + 2);
                    g.setColor(a[5]);
                }
                g.setFont(font);
                g.drawString(text, x, a[2], Graphics.TOP | Graphics.LEFT);
            }
        }
        if (transitionState >= 0) {
            // Kind 1 starts fully covered and opens; any other kind closes. For example, with
            // screenHeight 320, length 100 and state 50, each bar is 80 pixels tall.
            int cover = screenHeight / 2 * (transitionKind == 1 ? transitionLength - transitionState : transitionState) / transitionLength;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, cover);
            g.fillRect(0, screenHeight - cover, screenWidth, cover);
        }
        g.setFont(textFont);
        g.setColor(0xffffff);
        g.drawString(leftLabel, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(rightLabel, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        if (phase == 1 || mode == 0 && menuState == 0) {
            if (extraImage != null) {
                g.drawImage(extraImage, screenWidth / 2, screenHeight / 2 - 8, Graphics.BOTTOM | Graphics.HCENTER);
            }
            g.drawRect(20, screenHeight / 2, screenWidth - 41, 8);
            // Progress is capped at 23 steps. For example, on a 240-pixel-wide screen, progress 10
            // fills 200 * 10 / 23 = 86 pixels.
            g.fillRect(20, screenHeight / 2, (screenWidth - 40) * Math.min(loadProgress, 23) / 23, 8);
        }
    }

    private void paintFight(Graphics g) {
        for (int i = 0; i < effects.length; i++) {
            Sprite e = effects[i];
            if (e != null) {
                int c = e.frame.frameExtra;
                // Expands a 12-bit colour by multiplying each 4-bit nibble by 0x11. For example,
                // 0xF80 becomes 0xFF8800.
                g.setColor((c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11);
                g.fillArc(e.projX - e.frame.state[3] / 2, e.projY - e.frame.state[4] / 2, e.frame.state[3], e.frame.state[4], 0, 360);
            }
        }
        // Drawn after the effects and the sprites, so it covers them wherever the image is opaque.
        g.drawImage(imageList[secondGraphic], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(textFont);
        int barWidth = screenWidth / 2 - 24;
        for (int i = 0; i < 2; i++) {
            FighterState f = i == 0 ? fighter1 : fighter2;
            // A move's hit box is shown as a white block only while it is still able to land, that
            // is, until strike succeeds for this frame.
            if (f.frame.state[11] > 0 && f.hitProcessed == 0) {
                g.setColor(0xffffff);
                g.fillRect(f.hitLeft, f.hitTop, f.hitRight - f.hitLeft, f.hitBottom - f.hitTop);
            }
            int x = i == 0 ? 4 : screenWidth - 4 - barWidth;
            g.setColor(0x800000);
            g.fillRect(x, 8, barWidth, 8);
            g.setColor(0xffd000);
            // Filled in proportion to health. For example, with a 136-pixel bar, 50 of 100 health
            // fills 68 pixels.
            g.fillRect(x, 8, barWidth * f.health / f.maxHealth, 8);
            g.setColor(0xffffff);
            g.drawRect(x, 8, barWidth, 8);
            g.drawString(i == 0 ? fighter1Name : fighter2Name, x, 18, Graphics.TOP | Graphics.LEFT);
            for (int r = 0; r < f.roundsWon; r++) {
                // One square per round won, placed from the bar's right end 10 pixels apart.
                g.fillRect(x + barWidth - 6 - r * 10, 20, 6, 6);
            }
        }
        g.drawString(String.valueOf(roundTime), screenWidth / 2, 6, Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (keyLock) {
            keysHit |= bit;
            keysHeld |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (keyLock) {
            keysHeld &= ~bit;
        }
    }

    private int keyBit(int keyCode) {
        // Number keys are checked before game actions, so 2, 4, 5, 6 and 8 give their digit bit
        // and not UP or FIRE. That is why masks such as 0x1004 (UP or 2) and 0x10020 (FIRE or 5)
        // name both bits.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode == KEY_STAR ? 0x400 : 0x800;
        }
        // Key code -6 gives 0x20000 and -7 gives 0x40000; the screens test these bits for their
        // soft-key labels.
        if (keyCode == -6 || keyCode == -7) {
            return keyCode == -6 ? 0x20000 : 0x40000;
        }
        switch (getGameAction(keyCode)) {
        case UP:
            return 0x1000;
        case LEFT:
            return 0x2000;
        case RIGHT:
            return 0x4000;
        case DOWN:
            return 0x8000;
        case FIRE:
            return 0x10000;
        }
        return 0;
    }

    int pressedKeys(int mask) {
        // Read without keyLock. Only tick writes keysPressed, and it does so on the same thread
        // that calls this method.
        return keysPressed & mask;
    }

    int heldKeys(int mask) {
        // Follows key events as they happen rather than the per-tick snapshot, so it reflects a
        // key that is still down.
        return keysHeld & mask;
    }

    protected void hideNotify() {
        // Pausing stops the loop's ticks, and the audio is stopped directly.
        paused = true;
        GameMenu.stopAudio();
    }

    // the loop takes this up: MicroEmulator follows a showNotify with a hideNotify when the canvas is set current again
    protected void showNotify() {
        resumed = true;
    }

    void setSoftKeys(String left, String right) {
        leftLabel = left;
        rightLabel = right;
    }

    void drawText(int x, int y, int color, String text, int font) {
        // font is kept in slot 3; paint tests it for centring and uses its low byte to choose the
        // font.
        drawQueue.addElement(new Object[] {new int[] {0, x, y, font, 0, color, 0}, text});
    }

    void drawLabel(int x, int y, int color, int bgColor, String text, int font) {
        drawQueue.addElement(new Object[] {new int[] {1, x, y, font, 0, color, bgColor}, text});
    }

    void drawBox(int x, int y, int w, int h, int color) {
        drawQueue.addElement(new Object[] {new int[] {2, x, y, w, h, color, 0}, null});
    }

    int textWidth(String text, int start, int length, int font) {
        // The same font choice as paint, so a screen's width calculations match what gets drawn.
        return fontFor(font).substringWidth(text, start, length);
    }

    private Font fontFor(int font) {
        return (font & 0xff) == 10 ? titleFont : textFont;
    }

    void startTransition(int kind, int length) {
        transitionKind = kind;
        transitionLength = length;
        // tick advances the state from 0, and paint draws the bars until the state passes the
        // length.
        transitionState = 0;
    }

    private String[] readTexts() throws IOException {
        InputStream in = getClass().getResourceAsStream("/texts.txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Text line n becomes texts[n]. Only pieces ending in '\n' are kept, so a final line
        // without a newline is dropped.
        String all = new String(bytes.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        for (int start = 0, end; (end = all.indexOf('\n', start)) >= 0; start = end + 1) {
            lines.addElement(all.substring(start, end));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // wraps each long text to the screen's width; a '|' starts a new line
    void layoutMessages() {
        Vector lines = new Vector();
        // messageIds[m] is the first wrapped line of text m. The extra last slot holds the end, so
        // text m covers messageIds[m] up to messageIds[m+1].
        messageIds = new int[LONG_TEXTS.length + 1];
        for (int m = 0; m < LONG_TEXTS.length; m++) {
            messageIds[m] = lines.size();
            String text = texts[LONG_TEXTS[m]];
            for (int start = 0, end; start < text.length(); start = end < text.length() && text.charAt(end) == '|' ? end + 1 : end) {
                end = start;
                // Grows the line one character at a time while it fits in screenWidth - 16 pixels
                // and has not reached a '|'. Breaks can fall inside a word, since no spaces are
                // looked for.
                while (end < text.length() && text.charAt(end) != '|' && textFont.substringWidth(text, start, end + 1 - start) <= screenWidth - 16) {
                    end++;
                }
                lines.addElement(text.substring(start, end));
            }
        }
        messageIds[LONG_TEXTS.length] = lines.size();
        messages = new String[lines.size()];
        lines.copyInto(messages);
    }

    private void drawMessage(int m, int y) {
        for (int i = messageIds[m]; i < messageIds[m + 1]; i++) {
            // Lines start 8 pixels in and are spaced by the font height plus 2 pixels.
            drawText(8, y + (i - messageIds[m]) * (textFont.getHeight() + 2), 0xffffff, messages[i], 0);
        }
    }

    void loadRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("NewFighter", true);
            // Record 1 holds 43 ints. With an empty store, savedData keeps its zeros, which read
            // as "no saved game".
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < savedData.length; i++) {
                    savedData[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void saveRecord() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < savedData.length; i++) {
                out.writeInt(savedData[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("NewFighter", true);
            // The first save adds record 1; later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // images

    private int addImage(Image image) {
        int h = 0;
        // Takes the lowest free slot in the 64, so slots freed by releasePortrait are reused.
        while (imageList[h] != null) {
            h++;
        }
        imageList[h] = image;
        frameWidth[h] = image.getWidth();
        frameHeight[h] = image.getHeight();
        return h;
    }

    int loadGraphic(int id) throws IOException {
        return addImage(Image.createImage("/" + id + ".png"));
    }

    short[][] loadTable(int id) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + id + ".bin"));
        // Java evaluates array dimensions left to right, so the first short in the file is the row
        // count and the second the column count. The values follow row by row.
        short[][] table = new short[in.readShort()][in.readShort()];
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = in.readShort();
            }
        }
        in.close();
        return table;
    }

    void beginSpriteLoading() {
        if (images != null) {
            // a reload: the last load's sheets and grid portraits go
            for (int i = 0; i < images.length; i++) {
                releasePortrait(images[i]);
            }
            for (int i = 0; i < portraits.length; i++) {
                releasePortrait(portraits[i][0]);
                releasePortrait(portraits[i][1]);
            }
        }
        images = new int[spriteSheets.length];
        spriteCount = 0;
    }

    void loadSpriteSheet(int i) throws IOException {
        if (i < spriteSheets.length) {
            images[i] = addImage(Image.createImage("/" + spriteSheets[i]));
            // Sheets 0 to 15 each get a menu sprite. keys.png, at index 16, only gets an image,
            // which showHelp later cuts into cells.
            if (i < menuSprites.length) {
                menuSprites[i] = createSprite(images[i]);
            }
        }
    }

    // a fighter's portrait; any non-zero palette gives the alternate colours (red and blue swapped)
    int loadPortrait(int character, int palette) throws IOException {
        Image image = Image.createImage("/p" + character + ".png");
        if (palette != 0) {
            int w = image.getWidth(), h = image.getHeight();
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgb.length; i++) {
                // Keeps alpha and green and exchanges the low and high colour bytes. For example,
                // 0xFFFF0000 becomes 0xFF0000FF.
                rgb[i] = rgb[i] & 0xff00ff00 | rgb[i] >> 16 & 0xff | (rgb[i] & 0xff) << 16;
            }
            image = Image.createRGBImage(rgb, w, h, true);
        }
        return addImage(image);
    }

    void releasePortrait(int image) {
        // Negative handles are ignored, so an unused handle can be passed safely.
        if (image >= 0) {
            imageList[image] = null;
        }
    }

    void setFrameSize(int image, int w, int h) {
        frameWidth[image] = w;
        frameHeight[image] = h;
    }

    // sprites

    void allocateSprites(int n) {
        // Must run before any createSprite, which writes into these arrays and only counts
        // upwards.
        spriteImage = new int[n];
        spriteFrame = new int[n];
        spriteX = new int[n];
        spriteY = new int[n];
        anchorX = new int[n];
        anchorY = new int[n];
        spriteFlags = new int[n];
        spriteModes = new int[n];
    }

    int createSprite(int image) {
        int s = spriteCount++;
        spriteImage[s] = image;
        spriteFrame[s] = spriteFlags[s] = spriteModes[s] = spriteX[s] = spriteY[s] = 0;
        // The anchor defaults to the cell's centre, so a position names the sprite's middle until
        // setSpriteAnchor changes it.
        anchorX[s] = frameWidth[image] / 2;
        anchorY[s] = frameHeight[image] / 2;
        return s;
    }

    void setSpriteImage(int s, int image, int frame) {
        spriteImage[s] = image;
        spriteFrame[s] = frame;
    }

    void setSpritePosition(int s, int x, int y) {
        spriteX[s] = x;
        spriteY[s] = y;
    }

    void setSpriteAnchor(int s, int x, int y) {
        anchorX[s] = x;
        anchorY[s] = y;
    }

    void setSpriteFlags(int s, int flags) {
        // ORs flags in; only clearSpriteFlags removes them.
        spriteFlags[s] |= flags;
    }

    void clearSpriteFlags(int s, int flags) {
        spriteFlags[s] &= ~flags;
    }

    // animation n is row n of the sprite's image
    void setSpriteAnimation(int s, int n) {
        // The start of row n is n times the columns per row. For example, a 256-pixel sheet with
        // 64-pixel frames has 4 columns, so row 2 starts at frame 8.
        spriteFrame[s] = n * (imageList[spriteImage[s]].getWidth() / frameWidth[spriteImage[s]]);
    }

    void allocateEffects(int n) {
        effects = new Sprite[n];
    }

    void allocateSounds(int n) {
        sounds = new Player[n];
    }

    void releaseSound(int slot) {
        if (slot >= 0 && sounds[slot] != null) {
            sounds[slot].close();
            sounds[slot] = null;
        }
    }

    void allocateLayers(int n) {
        // Only reserves space; the queue is still emptied and refilled every tick.
        drawQueue.ensureCapacity(n);
    }

    // screens

    void finishMenuSetup() {
        selection = 0;
        refreshMenu();
    }

    // back from character select: the title music starts again
    void refreshMenu() {
        GameMenu.loadTitleMusic();
        GameMenu.startPlayback();
    }

    // back to the main menu: the sprites that the screens made after the menu's own go, and the arrows bounce again
    void resumeMenu() {
        // Sprites are handed out in order, so keeping everything up to the second fighter sprite
        // drops only the ones the other screens made later. Flags 0x1004 animate and mirror arrow
        // 13, while arrow 14 is animated only.
        spriteCount = fighterSprites[1] + 1;
        setSpriteAnchor(menuSprites[0], 0, 0);
        spriteModes[menuSprites[13]] = spriteModes[menuSprites[14]] = 2;
        setSpriteFlags(menuSprites[13], 0x1004);
        setSpriteFlags(menuSprites[14], 0x1000);
    }

    void updateOptions() {
        if (!screenReady) {
            screenReady = true;
            // Selection 0 means music on and 1 means off, starting from the current setting.
            selection = settings[3] > 0 ? 0 : 1;
            setSoftKeys("", texts[3]);
        }
        // UP, DOWN, 2 or 8 toggles between the two choices.
        if (pressedKeys(0x9104) != 0) {
            selection ^= 1;
        }
        if (pressedKeys(0x10020) != 0) {
            if (selection == 1) {
                settings[3] = 0;
                GameMenu.stopMusic();
            } else if (settings[3] == 0) {
                settings[3] = 5;
                GameMenu.loadTitleMusic();
                GameMenu.startPlayback();
            }
        }
        // Either soft-key bit leaves. Hiding the right arrow first keeps it off the next screen.
        if (pressedKeys(0x60000) != 0) {
            clearSpriteFlags(menuSprites[14], 2);
            menuState = 7;
            return;
        }
        drawText(0, 60 * screenHeight / 240, 0xffffff, texts[8], 266);
        GameMenu.drawOption(selection);
    }

    void updateResumedGame() {
        drawText(0, 20 * screenHeight / 240, 0xffffff, texts[9], 266);
        // endMatch stores character + 1 here, so 0 means there is no saved game.
        if (savedData[14] == 0) {
            drawText(0, screenHeight / 3, 0xffffff, texts[101], 1);
        } else {
            drawText(0, screenHeight / 3, 0xffff00, texts[18 + fighter1.character], 266);
            drawText(0, screenHeight / 3 + 30, 0xffffff, texts[102] + fighter1.progress, 1);
            drawText(0, screenHeight - 40, 0xffffff, texts[103], 1);
            if (pressedKeys(0x10020) != 0) {
                clearSpriteFlags(pageSprites[0], 2);
                menuState = 4;
            }
        }
        if (pressedKeys(0x20000) != 0) {
            clearSpriteFlags(pageSprites[0], 2);
            menuState = 7;
        }
    }

    void showHelp() {
        menuState = 8;
        // keys.png is cut into 12 by 12 cells for the 7 key icons of a help page.
        setFrameSize(images[16], 12, 12);
        pageSprites = new int[7];
        for (int i = 0; i < pageSprites.length; i++) {
            pageSprites[i] = createSprite(images[16]);
        }
    }

    void updateExtraScreen() {
        for (int i = 0; i < pageSprites.length; i++) {
            // The page's sprites start each tick hidden and not animated.
            clearSpriteFlags(pageSprites[i], 0x1002);
        }
        if (pressedKeys(0x2010) != 0) {
            // Adding 10 modulo 11 steps back without going negative. For example, page 0 becomes
            // page 10. The 11 pages match pageTitles.
            counter = (counter + 10) % 11;
        }
        if (pressedKeys(0x4040) != 0) {
            counter = (counter + 1) % 11;
        }
        GameMenu.drawTitleScreen();
    }

    void showAbout() {
        menuState = 9;
        setSoftKeys("", texts[3]);
    }

    void updateSecondaryScreen() {
        drawText(0, 20 * screenHeight / 240, 0xffffff, texts[11], 266);
        // Wrapped text 0 is the about text, placed a quarter of the way down a 240-line screen.
        drawMessage(0, 60 * screenHeight / 240);
        if (pressedKeys(0x40000) != 0) {
            menuState = 7;
        }
    }

    // the fight

    static void reset() {
        // Static, so it reaches the running instance through GameMenu.game; it clears all effects
        // and both fighters' thrown effect.
        FightCanvas game = GameMenu.game;
        for (int i = 0; i < game.effects.length; i++) {
            game.effects[i] = null;
        }
        game.fighter1.sprite = game.fighter2.sprite = null;
        game.fightPhase = game.phaseTicks = 0;
    }

    static void resetFighterState(FighterState f) {
        FightCanvas game = GameMenu.game;
        boolean first = f == game.fighter1;
        f.maxHealth = 100;
        f.health = f.maxHealth;
        // Fighter 1 starts at a quarter of the width and fighter 2 at three quarters. Both stand
        // 30 pixels above the bottom, which is the ground line that updateFighter lands on.
        f.originX = (short) (first ? game.screenWidth / 4 : game.screenWidth * 3 / 4);
        f.originY = (short) (game.screenHeight - 30);
        f.facingDir = (byte) (first ? 1 : -1);
        f.stepDir = 1;
        f.velocity[0] = f.velocity[1] = 0;
        f.airborne = f.defending = f.hitCount = f.frameTick = f.hitProcessed = f.aiTimer = f.aiState = 0;
        f.comboTimer = 0;
        // 8 marks an empty direction slot, the same value MOVE_KEYS uses for "none".
        f.inputHistory = new byte[] {8, 8};
        f.sprite = null;
        f.frame.setFrameTable(game.firstTable, ROW_IDLE);
    }

    void prepareFight() {
        fighter1.roundsWon = fighter2.roundsWon = 0;
        round = 1;
        startRound();
        setSpriteFlags(fighterSprites[0], 2);
        setSpriteFlags(fighterSprites[1], 2);
    }

    void prepareStage() {
        GameMenu.loadTrack(fighter2.character);
        GameMenu.startPlayback();
    }

    private void startRound() {
        reset();
        resetFighterState(fighter1);
        resetFighterState(fighter2);
        roundTime = 60;
        // The intro lasts 50 ticks: texts[17] with the round number for the first 25, then
        // texts[13].
        phaseTicks = 50;
    }

    private void updateFight() {
        updateEffects();
        if (fightPhase == 0) {
            drawText(0, screenHeight / 3, 0xffff00, phaseTicks > 25 ? texts[17] + round : texts[13], 266);
            if (--phaseTicks == 0) {
                fightPhase = 1;
            }
        } else if (fightPhase == 1) {
            updateFighter(fighter1);
            updateFighter(fighter2);
            // on the ground the two do not pass through each other
            int gap = fighter2.originX - fighter1.originX;
            if (fighter1.airborne == 0 && fighter2.airborne == 0 && gap > -60 && gap < 60) {
                // When both are on the ground and less than 60 pixels apart, each is pushed half
                // the shortfall. For example, a gap of 40 gives push 10, fighter 1 moves back 10
                // and fighter 2 forward 10, making the gap 60. A gap of -40 gives push -10 and
                // ends at -60.
                int push = ((gap < 0 ? -60 : 60) - gap) / 2;
                fighter1.originX -= push;
                fighter2.originX += push;
            }
            // Boxes are rebuilt after movement and pushing, so hits are tested where the fighters
            // actually stand this tick.
            updateBoxes(fighter1);
            updateBoxes(fighter2);
            for (int i = 0; i < 2; i++) {
                FighterState f = i == 0 ? fighter1 : fighter2;
                if (f.frame.state[11] > 0 && f.hitProcessed == 0
                        && strike(f.hitLeft, f.hitTop, f.hitRight, f.hitBottom, f.opponent, f.frame.state[17])) {
                    // Marks the hit as spent until the next frame of the move resets hitProcessed,
                    // so one frame deals its damage once.
                    f.hitProcessed = 1;
                }
            }
            // phaseTicks is reused as a tick counter, so roundTime drops once per second of ticks.
            // For example, with frameDelay 50 that is every 20 ticks.
            if (++phaseTicks >= 1000 / frameDelay) {
                phaseTicks = 0;
                roundTime--;
            }
            if (fighter1.health == 0 || fighter2.health == 0 || roundTime <= 0) {
                // the round goes to the one with more health
                if (fighter1.health != fighter2.health) {
                    (fighter1.health > fighter2.health ? fighter1 : fighter2).roundsWon++;
                }
                resultText = texts[fighter1.health == 0 || fighter2.health == 0 ? 104 : 105];
                fightPhase = 2;
                phaseTicks = 75;
            }
        } else {
            drawText(0, screenHeight / 3, 0xffff00, resultText, 266);
            // After the last opponent is beaten, stageIndex is 12 and the wrapped ending text is
            // shown below the result.
            if (fightPhase == 3 && stageIndex == 12) {
                drawMessage(1, screenHeight / 3 + 30);
            }
            if (--phaseTicks == 0) {
                if (fightPhase == 3) {
                    leaveFight();
                } else if (fighter1.roundsWon == 2 || fighter2.roundsWon == 2) {
                    endMatch();
                } else {
                    round++;
                    startRound();
                }
            }
        }
        for (int i = 0; i < 2; i++) {
            FighterState f = i == 0 ? fighter1 : fighter2;
            // The sprite is drawn at the origin offset by the frame's spriteY, and flag 4 mirrors
            // it when the fighter faces left.
            setSpritePosition(fighterSprites[i], f.originX, f.originY + f.frame.spriteY);
            if (f.facingDir > 0) {
                clearSpriteFlags(fighterSprites[i], 4);
            } else {
                setSpriteFlags(fighterSprites[i], 4);
            }
        }
    }

    private void updateFighter(FighterState f) {
        // XOR with 0x6050 swaps RIGHT|6 (0x4040) and LEFT|4 (0x2010), so back is always the
        // opposite of forward.
        int forward = f.facingDir > 0 ? 0x4040 : 0x2010, back = forward ^ 0x6050;
        int press = keysPressed, hold = keysHeld;
        if (f.controller == 0) {
            // Controller 0 means the computer plays. Its aiState turns into a held direction: 1
            // holds forward and 2 holds back.
            press = think(f);
            hold = f.aiState == 1 ? forward : f.aiState == 2 ? back : 0;
        }
        // the directions pressed last, for the moves of the help pages
        int key = (press & back) != 0 ? 0 : (press & 0x1004) != 0 ? 1 : (press & forward) != 0 ? 2 : (press & 0x8100) != 0 ? 3 : 8;
        if (key != 8) {
            f.inputHistory[0] = f.inputHistory[1];
            f.inputHistory[1] = (byte) key;
            f.comboTimer = 15;
        }
        if ((press & 0x10020) != 0) {
            f.hitCount++;
            f.comboTimer = 15;
        }
        // After 15 ticks with no new direction or attack press, the recorded directions and the
        // attack tap count are cleared.
        if (f.comboTimer > 0 && --f.comboTimer == 0) {
            f.inputHistory[0] = f.inputHistory[1] = 8;
            f.hitCount = 0;
        }
        // A fighter responds to input only when alive, on the ground, and in a row up to
        // ROW_CROUCH. Attacks, hits, blocks and knockdowns play out before control returns.
        if (f.health > 0 && f.airborne == 0 && f.frame.state[1] <= ROW_CROUCH) {
            f.facingDir = (byte) (f.opponent.originX >= f.originX ? 1 : -1);
            f.stepDir = 1;
            // holding back blocks
            f.defending = (byte) ((hold & back) != 0 ? 1 : 0);
            if ((press & 0x10020) != 0) {
                startMove(f, moveFor(f));
            } else if ((press & 0x1004) != 0) {
                f.airborne = 1;
                // Holding forward or back jumps 3 pixels per tick that way. The upward speed of 12
                // loses 1 each tick, so the fighter rises 78 pixels and lands about 25 ticks
                // later.
                f.velocity[0] = (short) ((hold & forward) != 0 ? 3 : (hold & back) != 0 ? -3 : 0);
                f.velocity[1] = -12;
                setRow(f, ROW_JUMP);
            } else if ((hold & 0x8100) != 0) {
                setRow(f, ROW_CROUCH);
            } else if ((hold & (forward | back)) != 0) {
                setRow(f, ROW_WALK);
                // Walking while holding back reverses the frame's step, so the fighter backs away
                // while blocking.
                f.stepDir = (byte) (f.defending != 0 ? -1 : 1);
            } else {
                setRow(f, ROW_IDLE);
            }
        }
        if (f.airborne != 0) {
            f.originX += f.facingDir * f.velocity[0];
            f.originY += f.velocity[1]++;
            if (f.originY >= screenHeight - 30) {
                f.originY = (short) (screenHeight - 30);
                f.airborne = 0;
                if (f.frame.state[1] == ROW_JUMP) {
                    setRow(f, ROW_IDLE);
                }
            }
        } else {
            // On the ground, the current frame's spriteX moves the fighter, in the facing
            // direction and scaled by stepDir.
            f.originX += f.facingDir * f.stepDir * f.frame.spriteX;
        }
        // Keeps the origin 30 pixels inside each edge.
        f.originX = (short) Math.max(30, Math.min(screenWidth - 30, f.originX));
        if (f.frame.state[2] > 0 && ++f.frameTick >= f.frame.state[2]) {
            f.frameTick = 0;
            f.hitProcessed = 0;
            // state[2] is the number of ticks a frame lasts, and 0 holds the frame. Each new frame
            // may land a hit again, so hitProcessed is reset.
            f.frame.advance(f.frame.spriteZ);
        }
    }

    // the computer's keys: it thinks faster, attacks and blocks more often with a higher difficulty
    private int think(FighterState f) {
        if (--f.aiTimer > 0) {
            return 0;
        }
        // The computer decides every max(4, 16 - 3 * difficulty) ticks. For example, difficulty 2
        // gives every 10 ticks and difficulty 4 or more every 4.
        f.aiTimer = (byte) Math.max(4, 16 - 3 * difficulty);
        f.aiState = 0;
        int roll = random.nextInt(100), distance = Math.abs(f.opponent.originX - f.originX);
        if (f.opponent.frame.state[11] > 0 || f.opponent.sprite != null) {
            // While the opponent has a live hit box or a thrown effect, the computer holds back to
            // block with chance 30 + 15 * difficulty percent.
            f.aiState = (byte) (roll < 30 + 15 * difficulty ? 2 : 0);
        } else if (distance > 110) {
            if (roll < 15) {
                // the first move of its help page
                int page = CHARACTER_PAGE[f.character];
                f.inputHistory[0] = MOVE_KEYS[page * 6];
                f.inputHistory[1] = MOVE_KEYS[page * 6 + 1];
                // Setting the history and three taps means moveFor matches the page's first move,
                // whether that move needs two directions or three quick presses.
                f.hitCount = 3;
                return 0x10000;
            }
            f.aiState = 1;
        } else if (roll < 40 + 10 * difficulty) {
            return 0x10000;
        } else if (roll < 60) {
            f.aiState = 2;
        } else if (roll < 70) {
            return 0x1000;
        }
        return 0;
    }

    private int moveFor(FighterState f) {
        int page = CHARACTER_PAGE[f.character];
        for (int j = 0; j < pageLineCount[page]; j++) {
            int first = MOVE_KEYS[page * 6 + j * 2];
            // An entry whose first key is 8 needs three quick attack presses; any other entry
            // needs its two directions as the last two recorded.
            if (first == 8 ? f.hitCount >= 3 : f.inputHistory[0] == first && f.inputHistory[1] == MOVE_KEYS[page * 6 + j * 2 + 1]) {
                // For example, character 3 uses page 4, whose texts start at 53. Its moves are
                // rows 9 + 9 + j, so 18 and 19.
                return ROW_SPECIAL + pageTextStart[page] - pageTextStart[0] + j;
            }
        }
        return ROW_ATTACK;
    }

    private void startMove(FighterState f, int row) {
        setRow(f, row);
        // Only a special move clears the history and taps. A plain attack keeps them, so the next
        // press can still finish a special.
        if (row != ROW_ATTACK) {
            f.inputHistory[0] = f.inputHistory[1] = 8;
            f.hitCount = 0;
        }
        // a negative damage throws the effect of that row
        if (f.frame.state[17] < 0 && f.sprite == null) {
            // A fighter has at most one thrown effect. It starts at the hit box offset (state[7]
            // and state[8]), mirrored by facing.
            f.sprite = spawnEffect(-f.frame.state[17], f.originX + f.facingDir * f.frame.state[7], f.originY + f.frame.state[8], f.facingDir, f);
        }
    }

    private void setRow(FighterState f, int row) {
        // The row is only set when it changes, so holding a direction does not restart the
        // animation every tick.
        if (f.frame.state[1] != row) {
            f.frame.setFrameTable(firstTable, row);
            f.frameTick = 0;
            f.hitProcessed = 0;
        }
    }

    static void updateBoxes(FighterState f) {
        byte[] s = f.frame.state;
        // Facing left mirrors each box about the origin. For example, with origin 100, offset 10
        // and width 30, the box is 110 to 140 facing right and 60 to 90 facing left.
        f.hurtLeft = (short) (f.facingDir > 0 ? f.originX + s[3] : f.originX - s[3] - s[5]);
        f.hurtRight = (short) (f.hurtLeft + s[5]);
        f.hurtTop = (short) (f.originY + s[4]);
        f.hurtBottom = (short) (f.hurtTop + s[6]);
        f.hitLeft = (short) (f.facingDir > 0 ? f.originX + s[7] : f.originX - s[7] - s[11]);
        f.hitRight = (short) (f.hitLeft + s[11]);
        f.hitTop = (short) (f.originY + s[8]);
        f.hitBottom = (short) (f.hitTop + s[16]);
    }

    // a hit lands where the box overlaps d's hurt box; a block lets a quarter of the damage through
    boolean strike(int left, int top, int right, int bottom, FighterState d, int damage) {
        // Edges are half-open, so boxes that only touch do not hit. A fighter with no health left
        // takes no further hits.
        if (left >= d.hurtRight || d.hurtLeft >= right || top >= d.hurtBottom || d.hurtTop >= bottom || d.health == 0) {
            return false;
        }
        boolean blocked = d.defending != 0 && d.airborne == 0;
        // A block counts only on the ground. The blocked damage is rounded up, so 10 becomes 3.
        d.health = (short) Math.max(0, d.health - (blocked ? (damage + 3) / 4 : damage));
        d.frame.setFrameTable(firstTable, d.health == 0 ? ROW_DOWN : blocked ? ROW_BLOCK : ROW_HIT);
        d.frameTick = 0;
        // The spark or block effect appears at the centre of the overlap and has no owner.
        spawnEffect(blocked ? EFFECT_BLOCK : EFFECT_SPARK, (Math.max(left, d.hurtLeft) + Math.min(right, d.hurtRight)) / 2,
            (Math.max(top, d.hurtTop) + Math.min(bottom, d.hurtBottom)) / 2, 1, null);
        return true;
    }

    private Sprite spawnEffect(int row, int x, int y, int dir, FighterState owner) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                Sprite e = new Sprite();
                e.frame.setFrameTable(secondTable, row);
                e.projX = (short) x;
                e.projY = (short) y;
                e.facingDir = (byte) dir;
                e.nextState = owner;
                return effects[i] = e;
            }
        }
        // When all slots are full nothing is thrown and the owner's sprite stays null, so a later
        // special can try again.
        return null;
    }

    private void updateEffects() {
        for (int i = 0; i < effects.length; i++) {
            Sprite e = effects[i];
            if (e == null) {
                continue;
            }
            byte[] s = e.frame.state;
            e.projX += e.facingDir * e.frame.spriteX;
            e.projY += e.frame.spriteY;
            // An effect ends when it goes more than 20 pixels off either side, when it deals
            // damage, or when its frame runs out with a next-frame index of 0.
            boolean done = e.projX < -20 || e.projX > screenWidth + 20;
            // Only effects whose row has positive damage in s[5] can strike, and they strike the
            // owner's opponent.
            if (s[5] > 0 && strike(e.projX - s[3] / 2, e.projY - s[4] / 2, e.projX + s[3] / 2, e.projY + s[4] / 2, e.nextState.opponent, s[5])) {
                done = true;
            } else if (s[2] > 0 && ++e.frameTick >= s[2]) {
                e.frameTick = 0;
                done |= e.frame.spriteZ == 0;
                if (!done) {
                    e.frame.advance(e.frame.spriteZ);
                }
            }
            if (done) {
                effects[i] = null;
                // Clearing the owner's link lets that fighter throw again.
                if (e.nextState != null && e.nextState.sprite == e) {
                    e.nextState.sprite = null;
                }
            }
        }
    }

    private void endMatch() {
        fightPhase = 3;
        phaseTicks = 150;
        if (fighter2.roundsWon == 2) {
            // game over; the record stays
            resultText = texts[106];
            return;
        }
        defeated[fighter2.character] = 1;
        fighter1.progress++;
        // The win is worth 1000 plus 10 per remaining health point. For example, 60 health adds
        // 1600.
        score += 1000 + 10 * fighter1.health;
        stageIndex = 0;
        // stageIndex becomes the first opponent in the order not yet beaten, and 12 means every
        // opponent is beaten.
        while (stageIndex < 12 && (defeated[opponentOrder[stageIndex]] & 1) != 0) {
            stageIndex++;
        }
        resultText = texts[30] + " " + texts[14] + score;
        // The record layout is: 14 holds character + 1 with the palette in bits 8 and up; 15
        // progress; 16 difficulty with settings[0] in bits 8 and up; 17 stageIndex; 18 to 29 the
        // opponent order; 30 to 42 the defeated flags.
        savedData[14] = fighter1.character + 1 | fighter1.palette << 8;
        savedData[15] = fighter1.progress;
        savedData[16] = difficulty | settings[0] << 8;
        savedData[17] = stageIndex;
        for (int i = 0; i < 13; i++) {
            savedData[30 + i] = defeated[i];
            if (i < 12) {
                savedData[18 + i] = opponentOrder[i];
            }
        }
        if (stageIndex == 12) {
            // the last opponent is beaten: the ending, and the record is cleared
            phaseTicks = 300;
            // The zeros are saved below, so after the ending there is no game to resume.
            for (int i = 0; i < savedData.length; i++) {
                savedData[i] = 0;
            }
        }
        saveRecord();
    }

    private void leaveFight() {
        // Hides both fighter sprites. Fighter 1 is unmirrored, and fighter 2 is left mirrored for
        // its next appearance.
        clearSpriteFlags(fighterSprites[0], 6);
        clearSpriteFlags(fighterSprites[1], 2);
        setSpriteFlags(fighterSprites[1], 4);
        reset();
        GameMenu.loadTrack(0);
        GameMenu.startPlayback();
        mode = 0;
        menuStep = selection = counter = 0;
        // on to the next opponent, or back to the main menu
        menuState = fighter1.roundsWon == 2 && stageIndex < 12 ? 4 : 7;
    }
}

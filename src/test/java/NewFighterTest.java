/*
 * Runs the real game inside MicroEmulator's headless host and checks the canvas's fields after
 * simulated key presses, covering menus, fights, hit boxes, the record store and the portal
 * request. startMidlet launches it once and keeps its canvas in a static field that every test
 * shares. Before each test, toMainMenu drives that canvas back to an idle main menu. The helpers
 * all rest on waitFor, which polls a condition every 20 ms and may act on each poll. Tests run in
 * name order, so the record written by t03 is the one t04 compares against.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

// The real MIDlet runs in MicroEmulator's headless host; each test drives it with key presses from the main menu.
// The exit test ends the MIDlet, so it runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewFighterTest {
    /**
     * Key codes the canvas receives for the arrows, fire and the two soft keys; digit keys are
     * sent as their char codes, so '6' is 54.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final String PORTAL = "MIDlet requests that the device handle the following URL: http://portal.example/gamecms/go/jpgd";
    /**
     * A Vector, because the emulator's listener adds to it from another thread while tests read
     * it.
     */
    static final Vector<String> hostMessages = new Vector<>();
    static FightCanvas game;

    @BeforeClass
    public static void startMidlet() {
        // The listener is registered before launch so that no host message is missed, the portal
        // request among them.
        Message.addListener((level, title, text, error) -> hostMessages.add(text));
        // A 240x320 device; with the system class loader the MIDlet's classes are the same ones
        // this test sees, so GameMenu.game is readable here.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "NewFighter"});
        waitFor(() -> GameMenu.game != null);
        game = GameMenu.game;
    }

    @Before
    public void toMainMenu() {
        // A running fight is ended by zeroing the player's health, and character select is left
        // with the left soft key; each poll repeats this until the idle main menu shows with no
        // transition running.
        waitFor(() -> {
            if (game.mode == 1 && game.fightPhase == 1) {
                game.fighter1.health = 0;
            } else if (game.mode == 0 && game.menuState == 4 && game.menuStep == 1) {
                press(LEFT_SOFT);
            }
            return game.phase == 0 && game.mode == 0 && game.menuState == 1 && game.transitionState == -1;
        });
    }

    static void waitFor(BooleanSupplier condition) {
        // Each call gets 90 seconds, then fails with "timed out"; the condition is re-run every 20
        // ms, so any press it makes is repeated on each poll.
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // one press, seen by one tick
    static void press(int key) {
        // Press and release come at once, so no held-key behaviour such as startFight's alternate
        // colours is triggered.
        game.keyPressed(key);
        game.keyReleased(key);
        sleep(80);
    }

    static void chooseMenuItem(int item) {
        // One RIGHT per poll until the item is selected; the seven items form a ring, so any index
        // 0 to 6 is reached.
        waitFor(() -> {
            if (game.selection == item) {
                return true;
            }
            press(RIGHT);
            return false;
        });
        press(FIRE);
    }

    // a new game with the fighter right of the first; held fire picks the alternate colours
    static void startFight(boolean alternateColours) {
        chooseMenuItem(0);
        waitFor(() -> game.menuState == 4 && game.menuStep == 1);
        press(RIGHT);
        // Fire is held 600 ms for the alternate colours and released at once otherwise.
        game.keyPressed(FIRE);
        sleep(alternateColours ? 600 : 0);
        game.keyReleased(FIRE);
        waitFor(() -> game.mode == 1);
    }

    static int[] storedRecord() throws Exception {
        // Record 1 holds 43 ints written in order; with false as the second argument the store is
        // not created, so this needs a saved record.
        RecordStore store = RecordStore.openRecordStore("NewFighter", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        int[] record = new int[43];
        for (int i = 0; i < record.length; i++) {
            record[i] = in.readInt();
        }
        store.closeRecordStore();
        return record;
    }

    @Test
    public void t01_bootReachesTheMainMenuAndItsItemsWalkInARing() {
        assertEquals(0, game.selection);
        assertEquals("开始游戏", game.texts[6]);
        assertEquals(game.texts[32], game.leftLabel);
        press(RIGHT);
        assertEquals(1, game.selection);
        press(LEFT);
        // Two LEFT presses from 1 wrap past 0 to 6, and '6' then brings the selection back to 0.
        press(LEFT);
        assertEquals(6, game.selection);
        press('6');
        assertEquals(0, game.selection);
    }

    @Test
    public void t02_newGamePicksAFighterAndStartsTheFight() {
        startFight(false);
        assertEquals(1, game.fighter1.character);
        assertEquals(0, game.fighter1.palette);
        assertEquals(1, game.fighter1.controller);
        assertEquals(0, game.fighter2.controller);
        assertEquals(game.opponentOrder[game.stageIndex], game.fighter2.character);
        assertSame(game.fighter2, game.fighter1.opponent);
        assertEquals(100, game.fighter2.health);
    }

    @Test
    public void t03_wonMatchMarksTheOpponentBeatenAndStoresTheRecord() throws Exception {
        startFight(true);
        int opponent = game.fighter2.character;
        waitFor(() -> {
            // Each poll during the fight keeps the player healthy, leaves the opponent on 1 point
            // and puts the player 60 units to the left of it, so fire lands the winning hit.
            if (game.mode == 1 && game.fightPhase == 1) {
                game.fighter1.health = 100;
                game.fighter2.health = 1;
                game.fighter1.originX = (short) (game.fighter2.originX - 60);
                press(FIRE);
            }
            return game.mode == 0 && game.menuState == 4;
        });
        assertEquals(1, game.defeated[opponent]);
        assertEquals(1, game.fighter1.progress);
        int[] record = storedRecord();
        // 2 | 1 << 8 is 258; in t06 a low value of 5 gives character 4, so a low value of 2
        // matches character 1.
        assertEquals(2 | 1 << 8, record[14]);
        assertEquals(1, record[15]);
        assertEquals(1, record[30 + opponent]);
        // the stored stage is the next opponent, not beaten yet
        assertEquals(0, record[30 + record[18 + record[17]]] & 1);
        // character select goes straight on to the next opponent
        waitFor(() -> game.menuStep >= 3);
        assertNotEquals(opponent, game.fighter2.character);
    }

    @Test
    public void t04_lostMatchReturnsToTheMenuAndKeepsTheRecord() throws Exception {
        // Both copies are taken before the fight, so equal arrays at the end show that a loss
        // changes neither the record in memory nor the stored one.
        int[] saved = game.savedData.clone();
        int[] stored = storedRecord();
        startFight(false);
        // the timer decides a round by health
        waitFor(() -> game.fightPhase == 1);
        game.fighter1.health = 40;
        game.fighter2.health = 60;
        // With one tick left the timer ends the round, and 60 against 40 gives it to the opponent.
        game.roundTime = 1;
        waitFor(() -> game.fightPhase == 2);
        assertEquals(0, game.fighter1.roundsWon);
        assertEquals(1, game.fighter2.roundsWon);
        // the computer finishes the second round
        waitFor(() -> game.fightPhase == 1);
        game.fighter1.health = 1;
        waitFor(() -> game.mode == 0);
        waitFor(() -> game.menuState == 1);
        assertEquals(2, game.fighter2.roundsWon);
        assertArrayEquals(saved, game.savedData);
        assertArrayEquals(stored, storedRecord());
    }

    @Test
    public void t05_hitLandsOnlyWhereTheBoxesOverlapAndABlockCutsTheDamage() {
        FighterState defender = game.fighter2;
        // Resetting and recomputing the boxes puts the defender's boxes back at its origin before
        // any strike is tested.
        FightCanvas.resetFighterState(defender);
        FightCanvas.updateBoxes(defender);
        int x = defender.originX, y = defender.originY;
        // This rectangle ends 40 units left of the origin, so it misses and the health stays at
        // 100; the next one overlaps and takes the full 8 (100 to 92), while blocking cuts the
        // same strike to 2 (92 to 90).
        assertFalse(game.strike(x - 120, y - 100, x - 40, y - 70, defender, 8));
        assertEquals(100, defender.health);
        assertTrue(game.strike(x - 40, y - 100, x + 10, y - 70, defender, 8));
        assertEquals(92, defender.health);
        defender.defending = 1;
        assertTrue(game.strike(x - 40, y - 100, x + 10, y - 70, defender, 8));
        assertEquals(90, defender.health);
    }

    @Test
    public void t06_savedRecordIsShownAndContinuesTheRun() {
        // no record: only back works
        game.savedData[14] = 0;
        // With slot 14 at 0 there is no record, so fire leaves the screen open and only back
        // leaves it.
        chooseMenuItem(3);
        waitFor(() -> game.menuState == 6);
        press(FIRE);
        assertEquals(6, game.menuState);
        press(LEFT_SOFT);
        waitFor(() -> game.menuState == 1);
        // a stored record is read back as at a restart, shown and continued
        int[] record = new int[43];
        // 5 in slot 14 stands for character 4, slot 15 holds the progress and slot 17 picks entry
        // 2 of an order in which opponent i is character i.
        record[14] = 4 + 1;
        record[15] = 2;
        record[17] = 2;
        for (int i = 0; i < 12; i++) {
            record[18 + i] = i;
        }
        record[30] = record[31] = 1;
        record[34] = 2;
        System.arraycopy(record, 0, game.savedData, 0, 43);
        // Save, clear the two key slots and load, as at a restart; equal arrays show that the
        // record survived the round trip.
        game.saveRecord();
        game.savedData[14] = game.savedData[15] = 0;
        game.loadRecord();
        assertArrayEquals(record, game.savedData);
        chooseMenuItem(3);
        waitFor(() -> game.menuState == 6);
        assertEquals(4, game.fighter1.character);
        assertEquals(2, game.fighter1.progress);
        press(FIRE);
        waitFor(() -> game.mode == 1);
        assertEquals(4, game.fighter1.character);
        assertEquals(0, game.defeated[game.fighter2.character] & 1);
    }

    @Test
    public void t07_optionsSwitchTheMusicOffAndOn() {
        chooseMenuItem(2);
        waitFor(() -> game.menuState == 5);
        // DOWN and fire set settings[3] to 0; '2' and fire make it positive again.
        press(DOWN);
        press(FIRE);
        assertEquals(0, game.settings[3]);
        press('2');
        press(FIRE);
        assertTrue(game.settings[3] > 0);
        press(LEFT_SOFT);
        waitFor(() -> game.menuState == 1);
    }

    @Test
    public void t08_helpPagesTurnAndLeave() {
        chooseMenuItem(4);
        waitFor(() -> game.menuState == 8);
        // LEFT lands on page 10 and two RIGHT presses land on 1, so the page counter wraps at both
        // ends.
        press(LEFT);
        assertEquals(10, game.counter);
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, game.counter);
        press(RIGHT_SOFT);
        waitFor(() -> game.menuState == 1);
    }

    @Test
    public void t09_aboutShowsTheWrappedTextAndLeaves() {
        chooseMenuItem(5);
        waitFor(() -> game.menuState == 9);
        // The about text is wrapped into several message lines, and the first of them begins
        // texts[98].
        assertTrue(game.messageIds[1] - game.messageIds[0] > 1);
        assertTrue(game.texts[98].startsWith(game.messages[game.messageIds[0]]));
        press(RIGHT_SOFT);
        waitFor(() -> game.menuState == 1);
    }

    @Test
    public void t10_moreGamesRequestsThePortalAndAnyKeyReturns() {
        hostMessages.clear();
        chooseMenuItem(1);
        waitFor(() -> game.moreGamesHandler.active && Display.getDisplay(game.fighter).getCurrent() == game.moreGamesHandler);
        waitFor(() -> hostMessages.contains(PORTAL));
        // The key goes straight to the more-games screen, because press() sends keys only to the
        // canvas.
        game.moreGamesHandler.keyPressed(FIRE);
        waitFor(() -> Display.getDisplay(game.fighter).getCurrent() == game);
        assertFalse(game.moreGamesHandler.active);
        // The menu still answers keys after the return.
        press(RIGHT);
        assertEquals(1, game.selection);
    }

    @Test
    public void t11_pauseHoldsTheGameAndResumeGoesOn() {
        int selection = game.selection;
        game.fighter.pauseApp();
        // While paused, the press changes nothing for 200 ms; after startApp the selection moves
        // on by one, wrapping at 7.
        press(RIGHT);
        sleep(200);
        assertEquals(selection, game.selection);
        game.fighter.startApp();
        waitFor(() -> game.selection == (selection + 1) % 7);
    }

    @Test
    public void t12_exitRequestsThePortalAndEndsTheMidlet() {
        hostMessages.clear();
        chooseMenuItem(6);
        waitFor(() -> hostMessages.contains(PORTAL));
        // The exit item requests the portal first, then the host no longer has this game as its
        // current MIDlet.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != game.fighter);
    }
}

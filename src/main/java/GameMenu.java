/*
 * Static menu, loading and music logic that runs against the FightCanvas held in `game`. Every
 * method except the music helpers reads and writes that canvas's fields directly, so `game` must
 * be assigned before any other member is called. runLoadingStep and runGameState are meant to be
 * called once per frame: each call does one step chosen by the counters loadStep, menuState and
 * menuStep, then advances them, so loading, the main menu and character selection are spread over
 * many frames. Music uses one shared Player: loadTrack or loadTitleMusic creates and prefetches
 * it, startPlayback sets its volume and loops it, and stopMusic or stopAudio stop and close it.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class GameMenu {
    /**
     * The single MIDI player shared by all music methods. It is null when nothing is loaded, is
     * replaced by loadTrack and loadTitleMusic, and is set back to null by releasePlayer after it
     * is closed.
     */
    private static Player player;

    static int selectedIndex;

    static int trackIndex;

    /**
     * Four sound slot ids, where -1 marks a slot that holds nothing; menu state 7 releases slot 0
     * through game.releaseSound and marks it -1 again.
     */
    private static int[] slotIds = {-1, -1, -1, -1};

    /**
     * Seven main menu labels indexed by game.selection in menu state 1, whose left/right handling
     * wraps over 0..6. Index i is the label shown for the action in switch case i there.
     */
    private static String[] menuItems;

    /**
     * Twelve MIDI resource names; loadTrack indexes this by its slot argument and loadTitleMusic
     * always uses entry 0. Each name gets a "/" prefix, so it is looked up at the root of the
     * application's resources.
     */
    private static String[] trackFiles;

    /**
     * The canvas that holds all game and menu state. Every method below except releasePlayer reads
     * it, and drawTitleScreen has no exception handler, so a null value fails there.
     */
    public static FightCanvas game;

    static {
        // Runs once when the class is loaded, so both tables are ready before any menu frame reads
        // them.
        menuItems = new String[]{
            "\u5f00\u59cb\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u529f\u80fd\u9009\u9879", "\u6392\u884c\u699c", "\u5e2e\u52a9",
            "\u5173\u4e8e", "\u9000\u51fa"};
        trackFiles = new String[]{
            "bgm_ryu.mid", "bgm_honda.mid", "bgm_blanka.mid", "bgm_guile.mid", "bgm_ken.mid", "bgm_chunli.mid", "bgm_zangief.mid",
            "bgm_dhalsim.mid", "bgm_bison.mid", "bgm_sagat.mid", "bgm_balrog.mid", "bgm_vega.mid"};
    }

    /**
     * Returns null whatever the player field holds, so it gives callers no access to the loaded
     * player.
     */
    public static Player getPlayer()
    {
        return null;
    }

    public static void clearState()
    {
    }

    /**
     * Starts the prefetched player looping at a volume taken from game.settings[3]. It expects
     * loadTrack or loadTitleMusic to have run first; if player is null, the call throws inside the
     * try, the exception is caught, and nothing plays.
     */
    public static void startPlayback()
    {
        // A sound setting of 0 means music is off, so the player is left untouched and stays
        // silent.
        if(game.settings[3] == 0)
            return;
        try
        {
            ((VolumeControl)player.getControl("VolumeControl")).setLevel(20 * game.settings[3]);
            // A loop count of -1 tells the MMAPI player to repeat the track until it is stopped.
            player.setLoopCount(-1);
            player.start();
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Replaces the current player with one for trackFiles[slot] and prefetches it, but does not
     * start it. The slot must be in 0..11. An out-of-range slot or a missing resource makes the
     * first try fail and leaves player null; prefetch then throws on null, and the second catch
     * returns quietly.
     */
    public static void loadTrack(int slot)
    {
        try
        {
            // The old player is stopped and closed first, so only one player holds the MIDI device
            // at a time.
            releasePlayer();
            player = Manager.createPlayer(game.getClass().getResourceAsStream("/" + trackFiles[slot]), "audio/midi");
        }catch(Exception e)
        {
            // Clearing the field on failure means startPlayback and releasePlayer see "no player"
            // and not a half-built one.
            player = null;
        }
        try
        {
            // Prefetching acquires resources ahead of time so that startPlayback can begin sound
            // with less delay.
            player.prefetch();
        }
        catch(Exception e)
        {
            return;
        }
    }

    public static void stopMusic()
    {
        releasePlayer();
    }

    /**
     * Performs one loading step per call, chosen by game.loadStep, and advances the counter. Steps
     * run 0, 1, 2, 3, 4, 5, 7, 9, 10 and then a final reset: steps 5 and 7 each add 2, so 6 and 8
     * are skipped. Any exception leaves loadStep unchanged, so the same step runs again on the
     * next call.
     */
    public static void runLoadingStep()
    {
        try
        {
            if(game.loadStep == 0)
            {
                // Step 0 does no loading; it only moves both counters forward. Over a full run,
                // menuState is increased at steps 0, 3, 4 and 5, four times in all.
                game.loadStep++;
                game.menuState++;
            } else
            if(game.loadStep == 1)
            {
                // Text buffers are allocated before layoutMessages, which runs right after them in
                // the same step.
                game.lineBuffer = new int[3][20];
                game.cellBuffer = new int[4][20];
                game.layoutMessages();
                game.allocateLayers(16);
                game.loadStep++;
            } else
            if(game.loadStep == 2)
            {
                // Two graphics and two tables are loaded by numeric resource id; the ids are
                // passed through to the canvas unchanged.
                game.firstGraphic = game.loadGraphic(3820);
                game.secondGraphic = game.loadGraphic(3818);
                game.firstTable = game.loadTable(3768);
                game.secondTable = game.loadTable(3769);
                game.loadStep++;
            } else
            if(game.loadStep == 3)
            {
                // All menu timers are zeroed together so that no countdown left from earlier play
                // carries into the new session.
                game.idleTicks = game.blinkTicks = game.fadeTicks = game.delayTicks = game.waitTicks = game.pauseTicks = 0;
                game.loadStep++;
                game.menuState++;
            } else
            if(game.loadStep == 4)
            {
                // Both fighters are reset first and then linked to each other as opponents, so
                // each one's opponent reference points at a freshly reset fighter.
                FightCanvas.resetFighterState(game.fighter1);
                FightCanvas.resetFighterState(game.fighter2);
                game.fighter1.opponent = game.fighter2;
                game.fighter2.opponent = game.fighter1;
                game.loadStep++;
                game.menuState++;
            } else
            if(game.loadStep == 5)
            {
                game.allocateSprites(64);
                game.allocateEffects(50);
                // The double increment jumps from 5 to 7, skipping step 6.
                game.loadStep++;
                game.loadStep++;
                game.menuState++;
            } else
            if(game.loadStep == 7)
            {
                game.allocateSounds(16);
                game.loadStep++;
                // Again a double increment, from 7 to 9, skipping step 8.
                game.loadStep++;
            } else
            if(game.loadStep == 9)
            {
                // Sets the frame delay to 20 and adds 9 to loadProgress in a single step.
                game.frameDelay = 20;
                game.loadProgress += 9;
                game.loadStep++;
                try
                {
                    // The extra image is optional: a failed load is caught and ignored, and
                    // loading still continues.
                    game.extraImage = Image.createImage("/zzz.png");
                }
                catch(Exception e)
                {
                }
            } else
            if(game.loadStep == 10)
            {
                game.loadStep++;
            } else
            {
                // Any other value, normally 11 after step 10, ends loading: loadStep returns to 0
                // and every phase, mode and menu counter is cleared, so the next frame starts from
                // menu state 0.
                game.loadStep++;
                game.loadStep = 0;
                game.phase = 0;
                game.mode = 0;
                game.menuState = 0;
                game.menuStep = 0;
                game.loadIndex = 0;
                game.pendingState = 0;
                System.gc();
            }
        }catch(Exception e) { }
        // Garbage collection is requested after every step, whether it succeeded or not, to free
        // memory between the large allocations.
        System.gc();
    }

    /**
     * Draws one help page per frame, chosen by game.counter in 0..10, and places key-icon sprites
     * over the gaps in each line's hint text. Pressing key mask 0x40000 leaves the page instead of
     * drawing it.
     */
    public static void drawTitleScreen()
    {
        // Soft key labels are reset only when they differ, which avoids calling setSoftKeys on
        // every frame.
        if(!game.rightLabel.equals(game.texts[3]) || !game.leftLabel.equals(""))
        {
            game.setCommandListener(null);
            game.leftLabel = "";
            game.rightLabel = game.texts[3];
            game.labelsChanged = true;
            game.setSoftKeys(game.leftLabel, game.rightLabel);
        }
        if(game.pressedKeys(0x40000) != 0)
        {
            // On leaving, the page number is kept in selection, counter is cleared, pendingState
            // is set to 7, and flags 0x1002 are cleared on the first seven page sprites, the same
            // flags set below when icons are placed.
            game.selection = game.counter;
            game.counter = 0;
            game.pendingState = 7;
            for(int i = 0; i < 7; i++)
                game.clearSpriteFlags(game.pageSprites[i], 0x1002);

            return;
        }
        // Positions use a 240-unit reference scaled to the real screen: 24 * screenHeight / 240 is
        // 32 on a 320-pixel-high screen, and 15 is then subtracted.
        game.drawText(0, 24 * game.screenHeight / 240 - 15, 0xffffff, game.texts[124], 10);
        game.drawText(0, 48 * game.screenHeight / 240, 0xffff00, game.pageTitles[game.pageTitleIndex[game.counter]], 10);
        // First hint text index for each of the eleven pages; line j of page p reads
        // texts[hintTextStart[p] + j]. For example, page 2 starts at texts[76].
        int hintTextStart[] = {
            71, 74, 76, 78, 80, 82, 84, 86, 89, 92,
            95
        };
        // Two icon animation ids per line and six per page, so a page holds at most three icon
        // lines. The value 8 means that line has no icons.
        byte hintKeyIcons[] = {
            3, 2, 2, 3, 3, 0, 8, 8, 0, 2,
            8, 8, 8, 8, 0, 2, 8, 8, 8, 8,
            3, 1, 8, 8, 0, 2, 3, 1, 8, 8,
            3, 2, 0, 2, 8, 8, 3, 1, 8, 8,
            8, 8, 0, 2, 0, 2, 8, 8, 3, 1,
            3, 1, 0, 2, 3, 2, 3, 2, 2, 3,
            0, 2, 0, 2, 3, 1
        };
        int i = 0;
        int gapX[] = new int[2];
        int iconX[] = new int[2];
        // Each line takes 44 pixels: its description is drawn at 76 scaled units plus j * 44, and
        // its hint is drawn 20 pixels lower.
        for(int j = 0; j < game.pageLineCount[game.counter]; j++)
        {
            game.drawText(24 * game.screenWidth / 240, 76 * game.screenHeight / 240 + j * 44, 0xffffff, game.texts[game.pageTextStart[game.counter] + j], 0);
            game.drawText(12 * game.screenWidth / 240, 76 * game.screenHeight / 240 + j * 44 + 20, 0xffffff, game.texts[hintTextStart[game.counter] + j], 1);
            if(hintKeyIcons[(game.counter * 3 << 1) + (j << 1)] != 8)
            {
                gapX[0] = gapX[1] = i = 0;
                // locate the gaps of two spaces where the key icons are placed
                for(int k = 2; k < game.texts[hintTextStart[game.counter] + j].length(); k++)
                    if(!game.texts[hintTextStart[game.counter] + j].regionMatches(true, k, " ", 0, 1) && game.texts[hintTextStart[game.counter] + j].regionMatches(true, k - 2, "  ", 0, 2))
                    {
                        // A character k that is not a space, with spaces at k-2 and k-1, ends a
                        // double-space gap. Its x is the left margin, plus the offset that centres
                        // the whole hint, plus the width of the text before k-1, minus 12 plus 4.
                        // gapX holds two entries, so a hint may contain at most two such gaps.
                        gapX[i] = 12 * game.screenWidth / 240;
                        gapX[i] += (game.screenWidth - game.textWidth(game.texts[hintTextStart[game.counter] + j], 0, game.texts[hintTextStart[game.counter] + j].length(), 1)) / 2;
                        gapX[i] += game.textWidth(game.texts[hintTextStart[game.counter] + j], 0, k - 1, 1) - 12 + 4;
                        i++;
                    }

                // Both icon positions default to their own gaps. On pages 0 and 5 to 10, the pair
                // is moved around the first gap instead.
                iconX[0] = gapX[0];
                iconX[1] = gapX[1];
                if(game.counter == 0 || game.counter == 5 || game.counter == 6 || game.counter == 7 || game.counter == 8 || game.counter == 9 || game.counter == 10)
                {
                    iconX[0] = gapX[0] - 12;
                    iconX[1] = gapX[0];
                }
                // Line j owns sprites 2j and 2j+1. Both are placed from iconX[0], at offsets -24
                // and -4 (that is, +6-30 and +6-10), one scaled unit above the line's text.
                game.setSpritePosition(game.pageSprites[j << 1], iconX[0] + 6 - 30, 75 * game.screenHeight / 240 + 10 + j * 44);
                game.setSpriteAnimation(game.pageSprites[j << 1], hintKeyIcons[(game.counter * 3 << 1) + (j << 1)]);
                // Setting flags 0x1002 here pairs with the clear done on exit above.
                game.setSpriteFlags(game.pageSprites[j << 1], 0x1002);
                game.setSpritePosition(game.pageSprites[(j << 1) + 1], iconX[0] + 6 - 10, 75 * game.screenHeight / 240 + 10 + j * 44);
                game.setSpriteAnimation(game.pageSprites[(j << 1) + 1], hintKeyIcons[(game.counter * 3 << 1) + (j << 1) + 1]);
                game.setSpriteFlags(game.pageSprites[(j << 1) + 1], 0x1002);
            }
        }

        // The footer is drawn 24 pixels above the bottom edge, whatever the screen height.
        game.drawText(0, game.screenHeight - 24, 0xffffff, game.texts[117], 1);
    }

    /**
     * Main per-frame menu state machine, switched on game.menuState. State 0 loads assets over ten
     * calls, 1 runs the main menu, 2 sets up a fight, 3 exits, 4 runs character selection through
     * game.menuStep, 5 shows options, 6 resumes a saved game, 7 returns to the menu, and 8 and 9
     * hand off to other screens.
     */
    public static void runGameState()
    {
        // Twelve fighter names indexed by character id (0..11), the same range used by the
        // portrait and grid tables.
        String fighterNames[] = {
            "\u9686", "\u672C\u7530", "\u5E03\u5170\u5361", "\u53E4\u70C8", "\u80AF", "\u6625\u4E3D", "\u6851\u5409\u5C14\u592B", "\u8FBE\u9521\u5C14", "\u7EF4\u52A0", "\u6C99\u76D6\u7279", 
            "\u62DC\u68EE", "\u5DF4\u6D1B\u514B"
        };
        try
        {
            // Any Throwable, including running out of memory, is swallowed at the bottom. A
            // failing frame just stops part way, and its state is left as far as it got.
            switch(game.menuState)
            {
            case 0:
                System.gc();
                if(game.loadStep == 0)
                {
                    // Marking setup as done tells character selection's step 0 not to reload
                    // sprite sheets that this state is about to load.
                    game.needsSetup = true;
                    game.tempValue = 12;
                    // One pair of portrait handles per character, for palette column 0 and column
                    // 1.
                    game.portraits = new int[game.tempValue][2];
                    game.loadProgress++;
                    game.loadCount++;
                    game.loadStep++;
                } else
                if(game.loadStep == 1)
                {
                    // Unlike character selection's step 0, which loads one sheet per frame, this
                    // step loads every sheet in a single call.
                    game.beginSpriteLoading();
                    for(int i = 0; i < game.spriteSheets.length; i++)
                        game.loadSpriteSheet(i);

                    game.loadProgress++;
                    game.loadCount++;
                    game.loadStep++;
                } else
                if(game.loadStep == 2)
                {
                    // The menu background is fixed at the origin. Arrow sprites 13 and 14 get mode
                    // 2, and their flags differ only by 4 (4100 against 4096).
                    game.setSpriteAnchor(game.menuSprites[0], 0, 0);
                    game.setSpritePosition(game.menuSprites[0], 0, 0);
                    game.setSpriteFlags(game.menuSprites[0], 2);
                    game.spriteModes[game.menuSprites[13]] = 2;
                    game.spriteModes[game.menuSprites[14]] = 2;
                    game.setSpriteFlags(game.menuSprites[13], 4100);
                    game.setSpriteFlags(game.menuSprites[14], 4096);
                    game.loadProgress++;
                    game.loadCount++;
                    game.loadStep++;
                } else
                if(game.loadStep == 3)
                {
                    game.loadProgress++;
                    game.loadCount++;
                    game.loadStep++;
                    System.gc();
                } else
                if(game.loadStep == 4)
                {
                    // The canvas fields rowIndex and colIndex serve as the loop counters, going
                    // from the last character down to 0.
                    for(game.rowIndex = game.tempValue - 1; game.rowIndex >= 0; game.rowIndex--)
                    {
                        for(game.colIndex = 0; game.colIndex < 2; game.colIndex++)
                            game.portraits[game.rowIndex][game.colIndex] = game.loadPortrait(game.rowIndex, game.colIndex);

                    }

                    game.loadProgress++;
                    game.loadStep++;
                } else
                if(game.loadStep == 5)
                {
                    // Both fighter sprites start from character 0's first portrait as a
                    // placeholder and share one anchor. Only the right sprite gets flag 4.
                    game.fighterSprites[0] = game.createSprite(game.portraits[0][0]);
                    game.fighterSprites[1] = game.createSprite(game.portraits[0][0]);
                    game.clearSpriteFlags(game.fighterSprites[0], 2);
                    game.setSpriteAnchor(game.fighterSprites[0], 50 * game.screenWidth / 240, 100 * game.screenHeight / 240);
                    game.clearSpriteFlags(game.fighterSprites[1], 2);
                    game.setSpriteFlags(game.fighterSprites[1], 4);
                    game.setSpriteAnchor(game.fighterSprites[1], 50 * game.screenWidth / 240, 100 * game.screenHeight / 240);
                    game.loadProgress++;
                    game.loadCount++;
                    game.loadProgress++;
                    game.loadStep++;
                } else
                if(game.loadStep == 6)
                {
                    // Lays out twelve grid cells. Cells 0..7 form two rows of four, 27 pixels
                    // apart horizontally and 32 vertically, starting at i = (screenWidth - 135) /
                    // 2. With a 240-wide screen i is 52, so cell 5 lies at x 52 + 27 + 1 = 80 in
                    // the second row.
                    game.gridPositions = new int[12][2];
                    int i = (game.screenWidth - 135) / 2;
                    // For a 320-pixel-high screen, j = 320 - 100 + 16 = 236, the y of the top row.
                    int j = game.screenHeight - 75 * game.screenHeight / 240 + 16;
                    for(int k = 0; k < 8; k++)
                    {
                        game.gridPositions[k][0] = i + 27 * (k & 3) + 1;
                        game.gridPositions[k][1] = j + 32 * (k >> 2);
                    }

                    // Cells 8..11 add two columns to the right: 10 at (i+109, j), 9 at (i+109,
                    // j+32), 11 at (i+136, j) and 8 at (i+136, j+32). The cursor moves below
                    // follow this arrangement.
                    game.gridPositions[9][0] = game.gridPositions[10][0] = i + 108 + 1;
                    game.gridPositions[11][1] = game.gridPositions[10][1] = j;
                    game.gridPositions[9][1] = game.gridPositions[8][1] = j + 32;
                    game.gridPositions[11][0] = game.gridPositions[8][0] = i + 135 + 1;
                    game.loadStep++;
                } else
                if(game.loadStep == 7)
                {
                    game.selectedPortraits[0] = game.selectedPortraits[1] = -1;
                    // savedData[14] packs character + 1 into its low four bits and the palette
                    // from bit 8 up; 0 means there is no save. For example, 0x103 gives character
                    // 2 with palette 1.
                    if(game.savedData[14] != 0)
                    {
                        game.tempValue = game.savedData[14] & 0xf;
                        game.tempValue--;
                        game.selectedPortraits[0] = game.loadPortrait(game.tempValue, game.savedData[14] >> 8);
                    }
                    game.loadStep++;
                    game.loadProgress++;
                    game.loadCount++;
                } else
                if(game.loadStep == 8)
                {
                    if(!game.leftLabel.equals(game.texts[32]) || !game.rightLabel.equals(""))
                    {
                        game.setCommandListener(null);
                        game.leftLabel = game.texts[32];
                        game.rightLabel = "";
                        game.labelsChanged = true;
                        game.setSoftKeys(game.leftLabel, game.rightLabel);
                    }
                    game.loadProgress++;
                    game.loadStep++;
                    game.loadCount++;
                } else
                if(game.loadStep == 9)
                {
                    // Setup ends here: the main menu state comes next and loadStep is cleared for
                    // later use.
                    game.finishMenuSetup();
                    game.menuState++;
                    game.loadStep = 0;
                }
                break;

            // Main menu, redrawn each frame. Left and right move selection through 0..6 with
            // wrap-around, and the confirm key runs the action for the current index.
            case 1:
                game.menuActive = false;
                game.fightActive = false;
                if(!game.leftLabel.equals(game.texts[32]) || !game.rightLabel.equals(""))
                {
                    game.setCommandListener(null);
                    game.leftLabel = game.texts[32];
                    game.rightLabel = "";
                    game.labelsChanged = true;
                    game.setSoftKeys(game.leftLabel, game.rightLabel);
                }
                FightCanvas.reset();
                game.setSpriteFlags(game.menuSprites[0], 2);
                game.setSpriteFlags(game.menuSprites[13], 2);
                game.setSpriteFlags(game.menuSprites[14], 2);
                game.setSpriteImage(game.menuSprites[0], game.images[0], 0);

                game.tempValue = 5;
                if(game.savedData[14] != 0)
                    game.tempValue++;

                if(game.pressedKeys(0x2010) != 0) // LEFT
                {
                    game.selection--;
                    if(game.selection == -1)
                        game.selection = 6;
                }
                if(game.pressedKeys(0x4040) != 0) // RIGHT
                {
                    game.selection++;
                    if(game.selection == 7)
                        game.selection = 0;
                }
                // The arrow offset is fixed at 8, so both arrows sit (8 + 8) / 2 = 8 pixels below
                // 282 scaled units.
                game.arrowOffset = 8;
                game.arrowPhase = 0;
                if(game.arrowOffset > 20)
                    game.arrowPhase--;
                // A selection of -1 shows a message in place of a menu item and pulls the arrows
                // closer to the screen edges (18 instead of 32 scaled units).
                if(game.selection != -1)
                {
                    game.setSpritePosition(game.menuSprites[13], 32 * game.screenWidth / 240, 282 * game.screenHeight / 320 + (game.arrowOffset + 8) / 2);
                    game.setSpritePosition(game.menuSprites[14], game.screenWidth - 32 * game.screenWidth / 240, 282 * game.screenHeight / 320 + (game.arrowOffset + 8) / 2);
                    // Item 1 is drawn in red and all other items in orange.
                    if(game.selection == 1)
                        game.drawText(0, 286 * game.screenHeight / 320 - 1, 0xff0000, menuItems[game.selection], 266);
                    else
                        game.drawText(0, 286 * game.screenHeight / 320 - 1, 0xcf6110, menuItems[game.selection], 266);
                } else
                {
                    game.setSpritePosition(game.menuSprites[13], 18 * game.screenWidth / 240, 282 * game.screenHeight / 320 + (game.arrowOffset + 8) / 2);
                    game.setSpritePosition(game.menuSprites[14], game.screenWidth - 18 * game.screenWidth / 240, 282 * game.screenHeight / 320 + (game.arrowOffset + 8) / 2);
                    game.drawText(0, 286 * game.screenHeight / 320 - 1, 0xcf6110, game.messages[game.messageIds[0]], 266);
                }
                if(game.pressedKeys(0x30020) != 0) // OK
                {
                    game.screenReady = false;
                    switch(game.selection)
                    {
                    default:
                        break;

                    // Exit: switches to state 3, which sets mode 6. It clears flag 2 on every
                    // sprite and blanks both soft keys.
                    case 6:
                        game.menuState = 3;
                        for(int m = 0; m < game.spriteCount; m++)
                            game.clearSpriteFlags(m, 2);

                        game.exitRequested = 1;
                        if(!game.leftLabel.equals(""))
                        {
                            game.setCommandListener(null);
                            game.leftLabel = "";
                            game.rightLabel = "";
                            game.labelsChanged = true;
                            game.setSoftKeys(game.leftLabel, game.rightLabel);
                        }
                        game.setSoftKeys(game.leftLabel, game.rightLabel);
                        break;

                    // Resume: unpacks the save. savedData[15] is progress, the low byte of 16 is
                    // difficulty and its upper part is settings[0], 17 is stageIndex, 18..29 are
                    // the opponent order, and 30..42 are the thirteen defeated entries.
                    case 3:
                    {
                        game.selection = 0;
                        game.fighter1.character = (byte)((game.savedData[14] & 0xf) - 1);
                        game.fighter1.palette = (byte)(game.savedData[14] >> 8);
                        game.fighter1.progress = game.savedData[15];
                        game.difficulty = game.savedData[16] & 0xff;
                        game.settings[0] = game.savedData[16] >> 8;
                        game.stageIndex = game.savedData[17];
                        int m = 0;
                        for( ; m < 12; m++)
                        {
                            game.opponentOrder[m] = game.savedData[m + 18];
                            game.defeated[m] = game.savedData[m + 30];
                        }

                        // The loop ends with m at 12, so this extra line copies the thirteenth
                        // entry, savedData[42], into defeated[12].
                        game.defeated[m] = game.savedData[m + 30];
                        game.menuState = 6;
                        break;
                    }

                    // Starts a UrlOpenThread and calls the more-games handler; menuState is not
                    // changed by this choice.
                    case 1:
                        (new UrlOpenThread()).start();
                        game.moreGamesHandler.open();
                    	break;

                    case 5:
                        game.showAbout();
                    	break;

                    case 2:
                        game.menuState = 5;
                    	break;

                    case 4:
                        game.showHelp();
                    	break;

                    // New game: character 0, no progress, single-player mode, all thirteen
                    // defeated entries cleared, stage 0 and score 0, then on to character
                    // selection.
                    case 0:
                        game.fighter1.character = 0;
                        game.fighter1.progress = 0;
                        game.versusMode = 0;
                        for(int m = 0; m < 13; m++)
                            game.defeated[m] = 0;

                        game.stageIndex = 0;
                        game.score = 0;
                        game.menuState = 4;
                    	break;
                    }
                    // These reset lines run after every confirmed choice, including exit. They
                    // hide the background and arrows and zero menuStep, loadIndex, selection and
                    // counter.
                    game.screenReady = false;
                    game.needsSetup = true;
                    game.clearSpriteFlags(game.menuSprites[0], 2);
                    game.clearSpriteFlags(game.menuSprites[13], 2);
                    game.clearSpriteFlags(game.menuSprites[14], 2);
                    game.menuStep = game.loadIndex = 0;
                    game.selection = game.counter = 0;
                }
                break;

            case 2:
                // Fight setup. Each fighter's old portrait is released, unless it is -1 for none,
                // before a new one is loaded, so one portrait per side is held at a time.
                FightCanvas.reset();
                
                if(game.selectedPortraits[0] != -1) game.releasePortrait(game.selectedPortraits[0]);
                game.selectedPortraits[0] = game.loadPortrait(game.fighter1.character, game.fighter1.palette);
                if(game.selectedPortraits[1] != -1) game.releasePortrait(game.selectedPortraits[1]);
                game.selectedPortraits[1] = game.loadPortrait(game.fighter2.character, game.fighter2.palette);

                game.setSpriteImage(game.fighterSprites[0], game.selectedPortraits[0], 0);
                game.setSpriteImage(game.fighterSprites[1], game.selectedPortraits[1], 0);
                game.clearSpriteFlags(game.fighterSprites[0], 2);
                game.clearSpriteFlags(game.fighterSprites[1], 2);
                // Grid cell sprites 1..12 are hidden before the fight starts.
                for(int m = 0; m < 12; m++)
                    game.clearSpriteFlags(game.menuSprites[m + 1], 2);

                game.prepareFight();
                game.prepareStage();
                game.clearSpriteFlags(game.overlaySprite, 2);
                game.selection = 0;
                // The mode is increased to move from the menu to the next game mode; both menu
                // counters return to 0.
                game.mode++;
                game.menuState = game.menuStep = 0;
                break;

            case 3:
                game.mode = 6;
                break;

            case 4:
                System.gc();
                // Character selection clears the full screen every frame with box style 102, then
                // draws the current step.
                game.drawBox(0, 0, game.screenWidth, game.screenHeight, 102);
                switch(game.menuStep)
                {
                // Step 2 picks the opponent. In single-player mode it may shuffle the order and
                // start the roulette; in other cases it goes straight to step 4.
                case 2:
                    if(!game.leftLabel.equals(""))
                    {
                        game.setCommandListener(null);
                        game.leftLabel = "";
                        game.rightLabel = "";
                        game.labelsChanged = true;
                        game.setSoftKeys(game.leftLabel, game.rightLabel);
                    }
                    // On a fresh run, or in versus mode, holding confirm here sets palette bit 0
                    // for the player.
                    if((game.fighter1.progress == 0 || game.versusMode != 0) && game.heldKeys(0x10020) != 0 && (game.fighter1.palette & 1) == 0)
                    {
                        game.fighter1.palette |= 1;
                    }
                    // Palette 0 uses portrait column 0; any other palette uses column 1.
                    if(game.fighter1.palette == 0) game.setSpriteImage(game.fighterSprites[0], game.portraits[game.fighter1.character][0], 0);
                    else game.setSpriteImage(game.fighterSprites[0], game.portraits[game.fighter1.character][1], 0);
                    game.setSpriteFlags(game.fighterSprites[0], 2);
                    // Names are centred on a point 48 scaled units from the edge by subtracting
                    // half of the text width.
                    game.drawLabel(48 * game.screenWidth / 240 - game.textWidth(fighterNames[game.selection], 0, fighterNames[game.selection].length(), 1) / 2, 44 * game.screenHeight / 240, 0xff6020, 0, fighterNames[game.selection], 0);

                    if(game.versusMode != 0)
                    {
                        game.setSpriteFlags(game.fighterSprites[1], 2);
                        game.drawLabel(game.screenWidth - 48 * game.screenWidth / 240 - game.textWidth(fighterNames[game.fighter2.character], 0, fighterNames[game.fighter2.character].length(), 1) / 2, 44 * game.screenHeight / 240, 0xff6020, 0, fighterNames[game.fighter2.character], 0);
                    }
                    // The shuffle runs only in single-player mode when the current stage holds one
                    // of the eight regular opponents (ids below 8).
                    if(game.versusMode == 0 && game.opponentOrder[game.stageIndex] < 8)
                    {
                        // On a fresh run with no save, counter counts down from the 20 set at
                        // selection, so this step waits about 20 frames before shuffling.
                        // Short-circuit evaluation means the counter only changes when the first
                        // two conditions hold.
                        if((game.savedData[14] == 0 || game.versusMode != 0) && game.fighter1.progress == 0 && --game.counter != 0)
                            break;
                        for(int i = 0; i < 8; i++)
                            game.opponentOrder[i] = i;

                        int m = 0;
                        int swapIndex = 0;
                        int swapped = 0;
                        // shuffle the opponent order
                        for(m = 0; m < 7; m++)
                        {
                            // swapIndex is drawn from m..7. For example, at m = 5 it is (r % 3) +
                            // 5, giving 5, 6 or 7.
                            swapIndex = ((game.random.nextInt() & 0xff) % (8 - m)) + m;
                            int held = game.opponentOrder[m];
                            game.opponentOrder[m] = game.opponentOrder[swapIndex];
                            game.opponentOrder[swapIndex] = held;
                        }

                        // Stages 8..11 are fixed to characters 10, 11, 9 and 8, in that order,
                        // after the eight shuffled ones.
                        game.opponentOrder[8] = 10;
                        game.opponentOrder[9] = 11;
                        game.opponentOrder[10] = 9;
                        game.opponentOrder[11] = 8;
                        m = 0;
                        // Finds the first stage whose opponent has bit 0 clear in defeated. Value
                        // 2, which marks the player's own pick, has bit 0 clear and does not stop
                        // the scan.
                        while((game.defeated[game.opponentOrder[m]] & 1) != 0) 
                            m++;
                        game.stageIndex = m;
                        // Once the eight shuffled stages are past and defeated[12] is still 0, the
                        // opponent comes from the fixed final slots.
                        if(m >= 8 && game.defeated[12] == 0)
                        {
                            game.fighter2.character = (byte)game.opponentOrder[game.stageIndex];
                        } else
                        {
                            game.fighter2.character = (byte)game.opponentOrder[m];
                            // If the shuffled opponent is the player's own character, it is
                            // swapped with the first of the eight slots whose entry is not 1 and
                            // whose character differs. Setting k to 9 ends the search after one
                            // swap.
                            if(m < 7 && game.fighter2.character == game.fighter1.character)
                            {
                                for(int k = 0; k < 8; k++)
                                    if(game.defeated[game.opponentOrder[k]] != 1 && game.fighter1.character != game.opponentOrder[k])
                                    {
                                        swapped = game.opponentOrder[k];
                                        game.opponentOrder[k] = game.opponentOrder[game.stageIndex];
                                        game.opponentOrder[game.stageIndex] = swapped;
                                        game.fighter2.character = (byte)game.opponentOrder[game.stageIndex];
                                        k = 9;
                                    }

                            }
                        }
                        game.setSpriteFlags(game.fighterSprites[1], 2);
                        game.fighter2.palette = 0;
                        // Same-character fights give the opponent the other palette bit: a player
                        // on palette 1 faces palette 0, and a player on palette 0 faces palette 1.
                        if(game.fighter1.character == game.fighter2.character) game.fighter2.palette = (byte)(game.fighter1.palette ^ 1);

                        // The roulette then runs 20 ticks of 8 frames each.
                        game.counter = 20;
                        game.rouletteTimer = 8;
                        game.menuStep++;
                        break;
                    }
                    // This path skips the roulette: it jumps two steps to the reveal countdown of
                    // 30 frames.
                    game.fighter2.character = (byte)game.opponentOrder[game.stageIndex];
                    game.selection = game.fighter2.character;
                    game.fighter2.palette = 0;
                    if(game.fighter1.character == game.fighter2.character) game.fighter2.palette = (byte)(game.fighter1.palette ^ 1);
                    game.menuStep += 2;
                    game.counter = 30;
                    game.rouletteTimer = 8;
                    break;

                // Step 3 is the roulette. Confirm ends it at once on the real opponent; otherwise
                // the cursor portrait changes every 8 frames.
                case 3:
                    game.setSpriteFlags(game.fighterSprites[0], 2);
                    game.setSpriteFlags(game.fighterSprites[1], 2);
                    if(game.pressedKeys(0x10020) != 0)
                    {
                        game.selection = game.fighter2.character;
                        game.counter = 30;
                        if(game.stageIndex > 5)
                            game.counter = 10;
                        game.menuStep++;
                        break;
                    }
                    if(game.fighter2.palette == 0)
                        game.setSpriteImage(game.fighterSprites[1], game.portraits[game.selection][0], 0);
                    else
                        game.setSpriteImage(game.fighterSprites[1], game.portraits[game.selection][1], 0);
                    // rouletteTimer counts 8 frames between cursor moves.
                    if(--game.rouletteTimer == 0)
                    {
                        game.rouletteTimer = 8;
                        game.tempValue = game.random.nextInt() & 1;

                        int previousSelection = game.selection;
                        if(game.tempValue == 0) game.tempValue = -1;
                        if(game.tempValue == 1) game.tempValue = 1;
                        // move the roulette cursor to the next slot that is still open
                        for(int k = 0; k < 7; k++)
                        {
                            // The cursor steps by +1 or -1, and & 7 wraps it within 0..7, so -1
                            // becomes 7. It stops at the first cell whose defeated entry is 0,
                            // trying at most seven times.
                            game.selection += game.tempValue;
                            game.selection &= 7;
                            if(game.defeated[game.selection] == 0)
                                break;
                        }
                        // Subtracts each defeated entry from 8. An entry of 2 counts twice, so
                        // this is not a plain count of open cells. A result of 0 sets the cursor
                        // to the opponent and the counter to 1, which ends the roulette on this
                        // tick.
                        int remaining = 8;
                        for(int k = 0; k < 8; k++)
                            remaining -= game.defeated[k];
                        if(remaining == 0)
                        {
                            game.selection = game.fighter2.character;
                            game.counter = 1;
                        }
                        // The cursor never rests on a cell with bit 0 set; it goes back to where
                        // it was.
                        if((game.defeated[game.selection] & 1) != 0)
                            game.selection = previousSelection;
                        // When the tick counter runs out, the cursor lands on the chosen opponent
                        // and step 4 counts 30 frames, or 10 after stage 5.
                        if(--game.counter == 0)
                        {
                            game.selection = game.fighter2.character;
                            game.counter = 30;
                            if(game.stageIndex > 5) game.counter = 10;
                            game.menuStep = 4;
                        }
                    }
                    break;

                case 4:
                    // Step 4 counts down only while confirm is neither pressed nor held. Pressing
                    // it goes to the else branch, which finishes at once.
                    if(game.pressedKeys(0x10020) == 0 && game.heldKeys(0x10020) == 0)
                    {
                        game.setSpriteFlags(game.fighterSprites[1], 2);
                        if(game.versusMode == 0)
                        {
                            if(game.fighter2.palette == 0)
                                game.setSpriteImage(game.fighterSprites[1], game.portraits[game.selection][0], 0);
                            else
                                game.setSpriteImage(game.fighterSprites[1], game.portraits[game.selection][1], 0);
                        }
                        if(--game.counter == 0)
                        {
                            // Controller 1 is set on the player's fighter and controller 0 on the
                            // opponent. Both names are stored, and the screen transition starts
                            // before step 5 waits for it to end.
                            game.fighter1.controller = 1;
                            game.fighter2.controller = 0;
                            game.fighter2.palette = 0;
                            if(game.fighter1.character == game.fighter2.character) game.fighter2.palette = (byte)(game.fighter1.palette ^ 1);
                            game.fighter1Name = fighterNames[game.fighter1.character];
                            game.fighter2Name = fighterNames[game.fighter2.character];
                            if(game.versusMode == 0)
                            {
                                if(game.fighter2.palette == 0) game.setSpriteImage(game.fighterSprites[1], game.portraits[game.selection][0], 0);
                                else game.setSpriteImage(game.fighterSprites[1], game.portraits[game.selection][1], 0);
                            }
                            game.startTransition(2, 20);
                            game.menuStep++;
                        }
                        break;
                    } else
                    {
                        // The shortcut takes the opponent from opponentOrder[stageIndex] and
                        // otherwise does the same setup as the countdown's end.
                        game.counter = game.fighter2.controller = 0;
                        game.fighter1.controller = 1;
                        game.fighter2.character = (byte)game.opponentOrder[game.stageIndex];
                        game.fighter2.palette = 0;
                        if(game.fighter1.character == game.fighter2.character) game.fighter2.palette = (byte)(game.fighter1.palette ^ 1);
                        game.fighter1Name = fighterNames[game.fighter1.character];
                        game.fighter2Name = fighterNames[game.fighter2.character];
                        if(game.versusMode == 0)
                        {
                            if(game.fighter2.palette == 0)
                                game.setSpriteImage(game.fighterSprites[1], game.portraits[game.selection][0], 0);
                            else
                                game.setSpriteImage(game.fighterSprites[1], game.portraits[game.selection][1], 0);
                        }
                        game.startTransition(2, 20);
                        game.menuStep++;
                        break;
                    }

                case 0:
                    // Step 0 either loads sprite sheets one per frame, when setup is not yet done,
                    // or just sets the soft key, and then lays out the grid.
                    game.holdTicks = 0;
                    if(!game.needsSetup)
                    {
                        // Loading one sheet per call spreads the work over frames. progress grows
                        // by 2 each time only while it is below 22.
                        if(game.loadIndex <= game.spriteSheets.length)
                        {
                            if(game.loadIndex == 0)
                                game.beginSpriteLoading();
                            game.loadSpriteSheet(game.loadIndex);
                            if(game.loadProgress < 22)
                                game.loadProgress += 2;
                            game.loadIndex++;
                            // After the last sheet, all 24 portraits are reloaded and both fighter
                            // sprites are rebuilt, and the method returns; layout happens on a
                            // later call.
                            if(game.loadIndex == game.spriteSheets.length)
                            {
                                game.tempValue = 12;
                                for(int i = 0; i < 12; i++)
                                {
                                    for(int j = 0; j < 2; j++)
                                        game.portraits[i][j] = game.loadPortrait(i, j);

                                }

                                game.fighterSprites[0] = game.createSprite(game.portraits[0][0]);
                                game.fighterSprites[1] = game.createSprite(game.portraits[0][0]);
                                game.clearSpriteFlags(game.fighterSprites[0], 2);
                                game.setSpriteAnchor(game.fighterSprites[0], 50 * game.screenWidth / 240, 100 * game.screenHeight / 240);
                                game.clearSpriteFlags(game.fighterSprites[1], 2);
                                game.setSpriteFlags(game.fighterSprites[1], 4);
                                game.setSpriteAnchor(game.fighterSprites[1], 50 * game.screenWidth / 240, 100 * game.screenHeight / 240);
                                if(game.loadProgress < 23)
                                    game.loadProgress = 23;
                                return;
                            }
                        }
                        // Keeps returning until loadIndex passes spriteSheets.length; only then
                        // does the grid layout below run.
                        if(game.loadIndex < game.spriteSheets.length + 1)
                            return;
                    } else
                    {
                        if(!game.leftLabel.equals(game.texts[1]))
                        {
                            game.setCommandListener(null);
                            game.leftLabel = game.texts[1];
                            game.rightLabel = "";
                            game.labelsChanged = true;
                            game.setSoftKeys(game.leftLabel, game.rightLabel);
                        }
                        // Progress is raised to at least 23 on both paths, so the bar never goes
                        // backward.
                        if(game.loadProgress < 23)
                            game.loadProgress = 23;
                        game.needsSetup = false;
                    }
                    game.selection = 0;
                    game.fightActive = game.menuActive = false;
                    FightCanvas.reset();
                    game.setSpriteFlags(game.menuSprites[15], 2);
                    game.setSpritePosition(game.menuSprites[15], game.screenWidth / 2, 84 * game.screenHeight / 240 - 6);
                    // Menu sprites 1..12 are the grid cells, each placed at its precomputed grid
                    // position.
                    for(int i = 0; i < 12; i++)
                    {
                        game.setSpritePosition(game.menuSprites[i + 1], game.gridPositions[i][0], game.gridPositions[i][1]);
                        game.setSpriteFlags(game.menuSprites[i + 1], 2);
                    }

                    game.setSpriteFlags(game.fighterSprites[0], 2);
                    // Fighter portraits sit 48 scaled units in from each side; y is screenHeight -
                    // 88 scaled units + 26, which is 178 on a 240-high screen.
                    game.setSpritePosition(game.fighterSprites[0], 48 * game.screenWidth / 240, (game.screenHeight - 88 * game.screenHeight / 240) + 26);
                    game.setSpritePosition(game.fighterSprites[1], game.screenWidth - 48 * game.screenWidth / 240, (game.screenHeight - 88 * game.screenHeight / 240) + 26);
                    game.menuStep++;
                    if(game.versusMode != 0)
                    {
                        // In versus mode both palettes are reset, and the opponent flips palette
                        // only if the characters match.
                        game.fighter2.palette = game.fighter1.palette = 0;
                        if(game.fighter1.character == game.fighter2.character) game.fighter2.palette = (byte)(game.fighter1.palette ^ 1);
                    }
                    if(game.versusMode != 0 && !game.leftLabel.equals(game.texts[1]))
                    {
                        game.setCommandListener(null);
                        game.leftLabel = game.texts[1];
                        game.rightLabel = "";
                        game.labelsChanged = true;
                        game.setSoftKeys(game.leftLabel, game.rightLabel);
                    }
                    game.selection = game.fighter1.character;
                    // A single-player run with progress already made skips the cursor and goes to
                    // opponent picking. If the stage's opponent is 8 or higher, it goes straight
                    // to the reveal with counter 30.
                    if(game.fighter1.progress != 0 && game.versusMode == 0)
                    {
                        game.setSpriteImage(game.fighterSprites[0], game.selectedPortraits[0], 0);
                        game.setSpriteFlags(game.fighterSprites[1], 2);
                        game.setSpritePosition(game.fighterSprites[1], game.screenWidth - 48 * game.screenWidth / 240, (game.screenHeight - 88 * game.screenHeight / 240) + 26);
                        game.fighter2.character = (byte)game.opponentOrder[game.stageIndex];
                        game.menuStep = 2;
                        if(game.opponentOrder[game.stageIndex] >= 8)
                        {
                            game.selection = game.fighter2.character;
                            game.counter = 30;
                            game.menuStep = 4;
                            game.fighter2.palette = game.fighter1.palette = 0;
                            if(game.fighter1.character == game.selection) game.fighter2.palette = 1;
                            if(game.fighter1.palette == 0) game.setSpriteImage(game.fighterSprites[0], game.portraits[game.fighter1.character][0], 0);
                            else game.setSpriteImage(game.fighterSprites[0], game.portraits[game.fighter1.character][1], 0);
                            if(game.fighter2.palette == 0) game.setSpriteImage(game.fighterSprites[1], game.portraits[game.selection][0], 0);
                            else game.setSpriteImage(game.fighterSprites[1], game.portraits[game.selection][1], 0);
                        }
                        break;
                    }
                // fall through

                case 1:
                    // move the cursor across the character grid
                    if(game.pressedKeys(0x4040) != 0)
                    {
                        // Right: the top row runs 0..3 then 10 and 11, and the bottom row 4..7
                        // then 9 and 8. 11 wraps to 0 because (11 & 4) is read before the
                        // increment: 0 | (12 & 3) = 0. 8 wraps to 4. Inside a row, 5 gives 4 | (6
                        // & 3) = 6.
                        if(game.selection == 3)
                            game.selection += 7;
                        else
                        if(game.selection == 7)
                            game.selection += 2;
                        else
                        if(game.selection == 8)
                            game.selection = 4;
                        else
                        if(game.selection == 9)
                            game.selection--;
                        else
                        if(game.selection == 10)
                            game.selection++;
                        else
                            game.selection = (game.selection & 4) | (++game.selection & 3);
                    }
                    if(game.pressedKeys(0x2010) != 0)
                    {
                        // Left mirrors right: 0 wraps to 11 and 4 to 8. Here the decrement happens
                        // first, so 5 gives (4 & 3) | (4 & 4) = 4.
                        if(game.selection == 10)
                            game.selection -= 7;
                        else
                        if(game.selection == 9)
                            game.selection -= 2;
                        else
                        if(game.selection == 11)
                            game.selection--;
                        else
                        if(game.selection == 8)
                            game.selection++;
                        else
                        if(game.selection == 0)
                            game.selection = 11;
                        else if(game.selection == 4) game.selection = 8;
                        else
                            game.selection = (--game.selection & 3) | (game.selection & 4);
                    }
                    if(game.pressedKeys(0x9104) != 0)
                    {
                        // Up/down swaps rows: xor 4 turns 2 into 6 and back again, 10 and 9 swap,
                        // and 11 and 8 swap.
                        if(game.selection == 10)
                            game.selection--;
                        else
                        if(game.selection == 11)
                            game.selection -= 3;
                        else
                        if(game.selection == 9)
                            game.selection++;
                        else if(game.selection == 8) game.selection += 3;
                        else
                            game.selection ^= 4;
                    }
                    // While browsing, the hovered character always shows its column-0 portrait;
                    // cell 4 is moved one scaled unit further left.
                    game.setSpriteImage(game.fighterSprites[0], game.portraits[game.selection][0], 0);
                    game.setSpritePosition(game.fighterSprites[0], 48 * game.screenWidth / 240, (game.screenHeight - 88 * game.screenHeight / 240) + 26);
                    if(game.selection == 4) game.setSpritePosition(game.fighterSprites[0], 47 * game.screenWidth / 240, (game.screenHeight - 88 * game.screenHeight / 240) + 26);
                    // A press starts holdTicks at 1. Holding for more than 20 frames picks the
                    // character with palette bit 0 set; letting go earlier picks it with palette 0
                    // through the final else.
                    if(game.holdTicks == 0)
                    {
                        if(game.pressedKeys(0x10020) != 0) game.holdTicks++;
                    } else
                    if(game.heldKeys(0x10020) != 0)
                    {
                        if(++game.holdTicks > 20)
                        {
                            game.fighter1.character = (byte)game.selection;
                            game.fighter1.palette = 0;
                            // An open cell (0) is marked 2 for the player's pick, which keeps the
                            // opponent scan from treating it as beaten.
                            if(game.defeated[game.selection] == 0) game.defeated[game.selection] = 2;
                            game.counter = 20;
                            game.menuStep++;
                            if((game.fighter1.palette & 1) == 0)
                            {
                                game.fighter1.palette |= 1;
                            }
                            if(game.versusMode != 0 && game.fighter1.character == game.fighter2.character) game.fighter2.palette = (byte)(game.fighter1.palette ^ 1);
                            if(game.fighter1.palette == 0) game.setSpriteImage(game.fighterSprites[0], game.portraits[game.fighter1.character][0], 0);
                            else game.setSpriteImage(game.fighterSprites[0], game.portraits[game.fighter1.character][1], 0);
                            game.setSpriteFlags(game.fighterSprites[0], 2);
                        }
                    } else
                    {
                        game.fighter1.character = (byte)game.selection;
                        game.fighter1.palette = game.fighter2.palette = 0;
                        if(game.defeated[game.selection] == 0) game.defeated[game.selection] = 2;
                        game.counter = 20;
                        game.menuStep++;
                        if(game.versusMode != 0 && game.fighter1.character == game.fighter2.character) game.fighter2.palette = (byte)(game.fighter1.palette ^ 1);
                        if(game.fighter1.palette == 0) game.setSpriteImage(game.fighterSprites[0], game.portraits[game.fighter1.character][0], 0);
                        else game.setSpriteImage(game.fighterSprites[0], game.portraits[game.fighter1.character][1], 0);
                        game.setSpriteFlags(game.fighterSprites[0], 2);
                    }
                    if(game.versusMode != 0)
                    {
                        if(game.fighter2.palette == 0) game.setSpriteImage(game.fighterSprites[1], game.portraits[game.fighter2.character][0], 0);
                        else game.setSpriteImage(game.fighterSprites[1], game.portraits[game.fighter2.character][1], 0);
                        game.setSpriteFlags(game.fighterSprites[1], 2);
                        game.drawLabel(game.screenWidth - 48 * game.screenWidth / 240 - game.textWidth(fighterNames[game.fighter2.character], 0, fighterNames[game.fighter2.character].length(), 1) / 2, 44 * game.screenHeight / 240, 0xff6020, 0, fighterNames[game.fighter2.character], 0);
                    }
                    // Back, key mask 0x20000, returns to the main menu. It hides the grid, stops
                    // the music, clears the saved character so that no resume data remains, and
                    // restores the menu sprites as state 0 set them.
                    if(game.pressedKeys(0x20000) != 0)
                    {
                        for(int i = 0; i < 12; i++)
                            game.clearSpriteFlags(game.menuSprites[i + 1], 2);

                        game.clearSpriteFlags(game.fighterSprites[0], 2);
                        game.clearSpriteFlags(game.fighterSprites[1], 2);
                        game.clearSpriteFlags(game.menuSprites[15], 2);
                        game.selection = game.counter = 0;
                        game.menuState = 1;
                        stopMusic();
                        game.savedData[14] = 0;
                        game.refreshMenu();
                        if(!game.leftLabel.equals(game.texts[0]))
                        {
                            game.setCommandListener(null);
                            game.leftLabel = game.texts[0];
                            game.rightLabel = "";
                            game.labelsChanged = true;
                            game.setSoftKeys(game.leftLabel, game.rightLabel);
                        }
                        game.menuMode = 2;
                        game.setSpritePosition(game.menuSprites[0], 0, 0);
                        game.setSpriteFlags(game.menuSprites[0], 2);
                        game.spriteModes[game.menuSprites[13]] = 2;
                        game.spriteModes[game.menuSprites[14]] = 2;
                        game.setSpriteFlags(game.menuSprites[13], 4100);
                        game.setSpriteFlags(game.menuSprites[14], 4096);
                        if(game.selection != -1)
                        {
                            game.setSpritePosition(game.menuSprites[13], 32 * game.screenWidth / 240, 282 * game.screenHeight / 320 + (game.arrowOffset + 8) / 2);
                            game.setSpritePosition(game.menuSprites[14], game.screenWidth - 32 * game.screenWidth / 240, 282 * game.screenHeight / 320 + (game.arrowOffset + 8) / 2);
                            game.drawText(0, 286 * game.screenHeight / 320 - 1, 0xcf6110, game.texts[6 + game.selection], 266);
                        } else
                        {
                            game.setSpritePosition(game.menuSprites[13], 18 * game.screenWidth / 240, 282 * game.screenHeight / 320 + (game.arrowOffset + 8) / 2);
                            game.setSpritePosition(game.menuSprites[14], game.screenWidth - 18 * game.screenWidth / 240, 282 * game.screenHeight / 320 + (game.arrowOffset + 8) / 2);
                            game.drawText(0, 286 * game.screenHeight / 320 - 1, 0xcf6110, game.messages[game.messageIds[0]], 266);
                        }
                        game.setSpritePosition(game.menuSprites[0], 0, 0);
                        game.setSpriteAnchor(game.menuSprites[0], 0, 0);
                        return;
                    }
                    // The hovered character's name is drawn every frame; control then reaches the
                    // default break.
                    game.drawLabel(48 * game.screenWidth / 240 - game.textWidth(fighterNames[game.selection], 0, fighterNames[game.selection].length(), 1) / 2, 44 * game.screenHeight / 240, 0xff6020, 0, fighterNames[game.selection], 0);
                    // fall through
                    default:
                        break;
                case 5:
                    // A transitionState of -1 means the transition started in step 4 has ended;
                    // the fight setup state follows.
                    if(game.transitionState == -1)
                    {
                        game.clearSpriteFlags(game.menuSprites[0], 2);
                        game.clearSpriteFlags(game.menuSprites[15], 2);
                        game.selection = 0;
                        game.menuState = 2;
                        game.menuStep = 0;
                        return;
                    }
                    break;
                }
                // From step 3 on, both names are shown. The right name follows selection, the
                // roulette cursor, and is shifted 20 pixels further left.
                if(game.menuStep >= 3)
                {
                    game.drawLabel(48 * game.screenWidth / 240 - game.textWidth(fighterNames[game.fighter1.character], 0, fighterNames[game.fighter1.character].length(), 1) / 2, 44 * game.screenHeight / 240, 0xff6020, 0, fighterNames[game.fighter1.character], 0);
                    game.drawLabel((game.screenWidth - 48 * game.screenWidth / 240) - 20 - game.textWidth(fighterNames[game.selection], 0, fighterNames[game.selection].length(), 1) / 2, 44 * game.screenHeight / 240, 0xff6020, 0, fighterNames[game.selection], 0);
                }
                // Cells whose defeated entry is exactly 1 get a red marker, except the player's
                // character and, in versus mode, the opponent's.
                for(int i = 0; i < 12; i++)
                    if(game.fighter1.character != i && game.defeated[i] == 1 && (game.versusMode == 0 || game.fighter2.character != i))
                        game.drawText(game.gridPositions[i][0], game.gridPositions[i][1], 0xff0000, null,2);

                game.drawText(0, 20 * game.screenHeight / 240, 0xffffff, game.texts[12], 10);
                // A grey frame 164 by 66 surrounds the grid, starting 14 pixels left of and 17
                // pixels above cell 0. The red 29 by 34 box marks the selected cell with the same
                // offsets.
                game.drawBox(game.gridPositions[0][0] - 13 - 1, game.gridPositions[0][1] - 16 - 1, 164, 66,0xa0a0a0);
                game.drawBox(game.gridPositions[game.selection][0] - 13 - 1, game.gridPositions[game.selection][1] - 16 - 1, 29, 34,0xff0000);
                break;

            case 5:
                // optionCursor is set to 0 before every updateOptions call.
                game.optionCursor = 0;
                game.updateOptions();
                break;

            case 8:
                game.updateExtraScreen();
                break;

            case 9:
                game.updateSecondaryScreen();
                break;

            case 6:
                // screenReady guards the one-time setup of the resume screen; the main menu clears
                // it when a choice is confirmed.
                if(!game.screenReady)
                {
                    game.menuStep = 0;
                    if(!game.leftLabel.equals(game.texts[1]))
                    {
                        game.setCommandListener(null);
                        game.leftLabel = game.texts[1];
                        game.rightLabel = "";
                        game.labelsChanged = true;
                        game.setSoftKeys(game.leftLabel, game.rightLabel);
                    }
                    game.pageSprites = new int [1];
                    // One page sprite is built from images[16], cut into 12 by 12 frames, placed
                    // near the bottom-right corner and set to animation 2.
                    game.setFrameSize(game.images[16], 12, 12);
                    game.pageSprites[0] = game.createSprite(game.images[16]);
                    game.setSpritePosition(game.pageSprites[0], game.screenWidth - 10, game.screenHeight - 6);
                    game.setSpriteAnimation(game.pageSprites[0], 2);
                    game.setSpriteFlags(game.pageSprites[0], 2);
                    game.screenReady = true;
                }
                game.updateResumedGame();
                break;
            case 7:
                // Returns to the main menu: selection and counter are cleared, sound slot 0 is
                // released, and a transition of 176 starts before the menu resumes.
                game.selection = game.counter = 0;
                game.menuState = 1;
                for(int i = 0; i < 4; i++)
                {
                    game.releaseSound(slotIds[0]);
                    slotIds[0] = -1;
                }
                game.startTransition(1, 176);
                game.resumeMenu();
                game.menuActive = true;
                game.loadCount = 0;
                break;
            }
        }
        catch(Throwable e) { }
    }

    public static void enterScene()
    {
    }

    public static void exitScene()
    {
    }

    public static void tickScene()
    {
    }

    /**
     * Same effect as stopMusic: both stop and close the shared player.
     */
    public static void stopAudio()
    {
        releasePlayer();
    }

    /**
     * Stops and then closes the player, and clears the field so later calls return early. If stop
     * or close throws, the exception is caught and the field keeps its old reference.
     */
    private static void releasePlayer()
    {
        try
        {
            if(player == null)
                return;
            player.stop();
            player.close();
            player = null;
        }
        catch(Exception e) { return; } 
    }

    /**
     * Draws the two option lines with i in 0 or 1 selecting which one is white; the other is grey.
     * Each line is drawn first in black, one pixel left and one pixel down, as a shadow.
     */
    public static void drawOption(int i)
    {
        try
        {
            if(i == 0)
            {
                game.drawText(game.screenWidth / 2 - 21, 106 * game.screenHeight / 240, 0, game.texts[15], 10);
                game.drawText(game.screenWidth / 2 - 21, 120 * game.screenHeight / 240, 0, game.texts[16], 10);
                game.drawText(game.screenWidth / 2 - 20, 105 * game.screenHeight / 240, 0xffffff, game.texts[15], 10);
                game.drawText(game.screenWidth / 2 - 20, 119 * game.screenHeight / 240, 0x808080, game.texts[16], 10);
            } else
            {
                game.drawText(game.screenWidth / 2 - 21, 106 * game.screenHeight / 240, 0, game.texts[15], 10);
                game.drawText(game.screenWidth / 2 - 21, 120 * game.screenHeight / 240, 0, game.texts[16], 10);
                game.drawText(game.screenWidth / 2 - 20, 105 * game.screenHeight / 240, 0x808080, game.texts[15], 10);
                game.drawText(game.screenWidth / 2 - 20, 119 * game.screenHeight / 240, 0xffffff, game.texts[16], 10);
            }
            // With menu sprites loaded, arrow sprite 14 marks the row: y is 106 scaled units plus
            // the row gap times i, plus 1. On a 240-high screen, i = 1 gives 106 + 14 + 1 = 121.
            if(game.menuSprites != null)
            {
                game.setSpriteFlags(game.menuSprites[14], 2);
                game.setSpritePosition(game.menuSprites[14], game.screenWidth / 2 - 22, (106 * game.screenHeight / 240 + (120 * game.screenHeight / 240 - 106 * game.screenHeight / 240) * i) + 1);
            } else
            {
                // Without sprites, a text arrow is drawn in their place, 35 pixels lower for row
                // 1.
                game.drawText(-10 * game.screenWidth / 240, 105 * game.screenHeight / 240 + i * 35, 0xffffff, ">>       ", 1);
            }
        }
        catch(Throwable e) { }
    }

    /**
     * Creates and prefetches the first track in trackFiles without calling releasePlayer first, so
     * the field is simply overwritten. Failure handling matches loadTrack: a failed creation
     * leaves null, and a failed prefetch returns silently.
     */
    public static void loadTitleMusic()
    {
        try
        {
            player = Manager.createPlayer(game.getClass().getResourceAsStream("/" + trackFiles[0]),"audio/midi");
        }catch(Exception e)
        {
            player = null;
        }
        try
        {
            player.prefetch();
        }
        catch(Exception e)
        {
            return;
        }
    }
}

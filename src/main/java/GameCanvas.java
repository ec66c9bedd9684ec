/*
 * Runs a tile-map role-playing game on one MIDP canvas: scripted scene events, field menus, shops,
 * turn-based battles, saves in record stores, and title, help, loading and error screens. A thread
 * started by the constructor takes the single pending key left by the key callbacks and routes it
 * through handleKey to the handler for screenState, then menuState or battlePhase. It paints
 * synchronously through frameDelay, so every animation pause blocks game logic. Almost all state
 * sits in static fields shared by the handlers, the event interpreter runEvent and the draw
 * methods, and some handlers act on lists that the previous paint rebuilt.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so the same object can run two threads: the main game loop, or the
 * loading-screen animator while screenState is 14. run tells the two apart by the value of
 * screenState when the thread starts.
 */
public final class GameCanvas extends Canvas
    implements Runnable
{
    /**
     * Tab labels for help screen 13. Their order matches helpTexts, which is indexed by
     * Menu.selected whenever the tab changes.
     */
    private static String[] helpTabs = {
        "\u7c21\u4ecb", "\u64cd\u4f5c", "\u95dc\u65bc"
    };
    /**
     * Help pages, wrapped at 80 pixels by wrapText when the help screen opens or its tab changes.
     * A newline inside a page forces a line break.
     */
    private static String[] helpTexts = {
        "\u96f7\u7279\u7684\u7236\u89aa\u548c\u6bcd\u540e\u70ba\u4e86\u570b\u5bb6\uff0c\u70ba\u4e86\u4eba\u6c11\u751f\u6d3b\u5e78\u798f\uff0c\u5df2\u7d93\u6230\u6b7b\uff0c\u96f7\u7279\u8eab\u8ca0\u6062\u5fa9\u738b\u570b\u7684\u91cd\u4efb\uff0c\u800c\u73fe\u5728\u96f7\u7279\u4e5f\u88ab\u5a01\u8105\u8d70\u5411\u6b7b\u4ea1\u7684\u9053\u8def\uff0c\u5f9e\u842c\u4e08\u6df1\u6df5\u7684\u5c71\u5d16\u8df3\u4e0b\u53bb\uff0c\u96f7\u7279\u662f\u6b7b\u662f\u6d3b\uff0c\u771f\u7684\u96e3\u4ee5\u60f3\u50cf\u3002                                          ",
        "\u65b9\u5411\u9375\u548c2/4/6/8\u9375:\n    \u63a7\u5236\u4e3b\u89d2\u79fb\u52d5\u65b9\u5411\u4ee5\u53ca\u529f\u80fd\u8868\u7684\u6efe\u52d5\u3002\n\u53f3\u8edf\u9375:\n    \u78ba\u8a8d\u9375\u3002\u904a\u6232\u4e2d\u5728\u4e3b\u89d2\u81ea\u7531\u884c\u52d5\u6642\uff0c\u5f48\u51fa\u904a\u6232\u7cfb\u7d71\u529f\u80fd\u8868\u3002\n\u5de6\u8edf\u9375:\n    \u8fd4\u56de\u9375\u3002\u904a\u6232\u88cf\u5728\u4e3b\u89d2\u81ea\u7531\u884c\u52d5\u6642\uff0c\u5f48\u51fa\u904a\u6232\u5287\u60c5\u83dc\u55ae\u3002\n5\u9375:\n    \u78ba\u8a8d\u9375\u3002\u904a\u6232\u4e2d\u5728\u4e3b\u89d2\u81ea\u7531\u884c\u52d5\u6642\uff0c\u89f8\u767c\u5c0d\u8a71\u5287\u60c5\u3002                                                ",
        "\u958b\u767c(\u4ee3\u7406)\u5ee0\u5546:\n                             "
    };
    /**
     * Set when a game is started or loaded from the title menu. The run loop counts idleTicks only
     * while this is true.
     */
    public boolean loading = false;
    /**
     * Counts run loop passes since loading was set. Only the exact value 200 acts, so the banner
     * check fires once.
     */
    public int idleTicks = 0;
    /**
     * Result of the last confirm press on screen 127. It is cleared whenever that screen opens,
     * and only a true value returns the player to the map.
     */
    public boolean authorized = false;
    /**
     * Makes keyPressed drop presses while AuthClient.send runs on the game thread.
     */
    public boolean inputLocked = false;
    public AuthClient auth;

    /**
     * Reports a fixed size instead of the device's. All layout coordinates in this class assume
     * 128 by 116 pixels.
     */
    public int getWidth()
    {
        return 128;
    }

    public int getHeight()
    {
        return 116;
    }

    public GameCanvas()
    {
        auth = AuthClient.getInstance();
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        bufferA = Image.createImage(screenWidth, screenHeight);
        bufferB = Image.createImage(screenWidth, screenHeight);
        // State 12 is the splash screen: paint centers menuImage on white. The run loop leaves
        // this state after a key press or about three seconds.
        screenState = 12;
        errorLines = wrapText("\u672c\u904a\u6232\u9700\u8981\u901a\u904eGPRS\u7db2\u8def\u4e0b\u8f09\u8cc7\u6e90\u3002\u5982\u679c\u8cc7\u6e90\u4e0b\u8f09\u5931\u6557\uff0c\u5247\u53ef\u80fd\u662f\u7531\u65bc\u60a8\u7684\u7db2\u8def\u5fd9\u9020\u6210\u7684\u3002\u60a8\u53ef\u4ee5\u91cd\u65b0\u5617\u8a66\u6216\u5728\u7db2\u8def\u901a\u66a2\u6642\u518d\u8a66", 110, font, '\n');
        menuImage = loadImage("/l0.png");
        try
        {
            // Reads the one-byte music setting written by handleKey's state 16. A missing store
            // throws RecordStoreException, and the setting then falls back to on.
            RecordStore store = RecordStore.openRecordStore("sound", false);
            musicOn = store.getRecord(1)[0] == 1;
            store.closeRecordStore();
        }
        catch(RecordStoreException e)
        {
            musicOn = true;
        }
        musicOn = false;
        // Starts the main loop. screenState is 12 at this point, so run takes the game-loop branch
        // and not the loading animation.
        new Thread(this).start();
    }

    /**
     * Puts the party at new-game values: a solo party (gameMode 1), only skill 1 unlocked,
     * switches 0-9 off, an empty bag and equipment, 150 gold, and both characters' ten stats
     * copied from baseStats. Experience slots 30 and 31 are reset. Enemy slots 20-29 are left for
     * startBattle, and switches from 10 up are cleared by loadChapter.
     */
    private void resetStats()
    {
        gameMode = 1;
        for(int i = unlocked.length - 1; i >= 0; i--)
            unlocked[i] = 0;

        unlocked[1] = 1;
        for(int i = 9; i >= 0; i--)
            switches[i] = false;

        for(int i = inventory.length - 1; i >= 0; i--)
            inventory[i] = 0;

        for(int i = equipment.length - 1; i >= 0; i--)
            equipment[i] = 0;

        money = 150;
        for(int i = 19; i >= 0; i--)
            stats[i] = baseStats[i];

        stats[30] = 0;
        stats[31] = 0;
    }

    /**
     * Loads the shared UI sprite sheet used by nearly every draw method, and the image that the
     * title shows once smsSent is set. An IOException leaves whatever failed unset.
     */
    private void loadUiAssets()
    {
        try
        {
            loading = false;
            zbImage = Image.createImage("/zb.png");
            uiSheet = new SpriteSheet(1, getClass().getResourceAsStream("/ui.png"), screenWidth, screenHeight);
        }
        catch(IOException e) { }
    }

    /**
     * Replaces all chapter data and then resets hero, camera, event and menu state. It reads the
     * event, sprite and battle resources of the chapter: from the jar for chapter 0, and through
     * fetchRemote from chapter 1 on. Any missing stream raises IOException, which callers turn
     * into error screen 15. Party stats, inventory and switches 0-9 are left alone, so a new game
     * calls resetStats first, and loadGame overwrites the restored fields afterwards.
     */
    private void loadChapter(byte number)
        throws IOException
    {
        chapter = number;
        EventScene.sheet = null;
        // Painting state 14 synchronously and then starting a second thread on this object sends
        // run into its loading-screen branch. That branch keeps the bar moving while the reads
        // below block this thread.
        screenState = 14;
        repaint();
        serviceRepaints();
        new Thread(this).start();
        autoSaving = 0;
        InputStream eventStream;
        if(number > 0)
            eventStream = fetchRemote(new StringBuffer().append("event").append(number).append(".png").toString());
        else
            eventStream = getClass().getResourceAsStream(new StringBuffer().append("/event").append(number).append(".png").toString());
        if(eventStream == null)
            throw new IOException();
        // The event stream starts with two skipped bytes and a scene-count byte. Each
        // EventScene.load then consumes its own scene, and two more bytes give the hero's starting
        // tile.
        eventStream.skip(2L);
        sceneCount = (byte)eventStream.read();
        // Clears any pending facing-tile or enemy trigger and resets the quest text, so no
        // condition left over from the previous chapter can fire.
        triggerX = triggerY = triggerId = -1;
        questText = "\u7121\u4efb\u52d9";
        scenes = new EventScene[sceneCount];
        for(byte i = 0; i < sceneCount; i++)
        {
            scenes[i] = new EventScene();
            scenes[i].load(eventStream, i);
        }

        lastHeroX = heroX = (byte)eventStream.read();
        lastHeroY = heroY = (byte)eventStream.read();
        // Chapters 0 and 1 open with the camera fixed on tile (3, 3). Later chapters focus the
        // camera on the hero's start.
        if(number != 1 && number != 0)
        {
            scenes[0].focusX = heroX;
            scenes[0].focusY = heroY;
        } else
        {
            scenes[0].focusY = 3;
            scenes[0].focusX = 3;
        }
        heroFrame = 0;
        eventStream.close();
        InputStream resourceStream;
        if(number > 0)
            resourceStream = fetchRemote(new StringBuffer().append("resource").append(number).append(".png").toString());
        else
            resourceStream = getClass().getResourceAsStream(new StringBuffer().append("/resource").append(number).append(".png").toString());
        if(resourceStream == null)
            throw new IOException();
        sceneIndex = 0;
        EventScene.sheet = new SpriteSheet(0, resourceStream, screenWidth, screenHeight);
        // Switches 10 to 63 belong to one chapter and start off. Switches 0 to 9 carry over
        // between chapters.
        for(int i = 10; i < switches.length; i++)
            switches[i] = false;

        resourceStream.close();
        InputStream battleStream;
        if(number > 0)
            battleStream = fetchRemote(new StringBuffer().append("battle").append(number).append(".png").toString());
        else
            battleStream = getClass().getResourceAsStream(new StringBuffer().append("battle").append(number).append(".png").toString());
        if(battleStream == null)
            throw new IOException();
        battleSheet = new SpriteSheet(1, battleStream, screenWidth, screenHeight);
        battleStream.close();
        // Loads images for scene 0 only. The scene change in runEvent and loadGame call
        // preloadSprites again for other scenes.
        preloadSprites(0);
        menuCursor = 0;
        listIndex = 0;
        menuState = 0;
        // The value -1 marks "none" for the active event, its step and the list indexes.
        activeEvent = -1;
        eventStep = -1;
        subIndex = -1;
        targetId = -1;
        selectedSlot = -1;
        pendingSlot = -1;
        // With moveCounter at -1, the encounter test in handleGameKey can first succeed on the
        // second step, with a 1 in 6 chance.
        moveCounter = -1;
        // firstStep lets events with condition type 1 check the opening position. It also makes
        // handleKey pass the idle key, so those events run without a key press.
        firstStep = true;
        // introState 1 tells drawLoading it may leave the loading screen once its bar reaches 90.
        // handleKey sets it back to 0 on the first map key.
        introState = 1;
    }

    // Loads the tile images used by the scene and the most used object images while memory allows.
    private void preloadSprites(int index)
    {
        EventScene scene = scenes[index];
        // Every loop below stops before the sheet's last index, so that sprite is never unloaded,
        // counted or preloaded here.
        byte uses[] = new byte[EventScene.sheet.getCount()];
        byte ids[] = new byte[EventScene.sheet.getCount()];
        for(byte i = 0; i < uses.length - 1; i++)
        {
            uses[i] = 0;
            ids[i] = i;
            EventScene.sheet.unload(i);
        }

        // A map cell's image is its value modulo 8, so only tile images 0-7 can appear. The next
        // loop loads images 0-6 when any cell uses them.
        boolean tiles[] = new boolean[8];
        for(byte y = 0; y < scene.rows; y++)
        {
            for(byte x = 0; x < scene.cols; x++)
                tiles[scene.map[y][x] % 8] = true;
        }

        for(byte i = 0; i < 7; i++)
            if(tiles[i])
                EventScene.sheet.load(i);

        // Counts how many objects use each sprite. Sprite ids outside the sheet are ignored.
        for(byte i = 0; i < scene.objectCount; i++)
            if(scene.objectSprites[i] < uses.length)
                uses[scene.objectSprites[i]]++;

        // Sorts in descending order of use count, swapping ids along with counts so that ids[i]
        // stays the sprite counted in uses[i].
        for(byte i = 0; i < uses.length - 1; i++)
        {
            for(byte j = (byte)(i + 1); j < uses.length - 1; j++)
                if(uses[i] < uses[j])
                {
                    byte count = uses[i];
                    uses[i] = uses[j];
                    uses[j] = count;
                    byte id = ids[i];
                    ids[i] = ids[j];
                    ids[j] = id;
                }

        }

        // Loads at most the six most shared sprites, and only those used by two or more objects.
        // Loading stops once the next sprite would leave less than 51200 bytes free. Example: with
        // 60000 bytes free and a 12000-byte sprite, 48000 would remain, so the loop breaks.
        for(byte i = 0; i < Math.min(uses.length - 1, 6); i++)
        {
            if(Runtime.getRuntime().freeMemory() - EventScene.sheet.getSize(ids[i]) < 51200L)
                break;
            if(uses[i] >= 2)
                EventScene.sheet.load(ids[i]);
        }

    }

    /**
     * Dispatches a map-screen key by menuState: 0 movement or event input, 1 system menu, 2 field
     * menu, 3 status and equipment pages, 4 item bag, 5 item target, 6 skill list, 7 healing
     * target, 8 quest text, 9 shop, 10 item details. handleKey has already mapped the keys: -1,
     * -6, -2 and -5 are up, down, left and right. -20 and -22 mostly confirm, and -21 goes back.
     */
    private void handleGameKey(int key)
    {
        int moved;
        switch(menuState)
        {
        case 0:
            // With no event waiting, keys move the hero or open menus. While an event waits
            // (activeEvent >= 0), only its confirm keys resume it.
            if(activeEvent < 0)
            {
                moved = 0;
                switch(key)
                {
                // -22 opens the system menu and -21 opens the field menu, both with the cursor on
                // the first row.
                case -22:
                    menuState = 1;
                    menuCursor = 0;
                    break;

                case -21:
                    menuState = 2;
                    menuCursor = 0;
                    break;

                // Fire marks the tile the hero faces, read from heroFrame: 0 left, 2 up, 4 right,
                // 6 down. Example: a hero at (5, 3) with frame 2 sets the trigger to (5, 2), which
                // condition type 3 in canTrigger compares.
                case -20:
                    triggerX = (byte)((heroX + (heroFrame == 0 ? -1 : 0)) + (heroFrame == 4 ? 1 : 0));
                    triggerY = (byte)((heroY + (heroFrame == 2 ? -1 : 0)) + (heroFrame == 6 ? 1 : 0));
                    break;

                // Each direction tries one tile, shows the odd walking frame for 200 ms and
                // settles on the even facing frame, with the camera following the hero. The facing
                // changes even when canMoveTo refuses the step. lastHeroY or lastHeroX is updated
                // only after the pause; canTrigger compares them.
                case -6:
                    if(scenes[sceneIndex].canMoveTo(heroX, heroY + 1))
                    {
                        heroY++;
                        moveCounter++;
                        moved = 1;
                    }
                    heroFrame = 7;
                    scenes[sceneIndex].focusX = heroX;
                    scenes[sceneIndex].focusY = heroY;
                    frameDelay(200);
                    heroFrame = 6;
                    lastHeroY = heroY;
                    break;

                case -5:
                    if(scenes[sceneIndex].canMoveTo(heroX + 1, heroY))
                    {
                        heroX++;
                        moveCounter++;
                        moved = 1;
                    }
                    heroFrame = 5;
                    scenes[sceneIndex].focusX = heroX;
                    scenes[sceneIndex].focusY = heroY;
                    frameDelay(200);
                    heroFrame = 4;
                    lastHeroX = heroX;
                    break;

                case -2:
                    if(scenes[sceneIndex].canMoveTo(heroX - 1, heroY))
                    {
                        heroX--;
                        moveCounter++;
                        moved = 1;
                    }
                    heroFrame = 1;
                    scenes[sceneIndex].focusX = heroX;
                    scenes[sceneIndex].focusY = heroY;
                    frameDelay(200);
                    heroFrame = 0;
                    lastHeroX = heroX;
                    break;

                case -1:
                    if(scenes[sceneIndex].canMoveTo(heroX, heroY - 1))
                    {
                        heroY--;
                        moveCounter++;
                        moved = 1;
                    }
                    heroFrame = 3;
                    scenes[sceneIndex].focusX = heroX;
                    scenes[sceneIndex].focusY = heroY;
                    frameDelay(200);
                    heroFrame = 2;
                    lastHeroY = heroY;
                    break;
                }
                // random encounter after enough steps
                if(randomBelow(6) < moveCounter && moved != 0)
                {
                    // Any passing test resets the counter to -5, even in a scene without
                    // encounters. The next test can pass from the sixth step on, with a chance of
                    // moveCounter in 6 (3 in 6 when it is 3); from 6 upward the test always
                    // passes.
                    moveCounter = -5;
                    // The encounter is drawn evenly from the scene's list. return skips the event
                    // checks for this step, because the battle screen has taken over.
                    if(scenes[sceneIndex].encounterCount > 0)
                    {
                        int encounter = randomBelow(scenes[sceneIndex].encounterCount);
                        startBattle(scenes[sceneIndex].encounterEnemies[encounter], scenes[sceneIndex].encounterImages[encounter]);
                        return;
                    }
                }
                // Both branches check events. Clearing firstStep after the first call limits
                // condition type 1 to one check per scene entry.
                if(firstStep)
                {
                    triggerEvents();
                    firstStep = false;
                } else
                {
                    triggerEvents();
                }
            } else
            {
                // Input while an event waits: the command type at eventStep decides which keys
                // resume it.
                switch(scenes[sceneIndex].commandTypes[scenes[sceneIndex].eventCommands[activeEvent][eventStep]])
                {
                case 6:
                    if(key == -20)
                    {
                        byte textId = scenes[sceneIndex].commandParam2[scenes[sceneIndex].eventCommands[activeEvent][eventStep]];
                        // textEnds is inclusive, hence the + 1. Speaker values 1 and 2 in
                        // commandParam1 prepend a name before paging, which makes the text longer.
                        String text = scenes[sceneIndex].text.substring(scenes[sceneIndex].textStarts[textId], scenes[sceneIndex].textEnds[textId] + 1);
                        if(scenes[sceneIndex].commandParam1[scenes[sceneIndex].eventCommands[activeEvent][eventStep]] == 1)
                            text = new StringBuffer(text).insert(0, "\u96f7\u7279\uff1a").toString();
                        if(scenes[sceneIndex].commandParam1[scenes[sceneIndex].eventCommands[activeEvent][eventStep]] == 2)
                            text = new StringBuffer(text).insert(0, "\u4f9d\u9e97\u5a1c\uff1a").toString();
                        // Dialogue is paged 16 characters at a time, and fire turns the pages
                        // before resuming. Example: a 40-character text gives lastPage (40 - 1) /
                        // 16 = 2, so pages 0, 1 and 2 are shown and the third press calls
                        // runEvent.
                        byte lastPage = (byte)((text.length() - 1) / 16);
                        if(subIndex < lastPage)
                            subIndex++;
                        else
                            runEvent(sceneIndex, true);
                    }
                    break;

                // Types 7 and 8 wait for a single confirm press before the event continues.
                case 7:
                    if(key == -20 || key == -22)
                        runEvent(sceneIndex, true);
                    break;

                case 8:
                    if(key == -20 || key == -22)
                        runEvent(sceneIndex, true);
                    break;
                }
            }
            break;

        // System menu with three wrapping rows: continue, save, and return to the title.
        case 1:
            switch(key)
            {
            case -1:
                menuCursor--;
                if(menuCursor == -1)
                    menuCursor = 2;
                break;

            case -6:
                menuCursor++;
                if(menuCursor == 3)
                    menuCursor = 0;
                break;

            case -22:
            case -20:
                if(menuCursor == 0)
                    menuState = 0;
                else
                if(menuCursor == 1)
                {
                    // Cursor -1 makes drawState show a message, and frameDelay paints it before
                    // the save blocks. Cursor -2 shows the second message for 200 ms. Saving with
                    // the plain chapter number, which is below 100, stores a full save including
                    // scene data.
                    menuCursor = -1;
                    frameDelay(100);
                    if(saveGame(chapter))
                    {
                        menuCursor = -2;
                        frameDelay(200);
                        menuState = 0;
                    } else
                    {
                        menuCursor = 1;
                    }
                } else
                if(menuCursor == 2)
                    showMenu();
                break;

            // Back is ignored while the cursor is negative, the values used for the save messages.
            case -21:
                if(menuCursor >= 0)
                    menuState = 0;
                break;
            }
            break;

        // Field menu rows: 0 status, 1 equipment, 2 items, 3 skills.
        case 2:
            switch(key)
            {
            case -1:
                menuCursor--;
                if(menuCursor == -1)
                    menuCursor = 3;
                break;

            case -6:
                menuCursor++;
                if(menuCursor == 4)
                    menuCursor = 0;
                break;

            case -22:
            case -20:
                // Status and equipment share state 3. Cursor 0 or 1 shows the stats of character 0
                // or 1, and 2 or 3 shows their equipment.
                if(menuCursor == 0)
                {
                    menuState = 3;
                    menuCursor = 0;
                } else
                if(menuCursor == 2)
                {
                    openShopCategory(0);
                } else
                {
                    if(menuCursor == 3)
                    {
                        menuState = 6;
                        menuCursor = 0;
                        buildSkillList();
                        break;
                    }
                    if(menuCursor == 1)
                    {
                        menuState = 3;
                        menuCursor = 2;
                    }
                }
                break;

            case -21:
                menuState = 0;
                break;
            }
            break;

        // Right moves to the second character's page only in a two-member party (gameMode 2). Back
        // returns to the field-menu row that opened this page.
        case 3:
            switch(key)
            {
            case -21:
                menuState = 2;
                if(menuCursor < 2)
                    menuCursor = 0;
                else
                    menuCursor = 1;
                break;

            case -5:
                if(menuCursor == 0 && gameMode == 2)
                    menuCursor = 1;
                if(menuCursor == 2 && gameMode == 2)
                    menuCursor = 3;
                break;

            case -2:
                if(menuCursor == 1)
                    menuCursor = 0;
                if(menuCursor == 3)
                    menuCursor = 2;
                break;
            }
            break;

        // Item bag. Other keys go to the Menu tab bar, and when Menu.handleKey reports a tab
        // change, the list of owned items for that tab's id range is rebuilt.
        case 4:
            switch(key)
            {
            default:
                if(Menu.handleKey(key))
                {
                    listIndex = 0;
                    itemList = candidates(shopLow[Menu.selected], shopHigh[Menu.selected], false);
                }
                break;

            case -1:
                if(listIndex > 0)
                    listIndex--;
                break;

            case -6:
                if(listIndex < itemList.length - 1)
                    listIndex++;
                break;

            case -21:
                menuState = 2;
                menuCursor = 2;
                break;

            case -20:
            case -22:
                // An empty list ignores confirm. Otherwise the chosen item goes to state 5 with
                // the target cursor on the first character.
                if(itemList.length > 0)
                {
                    menuState = 5;
                    subIndex = 0;
                    selectedItem = itemList[listIndex];
                }
                break;
            }
            break;

        // Chooses who receives the item. Down reaches the second character only in a two-member
        // party.
        case 5:
            switch(key)
            {
            case -6:
                if(gameMode == 2)
                    subIndex = 1;
                break;

            case -1:
                subIndex = 0;
                break;

            case -21:
                menuState = 4;
                break;

            case -20:
            case -22:
                // Tab 3 holds consumables, which restore HP and MP by unitStat's amounts, capped
                // at the maxima. Any other tab equips into slot tab + 3 * character; for example,
                // tab 1 for character 1 fills slot 4. The previously equipped id is counted back
                // into the bag (id 0 for an empty slot). One item then leaves the bag, and when
                // none remain the tab is reopened to rebuild the list.
                if(Menu.selected == 3)
                {
                    stats[2 + 10 * subIndex] += unitStat(selectedItem, 1);
                    stats[4 + 10 * subIndex] += unitStat(selectedItem, 3);
                    if(stats[2 + 10 * subIndex] > stats[1 + 10 * subIndex])
                        stats[2 + 10 * subIndex] = stats[1 + 10 * subIndex];
                    if(stats[4 + 10 * subIndex] > stats[3 + 10 * subIndex])
                        stats[4 + 10 * subIndex] = stats[3 + 10 * subIndex];
                } else
                {
                    byte slot = (byte)(Menu.selected + 3 * subIndex);
                    inventory[equipment[slot]]++;
                    equipment[slot] = selectedItem;
                }
                inventory[selectedItem]--;
                if(inventory[selectedItem] == 0)
                    openShopCategory(Menu.selected);
                break;
            }
            break;

        // Skill list of one character (menuCursor 0 or 1). Left and right switch characters and
        // rebuild the list; up and down move the selection.
        case 6:
            switch(key)
            {
            case -1:
                if(listIndex > 0)
                {
                    listIndex--;
                    selectedItem = skillIds[listIndex];
                }
                break;

            case -5:
                if(gameMode == 2 && menuCursor == 0)
                {
                    menuCursor = 1;
                    buildSkillList();
                }
                break;

            case -2:
                if(menuCursor > 0)
                {
                    menuCursor = 0;
                    buildSkillList();
                }
                break;

            case -21:
                menuState = 2;
                menuCursor = 3;
                break;

            // Only healing skills 10 to 13 can be used outside battle, and only when the shown
            // character's MP covers the cost. These skills appear in the second character's list
            // (ids 7 to 13).
            case -20:
                if(selectedItem >= 10 && selectedItem <= 13 && skillCost[selectedItem] <= stats[4 + menuCursor * 10])
                {
                    menuState = 7;
                    subCursor = 0;
                }
                break;

            case -6:
                if(listIndex < skillIds.length - 1)
                {
                    listIndex++;
                    selectedItem = skillIds[listIndex];
                }
                break;
            }
            break;

        case 7:
            switch(key)
            {
            case -1:
                subCursor = 0;
                break;

            case -6:
                subCursor = 1;
                break;

            case -21:
                menuState = 6;
                break;

            // Heals are twentieths of max HP: 4 for skill 10, 16 for 11, 7 for 12 and 12 for 13,
            // capped at the maximum. Example: max HP 50 and HP 20 with skill 10 gives 20 + 50 * 4
            // / 20 = 30. Skills 10 and 11 heal the character picked by subCursor; 12 and 13 heal
            // both. The cost is taken from stats[14], the second character's MP, which matches the
            // list these skills appear in.
            case -20:
                int heal = 0;
                if(selectedItem == 10)
                    heal = 4;
                if(selectedItem == 11)
                    heal = 16;
                if(selectedItem == 12)
                    heal = 7;
                if(selectedItem == 13)
                    heal = 12;
                short heroHp = (short)(stats[2] + (stats[1] * heal) / 20);
                short partnerHp = (short)(stats[12] + (stats[11] * heal) / 20);
                if(heroHp > stats[1])
                    heroHp = stats[1];
                if(partnerHp > stats[11])
                    partnerHp = stats[11];
                if(selectedItem <= 11)
                {
                    if(subCursor == 0)
                        stats[2] = heroHp;
                    else
                        stats[12] = partnerHp;
                } else
                {
                    stats[2] = heroHp;
                    stats[12] = partnerHp;
                }
                stats[14] -= skillCost[selectedItem];
                menuState = 6;
                break;
            }
            break;

        case 8:
            switch(key)
            {
            case -21:
            case -20:
                menuState = 2;
                menuCursor = 3;
                break;
            }
            break;

        // Shop opened by event command 14, with menuCursor holding the shop category (4 sells).
        // itemList is the list that drawShop rebuilt on the last paint, so this handler works on
        // what was shown.
        case 9:
            switch(key)
            {
            case -1:
                if(listIndex > 0)
                    listIndex--;
                break;

            case -6:
                if(listIndex < itemList.length - 1)
                    listIndex++;
                break;

            // Right opens the details of the highlighted item in state 10. That state returns here
            // because submenuMode is 1.
            case -5:
                if(itemList.length == 0)
                    break;
                menuState = 10;
                submenuMode = 1;
                targetItem = itemList[listIndex];
                break;

            case -20:
            case -22:
                if(itemList.length == 0)
                    break;
                selectedItem = itemList[listIndex];
                // Selling pays half the price by integer division, capped at 9999 gold. When the
                // last row's item runs out, the cursor moves up one row so it stays on the
                // shrinking list. Buying needs enough gold and fewer than 99 of the item.
                if(menuCursor == 4)
                {
                    money += itemPrices[selectedItem] / 2;
                    if(money > 9999)
                        money = 9999;
                    inventory[selectedItem]--;
                    if(inventory[selectedItem] == 0 && listIndex == itemList.length - 1 && listIndex > 0)
                        listIndex--;
                } else
                if(itemPrices[selectedItem] <= money && inventory[selectedItem] < 99)
                {
                    money -= itemPrices[selectedItem];
                    inventory[selectedItem]++;
                }
                break;

            // Leaving the shop resumes the event that opened it, at its next command.
            case -21:
                menuState = 0;
                runEvent(sceneIndex, true);
                break;
            }
            break;

        // Closes the details page. It returns to the shop when opened from there (submenuMode 1);
        // otherwise it returns to the battle screen, whose item list opened it.
        case 10:
            switch(key)
            {
            case -22:
            case -21:
            case -20:
                if(submenuMode == 1)
                {
                    menuState = 9;
                } else
                {
                    screenState = 2;
                    menuState = 0;
                }
                break;
            }
            break;
        }
    }

    /**
     * Collects the unlocked skills of the character chosen by menuCursor: ids 1 to 6 for character
     * 0, and 7 to 13 for character 1. A counting pass sizes the array exactly before a filling
     * pass. The first entry is selected, so at least one skill in the range must be unlocked;
     * resetStats keeps skill 1 unlocked for character 0.
     */
    private void buildSkillList()
    {
        int count = 0;
        if(menuCursor == 0)
        {
            for(byte id = 1; id <= 6; id++)
                if(unlocked[id] == 1)
                    count++;

            skillIds = new byte[count];
            int n = 0;
            for(byte id = 1; id <= 6; id++)
                if(unlocked[id] == 1)
                    skillIds[n++] = id;

        } else
        {
            for(byte id = 7; id <= 13; id++)
                if(unlocked[id] == 1)
                    count++;

            skillIds = new byte[count];
            int n = 0;
            for(byte id = 7; id <= 13; id++)
                if(unlocked[id] == 1)
                    skillIds[n++] = id;

        }
        listIndex = 0;
        selectedItem = skillIds[listIndex];
    }

    /**
     * Opens the item bag on one category tab. Through shopLow and shopHigh the four tabs cover id
     * ranges 1-8, 9-14, 15-19 and 20-29, and only owned items are listed.
     */
    private void openShopCategory(int category)
    {
        menuState = 4;
        listIndex = 0;
        Menu.setup(0, new String[] {
            "\u5668", "\u9ad4", "\u98fe", "\u85e5"
        }, new int[] {
            1, 2, 3, 4
        }, 23);
        Menu.selected = category;
        itemList = candidates(shopLow[Menu.selected], shopHigh[Menu.selected], false);
    }

    // Raises the level of a character (0 or 1) and grows its stats.
    private void levelUp(byte member)
    {
        // Level 20 is the cap, which keeps every fibTable index used below within its 22 entries.
        if(stats[member * 10] >= 20)
            return;
        stats[member * 10]++;
        // Growth is scaled by fibTable[L - 1] / fibTable[L] divided by the new level L, so gains
        // shrink as levels rise; the two characters use different multipliers. Example for
        // character 0 going from level 1 to 2 with base stats: max HP grows by 1 * max(95, 20) *
        // 13 / (2 * 2 * 10) = 30, to 80. Max MP grows by 1 * 85 * 3 / 8 = 31, to 71.
        if(member == 0)
        {
            stats[member * 10 + 1] += (fibTable[stats[member * 10] - 1] * Math.max(stats[member * 10 + 5], stats[member * 10 + 6]) * 13) / (fibTable[stats[member * 10]] * stats[member * 10] * 10);
            stats[member * 10 + 3] += (fibTable[stats[member * 10] - 1] * Math.max(stats[member * 10 + 7], stats[member * 10 + 8]) * 3) / (fibTable[stats[member * 10]] * stats[member * 10] * 2);
        } else
        {
            stats[member * 10 + 1] += (fibTable[stats[member * 10] - 1] * Math.max(stats[member * 10 + 5], stats[member * 10 + 6]) * 3) / (fibTable[stats[member * 10]] * stats[member * 10] * 2);
            stats[member * 10 + 3] += (fibTable[stats[member * 10] - 1] * Math.max(stats[member * 10 + 7], stats[member * 10 + 8]) * 6) / (fibTable[stats[member * 10]] * stats[member * 10] * 5);
        }
        // HP and MP refill to the new maxima on every level.
        stats[member * 10 + 2] = stats[member * 10 + 1];
        stats[member * 10 + 4] = stats[member * 10 + 3];
        // Attack and defense grow from the new max HP, and the magic stats from the new max MP, so
        // these lines must come after the maxima. Continuing the example: attack and defense gain
        // 80 * 1 * 4 / (2 * 2 * 3) = 26, magic attack and magic defense gain 71 / 2 = 35, and
        // agility gains the new level, 2.
        stats[member * 10 + 5] += (stats[member * 10 + 1] * fibTable[stats[member * 10] - 1] * 4) / (fibTable[stats[member * 10]] * stats[member * 10] * 3);
        stats[member * 10 + 6] += (stats[member * 10 + 1] * fibTable[stats[member * 10] - 1] * 4) / (fibTable[stats[member * 10]] * stats[member * 10] * 3);
        stats[member * 10 + 7] += stats[member * 10 + 3] / stats[member * 10];
        stats[member * 10 + 8] += stats[member * 10 + 3] / stats[member * 10];
        stats[member * 10 + 9] += stats[member * 10];
    }

    // Item ids from first to last: all of them, or only those in the inventory.
    private byte[] candidates(int first, int last, boolean all)
    {
        byte ids[];
        if(all)
        {
            ids = new byte[(last - first) + 1];
            for(int n = ids.length - 1; n >= 0; n--)
                ids[n] = (byte)(n + first);

        } else
        {
            // The owned-only path counts first and then fills, keeping ids in ascending order.
            // Both first and last are included.
            byte count = 0;
            for(int id = first; id <= last; id++)
                if(inventory[id] > 0)
                    count++;

            ids = new byte[count];
            byte n = 0;
            for(int id = first; id <= last; id++)
                if(inventory[id] > 0)
                {
                    ids[n] = (byte)id;
                    n++;
                }

        }
        return ids;
    }

    // Stat bonus of an item, unpacked from itemBits.
    private short unitStat(byte item, int stat)
    {
        short bonus = 0;
        // Layout of an itemBits entry, from the low bits up: bits 0-5 MP, 6-11 HP, 12-15 agility,
        // 16-19 magic defense, bit 20 magic attack, 21-25 defense, 26-31 attack. Stats 1 and 2
        // both read the HP field, and 3 and 4 the MP field, so equipment raises current and
        // maximum values together, while consumables use 1 and 3 as restore amounts. Example: (5
        // << 26) | (2 << 6) gives attack 5 and HP 2.
        switch(stat)
        {
        case 1:
        case 2:
            bonus = (short)(itemBits[item] >> 6 & 0x3f);
            if(bonus == 63)
                bonus = 300;
            break;

        case 3:
        case 4:
            bonus = (short)(itemBits[item] & 0x3f);
            if(bonus == 63)
                bonus = 300;
            break;

        case 5:
            bonus = (short)(itemBits[item] >> 26 & 0x3f);
            break;

        case 6:
            bonus = (short)(itemBits[item] >> 21 & 0x1f);
            break;

        case 7:
            // Magic attack has one bit worth 6, plus a fixed 4 for item 19.
            bonus = (short)((itemBits[item] >> 20 & 1) * 6 + (item == 19 ? 4 : 0));
            break;

        case 8:
            bonus = (short)(itemBits[item] >> 16 & 0xf);
            break;

        case 9:
            bonus = (short)(itemBits[item] >> 12 & 0xf);
            // An agility field of 1 means -3, not +1.
            if(bonus == 1)
                bonus = -3;
            break;
        }
        return bonus;
    }

    /**
     * Adds the bonuses of the three equipment slots that belong to the stat's character: slots 0-2
     * for stats 0-9 and slots 3-5 for stats 10-19, using the stat's position within its group.
     * Example: stat 15, the second character's attack, sums unitStat over equipment[3..5] with
     * stat 5. Stats 20 and up (enemy and experience) are returned unchanged. Empty slots hold item
     * 0, whose entry adds nothing.
     */
    private short effectiveStat(int stat)
    {
        if(stat > 19)
            return stats[stat];
        return (short)(stats[stat] + unitStat(equipment[0 + (stat < 10 ? 0 : 3)], stat % 10) + unitStat(equipment[1 + (stat < 10 ? 0 : 3)], stat % 10) + unitStat(equipment[2 + (stat < 10 ? 0 : 3)], stat % 10));
    }

    /**
     * Paints the map screen for the current menuState. States 0-2 draw the scene underneath; the
     * others cover the screen with their own panels.
     */
    private void drawState(Graphics graphics)
    {
        switch(menuState)
        {
        case 0:
            scenes[sceneIndex].draw(graphics, heroFrame, heroX, heroY);
            if(autoSaving == 1)
                drawMessage(graphics, "      \u81ea\u52d5\u5b58\u6a94\u4e2d..    ");
            break;

        case 1:
            scenes[sceneIndex].draw(graphics, heroFrame, heroX, heroY);
            if(menuCursor == -1)
            {
                drawMessage(graphics, "        \u5b58\u6a94\u4e2d\u8acb\u7a0d\u5019       ");
                break;
            }
            if(menuCursor == -2)
            {
                drawMessage(graphics, "        \u5b58\u6a94\u5b8c\u7562             ");
                break;
            }
            drawMenu(graphics, new String[] {
                "\u7e7c\u7e8c\u904a\u6232", "\u4fdd\u5b58\u9032\u5ea6", "\u8fd4\u56de\u4e3b\u83dc\u55ae"
            }, menuCursor, screenWidth >> 1, screenHeight >> 1, true);
            break;

        case 2:
            scenes[sceneIndex].draw(graphics, heroFrame, heroX, heroY);
            drawMenu(graphics, new String[] {
                "\u5c6c", "\u5099", "\u7269", "\u6280"
            }, menuCursor, 64, 64, true);
            // The gold amount is drawn four times, offset by one pixel in a dark color, and once
            // on top in white, which gives an outline. x right-aligns it at 6 pixels per digit,
            // with uiSheet frame 13 placed 25 pixels to its left.
            String gold = Integer.toString(money);
            int x = (screenWidth - gold.length() * 6) - 3;
            uiSheet.draw(graphics, 13, x - 25, 3);
            graphics.setColor(192, 192, 0);
            graphics.drawString(gold, x - 1, 3, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(gold, x + 1, 3, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(gold, x, 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(gold, x, 4, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.drawString(gold, x, 3, Graphics.TOP | Graphics.LEFT);
            break;

        case 3:
            drawCurrentStats(graphics);
            break;

        case 4:
            drawShop(graphics, -1);
            break;

        case 5:
            drawItemDetail(graphics, true, selectedItem, Menu.selected);
            break;

        case 6:
            drawSkillList(graphics);
            break;

        case 7:
            drawSkillUse(graphics);
            break;

        case 8:
            drawMessage(graphics, questText);
            break;

        case 9:
            drawShop(graphics, menuCursor);
            break;

        case 10:
            drawItemDetail(graphics, false, targetItem, (byte)(submenuMode == 1 ? -1 : 3));
            break;
        }
    }

    // Bit 0 set: first character leveled up, bit 1 set: second character leveled up.
    private byte checkLevelUp()
    {
        byte levels = 0;
        // A character levels up when experience reaches levelExp[level + 1]. Only one level is
        // gained per call, even if the total passes several thresholds. Example: level 3 with 130
        // experience meets levelExp[4] = 124 and rises to 4.
        if(stats[30] >= levelExp[stats[0] + 1])
        {
            levelUp((byte)0);
            levels++;
            // These checks run after levelUp, so they see the new level. unlocked is indexed by
            // skill id: 1-6 for character 0 and 7-13 for character 1.
            if(stats[0] >= 4)
                unlocked[1] = 1;
            if(stats[0] >= 11)
                unlocked[2] = 1;
        }
        if(stats[31] >= levelExp[stats[10] + 1])
        {
            levelUp((byte)1);
            levels += 2;
            if(stats[10] >= 8)
                unlocked[8] = 1;
            if(stats[10] >= 15)
                unlocked[9] = 1;
            if(stats[10] >= 16)
                unlocked[13] = 1;
        }
        return levels;
    }

    /**
     * Starts a battle with an enemy id and a sprite index. It plays the four-step blinds
     * transition, then unpacks the enemy's ten stats into stats[20..29] from two ints of four
     * bytes each, high byte first: level, max HP, max MP, attack, then defense, magic attack,
     * magic defense, agility. Each byte is read as 0 to 255. Current HP and MP start at their
     * maxima, and the battle opens at the command grid with character 0 acting.
     */
    private void startBattle(byte enemy, byte image)
    {
        animStep = 1;
        while(animStep <= 4)
        {
            frameDelay(100);
            animStep++;
        }
        animStep = 0;
        // partyType 0 is a solo battle and 1 a battle with both characters.
        partyType = (byte)(gameMode - 1);
        enemyId = enemy;
        enemyImage = image;
        stats[20] = (short)(enemyStatsA[enemy] >> 24 & 0xff);
        stats[21] = (short)(enemyStatsA[enemy] >> 16 & 0xff);
        stats[22] = stats[21];
        stats[23] = (short)(enemyStatsA[enemy] >> 8 & 0xff);
        stats[24] = stats[23];
        stats[25] = (short)(enemyStatsA[enemy] & 0xff);
        stats[26] = (short)(enemyStatsB[enemy] >> 24 & 0xff);
        stats[27] = (short)(enemyStatsB[enemy] >> 16 & 0xff);
        stats[28] = (short)(enemyStatsB[enemy] >> 8 & 0xff);
        stats[29] = (short)(enemyStatsB[enemy] & 0xff);
        pendingSlot = -1;
        screenState = 2;
        battlePhase = 0;
        cursorPos = 0;
        effectFrame = 0;
        activeChar = 0;
        focusParty = 0;
    }

    /**
     * Paints the battle screen from shared battle state: the background, enemy and party sprites,
     * then one of three views. Phase 4 shows the result, a negative phase shows action feedback,
     * and otherwise the command grid appears with an optional skill or item list. For phases 1 and
     * 2 this method also builds listIds, clamps listCursor and sets selectedSkill, which
     * handleBattleKey then acts on.
     */
    private void drawBattle(Graphics graphics)
    {
        // Recomputed on every paint. A partner knocked out by battleAction, which sets gameMode to
        // 1, leaves the turn order from the next paint on.
        partyType = (byte)(gameMode - 1);
        int x = 86;
        int y = 32;
        if(attackShift == 1)
        {
            x += 62;
        }
        int sprite = enemyImage;
        if(battlePhase < 0)
            sprite += actorPoses[2];
        battleSheet.drawAnchored(graphics, scenes[sceneIndex].battleBackground, 0, 0, Graphics.TOP | Graphics.LEFT, false);
        // The enemy is drawn before the party while its pose is 0 and after them otherwise, so an
        // acting enemy appears in front. An enemy at 0 HP is not drawn.
        if(stats[22] > 0 && actorPoses[2] == 0)
            battleSheet.draw(graphics, sprite, x, y);
        if(effectFrame > 0)
            uiSheet.draw(graphics, effectFrame, 86, 32);
        if(partyType == 1)
            uiSheet.draw(graphics, (battlePhase >= 0 ? 0 : actorPoses[1]) + 12, 89, 25);
        uiSheet.draw(graphics, (battlePhase >= 0 ? 0 : actorPoses[0]) + 9, 27, 25);
        if(stats[22] > 0 && actorPoses[2] > 0)
            battleSheet.draw(graphics, sprite, x, y);
        if(battlePhase == 4)
        {
            graphics.setColor(3952255);
            graphics.fillRect(0, 92, screenWidth, 16);
            graphics.setColor(16494867);
            graphics.drawLine(0, 92, 127, 112);
            graphics.drawLine(127, 107, 127, 112);
            graphics.drawLine(0, 92, 0, 127);
            graphics.drawLine(0, 107, 127, 127);
            graphics.setColor(5273087);
            graphics.drawString(battleResult == 0 ? "\u6230\u9b25\u52dd\u5229" : battleResult == 1 ? "\u6230\u9b25\u5931\u6557" : "\u812b\u96e2\u6230\u9b25", screenWidth >> 1, 94, Graphics.TOP | Graphics.HCENTER);
            if(battleResult == 0)
            {
                // The result panel grows by 16 pixels per line, centered on y 64. Example:
                // resultCount 3 places it from y 30 to 98, with lines starting at y 43.
                drawPanel(graphics, 3, 64 - 16 * resultCount / 2 - 10, 125, 64 + 16 * resultCount / 2 + 10, true);
                graphics.setColor(5273087);
                for(byte i = 0; i < resultCount; i++)
                    graphics.drawString(resultLines[i], screenWidth >> 1, 64 - 16 * resultCount / 2 - 10 + i * 16 + 13, Graphics.TOP | Graphics.HCENTER);

            }
            return;
        }
        if(battlePhase < 0)
        {
            // targetChar below 2 is a party member being hit or healed, so that member's status
            // panel is shown. When the enemy is the target, the acting character's panel is shown.
            if(targetChar < 2)
                drawCharacter(graphics, targetChar, -1);
            else
                drawCharacter(graphics, activeChar, -1);
            if(usedSkill > 0)
            {
                drawPanel(graphics, 60 - skillNames[usedSkill].length() * 7, 4, 68 + skillNames[usedSkill].length() * 7, 23, true);
                graphics.setColor(5273087);
                graphics.drawString(skillNames[usedSkill], screenWidth >> 1, 8, Graphics.TOP | Graphics.HCENTER);
            }
            // hitSlot is target * 3 + kind, where kind 0 is damage, 1 HP gained and 2 MP gained.
            // The target picks the number's position, and the kind picks its color from hitColors.
            // A damage value of 0 shows a fixed word in place of the number.
            if(hitSlot >= 0)
            {
                int textX;
                int textY;
                if(hitSlot < 3)
                {
                    textX = 41;
                    textY = 20;
                } else
                if(hitSlot < 6)
                {
                    textX = 103;
                    textY = 20;
                } else
                {
                    textX = 100;
                    textY = 27;
                }
                graphics.setColor(255, 255, 255);
                String damage;
                if(lastDamage == 0 && hitSlot % 3 == 0)
                    damage = "\u5931\u8aa4";
                else
                    damage = String.valueOf(lastDamage);
                // Four offset copies drawn behind the colored one give the number an outline.
                graphics.drawString(damage, textX - 1, textY, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(damage, textX, textY - 1, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(damage, textX + 1, textY, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(damage, textX, textY + 1, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(hitColors[hitSlot % 3]);
                graphics.drawString(damage, textX, textY, Graphics.TOP | Graphics.HCENTER);
            }
        } else
        {
            // uiSheet frame 24 marks focusParty: 0 character 0, 1 character 1, any other value the
            // enemy.
            if(focusParty == 0)
                uiSheet.draw(graphics, 24, 37, 7);
            else
            if(focusParty == 1)
                uiSheet.draw(graphics, 24, 99, 7);
            else
                uiSheet.draw(graphics, 24, 86, 14);
            drawCharacter(graphics, activeChar, cursorPos);
            // Lists are rebuilt on every paint. Phase 1 lists the active character's unlocked
            // skills with their MP costs; phase 2 lists owned items 20-29 with their counts.
            if(battlePhase == 1 || battlePhase == 2)
            {
                byte count = 0;
                byte rows;
                String names[];
                byte values[];
                if(battlePhase == 1)
                {
                    if(activeChar == 0)
                    {
                        for(byte id = 1; id <= 6; id++)
                            if(unlocked[id] == 1)
                                count++;

                        listIds = new byte[count];
                        rows = 0;
                        for(byte id = 1; id <= 6; id++)
                            if(unlocked[id] == 1)
                            {
                                listIds[rows] = id;
                                rows++;
                            }

                    } else
                    {
                        for(byte id = 7; id <= 13; id++)
                            if(unlocked[id] == 1)
                                count++;

                        listIds = new byte[count];
                        rows = 0;
                        for(byte id = 7; id <= 13; id++)
                            if(unlocked[id] == 1)
                            {
                                listIds[rows] = id;
                                rows++;
                            }

                    }
                    names = new String[rows];
                    values = new byte[rows];
                    for(byte i = 0; i < rows; i++)
                    {
                        names[i] = skillNames[listIds[i]];
                        values[i] = skillCost[listIds[i]];
                    }

                } else
                {
                    listIds = candidates(20, 29, false);
                    rows = (byte)listIds.length;
                    names = new String[rows];
                    values = new byte[rows];
                    for(byte i = 0; i < rows; i++)
                    {
                        names[i] = itemNames[listIds[i]];
                        values[i] = inventory[listIds[i]];
                    }

                }
                drawPanel(graphics, 15, 28, 110, 104, true);
                if(rows == 0)
                {
                    graphics.setColor(5273087);
                    graphics.drawString("\u7121", screenWidth >> 1, 58, Graphics.TOP | Graphics.HCENTER);
                } else
                {
                    // handleBattleKey moves listCursor without bounds, so clamping here keeps it
                    // on a real row. selectedSkill is then taken from the clamped row.
                    if(listCursor < 0)
                        listCursor = 0;
                    if(listCursor >= rows)
                        listCursor = (byte)(rows - 1);
                    selectedSkill = listIds[listCursor];
                    // item choices are stored as negative ids
                    if(battlePhase == 2)
                        selectedSkill = (byte)-selectedSkill;
                    // Shows four rows starting one above the cursor, kept within 0 to rows - 4.
                    // Example: six rows with the cursor on 5 gives top 4, clamped to 2, so rows
                    // 2-5 are shown and the frame sits on the fourth line.
                    byte top = (byte)(listCursor - 1);
                    if(top > rows - 4)
                        top = (byte)(rows - 4);
                    if(top < 0)
                        top = 0;
                    drawFrame(graphics, 20, (listCursor - top) * 16 + 34, 101, (listCursor - top) * 16 + 34 + 16);
                    for(byte row = 0; row <= 3 && top + row < rows; row++)
                    {
                        graphics.setColor(top + row == listCursor ? 0xffffff : 5273087);
                        // Skills that cost more than the actor's MP get a warning color. A small
                        // three-line arrow marks the highlighted item.
                        if(battlePhase == 1 && skillCost[listIds[top + row]] > stats[4 + activeChar * 10])
                            graphics.setColor(15448511);
                        graphics.drawString(names[top + row], 23, row * 16 + 36, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(String.valueOf(values[top + row]), 94, row * 16 + 36, Graphics.TOP | Graphics.RIGHT);
                        if(battlePhase == 2 && top + row == listCursor)
                        {
                            graphics.drawLine(96, row * 16 + 36 + 4, 96, row * 16 + 36 + 8);
                            graphics.drawLine(97, row * 16 + 36 + 5, 97, row * 16 + 36 + 7);
                            graphics.drawLine(98, row * 16 + 36 + 6, 98, row * 16 + 36 + 6);
                        }
                    }

                    if(rows > 4)
                        drawBar(graphics, 103, 34, 3, 64, listCursor, rows - top - 4, 4);
                }
            }
        }
        // The popup raised when a skill costs more MP than the actor has is drawn last, over
        // everything else.
        if(popupShown)
            drawMessage(graphics, "\u9b54\u6cd5\u503c\u4e0d\u5920");
    }

    /**
     * Routes battle keys by battlePhase: 0 command grid, 1 skill list, 2 item list, 3 target
     * choice, 4 result screen. A shown popup or defeat message takes the key first, and dismissing
     * the defeat message returns to the title.
     */
    private void handleBattleKey(int key)
    {
        if(popupShown)
        {
            popupShown = false;
            return;
        }
        if(messageShown)
        {
            messageShown = false;
            showMenu();
            return;
        }
        switch(battlePhase)
        {
        // The grid is 2 by 2: attack (0) and magic (1) on top, item (2) and escape (3) below,
        // matching buttonLabels and buttonPos. Arrows move within the grid without wrapping.
        case 0:
            switch(key)
            {
            case -5:
                if(cursorPos == 0)
                    cursorPos = 1;
                if(cursorPos == 2)
                    cursorPos = 3;
                break;

            case -2:
                if(cursorPos == 1)
                    cursorPos = 0;
                if(cursorPos == 3)
                    cursorPos = 2;
                break;

            case -1:
                if(cursorPos == 2)
                    cursorPos = 0;
                if(cursorPos == 3)
                    cursorPos = 1;
                break;

            case -6:
                if(cursorPos == 0)
                    cursorPos = 2;
                if(cursorPos == 1)
                    cursorPos = 3;
                break;

            case -22:
            case -20:
                switch(cursorPos)
                {
                // A plain attack always targets the enemy (2) with skill 0. Escape always
                // succeeds.
                case 0:
                    battleAction(activeChar, (byte)2, (byte)0);
                    break;

                case 1:
                    battlePhase = 1;
                    listCursor = 0;
                    break;

                case 2:
                    battlePhase = 2;
                    listCursor = 0;
                    break;

                case 3:
                    endBattle(2);
                    break;
                }
                break;
            }
            break;

        case 1:
            switch(key)
            {
            case -22:
            case -20:
                // selectedSkill was set by the last drawBattle. An unaffordable skill only raises
                // the popup. Attack skills go straight at the enemy, while healing skills 10-13
                // first ask for a target in phase 3.
                if(skillCost[selectedSkill] > stats[4 + activeChar * 10])
                {
                    popupShown = true;
                    break;
                }
                if(selectedSkill < 10 || selectedSkill > 13)
                {
                    battleAction(activeChar, (byte)2, selectedSkill);
                } else
                {
                    battlePhase = 3;
                    focusParty = 0;
                }
                break;

            case -21:
                battlePhase = 0;
                break;

            case -6:
                listCursor++;
                break;

            case -1:
                listCursor--;
                break;
            }
            break;

        case 2:
            switch(key)
            {
            case -6:
                listCursor++;
                break;

            case -1:
                listCursor--;
                break;

            // Right opens the item's details in map state 10; submenuMode 0 makes that screen
            // return to battle. targetItem flips the sign back, because item choices are stored as
            // negative values.
            case -5:
                screenState = 1;
                menuState = 10;
                submenuMode = 0;
                targetItem = (byte)-selectedSkill;
                break;

            case -22:
            case -20:
                // With two members, an item needs a target; alone, it goes to character 0, the
                // only member. An empty list just closes.
                if(listIds.length > 0)
                {
                    if(partyType == 1)
                    {
                        battlePhase = 3;
                        focusParty = 0;
                    } else
                    {
                        battleAction(activeChar, (byte)0, selectedSkill);
                    }
                } else
                {
                    battlePhase = 0;
                }
                break;

            case -21:
                battlePhase = 0;
                break;
            }
            break;

        // Target choice: focusParty 0 or 1, with 1 only in a two-member party. Back returns to the
        // list the choice came from, which is the skill list for positive values and the item list
        // for negative ones.
        case 3:
            switch(key)
            {
            case -6:
            case -2:
                focusParty = 0;
                break;

            case -5:
            case -1:
                if(partyType == 1)
                    focusParty = 1;
                break;

            case -21:
                if(selectedSkill > 0)
                    battlePhase = 1;
                else
                    battlePhase = 2;
                focusParty = activeChar;
                break;

            case -22:
            case -20:
                battleAction(activeChar, focusParty, selectedSkill);
                break;
            }
            break;

        // Reached only after a victory: defeat leaves through the message, and escape has already
        // switched to screenState 1. A partner knocked out during the fight rejoins with at least
        // 1 HP. Setting triggerId lets events with condition type 5 for this enemy fire.
        case 4:
            if(key == -22 || key == -20)
            {
                if(partnerDown)
                {
                    partnerDown = false;
                    gameMode = 2;
                    if(stats[12] <= 0)
                        stats[12] = 1;
                }
                screenState = 1;
                triggerId = enemyId;
                triggerEvents();
                frameDelay(200);
            }
            break;
        }
    }

    /**
     * Runs one character's action and the turn order that follows. Characters act in order 0, then
     * 1 when partyType is 1. After the last one, the enemy acts on a random member, using its
     * enemySkill entry half of the time (0 there is a plain attack). Example: a pair takes turns
     * 0, 1, enemy; a solo party takes 0, enemy. Enemy HP at 0 means victory, character 0 at 0 HP
     * means defeat, and a partner at 0 only leaves the party.
     */
    private void battleAction(byte actor, byte target, byte skill)
    {
        // Phase -1 hides the command grid and shows action feedback while resolveAttack blocks on
        // its frameDelay pauses.
        battlePhase = -1;
        resolveAttack(actor, target, skill);
        cursorPos = 0;
        if(stats[22] <= 0)
        {
            endBattle(0);
        } else
        {
            activeChar++;
            if(activeChar > partyType)
            {
                activeChar = 2;
            } else
            {
                focusParty = activeChar;
            }
            // enemy turn
            if(activeChar == 2)
            {
                resolveAttack(2, randomBelow(partyType + 1), randomBelow(2) == 0 ? enemySkill[enemyId] : 0);
                if(stats[2] <= 0)
                {
                    endBattle(1);
                    return;
                }
                if(stats[12] <= 0)
                {
                    gameMode = 1;
                    partnerDown = true;
                }
                activeChar = 0;
                focusParty = 0;
            }
            battlePhase = 0;
        }
    }

    // The actor uses a skill or an item (a negative skill) on the target; 2 is the enemy.
    private void resolveAttack(int actor, int target, int skill)
    {
        // drawBattle reads targetChar, usedSkill, hitSlot and the poses during the pauses below,
        // which is how the animation appears. All of them are reset at the end.
        targetChar = (byte)target;
        usedSkill = (byte)skill;
        attackShift = 0;
        hitSlot = -1;
        // The MP cost is paid before the effect, by the enemy as well (actor 2 pays from
        // stats[24]). Skill 0 costs nothing.
        if(skill >= 0)
            stats[4 + actor * 10] -= skillCost[skill];
        // Item use: the item id is -skill. HP and MP rise by the item's bonuses, capped at the
        // target's maxima, and only the gains actually made are shown.
        if(skill < 0)
        {
            actorPoses[actor] = 0;
            inventory[-skill]--;
            short hp = stats[2 + target * 10];
            short mp = stats[4 + target * 10];
            stats[2 + 10 * target] += unitStat((byte)-skill, 1);
            stats[4 + 10 * target] += unitStat((byte)-skill, 3);
            if(stats[2 + 10 * target] > stats[1 + 10 * target])
                stats[2 + 10 * target] = stats[1 + 10 * target];
            if(stats[4 + 10 * target] > stats[3 + 10 * target])
                stats[4 + 10 * target] = stats[3 + 10 * target];
            short hpGain = (short)(stats[2 + 10 * target] - hp);
            short mpGain = (short)(stats[4 + 10 * target] - mp);
            if(hpGain > 0)
            {
                lastDamage = hpGain;
                hitSlot = (byte)(1 + target * 3);
                frameDelay(500);
            }
            if(mpGain > 0)
            {
                lastDamage = mpGain;
                hitSlot = (byte)(2 + target * 3);
                frameDelay(500);
            }
        } else
        if(skill <= 3)
        {
            if(target == 0)
                attackShift = -1;
            if(target == 1)
                attackShift = 1;
            actorPoses[actor] = 1;
            frameDelay(500);
            hitSlot = (byte)(target * 3);
            int damage;
            // Miss check: a random number below agility_actor * (level_actor + 1) / level_target
            // is compared with agility_target / (level_actor + 1). Example: an actor with agility
            // 25 at level 1 against a level-1 target with agility 10 gives a bound of 50 and a
            // threshold of 5, so the miss chance is 5 in 50.
            if(randomBelow((effectiveStat(9 + actor * 10) * (stats[actor * 10] + 1)) / stats[target * 10]) < effectiveStat(9 + target * 10) / (stats[actor * 10] + 1))
            {
                damage = 0;
            } else
            {
                // Physical damage is (level_actor + 2) * (attack - defense) / (level_target + 2).
                // When the difference is under 10, it is attack squared over three times defense
                // instead. A random 0 to 2 * level - 1 is added in both cases. Example: attack 95
                // against defense 20, both at level 1, gives 3 * 75 / 3 = 75, plus 0 or 1.
                if(effectiveStat(5 + actor * 10) - effectiveStat(6 + target * 10) < 10)
                    damage = (effectiveStat(5 + actor * 10) * effectiveStat(5 + actor * 10)) / (effectiveStat(6 + target * 10) * 3) + randomBelow(stats[actor * 10] * 2);
                else
                    damage = ((stats[actor * 10] + 2) * (effectiveStat(5 + actor * 10) - effectiveStat(6 + target * 10))) / (stats[target * 10] + 2) + randomBelow(stats[actor * 10] * 2);
                // Skills 1-3 multiply the damage by 4/3, 8/5 and 23/10, and a plain attack doubles
                // when a random 0-998 falls below the actor's agility. Damage is at least 1,
                // exactly 1 against defense above 250, and divided by 3 for enemy ids above 26,
                // applied last.
                if(skill == 1)
                    damage = damage * 4 / 3;
                if(skill == 2)
                    damage = damage * 8 / 5;
                if(skill == 3)
                    damage = damage * 23 / 10;
                if(skill == 0 && randomBelow(999) < effectiveStat(9 + actor * 10))
                    damage *= 2;
                if(damage < 1)
                    damage = 1;
                if(effectiveStat(6 + target * 10) > 250)
                    damage = 1;
                if(enemyId > 26)
                    damage /= 3;
            }
            lastDamage = (short)damage;
            frameDelay(500);
            stats[2 + 10 * target] -= lastDamage;
            if(stats[2 + 10 * target] < 0)
                stats[2 + 10 * target] = 0;
        } else
        if(skill > 9 && skill <= 13)
        {
            // Healing: skills 10 and 11 restore 1/5 and 5/5 of the target's max HP. Skills 12 and
            // 13 restore 7/20 and 12/20 to both characters. Example: max HP 40 with skill 12
            // restores 40 * 7 / 20 = 14. Both HP values are capped, and the gains are shown in
            // turn at slots 1 and 4.
            actorPoses[actor] = 2;
            frameDelay(500);
            short heroHp = stats[2];
            short partnerHp = stats[12];
            if(skill <= 11)
            {
                stats[2 + 10 * target] += (stats[1 + 10 * target] * (1 + (skill - 10) * 4)) / 5;
            } else
            {
                stats[2] += (stats[1] * (7 + (skill - 12) * 5)) / 20;
                stats[12] += (stats[11] * (7 + (skill - 12) * 5)) / 20;
            }
            if(stats[2] > stats[1])
                stats[2] = stats[1];
            if(stats[12] > stats[11])
                stats[12] = stats[11];
            short heroGain = (short)(stats[2] - heroHp);
            short partnerGain = (short)(stats[12] - partnerHp);
            if(heroGain > 0)
            {
                lastDamage = heroGain;
                hitSlot = 1;
                frameDelay(500);
            }
            if(partnerGain > 0)
            {
                lastDamage = partnerGain;
                hitSlot = 4;
                frameDelay(500);
            }
        } else
        {
            // Magic: skills 4-9 from the characters and 14 and up from enemies, scaled by
            // skillFactor.
            if(skill > 13)
                attackShift = 0;
            if(skill <= 13)
            {
                switch(skill)
                {
                case 4:
                    effectFrame = 12;
                    break;

                case 5:
                    effectFrame = 12;
                    break;

                case 6:
                case 7:
                    effectFrame = 12;
                    break;

                case 8:
                    effectFrame = 12;
                    break;

                case 9:
                    effectFrame = 12;
                    break;
                }
            }
            actorPoses[actor] = 2;
            frameDelay(500);
            effectFrame = 0;
            int damage;
            // Magic power m is magic attack times skillFactor. When m exceeds magic defense by at
            // least 10, damage is magic attack * (m - magic defense) * 2 / (magic defense * 5).
            // Otherwise it is m * magic attack / (magic defense * 3). A random 0 to 2 * level - 1
            // is added in both cases. Example: magic attack 115, factor 1 and magic defense 20
            // give 115 * 95 * 2 / 100 = 218. Enemy 30 deals a third.
            if(effectiveStat(7 + actor * 10) * skillFactor[skill] - effectiveStat(8 + target * 10) < 10)
                damage = (effectiveStat(7 + actor * 10) * skillFactor[skill] * effectiveStat(7 + actor * 10)) / (effectiveStat(8 + target * 10) * 3) + randomBelow(stats[actor * 10] * 2);
            else
                damage = (effectiveStat(7 + actor * 10) * (effectiveStat(7 + actor * 10) * skillFactor[skill] - effectiveStat(8 + target * 10)) * 2) / (effectiveStat(8 + target * 10) * 5) + randomBelow(stats[actor * 10] * 2);
            if(enemyId == 30)
                damage /= 3;
            lastDamage = (short)damage;
            hitSlot = (byte)(target * 3);
            frameDelay(500);
            stats[2 + 10 * target] -= lastDamage;
            if(stats[2 + 10 * target] < 0)
                stats[2 + 10 * target] = 0;
            // these skills also hit the other party member
            if(skill > 22)
            {
                // The other member, 1 - target, takes damage computed against that member's own
                // magic defense.
                hitSlot = (byte)((1 - target) * 3);
                int otherDamage;
                if(effectiveStat(7 + actor * 10) * skillFactor[skill] - effectiveStat(8 + (1 - target) * 10) < 10)
                    otherDamage = (effectiveStat(7 + actor * 10) * skillFactor[skill] * effectiveStat(7 + actor * 10)) / (effectiveStat(8 + (1 - target) * 10) * 3) + randomBelow(stats[actor * 10] * 2);
                else
                    otherDamage = (effectiveStat(7 + actor * 10) * (effectiveStat(7 + actor * 10) * skillFactor[skill] - effectiveStat(8 + (1 - target) * 10)) * 2) / (effectiveStat(8 + (1 - target) * 10) * 5) + randomBelow(stats[actor * 10] * 2);
                if(enemyId == 30)
                    otherDamage /= 3;
                lastDamage = (short)otherDamage;
                frameDelay(500);
                stats[2 + 10 * (1 - target)] -= lastDamage;
                if(stats[2 + 10 * (1 - target)] < 0)
                    stats[2 + 10 * (1 - target)] = 0;
            }
        }
        // Clearing the action state and painting once more brings back the idle battle view before
        // control returns to battleAction.
        actorPoses[actor] = 0;
        attackShift = 0;
        hitSlot = -1;
        usedSkill = 0;
        frameDelay(500);
    }

    // 0: victory, 1: defeat, 2: escape
    private void endBattle(int result)
    {
        battleResult = (byte)result;
        battlePhase = 4;
        // Escape shows its result briefly, returns to the map at once and keeps both characters at
        // 1 HP or more.
        if(result == 2)
        {
            frameDelay(500);
            screenState = 1;
            if(stats[2] <= 0)
                stats[2] = 1;
            if(stats[12] <= 0)
                stats[12] = 1;
            frameDelay(200);
        } else
        if(result == 1)
        {
            // Defeat waits for a key: handleBattleKey then clears messageShown and returns to the
            // title.
            messageShown = true;
            repaint();
        } else
        {
            // Victory: both experience totals are capped at 28000, a value saveGame can encode,
            // and the second character earns only in a two-member battle. goldGain gives gold as
            // value / 320 and a possible drop item as value % 32, the bag size. Example: 1000
            // gives 3 gold and item 8. The drop is certain for enemy ids above 18 and otherwise
            // has a 4 in 10 chance; item 0 means no drop.
            activeChar = 0;
            focusParty = 0;
            resultLines = new String[10];
            resultCount = 0;
            resultLines[0] = new StringBuffer().append("\u7372\u5f97").append(expGain[enemyId]).append("\u9ede\u7d93\u9a57\u503c").toString();
            stats[30] += expGain[enemyId];
            if(stats[30] > 28000)
                stats[30] = 28000;
            if(partyType == 1)
                stats[31] += expGain[enemyId];
            if(stats[31] > 28000)
                stats[31] = 28000;
            byte levels = checkLevelUp();
            // checkLevelUp sets bit 0 for character 0 and bit 1 for character 1, so an odd value
            // and a value of 2 or more each add a line.
            if(levels % 2 == 1)
            {
                resultLines[++resultCount] = "\u96f7\u7279\u5347\u7d1a";
            }
            if(levels >= 2)
            {
                resultLines[++resultCount] = "\u4f9d\u9e97\u5a1c\u5347\u7d1a";
            }
            money += goldGain[enemyId] / 320;
            if(money > 9999)
                money = 9999;
            resultLines[++resultCount] = new StringBuffer().append("\u7372\u5f97").append(goldGain[enemyId] / 320).append("\u91d1\u5e63").toString();
            int item = goldGain[enemyId] % inventory.length;
            if(item > 0 && (enemyId > 18 || randomBelow(10) < 4))
            {
                inventory[item]++;
                if(inventory[item] > 99)
                    inventory[item] = 99;
                resultLines[++resultCount] = new StringBuffer().append("\u7372\u5f97").append(itemNames[item]).toString();
            }
            // resultLines is filled by pre-increment from index 0, so this final increment turns
            // the last used index into the line count. Example: indexes 0-3 give 4.
            resultCount++;
        }
    }

    /**
     * Draws a vertical scrollbar. The thumb length is the visible share of all rows, and its
     * offset is the share of hidden rows that lie above. Example: height 85, shown 5, before 2,
     * after 3 give a thumb of 85 * 5 / 10 = 42 and an offset of (85 - 42) * 2 / 5 = 17. Callers
     * draw the bar only when there are more rows than fit, which keeps before + after above zero.
     */
    private static void drawBar(Graphics graphics, int x, int y, int width, int height, int before,
            int after, int shown)
    {
        int thumb = (height * shown) / (before + after + shown);
        graphics.setColor(10608633);
        graphics.fillRect(x, y, width, height);
        int offset = ((height - thumb) * before) / (before + after);
        graphics.setColor(16494867);
        graphics.fillRect(x, y + offset, width, thumb);
        graphics.setColor(5273087);
        graphics.drawLine(x, y + offset, (x + width) - 1, y + offset);
        graphics.drawLine(x, (y + offset + thumb) - 1, (x + width) - 1, (y + offset + thumb) - 1);
    }

    /**
     * Draws a framed panel: an optional black clear one pixel wider than the body, a filled body,
     * then three nested border rectangles.
     */
    public static void drawPanel(Graphics graphics, int left, int top, int right, int bottom, boolean clear)
    {
        if(clear)
        {
            graphics.setColor(0);
            graphics.fillRect(left, top, (right - left) + 1, bottom - top);
        }
        graphics.setColor(13556444);
        graphics.fillRect(left, top, right - left, bottom - top);
        graphics.setColor(5464934);
        graphics.drawRect(left, top, right - left, bottom - top);
        graphics.setColor(10529966);
        graphics.drawRect(left + 1, top + 1, (right - left) - 2, (bottom - top) - 2);
        graphics.setColor(5464934);
        graphics.drawRect(left + 2, top + 2, (right - left) - 4, (bottom - top) - 4);
        graphics.drawRect(left + 3, top + 3, (right - left) - 6, (bottom - top) - 6);
    }

    /**
     * Draws the highlight frame for a selected row: a filled inner area, with outer edges whose
     * corners are cut by short diagonals, all within left..right and top..bottom.
     */
    private static void drawFrame(Graphics graphics, int left, int top, int right, int bottom)
    {
        graphics.setColor(10608633);
        graphics.drawRect(left + 1, top + 1, (right - left) - 2, (bottom - top) - 2);
        graphics.setColor(12169125);
        graphics.fillRect(left + 2, top + 2, (right - left) - 3, (bottom - top) - 3);
        graphics.setColor(16494867);
        graphics.drawLine(left + 2, top, left, top + 2);
        graphics.drawLine(right - 2, top, right, top + 2);
        graphics.drawLine(left + 2, bottom, left, bottom - 2);
        graphics.drawLine(right - 2, bottom, right, bottom - 2);
        graphics.drawLine(left + 2, top, right - 2, top);
        graphics.drawLine(left, top + 2, left, bottom - 2);
        graphics.drawLine(left + 2, bottom, right - 2, bottom);
        graphics.drawLine(right, top + 2, right, bottom - 2);
    }

    /**
     * Draws a vertical list centered on (x, y) at 16 pixels per row and 12 pixels per character of
     * the longest label, with a frame behind the selected row. Example: three 4-character labels
     * at (64, 64) give a width of 48; the panel starts at y 64 - 24 - 10 = 30, and labels are
     * drawn from y 48 in steps of 16.
     */
    public static void drawMenu(Graphics graphics, String labels[], int selected, int x, int y, boolean panel)
    {
        int rowHeight = 16;
        int longest = 0;
        for(byte i = 0; i < labels.length; i++)
            if(labels[i].length() > longest)
                longest = labels[i].length();

        int width = longest * 12;
        if(panel)
            drawPanel(graphics, (x - (width >> 1)) - 11, (y - (rowHeight * labels.length >> 1)) - 10, (x + (width >> 1)) + 10, y + (rowHeight * labels.length >> 1) + 15, true);
        drawFrame(graphics, (x - (width >> 1)) - 6, ((y - (rowHeight * labels.length >> 1)) - 10 + selected * rowHeight) + 10, (x + (width >> 1)) + 5, ((y - (rowHeight * labels.length >> 1)) - 10 + selected * rowHeight) + 32);
        for(byte i = 0; i < labels.length; i++)
        {
            graphics.setColor(i == selected ? 0xffffff : 5273087);
            graphics.drawString(labels[i], x, (y - (rowHeight * labels.length >> 1)) - 10 + i * rowHeight + 18, Graphics.TOP | Graphics.HCENTER);
        }

    }

    /**
     * Skill page for the character in menuCursor. An arrow points toward the other character's
     * page, the header shows MP as current/max, and a four-row window follows listIndex. The
     * warning color for unaffordable skills takes precedence over the highlight color.
     */
    private void drawSkillList(Graphics graphics)
    {
        drawPanel(graphics, 0, 0, 127, 127, false);
        if(menuCursor % 2 == 0)
        {
            uiSheet.draw(graphics, 8, 18, 8);
            graphics.setColor(255, 255, 255);
            graphics.drawString(">>", 50, 20, 0);
        } else
        {
            if(gameMode == 2)
                uiSheet.draw(graphics, 18, 18, 8);
            graphics.setColor(255, 255, 255);
            graphics.drawString("<<", 5, 20, 0);
        }
        graphics.setColor(5273087);
        graphics.drawString(new StringBuffer("\u9b54\uff1a").append(stats[menuCursor * 10 + 4]).append('/').append(stats[menuCursor * 10 + 3]).toString(), 59, 28, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(5273087);
        graphics.drawString(menuCursor == 0 ? "\u96f7\u7279" : "\u4f9d\u9e97\u5a1c", 59, 10, Graphics.TOP | Graphics.LEFT);
        int rows = skillIds.length;
        int top = listIndex - 1;
        if(top > rows - 4)
            top = rows - 4;
        if(top < 0)
            top = 0;
        drawFrame(graphics, 10, (listIndex - top) * 16 + 53, 113, (listIndex - top) * 16 + 54 + 16);
        for(byte row = 0; row <= 3 && top + row < rows; row++)
        {
            if(skillCost[skillIds[top + row]] > stats[4 + menuCursor * 10])
                graphics.setColor(15448511);
            else
            if(top + row == listIndex)
                graphics.setColor(0xffffff);
            else
                graphics.setColor(5273087);
            graphics.drawString(skillNames[skillIds[top + row]], 14, row * 16 + 56, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(Integer.toString(skillCost[skillIds[top + row]]), 108, row * 16 + 56, Graphics.TOP | Graphics.RIGHT);
        }

        if(rows > 4)
            drawBar(graphics, 117, 54, 3, 64, listIndex, rows - top - 4, 4);
    }

    /**
     * Bottom status panel for one character. It shows the name with a four-offset outline, HP and
     * MP as current/max, the four command labels, and a red box around the command at index
     * button; -1 draws no box. Commands in the left column (even indexes) are shifted 4 pixels
     * left, and their box starts 8 pixels left.
     */
    private void drawCharacter(Graphics graphics, int member, int button)
    {
        drawPanel(graphics, 0, 78, screenWidth - 2, screenHeight - 2, true);
        String name = member == 0 ? "\u96f7\u7279" : "\u4f9d\u9e97\u5a1c";
        graphics.setColor(0);
        graphics.drawString(name, 1, 101, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawString(name, 3, 101, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawString(name, 2, 100, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawString(name, 2, 102, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setColor(10608633);
        graphics.drawString(name, 2, 101, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setColor(5273087);
        graphics.drawString("\u8840:", 5, screenHeight - 40, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("\u9748:", 5, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(5273087);
        graphics.drawString(new StringBuffer().append(Integer.toString(stats[member * 10 + 2])).append('/').append(Integer.toString(stats[member * 10 + 1])).toString(), 23, screenHeight - 40, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(new StringBuffer().append(Integer.toString(stats[member * 10 + 4])).append('/').append(Integer.toString(stats[member * 10 + 3])).toString(), 23, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
        for(int i = 0; i <= 3; i++)
            graphics.drawString(buttonLabels[i], i % 2 == 0 ? buttonPos[i][0] - 4 : buttonPos[i][0], buttonPos[i][1], Graphics.TOP | Graphics.LEFT);

        graphics.setColor(200, 0, 0);
        if(button >= 0)
            if(button != 0 && button != 2)
                graphics.drawRect(buttonPos[button][0] - 1, buttonPos[button][1] - 1, 35, 20);
            else
                graphics.drawRect(buttonPos[button][0] - 8, buttonPos[button][1] - 1, 35, 20);
    }

    /**
     * Paints nothing. paint uses it on the battle screen while needRedraw is false.
     */
    private void drawEmpty(Graphics graphics, int cursor)
    {
    }

    /**
     * Preview for state 7, using the same heal fractions as handleGameKey and showing each HP as
     * before -> after. Single-target skills 10 and 11 get a movable frame; 12 and 13 get one frame
     * around both lines.
     */
    private void drawSkillUse(Graphics graphics)
    {
        drawPanel(graphics, 3, 30, 124, 97, true);
        graphics.setColor(5273087);
        graphics.drawString("\u6280\u80fd", 15, 40, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xffffff);
        graphics.drawString(skillNames[selectedItem], 60, 40, Graphics.TOP | Graphics.LEFT);
        int heal = 0;
        if(selectedItem == 10)
            heal = 4;
        if(selectedItem == 11)
            heal = 16;
        if(selectedItem == 12)
            heal = 7;
        if(selectedItem == 13)
            heal = 12;
        short heroHp = (short)(stats[2] + (stats[1] * heal) / 20);
        short partnerHp = (short)(stats[12] + (stats[11] * heal) / 20);
        if(heroHp > stats[1])
            heroHp = stats[1];
        if(partnerHp > stats[11])
            partnerHp = stats[11];
        if(selectedItem <= 11)
        {
            drawFrame(graphics, 8, 55 + subCursor * 16, 119, 72 + subCursor * 16);
            graphics.setColor(subCursor == 0 ? 0xffffff : 5273087);
            graphics.drawString(new StringBuffer().append("\u96f7\u7279 \u547d: ").append(stats[2]).append("->").append(heroHp).toString(), 12, 58, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(subCursor == 1 ? 0xffffff : 5273087);
            graphics.drawString(new StringBuffer().append("\u4f9d\u9e97\u5a1c \u547d: ").append(stats[12]).append("->").append(partnerHp).toString(), 12, 74, Graphics.TOP | Graphics.LEFT);
        } else
        {
            drawFrame(graphics, 8, 55, 119, 88);
            graphics.setColor(0xffffff);
            graphics.drawString(new StringBuffer().append("\u96f7\u7279 \u547d:").append(stats[2]).append("->").append(heroHp).toString(), 12, 58, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer().append("\u4f9d\u9e97\u5a1c \u547d:").append(stats[12]).append("->").append(partnerHp).toString(), 12, 74, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Error screen 15, showing the lines wrapped in the constructor. Only the back key (-21)
     * leaves it, to the title.
     */
    private void drawError(Graphics graphics)
    {
        drawPanel(graphics, 0, 0, screenWidth - 2, screenHeight - 2, true);
        graphics.setColor(5273087);
        graphics.drawString("\u51fa\u932f\u4e86", screenWidth >> 1, 9, Graphics.TOP | Graphics.HCENTER);
        for(int i = 0; i < errorLines.length; i++)
            graphics.drawString(errorLines[i], 9, 26 + i * 13, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(0xffffff);
        graphics.drawString("\u8fd4\u56de", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // Blinds transition: fills 2 * animStep lines of every 8-pixel band.
    private void drawGrid(Graphics graphics)
    {
        graphics.setColor(0);
        // Sixteen bands of 8 pixels cover 128 rows, so at animStep 4 all eight lines of every band
        // are filled and the screen is black.
        for(byte band = 0; band < 16; band++)
        {
            for(byte line = 0; line <= (animStep << 1) - 1; line++)
            {
                int y = (band << 3) + line;
                graphics.drawLine(0, y, screenWidth, y);
            }

        }

    }

    /**
     * Loading screen 14, repainted every 500 ms by the loading thread and by any frameDelay; the
     * icon alternates with blink. Each paint lengthens the bar by 5 pixels. The switch to the map
     * happens on the paint where the bar equals 90, the 19th paint from zero, if loadChapter has
     * finished (introState 1).
     */
    private void drawLoading(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString(new StringBuffer().append("\u7b2c").append(chapter + 1).append("\u7ae0").toString(), screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("\u8b80\u53d6\u4e2d", screenWidth >> 1, 25, Graphics.TOP | Graphics.HCENTER);
        uiSheet.drawAnchored(graphics, blink ? 6 : 7, (screenWidth - 20) >> 1, 45, Graphics.TOP | Graphics.LEFT, false);
        drawPanel(graphics, 14, 90, 110, 100, false);
        graphics.setColor(12169125);
        graphics.fillRect(17, 94, loadProgress, 3);
        if(introState == 1 && loadProgress == 90)
            screenState = 1;
        loadProgress += 5;
    }

    /**
     * Sizes the box at 12 pixels per character, centered on x 64, with the text starting at y 58.
     */
    public static void drawMessage(Graphics graphics, String text)
    {
        drawPanel(graphics, (64 - 6 * text.length()) - 6, 51, (64 + 6 * text.length()) + 5, 75, false);
        graphics.setColor(5273087);
        graphics.drawString(text, 64, 58, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * State 3 page. Cursor 0 or 1 shows the character's experience against levelExp[level + 1],
     * HP, MP, and the five combat stats including equipment through effectiveStat. Cursor 2 or 3
     * shows the names of that character's three equipped items.
     */
    private void drawCurrentStats(Graphics graphics)
    {
        drawPanel(graphics, 0, 0, 127, 127, false);
        if(menuCursor % 2 == 0)
        {
            uiSheet.draw(graphics, 8, 18, 8);
            graphics.setColor(0);
            graphics.drawString(">>", 50, 20, 0);
        } else
        {
            if(gameMode == 2)
                uiSheet.draw(graphics, 18, 18, 8);
            graphics.setColor(0);
            graphics.drawString("<<", 5, 20, 0);
        }
        graphics.setColor(5273087);
        graphics.drawString(menuCursor % 2 == 0 ? "\u96f7\u7279" : "\u4f9d\u9e97\u5a1c", 86, 9, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(5273087);
        graphics.drawString(new StringBuffer("\u7b49\u7d1a: ").append(stats[(menuCursor % 2) * 10]).toString(), 86, 26, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(5273087);
        if(menuCursor < 2)
        {
            int leftX = 7;
            int rightX = 72;
            int top = 44;
            graphics.drawString(new StringBuffer("\u7d93\u9a57").append(stats[30 + menuCursor]).append('/').append(levelExp[stats[10 * menuCursor] + 1]).toString(), leftX, top, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer("\u547d:").append(stats[menuCursor * 10 + 2]).append('/').append(stats[menuCursor * 10 + 1]).toString(), leftX, top + 16, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer("\u9b54:").append(stats[menuCursor * 10 + 4]).append('/').append(stats[menuCursor * 10 + 3]).toString(), leftX, top + 32, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer("\u653b\u64ca:").append(effectiveStat(menuCursor * 10 + 5)).toString(), rightX, top + 16, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer("\u9632\u79a6:").append(effectiveStat(menuCursor * 10 + 6)).toString(), rightX, top + 32, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer("\u9b54\u653b:").append(effectiveStat(menuCursor * 10 + 7)).toString(), rightX, top + 48, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer("\u9b54\u9632:").append(effectiveStat(menuCursor * 10 + 8)).toString(), rightX, top + 64, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer("\u654f\u6377:").append(effectiveStat(menuCursor * 10 + 9)).toString(), leftX, top + 48, Graphics.TOP | Graphics.LEFT);
        } else
        {
            int x = 15;
            int y = 50;
            graphics.drawString("\u6b66\u5668\uff1a", x - 8, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u88dd\u5099\uff1a", x - 8, y + 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u98fe\u54c1\uff1a", x - 8, y + 40, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(5273087);
            graphics.drawString(itemNames[equipment[0 + (menuCursor - 2) * 3]], x + 40, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(itemNames[equipment[1 + (menuCursor - 2) * 3]], x + 40, y + 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(itemNames[equipment[2 + (menuCursor - 2) * 3]], x + 40, y + 40, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Item details for states 5 and 10. A category of -1 is derived from the id: below 9 weapon,
     * 9-14 armor, 15-19 accessory, 20 and up consumable. With inMenu, a target box lists character
     * 0, and character 1 too in a two-member party.
     */
    private void drawItemDetail(Graphics graphics, boolean inMenu, byte item, int category)
    {
        if(category == -1)
            if(item < 9)
                category = 0;
            else
            if(item < 15)
                category = 1;
            else
            if(item < 20)
                category = 2;
            else
                category = 3;
        drawPanel(graphics, 0, 0, screenWidth - 1, screenHeight - 1, false);
        if(inMenu)
            if(gameMode == 1)
            {
                graphics.setColor(16494867);
                graphics.drawRect(68, 8, 54, 36);
                graphics.drawRect(68, 8, 54, 15);
                graphics.drawString(category == 3 ? "\u4f7f \u7528" : "\u88dd \u5099", 96, 10, Graphics.TOP | Graphics.HCENTER);
                drawFrame(graphics, 70, 25 + subIndex * 16, 120, 42);
                graphics.setColor(0xffffff);
                graphics.drawString("\u96f7\u7279", 96, 28, Graphics.TOP | Graphics.HCENTER);
            } else
            {
                graphics.setColor(16494867);
                graphics.drawRect(68, 8, 54, 52);
                graphics.drawRect(68, 8, 54, 15);
                graphics.drawString(category == 3 ? "\u4f7f \u7528" : "\u88dd \u5099", 96, 10, Graphics.TOP | Graphics.HCENTER);
                drawFrame(graphics, 70, 25 + subIndex * 16, 120, 42 + subIndex * 16);
                graphics.setColor(subIndex == 0 ? 0xffffff : 5273087);
                graphics.drawString("\u96f7\u7279", 96, 28, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(subIndex == 1 ? 0xffffff : 5273087);
                graphics.drawString("\u4f9d\u9e97\u5a1c", 96, 44, Graphics.TOP | Graphics.HCENTER);
            }
        graphics.setColor(5273087);
        graphics.drawString(itemNames[item], 6, 10, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(5273087);
        graphics.drawString(new StringBuffer().append(inMenu ? "\u6578\u91cf:" : "\u64c1\u6709\u6578\u91cf:").append(String.valueOf(inventory[item])).toString(), 11, 26, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(new StringBuffer().append(inMenu ? "\u50f9\u683c:" : "\u8cfc\u8cb7\u50f9\u683c:").append(String.valueOf(itemPrices[item])).toString(), 11, 42, Graphics.TOP | Graphics.LEFT);
        int lastLine = (itemDescs[item].length() - 1) / 10;
        for(int line = 0; line < lastLine; line++)
            graphics.drawString(itemDescs[item].substring(line * 10, line * 10 + 10), 5, line * 13 + 66, Graphics.TOP | Graphics.LEFT);

        graphics.drawString(itemDescs[item].substring(lastLine * 10), 5, lastLine * 13 + 66, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Help screen 13: the tab bar and five lines starting at listIndex, pulled back so the window
     * never runs past the end.
     */
    private void drawTextList(Graphics graphics)
    {
        Menu.draw(graphics);
        int top = listIndex;
        if(top + 5 > textLines.length)
            top = textLines.length - 5;
        if(top < 0)
            top = 0;
        for(int row = 0; row <= 4 && top + row < textLines.length; row++)
        {
            graphics.setColor(5273087);
            graphics.drawString(textLines[top + row], 9, 32 + row * 18, Graphics.TOP | Graphics.LEFT);
        }

        if(textLines.length > 5)
            drawBar(graphics, 120, 32, 3, 85, top, textLines.length - top - 5, 5);
    }

    // A category below 0 is the item menu, otherwise a shop category (4 is selling).
    private void drawShop(Graphics graphics, int category)
    {
        if(category < 0)
        {
            Menu.draw(graphics);
        } else
        {
            // Shop lists are rebuilt on every paint. A buying shop lists every id from shopLow up
            // to shopHigh - 1, owned or not, while category 4 lists owned items 1 to 29. State 9
            // in handleGameKey acts on this list.
            itemList = candidates(shopLow[category], shopHigh[category] - 1, category < 4);
            drawPanel(graphics, 0, 0, screenWidth - 1, screenHeight - 1, false);
            graphics.setColor(16494867);
            graphics.drawLine(1, 21, 126, 21);
            graphics.setColor(5273087);
            graphics.drawString(shopTitles[category], 14, 6, Graphics.TOP | Graphics.LEFT);
            String gold = Integer.toString(money);
            uiSheet.drawAnchored(graphics, 13, screenWidth - gold.length() * 6 - 20, 6, Graphics.TOP | Graphics.LEFT, false);
            graphics.drawString(gold, (screenWidth - gold.length() * 6) - 5, 6, Graphics.TOP | Graphics.LEFT);
        }
        // Five rows starting one above the selection, clamped to the list. Example: 8 items with
        // listIndex 7 gives top 6, reduced to 3, so rows 3-7 are shown.
        int top = listIndex - 1;
        if(itemList.length == 0)
        {
            graphics.setColor(5273087);
            graphics.drawString("\u7121", 64, 50, Graphics.TOP | Graphics.HCENTER);
        } else
        {
            if(top + 5 > itemList.length)
                top = itemList.length - 5;
            if(top < 0)
                top = 0;
            for(int row = 0; row < 5 && top + row < itemList.length; row++)
            {
                if(top + row == listIndex)
                    drawFrame(graphics, 7, 29 + row * 18, 114, 46 + row * 18);
                graphics.setColor(top + row == listIndex ? 0xffffff : 5273087);
                if(top + row == listIndex && category >= 0)
                {
                    graphics.drawLine(108, 32 + row * 18 + 4, 108, 32 + row * 18 + 8);
                    graphics.drawLine(109, 32 + row * 18 + 5, 109, 32 + row * 18 + 7);
                    graphics.drawLine(110, 32 + row * 18 + 6, 110, 32 + row * 18 + 6);
                }
                // In buying shops, items priced above the current gold get the warning color.
                // Selling prices are shown halved.
                if(category >= 0 && category < 4 && itemPrices[itemList[top + row]] > money)
                    graphics.setColor(15448511);
                if(category < 0)
                {
                    graphics.drawString(itemNames[itemList[top + row]], 14, 32 + row * 18, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(Integer.toString(inventory[itemList[top + row]]), 90, 32 + row * 18, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    graphics.drawString(new StringBuffer().append(itemNames[itemList[top + row]]).append(" (").append(inventory[itemList[top + row]]).append(")").toString(), 14, 32 + row * 18, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(Integer.toString(category == 4 ? itemPrices[itemList[top + row]] >> 1 : itemPrices[itemList[top + row]]), 105, 32 + row * 18, Graphics.TOP | Graphics.RIGHT);
                }
            }

        }
        if(itemList.length > 5)
            drawBar(graphics, 120, 32, 3, 85, top, itemList.length - top - 5, 5);
    }

    /**
     * Checks the current scene's enabled events in order and runs each one whose conditions hold;
     * a negative mode disables an event. The facing-tile and enemy triggers are cleared once an
     * event starts, so one press or victory can start only the first matching event. The scan
     * stops when an event waits for input and continues after events that finish.
     */
    private void triggerEvents()
    {
        // Does nothing while an event is already waiting for input.
        if(activeEvent >= 0)
            return;
        byte scene = sceneIndex;
        byte count = scenes[scene].eventCount;
        for(byte event = 0; event < count; event++)
        {
            if(scenes[scene].eventModes[event] < 0 || !canTrigger(scene, event))
                continue;
            activeEvent = event;
            eventStep = 0;
            triggerX = triggerY = triggerId = -1;
            if(!runEvent(scene, false))
                return;
        }

    }

    /**
     * All of the event's conditions must hold, and the hero's position must match lastHeroX and
     * lastHeroY. Condition types: 1 the first check after entering the scene, 2 the hero inside an
     * inclusive rectangle, 3 confirm pressed while facing a tile, 4 a switch in a given state, 5
     * the enemy id of the last battle. Example for type 4: MinX 3 with MinY 1 requires switches[3]
     * on; MinY 0 requires it off.
     */
    private boolean canTrigger(int scene, byte event)
    {
        if(lastHeroX != heroX || lastHeroY != heroY)
            return false;
        for(byte i = 0; i < scenes[scene].eventConditions[event].length; i++)
        {
            byte condition = scenes[scene].eventConditions[event][i];
            switch(scenes[scene].conditionTypes[condition])
            {
            case 1:
                if(!firstStep)
                    return false;
                break;

            case 2:
                if(heroX > scenes[scene].conditionMaxX[condition] || heroX < scenes[scene].conditionMinX[condition] || heroY > scenes[scene].conditionMaxY[condition] || heroY < scenes[scene].conditionMinY[condition])
                    return false;
                break;

            case 3:
                if(triggerX != scenes[scene].conditionMinX[condition])
                    return false;
                if(triggerY != scenes[scene].conditionMinY[condition])
                    return false;
                break;

            case 4:
                if(switches[scenes[scene].conditionMinX[condition]] != scenes[scene].conditionMinY[condition] > 0)
                    return false;
                break;

            case 5:
                if(triggerId != scenes[scene].conditionMinX[condition])
                    return false;
                break;
            }
        }

        return true;
    }

    // Runs the commands of the active event; false when it waits for input or leaves the scene.
    private boolean runEvent(int scene, boolean next)
    {
        // next steps past the command that was waiting (dialogue, confirm or shop) when a key
        // handler resumes the event.
        if(next)
            eventStep++;
        for(; eventStep < scenes[scene].eventCommands[activeEvent].length; eventStep++)
        {
            byte command = scenes[scene].eventCommands[activeEvent][eventStep];
            // subIndex is reset for each command, so dialogue paging and the other uses start at
            // 0.
            subIndex = 0;
            switch(scenes[scene].commandTypes[command])
            {
            default:
                break;

            // Chapter end. Chapter 0 returns to the title. Any other chapter autosaves with
            // chapter + 101, closes the blinds, shows the loading screen while they open again,
            // and loads the next chapter. Example: leaving chapter 2 stores 103, which loadGame
            // reads as 103 % 100 = 3, the next chapter, starting at that chapter's opening
            // position.
            case 1:
                if(chapter == 0)
                {
                    showMenu();
                    return false;
                }
                moveCounter = -5;
                autoSaving = 1;
                frameDelay(300);
                saveGame((byte)(chapter + 101));
                autoSaving = 0;
                animStep = 1;
                for(; animStep <= 4; animStep++)
                    frameDelay(100);

                animStep = 0;
                screenState = 14;
                EventScene.sheet = null;
                animStep = 4;
                for(; animStep >= 0; animStep--)
                    frameDelay(100);

                try
                {
                    loadChapter((byte)(chapter + 1));
                }
                catch(IOException e)
                {
                    screenState = 15;
                }
                repaint();
                return false;

            case 2:
                switches[scenes[scene].commandParam1[command]] = scenes[scene].commandParam2[command] != 0;
                break;

            // Scene change: the parameters are the target scene, the hero's tile and the facing
            // frame. Encounters restart at -5, type 1 events may fire again, sprites are preloaded
            // for the new scene, and a negative heroX leaves the camera at a fixed spot for scenes
            // 1 and 2. The destination's events are checked at once. Returning true here skips the
            // one-shot disabling at the end, so this event stays enabled.
            case 3:
                moveCounter = -5;
                byte from = sceneIndex;
                sceneIndex = scenes[from].commandParam1[command];
                heroX = scenes[from].commandParam2[command];
                heroY = scenes[from].commandParam3[command];
                lastHeroX = heroX;
                lastHeroY = heroY;
                heroFrame = scenes[from].commandParam4[command];
                firstStep = true;
                preloadSprites(sceneIndex);
                if(heroX >= 0)
                {
                    scenes[sceneIndex].focusX = heroX;
                    scenes[sceneIndex].focusY = heroY;
                } else
                if(sceneIndex == 1)
                {
                    scenes[1].focusX = 3;
                    scenes[1].focusY = 4;
                } else
                if(sceneIndex == 2)
                {
                    scenes[2].focusY = 5;
                    scenes[2].focusX = 5;
                }
                activeEvent = -1;
                if(from != sceneIndex)
                    triggerEvents();
                frameDelay(200);
                return true;

            // Walks the hero to (x, y), all of X first and then Y, one tile per 400 ms with a
            // walking frame in between. (x - heroX) / |x - heroX| gives a step of +1 or -1.
            case 4:
            {
                byte x = scenes[scene].commandParam1[command];
                byte y = scenes[scene].commandParam2[command];
                frameDelay(200);
                while(heroX != x)
                {
                    heroFrame = (byte)(heroX > x ? 1 : 5);
                    heroX += (x - heroX) / Math.abs(x - heroX);
                    scenes[scene].focusX = heroX;
                    scenes[scene].focusY = heroY;
                    frameDelay(200);
                    heroFrame = (byte)(heroFrame == 1 ? 0 : 4);
                    lastHeroX = heroX;
                    frameDelay(200);
                }
                while(heroY != y)
                {
                    heroFrame = (byte)(heroY > y ? 3 : 7);
                    heroY += (y - heroY) / Math.abs(y - heroY);
                    scenes[scene].focusX = heroX;
                    scenes[scene].focusY = heroY;
                    frameDelay(200);
                    heroFrame = (byte)(heroFrame == 3 ? 2 : 6);
                    lastHeroY = heroY;
                    frameDelay(200);
                }
                break;
            }

            // Pans the camera one tile per 200 ms, X first and then Y. An x of -1 with y set
            // targets object y; both at -1 target the hero.
            case 5:
            {
                byte x = scenes[scene].commandParam1[command];
                byte y = scenes[scene].commandParam2[command];
                if(x == -1)
                {
                    if(y != -1)
                    {
                        x = scenes[scene].objectX[y];
                        y = scenes[scene].objectY[y];
                    } else
                    {
                        x = heroX;
                        y = heroY;
                    }
                }
                for(; scenes[scene].focusX > x; frameDelay(200))
                    scenes[scene].focusX--;

                for(; scenes[scene].focusX < x; frameDelay(200))
                    scenes[scene].focusX++;

                for(; scenes[scene].focusY > y; frameDelay(200))
                    scenes[scene].focusY--;

                for(; scenes[scene].focusY < y; frameDelay(200))
                    scenes[scene].focusY++;

                break;
            }

            // Types 6, 7 and 8 stop here and wait. handleGameKey resumes with runEvent(scene,
            // true) on the keys it accepts for each type.
            case 6:
                subIndex = 0;
                frameDelay(200);
                return false;

            case 7:
                subIndex = 0;
                frameDelay(200);
                return false;

            case 8:
                subIndex = 0;
                frameDelay(200);
                return false;

            // Sets map cell [param1][param2], row then column, to param3. Saves keep the change.
            case 9:
                scenes[scene].map[scenes[scene].commandParam1[command]][scenes[scene].commandParam2[command]] = scenes[scene].commandParam3[command];
                frameDelay(200);
                break;

            case 10:
                scenes[scene].objectSprites[scenes[scene].commandParam1[command]] = scenes[scene].commandParam2[command];
                pendingSlot = -1;
                frameDelay(200);
                break;

            case 11:
                scenes[scene].objectStates[scenes[scene].commandParam1[command]] = scenes[scene].commandParam2[command];
                pendingSlot = -1;
                if(scenes[scene].eventCommands[activeEvent].length != command + 1)
                {
                    if(scenes[scene].commandTypes[command + 1] != 11)
                        frameDelay(200);
                } else
                {
                    frameDelay(200);
                }
                break;

            // Example: param1 45 adds 50 gold; param1 21 adds one of item 21 unless 99 are already
            // owned.
            case 12:
                // values from 40 on give money, lower values an item
                if(scenes[scene].commandParam1[command] >= 40)
                    money += (scenes[scene].commandParam1[command] - 40) * 10;
                else
                if(inventory[scenes[scene].commandParam1[command]] < 99)
                    inventory[scenes[scene].commandParam1[command]]++;
                break;

            case 13:
                startBattle(scenes[scene].commandParam1[command], scenes[scene].commandParam2[command]);
                break;

            // Opens the shop of category param1 in state 9 and waits. Leaving the shop resumes the
            // event.
            case 14:
                menuState = 9;
                menuCursor = scenes[scene].commandParam1[command];
                listIndex = 0;
                return false;

            case 15:
                return false;

            // Param1 99 raises the second character to the first one's level, one levelUp call at
            // a time, and sets its experience to the total needed for its new level. Example:
            // levels 5 and 1 give four calls. Any other param1 adds param2 to stats[param1].
            case 17:
                if(scenes[scene].commandParam1[command] == 99)
                {
                    while(stats[10] < stats[0])
                        levelUp((byte)1);
                    stats[31] = levelExp[stats[10]];
                } else
                {
                    stats[scenes[scene].commandParam1[command]] += scenes[scene].commandParam2[command];
                }
                break;

            case 18:
                heroFrame = scenes[scene].commandParam1[command];
                break;

            case 19:
                questText = scenes[scene].text.substring(scenes[scene].textStarts[scenes[scene].commandParam1[command]], scenes[scene].textEnds[scenes[scene].commandParam1[command]] + 1);
                break;

            case 20:
                unlocked[scenes[scene].commandParam1[command]] = 1;
                break;

            case 21:
                gameMode = scenes[scene].commandParam1[command];
                break;
            }
        }

        // Mode 0 marks a one-shot event, which is disabled (-1) when it finishes. Modes are stored
        // with the scene data in manual saves.
        if(scenes[scene].eventModes[activeEvent] == 0)
            scenes[scene].eventModes[activeEvent] = -1;
        activeEvent = -1;
        return true;
    }

    // A saved chapter from 100 on marks an automatic save at a chapter end.
    private boolean saveGame(byte savedChapter)
    {
        // The store is deleted first so the new records get ids 1, 2 and 3, the ids loadGame
        // reads.
        try
        {
            RecordStore.deleteRecordStore("godRMS");
        }
        catch(RecordStoreException e) { }
        try
        {
            RecordStore store = RecordStore.openRecordStore("godRMS", true);
            byte record[] = new byte[168];
            record[0] = savedChapter;
            record[1] = sceneIndex;
            record[2] = heroX;
            record[3] = heroY;
            record[4] = gameMode;
            record[5] = (byte)questText.getBytes().length;
            // Values larger than a byte are split into hundreds and remainder. Example: 1234 gold
            // stores 12 and 34. Stats are stored the same way and fit while their hundreds stay
            // below 128.
            record[6] = (byte)(money / 100);
            record[7] = (byte)(money % 100);
            for(int i = 0; i < 20; i++)
            {
                record[8 + i * 2] = (byte)(stats[i] / 100);
                record[8 + i * 2 + 1] = (byte)(stats[i] % 100);
            }

            // experience: its hundreds in a byte read unsigned, and from 25600 on the top bit of the rest
            record[48] = (byte)(stats[30] / 100);
            // Example: 27345 stores (byte)273, which reads back as 17, and 45 + 128; loadGame
            // rebuilds 17 * 100 + 45 + 25600 = 27345. Below 25600, for example at 20000, the
            // hundreds (200) fit when read unsigned and the top bit stays clear.
            record[49] = (byte)(stats[30] % 100 + (stats[30] >= 25600 ? 128 : 0));
            record[50] = (byte)(stats[31] / 100);
            record[51] = (byte)(stats[31] % 100 + (stats[31] >= 25600 ? 128 : 0));
            // item 0 is no item: its count is not kept, so byte 51 keeps the experience
            for(int i = 1; i < 32; i++)
                record[51 + i] = inventory[i];

            // Equipment slots, skill unlocks and all 64 switches follow, and the facing frame ends
            // the 168-byte record.
            for(int i = 0; i < 6; i++)
                record[83 + i] = equipment[i];

            for(int i = 0; i < 14; i++)
                record[89 + i] = unlocked[i];

            for(int i = 0; i < 64; i++)
                record[103 + i] = (byte)(switches[i] ? 1 : 0);

            record[167] = heroFrame;
            store.addRecord(record, 0, record.length);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record 2 holds the quest text as modified UTF-8 with writeUTF's length prefix.
            out.writeUTF(questText);
            record = bytes.toByteArray();
            store.addRecord(record, 0, record.length);
            // Only a manual save stores record 3: for every scene, its tile map row by row, then
            // object sprites, object states and event modes, in the order loadGame reads them
            // back. An automatic save omits this record, so loading it starts the next chapter
            // from the chapter's own data.
            if(savedChapter < 100)
            {
                bytes.reset();
                for(int i = 0; i < sceneCount; i++)
                {
                    for(byte y = 0; y < scenes[i].rows; y++)
                    {
                        for(byte x = 0; x < scenes[i].cols; x++)
                            out.writeByte(scenes[i].map[y][x]);

                    }

                    out.write(scenes[i].objectSprites);
                    out.write(scenes[i].objectStates);
                    out.write(scenes[i].eventModes);
                }

                record = bytes.toByteArray();
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        }
        catch(RecordStoreException e)
        {
            return false;
        }
        catch(IOException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Restores a save by first loading the saved chapter through loadChapter, which resets
     * everything to the chapter start, and then overwriting party and world state from records
     * 1-3. A manual save (first byte below 100) also restores the scene, the position, all
     * switches and the scene data in record 3. An automatic save keeps the chapter's start
     * position and restores only switches 0-8.
     */
    private void loadGame()
    {
        if(!hasSave("godRMS"))
            return;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("godRMS", false);
            byte record[] = store.getRecord(1);
            loadChapter((byte)(record[0] % 100));
            if(record[0] < 100)
            {
                sceneIndex = record[1];
                heroX = record[2];
                heroY = record[3];
                for(int i = 0; i < 64; i++)
                    switches[i] = record[103 + i] == 1;

            } else
            {
                for(int i = 0; i < 9; i++)
                    switches[i] = record[103 + i] == 1;

            }
            gameMode = record[4];
            // Reverses the hundreds-and-remainder split made by saveGame.
            money = (short)(record[6] * 100 + record[7]);
            for(int i = 0; i < 20; i++)
                stats[i] = (short)(record[8 + i * 2] * 100 + record[8 + i * 2 + 1]);

            stats[30] = (short)((record[48] & 0xff) * 100 + (record[49] & 0x7f) + (record[49] < 0 ? 25600 : 0));
            stats[31] = (short)((record[50] & 0xff) * 100 + (record[51] & 0x7f) + (record[51] < 0 ? 25600 : 0));
            heroFrame = record[167];
            for(int i = 1; i < 32; i++)
                inventory[i] = record[51 + i];

            for(int i = 0; i < 6; i++)
                equipment[i] = record[83 + i];

            for(int i = 0; i < 14; i++)
                unlocked[i] = record[89 + i];

            questText = new DataInputStream(new ByteArrayInputStream(store.getRecord(2))).readUTF();
            if(record[0] < 100)
            {
                ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(3));
                DataInputStream in = new DataInputStream(bytes);
                for(int i = 0; i < sceneCount; i++)
                {
                    for(byte y = 0; y < scenes[i].rows; y++)
                    {
                        for(byte x = 0; x < scenes[i].cols; x++)
                            scenes[i].map[y][x] = in.readByte();

                    }

                    in.read(scenes[i].objectSprites);
                    in.read(scenes[i].objectStates);
                    in.read(scenes[i].eventModes);
                }

            }
            lastHeroX = heroX;
            lastHeroY = heroY;
            scenes[sceneIndex].focusX = heroX;
            scenes[sceneIndex].focusY = heroY;
            preloadSprites(sceneIndex);
        }
        catch(IOException e)
        {
            // A failed chapter load or record read shows error screen 15. If the key is already
            // released, the pending key is cleared so it does not act on that screen.
            screenState = 15;
            repaint();
            if(keyReleasedFlag)
                pendingKey = -1000;
        }
        catch(RecordStoreException e) { }
        finally
        {
            try
            {
                if(store != null)
                    store.closeRecordStore();
            }
            catch(RecordStoreException e) { }
        }
    }

    // Chapter resources after the first one are downloaded over the network.
    private static InputStream fetchRemote(String name)
    {
        HttpConnection connection = null;
        InputStream stream = null;
        try
        {
            connection = (HttpConnection)Connector.open(new StringBuffer().append("http://wap.example/game/").append(name).toString());
            stream = connection.openInputStream();
        }
        catch(IOException e)
        {
            if(connection != null)
                try
                {
                    connection.close();
                }
                catch(IOException ignored) { }
            // On failure the stream is still null, and loadChapter turns a null stream into an
            // IOException.
            return stream;
        }
        // the connection stays open for the stream: closing the stream ends it
        return stream;
    }

    /**
     * Draws the current screenState: 1 map and menus, 2 battle, 11 title menu, 12 splash, 13 help,
     * 14 loading, 15 error, 16 music setting, 127 the map with a scrolling two-part banner and
     * soft-key labels. The blinds overlay is drawn last, so transitions cover any state.
     */
    protected void paint(Graphics graphics)
    {
        graphics.setFont(font);
        switch(screenState)
        {
        case 1:
            drawState(graphics);
            break;

        case 2:
            // needRedraw is false while the battle waits for a command (set so by the run loop),
            // and then the battle screen is not redrawn.
            if(needRedraw)
                drawBattle(graphics);
            else
                drawEmpty(graphics, cursorPos);
            if(messageShown)
                drawMessage(graphics, "\u4f60\u88ab\u6253\u6557\u5566\u7b28\u86cb\uff01");
            break;

        case 11:
            // Title menu: the cursor image moves 16 pixels down per entry. Once smsSent is set,
            // zbImage is drawn clipped to 50 by 30 pixels, and the clip is then restored for later
            // drawing.
            if(menuImage != null && cursorImage != null)
            {
                graphics.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(cursorImage, 20, 53 + menuIndex * 16, Graphics.TOP | Graphics.LEFT);
            }
            if(smsSent)
            {
                graphics.setClip(0, 0, 50, 30);
                graphics.drawImage(zbImage, 0, 0, 0);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            break;

        case 12:
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(menuImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            break;

        case 13:
            drawTextList(graphics);
            break;

        case 14:
            drawLoading(graphics);
            break;

        case 15:
            drawError(graphics);
            break;

        case 16:
            drawSettings(graphics);
            break;

        case 127:
            drawState(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 25, screenWidth, 25);
            graphics.setColor(0xffffff);
            graphics.setClip(30, screenHeight - 25, screenWidth - 70, 25);
            // The banner clip spans x 30 to screenWidth - 40. Both parts move left by scrollX from
            // x 120, the second starting promoWidth1 after the first.
            graphics.drawString(promoText1, 120 - scrollX, screenHeight - 22, 0);
            graphics.setColor(0xff0000);
            graphics.drawString(promoText2, (promoWidth1 + 120) - scrollX, screenHeight - 22, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xffffff);
            graphics.drawString("\u53d6\u6d88", 0, screenHeight - 22, 0);
            graphics.drawString("\u64cd\u4f5c", screenWidth - 30, screenHeight - 22, 0);
            break;
        }
        if(animStep > 0)
            drawGrid(graphics);
    }

    private void drawSettings(Graphics graphics)
    {
        drawPanel(graphics, 1, 1, screenWidth - 1, screenHeight - 1, true);
        graphics.setColor(5273087);
        graphics.drawString(new StringBuffer().append("\u97f3\u6a02:    ").append(musicOn ? "\u958b" : "\u95dc").toString(), screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The key callbacks only record state for the game thread. pendingKey holds the latest code,
     * and keyReleasedFlag tells run whether to clear it after handling. A key that is still held
     * is therefore handled again on each loop pass, 200 ms apart, wherever handleKey allows
     * repeats.
     */
    protected void keyRepeated(int keyCode)
    {
        pendingKey = keyCode;
        keyReleasedFlag = false;
    }

    protected void keyPressed(int keyCode)
    {
        // Presses are dropped while inputLocked is set.
        if(inputLocked)
            return;
        pendingKey = keyCode;
        keyReleasedFlag = false;
    }

    protected void keyReleased(int keyCode)
    {
        keyReleasedFlag = true;
    }

    /**
     * Handles one pass for the pending key i, where -1000 means no key. It returns false only for
     * no key outside a scene's first step. handleGameKey must see that idle value once after each
     * scene entry, so that first-step events fire without a press.
     */
    private boolean handleKey(int i)
    {
        if(i == -1000 && !firstStep)
            return false;
        needRedraw = true;
        // number keys act like the direction keys and fire
        if(i == KEY_NUM2 || i == KEY_NUM3)
            i = -1;
        if(i == KEY_NUM4 || i == KEY_NUM1)
            i = -2;
        if(i == KEY_NUM6 || i == KEY_NUM9)
            i = -5;
        if(i == KEY_NUM8 || i == KEY_NUM7)
            i = -6;
        if(i == KEY_NUM5)
            i = -20;
        // Only direction keys on the free map (screen 1, menuState 0) keep repeating while held.
        // Every other key is marked released, so run clears it after one pass.
        if(screenState != 1 || menuState != 0 || i != -2 && i != -5 && i != -1 && i != -6)
            keyReleasedFlag = true;
        switch(screenState)
        {
        case 1:
            // A map key resets the loading bar and introState, ready for the next loading screen.
            loadProgress = 0;
            introState = 0;
            handleGameKey(i);
            break;

        case 2:
            handleBattleKey(i);
            break;

        case 11:
            switch(i)
            {
            case -22:
            case -20:
                // Title entries: 0 new game, 1 load, 2 help, 3 exit. Starting or loading a game
                // sets loading, so idleTicks starts counting, and drops the title images.
                switch(menuIndex)
                {
                case 0:
                    idleTicks = 0;
                    loading = true;
                    menuImage = null;
                    cursorImage = null;
                    newGame();
                    repaint();
                    break;

                case 1:
                    idleTicks = 0;
                    loading = true;
                    menuImage = null;
                    cursorImage = null;
                    loadGame();
                    break;

                case 2:
                    screenState = 13;
                    Menu.setup(0, helpTabs, null, 33);
                    textLines = wrapText(helpTexts[0], 80, font, '\n');
                    break;

                case 3:
                    AppMidlet.instance.notifyDestroyed();
                    break;
                }
                break;

            // Moving through the title skips entry 1 in both directions when no save store exists,
            // wrapping over four entries.
            case -6:
                menuIndex++;
                if(menuIndex == 1 && !hasSave("godRMS"))
                    menuIndex++;
                if(menuIndex == 4)
                    menuIndex = 0;
                break;

            case -1:
                menuIndex--;
                if(menuIndex == 1 && !hasSave("godRMS"))
                    menuIndex--;
                if(menuIndex == -1)
                    menuIndex = 3;
                break;
            }
            break;

        // Any key on the splash screen reads the saved smsSent flag and opens the title. This
        // includes the -20 that the run loop injects after 30 ticks.
        case 12:
            loadSettings();
            showMenu();
            break;

        case 13:
            switch(i)
            {
            case -21:
                screenState = 11;
                textLines = null;
                break;

            case -6:
                if(listIndex < textLines.length - 5)
                    listIndex++;
                break;

            case -1:
                if(listIndex > 0)
                    listIndex--;
                break;

            default:
                if(Menu.handleKey(i))
                {
                    listIndex = 0;
                    textLines = wrapText(helpTexts[Menu.selected], 80, font, '\n');
                }
                break;
            }
            break;

        case 15:
            if(i == -21)
                showMenu();
            break;

        case 16:
            // Confirm rewrites the one-byte music store that the constructor reads. Back returns
            // to the title.
            switch(i)
            {
            case -22:
            case -20:
                musicOn = musicOn;
                try
                {
                    RecordStore.deleteRecordStore("sound");
                }
                catch(RecordStoreException e) { }
                try
                {
                    RecordStore store = RecordStore.openRecordStore("sound", true);
                    byte record[] = new byte[1];
                    record[0] = (byte)(musicOn ? 1 : 0);
                    store.addRecord(record, 0, record.length);
                    store.closeRecordStore();
                }
                catch(RecordStoreException e) { }
                break;

            case -21:
                screenState = 11;
                break;
            }
            break;

        case 127:
            switch(i)
            {
            // Confirm on the banner screen uses AuthClient. Until a send has succeeded once
            // (authTries 0), a successful send only counts the try and leaves authorized false, so
            // a second confirm is needed. From then on, authorized takes the result of the send.
            // Success records smsSent through saveSettings and returns to the map; failure drops
            // the client reference.
            case -22:
            case -20:
                String s = "5550100";
                String s1 = "APP_ID_PLACEHOLDER";
                if(!authorized)
                {
                    inputLocked = true;
                    auth = AuthClient.getInstance();
                    auth.prepare(s, s1);
                    if(authTries >= 1)
                        authorized = auth.send();
                    if(authTries < 1)
                    {
                        authorized = auth.send();
                        if(authorized)
                            authTries++;
                        authorized = false;
                    }
                    inputLocked = false;
                }
                if(authorized)
                {
                    smsSent = true;
                    saveSettings();
                    screenState = 1;
                    repaint();
                } else
                {
                    auth = null;
                    System.gc();
                }
                break;

            case -21:
                showMenu();
                repaint();
                break;
            }
            break;
        }
        // Every handled pass paints and lasts at least 200 ms, which sets the walking speed and
        // the key repeat rate.
        frameDelay(200);
        if(keyReleasedFlag)
            pendingKey = -1000;
        return true;
    }

    /**
     * Returns to title screen 11 with the cursor on entry 0. Game state stays as it is until a new
     * game or a load replaces it.
     */
    private void showMenu()
    {
        menuImage = loadImage("/menu.png");
        cursorImage = loadImage("/i.png");
        screenState = 11;
        menuIndex = 0;
    }

    /**
     * Resets party state and starts from chapter 0, which is packaged in the jar. A failed load
     * shows the error screen.
     */
    private void newGame()
    {
        resetStats();
        try
        {
            loadChapter((byte)0);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            screenState = 15;
            repaint();
        }
    }

    /**
     * Body of two threads. Started by the constructor (screenState 12), it runs the splash and
     * then the endless game loop. Started by loadChapter (screenState 14), it only animates the
     * loading screen until the state changes.
     */
    public void run()
    {
        try
        {
            if(screenState != 14)
            {
                loadUiAssets();
                // Splash: waits up to 30 ticks of 100 ms for a key, switches to the second splash
                // image after 10 ticks, and injects -20 at tick 30 so the game goes on to the
                // title by itself.
                while(pendingKey == -1000 && startupTicks < 30)
                {
                    startupTicks++;
                    if(startupTicks > 10)
                    {
                        menuImage = loadImage("/l1.png");
                        repaint();
                    }
                    Thread.sleep(100L);
                    if(startupTicks == 30)
                        pendingKey = -20;
                }

                // Main loop: counts idleTicks after a game starts, and at 200 opens the banner
                // screen once unless smsSent is set. It scrolls the banner 5 pixels per pass with
                // wraparound, then handles the pending key.
                while(true)
                {
                    if(loading)
                        idleTicks++;
                    if(idleTicks == 200)
                    {
                        if(!smsSent)
                        {
                            screenState = 127;
                            authorized = false;
                            scrollX = 0;
                        }
                        if(smsSent)
                        {
                        }
                        repaint();
                    }
                    if(screenState == 127)
                    {
                        if(scrollX < promoWidth1 + promoWidth2 + screenWidth - 70)
                            scrollX += 5;
                        if(scrollX >= promoWidth1 + promoWidth2 + screenWidth - 70)
                            scrollX = 0;
                        repaint();
                    }
                    if(!handleKey(pendingKey))
                    {
                        // In the battle command phase with no key, the loop pauses 300 ms and
                        // clears needRedraw, so battle paints skip drawBattle until the next key
                        // sets it again. Other idle passes sleep 100 ms.
                        if(screenState == 2 && battlePhase == 0)
                        {
                            frameDelay(300);
                            needRedraw = false;
                            continue;
                        }
                        Thread.sleep(100L);
                    }
                }
            }
            // loading screen thread started by loadChapter
            while(screenState == 14)
            {
                repaint();
                blink = !blink;
                Thread.sleep(500L);
            }
        }
        catch(InterruptedException e) { }
    }

    /**
     * Paints synchronously, then sleeps for the rest of ms, so each call takes at least ms.
     * Example: a 30 ms paint with ms 200 sleeps 170 ms, and a paint longer than ms returns at
     * once. Game logic runs on the calling thread, so this is how animations are timed.
     */
    private void frameDelay(int ms)
    {
        long start = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - start;
        if(elapsed < ms)
            try
            {
                Thread.sleep(ms - elapsed);
            }
            catch(InterruptedException e) { }
    }

    /**
     * Shifting right with >>> 1 clears the sign bit, so the result lies in 0 to bound - 1. bound
     * must be positive, since % by zero throws ArithmeticException.
     */
    private static int randomBelow(int bound)
    {
        return (random.nextInt() >>> 1) % bound;
    }

    private static boolean hasSave(String name)
    {
        // listRecordStores returns null when the MIDlet suite has no record stores, hence the
        // check.
        String names[] = RecordStore.listRecordStores();
        if(names != null)
        {
            for(byte i = 0; i < names.length; i++)
                if(names[i].equals(name))
                    return true;

        }
        return false;
    }

    /**
     * Returns null when the image cannot be loaded. paint's title branch checks for null before
     * drawing.
     */
    public Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch(IOException e)
        {
            return null;
        }
    }

    // Splits the text into lines at the separator or where the width would be exceeded.
    public static String[] wrapText(String text, int width, Font font, char separator)
    {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        while(start < length)
        {
            // A separator at the start of a line yields an empty line, so consecutive separators
            // keep blank lines.
            if(text.charAt(start) == separator)
            {
                lines.addElement("");
                start++;
                continue;
            }
            boolean broken = false;
            // Measures the first n + 1 characters; when they exceed width, the line keeps n
            // characters, so every line holds at least one. Example: width 80 with 12-pixel
            // characters: 7 characters measure 84, so lines hold 6.
            for(int n = 1; start + n < length; n++)
            {
                if(text.charAt(start + n) == separator)
                {
                    lines.addElement(text.substring(start, start + n));
                    start += n + 1;
                    broken = true;
                    break;
                }
                if(font.charsWidth(text.toCharArray(), start, n + 1) > width)
                {
                    lines.addElement(text.substring(start, start + n));
                    start += n;
                    broken = true;
                    break;
                }
            }

            // No break found means the rest fits. A separator as the last character ends the loop
            // without adding an empty line.
            if(!broken)
            {
                lines.addElement(text.substring(start));
                break;
            }
        }

        int count = lines.size();
        String result[] = new String[count];
        for(int i = 0; i < count; i++)
            result[i] = (String)lines.elementAt(i);

        return result;
    }

    /**
     * Marks the key released, so a held direction stops repeating while the canvas is hidden.
     */
    protected void hideNotify()
    {
        keyReleasedFlag = true;
    }

    /**
     * Sets needRedraw so the battle screen is fully repainted when the canvas is shown again; the
     * run loop may have cleared it while waiting.
     */
    protected void showNotify()
    {
        if(screenState != 12)
        {
        }
        needRedraw = true;
        repaint();
    }

    /**
     * Keeps smsSent as a single boolean record in the SMS store, replacing record 1 when it
     * exists. Failures only print a message.
     */
    public void saveSettings()
    {
        try
        {
            smsStore = RecordStore.openRecordStore("SMS", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            (new DataOutputStream(bytearrayoutputstream)).writeBoolean(smsSent);
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            if(smsStore.getNumRecords() > 0)
                smsStore.setRecord(1, abyte0, 0, abyte0.length);
            else
                smsStore.addRecord(abyte0, 0, abyte0.length);
            bytearrayoutputstream.close();
            smsStore.closeRecordStore();
        }
        catch(Exception _ex)
        {
            System.out.println("Can't save Role RMS");
        }
    }

    /**
     * Reads that flag back. Opening with create set makes an empty store on the first run, which
     * leaves smsSent false.
     */
    public void loadSettings()
    {
        try
        {
            smsStore = RecordStore.openRecordStore("SMS", true);
            if(smsStore.getNumRecords() > 0)
            {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(smsStore.getRecord(1));
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                smsSent = datainputstream.readBoolean();
                datainputstream.close();
                bytearrayinputstream.close();
            }
            smsStore.closeRecordStore();
        }
        catch(Exception _ex)
        {
            System.out.println("Can't load Role RMS");
        }
    }

    /**
     * Small proportional font, set on every paint; wrapText measures with it.
     */
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    /**
     * 1 once loadChapter finishes, letting drawLoading leave the loading screen; 0 after the first
     * map key.
     */
    private byte introState;
    /**
     * Set on defeat. The next battle key clears it and returns to the title.
     */
    private boolean messageShown = false;
    private byte spare = 0;
    private boolean popupShown = false;
    public static int screenWidth;
    public static int screenHeight;
    private String textLines[];
    private String errorLines[];
    private Image menuImage;
    private Image cursorImage;
    /**
     * Scenes of the current chapter, indexed by sceneIndex and replaced by loadChapter.
     */
    private static EventScene scenes[];
    private static byte sceneIndex;
    public static SpriteSheet uiSheet;
    private static SpriteSheet battleSheet;
    /**
     * Hero tile position. lastHeroX and lastHeroY hold the position after the last completed step,
     * and canTrigger requires both to match.
     */
    public static byte heroX;
    public static byte heroY;
    public static byte lastHeroX;
    public static byte lastHeroY;
    /**
     * Hero sprite frame: even values 0, 2, 4 and 6 face left, up, right and down; odd values are
     * the walking frames in between.
     */
    public static byte heroFrame;
    private static byte sceneCount;
    /**
     * Tile the hero pressed confirm on, for condition type 3; -1 when none.
     */
    private static byte triggerX;
    private static byte triggerY;
    /**
     * Enemy id of the last won battle, for condition type 5; -1 when none.
     */
    private static byte triggerId;
    private static String questText;
    public static byte targetId;
    public static byte selectedSlot;
    public static byte pendingSlot;
    private static boolean firstStep;
    /**
     * Map sub-screen selector, listed in handleGameKey; 0 is free movement.
     */
    private static byte menuState;
    /**
     * Index of the event waiting for input, or -1. eventStep is its current command index.
     */
    public static byte activeEvent;
    public static byte eventStep;
    /**
     * 1 with the first character alone, 2 with both. Battles copy it as partyType = gameMode - 1.
     */
    private static byte gameMode;
    /**
     * Small shared index: the dialogue page, or the target character in states 5 and 7.
     */
    public static byte subIndex;
    // per character: level, max hp, hp, max mp, mp, attack, defense, magic attack, magic defense, agility;
    // 0-9 first character, 10-19 second character, 20-29 enemy, 30-31 experience
    private static short stats[] = new short[32];
    /**
     * Steps toward the next random encounter, reset to -5 after a passing test and on scene
     * changes.
     */
    private static byte moveCounter = 0;
    /**
     * New-game values for stats 0-19, in the same per-character layout.
     */
    private static byte baseStats[] = {
        1, 50, 50, 40, 40, 95, 20, 85, 10, 25,
        1, 40, 40, 60, 60, 65, 20, 115, 100, 25
    };
    /**
     * Cursor of the current menu. In states 3 and 6 it also selects the character and page, and in
     * state 9 the shop category.
     */
    private static byte menuCursor;
    private static byte listIndex;
    private static byte chapter;
    public static byte spareV = 0;
    private static byte selectedItem;
    private static byte subCursor;
    /**
     * 1 while the chapter-end autosave runs, which makes drawState show a message over the map.
     */
    private static byte autoSaving;
    /**
     * Where item details return: 1 to the shop, 0 to the battle.
     */
    private static byte submenuMode;
    private static byte targetItem;
    /**
     * Title menu entry, 0-3.
     */
    private static byte menuIndex;
    /**
     * Blinds transition step 1-4, drawn by paint over any screen; 0 for none.
     */
    private static byte animStep = 0;
    /**
     * Event switches: 0-9 carry across chapters, and 10-63 are cleared by loadChapter. Condition
     * type 4 tests them.
     */
    private static boolean switches[] = new boolean[64];
    /**
     * Owned count per item id, capped at 99 by buying and rewards. Id 0 is the empty-equipment
     * value and is not saved.
     */
    private static byte inventory[] = new byte[32];
    /**
     * Equipped item ids: slots 0-2 hold the weapon, armor and accessory of character 0, and slots
     * 3-5 those of character 1, following the category order.
     */
    private static byte equipment[] = new byte[6];
    public static boolean soundEnabled = true;
    /**
     * Gold, capped at 9999 by selling and by victories. saveGame stores it as hundreds and
     * remainder.
     */
    private static short money;
    /**
     * Item ids shown in the bag or shop list, rebuilt by openShopCategory, by a bag tab change and
     * by drawShop.
     */
    private static byte itemList[];
    /**
     * Skill unlock flags indexed by skill id; 1 means unlocked.
     */
    private static byte unlocked[] = new byte[14];
    /**
     * Fibonacci numbers; levelUp scales growth by the ratio of neighboring entries.
     */
    private static final short fibTable[] = {
        1, 1, 2, 3, 5, 8, 13, 21, 34, 55,
        89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765,
        10946, 17711
    };
    /**
     * First item id of each category, inclusive: weapons, armor, accessories, consumables, and
     * selling (4).
     */
    private byte shopLow[] = {
        1, 9, 15, 20, 1
    };
    /**
     * Last item id of each category, inclusive for the bag. drawShop uses one less for shops.
     */
    private byte shopHigh[] = {
        8, 14, 19, 29, 30
    };
    private String shopTitles[] = {
        "\u8cfc\u8cb7\u6b66\u5668", "\u8cfc\u8cb7\u8863\u670d", "\u8cfc\u8cb7\u98fe\u54c1", "\u8cfc\u8cb7\u85e5\u54c1", "\u51fa\u552e\u7269\u54c1"
    };
    private static String itemNames[] = {
        "\u7121", "\u6728\u528d", "\u9435\u528d", "\u767d\u9280\u5315\u9996", "\u9ec3\u91d1\u5315\u9996", "\u5224\u5b98\u4e4b\u528d", "\u662d\u96ea\u4e4b\u528d", "\u738b\u8005\u528d", "\u5e1d\u738b\u4e4b\u528d", "\u666e\u901a\u79ae\u670d",
        "\u9285\u76d4\u7532", "\u767d\u9280\u93a7\u7532", "\u5224\u5b98\u5957\u88dd", "\u662d\u96ea\u5957\u88dd", "\u5e1d\u738b\u5957\u88dd", "\u7279\u62c9\u6212\u6307", "\u53f2\u58a8\u5f97\u6212\u6307", "\u4f69\u5229\u65af\u9805\u93c8", "\u8f1d\u80af\u9805\u93c8", "\u827e\u65af\u9732\u6212\u6307",
        "\u6b62\u8840\u8349", "\u5c0f\u74f6\u7898\u9152", "\u5927\u74f6\u7898\u9152", "\u718a\u81bd\u4e38", "\u5c0f\u8208\u596e\u4e38", "\u4e2d\u8208\u596e\u4e38", "\u5deb\u5e2b\u7684\u98f2\u6599", "\u5361\u5361\u56e0", "\u4eba\u53c3\u738b", "\u767e\u5e74\u9748\u829d"
    };
    private static short itemPrices[] = {
        0, 35, 60, 150, 200, 600, 800, 1000, 3000, 50,
        150, 240, 360, 800, 1200, 45, 90, 150, 400, 900,
        20, 70, 200, 600, 30, 120, 250, 500, 300, 1600
    };
    /**
     * Packed stat bonuses per item id, read by unitStat.
     */
    private static int itemBits[] = {
        0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016, 1342197760, -1140850688, 6291456,
        14680064, 27262976, 46137344, 63242240, 53452800, 4206592, 40960, 19267584, 1097728, 1765376,
        640, 1280, 3200, 4032, 10, 20, 40, 63, 1950, 4095
    };
    private static String itemDescs[] = {
        "", "\u653b\u64ca\u529b+3", "\u653b\u64ca\u529b+5", "\u653b\u64ca\u529b+10", "\u653b\u64ca\u529b+15", "\u653b\u64ca\u529b+25", "\u653b\u64ca\u529b+30\uff0c\u654f\u6377-3", "\u653b\u64ca\u529b+20\uff0c\u654f\u6377+5", "\u653b\u64ca\u529b+47", "\u9632\u79a6\u529b+3(\u4e3b\u89d2\u521d\u59cb)",
        "\u9632\u79a6\u529b+7", "\u9632\u79a6\u529b+13", "\u9632\u79a6\u529b+22", "\u9632\u79a6\u529b+30\uff0c\u9b54\u9632+5", "\u9632\u79a6\u529b+25\uff0c\u9b54\u9632+15 \u654f\u6377+10", "\u9632\u79a6\u529b+2", "\u654f\u6377+10", "\u9632\u79a6\u529b+9\uff0c\u9b54\u9632+6", "\u654f\u6377+12\uff0c\u9b54\u653b+6", "\u654f\u6377+15\uff0c\u9b54\u653b+10\uff0c\u9b54\u9632+10",
        "\u55ae\u4eba\u751f\u547d\u503c+10", "\u55ae\u4eba\u751f\u547d+20", "\u55ae\u4eba\u751f\u547d+50", "\u55ae\u4eba\u751f\u547d\u5168\u6eff", "\u55ae\u4eba\u6cd5\u529b\u503c+10", "\u55ae\u4eba\u6cd5\u529b\u503c+20", "\u55ae\u4eba\u6cd5\u529b\u503c+40", "\u55ae\u4eba\u6cd5\u529b\u503c\u5168\u6eff", "\u55ae\u4eba\u751f\u547d\u503c+30\uff0c\u6cd5\u529b\u503c+30", "\u55ae\u4eba\u751f\u547d\u503c\u5168\u6eff\uff0c\u6cd5\u529b\u503c\u5168\u6eff"
    };
    /**
     * Loading bar width in pixels, grown by drawLoading.
     */
    private int loadProgress;
    private boolean blink;
    /**
     * Whether paint draws the battle screen. Each handled key and showNotify set it.
     */
    private boolean needRedraw = true;
    /**
     * Top-left corner of each of the four battle command labels in the 2 by 2 grid, indexed like
     * cursorPos.
     */
    private int buttonPos[][] = {
        {
            60, 76
        }, {
            90, 76
        }, {
            60, 96
        }, {
            90, 96
        }
    };
    private String buttonLabels[] = {
        "\u653b\u64ca", "\u9b54\u653b", "\u7269\u54c1", "\u9003\u8dd1"
    };
    /**
     * Ids in the battle skill or item list, rebuilt by drawBattle.
     */
    private byte listIds[];
    private boolean musicOn = true;
    public static Image bufferA;
    public Image zbImage = null;
    /**
     * Width of one wide character, used to estimate the banner strings' widths for scrolling.
     */
    public static final int charWidth = font.charWidth('\u53e3');
    public String promoText1 = "\u672c\u6b21\u64cd\u4f5c\u53d1\u90012\u6761\u77ed\u4fe1,\u6bcf\u6761\u6536\u8d39\u4eba\u6c11\u5e012\u5143.";
    public String promoText2 = "\u6b64\u540e\u53ef\u6c38\u4e45\u514d\u8d39\u8fdb\u884c\u6e38\u620f\uff01";
    /**
     * Estimated banner widths. The run loop wraps scrollX once both strings have passed through
     * the clip window.
     */
    public int promoWidth1 = promoText1.length() * charWidth;
    public int promoWidth2 = promoText2.length() * charWidth;
    /**
     * Successful sends counted before authorization; see state 127 in handleKey.
     */
    public int authTries = 0;
    /**
     * Persisted in the SMS store. Once true, the banner screen no longer opens and the title shows
     * zbImage.
     */
    public boolean smsSent = false;
    public int scrollX = 0;
    public static Image bufferB;
    /**
     * Skill ids on the field skill page, built by buildSkillList.
     */
    private byte skillIds[];
    /**
     * Indexed by skill id: 1-6 character 0, 7-13 character 1 (10-13 heal), 14 and up enemy skills.
     */
    private static String skillNames[] = {
        "", "\u731b\u523a", "\u596e\u529b\u4e00\u64ca", "\u98a8\u6372\u6b98\u96f2", "\u6012\u706b\u528d", "\u9cf3\u51f0\u65ac", "\u7cbe\u795e\u4e00\u64ca", "\u795e\u6756", "\u9a5a\u5929\u4ed7", "\u9cf3\u51f0\u4ed7",
        "\u795e\u5149", "\u8056\u5149", "\u7cbe\u795e\u4e4b\u5149", "\u751f\u547d\u4e4b\u5149", "\u7121\u6839\u6c34", "\u5bd2\u51b0\u8a23", "\u8449\u821e\u8853", "\u65e5\u6708\u7121\u5149", "\u6c34\u6df9\u4e03\u8ecd", "\u4e09\u6627\u771f\u706b",
        "\u6b98\u91d1\u788e\u7389", "\u9435\u6a39\u958b\u82b1", "\u5929\u5730\u7121\u7528", "\u9435\u6a39\u958b\u82b1", "\u91d1\u5149\u5203", "\u4e09\u6627\u771f\u706b", "\u571f\u9748\u722a", "\u72c2\u6d6a\u8972", "\u9b54\u7130\u6c23"
    };
    /**
     * Magic power multiplier per skill id. It is 0 for physical and healing skills, which do not
     * use it.
     */
    private static final byte skillFactor[] = {
        0, 0, 0, 0, 1, 2, 3, 1, 2, 3,
        0, 0, 0, 0, 1, 2, 2, 2, 3, 3,
        3, 3, 3, 3, 2, 2, 2, 2, 3
    };
    /**
     * MP cost per skill id, paid by characters and enemies alike.
     */
    private static final byte skillCost[] = {
        0, 10, 25, 45, 5, 20, 40, 10, 30, 50,
        5, 25, 30, 50, 20, 25, 25, 30, 40, 60,
        50, 80, 90, 70, 40, 50, 40, 45, 100
    };
    /**
     * Skill each enemy id uses on half its turns; 0 is a plain attack.
     */
    private static final byte enemySkill[] = {
        0, 0, 0, 14, 0, 0, 16, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 27, 0, 0,
        25, 22, 24, 24, 23, 26, 15, 17, 26, 26,
        22
    };
    /**
     * Per enemy id, four bytes from high to low: level, max HP, max MP, attack. Unpacked by
     * startBattle.
     */
    private static final int enemyStatsA[] = {
        0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269, 125318992, 143863128,
        159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495, 245064312, 264001683, 262822540,
        264335234, 281573536, 280776881, 299003557, 299799466, 317367996, 127285052, 179587920, 248008851, 264786067,
        351782844
    };
    /**
     * Per enemy id, high byte first: defense, magic attack, magic defense, agility. Each byte is
     * masked, so the int's sign does not matter.
     */
    private static final int enemyStatsB[] = {
        0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480, 1360612407, 1479365421, 1478710086,
        1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996, -2107671212, -2022931878, -1939568796,
        -1770614417, -1820357021, -2022735249, -1517510536, -1432967856, -1501060741, 1294813229, 1682005820, -1941862581, -79612085,
        -37160760
    };
    /**
     * Experience per enemy id, given to each member present.
     */
    private static final short expGain[] = {
        0, 4, 6, 12, 15, 18, 18, 25, 20, 30,
        30, 35, 40, 40, 45, 45, 66, 77, 147, 88,
        100, 222, 111, 365, 150, 666, 47, 88, 100, 120,
        1000
    };
    /**
     * Per enemy id: gold is value / 320, and the drop item is value % 32.
     */
    private static final short goldGain[] = {
        0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228,
        3862, 3200, 4800, 4800, 5760, 6400, 8000, 9600, 10679, 12800,
        14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606,
        32013
    };
    /**
     * Experience total needed for each level: level L needs levelExp[L].
     */
    private static final short levelExp[] = {
        0, 0, 21, 62, 124, 207, 312, 440, 593, 774,
        988, 1243, 1552, 1936, 2429, 3086, 3996, 5303, 7240, 10184,
        14745, 21910, 30000
    };
    private static byte enemyId;
    private static byte partyType;
    private static byte enemyImage;
    /**
     * -1 action running, 0 command grid, 1 skill list, 2 item list, 3 target choice, 4 result.
     */
    private static byte battlePhase;
    /**
     * Command grid position, 0-3.
     */
    private static byte cursorPos;
    private static byte usedSkill;
    /**
     * Position and kind of the feedback number: target * 3 + kind, or -1 for none.
     */
    private static byte hitSlot;
    /**
     * Marked combatant: 0 and 1 for the characters, 2 for the enemy.
     */
    private static byte focusParty;
    /**
     * Highlighted list entry taken from drawBattle: a skill id, or the negated item id.
     */
    private static byte selectedSkill;
    /**
     * Whose turn it is: 0, 1, or 2 for the enemy.
     */
    private static byte activeChar;
    private static byte battleResult;
    /**
     * Set by physical attacks according to the target. drawBattle moves the enemy sprite when it
     * is 1.
     */
    private static byte attackShift;
    private static byte listCursor;
    private static byte targetChar;
    private static byte effectFrame;
    /**
     * Pose per combatant (character 0, character 1, enemy): 0 idle, 1 physical, 2 magic or
     * healing. drawBattle adds it to sprite indexes.
     */
    private static byte actorPoses[] = {
        0, 0, 0
    };
    private static short lastDamage;
    private static String resultLines[];
    private static byte resultCount;
    /**
     * Color per feedback kind: damage, HP gain, MP gain.
     */
    private static final int hitColors[] = {
        13369344, 52224, 204
    };
    /**
     * Set when the second character falls in the current battle; the result screen restores the
     * pair.
     */
    private boolean partnerDown;
    /**
     * Last key code for the game thread; -1000 means none.
     */
    private static int pendingKey = -1000;
    /**
     * When set, run clears pendingKey after handling it.
     */
    private static boolean keyReleasedFlag;
    /**
     * Top-level screen, listed in paint.
     */
    private static byte screenState;
    /**
     * Splash ticks of 100 ms each.
     */
    private static byte startupTicks;
    private static Random random = new Random();
    /**
     * Handle to the SMS store, opened and closed within saveSettings and loadSettings.
     */
    public RecordStore smsStore;
}

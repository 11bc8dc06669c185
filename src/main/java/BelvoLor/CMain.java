/*
 * Loads a game's definitions from the bundled binary resource "/input.ame", keeps settings and
 * progress in a record store, and runs the frame loop on its own thread. All readers share one
 * input stream and advance readPos by the bytes they consume, so seekTo can skip forward to
 * absolute offsets. constructorMainApp reads the global block, which fills the item tables and the
 * per-stage offset table. loadLevel then reopens the stream and jumps to one stage's offset.
 * Record 1 holds settings and record 2 holds progress, so settings must be stored first.
 */
package BelvoLor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class CMain extends MIDlet
    implements Runnable
{

    /**
     * Start time of the current frame, advanced by run after each frame rather than reread from
     * the clock.
     */
    public long getFrameStart()
    {
        return frameStart;
    }

    /**
     * After a frame that slept this equals frameMillis; after an overrun it is the real elapsed
     * time.
     */
    public long frameDelta()
    {
        return frameElapsed;
    }

    /**
     * Queried live from the view; the cached screenHeight field is not used here.
     */
    public int screenHeight()
    {
        return view.getHeight();
    }

    /**
     * Zero when the last frame overran its budget.
     */
    public long getSleepMillis()
    {
        return sleepMillis;
    }

    public int screenWidth()
    {
        return view.getWidth();
    }

    /**
     * Does nothing without a loaded level; otherwise reopens the resource from offset 0 and lets
     * the level read its entities.
     */
    public void loadGameData()
    {
        if(level == null)
            return;
        try
        {
            // The new stream starts at byte 0, and seekTo measures skips from readPos, so it must
            // be reset with each stream.
            readPos = 0;
            input = getClass().getResourceAsStream("/input.ame");
            if(input != null)
            {
                level.initLevelEntities();
                input.close();
                input = null;
            }
        }
        catch(IOException e)
        {
            System.out.println("Error: Initializing game data exception thrown. Unexpected EOF?");
            closeInput();
        }
    }

    /**
     * True when any bit of mask i is set in the view's held-key bits.
     */
    public boolean isKeyDown(int i)
    {
        return (view.heldKeys & i) > 0;
    }

    public boolean keyPressed(int i)
    {
        return (view.prevKeys & i) > 0;
    }

    /**
     * Reads the global block in a fixed order: tag 165, engine header, tag 165, sprite header, tag
     * 129, stage offset table, a seek, sprite sequence table and font. It stops at the first
     * mismatch and returns false.
     */
    public boolean readGlobals()
        throws IOException
    {
        if(readByte() != 165)
        {
            System.out.println("Error: Ame file tag did not match in Global Vars.");
            return false;
        }
        if(!readHeader())
            return false;
        if(readByte() != 165)
        {
            System.out.println("Error: Ame file tag did not match in Global Vars.");
            return false;
        }
        if(!sprites.readHeader())
            return false;
        if(readByte() != 129)
            return false;
        // A single byte, so 0 to 255; -1 at end of stream gives no table.
        stageCount = readByte();
        if(stageCount > 0)
        {
            recordOffsets = new int[stageCount];
            for(int i = 0; i < stageCount; i++)
                recordOffsets[i] = readShort();

        }
        // The next unsigned short is an absolute offset, and seekTo only moves forward, so it must
        // lie past the table just read.
        if(!seekTo(readUnsignedShort()))
            return false;
        if(!sprites.readSequenceTable())
            return false;
        if(!gameScreen.loadFont())
            return false;
        return true;
    }

    /**
     * Gives each of the four slots base stats of config[3] and one inventory entry holding item 0,
     * and sets the stage to 0 and money to config[0]; config must already be loaded by readHeader.
     */
    public void resetSlots()
    {
        for(int i = 0; i < 4; i++)
        {
            perception[i] = config[3];
            strength[i] = config[3];
            agility[i] = config[3];
            health[i] = config[3];
            itemCount[i] = 1;
            inventory[i][0] = 0;
        }

        stageIndex = 0;
        money = config[0];
    }

    /**
     * Reads record 2: one stage byte, four big-endian money bytes, then per slot six stat bytes
     * followed by itemCount inventory bytes. Money bytes 00 00 01 2C give 300.
     */
    boolean loadProgress()
    {
        RecordStore recordstore = null;
        try
        {
            // Opening with create=false throws when the store does not exist, and the catch turns
            // that into false.
            recordstore = RecordStore.openRecordStore("BlackOps", false);
            if(recordstore == null || recordstore.getNumRecords() == 0)
                return false;
            byte record[] = recordstore.getRecord(2);
            if(record == null)
                return false;
            stageIndex = record[0];
            money = ((record[1] & 0xff) << 24) + ((record[2] & 0xff) << 16) + ((record[3] & 0xff) << 8) + (record[4] & 0xff);
            int i = 5;
            for(int j = 0; j < 4; j++)
            {
                // Masking with 0xff reads each stat as 0 to 255 rather than a signed byte.
                perception[j] = (short)(record[i++] & 0xff);
                strength[j] = (short)(record[i++] & 0xff);
                agility[j] = (short)(record[i++] & 0xff);
                health[j] = (short)(record[i++] & 0xff);
                killCount[j] = (short)(record[i++] & 0xff);
                itemCount[j] = (short)(record[i++] & 0xff);
                for(int k = 0; k < itemCount[j]; k++)
                    inventory[j][k] = (short)(record[i++] & 0xff);

            }

            record = null;
            // Closed and nulled here so the finally block's closeStore sees null and does not
            // close it a second time.
            recordstore.closeRecordStore();
            recordstore = null;
            return true;
        }
        catch(RecordStoreException e)
        {
            return false;
        }
        finally
        {
            closeStore(recordstore);
        }
    }

    /**
     * Checks version 1010, then reads the title, 80 strings, 18 config shorts and item counts.
     * Items follow in index order: weapons first, then the kind 1, 2 and 3 groups, each counted by
     * a byte. With 5 weapons and a kind 1 count of 3, kind 1 gets indices 5 to 7.
     */
    public boolean readHeader()
        throws IOException
    {
        short expectedVersion = 1010;
        short version = readShort();
        if(version != expectedVersion)
        {
            System.out.println("Warning: Ame file has a different version (" + version + ") than expected by engine (" + expectedVersion + ").");
            return false;
        }
        title = readString();
        strings = new String[80];
        int length = strings.length;
        for(int i = 0; i < length; i++)
            strings[i] = readString();

        config = new short[18];
        for(int i = 0; i < 18; i++)
            config[i] = readShort();

        itemTypeCount = readShort();
        weaponCount = readByte();
        // With no item types, no item arrays are built and the rest of the header is not read.
        if(itemTypeCount > 0)
        {
            itemNames = new String[itemTypeCount];
            minDamage = new short[itemTypeCount];
            maxDamage = new short[itemTypeCount];
            weaponRange = new short[itemTypeCount];
            itemWeight = new short[itemTypeCount];
            itemCost = new short[itemTypeCount];
            itemKinds = new short[itemTypeCount];
            itemUnlockStage = new short[itemTypeCount];
            if(weaponCount > 0)
            {
                weaponKinds = new short[weaponCount];
                burstShots = new short[weaponCount];
                apCostBurst = new short[weaponCount];
                apCostSnap = new short[weaponCount];
                apCostAimed = new short[weaponCount];
                burstHitBonus = new short[weaponCount];
                snapHitBonus = new short[weaponCount];
                aimedHitBonus = new short[weaponCount];
                maxAmmo = new short[weaponCount];
                // every item block is enclosed in 165 tag bytes
                for(int i = 0; i < weaponCount; i++)
                {
                    if(readByte() != 165)
                        return false;
                    readItem(i);
                    // Weapons always occupy the lowest indices and are marked TYPE_NONE.
                    itemKinds[i] = 0;
                    // Weapon-only fields follow the common item fields, inside the same tag pair.
                    weaponKinds[i] = readShort();
                    burstShots[i] = readShort();
                    apCostBurst[i] = readShort();
                    apCostSnap[i] = readShort();
                    apCostAimed[i] = readShort();
                    burstHitBonus[i] = readShort();
                    snapHitBonus[i] = readShort();
                    aimedHitBonus[i] = readShort();
                    maxAmmo[i] = readShort();
                    if(readByte() != 165)
                        return false;
                }

            }
            int typeOneStart = weaponCount;
            int typeOneEnd = typeOneStart + readByte();
            for(int j = typeOneStart; j < typeOneEnd; j++)
            {
                if(readByte() != 165)
                    return false;
                readItem(j);
                if(readByte() != 165)
                    return false;
                itemKinds[j] = 1;
            }

            int typeTwoStart = typeOneEnd;
            int typeTwoEnd = typeTwoStart + readByte();
            for(int k = typeTwoStart; k < typeTwoEnd; k++)
            {
                if(readByte() != 165)
                    return false;
                readItem(k);
                if(readByte() != 165)
                    return false;
                itemKinds[k] = 2;
            }

            int typeThreeStart = typeTwoEnd;
            int typeThreeEnd = typeThreeStart + readByte();
            for(int l = typeThreeStart; l < typeThreeEnd; l++)
            {
                if(readByte() != 165)
                    return false;
                readItem(l);
                if(readByte() != 165)
                    return false;
                itemKinds[l] = 3;
            }

            return true;
        } else
        {
            return true;
        }
    }

    /**
     * Reads record 1: sound flag, music flag, and a third byte where zero sets finished to true.
     */
    boolean loadSettings()
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("BlackOps", false);
            if(recordstore == null || recordstore.getNumRecords() == 0)
                return false;
            byte record[] = recordstore.getRecord(1);
            if(record == null)
                return false;
            gameScreen.soundOn = record[0] != 0;
            gameScreen.musicEnabled = record[1] != 0;
            // saveSettings always writes zero here, so settings that were reloaded after a save
            // set finished to true.
            gameScreen.finished = record[2] == 0;
            record = null;
            recordstore.closeRecordStore();
            recordstore = null;
            return true;
        }
        catch(RecordStoreException e)
        {
            return false;
        }
        finally
        {
            closeStore(recordstore);
        }
    }

    /**
     * Accepts null and swallows close errors, so it can run in a finally block after an earlier
     * close or failure.
     */
    void closeStore(RecordStore recordstore)
    {
        try
        {
            if(recordstore != null)
                recordstore.closeRecordStore();
        }
        catch(RecordStoreException e) { }
    }

    /**
     * Always clears input so the next loader opens a fresh stream.
     */
    void closeInput()
    {
        try
        {
            input.close();
        }
        catch(IOException e) { }
        input = null;
    }

    /**
     * Any byte above 0 is true; a zero byte or end of stream (-1) gives false.
     */
    public boolean readBoolean()
        throws IOException
    {
        readPos++;
        if(input.read() > 0)
            return true;
        else
            return false;
    }

    /**
     * Little-endian: bytes 10 00 00 00 give 16.
     */
    public int readInt()
        throws IOException
    {
        int i = input.read() + (input.read() << 8) + (input.read() << 16) + (input.read() << 24);
        readPos += 4;
        return i;
    }

    /**
     * Fills the common fields for item index i; readHeader must have sized the arrays first.
     */
    public void readItem(int i)
        throws IOException
    {
        itemNames[i] = readString();
        minDamage[i] = readShort();
        maxDamage[i] = readShort();
        weaponRange[i] = readShort();
        itemWeight[i] = readShort();
        itemCost[i] = readShort();
        itemUnlockStage[i] = readShort();
    }

    public short readShort()
        throws IOException
    {
        // Little-endian, then narrowed to a signed short: bytes FE FF give -2.
        short value = (short)(input.read() | input.read() << 8);
        readPos += 2;
        return value;
    }

    /**
     * One length byte, then that many two-byte little-endian characters. A length of 3 consumes 7
     * bytes. End of stream at the length byte returns null.
     */
    public String readString()
        throws IOException
    {
        stringLength = input.read();
        if(stringLength == -1)
            return null;
        // The length comes from one byte, so at most 255 characters; clearing 255 positions
        // empties the reused buffer.
        textBuffer.delete(0, 255);
        for(int i = 0; i < stringLength; i++)
        {
            charBuffer = (char)(input.read() + (input.read() << 8));
            textBuffer.append(charBuffer);
        }

        readPos += 1 + stringLength * 2;
        return textBuffer.toString();
    }

    public short readByte()
        throws IOException
    {
        readPos++;
        // Returns 0 to 255, or -1 at end of stream, so the tag comparisons fail on a truncated
        // file.
        return (short)input.read();
    }

    public int readUnsignedShort()
        throws IOException
    {
        // Unsigned, 0 to 65535, unlike readShort.
        int i = input.read() + (input.read() << 8);
        readPos += 2;
        return i;
    }

    /**
     * Also resets frameStart, which moves the frame loop's timing base.
     */
    public long currentTime()
    {
        frameStart = System.currentTimeMillis();
        return frameStart;
    }

    /**
     * Writes record 2 in the layout loadProgress reads. Five header bytes plus six per slot give
     * the fixed 29; item counts 1, 2, 1 and 3 make 36 bytes.
     */
    boolean saveProgress()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("BlackOps", true);
            if(recordstore == null)
                return false;
            byte record[] = new byte[29 + itemCount[0] + itemCount[1] + itemCount[2] + itemCount[3]];
            record[0] = (byte)stageIndex;
            // Money is stored big-endian, unlike the little-endian resource file.
            record[1] = (byte)((money & 0xff000000) >> 24);
            record[2] = (byte)((money & 0xff0000) >> 16);
            record[3] = (byte)((money & 0xff00) >> 8);
            record[4] = (byte)(money & 0xff);
            int i = 5;
            for(int j = 0; j < 4; j++)
            {
                // Only the low 8 bits of each value are kept, matching the unsigned reads in
                // loadProgress.
                record[i++] = (byte)perception[j];
                record[i++] = (byte)strength[j];
                record[i++] = (byte)agility[j];
                record[i++] = (byte)health[j];
                record[i++] = (byte)killCount[j];
                record[i++] = (byte)itemCount[j];
                for(int k = 0; k < itemCount[j]; k++)
                    record[i++] = (byte)inventory[j][k];

            }

            // With two or more records, record 2 exists and is overwritten. Otherwise it is added
            // and should receive id 2, which needs the settings record to have taken id 1 first.
            if(recordstore.getNumRecords() > 1)
            {
                recordstore.setRecord(2, record, 0, 29 + itemCount[0] + itemCount[1] + itemCount[2] + itemCount[3]);
            } else
            {
                int l = recordstore.addRecord(record, 0, 29 + itemCount[0] + itemCount[1] + itemCount[2] + itemCount[3]);
                if(l != 2)
                {
                    System.out.println("Error rms record, not stored in the correct index");
                    System.out.println("Record saved at " + l);
                }
            }
            record = null;
            recordstore.closeRecordStore();
            recordstore = null;
            return true;
        }
        catch(RecordStoreException e)
        {
            return false;
        }
    }

    /**
     * Overwrites record 1 when the store has records, else adds it; the finished byte is always
     * written as 0.
     */
    boolean saveSettings()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("BlackOps", true);
            if(recordstore == null)
                return false;
            byte record[] = new byte[3];
            record[0] = (byte)(gameScreen.soundOn ? 1 : 0);
            record[1] = (byte)(gameScreen.musicEnabled ? 1 : 0);
            record[2] = (byte)(0);
            if(recordstore.getNumRecords() > 0)
                recordstore.setRecord(1, record, 0, 3);
            else
                recordstore.addRecord(record, 0, 3);
            record = null;
            recordstore.closeRecordStore();
            recordstore = null;
            return true;
        }
        catch(RecordStoreException e)
        {
            return false;
        }
    }

    /**
     * Forward-only, absolute seek. Target 50 from readPos 10 skips 40. A target at or behind
     * readPos, or a short skip, returns false and leaves readPos unchanged.
     */
    public boolean seekTo(int i)
        throws IOException
    {
        int j = i - readPos;
        if(j > 0 && input.skip(j) == j)
        {
            readPos = i;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Drops the previous level, creates a new one, opens a fresh stream and seeks to stage i's
     * offset from the table readGlobals built. i must be below stageCount.
     */
    public void loadLevel(int i)
    {
        releaseLevel();
        level = new Game(this);
        try
        {
            readPos = 0;
            input = getClass().getResourceAsStream("/input.ame");
            if(input == null)
                return;
            seekTo(recordOffsets[i]);
            boolean flag = level.loadLevel();
            input.close();
            input = null;
            if(!flag)
            {
                System.out.println("Error: Level data format not read correctly.");
                return;
            }
        }
        catch(IOException e)
        {
            System.out.println("Error: Reading Level input file exception thrown. Unexpected EOF?");
            closeInput();
            return;
        }
    }

    /**
     * Unloads every sprite sequence before dropping the level, then requests garbage collection;
     * does nothing if no level is loaded.
     */
    public void releaseLevel()
    {
        if(level == null)
            return;
        for(int i = 0; i < sprites.sequenceCount; i++)
            sprites.unloadSequence(i);

        level = null;
        System.gc();
    }

    /**
     * Clears paused as well as running so a thread waiting in the pause loop can leave it and end.
     * join then waits for the loop to finish before the shared objects are dropped.
     */
    public void destroyMainApp(boolean flag)
    {
        paused = false;
        running = false;
        try
        {
            gameThread.join();
        }
        catch(InterruptedException e) { }
        level = null;
        gameScreen = null;
        sprites = null;
        view = null;
    }

    public void pauseMainApp()
    {
        paused = true;
    }

    /**
     * Saves settings and stops the loop without joining the thread. It then builds a fresh config
     * table for the manager and calls its showAtEnd.
     */
    public void showEndAd()
    {
        saveSettings();
        paused = false;
        running = false;
        configHashTable = new Hashtable();
        configHashTable.put("appId","YOUR_APP_ID");
        configHashTable.put("cancelLabel","Quit");
        configHashTable.put("viewMandatoryMessage","Connection Unavailable. To play the game please connect to Internet.");
        configHashTable.put("fetchDataMessage","Loading");
        configHashTable.put("adTitle","Special Offer");
        configHashTable.put("viewMandatory",String.valueOf(true));
        configHashTable.put("skipLabel","Cancel");
        VservManager vservDemoManager = new VservManager(instance,configHashTable);
        vservDemoManager.showAtEnd();
    }

    /**
     * Each frame latches keys, updates the level and screen, and repaints synchronously before
     * timing. With frameMillis 100 and 30 ms of work it sleeps 70 and moves frameStart on by
     * exactly 100; with 130 ms it does not sleep and moves frameStart on by 130.
     */
    public void run()
    {
        frameStart = System.currentTimeMillis();
        while(running) 
        {
            view.latchKeys();
            if(level != null)
                level.updateTurn();
            gameScreen.update();
            // Checked before the repaint, so an update that stops the game skips drawing.
            if(!running)
                break;
            view.repaint();
            view.serviceRepaints();
            try
            {
                frameElapsed = System.currentTimeMillis() - frameStart;
                if(frameMillis - frameElapsed > 0L)
                {
                    sleepMillis = (int)(frameMillis - frameElapsed);
                    gameThread.sleep(sleepMillis);
                    frameStart += frameMillis;
                    frameElapsed = frameMillis;
                } else
                {
                    frameStart += frameElapsed;
                    sleepMillis = 0;
                }
                if(paused)
                {
                    // frameStart is reset on every 10 ms wait, so paused time is not counted
                    // against the next frame.
                    for(; paused; frameStart = System.currentTimeMillis())
                        gameThread.sleep(10L);

                    // Both flags are forced after a pause because the display may have been
                    // covered.
                    if(level != null)
                        level.needsRedraw = true;
                    if(gameScreen != null)
                        gameScreen.repaint = true;
                }
            }
            catch(InterruptedException e) { }
        }
    }

    /**
     * Resumes the loop and forces a full redraw of level and screen.
     */
    public void startMainApp()
    {
        paused = false;
        if(level != null)
            level.needsRedraw = true;
        if(gameScreen != null)
            gameScreen.repaint = true;
    }

    public void pauseApp()
    {
        // Pause requests are ignored until the manager's startMainApp flag is set.
        if(!VservManager.startMainApp) {
            return;
        }
        pauseMainApp();
    }

    public void destroyApp(boolean flag)
    {
        destroyMainApp(flag);
    }

    /**
     * Sets default state, creates the view, sprite engine and screen, and reads the global block.
     * A missing file, bad format or read error leaves the game thread unstarted. Image 4 is loaded
     * either way.
     */
    public void constructorMainApp()
    {
        running = false;
        paused = false;
        frameMillis = 100;
        title = null;
        strings = null;
        config = null;
        itemTypeCount = 0;
        weaponCount = 0;
        stageIndex = 0;
        money = 0;
        slotCount = 4;
        maxItems = 12;
        perception = new short[4];
        strength = new short[4];
        agility = new short[4];
        health = new short[4];
        itemCount = new short[4];
        inventory = new short[4][12];
        killCount = new short[4];
        input = null;
        readPos = 0;
        textBuffer = new StringBuffer(255);
        instance = this;
        gameThread = new Thread(this);
        view = new GameView(this);
        Display display = Display.getDisplay(this);
        display.setCurrent(view);
        screenWidth = view.getWidth();
        screenHeight = view.getHeight();
        sprites = new SpriteEngine(this);
        gameScreen = new GameScreen(this);
        boolean flag = false;
        try
        {
            input = getClass().getResourceAsStream("/input.ame");
            if(input != null)
            {
                if(!readGlobals())
                {
                    flag = true;
                    System.out.println("Error: Input file data format not read correctly.");
                }
                input.close();
                input = null;
            } else
            {
                flag = true;
                System.out.println("Error: Input file could not be found.");
            }
        }
        catch(IOException e)
        {
            flag = true;
            System.out.println("Error: Input file exception thrown. Unexpected EOF?");
            closeInput();
        }
        // Creates record 1 when no settings exist, so a later saveProgress add lands at id 2.
        if(!loadSettings())
            saveSettings();
        sprites.loadImage(4);
        if(!flag)
        {
            running = true;
            gameThread.start();
        }
    }
    
    /**
     * Before the manager's flag is set, it builds the start-ad config and calls showAtStart only
     * once, guarded by isStartInstanceRunning. After the flag is set, it resumes the game.
     */
    protected void startApp() {
        if(!VservManager.startMainApp) {
            if (isStartInstanceRunning) {
                return;
            }
            isStartInstanceRunning = true;
            configHashTable = new Hashtable();
            configHashTable.put("cancelLabel","Quit");
            configHashTable.put("viewMandatoryMessage","Connection Unavailable. To play the game please connect to Internet.");
            configHashTable.put("fetchDataMessage","Loading");
            configHashTable.put("adTitle","Special Offer");
            configHashTable.put("appId","YOUR_APP_ID");
            configHashTable.put("viewMandatory",String.valueOf(true));
            configHashTable.put("skipLabel","Cancel");
            VservManager vservDemoManager = new VservManager(this,configHashTable);
            vservDemoManager.showAtStart();
        } else {
            startMainApp();
        }
    }
    /**
     * Set in constructorMainApp and passed to the manager by showEndAd.
     */
    static CMain instance;
    /**
     * Rebuilt on each start or end ad.
     */
    static Hashtable configHashTable;
    static boolean isStartInstanceRunning = false;
    /**
     * Item kind codes stored in itemKinds by readHeader.
     */
    public static final short TYPE_TWO = 2;
    public static final short TYPE_ONE = 1;
    public static final short TYPE_NONE = 0;
    public static final short TYPE_THREE = 3;
    /**
     * Null whenever no stage is loaded; run and loadGameData check for that.
     */
    public Game level;
    /**
     * Weapon tables have weaponCount entries, indexed like the weapon items at the front of the
     * item tables.
     */
    public short burstShots[];
    public short weaponKinds[];
    public short apCostBurst[];
    public short apCostSnap[];
    public short maxAmmo[];
    public short apCostAimed[];
    public short snapHitBonus[];
    public short burstHitBonus[];
    public short aimedHitBonus[];
    /**
     * 18 values from the header; index 0 seeds money and index 3 seeds slot stats in resetSlots.
     */
    public short config[];
    /**
     * Item tables are indexed by item index, covering weapons and kinds 1 to 3.
     */
    public short minDamage[];
    public short maxDamage[];
    public short weaponRange[];
    public short itemKinds[];
    public short itemWeight[];
    public short itemCost[];
    public short itemUnlockStage[];
    public String itemNames[];
    public String strings[];
    public String title;
    public SpriteEngine sprites;
    public int weaponCount;
    public int itemTypeCount;
    public GameView view;
    public GameScreen gameScreen;
    /**
     * Loop condition for run; set only when the global block was read without error.
     */
    boolean running;
    boolean paused;
    /**
     * Target frame length in milliseconds, 100 from constructorMainApp.
     */
    int frameMillis;
    long frameStart;
    long frameElapsed;
    int sleepMillis;
    int screenWidth;
    int screenHeight;
    /**
     * Saved as one byte in the progress record.
     */
    int stageIndex;
    int money;
    /**
     * Fixed at 4 slots and 12 items, matching the inventory array's dimensions.
     */
    int slotCount;
    int maxItems;
    /**
     * Per-slot tables with four entries, indexed by slot.
     */
    short perception[];
    short strength[];
    short agility[];
    short health[];
    /**
     * Number of used inventory entries per slot; also sets the progress record's length.
     */
    short itemCount[];
    short inventory[][];
    short killCount[];
    /**
     * Non-null only while a loader is reading the resource.
     */
    InputStream input;
    /**
     * Bytes consumed from the current stream, kept in step by every read method.
     */
    int readPos;
    int stageCount;
    /**
     * Absolute stage offsets from readGlobals, used by loadLevel.
     */
    int recordOffsets[];
    /**
     * Reused by readString, which clears it before each string.
     */
    StringBuffer textBuffer;
    int stringLength;
    char charBuffer;
    Thread gameThread;
}

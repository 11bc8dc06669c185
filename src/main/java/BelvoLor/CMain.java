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

    public long getFrameStart()
    {
        return frameStart;
    }

    public long getFrameElapsed()
    {
        return frameElapsed;
    }

    public int getCanvasHeight()
    {
        return canvas.getHeight();
    }

    public long getSleepMillis()
    {
        return (long)sleepMillis;
    }

    public int getCanvasWidth()
    {
        return canvas.getWidth();
    }

    public void loadGameData()
    {
        if(levelLoader == null)
            return;
        try
        {
            readPos = 0;
            input = getClass().getResourceAsStream("/input.ame");
            if(input != null)
            {
                levelLoader.initLevel();
                input.close();
                input = null;
            }
        }
        catch(IOException e)
        {
            System.out.println("Error: Initializing game data exception thrown. Unexpected EOF?");
        }
    }

    public boolean isKeyHeld(int i)
    {
        return (canvas.heldKeys & i) > 0;
    }

    public boolean wasKeyPressed(int i)
    {
        return (canvas.prevKeys & i) > 0;
    }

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
        if(!world.readGlobals())
            return false;
        if(readByte() != 129)
            return false;
        recordCount = readByte();
        if(recordCount > 0)
        {
            recordOffsets = new int[recordCount];
            for(int i = 0; i < recordCount; i++)
                recordOffsets[i] = readShort();

        }
        if(!seekTo(readUnsignedShort()))
            return false;
        if(!world.readTables())
            return false;
        if(!state.loadState())
            return false;
        return true;
    }

    public void resetSlots()
    {
        for(int i = 0; i < 4; i++)
        {
            slotHeadArr[i] = globals[3];
            slotTailArr[i] = globals[3];
            slotMidArr[i] = globals[3];
            slotA[i] = globals[3];
            slotLength[i] = 1;
            slotValues[i][0] = 0;
        }

        savedSlot = 0;
        savedScore = globals[0];
    }

    boolean loadProgress()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("BlackOps", false);
            if(recordstore == null || recordstore.getNumRecords() == 0)
                return false;
            byte record[] = recordstore.getRecord(2);
            if(record == null)
                return false;
            savedSlot = record[0];
            savedScore = ((record[1] & 0xff) << 24) + ((record[2] & 0xff) << 16) + ((record[3] & 0xff) << 8) + (record[4] & 0xff);
            int i = 5;
            for(int j = 0; j < 4; j++)
            {
                slotHeadArr[j] = (short)(record[i++] & 0xff);
                slotTailArr[j] = (short)(record[i++] & 0xff);
                slotMidArr[j] = (short)(record[i++] & 0xff);
                slotA[j] = (short)(record[i++] & 0xff);
                slotFlagArr[j] = (short)(record[i++] & 0xff);
                slotLength[j] = (short)(record[i++] & 0xff);
                for(int k = 0; k < slotLength[j]; k++)
                    slotValues[j][k] = (short)(record[i++] & 0xff);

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
        stringTable = new String[80];
        int length = stringTable.length;
        for(int i = 0; i < length; i++)
            stringTable[i] = readString();

        globals = new short[18];
        for(int i = 0; i < 18; i++)
            globals[i] = readShort();

        itemCount = readShort();
        entityCount = readByte();
        if(itemCount > 0)
        {
            itemNames = new String[itemCount];
            itemWidth = new short[itemCount];
            itemHeight = new short[itemCount];
            itemFlags = new short[itemCount];
            itemMask = new short[itemCount];
            itemSlot = new short[itemCount];
            itemKind = new short[itemCount];
            itemAmount = new short[itemCount];
            if(entityCount > 0)
            {
                entityType = new short[entityCount];
                entityX = new short[entityCount];
                entityY = new short[entityCount];
                entityZ = new short[entityCount];
                entityRange = new short[entityCount];
                entityHealth = new short[entityCount];
                entityTeam = new short[entityCount];
                entityFlags = new short[entityCount];
                entityOwner = new short[entityCount];
                // every item block is enclosed in 165 tag bytes
                for(int i = 0; i < entityCount; i++)
                {
                    if(readByte() != 165)
                        return false;
                    readItem(i);
                    itemKind[i] = 0;
                    entityType[i] = readShort();
                    entityX[i] = readShort();
                    entityY[i] = readShort();
                    entityZ[i] = readShort();
                    entityRange[i] = readShort();
                    entityHealth[i] = readShort();
                    entityTeam[i] = readShort();
                    entityFlags[i] = readShort();
                    entityOwner[i] = readShort();
                    if(readByte() != 165)
                        return false;
                }

            }
            int typeOneStart = entityCount;
            int typeOneEnd = typeOneStart + readByte();
            for(int j = typeOneStart; j < typeOneEnd; j++)
            {
                if(readByte() != 165)
                    return false;
                readItem(j);
                if(readByte() != 165)
                    return false;
                itemKind[j] = 1;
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
                itemKind[k] = 2;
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
                itemKind[l] = 3;
            }

            return true;
        } else
        {
            return true;
        }
    }

    boolean loadSettings()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("BlackOps", false);
            if(recordstore == null || recordstore.getNumRecords() == 0)
                return false;
            byte record[] = recordstore.getRecord(1);
            if(record == null)
                return false;
            state.soundOn = record[0] != 0;
            state.musicEnabled = record[1] != 0;
            state.finished = record[2] == 0;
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

    public boolean readBoolean()
        throws IOException
    {
        readPos++;
        if(input.read() > 0)
            return true;
        else
            return false;
    }

    public int readInt()
        throws IOException
    {
        int i;
        i = input.read() + (input.read() << 8) + (input.read() << 16) + (input.read() << 24);
        readPos += 4;
        return i;
    }

    public void readItem(int i)
        throws IOException
    {
        itemNames[i] = readString();
        itemWidth[i] = readShort();
        itemHeight[i] = readShort();
        itemFlags[i] = readShort();
        itemMask[i] = readShort();
        itemSlot[i] = readShort();
        itemAmount[i] = readShort();
    }

    public short readShort()
        throws IOException
    {
        short value;
        value = (short)(input.read() | input.read() << 8);
        readPos += 2;
        return value;
    }

    public String readString()
        throws IOException
    {
        stringLength = input.read();
        if(stringLength == -1)
            return null;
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
        int i = input.read();
        return (short)i;
    }

    public int readUnsignedShort()
        throws IOException
    {
        int i = 0;
        i = input.read() + (input.read() << 8);
        readPos += 2;
        return i;
    }

    public long currentTime()
    {
        frameStart = System.currentTimeMillis();
        return frameStart;
    }

    boolean saveProgress()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("BlackOps", true);
            if(recordstore == null)
                return false;
            byte record[] = new byte[29 + slotLength[0] + slotLength[1] + slotLength[2] + slotLength[3]];
            record[0] = (byte)savedSlot;
            record[1] = (byte)((savedScore & 0xff000000) >> 24);
            record[2] = (byte)((savedScore & 0xff0000) >> 16);
            record[3] = (byte)((savedScore & 0xff00) >> 8);
            record[4] = (byte)(savedScore & 0xff);
            int i = 5;
            for(int j = 0; j < 4; j++)
            {
                record[i++] = (byte)slotHeadArr[j];
                record[i++] = (byte)slotTailArr[j];
                record[i++] = (byte)slotMidArr[j];
                record[i++] = (byte)slotA[j];
                record[i++] = (byte)slotFlagArr[j];
                record[i++] = (byte)slotLength[j];
                for(int k = 0; k < slotLength[j]; k++)
                    record[i++] = (byte)slotValues[j][k];

            }

            if(recordstore.getNumRecords() > 1)
            {
                recordstore.setRecord(2, record, 0, 29 + slotLength[0] + slotLength[1] + slotLength[2] + slotLength[3]);
            } else
            {
                int l = recordstore.addRecord(record, 0, 29 + slotLength[0] + slotLength[1] + slotLength[2] + slotLength[3]);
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

    boolean saveSettings()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("BlackOps", true);
            if(recordstore == null)
                return false;
            byte record[] = new byte[3];
            record[0] = (byte)(state.soundOn ? 1 : 0);
            record[1] = (byte)(state.musicEnabled ? 1 : 0);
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

    public boolean seekTo(int i)
        throws IOException
    {
        int j;
        j = i - readPos;
        if(j > 0 && input.skip(j) == (long)j)
        {
            readPos = i;
            return true;
        } else
        {
            return false;
        }
    }

    public void loadLevel(int i)
    {
        releaseLevel();
        levelLoader = new LevelLoader(this);
        try
        {
            readPos = 0;
            input = getClass().getResourceAsStream("/input.ame");
            if(input == null)
                return;
            seekTo(recordOffsets[i]);
            boolean flag = levelLoader.readLevel();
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
            return;
        }
    }

    public void releaseLevel()
    {
        if(levelLoader == null)
            return;
        for(int i = 0; i < world.sequenceCount; i++)
            world.releaseSlot(i);

        levelLoader = null;
        System.gc();
    }

    public void destroyMainApp(boolean flag)
    {
        try
        {
            gameThread.join();
        }
        catch(InterruptedException e) { }
        levelLoader = null;
        state = null;
        world = null;
        canvas = null;
    }

    public void pauseMainApp()
    {
        paused = true;
    }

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

    public void run()
    {
        frameStart = System.currentTimeMillis();
        while(running) 
        {
            canvas.latchKeys();
            if(levelLoader != null)
                levelLoader.tick();
            state.updateState();
            if(!running)
                break;
            canvas.repaint();
            canvas.serviceRepaints();
            try
            {
                frameElapsed = System.currentTimeMillis() - frameStart;
                if((long)frameMillis - frameElapsed > 0L)
                {
                    sleepMillis = (int)(long)(frameMillis - frameElapsed);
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
                    for(; paused; frameStart = System.currentTimeMillis())
                        gameThread.sleep(10L);

                    if(levelLoader != null)
                        levelLoader.needsRedraw = true;
                    if(state != null)
                        state.repaint = true;
                }
            }
            catch(InterruptedException e) { }
        }
    }

    public void startMainApp()
    {
        paused = false;
        if(levelLoader != null)
            levelLoader.needsRedraw = true;
        if(state != null)
            state.repaint = true;
    }

    public void pauseApp()
    {
        if(!VservManager.startMainApp) {
            return;
        }
        pauseMainApp();
    }

    public void destroyApp(boolean flag)
    {
        destroyMainApp(flag);
    }

    public void constructorMainApp()
    {
        running = false;
        paused = false;
        frameMillis = 100;
        title = null;
        stringTable = null;
        globals = null;
        itemCount = 0;
        entityCount = 0;
        savedSlot = 0;
        savedScore = 0;
        slotCount = 4;
        slotCapacity = 12;
        slotHeadArr = new short[4];
        slotTailArr = new short[4];
        slotMidArr = new short[4];
        slotA = new short[4];
        slotLength = new short[4];
        slotValues = new short[4][12];
        slotFlagArr = new short[4];
        input = null;
        readPos = 0;
        textBuffer = new StringBuffer(255);
        instance = this;
        gameThread = new Thread(this);
        canvas = new GameCanvas2(this);
        Display display = Display.getDisplay(this);
        display.setCurrent(canvas);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        world = new GameWorld(this);
        state = new GameState(this);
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
        }
        if(!loadSettings())
            saveSettings();
        world.initWorld(4);
        if(!flag)
        {
            running = true;
            gameThread.start();
        }
    }
    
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
    static CMain instance;
    static Hashtable configHashTable;
    static boolean isStartInstanceRunning = false;
    public static final short TYPE_TWO = 2;
    public static final short TYPE_ONE = 1;
    public static final short TYPE_NONE = 0;
    public static final short TYPE_THREE = 3;
    public LevelLoader levelLoader;
    public short entityX[];
    public short entityType[];
    public short entityY[];
    public short entityZ[];
    public short entityOwner[];
    public short entityRange[];
    public short entityTeam[];
    public short entityHealth[];
    public short entityFlags[];
    public short globals[];
    public short itemWidth[];
    public short itemHeight[];
    public short itemFlags[];
    public short itemKind[];
    public short itemMask[];
    public short itemSlot[];
    public short itemAmount[];
    public String itemNames[];
    public String stringTable[];
    public String title;
    public GameWorld world;
    public int entityCount;
    public int itemCount;
    public GameCanvas2 canvas;
    public GameState state;
    boolean running;
    boolean paused;
    int frameMillis;
    long frameStart;
    long frameElapsed;
    int sleepMillis;
    int screenWidth;
    int screenHeight;
    int savedSlot;
    int savedScore;
    int slotCount;
    int slotCapacity;
    short slotHeadArr[];
    short slotTailArr[];
    short slotMidArr[];
    short slotA[];
    short slotLength[];
    short slotValues[][];
    short slotFlagArr[];
    InputStream input;
    int readPos;
    int recordCount;
    int recordOffsets[];
    StringBuffer textBuffer;
    int stringLength;
    char charBuffer;
    Thread gameThread;
}

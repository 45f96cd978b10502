/*
 * Reads one level's binary file as a row of untagged blocks, each with a 16-bit little-endian
 * length, and decodes slices of those blocks on request. getInstance runs the private constructor
 * once. The constructor opens either a jar resource (first reading and logging a four-byte int) or
 * a RecordStorage stream. It then reads eight blocks in fixed order into static arrays, which
 * every accessor and the static decoders read. The input stream stays open so getImage can pull
 * later blocks until closeStreams runs, and releaseAll clears the arrays and the singleton so the
 * next getInstance reloads. Static helpers for game text, tone melodies and end-of-level bonuses
 * sit alongside.
 */
package app.game;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import text.StringTable;

/**
 * A simple container class for accessing level data.
 * This data is loaded from the jar or from record storage.
 */
public class LevelData
{
    //State variables.
    private static LevelData instance = null;
    /**
     * Each array here holds one block as returned by readBlock, or a result decoded from one
     * (frames, points); all stay null until loaded and return to null when released.
     */
    private static byte[] header = null;
    private static byte[] tileMap = null;
    private static byte[] table = null;
    private static byte[] grid = null;
    private static byte[] rawFrames = null;
    private static byte[] frames = null;
    private static byte[] layout = null;
    private static byte[] points = null;
    private static int tableSize = 0;
    /**
     * The level number last passed to the constructor.
     */
    private static int levelIndex = 0;
    /**
     * Per instance, unlike the arrays: set from table byte 3 by loadTable, and used as the length
     * of every table column by the table accessors.
     */
    private int rowCount = 0;

    /**
     * The resource stream on the jar path and null on the record storage path; input is what
     * blocks are read from on both paths.
     */
    private static InputStream stream = null;
    private static DataInputStream input = null;
    private static byte[] data = null;
    private static byte[] extra = null;
    private static byte[] indexData = null;
    /**
     * Makes getText load the string table only on its first call.
     */
    private static boolean textLoaded = false;

    //-----------------------
    public LevelData()
    {

    }

    /**
     * Picks the source, then fills the static arrays; the instance itself keeps only rowCount.
     */
    private LevelData(int level, boolean isInJar)
    {
        levelIndex = level;
        if (isInJar == true)
        {
            System.out.println("Is in jar");
            // A name without a leading slash resolves against this class's package, so level 2 is
            // looked up as app/game/level2.mib.
            stream = this.getClass().getResourceAsStream("level" + level + ".mib");
            input = new DataInputStream(stream);
            try
            {
                // These four bytes precede the first block in the jar file, so they must be
                // consumed before readBlock runs; the record storage stream is read from its first
                // byte with no such skip.
                int i = input.readInt();
                System.out.println("Reading break point: " + i);
            }
            catch (Exception e)
            {
                System.out.println("Threw exception while reading break point");
            }
        }
        else
        {
            System.out.println("Is not in jar");
            stream = null;
            input = RecordStorage.readLevel(level);
            System.out.println("dis: " + input);
        }
        //Load the level data, block by block in file order.
        loadHeader();
        System.gc();
        // Blocks carry no tags, so this order must match the file: moving any call would hand each
        // array the next block's bytes. The gc calls between reads only ask the runtime to collect
        // garbage between allocations.
        loadTileMap();
        System.gc();
        loadData();
        System.gc();
        // Must run before any table accessor, since it sets rowCount.
        loadTable();
        System.gc();
        loadGrid();
        System.gc();
        loadRawFrames();
        System.gc();
        loadLayout();
        System.gc();
        loadIndex();
        System.gc();
    }

    //Singleton
    public static final LevelData getInstance(int level, boolean isInJar)
    {
        // level and isInJar are ignored once an instance exists, so loading a different level
        // needs releaseAll first.
        if (instance == null)
        {
            instance = new LevelData(level, isInJar);
        }
        return instance;
    }

    //Utility methods
    public static final String getText(byte index, final String argument)
    {
        // The load happens on the first call and is not repeated, even after releaseAll.
        if (!textLoaded)
        {
            StringTable.load("/mib2/gametext.dat");
            textLoaded = true;
        }
        if (argument == null)
        {
            // With no argument the entry is returned as it is; otherwise the single string is
            // passed to StringTable.get.
            return StringTable.get((short) index);
        }
        else
        {
            return StringTable.get((short) index, new String[]
            {
                argument
            });
        }
    }

    //Reads one block prefixed by its 16-bit little-endian length.
    private final byte[] readBlock()
    {
        // temp stays null if the length bytes can't be read or the array can't be made; if
        // readFully fails, the allocated array is returned with only part of it filled.
        byte[] temp = null;
        try
        {
            // The low byte comes first: bytes 0x34 then 0x12 give 0x34 + 0x1200 = 4660 bytes.
            int low = input.read();
            int hi = input.read() << 8;
            int length = 0xff & low;
            length += hi;
            temp = new byte[length];
            //Read into the block. The stream may hand it over in several reads.
            input.readFully(temp);
        }
        catch (IOException e)
        {
            System.out.println("Threw IOException reading data from file");
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
        finally
        {
            // Returning from finally hands back temp even after an exception; the two catch blocks
            // only print it.
            return temp;
        }
    }

    //Data access methods.
    //Data.
    public final byte[] getData()
    {
        // The third block of the file, returned as it was read.
        return data;
    }

    //Header.
    public final int getStartX()
    {
        // Bytes 0 and 1, low byte first: 0x2C, 0x01 gives 44 + 256 = 300; the high byte is signed,
        // so a value above 127 in it makes the result negative.
        int low = header[0];
        int hi = header[1] << 8;
        low = 0xff & low;
        low += hi;
        return low;
    }

    public final int getStartY()
    {
        int low = header[2];
        int hi = header[3] << 8;
        low = 0xff & low;
        low += hi;
        return low;
    }

    public final byte getHeaderByte4()
    {
        return header[4];
    }

    public final byte getHeaderByte5()
    {
        return header[5];
    }

    public final byte getHeaderByte6()
    {
        return header[6];
    }

    //Twelve length-prefixed strings starting at offset 79.
    public final byte[][] getHeaderStrings()
    {
        // Offset 79 follows the six 12-byte slices at 7 to 78; with header[79] = 3, entry 0 is
        // bytes 80 to 82 and the next length byte sits at 83.
        byte[][] temp = new byte[12][];
        byte len = 0;
        int index = 79;
        for (int i = 0; i < 12; i++)
        {
            // The length is a signed byte, so only lengths 0 to 127 give a valid array size.
            len = header[index];//length byte
            temp[i] = new byte[len];//initiate the byte[]
            //Read into the new array.
            System.arraycopy(header, index + 1, temp[i], 0, len);
            //Increment index
            index = index + len + 1;
        }
        return temp;
    }

    //12 bytes
    public final byte[] getHeaderSlice7()
    {
        // Header bytes 7 to 18, just after the single bytes at 4, 5 and 6.
        byte[] arr = new byte[12];
        System.arraycopy(header, 7, arr, 0, 12);
        return arr;
    }

    //12 bytes
    public final byte[] getHeaderSlice19()
    {
        byte[] arr = new byte[12];
        System.arraycopy(header, 19, arr, 0, 12);
        return arr;
    }

    //12 bytes
    public final byte[] getHeaderSlice31()
    {
        byte[] arr = new byte[12];
        System.arraycopy(header, 31, arr, 0, 12);
        return arr;
    }

    //12 bytes
    public final byte[] getHeaderSlice43()
    {
        byte[] arr = new byte[12];
        System.arraycopy(header, 43, arr, 0, 12);
        return arr;
    }

    //12 bytes
    public final byte[] getHeaderSlice55()
    {
        byte[] arr = new byte[12];
        System.arraycopy(header, 55, arr, 0, 12);
        return arr;
    }

    //12 bytes
    public final byte[] getHeaderSlice67()
    {
        byte[] arr = new byte[12];
        System.arraycopy(header, 67, arr, 0, 12);
        return arr;
    }

    //4 bytes
    //Table.
    public final byte getTableByte0()
    {
        return table[0];
    }

    public final byte getTableByte1()
    {
        return table[1];
    }

    public final byte getTableByte2()
    {
        return table[2];
    }

    public final byte getTableByte3()
    {
        return table[3];
    }

    //Four columns of rowCount bytes each, starting at index 4.
    public final byte[][] getTableRows()
    {
        // Columns 0 to 3 are stored one after another; with rowCount 3, row 1 gets table[5],
        // table[8], table[11] and table[14].
        byte[][] temp = new byte[rowCount][4];
        for (int i = 0; i < rowCount; i++)
        {
            temp[i][0] = table[4 + i];
            temp[i][1] = table[4 + i + (rowCount * 1)];
            temp[i][2] = table[4 + i + (rowCount * 2)];
            temp[i][3] = table[4 + i + (rowCount * 3)];
        }
        return temp;
    }

    //rowCount*5 length-prefixed strings.
    //Remember it's column major order.
    public final byte[][][] getTableSequences()
    {
        // Fourteen columns of rowCount bytes fill offsets 4 up to 4 + 14 * rowCount, so the
        // sequences begin right after them.
        int index = 4 + (rowCount * 14);
        byte len = 0;
        byte[][][] temp = new byte[rowCount][5][];

        try
        {
            // Column is the outer loop, so every row's column-0 sequence is read before any
            // column-1 sequence; each step moves index by len for the data and 1 more for the
            // length byte.
            for (int c = 0; c < 5; c++)
            {
                for (int i = 0; i < rowCount; i++, index++)
                {
                    len = table[index];//length byte
                    temp[i][c] = new byte[len];//initiate the byte[]
                    //Read into the new array.
                    System.arraycopy(table, index + 1, temp[i][c], 0, len);
                    //Increment index
                    index = index + len;
                }//end for.
            }//end for.
        }
        catch (Exception e)
        {
        }
        return temp;
    }

    //Keeps five of every eight raw frame bytes.
    public final byte[] decodeFrames()
    {
        // The final byte is left out of the count: 17 raw bytes give 2 groups of 8 and 10 decoded
        // bytes.
        int len = (rawFrames.length - 1) / 8;
        frames = new byte[len * 5];
        int id = 0;

        for (int i = 0; i < frames.length; id += 8)
        {
            // Bytes 0 and 1 of each group are swapped, bytes 2, 4 and 6 are kept, and bytes 3, 5
            // and 7 are dropped; the result is also stored in the frames field.
            frames[i + 0] = rawFrames[id + 1];
            frames[i + 1] = rawFrames[id];
            frames[i + 2] = rawFrames[id + 2];
            frames[i + 3] = rawFrames[id + 4];
            frames[i + 4] = rawFrames[id + 6];
            //Increment by a row.
            i += 5;
        }
        return frames;
    }

    //Fifth byte of each five-byte grid entry.
    public final int[] getPowerDurations()
    {
        // grid[3] is the entry count and entries start at 4, five bytes each; with 2 entries they
        // are bytes 4 to 8 and 9 to 13, giving grid[8] and grid[13], read as signed bytes.
        int[] temp = new int[grid[3]];
        for (int i = 0, id = 4; i < temp.length; i++, id += 5)
        {
            temp[i] = grid[id + 4];
        }
        return temp;
    }

    //First four bytes of each five-byte grid entry.
    public final byte[][] getGridHitBoxes()
    {
        byte[][] temp = new byte[grid[3]][];
        for (int i = 0, id = 4; i < temp.length; i++, id += 5)
        {
            temp[i] = new byte[]
            {
                grid[id + 0], grid[id + 1], grid[id + 2], grid[id + 3]
            };
        }
        return temp;
    }

    //For each entry, read a length byte, then that number of bytes.
    public final byte[][] getGridGroups()
    {
        // Groups start after the last five-byte entry: 2 entries put the first length byte at 4 +
        // 10 = 14.
        int id = 4 + (5 * grid[3]);
        byte[][] temp = new byte[grid[3]][];
        for (int i = 0; i < temp.length; i++)
        {
            //Get the length.
            byte str = grid[id];
            temp[i] = new byte[str];
            for (int x = 0; x < str; x++)
            {
                temp[i][x] = grid[id + x + 1];
            }
            //Update id.
            id = id + str + 1;
        }//end for.
        return temp;
    }

    //3 bytes.
    public final byte getGridByte0()
    {
        return grid[0];
    }

    public final byte getGridByte1()
    {
        return grid[1];
    }

    public final byte getGridByte2()
    {
        return grid[2];
    }

    //Table columns of rowCount bytes each.
    public final byte[] getSlot4()
    {
        // Columns 4 to 13 are read here, either as raw bytes or as flags; columns 0 to 3 are read
        // by getTableRows.
        return readSlice(4);
    }

    public final boolean[] getFlags5()
    {
        return readFlags(5);
    }

    public final byte[] getSlot6()
    {
        return readSlice(6);
    }

    public final boolean[] getFlags7()
    {
        return readFlags(7);
    }

    public final byte[] getSlot8()
    {
        return readSlice(8);
    }

    public final byte[] getSlot9()
    {
        return readSlice(9);
    }

    public final boolean[] getFlags10()
    {
        return readFlags(10);
    }

    public final byte[] getSlot11()
    {
        return readSlice(11);
    }

    public final byte[] getSlot12()
    {
        return readSlice(12);
    }

    public final byte[] getSlot13()
    {
        return readSlice(13);
    }

    private byte[] readSlice(int offset)
    {
        // Column k starts at 4 + k * rowCount; with rowCount 10, column 6 is table[64] to
        // table[73].
        int index = 4 + (offset * rowCount);
        byte[] temp = new byte[rowCount];
        //Copy from table to temp
        System.arraycopy(table, index, temp, 0, rowCount);
        return temp;
    }

    private boolean[] readFlags(int offset)
    {
        int index = 4 + (offset * rowCount);
        int end = index + rowCount;
        boolean[] temp = new boolean[rowCount];
        //Temp for easier reading
        byte b;
        for (int i = index, x = 0; i < end; i++, x++)
        {
            b = table[i];
            // Only the value 1 gives true; 0 and any other value give false.
            if (b == 1)
            {
                temp[x] = true;
            }
            else
            {
                temp[x] = false;
            }
        }
        return temp;
    }

    //Entries of six bytes starting at offset 40; the count at 38 is divided by 3.
    public final byte[] getLayoutMoves()
    {
        int index = 40;
        // Bytes 38 and 39 hold a count, low byte first; count / 3 entries of six bytes follow from
        // offset 40, so a count of 30 gives 10 entries at 40, 46, up to 94.
        int count = ((layout[39] << 8) + (0xff & layout[38]));
        int len = count / 3;
        byte[] temp = new byte[len];
        for (int i = 0; i < temp.length; i++)
        {
            // Byte 0 of each six-byte entry.
            temp[i] = layout[index];
            //Increment index.
            index += 6;
        }
        return temp;
    }

    public final int[] getLayoutTimes()
    {
        int index = 40;
        int count = ((layout[39] << 8) + (0xff & layout[38]));
        int len = count / 3;
        int[] temp = new int[len];
        for (int i = 0; i < temp.length; i++)
        {
            //Get hi bits.
            int hi = layout[index + 3] << 8;
            int lo = 0xff & layout[index + 2];
            lo += hi;
            temp[i] = lo;
            //Increment index.
            index += 6;
        }
        return temp;
    }

    public final int[] getLayoutSpeeds()
    {
        int index = 40;
        int count = ((layout[39] << 8) + (0xff & layout[38]));
        int len = count / 3;
        int[] temp = new int[len];
        for (int i = 0; i < temp.length; i++)
        {
            //Get hi bits.
            int hi = layout[index + 5] << 8;
            int lo = 0xff & layout[index + 4];
            lo += hi;
            temp[i] = lo;
            //Increment index.
            index += 6;
        }
        return temp;
    }

    private void loadHeader()
    {
        header = readBlock();
    }

    private void loadTable()
    {
        table = readBlock();
        // tableSize records the block length; rowCount comes from byte 3, read as a signed byte.
        tableSize = table.length;
        rowCount = getTableByte3();
    }

    private void loadTileMap()
    {
        tileMap = readBlock();
    }

    private void loadData()
    {
        data = readBlock();
    }

    private final void loadGrid()
    {
        grid = readBlock();
    }

    private void loadRawFrames()
    {
        rawFrames = readBlock();
    }

    private void loadIndex()
    {
        indexData = readBlock();
    }

    private void loadLayout()
    {
        layout = readBlock();
    }

    //Reads the next block and decodes it as an image.
    public final Image getImage()
    {
        // Reads the block after the eight the constructor loaded and decodes it with
        // Image.createImage; each call moves further through the stream, so calls must come in
        // file order and before closeStreams.
        byte[] rawData = null;
        rawData = readBlock();
        return Image.createImage(rawData, 0, rawData.length);
    }

    //A 16-bit count followed by that many 16-bit values.
    public final int[] getEnemyScores()
    {
        // The count and each value are 16-bit, low byte first; a count of 3 reads values at
        // offsets 2, 4 and 6.
        int count = (0xff & indexData[0]) + (indexData[1] << 8);
        int[] temp = new int[count];
        for (int i = 0, x = 2; i < count; x += 2, i++)
        {
            temp[i] = (0xff & indexData[x]) + (indexData[x + 1] << 8);
        }

        return temp;
    }

    //Five 16-bit values after the pairs.
    public final int[] getIndexFive()
    {
        //Figure out how far over to skip.
        int offset = 2 + (((0xff & indexData[0]) + (indexData[1] << 8)) * 2);
        // Picks up just past the scores: a count of 3 gives offset 8, so the five values are read
        // from bytes 8 to 17.
        int[] temp = new int[5];
        for (int i = 0, x = offset; i < temp.length; i++, x += 2)
        {
            temp[i] = (0xff & indexData[x]) + (indexData[x + 1] << 8);
        }
        return temp;
    }

    //Decodes the enemy records and fills the points array.
    public static final byte[] decodeObjects()
    {
        // Static, working on the static tileMap; it must run before the point getters, because it
        // is what fills points.
        int x = 0, y = 0;
        int lo;
        int hi;

        //Read off tiles.
        int a, b, len;
        // Bytes 10 and 11 give the record count; records are 16 bytes each from offset 12, and
        // each yields 12 output bytes.
        lo = tileMap[10];
        hi = tileMap[11] << 8;
        int count = (0xff & lo) + hi;
        byte[] res = new byte[count * 12];
        for (x = 12, y = 0; y < count; y++)
        {
            for (int i = 0, z = 0; i < 16; i += 2)
            {
                a = tileMap[x + i];
                b = tileMap[x + 1 + i];
                // The first four byte pairs are written swapped to output 0 to 7, leaving z at 8.
                // Each of the last four pairs gives only its first byte, to output 8 to 11, and
                // its second byte is dropped.
                if (i <= 6)
                {
                    res[y * 12 + i] = (byte) b;
                    res[y * 12 + 1 + i] = (byte) a;
                    z++;
                }
                else
                {
                    res[y * 12 + z] = (byte) a;
                }
                z++;
            }//end for
            //Increment x.
            x += 16;
        }//end for

        //Read off points.
        len = 12 + (count << 4);
        // The point list follows the records at 12 + count * 16, so 3 records put its count at 60
        // and the first entry at 62.
        lo = tileMap[len];
        hi = tileMap[len + 1] << 8;
        count = (0xff & lo) + hi;
        points = new byte[(count << 2)];
        for (x = len + 2, y = 0; y < count; y++)
        {
            // Each four-byte entry is stored with both of its byte pairs swapped.
            points[(y << 2)] = tileMap[x + 1];
            points[(y << 2) + 1] = tileMap[x];
            points[(y << 2) + 2] = tileMap[x + 3];
            points[(y << 2) + 3] = tileMap[x + 2];
            //Increment x.
            x += 4;
        }

        return res;
    }

    public final byte[] getPointXHigh()
    {
        // Offset 0 of each point, which holds the second file byte of the entry.
        int len = points.length >> 2;
        byte[] temp = new byte[len];
        int index = 0;
        for (int i = 0; i < points.length; i += 4)
        {
            temp[index] = points[i];
            index++;
        }
        return temp;
    }

    public final byte[] getPointXLow()
    {
        int len = points.length >> 2;
        byte[] temp = new byte[len];
        int index = 0;
        for (int i = 0; i < points.length; i += 4)
        {
            // Offset 1 of each point, which holds the first file byte of the entry.
            temp[index] = points[1 + i];
            index++;
        }
        return temp;
    }

    public final byte[] getPointY()
    {
        int len = points.length >> 2;
        byte[] temp = new byte[len];
        int index = 0;
        for (int i = 0; i < points.length; i += 4)
        {
            // Offset 3 of each point, which holds the third file byte of the entry.
            temp[index] = points[3 + i];
            index++;
        }
        return temp;
    }

    //Melody data is kept in the source as tone-format byte arrays.
    public static final Sound[] loadSounds()
    {
        // Builds new Sound objects on every call.
        Sound[] music = new Sound[11];
        try
        {
            byte[] melody0 = new byte[]
            {
                2, 74, 58, 93, 65, -67, -35, -107, -55, 85, -64, 4, 0, 11, 40, 106, -123, -88, -125, 84, 0,};

            byte[] melody1 = new byte[]
            {
                2, 74, 58, 105, -107, -71, -111, 65, -67, -35, -107, -55, 85, -64, 4, 0, 15, 40, -126, 104, 32, -126, 104, 32, -126, 104,
                0,};

            byte[] melody2 = new byte[]
            {
                2, 74, 58, 117, 77, 125, 93, 21, 5, 65, 61, 57, 125, 25, 37, 73, 20, 4, 0, 11, 40, 78, -120, 39, 66, 52,
                0,};

            byte[] melody3 = new byte[]
            {
                2, 74, 58, 117, 77, 125, 5, 49, 37, 21, 57, 125, 17, 21, 5, 81, 32, 4, 0, 13, 40, -78, 112, 53, 4, 17, 32,
                0,};

            byte[] melody4 = new byte[]
            {
                2, 74, 58, 121, 77, 125, 5, 49, 37, 21, 57, 125, 17, 5, 53, 5, 29, 20, 4, 0, 5, 40, 106, -128, 0,};

            byte[] melody5 = new byte[]
            {
                2, 74, 58, 105, -115, -67, -43, -71, -47, -51, -115, -67, -55, -108, 4, 0, 9, 40, -94, 116, 33, 64, 0,};

            byte[] melody6 = new byte[]
            {
                2, 74, 58, 105, -115, -51, -115, -67, -55, -107, -115, -67, -75, -64, 4, 0, 15, 40, -94, 116, 89, -118, 40, -60,
                0, 0,};

            byte[] melody7 = new byte[]
            {
                2, 74, 58, 97, 29, -123, -75, -107, 61, -39, -107, -56, 4, 0, 19, 40, 69, 5, 80, 109, 6, -112, 101, 6, 16, -126,
                32, 0,};

            byte[] melody8 = new byte[]
            {
                2, 74, 58, 101, 33, -91, -47, 29, -55, -67, -43, -71, -112, 4, 0, 7, 40, -126, -80, 0,};

            byte[] melody9 = new byte[]
            {
                2, 74, 58, 117, 49, -107, -39, -107, -79, 13, -67, -75, -63, -79, -107, -47, -108, 4, 0, 17, 40, 73, 7, 24, 101, 6,
                -48, 101, 5, 16, 88, -128, 0,};

            byte[] melody10 = new byte[]
            {
                2, 74, 58, 97, 49, -67, -51, -107, 49, -91, -103, -108, 4, 0, 13, 40, -94, 36, 48, 68, 17, 0,
                0,};

            // Each Sound is built from its melody and then init is called with the same bytes.
            // Slots don't follow the melody numbers: slot 3 holds melody4, slot 4 holds melody3,
            // slot 5 holds melody8, and so on.
            music[0] = new Sound(melody0, Sound.FORMAT_TONE);
            music[0].init(melody0, Sound.FORMAT_TONE);
            music[1] = new Sound(melody1, Sound.FORMAT_TONE);
            music[1].init(melody1, Sound.FORMAT_TONE);
            music[2] = new Sound(melody2, Sound.FORMAT_TONE);
            music[2].init(melody2, Sound.FORMAT_TONE);
            music[3] = new Sound(melody4, Sound.FORMAT_TONE);
            music[3].init(melody4, Sound.FORMAT_TONE);
            music[4] = new Sound(melody3, Sound.FORMAT_TONE);
            music[4].init(melody3, Sound.FORMAT_TONE);
            music[5] = new Sound(melody8, Sound.FORMAT_TONE);
            music[5].init(melody8, Sound.FORMAT_TONE);
            music[6] = new Sound(melody10, Sound.FORMAT_TONE);
            music[6].init(melody10, Sound.FORMAT_TONE);
            music[7] = new Sound(melody7, Sound.FORMAT_TONE);
            music[7].init(melody7, Sound.FORMAT_TONE);
            music[8] = new Sound(melody9, Sound.FORMAT_TONE);
            music[8].init(melody9, Sound.FORMAT_TONE);
            music[9] = new Sound(melody5, Sound.FORMAT_TONE);
            music[9].init(melody5, Sound.FORMAT_TONE);
            music[10] = new Sound(melody6, Sound.FORMAT_TONE);
            music[10].init(melody6, Sound.FORMAT_TONE);
            System.gc();
        }
        catch (Exception e)
        {
            System.out.println(e);
            System.out.println("Threw exception while doing melody!");
            // On any failure the caller gets null, not a partly filled array.
            return null;
        }
        return music;
    }

    //-----------------------------------------------------------------RELEASING
    public static final void releaseAll()
    {
        // Drops the references only; closing the stream is left to closeStreams. textLoaded and
        // the instance's rowCount are left as they are.
        header = null;
        tileMap = null;
        table = null;
        data = null;
        grid = null;
        frames = null;
        rawFrames = null;
        layout = null;
        points = null;
        extra = null;
        indexData = null;
        stream = null;
        input = null;
        instance = null;
    }

    //Individual releases to free memory.
    public final void releaseTable()
    {
        table = null;
    }

    public final void releaseHeader()
    {
        header = null;
    }

    public final void releaseTileMap()
    {
        tileMap = null;
    }

    public final void releaseData()
    {
        data = null;
    }

    public final void releaseGrid()
    {
        grid = null;
    }

    public final void releaseFrames()
    {
        frames = null;
    }

    public final void releaseRawFrames()
    {
        rawFrames = null;
    }

    public final void releaseLayout()
    {
        layout = null;
    }

    public final void releasePoints()
    {
        points = null;
    }

    public final void releaseExtra()
    {
        extra = null;
    }

    public final void releaseIndex()
    {
        indexData = null;
    }

    public final void closeStreams()
    {
        // Closing the DataInputStream also closes the stream it wraps; after this, getImage can no
        // longer read.
        try
        {
            // input wraps the resource stream, or is the record storage stream when stream is null.
            input.close();
            stream = null;
            input = null;
        }
        catch (Exception e)
        {
            // Reached when input is already null, for example after a second call, and then the
            // fields are left unchanged.
            System.out.println("Exception while closing streams");
            System.out.println(e);
        }
    }

    //------------------------------------------------------------------GETTERS
    public static final int getTileMapHeight()
    {
        // Height is tileMap bytes 2 and 3, width is 0 and 1, and the threshold is 8 and 9, all
        // with the low byte first; these getters are static and read the static tileMap.
        int lo = tileMap[2];
        int hi = tileMap[3] << 8;
        lo = 0xff & lo;
        lo += hi;
        return lo;
    }

    public static final int getTileMapWidth()
    {
        int lo = tileMap[0];
        int hi = tileMap[1] << 8;
        lo = 0xff & lo;
        lo += hi;
        return lo;
    }

    public static final int getSolidThreshold()
    {
        int lo = tileMap[8];
        int hi = tileMap[9] << 8;
        lo = 0xff & lo;
        lo += hi;
        return lo;
    }

    public final int getLayoutWidth()
    {
        // Layout bytes 0 and 1 give the width and bytes 2 and 3 the height, low byte first.
        int lo = layout[0];
        int hi = layout[1] << 8;
        lo = 0xff & lo;
        lo += hi;
        return lo;
    }

    public final int getLayoutHeight()
    {
        int lo = layout[2];
        int hi = layout[3] << 8;
        lo = 0xff & lo;
        lo += hi;
        return lo;
    }

    public final byte getLayoutByte4()
    {
        return layout[4];
    }

    public final byte getLayoutByte6()
    {
        return layout[6];
    }

    public final byte getLayoutByte8()
    {
        return layout[8];
    }

    //read 4 at a step of 2.
    public final byte[] getLayoutEvenBytes()
    {
        byte[] large = new byte[4];
        int x = 0;
        // Reads layout[10], [12], [14] and [16].
        for (int i = 10; i < 18; i += 2)
        {
            large[x] = layout[i];
            x++;
        }
        return large;
    }

    //read 4 at a step of 2.
    public final byte[] getLayoutOddBytes()
    {
        byte[] j = new byte[4];
        int x = 0;
        // Reads layout[18], [20], [22] and [24].
        for (int i = 18; i < 26; i += 2)
        {
            j[x] = layout[i];
            x++;
        }
        return j;
    }

    //2 shorts
    public final int[] getLayoutPair26()
    {
        int[] pair = new int[2];

        // Values at 26 and 28; with the pairs at 30 and 34, these fill the layout up to the count
        // at 38.
        int lo = layout[26];
        int hi2 = layout[26 + 1] << 8;
        lo = 0xff & lo;
        lo += hi2;
        pair[0] = lo;

        lo = layout[28];
        hi2 = layout[28 + 1] << 8;
        lo = 0xff & lo;
        lo += hi2;
        pair[1] = lo;

        return pair;
    }

    //2 shorts
    public final int[] getLayoutPair30()
    {
        int[] pair = new int[2];

        int lo = layout[30];
        int hi2 = layout[30 + 1] << 8;
        lo = 0xff & lo;
        lo += hi2;
        pair[0] = lo;

        lo = layout[32];
        hi2 = layout[32 + 1] << 8;
        lo = 0xff & lo;
        lo += hi2;
        pair[1] = lo;

        return pair;
    }

    //2 shorts
    public final int[] getLayoutPair34()
    {
        int[] pair = new int[2];

        int lo = layout[34];
        int hi2 = layout[34 + 1] << 8;
        lo = 0xff & lo;
        lo += hi2;
        pair[0] = lo;

        lo = layout[36];
        hi2 = layout[36 + 1] << 8;
        lo = 0xff & lo;
        lo += hi2;
        pair[1] = lo;

        return pair;
    }

    //5 length-prefixed strings, one byte used out of every two.
    public final byte[][] getLayoutStrings()
    {
        //Figure out how far over to skip.
        int index = 38 + (((0xff & layout[38]) + (layout[39] << 8)) * 2);
        // The skip is count * 2 bytes, the same as count / 3 six-byte entries, so strings start
        // just past the last entry: a count of 30 gives 38 + 60 + 2 = 100.
        index += 2;
        int count = 5;
        int len = 0;
        //Create the byte array.
        byte[][] res = new byte[count][];
        for (int i = 0; i < 5; i++)
        {
            len = layout[index];
            res[i] = new byte[len];
            //Iterate through and copy bytes.
            for (int x = 0; x < len; x++)
            {
                // Characters sit at every second byte after the length: a length 2 at offset 100
                // reads bytes 102 and 104, and the next length byte is at 106.
                index += 2;
                res[i][x] = layout[index];
            }
            index += 2;
        }

        return res;
    }

    //-------------------------------------------------------------------OTHER
    /**
     * Returns a fixed reward for the given level, chosen by the bracket that the time falls into.
     *
     * @param level
     *     the level, 1 to 4; any other gives 0.
     * @param value
     *     the updates the level took.
     */
    public static final int getTimeBonus(int level, long value)
    {
        int scoreReward = 0;
        // A value above the last bracket, or a level outside 1 to 4, leaves 0. For example, level
        // 3 with 4500 falls in 4401 to 5000 and gives 2000. The lower bound in each else-if is
        // always true once earlier tests fail, and a negative value gets 5000.
        switch (level)
        {
            case 1:
                if (value <= 2200)
                {
                    scoreReward = 5000;
                }
                else if (value >= 2201 && value <= 2500)
                {
                    scoreReward = 3000;
                }
                else if (value >= 2501 && value <= 2900)
                {
                    scoreReward = 2000;
                }
                else if(value >= 2901 && value <= 3500)
                {
                    scoreReward = 1000;
                }
                break;
            case 2:
                if (value <= 2000)
                {
                    scoreReward = 5000;
                }
                else if (value >= 2001 && value <= 2300)
                {
                    scoreReward = 3000;
                }
                else if (value >= 2301 && value <= 2700)
                {
                    scoreReward = 2000;
                }
                else if (value >= 2701 && value <= 3200)
                {
                    scoreReward = 1000;
                }
                break;
            case 3:
                if (value <= 4000)
                {
                    scoreReward = 5000;
                }
                else if (value >= 4001 && value <= 4400)
                {
                    scoreReward = 3000;
                }
                else if (value >= 4401 && value <= 5000)
                {
                    scoreReward = 2000;
                }
                else if (value >= 5001 && value <= 5750)
                {
                    scoreReward = 1000;
                }
                break;
            case 4:
                if (value <= 4500)
                {
                    scoreReward = 5000;
                }
                else if (value >= 4501 && value <= 5500)
                {
                    scoreReward = 3000;
                }
                else if (value >= 5501 && value <= 6000)
                {
                    scoreReward = 2000;
                }
                else if (value >= 6001 && value <= 6500)
                {
                    scoreReward = 1000;
                }
                break;
        }//end switch.
        return scoreReward;
    }

    /**
     * Gets a flat bonus: 1000 per count, plus 5000 once the count reaches 3.
     *
     * @param count
     *     the lives left.
     */
    public static final int getLifeBonus(int count)
    {
        int thisBonus = 0;
        // A count of 3 gives 3000 + 5000 = 8000 and a count of 2 gives 2000; zero or a negative
        // count gives 0.
        for (int p = 0; p < count; p++)
        {
            thisBonus += 1000;
        }
        if (count >= 3)
        {
            thisBonus += 5000;
        }
        return thisBonus;
    }
}

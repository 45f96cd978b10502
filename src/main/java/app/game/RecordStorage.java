/*
 * Keeps the game's persistent state in MIDP record stores. Sound and vibration flags, revealed and
 * purchased flags for four levels, and a five-entry high-score table each live as record 1 of
 * their own store, written with DataOutputStream and read back in the same field order. loadAll
 * fills the caller's arrays and, when a load fails, writes the arrays' current contents so the
 * store exists next time. downloadLevel logs in with saved Credentials and hands the ServerSession
 * to storeLevelParts, which requests the level and writes it as numbered part stores of at most
 * 4096 bytes, followed by a header store. readLevel uses that header to join the parts back into
 * one in-memory stream.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import level.LevelResponse;
import online.Credentials;
import online.ServerSession;

public class RecordStorage {

  /**
   * The arrays are both input and output: whatever values they hold when a load fails are what
   * gets saved, so callers put defaults in them first. The three stores are handled independently,
   * so one missing store does not affect the others.
   */
  public static final void loadAll(boolean[] revealedLevels,
                                   boolean[] purchasedLevels,
                                   boolean[] soundAndVibration,
                                   String[] topNames,
                                   int[] hiScores) {
    if(!loadSettings(soundAndVibration)) saveSettings(soundAndVibration);
    if(!loadLevelData(revealedLevels, purchasedLevels)) saveLevelData(revealedLevels, purchasedLevels);
    if(!loadHiscores(topNames, hiScores)) saveHiscores(topNames, hiScores);
  }

  /**
   * Opening with create set to false makes a missing store throw, which lands in the catch and
   * yields false. A record shorter than two bytes does the same through an EOFException. The array
   * needs at least two slots.
   */
  private static final boolean loadSettings(boolean[] soundAndVibration) {
    boolean success = false;
    RecordStore recStr = null;
    try {
      recStr = RecordStore.openRecordStore("mib2settings", false);
      if(recStr != null) {
        byte[] record = recStr.getRecord(1);
        DataInputStream dis =
          new DataInputStream(new ByteArrayInputStream(record));
        soundAndVibration[0] = dis.readBoolean(); // SOUND
        soundAndVibration[1] = dis.readBoolean(); // VIBRATION
        dis.close(); dis = null;
        recStr.closeRecordStore();
        recStr = null; System.gc();
        // success is set only after the store has closed, so a failing close also reports false.
        success = true;
      }
    }
    catch(Exception ex) {
      // Any failure closes the store if it is still open, ignores errors from that close, and
      // leaves success false.
      if(recStr != null) {
        try {
          recStr.closeRecordStore();
        }
        catch(RecordStoreException re) {
        }
        recStr = null; System.gc();
      }
    }
    return success;
  }

  /**
   * Writes a two-byte record in the order loadSettings reads it. All errors are swallowed, so the
   * caller cannot tell whether the save happened.
   */
  public static final void saveSettings(boolean[] soundAndVibration) {
    RecordStore recStr = null;
    try {
      recStr = RecordStore.openRecordStore("mib2settings", true); // auto-create
      if(recStr != null) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeBoolean(soundAndVibration[0]); // SOUND
        dos.writeBoolean(soundAndVibration[1]); // VIBRATION
        dos.flush();
        // Taken after flush so every buffered byte is in the record.
        byte[] data = baos.toByteArray();
        dos.close(); dos = null;
        // check if it's the first save, then add new record
        if(recStr.getNumRecords() == 0) recStr.addRecord(data, 0, data.length);
        // otherwise use setRecord
        else recStr.setRecord(1, data, 0, data.length);
        recStr.closeRecordStore();
        recStr = null; System.gc();
      }
    }
    catch(Exception ex) {
      if(recStr != null) {
        try {
          recStr.closeRecordStore();
        }
        catch(RecordStoreException re) {
        }
        recStr = null; System.gc();
      }
    }
  }

  /**
   * The record holds eight booleans, revealed then purchased, interleaved for levels 0 to 3, and
   * saveLevelData must keep the same order. Both arrays need at least four slots. A read that
   * fails midway leaves the earlier slots already overwritten.
   */
  private static final boolean loadLevelData(boolean[] revealedLevels,
                                             boolean[] purchasedLevels) {
    boolean success = false;
    RecordStore recStr = null;
    try {
      recStr = RecordStore.openRecordStore("mib2leveldata", false);
      if(recStr != null) {
        byte[] record = recStr.getRecord(1);
        DataInputStream dis =
          new DataInputStream(new ByteArrayInputStream(record));
        revealedLevels[0] = dis.readBoolean();
        purchasedLevels[0] = dis.readBoolean();
        revealedLevels[1] = dis.readBoolean();
        purchasedLevels[1] = dis.readBoolean();
        revealedLevels[2] = dis.readBoolean();
        purchasedLevels[2] = dis.readBoolean();
        revealedLevels[3] = dis.readBoolean();
        purchasedLevels[3] = dis.readBoolean();
        dis.close(); dis = null;
        recStr.closeRecordStore();
        recStr = null; System.gc();
        success = true;
      }
    }
    catch(Exception ex) {
      if(recStr != null) {
        try {
          recStr.closeRecordStore();
        }
        catch(RecordStoreException re) {
        }
        recStr = null; System.gc();
      }
    }
    return success;
  }

  /**
   * Produces the eight-byte record in the interleaved order loadLevelData expects; errors are
   * swallowed as in saveSettings.
   */
  public static final void saveLevelData(boolean[] revealedLevels,
                                         boolean[] purchasedLevels) {
    RecordStore recStr = null;
    try {
      recStr = RecordStore.openRecordStore("mib2leveldata", true); // auto-create
      if(recStr != null) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeBoolean(revealedLevels[0]);
        dos.writeBoolean(purchasedLevels[0]);
        dos.writeBoolean(revealedLevels[1]);
        dos.writeBoolean(purchasedLevels[1]);
        dos.writeBoolean(revealedLevels[2]);
        dos.writeBoolean(purchasedLevels[2]);
        dos.writeBoolean(revealedLevels[3]);
        dos.writeBoolean(purchasedLevels[3]);
        dos.flush();
        byte[] data = baos.toByteArray();
        dos.close(); dos = null;
        // check if it's the first save, then add new record
        if(recStr.getNumRecords() == 0) recStr.addRecord(data, 0, data.length);
        // otherwise use setRecord
        else recStr.setRecord(1, data, 0, data.length);
        recStr.closeRecordStore();
        recStr = null; System.gc();
      }
    }
    catch(Exception ex) {
      if(recStr != null) {
        try {
          recStr.closeRecordStore();
        }
        catch(RecordStoreException re) {
        }
        recStr = null; System.gc();
      }
    }
  }

  /**
   * Reads five pairs of a name and an int score. Each name is in writeUTF form: a two-byte length
   * followed by modified UTF-8. If a read fails partway, entries read before it keep their new
   * values, and loadAll then saves the arrays as they stand.
   */
  private static final boolean loadHiscores(String[] topNames,
                                            int[] hiScores) {
    boolean success = false;
    RecordStore recStr = null;
    try {
      recStr = RecordStore.openRecordStore("mib2hiscores", false);
      if(recStr != null) {
        byte[] record = recStr.getRecord(1);
        DataInputStream dis =
          new DataInputStream(new ByteArrayInputStream(record));
        topNames[0] = dis.readUTF(); hiScores[0] = dis.readInt();
        topNames[1] = dis.readUTF(); hiScores[1] = dis.readInt();
        topNames[2] = dis.readUTF(); hiScores[2] = dis.readInt();
        topNames[3] = dis.readUTF(); hiScores[3] = dis.readInt();
        topNames[4] = dis.readUTF(); hiScores[4] = dis.readInt();
        dis.close(); dis = null;
        recStr.closeRecordStore();
        recStr = null; System.gc();
        success = true;
      }
    }
    catch(Exception ex) {
      if(recStr != null) {
        try {
          recStr.closeRecordStore();
        }
        catch(RecordStoreException re) {
        }
        recStr = null; System.gc();
      }
    }
    return success;
  }

  /**
   * The record length varies with the names: each entry takes two length bytes, the encoded name
   * and four score bytes, so five three-letter names give 5 × (2 + 3 + 4) = 45 bytes. A null name
   * makes writeUTF throw, which the catch swallows, leaving the stored record unchanged.
   */
  public static final void saveHiscores(String[] topNames,
                                        int[] hiScores) {
    RecordStore recStr = null;
    try {
      recStr = RecordStore.openRecordStore("mib2hiscores", true); // auto-create
      if(recStr != null) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(topNames[0]); dos.writeInt(hiScores[0]);
        dos.writeUTF(topNames[1]); dos.writeInt(hiScores[1]);
        dos.writeUTF(topNames[2]); dos.writeInt(hiScores[2]);
        dos.writeUTF(topNames[3]); dos.writeInt(hiScores[3]);
        dos.writeUTF(topNames[4]); dos.writeInt(hiScores[4]);
        dos.flush();
        byte[] data = baos.toByteArray();
        dos.close(); dos = null;
        // check if it's the first save, then add new record
        if(recStr.getNumRecords() == 0) recStr.addRecord(data, 0, data.length);
        // otherwise use setRecord
        else recStr.setRecord(1, data, 0, data.length);
        recStr.closeRecordStore();
        recStr = null; System.gc();
      }
    }
    catch(Exception ex) {
      if(recStr != null) {
        try {
          recStr.closeRecordStore();
        }
        catch(RecordStoreException re) {
        }
        recStr = null; System.gc();
      }
    }
  }

  /**
   * Fails with an Exception whose message is meant for the user. Credentials must load first,
   * because the entry point, user name, password and portal code all come from it. The level is
   * stored only after login returns true.
   */
  public static final void downloadLevel(GameMIDlet midlet, int level) throws
      Exception {
    System.gc();
    if(!Credentials.load(midlet)) {
      throw new Exception(
        "ERROR : No User Authentication Information found. Please register first");
    }
    else {
      ServerSession session = new ServerSession(Credentials.
        getEntryPoint(), midlet);
      boolean result = false;
      try {
        result = session.login(Credentials.
                                                 getUserName(), Credentials.
                                                 getPassword(), Credentials.
                                                 getPortalCode());
        // This Exception is not an IOException, so it passes the catch below with its own message.
        if(!result) {
          throw new Exception(
            "ERROR : Unable to login, please check username and password " +
            "are correct");
        }
        System.gc();
        storeLevelParts(session, level);
      }
      catch(IOException x) {
        // Only IOExceptions thrown directly from login reach here. storeLevelParts turns its own
        // I/O errors into plain Exceptions, which leave unchanged.
        throw new Exception("ERROR : Unable to login, network failure");
      }
    }
  }

  /**
   * Requests the level over the given logged-in session and saves it chunk by chunk. The response
   * body is read in chunks of at most 4096 bytes, each going to record 1 of store
   * LEVEL<level>part<n>. Only then is LEVEL<level>header written with the total length, the part
   * count and the size taken from the body's first four bytes. Every failure leaves as an
   * Exception, and the response stream is closed on all paths.
   */
  private static final void storeLevelParts(ServerSession
                                            invokedSession,
                                            int level) throws Exception {
    System.gc();
    LevelResponse serverResponse = null;
    try {
      try {
        System.gc();
        // The request carries the game id, version 1, the content id "mib2level<level>", two
        // zero ints and an empty sender name.
        byte[] data = buildRequest(
          invokedSession.getGameId(),
          1,
          "mib2level" + level,
          0, 0, "");
        serverResponse = new LevelResponse(invokedSession.request(
          "ContentService", data));
        System.gc();
        // An invalid response throws here; the outer finally still closes its stream.
        if(!serverResponse.isValid()) {
          System.out.println("Item is not valid");
          throw new Exception("ERROR : Received an invalid response");
        }
        else {
          RecordStore recStr = null;
          int unpackedLevelSize = 0;
          int nChunk = 0;
          int bytesRead = 0;
          try {
            // store the level in parts of at most 4096 bytes
            while(bytesRead < serverResponse.contentLength) {
              ++nChunk;
              // Each chunk is the smaller of 4096 and the bytes left. For a contentLength of 10000
              // the chunks are 4096, 4096 and 1808, so nChunk ends at 3.
              data = new byte[serverResponse.contentLength - bytesRead > 4096 ?
                              4096 : serverResponse.contentLength - bytesRead];
              // A short stream makes readFully throw EOFException, which the IOException catch
              // below turns into a stream-error Exception.
              bytesRead += data.length;
              // the network may hand a chunk over in several reads
              serverResponse.input.readFully(data);
              // The first byte needs no mask because it fills the top eight bits; the others are
              // masked to stop sign extension, so bytes 00 01 00 80 give 65536 + 128 = 65664. A
              // body under four bytes makes this indexing throw ArrayIndexOutOfBoundsException.
              // None of the catches here handle it, so it propagates after the finally blocks run.
              if(nChunk == 1) {
                // first four bytes of the level, big-endian
                unpackedLevelSize = (data[0] << 24) + ((0xFF & data[1]) << 16) +
                                    ((0xFF & data[2]) << 8) + (0xFF & data[3]);
              }

              System.gc();
              // Part numbers start at 1, matching the loop in readLevel. A store left from an
              // earlier download of the same level is overwritten through setRecord on record 1.
              recStr = RecordStore.openRecordStore("LEVEL" + level + "part" +
                  nChunk, true); // auto-create
              if(recStr != null) {
                if(recStr.getNumRecords() == 0) {
                  recStr.addRecord(data, 0, data.length);
                }
                else {
                  recStr.setRecord(1, data, 0, data.length);
                }
                recStr.closeRecordStore();
                recStr = null;
                System.gc();
              }
              System.gc();
            }

            // now write header record
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The header holds the stored length, the part count, then the unpacked size;
            // readLevel uses the first two and skips the third.
            dos.writeInt(serverResponse.contentLength);
            dos.writeInt(nChunk); // totalParts
            dos.writeInt(unpackedLevelSize);
            dos.flush();
            data = baos.toByteArray();
            dos.close();
            dos = null;
            // Written after all parts, so on a first download readLevel finds no header until
            // every part exists.
            recStr = RecordStore.openRecordStore("LEVEL" + level + "header",
                                                 true); // auto-create
            if(recStr != null) {
              // check if it's the first save, then add new record
              if(recStr.getNumRecords() == 0) {
                recStr.addRecord(data, 0, data.length);
              }
              else {
                // otherwise use setRecord
                recStr.setRecord(1, data, 0, data.length);
              }
              recStr.closeRecordStore();
              recStr = null;
              System.gc();
            }
            System.gc();
          }
          catch(RecordStoreException e) {
            // Covers failures such as a store that cannot be created or is full, reported with the
            // exception text.
            throw new Exception(
              "ERROR : getLevel() RecordStore exception -> " + e);
          }
          catch(IOException e) {
            throw new Exception(
              "ERROR : getLevel() Stream exception -> " + e);
          }
          finally {
            // Closes whichever store was open when a part or header write failed. Close errors are
            // ignored, so the Exception from the failure is the one thrown.
            if(recStr != null) {
              try {
                recStr.closeRecordStore();
              }
              catch(RecordStoreException rse) {
              }
              recStr = null;
              System.gc();
            }
          }
        }
      }
      catch(IOException e) {
        // Catches IOExceptions from building or sending the request, before any storing begins.
        throw new Exception("ERROR : IO Exception\n" + e + " " +
                            e.getMessage());
      }
    }
    finally {
      // close streams used in sending request to server and
      // receiving response
      try {
        // Runs on success and failure alike; errors from close are ignored and the references
        // dropped.
        if(serverResponse != null && serverResponse.input != null) {
          serverResponse.input.close();
        }
      }
      catch(Exception ex) {
      }
      if(serverResponse != null) {
        serverResponse.input = null;
      }
      serverResponse = null;
      System.gc();
    }
  }

  /**
   * Serialises the request as two ints, a UTF string, two more ints and a second UTF string. close
   * flushes the DataOutputStream, so toByteArray then holds every field.
   */
  private static byte[] buildRequest(int productCode, int version, String ID,
                               int total, int rank, String senderName) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    dos.writeInt(productCode);
    dos.writeInt(version);
    dos.writeUTF(ID);
    dos.writeInt(total);
    dos.writeInt(rank);
    dos.writeUTF(senderName);
    dos.close();
    return baos.toByteArray();
  }

  /**
   * Returns a stream over the level bytes exactly as downloaded, including the four-byte size
   * prefix, or null when the header is missing or any store read fails. Parts are copied in order
   * into one array sized from the header, so the whole level must fit in memory at once.
   */
  public static final DataInputStream readLevel(int level) {
    System.gc();
    RecordStore recStr = null;
    DataInputStream dis = null;
    byte[] data;
    int levelSize = -1, partCount = -1, bytesRead = 0;
    try {
      recStr = RecordStore.openRecordStore("LEVEL" + level + "header", false);
      System.gc();
      if(recStr != null) {
        data = recStr.getRecord(1);
        dis = new DataInputStream(new ByteArrayInputStream(data));
        System.gc();
        levelSize = dis.readInt();
        partCount = dis.readInt();
        dis.readInt();
        dis.close();
        dis = null;
        recStr.closeRecordStore();
        recStr = null; System.gc();
      }
      // The -1 starting values mark a header that was not read.
      if(levelSize != -1 && partCount != -1) {
        System.out.println("Level size = " + levelSize);
        System.out.println("partCount = " + partCount);
        System.gc();
        System.out.println("freemem = " + Runtime.getRuntime().freeMemory());

        // If the parts add up to more than levelSize, arraycopy throws and the method returns
        // null; if they add up to less, the tail of the array stays zero.
        byte[] plainLevel = new byte[levelSize];
        System.out.println("level array created");
        for(int i=1; i<=partCount; i++) {
          System.out.println("part " + i);
          // A missing part store throws RecordStoreNotFoundException because create is false, so
          // the method returns null rather than a partial level.
          recStr = RecordStore.openRecordStore("LEVEL" + level + "part" + i, false);
          if(recStr != null) {
            data = recStr.getRecord(1);
            System.arraycopy(data, 0, plainLevel, bytesRead, data.length);
            bytesRead += data.length;
            recStr.closeRecordStore();
            recStr = null; System.gc();
          }
        }
        dis = new DataInputStream(new ByteArrayInputStream(plainLevel));
      }
      else {
        System.out.print("Could not read level header");
      }
    }
    catch(Exception ex) {
      // Every failure yields null, so callers must check for it.
      dis = null;
      if(recStr != null) {
        try {
          recStr.closeRecordStore();
        }
        catch(RecordStoreException re) {
        }
        recStr = null; System.gc();
      }
    }
    return dis;
  }
}

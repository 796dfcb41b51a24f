/*
 * Stores typed values in a record store through static state, one session at a time. A write
 * session runs open in write mode, then write calls that each append a type code to typeLog and
 * the value's bytes to saveBuffer, then writeRecords, close and reset. A read session runs open,
 * then readRecords, which decodes every value into values in write order, then getters by index,
 * close and reset. Getters return a default when the index is past the end or the stored type
 * differs, and most storage errors are printed rather than thrown.
 */
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Record 1 holds one type code per saved value, record 2 the values themselves.
 * Type codes: 0 byte, 1 short, 2 int, 3 char, 4 String, 5 boolean,
 * 6 byte[], 7 short[], 8 int[], 9 char[], 10 String[], 11 boolean[].
 */
public final class SaveStore {

    /**
     * The one open store; null while closed, which is what open and close test.
     */
    private static RecordStore store = null;
    /**
     * Buffer for the values of a write session; its bytes become record 2.
     */
    private static ByteStreamWriter saveBuffer = null;
    /**
     * Created by readRecords over the bytes of record 2.
     */
    private static ResourceInputStream reader = null;
    /**
     * Type codes in value order; written as record 1, or rebuilt from it when reading.
     */
    private static ByteArrayList typeLog = null;
    /**
     * Decoded values of a read session, at the same indexes as typeLog.
     */
    private static ObjectList values = null;

    public SaveStore() {
    }

    /**
     * Drops the type log and decoded values; the getters depend on both, so values are taken
     * before calling this.
     */
    public static void reset() {
        if (typeLog != null) {
            typeLog.clear();
            typeLog = null;
        }
        if (values != null) {
            values.clear();
            values = null;
        }
    }

    /**
     * Opens or creates the named store. While another store is still open the call does nothing,
     * so a session must be closed before the next open. A read session prepares the value list, a
     * write session the byte buffer.
     */
    public static void open(String storeName, boolean isWriteMode) {
        if (store != null) {
            return;
        }
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (isWriteMode) {
                saveBuffer = new ByteStreamWriter();
            } else {
                values = new ObjectList();
            }
            typeLog = new ByteArrayList();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a store without records; otherwise decodes record 2 value by value,
     * following the codes of record 1 in order, appending each code to typeLog and each value to
     * values.
     */
    public static boolean readRecords() {
        if (hasNoRecords()) {
            return false;
        }
        try {
            byte[] typeData = store.getRecord(1);
            byte[] data = store.getRecord(2);
            reader = new ResourceInputStream(data);

            // Arrays carry an int length before their elements, read by the helpers below.
            for (int i = 0; i < typeData.length; i++) {
                typeLog.add(typeData[i]);
                switch (typeData[i]) {
                    case 0:
                        values.add(new Byte(reader.readByte()));
                        break;

                    case 1:
                        values.add(new Short(reader.readShort()));
                        break;

                    case 2:
                        values.add(new Integer(reader.readInt()));
                        break;

                    case 3:
                        values.add(new Character(reader.readChar()));
                        break;

                    case 4:
                        values.add(reader.readUTF());
                        break;

                    case 5:
                        values.add(new Boolean(reader.readBoolean()));
                        break;

                    case 6:
                        values.add(readByteArray());
                        break;

                    case 7:
                        values.add(readShortArray());
                        break;

                    case 8:
                        values.add(readIntArray());
                        break;

                    case 9:
                        values.add(readCharArray());
                        break;

                    case 10:
                        values.add(readStringArray());
                        break;

                    case 11:
                        values.add(readBooleanArray());
                }
            }
            return true;
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Reached only after an exception; values may then hold just the values decoded before it.
        return false;
    }

    /**
     * Record 1 gets the type log and record 2 the buffered bytes. Existing records are overwritten
     * by id, while a store without records gets two new ones, which in a newly created store
     * receive ids 1 and 2.
     */
    public static void writeRecords() {
        try {
            saveBuffer.flush();
            // The bytes are taken from ByteStreamWriter's static buffer after saveBuffer has been
            // flushed.
            byte[] b = ByteStreamWriter.buffer.toByteArray();
            if (!hasNoRecords()) {
                store.setRecord(1, typeLog.data, 0, typeLog.data.length);
                store.setRecord(2, b, 0, b.length);
            } else {
                store.addRecord(typeLog.data, 0, typeLog.data.length);
                store.addRecord(b, 0, b.length);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the store and clears it so open can run again, then closes the write buffer, drops
     * its static byte buffer and closes the reader.
     */
    public static void close() {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
            store = null;

            if (saveBuffer != null) {
                try {
                    saveBuffer.close();
                    ByteStreamWriter.buffer = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                reader.closeQuietly();
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every write adds one type code and its bytes, so a value's index in a later read equals the
     * number of writes before it.
     */
    public static void writeInt(int val) throws IOException {
        typeLog.add((byte) 2);
        saveBuffer.writeInt(val);
    }

    public static void writeByte(byte val) throws IOException {
        typeLog.add((byte) 0);
        saveBuffer.writeByte(val);
    }

    /**
     * int数组类型存盘.
     */
    public static void writeIntArray(int[] intArray) throws IOException {
        // Layout: code 8, then the length as an int, then each element; {5, 9} is written as
        // length 2, then 5, then 9.
        typeLog.add((byte) 8);
        saveBuffer.writeInt(intArray.length);
        for (int i = 0; i < intArray.length; i++) {
            saveBuffer.writeInt(intArray[i]);
        }
    }

    public static void writeByteArray(byte[] byteArray) throws IOException {
        typeLog.add((byte) 6);
        saveBuffer.writeInt(byteArray.length);
        for (int i = 0; i < byteArray.length; i++) {
            saveBuffer.writeByte(byteArray[i]);
        }
    }

    public static void writeShortArray(short[] shortArray) throws IOException {
        typeLog.add((byte) 7);
        saveBuffer.writeInt(shortArray.length);
        for (int i = 0; i < shortArray.length; i++) {
            saveBuffer.writeShort(shortArray[i]);
        }
    }

    /**
     * Mirrors writeIntArray: an int length, then that many ints.
     */
    private static int[] readIntArray() throws IOException {
        int[] intArray = new int[reader.readInt()];
        for (int i = 0; i < intArray.length; i++) {
            intArray[i] = reader.readInt();
        }
        return intArray;
    }

    private static byte[] readByteArray() throws IOException {
        byte[] byteArray = new byte[reader.readInt()];
        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = reader.readByte();
        }
        return byteArray;
    }

    private static short[] readShortArray() throws IOException {
        short[] shortArray = new short[reader.readInt()];
        for (int i = 0; i < shortArray.length; i++) {
            shortArray[i] = reader.readShort();
        }
        return shortArray;
    }

    private static boolean[] readBooleanArray() throws IOException {
        boolean[] booleanArray = new boolean[reader.readInt()];
        for (int i = 0; i < booleanArray.length; i++) {
            booleanArray[i] = reader.readBoolean();
        }
        return booleanArray;
    }

    private static char[] readCharArray() throws IOException {
        char[] charArray = new char[reader.readInt()];
        for (int i = 0; i < charArray.length; i++) {
            charArray[i] = reader.readChar();
        }
        return charArray;
    }

    private static String[] readStringArray() throws IOException {
        String[] stringArray = new String[reader.readInt()];
        for (int i = 0; i < stringArray.length; i++) {
            stringArray[i] = reader.readUTF();
        }
        return stringArray;
    }

    /**
     * True only when the open store reports zero records; if the store is not open it reports
     * false.
     */
    private static boolean hasNoRecords() {
        try {
            if (store.getNumRecords() != 0) {
                return false;
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The index is the value's position in write order; an index past the end or a value of
     * another type gives 0.
     */
    public static byte getByte(int index) {
        if (index >= typeLog.getSize()) {
            return 0;
        }
        switch (typeLog.get(index)) {
            case 0:
                return ((Byte) values.get(index)).byteValue();
        }
        return 0;
    }

    /**
     * Example: if value 0 was written with writeIntArray, getInt(0) returns 0 because its code is
     * 8, not 2.
     */
    public static int getInt(int index) {
        if (index >= typeLog.getSize()) {
            return 0;
        }
        switch (typeLog.get(index)) {
            case 2:
                return ((Integer) values.get(index)).intValue();
        }
        return 0;
    }

    /**
     * Returns the stored array itself; an index past the end or a value that is not an int array
     * gives a new one-element array.
     */
    public static int[] getIntArray(int index) {
        if (index >= typeLog.getSize()) {
            return new int[1];
        }
        switch (typeLog.get(index)) {
            case 8:
                return (int[]) values.get(index);
        }
        return new int[1];
    }

    public static byte[] getByteArray(int index) {
        if (index >= typeLog.getSize()) {
            return new byte[1];
        }
        switch (typeLog.get(index)) {
            case 6:
                return (byte[]) values.get(index);
        }
        return new byte[1];
    }

    public static short[] getShortArray(int index) {
        if (index >= typeLog.getSize()) {
            return new short[1];
        }
        switch (typeLog.get(index)) {
            case 7:
                return (short[]) values.get(index);
        }
        return new short[1];
    }
}

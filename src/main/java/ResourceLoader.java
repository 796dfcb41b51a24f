/*
 * Loads strings, text and images from bundled resources, including the packed file data.pak, which
 * is read through a static stream shared across calls. openPak opens that stream once.
 * loadPakImage scans forward from wherever the stream currently stands, so entries must be
 * requested in file order, or the pak closed and reopened to start over.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    private static InputStream pakStream;
    private static DataInputStream pakReader;

    /**
     * The format is one count byte followed by that many UTF strings. The count is signed, so
     * values above 127 add nothing. The stream is closed only when every read succeeds.
     */
    public static void readStringList(String path, ObjectList result) {
        ResourceInputStream mis = new ResourceInputStream(path);
        try {
            for (byte count = mis.readByte(); count > 0; count--) {
                result.add(mis.readUTF());
            }

            mis.closeQuietly();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The list holds six strings in order: two longs written as decimal text, then four UTF
     * strings. After an error, whatever was added so far is returned.
     */
    public static ObjectList readValidationStrings() {
        ObjectList result = new ObjectList();
        try {
            InputStream inputStream = (new Object()).getClass().getResourceAsStream("/"
                    + "validate" + ".bin");
            DataInputStream dos = new DataInputStream(inputStream);
            result.add((new StringBuffer()).append("").append(dos.readLong()).toString());
            result.add((new StringBuffer()).append("").append(dos.readLong()).toString());
            result.add(dos.readUTF());
            result.add(dos.readUTF());
            result.add(dos.readUTF());
            result.add(dos.readUTF());
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Both fields are cleared so that the next openPak opens the pak afresh at its start.
     */
    public static void closePak() {
        GameUtil.log("close data stream...");
        if (pakReader != null && pakStream != null) {
            try {
                pakReader.close();
                pakReader = null;
                pakStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void openPak() {
        GameUtil.log("open data stream...");
        if (pakStream != null && pakReader != null) {
            return;
        }
        pakStream = (new Object()).getClass().getResourceAsStream("/data.pak");
        pakReader = new DataInputStream(pakStream);
    }

    public static Image loadPakImage(int index) {
        GameUtil.log(new StringBuffer().append(
                new StringBuffer().append("").append("").append("get image from pak").toString()
        ).append(" ").append(index).toString());
        long offset = 0L;
        int size = 0;
        if (pakStream == null || pakReader == null) {
            openPak();
        }
        try {
            // entries are stored as id, length, data; skip until the requested id
            int fileIndex;
            for (fileIndex = pakReader.readInt(); fileIndex != index; fileIndex = pakReader.readInt()) {
                size = pakReader.readInt();
                offset = pakReader.skip(size);
            }

            // After a match, the stream stays just past the returned entry, and the next call
            // continues scanning from there.
            size = pakReader.readInt();
            byte data[] = new byte[size];
            pakReader.readFully(data);
            return Image.createImage(data, 0, data.length);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The resource holds a 4-byte length followed by that many image bytes.
     */
    public static Image loadImageResource(String fileName) {
        InputStream inputStream = (new Object()).getClass().getResourceAsStream(fileName);
        DataInputStream dos = new DataInputStream(inputStream);
        try {
            int imageLength = dos.readInt();
            byte data[] = new byte[imageLength];
            dos.readFully(data);
            dos.close();
            return Image.createImage(data, 0, data.length);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Any failure, including a missing file, yields null.
     */
    public static Image loadImageSafe(String fileName) {
        Image image = null;
        try {
            image = Image.createImage(fileName);
        } catch (Exception ignored) {
        }
        return image;
    }

    /**
     * Skips the first two bytes, then reads 16-bit big-endian chars until '%', dropping tabs,
     * carriage returns and newlines. If the file ends before a '%', the text read so far is
     * returned.
     */
    public static String readTextResource(String fileName) {
        StringBuffer buffer = new StringBuffer();
        InputStream inputStream = (new Object()).getClass().getResourceAsStream(fileName);
        DataInputStream dos = new DataInputStream(inputStream);
        int ch = 0;
        try {
            dos.skip(2);
            while ((ch = dos.readChar()) != '%') {
                if (ch != '\t' && ch != '\r' && ch != '\n') {
                    buffer.append((char) ch);
                }
            }
            dos.close();
        } catch (IOException ignored) {
            try {
                dos.close();
            } catch (IOException e) {
            }
        }
        return buffer.toString();
    }
}

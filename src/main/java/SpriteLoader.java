/*
 * Reads a binary sprite resource from /sprite/<name>.anu into a new MapData, one section at a time
 * in a fixed order: clip pairs, bindings, actions with their parts, frame sequences, rects,
 * markers, anchors, areas and trailing pairs. As each sequence is read, the action parts already
 * loaded are scanned for those that point at it. Their flag bits choose how
 * FrameImageSet.loadImagePair loads that sequence's image, and the result is appended to
 * data.entries. The stream is closed in a finally block before the arrays are stored in MapData,
 * and every failure, checked or not, is rethrown unchecked through sneakyThrow.
 */
import java.io.DataInputStream;

public final class SpriteLoader {
    public static MapData load(String resourceName, boolean 闪烁, FrameImageSet imageSet) {
        try {
            String path = "/sprite/" + resourceName + ".anu";
            MapData data = new MapData(false);
            // The path is absolute, so it resolves from the classpath root; if the resource is
            // missing the stream is null and the first read throws, which the outer catch
            // rethrows.
            DataInputStream dis = new DataInputStream(new String().getClass().getResourceAsStream(path));
            short[] clipPayload;
            short[] bindingPayload;
            short[] actionData;
            short[] actionOffsets;
            short[] sequenceData;
            short[] sequenceOffsets;
            int[] rects;
            int[] markers;
            int[] anchors;
            int[] areas;
            try {
                // Sections must be read in exactly this order, because each count prefix sets how
                // many records follow; reading one field at the wrong width shifts every later
                // section. The leading short and string are skipped.
                dis.readShort();
                dis.readUTF();
                // The clip count is a signed byte, so values above 127 come out negative and the
                // array allocation throws.
                byte clipCount = dis.readByte();
                clipPayload = new short[clipCount << 1];
                for (int i = 0; i < clipCount; i++) {
                    clipPayload[i * 2] = dis.readShort();
                    clipPayload[i * 2 + 1] = dis.readShort();
                }
                short bindingCount = dis.readShort();
                // Four slots per binding, and the second field is a byte widened to short.
                bindingPayload = new short[bindingCount << 2];
                for (int i = 0; i < bindingCount; i++) {
                    bindingPayload[i * 4] = dis.readShort();
                    bindingPayload[i * 4 + 1] = dis.readByte();
                    bindingPayload[i * 4 + 2] = dis.readShort();
                    bindingPayload[i * 4 + 3] = dis.readShort();
                }
                short actionDataLength = dis.readShort();
                // The length counts shorts, four per part, so shifting right by 2 gives the part
                // count: a length of 12 means 3 parts. The sequence pass below relies on this to
                // walk every part.
                int actionPartCount = actionDataLength >> 2;
                actionData = new short[actionDataLength];
                short actionCount = dis.readShort();
                short actionCursor = 0;
                actionOffsets = new short[actionCount << 1];
                for (int action = 0; action < actionCount; action++) {
                    // first and last index of this action's parts in actionData
                    actionOffsets[action * 2] = actionCursor;
                    short partCount = dis.readShort();
                    for (int part = 0; part < partCount; part++) {
                        actionData[actionCursor++] = dis.readShort();
                        actionData[actionCursor++] = dis.readShort();
                        actionData[actionCursor++] = dis.readShort();
                        actionData[actionCursor++] = dis.readByte();
                    }
                    // The end index is inclusive, so an action of 2 parts starting at 0 covers
                    // slots 0 to 7. An action with no parts gets an end of start - 1.
                    actionOffsets[action * 2 + 1] = (short) (actionCursor - 1);
                }
                short sequenceDataCount = dis.readShort();
                byte sequenceCount = dis.readByte();
                // Four shorts per frame, so the frame total is shifted left by 2.
                sequenceData = new short[sequenceDataCount << 2];
                short sequenceCursor = 0;
                sequenceOffsets = new short[sequenceCount];
                short sequenceStart = 0;
                for (int seq = 0; seq < sequenceCount; seq++) {
                    // Offsets count frames, not shorts as sequenceCursor does, so multiply by 4 to
                    // index sequenceData; with frame counts 3 and 2 the offsets are 0 and 3.
                    sequenceOffsets[seq] = sequenceStart;
                    short frameCount = dis.readShort();
                    for (int frame = 0; frame < frameCount; frame++) {
                        sequenceData[sequenceCursor++] = dis.readShort();
                        sequenceData[sequenceCursor++] = dis.readShort();
                        sequenceData[sequenceCursor++] = dis.readShort();
                        sequenceData[sequenceCursor++] = dis.readShort();
                    }
                    sequenceStart += frameCount;
                    // collect the flag bits of every action part that refers to this sequence
                    byte flags = 0;
                    for (int part = 0; part < actionPartCount; part++) {
                        short partFlags = actionData[(part << 2) + 3];
                        // Bits 3 to 7 name the owning sequence, and a set bit 0 excludes the part.
                        // For flags 42, the owner is 40 >> 3 = 5 and bit 0 is clear, so for
                        // sequence 5 the low bits 42 & 7 = 2 are ORed in. This scan needs the
                        // action section to be read first.
                        byte owner = (byte) ((partFlags & 0xf8) >> 3);
                        if ((partFlags & 1) == 0 && owner == seq) {
                            flags |= partFlags & 7;
                        }
                    }
                    // One image per sequence is appended in sequence order, so imageSet.frameIds needs
                    // at least sequenceCount entries. Bit 0 is always clear here, so the shift
                    // keeps only bits 1 and 2.
                    data.entries.addElement(FrameImageSet.loadImagePair(imageSet.frameIds[seq], flags >> 1));
                }
                short rectCount = dis.readShort();
                // Five ints per rect: four shorts widened to int, then one int. Markers and
                // anchors below use three: two shorts, then one int.
                rects = new int[rectCount * 5];
                for (int i = 0; i < rectCount; i++) {
                    rects[i * 5] = dis.readShort();
                    rects[i * 5 + 1] = dis.readShort();
                    rects[i * 5 + 2] = dis.readShort();
                    rects[i * 5 + 3] = dis.readShort();
                    rects[i * 5 + 4] = dis.readInt();
                }
                short markerCount = dis.readShort();
                markers = new int[markerCount * 3];
                for (int i = 0; i < markerCount; i++) {
                    markers[i * 3] = dis.readShort();
                    markers[i * 3 + 1] = dis.readShort();
                    markers[i * 3 + 2] = dis.readInt();
                }
                short anchorCount = dis.readShort();
                anchors = new int[anchorCount * 3];
                for (int i = 0; i < anchorCount; i++) {
                    anchors[i * 3] = dis.readShort();
                    anchors[i * 3 + 1] = dis.readShort();
                    anchors[i * 3 + 2] = dis.readInt();
                }
                short areaCount = dis.readShort();
                areas = new int[areaCount * 5];
                for (int i = 0; i < areaCount; i++) {
                    areas[i * 5] = dis.readShort();
                    areas[i * 5 + 1] = dis.readShort();
                    areas[i * 5 + 2] = dis.readShort();
                    areas[i * 5 + 3] = dis.readShort();
                    areas[i * 5 + 4] = dis.readInt();
                }
                short trailerCount = dis.readShort();
                short[] trailer = new short[trailerCount << 1];
                for (int i = 0; i < trailerCount; i++) {
                    trailer[i * 2] = dis.readShort();
                    trailer[i * 2 + 1] = dis.readShort();
                }
            } catch (Exception e) {
                // The rethrow lets the finally block close the stream on both the normal and the
                // failing path.
                throw e;
            } finally {
                dis.close();
            }
            // The arrays go into MapData fields by this fixed mapping, which callers must follow:
            // clips to tileIndex, bindings to tileFlags, action ranges to extra, action parts to
            // tileRows, frames to tileCols, rects to offsetsX, markers to lineData, anchors to
            // rectData, areas to roundRectData and sequence offsets to palette.
            data.tileIndex = clipPayload;
            data.tileFlags = bindingPayload;
            data.extra = actionOffsets;
            data.tileRows = actionData;
            data.tileCols = sequenceData;
            data.offsetsX = rects;
            data.lineData = markers;
            data.rectData = anchors;
            data.roundRectData = areas;
            data.palette = sequenceOffsets;
            return data;
        } catch (Throwable e2) {
            // Any failure leaves as an unchecked throw, so callers get no MapData on error.
            throw sneakyThrow(e2);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original Throwable is thrown unchanged; the
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}

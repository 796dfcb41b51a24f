/**
 * Stores a two-bit state (0, 1 or 2) per entry, packed sixteen entries to an int.
 */
public final class TriStateSet {

    /**
     * Entry positions 0 through 21, assigned in order by the static initializer, each a valid pos
     * for getState.
     */
    public static final byte CODE_0;
    public static final byte CODE_1;
    public static final byte CODE_2;
    public static final byte CODE_3;
    public static final byte CODE_4;
    public static final byte CODE_5;
    public static final byte CODE_6;
    public static final byte CODE_7;
    public static final byte CODE_8;
    public static final byte CODE_9;
    public static final byte CODE_10;
    public static final byte CODE_11;
    public static final byte CODE_12;
    public static final byte CODE_13;
    public static final byte CODE_14;
    public static final byte CODE_15;
    public static final byte CODE_16;
    public static final byte CODE_17;
    public static final byte CODE_18;
    public static final byte CODE_19;
    public static final byte CODE_20;
    public static final byte CODE_21;

    public static final int TOTAL_SELECTS = 5;

    /**
     * Counter used only during static initialization; it ends at 23 once ITEM_COUNT takes 22.
     */
    private static byte nextCode;

    private static byte ITEM_COUNT;

    public static final String[] ENTRY_NAMES;
    public static final String[] ENTRY_ACTIONS;

    public static final String[] SHORT_TEXTS;
    public static final String[] LONG_TEXTS;

    /**
     * Two bits per entry, at bits 2*pos and 2*pos+1 of word pos/16; low bit means 1, high bit
     * means 2 and wins.
     */
    private int[] states;
    /**
     * Same two-bit layout in one word, so at most 16 entries; syncSelected reads entries 0 to 4.
     */
    private int[] flags;

    /**
     * Rebuilt by syncMarked and syncSelected; stale after any state or flag change until resynced.
     */
    private IntList marked;
    private IntList selected;

    /**
     * Returns the backing array itself, so writes through it change this set.
     */
    public final int[] getStates() {
        return this.states;
    }

    /**
     * The array needs a word for every position later read or set, or access throws.
     */
    public final void setStates(int[] states) {
        this.states = states;
    }

    public static TriStateSet instance;

    public TriStateSet() {

        // Ceiling of ITEM_COUNT/16: 22 gives 1 + 1 = 2 words, room for 32 entries.
        states = new int[(ITEM_COUNT >> 4) + ((ITEM_COUNT % 16 == 0) ? 0 : 1)];
        flags = new int[1];

        this.marked = new IntList();
        this.selected = new IntList();

        instance = this;

    }

    public final void syncMarked() {
        this.marked.clear();
        // Adds entries in state 1 in ascending order; entries in state 2 are left out.
        for (int i = 0; i < TriStateSet.ITEM_COUNT; i++) {
            if (this.getState(i) == 1) {
                this.marked.add(i);
            }
        }
    }

    public final void syncSelected() {

        this.selected.clear();

        for (int i = 0; i < TriStateSet.TOTAL_SELECTS; i++) {
            int startOffsetBase = i << 1;
            int gap = 0;
            // With at most five entries the bit index stays below 32, so gap stays 0.
            while (startOffsetBase >= 32) {
                startOffsetBase -= 32;
                gap++;
            }
            int flagState;
            // High bit first, matching getState, so only entries with just the low bit set are
            // selected.
            if ((flags[gap] & (0x00000001 << (startOffsetBase + 1))) != 0) {
                flagState = 2;
            } else {
                flagState = (flags[gap] & (0x00000001 << startOffsetBase)) != 0 ? 1 : 0;
            }
            if (flagState == 1) {
                this.selected.add(i);
            }
        }
    }

    public final IntList getMarked() {
        return this.marked;
    }

    public final IntList getSelected() {
        return this.selected;
    }

    /**
     * Apart from setStates, the only way to lower a state; setOne and markTwo only set bits.
     */
    public final void clearStates() {
        for (int i = 0; i < states.length; i++) {
            states[i] = 0;
        }
    }

    /**
     * True only for state 1; an entry in state 2 returns false, as does isSet.
     */
    public final boolean isOne(int pos) {
        if (this.getState(pos) == 1) {
            return true;
        }
        return false;
    }

    public final boolean isSet(int pos) { return this.isOne(pos); }

    public final void setOne(int pos) {
        int startOffsetBase = pos << 1;
        int gap = 0;
        // Repeated subtraction divides the bit index by 32: pos 17 gives bit 34, so word 1, bit 2.
        while (startOffsetBase >= 32) {
            startOffsetBase -= 32;
            gap++;
        }
        int startOffset = startOffsetBase;
        int startIndex = gap;
        states[startIndex] |= 0x00000001 << startOffset;
    }

    // Sets the high bit of this entry and the low bit of the following entry.
    public final void markTwo(int pos) {
        int startOffsetBase = pos << 1;
        int gap = 0;
        while (startOffsetBase >= 32) {
            startOffsetBase -= 32;
            gap++;
        }
        int endOffset = startOffsetBase + 1;
        int endIndex = gap;
        // Pos now reads 2 whatever its low bit holds; pos+1 must fit in states, so with two words
        // pos is at most 30.
        states[endIndex] |= 0x00000001 << endOffset;
        this.setOne(pos + 1);
    }

    public final byte getState(int pos) {
        int startOffsetBase = pos << 1;
        int gap = 0;
        while (startOffsetBase >= 32) {
            startOffsetBase -= 32;
            gap++;
        }
        int endOffset = startOffsetBase + 1;
        int endIndex = gap;
        // Checked first, so an entry with both bits set reads as 2.
        if ((states[endIndex] & (0x00000001 << endOffset)) != 0) {
            return 2;
        }
        int startOffset = startOffsetBase;
        int startIndex = gap;
        return (byte)((states[startIndex] & (0x00000001 << startOffset)) != 0 ? 1 : 0);
    }

    public final void clearFlags() {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }
    }

    static {
        TriStateSet.nextCode = 0;
        // Counting starts at 1 because CODE_0 is assigned 0 directly, giving CODE_1 = 1 through
        // CODE_21 = 21.
        nextCode = 1;
        CODE_0 = 0;
        CODE_1 = nextCode++;
        CODE_2 = nextCode++;
        CODE_3 = nextCode++;
        CODE_4 = nextCode++;
        CODE_5 = nextCode++;
        CODE_6 = nextCode++;
        CODE_7 = nextCode++;
        CODE_8 = nextCode++;
        CODE_9 = nextCode++;
        CODE_10 = nextCode++;
        CODE_11 = nextCode++;
        CODE_12 = nextCode++;
        CODE_13 = nextCode++;
        CODE_14 = nextCode++;
        CODE_15 = nextCode++;
        CODE_16 = nextCode++;
        CODE_17 = nextCode++;
        CODE_18 = nextCode++;
        CODE_19 = nextCode++;
        CODE_20 = nextCode++;
        CODE_21 = nextCode++;
        ITEM_COUNT = nextCode++;

        // Twenty-two strings, one per code CODE_0 to CODE_21; ENTRY_ACTIONS pairs with it by
        // index.
        ENTRY_NAMES = new String[] {
            "倒霉之日", "游手好闲", "英雄救美", "回报父亲", "采药", "归途", "拜师学艺", "休憩",
            "寻灵珊", "去思过涯", "寻令狐冲", "送饭归来", "寻灵珊2", "下山", "去福建", "调查",
            "调查2", "调查3", "调查4", "回福建城", "辟邪之谜", "梦一生"
        };

        ENTRY_ACTIONS = new String[] {
            "跟父亲对话", "到福建城转转", "击杀余人彦", "跟父亲汇报", "去华山山脚采药",
            "把草药带回镖局", "去华山派拜师学艺", "到东厢房休息", "找岳灵珊对话",
            "去思过涯", "给令狐冲送饭", "回华山派", "去东厢房找岳灵珊", "下山", "去福建城",
            "调查天上人间的异象", "深入调查天上人间的异象", "继续调查天上人间的异象",
            "最后调查天上人间的异象", "回到福建城", "调查福威镖局", "去思过涯找岳不群对话"
        };

        // Five strings, one per entry counted by TOTAL_SELECTS; LONG_TEXTS pairs by index.
        SHORT_TEXTS = new String[] {
            "秋利的信", "剿灭山贼", "教训流氓", "强抢民女", "寻找残之卷"
        };

        LONG_TEXTS = new String[] {
            "秋利最近被老婆看的很严，帮秋利送信给他的小蜜", "有一伙山贼在桐乡作乱，去剿灭他们",
            "土豆被一只流氓狗调戏了，去教训一下这个流氓", "去帮寂寞的小王到市集强抢一个姑娘送给他解渴",
            "武功秘籍《残之卷》流落民间，去把它找出来吧"
        };

    }
}

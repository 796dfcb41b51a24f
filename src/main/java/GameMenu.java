/*
 * Runs the in-game pause menu panel, drawn through the MIDP Graphics API: render paints it and
 * handleInput advances it, and both switch on state (0 shows only the panel background, 1 the full
 * menu, 2 closed). In the full menu, menuIndex picks one of six pages and subState mirrors it;
 * active says whether input moves that page cursor or goes into the page itself. The pages share a
 * few byte cursors (partyIndex, slotIndex, itemCursor, targetIndex, confirmCursor, scrollOffset)
 * and a sub-mode actionMode, and each page gives them its own meaning; textBox holds the wrapped
 * lines shown in description and dialog boxes. Painting has side effects: paintMenu recomputes
 * memberCount, which input handling uses as a bound, and it advances the scrolling description
 * text and the skill page's slide animation. setMembers and setInventory must run before the menu
 * is shown, because paint and input read members and inventory without null checks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
    /**
     * Either of these two names selects the same hero sprites, tab image, avatar and
     * Equipment.MASK_HERO. loadMemberSprites, drawTab, drawMemberCard and handleInput compare
     * getName() results against both entries with equals.
     */
    public static final String[] heroNames = {
        "\u6797\u5e73\u4e4b", "\u6797\u8fdc\u56fe"
    };
    /**
     * Number font built from image 92; nearly every number on the panel uses it. drawLabeledValue
     * picks its separator glyph by checking whether the font passed in equals this one.
     */
    private NumberRenderer labelFont;
    /**
     * Number font built from image 93; only the skill counter on page 3 uses it, which makes
     * drawLabeledValue take its second separator image.
     */
    private NumberRenderer valueFont;
    /**
     * Two MapObjects per party slot, filled by loadMemberSprites. paintMenu animates [0] on the
     * stat page; the equipment views update and draw [1], although their guard tests [0].
     */
    private MapObject[][] memberSprites;
    /**
     * 0 draws only the background image and accepts cancel, 1 runs the full menu, and 2 means
     * closed, which makes render, isClosed and handleInput return true. The constructor starts at
     * 2, so the panel stays hidden until setState(1) or setState(0).
     */
    private byte state;
    /**
     * Page shown once active is set, 0 to 5. While the page list has focus, every up or down press
     * copies menuIndex here, so the page always matches the highlighted icon.
     */
    private byte subState;
    /**
     * Highlighted row of the left icon column, clamped to 0..mainMenuLabels.length - 1, which is
     * 0..5.
     */
    private byte menuIndex;
    /**
     * Its meaning depends on the page: the member tab on pages 0, 1 and 3; the inventory category
     * 0 to 2 on page 2; one cursor running across both lists on page 4; the option row 0 to 2 on
     * page 5.
     */
    private byte partyIndex;
    /**
     * Equipment slot 0 to 5 on page 1, first visible row of the three-row item window on page 2,
     * and the index of the shown skill on page 3.
     */
    private byte slotIndex;
    /**
     * Highlighted row in whichever action popup is open: memberActionLabels, itemActionLabels or
     * equipActionLabels.
     */
    private byte itemCursor;
    /**
     * On page 1 mode 3 it is the first visible row of the candidate window. On page 2 it is the
     * chosen party member, and in mode 4 the value memberCount stands for the extra back row.
     */
    private byte targetIndex;
    /**
     * Highlighted row of the two-row confirmLabels dialog on page 2 mode 5.
     */
    private byte confirmCursor;
    /**
     * Always three entries. setMembers fills it and moves a gap at index 1 to the end, and
     * memberCount counts the entries before the first null.
     */
    private CharacterStats[] members;
    /**
     * Top-left corner of the 168 by 196 panel, centered on the screen in the constructor. Every
     * draw position is an offset from these two values.
     */
    private int originX;
    private int originY;
    private int panelWidth;
    private int panelHeight;
    /**
     * False while up and down move the page icons; true once fire has entered the page. On every
     * page, cancel at actionMode 0 clears it again.
     */
    private boolean active = false;
    /**
     * Sub-mode of the current page. Its values are listed per page in paintMenu and handleInput,
     * and resetCursor puts it back to 0 on every page entry.
     */
    private byte actionMode = 0;
    /**
     * Wrapped text lines shared by every description box and dialog. Each writer clears it before
     * appending, and several boxes draw row 0 in a different color as a title.
     */
    private ObjectList textBox;
    /**
     * Filled when Equip is chosen on page 1 with the entries of inventory slot 1 whose slot and
     * usable mask fit the selected member; drawn by drawEquipCandidates.
     */
    private ObjectList equipCandidates;
    /**
     * Slot 0 holds entries cast to Item and slot 1 entries cast to Equipment; slot 2 is listed but
     * has no actions. All three are read through CharacterStats when drawn.
     */
    private Inventory inventory;
    /**
     * Only the length of this array is read here: it sets the icon row height in paintMenu and the
     * upper bound of menuIndex.
     */
    private static String[] mainMenuLabels = {
        "\u4eba\u7269", "\u88c5\u5907", "\u7269\u54c1", "\u6b66\u529f",
        "\u4efb\u52a1", "\u7cfb\u7edf"
    };
    /**
     * Popup rows on page 1 mode 2. Their order matches the fire switch in handleInput: 0 shows the
     * equipped item's description, 1 builds the candidate list, 2 unequips, 3 returns.
     */
    private static String[] memberActionLabels = {
        "\u67e5\u770b", "\u88c5\u5907", "\u5378\u4e0b", "\u8fd4\u56de"
    };
    /**
     * Only its length, 3, is read; it caps partyIndex when left and right switch categories on
     * page 2.
     */
    private static String[] itemCategoryLabels = {
        "\u8865\u54c1", "\u88c5\u5907", "\u8d35\u91cd"
    };
    /**
     * Rows for a consumable on page 2 mode 1: 0 uses it, 1 removes the whole entry, 2 returns to
     * the list.
     */
    private static String[] itemActionLabels = {
        "\u4f7f\u7528", "\u4e22\u5f03", "\u8fd4\u56de"
    };
    /**
     * Rows for an equipment entry on page 2 mode 2: 0 opens the member picker (mode 4), 1 removes
     * the entry, 2 returns.
     */
    private static String[] equipActionLabels = {
        "\u88c5\u5907", "\u4e22\u5f03", "\u8fd4\u56de"
    };
    /**
     * Two rows below the change summary in page 2 mode 5: 0 performs the equip, 1 goes back to the
     * list.
     */
    private static String[] confirmLabels = {
        "\u786e\u5b9a", "\u8fd4\u56de"
    };
    /**
     * Assigned only in paintMenu, as the index of the first null member or 3. It is 0 until the
     * first full-menu paint, so input bounds that use it depend on a paint having run first.
     */
    private int memberCount;
    /**
     * On the item and candidate lists this is the cursor's offset inside the three-row window (0
     * to 2), so the entry index is window top plus scrollOffset. On page 3 it counts the frames of
     * the slide animation.
     */
    private short scrollOffset = 0;
    /**
     * Vertical pixel offset of scrolling description text. Each paint subtracts 1, and callers set
     * it to 30 so new text starts 30 px below the top of its box.
     */
    private int scrollTimer = 0;

    public GameMenu() {
        // Both arrays hold three slots; setMembers and memberCount assume exactly this size.
        this.members = new CharacterStats[3];
        this.memberSprites = new MapObject[3][2];
        this.panelWidth = 168;
        this.panelHeight = 196;
        // Centers the panel horizontally; a 240 px wide screen gives (240 - 168) >> 1 = 36. The
        // arithmetic shift keeps the sign, so a narrower screen gives a negative origin and the
        // panel runs off the edges.
        this.originX = (GameConfig.screenWidth - this.panelWidth) >> 1;
        this.originY = (GameConfig.screenHeight - this.panelHeight) >> 1;
        // Starts closed, so render and handleInput return true until setState opens the menu.
        this.state = 2;
        this.textBox = new ObjectList();
        this.equipCandidates = new ObjectList();
        // Loads images 92 and 93 at construction, so SpriteManager.instance must already have
        // them.
        this.labelFont = new NumberRenderer(SpriteManager.instance.getImage(92));
        this.valueFont = new NumberRenderer(SpriteManager.instance.getImage(93));
    }

    /**
     * Switches the top-level state and puts the icon cursor back on the first row. active,
     * actionMode and the page cursors keep their values.
     */
    public final void setState(byte stateID) {
        this.state = stateID;
        this.menuIndex = 0;
        switch (this.state) {
        // States 0 and 1 also reset subState so the page matches menuIndex 0; state 2 leaves it
        // unchanged.
        case 0:
            this.subState = 0;
            break;
        case 1:
            this.subState = 0;
            break;
        }
    }

    public final void setInventory(Inventory inv) {
        this.inventory = inv;
    }

    /**
     * arr must have at least three elements. Its entries are copied, not the array, so later
     * changes to arr do not reach the menu.
     */
    public final void setMembers(CharacterStats[] arr) {
        this.members[0] = arr[0];
        this.members[1] = arr[1];
        this.members[2] = arr[2];
        // Closes a gap at index 1 so memberCount, which stops at the first null, counts both
        // members. For example, [A, null, B] becomes [A, B, null] and memberCount becomes 2. A
        // null at index 0 is left as it is.
        if (this.members[1] == null) {
            this.members[1] = this.members[2];
            this.members[2] = null;
        }
        // Sprites are loaded by position after the packing above, so memberSprites[i] always
        // belongs to members[i].
        if (this.members[0] != null) {
            loadMemberSprites(this.members[0].getName(), 0);
        }
        if (this.members[1] != null) {
            loadMemberSprites(this.members[1].getName(), 1);
        }
        if (this.members[2] != null) {
            loadMemberSprites(this.members[2].getName(), 2);
        }
    }

    /**
     * Each recognized name gets a [0] sprite at animation frame 5 and a [1] sprite at frame 0.
     * ItemRegistry.register is called with the sprite type only when the slot is empty or holds
     * another type, so loading the same member again skips it. A name matching none of the
     * branches leaves the slot's previous sprites in place.
     */
    private void loadMemberSprites(String name, int slot) {
        if (name.equals(heroNames[0]) || name.equals(heroNames[1])) {
            if (this.memberSprites[slot][0] != null) {
                if (this.memberSprites[slot][0].spriteType != 0) {
                    ItemRegistry.register((byte)0);
                }
            } else {
                ItemRegistry.register((byte)0);
            }
            // A new MapObject is created even when the type is unchanged, which restarts its
            // animation at the given frame.
            this.memberSprites[slot][0] = new MapObject((byte)0);
            this.memberSprites[slot][0].setAnimationFrame(5);
            // The hero's second sprite depends on game progress: type 10 when TriStateSet.CODE_7
            // is GameCanvas.STATE_DONE, otherwise type 1.
            if (TriStateSet.instance.getState(TriStateSet.CODE_7) == GameCanvas.STATE_DONE) {
                if (this.memberSprites[slot][1] != null) {
                    if (this.memberSprites[slot][1].spriteType != 10) {
                        ItemRegistry.register((byte)10);
                    }
                } else {
                    ItemRegistry.register((byte)10);
                }
                this.memberSprites[slot][1] = new MapObject((byte)10);
                this.memberSprites[slot][1].setAnimationFrame(0);
            } else {
                if (this.memberSprites[slot][1] != null) {
                    if (this.memberSprites[slot][1].spriteType != 1) {
                        ItemRegistry.register((byte)1);
                    }
                } else {
                    ItemRegistry.register((byte)1);
                }
                this.memberSprites[slot][1] = new MapObject((byte)1);
                this.memberSprites[slot][1].setAnimationFrame(0);
            }
        } else if (name.equals("\u5cb3\u7075\u73ca")) {
            if (this.memberSprites[slot][0] != null) {
                if (this.memberSprites[slot][0].spriteType != 7) {
                    ItemRegistry.register((byte)7);
                }
            } else {
                ItemRegistry.register((byte)7);
            }
            this.memberSprites[slot][0] = new MapObject((byte)7);
            this.memberSprites[slot][0].setAnimationFrame(5);
            if (this.memberSprites[slot][1] != null) {
                if (this.memberSprites[slot][1].spriteType != 8) {
                    ItemRegistry.register((byte)8);
                }
            } else {
                ItemRegistry.register((byte)8);
            }
            this.memberSprites[slot][1] = new MapObject((byte)8);
            this.memberSprites[slot][1].setAnimationFrame(0);
        } else if (name.equals("\u6708\u661f\u5974")) {
            if (this.memberSprites[slot][0] != null) {
                if (this.memberSprites[slot][0].spriteType != 4) {
                    ItemRegistry.register((byte)4);
                }
            } else {
                ItemRegistry.register((byte)4);
            }
            this.memberSprites[slot][0] = new MapObject((byte)4);
            this.memberSprites[slot][0].setAnimationFrame(5);
            if (this.memberSprites[slot][1] != null) {
                if (this.memberSprites[slot][1].spriteType != 5) {
                    ItemRegistry.register((byte)5);
                }
            } else {
                ItemRegistry.register((byte)5);
            }
            this.memberSprites[slot][1] = new MapObject((byte)5);
            this.memberSprites[slot][1].setAnimationFrame(0);
        }
    }

    /**
     * Draws a dialog frame in two passes: a shadow pass offset 8 px right and down, then the frame
     * itself at (x, y). width and height measure the inner fill; the outline lies 2 px outside it.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height) {
        int left = x + 8;
        int top = y + 8;
        // shadow
        g.setColor(2306890);
        g.drawRect(left - 2, top - 2, width + 3, height + 3);
        // These lines overshoot the outline's corners: the top edge runs 5 px past the right side,
        // the bottom edge starts 6 px left of it, and short spurs extend 12 px below and 14 px
        // above two corners.
        g.drawLine(left - 2, top - 2, left + width + 6, top - 2);
        g.drawLine(left - 8, top + height + 1, left + width + 1, top + height + 1);
        g.drawLine(left - 2, top + height + 1, left - 2, top + height + 12 + 1);
        g.drawLine(left + width + 1, top - 14, left + width + 1, top);
        g.drawRect(left - 1, top - 1, width + 1, height + 1);
        g.fillRect(left, top, width, height);
        // Moves back to (x, y) for the foreground pass, which redraws the same outline and
        // overshoots in another color, then a one-pixel inner border and the fill.
        left -= 8;
        top -= 8;
        g.setColor(16777215);
        g.drawRect(left - 2, top - 2, width + 3, height + 3);
        g.drawLine(left - 2, top - 2, left + width + 6, top - 2);
        g.drawLine(left - 8, top + height + 1, left + width + 1, top + height + 1);
        g.drawLine(left - 2, top + height + 1, left - 2, top + height + 12 + 1);
        g.drawLine(left + width + 1, top - 14, left + width + 1, top);
        g.setColor(2306890);
        g.drawRect(left - 1, top - 1, width + 1, height + 1);
        g.setColor(5009296);
        g.fillRect(left, top, width, height);
    }

    /**
     * Draws the equipment view with slotIndex highlighted; page 1 uses it in modes 1, 2 and 4. It
     * reads members[partyIndex] without a null check, so partyIndex must point at a present
     * member.
     */
    private void drawMemberDetail(Graphics g) {
        if (this.members[0] != null) {
            // Tab i is drawn at panel center - 40 + 40 * i, the same spacing as the other tabbed
            // pages; drawTab chooses the image by the member's name.
            drawTab(g, this.members[0].getName(), this.originX + (this.panelWidth >> 1) - 40, this.originY + 6, this.partyIndex == 0);
        }
        if (this.members[1] != null) {
            drawTab(g, this.members[1].getName(), this.originX + (this.panelWidth >> 1) - 40 + 40, this.originY + 6, this.partyIndex == 1);
        }
        if (this.members[2] != null) {
            drawTab(g, this.members[2].getName(), this.originX + (this.panelWidth >> 1) - 40 + 80, this.originY + 6, this.partyIndex == 2);
        }
        g.setColor(5009296);
        g.drawLine(this.originX + (this.panelWidth >> 1) - 40, this.originY + 22, this.originX + this.panelWidth - 8, this.originY + 22);
        // Sprite box 36 by 70 px. The black lines form its sides plus 11 px stubs at each corner,
        // leaving gaps along the top and bottom edges.
        int boxX = this.originX + (this.panelWidth >> 1) - 42;
        int boxY = this.originY + 28;
        short boxWidth = 36;
        short boxHeight = 70;
        g.setColor(5009296);
        g.fillRect(boxX, boxY, 36, 70);
        g.setColor(0);
        g.drawLine(boxX - 1, boxY - 1, boxX - 1, boxY + boxHeight);
        g.drawLine(boxX + boxWidth, boxY - 1, boxX + boxWidth, boxY + boxHeight);
        g.drawLine(boxX - 1, boxY - 1, boxX + 10, boxY - 1);
        g.drawLine(boxX + boxWidth, boxY - 1, boxX + boxWidth - 10, boxY - 1);
        g.drawLine(boxX - 1, boxY + boxHeight, boxX + 10, boxY + boxHeight);
        g.drawLine(boxX + boxWidth, boxY + boxHeight, boxX + boxWidth - 10, boxY + boxHeight);
        CharacterStats curMember = this.members[this.partyIndex];
        if (this.memberSprites[this.partyIndex][0] != null) {
            // The second sprite is updated and drawn each paint, so the equipment views animate it
            // while they are open.
            this.memberSprites[this.partyIndex][1].update();
            this.memberSprites[this.partyIndex][1].draw(g, GameWorld.instance.map.getScrollX() + this.originX + (this.panelWidth >> 1) - 24, GameWorld.instance.map.getScrollY() + this.originY + 86);
        }
        // Six equal rows below the tabs: (196 - 22 - 30) / 6 = 24 px each, starting at originY +
        // 24. Each slot is drawn 2 px shorter (22 px) to leave a gap between rows.
        int slotHeight = (this.panelHeight - 22 - 30) / 6;
        drawSlot(g, SpriteManager.instance.getImage(112), 0, curMember.getEquipName0(), this.originX + (this.panelWidth >> 1), this.originY + 24, (this.panelWidth >> 1) - 6, slotHeight - 2, this.slotIndex == 0);
        drawSlot(g, SpriteManager.instance.getImage(112), 1, curMember.getEquipName1(), this.originX + (this.panelWidth >> 1), this.originY + 24 + slotHeight * 1, (this.panelWidth >> 1) - 6, slotHeight - 2, this.slotIndex == 1);
        drawSlot(g, SpriteManager.instance.getImage(112), 2, curMember.getEquipName2(), this.originX + (this.panelWidth >> 1), this.originY + 24 + slotHeight * 2, (this.panelWidth >> 1) - 6, slotHeight - 2, this.slotIndex == 2);
        drawSlot(g, SpriteManager.instance.getImage(112), 3, curMember.getEquipName3(), this.originX + (this.panelWidth >> 1), this.originY + 24 + slotHeight * 3, (this.panelWidth >> 1) - 6, slotHeight - 2, this.slotIndex == 3);
        // Slots 4 and 5 start 40 px further left and are 40 px wider. They begin at originY + 120,
        // below the sprite box, which ends at originY + 98, so they can use the full width.
        drawSlot(g, SpriteManager.instance.getImage(112), 4, curMember.getEquipName4(), this.originX + (this.panelWidth >> 1) - 40, this.originY + 24 + slotHeight * 4, (this.panelWidth >> 1) - 6 + 40, slotHeight - 2, this.slotIndex == 4);
        drawSlot(g, SpriteManager.instance.getImage(112), 5, curMember.getEquipName5(), this.originX + (this.panelWidth >> 1) - 40, this.originY + 24 + slotHeight * 5, (this.panelWidth >> 1) - 6 + 40, slotHeight - 2, this.slotIndex == 5);
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(32), this.originX + (this.panelWidth >> 1) - 40, this.originY + 24 + slotHeight * 6, 0, 14, 25, 13);
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), this.originX + (this.panelWidth >> 1) - 40 + 26, this.originY + 24 + slotHeight * 6 + 2, 0, 0, 3, 9);
        drawNumber(g, this.labelFont, curMember.getAgility(), this.originX + (this.panelWidth >> 1) - 40 + 30, this.originY + 24 + slotHeight * 6 + 2);
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(30), this.originX + (this.panelWidth >> 1) + 25, this.originY + 24 + slotHeight * 6, 0, 14, 25, 13);
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), this.originX + (this.panelWidth >> 1) + 25 + 26, this.originY + 24 + slotHeight * 6 + 2, 0, 0, 3, 9);
        drawNumber(g, this.labelFont, curMember.getVitality(), this.originX + (this.panelWidth >> 1) + 25 + 30, this.originY + 24 + slotHeight * 6 + 2);
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(47), this.originX + (this.panelWidth >> 1) - 40, this.originY + 24 + slotHeight * 6 + 13, 0, 14, 25, 13);
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), this.originX + (this.panelWidth >> 1) - 40 + 26, this.originY + 24 + slotHeight * 6 + 2 + 13, 0, 0, 3, 9);
        drawNumber(g, this.labelFont, curMember.getWisdom(), this.originX + (this.panelWidth >> 1) - 40 + 30, this.originY + 24 + slotHeight * 6 + 2 + 13);
    }

    /**
     * Draws a three-row scrolling window over inventory category tabIndex, starting at index
     * firstIndex, with the row at firstIndex + scrollOffset highlighted. Below it go a box with
     * the scrolling textBox description and a gold footer.
     */
    private void drawItemList(Graphics g, int tabIndex, int firstIndex) {
        int listX = this.originX + 40;
        int listY = this.originY + 30;
        int listWidth = this.panelWidth - 48;
        // Room for three text rows of fontHeight + 1 plus 4 px padding; a 12 px font gives 3 * 13
        // + 4 = 43.
        int listHeight = 3 * (GameConfig.fontHeight + 1) + 4;
        g.setColor(3236760);
        g.fillRect(listX - 1, listY - 1, listWidth + 2, listHeight + 2);
        g.setColor(2306890);
        g.fillRect(listX, listY, listWidth, listHeight);
        ObjectList list = this.inventory.getSlot(tabIndex);
        int count = list.size();
        // A negative window top is clamped to 0; the highlight test below still uses firstIndex
        // itself.
        int start = firstIndex;
        if (firstIndex < 0) {
            start = 0;
        }
        int end;
        // Shows at most three rows and stops at the last entry. With 2 entries and top 0, end is
        // min(2, 1) = 1. With 0 entries, end is -1 and no row is drawn.
        if ((end = start + 3 - 1) >= count) {
            end = count - 1;
        }
        for (int i = start; i <= end; ++i) {
            // The cast requires every inventory entry to be a CharacterStats. showItemInfo and
            // handleInput cast the same entries to Item or Equipment, so the list drawing relies
            // on that common type.
            CharacterStats entry = (CharacterStats)list.get(i);
            if (firstIndex + this.scrollOffset == i) {
                g.setColor(5009296);
                // The highlight is a fixed 116 px, which is listWidth 120 minus 2 px on each side.
                g.fillRect(listX + 2, listY + 2 + (i - start) * (GameConfig.fontHeight + 1), 116, GameConfig.fontHeight + 1);
                g.setColor(16776960);
            } else {
                g.setColor(16777215);
            }
            g.drawString(entry.getName(), listX + 2, listY + 2 + (i - start) * (GameConfig.fontHeight + 1), 20);
            // Anchor 24 is TOP|RIGHT, so counts are right-aligned 8 px inside the box's right
            // edge, clear of the 6 px scroll bar drawn at listWidth - 7.
            g.drawString(entry.getNumberText(), listX + listWidth - 8, listY + 2 + (i - start) * (GameConfig.fontHeight + 1), 24);
        }
        // The bar appears only when there are more entries than window rows. That also keeps max
        // at 3 or more, so the division in drawScrollBar has a nonzero divisor.
        if (list.size() > 3) {
            drawScrollBar(g, listX + listWidth - 7, listY, listHeight, list.size() - 1, this.scrollOffset + firstIndex);
        }
        int descY = listY + listHeight + 8;
        // The box fills the rest of the panel except 24 px: 8 px margin plus 16 px for the gold
        // footer drawn at descY + descHeight + 4. With originY 62 and a 12 px font, descY is 143
        // and descHeight is 62 + 196 - 143 - 24 = 91.
        int descHeight = this.originY + this.panelHeight - descY - 8 - 16;
        g.setColor(3236760);
        g.fillRect(listX - 1, descY - 1, listWidth + 2, descHeight + 2);
        g.setColor(2306890);
        g.drawRect(listX, descY, listWidth, descHeight);
        // In mode 5, textBox holds the equip confirmation lines that the dialog shows, so the
        // description box stays empty to avoid printing them twice.
        if (this.actionMode != 5) {
            // Clips to the box interior so lines scrolled above or below it are hidden; afterwards
            // the clip goes back to the whole screen.
            g.setClip(listX, descY + 2, listWidth, descHeight - 2);

            for (int i = 0; i < this.textBox.size(); ++i) {
                if (i == 0) {
                    g.setColor(16776960);
                } else {
                    g.setColor(16777215);
                }

                // Line i sits at descY + 2 + scrollTimer + i * (fontHeight + 1), so lowering
                // scrollTimer by 1 per paint moves the whole block up 1 px.
                g.drawString((String)this.textBox.get(i), listX + 2, descY + 2 + this.scrollTimer + (GameConfig.fontHeight + 1) * i, 20);
            }

            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }

        --this.scrollTimer;
        // Once the last line has passed the top, the text restarts just below the box. Three lines
        // with a 12 px font give a limit of -39, so at -40 scrollTimer becomes descHeight + 4. The
        // countdown also runs while the text is hidden in mode 5.
        if (this.scrollTimer < -(this.textBox.size() * (GameConfig.fontHeight + 1))) {
            this.scrollTimer = descHeight + 4;
        }

        // Footer: image 163, the 3 px separator glyph 26 px to its right, then the gold amount.
        g.drawImage(SpriteManager.instance.getImage(163), listX, descY + descHeight + 4, 20);
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), listX + 26, descY + descHeight + 6, 0, 0, 3, 9);
        drawNumber(g, this.labelFont, this.inventory.getGold(), listX + 30, descY + descHeight + 6);
    }

    /**
     * The same layout as drawItemList, for the candidates in equipCandidates. targetIndex is the
     * window top and scrollOffset the cursor in it. The description box runs to 8 px above the
     * panel bottom because no footer follows.
     */
    private void drawEquipCandidates(Graphics g) {
        // Header tab (image 72) and the divider under the tabs, then the same list box geometry as
        // drawItemList.
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(72), this.originX + (this.panelWidth >> 1) - 12 + 15, this.originY + 7, 0, 0, 25, 13);
        g.setColor(5009296);
        g.drawLine(this.originX + (this.panelWidth >> 1) - 45, this.originY + 22, this.originX + this.panelWidth - 8, this.originY + 22);
        int listX = this.originX + 40;
        int listY = this.originY + 30;
        int listWidth = this.panelWidth - 48;
        int listHeight = 3 * (GameConfig.fontHeight + 1) + 4;
        g.setColor(3236760);
        g.fillRect(listX - 1, listY - 1, listWidth + 2, listHeight + 2);
        g.setColor(2306890);
        g.fillRect(listX, listY, listWidth, listHeight);
        ObjectList list = this.equipCandidates;
        int count = list.size();
        // targetIndex plays the part that firstIndex plays in drawItemList: the window top,
        // clamped to 0 for row positions.
        byte start = this.targetIndex;
        if (this.targetIndex < 0) {
            start = 0;
        }

        int end;
        // Same window clamp as drawItemList: at most three rows, none when there are no
        // candidates.
        if ((end = start + 3 - 1) >= count) {
            end = count - 1;
        }

        for (int i = start; i <= end; ++i) {
            CharacterStats entry = (CharacterStats)list.get(i);
            if (this.targetIndex + this.scrollOffset == i) {
                g.setColor(5009296);
                g.fillRect(listX + 2, listY + 2 + (i - start) * (GameConfig.fontHeight + 1), 116, GameConfig.fontHeight + 1);
                g.setColor(16776960);
            } else {
                g.setColor(16777215);
            }

            g.drawString(entry.getName(), listX + 2, listY + 2 + (i - start) * (GameConfig.fontHeight + 1), 20);
            g.drawString(entry.getNumberText(), listX + listWidth - 8, listY + 2 + (i - start) * (GameConfig.fontHeight + 1), 24);
        }
        if (this.equipCandidates.size() > 3) {
            // Same scroll bar rule: shown only above three candidates, with the cursor index as
            // the knob position.
            drawScrollBar(g, listX + listWidth - 7, listY, listHeight, this.equipCandidates.size() - 1, this.scrollOffset + this.targetIndex);
        }
        int descY = listY + listHeight + 8;
        int descHeight = this.originY + this.panelHeight - descY - 8;
        g.setColor(3236760);
        g.fillRect(listX - 1, descY - 1, listWidth + 2, descHeight + 2);
        g.setColor(2306890);
        g.drawRect(listX, descY, listWidth, descHeight);
        // Unlike drawItemList, no mode hides the description here, so the clip and text are drawn
        // on every call.
        g.setClip(listX, descY + 2, listWidth, descHeight - 2);

        for (int i = 0; i < this.textBox.size(); ++i) {
            if (i == 0) {
                g.setColor(16776960);
            } else {
                g.setColor(16777215);
            }

            g.drawString((String)this.textBox.get(i), listX + 2, descY + 2 + this.scrollTimer + (GameConfig.fontHeight + 1) * i, 20);
        }

        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // Same scroll wrap as drawItemList, but the reset height is this larger box's height plus
        // 4.
        --this.scrollTimer;
        if (this.scrollTimer < -(this.textBox.size() * (GameConfig.fontHeight + 1))) {
            this.scrollTimer = descHeight + 4;
        }

    }

    /**
     * Tiles the 6 px wide track image 97 down the bar every 12 px, then places the knob image 96.
     * max must be nonzero; both callers pass size - 1 only when size exceeds 3.
     */
    private static void drawScrollBar(Graphics g, int x, int y, int height, int max, int position) {
        // A 43 px bar gives 3 full tiles and a 7 px remainder, which is drawn from the top 7 rows
        // of the tile.
        int fullTiles = height / 12;
        int remainder = height % 12;

        for (int i = 0; i < fullTiles; ++i) {
            g.drawImage(SpriteManager.instance.getImage(97), x, y + i * 12, 20);
        }

        if (remainder != 0) {
            MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(97), x, y + fullTiles * 12, 0, 0, 6, remainder);
        }

        // The knob moves over height - 8 px: position 0 puts it at the top and position max at 35
        // px down for a 43 px bar; position 2 of 4 gives 2 * 35 / 4 = 17.
        int knobOffset = position * (height - 2 - 6) / max;
        g.drawImage(SpriteManager.instance.getImage(96), x, y + knobOffset, 20);
    }

    /**
     * Each tab image has two 13 px rows, the selected one at source y 0 and the other at y 14. A
     * name matching none of the branches draws nothing, leaving a blank tab position.
     */
    private static void drawTab(Graphics g, String name, int x, int y, boolean selected) {
        if (name.equals(heroNames[0]) || name.equals(heroNames[1])) {
            if (selected) {
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(37), x, y, 0, 0, SpriteManager.instance.getImage(37).getWidth(), 13);
            } else {
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(37), x, y, 0, 14, SpriteManager.instance.getImage(37).getWidth(), 13);
            }
        } else if (name.equals("\u5cb3\u7075\u73ca")) {
            if (selected) {
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(64), x, y, 0, 0, SpriteManager.instance.getImage(64).getWidth(), 13);
            } else {
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(64), x, y, 0, 14, SpriteManager.instance.getImage(64).getWidth(), 13);
            }
        } else if (name.equals("\u6708\u661f\u5974")) {
            if (selected) {
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(65), x, y, 0, 0, SpriteManager.instance.getImage(65).getWidth(), 13);
            } else {
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(65), x, y, 0, 14, SpriteManager.instance.getImage(65).getWidth(), 13);
            }
        }
    }

    /**
     * Draws value1, a 3 px separator glyph, then value2 starting 5 px after value1's width as
     * returned by drawNumber. The glyph comes from image 82 for labelFont and from image 83 (1 px
     * shorter) for any other font.
     */
    private final void drawLabeledValue(Graphics g, NumberRenderer font, int value1, int value2, int x, int y) {
        // Moves 1 px right, the same offset drawNumber applies, so paired and single numbers line
        // up.
        x++;
        int numberWidth = font.drawNumber(g, value1, x, y, 20);
        if (font.equals(this.labelFont)) {
            MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(82), x + numberWidth + 1, y, 0, 0, 3, 8);
        } else {
            MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(83), x + numberWidth + 1, y, 0, 0, 3, 7);
        }
        font.drawNumber(g, value2, x + numberWidth + 5, y, 20);
    }

    /**
     * Shifts 1 px right and uses anchor 20 (TOP|LEFT), so x is the left edge of the digits.
     */
    private static void drawNumber(Graphics g, NumberRenderer font, int number, int x, int y) {
        font.drawNumber(g, number, x + 1, y, 20);
    }

    /**
     * Draws one equipment row: a plain rounded fill when not selected, or an outline with an inset
     * lighter fill when selected. Then the icon and the label, which is drawn in a fixed color
     * either way.
     */
    private static void drawSlot(Graphics g, Image iconImg, int iconIndex, String label, int x, int y, int width, int height, boolean selected) {
        if (!selected) {
            g.setColor(5009296);
            g.fillRoundRect(x, y, width, height, 5, 5);
        } else {
            g.setColor(1191229);
            g.drawRoundRect(x - 1, y - 1, width + 1, height + 1, 6, 6);
            g.setColor(7115958);
            g.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 4, 4);
        }
        int iconOffset = 0;
        if (iconIndex != 0) {
            // Icons are 16 px tall and stacked with a 1 px gap, so icon n starts at source y 17n;
            // slot 4 gives 68.
            iconOffset = iconIndex * 16 + iconIndex;
        }
        // Centers the 16 px icon vertically; a 22 px slot gives (22 - 16) / 2 = 3 px above it.
        MessageOverlay.drawImageClipped(g, iconImg, x + 5, y + (height - 16) / 2, 0, iconOffset, 16, 16);
        int textOffset = (height - GameConfig.fontHeight) / 2;
        g.setColor(16777215);
        g.drawString(label, x + 24, y + textOffset + 1, 20);
    }

    /**
     * Draws a panel with 8 by 6 corner pieces cut from the four quadrants of image 95, straight
     * edges between them, and a fill in the given color.
     */
    private static void drawWindow(Graphics g, int x, int y, int width, int height, int color) {
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(95), x - 2, y, 0, 0, 8, 6);
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(95), x + width - 5, y, 8, 0, 8, 6);
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(95), x - 2, y + height - 6, 0, 6, 8, 6);
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(95), x + width - 5, y + height - 5, 8, 6, 8, 6);
        g.setColor(2306890);
        g.drawLine(x + 6, y, x + width - 6, y);
        g.drawLine(x + 6, y + height, x + width - 6, y + height);
        g.drawLine(x, y + 6, x, y + height - 6);
        g.drawLine(x + width, y + 6, x + width, y + height - 6);
        g.setColor(9488120);
        g.setColor(color);
        // A rounded fill alone would round all four corners; the two rectangles cover the top-left
        // and bottom-right quadrants, so those corners come out square and only the other two stay
        // rounded.
        g.fillRoundRect(x + 2, y + 2, width - 3, height - 3, 10, 10);
        g.fillRect(x + 2, y + 2, (width >> 1) + 8, (height >> 1) + 8);
        g.fillRect(x + (width >> 1), y + (height >> 1), (width >> 1) - 3, (height >> 1) - 3);
    }

    /**
     * Centers the icon horizontally on x; like the tab images, the selected row is at source y 0
     * and the other at y 14.
     */
    private static void drawIcon(Graphics g, Image icon, int x, int y, boolean selected) {
        MessageOverlay.drawImageClipped(g, icon, x - (icon.getWidth() >> 1), y, 0, selected ? 0 : 14, icon.getWidth(), 13);
    }

    /**
     * Frames are 15 px wide with a 1 px gap, so level n starts at source x 16n; level 3 gives 48.
     */
    private static void drawLevelIcon(Graphics g, int level, int x, int y) {
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(98), x, y, level * 15 + level, 0, 15, 12);
    }

    /**
     * Draws one party overview card. highlighted selects the bright tab. Otherwise the card gets a
     * tinted background and the tab's lower row. The member at memberIndex must be non-null, since
     * its name is read before any check.
     */
    private void drawMemberCard(Graphics g, int memberIndex, int cardX, int cardY, int cardWidth, int cardHeight, boolean highlighted) {
        // Name tab, greyed background when not selected
        if (highlighted) {
            // Tab image chosen by name: the hero names use image 37, the other two names images 64
            // and 65, and any other name draws no tab.
            if (!this.members[memberIndex].getName().equals(heroNames[0]) && !this.members[memberIndex].getName().equals(heroNames[1])) {
                if (this.members[memberIndex].getName().equals("\u5cb3\u7075\u73ca")) {
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(64), cardX + (cardWidth >> 1) - 18, cardY + 4, 0, 0, SpriteManager.instance.getImage(37).getWidth(), 13);
                } else if (this.members[memberIndex].getName().equals("\u6708\u661f\u5974")) {
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(65), cardX + (cardWidth >> 1) - 18, cardY + 4, 0, 0, SpriteManager.instance.getImage(37).getWidth(), 13);
                }
            } else {
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(37), cardX + (cardWidth >> 1) - 18, cardY + 4, 0, 0, SpriteManager.instance.getImage(37).getWidth(), 13);
            }
        } else {
            // Tinted background of the card body, 64 px tall and 4 px narrower than the card.
            g.setColor(7115958);
            g.fillRect(cardX - 1, cardY + 1, cardWidth - 4, 64);
            if (!this.members[memberIndex].getName().equals(heroNames[0]) && !this.members[memberIndex].getName().equals(heroNames[1])) {
                if (this.members[memberIndex].getName().equals("\u5cb3\u7075\u73ca")) {
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(64), cardX + (cardWidth >> 1) - 18, cardY + 4, 0, 14, SpriteManager.instance.getImage(37).getWidth(), 13);
                } else if (this.members[memberIndex].getName().equals("\u6708\u661f\u5974")) {
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(65), cardX + (cardWidth >> 1) - 18, cardY + 4, 0, 14, SpriteManager.instance.getImage(37).getWidth(), 13);
                }
            } else {
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(37), cardX + (cardWidth >> 1) - 18, cardY + 4, 0, 14, SpriteManager.instance.getImage(37).getWidth(), 13);
            }
        }

        // Inner horizontal divider
        int borderLeft = cardX + 35;
        // Avatar and stat bars start 25 px below the card top, under the divider drawn at cardY +
        // 20.
        int avatarTop = cardY + 25;
        g.setColor(5009296);
        g.drawLine(cardX + 5, cardY + 20, cardX + cardWidth - 10, cardY + 20);

        // Avatar border
        short avatarSize = 25;
        // 25 px square avatar background; image 94 provides 6 by 3 corner pieces from its four
        // quadrants, and two lines close the left and right sides.
        g.setColor(5009296);
        g.fillRoundRect(cardX + 6, avatarTop - 1, avatarSize, avatarSize, 5, 5);
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(94), cardX + 6, avatarTop - 1, 0, 0, 6, 3);
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(94), cardX + 6 + avatarSize - 6, avatarTop - 1, 6, 0, 6, 3);
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(94), cardX + 6, avatarTop - 1 + avatarSize - 3, 0, 4, 6, 3);
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(94), cardX + 6 + avatarSize - 6, avatarTop - 1 + avatarSize - 3, 6, 4, 6, 3);
        g.setColor(2306890);
        g.drawLine(cardX + 6, avatarTop + 2, cardX + 6, avatarTop - 1 + avatarSize - 3);
        g.drawLine(cardX + 6 + avatarSize, avatarTop + 2, cardX + 6 + avatarSize, avatarTop - 1 + avatarSize - 3);

        // Avatar image
        Image avatarImg = null;
        // The avatar image is chosen by name; an unknown name leaves avatarImg null, so no picture
        // is drawn.
        if (memberIndex >= 0 && memberIndex <= this.members.length && this.members[memberIndex] != null) {
            if (this.members[memberIndex].getName().equals(heroNames[0]) || this.members[memberIndex].getName().equals(heroNames[1])) {
                avatarImg = SpriteManager.instance.getImage(89);
            } else if (this.members[memberIndex].getName().equals("\u5cb3\u7075\u73ca")) {
                avatarImg = SpriteManager.instance.getImage(161);
            } else if (this.members[memberIndex].getName().equals("\u6708\u661f\u5974")) {
                avatarImg = SpriteManager.instance.getImage(162);
            }
        }
        if (avatarImg != null) {
            g.drawImage(avatarImg, cardX + 9, avatarTop + 1, 20);
        }

        // Rank badge
        g.drawImage(SpriteManager.instance.getImage(90), cardX + 3, avatarTop + 26, 20);
        // Rank number drawn 17 px right of badge image 90, 26 px below the avatar top.
        drawNumber(g, this.labelFont, this.members[memberIndex].getRank(), cardX + 20, avatarTop + 26);

        // Bar labels
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(84), borderLeft, avatarTop, 0, 0, SpriteManager.instance.getImage(84).getWidth(), 10);
        // Three bar labels from image 84 at source y 0, 11 and 22, each 10 px tall, placed 12 px
        // apart to match the bars drawn below.
        avatarTop += 12;
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(84), borderLeft, avatarTop, 0, 11, SpriteManager.instance.getImage(84).getWidth(), 10);
        avatarTop += 12;
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(84), borderLeft, avatarTop, 0, 22, SpriteManager.instance.getImage(84).getWidth(), 10);

        // Bar values
        int hp = this.members[memberIndex].getEnergy();
        // Each bar shows a current and a maximum value: energy over life, defense over attack,
        // strength over speed. The second getter of each pair is the divisor.
        int maxHp = this.members[memberIndex].getLife();
        int mp = this.members[memberIndex].getDefense();
        int maxMp = this.members[memberIndex].getAttack();
        int exp = this.members[memberIndex].getStrength();
        int expNeeded = this.members[memberIndex].getSpeed();

        int barWidth = SpriteManager.instance.getImage(85).getWidth();
        int barLeft = cardX + 35;
        int barBaseY = cardY + 25;
        // Fill width is barWidth * value / max, computed with 8 fractional bits that the final
        // shift drops. For a 40 px bar at 30 of 120: 10240 * 30 / 120 = 2560, and 2560 >> 8 = 10
        // px.
        int hpFill = (barWidth << 8) * hp / maxHp >> 8;
        int mpFill = (barWidth << 8) * mp / maxMp >> 8;
        int expFill = (barWidth << 8) * exp / expNeeded >> 8;

        // HP bar fill
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(85), barLeft + 4, barBaseY + 2, 0, 0, hpFill, 5);
        // A 2 px end cap from the image's right edge marks where a partial bar ends; an empty or
        // full bar gets none.
        if (hp > 0 && hp != maxHp) {
            MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(85), barLeft + 4 + hpFill, barBaseY + 2, barWidth - 2, 0, 2, 5);
        }

        // Each following bar uses the next 6 px row of image 85 (source y 6, then 12) and sits 12
        // px lower.
        barBaseY += 12;
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(85), barLeft + 4, barBaseY + 2, 0, 6, mpFill, 5);
        if (mp > 0 && mp != maxMp) {
            MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(85), barLeft + 4 + mpFill, barBaseY + 2, barWidth - 2, 6, 2, 5);
        }

        barBaseY += 12;
        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(85), barLeft + 4, barBaseY + 2, 0, 12, expFill, 5);
        if (exp > 0 && exp != expNeeded) {
            MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(85), barLeft + 4 + expFill, barBaseY + 2, barWidth - 2, 12, 2, 5);
        }
    }

    /**
     * Paints the full menu: background, six page icons, then either the party overview (page list
     * focused) or the active page's content. It also sets memberCount and, on pages 2 to 4,
     * advances scrolling text and the skill slide animation.
     */
    private void paintMenu(Graphics g) {
        g.drawImage(SpriteManager.instance.getImage(79), this.originX, this.originY, 20);
        // Six icon rows split the panel height less 16: (196 - 16) / 6 = 30 px apart, from originY
        // + 15.
        int rowHeight = (this.panelHeight - 16) / mainMenuLabels.length;
        int iconX = this.originX + 5;
        int iconY = this.originY + 15;
        // Each page has a highlighted and a plain icon image; the plain one is drawn 1 px further
        // right.
        if (this.menuIndex == 0) {
            g.drawImage(SpriteManager.instance.getImage(42), iconX, iconY, 20);
        } else {
            g.drawImage(SpriteManager.instance.getImage(43), iconX + 1, iconY, 20);
        }

        if (this.menuIndex == 1) {
            g.drawImage(SpriteManager.instance.getImage(70), iconX, iconY + rowHeight, 20);
        } else {
            g.drawImage(SpriteManager.instance.getImage(71), iconX + 1, iconY + rowHeight, 20);
        }

        if (this.menuIndex == 2) {
            g.drawImage(SpriteManager.instance.getImage(54), iconX, iconY + (rowHeight << 1), 20);
        } else {
            g.drawImage(SpriteManager.instance.getImage(55), iconX + 1, iconY + (rowHeight << 1), 20);
        }

        if (this.menuIndex == 3) {
            g.drawImage(SpriteManager.instance.getImage(51), iconX, iconY + rowHeight * 3, 20);
        } else {
            g.drawImage(SpriteManager.instance.getImage(52), iconX + 1, iconY + rowHeight * 3, 20);
        }

        if (this.menuIndex == 4) {
            g.drawImage(SpriteManager.instance.getImage(44), iconX, iconY + (rowHeight << 2), 20);
        } else {
            g.drawImage(SpriteManager.instance.getImage(45), iconX + 1, iconY + (rowHeight << 2), 20);
        }

        if (this.menuIndex == 5) {
            g.drawImage(SpriteManager.instance.getImage(57), iconX, iconY + rowHeight * 5, 20);
        } else {
            g.drawImage(SpriteManager.instance.getImage(58), iconX + 1, iconY + rowHeight * 5, 20);
        }

        // Counts members up to the first null. setMembers packs the array, so this equals the
        // number of members; handleInput bounds its cursors with it.
        this.memberCount = 3;

        for (int i = 0; i < this.members.length; ++i) {
            if (this.members[i] == null) {
                this.memberCount = i;
                break;
            }
        }

        // While the page list has focus, the right side always shows the party cards, whatever
        // page is highlighted; the page's own content appears only once active is set.
        if (!this.active) {
            for (int i = 0; i < this.memberCount; ++i) {
                // Cards are 63 px tall and stacked 63 px apart. All are drawn highlighted because
                // no member is selected here.
                this.drawMemberCard(g, i, this.originX + (this.panelWidth >> 1) - 50, this.originY + 4 + i * 63, this.panelWidth - 30, 63, true);
            }

            g.setColor(2306890);
            // Separators under the first and second cards, at 67 and 130 px below originY.
            g.drawLine(this.originX + (this.panelWidth >> 1) - 51, this.originY + 4 + 62 + 1, this.originX + (this.panelWidth >> 1) - 50 + this.panelWidth - 30 - 6, this.originY + 4 + 62 + 1);
            g.drawLine(this.originX + (this.panelWidth >> 1) - 51, this.originY + 4 + 124 + 2, this.originX + (this.panelWidth >> 1) - 50 + this.panelWidth - 30 - 6, this.originY + 4 + 124 + 2);
            // A drawLine with equal endpoints plots one pixel. These twelve pixels form
            // three-pixel groups at the four corners of the card area.
            g.drawLine(this.originX + 33, this.originY + 4 + 1, this.originX + 33, this.originY + 4 + 1);
            g.drawLine(this.originX + 34, this.originY + 4 + 1, this.originX + 34, this.originY + 4 + 1);
            g.drawLine(this.originX + 33, this.originY + 4 + 2, this.originX + 33, this.originY + 4 + 2);
            g.drawLine(this.originX + this.panelWidth - 3, this.originY + 4 + 1, this.originX + this.panelWidth - 3, this.originY + 4 + 1);
            g.drawLine(this.originX + this.panelWidth - 2, this.originY + 4 + 1, this.originX + this.panelWidth - 2, this.originY + 4 + 1);
            g.drawLine(this.originX + this.panelWidth - 2, this.originY + 4 + 2, this.originX + this.panelWidth - 2, this.originY + 4 + 2);
            g.drawLine(this.originX + 33, this.originY + this.panelHeight - 2, this.originX + 33, this.originY + this.panelHeight - 2);
            g.drawLine(this.originX + 34, this.originY + this.panelHeight - 2, this.originX + 34, this.originY + this.panelHeight - 2);
            g.drawLine(this.originX + 33, this.originY + this.panelHeight - 3, this.originX + 33, this.originY + this.panelHeight - 3);
            g.drawLine(this.originX + this.panelWidth - 3, this.originY + this.panelHeight - 2, this.originX + this.panelWidth - 3, this.originY + this.panelHeight - 2);
            g.drawLine(this.originX + this.panelWidth - 2, this.originY + this.panelHeight - 2, this.originX + this.panelWidth - 2, this.originY + this.panelHeight - 2);
            g.drawLine(this.originX + this.panelWidth - 2, this.originY + this.panelHeight - 3, this.originX + this.panelWidth - 2, this.originY + this.panelHeight - 3);
            return;
        }

        switch (this.subState) {
            // Stats page: member tabs, the animated first sprite, then a stat grid plus gold.
            case 0: {
                if (this.members[0] != null) {
                    drawTab(g, this.members[0].getName(), this.originX + (this.panelWidth >> 1) - 40, this.originY + 6, this.partyIndex == 0);
                }

                if (this.members[1] != null) {
                    drawTab(g, this.members[1].getName(), this.originX + (this.panelWidth >> 1) - 40 + 40, this.originY + 6, this.partyIndex == 1);
                }

                if (this.members[2] != null) {
                    drawTab(g, this.members[2].getName(), this.originX + (this.panelWidth >> 1) - 40 + 80, this.originY + 6, this.partyIndex == 2);
                }

                g.setColor(5009296);
                g.drawLine(this.originX + (this.panelWidth >> 1) - 45, this.originY + 22, this.originX + this.panelWidth - 8, this.originY + 22);
                int boxX = this.originX + (this.panelWidth >> 1) - 40;
                int boxY = this.originY + 28;
                g.setColor(5009296);
                // Sprite box 32 by 55, smaller than the 36 by 70 box of the equipment views, with
                // the same corner-stub outline.
                g.fillRect(boxX, boxY, 32, 55);
                g.setColor(0);
                g.drawLine(boxX - 1, boxY - 1, boxX - 1, boxY + 55);
                g.drawLine(boxX + 32, boxY - 1, boxX + 32, boxY + 55);
                g.drawLine(boxX - 1, boxY - 1, boxX + 10, boxY - 1);
                g.drawLine(boxX + 32, boxY - 1, boxX + 32 - 10, boxY - 1);
                g.drawLine(boxX - 1, boxY + 55, boxX + 10, boxY + 55);
                g.drawLine(boxX + 32, boxY + 55, boxX + 32 - 10, boxY + 55);
                CharacterStats member = this.members[this.partyIndex];
                if (this.memberSprites[this.partyIndex][0] != null) {
                    this.memberSprites[this.partyIndex][0].update();
                    this.memberSprites[this.partyIndex][0].draw(g, GameWorld.instance.getMap().getScrollX() + this.originX + (this.panelWidth >> 1) - 23, GameWorld.instance.getMap().getScrollY() + this.originY + 74);
                }

                // Eight stat rows share the height: (196 - 25 - 5) / 8 = 20 px each, from originY
                // + 28.
                int statRow = (this.panelHeight - 25 - 5) / 8;
                int statY = this.originY + 28;
                int statX = this.originX + (this.panelWidth >> 1) - 5;
                // Rows 0 to 2 are in the column at statX. Rows 3 to 7 go in a column 35 px to the
                // left, and rows 4 to 6 also have a second column 25 px right of statX. Paired
                // values such as current/maximum use drawLabeledValue.
                g.drawImage(SpriteManager.instance.getImage(46), statX, statY, 20);
                // The separator is cut from source x 4 of image 38, where the other pages cut it
                // from source x 0.
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), statX + 26, statY + 2, 4, 0, 3, 9);
                this.drawLabeledValue(g, this.labelFont, member.getEnergy(), member.getLife(), statX + 30, statY + 2);
                g.drawImage(SpriteManager.instance.getImage(63), statX, statY + statRow, 20);
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), statX + 26, statY + 2 + statRow, 4, 0, 3, 9);
                this.drawLabeledValue(g, this.labelFont, member.getDefense(), member.getAttack(), statX + 30, statY + 2 + statRow);
                g.drawImage(SpriteManager.instance.getImage(27), statX, statY + (statRow << 1), 20);
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), statX + 26, statY + 2 + (statRow << 1), 4, 0, 3, 9);
                drawNumber(g, this.labelFont, member.getRank(), statX + 30, statY + 2 + (statRow << 1));
                g.drawImage(SpriteManager.instance.getImage(36), statX - 35, statY + statRow * 3, 20);
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), statX - 35 + 26, statY + 2 + statRow * 3, 4, 0, 3, 9);
                this.drawLabeledValue(g, this.labelFont, member.getStrength(), member.getSpeed(), statX - 35 + 30, statY + 2 + statRow * 3);
                g.drawImage(SpriteManager.instance.getImage(22), statX - 35, statY + (statRow << 2), 20);
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), statX - 35 + 26, statY + 2 + (statRow << 2), 4, 0, 3, 9);
                drawNumber(g, this.labelFont, member.getSpirit(), statX - 35 + 30, statY + 2 + (statRow << 2));
                g.drawImage(SpriteManager.instance.getImage(40), statX - 35, statY + statRow * 5, 20);
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), statX - 35 + 26, statY + 2 + statRow * 5, 4, 0, 3, 9);
                drawNumber(g, this.labelFont, member.getLuck(), statX - 35 + 30, statY + 2 + statRow * 5);
                g.drawImage(SpriteManager.instance.getImage(41), statX - 35, statY + statRow * 6, 20);
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), statX - 35 + 26, statY + 2 + statRow * 6, 4, 0, 3, 9);
                drawNumber(g, this.labelFont, member.getArmor(), statX - 35 + 30, statY + 2 + statRow * 6);
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(32), statX + 25, statY + (statRow << 2), 0, 0, 25, 13);
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), statX + 25 + 26, statY + 2 + (statRow << 2), 4, 0, 3, 9);
                drawNumber(g, this.labelFont, member.getAgility(), statX + 25 + 30, statY + 2 + (statRow << 2));
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(30), statX + 25, statY + statRow * 5, 0, 0, 25, 13);
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), statX + 25 + 26, statY + 2 + statRow * 5, 4, 0, 3, 9);
                drawNumber(g, this.labelFont, member.getVitality(), statX + 25 + 30, statY + 2 + statRow * 5);
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(47), statX + 25, statY + statRow * 6, 0, 0, 25, 13);
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), statX + 25 + 26, statY + 2 + statRow * 6, 4, 0, 3, 9);
                drawNumber(g, this.labelFont, member.getWisdom(), statX + 25 + 30, statY + 2 + statRow * 6);
                // The gold row goes last, at row 7 of the left column, 1 px lower than the other
                // values.
                g.drawImage(SpriteManager.instance.getImage(163), statX - 35, statY + statRow * 7, 20);
                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), statX - 9, statY + statRow * 7 + 2, 0, 0, 3, 9);
                drawNumber(g, this.labelFont, this.inventory.getGold(), statX - 5, statY + statRow * 7 + 3);
                break;
            }
            // Equipment page. actionMode 0 shows the slots with none highlighted, 1 highlights
            // slotIndex, 2 adds the action popup, 3 replaces the view with the candidate list, 4
            // shows an info box over the view.
            case 1:
                switch (this.actionMode) {
                    case 0: {
                        if (this.members[0] != null) {
                            drawTab(g, this.members[0].getName(), this.originX + (this.panelWidth >> 1) - 40, this.originY + 6, this.partyIndex == 0);
                        }

                        if (this.members[1] != null) {
                            drawTab(g, this.members[1].getName(), this.originX + (this.panelWidth >> 1) - 40 + 40, this.originY + 6, this.partyIndex == 1);
                        }

                        if (this.members[2] != null) {
                            drawTab(g, this.members[2].getName(), this.originX + (this.panelWidth >> 1) - 40 + 80, this.originY + 6, this.partyIndex == 2);
                        }

                        g.setColor(5009296);
                        g.drawLine(this.originX + (this.panelWidth >> 1) - 45, this.originY + 22, this.originX + this.panelWidth - 8, this.originY + 22);
                        int boxX = this.originX + (this.panelWidth >> 1) - 42;
                        int boxY = this.originY + 28;
                        g.setColor(5009296);
                        g.fillRect(boxX, boxY, 36, 70);
                        g.setColor(0);
                        g.drawLine(boxX - 1, boxY - 1, boxX - 1, boxY + 70);
                        g.drawLine(boxX + 36, boxY - 1, boxX + 36, boxY + 70);
                        g.drawLine(boxX - 1, boxY - 1, boxX + 10, boxY - 1);
                        g.drawLine(boxX + 36, boxY - 1, boxX + 36 - 10, boxY - 1);
                        g.drawLine(boxX - 1, boxY + 70, boxX + 10, boxY + 70);
                        g.drawLine(boxX + 36, boxY + 70, boxX + 36 - 10, boxY + 70);
                        CharacterStats member = this.members[this.partyIndex];
                        if (this.memberSprites[this.partyIndex][0] != null) {
                            this.memberSprites[this.partyIndex][1].update();
                            this.memberSprites[this.partyIndex][1].draw(g, GameWorld.instance.getMap().getScrollX() + this.originX + (this.panelWidth >> 1) - 24, GameWorld.instance.getMap().getScrollY() + this.originY + 86);
                        }

                        int slotHeight = (this.panelHeight - 22 - 30) / 6;
                        // Every slot is passed false, so nothing is highlighted until fire enters
                        // mode 1, where drawMemberDetail uses slotIndex.
                        drawSlot(g, SpriteManager.instance.getImage(112), 0, member.getEquipName0(), this.originX + (this.panelWidth >> 1), this.originY + 24, (this.panelWidth >> 1) - 6, slotHeight - 2, false);
                        drawSlot(g, SpriteManager.instance.getImage(112), 1, member.getEquipName1(), this.originX + (this.panelWidth >> 1), this.originY + 24 + slotHeight * 1, (this.panelWidth >> 1) - 6, slotHeight - 2, false);
                        drawSlot(g, SpriteManager.instance.getImage(112), 2, member.getEquipName2(), this.originX + (this.panelWidth >> 1), this.originY + 24 + slotHeight * 2, (this.panelWidth >> 1) - 6, slotHeight - 2, false);
                        drawSlot(g, SpriteManager.instance.getImage(112), 3, member.getEquipName3(), this.originX + (this.panelWidth >> 1), this.originY + 24 + slotHeight * 3, (this.panelWidth >> 1) - 6, slotHeight - 2, false);
                        drawSlot(g, SpriteManager.instance.getImage(112), 4, member.getEquipName4(), this.originX + (this.panelWidth >> 1) - 40, this.originY + 24 + slotHeight * 4, (this.panelWidth >> 1) - 6 + 40, slotHeight - 2, false);
                        drawSlot(g, SpriteManager.instance.getImage(112), 5, member.getEquipName5(), this.originX + (this.panelWidth >> 1) - 40, this.originY + 24 + slotHeight * 5, (this.panelWidth >> 1) - 6 + 40, slotHeight - 2, false);
                        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(32), this.originX + (this.panelWidth >> 1) - 40, this.originY + 24 + slotHeight * 6, 0, 14, 25, 13);
                        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), this.originX + (this.panelWidth >> 1) - 40 + 26, this.originY + 24 + slotHeight * 6 + 2, 0, 0, 3, 9);
                        drawNumber(g, this.labelFont, member.getAgility(), this.originX + (this.panelWidth >> 1) - 40 + 30, this.originY + 24 + slotHeight * 6 + 2);
                        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(30), this.originX + (this.panelWidth >> 1) + 25, this.originY + 24 + slotHeight * 6, 0, 14, 25, 13);
                        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), this.originX + (this.panelWidth >> 1) + 25 + 26, this.originY + 24 + slotHeight * 6 + 2, 0, 0, 3, 9);
                        drawNumber(g, this.labelFont, member.getVitality(), this.originX + (this.panelWidth >> 1) + 25 + 30, this.originY + 24 + slotHeight * 6 + 2);
                        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(47), this.originX + (this.panelWidth >> 1) - 40, this.originY + 24 + slotHeight * 6 + 13, 0, 14, 25, 13);
                        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(38), this.originX + (this.panelWidth >> 1) - 40 + 26, this.originY + 24 + slotHeight * 6 + 2 + 13, 0, 0, 3, 9);
                        drawNumber(g, this.labelFont, member.getWisdom(), this.originX + (this.panelWidth >> 1) - 40 + 30, this.originY + 24 + slotHeight * 6 + 2 + 13);
                        break;
                    }
                    case 1:
                        this.drawMemberDetail(g);
                        break;
                    case 2: {
                        this.drawMemberDetail(g);
                        // Popup height is 4 px plus one row per label. Shift binds looser than
                        // minus, so menuX is (screenWidth - 80) >> 1; a 240 px screen gives 80.
                        int menuHeight = 4 + (GameConfig.fontHeight + 1) * memberActionLabels.length;
                        int menuX = GameConfig.screenWidth - 80 >> 1;
                        int menuY = GameConfig.screenHeight - menuHeight >> 1;
                        drawFrame(g, menuX, menuY, 80, menuHeight);

                        for (int i = 0; i < memberActionLabels.length; ++i) {
                            // The highlight is three rounded bars offset 2, 1 and 0 px downward in
                            // different colors, which gives a stepped edge under the selected row.
                            if (this.itemCursor == i) {
                                g.setColor(2306890);
                                g.fillRoundRect(menuX + 4, menuY + (GameConfig.fontHeight + 1) * this.itemCursor + 2, 72, GameConfig.fontHeight + 1, 5, 5);
                                g.setColor(5009296);
                                g.fillRoundRect(menuX + 4, menuY + (GameConfig.fontHeight + 1) * this.itemCursor + 1, 72, GameConfig.fontHeight + 1, 5, 5);
                                g.setColor(7115958);
                                g.fillRoundRect(menuX + 4, menuY + (GameConfig.fontHeight + 1) * this.itemCursor, 72, GameConfig.fontHeight + 1, 5, 5);
                                g.setColor(16777215);
                            } else {
                                g.setColor(1985422);
                            }

                            // Anchor 17 is TOP|HCENTER; menuX + 40 is the middle of the 80 px
                            // frame, so labels are centered.
                            g.drawString(memberActionLabels[i], menuX + 40, menuY + 1 + (GameConfig.fontHeight + 1) * i, 17);
                        }
                        break;
                    }
                    case 3:
                        this.drawEquipCandidates(g);
                        break;
                    case 4: {
                        this.drawMemberDetail(g);
                        // Height covers the description lines, one blank row and the confirm label
                        // at row n + 1, plus 8 px; 3 lines with a 12 px font give 5 * 13 + 8 = 73.
                        int boxHeight = (this.textBox.size() + 2) * (GameConfig.fontHeight + 1) + 8;
                        int boxX = GameConfig.screenWidth - 130 >> 1;
                        int boxY = GameConfig.screenHeight - boxHeight >> 1;
                        drawFrame(g, boxX, boxY, 130, boxHeight);

                        for (int i = 0; i < this.textBox.size(); ++i) {
                            String line = (String)this.textBox.get(i);
                            if (i == 0) {
                                g.setColor(65535);
                            } else {
                                g.setColor(16777215);
                            }

                            g.drawString(line, boxX + 4, boxY + 4 + i * (GameConfig.fontHeight + 1), 20);
                        }

                        g.setColor(16776960);
                        // Centered at boxX + 65, the middle of the 130 px frame.
                        g.drawString("\u786e\u5b9a", boxX + 65, boxY + 4 + (this.textBox.size() + 1) * (GameConfig.fontHeight + 1), 17);
                        break;
                    }
                    default:
                        break;
                }
                break;
            // Items page: three category tabs, the item window for category partyIndex with
            // slotIndex as its top row, then the overlay for actionMode.
            case 2:
                // Category tabs are fixed images 23, 72 and 33, highlighted by partyIndex since
                // that is the category on this page.
                if (this.partyIndex == 0) {
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(23), this.originX + (this.panelWidth >> 1) - 40, this.originY + 6, 0, 0, 25, 13);
                } else {
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(23), this.originX + (this.panelWidth >> 1) - 40, this.originY + 6, 0, 14, 25, 13);
                }

                if (this.partyIndex == 1) {
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(72), this.originX + (this.panelWidth >> 1) - 40 + 40, this.originY + 6, 0, 0, 25, 13);
                } else {
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(72), this.originX + (this.panelWidth >> 1) - 40 + 40, this.originY + 6, 0, 14, 25, 13);
                }

                if (this.partyIndex == 2) {
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(33), this.originX + (this.panelWidth >> 1) - 40 + 80, this.originY + 6, 0, 0, 25, 13);
                } else {
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(33), this.originX + (this.panelWidth >> 1) - 40 + 80, this.originY + 6, 0, 14, 25, 13);
                }

                g.setColor(5009296);
                g.drawLine(this.originX + (this.panelWidth >> 1) - 45, this.originY + 22, this.originX + this.panelWidth - 8, this.originY + 22);
                this.drawItemList(g, this.partyIndex, this.slotIndex);
                switch (this.actionMode) {
                    // Mode 0 is plain list browsing; only the window and description are drawn.
                    case 0:
                        break;
                    case 1: {
                        int menuHeight = 4 + (GameConfig.fontHeight + 1) * itemActionLabels.length;
                        int menuX = GameConfig.screenWidth - 80 >> 1;
                        int menuY = GameConfig.screenHeight - menuHeight >> 1;
                        drawFrame(g, menuX, menuY, 80, menuHeight);

                        for (int i = 0; i < itemActionLabels.length; ++i) {
                            if (this.itemCursor == i) {
                                g.setColor(2306890);
                                g.fillRoundRect(menuX + 4, menuY + (GameConfig.fontHeight + 1) * this.itemCursor + 2, 72, GameConfig.fontHeight + 1, 5, 5);
                                g.setColor(5009296);
                                g.fillRoundRect(menuX + 4, menuY + (GameConfig.fontHeight + 1) * this.itemCursor + 1, 72, GameConfig.fontHeight + 1, 5, 5);
                                g.setColor(7115958);
                                g.fillRoundRect(menuX + 4, menuY + (GameConfig.fontHeight + 1) * this.itemCursor, 72, GameConfig.fontHeight + 1, 5, 5);
                                g.setColor(16777215);
                            } else {
                                g.setColor(1985422);
                            }

                            g.drawString(itemActionLabels[i], menuX + 40, menuY + 1 + (GameConfig.fontHeight + 1) * i, 17);
                        }
                        break;
                    }
                    case 2: {
                        int menuHeight = 4 + (GameConfig.fontHeight + 1) * equipActionLabels.length;
                        int menuX = GameConfig.screenWidth - 80 >> 1;
                        int menuY = GameConfig.screenHeight - menuHeight >> 1;
                        drawFrame(g, menuX, menuY, 80, menuHeight);

                        for (int i = 0; i < equipActionLabels.length; ++i) {
                            if (this.itemCursor == i) {
                                g.setColor(2306890);
                                g.fillRoundRect(menuX + 4, menuY + (GameConfig.fontHeight + 1) * this.itemCursor + 2, 72, GameConfig.fontHeight + 1, 5, 5);
                                g.setColor(5009296);
                                g.fillRoundRect(menuX + 4, menuY + (GameConfig.fontHeight + 1) * this.itemCursor + 1, 72, GameConfig.fontHeight + 1, 5, 5);
                                g.setColor(7115958);
                                g.fillRoundRect(menuX + 4, menuY + (GameConfig.fontHeight + 1) * this.itemCursor, 72, GameConfig.fontHeight + 1, 5, 5);
                                g.setColor(16777215);
                            } else {
                                g.setColor(1985422);
                            }

                            g.drawString(equipActionLabels[i], menuX + 40, menuY + 1 + (GameConfig.fontHeight + 1) * i, 17);
                        }
                        break;
                    }
                    case 3:
                        // Redraws the background image from source x 32 across the right side,
                        // covering the list, then shows the party cards with the card at
                        // targetIndex highlighted as the use target.
                        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(79), this.originX + 32, this.originY, 32, 0, SpriteManager.instance.getImage(79).getWidth() - 32, SpriteManager.instance.getImage(79).getHeight());

                        for (int i = 0; i < this.memberCount; ++i) {
                            this.drawMemberCard(g, i, this.originX + (this.panelWidth >> 1) - 50, this.originY + 4 + i * 63, this.panelWidth - 30, 63, this.targetIndex == i);
                        }
                        g.setColor(2306890);
                        g.drawLine(this.originX + (this.panelWidth >> 1) - 51, this.originY + 4 + 62 + 1, this.originX + (this.panelWidth >> 1) - 50 + this.panelWidth - 30 - 6, this.originY + 4 + 62 + 1);
                        g.drawLine(this.originX + (this.panelWidth >> 1) - 51, this.originY + 4 + 124 + 2, this.originX + (this.panelWidth >> 1) - 50 + this.panelWidth - 30 - 6, this.originY + 4 + 124 + 2);
                        g.drawLine(this.originX + 33, this.originY + 4 + 1, this.originX + 33, this.originY + 4 + 1);
                        g.drawLine(this.originX + 34, this.originY + 4 + 1, this.originX + 34, this.originY + 4 + 1);
                        g.drawLine(this.originX + 33, this.originY + 4 + 2, this.originX + 33, this.originY + 4 + 2);
                        g.drawLine(this.originX + this.panelWidth - 3, this.originY + 4 + 1, this.originX + this.panelWidth - 3, this.originY + 4 + 1);
                        g.drawLine(this.originX + this.panelWidth - 2, this.originY + 4 + 1, this.originX + this.panelWidth - 2, this.originY + 4 + 1);
                        g.drawLine(this.originX + this.panelWidth - 2, this.originY + 4 + 2, this.originX + this.panelWidth - 2, this.originY + 4 + 2);
                        g.drawLine(this.originX + 33, this.originY + this.panelHeight - 2, this.originX + 33, this.originY + this.panelHeight - 2);
                        g.drawLine(this.originX + 34, this.originY + this.panelHeight - 2, this.originX + 34, this.originY + this.panelHeight - 2);
                        g.drawLine(this.originX + 33, this.originY + this.panelHeight - 3, this.originX + 33, this.originY + this.panelHeight - 3);
                        g.drawLine(this.originX + this.panelWidth - 3, this.originY + this.panelHeight - 2, this.originX + this.panelWidth - 3, this.originY + this.panelHeight - 2);
                        g.drawLine(this.originX + this.panelWidth - 2, this.originY + this.panelHeight - 2, this.originX + this.panelWidth - 2, this.originY + this.panelHeight - 2);
                        g.drawLine(this.originX + this.panelWidth - 2, this.originY + this.panelHeight - 3, this.originX + this.panelWidth - 2, this.originY + this.panelHeight - 3);
                        break;
                    case 4: {
                        // One row per member plus a final back row, at index memberCount, which
                        // targetIndex may also point to.
                        int menuHeight = 4 + (GameConfig.fontHeight + 1) * (this.memberCount + 1);
                        int menuX = GameConfig.screenWidth - 80 >> 1;
                        int menuY = GameConfig.screenHeight - menuHeight >> 1;
                        drawFrame(g, menuX, menuY, 80, menuHeight);

                        for (int i = 0; i < this.memberCount; ++i) {
                            if (this.targetIndex == i) {
                                g.setColor(2306890);
                                g.fillRoundRect(menuX + 4, menuY + (GameConfig.fontHeight + 1) * this.targetIndex + 2, 72, GameConfig.fontHeight + 1, 5, 5);
                                g.setColor(5009296);
                                g.fillRoundRect(menuX + 4, menuY + (GameConfig.fontHeight + 1) * this.targetIndex + 1, 72, GameConfig.fontHeight + 1, 5, 5);
                                g.setColor(7115958);
                                g.fillRoundRect(menuX + 4, menuY + (GameConfig.fontHeight + 1) * this.targetIndex, 72, GameConfig.fontHeight + 1, 5, 5);
                                g.setColor(16777215);
                            } else {
                                g.setColor(1985422);
                            }

                            g.drawString(this.members[i].getName(), menuX + 40, menuY + 1 + (GameConfig.fontHeight + 1) * i, 17);
                        }

                        // The back row gets the same three-bar highlight when targetIndex equals
                        // memberCount; its label is drawn in a fixed color afterwards.
                        if (this.targetIndex == this.memberCount) {
                            g.setColor(2306890);
                            g.fillRoundRect(menuX + 4, menuY + (GameConfig.fontHeight + 1) * this.targetIndex + 2, 72, GameConfig.fontHeight + 1, 5, 5);
                            g.setColor(5009296);
                            g.fillRoundRect(menuX + 4, menuY + (GameConfig.fontHeight + 1) * this.targetIndex + 1, 72, GameConfig.fontHeight + 1, 5, 5);
                            g.setColor(7115958);
                            g.fillRoundRect(menuX + 4, menuY + (GameConfig.fontHeight + 1) * this.targetIndex, 72, GameConfig.fontHeight + 1, 5, 5);
                        }

                        g.setColor(16777215);
                        g.drawString("\u8fd4\u56de", menuX + 40, menuY + 1 + (GameConfig.fontHeight + 1) * this.memberCount, 17);
                        break;
                    }
                    case 5: {
                        // 144 px wide at the default panel width, centered on the screen like the
                        // other dialogs.
                        int boxWidth = this.panelWidth - 24;
                        // Question lines come first, then the confirm options that confirmCursor
                        // moves over.
                        int boxHeight = 4 + (GameConfig.fontHeight + 1) * (this.textBox.size() + confirmLabels.length);
                        int boxX = GameConfig.screenWidth - boxWidth >> 1;
                        int boxY = GameConfig.screenHeight - boxHeight >> 1;
                        drawFrame(g, boxX, boxY, boxWidth, boxHeight);
                        g.setColor(16777215);
                        for (int i = 0; i < this.textBox.size(); ++i) {
                            g.drawString((String)this.textBox.get(i), boxX + 4, boxY + 2 + (GameConfig.fontHeight + 1) * i, 20);
                        }
                        for (int i = 0; i < confirmLabels.length; ++i) {
                            if (this.confirmCursor == i) {
                                g.setColor(2306890);
                                g.fillRoundRect(boxX + 4, boxY + (GameConfig.fontHeight + 1) * (this.confirmCursor + this.textBox.size()) + 2, boxWidth - 8, GameConfig.fontHeight + 1, 5, 5);
                                g.setColor(5009296);
                                g.fillRoundRect(boxX + 4, boxY + (GameConfig.fontHeight + 1) * (this.confirmCursor + this.textBox.size()) + 1, boxWidth - 8, GameConfig.fontHeight + 1, 5, 5);
                                g.setColor(7115958);
                                g.fillRoundRect(boxX + 4, boxY + (GameConfig.fontHeight + 1) * (this.confirmCursor + this.textBox.size()), boxWidth - 8, GameConfig.fontHeight + 1, 5, 5);
                                g.setColor(16777215);
                            } else {
                                g.setColor(1985422);
                            }

                            g.drawString(confirmLabels[i], boxX + 4, boxY + 2 + (GameConfig.fontHeight + 1) * (i + this.textBox.size()), 20);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            // Skills page: member tabs, then two windows for the skill picture and its
            // description. actionMode 0 previews skill 0, 1 shows skill slotIndex, and 2 to 5 play
            // a slide animation between skills.
            case 3: {
                if (this.members[0] != null) {
                    drawTab(g, this.members[0].getName(), this.originX + (this.panelWidth >> 1) - 40, this.originY + 6, this.partyIndex == 0);
                }

                if (this.members[1] != null) {
                    drawTab(g, this.members[1].getName(), this.originX + (this.panelWidth >> 1) - 40 + 40, this.originY + 6, this.partyIndex == 1);
                }

                if (this.members[2] != null) {
                    drawTab(g, this.members[2].getName(), this.originX + (this.panelWidth >> 1) - 40 + 80, this.originY + 6, this.partyIndex == 2);
                }

                g.setColor(5009296);
                g.drawLine(this.originX + (this.panelWidth >> 1) - 45, this.originY + 22, this.originX + this.panelWidth - 8, this.originY + 22);
                // Image 99 is drawn first, then the picture window and a description window in a
                // second color.
                g.drawImage(SpriteManager.instance.getImage(99), this.originX + 38, this.originY + 26, 20);
                drawWindow(g, this.originX + 44 - 2, this.originY + 50 - 2, 117, 64, 2306890);
                drawWindow(g, this.originX + 50 - 2, this.originY + 120 - 2, 105, 53, 5009296);
                Skill entry;
                int titleX = this.originX + 105;
                int titleY = this.originY + 28;
                int pictureX = this.originX + 54;
                int pictureY = this.originY + 55;
                int imageX = this.originX + 70;
                int imageY = this.originY + 65;
                switch (this.actionMode) {
                    // Preview of the member's first skill with the plain icon row; a member
                    // without skills gets empty windows.
                    case 0:
                        if ((entry = this.members[this.partyIndex].getSkill(0)) != null) {
                            drawIcon(g, SpriteManager.instance.getImage(entry.getIcon()), titleX, titleY, false);
                            drawLevelIcon(g, 0, this.originX + 41, titleY - 1);
                            g.drawImage(SpriteManager.instance.getImage(88), pictureX, pictureY, 20);
                            g.drawImage(SpriteManager.instance.getImage(entry.getImageId()), imageX - 2, imageY - 2, 20);
                        }
                        break;
                    case 1:
                        if ((entry = this.members[this.partyIndex].getSkill(this.slotIndex)) != null) {
                            drawIcon(g, SpriteManager.instance.getImage(entry.getIcon()), titleX, titleY, true);
                            drawLevelIcon(g, 0, this.originX + 41, titleY - 1);
                            g.drawImage(SpriteManager.instance.getImage(88), pictureX, pictureY, 20);
                            g.drawImage(SpriteManager.instance.getImage(entry.getImageId()), imageX - 2, imageY - 2, 20);
                            int descX = this.originX + 50;
                            int descY = this.originY + 120;
                            // Clip to the description window's interior (102 by 48) so the
                            // scrolling lines stay inside it.
                            g.setClip(descX, descY + 2, 102, 48);

                            for (int i = 0; i < this.textBox.size(); ++i) {
                                g.setColor(16777215);
                                g.drawString((String)this.textBox.get(i), descX + 2, descY + 2 + this.scrollTimer + (GameConfig.fontHeight + 1) * i, 20);
                            }

                            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                            --this.scrollTimer;
                            if (this.scrollTimer < -(this.textBox.size() * (GameConfig.fontHeight + 1))) {
                                // Same scroll wrap as the item page, but it restarts 54 px down,
                                // just below this 48 px area.
                                this.scrollTimer = 54;
                            }

                            int starX = this.originX + 55;
                            int starY = this.originY + 176;

                            // Five star slots 16 px apart: a filled star (image 106) for each
                            // level below getLevel, an empty one (image 105) for the rest.
                            for (int i = 0; i < 5; ++i) {
                                if (entry.getLevel() > i) {
                                    g.drawImage(SpriteManager.instance.getImage(106), starX + (i << 4), starY, 20);
                                } else {
                                    g.drawImage(SpriteManager.instance.getImage(105), starX + (i << 4), starY, 20);
                                }
                            }

                            // Counter shown as position/total: slotIndex + 1 over getSkillCount,
                            // in valueFont.
                            this.drawLabeledValue(g, this.valueFont, this.slotIndex + 1, this.members[this.partyIndex].getSkillCount(), this.originX + 145, this.originY + 182);
                        }
                        break;
                    case 2:
                        // slide to the previous entry
                        entry = this.members[this.partyIndex].getSkill(this.slotIndex);
                        // The animation advances once per paint, so its speed follows the frame
                        // rate. The picture clip shrinks as 94 - 7 * offset: 87 px at offset 1 and
                        // 24 px at offset 10. The level icon frame, offset >> 2, goes from 0 to 2.
                        ++this.scrollOffset;
                        // At offset 11 the shrink half ends: slotIndex steps back, the new skill's
                        // description replaces textBox, and mode 3 takes over from the next paint.
                        // This frame still draws the picture clipped to 17 px.
                        if (this.scrollOffset > 10) {
                            this.actionMode = 3;
                            --this.slotIndex;
                            if ((entry = this.members[this.partyIndex].getSkill(this.slotIndex)) != null) {
                                this.textBox.clear();
                                entry.appendDescription(this.textBox, 94);
                                this.scrollTimer = 30;
                            }
                        }

                        drawIcon(g, SpriteManager.instance.getImage(entry.getIcon()), titleX, titleY, true);
                        drawLevelIcon(g, this.scrollOffset >> 2, this.originX + 41, titleY - 1);
                        g.setClip(pictureX, pictureY, 94 - 7 * this.scrollOffset, 52);
                        g.drawImage(SpriteManager.instance.getImage(88), pictureX, pictureY, 20);
                        g.drawImage(SpriteManager.instance.getImage(entry.getImageId()), imageX - 2, imageY - 2, 20);
                        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        // A 10 px strip from the right edge of image 88 (columns 84 to 93) is
                        // drawn at the clip boundary, so a border moves with the edge.
                        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(88), pictureX + 94 - 7 * this.scrollOffset, pictureY, 84, 0, 10, SpriteManager.instance.getImage(88).getHeight());
                        break;
                    case 3:
                        entry = this.members[this.partyIndex].getSkill(this.slotIndex);
                        // Second half: the clip grows as 7 * (offset - 10), from 14 px at offset
                        // 12 to 70 px at offset 20. At 21 it returns to mode 1, which draws the
                        // picture unclipped.
                        ++this.scrollOffset;
                        if (this.scrollOffset > 20) {
                            this.actionMode = 1;
                        }

                        drawIcon(g, SpriteManager.instance.getImage(entry.getIcon()), titleX, titleY, true);
                        // Level frame (offset >> 2) - 1 continues the sequence: offset 12 gives 2
                        // and offset 20 gives 4.
                        drawLevelIcon(g, (this.scrollOffset >> 2) - 1, this.originX + 41, titleY - 1);
                        g.setClip(pictureX, pictureY, 7 * (this.scrollOffset - 10), 52);
                        g.drawImage(SpriteManager.instance.getImage(88), pictureX, pictureY, 20);
                        g.drawImage(SpriteManager.instance.getImage(entry.getImageId()), imageX - 2, imageY - 2, 20);
                        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(88), pictureX + 7 * (this.scrollOffset - 10), pictureY, 84, 0, 10, SpriteManager.instance.getImage(88).getHeight());
                        break;
                    case 4:
                        // slide to the next entry
                        entry = this.members[this.partyIndex].getSkill(this.slotIndex);
                        // Same shrink timing as mode 2, but the switch at offset 11 steps
                        // slotIndex forward and goes to mode 5.
                        ++this.scrollOffset;
                        if (this.scrollOffset > 10) {
                            this.actionMode = 5;
                            ++this.slotIndex;
                            if ((entry = this.members[this.partyIndex].getSkill(this.slotIndex)) != null) {
                                this.textBox.clear();
                                entry.appendDescription(this.textBox, 94);
                                this.scrollTimer = 30;
                            }
                        }

                        drawIcon(g, SpriteManager.instance.getImage(entry.getIcon()), titleX, titleY, true);
                        // The level frames run in reverse: 4 - (offset >> 2) gives 4 at offset 1
                        // and 2 at offset 10.
                        drawLevelIcon(g, 4 - (this.scrollOffset >> 2), this.originX + 41, titleY - 1);
                        g.setClip(pictureX, pictureY, 94 - 7 * this.scrollOffset, 52);
                        g.drawImage(SpriteManager.instance.getImage(88), pictureX, pictureY, 20);
                        g.drawImage(SpriteManager.instance.getImage(entry.getImageId()), imageX - 2, imageY - 2, 20);
                        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(88), pictureX + 94 - 7 * this.scrollOffset, pictureY, 84, 0, 10, SpriteManager.instance.getImage(88).getHeight());
                        break;
                    case 5:
                        entry = this.members[this.partyIndex].getSkill(this.slotIndex);
                        ++this.scrollOffset;
                        if (this.scrollOffset > 20) {
                            this.actionMode = 1;
                        }

                        drawIcon(g, SpriteManager.instance.getImage(entry.getIcon()), titleX, titleY, true);
                        // Continues the reverse sequence: offset 12 gives 4 - 2 = 2 and offset 20
                        // gives 0.
                        drawLevelIcon(g, 4 - ((this.scrollOffset >> 2) - 1), this.originX + 41, titleY - 1);
                        g.setClip(pictureX, pictureY, 7 * (this.scrollOffset - 10), 52);
                        g.drawImage(SpriteManager.instance.getImage(88), pictureX, pictureY, 20);
                        g.drawImage(SpriteManager.instance.getImage(entry.getImageId()), imageX - 2, imageY - 2, 20);
                        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(88), pictureX + 7 * (this.scrollOffset - 10), pictureY, 84, 0, 10, SpriteManager.instance.getImage(88).getHeight());
                        break;
                    default:
                        break;
                }
                break;
            }
            // Page with two stacked lists from TriStateSet: getMarked entries named by ENTRY_NAMES
            // in the upper window, and getSelected entries named by SHORT_TEXTS in the lower one.
            // partyIndex is one cursor across both; values at or past the upper list's size fall
            // in the lower list.
            case 4: {
                g.drawImage(SpriteManager.instance.getImage(73), this.originX + (this.panelWidth >> 1) + 14, this.originY + 6, 17);
                g.setColor(5009296);
                g.drawLine(this.originX + (this.panelWidth >> 1) - 45, this.originY + 22, this.originX + this.panelWidth - 8, this.originY + 22);
                // Upper window: 114 by 55 at originY + 34, under the first header image and
                // divider.
                drawWindow(g, this.originX + 43, this.originY + 34, 114, 55, 2306890);
                int lineX = this.originX + 32;
                int lineY = this.originY + 98;
                g.setColor(2306890);
                g.drawLine(lineX, lineY, this.originX + this.panelWidth - 2, lineY);
                g.drawLine(lineX, lineY + 2, this.originX + this.panelWidth - 2, lineY + 2);
                g.drawImage(SpriteManager.instance.getImage(69), this.originX + (this.panelWidth >> 1) + 14, this.originY + 106, 17);
                int dividerY = this.originY + 121;
                g.setColor(5009296);
                g.drawLine(this.originX + (this.panelWidth >> 1) - 45, dividerY, this.originX + this.panelWidth - 8, dividerY);
                // Lower window, the same size, at originY + 130, below a double rule and the
                // second header.
                drawWindow(g, this.originX + 43, this.originY + 130, 114, 55, 2306890);
                IntList marked = TriStateSet.instance.getMarked();
                IntList selected = TriStateSet.instance.getSelected();
                int markedScroll = 0;
                int markedX = this.originX + 43;
                int markedY = this.originY + 34;
                // scroll the upper list until the cursor row is visible
                if (this.partyIndex < marked.size()) {
                    // Rows are fontHeight + 4 apart, and the scroll grows a row at a time until
                    // the cursor row's bottom is at most 50 px down. A 12 px font gives 16 px
                    // rows; cursor 3 ends at 64, which exceeds 50, so one step gives a scroll of
                    // 16 and a bottom of 48.
                    for (; (this.partyIndex + 1) * (GameConfig.fontHeight + 4) - markedScroll > 50; markedScroll += GameConfig.fontHeight + 4) {
                    }
                }

                // Clipped to 114 by 53 so scrolled rows stay inside the window.
                g.setClip(markedX, markedY, 114, 53);
                for (int i = 0; i < marked.size(); ++i) {
                    if (this.partyIndex == i) {
                        g.setColor(9488120);
                    } else {
                        g.setColor(5009296);
                    }

                    g.fillRoundRect(markedX + 3, markedY + (GameConfig.fontHeight + 4) * i + 4 - markedScroll, 109, GameConfig.fontHeight + 2, 5, 5);
                    if (this.partyIndex == i) {
                        g.setColor(1985422);
                    } else {
                        g.setColor(16777215);
                    }

                    // Each marked value indexes ENTRY_NAMES, so getMarked must hold valid indexes
                    // into that array.
                    g.drawString(TriStateSet.ENTRY_NAMES[marked.get(i)], markedX + 5, markedY + (GameConfig.fontHeight + 4) * i + 6 - markedScroll, 20);
                }

                int selectedX = this.originX + 43;
                int selectedY = this.originY + 130;
                int selectedScroll = 0;
                // scroll the lower list until the cursor row is visible
                if (this.partyIndex >= marked.size()) {
                    // Same visibility loop for the lower list, using the cursor's position within
                    // it.
                    for (; (this.partyIndex - marked.size() + 1) * (GameConfig.fontHeight + 4) - selectedScroll > 50; selectedScroll += GameConfig.fontHeight + 4) {
                    }
                }

                g.setClip(selectedX, selectedY, 114, 53);
                for (int i = 0; i < selected.size(); ++i) {
                    // Negative while the cursor is in the upper list, so no lower row is
                    // highlighted then.
                    if (this.partyIndex - marked.size() == i) {
                        g.setColor(9488120);
                    } else {
                        g.setColor(5009296);
                    }

                    g.fillRoundRect(selectedX + 3, selectedY + (GameConfig.fontHeight + 4) * i + 4 - selectedScroll, 109, GameConfig.fontHeight + 2, 5, 5);
                    if (this.partyIndex - marked.size() == i) {
                        g.setColor(1985422);
                    } else {
                        g.setColor(16777215);
                    }

                    // Selected values index SHORT_TEXTS; handleInput shows LONG_TEXTS for the same
                    // value.
                    g.drawString(TriStateSet.SHORT_TEXTS[selected.get(i)], selectedX + 5, selectedY + (GameConfig.fontHeight + 4) * i + 6 - selectedScroll, 20);
                }

                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                switch (this.actionMode) {
                    case 0:
                        break;
                    // Mode 1 shows the wrapped text built by handleInput in a frame 122 px wide.
                    case 1: {
                        int boxX = this.originX + 32;
                        int boxHeight = this.textBox.size() * (GameConfig.fontHeight + 1) + 8;
                        int boxY = GameConfig.screenHeight - boxHeight >> 1;
                        drawFrame(g, boxX, boxY, 122, boxHeight);
                        g.setColor(16777215);

                        for (int i = 0; i < this.textBox.size(); ++i) {
                            g.drawString((String)this.textBox.get(i), boxX + 2, boxY + 4 + i * (GameConfig.fontHeight + 1), 20);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Page with three fixed option images stacked 35 px apart, for the save, music and
            // exit actions in handleInput.
            case 5: {
                g.drawImage(SpriteManager.instance.getImage(59), this.originX + (this.panelWidth >> 1) + 14, this.originY + 6, 17);
                g.setColor(5009296);
                g.drawLine(this.originX + (this.panelWidth >> 1) - 45, this.originY + 22, this.originX + this.panelWidth - 8, this.originY + 22);
                int width = SpriteManager.instance.getImage(24).getWidth();
                int height = SpriteManager.instance.getImage(24).getHeight();
                // Each option image holds two halves: the lower half is drawn when the row is
                // selected, the upper half otherwise.
                if (this.partyIndex == 0) {
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(24), this.originX + (this.panelWidth >> 1) + 15 - (width >> 1), this.originY + 55, 0, height >> 1, width, height >> 1);
                } else {
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(24), this.originX + (this.panelWidth >> 1) + 15 - (width >> 1), this.originY + 55, 0, 0, width, height >> 1);
                }

                width = SpriteManager.instance.getImage(62).getWidth();
                height = SpriteManager.instance.getImage(62).getHeight();
                if (this.partyIndex == 1) {
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(62), this.originX + (this.panelWidth >> 1) + 15 - (width >> 1), this.originY + 90, 0, height >> 1, width, height >> 1);
                } else {
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(62), this.originX + (this.panelWidth >> 1) + 15 - (width >> 1), this.originY + 90, 0, 0, width, height >> 1);
                }

                width = SpriteManager.instance.getImage(31).getWidth();
                height = SpriteManager.instance.getImage(31).getHeight();
                if (this.partyIndex == 2) {
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(31), this.originX + (this.panelWidth >> 1) + 15 - (width >> 1), this.originY + 125, 0, height >> 1, width, height >> 1);
                } else {
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(31), this.originX + (this.panelWidth >> 1) + 15 - (width >> 1), this.originY + 125, 0, 0, width, height >> 1);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called on entering any page. It zeroes every cursor, actionMode and scrollOffset, and
     * empties textBox. scrollTimer, equipCandidates, active and memberCount are left untouched.
     */
    private void resetCursor() {
        this.partyIndex = 0;
        this.slotIndex = 0;
        this.itemCursor = 0;
        this.targetIndex = 0;
        this.confirmCursor = 0;
        this.actionMode = 0;
        this.scrollOffset = 0;
        this.textBox.clear();
    }

    /**
     * Appends the description of the entry at slotIndex + scrollOffset. Category 1 (partyIndex 1)
     * holds Equipment and the other categories hold Item, so the cast depends on the category.
     * Does nothing for an empty list. Callers clear textBox first.
     */
    private void showItemInfo(ObjectList list) {
        if (list.size() > 0) {
            if (this.partyIndex == 1) {
                Equipment equip;
                // The entry index is window top plus cursor offset, the same sum handleInput uses.
                // The wrap width panelWidth - 56 = 112 matches the description box.
                if ((equip = (Equipment)list.get(this.slotIndex + this.scrollOffset)) != null) {
                    equip.appendDescription(this.textBox, this.panelWidth - 48 - 8);
                    this.scrollTimer = 30;
                }
            } else {
                Item item;
                if ((item = (Item)list.get(this.slotIndex + this.scrollOffset)) != null) {
                    item.appendDescription(this.textBox, this.panelWidth - 48 - 8);
                    this.scrollTimer = 30;
                }
            }
        }

    }

    /**
     * Fills textBox with a question naming the old and new equipment, followed by one line per
     * bonus that would change. Example: old life bonus 10 and new 25 give lifeDiff 15, so a member
     * with getLife 200 gets the life label followed by 200->215.
     */
    private void showEquipChange(Equipment newEquip) {
        this.textBox.clear();
        // The member is members[targetIndex], the one chosen in page 2 mode 4, and the old item is
        // whatever that member has in the new item's slot.
        Equipment oldEquip = this.members[this.targetIndex].getEquip(newEquip.getSlot());
        int lifeDiff;
        int spiritDiff;
        int attackDiff;
        int defenseDiff;
        int speedDiff;
        if (oldEquip != null) {
            // The question is wrapped to panelWidth - 28 = 140 px, inside the 144 px confirmation
            // box.
            GameUtil.splitTextToLines(oldEquip.getName() + "->" + newEquip.getName() + "\uff1f", this.panelWidth - 28, this.textBox);
            lifeDiff = newEquip.getLifeBonus() - oldEquip.getLifeBonus();
            spiritDiff = newEquip.getSpiritBonus() - oldEquip.getSpiritBonus();
            attackDiff = newEquip.getAttackBonus() - oldEquip.getAttackBonus();
            defenseDiff = newEquip.getDefenseBonus() - oldEquip.getDefenseBonus();
            speedDiff = newEquip.getSpeedBonus() - oldEquip.getSpeedBonus();
        } else {
            GameUtil.splitTextToLines("\u88c5\u5907" + newEquip.getName() + "\uff1f", this.panelWidth - 28, this.textBox);
            // With nothing equipped in that slot, each difference is the new item's full bonus.
            lifeDiff = newEquip.getLifeBonus();
            spiritDiff = newEquip.getSpiritBonus();
            attackDiff = newEquip.getAttackBonus();
            defenseDiff = newEquip.getDefenseBonus();
            speedDiff = newEquip.getSpeedBonus();
        }

        // Unchanged stats add no line, so an item with equal bonuses leaves only the question.
        // Each bonus is paired with a stat getter: life bonus with getLife, spirit with getAttack,
        // attack with getAgility, defense with getVitality, speed with getWisdom.
        if (lifeDiff != 0) {
            this.textBox.add("\u751f\u547d\u4e0a\u9650" + this.members[this.targetIndex].getLife() + "->" + (this.members[this.targetIndex].getLife() + lifeDiff));
        }

        if (spiritDiff != 0) {
            this.textBox.add("\u5143\u6c14\u4e0a\u9650" + this.members[this.targetIndex].getAttack() + "->" + (this.members[this.targetIndex].getAttack() + spiritDiff));
        }

        if (attackDiff != 0) {
            this.textBox.add("\u653b\u51fb" + this.members[this.targetIndex].getAgility() + "->" + (this.members[this.targetIndex].getAgility() + attackDiff));
        }

        if (defenseDiff != 0) {
            this.textBox.add("\u9632\u5fa1" + this.members[this.targetIndex].getVitality() + "->" + (this.members[this.targetIndex].getVitality() + defenseDiff));
        }

        if (speedDiff != 0) {
            this.textBox.add("\u901f\u5ea6" + this.members[this.targetIndex].getWisdom() + "->" + (this.members[this.targetIndex].getWisdom() + speedDiff));
        }

    }

    /**
     * Returns true only when the menu is closed (state 2). In that case nothing is drawn, so the
     * caller can go back to its own screen.
     */
    public final boolean render(Graphics g) {
        switch (this.state) {
        case 0:
            g.drawImage(SpriteManager.instance.getImage(79), this.originX, this.originY, 20);
            break;
        case 1:
            this.paintMenu(g);
            break;
        case 2:
            return true;
        }

        return false;
    }

    /**
     * Same closed test as render and handleInput, without drawing or reading input.
     */
    public final boolean isClosed() {
        switch (this.state) {
        case 2:
            return true;
        default:
            return false;
        }
    }

    /**
     * Handles one step of input and returns true when closed. Each key is tested through a
     * GameConfig.consume call; in the chained if-else tests, a later key is checked only when
     * every earlier call returned false, so the order of the chain decides which key wins.
     */
    public final boolean handleInput() {
        switch (this.state) {
        case 0:
            // State 0 only listens for cancel, which closes the menu.
            if (!this.active && GameConfig.consumeCancelMask()) {
                this.setState((byte)2);
            }
            break;
        case 1:
            // Cancel with the page list focused closes the menu. The rest of this call still runs,
            // using the subState left unchanged by setState.
            if (!this.active && GameConfig.consumeCancelMask()) {
                this.setState((byte)2);
            }

            if (!this.active) {
                if (GameConfig.consumeDownPressed()) {
                    // Moving the icon cursor also changes subState right away, so the highlighted
                    // page becomes the one that fire will enter.
                    if (this.menuIndex < mainMenuLabels.length - 1) {
                        ++this.menuIndex;
                    }

                    this.subState = this.menuIndex;
                } else if (GameConfig.consumeUpPressed()) {
                    if (this.menuIndex > 0) {
                        --this.menuIndex;
                    }

                    this.subState = this.menuIndex;
                }
            }

            switch (this.subState) {
            case 0:
                if (this.active) {
                    // On the stats page, up and down are read and ignored; only left, right and
                    // cancel change anything.
                    if (!GameConfig.consumeDownPressed() && !GameConfig.consumeUpPressed()) {
                        if (GameConfig.consumeRightPressed()) {
                            // Tabs are limited to members present at the last paint through
                            // memberCount.
                            if (this.partyIndex < this.memberCount - 1) {
                                ++this.partyIndex;
                            }
                        } else if (GameConfig.consumeLeftPressed()) {
                            if (this.partyIndex > 0) {
                                --this.partyIndex;
                            }
                        } else if (!GameConfig.consumeFirePressed() && GameConfig.consumeCancelMask() && this.active) {
                            this.active = !this.active;
                        }
                    }
                } else if (GameConfig.consumeFirePressed() && !this.active) {
                    this.resetCursor();
                    this.active = !this.active;
                }
                break;
            case 1:
                if (this.active) {
                    switch (this.actionMode) {
                    case 0:
                        if (!GameConfig.consumeDownPressed() && !GameConfig.consumeUpPressed()) {
                            if (GameConfig.consumeRightPressed()) {
                                if (this.partyIndex < this.memberCount - 1) {
                                    ++this.partyIndex;
                                }
                            } else if (GameConfig.consumeLeftPressed()) {
                                if (this.partyIndex > 0) {
                                    --this.partyIndex;
                                }
                            } else if (GameConfig.consumeFirePressed()) {
                                // Fire opens slot selection at slot 0, which switches the view to
                                // drawMemberDetail with a highlight.
                                this.slotIndex = 0;
                                this.actionMode = 1;
                            } else if (GameConfig.consumeCancelMask() && this.active) {
                                this.active = !this.active;
                            }
                        }
                        break;
                    case 1:
                        if (GameConfig.consumeDownPressed()) {
                            // Six equipment slots, 0 to 5, the same rows drawMemberDetail draws.
                            if (this.slotIndex < 5) {
                                ++this.slotIndex;
                            }
                        } else if (GameConfig.consumeUpPressed()) {
                            if (this.slotIndex > 0) {
                                --this.slotIndex;
                            }
                        } else if (!GameConfig.consumeRightPressed() && !GameConfig.consumeLeftPressed()) {
                            if (GameConfig.consumeFirePressed()) {
                                this.actionMode = 2;
                                this.itemCursor = 0;
                            } else if (GameConfig.consumeCancelMask()) {
                                this.actionMode = 0;
                            }
                        }
                        break;
                    case 2:
                        if (GameConfig.consumeDownPressed()) {
                            if (this.itemCursor < memberActionLabels.length - 1) {
                                ++this.itemCursor;
                            }
                        } else if (GameConfig.consumeUpPressed()) {
                            if (this.itemCursor > 0) {
                                --this.itemCursor;
                            }
                        } else if (!GameConfig.consumeRightPressed() && !GameConfig.consumeLeftPressed()) {
                            if (GameConfig.consumeFirePressed()) {
                                switch (this.itemCursor) {
                                case 0: {
                                    Equipment equipped;
                                    // Details are shown only when the slot holds equipment; an
                                    // empty slot keeps the popup open. The text wraps at 122 px
                                    // for the 130 px info box.
                                    if ((equipped = this.members[this.partyIndex].getEquip(this.slotIndex)) != null) {
                                        this.actionMode = 4;
                                        this.textBox.clear();
                                        equipped.appendDescription(this.textBox, 122);
                                    }
                                    break;
                                }
                                case 1: {
                                    // Resets the candidate window and rebuilds the list for
                                    // members[partyIndex] and slotIndex from inventory slot 1.
                                    this.actionMode = 3;
                                    this.targetIndex = 0;
                                    this.scrollOffset = 0;
                                    this.scrollTimer = 30;
                                    this.textBox.clear();
                                    this.equipCandidates.clear();
                                    ObjectList equipList = this.inventory.getSlot(1);
                                    // Each known name maps to one Equipment mask bit. An
                                    // unrecognized name keeps 0, so no candidate passes the filter
                                    // below.
                                    byte userMask = 0;
                                    if (!this.members[this.partyIndex].getName().equals(heroNames[0]) && !this.members[this.partyIndex].getName().equals(heroNames[1])) {
                                        if (this.members[this.partyIndex].getName().equals("\u5cb3\u7075\u73ca")) {
                                            userMask = Equipment.MASK_SECOND;
                                        } else if (this.members[this.partyIndex].getName().equals("\u6708\u661f\u5974")) {
                                            userMask = Equipment.MASK_THIRD;
                                        }
                                    } else {
                                        userMask = Equipment.MASK_HERO;
                                    }

                                    // collect the items that fit this slot and member
                                    for (int i = 0; i < equipList.size(); ++i) {
                                        Equipment candidate;
                                        if ((candidate = (Equipment)equipList.get(i)).getSlot() == this.slotIndex && (candidate.getUsableMask() & userMask) != 0) {
                                            this.equipCandidates.add(candidate);
                                        }
                                    }

                                    Equipment first;
                                    if ((first = (Equipment)this.equipCandidates.get(0)) != null) {
                                        // Only the first candidate's description is built here,
                                        // wrapped at panelWidth - 68 = 100 px; moving the cursor
                                        // later rebuilds it at 112 px.
                                        first.appendDescription(this.textBox, this.panelWidth - 60 - 8);
                                    }
                                    break;
                                }
                                case 2: {
                                    Equipment removed;
                                    // Unequipping returns the removed item to inventory slot 1
                                    // with a count of 1 and goes back to slot selection; an empty
                                    // slot leaves the popup open.
                                    if ((removed = this.members[this.partyIndex].unequip(this.slotIndex)) != null) {
                                        this.actionMode = 1;
                                        this.inventory.addItem(1, removed, 1);
                                    }
                                    break;
                                }
                                case 3:
                                    this.actionMode = 1;
                                    break;
                                default:
                                    break;
                                }
                            } else if (GameConfig.consumeCancelMask()) {
                                this.actionMode = 1;
                            }
                        }
                        break;
                    case 3: {
                        Equipment candidate;
                        if (GameConfig.consumeDownPressed()) {
                            // Same window rule as the item list: the cursor offset grows to 2,
                            // then the window top shifts while entries remain below. With 5
                            // candidates the index goes 0, 1, 2, then the top moves to 1 and 2,
                            // stopping at index 4.
                            if (this.scrollOffset + this.targetIndex <= this.equipCandidates.size() - 2) {
                                if (this.scrollOffset < 2) {
                                    ++this.scrollOffset;
                                    this.scrollTimer = 30;
                                    this.textBox.clear();
                                    // Every move restarts the description scroll at 30 and
                                    // rebuilds textBox for the entry now under the cursor.
                                    if ((candidate = (Equipment)this.equipCandidates.get(this.targetIndex + this.scrollOffset)) != null) {
                                        candidate.appendDescription(this.textBox, this.panelWidth - 48 - 8);
                                    }
                                } else if (this.targetIndex < this.equipCandidates.size() - 3) {
                                    ++this.targetIndex;
                                    this.scrollTimer = 30;
                                    this.textBox.clear();
                                    if ((candidate = (Equipment)this.equipCandidates.get(this.targetIndex + this.scrollOffset)) != null) {
                                        candidate.appendDescription(this.textBox, this.panelWidth - 48 - 8);
                                    }
                                }
                            }
                        } else if (GameConfig.consumeUpPressed()) {
                            if (this.scrollOffset > 0) {
                                --this.scrollOffset;
                                this.scrollTimer = 30;
                                this.textBox.clear();
                                if ((candidate = (Equipment)this.equipCandidates.get(this.targetIndex + this.scrollOffset)) != null) {
                                    candidate.appendDescription(this.textBox, this.panelWidth - 48 - 8);
                                }
                            } else if (this.targetIndex > 0) {
                                --this.targetIndex;
                                this.scrollTimer = 30;
                                this.textBox.clear();
                                if ((candidate = (Equipment)this.equipCandidates.get(this.targetIndex + this.scrollOffset)) != null) {
                                    candidate.appendDescription(this.textBox, this.panelWidth - 48 - 8);
                                }
                            }
                        } else if (!GameConfig.consumeRightPressed() && !GameConfig.consumeLeftPressed()) {
                            if (GameConfig.consumeFirePressed()) {
                                if ((candidate = (Equipment)this.equipCandidates.get(this.targetIndex + this.scrollOffset)) != null) {
                                    // The inventory count drops by one and the entry leaves
                                    // inventory slot 1 at zero, but the local reference is still
                                    // used to equip the member.
                                    candidate.setCount(candidate.getCount() - 1);
                                    if (candidate.getCount() == 0) {
                                        this.inventory.removeItem(1, candidate);
                                    }

                                    Equipment previous;
                                    // Whatever the member had in that slot goes back to inventory
                                    // slot 1 with a count of 1.
                                    if ((previous = this.members[this.partyIndex].equip(candidate)) != null) {
                                        this.inventory.addItem(1, previous, 1);
                                    }

                                    MessageOverlay.showToast(this.members[this.partyIndex].getName() + "\u88c5\u5907\u4e86" + candidate.getName());
                                }

                                // Fire returns to slot selection whether or not an item was
                                // equipped.
                                this.actionMode = 1;
                            } else if (GameConfig.consumeCancelMask()) {
                                this.actionMode = 1;
                            }
                        }
                        break;
                    }
                    case 4:
                        // The info box ignores movement; fire or cancel both close it and return
                        // to the action popup.
                        if (!GameConfig.consumeDownPressed() && !GameConfig.consumeUpPressed() && !GameConfig.consumeRightPressed() && !GameConfig.consumeLeftPressed()) {
                            if (GameConfig.consumeFirePressed()) {
                                this.actionMode = 2;
                            } else if (GameConfig.consumeCancelMask()) {
                                this.actionMode = 2;
                            }
                        }
                        break;
                    default:
                        break;
                    }
                } else if (GameConfig.consumeFirePressed() && !this.active) {
                    this.resetCursor();
                    this.active = !this.active;
                }
                break;
            case 2:
                if (this.active) {
                    ObjectList list;
                    switch (this.actionMode) {
                    case 0:
                        if (GameConfig.consumeDownPressed()) {
                            // The entry index is slotIndex + scrollOffset, and moving down needs
                            // at least one entry after it. See the window example at the candidate
                            // list above.
                            if (this.scrollOffset + this.slotIndex <= this.inventory.getSlot(this.partyIndex).size() - 2) {
                                if (this.scrollOffset < 2) {
                                    ++this.scrollOffset;
                                    list = this.inventory.getSlot(this.partyIndex);
                                    this.textBox.clear();
                                    this.showItemInfo(list);
                                } else if (this.slotIndex < this.inventory.getSlot(this.partyIndex).size() - 3) {
                                    ++this.slotIndex;
                                    list = this.inventory.getSlot(this.partyIndex);
                                    this.textBox.clear();
                                    this.showItemInfo(list);
                                }
                            }
                        } else if (GameConfig.consumeUpPressed()) {
                            if (this.scrollOffset > 0) {
                                --this.scrollOffset;
                                list = this.inventory.getSlot(this.partyIndex);
                                this.textBox.clear();
                                this.showItemInfo(list);
                            } else if (this.slotIndex > 0) {
                                --this.slotIndex;
                                list = this.inventory.getSlot(this.partyIndex);
                                this.textBox.clear();
                                this.showItemInfo(list);
                            }
                        } else if (GameConfig.consumeRightPressed()) {
                            // Changing category starts the new list at its first row and rebuilds
                            // the description for that row.
                            if (this.partyIndex < itemCategoryLabels.length - 1) {
                                ++this.partyIndex;
                                this.scrollOffset = 0;
                                this.slotIndex = 0;
                                list = this.inventory.getSlot(this.partyIndex);
                                this.textBox.clear();
                                this.showItemInfo(list);
                            }
                        } else if (GameConfig.consumeLeftPressed()) {
                            if (this.partyIndex > 0) {
                                --this.partyIndex;
                                this.scrollOffset = 0;
                                this.slotIndex = 0;
                                list = this.inventory.getSlot(this.partyIndex);
                                this.textBox.clear();
                                this.showItemInfo(list);
                            }
                        } else if (GameConfig.consumeFirePressed()) {
                            list = this.inventory.getSlot(this.partyIndex);
                            // Fire opens the consumable popup in category 0 or the equipment popup
                            // in category 1. Category 2 entries, or an index past the end of the
                            // list, do nothing.
                            if (this.slotIndex + this.scrollOffset < list.size()) {
                                switch (this.partyIndex) {
                                case 0:
                                    this.actionMode = 1;
                                    this.itemCursor = 0;
                                    break;
                                case 1:
                                    this.actionMode = 2;
                                    this.itemCursor = 0;
                                    break;
                                default:
                                    break;
                                }
                            }
                        } else if (GameConfig.consumeCancelMask() && this.active) {
                            this.active = !this.active;
                        }
                        break;
                    case 1:
                        if (GameConfig.consumeDownPressed()) {
                            if (this.itemCursor < itemActionLabels.length - 1) {
                                ++this.itemCursor;
                            }
                        } else if (GameConfig.consumeUpPressed()) {
                            if (this.itemCursor > 0) {
                                --this.itemCursor;
                            }
                        } else if (!GameConfig.consumeRightPressed() && !GameConfig.consumeLeftPressed()) {
                            if (GameConfig.consumeFirePressed()) {
                                switch (this.itemCursor) {
                                case 0: {
                                    Item item;
                                    // Items for the whole team are applied at once: a toast line
                                    // is added for each nonzero effect, then the item is applied
                                    // to all three member slots and its count drops by one. Other
                                    // items open the target picker in mode 3.
                                    if ((item = (Item)this.inventory.getSlot(0).get(this.slotIndex + this.scrollOffset)).isWholeTeam()) {
                                        if (item.isRevive()) {
                                            MessageOverlay.appendToast(item.getReviveText());
                                        }

                                        if (item.getEnergy() != 0) {
                                            MessageOverlay.appendToast(item.getLifeText());
                                        }

                                        if (item.getDefense() != 0) {
                                            MessageOverlay.appendToast(item.getSpiritText());
                                        }

                                        if (item.getHpPercent() != 0) {
                                            MessageOverlay.appendToast(item.getHpPercentText());
                                        }

                                        if (item.getMpPercent() != 0) {
                                            MessageOverlay.appendToast(item.getMpPercentText());
                                        }

                                        item.applyTo(this.members[0]);
                                        item.applyTo(this.members[1]);
                                        item.applyTo(this.members[2]);
                                        item.setCount(item.getCount() - 1);
                                        if (item.getCount() == 0) {
                                            this.inventory.removeItem(0, item);
                                        }

                                        this.actionMode = 0;
                                        break;
                                    }

                                    this.actionMode = 3;
                                    this.targetIndex = 0;
                                    break;
                                }
                                case 1:
                                    // Discarding removes the whole entry at the cursor whatever
                                    // its count, then rebuilds the description.
                                    this.inventory.getSlot(0).removeAt(this.slotIndex + this.scrollOffset);
                                    this.actionMode = 0;
                                    list = this.inventory.getSlot(this.partyIndex);
                                    this.textBox.clear();
                                    this.showItemInfo(list);
                                    break;
                                case 2:
                                    this.actionMode = 0;
                                    break;
                                default:
                                    break;
                                }
                            } else if (GameConfig.consumeCancelMask()) {
                                this.actionMode = 0;
                            }
                        }
                        break;
                    case 2:
                        if (GameConfig.consumeDownPressed()) {
                            if (this.itemCursor < equipActionLabels.length - 1) {
                                ++this.itemCursor;
                            }
                        } else if (GameConfig.consumeUpPressed()) {
                            if (this.itemCursor > 0) {
                                --this.itemCursor;
                            }
                        } else if (!GameConfig.consumeRightPressed() && !GameConfig.consumeLeftPressed()) {
                            if (GameConfig.consumeFirePressed()) {
                                switch (this.itemCursor) {
                                case 0:
                                    // Opens the member picker at the first member; the back row
                                    // sits at index memberCount.
                                    this.actionMode = 4;
                                    this.targetIndex = 0;
                                    break;
                                case 1:
                                    this.inventory.getSlot(1).removeAt(this.slotIndex + this.scrollOffset);
                                    this.actionMode = 0;
                                    list = this.inventory.getSlot(this.partyIndex);
                                    this.textBox.clear();
                                    this.showItemInfo(list);
                                    break;
                                case 2:
                                    this.actionMode = 0;
                                    break;
                                default:
                                    break;
                                }
                            } else if (GameConfig.consumeCancelMask()) {
                                this.actionMode = 0;
                            }
                        }
                        break;
                    case 3:
                        if (GameConfig.consumeDownPressed()) {
                            // The picker cursor covers members only; this mode has no back row,
                            // and cancel leaves it.
                            if (this.targetIndex < this.memberCount - 1) {
                                ++this.targetIndex;
                            }
                        } else if (GameConfig.consumeUpPressed()) {
                            if (this.targetIndex > 0) {
                                --this.targetIndex;
                            }
                        } else if (!GameConfig.consumeRightPressed() && !GameConfig.consumeLeftPressed()) {
                            if (GameConfig.consumeFirePressed()) {
                                Item item = (Item)this.inventory.getSlot(0).get(this.slotIndex + this.scrollOffset);
                                if (this.members[this.targetIndex] != null) {
                                    // Each fire uses one unit on the chosen member and stays in
                                    // this mode, so the item can be used repeatedly. The picker
                                    // closes only when the count reaches zero and the entry is
                                    // removed.
                                    item.applyTo(this.members[this.targetIndex]);
                                    item.setCount(item.getCount() - 1);
                                    if (item.getCount() == 0) {
                                        this.inventory.removeItem(0, item);
                                        this.actionMode = 0;
                                    }
                                }
                            } else if (GameConfig.consumeCancelMask()) {
                                this.actionMode = 0;
                            }
                        }
                        break;
                    case 4:
                        if (GameConfig.consumeDownPressed()) {
                            // The cursor may go one past the last member to reach the back row.
                            if (this.targetIndex < this.memberCount) {
                                ++this.targetIndex;
                            }
                        } else if (GameConfig.consumeUpPressed()) {
                            if (this.targetIndex > 0) {
                                --this.targetIndex;
                            }
                        } else if (!GameConfig.consumeRightPressed() && !GameConfig.consumeLeftPressed()) {
                            if (GameConfig.consumeFirePressed()) {
                                Equipment selectedEquip;
                                // Fire on the back row returns to the equipment popup. Otherwise
                                // the selected entry's usable mask is checked against the chosen
                                // member's bit: a match opens the confirmation (mode 5) with
                                // showEquipChange's text, and a mismatch shows a toast and stays
                                // in the picker.
                                if (this.targetIndex == this.memberCount) {
                                    this.actionMode = 2;
                                } else if (!this.members[this.targetIndex].getName().equals(heroNames[0]) && !this.members[this.targetIndex].getName().equals(heroNames[1])) {
                                    if (this.members[this.targetIndex].getName().equals("\u5cb3\u7075\u73ca")) {
                                        if (((selectedEquip = (Equipment)this.inventory.getSlot(1).get(this.slotIndex + this.scrollOffset)).getUsableMask() & Equipment.MASK_SECOND) != 0) {
                                            this.confirmCursor = 0;
                                            this.actionMode = 5;
                                            this.showEquipChange(selectedEquip);
                                        } else {
                                            MessageOverlay.showToast("\u5cb3\u7075\u73ca\u4e0d\u80fd\u88c5\u5907");
                                        }
                                    } else if (this.members[this.targetIndex].getName().equals("\u6708\u661f\u5974")) {
                                        if (((selectedEquip = (Equipment)this.inventory.getSlot(1).get(this.slotIndex + this.scrollOffset)).getUsableMask() & Equipment.MASK_THIRD) != 0) {
                                            this.confirmCursor = 0;
                                            this.actionMode = 5;
                                            this.showEquipChange(selectedEquip);
                                        } else {
                                            MessageOverlay.showToast("\u6708\u661f\u5974\u4e0d\u80fd\u88c5\u5907");
                                        }
                                    }
                                } else if (((selectedEquip = (Equipment)this.inventory.getSlot(1).get(this.slotIndex + this.scrollOffset)).getUsableMask() & Equipment.MASK_HERO) != 0) {
                                    this.confirmCursor = 0;
                                    this.actionMode = 5;
                                    this.showEquipChange(selectedEquip);
                                } else {
                                    MessageOverlay.showToast("\u6797\u5e73\u4e4b\u4e0d\u80fd\u88c5\u5907");
                                }
                            } else if (GameConfig.consumeCancelMask()) {
                                this.actionMode = 2;
                            }
                        }
                        break;
                    case 5:
                        if (GameConfig.consumeDownPressed()) {
                            if (this.confirmCursor < confirmLabels.length - 1) {
                                ++this.confirmCursor;
                            }
                        } else if (GameConfig.consumeUpPressed()) {
                            if (this.confirmCursor > 0) {
                                --this.confirmCursor;
                            }
                        } else if (!GameConfig.consumeRightPressed() && !GameConfig.consumeLeftPressed()) {
                            if (GameConfig.consumeFirePressed()) {
                                Equipment shown;
                                switch (this.confirmCursor) {
                                case 0: {
                                    Equipment chosen;
                                    (chosen = (Equipment)this.inventory.getSlot(1).get(this.slotIndex + this.scrollOffset)).setCount(chosen.getCount() - 1);
                                    if (chosen.getCount() == 0) {
                                        this.inventory.removeItem(1, chosen);
                                    }

                                    Equipment previous;
                                    if ((previous = this.members[this.targetIndex].equip(chosen)) != null) {
                                        this.inventory.addItem(1, previous, 1);
                                    }

                                    MessageOverlay.showToast(this.members[this.targetIndex].getName() + "\u88c5\u5907\u4e86" + chosen.getName());
                                    this.actionMode = 0;
                                    list = this.inventory.getSlot(1);
                                    this.textBox.clear();
                                    // Back in list mode, the description is rebuilt for whatever
                                    // entry is now at the cursor index, if the list still has
                                    // entries.
                                    if (list.size() > 0 && (shown = (Equipment)list.get(this.slotIndex + this.scrollOffset)) != null) {
                                        shown.appendDescription(this.textBox, this.panelWidth - 48 - 8);
                                        this.scrollTimer = 30;
                                    }
                                    break;
                                }
                                case 1:
                                    this.actionMode = 0;
                                    list = this.inventory.getSlot(1);
                                    this.textBox.clear();
                                    if (list.size() > 0 && (shown = (Equipment)list.get(this.slotIndex + this.scrollOffset)) != null) {
                                        shown.appendDescription(this.textBox, this.panelWidth - 48 - 8);
                                        this.scrollTimer = 30;
                                    }
                                    break;
                                default:
                                    break;
                                }
                            } else if (GameConfig.consumeCancelMask()) {
                                this.actionMode = 0;
                            }
                        }
                        break;
                    default:
                        break;
                    }
                } else if (GameConfig.consumeFirePressed() && !this.active) {
                    this.resetCursor();
                    this.active = !this.active;
                    ObjectList firstSlot;
                    if ((firstSlot = this.inventory.getSlot(0)).size() > 0) {
                        // Entering the items page describes the first consumable at once, since
                        // category 0 with index 0 is where the cursor starts.
                        Item firstItem = (Item)firstSlot.get(0);
                        this.textBox.clear();
                        firstItem.appendDescription(this.textBox, this.panelWidth - 48 - 8);
                        this.scrollTimer = 30;
                    }
                }
                break;
            case 3:
                if (this.active) {
                    switch (this.actionMode) {
                    case 0:
                        if (!GameConfig.consumeDownPressed() && !GameConfig.consumeUpPressed()) {
                            if (GameConfig.consumeRightPressed()) {
                                if (this.partyIndex < this.memberCount - 1) {
                                    ++this.partyIndex;
                                }
                            } else if (GameConfig.consumeLeftPressed()) {
                                if (this.partyIndex > 0) {
                                    --this.partyIndex;
                                }
                            } else if (GameConfig.consumeFirePressed()) {
                                Skill firstEntry;
                                // A member without a first skill cannot enter skill browsing; fire
                                // does nothing for them.
                                if ((firstEntry = this.members[this.partyIndex].getSkill(0)) != null) {
                                    this.textBox.clear();
                                    firstEntry.appendDescription(this.textBox, 94);
                                    this.scrollTimer = 30;
                                    this.slotIndex = 0;
                                    this.actionMode = 1;
                                }
                            } else if (GameConfig.consumeCancelMask() && this.active) {
                                this.active = !this.active;
                            }
                        }
                        break;
                    case 1:
                        // The non-short-circuit | runs both calls, so down and right both step
                        // forward, and up and left both step back. The step starts only when the
                        // neighboring skill exists. Modes 2 to 5 have no input case here, so a
                        // slide cannot be interrupted.
                        if (GameConfig.consumeDownPressed() | GameConfig.consumeRightPressed()) {
                            if (this.slotIndex < this.members[this.partyIndex].getSkillCount() - 1 && this.members[this.partyIndex].getSkill(this.slotIndex + 1) != null) {
                                this.actionMode = 4;
                                this.scrollOffset = 0;
                            }
                        } else if (GameConfig.consumeUpPressed() | GameConfig.consumeLeftPressed()) {
                            if (this.slotIndex > 0 && this.members[this.partyIndex].getSkill(this.slotIndex - 1) != null) {
                                this.actionMode = 2;
                                this.scrollOffset = 0;
                            }
                        } else if (!GameConfig.consumeFirePressed() && GameConfig.consumeCancelMask()) {
                            this.actionMode = 0;
                        }
                        break;
                    default:
                        break;
                    }
                } else if (GameConfig.consumeFirePressed() && !this.active) {
                    this.resetCursor();
                    this.active = !this.active;
                }
                break;
            case 4:
                if (this.active) {
                    switch (this.actionMode) {
                    case 0:
                        if (GameConfig.consumeDownPressed()) {
                            // The cursor spans both lists, up to the combined size minus one.
                            if (this.partyIndex < TriStateSet.instance.getMarked().size() + TriStateSet.instance.getSelected().size() - 1) {
                                ++this.partyIndex;
                            }
                        } else if (GameConfig.consumeUpPressed()) {
                            if (this.partyIndex > 0) {
                                --this.partyIndex;
                            }
                        } else if (!GameConfig.consumeRightPressed() && !GameConfig.consumeLeftPressed()) {
                            if (GameConfig.consumeFirePressed()) {
                                this.textBox.clear();
                                // The same split as the painter: the upper list's action text, or
                                // the lower list's description at the offset index. Both are
                                // wrapped to 118 px.
                                if (this.partyIndex < TriStateSet.instance.getMarked().size()) {
                                    // An index below the upper list's size selects the action text
                                    // of that marked entry; any other index selects the LONG_TEXTS
                                    // entry for the lower list row.
                                    GameUtil.splitTextToLines(TriStateSet.ENTRY_ACTIONS[TriStateSet.instance.getMarked().get(this.partyIndex)], 118, this.textBox);
                                } else {
                                    GameUtil.splitTextToLines(TriStateSet.LONG_TEXTS[TriStateSet.instance.getSelected().get(this.partyIndex - TriStateSet.instance.getMarked().size())], 118, this.textBox);
                                }

                                this.actionMode = 1;
                            } else if (GameConfig.consumeCancelMask() && this.active) {
                                this.active = !this.active;
                            }
                        }
                        break;
                    case 1:
                        // Both calls run because of the non-short-circuit |, and either key closes
                        // the text box.
                        if (GameConfig.consumeCancelMask() | GameConfig.consumeFirePressed()) {
                            this.actionMode = 0;
                        }
                        break;
                    default:
                        break;
                    }
                } else if (GameConfig.consumeFirePressed() && !this.active) {
                    this.resetCursor();
                    this.active = !this.active;
                    // Both lists are refreshed only when the page is entered, so they stay fixed
                    // while it is open.
                    TriStateSet.instance.syncMarked();
                    TriStateSet.instance.syncSelected();
                }
                break;
            case 5:
                if (this.active) {
                    if (GameConfig.consumeDownPressed()) {
                        // Three options, 0 to 2, matching the three images drawn by paintMenu.
                        if (this.partyIndex < 2) {
                            ++this.partyIndex;
                        }
                    } else if (GameConfig.consumeUpPressed()) {
                        if (this.partyIndex > 0) {
                            --this.partyIndex;
                        }
                    } else if (!GameConfig.consumeRightPressed() && !GameConfig.consumeLeftPressed()) {
                        if (GameConfig.consumeFirePressed()) {
                            switch (this.partyIndex) {
                            case 0:
                                MessageOverlay.showToast("\u4fdd\u5b58\u6e38\u620f\u4e2d\u2026");
                                // Shows a toast, saves through StoryScreen and GameWorld, then
                                // shows a second toast; nothing here checks whether either save
                                // call succeeded.
                                StoryScreen.saveGame();
                                GameWorld.instance.saveProgress();
                                MessageOverlay.showToast("\u6e38\u620f\u4fdd\u5b58\u6210\u529f!");
                                break;
                            case 1:
                                // Switches music off or on depending on
                                // GameCanvas.instance.musicOn.
                                if (GameCanvas.instance.musicOn) {
                                    GameCanvas.instance.stopMusic();
                                } else {
                                    GameCanvas.instance.resumeMusic();
                                }
                                break;
                            case 2:
                                // Leaves the game for the title flow: loads scene 0, starts the
                                // preloader toward SCREEN_MENU, plays track 0 and changes to
                                // SCREEN_LOAD. The menu's own state is not changed here.
                                GameCanvas.instance.loadScene(0);
                                GameCanvas.instance.preloader.start(GameCanvas.SCREEN_MENU);
                                GameCanvas.instance.playMusicTrack((byte)0);
                                GameCanvas.instance.changeScreen(GameCanvas.SCREEN_LOAD);
                                break;
                            default:
                                break;
                            }
                        } else if (GameConfig.consumeCancelMask() && this.active) {
                            this.active = !this.active;
                        }
                    }
                } else if (GameConfig.consumeFirePressed() && !this.active) {
                    this.resetCursor();
                    this.active = !this.active;
                }
                break;
            default:
                break;
            }
            break;
        case 2:
            return true;
        default:
            break;
        }

        return false;
    }
}

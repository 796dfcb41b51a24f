/*
 * Runs a shop screen for buying and selling equipment or items, drawn with the MIDP Graphics API.
 * open fills the stock list and makes the panel visible; each frame the caller runs update for
 * input and paint for drawing, and both choose a routine from shopType and buyMode. Both routines
 * share one state machine: 0 is the three-option main menu, 1 a scrolling list (shop stock when
 * buying, the player's inventory slot when selling), and 2 a quantity popup that confirms the
 * deal. selectedIndex, scrollOffset, the description ticker and quantityText are shared by all
 * states, and gold and stock change only through Inventory.instance. close empties the stock and
 * hides the panel.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuPanel {
    /**
     * 0 sells Equipment and uses inventory slot 1; 1 sells Item and uses inventory slot 0. paint
     * and update do nothing for any other value.
     */
    private byte shopType;
    /**
     * True after the buy option is chosen and false after the sell option; it picks which paint
     * and input routine runs. Both routines treat state 0 alike, so its value does not matter on
     * the main menu.
     */
    private boolean buyMode;
    /**
     * Shop stock: Equipment when shopType is 0, Item when it is 1. open appends to it without
     * clearing, and close clears it, so each open relies on the list having been emptied by close.
     */
    private ObjectList items = new ObjectList();
    /**
     * Set by open and cleared by close; callers read it through isVisible.
     */
    private boolean visible;
    /**
     * 0 = main menu, 1 = list, 2 = quantity popup. Cancel in the list goes back to 0, and fire or
     * cancel in the popup goes back to 1.
     */
    private byte state;
    /**
     * Vertical anchor for the main menu: the map object's view Y, or 20 pixels above screen centre
     * when there is no object. popupY is set 32 pixels above it.
     */
    private int baseY;
    /**
     * Main menu width: the screen width minus 30, so with popupX at 15 it leaves a 15-pixel margin
     * on each side.
     */
    private int panelWidth;
    /**
     * Main menu height, (fontHeight + 1) * 4 + 8, which holds one title row and three option rows.
     * With fontHeight 12 this gives 13 * 4 + 8 = 60.
     */
    private int popupHeight;
    /**
     * Left edge of the 160 by 160 list panel, centred horizontally in the constructor.
     */
    private int panelX;
    private int popupX;
    private int panelY;
    private int popupY;
    /**
     * panelW and panelH are fixed at 160. List rows, the ticker strip 32 pixels above the bottom
     * and the scroll bar height (panelH - 33) are all placed from them.
     */
    private int panelW;
    private int panelH;
    /**
     * Shared cursor. In state 0 it indexes menuOptions (0..2), and in states 1 and 2 it indexes
     * the list being shown. Every switch between menu and list resets it to 0.
     */
    private int selectedIndex;
    /**
     * Index of the first list entry drawn. Rows scrollOffset to scrollOffset + 110 / (fontHeight +
     * 5) are visible.
     */
    private int scrollOffset;
    /**
     * Text of the selected entry, scrolled along the bottom of the list. open sets it to null, and
     * while it is null no ticker is drawn.
     */
    private String description;
    // Fixed-point scroll position of the description ticker (8 fractional bits)
    private int textScroll;
    /**
     * Cached gold line for the status bar. It is built in the constructor and rebuilt after each
     * successful purchase or sale, so other gold changes show only after the next one.
     */
    private String goldText;
    /**
     * Amount chosen in the popup. It starts at 1 and the key handlers keep it in 1..99: +1 while
     * below 99, +10 while below 90 (89 + 10 = 99), -10 while above 10 (11 - 10 = 1), -1 while
     * above 1.
     */
    private int quantity;
    /**
     * Popup text in the form "<n>", rebuilt in place after every change to quantity.
     */
    private StringBuffer quantityText;
    /**
     * Drawn in the bottom-left and bottom-right corners of the list panel.
     */
    private static String[] markLabels = new String[]{"√", "×"};
    /**
     * Main menu entries. Fire on index 0 opens the buy list, index 1 the sell list and index 2
     * closes the shop.
     */
    private static String[] menuOptions = new String[]{"购买", "出售", "没事"};

    /**
     * Draws only for shopType 0 or 1. Which view is drawn depends on buyMode.
     */
    public final void paint(Graphics g) {
        switch (shopType) {
            case 0: {
                if (buyMode) {
                    paintBuyView(g);
                    return;
                }
                paintSellView(g);
                return;
            }
            case 1: {
                if (buyMode) {
                    paintBuyView(g);
                    return;
                }
                paintSellView(g);
                return;
            }
        }
    }

    /**
     * Draws the buy screen for the current state. State 2 draws the stock list first and then lays
     * the quantity popup over it.
     */
    private void paintBuyView(Graphics g) {
        switch (state) {
            case 0: {
                drawMainMenu(g);
                return;
            }
            case 1: {
                drawItemList(g);
                return;
            }
            case 2: {
                drawItemList(g);
                // The popup is 120 by 70, centred horizontally and raised 40 pixels above vertical
                // centre. With screenWidth 240, x = (240 - 120) >> 1 = 60. The subtraction is done
                // before the shift.
                int w = GameConfig.screenWidth - 120 >> 1;
                int h2 = GameConfig.screenHeight - 70 >> 1;
                int n = h2 - 40;
                MenuPanel.drawPanelFrame(g, w, n, 120, 70);
                g.setColor(16777215);
                // Anchor 17 is TOP|HCENTER, so the prompt is centred on the screen's midline; the
                // quantity below uses 33, BOTTOM|HCENTER, 6 pixels above the popup bottom.
                g.drawString("买几个？", GameConfig.screenWidth >> 1, n + 4, 17);
                g.drawString(this.quantityText.toString(), GameConfig.screenWidth >> 1, n + 70 - 6, 33);
            }
        }
    }

    /**
     * Draws the sell screen for the current state. In state 2 the popup is 10 pixels taller than
     * the buy popup so it can also show the unit sale price.
     */
    private void paintSellView(Graphics g) {
        switch (state) {
            case 0: {
                drawMainMenu(g);
                return;
            }
            case 1: {
                paintItemList(g);
                return;
            }
            case 2: {
                this.paintItemList(g);
                int w = GameConfig.screenWidth - 120 >> 1;
                int h2 = GameConfig.screenHeight - 80 >> 1;
                int n = h2 - 40;
                MenuPanel.drawPanelFrame(g, w, n, 120, 80);
                g.setColor(16777215);
                // The unit sale price is half the list price, rounded down by the shift: a price
                // of 15 shows 7.
                int price = 0;
                switch (this.shopType) {
                    case 0: {
                        // Reads the live inventory entry at the cursor. The fire check in
                        // updateSellInput only opens this popup when that index exists.
                        Equipment e = (Equipment)Inventory.instance.getSlot(1).get(this.selectedIndex);
                        price = e.getPrice() >> 1;
                        break;
                    }
                    case 1: {
                        Item item = (Item)Inventory.instance.getSlot(0).get(this.selectedIndex);
                        price = item.getPrice() >> 1;
                        break;
                    }
                }
                // The price line sits at the top; the prompt goes one font height plus 2 pixels
                // below it.
                g.drawString(price + "金钱一个", GameConfig.screenWidth >> 1, n + 4, 17);
                g.drawString("卖几个？", GameConfig.screenWidth >> 1, n + 4 + GameConfig.fontHeight + 2, 17);
                g.drawString(this.quantityText.toString(), GameConfig.screenWidth >> 1, n + 80 - 4, 33);
            }
        }
    }

    /**
     * Draws the sell list from the player's inventory slot that matches shopType. The layout is
     * the same as drawItemList, but the right column shows each entry's getNumberText instead of
     * its price.
     */
    private void paintItemList(Graphics g) {
        int n;
        MenuPanel.drawPanelFrame(g, this.panelX, this.panelY, this.panelW, this.panelH);
        g.setColor(16777215);
        g.drawString(markLabels[0], this.panelX + 1, this.panelY + this.panelH - 1, 36);
        g.drawString(markLabels[1], this.panelX + this.panelW - 1, this.panelY + this.panelH - 1, 40);
        // Row pitch is fontHeight + 5, and n3 = 110 / pitch is the last visible row offset, so n3
        // + 1 rows fit. With fontHeight 12 the pitch is 17 and n3 is 6, which gives 7 rows. The
        // scroll logic in both input routines uses the same formula and must stay in step with it.
        int n2 = GameConfig.fontHeight + 5;
        int n3 = 110 / n2;
        ObjectList slot = null;
        if (this.shopType == 0) {
            slot = Inventory.instance.getSlot(1);
        } else if (this.shopType == 1) {
            slot = Inventory.instance.getSlot(0);
        }
        // Row backgrounds are drawn only for rows that hold an entry, at most n3 + 1 of them.
        for (n = 0; n <= n3 && n < slot.size(); ++n) {
            g.setColor(7443121);
            g.fillRoundRect(this.panelX + 2, this.panelY + 3 + n2 * n, this.panelW - 6 - 6, GameConfig.fontHeight + 4, 5, 5);
            g.setColor(5009295);
            g.fillRoundRect(this.panelX + 3, this.panelY + 4 + n2 * n, this.panelW - 6 - 8, GameConfig.fontHeight + 2, 5, 5);
        }
        if (slot.size() > 0) {
            g.setColor(7115958);
            // The highlight is placed by the selection's offset from scrollOffset. The input
            // handlers keep that offset between 0 and n3.
            g.fillRoundRect(this.panelX + 4, this.panelY + 4 + n2 * (this.selectedIndex - this.scrollOffset) + 1, this.panelW - 8 - 8, GameConfig.fontHeight, 5, 5);
            if (this.description != null) {
                g.setColor(16777215);
                // Three stacked lines mark off the ticker strip 32 pixels above the panel bottom.
                g.drawLine(this.panelX, this.panelY + this.panelH - 32, this.panelX + this.panelW, this.panelY + this.panelH - 32);
                g.setColor(7443121);
                g.drawLine(this.panelX, this.panelY + this.panelH - 32 + 1, this.panelX + this.panelW, this.panelY + this.panelH - 32 + 1);
                g.setColor(5009295);
                g.drawLine(this.panelX, this.panelY + this.panelH - 32 + 2, this.panelX + this.panelW, this.panelY + this.panelH - 32 + 2);
                g.setColor(16777215);
                // Clips the ticker to the strip inside the corner labels. The clip is reset to the
                // full screen right after, so later drawing is not cut.
                g.setClip(this.panelX + 18, this.panelY + this.panelH - 40, this.panelW - 36, 40);
                // textScroll holds 8 fractional bits, so >> 8 gives whole pixels. The text starts
                // at the panel's right edge and moves left as textScroll grows.
                g.drawString(this.description, this.panelX + this.panelW - (this.textScroll >> 8), this.panelY + this.panelH - 1, 36);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // Adds 640 / 256 = 2.5 pixels per paint, so the ticker speed follows the paint
                // rate.
                this.textScroll += 640;
                // Wraps once the text has moved past the panel width plus an estimated text width.
                // For example, with panelW 160, fontWidth 12 and 20 characters, it resets when the
                // pixel offset passes 400, after about 161 paints.
                if (this.textScroll >> 8 > this.panelW + GameConfig.fontWidth * this.description.length()) {
                    this.textScroll = 0;
                }
            }
        }
        // Draws entries from scrollOffset onward, no more than n3 + 1 of them and never past the
        // end of the slot.
        for (n = this.scrollOffset; n < slot.size() && n - this.scrollOffset <= n3; ++n) {
            switch (this.shopType) {
                case 0: {
                    Equipment e = (Equipment)slot.get(n);
                    // The selected row is drawn twice: a darker copy one pixel to the right, then
                    // white on top, which gives it a shadow. Anchor 20 is TOP|LEFT for the name
                    // and 24 is TOP|RIGHT for the right column.
                    if (this.selectedIndex == n) {
                        g.setColor(1391709);
                        g.drawString(e.getName(), this.panelX + 6, this.panelY + 5 + n2 * (n - this.scrollOffset), 20);
                        g.drawString(e.getNumberText(), this.panelX + this.panelW - 5 - 7, this.panelY + 5 + n2 * (n - this.scrollOffset), 24);
                        g.setColor(16777215);
                        g.drawString(e.getName(), this.panelX + 5, this.panelY + 5 + n2 * (n - this.scrollOffset), 20);
                        g.drawString(e.getNumberText(), this.panelX + this.panelW - 5 - 8, this.panelY + 5 + n2 * (n - this.scrollOffset), 24);
                        continue;
                    }
                    // Rows that are not selected get a single pass in a dimmer colour.
                    g.setColor(1985422);
                    g.drawString(e.getName(), this.panelX + 5, this.panelY + 5 + n2 * (n - this.scrollOffset), 20);
                    g.drawString(e.getNumberText(), this.panelX + this.panelW - 5 - 8, this.panelY + 5 + n2 * (n - this.scrollOffset), 24);
                    continue;
                }
                case 1: {
                    Item item = (Item)slot.get(n);
                    if (this.selectedIndex == n) {
                        g.setColor(1391709);
                        g.drawString(item.getName(), this.panelX + 6, this.panelY + 5 + n2 * (n - this.scrollOffset), 20);
                        g.drawString(item.getNumberText(), this.panelX + this.panelW - 5 - 7, this.panelY + 5 + n2 * (n - this.scrollOffset), 24);
                        g.setColor(16777215);
                        g.drawString(item.getName(), this.panelX + 5, this.panelY + 5 + n2 * (n - this.scrollOffset), 20);
                        g.drawString(item.getNumberText(), this.panelX + this.panelW - 5 - 8, this.panelY + 5 + n2 * (n - this.scrollOffset), 24);
                        continue;
                    }
                    g.setColor(1985422);
                    g.drawString(item.getName(), this.panelX + 5, this.panelY + 5 + n2 * (n - this.scrollOffset), 20);
                    g.drawString(item.getNumberText(), this.panelX + this.panelW - 5 - 8, this.panelY + 5 + n2 * (n - this.scrollOffset), 24);
                }
            }
        }
        // The scroll bar appears only when there are more entries than visible rows, that is when
        // size - 1 > n3. Because n3 >= 0, this keeps the total passed to drawScrollBar at 1 or
        // more.
        if (slot.size() - 1 > n3) {
            MenuPanel.drawScrollBar(g, this.panelX + this.panelW - 5, this.panelY, this.panelH - 33, slot.size() - 1, this.selectedIndex);
        }
        // The gold strip is drawn below the panel on every list frame, including under the popup.
        this.drawStatusBar(g);
    }

    /**
     * Handles input only for shopType 0 or 1, choosing the buy or sell handler by buyMode.
     */
    public final void update() {
        switch (this.shopType) {
            case 0: {
                if (this.buyMode) {
                    this.updateBuyInput();
                    return;
                }
                this.updateSellInput();
                return;
            }
            case 1: {
                if (this.buyMode) {
                    this.updateBuyInput();
                    return;
                }
                this.updateSellInput();
                return;
            }
        }
    }

    /**
     * Handles one frame of input while buying. Within each state the key checks run in order, and
     * the first one that reports a press ends handling for that call.
     */
    private void updateBuyInput() {
        int maxVisible;
        switch (this.state) {
            case 0: {
                // Up and down move through the three menu options and stop at the ends without
                // wrapping.
                if (GameConfig.consumeDownPressed()) {
                    if (this.selectedIndex < menuOptions.length - 1) {
                        ++this.selectedIndex;
                        break;
                    }
                    break;
                }
                if (GameConfig.consumeUpPressed()) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        return;
                    }
                    return;
                }
                if (GameConfig.consumeFirePressed()) {
                    switch (this.selectedIndex) {
                        case 0: {
                            // Entering the buy list reads stock entry 0 for the ticker, so the
                            // stock list is expected to hold at least one entry here.
                            this.buyMode = true;
                            this.state = 1;
                            switch (this.shopType) {
                                case 0: {
                                    this.description = ((Equipment)this.items.get(0)).describe();
                                    this.textScroll = 0;
                                    break;
                                }
                                case 1: {
                                    this.description = ((Item)this.items.get(0)).describe();
                                    this.textScroll = 0;
                                    break;
                                }
                            }
                            // The cursor and scroll are reset because selectedIndex was pointing
                            // at a menu option.
                            this.selectedIndex = 0;
                            this.scrollOffset = 0;
                            return;
                        }
                        case 1: {
                            // Switches to the sell routines. If the slot is empty, description is
                            // not replaced, but paintItemList draws the ticker only when the slot
                            // has entries.
                            this.buyMode = false;
                            this.state = 1;
                            ObjectList slot = null;
                            if (this.shopType == 0) {
                                slot = Inventory.instance.getSlot(1);
                            } else if (this.shopType == 1) {
                                slot = Inventory.instance.getSlot(0);
                            }
                            // An empty slot opens an empty list, with no description.
                            if (slot.size() > 0) switch (this.shopType) {
                                case 0: {
                                    this.description = ((Equipment)slot.get(0)).describe();
                                    this.textScroll = 0;
                                    break;
                                }
                                case 1: {
                                    this.description = ((Item)slot.get(0)).describe();
                                    this.textScroll = 0;
                                    break;
                                }
                            }
                            this.selectedIndex = 0;
                            this.scrollOffset = 0;
                            return;
                        }
                        case 2: {
                            this.close();
                            return;
                        }
                    }
                    return;
                }
                break;
            }
            case 1: {
                // Moving down is allowed only while a next stock entry exists.
                if (GameConfig.consumeDownPressed()) {
                    if (this.selectedIndex < this.items.size() - 1) {
                        maxVisible = 110 / (GameConfig.fontHeight + 5);
                        // Scrolls when the cursor is already on the last visible row. For example,
                        // with 7 visible rows, scrollOffset 0 and selectedIndex 6, the offset
                        // becomes 1 and the new selection, 7, lands on the bottom row.
                        if (this.selectedIndex >= maxVisible + this.scrollOffset) {
                            ++this.scrollOffset;
                        }
                        // The ticker text changes with the selection and restarts from the right
                        // edge.
                        ++this.selectedIndex;
                        switch (this.shopType) {
                            case 0: {
                                this.description = ((Equipment)this.items.get(this.selectedIndex)).describe();
                                break;
                            }
                            case 1: {
                                this.description = ((Item)this.items.get(this.selectedIndex)).describe();
                                break;
                            }
                        }
                        this.textScroll = 0;
                        break;
                    }
                    break;
                }
                if (GameConfig.consumeUpPressed()) {
                    if (this.selectedIndex > 0) {
                        // Scrolls back when the cursor is on the top visible row, so the new
                        // selection stays on screen.
                        if (this.selectedIndex <= this.scrollOffset && this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                        --this.selectedIndex;
                        switch (this.shopType) {
                            case 0: {
                                this.description = ((Equipment)this.items.get(this.selectedIndex)).describe();
                                break;
                            }
                            case 1: {
                                this.description = ((Item)this.items.get(this.selectedIndex)).describe();
                                break;
                            }
                        }
                        this.textScroll = 0;
                        return;
                    }
                    return;
                }
                // Opens the quantity popup for the selected stock entry, always starting at 1.
                if (GameConfig.consumeFirePressed()) {
                    this.state = 2;
                    this.quantity = 1;
                    this.quantityText.setLength(0);
                    this.quantityText.append('<').append(this.quantity).append('>');
                    return;
                }
                // Back to the main menu with the cursor on the first option. scrollOffset is left
                // as is, but it is reset when a list is opened again.
                if (GameConfig.consumeCancelMask()) {
                    this.selectedIndex = 0;
                    this.state = 0;
                    return;
                }
                break;
            }
            case 2: {
                // Left and right step by 1; down and up step by 10. Each step checks its bound
                // before changing the value, so the quantity stays in 1..99.
                if (GameConfig.consumeLeftPressed()) {
                    if (this.quantity > 1) {
                        --this.quantity;
                        this.quantityText.setLength(0);
                        this.quantityText.append('<').append(this.quantity).append('>');
                        return;
                    }
                    return;
                }
                if (GameConfig.consumeRightPressed()) {
                    if (this.quantity < 99) {
                        ++this.quantity;
                        this.quantityText.setLength(0);
                        this.quantityText.append('<').append(this.quantity).append('>');
                        return;
                    }
                    return;
                }
                if (GameConfig.consumeDownPressed()) {
                    if (this.quantity < 90) {
                        this.quantity += 10;
                        this.quantityText.setLength(0);
                        this.quantityText.append('<').append(this.quantity).append('>');
                        return;
                    }
                    return;
                }
                if (GameConfig.consumeUpPressed()) {
                    if (this.quantity > 10) {
                        this.quantity -= 10;
                        this.quantityText.setLength(0);
                        this.quantityText.append('<').append(this.quantity).append('>');
                        return;
                    }
                    return;
                }
                // Buys the whole quantity or nothing. Either way the popup closes back to the
                // list.
                if (GameConfig.consumeFirePressed()) {
                    switch (this.shopType) {
                        case 0: {
                            Equipment e = (Equipment)this.items.get(this.selectedIndex);
                            // The total cost is price times quantity and must not exceed the gold
                            // held. For example, a price of 25 times 4 is 100, which fails with 90
                            // gold and succeeds with 100.
                            if (e.getPrice() * this.quantity <= Inventory.instance.getGold()) {
                                Inventory.instance.setGold(Inventory.instance.getGold() - e.getPrice() * this.quantity);
                                // The purchase goes to inventory slot 1 for equipment (slot 0 for
                                // items below), the same slots the sell list reads.
                                Inventory.instance.addItem(1, e, this.quantity);
                                MessageOverlay.showToast("购买成功");
                                this.state = 1;
                                // Refreshes the cached gold line after the deduction.
                                this.goldText = "当前金钱:" + Inventory.instance.getGold();
                                return;
                            }
                            // Nothing changes when gold is short. Only a toast is shown and the
                            // list comes back.
                            MessageOverlay.showToast("金钱不足");
                            this.state = 1;
                            return;
                        }
                        case 1: {
                            Item item = (Item)this.items.get(this.selectedIndex);
                            if (item.getPrice() * this.quantity <= Inventory.instance.getGold()) {
                                Inventory.instance.setGold(Inventory.instance.getGold() - item.getPrice() * this.quantity);
                                Inventory.instance.addItem(0, item, this.quantity);
                                MessageOverlay.showToast("购买成功");
                                this.state = 1;
                                this.goldText = "当前金钱:" + Inventory.instance.getGold();
                                return;
                            }
                            MessageOverlay.showToast("金钱不足");
                            this.state = 1;
                            return;
                        }
                    }
                    return;
                }
                if (GameConfig.consumeCancelMask()) {
                    this.state = 1;
                    return;
                }
                break;
            }
        }
    }

    /**
     * Handles one frame of input while selling. States 0 and 2 mirror updateBuyInput, but the list
     * is the player's inventory slot, fetched again on each key press so that it reflects sales
     * already made.
     */
    private void updateSellInput() {
        switch (this.state) {
            case 0: {
                // The main menu behaves exactly as in updateBuyInput, so picking buy from here
                // switches to the buy routines.
                if (GameConfig.consumeDownPressed()) {
                    if (this.selectedIndex < menuOptions.length - 1) {
                        ++this.selectedIndex;
                        break;
                    }
                    break;
                }
                if (GameConfig.consumeUpPressed()) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        return;
                    }
                    return;
                }
                if (GameConfig.consumeFirePressed()) {
                    switch (this.selectedIndex) {
                        case 0: {
                            this.buyMode = true;
                            this.state = 1;
                            switch (this.shopType) {
                                case 0: {
                                    this.description = ((Equipment)this.items.get(0)).describe();
                                    this.textScroll = 0;
                                    break;
                                }
                                case 1: {
                                    this.description = ((Item)this.items.get(0)).describe();
                                    this.textScroll = 0;
                                    break;
                                }
                            }
                            this.selectedIndex = 0;
                            this.scrollOffset = 0;
                            return;
                        }
                        case 1: {
                            this.buyMode = false;
                            this.state = 1;
                            ObjectList slot = null;
                            if (this.shopType == 0) {
                                slot = Inventory.instance.getSlot(1);
                            } else if (this.shopType == 1) {
                                slot = Inventory.instance.getSlot(0);
                            }
                            if (slot.size() > 0) switch (this.shopType) {
                                case 0: {
                                    this.description = ((Equipment)slot.get(0)).describe();
                                    this.textScroll = 0;
                                    break;
                                }
                                case 1: {
                                    this.description = ((Item)slot.get(0)).describe();
                                    this.textScroll = 0;
                                    break;
                                }
                            }
                            this.selectedIndex = 0;
                            this.scrollOffset = 0;
                            return;
                        }
                        case 2: {
                            this.close();
                            return;
                        }
                    }
                    return;
                }
                break;
            }
            case 1: {
                if (GameConfig.consumeDownPressed()) {
                    ObjectList slot = null;
                    if (this.shopType == 0) {
                        slot = Inventory.instance.getSlot(1);
                    } else if (this.shopType == 1) {
                        slot = Inventory.instance.getSlot(0);
                    }
                    // The bound is the current slot size, which can shrink after a stack is sold.
                    if (this.selectedIndex < slot.size() - 1) {
                        int maxVisible = 110 / (GameConfig.fontHeight + 5);
                        if (this.selectedIndex >= maxVisible + this.scrollOffset) {
                            ++this.scrollOffset;
                        }
                        ++this.selectedIndex;
                        switch (this.shopType) {
                            case 0: {
                                this.description = ((Equipment)slot.get(this.selectedIndex)).describe();
                                break;
                            }
                            case 1: {
                                this.description = ((Item)slot.get(this.selectedIndex)).describe();
                                break;
                            }
                        }
                        this.textScroll = 0;
                        break;
                    }
                    break;
                }
                // The slot is fetched before the cursor moves so the new entry's description can
                // be read.
                if (GameConfig.consumeUpPressed()) {
                    ObjectList slot = null;
                    if (this.shopType == 0) {
                        slot = Inventory.instance.getSlot(1);
                    } else if (this.shopType == 1) {
                        slot = Inventory.instance.getSlot(0);
                    }
                    if (this.selectedIndex > 0) {
                        if (this.selectedIndex <= this.scrollOffset && this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                        --this.selectedIndex;
                        switch (this.shopType) {
                            case 0: {
                                this.description = ((Equipment)slot.get(this.selectedIndex)).describe();
                                break;
                            }
                            case 1: {
                                this.description = ((Item)slot.get(this.selectedIndex)).describe();
                                break;
                            }
                        }
                        this.textScroll = 0;
                        return;
                    }
                    return;
                }
                // Only a real entry opens the popup: the slot may be empty, or the selection may
                // be past the end once a whole stack has been sold.
                if (GameConfig.consumeFirePressed() && this.selectedIndex < Inventory.instance.getSlot(this.shopType == 0 ? 1 : 0).size()) {
                    this.state = 2;
                    this.quantity = 1;
                    this.quantityText.setLength(0);
                    this.quantityText.append('<').append(this.quantity).append('>');
                    return;
                }
                // Back to the main menu; the cursor resets to the first option.
                if (GameConfig.consumeCancelMask()) {
                    this.selectedIndex = 0;
                    this.state = 0;
                    return;
                }
                break;
            }
            // The quantity keys work as in the buy popup, with the same 1..99 range.
            case 2: {
                if (GameConfig.consumeLeftPressed()) {
                    if (this.quantity > 1) {
                        --this.quantity;
                        this.quantityText.setLength(0);
                        this.quantityText.append('<').append(this.quantity).append('>');
                        return;
                    }
                    return;
                }
                if (GameConfig.consumeRightPressed()) {
                    if (this.quantity < 99) {
                        ++this.quantity;
                        this.quantityText.setLength(0);
                        this.quantityText.append('<').append(this.quantity).append('>');
                        return;
                    }
                    return;
                }
                if (GameConfig.consumeDownPressed()) {
                    if (this.quantity < 90) {
                        this.quantity += 10;
                        this.quantityText.setLength(0);
                        this.quantityText.append('<').append(this.quantity).append('>');
                        return;
                    }
                    return;
                }
                if (GameConfig.consumeUpPressed()) {
                    if (this.quantity > 10) {
                        this.quantity -= 10;
                        this.quantityText.setLength(0);
                        this.quantityText.append('<').append(this.quantity).append('>');
                        return;
                    }
                    return;
                }
                // Sells only when the stack holds at least the requested amount; otherwise a toast
                // is shown and nothing changes.
                if (GameConfig.consumeFirePressed()) {
                    switch (this.shopType) {
                        case 0: {
                            Equipment e = (Equipment)Inventory.instance.getSlot(1).get(this.selectedIndex);
                            if (e.getCount() >= this.quantity) {
                                // Gold goes up by half the price, rounded down, times the
                                // quantity. For example, a price of 15 sold 3 at a time gives 7 *
                                // 3 = 21.
                                Inventory.instance.setGold(Inventory.instance.getGold() + (e.getPrice() >> 1) * this.quantity);
                                e.setCount(e.getCount() - this.quantity);
                                // An emptied stack is taken out of the slot, which shortens the
                                // list. The cursor can then point past the end, which is why the
                                // fire check in state 1 compares it with the slot size.
                                if (e.getCount() == 0) {
                                    Inventory.instance.removeItem(1, e);
                                }
                                MessageOverlay.showToast("出售成功");
                                // The gain is added to the same toast. It reads getPrice again, so
                                // it matches the amount credited.
                                MessageOverlay.appendToast("得到金钱" + (e.getPrice() >> 1) * this.quantity);
                                this.state = 1;
                                this.goldText = "当前金钱:" + Inventory.instance.getGold();
                                return;
                            }
                            MessageOverlay.showToast("数量不足");
                            this.state = 1;
                            return;
                        }
                        case 1: {
                            Item item = (Item)Inventory.instance.getSlot(0).get(this.selectedIndex);
                            if (item.getCount() >= this.quantity) {
                                Inventory.instance.setGold(Inventory.instance.getGold() + (item.getPrice() >> 1) * this.quantity);
                                item.setCount(item.getCount() - this.quantity);
                                if (item.getCount() == 0) {
                                    Inventory.instance.removeItem(0, item);
                                }
                                MessageOverlay.showToast("出售成功");
                                MessageOverlay.appendToast("得到金钱" + (item.getPrice() >> 1) * this.quantity);
                                this.state = 1;
                                this.goldText = "当前金钱:" + Inventory.instance.getGold();
                                return;
                            }
                            MessageOverlay.showToast("数量不足");
                            this.state = 1;
                            return;
                        }
                    }
                    return;
                }
                // Leaves the popup without selling; the quantity is reset the next time the popup
                // opens.
                if (GameConfig.consumeCancelMask()) {
                    this.state = 1;
                    return;
                }
                break;
            }
        }
    }

    /**
     * Reads the gold total from Inventory.instance, so the inventory must exist before the panel
     * is built.
     */
    public MenuPanel() {
        this.panelWidth = GameConfig.screenWidth - 30;
        // The addition is done before the shift: (fontHeight + 1) << 2.
        this.popupHeight = (GameConfig.fontHeight + 1 << 2) + 8;
        this.panelW = 160;
        this.panelH = 160;
        // With screenWidth 240 this gives (240 - 160) >> 1 = 40. The panel is then raised 10
        // pixels above vertical centre, leaving room for the status strip below it.
        this.panelX = GameConfig.screenWidth - this.panelW >> 1;
        this.panelY = GameConfig.screenHeight - this.panelH >> 1;
        this.panelY -= 10;
        this.goldText = "当前金钱:" + Inventory.instance.getGold();
        this.quantityText = new StringBuffer();
    }

    /**
     * Empties the stock and hides the panel. The state and cursor are not reset here; open resets
     * them.
     */
    private void close() {
        this.items.clear();
        this.visible = false;
    }

    /**
     * Fills the stock and resets the panel to the main menu. type is 0 for equipment and 1 for
     * items, and any other type adds no stock.
     */
    public final void open(byte type, MapObject obj) {
        // Clears the ticker so nothing shows until a list entry is chosen.
        this.description = null;
        this.textScroll = 0;
        // With no map object, the stock is Item entries for ids 0 to 15 and the menu sits near
        // screen centre.
        if (obj == null) {
            IntList list = new IntList();
            list.add(0);
            list.add(1);
            list.add(2);
            list.add(3);
            list.add(4);
            list.add(5);
            list.add(6);
            list.add(7);
            list.add(8);
            list.add(9);
            list.add(10);
            list.add(11);
            list.add(12);
            list.add(13);
            list.add(14);
            list.add(15);
            for (int i = 0; i < list.size(); ++i) {
                Item item = new Item((short)list.get(i));
                this.items.add(item);
            }
            this.baseY = (GameConfig.screenHeight >> 1) - 20;
        } else {
            // With a map object, the menu is anchored at the object's view Y and the stock ids
            // come from its speech data.
            this.baseY = obj.getViewY();
            IntList list = obj.speech.getItemIds();
            switch (type) {
                case 0: {
                    for (int i = 0; i < list.size(); ++i) {
                        Equipment e = new Equipment((short)list.get(i));
                        this.items.add(e);
                    }
                    break;
                }
                case 1: {
                    for (int i = 0; i < list.size(); ++i) {
                        Item item = new Item((short)list.get(i));
                        this.items.add(item);
                    }
                    break;
                }
            }
        }
        // Always starts on the main menu, with the cursor on the first option.
        this.state = 0;
        this.visible = true;
        this.shopType = type;
        // The menu is drawn 32 pixels above the anchor, 15 pixels in from the left.
        this.popupY = this.baseY - 32;
        this.popupX = 15;
        this.selectedIndex = 0;
    }

    /**
     * Returns whether the shop is open, that is, after open and before the exit option calls
     * close.
     */
    public final boolean isVisible() {
        return this.visible;
    }

    // Draws the frame once offset by 8 pixels as a shadow, then again in place
    private static void drawPanelFrame(Graphics g, int x, int y, int w, int h) {
        // First pass: the whole frame is drawn 8 pixels down and right as a shadow, with outline
        // lines that reach past the corners.
        x += 8;
        y += 8;
        g.setColor(2306890);
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
        g.drawLine(x - 2, y - 2, x + w + 6, y - 2);
        g.drawLine(x - 8, y + h + 1, x + w + 1, y + h + 1);
        g.drawLine(x - 2, y + h + 1, x - 2, y + h + 12 + 1);
        g.drawLine(x + w + 1, y - 14, x + w + 1, y);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.fillRect(x, y, w, h);
        // Undoes the offset so the second pass is drawn at the caller's position.
        x -= 8;
        y -= 8;
        // Second pass: the outer outline in white, then the inner outline and the body in the same
        // colour as the shadow.
        g.setColor(16777215);
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
        g.drawLine(x - 2, y - 2, x + w + 6, y - 2);
        g.drawLine(x - 8, y + h + 1, x + w + 1, y + h + 1);
        g.drawLine(x - 2, y + h + 1, x - 2, y + h + 12 + 1);
        g.drawLine(x + w + 1, y - 14, x + w + 1, y);
        g.setColor(2306890);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.setColor(2306890);
        g.fillRect(x, y, w, h);
    }

    /**
     * Draws the main menu: a translucent box with an outline, a title row chosen by shopType, and
     * the three options on the rows below it.
     */
    private void drawMainMenu(Graphics g) {
        MessageOverlay.fillTranslucentRect(g, 0, this.popupX, this.popupY, this.panelWidth, this.popupHeight, 70);
        g.setColor(16777215);
        g.drawRect(this.popupX, this.popupY, this.panelWidth, this.popupHeight);
        g.setColor(16777215);
        switch (this.shopType) {
            case 0: {
                g.drawString("神兵在手江山我有", this.popupX + 2, this.popupY + 4, 20);
                break;
            }
            case 1: {
                g.drawString("灵丹妙药悬壶济世", this.popupX + 2, this.popupY + 4, 20);
                break;
            }
        }
        for (int i = 0; i < menuOptions.length; ++i) {
            if (this.selectedIndex == i) {
                // Row i + 1 is placed at (i + 1) * (fontHeight + 1) below the title. The selected
                // row gets a translucent highlight and a different text colour.
                MessageOverlay.fillTranslucentRect(g, 65535, this.popupX + 1, this.popupY + 4 + (i + 1) * (GameConfig.fontHeight + 1), this.panelWidth - 2, GameConfig.fontHeight, 40);
                g.setColor(65280);
            } else {
                g.setColor(16777215);
            }
            g.drawString(menuOptions[i], this.popupX + 2, this.popupY + 4 + (i + 1) * (GameConfig.fontHeight + 1), 20);
        }
    }

    /**
     * Draws the buy list from the shop stock, showing each entry's full price in the right column.
     * The layout, ticker and scroll bar are the same as in paintItemList.
     */
    private void drawItemList(Graphics g) {
        int n;
        MenuPanel.drawPanelFrame(g, this.panelX, this.panelY, this.panelW, this.panelH);
        g.setColor(16777215);
        g.drawString(markLabels[0], this.panelX + 1, this.panelY + this.panelH - 1, 36);
        g.drawString(markLabels[1], this.panelX + this.panelW - 1, this.panelY + this.panelH - 1, 40);
        // Uses the same row pitch and visible-row count as paintItemList and the scroll logic, so
        // all of them must change together.
        int n2 = GameConfig.fontHeight + 5;
        int n3 = 110 / n2;
        for (n = 0; n <= n3 && n < this.items.size(); ++n) {
            g.setColor(7443121);
            g.fillRoundRect(this.panelX + 2, this.panelY + 3 + n2 * n, this.panelW - 6 - 6, GameConfig.fontHeight + 4, 5, 5);
            g.setColor(5009295);
            g.fillRoundRect(this.panelX + 3, this.panelY + 4 + n2 * n, this.panelW - 6 - 8, GameConfig.fontHeight + 2, 5, 5);
        }
        if (this.items.size() > 0) {
            g.setColor(7115958);
            g.fillRoundRect(this.panelX + 4, this.panelY + 4 + n2 * (this.selectedIndex - this.scrollOffset) + 1, this.panelW - 8 - 8, GameConfig.fontHeight, 5, 5);
            // The ticker advances here too, so it keeps moving while the buy popup is open over
            // the list.
            if (this.description != null) {
                g.setColor(16777215);
                g.drawLine(this.panelX, this.panelY + this.panelH - 32, this.panelX + this.panelW, this.panelY + this.panelH - 32);
                g.setColor(7443121);
                g.drawLine(this.panelX, this.panelY + this.panelH - 32 + 1, this.panelX + this.panelW, this.panelY + this.panelH - 32 + 1);
                g.setColor(5009295);
                g.drawLine(this.panelX, this.panelY + this.panelH - 32 + 2, this.panelX + this.panelW, this.panelY + this.panelH - 32 + 2);
                g.setColor(16777215);
                g.setClip(this.panelX + 18, this.panelY + this.panelH - 40, this.panelW - 36, 40);
                g.drawString(this.description, this.panelX + this.panelW - (this.textScroll >> 8), this.panelY + this.panelH - 1, 36);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                this.textScroll += 640;
                if (this.textScroll >> 8 > this.panelW + GameConfig.fontWidth * this.description.length()) {
                    this.textScroll = 0;
                }
            }
        }
        for (n = this.scrollOffset; n < this.items.size() && n - this.scrollOffset <= n3; ++n) {
            switch (this.shopType) {
                case 0: {
                    Equipment e = (Equipment)this.items.get(n);
                    if (this.selectedIndex == n) {
                        g.setColor(1391709);
                        g.drawString(e.getName(), this.panelX + 6, this.panelY + 5 + n2 * (n - this.scrollOffset), 20);
                        // Prices are shown at full value here; the sell popup shows half.
                        g.drawString("" + e.getPrice(), this.panelX + this.panelW - 5 - 7, this.panelY + 5 + n2 * (n - this.scrollOffset), 24);
                        g.setColor(16777215);
                        g.drawString(e.getName(), this.panelX + 5, this.panelY + 5 + n2 * (n - this.scrollOffset), 20);
                        g.drawString("" + e.getPrice(), this.panelX + this.panelW - 5 - 8, this.panelY + 5 + n2 * (n - this.scrollOffset), 24);
                        continue;
                    }
                    g.setColor(1985422);
                    g.drawString(e.getName(), this.panelX + 5, this.panelY + 5 + n2 * (n - this.scrollOffset), 20);
                    g.drawString("" + e.getPrice(), this.panelX + this.panelW - 5 - 8, this.panelY + 5 + n2 * (n - this.scrollOffset), 24);
                    continue;
                }
                case 1: {
                    Item item = (Item)this.items.get(n);
                    if (this.selectedIndex == n) {
                        g.setColor(1391709);
                        g.drawString(item.getName(), this.panelX + 6, this.panelY + 5 + n2 * (n - this.scrollOffset), 20);
                        g.drawString("" + item.getPrice(), this.panelX + this.panelW - 5 - 7, this.panelY + 5 + n2 * (n - this.scrollOffset), 24);
                        g.setColor(16777215);
                        g.drawString(item.getName(), this.panelX + 5, this.panelY + 5 + n2 * (n - this.scrollOffset), 20);
                        g.drawString("" + item.getPrice(), this.panelX + this.panelW - 5 - 8, this.panelY + 5 + n2 * (n - this.scrollOffset), 24);
                        continue;
                    }
                    g.setColor(1985422);
                    g.drawString(item.getName(), this.panelX + 5, this.panelY + 5 + n2 * (n - this.scrollOffset), 20);
                    g.drawString("" + item.getPrice(), this.panelX + this.panelW - 5 - 8, this.panelY + 5 + n2 * (n - this.scrollOffset), 24);
                }
            }
        }
        // A scroll bar appears only when the stock has more entries than visible rows.
        if (this.items.size() - 1 > n3) {
            MenuPanel.drawScrollBar(g, this.panelX + this.panelW - 5, this.panelY, this.panelH - 33, this.items.size() - 1, this.selectedIndex);
        }
        this.drawStatusBar(g);
    }

    /**
     * Draws a vertical scroll bar of the given height at x, y. The thumb position is scaled from
     * current over total, and total must be above zero.
     */
    private static void drawScrollBar(Graphics g, int x, int y, int height, int total, int current) {
        // Track is tiled from 12-pixel segments, the remainder drawn clipped
        int trackTop = height / 12;
        // For example, a height of 127 (panelH - 33) gives 10 full segments and a 7-pixel
        // remainder.
        int trackRemainder = height % 12;
        for (int i = 0; i < trackTop; ++i) {
            g.drawImage(SpriteManager.instance.getImage(97), x, y + i * 12, 20);
        }
        // The last partial segment is clipped to 6 pixels wide by the remainder in height, so the
        // track ends exactly at the given height.
        if (trackRemainder != 0) {
            MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(97), x, y + trackTop * 12, 0, 0, 6, trackRemainder);
        }
        // Maps current in 0..total onto 0..height - 8, which keeps the thumb inside the track. For
        // example, a height of 127, total 9 and current 9 gives 9 * 119 / 9 = 119.
        int thumbY = current * (height - 2 - 6) / total;
        g.drawImage(SpriteManager.instance.getImage(96), x, y + thumbY, 20);
    }

    /**
     * Draws the gold strip 3 pixels below the list panel, one font height plus 4 pixels tall, and
     * skips the text if goldText is null.
     */
    private void drawStatusBar(Graphics g) {
        MessageOverlay.fillTranslucentRect(g, 0, this.panelX, this.panelY + this.panelH + 3, this.panelW, GameConfig.fontHeight + 4, 50);
        g.setColor(65535);
        g.drawRect(this.panelX, this.panelY + this.panelH + 3, this.panelW, GameConfig.fontHeight + 4);
        g.setColor(16777215);
        if (this.goldText != null) {
            g.drawString(this.goldText, this.panelX + 4, this.panelY + this.panelH + 4, 20);
        }
    }
}

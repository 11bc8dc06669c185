/*
 * Runs every screen of the game's front end and its combat overlay through two calls per frame.
 * update() reads keys and builds the text list for the current screen index. paint() first applies
 * any switch asked for through setScreen, redraws that screen's graphics when repaint is set, then
 * draws the queued messages and any open error, info or detail box. Screens are numbered 0 to 9
 * (intro, main menu, credits, options, briefing, armory, lab, combat, command center, ending) and
 * share one message list, one set of dirty flags and per-screen geometry arrays. In combat,
 * buildMenu fills the label and AP-cost arrays for the open menu, updateCombat moves the paged
 * cursor and renders the visible rows, and confirmAction acts on the chosen row for the active
 * unit in game.level.
 */
package BelvoLor;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen
{
    static final int CURSOR_ORIGIN = 0;
    static final int CURSOR_SPAN = 4;
    static final int CURSOR_LAST = 5;
    static final int CURSOR_FIRST = 1;
    static final int CURSOR_THIRD = 3;
    static final int CURSOR_SECOND = 2;
    /**
     * menuMode values read by buildMenu, confirmAction and updateCombat. updateCombat also assigns
     * 6, which matches none of these cases, so with that value no menu rows are built, acted on or
     * explained.
     */
    static final int MENU_MOVE = 1;
    static final int MENU_FIRE = 2;
    static final int MENU_ITEMS = 3;
    static final int MENU_ACTIONS = 0;
    static final int MENU_WEAPONS = 4;
    static final int MENU_TURN = 5;
    static final int CURSOR_SIXTH = 6;
    public static final int COLOR_SEVEN = 7;
    public static final int COLOR_SIX = 6;
    public static final int COLOR_FIVE = 5;
    public static final int COLOR_FOUR = 4;
    public static final int COLOR_THREE = 3;
    public static final int COLOR_ONE = 1;
    public static final int COLOR_TWO = 2;
    public static final int COLOR_ZERO = 0;
    public static final int COLOR_NINE = 9;
    public static final int COLOR_EIGHT = 8;
    public static final int COLOR_TEN = 10;
    /**
     * Compared against game.itemKinds entries. Kind 3 has no constant here but is handled next to
     * grenades: it counts as a usable item and restores stats[9] when used.
     */
    public static final int KIND_GRENADE = 1;
    public static final int KIND_ARMOUR = 2;
    public static final int KIND_WEAPON = 0;
    /**
     * Fixed size of the messages pool. addMessage and upsertMessage silently drop a new entry once
     * this many are live.
     */
    final int MAX_MESSAGES = 16;
    /**
     * Set to 1 when the briefing screen loads a level, and shown with enemiesLeft as
     * "turnNumber/enemiesLeft" during the enemy phase.
     */
    int turnNumber;
    /**
     * Countdown for errorText. update() subtracts game.frameDelta() each frame and hides the box
     * once this goes below zero; every error site starts it at 1000.
     */
    int errorTimer;

    /**
     * Screen index waiting to be applied by changeScreen on the next paint; -1 means no switch is
     * pending.
     */
    int pendingScreen = -1;
    int targetIndex;
    int enemiesLeft;
    /**
     * Screen index whose update and draw routines run. It starts at -1, so the first switch must
     * not ask for the clearing transition, because that would index the geometry arrays with -1.
     */
    int currentScreen = -1;
    /**
     * When true, changeScreen fills the old screen's rectangle with color 0 and empties the
     * message list before switching.
     */
    boolean transitioning;
    /**
     * True while the main-menu underline is still growing. updateMainMenu keeps repaint on while
     * it is set, so the animation keeps being drawn.
     */
    boolean cursorBlink;
    boolean controlsHelpShown;
    boolean showSoldierTip;
    boolean showTurretTip;
    boolean briefingPending;
    boolean helpShown;
    /**
     * True while the left-hand combat menu (actions, move or fire) is open. Left soft key or
     * select confirms in it, and right soft key closes it.
     */
    public boolean targetMode;
    /**
     * True while the right-hand combat menu (the turn menu) is open. Here right soft key confirms
     * and left soft key closes, the mirror of targetMode.
     */
    public boolean itemMode;
    boolean missionFailed;
    boolean objectiveShown;
    boolean missionWon;
    boolean soundOn;
    boolean musicEnabled;
    boolean finished;
    Font font;
    /**
     * Index of the unit slot being edited in the armory and lab; it wraps between 0 and
     * game.slotCount - 1.
     */
    int itemIndex;
    /**
     * Total item weight carried by the armory's selected unit. A purchase is refused when this
     * plus the new item's weight would pass game.strength for that unit.
     */
    int spaceUsed;
    /**
     * Current combat action: 1 walk, 2 strafe, 3 turn, 4 fire, 5 grenade placement. Value 5 hides
     * the HUD counters and the softkey labels.
     */
    int actionState;
    /**
     * Combat menus show three rows at once. rowIndex is the row (0 to 2) inside the window and
     * pageIndex is the window's first entry, so the chosen entry is always pageIndex + rowIndex.
     */
    int rowIndex;
    int pageIndex;
    /**
     * Lab row: 0 to 3 pick perception, strength, agility and health for upgrade; 4 is the unit
     * summary row, where select cycles the unit.
     */
    int tabIndex;
    CMain game;
    String errorText;
    String infoText;
    String detailText;
    short upgradeCost;
    short currentStat;
    /**
     * Armory list cursor: menuCursor is the row inside a ten-row window and listTop is the first
     * item shown, so the highlighted item is itemIds[listTop + menuCursor].
     */
    int menuCursor;
    int menuSize;
    int lastSelected;
    /**
     * Time added up from game.frameDelta() since the current screen was entered or the last reset.
     * Intro timing, panel animations and mission-end delays all read it.
     */
    int frameTime = 0;
    short viewX;
    short viewY;
    short screenWidth;
    short screenHeight;
    int glyphCount;
    /**
     * Which menu buildMenu last filled; it selects how confirmAction and the combat renderer read
     * the label and cost arrays.
     */
    int menuMode;
    int itemListSize;
    /**
     * Set when a screen's message text or static layout must be rebuilt. The draw and update
     * routines clear it once they have refreshed.
     */
    boolean contentDirty;
    int messageCount;
    int listTop;
    boolean listDirty;
    int usableItemCount;
    /**
     * Set by the abort entry of the turn menu. When the confirmation box is dismissed, right soft
     * key quits to the main menu and any other key clears this flag.
     */
    boolean abortPending;
    int optionCursor;
    /**
     * Briefing typewriter state: pixel offset of the next character on the current line, index of
     * the next character in the briefing, and the number of completed lines kept in chatBuffer.
     */
    int typeX;
    int typePos;
    int typeLine;
    int scrollTop;
    int storyPage;
    /**
     * Command-center selection 0 to 3 on a 2x2 grid: the column is centerOption / 2 and the row is
     * centerOption % 2.
     */
    int centerOption;
    /**
     * Forces the per-screen draw routine to run on the next paint and makes drawText redraw every
     * message, not only the dirty ones; paint clears it after drawing.
     */
    boolean repaint = false;
    /**
     * Marks the first frame after a screen switch or a menu change, so the draw and update
     * routines run their one-time setup before clearing it.
     */
    boolean firstFrame = false;
    /**
     * When set, the next left soft key or select press in combat is swallowed and this flag is
     * cleared.
     */
    public boolean skipNextInput;
    /**
     * Item id for each row of the items menu, so confirmAction can map the chosen row back to the
     * inventory item.
     */
    short[] menuItemIndices;
    /**
     * Armory catalog of unlocked item ids and how many of each the selected unit carries. Both
     * arrays are created once, sized to game.itemTypeCount.
     */
    byte[] itemIds;
    byte[] itemCounts;
    /**
     * AP cost per menu row, compared with the unit's AP in stats[10] before an entry can be
     * chosen. The arrays hold 12 rows, which bounds every menu.
     */
    short[] apCosts;
    /**
     * Per-screen viewport rectangles indexed by screen number. changeScreen copies the entry for
     * the new screen into viewX, viewY, screenWidth and screenHeight.
     */
    short[] screenXs = new short[10];
    short[] screenYs = new short[10];
    short[] screenWidths = new short[10];
    short[] screenHeights = new short[10];
    /**
     * Pooled message objects; only the first messageCount entries are live. Entries past that
     * count are kept and reused by addMessage.
     */
    Message[] messages = new Message[MAX_MESSAGES];
    String[] menuLabels;
    GlyphRange[] glyphRanges;
    /**
     * textBuffer is reused for multi-line panel text (cleared with delete(0, 127)); chatBuffer
     * holds the briefing lines typed so far.
     */
    StringBuffer textBuffer;
    StringBuffer chatBuffer;
    int menuSlot;
    /**
     * Set whenever combat state changes so updateCombat rebuilds the menu and HUD messages;
     * drawHud clears it.
     */
    boolean dirty;

    /**
     * Starts in the intro screen with a clean message list, the sound and music flags on, and
     * every screen sized to the device width and 128 pixels high. The constructor needs game to
     * report its screen size, because the geometry arrays are filled from it.
     */
    public GameScreen(CMain arg)
    {
        pendingScreen = -1;
        frameTime = 0;
        transitioning = false;
        errorText = null;
        infoText = null;
        detailText = null;
        errorTimer = 0;
        messageCount = 0;
        targetIndex = 0;
        cursorBlink = true;
        firstFrame = true;
        menuSlot = 0;
        optionCursor = 0;
        finished = false;
        musicEnabled = true;
        soundOn = true;
        targetMode = false;
        itemMode = false;
        skipNextInput = false;
        // Fixed starting capacities; the briefing typewriter keeps at most 16 lines in chatBuffer.
        chatBuffer = new StringBuffer(256);
        textBuffer = new StringBuffer(128);
        tabIndex = 0;
        itemIndex = 0;
        contentDirty = false;
        currentStat = 0;
        upgradeCost = 0;
        listDirty = false;
        listTop = 0;
        menuCursor = 0;
        itemListSize = 0;
        itemIds = null;
        itemCounts = null;
        spaceUsed = 0;
        storyPage = 0;
        centerOption = 0;
        scrollTop = 0;
        menuSize = 0;
        pageIndex = 0;
        rowIndex = 0;
        menuLabels = new String[12];
        apCosts = new short[12];
        usableItemCount = 0;
        menuItemIndices = new short[12];
        actionState = 0;
        menuMode = MENU_ACTIONS;
        lastSelected = -1;
        dirty = false;
        missionWon = false;
        missionFailed = false;
        game = arg;
        viewX = 0;
        screenWidth = (short)game.screenWidth();
        viewY = 0;
        screenHeight = (short)game.screenHeight();

        // Each screen starts at the origin, as wide as the device and 128 pixels tall; the
        // overrides below adjust single screens.
        for(int idx = 0; idx < 10; idx++) {
            screenXs[idx] = 0;
            screenYs[idx] = 0;
            screenWidths[idx] = screenWidth;
            screenHeights[idx] = 128;
        }

        screenHeights[6] = 128;
        // The combat screen's viewport starts 83 pixels down. drawHud uses this y for its
        // separator line, and the HUD and menu panels are placed relative to viewY.
        screenYs[7] = 83;
        repaint = true;
        // Platform font used only for mode-0 messages; glyph-font messages ignore it.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        frameTime = 0;
        // Uses false because currentScreen is still -1, so changeScreen must not try to clear a
        // previous screen's rectangle.
        setScreen(0, false);
    } // CONSTUCTOR

    /**
     * Fills menuLabels and apCosts for one combat menu and sets menuSize. It also resets the
     * cursor to the first entry and marks the combat text dirty, so every rebuild returns the
     * selection to the top.
     */
    void buildMenu(int p1)
    {
        rowIndex = 0;
        pageIndex = 0;
        dirty = true;
        menuMode = p1;
        // The active unit supplies weapon (stats[5]), packed weapon slots (patrolPoints) and cost
        // methods. buildMenu assumes game.level is loaded.
        Game.Entity unit = game.level.players[game.level.activeIndex];

        switch(menuMode) {
            case MENU_ACTIONS : {
                // Five fixed actions: move, fire, items, reload, switch weapon. The last three
                // labels show their AP cost in parentheses; for example a cost of 50 gives the
                // string followed by "(50)".
                menuSize = 5;

                apCosts[0] = 1;
                apCosts[1] = 10;
                apCosts[2] = game.config[17];
                if(unit.stats[5] >= 0) {
                    // The reload cost depends on the equipped weapon's kind: config entries are
                    // read in pairs starting at 5, so kind 2 reads config[9]. With no weapon
                    // (stats[5] < 0) the cost is 0.
                    apCosts[3] = game.config[5 + 2 * game.weaponKinds[unit.stats[5]]];
                } else {
                    apCosts[3] = 0;
                }
                apCosts[4] = game.config[4];
                menuLabels[0] = game.strings[30];
                menuLabels[1] = game.strings[35];
                menuLabels[2] = new StringBuffer().append(game.strings[36]).append('(').append(apCosts[2]).append(')').toString();
                menuLabels[3] = new StringBuffer().append(game.strings[39]).append('(').append(apCosts[3]).append(')').toString();
                menuLabels[4] = new StringBuffer().append(game.strings[64]).append('(').append(apCosts[4]).append(')').toString();
            } break;

            case MENU_MOVE: {
                menuSize = 4;
                // Walk, strafe and turn costs come from the unit's adjustedCost, applied to 10, 10
                // and 4. The fourth row is the back entry and costs nothing.
                apCosts[0] = unit.adjustedCost(10);
                apCosts[1] = unit.adjustedCost(10);
                apCosts[2] = unit.adjustedCost(4);
                apCosts[3] = 0;
                menuLabels[0] = new StringBuffer().append(game.strings[31]).append('(').append(apCosts[0]).append(')').toString();
                menuLabels[1] = new StringBuffer().append(game.strings[33]).append('(').append(apCosts[1]).append(')').toString();
                menuLabels[2] = new StringBuffer().append(game.strings[34]).append('(').append(apCosts[2]).append(')').toString();
                menuLabels[3] = game.strings[42];

            } break;

            case MENU_FIRE: {
                menuSize = 4;
                // One cost per fire mode (0, 1, 2), matching unit.fire. A zero cost later marks
                // that mode as unavailable.
                apCosts[0] = unit.attackCost(0);
                apCosts[1] = unit.attackCost(1);
                apCosts[2] = unit.attackCost(2);
                apCosts[3] = 0;
                menuLabels[0] = new StringBuffer().append(game.strings[46]).append('(').append(apCosts[0]).append(')').toString();
                menuLabels[1] = new StringBuffer().append(game.strings[45]).append('(').append(apCosts[1]).append(')').toString();
                menuLabels[2] = new StringBuffer().append(game.strings[44]).append('(').append(apCosts[2]).append(')').toString();
                menuLabels[3] = game.strings[42];

            } break;

            case MENU_ITEMS: {

                // Lists only inventory items of kind 1 or 3, each costing config[17] AP.
                // menuItemIndices records the item id behind each row.
                usableItemCount = 0;
                int activeIndex = game.level.activeIndex;
                for(int i = 0; i < game.itemCount[activeIndex]; i++) {
                    short itemId = game.inventory[activeIndex][i];

                    if(game.itemKinds[itemId] == KIND_GRENADE || game.itemKinds[itemId] == 3) {
                        apCosts[usableItemCount] = game.config[17];
                        menuLabels[usableItemCount] = game.itemNames[itemId];
                        menuItemIndices[usableItemCount] = itemId;
                        // Item names may span lines; indexOf(10) finds the first newline and the
                        // label keeps only the text before it. A name starting with a newline
                        // (index 0) is left whole.
                        int newLineIdx = menuLabels[usableItemCount].indexOf(10);
                        if(newLineIdx > 0) {
                            menuLabels[usableItemCount] = new String( menuLabels[usableItemCount].substring(0, newLineIdx));
                        }
                        usableItemCount++;
                    }
                }

                // The back entry sits right after the usable items, so menuSize is usableItemCount
                // + 1; confirmAction treats the last row as back.
                menuLabels[usableItemCount] = game.strings[42];

                menuSize = usableItemCount + 1;
            } break;

            case MENU_WEAPONS : {
                // Lists the unit's carried weapons except the equipped one, packed toward the
                // front. The low byte of each patrolPoints entry is the item id, and each row
                // costs config[4] AP.
                if(unit.patrolPoints != null) {
                    menuSize = unit.patrolPoints.length;
                } else  {
                    menuSize = 0;
                }
                int count = 0;

                System.out.println(menuSize);
                // Example: three carried weapons with the second equipped gives rows 0 and 1 for
                // the other two; row 2 is then labelled back by the assignment after the loop.
                for(int i = 0; i < menuSize; i++) {
                    if(unit.stats[5] != (game.level.players[game.level.activeIndex].patrolPoints[i] & 255)) {
                        menuLabels[count] = game.itemNames[game.level.players[game.level.activeIndex].patrolPoints[i] & 255];

                        int newLineIdx = menuLabels[count].indexOf(10);
                        if(newLineIdx > 0) {
                            menuLabels[count] = new String(menuLabels[count].substring(0, newLineIdx));
                        }
                        apCosts[count] = game.config[4];
                        count++;
                    }
                }
                // menuSize stays at the number of carried weapons, so the skipped equipped weapon
                // frees exactly one row and the last row becomes back.
                menuLabels[menuSize - 1] = game.strings[42];
            } break;

            case MENU_TURN: {
                // Three free entries: next unit, end the action phase, and abort the operation.
                menuSize = 3;
                apCosts[0] = 0;
                apCosts[1] = 0;
                apCosts[2] = 0;
                menuLabels[0] = game.strings[40];
                menuLabels[1] = game.strings[41];
                menuLabels[2] = game.strings[43];
            } break;

            default:
                break;
        }
    }

    // ! Transition to screen.
    public void setScreen(int idx, boolean flag)
    {
        // Only records the request; changeScreen applies it at the start of the next paint.
        // firstFrame and repaint make the target screen run its setup and full redraw.
        pendingScreen = idx;
        transitioning = flag;
        firstFrame = true;
        repaint = true;
    }

    // ! Clear screen messages
    public void clearMessages()
    {
        // Makes every pooled message inactive without freeing it; addMessage later reuses the
        // objects.
        messageCount = 0;
    }

    // ! Remove an item from inventory
    void removeItem(int whichPlayer, int itemId)
    {
        // Removes only the first matching item id and shifts later entries left to keep the list
        // packed. If the id is not found, nothing changes.
        for(int i = 0; i < game.itemCount[whichPlayer]; i++) {
            if(game.inventory[whichPlayer][i] == itemId) {
                for(int j = i; j < game.itemCount[whichPlayer] - 1; j++) {
                    game.inventory[whichPlayer][j] = game.inventory[whichPlayer][j + 1];
                }
                game.itemCount[whichPlayer]--;
                return;
            }
        }
    }

    /**
     * Fills the area with color 0, then draws grid lines at every screen x and y divisible by 5.
     * The grid is aligned to the screen, not to x and y: with x = 2 the first vertical line is at
     * 5.
     */
    void drawGrid(Graphics graphics, int x, int y, int w, int h)
    {
        graphics.setColor(0);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(3421236);
        for(int gx = x; gx < (x + w); gx++) {
            // Lines are drawn to x + w and y + h inclusive, one pixel past the filled area.
            if(gx % 5 == 0) {
                graphics.drawLine(gx, y, gx, y + h);
            }
        }
        for(int gy = y; gy < (y + h); gy++) {
            if(gy % 5 == 0) {
                graphics.drawLine(x, gy, x + w, gy);
            }
        }
    }

    /**
     * Draws a filled box with full left and right edges and 4-pixel corner ticks along the top and
     * bottom. It leaves the clip set to the box, so callers drawing outside it afterward must
     * reset the clip.
     */
    void drawPanel(Graphics graphics, int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
        graphics.setColor(1131554);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(2883400);
        graphics.drawLine(x, y, x, (y + h) - 1);
        graphics.drawLine(x, y, x + 3, y);
        graphics.drawLine(x, (y + h) - 1, x + 3, (y + h) - 1);
        graphics.drawLine((x + w) - 1, y, (x + w) - 1, (y + h) - 1);
        graphics.drawLine((x + w) - 4, y, (x + w) - 1, y);
        graphics.drawLine((x + w) - 4, (y + h) - 1, (x + w) - 1, (y + h) - 1);
    }

    // ! Confirm an action.
    void confirmAction()
    {
        // Acts on menu entry pageIndex + rowIndex of the open menu. Each failing check sets an
        // error box and returns before any AP is spent; the AP check runs first for every menu.
        Game.Entity unit = game.level.players[game.level.activeIndex];
        // stats[10] is the unit's AP. Back entries cost 0 and always pass this check.
        if(unit.stats[10] < apCosts[pageIndex + rowIndex]) {
            errorText = "Not enough AP";
            errorTimer = 1000;
            onActionFailed();
            return;
        }
        // Fire modes the weapon doesn't offer have cost 0; they are refused without an error,
        // matching the greyed rows in updateCombat.
        if(menuMode == MENU_FIRE && pageIndex + rowIndex < 3 && apCosts[pageIndex + rowIndex] == 0) {
            onActionFailed();
            return;
        }

        switch(menuMode) {
            case MENU_ACTIONS : {
                switch(pageIndex + rowIndex) {
                    case 0: // move
                        // Move only opens the move submenu; the actual mode is chosen there.
                        buildMenu(MENU_MOVE);
                        break;

                    case 1: // fire
                        // Fire needs an equipped weapon, ammo and at least one enemy that
                        // acquireTarget accepts before the fire menu opens.
                        if(unit.stats[5] < 0) {
                            // No weapon equipped
                            errorText = "No weapon equipped";
                            errorTimer = 1000;
                            onActionFailed();
                            return;
                        }
                        if(false == game.level.players[game.level.activeIndex].hasAmmo()) {
                            onActionFailed();
                            errorText = game.strings[72];
                            errorTimer = 1000;
                            return;
                        }

                        // Target search: tries targetIndex first, then steps forward with
                        // wraparound at most nEnemies times. Example: nEnemies 3, start 2, 2
                        // rejected: it tries 2 again, then 0, then 1 before reporting no target.
                        // After a hit inside the loop, targetIndex holds one past the accepted
                        // enemy because of the post-increment.
                        if(-1 == targetIndex) {
                            targetIndex = 0;
                        }
                        int tries = 0;
                        if(!unit.acquireTarget(targetIndex)) {
                            do {
                                if(targetIndex >= game.level.nEnemies) {
                                    targetIndex = 0;
                                }

                                if(tries >= game.level.nEnemies) {
                                    errorText = game.strings[74];
                                    errorTimer = 1000;
                                    onActionFailed();
                                    return;
                                }
                                tries++;
                            } while(!unit.acquireTarget(targetIndex++));
                        }
                        // Called once a target has been accepted and before the fire menu is
                        // built; the same call follows each change of target.
                        game.level.beginTurn();
                        buildMenu(MENU_FIRE);
                        break;

                    case 2: // Items
                        // Checks for items
                    {
                        // Counts the same usable kinds that buildMenu(MENU_ITEMS) lists, so the
                        // submenu never opens with only its back entry.
                        usableItemCount = 0;
                        int activeIndex = game.level.activeIndex;
                        for(int i = 0; i < game.itemCount[activeIndex]; i++) {
                            short itemId = game.inventory[activeIndex][i];

                            if(game.itemKinds[itemId] == KIND_GRENADE || game.itemKinds[itemId] == 3) {
                                usableItemCount++;
                            }
                        }

                        if(usableItemCount <= 0) {
                            // No items
                            errorText = "No items";
                            errorTimer = 1000;
                            onActionFailed();
                            return;
                        }
                        buildMenu(MENU_ITEMS);
                    } break;

                    case 3: // Reload firearm
                    {
                        if(unit.stats[5] < 0) {
                            // No weapon equipped
                            errorText = "No weapon to reload";
                            errorTimer = 1000;
                            onActionFailed();
                            return;
                        }

                        // stats[11] is the equipped slot. Each patrolPoints entry packs item id
                        // (bits 0 to 7), loaded rounds (8 to 15), spare clips (16 to 23) and a
                        // reload AP cost (24 to 31).
                        short reloadSlot = unit.stats[11];
                        // Reload needs a spare clip and a magazine below game.maxAmmo for that
                        // item; the cost charged is the slot's packed top byte.
                        int loaded = (unit.patrolPoints[reloadSlot] & 16711680) >> 16;
                        if(loaded > 0) {
                            if(((unit.patrolPoints[reloadSlot] & 65280) >> 8) < game.maxAmmo[unit.patrolPoints[reloadSlot] & 255]) {
                                // Example: clips 2, rounds 3, max 10, packed cost 20, AP 50 gives
                                // AP 30, clips 1, rounds 10. If the cost would take AP below zero,
                                // nothing changes and strings[73] is shown.
                                int rcost = (unit.patrolPoints[reloadSlot] & ~16777215) >> 24;
                                short apLeft = (short)(unit.stats[10] - rcost);
                                if(apLeft >= 0) {
                                    unit.stats[10] = apLeft;
                                    // Because of operator precedence this parses as (entry &
                                    // ~clipMask) | ((loaded - 1) << 16): only the clip byte is
                                    // replaced.
                                    unit.patrolPoints[reloadSlot] = unit.patrolPoints[reloadSlot] & ~16711680 | loaded - 1 << 16;
                                    // Replaces only the rounds byte with the item's maxAmmo; the
                                    // id and the other bytes stay as they are.
                                    unit.patrolPoints[reloadSlot] = unit.patrolPoints[reloadSlot] & ~65280 | game.maxAmmo[unit.patrolPoints[reloadSlot] & 255] << 8;
                                    targetMode = false;
                                    game.level.needsRedraw = true;
                                } else {
                                    errorText = game.strings[73];
                                    errorTimer = 1000;
                                    onActionFailed();
                                    return;
                                }
                            } else {
                                errorText = "Ammo already full";
                                errorTimer = 1000;
                                onActionFailed();
                                break;
                            }
                        } else {
                            errorText = game.strings[72];
                            errorTimer = 1000;
                            onActionFailed();
                            break;
                        }
                    } break;

                    case 4: // use different firearm
                    {
                        // The weapon menu opens only when the unit carries two or more weapons,
                        // since one row always goes to back.
                        if(unit.patrolPoints != null) {
                            if(unit.patrolPoints.length > 1) {
                                buildMenu(MENU_WEAPONS);
                            } else {
                                errorText = "No other weapon";
                                errorTimer = 1000;
                                onActionFailed();
                                break;
                            }

                        } else {
                            errorText = "No other weapon";
                            errorTimer = 1000;
                            onActionFailed();
                            break;
                        }

                    } break;
                }
            } break;

            case MENU_MOVE: {
                switch(pageIndex + rowIndex) {
                    case 0: // walk
                        // Move modes only set actionState; nothing here spends AP. Each choice,
                        // back included, then returns to the action menu.
                        actionState = 1;
                        targetMode = false;
                        itemMode = false;
                        game.level.needsRedraw = true;
                        dirty = true;
                        break;

                    case 1: // strafe
                        actionState = 2;
                        targetMode = false;
                        itemMode = false;
                        game.level.needsRedraw = true;
                        dirty = true;
                        break;

                    case 2: // turn
                        actionState = 3;
                        targetMode = false;
                        itemMode = false;
                        game.level.needsRedraw = true;
                        dirty = true;
                        break;
                }
                // Rebuilding the action menu also resets the cursor to its first row.
                buildMenu(MENU_ACTIONS);
            } break;

            case MENU_FIRE: {
                switch(pageIndex + rowIndex) {

                    case 0: { // burst
                        // AP is spent before unit.fire runs. The three fire cases differ only in
                        // the mode number passed, 0, 1 or 2.
                        unit.stats[10] -= apCosts[pageIndex + rowIndex];
                        targetMode = false;
                        itemMode = false;
                        game.level.needsRedraw = true;
                        actionState = 4; // fire
                        unit.fire(0);
                        // Clears the level's active-target flag once the shot is issued; the fire
                        // menu stays open.
                        game.level.hasActiveTarget = false;
                        break;
                    }
                    case 1: // snap
                    {
                        unit.stats[10] -= apCosts[pageIndex + rowIndex];
                        targetMode = false;
                        itemMode = false;
                        game.level.needsRedraw = true;
                        actionState = 4; // fire
                        unit.fire(1);
                        game.level.hasActiveTarget = false;
                        break;
                    }
                    case 2: // aim
                    {
                        unit.stats[10] -= apCosts[pageIndex + rowIndex];
                        targetMode = false;
                        itemMode = false;
                        game.level.needsRedraw = true;
                        actionState = 4; // fire
                        unit.fire(2);
                        game.level.hasActiveTarget = false;
                        break;
                    }
                    case 3: // close
                    {
                        // Back from the fire menu returns to the action menu and clears the
                        // level's current target.
                        buildMenu(MENU_ACTIONS);
                        game.level.clearTarget(true);
                        break;
                    }
                }
            } break;

            case MENU_ITEMS: {
                // The last row is back; any other row is an item whose id comes from
                // menuItemIndices.
                if(pageIndex + rowIndex == menuSize - 1) {
                    buildMenu(MENU_ACTIONS);
                } else {

                    short itemId = menuItemIndices[pageIndex + rowIndex];
                    if(game.itemKinds[itemId] == KIND_GRENADE) {

                        // Grenade use is ignored while the active unit's state is 5 or 6.
                        if(game.level.players[game.level.activeIndex].state == 6 || game.level.players[game.level.activeIndex].state == 5) {
                            return;
                        }

                        // Stores the unit's tile position packed as column << 8 | row. Example:
                        // posX 48, posY 32 with 16-pixel tiles gives 3 << 8 | 2 = 770. No AP is
                        // spent here; actionState 5 hands over to grenade placement.
                        unit.stats[7] = (short)(unit.posX / game.level.tileWidth << 8 | unit.posY / game.level.tileHeight);
                        actionState = 5; // use grenade
                        targetMode = false;
                        itemMode = false;
                        game.level.needsRedraw = true;
                    } else if(game.itemKinds[itemId] == 3) {
                        // Kind 3 items cost config[17] AP and add the item's minDamage value to
                        // stats[9], capped at stats[4]. Example: 80 + 30 with cap 100 gives 100.
                        // The item is then removed from the inventory.
                        unit.stats[10] -= game.config[17];
                        unit.stats[9] += game.minDamage[itemId];
                        if(unit.stats[9] > unit.stats[4]) {
                            unit.stats[9] = unit.stats[4];
                        }
                        // Removes one copy of the item from the active unit's inventory.
                        removeItem(game.level.activeIndex, itemId);
                        onItemChanged();
                        buildMenu(MENU_ACTIONS);
                    }
                }
            } break;

            case MENU_WEAPONS : {
                // The row index is copied before buildMenu resets pageIndex and rowIndex.
                if(pageIndex + rowIndex == menuSize - 1) {
                    buildMenu(MENU_ACTIONS);
                } else {

                    // Remember the chosen entry before the menu is reset
                    int choice = pageIndex + rowIndex;
                    buildMenu(MENU_ACTIONS);
                    // The chosen row maps back to a slot: the row's own slot when its id is below
                    // the equipped id, otherwise the next slot, stepping past the equipped weapon
                    // that buildMenu left out. The new slot becomes stats[11] and its id stats[5].
                    if((short)(unit.patrolPoints[choice] & 255) < unit.stats[5]) {
                        unit.stats[5] = (short)(unit.patrolPoints[choice] & 255);
                        unit.stats[11] = (short)choice;
                    } else {
                        unit.stats[5] = (short)(unit.patrolPoints[choice + 1] & 255);
                        unit.stats[11] = (short)(choice + 1);
                    }
                    // Switching charges config[4] AP, the cost shown in the action menu's fifth
                    // label.
                    unit.stats[10] -= game.config[4];
                    dirty = true;
                }
            } break;

            case MENU_TURN: {
                switch(pageIndex + rowIndex) {
                    case 0 : // next unit
                        // Hands control to the next unit; the turn menu stays open because
                        // targetMode and itemMode are left as they are.
                        switchAgent(true);
                        itemMode = false;
                        dirty = true;
                        break;

                    case 1 : // End Action Phase
                        targetMode = false;
                        itemMode = false;
                        // Closes both menus and starts the enemy phase of the level.
                        game.level.startEnemyPhase();
                        game.level.needsRedraw = true;
                        break;

                    case 2 : // abort op
                        // Doesn't quit yet: it opens a confirmation box, and update() quits only
                        // if that box is dismissed with the right soft key.
                        abortPending = true;
                        detailText = "- Aborting operation -\n  right softkey to quit\nany other key to cancel";
                        break;
                }
            } break;

            default:
                break;
        }

        // Any path that reaches here, including the failures that break out, marks the combat text
        // for rebuilding.
        dirty = true;
        return;
    }

    // ! Load default font
    public boolean loadFont()
        throws IOException
    {
        // Reads the font stream: a range count, then for each range a start marker byte, the image
        // id, first and last character codes, one glyph byte per character and an end marker byte.
        // Returns false at the first marker that doesn't match, leaving later ranges unset.
        glyphCount = game.readByte();
        glyphRanges = new GlyphRange[glyphCount];

        for(int i = 0; i < glyphCount; i++) {
            // Marker bytes framing each range; any other value means the stream is out of step.
            if(game.readByte() != 241) {
                System.out.println("Error: Font data, system tag does not match.");
                return false;
            }

            // Image the glyphs are taken from
            glyphRanges[i] = new GlyphRange();
            // Glyph bytes are offsets into the frames of this image: the stored frame is
            // sprites.firstFrameIndex[imageId] + offset.
            short imageId = game.readByte();
            glyphRanges[i].firstChar = game.readUnsignedShort();
            glyphRanges[i].lastChar = game.readUnsignedShort();
            // Inclusive range: firstChar 32 and lastChar 90 gives 59 glyph entries.
            int count = (glyphRanges[i].lastChar - glyphRanges[i].firstChar) + 1;
            glyphRanges[i].glyphMap = new short[count];

            for(int j = 0; j < count; j++) {
                short uid = game.readByte();
                // A byte of 255 means the character has no glyph; drawText then advances the pen 4
                // pixels.
                if(uid != 255) {
                    glyphRanges[i].glyphMap[j] = (short)(game.sprites.firstFrameIndex[imageId] + uid);
                } else {
                    glyphRanges[i].glyphMap[j] = -1;
                }
            }

            // Closing marker for the range.
            if(game.readByte() != 238) {
                System.out.println("Error: Font data, system tag does not match.");
                return false;
            }

            // Loads the glyph image and the image right after it when the first isn't loaded yet.
            if(!game.sprites.hasImage(imageId)) {
                game.sprites.loadImage(imageId);
                game.sprites.loadImage(imageId + 1);
            }
        }

        return true;
    }

    // ! The game has ended.
    public void endMission(boolean win)
    {
        // Sets the flag that updateCombat polls and plays a win or loss sound. Resetting frameTime
        // makes the 2000-unit delay before leaving the combat screen count from this call.
        if(win) {
            missionWon = true;
            game.sprites.playSound(2);
        } else {
            missionFailed = true;
            game.sprites.playSound(1);
        }
        // Marks the level as stopped; updateCombat sets it back to true on the combat screen's
        // first frame.
        frameTime = 0;
        game.level.started = false;
    }

    void onActionFailed()
    {

    }

    void onCursorMove()
    {

    }

    void onItemChanged()
    {

    }

    // ! Add message to the screen.
    public void addMessage(String text_, int x, int y, int mode, int color, int timer)
    {
        // Appends to the live list and reuses an old Message object when one exists. Timer -1
        // keeps the message until the list is cleared; a positive timer is counted down by
        // expireMessages.
        if(messageCount == MAX_MESSAGES) {
            return;
        }

        // Slots past messageCount keep their objects after clearMessages or expiry, so a new one
        // is created only the first time a slot is used.
        if(messages[messageCount] == null) {
            messages[messageCount] = new GameScreen.Message();
        }
        messages[messageCount].dirty = true;
        messages[messageCount].text = text_;
        messages[messageCount].timer = timer;
        messages[messageCount].x = (short)x;
        messages[messageCount].y = (short)y;
        messages[messageCount].color = color;
        messages[messageCount].mode = mode;
        messageCount++;
    }

    // ! Add or modify a message.
    public void upsertMessage(String text_, int x, int y, int mode, int color, int timer)
    {
        // Updates the message whose text is the same String instance, or appends a new one.
        // Matching uses ==, so a newly built string with equal text always adds an entry rather
        // than updating one.
        int i;
        GameScreen.Message message = null;

        for(i = 0; i < messageCount; i++) {
            message = messages[i];
            if(message.text == text_) {
                break;
            }
        }

        // Nothing matched: take the next pooled slot, or drop the update when the pool is full.
        if(i == messageCount) {
            if(messageCount == MAX_MESSAGES) {
                return;
            }
            if(messages[messageCount] == null) {
                messages[messageCount] = new GameScreen.Message();
            }
            message = messages[messageCount];
            messageCount++;
        }

        message.dirty = true;
        message.text = text_;
        message.timer = timer;
        message.x = (short)x;
        message.y = (short)y;
        message.color = color;
        message.mode = mode;
    }

    // ! Change screens
    void changeScreen(Graphics graphics)
    {
        // Runs at the start of paint. It applies a pending switch by loading and unloading the new
        // screen's resources, then adopts its viewport.
        if(pendingScreen < 0) {
            return;
        }

        // The clear uses the outgoing screen's rectangle, so it must run before currentScreen
        // changes.
        if(transitioning) {
            game.sprites.setClipRect(
                    screenXs[currentScreen],
                    screenYs[currentScreen],
                    screenWidths[currentScreen],
                    screenHeights[currentScreen]);
            game.sprites.fillClip(graphics, 0);
            // ! Clear previous messages
            clearMessages();
        }

        // Resource changes per target screen; screens 2, 3, 5 and 6 need none.
        currentScreen = pendingScreen;
        switch(currentScreen) {
            case 0: {
                // ! Intro
                game.sprites.loadImage(0);
                game.sprites.loadImage(1);
                game.sprites.playSound(0);
            } break;

            case 1: {
                // ! Main Menu
                game.sprites.unloadImage(11);
                game.sprites.unloadImage(2);
                game.sprites.unloadImage(3);
                // Going back to the main menu drops the combat and ending images and releases the
                // level, so a later briefing loads the level again.
                game.releaseLevel();
                game.sprites.loadImage(0);
                game.sprites.loadImage(1);
            } break;

            case 4: {
                // ! Stage Briefing
                game.sprites.unloadImage(0);
                game.sprites.unloadImage(1);
                // Entering the briefing loads the current stage's level, so game.level is ready
                // for typeText and the screens that follow.
                game.loadLevel(game.stageIndex);
                game.sprites.playSound(3);
                turnNumber = 1;
                enemiesLeft = game.level.nEnemies;
            } break;

            case 7: {
                targetMode = false;
                itemMode = false;
                game.sprites.unloadImage(2);
                // Entering combat saves progress before loading the game data.
                game.saveProgress();
                game.loadGameData();
            } break;

            case 8: {
                game.sprites.loadImage(2);
                game.sprites.loadImage(3);
            } break;

            case 9: {
                storyPage = 0;
                game.releaseLevel();
                game.sprites.loadImage(11);
                game.sprites.playSound(4);
            } break;

        }

        // Viewport and timer are reset after the resource work, so the new screen's animations
        // start from frameTime 0.
        viewX = screenXs[currentScreen];
        viewY = screenYs[currentScreen];
        screenWidth = screenWidths[currentScreen];
        screenHeight = screenHeights[currentScreen];
        frameTime = 0;
        game.currentTime();
        pendingScreen = -1;
    }

    /**
     * Per-frame draw. It applies a pending screen switch, redraws that screen if repaint is set,
     * then always calls drawText so dirty messages and open boxes are drawn.
     */
    public void paint(Graphics graphics)
    {

        changeScreen(graphics);

        // An open error box forces a full redraw each frame. On the combat screen it also asks the
        // level to redraw, so the box is drawn again over a fresh map.
        if(errorText != null) {
            if(currentScreen == 7) {
                game.level.needsRedraw = true;
            }
            repaint = true;
        }

        // The clip is reset to the screen's viewport before the screen-specific routine draws.
        if(repaint) {
            game.sprites.setClipRect(viewX, viewY, screenWidth, screenHeight);
            switch(currentScreen) {
                case 0:
                    drawIntro(graphics);
                    break;

                case 1:
                    drawMainMenu(graphics);
                    break;

                case 2:
                    drawCredits(graphics);
                    break;

                case 3:
                    drawOptions(graphics);
                    break;

                case 4:
                    drawBriefing(graphics);
                    break;

                case 5:
                    drawArmory(graphics);
                    break;

                case 6:
                    drawLab(graphics);
                    break;

                case 7:
                    drawHud(graphics);
                    // ! Combat Screen
                    break;

                case 8:
                    drawCommandMenu(graphics);
                    break;

                case 9:
                    drawEnding(graphics);
                    break;

            }
        }

        // Runs even when repaint is false; drawText then draws only messages whose dirty flag is
        // set.
        drawText(graphics);
        repaint = false;
    }

    void drawBriefing(Graphics graphics)
    {
        // Clears only at the start of a line. Between characters the earlier ones stay on screen,
        // because typeText keeps just the newest character in the message list.
        if(typeX == 0) {
            game.sprites.fillClip(graphics, 0);
        }
    }

    void drawCredits(Graphics graphics)
    {
        game.sprites.fillClip(graphics, 0);
    }

    /**
     * The first frame draws the full ending frame; later frames clear only the area below y = 90
     * and draw one sprite, and only when contentDirty is set.
     */
    void drawEnding(Graphics graphics)
    {
        if(firstFrame) {
            game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[32], 0, 0);
            contentDirty = true;
            firstFrame = false;
        } else {
            if(contentDirty) {
                graphics.setColor(0);
                graphics.fillRect(0, 90, screenWidth, (screenHeight - 90));
                game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[8], 2, screenHeight - 6);
                contentDirty = false;
            }
        }
    }

    /**
     * Draws each live message when a full repaint is due or the message is dirty, then draws any
     * open error, detail and info boxes on top, in that order.
     */
    public void drawText(Graphics graphics)
    {
        graphics.setFont(font);
        for(int i = 0; i < messageCount; i++) {
            GameScreen.Message pMessage = messages[i];
            // A message is drawn once and then left on screen until it is marked dirty again or a
            // full repaint happens.
            if(repaint || pMessage.dirty) {
                // Mode 0 uses the platform font and the message color. Mode 1 uses glyph range 0
                // with image argument -1, and mode 2 uses the same glyphs with argument 9. Any
                // other mode is skipped. Combat uses mode 2 for rows that can't be chosen.
                if(pMessage.mode != 0) {
                    GlyphRange glyphs;
                    int fontImage;
                    if(pMessage.mode == 1) {
                        glyphs = glyphRanges[0];
                        fontImage = -1;
                    } else if(pMessage.mode == 2) {
                        glyphs = glyphRanges[0];
                        fontImage = 9;
                    } else {
                        continue;
                    }
                    if(glyphs == null) {
                        continue;
                    }
                    // Pen layout: a newline returns to the message's x and moves down 7 pixels.
                    // Spaces, characters outside the range and missing glyphs advance 4 pixels; a
                    // drawn glyph advances its frame width plus 1. Example: glyph widths 3 and 4
                    // from x 10 draw at 10 and 14.
                    int penX = pMessage.x;
                    int penY = pMessage.y;
                    int length = pMessage.text.length();
                    for(int c = 0; c < length; c++) {
                        char charAt = pMessage.text.charAt(c);
                        if(charAt == '\n') {
                            penX = pMessage.x;
                            penY += 7;
                        } else if(charAt != ' ' && charAt >= glyphs.firstChar && charAt <= glyphs.lastChar) {
                            short glyph = glyphs.glyphMap[charAt - glyphs.firstChar];
                            if(glyph == -1) {
                                penX += 4;
                            } else {
                                game.sprites.drawImageAt(graphics, glyph, penX, penY, fontImage);
                                penX += game.sprites.frameWidths[glyph] + 1;
                            }
                        } else {
                            penX += 4;
                        }
                    }
                } else {
                    // Mode 0 drawing sets the clip to the viewport itself, because the glyph path
                    // and drawPanel may have left a different clip.
                    graphics.setClip(viewX, viewY, screenWidth, screenHeight);
                    graphics.setColor(pMessage.color);
                    graphics.drawString(pMessage.text, pMessage.x, pMessage.y, Graphics.TOP | Graphics.LEFT);
                }

                pMessage.dirty = false;
            }
        }

        // The error box is a fixed panel centered on a 128-pixel screen. Its text starts at 64 - 2
        // * length, which assumes about 4 pixels per character. Example: "No items" (8 characters)
        // starts at x 48.
        if(errorText != null) {
            int length = errorText.length();
            game.sprites.setClipRect(0, 0, 128, 128);
            drawPanel(graphics, 18, 40, 92, 20);
            // A newline in error text restarts at x 64, not at the centered start.
            int penX = 64 - (errorText.length() * 2);
            int penY = 48;
            int fontImage = -1;
            GlyphRange glyphs = glyphRanges[0];
            for(int c = 0; c < length; c++) {
                char charAt = errorText.charAt(c);
                if(charAt == '\n') {
                    penX = 64;
                    penY += 7;
                } else if(charAt != ' ' && charAt >= glyphs.firstChar && charAt <= glyphs.lastChar) {
                    short glyph = glyphs.glyphMap[charAt - glyphs.firstChar];
                    if(glyph == -1) {
                        penX += 4;
                    } else {
                        game.sprites.drawImageAt(graphics, glyph, penX, penY, fontImage);
                        penX += game.sprites.frameWidths[glyph] + 1;
                    }
                } else {
                    penX += 4;
                }
            }
        }

        if(detailText != null) {
            int length = detailText.length();
            game.sprites.setClipRect(0, 0, 128, 128);
            // The detail panel is inset 10 pixels on each side and is 90 pixels shorter than the
            // screen: 108 by 38 on a 128 by 128 display. Text starts 7 pixels inside its corner.
            drawPanel(graphics, 10, 40, game.screenWidth() - 20, game.screenHeight() - 90);
            int penX = 10 + 7;
            int penY = 40 + 7;
            int fontImage = -1;
            GlyphRange glyphs = glyphRanges[0];
            for(int c = 0; c < length; c++) {
                char charAt = detailText.charAt(c);
                if(charAt == '\n') {
                    penX = 17;
                    penY += 7;
                } else if(charAt != ' ' && charAt >= glyphs.firstChar && charAt <= glyphs.lastChar) {
                    short glyph = glyphs.glyphMap[charAt - glyphs.firstChar];
                    if(glyph == -1) {
                        penX += 4;
                    } else {
                        game.sprites.drawImageAt(graphics, glyph, penX, penY, fontImage);
                        penX += game.sprites.frameWidths[glyph] + 1;
                    }
                } else {
                    penX += 4;
                }
            }
        }

        // The info panel starts higher and is taller than the detail panel (108 by 68 on a 128 by
        // 128 display); drawn last, it covers both other boxes.
        if(infoText != null) {
            int length = infoText.length();
            game.sprites.setClipRect(0, 0, 128, 128);
            drawPanel(graphics, 10, 29, game.screenWidth() - 20, game.screenHeight() - 60);
            int penX = 17;
            int penY = 36;
            int fontImage = -1;
            GlyphRange glyphs = glyphRanges[0];
            for(int c = 0; c < length; c++) {
                char charAt = infoText.charAt(c);
                if(charAt == '\n') {
                    penX = 17;
                    penY += 7;
                } else if(charAt != ' ' && charAt >= glyphs.firstChar && charAt <= glyphs.lastChar) {
                    short glyph = glyphs.glyphMap[charAt - glyphs.firstChar];
                    if(glyph == -1) {
                        penX += 4;
                    } else {
                        game.sprites.drawImageAt(graphics, glyph, penX, penY, fontImage);
                        penX += game.sprites.frameWidths[glyph] + 1;
                    }
                } else {
                    penX += 4;
                }
            }
        }
    }

    /**
     * Draws the combat HUD: a dark bar and a colored band under it, a separator at screenYs[7],
     * then frames that depend on the turn and on which menu is open. The numbers themselves are
     * messages added by updateCombat.
     */
    void drawHud(Graphics graphics)
    {
        graphics.setColor(0);
        // The bar sits 22 pixels below the viewport's top and the band starts 12 pixels above it;
        // each fill sets its own clip first.
        int barY = viewY + 22;
        graphics.setClip(viewX, barY, 128, 12);
        graphics.fillRect(viewX, barY, 128, 12);
        graphics.setColor(4013373);
        graphics.setClip(viewX, barY - 12, 128, 17);
        graphics.fillRect(viewX, barY - 12, 128, 17);
        graphics.setClip(0, 100, 128, 15);
        graphics.setColor(16777215);
        graphics.drawLine(0, screenYs[7], 128, screenYs[7]);
        game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[19], 0, 37);

        // Turn types 0 and 2 show the unit status frames, except while a grenade is being placed
        // (actionState 5).
        if((game.level.turnType == 0 || game.level.turnType == 2) && actionState != 5) {
            game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[31], 30, 14);
            game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[31], 82, 14);
            game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[31], 85, 14);
            game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[20], 7, 14);
            game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[21], 100, 12);

            Game.Entity unit = game.level.players[game.level.activeIndex];

            // drawPanel leaves the clip on this small box, so the weapon icon drawn next must fall
            // inside it.
            drawPanel(graphics, 51, screenHeight - 35, 27, 14);
            if(unit.stats[5] >= 0) {
                game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[9 + game.weaponKinds[unit.stats[5]]], 64, 18);
            }
        }

        // The left panel belongs to targetMode and the right panel to itemMode; the two are never
        // drawn together.
        if(targetMode) {
            drawPanel(graphics, 0, screenHeight - 50, 64, 28);
        } else if(itemMode) {
            drawPanel(graphics, 64, screenHeight - 50, 64, 28);
        }

        if(targetMode || itemMode) {
            if(targetMode) {
                // Highlights the chosen row: the bar's y is viewY + 7 * rowIndex, so rows are 7
                // pixels apart, matching the row spacing of the menu text.
                drawPanel(graphics, 2, viewY + rowIndex * 7, 54, 7);
            } else if(itemMode) {
                drawPanel(graphics, 66, viewY + rowIndex * 7, 54, 7);
            }

            if(targetMode) {
                // Scroll arrows show when entries exist above (pageIndex > 0) or below the three
                // visible rows. Only the left-hand menu shows them.
                if(pageIndex > 0) {
                    game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[7], 56, 2);
                }

                if(pageIndex + 3 < menuSize) {
                    game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[8], 56, 15);
                }
            }
        }

        // With both menus closed and a unit idle on a player turn, frame 8 is drawn at both lower
        // corners.
        if(targetMode == false && itemMode == false && (game.level.turnType == 0 || game.level.turnType == 2) && actionState != 5) {
            game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[8], 3, 27);
            game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[8], 120, 27);
        }

        // Clears the combat dirty flag once the HUD is drawn.
        dirty = false;
    }

    /**
     * The intro is blank until 6000, then a wipe reveals frame 0 from the right edge over 1500
     * units. After that the menu bullets slide in, and from 8600 sprite 3 slides left to x 64 by
     * 10000.
     */
    void drawIntro(Graphics graphics)
    {
        game.sprites.fillClip(graphics, 0);
        int animWidth;
        // animWidth grows one pixel per (1500 / screenWidth) units, using integer division. With
        // width 128 that is 11 units per pixel, so at 7000 the wipe is 1000 / 11 = 90 pixels wide.
        if(frameTime > 6000) {
            if(frameTime < 7500) {
                animWidth = (frameTime - 6000) / (1500 / game.screenWidth());
            } else {
                animWidth = game.screenWidth();
            }

            // Drawing frame 0 at animWidth - screenWidth slides it in from the left while the clip
            // uncovers it from the right.
            game.sprites.setClipRect(game.screenWidth() - animWidth, 0, animWidth, 128);
            game.sprites.drawFrame(graphics, 0, animWidth - game.screenWidth(), 5);

            // A vertical line marks the moving edge of the wipe until the whole width is revealed.
            if(game.screenWidth() != animWidth) {
                graphics.setColor(128, 255, 128);
                graphics.drawLine(game.screenWidth() - animWidth, 5, game.screenWidth() - animWidth, 45);
            }

            game.sprites.setClipRect(viewX, viewY, screenWidth, screenHeight);
            // x = 64 + (10000 - frameTime) / 20: 134 at 8600, falling to 64 at 10000, where
            // updateIntro leaves the screen.
            if(frameTime >= 8600) {
                game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[3], (64 + (10000 - frameTime) / 20), 33);
            }

            // Bullet i is placed at 10 + (frameTime - (8000 + 200i)) / 25, so it starts off screen
            // to the left and rests at x 10 once its start time has passed. The rows match the
            // main menu's positions, 47 + 15i.
            for(int i = 0; i < 5; i++) {
                int threshold = 8000 + i * 200;
                int x = frameTime < threshold ? (10 + ((frameTime - threshold) / 25)) : 10;
                game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[2], x, 47 + i * 15);
            }
        }
    }

    // ! Armory screen
    void drawArmory(Graphics graphics)
    {
        // The first frame draws the static frame; then panels grow until 1000 time units. After
        // that, the list area is redrawn only when contentDirty is set by updateArmory.
        if(firstFrame) {
            graphics.setColor(5987163);
            graphics.fillRect(0, 0, screenWidth, 10);
            graphics.fillRect(0, screenHeight - 10, screenWidth, 10);

            // Draw background grid
            drawGrid(graphics, 0, 10, screenWidth, screenWidth - 21);

            // Draw buttons
            game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[5], 44, 3);
            game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[6], 115, 3);

            firstFrame = false;
            contentDirty = true;
            listDirty = true;
        }

        // Between 0 and 500 the two header panels widen by one pixel per 10 units around fixed
        // centers; from 500 to 1000 the content boxes grow taller.
        if(frameTime <= 500) {
            // Animate in buttons
            int w = frameTime / 10;
            drawPanel(graphics, 28 - (w / 2), 12, 2 + w, 8);
            drawPanel(graphics, 87 - (w / 2), 12, 8 + w, 8);
        } else if(frameTime <= 1000) {
            // Animate in boxes
            int w = (frameTime - 500) / 7;
            // The left box grows but stops at 24 pixels high; the right box keeps growing until
            // 1000.
            drawPanel(graphics, 3, 12, 52, (w + 8 < 24 ? w + 8 : 24));
            drawPanel(graphics, 62, 12, 64, w + 8);
        } else {
            if(contentDirty) {
                graphics.setColor(5987163);
                graphics.fillRect(0, 0, screenWidth, 10);
                // Draw background grid
                drawGrid(graphics, 0, 10, screenWidth, screenWidth - 21);

                drawPanel(graphics, 3, 12, 52, 24);
                drawPanel(graphics, 62, 12, 64, 87);

                // Highlights the cursor row behind the list text: rows are 7 pixels apart starting
                // at y 13, inside the ten-row window.
                if(menuCursor < 10) {
                    graphics.setColor(0);
                    graphics.fillRect(64, 13 + menuCursor * 7, 60, 7);
                }

                // Shows the picture for the highlighted item's kind; weapons pick a frame by their
                // weapon kind.
                byte itemId = itemIds[listTop + menuCursor];
                if(game.itemKinds[itemId] == KIND_WEAPON) {
                    game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[9 + game.weaponKinds[itemId]], 29, 24);
                } else if(game.itemKinds[itemId] == KIND_GRENADE) {
                    game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[15], 29, 24);
                } else if(game.itemKinds[itemId] == KIND_ARMOUR) {
                    game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[17], 29, 24);
                } else if(game.itemKinds[itemId] == 3) {
                    game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[16], 29, 24);
                }

                contentDirty = false;
            }
        }
    }

    // ! Draw main menu
    void drawMainMenu(Graphics graphics)
    {
        game.sprites.fillClip(graphics, 0);
        game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[0], 0, 5);

        // Draws the five menu rows; the selected one gets a white underline and a different bullet
        // frame.
        for(int i = 0; i < 5; i++) {
            if(i != menuSlot) {
                game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[2], 10, 47 + i * 15);
            } else {
                graphics.setColor(8947848);
                graphics.setClip(0, 0, game.screenWidth(), game.screenHeight());
                // The underline grows from x 20 by one pixel per 18 time units (x 50 at 540) and
                // after 1000 reaches its full end at 77. cursorBlink stays true while it grows, so
                // updateMainMenu keeps repainting.
                if(frameTime < 1000) {
                    graphics.drawLine(16, 55 + i * 15, 20 + (frameTime / 18), 55 + i * 15);
                    graphics.drawLine(16, 56 + i * 15, 20 + (frameTime / 18), 56 + i * 15);
                    cursorBlink = true;
                } else {
                    graphics.drawLine(16, 55 + i * 15, 77, 55 + i * 15);
                    graphics.drawLine(16, 56 + i * 15, 77, 56 + i * 15);
                    cursorBlink = false;
                }
                game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[1], 10, 47 + i * 15);
            }
        }

        game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[3], 64, 33);
    }

    // ! Draw options screen
    void drawOptions(Graphics graphics)
    {
        game.sprites.fillClip(graphics, 0);
        game.sprites.drawFrame(graphics, 0, 0, 5);
        // The highlight bar moves in 12-pixel steps, matching the option labels at y 65 and 77
        // written by updateOptions.
        if(optionCursor == 0) {
            drawPanel(graphics, 24, 60, 76, 9);
        } else if(optionCursor == 1) {
            drawPanel(graphics, 24, 72, 76, 9);
        } else if(optionCursor == 2) {
            drawPanel(graphics, 24, 84, 76, 9);
        }
    }

    void drawCommandMenu(Graphics graphics)
    {
        // The first frame draws the grid and the central frame. The highlight panel then opens for
        // 500 units, after which the frame, the connector lines and the panel for the chosen
        // option are redrawn only when contentDirty is set.
        if(firstFrame) {
            graphics.setColor(5987163);
            graphics.fillRect(0, 0, screenWidth, 10);
            graphics.fillRect(0, screenHeight - 10, screenWidth, 10);

            // Draw background grid
            drawGrid(graphics, 0, 10, screenWidth, screenWidth - 21);

            game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[29], screenWidth / 2, (screenHeight / 2) - 10);

            firstFrame = false;
            contentDirty = true;
        }

        if(frameTime <= 500) {
            int w = frameTime / 9;
            // Position comes from the 2x2 grid: x = 32 + 64 * column and y = 25 + 50 * row.
            // Example: option 3 (column 1, row 1) centers the animation at x 96, y 75.
            drawPanel(graphics, 32 + 64 * (centerOption / 2) - (w / 2), 25 + 50 * (centerOption % 2), 2 + w, 9);
        } else {
            if(contentDirty) {
                drawGrid(graphics, 0, 10, screenWidth, screenWidth - 21);
                game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[29], screenWidth / 2, (screenHeight / 2) - 10);
                graphics.setClip(0, 10, screenWidth, screenWidth - 21);
                graphics.setColor(2359041);

                // Each option gets two connector lines from its label toward the central frame.
                switch(centerOption) {
                    case 0: {
                        graphics.drawLine(28, 33, 28, 43);
                        graphics.drawLine(28, 43, 50, 43);
                    }
                    break;

                    case 1: {
                        graphics.drawLine(29, 65, 29, 73);
                        graphics.drawLine(29, 65, 51, 65);
                    }
                    break;

                    case 2: {
                        graphics.drawLine(96, 34, 96, 53);
                        graphics.drawLine(79, 53, 96, 53);
                    }
                    break;

                    case 3: {
                        graphics.drawLine(63, 58, 94, 58);
                        graphics.drawLine(94, 58, 94, 71);
                    }
                    break;
                }

                // Option 3 puts the panel at x 68, y 75.
                drawPanel(graphics, 4 + 64 * (centerOption / 2), 25 + 50 * (centerOption % 2), 56, 9);
                contentDirty = false;
            }
        }
    }

    void drawLab(Graphics graphics)
    {
        // Same staging as the armory: a one-time frame, panels that grow until 1000, then redraws
        // only when contentDirty is set by updateLab.
        if(firstFrame) {
            graphics.setColor(5987163);
            graphics.fillRect(0, 0, screenWidth, 10);
            graphics.fillRect(0, screenHeight - 10, screenWidth, 10);

            // Draw background grid
            drawGrid(graphics, 0, 10, screenWidth, screenWidth - 21);

            game.sprites.drawFrame(graphics, 4, 0, 8);

            // Draw buttons
            game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[5], 44, 3);
            game.sprites.drawFrame(graphics, game.sprites.sequenceFrameIds[6], 115, 3);

            firstFrame = false;
            contentDirty = true;
        }

        // Until 400 the panels widen by 2 pixels per 10 units around x 79; from 400 to 1000 the
        // lower box grows taller around y 76.
        if(frameTime <= 1000) {
            if(frameTime <= 400) {
                // Animate in buttons
                int w = frameTime / 10;
                if(tabIndex < 4) {
                    // Rows are 7 pixels apart starting at y 14. Tab 4 has no row in the list, so
                    // its highlight only appears later, on the header.
                    drawPanel(graphics, 74 - w, 14 + 7 * tabIndex, 10 + w * 2, 7);
                }
                drawPanel(graphics, 74 - w, 76, 10 + w * 2, 10);
            } else {
                // Animate in boxes
                int h = (frameTime - 400) / 16;
                if(tabIndex < 4) {
                    drawPanel(graphics, 34, 14 + 7 * tabIndex, 90, 7);
                }
                drawPanel(graphics, 34, 76 - (h / 2), 90, 10 + h);
            }
        } else {
            if(contentDirty) {
                drawGrid(graphics, 0, 10, screenWidth, screenWidth - 21);
                game.sprites.drawFrame(graphics, 4, 0, 8);
                graphics.setColor(5987163);
                graphics.setClip(50, 1, 64, 7);
                graphics.fillRect(50, 1, 64, 7);

                // Tabs 0 to 3 highlight a stat row; tab 4 highlights the header strip at y 1,
                // which is filled just before.
                if(tabIndex < 4) {
                    drawPanel(graphics, 34, 14 + 7 * tabIndex, 90, 7);
                } else {
                    drawPanel(graphics, 50, 1, 64, 7);
                }

                drawPanel(graphics, 34, 56, 90, 50);

                graphics.setColor(0);
                // A small grid box at the bottom right, redrawn with the rest of the content.
                drawGrid(graphics, 84, 108, 40, 8);

                contentDirty = false;
            }
        }
    }

    // ! Update the screen
    public void update()
    {
        // Per-frame logic. It advances the screen clock, lets any open error, info or detail box
        // handle keys first (returning early while one waits), then runs the current screen's
        // update routine.
        frameTime += game.frameDelta();

        // Check error and info boxes.
        if(errorText != null) {
            // The error box closes by itself when its timer runs out or when any key is pressed.
            // Screens 5 and 6 then also reset firstFrame, so their static frame is drawn again
            // over the box.
            errorTimer -= game.frameDelta();
            if(errorTimer < 0) {
                errorText = null;
                if(game.level != null){
                    game.level.needsRedraw = true;
                }
                repaint = true;
                // Screens 5 and 6 draw their backgrounds only on the first frame, so clearing the
                // box must trigger that setup again.
                if(currentScreen == 5 || currentScreen == 6) {
                    contentDirty = true;
                    firstFrame = true;
                }
            } else {
                if(currentScreen == 7) {
                    game.level.needsRedraw = true;
                    repaint = true;
                }

                // While the error box waits, input goes no further and the screen's update routine
                // is skipped.
                if(!game.keyPressed(GameView.KEY_ANY)) {
                    return;
                }

                game.view.prevKeys = 0;
                errorText = null;
                if(currentScreen == 5 || currentScreen == 6) {
                    contentDirty = true;
                    firstFrame = true;
                }
            }
        }

        // The info box only closes on a key press. Until then the screen's update routine is
        // skipped, and on the combat screen the map keeps redrawing under it.
        if(infoText != null) {
            if(currentScreen == 7) {
                game.level.needsRedraw = true;
                repaint = true;
            }

            if(!game.keyPressed(GameView.KEY_ANY)) {
                return;
            }

            game.view.prevKeys = 0;
            infoText = null;

            // The command center (8) also needs its frame rebuilt after an info box, since its
            // first-run help appears as one.
            if(currentScreen == 5 || currentScreen == 6 || currentScreen == 8) {
                contentDirty = true;
                firstFrame = true;
            }
        }

        // The detail box also waits for a key. Closing it for the first time shows the controls
        // help once, and it settles a pending abort.
        if(detailText != null) {
            if(currentScreen == 7) {
                game.level.needsRedraw = true;
                repaint = true;
            }

            if(!game.keyPressed(GameView.KEY_ANY)) {
                return;
            }

            detailText = null;

            if(currentScreen == 5 || currentScreen == 6 || currentScreen == 8) {
                contentDirty = true;
                firstFrame = true;
            }

            // controlsHelpShown starts false only for a new game, so this help follows the first
            // detail box closed in that game, usually the mission objective.
            if(!controlsHelpShown) {
                infoText = "To move your character\nuse the numpad or the\ndirection buttons.\nPress the soft keys to\nbring up the menus.\nFor more info on a,\ncommand just press 0.";
                controlsHelpShown = true;
            }

            // The key that closed the box decides: right soft key quits to the main menu, any
            // other key cancels the abort.
            if(abortPending) {
                if(game.keyPressed(GameView.KEY_SOFT_RIGHT)) {
                    setScreen(1, true);
                    return;
                }
                abortPending = false;
            }
            game.view.prevKeys = 0;
        }

        // Each screen index runs its own update routine; screens without input, such as the
        // briefing, still need the per-frame call.
        switch(currentScreen) {
            case 0:
                updateIntro();
                break;

            case 1:
                updateMainMenu();
                break;

            case 2:
                showCredits();
                break;

            case 3:
                updateOptions();
                break;

            case 4:
                typeText();
                break;

            case 5:
                updateArmory();
                break;

            case 6:
                updateLab();
                break;

            case 7:
                updateCombat();
                break;

            case 8:
                updateCommandCenter();
                break;

            case 9:
                showStory();
                break;
        }
    }

    void typeText()
    {
        // Types the briefing one character per call. Normal characters are drawn singly on the
        // bottom line; at each newline the whole kept text is drawn again one line higher,
        // scrolling earlier lines upward. At most 15 completed lines are kept.
        if(game.level == null) {
            return;
        }

        if(typePos < game.level.briefing.length()) {
            // The list is cleared for every character, so only the newest character or the redrawn
            // block is queued; earlier characters stay on screen as pixels.
            clearMessages();
            repaint = true;
            char charAt = game.level.briefing.charAt(typePos++);

            chatBuffer.append(charAt);
            if(charAt == '\n') {
                typeLine++;
                // Above 15 lines, the oldest line is cut from chatBuffer up to and including its
                // first newline, and the count is set back to 15.
                if(typeLine > 15) {
                    int idx = 0;
                    for(idx = 0; chatBuffer.charAt(idx) != '\n'; idx++){
                        /* Empty loop */
                    }
                    chatBuffer.delete(0, idx + 1);
                    typeLine = 15;
                }
                // The block starts typeLine lines above the bottom line, so its last completed
                // line lands at screenHeight - 22 and new typing continues at screenHeight - 15.
                addMessage(chatBuffer.toString(), 5, game.screenHeight() - 15 - (typeLine * 7), 1, 0, -1);
                typeX = 0;
            } else {
                // Timer 1 marks the character as short-lived, but typeText doesn't expire
                // messages; the next call's clearMessages removes it.
                addMessage(new StringBuffer().append("").append(charAt).toString(), 5 + typeX, game.screenHeight() - 15, 1, 0, 1);

                // The pen advance uses the same rule as drawText: 4 for spaces, out-of-range
                // characters and missing glyphs, otherwise the frame width plus 1.
                if(charAt != ' ' && charAt >= glyphRanges[0].firstChar && charAt <= glyphRanges[0].lastChar) {
                    short glyph = glyphRanges[0].glyphMap[charAt - glyphRanges[0].firstChar];
                    typeX += glyph == -1 ? 4 : game.sprites.frameWidths[glyph] + 1;
                } else {
                    typeX += 4;
                }
            }

            // The softkey label is added again after each newline, because the per-character clear
            // removed it.
            if(firstFrame || charAt == '\n') {
                addMessage(game.strings[53], 3, game.screenHeight() - 4, 1, 0, -1);
                firstFrame = false;
            }
        }

        // Either key leaves the briefing at any time, including after the text is finished. The
        // typing state is reset so the next visit starts from the first character.
        if(game.keyPressed(GameView.KEY_SOFT_LEFT) || game.keyPressed(GameView.KEY_SELECT)) {
            typePos = 0;
            typeLine = 0;
            typeX = 0;
            // The buffer holds at most 16 lines, so deleting 255 characters (clamped to its
            // length) empties it.
            chatBuffer.delete(0, 255);
            setScreen(8, true);
            clearMessages();
            game.sprites.stopSound();
        }
    }

    void showCredits()
    {
        // The credit lines are queued once, on the first frame, with no timers, so they stay until
        // the screen is left.
        if(firstFrame) {
            addMessage("Game Design and Code", 20, 10, 1, 0, -1);
            addMessage("Sam Carter", 30, 14, 0, 16777215, -1);
            addMessage("Code", 60, 32, 1, 0, -1);
            addMessage("Jordan Reyes", 28, 36, 0, -1, -1);
            addMessage("Chris Moreno", 24, 46, 0, -1, -1);
            addMessage("Dana Lee", 40, 56, 0, -1, -1);
            addMessage("Design and 2d Art", 27, 74, 1, 0, -1);
            addMessage("Robin Hale", 37, 78, 0, -1, -1);
            addMessage("3D Art", 56, 96, 1, 0, -1);
            addMessage("Casey Ford", 28, 100, 0, -1, -1);
            addMessage("Morgan Tate", 33, 110, 0, -1, -1);
            addMessage(game.strings[8], 100, game.screenHeight() - 5, 1, 0, -1);
            firstFrame = false;
        }

        // Leaving clears the list first, so the credits don't carry over to the main menu.
        if(game.keyPressed(GameView.KEY_SOFT_RIGHT) || game.keyPressed(GameView.KEY_SELECT)) {
            clearMessages();
            setScreen(1, true);
        }
    }

    void showStory()
    {
        // Any of the three keys turns the page; after the fifth page (storyPage 4) the game
        // returns to the main menu.
        if(game.keyPressed(GameView.KEY_SOFT_LEFT) || game.keyPressed(GameView.KEY_SOFT_RIGHT) || game.keyPressed(GameView.KEY_SELECT)) {
            storyPage++;
            if(storyPage >= 5) {
                setScreen(1, true);
                return;
            }
            contentDirty = true;
        }
        // The page text is strings[75 + storyPage]; it is queued again on every frame while
        // contentDirty is set.
        if(contentDirty) {
            clearMessages();
            addMessage(game.strings[75 + storyPage], 6, 96, 1, 0, -1);
            repaint = true;
        }
    }

    public void expireMessages()
    {
        // Decrements every positive timer and removes messages that reach zero by swapping them
        // with the last live entry. Order is not kept. The removed object stays in the pool for
        // reuse.
        int idx = 0;
        GameScreen.Message message;
        while(idx < messageCount) {
            if(messages[idx].timer > 0) {
                messages[idx].timer--;
                if(messages[idx].timer == 0) {
                    // The last live entry takes this slot, and continue checks the same index
                    // again, so the moved entry's timer is also counted in this pass.
                    if(idx != messageCount - 1) {
                        message = messages[messageCount - 1];
                        messages[messageCount - 1] = messages[idx];
                        messages[idx] = message;
                    }
                    messageCount--;
                    // Timers of -1 or 0 are never decremented, so those messages stay until the
                    // list is cleared.
                    continue;
                }
            }
            idx++;
        }
    }

    void updateCombat()
    {
        // objectiveShown is cleared when the command center starts an operation, so each mission
        // shows its objective once, as a detail box chosen by missionType.
        if(objectiveShown == false) {
            objectiveShown = true;
            switch(game.level.missionType) {
                case 1:
                    detailText = "     -- Objective --\n\n  Eliminate all enemies";
                    break;

                case 2:
                    detailText = "     -- Objective --\n\n  Retrieve mission item";
                    break;

                case 3:
                    detailText = "     -- Objective --\n\nAssassinate all targets";
                    break;
            }
        }

        // The first combat frame starts the level and prepares the action menu, but doesn't open
        // it; targetMode stays as it was.
        if(firstFrame) {
            game.level.started = true;
            buildMenu(MENU_ACTIONS);
            firstFrame = false;
            dirty = true;
        }

        // While a mission result is pending, all combat input and text rebuilding are skipped.
        if(game.level.missionPending) {
            return;
        }

        // Turn type 0 is the player's input phase; other turn types only reach the text rebuild
        // and the mission-end checks below.
        if(game.level.turnType == 0) {

            // Moving up past the top row scrolls the window up, or wraps to the last entry.
            // Example: menuSize 5 at page 0 row 0 goes to page 2 row 2 (entry 4). With menuSize 2,
            // page 0 row 1.
            if(game.keyPressed(GameView.KEY_UP)) {
                rowIndex--;
                if(rowIndex < 0) {
                    rowIndex = 0;
                    if(pageIndex > 0) {
                        pageIndex--;
                    } else {
                        pageIndex = menuSize - 3;
                        rowIndex = 2;
                        if(pageIndex < 0) {
                            pageIndex = 0;
                            rowIndex = menuSize - 1;
                        }
                    }
                }
                onCursorMove();
                if(menuMode == MENU_FIRE) {
                    game.level.beginTurn();
                }

            } else if(game.keyPressed(GameView.KEY_DOWN)) {
                // Moving down past row 2 scrolls the window; running off the end wraps to page 0
                // row 0. Example: menuSize 5 at page 2 row 2 becomes page 3, entry 5, and wraps.
                rowIndex++;
                if(rowIndex > 2) {
                    rowIndex--;
                    pageIndex++;
                }

                if(pageIndex + rowIndex >= menuSize) {
                    rowIndex = 0;
                    pageIndex = 0;
                }

                onCursorMove();
                if(menuMode == MENU_FIRE) {
                    game.level.beginTurn();
                }

            } else if(game.keyPressed(GameView.KEY_SOFT_LEFT)) {
                // ! Left Softkey
                if(game.level.turnType != 0) {
                    return;
                }

                Game.Entity unit = game.level.players[game.level.activeIndex];
                // A set skipNextInput absorbs this press and is cleared, without confirming or
                // opening anything.
                if(skipNextInput){
                    skipNextInput = !skipNextInput;
                    return;
                }

                // ! There is no action in progress
                if(unit.state == 0) {
                    // Menus respond only while the active unit's state is 0.
                    if(targetMode) {
                        // ! Confirm target/action
                        confirmAction();
                    } else if(itemMode) {
                        // Left soft key closes the right-hand menu; menuMode 6 leaves no menu for
                        // the renderer or the help key.
                        menuMode = 6;
                        itemMode = false;
                    } else if(!itemMode) {
                        // ! Start target mode
                        buildMenu(MENU_ACTIONS);
                        targetMode = true;
                    }
                    game.level.needsRedraw = true;
                    dirty = true;
                }

            } else if(game.keyPressed(GameView.KEY_SOFT_RIGHT)) {
                // ! Right softkey
                if(game.level.turnType != 0) {
                    return;
                }

                // The right soft key mirrors the left: it confirms in the right-hand menu, opens
                // the turn menu when nothing is open, or closes the left-hand menu and clears the
                // level's target.
                if(game.level.players[game.level.activeIndex].state == 0) {
                    if(itemMode) {

                        confirmAction();

                    } else if(!targetMode) {

                        buildMenu(MENU_TURN);
                        itemMode = true;
                    } else {
                        // Closing the left-hand menu: toggling targetMode here always turns it
                        // off, since this branch runs only when it is true.
                        menuMode = 6;
                        targetMode = !targetMode;
                        game.level.clearTarget(true);
                    }
                    game.level.needsRedraw = true;
                    dirty = true;
                }
            } else if(game.keyPressed(GameView.KEY_SELECT)) {
                // ! Fire button
                Game.Entity unit = game.level.players[game.level.activeIndex];
                // Select confirms in whichever menu is open. With none open, it is a fire shortcut
                // that runs the same weapon, ammo and target checks as the action menu's fire
                // entry, then opens the fire menu.
                if(skipNextInput) {
                    skipNextInput = !skipNextInput;
                    return;
                } else if(targetMode || itemMode) {
                    confirmAction();
                } else if(unit.state == 0) {
                    if(unit.stats[5] < 0) {
                        // No weapon equipped
                        errorText = "No weapon equipped";
                        errorTimer = 1000;
                        onActionFailed();
                        return;
                    }

                    if(false == game.level.players[game.level.activeIndex].hasAmmo()) {
                        onActionFailed();
                        errorText = "No Ammo - reload";
                        errorTimer = 1000;
                        return;
                    }

                    if(-1 == targetIndex) {
                        targetIndex = 0;
                    }
                    int tries = 0;
                    if(!unit.acquireTarget(targetIndex)) {
                        do {
                            if(targetIndex >= game.level.nEnemies) {
                                targetIndex = 0;
                            }

                            if(tries >= game.level.nEnemies) {
                                errorText = game.strings[74];
                                errorTimer = 1000;
                                onActionFailed();
                                return;
                            }
                            tries++;
                        } while(!unit.acquireTarget(targetIndex++));
                    }
                    game.level.beginTurn();
                    buildMenu(MENU_FIRE);
                    targetMode = true;
                    return;
                }

            } else if(game.keyPressed(GameView.KEY_LEFT)) {
                // Left and right change target only while the fire menu is open on the left;
                // cycleTarget searches from the unit's current target.
                if((menuMode == MENU_FIRE) && targetMode == true) {
                    cycleTarget(false, game.level.players[game.level.activeIndex]);
                }

            } else if(game.keyPressed(GameView.KEY_RIGHT)) {
                if((menuMode == MENU_FIRE) && targetMode == true) {
                    cycleTarget(true, game.level.players[game.level.activeIndex]);
                }

            } else if(game.keyPressed(GameView.KEY_0)) {

                // Key 0 shows help for the chosen row. Action and turn help appears as a detail
                // box only while that menu is open; otherwise the general controls text appears as
                // an info box. Move and fire help uses an info box, and fire help includes the
                // current AP costs.
                switch(menuMode) {
                    case MENU_ACTIONS:
                        if(targetMode) {
                            switch(pageIndex + rowIndex) {
                                case 0 :
                                    detailText = "Move\nChoose this option to\nchange your move mode.";
                                    break;

                                case 1 :
                                    detailText = "Fire\nPress left and right\nto change targets.";
                                    break;

                                case 2 :
                                    detailText = "Items (50 AP)\nUse a grenade or\na repair module.";
                                    break;

                                case 3 :
                                    detailText = new StringBuffer().append("Reload (").append(apCosts[3]).append(" AP)\nReload your current\nfirearm.").toString();
                                    break;

                                case 4 :
                                    detailText = "Weapon (50 AP)\nEquip a different\nfirearm.";
                                    break;
                            }
                        } else {
                            infoText = "To move your character\nuse the numpad or the\ndirection buttons.\nPress the soft keys to\nbring up the menus.\nFor more info on a,\ncommand just press 0.";
                        }
                        break;

                    case MENU_MOVE:
                        switch(pageIndex + rowIndex) {
                            case 0 :
                                infoText = "Walk\nThe asset will turn\nwhile moving. 10 AP is\nspent during each move\nwith an additional 4 AP\nwhen turning. diagonal\nmoves cost 14 AP.";
                                break;

                            case 1 :
                                infoText = "Strafe\nStrafing will make\nthe asset move without\nconsuming AP to turn.\nMoving will cost less\nAP but you may not see\nall enemies in the area.";
                                break;

                            case 2 :
                                infoText = "Turn\nButton presses will \nmake the asset face\nin the desired direction\nwithout walking.  This\nis useful for scouting\nareas near the asset.";

                                break;
                        }
                        break;

                    case MENU_FIRE:
                        switch(pageIndex + rowIndex) {
                            case 0 :
                                infoText = new StringBuffer().append("Burst (").append(apCosts[0]).append(" AP)\nMultiple low accuracy\nshots.  The number of\nactual shots fired is\ndependent on the\nequipped weapon. Watch\nyour ammo.").toString();
                                break;

                            case 1 :
                                infoText = new StringBuffer().append("Snap (").append(apCosts[1]).append(" AP)\nA standard single shot.\nHas lower accuracy\nthan an aimed shot but\nconsumes less AP. Has\nhigher accuracy than a\nburst shot.").toString();
                                break;

                            case 2 :
                                infoText = new StringBuffer().append("Aimed (").append(apCosts[2]).append(" AP)\nA high accuracy single\nshot.  This attack will\nsignificantly consume\nmore AP than the other\nmodes but will have a\nhigh probability to hit.").toString();
                                break;
                        }
                        break;

                    case MENU_TURN:
                        if(itemMode) {
                            switch(pageIndex + rowIndex) {
                                case 0 :
                                    detailText = "Next Agent\nControl the next asset.\nHotkey - star or pound.";
                                    break;

                                case 1 :
                                    detailText = "End Turn\nChoosing this option\nends the current turn.";
                                    break;

                                case 2 :
                                    detailText = "Abort Op\nQuit the game and\ngo back to main menu.";
                                    break;
                            }
                        } else {
                            infoText = "To move your character\nuse the numpad or the\ndirection buttons.\nPress the soft keys to\nbring up the menus.\nFor more info on a,\ncommand just press 0.";
                        }
                        break;
                }
            }

            // The hotkeys for next and previous unit work only on a player turn with both menus
            // closed, outside grenade placement, and with the active unit idle; the text is
            // rebuilt either way.
            if(game.keyPressed(GameView.KEY_POUND)) {
                if(game.level.turnType == 0 && targetMode == false && itemMode == false && actionState != 5) {
                    if(game.level.players[game.level.activeIndex].state == 0) {
                        switchAgent(true);
                        game.level.needsRedraw = true;
                    }
                }
                dirty = true;
            }
            if(game.keyPressed(GameView.KEY_STAR)) {
                if(game.level.turnType == 0 && targetMode == false && itemMode == false && actionState != 5) {
                    if(game.level.players[game.level.activeIndex].state == 0) {
                        switchAgent(false);
                        game.level.needsRedraw = true;
                    }
                }
                dirty = true;
            }
            // While a menu is open, its rows are rebuilt every frame so the affordability shading
            // follows AP changes.
            if(targetMode || itemMode) {
                dirty = true;
            }
        }

        // The text list is rebuilt from scratch when dirty; after a lost mission it is frozen, so
        // only the result message below is added.
        if(dirty && false == missionFailed) {
            clearMessages();

            if(targetMode || itemMode) {
                Game.Entity unit = game.level.players[game.level.activeIndex];

                int barX = 0;
                if(targetMode) {
                  barX = 8;
                } else if(itemMode) {
                  barX  = 72;
                }

                // Queues up to three rows from pageIndex. Mode 1 marks a row that can be chosen;
                // mode 2 marks a row that can't, for lack of AP or because the action doesn't
                // apply.
                for(int i = 0; i < 3; i++) {
                    if(pageIndex + i < menuSize) {
                        // The items row is available only if the unit carries a kind 1 or 3 item,
                        // and then only if it can afford the cost.
                        if(menuMode == MENU_ACTIONS && pageIndex + i == 2) {
                            // check if has items
                            int activeIndex = game.level.activeIndex;
                            int itemCount = 0;

                            for(int j = 0; j < game.itemCount[activeIndex]; j++) {
                                short itemId = game.inventory[activeIndex][j];
                                if(game.itemKinds[itemId] == KIND_GRENADE || game.itemKinds[itemId] == 3) {
                                    itemCount++;
                                }
                            }

                            if(itemCount <= 0) {
                                addMessage(menuLabels[pageIndex + i], 9, i * 7 + 4, 2, 0, -1);
                            } else {
                                addMessage(menuLabels[pageIndex + i], 9, i * 7 + 4, apCosts[pageIndex + i] <= unit.stats[10] ? 1 : 2, 0, -1);
                            }
                        } else if(menuMode == MENU_ACTIONS && pageIndex + i == 4) {
                            if(unit.patrolPoints != null) {
                                if(unit.patrolPoints.length < 2) {
                                    addMessage(menuLabels[pageIndex + i], 9, i * 7 + 4, 2, 0, -1);
                                } else {
                                    addMessage(menuLabels[pageIndex + i], 9, i * 7 + 4, apCosts[pageIndex + i] <= unit.stats[10] ? 1 : 2, 0, -1);
                                }
                            } else {
                                addMessage(menuLabels[pageIndex + i], 9, i * 7 + 4, 2, 0, -1);
                            }
                        } else if(menuMode == MENU_FIRE && (pageIndex + i) < 3) {
                            if(apCosts[pageIndex + i] == 0) {
                                addMessage(menuLabels[pageIndex + i], barX, i * 7 + 4, 2, 0, -1);
                            } else {
                                addMessage(menuLabels[pageIndex + i], barX, i * 7 + 4, apCosts[pageIndex + i] <= unit.stats[10] ? 1 : 2, 0, -1);
                            }
                        } else if((menuMode == MENU_ACTIONS && pageIndex + i == 1)) {
                            if(unit.stats[5] < 0) {
                                // has a weapon or not
                                addMessage(menuLabels[pageIndex + i], barX, i * 7 + 4, 2, 0, -1);
                            } else {
                                // check if has target in range
                                int tries = 0;
                                // Repeats the target search from enemy 0 on a separate candidate
                                // index, so shading the fire row doesn't change targetIndex.
                                int candidate = 0;
                                int targetFound = 1;

                                if(!unit.acquireTarget(candidate)) {
                                    do {
                                        if(candidate >= game.level.nEnemies) {
                                            candidate = 0;
                                        }

                                        if(tries >= game.level.nEnemies) {
                                            targetFound = 0;
                                            break;
                                        }
                                        tries++;
                                    } while(!unit.acquireTarget(candidate++));
                                }

                                if(targetFound != 0) {
                                    addMessage(menuLabels[pageIndex + i], barX, i * 7 + 4, apCosts[pageIndex + i] <= unit.stats[10] ? 1 : 2, 0, -1);
                                } else {
                                    addMessage(menuLabels[pageIndex + i], barX, i * 7 + 4, 2, 0, -1);
                                }
                            }
                        } else if(menuMode == MENU_ACTIONS && pageIndex + i == 3) {
                            // The reload row is available only with a weapon, a spare clip and a
                            // magazine below maxAmmo, the same conditions confirmAction checks.
                            short reloadSlot = unit.stats[11];
                            if(unit.stats[5] < 0) {
                                // has a weapon or not
                                addMessage(menuLabels[pageIndex + i], barX, i * 7 + 4, 2, 0, -1);
                            } else {
                                // has ammo and
                                if(((unit.patrolPoints[reloadSlot] & 16711680) >> 16) > 0) {
                                    // not full
                                    if(((unit.patrolPoints[reloadSlot] & 65280) >> 8) < game.maxAmmo[unit.patrolPoints[reloadSlot] & 255]) {
                                        addMessage(menuLabels[pageIndex + i], barX, i * 7 + 4, apCosts[pageIndex + i] <= unit.stats[10] ? 1 : 2, 0, -1);
                                    } else {
                                            addMessage(menuLabels[pageIndex + i], barX, i * 7 + 4, 2, 0, -1);
                                    }
                                } else {
                                    addMessage(menuLabels[pageIndex + i], barX, i * 7 + 4, 2, 0, -1);
                                }
                            }
                        } else {
                            addMessage(menuLabels[pageIndex + i], barX, i * 7 + 4, apCosts[pageIndex + i] <= unit.stats[10] ? 1 : 2, 0, -1);
                        }
                    }
                }
            } else {
                // With no menu open, the status line shows an enemy interrupt (turn type 3), the
                // enemy-phase counter (turn type 1, no action running) or the grenade placement
                // prompt (actionState 5).
                if(game.level.turnType == 3) {
                    addMessage("Enemy Interrupt", 32, 18, 1, 0, -1);
                } else if(actionState == 0 && game.level.turnType == 1) {
                    addMessage(game.strings[66], 35, 18, 1, 0, -1);
                    addMessage(new StringBuffer().append(turnNumber).append("/").append(enemiesLeft).toString(), 90, 18, 1, 0, -1);
                } else if(actionState == 5) {
                    addMessage(game.strings[67], 35, 18, 1, 0, -1);
                }
            }

            // Softkey captions: with no menu open, the unit number (1-based) and strings[8]. The
            // left-hand menu shows Select and Cancel, and the right-hand menu shows them swapped,
            // matching the keys that confirm in each.
            if(game.level.turnType == 0 || game.level.turnType == 2) {
                if(targetMode == false && itemMode == false && actionState != 5) {
                    StringBuffer buffer = new StringBuffer(game.strings[23]);
                    buffer.append(game.level.activeIndex + 1);
                    addMessage(buffer.toString(), 15, 31, 1, 0, -1);
                    buffer.delete(0, buffer.length());
                    buffer.append(game.strings[8]);

                    addMessage(buffer.toString(), 100, 31, 1, 0, -1);
                } else if(itemMode) {
                    addMessage("Cancel", 6, 31, 1, 0, -1);
                    addMessage("Select", 102, 31, 1, 0, -1);
                } else {
                    addMessage("Select", 6, 31, 1, 0, -1);
                    addMessage("Cancel", 102, 31, 1, 0, -1);
                }

                Game.Entity unit = game.level.players[game.level.activeIndex];
                // Rounds and clips are read from the equipped slot's packed entry; with no weapon
                // both show 0.
                int rounds = 0;
                int clips = 0;
                if(unit.stats[5] >= 0) {
                    rounds = (unit.patrolPoints[unit.stats[11]] & 65280) >> 8;
                    clips = (unit.patrolPoints[unit.stats[11]] & 16711680) >> 16;
                }

                if(actionState != 5) {
                    if(!targetMode) {
                        addMessage(new StringBuffer().append("").append(rounds).toString(), 40, 19, 1, 0, -1);
                    }

                    if(!targetMode) {
                        addMessage(new StringBuffer().append("").append(game.level.players[game.level.activeIndex].stats[9]).toString(), 20, 19, 1, 0, -1);
                    }
                    if(!itemMode) {
                        addMessage(new StringBuffer().append("").append(game.level.players[game.level.activeIndex].stats[10]).toString(), 112, 19, 1, 0, -1);
                        addMessage(new StringBuffer().append("").append(clips).toString(), 93, 19, 1, 0, -1);
                    }
                }
            }
            repaint = true;
        }

        // Both results are drawn each frame for 2000 units after endMission. A win then goes to
        // the ending after the last stage, or adds the reward, advances the stage, saves and opens
        // the next briefing. A loss returns to the main menu.
        if(missionWon) {
            repaint = true;
            addMessage(game.strings[21], 20, -(viewY / 2), 1, 0, -1);
            if(frameTime > 2000) {
                // Stage and money are updated before saveProgress, so the saved game resumes at
                // the next stage.
                if(game.stageIndex == game.stageCount - 1) {
                    setScreen(9, true);
                } else {
                    game.stageIndex++;
                    game.money += game.level.missionReward;
                    game.saveProgress();
                    setScreen(4, true);
                }
                missionWon = false;
            }
        } else if(missionFailed) {
            repaint = true;
            addMessage(game.strings[22], 32, -(viewY / 2), 1, 0, -1);
            if(frameTime > 2000) {
                setScreen(1, true);
                missionFailed = false;
            }
        }
    }

    void updateIntro()
    {
        // Messages here use timer 1 and are queued again every frame. Expiring them first removes
        // last frame's copies, so each caption's fade and drift values change smoothly.
        repaint = true;
        expireMessages();

        // Each caption fades in over 600 units, holds, and fades out over 600. Example: at 500 the
        // gray level is (300 * 255) / 600 = 127, drawn as equal red, green and blue parts of that
        // value.
        if(frameTime > 200 && frameTime < 2200) {
            int x = 0;
            if(frameTime < 800) {
        	x = ((frameTime - 200) * 255) / 600;
            } else if(frameTime > 1600) {
        	x = ((2200 - frameTime) * 255) / 600;
            } else {
        	x = 255;
            };

            // The caption also drifts right by one pixel per 100 units, centered on its midpoint
            // time of 1200.
            addMessage("Example Games", screenWidth / 2 - 32 + (frameTime - 1200) / 100, screenHeight / 2 - 15, 0, x << 16 | x << 8 | x,  1);
        }

        if(frameTime > 800 && frameTime < 2800) {
            int x = 0;
            if(frameTime < 1400) {
        	x = ((frameTime - 800) * 255) / 600;
            } else if(frameTime > 2200) {
        	x = ((2800 - frameTime) * 255) / 600;
            } else {
        	x = 255;
            };

            addMessage("presents", screenWidth / 2 - 25 + (1800 - frameTime) / 100, screenHeight / 2, 0, x << 16 | x << 8 | x,  1);
        }

        if(frameTime > 3100 && frameTime < 5100) {
            int x = 0;
            if(frameTime < 3700) {
        	x = ((frameTime - 3100) * 255) / 600;
            } else if(frameTime > 4500) {
        	x = ((5100 - frameTime) * 255) / 600;
            } else {
        	x = 255;
            };

            addMessage("a game by", screenWidth / 2 - 28 + (frameTime - 4100) / 100, screenHeight / 2 - 15, 0, x << 16 | x << 8 | x,  1);
        }

        if(frameTime > 3700 && frameTime < 5700) {
            int x = 0;
            if(frameTime < 4300) {
        	x = ((frameTime - 3700) * 255) / 600;
            } else if(frameTime > 5100) {
        	x = ((5700 - frameTime) * 255) / 600;
            } else {
        	x = 255;
            };

            addMessage("Demo Crew", screenWidth / 2 - 32 + (4700 - frameTime) / 100, screenHeight / 2, 0, x << 16 | x << 8 | x,  1);
        }

        // From 8000, menu label i is typed at one character per 100 units, starting 300 units
        // after the label before it. The positions match those used by the main menu.
        if(frameTime > 8000) {
            for(int i = 0; i < 5; i++) {
                int threshold = 8000 + i * 300;
                if(frameTime > threshold) {
                    int count = (frameTime - threshold) / 100;
                    String line;
                    // Once the count passes the label length, the full label is used, so the
                    // character array is never over-read.
                    if(count > game.strings[i].length()) {
                        line = game.strings[i];
                    } else {
                        line = new String(game.strings[i].toCharArray(), 0, count);
                    }

                    addMessage(line, 20, 40 + (i * 15), 0, 7895160,  1);
                }
            }

        }

        // The intro ends by itself after 10000 units, or at once on a skip key; both switches skip
        // the clearing transition.
        if(frameTime > 10000) {
            setScreen(1, false);
            return;
        }

        if(game.keyPressed(GameView.KEY_SOFT_LEFT) || game.keyPressed(GameView.KEY_SOFT_RIGHT) || game.keyPressed(GameView.KEY_SELECT)) {
            setScreen(1, false);
        }
    }

    /**
     * Buys and sells items for the unit in slot itemIndex. Until 1000 it only repaints for the
     * opening animation; then keys change the cursor, unit or inventory, and the catalog and panel
     * text are rebuilt when flagged.
     */
    void updateArmory()
    {
        if(frameTime <= 1000) {
            repaint = true;
            return;
        }

        if(game.keyPressed(GameView.KEY_0)) {
            infoText = "more equipment will\nbecome available in\nlater missions. You can\nonly buy as much as \nyour asset can carry\nand only one of each\nfirearm.";
        } else if(game.keyPressed(GameView.KEY_SOFT_RIGHT)) {
            setScreen(8, true);
        } else if(game.keyPressed(GameView.KEY_UP)) {
            // Up from the top row scrolls the list, or wraps to the last item. Example: 14 items
            // gives listTop 4 and cursor 9, the 14th item.
            menuCursor--;
            if(menuCursor < 0) {
                menuCursor = 0;
                if(listTop > 0) {
                    listTop--;
                } else {
                    menuCursor = itemListSize - 1;
                    if(menuCursor >= 10) {
                        listTop = menuCursor - 9;
                        menuCursor = 9;
                    }
                }
            }
            contentDirty = true;
            onCursorMove();
        } else if(game.keyPressed(GameView.KEY_DOWN)) {
            // Down past row 9 scrolls by one; moving past the last item wraps to the top.
            menuCursor++;
            if(listTop + menuCursor >= itemListSize) {
                listTop = 0;
                menuCursor = 0;
            } else if(menuCursor >= 10) {
                listTop++;
                menuCursor--;
                contentDirty = true;
            }
            contentDirty = true;
            onCursorMove();
        } else if(game.keyPressed(GameView.KEY_SELECT)) {
            // Buy checks run in order: item count limit, money, carrying weight against strength,
            // and then for weapons and armour, one of each.
            byte itemId = itemIds[listTop + menuCursor];
            if(game.itemCount[itemIndex] >= game.maxItems) {
                errorText = "Item Limit Reached";
                errorTimer = 1000;
                onActionFailed();
            } else if(game.money < game.itemCost[itemId]) {
                errorText = game.strings[69];
                errorTimer = 1000;
                onActionFailed();
            } else if(spaceUsed + game.itemWeight[itemId] > game.strength[itemIndex]) {
                errorText = game.strings[70];
                errorTimer = 1000;
                onActionFailed();
            } else {
                boolean buyFailed = false;
                // Weapons and armour already owned can't be bought again. Item ids 15, 16 and 17
                // count as one group, so owning any of them blocks buying another.
                if(game.itemKinds[itemId] == KIND_ARMOUR || game.itemKinds[itemId] == KIND_WEAPON) {
                    for(int i = 0; i < game.itemCount[itemIndex]; i++) {
                        if(game.inventory[itemIndex][i] == (short)itemId) {
                            buyFailed = true;
                            errorText = "Can only buy 1";
                            errorTimer = 1000;
                            break;
                        }

                        if((itemId == 15 || itemId == 16 || itemId == 17)) {
                            if(game.inventory[itemIndex][i] == 15 || game.inventory[itemIndex][i] == 16 || game.inventory[itemIndex][i] == 17) {
                                buyFailed = true;
                                errorText = "Can only buy 1";
                                errorTimer = 1000;
                                break;
                            }
                        }
                    }
                }

                if(buyFailed == false) {
                    // Appends to the unit's inventory and updates the row's count, money and
                    // weight together, so the list doesn't have to be rebuilt.
                    game.inventory[itemIndex][game.itemCount[itemIndex]] = (short)itemId;
                    game.itemCount[itemIndex]++;
                    itemCounts[listTop + menuCursor]++;
                    game.money -= game.itemCost[itemId];
                    spaceUsed += game.itemWeight[itemId];
                    onItemChanged();
                    contentDirty = true;
                }
            }
        } else if(game.keyPressed(GameView.KEY_RIGHT)) {
            if(itemCounts[listTop + menuCursor] > 0) {
                byte itemId = itemIds[listTop + menuCursor];
                itemCounts[listTop + menuCursor]--;
                spaceUsed -= game.itemWeight[itemId];
                // Selling refunds half the cost with integer division: a cost of 75 returns 37.
                game.money += game.itemCost[itemId] / 2;
                removeItem(itemIndex, itemId);
                contentDirty = true;
                onItemChanged();
            } else {
                errorText = "Nothing to sell";
                errorTimer = 1000;
                onActionFailed();
            }
        } else if(game.keyPressed(GameView.KEY_SOFT_LEFT) || game.keyPressed(GameView.KEY_POUND)) {
            // Changing unit forces a catalog rebuild, because the owned counts and the weight used
            // belong to the unit.
            itemIndex++;
            if(itemIndex >= game.slotCount) {
                itemIndex = 0;
            }
            onCursorMove();
            listDirty = true;
            contentDirty = true;
        } else if(game.keyPressed(GameView.KEY_STAR)) {
            itemIndex--;
            if(itemIndex < 0) {
                itemIndex = game.slotCount - 1;
            }
            onCursorMove();
            listDirty = true;
            contentDirty = true;
        }

        // Rebuilds the catalog from every item type whose unlock stage has been reached, counting
        // the unit's copies of each and adding their weight to spaceUsed.
        if(listDirty) {
            if(itemIds == null) {
                itemIds = new byte[game.itemTypeCount];
                itemCounts = new byte[game.itemTypeCount];
            }
            itemListSize = 0;
            spaceUsed = 0;
            // The catalog keeps item type order, so row numbers change when a later stage unlocks
            // new types.
            for(int i = 0; i < game.itemTypeCount; i++) {
                // Add to available items list
                if(game.itemUnlockStage[i] <= game.stageIndex) {
                    itemIds[itemListSize] = (byte)i;
                    itemCounts[itemListSize] = 0;
                    for(int j = 0; j < game.itemCount[itemIndex]; j++) {
                        if(game.inventory[itemIndex][j] == i) {
                            itemCounts[itemListSize]++;
                            spaceUsed += game.itemWeight[i];
                        }
                    }
                    itemListSize++;
                }
            }
        }

        if(contentDirty) {
            clearMessages();
            addMessage(game.strings[8], 108, screenHeight - 4,  1, 0, -1);
            addMessage(game.strings[40], 6, screenHeight - 4,  1, 0, -1);
            addMessage(game.strings[27], 72, 88, 1, 0, -1);

            // The stats text depends on the item kind: weapons list damage, range, the three fire
            // modes, magazine size, weight and cost.
            byte itemId = itemIds[listTop + menuCursor];
            if(game.itemKinds[itemId] == KIND_WEAPON) {
                textBuffer.delete(0, 127);
                textBuffer.append(game.strings[47]);
                textBuffer.append(game.minDamage[itemId]);
                textBuffer.append("-");
                textBuffer.append(game.maxDamage[itemId]);
                textBuffer.append("\n");
                textBuffer.append(game.strings[48]);
                textBuffer.append(game.weaponRange[itemId]);
                textBuffer.append("\n");

                textBuffer.append(game.strings[46]);
                textBuffer.append(":");
                // A fire mode whose AP cost is 0 is shown as n/a, matching the greyed fire rows in
                // combat.
                if(game.apCostBurst[itemId] > 0) {
                    textBuffer.append(game.burstHitBonus[itemId]);
                    textBuffer.append("% ");
                    textBuffer.append(game.apCostBurst[itemId]);
                    textBuffer.append("A\n");
                } else {
                    textBuffer.append(" n/a\n");
                }

                textBuffer.append(game.strings[45]);
                textBuffer.append(":");
                if(game.apCostSnap[itemId] > 0) {
                    textBuffer.append(game.snapHitBonus[itemId]);
                    textBuffer.append("% ");
                    textBuffer.append(game.apCostSnap[itemId]);
                    textBuffer.append("A\n");
                } else {
                    textBuffer.append(" n/a\n");
                }

                textBuffer.append(game.strings[44]);
                textBuffer.append(":");
                if(game.apCostAimed[itemId] > 0) {
                    textBuffer.append(game.aimedHitBonus[itemId]);
                    textBuffer.append("% ");
                    textBuffer.append(game.apCostAimed[itemId]);
                    textBuffer.append("A\n");
                } else {
                    textBuffer.append(" n/a\n");
                }
                textBuffer.append(game.strings[49]);
                textBuffer.append(game.maxAmmo[itemId]);
                textBuffer.append("\n");

                textBuffer.append(game.strings[63]);
                textBuffer.append(game.itemWeight[itemId]);
                textBuffer.append("\n");

                textBuffer.append(game.strings[50]);
                textBuffer.append(game.itemCost[itemId]);

                addMessage(textBuffer.toString(), 6, 58, 1, 0, -1);
            } else if(game.itemKinds[itemId] == KIND_ARMOUR) {
                textBuffer.delete(0, 127);
                textBuffer.append(game.strings[47]);
                textBuffer.append(game.minDamage[itemId]);
                textBuffer.append("-");
                textBuffer.append(game.maxDamage[itemId]);
                textBuffer.append("\n");

                textBuffer.append(game.strings[63]);
                textBuffer.append(game.itemWeight[itemId]);
                textBuffer.append("\n");
                textBuffer.append(game.strings[50]);
                textBuffer.append(game.itemCost[itemId]);
                addMessage(textBuffer.toString(), 6, 58, 1, 0, -1);

            } else if(game.itemKinds[itemId] == 3) {
                textBuffer.delete(0, 127);
                textBuffer.append(game.strings[47]);
                textBuffer.append(game.minDamage[itemId]);
                textBuffer.append("\n");

                textBuffer.append(game.strings[63]);
                textBuffer.append(game.itemWeight[itemId]);
                textBuffer.append("\n");
                textBuffer.append(game.strings[50]);
                textBuffer.append(game.itemCost[itemId]);
                addMessage(textBuffer.toString(), 6, 58, 1, 0, -1);
            } else if(game.itemKinds[itemId] == KIND_GRENADE) {
                textBuffer.delete(0, 127);
                textBuffer.append(game.strings[47]);
                textBuffer.append(game.minDamage[itemId]);
                textBuffer.append("-");
                textBuffer.append(game.maxDamage[itemId]);
                textBuffer.append("\n");
                textBuffer.append(game.strings[48]);
                textBuffer.append(game.weaponRange[itemId]);
                textBuffer.append("\n");

                textBuffer.append(game.strings[63]);
                textBuffer.append(game.itemWeight[itemId]);
                textBuffer.append("\n");
                textBuffer.append(game.strings[50]);
                textBuffer.append(game.itemCost[itemId]);
                addMessage(textBuffer.toString(), 6, 58, 1, 0, -1);
            }

            // Weight line as "used/capacity" for the selected unit, followed by the money line.
            textBuffer.delete(0, 127);
            textBuffer.append(game.strings[52]);
            textBuffer.append(' ');
            textBuffer.append(spaceUsed);
            textBuffer.append('/');
            textBuffer.append(game.strength[itemIndex]);
            textBuffer.append("\n");
            textBuffer.append(game.strings[51]);
            textBuffer.append("   ");
            textBuffer.append(game.money);
            addMessage(textBuffer.toString(), 66, 106, 1, 0, -1);

            textBuffer.delete(0, 127);
            // At most ten rows are listed, starting from listTop.
            int visible = itemListSize - listTop;
            if(visible > 10) {
                visible = 10;
            }

            for(int row = listTop; row < listTop + visible; row++) {
                String name = game.itemNames[itemIds[row]];
                int length = name.length();
                if(length > 10) {
                    length = 10;
                }

                // Names are cut at 10 characters or at their first newline, whichever comes first,
                // so each list row stays one line.
                for(int c = 0; c < length && name.charAt(c) != '\n'; c++) {
                    textBuffer.append(name.charAt(c));
                }
                textBuffer.append('\n');
            }
            addMessage(textBuffer.toString(), 68, 17, 1, 0, -1);

            textBuffer.delete(0, 127);
            for(int row = listTop; row < listTop + visible; row++) {
                textBuffer.append((int)itemCounts[row]);
                textBuffer.append('\n');
            }
            addMessage(textBuffer.toString(), 122, 17, 1, 0, -1);
            addMessage(game.itemNames[itemId], 6, 40, 1, 0, -1);
            // The header counts units as "n OF 4" using a fixed 4, and uses upsertMessage with a
            // newly built string, which always adds a new entry.
            upsertMessage(new StringBuffer().append(new String(game.strings[23])).append(" ").append(itemIndex + 1).append(" OF 4").toString(), 60, 5, 1, 0, -1);
            repaint = true;
        }
    }

    void updateMainMenu()
    {
        // Clears messages with positive timers, such as the timer-1 messages left over from the
        // intro.
        expireMessages();

        // Moving the selection restarts the underline animation and re-queues the labels, wrapping
        // across five entries.
        if(game.keyPressed(GameView.KEY_DOWN)) {
            menuSlot++;
            if(menuSlot > 4) {
                menuSlot = 0;
            }
            cursorBlink = true;
            firstFrame = true;
            frameTime = 0;
            onCursorMove();
        } else if(game.keyPressed(GameView.KEY_UP)) {
            menuSlot--;
            if(menuSlot < 0) {
                menuSlot = 4;
            }
            cursorBlink = true;
            firstFrame = true;
            frameTime = 0;
            onCursorMove();
        } else if(game.keyPressed(GameView.KEY_SELECT) || game.keyPressed(GameView.KEY_SOFT_LEFT)) {
            // Entry 0 starts a new game with every help tip on. Entry 1 loads saved progress, or
            // resets when loading fails, with the tips off. Both go to the briefing. Entries 2 and
            // 3 open options and credits.
            switch(menuSlot) {
                case 0:
                    game.resetSlots();
                    briefingPending = true;
                    helpShown = false;
                    controlsHelpShown = false;
                    showSoldierTip = true;
                    showTurretTip = true;
                    setScreen(4, true);
                    break;

                case 1:
                    // A failed load falls back to fresh unit slots, so the briefing always has
                    // data.
                    if(!game.loadProgress()) {
                        game.resetSlots();
                    }
                    briefingPending = false;
                    helpShown = false;
                    controlsHelpShown = true;
                    showSoldierTip = false;
                    showTurretTip = false;
                    setScreen(4, true);
                    break;

                case 2:
                    setScreen(3, true);
                    break;

                case 3:
                    setScreen(2, true);
                    break;

                case 4:
                    game.showEndAd();
                    break;
            }
            // Any choice, including entry 4, stops the menu sound.
            game.sprites.stopSound();
            return;
        }

        // All five labels are queued in gray once; the selected one is then typed over them in
        // white.
        if(firstFrame) {
            clearMessages();
            repaint = true;
            for(int i = 0; i < 5; i++) {
                addMessage(game.strings[i], 20, 40 + i * 15,  0, 7895160, -1);
            }
            firstFrame = false;
        }

        // The selected label is typed at one character per 100 units. Once whole, the argument is
        // the same String queued in gray above, so upsertMessage recolors that entry white instead
        // of adding one.
        upsertMessage(frameTime < game.strings[menuSlot].length() * 100 ? new String(game.strings[menuSlot].toCharArray(), 0, (short)frameTime / 100) : game.strings[menuSlot],
                20, 40 + menuSlot * 15, 0, 16777215,  -1);
        // Keeps redrawing while the underline is growing.
        if(cursorBlink) {
            repaint = true;
        }
    }

    void updateOptions()
    {
        // Two options, music and sound; up and down wrap between 0 and 1, and the confirm keys
        // toggle the chosen flag.
        if(game.keyPressed(GameView.KEY_DOWN)) {
            optionCursor++;
            if(optionCursor > 1) {
                optionCursor = 0;
            }
            firstFrame = true;
        } else if(game.keyPressed(GameView.KEY_UP)) {
            optionCursor--;
            if(optionCursor < 0) {
                optionCursor = 1;
            }
            firstFrame = true;
        } else if(game.keyPressed(GameView.KEY_SOFT_RIGHT)) {
            clearMessages();
            setScreen(1, true);
            return;
        } else if(game.keyPressed(GameView.KEY_SOFT_LEFT) || game.keyPressed(GameView.KEY_SELECT)) {
            firstFrame = true;
            if(optionCursor == 0) {
                musicEnabled = !musicEnabled;
            } else if(optionCursor == 1) {
                soundOn = !soundOn;
            }
        }

        // Labels strings[6] and strings[7] go at y 5 + (i - 1) * 12, which gives 65 and 77, the
        // same rows as their On/Off values and the highlight bar.
        if(firstFrame) {
            repaint = true;
            clearMessages();
            for(int i = 6; i < 8; i++) {
                addMessage(game.strings[i], 35, 5 + ((i - 1) * 12), 1, 0, -1);
            }

            if(musicEnabled) {
                addMessage("On", 85, 65, 1, 0, -1);
            } else {
                addMessage("Off", 85, 65, 1, 0, -1);
            }

            if(soundOn) {
                addMessage("On", 85, 77, 1, 0, -1);
            } else {
                addMessage("Off", 85, 77, 1, 0, -1);
            }

            addMessage(game.strings[10], 4, game.screenHeight() - 5, 1, 0, -1);
            addMessage(game.strings[8], game.screenWidth() - 30, game.screenHeight() - 5, 1, 0, -1);

            firstFrame = false;
        }
    }

    void updateCommandCenter()
    {
        // The first 600 units only repaint for the opening animation.
        if(frameTime < 600) {
            repaint = true;
            return;
        }

        // On a new game the command-center help is shown once. Returning here skips key handling
        // for that frame.
        if(briefingPending && !helpShown && frameTime > 600) {
            infoText = "This is the command\ncenter.  This is the\nstarting point of each\nand every mission.\nTo display in-game help\nat any time please\npress 0.";
            helpShown = true;
            return;
        }

        if(game.keyPressed(GameView.KEY_0)) {
            // Key 0 explains the option the cursor is on; up and down step through 0 to 3, and
            // left and right jump between columns by adding or subtracting 2, wrapping modulo 4.
            switch(centerOption) {
                case 0:
                    infoText = "Laboratory\nFrom here you are able\nto upgrade the abilities\nof your assets. Each\nability is explained\nfurther when it is\nhighlighted.";
                    break;

                case 1:
                    infoText = "Armory\nVisit the armory to\nequip your assets with\nnew items and weapons.\nmore equipment will\nbecome available in\nlater missions.";
                    break;

                case 2:
                    infoText = "Briefing\nChoose this option\nif you want to review\nyour mission objectives.\nPress the left soft\nkey during the brief\nto immediately go back.";
                    break;

                case 3:
                    infoText = "Start Op\nonce you are ready\nSelect this option to\nbring your operatives\nto the dropoff point\nand begin the mission.\nGood luck.";
                    break;
            }
        } else if(game.keyPressed(GameView.KEY_DOWN)) {
            centerOption++;
            if(centerOption == 4) {
                centerOption = 0;
            }
            contentDirty = true;
        } else if(game.keyPressed(GameView.KEY_LEFT)) {
            // Example: from option 1 (left column, lower row), left gives -1 + 4 = 3, the lower
            // row of the right column.
            centerOption -= 2;
            if(centerOption < 0) {
                centerOption += 4;
            }
            contentDirty = true;
        } else if(game.keyPressed(GameView.KEY_RIGHT)) {
            centerOption += 2;
            if(centerOption >= 4) {
                centerOption -= 4;
            }
            contentDirty = true;
        } else if(game.keyPressed(GameView.KEY_UP)) {
            centerOption--;
            if(centerOption == -1) {
                centerOption = 3;
            }
            contentDirty = true;
        } else if(game.keyPressed(GameView.KEY_SELECT) || game.keyPressed(GameView.KEY_SOFT_LEFT)) {
            switch(centerOption) {
                case 0:
                    setScreen(6, true);
                    break;

                case 1:
                    setScreen(5, true);
                    break;

                case 2:
                    setScreen(4, true);
                    break;

                case 3:
                    // Starting the operation clears objectiveShown so the combat screen shows this
                    // mission's objective.
                    setScreen(7, true);
                    objectiveShown = false;
                    break;
            }
        } else if(game.keyPressed(GameView.KEY_SOFT_RIGHT)) {
            // Leaving for the main menu saves progress first.
            game.saveProgress();
            setScreen(1, true);
        }

        // The labels are queued again on any cursor move, so the money shown is current.
        if(contentDirty) {
            clearMessages();
            addMessage("Command Center", 34, 6, 1, 0, -1);
            addMessage(game.strings[25], 11, 30, 1, 0, -1);
            addMessage(game.strings[24], 18, 80, 1, 0, -1);
            addMessage(game.strings[68], 83, 30, 1, 0, -1);
            addMessage(game.strings[29], 82, 80, 1, 0, -1);
            addMessage(game.strings[51], 40, 104, 1, 0, -1);
            addMessage(String.valueOf(game.money), 74, 104, 1, 0, -1);
            addMessage(game.strings[9], 6, screenHeight - 4, 1, 0, -1);
            addMessage(game.strings[4], 108, screenHeight - 4, 1, 0, -1);
            repaint = true;
        }
    }

    void updateLab()
    {
        // Upgrades one stat of the unit in slot itemIndex. Until 1000 only the opening animation
        // is repainted; after that keys pick the stat or unit, and the panel text is rebuilt
        // whenever contentDirty is set.
        if(frameTime < 1000) {
            repaint = true;
            return;
        }

        if(game.keyPressed(GameView.KEY_0)) {
            infoText = "welcome to the lab.\nFrom here you are able\nto upgrade the abilities\nof your assets. Each\nability is explained\nfurther when it is\nhighlighted.";
        } else if(game.keyPressed(GameView.KEY_DOWN)) {
            tabIndex++;
            if(tabIndex > 4) {
                tabIndex = 0;
            }
            onCursorMove();
            contentDirty = true;
        } else if(game.keyPressed(GameView.KEY_UP)) {
            tabIndex--;
            if(tabIndex < 0) {
                tabIndex = 4;
            }
            onCursorMove();
            contentDirty = true;
        } else if(game.keyPressed(GameView.KEY_SELECT)) {
            // On the summary row, select only cycles the unit and returns, skipping the upgrade
            // checks.
            if(tabIndex == 4) {
                itemIndex++;
                if(itemIndex >= game.slotCount) {
                    itemIndex = 0;
                }
                contentDirty = true;
                return;
            }

            // Stats at 150 or more can't be raised. Otherwise the upgrade costs upgradeCost and
            // adds 10 to the value read during the last rebuild.
            if(currentStat >= 150) {
                errorText = game.strings[71];
                errorTimer = 1000;
                onActionFailed();
            } else if(game.money < upgradeCost) {
                errorText = game.strings[69];
                errorTimer = 1000;
                onActionFailed();
            } else {
                game.money -= upgradeCost;
                // Writes the raised value to the stat array for tabIndex; the rebuild below then
                // reads it back with a new cost.
                if(tabIndex == 0) {
                    game.perception[itemIndex] = (short)(currentStat + 10);
                } else if(tabIndex == 1) {
                    game.strength[itemIndex] = (short)(currentStat + 10);
                } else if(tabIndex == 2) {
                    game.agility[itemIndex] = (short)(currentStat + 10);
                } else if(tabIndex == 3) {
                    game.health[itemIndex] = (short)(currentStat + 10);
                }
                contentDirty = true;
                onItemChanged();
            }
        } else if(game.keyPressed(GameView.KEY_LEFT) || game.keyPressed(GameView.KEY_STAR)) {
            itemIndex--;
            if(itemIndex < 0) {
                itemIndex = game.slotCount - 1;
            }
            onCursorMove();
            contentDirty = true;
        } else if(game.keyPressed(GameView.KEY_RIGHT) || game.keyPressed(GameView.KEY_SOFT_LEFT) || game.keyPressed(GameView.KEY_POUND)) {
            itemIndex++;
            if(itemIndex >= game.slotCount) {
                itemIndex = 0;
            }
            onCursorMove();
            contentDirty = true;
        } else if(game.keyPressed(GameView.KEY_SOFT_RIGHT)) {
            setScreen(8, true);
        }

        if(contentDirty) {
            // currentStat keeps its previous value on the summary row, since tabIndex 4 matches
            // none of these branches.
            if(tabIndex == 0) {
                currentStat = game.perception[itemIndex];
            } else if(tabIndex == 1) {
                currentStat = game.strength[itemIndex];
            } else if(tabIndex == 2) {
                currentStat = game.agility[itemIndex];
            } else if(tabIndex == 3) {
                currentStat = game.health[itemIndex];
            }

            // Cost grows linearly above a base stat: config[1] + config[2] * (stat - config[3]).
            // Example: 100 + 5 * (70 - 50) = 200.
            upgradeCost = (short)(game.config[1] + game.config[2] * (currentStat - game.config[3]));

            clearMessages();
            textBuffer.delete(0, 127);
            textBuffer.append(game.strings[13]);
            textBuffer.append('\n');
            textBuffer.append(game.strings[15]);
            textBuffer.append('\n');
            textBuffer.append(game.strings[17]);
            textBuffer.append('\n');
            textBuffer.append(game.strings[19]);
            addMessage(textBuffer.toString(), 42, 18, 1, 0, -1);

            textBuffer.delete(0, 127);
            textBuffer.append(game.perception[itemIndex]);
            textBuffer.append("%\n");
            textBuffer.append(game.strength[itemIndex]);
            textBuffer.append("%\n");
            textBuffer.append(game.agility[itemIndex]);
            textBuffer.append("%\n");
            textBuffer.append(game.health[itemIndex]);
            textBuffer.append("%");
            addMessage(textBuffer.toString(), 108, 18, 1, 0, -1);

            // Stat rows show their description, cost and a prompt; the summary row shows a rank
            // text and the kill count.
            if(tabIndex < 4) {
                addMessage(game.strings[14 + tabIndex * 2], 40, 64, 1, 0, -1);
                addMessage(game.strings[26], 40, 100, 1, 0, -1);
                addMessage(game.strings[50], 40, 92, 1, 0, -1);
                textBuffer.delete(0, 127);
                textBuffer.append(upgradeCost);
                upsertMessage(textBuffer.toString(), 90, 92, 1, 0, -1);
            } else {
                addMessage(game.strings[54], 40, 64, 1, 0, -1);
                textBuffer.delete(0, 127);
                // The rank is taken from the highest of perception, strength and agility, with
                // thresholds 70 and 100. Perception must be strictly highest; strength wins over
                // agility only when strictly higher.
                if(game.perception[itemIndex] > game.strength[itemIndex] && game.perception[itemIndex] > game.agility[itemIndex]) {
                    if(game.perception[itemIndex] < 70) {
                        textBuffer.append(game.strings[56]);
                    } else if(game.perception[itemIndex] < 100) {
                        textBuffer.append(game.strings[57]);
                    } else {
                        textBuffer.append(game.strings[58]);
                    }
                } else if(game.strength[itemIndex] > game.agility[itemIndex]) {
                    if(game.strength[itemIndex] < 70) {
                        textBuffer.append(game.strings[56]);
                    } else if(game.strength[itemIndex] < 100) {
                        textBuffer.append(game.strings[59]);
                    } else {
                        textBuffer.append(game.strings[60]);
                    }
                } else {
                    if(game.agility[itemIndex] < 70) {
                        textBuffer.append(game.strings[56]);
                    } else if(game.agility[itemIndex] < 100) {
                        textBuffer.append(game.strings[61]);
                    } else {
                        textBuffer.append(game.strings[62]);
                    }
                }

                textBuffer.append('\n');
                // The kill count goes on the line after the rank text.
                textBuffer.append(game.killCount[itemIndex]);
                upsertMessage(textBuffer.toString(), 68, 64, 1, 0, -1);
                addMessage(game.strings[55], 40, 92, 1, 0, -1);
            }

            textBuffer.delete(0, 127);
            textBuffer.append(game.strings[51]);
            textBuffer.append("    ");
            textBuffer.append(game.money);
            addMessage(textBuffer.toString(), 40, 112, 1, 0, -1);
            addMessage(new StringBuffer().append(new String(game.strings[23])).append(" ").append(itemIndex + 1).append(" OF 4").toString(), 60, 5, 1, 0, -1);
            addMessage(game.strings[40], 4, screenHeight - 4, 1, 0, -1);
            addMessage(game.strings[8], 108, screenHeight - 4, 1, 0, -1);
            repaint = true;
        }
    }

    /**
     * Moves control to the next or previous unit, sets walk mode and marks the newly active unit
     * idle.
     */
    private final void switchAgent(boolean forward)
    {
        if(forward) {
            game.level.nextTurn();
        } else {
            game.level.previousTurn();
        }
        actionState = 1;

        game.level.players[game.level.activeIndex].state = 0;
        return;
    }

    /**
     * Moves the target to the next or previous enemy index, wrapping at nEnemies, starting from
     * the unit's current target in stats[12].
     */
    private final void cycleTarget(boolean next_, Game.Entity unit)
    {
        // -1 in stats[12] means the unit has no target, so there is nothing to cycle from.
        targetIndex = unit.stats[12];
        if(targetIndex == -1) {
            onActionFailed();
            return;
        }

        // The loop has no try limit; it ends only when acquireTarget accepts an index.
        do {
            if(next_) {
                targetIndex += 1;
                if(targetIndex == game.level.nEnemies) {
                    targetIndex = 0;
                }
            } else {
                targetIndex -= 1;
                if(targetIndex == -1) {
                    targetIndex = game.level.nEnemies - 1;
                }
            }
        } while(!unit.acquireTarget(targetIndex));
        game.level.beginTurn();
    }

    /**
     * Maps one contiguous range of character codes to sprite frame indices, as read by loadFont.
     */
    class GlyphRange
    {
        /**
         * One entry per code from firstChar to lastChar; -1 marks a code without a glyph.
         */
        short[] glyphMap;
        int lastChar;
        int firstChar;

        GlyphRange()
        {
        }
    }

    /**
     * One queued text item: position, color, render mode, and the dirty flag that drawText clears
     * after drawing it.
     */
    public class Message
    {
        boolean dirty;
        int color;
        int mode;
        /**
         * -1 keeps the message until the list is cleared; a positive value is counted down by
         * expireMessages, and the message is removed at 0.
         */
        int timer;
        short x;
        short y;
        String text;
    }
}

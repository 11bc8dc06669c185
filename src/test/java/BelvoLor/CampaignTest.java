/*
 * Drives the campaign screens through an Emulator, pressing keys frame by frame and then reading
 * the game's fields directly. Each test starts from a fresh Emulator, which deletes the saved
 * record store unless it is built with true. So money starts at config[0], which the lab and
 * armory asserts show to be 1000. Tests set fields such as money, stageIndex or agility by hand to
 * reach a case without playing to it. The last test builds two more Emulators with true to read
 * back what the first left saved.
 */
package BelvoLor;

import static BelvoLor.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class CampaignTest {
    @Test
    public void newGameReachesCommandCenter() throws Exception {
        // SELECT on the main menu's first entry, plus one frame for the change to show, lands on
        // screen 4 with the first stage's briefing loaded.
        Emulator e = new Emulator().mainMenu().frame(SELECT).frame();
        assertEquals(4, e.screen());
        assertTrue(e.game.level.briefing.startsWith("Operation First Light"));
        // This is the same SELECT, eight frames and KEY_0 that commandCenter() uses, and it must
        // leave screen 8 with infoText cleared.
        e.frame(SELECT).frames(8).frame(KEY_0);
        assertEquals(8, e.screen());
        assertNull(e.game.gameScreen.infoText);
        // A new game gives each of the four agents the starting perception config[3] and exactly
        // one item, with inventory slot 0 holding item id 0.
        assertEquals(e.game.config[0], e.game.money);
        for (int i = 0; i < 4; i++) {
            assertEquals(e.game.config[3], e.game.perception[i]);
            assertEquals(1, e.game.itemCount[i]);
            assertEquals(0, e.game.inventory[i][0]);
        }
    }

    @Test
    public void longBriefingScrollsUpALineAtATime() throws Exception {
        Emulator e = new Emulator().mainMenu().frame(SELECT);
        StringBuffer text = new StringBuffer();
        for (int i = 1; i <= 20; i++)
            text.append("Line ").append(i).append('\n');
        e.game.level.briefing = text.toString();
        e.frames(text.length());
        String shown = e.game.gameScreen.chatBuffer.toString();
        assertTrue(shown, shown.startsWith("Line 6\n"));
        assertTrue(shown, shown.endsWith("Line 20\n"));
    }

    @Test
    public void labUpgradeSpendsItsCost() throws Exception {
        // From the command center's first option, SELECT and eleven frames open screen 6.
        Emulator e = new Emulator().commandCenter().frame(SELECT).frames(11);
        assertEquals(6, e.screen());
        e.frame(DOWN).frame(SELECT).frame();
        // strength: the base cost at the starting value
        assertEquals(60, e.game.strength[0]);
        // The purchase on the second row costs config[1], taken from the starting 1000.
        assertEquals(1000 - e.game.config[1], e.game.money);
        // With only 50 left, a second SELECT on the same row is refused with strings[69] and
        // changes neither strength nor money.
        e.game.money = 50;
        e.frame(SELECT);
        assertEquals(e.game.strings[69], e.game.gameScreen.errorText);
        assertEquals(60, e.game.strength[0]);
        assertEquals(50, e.game.money);
    }

    @Test
    public void armoryBuysWithinMoneyAndWeight() throws Exception {
        // DOWN then SELECT in the command center opens screen 5, the armory.
        Emulator e = new Emulator().commandCenter().frame(DOWN).frame(SELECT).frames(11);
        assertEquals(5, e.screen());
        // Buying the third listed item, itemIds[2], puts it in agent 0's second inventory slot,
        // raises itemCount to 2 and charges its full itemCost.
        e.frame(DOWN).frame(DOWN).frame(SELECT).frame();
        int bought = e.game.gameScreen.itemIds[2];
        assertEquals(2, e.game.itemCount[0]);
        assertEquals(bought, e.game.inventory[0][1]);
        assertEquals(1000 - e.game.itemCost[bought], e.game.money);
        // RIGHT sells the item back for half its cost, rounded down by integer division; for
        // example a cost of 300 returns 150 and leaves 850.
        e.frame(RIGHT).frame();
        assertEquals(1, e.game.itemCount[0]);
        assertEquals(1000 - e.game.itemCost[bought] / 2, e.game.money);
        // At 10 money a purchase fails with strings[69]. With 1000 restored but strength[0] cut to
        // 5, it fails with strings[70] instead. Either way the count stays at 1.
        e.game.money = 10;
        e.frame(SELECT).frame();
        assertEquals(e.game.strings[69], e.game.gameScreen.errorText);
        e.game.money = 1000;
        e.game.strength[0] = 5;
        e.frames(11).frame(SELECT).frame();
        assertEquals(e.game.strings[70], e.game.gameScreen.errorText);
        assertEquals(1, e.game.itemCount[0]);
    }

    @Test
    public void continueRestoresSavedProgress() throws Exception {
        Emulator e = new Emulator().commandCenter().frame(DOWN).frame(SELECT).frames(11);
        // The third item is bought, then SOFT_RIGHT leaves the armory. stageIndex and agent 3's
        // agility are then set by hand, so the saved state holds values a new game would not have.
        e.frame(DOWN).frame(DOWN).frame(SELECT).frame(SOFT_RIGHT).frame();
        e.game.stageIndex = 1;
        e.game.agility[3] = 70;
        e.frames(6).frame(SOFT_RIGHT).frame();
        // Back on screen 1, the record store holds what the next Emulators, built with keepSaved,
        // read.
        assertEquals(1, e.screen());
        int money = e.game.money;

        // New Game ignores the kept save and starts again with config[0] money.
        Emulator next = new Emulator(true).mainMenu().frame(SELECT).frame();
        assertEquals(e.game.config[0], next.game.money);
        // The second entry restores the saved money, stage 1 with its own briefing, the changed
        // agility and the bought item in slot 1.
        next = new Emulator(true).mainMenu().frame(DOWN).frame(SELECT).frame();
        assertEquals(4, next.screen());
        assertEquals(money, next.game.money);
        assertEquals(1, next.game.stageIndex);
        assertTrue(next.game.level.briefing.startsWith("Operation Dead Drop"));
        assertEquals(70, next.game.agility[3]);
        assertEquals(2, next.game.itemCount[0]);
        assertEquals(e.game.inventory[0][1], next.game.inventory[0][1]);
    }
}

/*
 * Plays tactical turns of a started operation through the Emulator. It checks walking, aiming,
 * items, mission outcomes and enemy turns by reading the level's entities. Static helpers build
 * the starting states. soldierInSight and targetSoldier move agent 3, players[2], into an enemy's
 * view. bought buys armory items before Start Op, stage starts a chosen stage, and threeAgents
 * reloads stage 0 from edited level bytes. Shots are made repeatable by replacing level.random
 * with rolls(). Entity stats are read by index: stats[10] holds the points that walking, firing
 * and items spend, and stats[9] is compared with stats[4] for damage and healing.
 */
package BelvoLor;

import static BelvoLor.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Random;

import org.junit.Test;

public class CombatTest {
    /** Random rolls fixed by the test: (roll >>> 1) % 100 is what the hit check draws. */
    static Random rolls(final int roll) {
        // Only nextInt() is overridden, so every draw through it returns roll. Roll 0 draws 0.
        // Roll 2 * chance draws chance, because chance is below 99. Roll 198 draws 99.
        return new Random() {
            public int nextInt() {
                return roll;
            }
        };
    }

    @Test
    public void walkMovesOneTileForItsCost() throws Exception {
        Emulator e = new Emulator().commandCenter().startOp();
        Game.Entity a = e.agent(0);
        // The points are read before moving so that both charged costs can be subtracted
        // afterwards.
        int ap = a.stats[10];
        // Each hold presses UP for a single frame, and the five frames after it let the move
        // finish before the next press.
        e.hold(UP, 1).frames(5).hold(UP, 1).frames(5);
        assertEquals(16, a.posX);
        assertEquals(6 * 16, a.posY);
        // The agent is charged once per press: adjustedCost(4) for the first and adjustedCost(10)
        // for the second.
        assertEquals(ap - a.adjustedCost(4) - a.adjustedCost(10), a.stats[10]);
    }

    @Test
    public void walkIsStoppedByUnitsAndWantsActionPoints() throws Exception {
        Emulator e = new Emulator().commandCenter().startOp();
        Game.Entity a = e.agent(0);
        // DOWN from the start is blocked: posY stays at 7 * 16 and no points are spent.
        e.hold(DOWN, 1).frames(5);
        assertEquals(7 * 16, a.posY);
        assertEquals(100, a.stats[10]);
        // With only 3 points left, holding UP is refused with "Not enough AP". Nothing is spent,
        // and facingDir reads 4 afterwards.
        a.stats[10] = 3;
        e.hold(UP, 3);
        assertEquals("Not enough AP", e.game.gameScreen.errorText);
        assertEquals(3, a.stats[10]);
        assertEquals(4, a.facingDir);
    }

    /** Agent 3 steps into the soldier's sight, past the tip. */
    static Emulator soldierInSight() throws Exception {
        Emulator e = new Emulator().commandCenter().startOp();
        // From activeIndex 0, two KEY_POUND presses select players[2]. Two steps RIGHT, each
        // followed by ten frames, bring it into the soldier's view.
        return e.frame(KEY_POUND).frame(KEY_POUND).hold(RIGHT, 1).frames(10).hold(RIGHT, 1).frames(10).frame(KEY_0);
    }

    /** Agent 3 steps into the soldier's sight and takes it as its target. */
    static Emulator targetSoldier() throws Exception {
        Emulator e = soldierInSight();
        // After SELECT, stats[12] holds the index of the targeted enemy, here 1, and the level
        // reports an active target.
        e.frame(SELECT);
        assertEquals(1, e.agent(2).stats[12]);
        assertTrue(e.game.level.hasActiveTarget);
        return e;
    }

    /** An aimed shot with the hit roll fixed. */
    static void fireAimed(Emulator e, int roll) {
        // The fixed roll must be in place before the action is chosen so that the shot's checks
        // read it.
        e.game.level.random = rolls(roll);
        // DOWN, DOWN and SELECT choose the third action, whose cost and chance are looked up with
        // 2.
        e.frame(DOWN).frame(DOWN).frame(SELECT);
        // Frames run until hitEffectType turns nonzero, bounded by 50 so a shot that never
        // resolves cannot hang the test.
        for (int i = 0; i < 50 && e.game.level.hitEffectType == 0; i++)
            e.frame();
    }

    @Test
    public void aimedShotHitsOrMissesByChance() throws Exception {
        Emulator e = targetSoldier();
        Game.Entity a = e.agent(2);
        Game.Entity target = e.game.level.enemies[1];
        int chance = a.hitChance(2);
        // The chance must lie strictly between 0 and 99 so that roll 0 can hit and roll 2 * chance
        // can miss.
        assertTrue(chance > 0 && chance < 99);
        fireAimed(e, 0);
        // 86 is what agent 3 has left after the two steps in soldierInSight; the shot takes
        // attackCost(2) and one round, leaving 7.
        assertEquals(86 - a.attackCost(2), a.stats[10]);
        assertEquals(7, rounds(a));
        // Expected damage is the weapon's minDamage less (stats[4] / 10 - 5). For example,
        // minDamage 30 against stats[4] 80 deals 30 - 3 = 27, so stats[9] drops from 80 to 53.
        int dealt = e.game.minDamage[a.stats[5]] - (target.stats[4] / 10 - 5);
        assertEquals(target.stats[4] - dealt, target.stats[9]);

        // A fresh operation is needed because the first shot changed the target. The miss still
        // costs the same points, leaves lastDamage at 0 and leaves health at stats[4].
        e = targetSoldier();
        fireAimed(e, 2 * chance);
        target = e.game.level.enemies[1];
        assertEquals(86 - a.attackCost(2), e.agent(2).stats[10]);
        assertEquals(0, e.game.level.lastDamage);
        assertEquals(target.stats[4], target.stats[9]);
    }

    /** Start Op once agent 0 has bought the armory's item on the given row, as many times as asked. */
    static Emulator bought(int row, int times) throws Exception {
        // The helper opens the armory, moves down row times, and presses SELECT times times, each
        // press one purchase of that row's item.
        Emulator e = new Emulator().commandCenter().frame(DOWN).frame(SELECT).frames(11);
        while (row-- > 0)
            e.frame(DOWN);
        while (times-- > 0)
            e.frame(SELECT);
        // SOFT_RIGHT leaves the armory, and seven frames pass before startOp begins.
        return e.frame(SOFT_RIGHT).frames(7).startOp();
    }

    @Test
    public void grenadeHurtsTheUnitOnTheChosenTile() throws Exception {
        Emulator e = bought(4, 1);
        Game.Entity a = e.agent(0);
        // SOFT_LEFT opens the asset menu; two DOWNs and SELECT reach the items, and the second
        // SELECT picks the bought one. This must leave actionState 5 and stats[7] equal to 263,
        // that is 1 << 8 | 7.
        e.frame(SOFT_LEFT).frame(DOWN).frame(DOWN).frame(SELECT).frame(SELECT).frame();
        assertEquals(5, e.game.gameScreen.actionState);
        assertEquals(1 << 8 | 7, a.stats[7]);
        // RIGHT moves the chosen tile one step right onto players[2], SELECT throws, and ten
        // frames let the blast resolve.
        e.frame(RIGHT).frame(SELECT).frames(10);
        Game.Entity hit = e.agent(2);
        // The unit on the tile loses at least 20 health. The throw costs config[17] points and
        // uses up the item, taking the count back to 1.
        assertTrue(hit.stats[9] <= hit.stats[4] - 20);
        assertEquals(100 - e.game.config[17], a.stats[10]);
        assertEquals(1, e.game.itemCount[0]);
    }

    /** Start Op on the given stage, its level loaded by the briefing. */
    static Emulator stage(int index) throws Exception {
        Emulator e = new Emulator().commandCenter();
        e.game.stageIndex = index;
        // stageIndex is set before the command center's RIGHT and SELECT lead into the briefing.
        // The next frame and SELECT then close the briefing, and seven frames pass before startOp.
        e.frame(RIGHT).frame(SELECT).frame().frame(SELECT).frames(7);
        // a key for the tip shown when an enemy is in sight at the start
        return e.startOp().frame(LEFT);
    }

    @Test
    public void eachMissionIsWonByItsOwnConditionAndPays() throws Exception {
        // Stage 0 is won once every enemy of type 1 has health 0. checkMissionStatus is called
        // directly instead of waiting for a turn to run it.
        Emulator e = stage(0);
        Game level = e.game.level;
        for (Game.Entity enemy : level.enemies)
            if (enemy.type == 1)
                enemy.stats[9] = 0;
        level.checkMissionStatus();
        assertTrue(e.game.gameScreen.missionWon);
        // Twenty-one frames carry the win to screen 4 with stageIndex advanced. Each stage() is a
        // fresh game with 1000 money, so the pay shows as 1000 + 500.
        e.frames(21);
        assertEquals(4, e.screen());
        assertEquals(1, e.game.stageIndex);
        assertEquals(1000 + 500, e.game.money);

        // Stage 1 is not won at its start but is won by standing agent 0 on markers[0]; it pays
        // 700.
        e = stage(1);
        level = e.game.level;
        level.checkMissionStatus();
        assertFalse(e.game.gameScreen.missionWon);
        e.agent(0).posX = level.markers[0].posX;
        e.agent(0).posY = level.markers[0].posY;
        level.checkMissionStatus();
        assertTrue(e.game.gameScreen.missionWon);
        e.frames(21);
        assertEquals(2, e.game.stageIndex);
        assertEquals(1000 + 700, e.game.money);

        // Stage 2 is not won while the type 4 enemies are still up; only all enemies at 0 health
        // wins it.
        e = stage(2);
        level = e.game.level;
        for (Game.Entity enemy : level.enemies)
            if (enemy.type != 4)
                enemy.stats[9] = 0;
        level.checkMissionStatus();
        assertFalse(e.game.gameScreen.missionWon);
        for (Game.Entity enemy : level.enemies)
            enemy.stats[9] = 0;
        level.checkMissionStatus();
        assertTrue(e.game.gameScreen.missionWon);
        e.frames(21);
        assertEquals(9, e.screen());
        // Screen 9 stays for four SELECTs, and the fifth SELECT, given a frame, returns to screen
        // 1.
        e.frame(SELECT).frame(SELECT).frame(SELECT).frame(SELECT).frame();
        assertEquals(9, e.screen());
        e.frame(SELECT).frame();
        assertEquals(1, e.screen());
    }

    @Test
    public void losingEveryAgentLosesTheMission() throws Exception {
        // Three of the four agents at 0 health do not fail the mission; the fourth does, and 21
        // frames later the game is on screen 1.
        Emulator e = stage(0);
        for (int i = 0; i < 3; i++)
            e.agent(i).stats[9] = 0;
        e.game.level.checkMissionStatus();
        assertFalse(e.game.gameScreen.missionFailed);
        e.agent(3).stats[9] = 0;
        e.game.level.checkMissionStatus();
        assertTrue(e.game.gameScreen.missionFailed);
        e.frames(21);
        assertEquals(1, e.screen());
    }

    @Test
    public void abortAsksFirst() throws Exception {
        Emulator e = new Emulator().commandCenter().startOp();
        // SOFT_RIGHT, two DOWNs and SELECT bring up a question in detailText. Screen 7 stays
        // current through DOWN, and only SELECT then SOFT_RIGHT return to screen 1.
        e.frame(SOFT_RIGHT).frame(DOWN).frame(DOWN).frame(SELECT);
        assertNotNull(e.game.gameScreen.detailText);
        e.frame(DOWN);
        assertEquals(7, e.screen());
        e.frame(SELECT).frame(SOFT_RIGHT).frame();
        assertEquals(1, e.screen());
    }

    @Test
    public void reactionTurnLetsTheLastEnemyInSightFire() throws Exception {
        Emulator e = soldierInSight();
        Game level = e.game.level;
        // every shot misses, so agent 3 lives through the first soldier's fire
        level.random = rolls(198);
        // one step on, the first soldier and the turret (the last enemy) see agent 3
        e.hold(RIGHT, 1);
        // Frames run until turnType becomes 3, bounded by 50 frames.
        for (int i = 0; i < 50 && level.turnType != 3; i++)
            e.frame();
        // The reaction turn begins with enemy 0, the first soldier, acting.
        assertEquals(0, level.activeEnemyIndex);
        // The turn may take up to 300 frames; when it ends, turnType is 0 and enemies[2] has acted
        // and spent points.
        for (int i = 0; i < 300 && level.turnType == 3; i++)
            e.frame();
        assertEquals(0, level.turnType);
        assertTrue(level.enemies[2].hasActed);
        assertTrue(level.enemies[2].stats[10] < 100);
    }

    @Test
    public void endTurnRunsTheEnemiesThenTheAgents() throws Exception {
        Emulator e = new Emulator().commandCenter().startOp();
        e.hold(UP, 1).frames(5);
        // After one step, SOFT_RIGHT, DOWN and SELECT end the turn, which sets turnType to 1.
        e.frame(SOFT_RIGHT).frame(DOWN).frame(SELECT);
        assertEquals(1, e.game.level.turnType);
        // Up to 500 frames are allowed for turnType to return to 0. By then no enemy has
        // pendingAct left, and agent 0 is back at 100 points despite the step it paid for.
        for (int i = 0; i < 500 && e.game.level.turnType != 0; i++)
            e.frame();
        assertEquals(0, e.game.level.turnType);
        for (Game.Entity enemy : e.game.level.enemies)
            assertFalse(enemy.pendingAct);
        assertEquals(100, e.agent(0).stats[10]);
    }

    /** Start Op on stage 0 with its fourth agent taken out of the level data. */
    static Emulator threeAgents() throws Exception {
        Emulator e = new Emulator().commandCenter();
        byte[] data = new byte[8192];
        // The level file is read whole into an 8192-byte buffer, and length keeps how much was
        // read.
        int length = CMain.class.getResourceAsStream("/input.ame").read(data);
        int at = e.game.recordOffsets[0];
        // The scan starts at stage 0's record offset and stops at the first run of bytes 119, 0,
        // 2, 8; only the second byte of that run is changed.
        while (data[at] != 119 || data[at + 1] != 0 || data[at + 2] != 2 || data[at + 3] != 8)
            at++;
        data[at + 1] = 5;
        // A new level Game is fed the edited bytes: input is replaced, readPos is reset to 0, and
        // seekTo moves to stage 0's record before loadLevel, which must report success.
        e.game.level = new Game(e.game);
        e.game.input = new ByteArrayInputStream(data, 0, length);
        e.game.readPos = 0;
        e.game.seekTo(e.game.recordOffsets[0]);
        assertTrue(e.game.level.loadLevel());
        return e.startOp();
    }

    @Test
    public void starAndPoundWrapRoundALevelOfThreeAgents() throws Exception {
        Emulator e = threeAgents();
        // With three agents, KEY_STAR from index 0 wraps to 2, and KEY_POUND from 2 wraps back to
        // 0.
        assertEquals(3, e.game.level.nPlayers);
        e.frame(KEY_STAR);
        assertEquals(2, e.game.level.activeIndex);
        e.frame(KEY_POUND);
        assertEquals(0, e.game.level.activeIndex);
    }

    static int rounds(Game.Entity a) {
        // The patrolPoints entry for the current weapon slot, stats[11], holds rounds in bits 8 to
        // 15; for example, entry 0x030700 holds 7 rounds.
        return (a.patrolPoints[a.stats[11]] >> 8) & 0xff;
    }

    static int clips(Game.Entity a) {
        // Bits 16 to 23 of the same entry hold the spare clips; for example, 0x030700 holds 3
        // clips.
        return (a.patrolPoints[a.stats[11]] >> 16) & 0xff;
    }

    @Test
    public void reloadTakesASpareClipForItsActionPoints() throws Exception {
        Emulator e = new Emulator().commandCenter().startOp();
        Game.Entity a = e.agent(0);
        // SOFT_LEFT, three DOWNs and SELECT choose the reload action. With the weapon full, it is
        // refused and costs no points.
        e.frame(SOFT_LEFT).frame(DOWN).frame(DOWN).frame(DOWN).frame(SELECT);
        assertEquals("Ammo already full", e.game.gameScreen.errorText);
        assertEquals(100, a.stats[10]);

        e = targetSoldier();
        a = e.agent(2);
        fireAimed(e, 0);
        // the asset menu opens once the shot is over
        e.frames(20).frame(SOFT_LEFT).frame(DOWN).frame(DOWN).frame(DOWN);
        // The points are kept, then set one below the reload cost config[5]. The SELECT is refused
        // and leaves 7 rounds and config[6] clips.
        int ap = a.stats[10];
        a.stats[10] = (short)(e.game.config[5] - 1);
        e.frame(SELECT);
        assertEquals("Not enough AP", e.game.gameScreen.errorText);
        assertEquals(7, rounds(a));
        assertEquals(e.game.config[6], clips(a));
        // With the points restored, and eleven frames later, SELECT reloads. It spends config[5],
        // refills to maxAmmo[0] and takes one clip.
        a.stats[10] = (short)ap;
        e.frames(11).frame(SELECT);
        assertEquals(ap - e.game.config[5], a.stats[10]);
        assertEquals(e.game.maxAmmo[0], rounds(a));
        assertEquals(e.game.config[6] - 1, clips(a));
    }

    @Test
    public void switchWeaponTakesTheOtherFirearm() throws Exception {
        Emulator e = bought(1, 1);
        Game.Entity a = e.agent(0);
        // After bought(1, 1), agent 0 starts holding weapon 2 in stats[5].
        assertEquals(2, a.stats[5]);
        // Four DOWNs and two SELECTs switch weapons for config[4] points. The weapon in stats[5]
        // goes from 2 to 0 and the slot in stats[11] goes from 1 to 0.
        e.frame(SOFT_LEFT).frame(DOWN).frame(DOWN).frame(DOWN).frame(DOWN).frame(SELECT).frame(SELECT);
        assertEquals(0, a.stats[5]);
        assertEquals(0, a.stats[11]);
        assertEquals(100 - e.game.config[4], a.stats[10]);
        // Switching again returns to weapon 2 in slot 1, and the second config[4] is charged.
        e.frame(DOWN).frame(DOWN).frame(DOWN).frame(DOWN).frame(SELECT).frame(SELECT);
        assertEquals(2, a.stats[5]);
        assertEquals(1, a.stats[11]);
        assertEquals(100 - 2 * e.game.config[4], a.stats[10]);
    }

    @Test
    public void medkitHealsUpToMaxHealth() throws Exception {
        Emulator e = bought(6, 2);
        Game.Entity a = e.agent(0);
        // heal is the minDamage of the item id in slot 1. For example, with heal 30 and stats[4]
        // 100, health is set to 65, the first use gives 95, and the second stops at 100.
        int heal = e.game.minDamage[e.game.inventory[0][1]];
        a.stats[9] = (short)(a.stats[4] - heal - 5);
        e.frame(SOFT_LEFT).frame(DOWN).frame(DOWN).frame(SELECT).frame(SELECT);
        assertEquals(a.stats[4] - 5, a.stats[9]);
        assertEquals(100 - e.game.config[17], a.stats[10]);
        // bought(6, 2) left itemCount at 3, so each use takes one away.
        assertEquals(2, e.game.itemCount[0]);
        e.frame(DOWN).frame(DOWN).frame(SELECT).frame(SELECT);
        assertEquals(a.stats[4], a.stats[9]);
        assertEquals(1, e.game.itemCount[0]);
    }

    @Test
    public void leftAndRightCycleTheTargetsInSight() throws Exception {
        // On stage 2, players[2] takes one step up, and KEY_0 closes the tip shown after that
        // step.
        Emulator e = stage(2).frame(KEY_POUND).frame(KEY_POUND).hold(UP, 1).frames(10).frame(KEY_0);
        Game.Entity a = e.agent(2);
        Game level = e.game.level;
        // SELECT targets enemy 0 first. RIGHT moves to enemy 4 and places reticleLeft at its
        // screen x less the half width.
        e.frame(SELECT);
        assertEquals(0, a.stats[12]);
        e.frame(RIGHT);
        assertEquals(4, a.stats[12]);
        assertTrue(level.hasActiveTarget);
        assertEquals(level.enemies[4].posX - level.cameraX - level.reticleHalfWidth, level.reticleLeft);
        // A further RIGHT wraps back to 0, and LEFT wraps back to 4.
        e.frame(RIGHT);
        assertEquals(0, a.stats[12]);
        e.frame(LEFT);
        assertEquals(4, a.stats[12]);
    }
}

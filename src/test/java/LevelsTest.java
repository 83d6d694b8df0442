/*
 * Runs on one MIDlet, in name order. Test a enters the credits' keypad sequences. Test b starts
 * each of the nine levels through level select. Tests c and d each win a level by shooting its one
 * enemy, e fires the shield under god mode, and f leaves through the exit item. Every later test
 * relies on the unlocks and the debug and god mode requested in test a. startLevel and
 * shootTheEnemy are the steps the tests share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The credits' keypad sequences unlock level select, every level, debug and god mode; then the
 * nine levels, winning a level and winning the last one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {

    @Test
    public void a_theCreditsKeypadSequencesUnlockLevelsDebugAndGodMode() {
        Phone.startToTitle();
        // The right soft key leaves sound off on the title, so the tests' sound card must have
        // nothing playing.
        Phone.menuKey(Phone.RIGHT_SOFT);
        assertFalse("the right soft key leaves sound off", GameState.soundEnabled);
        assertEquals(0, Phone.playing());
        Phone.openCredits();
        Phone.menuKey(Phone.UP);
        assertTrue("2 turns on level select", GameMenu.levelSelectUnlocked);
        assertEquals(1, GameState.maxReachedLevel);
        Phone.menuKeys(Phone.POUND, Phone.UP);
        assertEquals("# 2 unlocks every level", 9, GameState.maxReachedLevel);
        // The sequence 7 # 7 # 8 requests debug and god mode. The GameScreen flags stay off until
        // a game starts, as the next assert checks.
        Phone.menuKeys(Canvas.KEY_NUM7, Phone.POUND, Canvas.KEY_NUM7, Phone.POUND, Canvas.KEY_NUM8);
        Phone.closeDialog();
        assertTrue(Phone.menu().debugModeRequested);
        assertTrue(Phone.menu().godModeRequested);
        assertFalse("handed to the game when it starts", GameScreen.debugMode);
    }

    @Test
    public void b_eachOfTheNineLevelsLoadsWithItsPlayerAndEnemies() {
        for (int level = 1; level <= 9; level++) {
            startLevel(level);
            assertTrue(GameScreen.debugMode);
            assertTrue(GameScreen.godMode);
            // Level 1 is 24 cells across (mapMaxX 23); every other level is 16.
            assertEquals(level == 1 ? 23 : 15, Phone.screen.mapMaxX);
            assertEquals("the player", 1, Phone.screen.units[0][0]);
            assertEquals(1, Phone.screen.units[8][0]);
            assertEquals("an enemy", 2, Phone.screen.units[8][1]);
            // Entry 5 of the in-game menu goes back to the menu screen, so the next round starts
            // from there.
            Phone.gameMenu(5);
            Phone.waitForMenu();
        }
    }

    @Test
    public void c_aWonLevelGoesOnToTheNext() {
        startLevel(2);
        shootTheEnemy();
        Phone.waitFor("the level to end", 5000, () -> Phone.screen.levelEnded);
        assertTrue(Phone.screen.levelWon);
        assertFalse(Phone.screen.gameCompleted);
        Phone.waitFor("the banner", 5000, () -> Phone.screen.awaitingContinue);
        Phone.key(Phone.FIRE);
        Phone.waitForPlay();
        assertEquals(3, GameState.level);
        assertFalse(Phone.screen.levelEnded);
        // Level 3 has loaded, with its unit 1 an enemy of kind 2.
        assertEquals(2, Phone.screen.units[0][1]);
    }

    @Test
    public void d_winningLevelNineCompletesTheGame() throws Exception {
        Phone.gameMenu(5);
        Phone.waitForMenu();
        startLevel(9);
        shootTheEnemy();
        Phone.waitFor("the level to end", 5000, () -> Phone.screen.levelEnded);
        assertTrue(Phone.screen.gameCompleted);
        assertEquals("the game goes back to level 1", 1, GameState.level);
        // Winning level 9 resets the level to 1 and leaves gameCycle at 1 for this first
        // completion of the run.
        assertEquals(1, GameScreen.gameCycle);
        Phone.waitFor("the banner", 5000, () -> Phone.screen.awaitingContinue);
        // A non-zero units[4][5] is taken as the banner's drifting particles.
        assertTrue("particles drift", Phone.screen.units[4][5] > 0);
        Phone.key(Phone.FIRE);
        Phone.waitForMenu();
        assertEquals(0, GameState.saveSlotUsed);
        // Going back to the menu writes the record with the save slot (byte 8) cleared and the
        // level (byte 0) back to 1.
        byte[] record = Phone.storedRecord();
        assertEquals("the save is cleared", 0, record[8]);
        assertEquals(1, record[0]);
    }

    @Test
    public void e_godModeKeepsThePlayerFromHarm() {
        startLevel(1);
        Phone.walk(Phone.RIGHT, 13);
        // Walking right along row 3 collects the items there, as in PlayTest, and leaves weapon 6,
        // the shield, selected.
        assertEquals(6, Phone.screen.selectedWeapon);
        Phone.key(Phone.FIRE);
        // The shield is spent and gone. Half a second later, god mode must still have the player
        // as kind 1 with full health (100).
        Phone.waitFor("the shield to blow up", 7000, () -> Phone.screen.weapons[1][6] == 0
                && Phone.screen.shieldRemaining == 0);
        Phone.sleep(500);
        assertEquals(1, Phone.screen.units[0][0]);
        assertEquals(100, Phone.screen.units[10][0]);
    }

    @Test
    public void f_theExitItemEndsTheMidlet() {
        Phone.gameMenu(5);
        Phone.waitForMenu();
        // Item 5 of the main menu is exit. Each 4 moves the selection back until it gets there.
        while (Phone.menu().selectedItem != 5) {
            Phone.menuKey(Phone.LEFT);
        }
        Phone.menuKey(Phone.FIRE);
        Phone.waitForExit();
    }

    /** New game, then level select: 6 moves on from level 1. */
    private static void startLevel(int level) {
        // Goes back to item 0, new game. Fire then opens level select at level 1.
        while (Phone.menu().selectedItem != 0) {
            Phone.menuKey(Phone.LEFT);
        }
        Phone.menuKey(Phone.FIRE);
        assertEquals(1, GameState.level);
        for (int k = 1; k < level; k++) {
            // Each 6 moves one level on, so level n takes n - 1 presses. Level 9 is reached with a
            // single 4 back from level 1, and setting k to level ends the loop after that one
            // press.
            Phone.menuKey(level == 9 ? Phone.LEFT : Phone.RIGHT);
            k = level == 9 ? level : k;
        }
        assertEquals(level, GameState.level);
        Phone.menuKey(Phone.FIRE);
        Phone.waitForPlay();
        assertEquals(level, GameState.level);
    }

    /** The small levels: a weapon one cell right of the player, the enemy five further. */
    private static void shootTheEnemy() {
        Phone.walk(Phone.RIGHT, 1);
        assertEquals(1, Phone.screen.selectedWeapon);
        Phone.key(Phone.FIRE);
        // The first shot leaves the enemy at 30 health, and a second shot kills it (kind 0).
        Phone.waitFor("the first hit", 3000, () -> Phone.screen.units[10][1] == 30);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the enemy to die", 3000, () -> Phone.screen.units[0][1] == 0);
    }
}

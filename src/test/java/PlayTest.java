/*
 * Plays one game of level 1, test by test in name order, each carrying on from the position the
 * last one left. Debug mode, turned on in the credits, keeps the enemies still. The tests cover
 * walking, ramps and walls, the switch and its door, items, weapons, crates and explosions, the
 * freeze, the in-game menu's save, reload and restart, continuing from the main menu, and
 * save-and-quit. Cell positions in the comments below are traced from each walk, counting a turn
 * where the player faced elsewhere.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game on level 1, in debug mode (turned on in the credits) so that the enemies stand still:
 * moving, the switch and its door, items, weapons, the in-game menu and continuing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Copies of floorMap and weapons taken right after the save in test h, so the reload can be
     * compared cell by cell.
     */
    private static byte[][] savedFloor;
    private static byte[][] savedWeapons;

    @Test
    public void a_newGameLoadsLevelOneBehindTheLoadingBar() {
        Phone.startToTitle();
        // This title key leaves sound on, which test h expects.
        Phone.menuKey(Phone.POUND);
        Phone.openCredits();
        // On the credits, # then 7 requests debug mode only; god mode stays off, as checked below.
        Phone.menuKeys(Phone.POUND, Canvas.KEY_NUM7);
        Phone.closeDialog();
        // Two 6 presses and fire reach the screen where menuLevel is 1. The next fire starts that
        // level.
        Phone.menuKeys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(1, Phone.menu().menuLevel);
        Phone.menuKey(Phone.FIRE);
        Phone.waitForPlay();
        assertTrue(GameScreen.debugMode);
        assertFalse(GameScreen.godMode);
        assertEquals(1, GameState.level);
        // The loading bar's value must equal its maximum once play has started.
        assertEquals("the loading bar ran to its end", Phone.screen.progressMax, Phone.screen.progressValue);
        assertEquals(23, Phone.screen.mapMaxX);
        int[][] units = Phone.screen.units;
        assertEquals(1, units[0][0]);
        assertEquals(3, Phone.playerX());
        assertEquals(3, Phone.playerY());
        assertEquals(100, units[10][0]);
        // Units 1..3 are one enemy of each kind (2, 3 and 4), all on side 2.
        assertEquals("enemies of each kind", 2, units[0][1]);
        assertEquals(3, units[0][2]);
        assertEquals(4, units[0][3]);
        assertEquals(2, units[8][1]);
    }

    @Test
    public void b_theFirstPressTurnsTheSecondWalksAndWallsStopThePlayer() {
        Phone.sleep(300);
        int viewY = Phone.screen.viewY;
        // The first UP only turns the player to direction 2 and leaves y at 3. The second UP moves
        // the player to row 2.
        Phone.step(Phone.UP);
        assertEquals("turned up", 2, Phone.screen.units[9][0]);
        assertEquals(3, Phone.playerY());
        Phone.step(Phone.UP);
        assertEquals(2, Phone.playerY());
        Phone.step(Phone.UP);
        Phone.step(Phone.UP);
        // The next two UPs reach row 1 only, because of the wall on row 0. The view follows two
        // rows up.
        assertEquals("the wall on row 0", 1, Phone.playerY());
        Phone.waitFor("the view to follow", 1000, () -> Phone.screen.viewY == viewY - 2);
        // Key 1 is diagonal and must leave the player at (3,1).
        Phone.step(Canvas.KEY_NUM1);
        assertEquals("diagonal keys are refused", 3, Phone.playerX());
        assertEquals(1, Phone.playerY());
        // Down 4 to row 5. One more DOWN is refused because row 6 is raised floor.
        Phone.walk(Phone.DOWN, 4);
        Phone.step(Phone.DOWN);
        assertEquals("the raised floor on row 6 is not reached from the ground", 5, Phone.playerY());
        Phone.walk(Phone.RIGHT, 3);
        Phone.walk(Phone.DOWN, 2);
        // Right 3 to (6,5) and down 2 to (6,7), where the floor value is 35, the ramp. Then left
        // to (5,7) and down to (5,8).
        assertEquals("onto the ramp", 35, Phone.screen.floorMap[Phone.playerX()][Phone.playerY()]);
        Phone.walk(Phone.LEFT, 1);
        Phone.walk(Phone.DOWN, 1);
        assertEquals("up the ramp onto the raised floor", 5, Phone.playerX());
        assertEquals(8, Phone.playerY());
        Phone.step(Phone.DOWN);
        assertEquals("the raised floor is left only by its ramp", 8, Phone.playerY());
        long shown = System.currentTimeMillis();
        // Called on the test's own thread. It must return within 50 ms, which shows it runs no
        // frame there.
        Phone.screen.showNotify();
        assertTrue("showing the game again runs no frame on the phone's thread", System.currentTimeMillis() - shown < 50);
    }

    @Test
    public void c_walkingIntoTheSwitchOpensAndClosesItsDoor() {
        // Up to (5,7) and right 12 to (17,7). The next step right, against the switch at (18,7),
        // turns it from 68 to 69 and clears the door at (19,9).
        Phone.walk(Phone.UP, 1);
        Phone.walk(Phone.RIGHT, 12);
        assertEquals(17, Phone.playerX());
        assertEquals(77, Phone.screen.objectMap[19][9]);
        Phone.step(Phone.RIGHT);
        assertEquals("the switch is flipped", 69, Phone.screen.objectMap[18][7]);
        assertEquals("the door is open", 0, Phone.screen.objectMap[19][9]);
        Phone.walk(Phone.DOWN, 2);
        // Down 2 to (17,9), then right 2 to (19,9), the doorway.
        Phone.walk(Phone.RIGHT, 2);
        assertEquals("in the doorway", 19, Phone.playerX());
        Phone.walk(Phone.LEFT, 1);
        Phone.walk(Phone.UP, 1);
        // Back to (18,9) and up to (18,8). UP into the switch then flips it back to 68 and shuts
        // the door. After 800 ms another UP opens it again.
        Phone.step(Phone.UP);
        assertEquals(68, Phone.screen.objectMap[18][7]);
        assertEquals("the door is closed", 77, Phone.screen.objectMap[19][9]);
        Phone.sleep(800);
        Phone.step(Phone.UP);
        assertEquals("open again", 0, Phone.screen.objectMap[19][9]);
    }

    @Test
    public void d_itemsArePickedUpByWalkingOntoThem() {
        // From (18,8): left to (17,8), up 4 to (17,4), left 13 to (4,4) and up to (4,3).
        Phone.walk(Phone.LEFT, 1);
        Phone.walk(Phone.UP, 4);
        Phone.walk(Phone.LEFT, 13);
        Phone.walk(Phone.UP, 1);
        assertEquals(4, Phone.playerX());
        assertEquals(3, Phone.playerY());
        // Health is set to 50 so the item's 25 shows as 75, after which the item's cell (5,3) is
        // empty.
        Phone.screen.units[10][0] = 50;
        Phone.walk(Phone.RIGHT, 1);
        assertEquals("health adds 25", 75, Phone.screen.units[10][0]);
        assertEquals(0, Phone.screen.floorMap[5][3]);
        Phone.walk(Phone.RIGHT, 1);
        // Weapon 1 at (6,3) is picked up and selected. One shot takes 10 of its 100, and the ammo
        // at (7,3) fills it back to 100.
        assertEquals(1, Phone.screen.selectedWeapon);
        Phone.key(Phone.FIRE);
        assertEquals(90, Phone.screen.weapons[1][1]);
        Phone.walk(Phone.RIGHT, 1);
        assertEquals("ammo fills the weapon up", 100, Phone.screen.weapons[1][1]);
        assertEquals(0, Phone.screen.floorMap[7][3]);
        // Nine cells on, at (16,3), all six weapons are held, each full. Ammo passed while the
        // weapon is full stays on the floor (112 at (9,3)).
        Phone.walk(Phone.RIGHT, 9);
        for (int slot = 1; slot <= 6; slot++) {
            assertTrue("weapon " + slot, Phone.screen.weapons[0][slot] > 0);
            assertEquals(100, Phone.screen.weapons[1][slot]);
        }
        assertEquals("the highest is selected", 6, Phone.screen.selectedWeapon);
        assertEquals("ammo for a full weapon stays", 112, Phone.screen.floorMap[9][3]);
        // Each 0 selects the next lower weapon: 6 to 5, then 5 to 4.
        Phone.key(Phone.ZERO);
        assertEquals(5, Phone.screen.selectedWeapon);
        Phone.key(Phone.ZERO);
        assertEquals(4, Phone.screen.selectedWeapon);
    }

    @Test
    public void e_firingBreaksTheCrate() {
        // Three more presses go from 4 through 3 and 2 to 1.
        Phone.key(Phone.ZERO);
        Phone.key(Phone.ZERO);
        Phone.key(Phone.ZERO);
        assertEquals(1, Phone.screen.selectedWeapon);
        // Down 2 to (16,5) and left 6 to (10,5). The single DOWN only turns the player to face the
        // crate at (10,8), as the first press of a new direction does.
        Phone.walk(Phone.DOWN, 2);
        Phone.walk(Phone.LEFT, 6);
        Phone.step(Phone.DOWN);
        assertEquals(10, Phone.playerX());
        Phone.key(Phone.FIRE);
        assertEquals(90, Phone.screen.weapons[1][1]);
        // 66 is read as the broken crate.
        Phone.waitFor("the crate to break", 3000, () -> Phone.screen.objectMap[10][8] == 66);
    }

    @Test
    public void f_theExplosiveObjectBlowsUpItsNeighbours() {
        // Right 4 to (14,5). DOWN then only turns the player toward the explosive object at
        // (14,8).
        Phone.walk(Phone.RIGHT, 4);
        Phone.step(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // The blast leaves floor 40 where the object stood, breaks the crate at (15,8) and sets
        // the barrel at (12,8) to 72.
        Phone.waitFor("rubble where it stood", 3000, () -> Phone.screen.floorMap[14][8] == 40);
        Phone.waitFor("the crate beside it breaks", 3000, () -> Phone.screen.objectMap[15][8] == 66);
        Phone.waitFor("the barrel burns", 3000, () -> Phone.screen.objectMap[12][8] == 72);
        assertEquals(0, Phone.screen.objectMap[14][8]);
    }

    @Test
    public void g_theFreezeHoldsTheEnemiesThenHurtsThoseNear() {
        // Already facing down, so both presses are steps: (14,5) to (14,7).
        Phone.walk(Phone.DOWN, 2);
        assertEquals(7, Phone.playerY());
        Phone.key(Phone.ZERO);
        Phone.key(Phone.ZERO);
        // From weapon 1, one 0 wraps round to 6 and the next gives 5.
        assertEquals(5, Phone.screen.selectedWeapon);
        Phone.key(Phone.FIRE);
        // One shot of weapon 5 takes 120, which leaves 0 of its 100, and the selection drops to 4.
        assertEquals("120 empties the weapon", 0, Phone.screen.weapons[1][5]);
        assertEquals("and the next lower one is selected", 4, Phone.screen.selectedWeapon);
        Phone.waitFor("the freeze", 1000, () -> Phone.screen.frozen);
        // Unit 3, kind 4, lives through 3 s of freeze and then dies within 4 s because it is 5
        // cells away. Unit 1, 8 cells away, lives. killCounts[3] counts the kill.
        Phone.sleep(3000);
        assertEquals("still alive while frozen", 4, Phone.screen.units[0][3]);
        Phone.waitFor("the enemy 5 cells away to die", 4000, () -> Phone.screen.units[0][3] == 0);
        assertEquals("the one 8 cells away lives", 2, Phone.screen.units[0][1]);
        assertEquals(1, Phone.screen.killCounts[3]);
    }

    @Test
    public void h_theInGameMenuSavesAndReloads() throws Exception {
        // Entry 0 resumes. Entry 1 then FIRE turns sound off, and DOWN then FIRE saves, which
        // closes the menu and writes 1 into byte 8 of the stored record.
        Phone.gameMenu(0);
        assertFalse("resume closes the menu", Phone.screen.menuOpen);
        Phone.gameMenu(1);
        assertTrue(GameState.soundEnabled);
        Phone.key(Phone.FIRE);
        assertFalse(GameState.soundEnabled);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertFalse(Phone.screen.menuOpen);
        assertEquals(1, GameState.saveSlotUsed);
        assertEquals(1, Phone.storedRecord()[8]);
        savedFloor = copy(Phone.screen.floorMap);
        savedWeapons = copy(Phone.screen.weapons);

        // After one step up and a weapon change, entry 3 reloads. The wait ends when the player is
        // back on row 7, at (14,7) with weapon 4.
        Phone.walk(Phone.UP, 1);
        Phone.key(Phone.ZERO);
        Phone.gameMenu(3);
        Phone.waitFor("the reload", 3000, () -> Phone.playerY() == 7);
        assertEquals(14, Phone.playerX());
        assertEquals(4, Phone.screen.selectedWeapon);
        for (int x = 0; x < savedFloor.length; x++) {
            assertArrayEquals("floor column " + x, savedFloor[x], Phone.screen.floorMap[x]);
        }
        assertArrayEquals(savedWeapons[0], Phone.screen.weapons[0]);
        assertArrayEquals(savedWeapons[1], Phone.screen.weapons[1]);
        // The reload keeps the door and switch as saved, and the unit killed by the freeze stays
        // dead.
        assertEquals("the door is open as saved", 0, Phone.screen.objectMap[19][9]);
        assertEquals(69, Phone.screen.objectMap[18][7]);
        assertEquals("the frozen enemy stays dead", 0, Phone.screen.units[0][3]);
    }

    @Test
    public void i_restartStartsTheLevelAfresh() {
        // Entry 4 restarts the level. It clears the save slot and brings back the level as loaded:
        // enemy 3, the closed door, no weapon selected (0) and the health item (108) at (5,3).
        Phone.gameMenu(4);
        Phone.waitFor("the restart", 3000, () -> Phone.playerX() == 3 && Phone.playerY() == 3);
        assertEquals(0, GameState.saveSlotUsed);
        assertEquals("the enemy is back", 4, Phone.screen.units[0][3]);
        assertEquals(77, Phone.screen.objectMap[19][9]);
        assertEquals(0, Phone.screen.selectedWeapon);
        assertEquals(108, Phone.screen.floorMap[5][3]);
    }

    @Test
    public void j_saveAndMenuThenContinueResumesTheSave() {
        // One step down to (3,4), then entry 5 goes to the main menu. There continue is
        // preselected and resumes at (3,4).
        Phone.walk(Phone.DOWN, 1);
        Phone.gameMenu(5);
        Phone.waitForMenu();
        assertEquals("continue is chosen", 1, Phone.menu().selectedItem);
        Phone.menuKey(Phone.FIRE);
        Phone.waitForPlay();
        assertEquals(3, Phone.playerX());
        assertEquals(4, Phone.playerY());
        assertEquals(1, GameState.level);
        assertEquals("the door is closed as saved, though its switch comes first", 77, Phone.screen.objectMap[19][9]);
    }

    @Test
    public void k_saveAndQuitEndsTheMidlet() throws Exception {
        // Entry 6 saves before the MIDlet ends. The step down to (3,5) must show as 5 in byte 10 +
        // 2 * 2 + 1 of the stored record, after its 10-byte header.
        Phone.walk(Phone.DOWN, 1);
        Phone.gameMenu(6);
        Phone.waitForExit();
        assertEquals("saved first", 5, Phone.storedRecord()[10 + 2 * 2 + 1]);
    }

    /**
     * Each row is cloned into its own array, so later play can't change the copy.
     */
    private static byte[][] copy(byte[][] map) {
        byte[][] copy = new byte[map.length][];
        for (int x = 0; x < map.length; x++) {
            copy[x] = map[x].clone();
        }
        return copy;
    }
}

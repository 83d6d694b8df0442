/*
 * Plays level 1 with the enemies awake, one test after another on the same MIDlet, each starting
 * from where the last one stopped. First an enemy beats the player into one of the kinds 2..4.
 * Then the health item at cell (5,3) turns the player back. Next the changed player damages units
 * it walks into. Last, about 20 seconds after the change, the player joins the enemies, the level
 * is lost and it comes back from its save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 with its enemies awake: they beat the player, who turns into their kind. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {

    @Test
    public void a_theEnemiesChaseAndBeatThePlayerIntoTheirKind() {
        Phone.startToTitle();
        Phone.menuKey(Phone.LEFT);
        // After 4 on the title, the two fire presses lead into play, which waitForPlay confirms.
        assertTrue("4 on the title turns sound on", GameState.soundEnabled);
        Phone.menuKeys(Phone.FIRE, Phone.FIRE);
        Phone.waitForPlay();
        // Entry 2 is picked while the player still stands at the start. Test d later expects the
        // level back with the player at (3,3) and the health item in place, which is the state at
        // this point.
        Phone.gameMenu(2);
        waitForTransformation();
        assertTrue(Phone.screen.units[0][0] >= 2 && Phone.screen.units[0][0] <= 4);
        assertEquals("still on the player's side", 1, Phone.screen.units[8][0]);
    }

    @Test
    public void b_aHealthItemTurnsThePlayerBack() {
        long end = System.currentTimeMillis() + 10000;
        // Heads for (5,3) one key at a time, fixing the row first and then the column: from (3,3)
        // y is already 3 and x < 5, so RIGHT. The loop stops once the item is gone (floor 0) or
        // after 10 seconds. Each wait ends early when the item is taken or the player stands in a
        // cell again.
        while (Phone.screen.floorMap[5][3] != 0 && System.currentTimeMillis() < end) {
            int x = Phone.playerX();
            int y = Phone.playerY();
            Phone.key(y < 3 ? Phone.DOWN : y > 3 ? Phone.UP : x < 5 ? Phone.RIGHT : Phone.LEFT);
            Phone.waitFor("a step", 3000, () -> Phone.screen.floorMap[5][3] == 0 || Phone.screen.units[9][0] <= 7);
        }
        // Taking the item must bring the player back to kind 1 within half a second.
        Phone.waitFor("the player's own form", 500, () -> Phone.screen.units[0][0] == 1);
    }

    @Test
    public void c_theTransformedPlayerAttacksUnitsInItsWay() {
        waitForTransformation();
        int[][] units = Phone.screen.units;
        int[][] steps = {{Phone.LEFT, -1, 0}, {Phone.RIGHT, 1, 0}, {Phone.UP, 0, -1}, {Phone.DOWN, 0, 1}};
        long end = System.currentTimeMillis() + 15000;
        boolean attacked = false;
        while (!attacked && System.currentTimeMillis() < end) {
            for (int[] step : steps) {
                // The object map is read as a unit index plus one. Index 0 is the player itself,
                // and dead units (kind 0) and values past maxUnits are skipped.
                int unit = Phone.screen.objectMap[Phone.playerX() + step[1]][Phone.playerY() + step[2]] - 1;
                if (unit > 0 && unit < Phone.screen.maxUnits && units[0][unit] > 0) {
                    int health = units[10][unit];
                    // Two presses: as walk shows, the first may only turn the player to face the
                    // unit, and the second moves into it. A fall in the unit's health (units[10])
                    // counts as an attack.
                    Phone.step(step[0]);
                    Phone.step(step[0]);
                    attacked |= units[10][unit] < health;
                }
            }
            Phone.sleep(20);
        }
        assertTrue(attacked);
    }

    @Test
    public void d_after20SecondsTheTransformedPlayerJoinsTheEnemiesAndTheLevelIsLost() {
        Phone.waitFor("the player to join the enemies", 25000, () -> Phone.screen.units[8][0] == 2);
        // Side 2 is the enemies' side. The switch must come at least 19 seconds after
        // transformTime, which leaves a second of slack on the 20.
        assertTrue(System.currentTimeMillis() - Phone.screen.transformTime > 19000);
        Phone.waitFor("the level to end", 10000, () -> Phone.screen.levelEnded);
        assertFalse(Phone.screen.levelWon);
        Phone.waitFor("the banner", 10000, () -> Phone.screen.awaitingContinue);
        Phone.key(Phone.FIRE);
        // Fire on the banner brings back the saved level: kind 1 on side 1 at (3,3), with the
        // health item (108) again at (5,3).
        Phone.waitFor("the level restored from its save", 5000, () -> !Phone.screen.levelEnded);
        assertEquals(1, Phone.screen.units[0][0]);
        assertEquals(1, Phone.screen.units[8][0]);
        assertEquals(3, Phone.playerX());
        assertEquals(3, Phone.playerY());
        assertEquals(108, Phone.screen.floorMap[5][3]);
    }

    private static void waitForTransformation() {
        // The 90 seconds allow for enemies that must first walk all the way to the player.
        Phone.waitFor("an enemy to beat the player", 90000, () -> Phone.screen.units[0][0] > 1);
    }
}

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
        assertTrue("4 on the title turns sound on", GameState.soundEnabled);
        Phone.menuKeys(Phone.FIRE, Phone.FIRE);
        Phone.waitForPlay();
        Phone.gameMenu(2);
        waitForTransformation();
        assertTrue(Phone.screen.units[0][0] >= 2 && Phone.screen.units[0][0] <= 4);
        assertEquals("still on the player's side", 1, Phone.screen.units[8][0]);
    }

    @Test
    public void b_theTransformedPlayerAttacksUnitsInItsWay() {
        int[][] units = Phone.screen.units;
        int[][] steps = {{Phone.LEFT, -1, 0}, {Phone.RIGHT, 1, 0}, {Phone.UP, 0, -1}, {Phone.DOWN, 0, 1}};
        long end = System.currentTimeMillis() + 15000;
        boolean attacked = false;
        while (!attacked && System.currentTimeMillis() < end) {
            for (int[] step : steps) {
                int x = Phone.playerX() + step[1];
                int y = Phone.playerY() + step[2];
                int unit = Phone.screen.objectMap[x][y] - 1;
                if (unit > 0 && unit < Phone.screen.maxUnits && units[0][unit] > 0) {
                    int health = units[10][unit];
                    Phone.step(step[0]);
                    Phone.step(step[0]);
                    attacked |= units[10][unit] < health;
                }
            }
            Phone.sleep(20);
        }
        assertTrue(attacked);
        assertEquals("the attack does not move it", 3, Phone.playerX());
    }

    @Test
    public void c_aHealthItemTurnsThePlayerBack() {
        long end = System.currentTimeMillis() + 15000;
        while (Phone.screen.floorMap[5][3] != 0 && System.currentTimeMillis() < end) {
            Phone.step(Phone.RIGHT);
        }
        assertEquals(5, Phone.playerX());
        assertEquals(1, Phone.screen.units[0][0]);
    }

    @Test
    public void d_after20SecondsTheTransformedPlayerJoinsTheEnemiesAndTheLevelIsLost() {
        waitForTransformation();
        long transformed = System.currentTimeMillis();
        Phone.waitFor("the player to join the enemies", 25000, () -> Phone.screen.units[8][0] == 2);
        assertTrue(System.currentTimeMillis() - transformed > 18000);
        Phone.waitFor("the level to end", 10000, () -> Phone.screen.levelEnded);
        assertFalse(Phone.screen.levelWon);
        Phone.waitFor("the banner", 10000, () -> Phone.screen.awaitingContinue);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the level restored from its save", 5000, () -> !Phone.screen.levelEnded);
        assertEquals(1, Phone.screen.units[0][0]);
        assertEquals(1, Phone.screen.units[8][0]);
        assertEquals(3, Phone.playerX());
        assertEquals(3, Phone.playerY());
        assertEquals(108, Phone.screen.floorMap[5][3]);
    }

    private static void waitForTransformation() {
        Phone.waitFor("an enemy to beat the player", 90000, () -> Phone.screen.units[0][0] > 1);
    }
}

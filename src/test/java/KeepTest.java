/*
 * Checks that the settings and a saved game survive a second start of the MIDlet. Test a turns
 * effects off and sound on, takes one step down and picks in-game entry 6, which saves and ends
 * the MIDlet. Test b clears the static state and starts the MIDlet again in the same VM. It then
 * expects the same settings, continue preselected, and the player at (3,4).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The settings and the saved game live in the record store and survive starting again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeepTest {

    @Test
    public void a_settingsAndASaveThenQuit() {
        Phone.startToTitle();
        Phone.menuKeys(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertFalse("effects off", GameState.sfxOn);
        Phone.menuKeys(Phone.LEFT, Phone.FIRE, Phone.FIRE);
        Phone.waitForPlay();
        Phone.walk(Phone.DOWN, 1);
        Phone.gameMenu(6);
        Phone.waitForExit();
    }

    @Test
    public void b_theyComeBackWhenTheMidletStartsAgain() {
        // The phone starts a new VM; this one keeps the classes, so their memory is cleared.
        GameState.level = 1;
        GameState.soundEnabled = false;
        GameState.sfxOn = true;
        GameState.saveSlotUsed = 0;
        GameState.savedLevel = 0;
        GameState.saveData = new byte[GameState.saveData.length];
        // Held so that the wait below can tell the new MIDlet apart from the one started in test
        // a, since startApp sets instance.
        GameMidlet first = GameMidlet.instance;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.waitFor("the game canvas", 10000, () -> GameMidlet.instance != first
                && Display.getDisplay(GameMidlet.instance).getCurrent() instanceof GameScreen);
        Phone.screen = (GameScreen) Display.getDisplay(GameMidlet.instance).getCurrent();
        Phone.waitForMenu();
        assertTrue(GameState.soundEnabled);
        assertFalse(GameState.sfxOn);
        // With a saved game in the record, continue (item 1) is already selected.
        assertEquals("continue is chosen", 1, Phone.menu().selectedItem);
        Phone.menuKey(Phone.FIRE);
        Phone.waitForPlay();
        // (3,4) is the start at (3,3) plus the one step down taken before saving in test a.
        assertEquals(3, Phone.playerX());
        assertEquals(4, Phone.playerY());
    }
}

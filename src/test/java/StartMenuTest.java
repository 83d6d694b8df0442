/*
 * Walks one emulated phone from launch to exit in tests that must run in name order, since each
 * continues from the menu state the previous left. Assertions read the game's static flags and the
 * menu object from Phone.menu(), check stored settings through Phone.storedRecord(), where index 2
 * follows the sound switch and index 3 the effects switch, and count open clips with
 * Phone.playing(). Animated parts such as the blinking line, the logo slide and the help dialog
 * are awaited with Phone.waitFor under a time limit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One phone, from the start through the main menu, options and help to the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenuTest {

    @Test
    public void a_startShowsTheSplashesThenTheTitle() {
        // The clock is read before startup so the splash time can be checked: 1.5 + 3 + 3 = 7.5 s,
        // tested against a lower bound of 7 s.
        long start = System.currentTimeMillis();
        Phone.startToTitle();
        assertTrue("three splashes of 1.5, 3 and 3 s", System.currentTimeMillis() - start >= 7000);
        assertTrue(GameMenu.titleScreen);
        assertFalse(GameMenu.splashShowing);
        assertEquals("Press a key", GameScreen.texts[1][2]);
        // Waiting first for the phase to be false and then true proves it toggles, whichever phase
        // it starts in.
        Phone.waitFor("the press-a-key line to blink", 2000, () -> !Phone.menu().blinkPhase);
        Phone.waitFor("the press-a-key line to blink", 2000, () -> Phone.menu().blinkPhase);
    }

    @Test
    public void b_fireOnTheTitleTurnsSoundOnAndOpensTheMainMenu() throws Exception {
        Phone.menuKey(Phone.FIRE);
        assertFalse(GameMenu.titleScreen);
        assertTrue(GameState.soundEnabled);
        // Index 2 of the stored record becomes 1, so the sound setting is written to storage as
        // well as held in memory.
        assertEquals(1, Phone.storedRecord()[2]);
        assertEquals("the menu music plays", 1, Phone.playing());
        assertEquals(0, Phone.menu().menuLevel);
        Phone.waitFor("the logo to slide down", 3000, () -> Phone.menu().logoY > 0);
        Phone.waitFor("the arms", 3000, () -> Phone.menu().armImage != null);
    }

    @Test
    public void c_leftAndRightCycleTheMainMenuSkippingContinue() {
        assertEquals(0, Phone.menu().selectedItem);
        // From item 0, RIGHT lands on 2 because item 1 is skipped, and LEFT from 0 wraps to the
        // last item, 5.
        Phone.menuKey(Phone.RIGHT);
        assertEquals("continue is skipped", 2, Phone.menu().selectedItem);
        Phone.menuKey(Phone.LEFT);
        assertEquals(0, Phone.menu().selectedItem);
        Phone.menuKey(Phone.LEFT);
        assertEquals("wraps to exit", 5, Phone.menu().selectedItem);
        Phone.menuKey(Phone.RIGHT);
        assertEquals(0, Phone.menu().selectedItem);
    }

    @Test
    public void d_optionsSwitchSoundAndEffectsAndKeepThem() throws Exception {
        // From item 0, RIGHT skips to item 2 and FIRE opens the submenu at level 2.
        Phone.menuKeys(Phone.RIGHT, Phone.FIRE);
        assertEquals(2, Phone.menu().menuLevel);
        // Each FIRE on the first option flips sound, stopping or restarting the music and
        // rewriting index 2 of the stored record.
        Phone.menuKey(Phone.FIRE);
        assertFalse(GameState.soundEnabled);
        assertEquals("the music stops", 0, Phone.playing());
        assertEquals(0, Phone.storedRecord()[2]);
        Phone.menuKey(Phone.FIRE);
        assertTrue(GameState.soundEnabled);
        assertEquals("the music starts again", 1, Phone.playing());
        Phone.menuKeys(Phone.RIGHT, Phone.FIRE);
        assertFalse(GameState.sfxOn);
        assertEquals(0, Phone.storedRecord()[3]);
        // From the effects item RIGHT skips to item 3, and FIRE there returns to level 0 with item
        // 2 still selected.
        Phone.menuKey(Phone.RIGHT);
        assertEquals("hints are skipped", 3, Phone.menu().selectedItem);
        Phone.menuKey(Phone.FIRE);
        assertEquals(0, Phone.menu().menuLevel);
        assertEquals(2, Phone.menu().selectedItem);
    }

    @Test
    public void e_helpScrollsAndCloses() {
        Phone.menuKeys(Phone.RIGHT, Phone.FIRE);
        Phone.waitFor("the help dialog", 3000, () -> Phone.menu().dialogMode);
        assertEquals("Help", new String(Phone.menu().textChars, 0, 4));
        assertEquals(1, Phone.menu().topLine);
        Phone.menuKey(Phone.DOWN);
        Phone.menuKey(Phone.DOWN);
        assertEquals(3, Phone.menu().topLine);
        Phone.menuKey(Phone.UP);
        assertEquals(2, Phone.menu().topLine);
        Phone.closeDialog();
        // Closing the dialog returns to the main menu with item 3 still selected.
        assertEquals(3, Phone.menu().selectedItem);
    }

    @Test
    public void f_theBackKeyOnTheMainMenuEndsTheMidlet() {
        Phone.menuKey(Phone.RIGHT_SOFT);
        Phone.waitForExit();
        assertEquals("the music stops", 0, Phone.playing());
    }
}

/*
 * Drives one emulated phone through tests that must run in name order, because each starts from
 * the screen and settings the previous one left: the title, a game begun from the credits, the
 * options, and a level that ends. Sound is checked by taking the start count of TestAudioDevice
 * before and after an action and by reading Phone.playing() for how many clips are open. The last
 * test also wraps the emulator's device in a proxy to count vibrate calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The menu music, the effects with sound on and off and with effects off, and the vibration of the player's death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    @Test
    public void a_theLeftSoftKeyOnTheTitleTurnsSoundOnAndTheMusicPlays() {
        Phone.startToTitle();
        // Before the key nothing plays; the count of open clips goes from 0 to 1 only after the
        // soft key.
        assertEquals(0, Phone.playing());
        Phone.menuKey(Phone.LEFT_SOFT);
        assertTrue(GameState.soundEnabled);
        assertEquals(1, Phone.playing());
    }

    @Test
    public void b_pickingUpAWeaponPlaysItsEffect() {
        Phone.openCredits();
        Phone.menuKeys(Phone.POUND, Canvas.KEY_NUM7);
        Phone.closeDialog();
        Phone.menuKeys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        Phone.waitForPlay();
        Phone.walk(Phone.RIGHT, 2);
        // The count is taken after the first two steps, so the check below covers only the one
        // step that picks up the weapon.
        int started = TestAudioDevice.started;
        Phone.walk(Phone.RIGHT, 1);
        assertEquals(1, Phone.screen.selectedWeapon);
        assertEquals("the pick-up sound", started + 1, TestAudioDevice.started);
        // Still one open clip, so the effect did not add a second clip beside the music.
        assertEquals("in place of the music", 1, Phone.playing());
    }

    @Test
    public void c_withEffectsOffInTheOptionsAPickUpIsSkippedAndTheMusicPlaysOn() {
        Phone.gameMenu(5);
        Phone.waitForMenu();
        Phone.menuKeys(Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertFalse(GameState.sfxOn);
        Phone.menuKeys(Phone.LEFT, Phone.FIRE);
        Phone.waitForPlay();
        assertEquals("the music", 1, Phone.playing());
        // Snapshot of starts; an equal count after the walk means the pick-up started no clip.
        int started = TestAudioDevice.started;
        Phone.walk(Phone.RIGHT, 2);
        // The weapon index moving from 1 to 2 shows the pick-up did happen, so the unchanged start
        // count below is meaningful.
        assertEquals(2, Phone.screen.selectedWeapon);
        assertEquals(started, TestAudioDevice.started);
        assertEquals(1, Phone.playing());
    }

    @Test
    public void d_nothingPlaysWithSoundOff() {
        Phone.gameMenu(1);
        Phone.key(Phone.POUND);
        assertEquals(0, Phone.playing());
        int started = TestAudioDevice.started;
        Phone.walk(Phone.RIGHT, 2);
        // Weapon 3 proves a pick-up happened even though no clip started.
        assertEquals(3, Phone.screen.selectedWeapon);
        assertEquals(started, TestAudioDevice.started);
    }

    @Test
    public void e_theShieldBlowsUpAndThePlayersDeathVibratesThePhone() {
        Phone.walk(Phone.RIGHT, 6);
        assertEquals(6, Phone.screen.selectedWeapon);
        Device device = DeviceFactory.getDevice();
        AtomicInteger vibrations = new AtomicInteger();
        // Every call is forwarded to the real device, and calls named vibrate are also counted;
        // the finally block restores the real device so a failed assertion leaves no proxy behind
        // for later code.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.incrementAndGet();
                    }
                    return method.invoke(device, args);
                }));
        try {
            Phone.key(Phone.FIRE);
            Phone.sleep(3000);
            // The first unit is still 1 after 3 s and the wait below allows 4 s more, so the
            // change to 0 must come between 3 and 7 s after firing.
            assertEquals("the shield holds for 5 s", 1, Phone.screen.units[0][0]);
            Phone.waitFor("the shield to blow up", 4000, () -> Phone.screen.units[0][0] == 0);
            // Exactly one vibrate call for the one death.
            assertEquals(1, vibrations.get());
        } finally {
            DeviceFactory.setDevice(device);
        }
        Phone.waitFor("the level to end", 5000, () -> Phone.screen.levelEnded);
        assertEquals("in debug mode any end counts as won", 2, GameState.level);
    }
}

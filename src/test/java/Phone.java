import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

// A headless MicroEmulator phone running the game; the test drives its frames instead of the loop thread
public class Phone extends JohnnyCrashTexas {
    static Common common;
    int now;

    public void run() {
    }

    // Starts the game as the phone does, on records kept from the last start unless wipe
    static Phone start(boolean wipe) {
        // The emulator is set up once per JVM. The first start always wipes, since no records
        // exist yet.
        if (common == null) {
            wipe = true;
            EmulatorContext context = new EmulatorContext() {
                DisplayComponent display = new NoUiDisplayComponent();
                InputMethod input = new J2SEInputMethod();
                DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return Phone.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            common = new Common(context);
            MIDletBridge.setMicroEmulator(common);
            J2SEDevice device = new J2SEDevice();
            device.init(context, "org/microemu/device/default/device.xml");
            DeviceFactory.setDevice(device);
        }
        if (wipe) {
            // Records live in memory. Without wipe, those from the last start are kept.
            common.setRecordStoreManager(new MemoryRecordStoreManager());
        }
        // AppState is static and shared by every test, so slots 0 to 15 and ready are reset before
        // each start.
        for (int i = 0; i < 16; i++) {
            AppState.set(i, 0);
        }
        AppState.restoreState(0);
        AppState.ready = false;
        // The emulator needs a MIDlet context on this thread before the MIDlet is built.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        Phone phone = new Phone();
        phone.startApp();
        return phone;
    }

    // Starts the game and goes through the intro to the main menu
    static Phone atMenu(boolean wipe) {
        Phone phone = start(wipe);
        while (AppState.getState() == STATE_INTRO) {
            phone.press(Canvas.KEY_NUM5);
        }
        return phone;
    }

    // Runs frames as the loop does: an update, then a paint
    void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each frame moves the clock 30 ms, the loop's own frame time.
            now += 30;
            tick(30, now);
            refreshScreen();
        }
    }

    /**
     * The press and the release are handled in separate frames, as on a phone.
     */
    void press(int keyCode) {
        post(new int[] {1, keyCode});
        frames(1);
        post(new int[] {2, keyCode});
        frames(1);
    }

    // Presses the keys, with a few frames after each
    void keys(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // The char is used as the key code. Digit codes equal their character codes, so '5' is
            // 53, KEY_NUM5.
            press(keys.charAt(i));
            frames(3);
        }
    }

    // Picks the main menu item with the string id
    void menu(int item) {
        // An item that is not in menuItems runs past the end of the array and throws.
        for (int i = 0; menuItems[i] != item; i++) {
            press(Canvas.KEY_NUM8);
        }
        post(new int[] {1, Canvas.KEY_NUM5});
        tick(30, now += 30);
        // after Exit the loop ends
        if (item != EXIT) {
            post(new int[] {2, Canvas.KEY_NUM5});
            frames(4);
        }
    }

    // Plays level (setting) from the level select: at its info box
    static Phone level(int level) throws Exception {
        Phone phone = atMenu(true);
        phone.set("unlockedLevel", new Integer(level));
        phone.menu(PLAY);
        // From the first item, level downs reach the level's entry.
        for (int i = 0; i < level; i++) {
            phone.press(Canvas.KEY_NUM8);
        }
        phone.press(Canvas.KEY_NUM5);
        phone.frames(5);
        return phone;
    }

    // Launches from the aiming screen at the needle's angle (1024 to 64512)
    void launch(int angle) throws Exception {
        set("needleAngle", new Integer(angle));
        press(Canvas.KEY_NUM5);
    }

    // Runs frames until the game's field holds the value, closing the hint boxes on the way
    void until(String name, int value) throws Exception {
        // The wait is at most 3000 frames, 90 s of game time. Hint boxes are closed as they open,
        // with seed set to 0 first.
        for (int i = 0; i < 3000 && field(name) != value; i++) {
            if (field("lastMenuState") == 11) {
                set("seed", new Long(0));
                press(Canvas.KEY_NUM5);
            }
            frames(1);
        }
        frames(2);
    }

    int field(String name) throws Exception {
        // The field must hold a Number, or the cast throws.
        return ((Number) get(name)).intValue();
    }

    Object get(String name) throws Exception {
        // Only fields declared in JohnnyCrashTexas itself are found. Inherited ones throw
        // NoSuchFieldException.
        Field field = JohnnyCrashTexas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(this);
    }

    void set(String name, Object value) throws Exception {
        Field field = JohnnyCrashTexas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(this, value);
    }
}

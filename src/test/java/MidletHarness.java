import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts a MIDlet in MicroEmulator headless, as the README's start command does (record stores in files
 * under target/home, which the build sets as user.home), and plays it with the phone's keys: the soft keys
 * are -6 and -7 on the Nokia edition's device, -21 and -22 on the MIDP 2.0 edition's.
 */
public abstract class MidletHarness {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int STAR = 42;
    public static final int POUND = 35;

    /** Starts the MIDlet class named and returns its screen; fresh drops the record stores first. */
    protected static Object start(String midlet, boolean fresh) throws Exception {
        if (fresh) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Field screenField = Class.forName(midlet).getField("screen");
        screenField.set(null, null);
        // The MIDP 2.0 edition runs on the stand-in of its phone, as the README's start does.
        String device = midlet.equals("AppMidlet") ? "midp2.xml" : "device.xml";
        Headless.main(new String[] { "--device", "org/microemu/device/default/" + device, "--rms", "file",
                "--appclassloader", "system", midlet });
        for (int i = 0; i < 200 && screenField.get(null) == null; i++) {
            Thread.sleep(25);
        }
        Object screen = screenField.get(null);
        if (screen == null) {
            fail(midlet + " showed no screen");
        }
        return screen;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, as a player's short tap. */
    protected static void tap(int key) throws InterruptedException {
        hold(key, 60);
        Thread.sleep(120);
    }

    /** Keeps a key down for ms milliseconds. */
    protected static void hold(int key, long ms) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
    }

    protected static void press(int key) {
        display().keyPressed(key);
    }

    protected static void release(int key) {
        display().keyReleased(key);
    }

    /** Waits up to ms milliseconds for the condition, and fails with what was awaited. */
    protected static void await(String what, long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Runs the job on the game's event thread, after the events queued so far. */
    protected static Object onGame(Callable<Object> job) throws Exception {
        Object[] result = new Object[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                result[0] = job.call();
            } catch (Exception e) {
                result[0] = e;
            }
            done.countDown();
        });
        assertTrue("the event thread ran the job", done.await(5, TimeUnit.SECONDS));
        if (result[0] instanceof Exception) {
            throw (Exception) result[0];
        }
        return result[0];
    }

    /** The only record of a record store, as the game wrote it. */
    protected static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        assertEquals(1, rs.getNumRecords());
        byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
        rs.closeRecordStore();
        return data;
    }

    /** Rewrites the only record of a record store with the values, booleans and ints in the game's layout. */
    protected static void rewrite(String store, Object... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object value : values) {
            if (value instanceof Boolean) {
                out.writeBoolean((Boolean) value);
            } else {
                out.writeInt((Integer) value);
            }
        }
        RecordStore rs = RecordStore.openRecordStore(store, false);
        rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }

    /** Paints the screen into an image and returns its pixels (0xRRGGBB), row by row. */
    protected static int[] shot(Canvas screen) throws Exception {
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        Method paint = null;
        for (Class<?> c = screen.getClass(); paint == null; c = c.getSuperclass()) {
            try {
                paint = c.getDeclaredMethod("paint", Graphics.class);
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        paint.setAccessible(true);
        paint.invoke(screen, image.getGraphics());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }
}

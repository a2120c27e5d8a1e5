package RalteVel;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GoClient in MicroEmulator's headless host, as the phone does, and drives its screens. */
public class Phone {
    static GoClient client;

    static GoClient start() throws Exception {
        Headless.main(new String[] {"--device", "device/phone240x320.xml", "--appclassloader", "system",
                "--propertiesjad", "GoClient.jad", "RalteVel.GoClient"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GoClient && current() != null);
        return client;
    }

    static Displayable current() {
        if (client == null && MIDletBridge.getCurrentMIDlet() instanceof GoClient)
            client = (GoClient) MIDletBridge.getCurrentMIDlet();
        return client == null ? null : Display.getDisplay(client).getCurrent();
    }

    /** Paints a canvas as the screen would and returns what it drew. */
    static Image paint(Canvas canvas) throws Exception {
        if (canvas instanceof BaseCanvas) // the host paints it first
            waitFor(() -> ((BaseCanvas) canvas).buffer != null);
        Image screen = Image.createImage(240, 276);
        canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, screen.getGraphics());
        return screen;
    }

    static int pixel(Image screen, int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static void press(Canvas canvas, int x, int y) throws Exception {
        pointer(canvas, "pointerPressed", x, y);
    }

    static void release(Canvas canvas, int x, int y) throws Exception {
        pointer(canvas, "pointerReleased", x, y);
    }

    static void tap(Canvas canvas, int x, int y) throws Exception {
        press(canvas, x, y);
        release(canvas, x, y);
    }

    private static void pointer(Canvas canvas, String name, int x, int y) throws Exception {
        Method m = canvas.getClass().getDeclaredMethod(name, int.class, int.class);
        m.setAccessible(true);
        m.invoke(canvas, x, y);
    }

    static String alert() {
        return client.infoAlert.getString();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}

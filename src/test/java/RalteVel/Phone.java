/*
 * Starts the client in the emulator's headless host and lets tests act as its user. It finds the
 * running GoClient and its current screen, paints canvases into off-screen images, calls pointer
 * handlers by reflection, and polls for alerts and screens. Every wait goes through waitFor, which
 * checks a condition every 20 ms for up to 10 seconds. login plays a whole login through the form
 * against a Wire that answers as the room, and returns that wire still open.
 */
package RalteVel;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GoClient in MicroEmulator's headless host, as the phone does, and drives its screens. */
public class Phone {
    /**
     * Set once by current(), the first time the emulator's MIDlet is a GoClient; start returns it.
     */
    static GoClient client;

    static GoClient start() throws Exception {
        Headless.main(new String[] {"--device", "device/phone240x320.xml", "--appclassloader", "system",
                "--propertiesjad", "GoClient.jad", "RalteVel.GoClient"});
        // The && calls current() only once the MIDlet is a GoClient, and that call fills client
        // before start returns it.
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
        if (canvas instanceof BaseCanvas) { // the host paints it first, and ends that paint
            // A non-null buffer shows the host's first paint has happened. serviceRepaints then
            // waits out any pending paint, so the test's own paint runs alone.
            waitFor(() -> ((BaseCanvas) canvas).buffer != null);
            canvas.serviceRepaints();
        }
        // 240 × 276 is the canvas size the menu test asserts, so the image covers the whole
        // canvas.
        Image screen = Image.createImage(240, 276);
        // getMethod finds paint on the runtime class, so the subclass's own paint draws onto the
        // image's Graphics.
        canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, screen.getGraphics());
        return screen;
    }

    static int pixel(Image screen, int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte, so results compare with plain 0xRRGGBB values.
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
        // getDeclaredMethod sees only methods that the canvas's own class declares, so the handler
        // must be overridden there. setAccessible lets a protected handler be called.
        Method m = canvas.getClass().getDeclaredMethod(name, int.class, int.class);
        m.setAccessible(true);
        m.invoke(canvas, x, y);
    }

    /** Waits for an alert that says this and returns its text. */
    static String alert(String part) throws Exception {
        // Both alerts must exist, because said reads their text; a match is any alert text that
        // contains the part.
        waitFor(() -> said(client.infoAlert, part) || said(client.waitAlert, part));
        // When both alerts match, the info alert's text wins.
        return said(client.infoAlert, part) ? client.infoAlert.getString() : client.waitAlert.getString();
    }

    private static boolean said(Alert alert, String part) {
        return alert.getString() != null && alert.getString().contains(part);
    }

    /** Logs in through the login form to a room that the test's wire plays, and opens the lobby. */
    static Wire login(String name, String tables) throws Exception {
        waitFor(() -> client.gameSession == null); // the last test's connection has ended
        // Waits up to 5 seconds for each live ServerListener thread to end.
        for (Thread listener : Thread.getAllStackTraces().keySet())
            if (listener instanceof ServerListener)
                listener.join(5000); // and its listener has marked the loss, which the new login clears
        // Port 0 takes a free port, and roomAddress sends the client's login there.
        Wire wire = new Wire(0);
        client.roomAddress = wire.address();
        client.showLogin();
        client.userField.setString(name);
        client.passwordField.setString("secret1");
        client.commandAction(client.loginCommand, client.loginForm);
        wire.accept();
        // expect skips any earlier messages; the client's Type message must carry this device tag.
        assertEquals("TM3-Moto-388", wire.expect("Type"));
        assertEquals(name + "|secret1|x|", wire.expect("Login"));
        // Logined carries version 1.25, the table count and the greeting. UR adds the user's own
        // record, EUR follows it, and the greeting alert then shows the login went through.
        wire.send("Logined 1.25|" + tables + "|welcome|", "UR " + name + "|PC|here|idle|3|hi|-1|-1|", "EUR x");
        alert("welcome");
        return wire;
    }

    static void waitForScreen(java.util.function.Supplier<Object> screen) throws Exception {
        // The screen must be non-null and the very object on display. get is called twice, so both
        // calls must agree.
        waitFor(() -> screen.get() != null && current() == screen.get());
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        // A condition that throws ends the wait at once with that exception; one that stays false
        // past 10 seconds fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}

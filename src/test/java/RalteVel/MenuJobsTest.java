/*
 * Drives the main menu canvas of one client started for the class. The tests check its size,
 * background and button captions, the sound toggle, the register form's checks, the registration
 * server's replies, and quitting from the menu. Taps go straight to the canvas's pointer handlers
 * at fixed points where the buttons are expected.
 */
package RalteVel;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * In name order, job03_registerAnswers… runs before job03_registerChecks…, so the former opens the
 * register form itself. job12 runs last, after which the MIDlet has ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    static GoClient client;
    static MenuCanvas menu;

    @BeforeClass
    public static void startPhone() throws Exception {
        client = Phone.start();
        menu = (MenuCanvas) Phone.current();
    }

    @Test
    public void job01_startShowsMainMenuWithBackgroundAndButtons() throws Exception {
        assertEquals(240, menu.getWidth());
        assertEquals(276, menu.getHeight());
        Image screen = Phone.paint(menu);
        // This is the background colour expected in the top-left corner, compared without alpha.
        assertEquals(0x28643c, Phone.pixel(screen, 5, 5));
        assertEquals("退出", menu.exitButton.label);
        assertEquals("无声", menu.soundButton.label);
        assertEquals("注册", menu.registerButton.label);
    }

    @Test
    public void job02_soundButtonFlipsSoundAndCaption() throws Exception {
        Phone.paint(menu);
        // Two taps on the sound button restore the first state, so later tests start with sound
        // on.
        Phone.tap(menu, 90, 255);
        assertFalse(client.soundEnabled);
        assertEquals("有声", menu.soundButton.label);
        Phone.tap(menu, 90, 255);
        assertTrue(client.soundEnabled);
        assertEquals("无声", menu.soundButton.label);
    }

    /**
     * Fills the three register fields and fires the register command as if the user chose it.
     */
    private void register(String name, String password, String repeat) {
        client.regUserField.setString(name);
        client.regPasswordField.setString(password);
        client.regConfirmField.setString(repeat);
        client.commandAction(client.registerCommand, client.registerForm);
    }

    @Test
    public void job03_registerChecksTheFormThenRegisters() throws Exception {
        Phone.paint(menu);
        // This point is where the register button is expected to sit.
        Phone.tap(menu, 149, 256);
        Phone.waitForScreen(() -> client.registerForm);
        register("", "secret1", "secret1");
        Phone.alert("请输入用户名");
        register("alice", "", "");
        Phone.alert("请输入口令");
        // "short" has five characters, too few for the client to accept.
        register("alice", "short", "short");
        Phone.alert("口令至少为六个字符");
        register("alice", "secret1", "secret2");
        Phone.alert("口令重输错误");
        // Registration goes to the fixed port 8889, so the wire must listen there rather than on
        // port 0.
        try (Wire wire = new Wire(8889)) {
            register("alice", "secret1", "secret1");
            wire.accept();
            // Wire.read turns each \1 separator into "|". The request is the name, the password
            // and a device string, each closed by a separator, then CRLF.
            assertEquals("REG alice|secret1|Motorola-A6x88|\r\n", wire.read());
            wire.send("OK");
            Phone.alert("注册成功");
        }
    }

    @Test
    public void job03_registerAnswersOtherThanOk() throws Exception {
        client.showRegister();
        String[][] answers = {{"Repeat", "已被别人使用"}, {"Fail", "服务器出问题"}, {"Busy", "请再试一次"}};
        for (String[] answer : answers)
            try (Wire wire = new Wire(8889)) {
                register("bob", "secret1", "secret1");
                wire.accept().read();
                wire.send(answer[0]);
                Phone.alert(answer[1]);
            }
        register("bob", "secret1", "secret1"); // no server listens now
        Phone.alert("连接服务器失败");
    }

    @Test
    public void job12_exitFromMenuQuits() throws Exception {
        client.showMainMenu();
        Phone.waitForScreen(() -> menu);
        Phone.tap(menu, 30, 255);
        // The client counts as quit once the emulator's current MIDlet is something else.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != client);
    }
}

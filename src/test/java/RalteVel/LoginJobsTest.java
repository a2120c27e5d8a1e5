/*
 * Drives login through one client started once for the class. The form refuses an empty name or
 * password. A good login opens the lobby and saves the login in the logIn record store. A refused
 * or newer-version reply shows an alert. The saved login later fills the form until its stored
 * time is too old. The tests share state, because the last one reads the records the first one
 * wrote.
 */
package RalteVel;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs job04_loginOpens…, then job04_loginRefused…, then rules_z…, so the records exist
 * before the saved-login check reads them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginJobsTest {
    static GoClient client;

    @BeforeClass
    public static void startPhone() throws Exception {
        client = Phone.start();
    }

    /**
     * Records hold text as UTF-16BE bytes, the same encoding the last test uses when it rewrites
     * record 4.
     */
    static String record(RecordStore store, int id) throws Exception {
        return new String(store.getRecord(id), "UTF-16BE");
    }

    @Test
    public void job04_loginOpensLobbyAndKeepsTheLogin() throws Exception {
        // No wire listens yet, so both of these submissions must be stopped by the form's own
        // alerts.
        client.showLogin();
        client.userField.setString("");
        client.commandAction(client.loginCommand, client.loginForm);
        Phone.alert("请输入用户名");
        client.userField.setString("alice");
        client.passwordField.setString("");
        client.commandAction(client.loginCommand, client.loginForm);
        Phone.alert("请输入口令");
        // This time is taken before the login, so record 4, the saved time, must not be earlier
        // than it.
        long before = System.currentTimeMillis();
        // The "12" goes out as the table count in the Logined reply, which is why the lobby has 12
        // cells.
        try (Wire wire = Phone.login("alice", "12")) {
            Phone.waitFor(() -> client.lobbyScreen != null && client.viewState == 1);
            assertEquals(12, client.lobbyScreen.cells.length);
            Phone.waitFor(() -> client.recordStore == null); // saved and closed
            RecordStore store = RecordStore.openRecordStore("logIn", false);
            // Record ids start at 1: a flag "1", the name, the password that Phone.login always
            // types, and the time in milliseconds as text.
            assertEquals(4, store.getNumRecords());
            assertEquals("1", record(store, 1));
            assertEquals("alice", record(store, 2));
            assertEquals("secret1", record(store, 3));
            assertTrue(Long.parseLong(record(store, 4)) >= before);
            store.closeRecordStore();
        }
    }

    @Test
    public void job04_loginRefusedOrNewerVersion() throws Exception {
        // Port 0 lets the system pick a free port, and roomAddress points the client at it.
        try (Wire wire = new Wire(0)) {
            client.roomAddress = wire.address();
            client.startLogin(false);
            wire.accept().expect("Login");
            // The server's reason text must reach the alert, and the session must end.
            wire.send("ERRLOGIN wrong password");
            Phone.alert("wrong password");
            Phone.waitFor(() -> client.gameSession == null);
        }
        try (Wire wire = new Wire(0)) {
            client.roomAddress = wire.address();
            client.startLogin(false);
            wire.accept().expect("Login");
            // Version 1.30 is newer than the 1.25 that Phone.login sends, so the alert must add to
            // the news text.
            wire.send("Logined 1.30|5|news|");
            assertTrue(Phone.alert("news").contains("升级"));
        }
    }

    @Test
    public void rules_zSavedLoginFillsTheFormUntilItExpires() throws Exception {
        Phone.waitFor(() -> client.gameSession == null); // the last test's connection has ended
        // Nulling loginForm before each showLogin lets the test see whether a form is built:
        // filled from the saved login here, and not built at all once the login has expired.
        client.loginForm = null;
        client.showLogin();
        assertEquals("alice", client.userField.getString());
        assertEquals("secret1", client.passwordField.getString());
        RecordStore store = RecordStore.openRecordStore("logIn", true);
        // 91 days in milliseconds is 7,862,400,000, which is beyond int range, hence the long
        // literal 91L.
        long old = System.currentTimeMillis() - 91L * 24 * 60 * 60 * 1000;
        // Each digit takes two bytes in UTF-16BE, so a 13-digit time is written as 26 bytes.
        store.setRecord(4, String.valueOf(old).getBytes("UTF-16BE"), 0, String.valueOf(old).length() * 2);
        store.closeRecordStore();
        client.loginForm = null;
        client.showLogin();
        Phone.alert("使用寿命已到");
        // An expired login opens no form, and the client takes the stored time as firstLoginTime.
        assertNull(client.loginForm);
        assertEquals(old, client.firstLoginTime);
    }
}

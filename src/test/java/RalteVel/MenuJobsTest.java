package RalteVel;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    static GoClient client;

    @BeforeClass
    public static void startPhone() throws Exception {
        client = Phone.start();
    }

    @Test
    public void job01_startShowsMainMenuWithBackgroundAndButtons() throws Exception {
        MenuCanvas menu = (MenuCanvas) Phone.current();
        assertEquals(240, menu.getWidth());
        assertEquals(276, menu.getHeight());
        Image screen = Phone.paint(menu);
        assertNotNull(menu.background);
        assertEquals(0x28643c, Phone.pixel(screen, 5, 5));
        assertEquals("退出", menu.exitButton.label);
        assertTrue(menu.enterButton.contains(200, 255));
    }
}

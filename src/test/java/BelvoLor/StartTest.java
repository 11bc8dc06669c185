package BelvoLor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void introReachesMainMenu() throws Exception {
        Emulator e = new Emulator();
        assertEquals(0, e.frame().screen());
        e.frames(110);
        assertEquals(1, e.screen());
    }
}

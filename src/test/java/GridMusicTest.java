import static org.junit.Assert.*;

import java.awt.Frame;

import org.junit.BeforeClass;
import org.junit.Test;

public class GridMusicTest {
    static GridMusic g;

    // Starts the sketch as a user does, through its own main(), and finds it in the frame main() opened.
    @BeforeClass
    public static void start() throws Exception {
        GridMusic.main(new String[0]);
        long end = System.currentTimeMillis() + 30000;
        while (g == null || g.frameCount < 2) {
            assertTrue("the sketch did not start", System.currentTimeMillis() < end);
            for (Frame f : Frame.getFrames())
                if (f.getComponentCount() > 0 && f.getComponent(0) instanceof GridMusic) g = (GridMusic) f.getComponent(0);
            Thread.sleep(50);
        }
    }

    @Test
    public void startBuildsFontGridAndButtons() {
        assertEquals("URWBookman-Demi", g.font.getName());
        GridMusic.Block[] blocks = g.grid.getGrid();
        assertEquals(3600, blocks.length);
        assertEquals("--x: 590 y: 590 lit--", blocks[3599].toString());
        assertEquals(10, blocks[3599].bW);
        assertEquals(10, blocks[3599].bH);
        GridMusic.Button[] buttons = { g.play, g.stop, g.refresh, g.sav };
        String[] names = { "Play", "Stop", "Refresh", "Save" };
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], buttons[i].name);
            assertEquals(620, buttons[i].y);
        }
    }
}

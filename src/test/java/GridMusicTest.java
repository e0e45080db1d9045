/*
 * End-to-end tests for the GridMusic sketch, driven the way a user would drive it. The sketch is
 * launched through main() once. Synthetic mouse and key events are dispatched on the AWT event
 * thread, and each test then waits for new frames before reading the grid, button fields, screen
 * pixels, a saved MIDI file or jMusic's playback state. Every helper reads the one static sketch
 * instance, so start() must run first. Before each test, Refresh is clicked and the timer is left
 * to run down, so every test begins from an unlit grid and an idle timer.
 */
import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import jm.midi.MidiSynth;
import jm.music.data.Note;
import jm.music.data.Part;
import jm.music.data.Phrase;
import jm.music.data.Score;
import jm.util.Play;
import jm.util.Read;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GridMusicTest {
    /**
     * Null until start() finds the running sketch; shared by every helper and test.
     */
    static GridMusic g;

    // Starts the sketch as a user does, through its own main(), and finds it in the frame main() opened.
    @BeforeClass
    public static void start() throws Exception {
        GridMusic.main(new String[0]);
        // Allows 30 seconds, then waits until the sketch has counted two frames, so its setup has
        // finished before any test reads it.
        long end = System.currentTimeMillis() + 30000;
        while (g == null || g.frameCount < 2) {
            assertTrue("the sketch did not start", System.currentTimeMillis() < end);
            // Checks every open frame and takes its first component when that component is the
            // sketch.
            for (Frame f : Frame.getFrames())
                if (f.getComponentCount() > 0 && f.getComponent(0) instanceof GridMusic) g = (GridMusic) f.getComponent(0);
            Thread.sleep(50);
        }
    }

    // Hands an event to the sketch as AWT does, then waits until Processing has handled it in a frame.
    static void send(AWTEvent... events) throws Exception {
        // invokeAndWait runs each dispatch on the event thread and blocks until it returns, so
        // events arrive in the order given.
        for (AWTEvent e : events) EventQueue.invokeAndWait(() -> g.dispatchEvent(e));
        // Waiting for two frames makes sure at least one whole frame starts after the events were
        // dispatched.
        frames(2);
    }

    static void frames(int n) throws Exception {
        // The count is relative to the current frame, and a three-second limit fails the test if
        // drawing stalls.
        int until = g.frameCount + n;
        long end = System.currentTimeMillis() + 3000;
        while (g.frameCount < until) {
            assertTrue("the sketch stopped drawing", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static MouseEvent mouse(int id, int x, int y) {
        // A left-button event with no modifiers and a click count of 1, with the sketch as its
        // source.
        return new MouseEvent(g, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
    }

    // Processing takes the mouse position from moves, so a click moves the mouse there first.
    static void click(int x, int y) throws Exception {
        send(mouse(MouseEvent.MOUSE_MOVED, x, y), mouse(MouseEvent.MOUSE_PRESSED, x, y));
    }

    static int lit() {
        int n = 0;
        for (GridMusic.Block b : g.grid.getGrid()) if (b.isLit()) n++;
        return n;
    }

    // jMusic's player keeps its synthesizers in Play.ms, and each says whether it is playing a score.
    static boolean playing() throws Exception {
        // ms is private and static, so reflection opens it and reads it with a null target.
        Field ms = Play.class.getDeclaredField("ms");
        ms.setAccessible(true);
        for (Object synth : (Vector<?>) ms.get(null)) if (((MidiSynth) synth).isPlaying()) return true;
        return false;
    }

    static void runDown() throws Exception {
        // Each pass waits one frame, and the test fails after 100 frames if the timer has not
        // reached 0.
        for (int i = 0; g.timer > 0; i++) {
            assertTrue("the timer does not run down", i < 100);
            frames(1);
        }
    }

    @Before
    public void refresh() throws Exception {
        // (150, 630) lies on the Refresh button, which unlights every block.
        click(150, 630);
        runDown();
    }

    @Test
    public void startBuildsFontGridAndButtons() {
        assertEquals("URWBookman-Demi", g.font.getName());
        assertEquals(g.color(10, 20, 40), g.get(300, 680));
        GridMusic.Block[] blocks = g.grid.getGrid();
        assertEquals(3600, blocks.length);
        // 60 × 60 blocks of 10 pixels each, so the last block sits at 59 × 10 = 590 on both axes.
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

    @Test
    public void clickTogglesTheBlockUnderItButNoneBelowTheGrid() throws Exception {
        click(25, 35);
        // (25, 35) is column 25/10 = 2 and row 35/10 = 3, which gives index 3 × 60 + 2 = 182.
        assertTrue(g.grid.getGrid()[3 * 60 + 2].isLit());
        assertEquals(g.color(150), g.get(25, 35));
        click(25, 35);
        assertEquals(0, lit());
        assertEquals(g.color(0), g.get(25, 35));
        // The rows cover y from 0 to 599, so y = 600 hits no block.
        click(595, 600);
        assertEquals(0, lit());
    }

    @Test
    public void buttonUnderTheMouseIsHighlighted() throws Exception {
        send(mouse(MouseEvent.MOUSE_MOVED, 20, 630));
        // (12, 622) is inside the hovered Play button, and (77, 622) is inside Stop, which is not
        // hovered.
        assertEquals(g.color(150), g.get(12, 622));
        assertEquals(g.color(0), g.get(77, 622));
    }

    @Test
    public void rKeyTogglesRandomBlocksOfAllTheGrid() throws Exception {
        g.randomSeed(105); // the 36 picks of this seed take the last block, 3599, once
        send(new KeyEvent(g, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_R, 'r'));
        int n = lit();
        // 36 toggles starting from an unlit grid always leave an even count, and a block picked
        // twice ends unlit again.
        assertTrue(n + " lit", n > 0 && n <= 36 && n % 2 == 0);
        assertTrue(g.grid.getGrid()[3599].isLit());
    }

    @Test
    public void refreshUnlightsEveryBlock() throws Exception {
        click(5, 5);
        click(595, 595);
        assertEquals(2, lit());
        click(150, 630);
        assertEquals(0, lit());
        assertEquals(g.color(0), g.get(595, 595));
    }

    @Test
    public void saveWritesTheLitBlocksAsMidiEachTimeOnce() throws Exception {
        File mid = new File(g.sketchPath("test.mid"));
        click(5, 5);
        click(455, 595);
        for (int save = 0; save < 2; save++) {
            // Deleting the file first makes each read check only what this click wrote.
            mid.delete();
            click(260, 630);
            Score s = new Score();
            Read.midi(s, mid.getPath());
            assertEquals(120.0, s.getTempo(), 0);
            assertEquals(2, s.size());
            Set<String> notes = new HashSet<>();
            for (Part p : s.getPartArray())
                for (Phrase ph : p.getPhraseArray()) {
                    double t = ph.getStartTime();
                    for (Note n : ph.getNoteArray()) {
                        // Rests carry no pitch but still move the running start time forward.
                        if (!n.isRest()) notes.add(n.getPitch() + "@" + t);
                        t += n.getRhythmValue();
                    }
                }
            // Both passes must give the same two notes, so a second save does not add to the
            // first.
            assertEquals(Set.of("30@0.0", "89@11.25"), notes);
        }
    }

    @Test
    public void playReturnsWhileTheScorePlaysAndAnswersAgainOnceTheTimerRanDown() throws Exception {
        click(295, 35); // row 3 up to column 29: the longest row is 30 blocks long
        click(5, 55);
        click(20, 630);
        assertTrue(playing());
        int left = g.timer;
        assertTrue(left + " left", left > 20 && left <= 30);
        // A Play click during playback does not reset the timer; it keeps falling.
        click(20, 630);
        assertTrue(g.timer < left);
        runDown();
        click(20, 630);
        assertTrue(g.timer > 20);
        // Stop ends the score so that it does not keep playing into later tests.
        click(85, 630);
    }

    @Test
    public void stopEndsThePlayingScoreAtOnce() throws Exception {
        click(5, 5);
        click(20, 630);
        assertTrue(playing());
        click(85, 630);
        assertFalse(playing());
    }

    @Test
    public void longestRowCountsUpToItsLastLitBlock() throws Exception {
        assertEquals(0, g.grid.getLongestRow());
        click(5, 595); // row 59, column 0 only
        assertEquals(1, g.grid.getLongestRow());
        click(405, 105); // row 10 reaches column 40
        // Length is the last lit column plus one, 40 + 1 = 41, and the longest row wins over row
        // 59's 1.
        assertEquals(41, g.grid.getLongestRow());
    }
}

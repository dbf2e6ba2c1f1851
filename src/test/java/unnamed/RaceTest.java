package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 5: a time trial driven round circuit 0 of the test map (a ring) gets the checkpoint's time
 * bonus, wins with a new best time and the achievements for it, is raced again against its ghost,
 * and is lost by waiting until the clock runs out, and by crossing the line after it ran out. The
 * tutorial between them crashes its car once, and again when it is played a second time.
 * The best time and its ghost are still there after the game is quit and started again.
 */
public class RaceTest {

    private static void press(int... keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(keys[i]);
        }
    }

    /** From the circuit selection: circuit 0, its ranking (FIRE first toggles the ghost), car, setup. */
    private static void startRace(boolean toggleGhost) throws InterruptedException {
        assertTrue("circuit", GameHarness.waitState(16, 30000));
        press(GameHarness.FIRE);
        assertTrue("ranking", GameHarness.waitState(21, 5000));
        if (toggleGhost) {
            press(GameHarness.FIRE);
        }
        press(GameHarness.SOFT_LEFT);
        assertTrue("car", GameHarness.waitState(17, 5000));
        press(GameHarness.FIRE);
        assertTrue("setup", GameHarness.waitState(15, 5000));
        press(GameHarness.FIRE);
    }

    @Test
    public void timeTrialWinsThenRacesItsGhostAndLosesWhenTheClockRunsOut() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        press(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(13, 5000));
        press(GameHarness.DOWN, GameHarness.FIRE);
        assertTrue("difficulty", GameHarness.waitState(26, 5000));
        press(GameHarness.FIRE);
        startRace(false);
        assertTrue("race", GameHarness.waitState(8, 30000));
        assertEquals(1200, Game.timeLeft);
        assertEquals("won", 20, GameHarness.drive(60000));
        // the clock lost one tick per tick raced and got the bonus of the one checkpoint line once
        assertEquals(1200 + 600, Game.timeLeft + Game.raceTime);
        int time = Game.raceTime;
        press(GameHarness.FIRE);
        assertTrue("asks to send the new best time", GameHarness.waitState(62, 15000));
        assertEquals(time, Game.bestTimes[0]);
        press(GameHarness.SOFT_RIGHT);

        // The same circuit again, set off a second late, is a race against the ghost of the best run.
        startRace(false);
        assertTrue("ghost race", GameHarness.waitState(11, 30000));
        final Racer ghost = Game.replayPlayer;
        assertNotNull(ghost);
        final int[] far = {0};
        Thread watch = new Thread() {
            public void run() {
                // the ring's far side is 640 px below the start line
                while (Game.gameState != 20) {
                    far[0] = Math.max(far[0], (ghost.posY >> 10) - 336);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        watch.setDaemon(true);
        watch.start();
        Thread.sleep(5500);
        int end = GameHarness.drive(60000);
        watch.interrupt();
        assertEquals(20, end);
        assertTrue("the ghost replayed the run's keys", Game.replayIndex > 0);
        assertTrue("round the ring", far[0] > 500);
        press(GameHarness.FIRE);

        // Not a new best: back to the circuits, then the main menu's achievements.
        assertTrue(GameHarness.waitState(16, 15000));
        press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitState(13, 5000));
        press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitState(5, 5000));
        press(GameHarness.DOWN, GameHarness.FIRE);
        assertTrue("achievements", GameHarness.waitState(50, 5000));
        assertTrue("a time trial record", Game.achievements[11]);
        assertTrue("a time trial finished", Game.achievements[27]);
        assertTrue(Game.achievementCount >= 2);

        // The tutorial forces a crash; its respawn screen must not draw the last race's ghost.
        press(GameHarness.SOFT_RIGHT, GameHarness.UP, GameHarness.FIRE);
        assertTrue(GameHarness.waitState(13, 5000));
        press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        assertTrue("tutorial's first text", GameHarness.waitState(12, 30000));
        assertEquals(20, GameHarness.drive(90000));
        assertTrue("crashed once", Game.crashCount > 0);
        assertTrue(GameHarness.running());
        int steps = Game.tutorialStep;
        press(GameHarness.FIRE);

        // The tutorial again, with the same car: its texts and its crash come again.
        assertTrue(GameHarness.waitState(13, 15000));
        press(GameHarness.SOFT_RIGHT, GameHarness.FIRE);
        assertTrue(GameHarness.waitState(13, 5000));
        press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        assertTrue("tutorial again", GameHarness.waitState(12, 30000));
        assertEquals(20, GameHarness.drive(90000));
        assertTrue("crashed again", Game.crashCount > 0);
        assertEquals(steps, Game.tutorialStep);
        press(GameHarness.FIRE);

        // Time trial on hard, ghost off, and the car waits at the start until the clock runs out.
        assertTrue(GameHarness.waitState(13, 15000));
        press(GameHarness.SOFT_RIGHT, GameHarness.FIRE);
        assertTrue(GameHarness.waitState(13, 5000));
        press(GameHarness.DOWN, GameHarness.FIRE);
        assertTrue(GameHarness.waitState(26, 5000));
        press(GameHarness.DOWN, GameHarness.FIRE);
        startRace(true);
        assertFalse(Game.ghostEnabled);
        assertTrue("race without ghost", GameHarness.waitState(8, 30000));
        assertEquals(1000, Game.timeLeft);
        assertTrue("lost", GameHarness.waitState(27, 70000));
        assertTrue(Game.timeLeft <= -200);
        press(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(16, 15000));
        assertEquals(time, Game.bestTimes[0]);
        assertTrue(GameHarness.running());

        // Circuit 1, with no best time yet: the car stops on the last side of the ring and goes on
        // when the clock is nearly out, so it crosses the line after the clock ran out. That lost
        // run becomes no best time.
        press(GameHarness.RIGHT);
        startRace(false);
        assertTrue("race on circuit 1", GameHarness.waitState(8, 30000));
        assertEquals("lost", 27, GameHarness.drive(150000, 2, 100));
        assertTrue("crossed the line", Game.player.finished);
        press(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(16, 15000));
        assertEquals(0, Game.bestTimes[1]);

        // Quit; a new start still has the best time and the run of its ghost.
        byte[] run = (byte[]) Game.circuitReplays[0].clone();
        press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitState(13, 5000));
        press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitState(5, 5000));
        press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        assertTrue("exit", GameHarness.waitState(9, 5000));
        press(GameHarness.FIRE);
        GameHarness.restart();
        GameHarness.toMainMenu(false);
        assertEquals(time, Game.bestTimes[0]);
        // the menu cursor is a static field, kept in this JVM from the exit
        press(GameHarness.UP, GameHarness.UP, GameHarness.UP, GameHarness.UP, GameHarness.UP, GameHarness.FIRE);
        assertTrue(GameHarness.waitState(13, 5000));
        press(GameHarness.DOWN, GameHarness.FIRE);
        assertTrue(GameHarness.waitState(26, 5000));
        press(GameHarness.FIRE, GameHarness.FIRE);
        assertTrue(GameHarness.waitState(21, 5000));
        press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitState(17, 5000));
        assertTrue("the ghost's run", java.util.Arrays.equals(run, Game.circuitReplays[0]));
    }
}

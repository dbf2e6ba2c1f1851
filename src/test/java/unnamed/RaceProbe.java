package unnamed;

import org.junit.Test;

public class RaceProbe {
    @Test
    public void probe() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        for (int r = 0; r < 2; r++) {
            long t0 = System.currentTimeMillis();
            if (Game.gameState == 5) {
                GameHarness.press(GameHarness.FIRE);
                GameHarness.waitState(13, 5000);
                GameHarness.press(GameHarness.DOWN);
                GameHarness.press(GameHarness.FIRE);
                GameHarness.waitState(26, 5000);
                GameHarness.press(GameHarness.FIRE);
            }
            GameHarness.waitState(16, 30000);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitState(21, 15000);
            GameHarness.press(GameHarness.SOFT_LEFT);
            GameHarness.waitState(17, 5000);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitState(15, 5000);
            GameHarness.press(GameHarness.FIRE);
            long until = System.currentTimeMillis() + 30000;
            while (Game.gameState != 8 && Game.gameState != 11 && System.currentTimeMillis() < until) Thread.sleep(20);
            System.out.println("race state " + Game.gameState + " menu s " + (System.currentTimeMillis() - t0) / 1000.0 + " timer " + Game.countdownTimer);
            final int[] last = {Game.countdownTimer};
            Thread mon = new Thread() { public void run() { int pt = Game.countdownTimer; int ps = Game.gameState; while (!isInterrupted()) { int t = Game.countdownTimer; if (t > pt) System.out.println("  bonus " + (t - pt) + " at raceTime " + Game.raceTime + " ms " + System.currentTimeMillis()); if (Game.gameState != ps) System.out.println("  state " + Game.gameState); ps = Game.gameState; pt = t; try { Thread.sleep(5);} catch (InterruptedException e) { return; } } } };
            mon.start();
            long t1 = System.currentTimeMillis();
            int end = GameHarness.drive(120000);
            mon.interrupt();
            System.out.println("end " + end + " raceTime " + Game.raceTime + " clock " + Game.countdownTimer + " best " + Game.bestTimes[0] + " wall " + (System.currentTimeMillis() - t1) / 1000.0 + " running " + GameHarness.running() + " replay " + Game.replayPlayer);
            Thread.sleep(1500);
            GameHarness.press(GameHarness.FIRE);
            Thread.sleep(3000);
            System.out.println("after FIRE state " + Game.gameState);
            if (Game.gameState == 62) { GameHarness.press(GameHarness.SOFT_RIGHT); }
        }
    }
}

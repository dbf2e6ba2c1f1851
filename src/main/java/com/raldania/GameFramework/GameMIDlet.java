/*
 * Runs the game as a MIDlet. startApp passes this MIDlet to VSERV_BCI_CLASS_000.showAtStart, and
 * VSERV_BCI_orgApp_Start_000 creates and shows the Game canvas and starts a thread whose run
 * method repeats runGameLoop while running is true. pauseApp moves the game to the menu state when
 * it is in certain states.
 */
package com.raldania.GameFramework;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;
import unnamed.GameRenderer;

public class GameMIDlet extends MIDlet implements Runnable {

   private Thread gameThread;
   private Game gameCanvas;
   /**
    * Set true when run starts, and the loop in run exits once it becomes false.
    */
   public boolean running;

   // Clears the paused flag and redraws the canvas
   public void VSERV_BCI_orgApp_Start_001() {
      if (gameCanvas != null) {
         Game.loadPaused = false;
         gameCanvas.repaint();
         gameCanvas.serviceRepaints();
      }
   }

   public void pauseApp() {

      if (this.gameCanvas != null) {
         // Only these game states switch to the pause menu
         if (Game.gameState == 8 || Game.gameState == 11) {
            Game.player.stopSteering();
            Game.recordAction((byte) 4);
            Game.loadPaused = true;
            GameRenderer.titleText = "MENU";
            // Entering state 18 sets loadPaused, which VSERV_BCI_orgApp_Start_001 clears again.
            Game.changeState((byte) 18, false);
         }
         // Repaints even when no state was switched, and serviceRepaints waits for the paint to
         // finish before pauseApp returns.
         this.gameCanvas.repaint();
         this.gameCanvas.serviceRepaints();
      }
   }

   public void destroyApp(boolean unconditional) {
   }

   public void run() {
      this.running = true;

      while (this.running) {
         // Needs gameCanvas, which VSERV_BCI_orgApp_Start_000 assigns before it starts this
         // thread.
         this.gameCanvas.runGameLoop();
      }
      // Reached only after running turns false.
      new VSERV_BCI_CLASS_000(this).showAtEnd();
   }

   // Creates the game canvas, shows it and starts the game loop thread
   public void VSERV_BCI_orgApp_Start_000() {
      this.gameCanvas = new Game(this);
      Display.getDisplay(this).setCurrent(this.gameCanvas);
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   public void startApp() {
      new VSERV_BCI_CLASS_000(this).showAtStart();
   }

}

package com.raldania.GameFramework;

import javax.microedition.lcdui.Display;

/**
 * Stand-in for the ad service's class, which is not rebuilt: it shows no ad.
 * showAtStart() starts the game the first time and resumes it every later time
 * (Game.showNotify() calls startApp() each time the canvas is shown, the first time before the
 * display holds it, when there is nothing to resume yet);
 * showAtEnd() ends the MIDlet.
 */
public class VSERV_BCI_CLASS_000 {

   private static GameMIDlet started;
   private GameMIDlet midlet;

   public VSERV_BCI_CLASS_000(GameMIDlet midlet) {
      this.midlet = midlet;
   }

   public void showAtStart() {
      if (started != midlet) {
         started = midlet;
         midlet.VSERV_BCI_orgApp_Start_000();
      } else if (Display.getDisplay(midlet).getCurrent() != null) {
         midlet.VSERV_BCI_orgApp_Start_001();
      }
   }

   public void showAtEnd() {
      midlet.notifyDestroyed();
   }
}

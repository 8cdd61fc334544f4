/*
 * MIDlet entry point that builds the menu canvas and game screen once, then shows or pauses
 * whichever one the game screen's active flag selects.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NewFighter extends MIDlet {
   
    private Display display;
    
    private GameScreen gameScreen;
    
    private FightCanvas menuScreen;
    
    public NewFighter() {
        
        // Created first because the game screen constructor takes it.
        this.menuScreen = new FightCanvas(this);
        this.gameScreen = new GameScreen(this, this.menuScreen);
        this.display = Display.getDisplay(this);
        
    }

    public void startApp() {
        if (this.gameScreen.active) {
            this.display.setCurrent(this.gameScreen);
        } else {
            this.display.setCurrent(this.menuScreen);
        }
    }

    public void pauseApp() {
        if (this.gameScreen.active) {
            this.gameScreen.hideNotify();
        } else {
            this.menuScreen.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        
    }
    
    /**
     * Ends the MIDlet; destroyApp adds no cleanup.
     */
    public final void quit() {
        this.notifyDestroyed();
    }
    
}

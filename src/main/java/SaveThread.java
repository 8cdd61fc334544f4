/*
 * Background thread that asks the platform to open a fixed web address through the canvas's
 * MIDlet, then quits the MIDlet even if the request fails.
 */
import javax.microedition.io.ConnectionNotFoundException;

final class SaveThread extends Thread {
    
    private FightCanvas canvas;
    
    SaveThread(FightCanvas canvas) {
        this.canvas = canvas;
    }
    
    public final void run() {
        try {
            this.canvas.fighter.platformRequest("http://portal.example/gamecms/go/jpgd");
        } catch (ConnectionNotFoundException error) {
            error.printStackTrace();
        }
        this.canvas.fighter.quit();
    }
    
}

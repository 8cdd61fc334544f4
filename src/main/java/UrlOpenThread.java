/*
 * Background thread that asks the platform to open a fixed web address through the game's MIDlet,
 * leaving the MIDlet running afterwards.
 */
import javax.microedition.io.ConnectionNotFoundException;

final class UrlOpenThread extends Thread {
   
    public final void run() {
        try {
            GameMenu.game.fighter.platformRequest("http://portal.example/gamecms/go/jpgd");
        } catch (ConnectionNotFoundException error) {
            error.printStackTrace();
        }
    }
    
}

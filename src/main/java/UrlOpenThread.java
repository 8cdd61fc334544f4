import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

final class UrlOpenThread extends Thread {
   
    public final void run() {
        try {
            ((MIDlet) GameMenu.game.fighter).platformRequest("http://portal.example/gamecms/go/jpgd");
        } catch (ConnectionNotFoundException error) {
            error.printStackTrace();
        }
    }
    
}

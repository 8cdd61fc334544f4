import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// the screen of "more games": a short text; any key goes back to the game
final class GameScreen extends Canvas {
    boolean active;

    private NewFighter midlet;

    private FightCanvas canvas;

    GameScreen(NewFighter midlet, FightCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        canvas.moreGamesHandler = this;
        setFullScreenMode(true);
    }

    final void open() {
        this.active = true;
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        for (int i = this.canvas.messageIds[2]; i < this.canvas.messageIds[3]; i++) {
            g.drawString(this.canvas.messages[i], 8, 20 + (i - this.canvas.messageIds[2]) * 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int keyCode) {
        this.active = false;
        Display.getDisplay(this.midlet).setCurrent(this.canvas);
    }

    // the music stays off while the phone pauses the game here
    protected void hideNotify() {
        GameMenu.stopAudio();
    }
}

/*
 * Tracks at most one command per soft-key slot on the canvas and hands every fired command to the
 * midlet's post method. The constructor makes this object the canvas's listener, so add and remove
 * only decide which commands the canvas shows. The images array keeps an image beside the command
 * in each slot.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

// The game canvas's commands, one a soft key: Back ones on the right, the others on the left
public class Commands implements CommandListener {
    Command[] keys = new Command[2];
    Image[] images = new Image[2];
    private GameMIDlet midlet;
    private Canvas canvas;

    Commands(GameMIDlet midlet, Canvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        canvas.setCommandListener(this);
    }

    public void add(Command c, Image img) {
        // Slot 1 takes Back commands and slot 0 all others. A different command arriving in a
        // taken slot is removed from the canvas first. Adding the same command again only replaces
        // its image.
        int key = c.getCommandType() == Command.BACK ? 1 : 0;
        if (keys[key] != null && keys[key] != c) {
            canvas.removeCommand(keys[key]);
        }
        keys[key] = c;
        images[key] = img;
        canvas.addCommand(c);
    }

    public void remove(Command c) {
        for (int key = 0; key < 2; key++) {
            if (keys[key] == c) {
                keys[key] = null;
                images[key] = null;
            }
        }
        canvas.removeCommand(c);
    }

    public void commandAction(Command c, Displayable d) {
        midlet.post(c);
    }
}

import java.util.Vector;

/**
 * Switches from one screen to another: leaves the old one, loads the images the new one lists in
 * its items, in order, into GameView.images, then enters it. It is the active screen while it
 * loads.
 */
final class LoadingScreen extends Screen {
    GameView view;

    public void enter(GameView view) {
        this.view = view;
        view.activeMenu = this;
    }

    public void enter(Screen from, Screen to, boolean unused, boolean loadWorld) {
        view.activeMenu = this;
        if (from != null) {
            from.leave();
        }
        Vector paths = to.items;
        for (int i = 0; paths != null && i < paths.size(); i++) {
            view.loadImage((String) paths.elementAt(i));
        }
        to.enter(view);
        view.activeMenu = to;
    }

    public void leave() {
    }

    public void keyPressed(int key) {
    }

    public void keyReleased(int key) {
    }

    public void update() {
        view.drawLoadingBar("\u8f7d\u5165\u4e2d");
    }

    public void receiveData(int code, byte[] data) {
    }
}

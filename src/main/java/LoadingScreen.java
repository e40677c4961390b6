/** Switches from one screen to another, loading the images of the next. */
final class LoadingScreen extends Screen {
    public void enter(GameView view) {
    }

    public void leave() {
    }

    public void keyPressed(int key) {
    }

    public void keyReleased(int key) {
    }

    public void update() {
    }

    public void receiveData(int code, byte[] data) {
    }
}

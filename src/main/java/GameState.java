/** The world screen: the map, the player, the in-game menus and battles. */
final class GameState extends Screen {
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

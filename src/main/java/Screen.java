import java.util.Vector;

/*  Screen - Base class that all game screens (title, menu, game, etc.) must extend  */
abstract class Screen
{
    byte   state;

    /**
     * TileLayer.load reads currentMap and entryTile of the game screen as the town map id and tile (townMapId, townTile).
     */
    int            posX;
    int            currentMap;
    int            entryTile;

    Vector         imagePaths;

    /**
     * Copied once when the class initializes, so later changes to the GameView sizes are not seen
     * here.
     */
    static int       screenWidth = GameView.screenWidth;

    static int       screenHeight = GameView.screenHeight;

    public boolean active;

    /*  Enters/initializes screen
    @param  view
    GameView object
     */
    public abstract void enter(GameView view);

    /*  Leaves/clears screen  */
    public abstract void leave();

    /*
    Handle a pressed key
    @param  key
    Key code
     */
    public abstract void keyPressed(int key);

    /*
    Handle a released key
    @param  key
    Key code
     */
    public abstract void keyReleased(int key);

    /*  Update and draw screen  */
    public abstract void update();

    /*
    Receive data
    @param  src
    Data source
    @param  data
    Data bytes
     */
    public abstract void receiveData(int src, byte[] data);
}

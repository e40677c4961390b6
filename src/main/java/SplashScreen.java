/*
 * Shows the startup logos, drawing one frame per update call, then hands control to the title
 * screen through the loader. The constructor lists the image paths and picks the starting phase,
 * enter binds the GameView and resets the frame counter, and leave releases the images and drops
 * the credit text. Phase 0 shows a brand logo on white, phase 1 the plain logo with credit lines
 * on black, and phase 2 draws nothing.
 */
import java.util.Vector;

/*  SplashScreen - Startup state for display logo */
public final class SplashScreen extends Screen {

    GameView     game;

    /**
     * Read only in the constructor, so changing it afterwards has no effect.
     */
    boolean        showCarrierLogo = false;

    byte    phase              = 0;

    int             frameCount            = 0;

    String[] creditLines          =
            {
                    "青木互动工作室",
                    "演示出品",
                    "版权所有",
                    "www.studio.example" };

    byte    plainLogoIndex = 0;

    byte    brandLogoIndex = 1;

    public SplashScreen()
    {
        imagePaths = new Vector();

        imagePaths.addElement("/logo.png");

        // Field initializers run before this body, so while showCarrierLogo is false the splash
        // starts in phase 1.
        phase = 1;

        if( showCarrierLogo )
        {
            imagePaths.addElement("/monternet.png");

            phase = 0;
        }
    }

    public final void update()
    {
        frameCount++;

        switch( phase )
        {
        case 0:

            game.graphics.setColor(0xFFFFFF);

            game.graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);

            // Centres the brand logo, shifted 2 pixels to the left.
            game.drawImageRegionOnCanvas(((GameView.screenWidth)  - game.images[brandLogoIndex].getWidth()) / 2 - 2, ((GameView.screenHeight) - game.images[brandLogoIndex].getHeight()) / 2, game.images[brandLogoIndex].getWidth(), game.images[brandLogoIndex].getHeight(), 0, 0, game.images[brandLogoIndex], 0);

            // frameCount is incremented before this test, so phase 0 lasts 21 updates after enter,
            // and then the counter restarts for phase 1.
            if( frameCount > 20 )
            {
                frameCount = 0;

                phase = 1;
            }
            break;

        case 1:

            game.graphics.setColor(0x000000);

            game.graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);

            // The plain logo is centred horizontally and raised 50 pixels above the vertical
            // centre, leaving room for the credits below it.
            game.drawImageRegionOnCanvas(((GameView.screenWidth)  - game.images[plainLogoIndex].getWidth()) / 2, ((GameView.screenHeight) - game.images[plainLogoIndex].getHeight()) / 2 - 50, game.images[plainLogoIndex].getWidth(), game.images[plainLogoIndex].getHeight(), 0, 0, game.images[plainLogoIndex], 0);

            game.graphics.setColor(0xFFFFFF);

            for( int i = 0; i < creditLines.length; i++ )
            {
                // Lines sit 25 pixels apart, starting 100 pixels above the bottom edge, anchored
                // at their top centre (HCENTER | TOP). On a 208-pixel screen their tops fall at
                // 108, 133, 158 and 183.
                game.graphics.drawString(creditLines[i], GameView.screenWidth / 2, (GameView.screenHeight) + (i * 25) - 100, 1 | 16);
            }

            if( frameCount > 20 )
            {
                // The hand-off happens once phase 1 has run more than 20 frames, counted from the
                // last reset.
                game.loader.enter(this, game.titleScreen, false, false);
            }
            break;

        case 2:

            break;
        }
    }

    public final void enter(GameView view)
    {
        // Only the counter is reset here. The phase set by the constructor or by phase 0 stays as
        // it is.
        game = view;

        frameCount = 0;
    }

    public final void leave()
    {
        if( game != null ) game.releaseImages();

        // This screen must not be updated in phase 1 after leaving, as the credit list is gone.
        creditLines = null;
    }

    public final void keyPressed(int key)
    {
    }

    public final void keyReleased(int key)
    {
    }

    public final void receiveData(int src, byte[] data)
    {
    }
}

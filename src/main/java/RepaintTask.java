import java.util.TimerTask;

final class RepaintTask extends TimerTask
{
    private final GameView owner;

    RepaintTask(GameView view)
    {
        owner = view;
    }

    public final void run()
    {
        try {
            // The drawing flag acts as a re-entry guard. A tick is skipped while it is set, and
            // this tick sets it before repainting.
            if(GameView.isDrawing()) {
                return;
            }
            GameView.setDrawing(true);

            owner.repaint();
            owner.serviceRepaints();

            // A set exitRequested ends the application only after the frame is drawn.
            if(owner.exitRequested) {
                GameView.stopTimer();
                owner.app.destroyApp(true);
                owner.app.notifyDestroyed();
            }
        } catch (Exception exception) {
            // failures during a repaint tick are ignored
        }
    }
}

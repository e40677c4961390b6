/** The quest book: done and active quests. */
final class EventManager {
    EventManager(GameView view) {
    }
}

/** Plays the sprite animations of one animation file. */
final class AnimationPlayer {
    AnimationPlayer(GameView view) {
    }
}

/** Tag type of RepaintTask's second constructor; it has no members. */
final class GameCanvasAccessor {
}

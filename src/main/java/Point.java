/**
 * Pairs a quest id with a one-byte kind; holds no behavior.
 */
final class Point {
  short questId;
  byte kind;

  Point(short questId, byte kind) {
    this.questId = questId;
    this.kind = kind;
  }
}

final class Point {
  short xPos;
  byte kind;

  Point(short xPos, byte kind) {
    this.xPos = xPos;
    this.kind = kind;
  }
}

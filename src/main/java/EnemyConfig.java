/**
 * Holds an enemy's name, position, image and animation indexes, frame state and visibility.
 */
final class EnemyConfig {
  public String name;
  public short posX;
  public short posY;
  public byte imageIndex;
  public byte animIndex;
  public byte sequence;
  public int[] frameState = new int[5];
  public boolean visible = true;
}

final class EnemyConfig {
  public String name;
  public short width;
  public short height;
  public byte frameCount;
  public byte frameDelay;
  public byte frameIndex;
  public int[] ticks = new int[5];
  public boolean loop = true;
}

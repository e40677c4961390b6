/**
 * Roaming map monster that also carries battle stats. update runs once per tick. While inactive,
 * the actor tries to respawn by calling spawn with a random row of the GameState enemy tables.
 * While active, it clears its blocked-direction flags and picks a random heading when standing on
 * its spawn point. moveStep then tests the next step against the map edges and negative (solid)
 * tiles, and the actor moves by speed pixels unless that heading was marked blocked. drawLabel and
 * draw render it relative to the first player's scroll, and draw drives the shared animation slot
 * 2 with the actor's own frameData.
 */
public final class Actor {
  /**
   * Per-direction step, indexed by direction: 0 up, 1 right, 2 down, 3 left; up uses -1 on the y
   * axis, so y grows downward.
   */
  public static final byte[] DELTA_X = {0, 1, 0, -1};
  static final byte[] DELTA_Y = {-1, 0, 1, 0};
  public byte direction;
  public boolean active = true;
  /**
   * When false, the next update picks a fresh random heading; update sets it back to false
   * whenever the actor stands exactly on spawnX, spawnY.
   */
  public boolean started = false;
  public byte scripted;
  public String label;
  public boolean paused;
  public short delay;
  public boolean dying = false;
  public short speedLimit;
  /**
   * Once dying is set, update deactivates the actor when this reaches 4.
   */
  public int deathTimer;
  boolean spawned;
  byte curseTurns;
  /**
   * Animation sequence numbers used by draw: spawn sets the first three to 0/1/2, or to 3/4/5 when
   * spriteSet is above 0; specialSequence stays 6.
   */
  public byte downLeftSequence = 0;
  public byte upRightSequence = 1;
  public byte attackSequence = 2;
  public byte specialSequence = 6;
  public byte offsetY;
  public byte frameValue;
  /**
   * Selects the sequence in draw: 0 walks by direction, 1 attack, 2 special; any other value keeps
   * whatever sequence frameData already holds.
   */
  public byte drawMode;
  /**
   * Pixels moved per update; 0 keeps the actor in place.
   */
  public byte speed = 0;
  /**
   * One flag per direction. moveStep sets a flag on collision, and update clears all four at the
   * start of every active tick, so a block lasts for that tick only.
   */
  public byte[] blockedDirs = new byte[4];
  public short spawnX, spawnY;
  /**
   * Size in pixels; the collision box used by moveStep starts 10 pixels below posY.
   */
  public short width = 24, height = 24;
  public short posX, posY;
  public short timer;
  public short stepCounter;
  /**
   * Animation state handed to view.animations[2]; element 1 is compared with the wanted sequence,
   * so the animation is reset only when the sequence changes.
   */
  public int[] frameData = new int[5];
  public byte baseElement;
  public int maxHealth;
  public int health;
  public short baseDefense;
  public short exp;
  public byte maxGroupSize;
  public short gold;
  public short dropItem;
  public byte spriteSet;
  public byte baseSpeed;
  public byte baseCatchable;
  public byte dropRate;
  public short baseAttack;
  public byte rowCount;
  public byte baseEvasionRate;
  public byte baseHitRate;
  public byte level;
  public byte skillRate;
  public byte baseLuck;

  // ---- Battle monster (BattleController, battle.enemies) ----
  public short attack;
  public short defense;
  // evasion and accuracy, for clampRate and the critical rolls
  public byte rate;
  public byte hitRate;
  public int luck;
  // percent chance of the special attack
  public int specialRate;
  // 5 reverses items
  public byte elementType;
  // percent chance and condition inflicted on the ally hit
  public byte statusChance;
  public byte statusEffect;
  // 3 poisoned (takes statusDamage each turn), 4 weak
  public byte status;
  public int statusDamage;
  // curse: 3 turns, counted in curseTurns
  public boolean cursed;
  public int curseDamage;
  // animation frame at which the hit shakes the ally
  public int attackFrame;
  // 0 = cannot be captured
  public int catchable;
  public boolean dead;
  public int groupId;

  public Actor() {
    paused = false;
    dying = false;
    deathTimer = 0;
  }

  public final void addHealth(int amount) {
    // Only the upper bound is enforced: with maxHealth 100, health 90 plus 25 gives 100, while a
    // negative amount can take health below zero.
    health += amount;
    if (health >= maxHealth) {
      health = maxHealth;
    }
  }

  private void moveByDirection() {
    if (active) {
      // Case 1 falls into default, which only breaks, so each heading calls exactly one move
      // helper.
      switch (direction) {
        case 0:
          moveUp();
          return;
        case 1:
          moveRight();
        default:
          break;
        case 2:
          moveDown();
          return;
        case 3:
          moveLeft();
      }
    }
  }

  private void initDirection() {
    direction = (byte) GameView.randomInRange(0, 3);
  }

  // While inactive, tries every second tick to respawn as a random enemy type.
  private void tryRespawn() {
    if (!active) {
      // While inactive, stepCounter serves as the respawn counter. A failed spawn leaves it at 1,
      // so the next tick reaches 2 and retries straight away.
      stepCounter++;
      if (stepCounter == 2) {
        stepCounter = 0;
        // Up to three random enemy types are tried; the loop stops as soon as spawn finds a free
        // spot and sets active.
        for (int i = 0; i < 3; i++) {
          if (active) {
            break;
          }
          int j = GameView.randomInRange(0, GameState.enemyTypeCount - 1);
          // enemyHealth[j] is passed twice, as starting health and as maxHealth, so a respawned
          // actor starts at full health.
          this.spawn(
              GameState.enemyNames[j],
              GameState.enemyHealth[j],
              GameState.enemyAttacks[j],
              GameState.enemyDefenses[j],
              GameState.enemySpeeds[j],
              GameState.enemyLevels[j],
              GameState.enemyExp[j],
              GameState.enemyHealth[j],
              GameState.enemyGold[j],
              GameState.enemyDrops[j],
              GameState.enemySpriteSets[j],
              GameState.enemyBattleSpeeds[j],
              GameState.enemyCatchables[j],
              GameState.enemyDropRates[j],
              GameState.enemyGroupSizes[j],
              GameState.enemyHitRates[j],
              GameState.enemyEvasionRates[j],
              GameState.enemyElements[j],
              GameState.enemyWidths[j],
              GameState.enemyHeights[j],
              GameState.enemySkillRates[j],
              GameState.enemyLuck[j]);
        }
      }
    }
  }

  private void markBlocked(byte dir) {
    blockedDirs[dir] = 1;
  }

  // Checks the next step against the map edges and solid tiles; on a hit, snaps
  // to the obstacle, marks the direction as blocked and picks a new direction.
  private void moveStep() {
    // Any exception raised in these lookups ends the check without effect; update still calls
    // moveByDirection afterwards.
    try {
      if (!active) {
        return;
      }
      switch (direction) {
        case 0:
          // Top edge: a step that would reach y 0 or above pins the actor at 0.
          if (posY + DELTA_Y[direction] * speed <= 0) {
            posY = 0;
            this.markBlocked((byte) 0);
            this.chooseNewDirection();
            return;
          }

          // Tests the left edge, right edge and middle of the box top (10 pixels below posY) at
          // the stepped y; a tile value below 0 counts as solid.
          if (GameView.map.tiles[GameView.game.tileIndexAt(
                          posX, 10 + (posY + DELTA_Y[direction] * speed))]
                      < 0
                  || GameView.map.tiles[GameView.game.tileIndexAt(
                          posX + width - 1, 10 + (posY + DELTA_Y[direction] * speed))]
                      < 0
                  || GameView.map.tiles[GameView.game.tileIndexAt(
                          posX + width / 2, 10 + (posY + DELTA_Y[direction] * speed))]
                      < 0) {
            // Snaps the box top to the lower edge of the hit tile's row, where the tileIndexAt
            // result divided by cols gives the row. With tileHeight 16 and row 3, posY = 48 + 16 -
            // 10 = 54, so the box top lands at 64.
            posY =
                (short)
                    (GameView.game.tileIndexAt(posX, 10 + (posY + DELTA_Y[direction] * speed))
                            / GameView.map.cols
                            * TileLayer.tileHeight
                        + TileLayer.tileHeight
                        - 10);
            this.markBlocked((byte) 0);
            this.chooseNewDirection();
            return;
          }

          return;
        case 1:
          // Right edge: keeps the sprite one pixel inside pixelWidth.
          if (posX + DELTA_X[direction] * speed + width >= GameView.map.pixelWidth) {
            posX = (short) (GameView.map.pixelWidth - width - 1);
            this.markBlocked((byte) 1);
            this.chooseNewDirection();
            return;
          }

          // Samples the column just past the right side at three heights: the box top (posY+10),
          // the middle ((10 + height - 10)/2, which is height/2 below posY) and the bottom pixel.
          if (GameView.map.tiles[GameView.game.tileIndexAt(
                          posX + width + DELTA_X[direction] * speed, posY + 10)]
                      < 0
                  || GameView.map.tiles[GameView.game.tileIndexAt(
                          posX + width + DELTA_X[direction] * speed,
                          posY + (10 + (height - 10)) / 2)]
                      < 0
                  || GameView.map.tiles[GameView.game.tileIndexAt(
                          posX + width + DELTA_X[direction] * speed, posY + height - 1)]
                      < 0) {
            // The hit tile's column times tileWidth, minus width, puts the right side against the
            // tile's left edge; for example, column 5, tileWidth 16 and width 24 give posX 56.
            posX =
                (short)
                    (GameView.game.tileIndexAt(posX + width + DELTA_X[direction] * speed, posY)
                            % GameView.map.cols
                            * TileLayer.tileWidth
                        - width);
            this.markBlocked((byte) 1);
            this.chooseNewDirection();
            return;
          }

          return;
        case 2:
          // Bottom edge: keeps the sprite one pixel inside pixelHeight.
          if (posY + DELTA_Y[direction] * speed + height >= GameView.map.pixelHeight) {
            posY = (short) (GameView.map.pixelHeight - height - 1);
            this.markBlocked((byte) 2);
            this.chooseNewDirection();
            return;
          }

          if (GameView.map.tiles[GameView.game.tileIndexAt(
                          posX, posY + DELTA_Y[direction] * speed + height)]
                      < 0
                  || GameView.map.tiles[GameView.game.tileIndexAt(
                          posX + width - 1, posY + DELTA_Y[direction] * speed + height)]
                      < 0
                  || GameView.map.tiles[GameView.game.tileIndexAt(
                          posX + width / 2, posY + DELTA_Y[direction] * speed + height)]
                      < 0) {
            // The hit tile's row times tileHeight, minus height, rests the bottom on the tile's
            // top; for example, row 6, tileHeight 16 and height 24 give posY 72.
            posY =
                (short)
                    (GameView.game.tileIndexAt(posX, posY + DELTA_Y[direction] * speed + height)
                            / GameView.map.cols
                            * TileLayer.tileHeight
                        - height);
            this.markBlocked((byte) 2);
            this.chooseNewDirection();
            return;
          }

          return;
        case 3:
          // Left edge: a step reaching x 0 or below pins the actor at 0.
          if (posX + DELTA_X[direction] * speed <= 0) {
            posX = 0;
            this.markBlocked((byte) 3);
            this.chooseNewDirection();
            return;
          }

          if (GameView.map.tiles[GameView.game.tileIndexAt(
                          posX + DELTA_X[direction] * speed, 10 + posY)]
                      < 0
                  || GameView.map
                          .tiles[GameView.game.tileIndexAt(
                              posX + DELTA_X[direction] * speed,
                              posY + (10 + (height - 10)) / 2)]
                      < 0
                  || GameView.map.tiles[GameView.game.tileIndexAt(
                          posX + DELTA_X[direction] * speed, posY + height - 1)]
                      < 0) {
            // Column times tileWidth plus tileWidth puts the left side on the tile's right edge;
            // for example, column 2 with tileWidth 16 gives posX 48.
            posX =
                (short)
                    (GameView.game.tileIndexAt(posX + DELTA_X[direction] * speed, posY)
                            % GameView.map.cols
                            * TileLayer.tileWidth
                        + TileLayer.tileWidth);
            this.markBlocked((byte) 3);
            this.chooseNewDirection();
            return;
          }

          return;
      }
    } catch (Exception e) {
    }
  }

  private void chooseNewDirection() {
    direction = (byte) GameView.randomInRange(0, 3);
  }

  public final void drawLabel(GameView view) {
    // The label shows only outside battle, for an active actor that is not dying, and when
    // layoutMode is not 1.
    if (view.layoutMode != 1
        && active
        && !dying
        && !GameView.game.battleMode) {
      // Compared with the first player's level: with player level 5, actor level 10 gives 5 and
      // draws in style 4, while level 14 gives 9 and also replaces the name with question marks.
      int levelDiff = level - GameView.players[0].level;
      int textStyle = 2;
      if (label != null) {
        String text = label;
        if (levelDiff > 3) {
          textStyle = 4;
          if (levelDiff > 8) {
            text = "???";
          }
        }

        // Centered over the sprite; for a 24-pixel-tall sprite the text sits 15 pixels above posY,
        // and taller sprites lift it by their extra height.
        view.drawShadowText(
            text,
            posX + width / 2 - GameView.players[0].scrollX,
            posY - (height - 24) - 15 - GameView.players[0].scrollY,
            17,
            textStyle,
            0);
      }
    }
  }

  public final void draw(GameView view) {
    if (!dying) {
      switch (drawMode) {
        case 0:
          // Headings 0 and 1 (up, right) share upRightSequence; 2 and 3 (down, left) share
          // downLeftSequence.
          switch (this.direction) {
            case 0:
            case 1:
              if (frameData[1] != this.upRightSequence) {
                view.animations[2].reset(this.upRightSequence, 0, this.frameData);
              }
              break;
            case 2:
            case 3:
              if (frameData[1] != this.downLeftSequence) {
                view.animations[2].reset(this.downLeftSequence, 0, this.frameData);
              }
            default:
              break;
          }
          break;
        case 1:
          if (frameData[1] != this.attackSequence) {
            view.animations[2].reset(this.attackSequence, 0, this.frameData);
          }
        default:
          break;
        case 2:
          if (frameData[1] != this.specialSequence) {
            view.animations[2].reset(this.specialSequence, 0, this.frameData);
          }
      }

      // Drawn in screen coordinates by subtracting the first player's scroll; advance runs after
      // draw, so each call shows one frame and then steps to the next.
      view.animations[2].draw(
          view.graphics,
          posX - GameView.players[0].scrollX,
          posY - GameView.players[0].scrollY,
          view.images[GameState.MONSTER_IMAGE + GameView.game.monsterImageOffset],
          this.frameData,
          false,
          false);
      view.animations[2].advance(this.frameData);
    }
  }

  private void moveDown() {
    // A heading blocked this tick does not move the actor; a new random heading is chosen instead
    // and takes effect on the next tick.
    if (blockedDirs[2] == 0) {
      posY = (short) (posY + DELTA_Y[direction] * speed);
    } else {
      this.chooseNewDirection();
    }
  }

  private void moveUp() {
    if (blockedDirs[0] == 0) {
      posY = (short) (posY + DELTA_Y[direction] * speed);
    } else {
      this.chooseNewDirection();
    }
  }

  private void moveLeft() {
    if (blockedDirs[3] == 0) {
      posX = (short) (posX + DELTA_X[direction] * speed);
    } else {
      this.chooseNewDirection();
    }
  }

  private void moveRight() {
    if (blockedDirs[1] == 0) {
      posX = (short) (posX + DELTA_X[direction] * speed);
    } else {
      this.chooseNewDirection();
    }
  }

  private void clearBlocked() {
    for (int i = 0; i < blockedDirs.length; i++) {
      blockedDirs[i] = 0;
    }
  }

  public final void update() {
    // tryRespawn runs first, so an actor activated here already moves in the same tick.
    this.tryRespawn();
    if (active && !dying) {
      // Flags from the last tick are dropped before moveStep can set new ones.
      this.clearBlocked();
      if (posX == spawnX && posY == spawnY) {
        started = false;
      }

      if (!started) {
        this.initDirection();
        started = true;
      }

      // moveStep may snap, block and turn. moveByDirection then moves along the possibly new
      // heading, or turns again without moving if that heading was just blocked.
      this.moveStep();
      this.moveByDirection();
    } else if (active && dying && deathTimer >= 4) {
      dying = false;
      active = false;
    }
  }

  // Sets up the actor's stats and places it at a random free spot of the map;
  // stays inactive if the chosen spot is not free.
  public final void spawn(
      String label,
      short health,
      short baseAttack,
      short baseDefense,
      byte speed,
      byte level,
      short exp,
      short maxHealth,
      short gold,
      short dropItem,
      byte spriteSet,
      byte baseSpeed,
      byte baseCatchable,
      byte dropRate,
      byte maxGroupSize,
      byte baseHitRate,
      byte baseEvasionRate,
      byte baseElement,
      byte width,
      byte height,
      byte skillRate,
      byte baseLuck) {
    this.label = label;
    this.health = health;
    this.baseAttack = baseAttack;
    this.baseDefense = baseDefense;
    this.maxHealth = maxHealth;
    this.speed = speed;
    this.level = level;
    this.exp = exp;
    this.gold = gold;
    this.dropItem = dropItem;
    this.spriteSet = spriteSet;
    this.baseSpeed = baseSpeed;
    this.baseCatchable = baseCatchable;
    this.dropRate = dropRate;
    this.maxGroupSize = maxGroupSize;
    this.baseHitRate = baseHitRate;
    this.baseEvasionRate = baseEvasionRate;
    this.baseElement = baseElement;
    this.width = width;
    this.height = height;
    this.skillRate = skillRate;
    this.baseLuck = baseLuck;
    scripted = 0;
    // A spriteSet above 0 selects the second set of walk and attack sequences.
    if (this.spriteSet > 0) {
      downLeftSequence = 3;
      this.upRightSequence = 4;
      this.attackSequence = 5;
    } else {
      downLeftSequence = 0;
      this.upRightSequence = 1;
      this.attackSequence = 2;
    }

    drawMode = 0;
    // A new frameData drops the animation state left from the previous life.
    this.frameData = new int[5];
    this.spawned = false;
    // The candidate ranges leave at least one pixel between the sprite's far side and the map
    // edge.
    int candidateX = GameView.randomInRange(0, GameView.map.pixelWidth - this.width - 2);
    int candidateY = GameView.randomInRange(0, GameView.map.pixelHeight - this.height - 2);
    // All nine sample points (corners, edge midpoints and center) must lie on tiles greater than
    // 0; here a tile of 0 fails the test, while moveStep stops only at negative tiles.
    if (GameView.map.tiles[GameView.game.tileIndexAt(candidateX, candidateY)] > 0
        && GameView.map.tiles[GameView.game.tileIndexAt(candidateX + this.width / 2, candidateY)] > 0
        && GameView.map.tiles[GameView.game.tileIndexAt(candidateX + this.width, candidateY)] > 0
        && GameView.map.tiles[GameView.game.tileIndexAt(candidateX, candidateY + this.height)] > 0
        && GameView.map.tiles[GameView.game.tileIndexAt(candidateX + this.width / 2, candidateY + this.height)] > 0
        && GameView.map.tiles[GameView.game.tileIndexAt(candidateX + this.width, candidateY + this.height)] > 0
        && GameView.map.tiles[GameView.game.tileIndexAt(candidateX + this.width, candidateY + this.height / 2)] > 0
        && GameView.map.tiles[GameView.game.tileIndexAt(candidateX, candidateY + this.height / 2)] > 0
        && GameView.map.tiles[GameView.game.tileIndexAt(candidateX + this.width / 2, candidateY + this.height / 2)] > 0) {
      spawnX = (short) candidateX;
      spawnY = (short) candidateY;
      posX = spawnX;
      posY = spawnY;
      started = false;
      stepCounter = 0;
      active = true;
      dying = false;
      deathTimer = 0;
      timer = 150;
    } else {
      stepCounter = 1;
      active = false;
    }
  }
}

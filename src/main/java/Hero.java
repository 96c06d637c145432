/**
 * Player hero on a grid of 24-pixel tiles. It walks one tile in three sub-steps, carries item
 * counts and eight selectable slots, and levels up from experience. Each updateMovement call turns
 * queued input into facing, walking or a tap on the tile ahead, asking the Actor grid whether
 * tiles are free and running its scripts on arrival. load and save share one byte layout. Max hp
 * is rebuilt from the level instead of being stored.
 */
public final class Hero extends BattleUnit {
   public int kind;
   public int facing;
   private int moveState;
   public int step;
   private int pendingStep;
   public int posX;
   public int posY;
   private int queuedMove;
   private byte[] itemCounts;
   private byte[] slots;
   private Actor grid;
   private int level;
   private int expNeeded;
   private short baseMaxHp;


   public Hero() {
   }

   /**
    * A kind 1 hero starts at level 4 with stats[14] set to 1, so expNeeded is expCost(4), which is
    * 50.
    */
   public Hero(int kind, short[] initial, Actor grid) {
      super(initial, (short)0);
      this.baseMaxHp = initial[3];
      this.kind = kind;
      this.grid = grid;
      itemCounts = new byte[64];
      slots = new byte[8];
      if(kind == 1) {
         stats[14] = 1;
         level = 4;
      } else {
         level = 1;
      }
      expNeeded = expCost(level);
      // Max hp follows the level as load() rebuilds it, so a kind 1 hero starts with 30 more.
      stats[3] = (short)(baseMaxHp + (level - 1) * 10);
      hp = stats[3];
      moveState = 0;
   }

   // The record always starts at byte 1; the offset argument is not used.
   public final int load(byte[] bs, int offset) {
      stats[14] = bs[1];
      posX = bs[2];
      posY = bs[3];
      facing = bs[4];
      // Fixed layout: 64 item counts, then 8 slots, then 8 more bytes. This must match save() byte
      // for byte.
      offset = MainGame.copyBytesFrom(bs, 5, itemCounts);
      offset = MainGame.copyBytesFrom(bs, offset, slots);
      level = bs[offset++];
      stats[3] = (short)(baseMaxHp + (level - 1) * 10);
      expNeeded  = expCost(level);
      stats[1] = bs[offset++];
      stats[2] = bs[offset++];
      byte high = bs[offset++];
      // The high byte keeps its sign and the low byte is masked, so experience from -32768 to
      // 32767 round-trips.
      int exp = high << 8 | bs[offset++] & 255;
      stats[4] = (short) exp;
      // hp is saved in one byte and read back unsigned, so only 0 to 255 survives a save and load.
      hp = bs[offset++] & 255;
      rageGain = bs[offset++];
      return offset;
   }

   // The record always starts at byte 1; the offset argument is not used.
   public final int save(byte[] bs, int offset) {
      bs[1] = (byte)stats[14];
      bs[2] = (byte)posX;
      bs[3] = (byte)posY;
      bs[4] = (byte)facing;
      offset = MainGame.copyBytesTo(bs, 5, itemCounts);
      offset = MainGame.copyBytesTo(bs, offset, slots);
      bs[offset++] = (byte)level;
      bs[offset++] = (byte)stats[1];
      bs[offset++] = (byte)stats[2];
      bs[offset++] = (byte)(stats[4] >> 8);
      bs[offset++] = (byte)stats[4];
      bs[offset++] = (byte)hp;
      bs[offset++] = (byte)rageGain;
      expNeeded = expCost(level);
      return offset;
   }

   public final int getLevel() {
     return level;
   }

   public final int getExp() {
     return stats[4];
   }

   public final int getAttack() {
     return stats[1];
   }

   public final int getDefense() {
     return stats[2];
   }

   public final int getRageGain() {
     return rageGain;
   }

   /**
    * which 0, 1 and 2 raise attack, defense and rage gain, each capped at 20; false means the cap
    * was reached or which is out of range.
    */
   public final boolean raiseStat(int which) {
      boolean ok = false;
      switch(which) {
      case 0:
         if(stats[1] < 20) {
            ++stats[1];
            ok = true;
         }
         break;
      case 1:
         if(stats[2] < 20) {
            ++stats[2];
            ok = true;
         }
         break;
      case 2:
         if(rageGain < 20) {
            ++rageGain;
            ok = true;
         }
      }

      return ok;
   }

   /**
    * Unlike writeAppearance, always works on sprite slots 11 to 13, whatever the kind.
    */
   public final void resetAppearance(SpriteCache cache) {
      stats[14] = 0;
      cache.clearVisible(13);
      cache.clearVisible(12);
      cache.clearVisible(11);
      cache.markVisible(13);
      cache.markVisible(12);
      cache.markVisible(11);
      cache.loadPending();
   }

   /**
    * Returns the indices of nonzero slots in ascending order, or null rather than an empty array
    * when none is set; with slots 1 and 3 set it gives {1, 3}.
    */
   public final byte[] getSelectedSlots() {
      int count = 0;

      for(int i = 0; i < slots.length; ++i) {
         if(slots[i] > 0) {
            ++count;
         }
      }

      if(count == 0) {
         return null;
      } else {
         byte[] result = new byte[count];
         byte w = 0;

         for(byte i = 0; i < slots.length && w < count; ++i) {
            if(slots[i] > 0) {
               result[w++] = i;
            }
         }

         return result;
      }
   }

   public final void selectSlot(int slot) {
      slots[slot] = 1;
   }

   public final void deselectSlot(int slot) {
      slots[slot] = 0;
   }

   public final void setQueuedMove(int dir) {
      queuedMove = dir;
   }

   /**
    * The centre is 24 * tile + 12, plus 8 pixels per sub-step while walking. At step 3 posX has
    * already moved and step % 3 is 0, so the offset restarts without a jump.
    */
   public final int getCenterX() {
      int px = posX * 24 + 12;
      if(moveState == 1) {
         px += grid.dirX[facing] * 24 / 3 * (step % 3);
      }

      return px;
   }

   public final int getCenterY() {
      int py = posY * 24 + 12;
      if(moveState == 1) {
         py += grid.dirY[facing] * 24 / 3 * (step % 3);
      }

      return py;
   }

   /**
    * Returns true when facing, position or sub-step changed. When idle, an arrow turns the hero
    * and, if the tile ahead is free, starts a walk and runs its first sub-step at once. Fire taps
    * the tile ahead, and other queued values stay queued. When walking, three sub-steps cross one
    * tile. The next call stops the walk, runs the arrival scripts and, if tryScripts returns
    * false, handles the next queued move in the same call.
    */
   public final boolean updateMovement() {
      boolean changed = false;
      int dir;
      switch(moveState) {
      case 0:
         if(queuedMove == XMain.INPUT_UP || queuedMove == XMain.INPUT_DOWN
               || queuedMove == XMain.INPUT_LEFT || queuedMove == XMain.INPUT_RIGHT) {
            if(queuedMove == XMain.INPUT_UP) {
               dir = 0;
            } else if(queuedMove == XMain.INPUT_DOWN) {
               dir = 1;
            } else if(queuedMove == XMain.INPUT_LEFT) {
               dir = 2;
            } else {
               dir = 3;
            }

            queuedMove = XMain.INPUT_NONE;
            changed = dir != facing;
            facing = dir;
            if(grid.isFree(posX + grid.dirX[facing], posY + grid.dirY[facing])) {
               moveState = 1;
               // step starts from the previous walk's count mod 6, so successive tiles count 1 to
               // 3, then 4 to 6, then 1 to 3 again.
               step = pendingStep % 6;
               pendingStep = -1;
               updateMovement();
               changed = true;
            }
         } else if(queuedMove == XMain.INPUT_FIRE) {
            grid.onTileTap(posX + grid.dirX[facing], posY + grid.dirY[facing]);
            queuedMove = XMain.INPUT_NONE;
         }
         break;
      case 1:
         // pendingStep is -1 only before the tile's first sub-step, so a walk cannot stop on its
         // starting step, which is a multiple of 3.
         if(pendingStep >= 0 && step % 3 == 0) {
            moveState = 0;
            step = 0;
            if(grid.tryScripts(1, true)) {
               queuedMove = XMain.INPUT_NONE;
            } else {
               updateMovement();
            }
         } else {
            ++step;
            pendingStep = step;
            if(step % 3 == 0) {
               posX += grid.dirX[facing];
               posY += grid.dirY[facing];
            }

            grid.refreshView();
         }

         changed = true;
      }

      return changed;
   }

   public final void place(int col, int row, int dir) {
      posX = col;
      posY = row;
      facing = dir;
      queuedMove = XMain.INPUT_NONE;
   }

   /**
    * Returns 0 to 3 for the direction toward the tile, checking rows first, or -1 for the hero's
    * own tile when idle. While walking a one-tile margin applies, and -2 means the tile is within
    * one tile on both axes.
    */
   public final int directionTo(int col, int row) {
      int dir = -2;
      if(moveState == 0) {
         if(col == posX && row == posY) {
            dir = -1;
         } else if(row < posY) {
            dir = 0;
         } else if(row > posY) {
            dir = 1;
         } else if(col < posX) {
            dir = 2;
         } else if(col > posX) {
            dir = 3;
         }
      } else if(row < posY - 1) {
         dir = 0;
      } else if(row > posY + 1) {
         dir = 1;
      } else if(col < posX - 1) {
         dir = 2;
      } else if(col > posX + 1) {
         dir = 3;
      }

      return dir;
   }

   public final void addItem(int item, int x) {
      // The counts are signed bytes, so more than 127 of one item wraps to negative.
      ++itemCounts[item];
   }

   public final void removeItem(int item, int x) {
      --itemCounts[item];
      if(itemCounts[item] < 0) {
         itemCounts[item] = 0;
      }

   }

   public final int getItemCount(int item) {
      return itemCounts[item];
   }

   /**
    * Keeps the held items whose name starts with prefix. Each name must have at least one
    * character, or substring throws.
    */
   public final byte[] findItemsByPrefix(String prefix, String[] names) {
      // Indexes come out ascending, and no match gives an empty array rather than null. prefix is
      // compared with a one-character string, so a longer prefix never matches.
      byte[] temp = new byte[itemCounts.length];
      int count = 0;

      for (byte i = 0; i < itemCounts.length; ++i) {
         if (itemCounts[i] > 0 && names[i].substring(0, 1).equals(prefix)) {
            temp[count++] = i;
         }
      }

      byte[] result = new byte[count];
      System.arraycopy(temp, 0, result, 0, count);
      return result;
   }
   public final String spendAndDescribe(int item, String healAmount) {
      String msg;
      // Heals and uses one item only when hp is below max. Otherwise the second text is returned
      // and nothing is used.
      if(hp < stats[3]) {
         // healAmount must be a decimal integer, or NumberFormatException is thrown.
         heal(Integer.parseInt(healAmount));
         --itemCounts[item];
         msg = renderer.getTexts(1)[19] + "+" + healAmount;
      } else {
         msg = renderer.getTexts(1)[25];
      }

      return msg;
   }

   // Fibonacci-style growth seeded with 10 for levels below 2.
   private int expCost(int n) {
      // Costs for levels 0 to 5 are 10, 10, 20, 30, 50 and 80.
      if (n < 2) return 10;
      return expCost(n - 1) + expCost(n - 2);
   }

   public final int getExpNeeded() {
     return this.expNeeded;
   }

   /**
    * Raises at most one level per call and carries the surplus: level 1 with 25 exp becomes level
    * 2 with 15 left, needing 20 next.
    */
   public final boolean tryLevelUp() {
      boolean leveled = false;
      if(stats[4] >= expNeeded) {
         stats[4] -= expNeeded;
         ++level;
         expNeeded = expCost(level);
         stats[3] += 10;
         hp = stats[3];
         leveled = true;
      }

      return leveled;
   }

   /**
    * A kind 1 hero uses sprite slots 11 to 13, any other kind 14 to 16. A positive stats[14] loads
    * that table and applies its first two rows as the palette of all three slots.
    */
   public final void writeAppearance(SpriteCache cache) {
      int slot = kind == 1?11:14;
      if(stats[14] > 0) {
         int[][] pal = MainGame.loadTable(stats[14]);
         cache.setPalette(slot, pal[0], pal[1]);
         cache.setPalette(slot + 1, pal[0], pal[1]);
         cache.setPalette(slot + 2, pal[0], pal[1]);

      } else {
         cache.markVisible(slot);
         cache.markVisible(slot + 1);
         cache.markVisible(slot + 2);
      }

   }
}

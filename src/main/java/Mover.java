/**
 * Grid object that patrols between a home tile and an away tile, with the inherited agility field
 * as its direction code. tryAct does at most one action between reset calls. A tile move happens
 * every third action, and reaching an end and turning starts a 15-action pause.
 */
public final class Mover extends Stats  {
   public int homeX;
   public int homeY;
   public int awayX;
   public int awayY;
   public int posX;
   public int posY;
   public int enemyLevel;
   private boolean headingHome;
   private int timer;
   public int phase;
   private boolean acted;

   public final void reset() {
      acted = false;
   }

   public final int getType() {
      return 6;
   }

   /**
    * Returns false after an earlier action since reset, and on every pause action except the last,
    * which restarts the phase count. Position (0, 0) counts as unplaced and puts the mover at
    * home.
    */
   public final boolean tryAct(Actor grid) {
      boolean acted = false;
      if(!this.acted) {
         this.acted = true;
         if(timer > 0) {
            --timer;
            if(timer != 0) {
               return acted;
            }
            phase = 0;
         } else if(posX == 0 && posY == 0) {
            posX = homeX;
            posY = homeY;
            headingHome = false;
            updatePhase(grid);
         } else if(phase == 2 || phase == 5) {
            posX += grid.dirX[agility];
            posY += grid.dirY[agility];
            updatePhase(grid);
         } else {
            ++phase;
         }

         acted = true;
      }

      return acted;
   }

   /**
    * Phases run 0 to 5, with moves at 2 and 5, so the position advances every third action and
    * phase % 3 gives offsets of 0, 8 and 16 pixels. A turn made without reaching an end restarts
    * the count at 0.
    */
   private void updatePhase(Actor grid) {
      boolean old = headingHome;
      int newDir;
      if((newDir = chooseDirection()) != agility) {
         agility = newDir;
         if(old == headingHome) {
            phase = 0;
         } else {
            phase = 6;
            timer = 15;
         }
      } else if(phase == 5) {
         phase = 0;
      } else {
         ++phase;
      }

      grid.replaceObject(this);
   }

   /**
    * Moves vertically first, then horizontally; home and away must differ, or the recursion never
    * ends.
    */
   private int chooseDirection() {
      int tx;
      int ty;
      if(headingHome) {
         tx = homeX;
         ty = homeY;
      } else {
         tx = awayX;
         ty = awayY;
      }

      if(posY < ty) {
         return 1;
      } else if(posY > ty) {
         return 0;
      } else if(posX < tx) {
         return 3;
      } else if(posX > tx) {
         return 2;
      } else {
         headingHome = !headingHome;
         return chooseDirection();
      }
   }

   public final int getOffsetX(Actor grid) {
      int offset = 0;
      if(timer == 0) {
         offset = grid.dirX[agility] * 24 / 3 * (phase % 3);
      }

      return offset;
   }

   public final int getOffsetY(Actor grid) {
      int offset = 0;
      if(timer == 0) {
         offset = grid.dirY[agility] * 24 / 3 * (phase % 3);
      }

      return offset;
   }

   /**
    * Five signed bytes follow the inherited record, and read takes them in the same order;
    * position, phase and timer are not stored.
    */
   public final int write(byte[] bs, int offset) {
      offset = super.write(bs, offset);
      bs[offset++] = (byte)homeX;
      bs[offset++] = (byte)homeY;
      bs[offset++] = (byte)awayX;
      bs[offset++] = (byte)awayY;
      bs[offset++] = (byte)enemyLevel;
      return offset;
   }

   public final int read(byte[] bs, int offset) {
      offset = super.read(bs, offset);
      homeX = bs[offset++];
      homeY = bs[offset++];
      awayX = bs[offset++];
      awayY = bs[offset++];
      enemyLevel = bs[offset++];
      return offset;
   }
}

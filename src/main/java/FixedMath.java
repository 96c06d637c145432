/**
 * Integer fixed-point math with 13 fractional bits, so 8192 is 1: conversions, a multiply, and
 * sine and cosine by a polynomial over angles where a full turn is 51470.
 */
public abstract class FixedMath {
   private static final int[] sinCoefficients = new int[]{62, 1360};

   static {
      // These tables are built but never read.
      int[] seriesTable = new int[]{-154, 608, 1737, 12867};
      int[] fractionTable = new int[]{5461, 3276, 2340, 1820, 1489, 1254, 1212};
      int[] tailTable = new int[]{1365, -23, 0, -1, 0};
   }

   public static int toFixed(int value) {
      return value < 0?-(-value << 13):value << 13;
   }

   /**
    * Shifting the magnitude truncates toward zero: -1 gives 0, where -1 >> 13 would give -1.
    */
   public static int fromFixed(int value) {
      return value < 0?-(-value >> 13):value >> 13;
   }

   public static int fixedMul(int a, int b) {
      if(a != 0 && b != 0) {
         int signA = 0;
         int signB = 0;
         if(a < 0) {
            signA = 1;
            a = -a;
         }

         if(b < 0) {
            signB = 1;
            b = -b;
         }

         // Multiplies the integer and fractional parts separately, so the full product, which
         // could overflow int, is never formed; 3.0 times 2.0 gives (3 * 2) << 13.
         int result = ((a >> 13) * (b >> 13) << 13) + (a & 8191) * (b >> 13) + (a >> 13) * (b & 8191) + ((a & 8191) * (b & 8191) >> 13);
         if((signA ^ signB) == 1) {
            result = -result;
         }

         return result;
      } else {
         return 0;
      }
   }

   // Polynomial approximation in 13-bit fixed point; a full turn is 51470.
   public static int sinFixed(int angle) {
      int sign = 1;
      if((angle %= 51470) < 0) {
         angle += 51470;
      }

      // Folds the angle into the first quarter turn, 0 to 12867, keeping the sign apart.
      if(angle > 12867 && angle <= 25735) {
         angle = 25735 - angle;
      } else if(angle > 25735 && angle <= 38602) {
         angle -= 25735;
         sign = -1;
      } else if(angle > 38602) {
         angle = 51470 - angle;
         sign = -1;
      }

      int angleSq = fixedMul(angle, angle);
      int result = fixedMul(fixedMul(sinCoefficients[0], angleSq) - sinCoefficients[1], angleSq);
      result += 8192;
      result = fixedMul(result, angle);
      return sign * result;
   }

   public static int cosFixed(int angle) {
      return sinFixed(12867 - angle);
   }

   public static int degreesToAngle(int value) {
      return fixedMul(value, 142);
   }
}

// Fixed-point helpers with 12 fractional bits (4096 == 1.0).
public abstract class FixedMath {
   private static int fracBits = 12;
   private static int one = 4096;
   private static int fracMask = 4095;
   private static int zero = 0;
   /**
    * Pi in the 4096 scale; 2 * pi is 25736.
    */
   private static int piConst = 12868;
   private static int[] atanTable = new int[]{4096, 11134, 30266, 82270, 223636};
   private static int pi = piConst;

   /**
    * Returns the larger of x and y.
    */
   private static int min(int x, int y) {
      if (x < y) {
         x = y;
      }

      return x;
   }

   /**
    * Integer-valued operands skip the split: 2.0 (8192) times y is just 2 * y.
    */
   private static int multiply(int x, int y) {
      boolean sign = false;
      int quoBits = fracBits;
      int quoMask = fracMask;
      if ((x & quoMask) == 0) {
         return (x >> quoBits) * y;
      } else if ((y & quoMask) == 0) {
         return x * (y >> quoBits);
      } else {
         if (x < 0 && y > 0 || x > 0 && y < 0) {
            sign = true;
         }

         if (x < 0) {
            x = -x;
         }

         if (y < 0) {
            y = -y;
         }

         // Drops fraction bits until the larger operand is below 2^(31 - quoBits), so the partial
         // products fit an int; the last shift restores the scale.
         while(min(x, y) >= 1 << 31 - quoBits) {
            x >>= 1;
            y >>= 1;
            --quoBits;
            quoMask >>= 1;
         }

         int prod;
         // For example, 1.5 (6144) times 2.5 (10240) sums 8192 + 1024 + 2048 + 4096 = 15360, which
         // is 3.75. A negative sum means the value wrapped.
         if ((prod = ((((x >> quoBits) * (y >> quoBits) << quoBits) + ((x & quoMask) * (y & quoMask) >> quoBits) + ((x & ~quoMask) * (y & quoMask) >> quoBits) + ((x & quoMask) * (y & ~quoMask) >> quoBits)) << fracBits - quoBits)) < 0) {
            throw new ArithmeticException("Overflow");
         } else {
            if (sign) {
               prod = -prod;
            }

            return prod;
         }
      }
   }

   /**
    * A y with no fraction bits, including 0, takes integer division; any exception is printed and
    * 0 is returned.
    */
   private static int divide(int x, int y) {
      boolean sign = false;
      int ans = 0;

      try {
         int quoBits = fracBits;
         int quoMask = fracMask;
         if (y == one) {
            return x;
         } else if ((y & quoMask) == 0) {
            return x / (y >> quoBits);
         } else {
            if (x < 0 && y > 0 || x > 0 && y < 0) {
               sign = true;
            }

            if (x < 0) {
               x = -x;
            }

            if (y < 0) {
               y = -y;
            }

            while(min(x, y) >= 1 << 31 - quoBits) {
               x >>= 1;
               y >>= 1;
               --quoBits;
            }

            // For example, 3.0 / 1.5 is (12288 << 12) / 6144 = 8192, which is 2.0.
            ans = (x << quoBits) / y << fracBits - quoBits;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      if (sign) {
         ans = -ans;
      }

      return ans;
   }

   /**
    * Uses Newton's method: starts at (x + 1.0) / 2 and averages the guess with x / guess for 16
    * rounds.
    */
   private static int sqrt(int x) {
      int qt = 16;
      int lastGuess = x;
      if (x < 0) {
         throw new ArithmeticException("Bad Input");
      } else if (lastGuess == 0) {
         return 0;
      } else {
         int nextGuess = lastGuess + one >> 1;

         for(int i = 0; i < qt; ++i) {
            nextGuess = nextGuess + divide(lastGuess, nextGuess) >> 1;
         }

         if (nextGuess < 0) {
            throw new ArithmeticException("Overflow");
         } else {
            return nextGuess;
         }
      }
   }

   public static int sin(int rx) {
      // Radians times 180 / pi gives fixed-point degrees, which are wrapped to 0..360 because
      // Java's % keeps the sign.
      int x = multiply(rx, divide(180 << fracBits, pi));
      if ((x %= 360 << fracBits) < 0) {
         x += 360 << fracBits;
      }

      // Folds the angle into -90..90 while keeping its sine: 300 becomes -60, and 120 becomes 60.
      if (x < 90 << fracBits || x >= 270 << fracBits) {
         if (x >= 270 << fracBits && x < 360 << fracBits) {
            x -= 360 << fracBits;
         }
      } else {
         x = (180 << fracBits) - x;
      }

      // x / 90 is the fraction of a quarter turn, -1..1 in fixed point, which is fed to an odd
      // polynomial in Horner form.
      int y = multiply(x / 90, x / 90);
      return multiply(multiply(multiply(multiply(-18, y) + 326, y) - 2646, y) + 6434, x / 90);
   }

   public static int cos(int a) {
      return sin(pi / 2 - a);
   }

   /**
    * Bit-pair square root over powers of four from 2^62 down. For 16, ans becomes 16 at power 16,
    * then halves twice to 4.
    */
   public static long isqrt(long num) {
      long ans = 0L;

      for(long power = 4611686018427387904L; power > 0L; power >>= 2) {
         if (num >= ans + power) {
            num -= ans + power;
            ans = (ans >> 1) + power;
         } else {
            ans >>= 1;
         }
      }

      return ans;
   }

   // Returns an angle in whole degrees.
   public static int atan2(int y, int x) {
      // A positive y gives 270, so y is measured downward, as on screen.
      if (y == 0 && x == 0) {
         return 0;
      } else if (x == 0) {
         return y > 0 ? 270 : 90;
      } else if (y == 0) {
         return x > 0 ? 0 : 180;
      } else {
         int ratio = divide(y, x);
         // Converts y / x into a sine-like value in -1..1 so the arcsine polynomial can be used.
         // Past a ratio of 724 the square overflows an int, and the value rounds to 1.
         int z = ratio > 724 << fracBits || ratio < -724 << fracBits ? (ratio < 0 ? -one : one)
               : divide(ratio, sqrt(one + multiply(ratio, ratio)));
         if ((z < 0 ? -z : z) > one) {
            throw new ArithmeticException("Bad Input");
         } else {
            boolean neg = false;
            if (z < 0) {
               neg = true;
               z = -z;
            }

            int ans = multiply(multiply(multiply(multiply(35, z) - 146, z) + 347, z) - 877, z) + 6434;
            // pi/2 - sqrt(1 - z) * poly is the arcsine of z in fixed-point radians.
            ans = pi / 2 - multiply(sqrt(one - z), ans);
            if (neg) {
               ans = -ans;
            }

            // The fixed-point ratio gives whole degrees: 6434 * 360 / 25736 = 90.
            ans = ans * 360 / (2 * pi);
            // Places the arcsine in its quadrant; with y > 0 and x > 0 the result is negative.
            if (y < 0 && x > 0) {
               ans = -ans;
            } else if (y < 0 && x < 0) {
               ans = 180 - ans;
            } else if (y > 0 && x < 0) {
               ans = 180 - ans;
            } else if (y > 0 && x > 0) {
               ans = -ans;
            }

            return ans;
         }
      }
   }
}

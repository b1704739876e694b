/*
 * Represents a polynomial over a GaloisField with its coefficients stored highest degree first, so
 * index 0 holds the leading term. The constructor strips leading zeros from every instance, which
 * lets isZero and getDegree read only the first element and the length. add, multiply and long
 * division build new instances from the field's addOrSubtract, multiply and inverse, and division
 * reuses add to cancel each leading term.
 */
package app.galois;

final class GaloisPolynomial {
   private final GaloisField field;
   /**
    * Never empty; index 0 is non-zero unless the polynomial is zero, which is stored as the single
    * element {0}.
    */
   private final int[] coefficients;

   GaloisPolynomial(GaloisField field, int[] coefficients) {
      if (coefficients.length == 0) {
         throw new IllegalArgumentException();
      } else {
         this.field = field;
         int length = coefficients.length;
         int firstNonZero;
         // strip leading zero coefficients, keeping a single zero for the zero polynomial
         if (length > 1 && coefficients[0] == 0) {
            // Example: {0, 0, 3, 5} stops at firstNonZero 2 and keeps {3, 5}.
            for(firstNonZero = 1; firstNonZero < length && coefficients[firstNonZero] == 0; ++firstNonZero) {
            }

            if (firstNonZero == length) {
               this.coefficients = new int[]{0};
            } else {
               this.coefficients = new int[length - firstNonZero];
               System.arraycopy(coefficients, firstNonZero, this.coefficients, 0, this.coefficients.length);
            }
         } else {
            // The caller's array is kept without copying, so later writes to it change this
            // polynomial.
            this.coefficients = coefficients;
         }

      }
   }

   /**
    * Both arrays are aligned at their last element (degree 0); a zero operand returns the other
    * instance itself.
    */
   GaloisPolynomial add(GaloisPolynomial other) {
      if (!this.field.equals(other.field)) {
         throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
      } else if (this.isZero()) {
         return other;
      } else if (other.isZero()) {
         return this;
      } else {
         int[] smallerCoefficients = this.coefficients;
         int[] largerCoefficients = other.coefficients;
         if (smallerCoefficients.length > largerCoefficients.length) {
            int[] temp = smallerCoefficients;
            smallerCoefficients = largerCoefficients;
            largerCoefficients = temp;
         }

         int[] sumDiff = new int[largerCoefficients.length];
         int lengthDiff = largerCoefficients.length - smallerCoefficients.length;
         // Terms above the shorter operand's degree have no partner: lengths 4 and 2 give
         // lengthDiff 2, copy positions 0–1 and combine positions 2–3.
         System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);

         for(int i = lengthDiff; i < largerCoefficients.length; ++i) {
            sumDiff[i] = GaloisField.addOrSubtract(smallerCoefficients[i - lengthDiff], largerCoefficients[i]);
         }

         // Leading terms may cancel, and the constructor strips the resulting zeros.
         return new GaloisPolynomial(this.field, sumDiff);
      }
   }

   /**
    * Long division returning {quotient, remainder}; the remainder ends either zero or below the
    * denominator's degree.
    */
   GaloisPolynomial[] divideAndRemainder(GaloisPolynomial denominator) {
      GaloisPolynomial quotient;
      GaloisPolynomial remainder;
      if (!this.field.equals(denominator.field)) {
         throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
      } else if (denominator.isZero()) {
         throw new IllegalArgumentException("Divide by 0");
      } else {
         quotient = this.field.getZero();
         remainder = this;
         int denominatorLeadingTerm = denominator.getCoefficient(denominator.getDegree());
         int inverseDenominatorLeadingTerm = this.field.inverse(denominatorLeadingTerm);

         // Each pass scales and shifts the denominator to match the remainder's leading degree and
         // coefficient, adds it to remove that term, and adds the same monomial to the quotient.
         // The isZero test stops a constant denominator from looping once the remainder is {0},
         // which still has degree 0.
         while(remainder.getDegree() >= denominator.getDegree() && !remainder.isZero()) {
            int degreeDifference = remainder.getDegree() - denominator.getDegree();
            int scale = this.field.multiply(remainder.getCoefficient(remainder.getDegree()), inverseDenominatorLeadingTerm);
            GaloisPolynomial term = denominator.multiplyByMonomial(degreeDifference, scale);
            GaloisPolynomial iterationQuotient = this.field.buildMonomial(degreeDifference, scale);
            quotient = quotient.add(iterationQuotient);
            remainder = remainder.add(term);
         }

         return new GaloisPolynomial[]{quotient, remainder};
      }
   }

   /**
    * Degree 0 is the last element; a degree above getDegree() gives a negative index and throws
    * ArrayIndexOutOfBoundsException.
    */
   int getCoefficient(int degree) {
      return this.coefficients[this.coefficients.length - 1 - degree];
   }

   int[] getCoefficients() {
      return this.coefficients;
   }

   int getDegree() {
      return this.coefficients.length - 1;
   }

   boolean isZero() {
      // Checking index 0 is enough because the constructor strips leading zeros.
      return this.coefficients[0] == 0;
   }

   GaloisPolynomial multiply(GaloisPolynomial other) {
      if (!this.field.equals(other.field)) {
         throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
      } else if (!this.isZero() && !other.isZero()) {
         int[] aCoefficients = this.coefficients;
         int aLength = aCoefficients.length;
         int[] bCoefficients = other.coefficients;
         int bLength = bCoefficients.length;
         int[] product = new int[aLength + bLength - 1];

         for(int i = 0; i < aLength; ++i) {
            int aCoeff = aCoefficients[i];

            for(int j = 0; j < bLength; ++j) {
               // Both arrays are highest degree first, so position i + j holds the sum of the two
               // terms' degrees; lengths 2 and 3 give a product of length 4.
               int index = i + j;
               product[index] = GaloisField.addOrSubtract(product[index], this.field.multiply(aCoeff, bCoefficients[j]));
            }
         }

         return new GaloisPolynomial(this.field, product);
      } else {
         return this.field.getZero();
      }
   }

   GaloisPolynomial multiplyByMonomial(int degree, int coefficient) {
      if (degree < 0) {
         throw new IllegalArgumentException();
      } else if (coefficient == 0) {
         return this.field.getZero();
      } else {
         int size = this.coefficients.length;
         // The added slots sit at the low-order end and stay 0, which performs the shift: size 3
         // with degree 2 gives length 5 with the last two entries zero.
         int[] product = new int[degree + size];

         for(int i = 0; i < size; ++i) {
            product[i] = this.field.multiply(this.coefficients[i], coefficient);
         }

         return new GaloisPolynomial(this.field, product);
      }
   }

   @Override
   public String toString() {
      if (this.isZero()) {
         return "0";
      } else {
         StringBuilder result = new StringBuilder(this.getDegree() * 8);

         int degree;
         for(degree = this.getDegree(); degree >= 0; --degree) {
            int coefficient = this.getCoefficient(degree);
            if (coefficient != 0) {
               if (coefficient < 0) {
                  if (degree == this.getDegree()) {
                     result.append("-");
                  } else {
                     result.append(" - ");
                  }

                  coefficient = -coefficient;
               } else if (result.length() > 0) {
                  result.append(" + ");
               }

               // A coefficient of 1 is left implicit except on the constant term; a log of 0
               // prints '1' and a log of 1 prints 'a', so a log of 3 at degree 2 prints 'a^3x^2'.
               if (degree == 0 || coefficient != 1) {
                  int alphaPower = this.field.log(coefficient);
                  if (alphaPower == 0) {
                     result.append('1');
                  } else if (alphaPower == 1) {
                     result.append('a');
                  } else {
                     result.append("a^");
                     result.append(alphaPower);
                  }
               }

               if (degree != 0) {
                  if (degree == 1) {
                     result.append('x');
                  } else {
                     result.append("x^");
                     result.append(degree);
                  }
               }
            }
         }

         return result.toString();
      }
   }
}

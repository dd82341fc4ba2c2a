/*
 * Immutable complex number used by the FFT: add, subtract and multiply each return a new instance
 * and leave both operands unchanged.
 */
package com.welrerio.welrerio_microphone.plugin;

import java.util.Objects;

public class Complex {
    private final double real;   // the Real part
    private final double imaginary;   // the Imaginary part

    public Complex(double r, double i) {
        real      = r;
        imaginary = i;
    }

    /**
     * Get the magnitude
     * @return returns the magnitude
     */
    public double magnitude() {
        // Math.hypot gives sqrt(real² + imaginary²) without overflow or underflow in the
        // intermediate squares; 3+4i gives 5.
        return Math.hypot(real, imaginary);
    }

    // Subtract
    public Complex subtract(Complex c2) {
        Complex v = new Complex(real - c2.real, imaginary - c2.imaginary);
        return v;
    }

    // Add
    public Complex add(Complex c2) {
        Complex v = new Complex(real + c2.real, imaginary + c2.imaginary);
        return v;
    }

    public double getImaginary() {
        return imaginary;
    }

    public double getReal() {
        return real;
    }

    // See if two complex numbers are equal
    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }
        else if(this.getClass() != obj.getClass()) {
            return false;
        }

        Complex c = (Complex) obj;

        // Parts are compared with exact ==, so values that differ only by rounding error are
        // unequal.
        return this.real == c.real && this.imaginary == c.imaginary;
    }

    // Multiplies two complex numbers
    public Complex multiply(Complex c2) {
        // The formula is
        //  (a+bi)(c+di) = (ac-bd) + (bc+ad)i

        double a = this.real;
        double b = this.imaginary;
        double c = c2.real;
        double d = c2.imaginary;

        // Example: (1+2i)(3+4i) gives 3-8 = -5 as real part and 6+4 = 10 as imaginary part.
        double rpart = (a * c) - (b * d);
        double ipart = (b * c) + (a * d);

        Complex v = new Complex(rpart, ipart);
        return v;
    }

    @Override
    public int hashCode() {
        return Objects.hash(real, imaginary);
    }

    @Override
    public String toString() {
        // Prints the magnitude first, then the parts; 3+4i prints as hypot: 5.0, complex:
        // 3.0+4.0i.
        return String.format("hypot: %s, complex: %s+%si", this.magnitude(), real, imaginary);
    }
}

/*
 * Complex arithmetic on immutable values: each operation returns a new Complex and leaves both
 * operands unchanged.
 */
package test;

/**
 * An immutable complex number.
 */
public class Complex {
    private final double re;
    private final double im;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public double re() {
        return re;
    }

    public double abs() {
        // Math.hypot avoids overflow and underflow in the squared intermediates.
        return Math.hypot(re, im);
    }

    public Complex plus(Complex b) {
        return new Complex(re + b.re, im + b.im);
    }

    public Complex minus(Complex b) {
        return new Complex(re - b.re, im - b.im);
    }

    public Complex times(Complex b) {
        // (a + bi)(c + di) = (ac - bd) + (ad + bc)i; for example (1 + 2i)(3 + 4i) = -5 + 10i.
        return new Complex(re * b.re - im * b.im, re * b.im + im * b.re);
    }

    public Complex conjugate() {
        return new Complex(re, -im);
    }

    public Complex scale(double factor) {
        return new Complex(re * factor, im * factor);
    }
}

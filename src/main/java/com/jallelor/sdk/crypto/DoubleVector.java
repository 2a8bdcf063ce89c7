/*
 * Holds a fixed-length list of doubles and offers component-wise arithmetic, clamping, min and
 * max, plus dot product, Euclidean length and scaling. Each binary operation first checks that
 * both vectors have the same size and throws IllegalArgumentException if not. It then builds its
 * result in a fresh vector by writing into that vector's private array directly. No method here
 * changes components after construction, so results never share an array with their inputs.
 */
package com.jallelor.sdk.crypto;

public class DoubleVector {
    private double[] components;
    private final int size;

    public int getSize() {
        return this.size;
    }

    /**
     * Copies the arguments one element at a time, so later changes to a passed array do not reach
     * this vector; with no arguments the size is zero.
     */
    public DoubleVector(double... dArr) {
        this.size = dArr.length;
        this.components = new double[this.size];
        for (int i = 0; i < this.size; i++) {
            this.components[i] = dArr[i];
        }
    }

    /**
     * Creates a vector of i zeros, which the operations below then fill; a negative i makes the
     * array allocation throw NegativeArraySizeException.
     */
    public DoubleVector(int i) {
        this.size = i;
        this.components = new double[this.size];
    }

    public DoubleVector subtract(DoubleVector doubleVector) {
        if (getSize() != doubleVector.getSize()) {
            throw new IllegalArgumentException("dimensions disagree");
        }
        DoubleVector doubleVector2 = new DoubleVector(this.size);
        for (int i = 0; i < this.size; i++) {
            doubleVector2.components[i] = this.components[i] - doubleVector.components[i];
        }
        return doubleVector2;
    }

    public DoubleVector multiplyComponents(DoubleVector doubleVector) {
        if (getSize() != doubleVector.getSize()) {
            throw new IllegalArgumentException("dimensions disagree");
        }
        DoubleVector doubleVector2 = new DoubleVector(this.size);
        for (int i = 0; i < this.size; i++) {
            doubleVector2.components[i] = doubleVector.components[i] * this.components[i];
        }
        return doubleVector2;
    }

    /**
     * Each result component comes from TextConverter.clamp applied to this vector's component and
     * the components at the same index of the two bound vectors, whose sizes must both match.
     */
    public DoubleVector clamp(DoubleVector doubleVector, DoubleVector doubleVector2) {
        if (getSize() != doubleVector.getSize() || getSize() != doubleVector2.getSize()) {
            throw new IllegalArgumentException("dimensions disagree");
        }
        DoubleVector doubleVector3 = new DoubleVector(this.size);
        for (int i = 0; i < this.size; i++) {
            doubleVector3.components[i] = TextConverter.clamp(this.components[i], doubleVector.components[i], doubleVector2.components[i]);
        }
        return doubleVector3;
    }

    public DoubleVector min(DoubleVector doubleVector) {
        if (getSize() != doubleVector.getSize()) {
            throw new IllegalArgumentException("dimensions disagree");
        }
        DoubleVector doubleVector2 = new DoubleVector(this.size);
        for (int i = 0; i < this.size; i++) {
            doubleVector2.components[i] = Math.min(doubleVector.components[i], this.components[i]);
        }
        return doubleVector2;
    }

    public DoubleVector max(DoubleVector doubleVector) {
        if (getSize() != doubleVector.getSize()) {
            throw new IllegalArgumentException("dimensions disagree");
        }
        DoubleVector doubleVector2 = new DoubleVector(this.size);
        for (int i = 0; i < this.size; i++) {
            doubleVector2.components[i] = Math.max(doubleVector.components[i], this.components[i]);
        }
        return doubleVector2;
    }

    /**
     * Sums the pairwise products, e.g. (1, 2) with (3, 4) gives 1*3 + 2*4 = 11.0; two empty
     * vectors give 0.0.
     */
    public double dot(DoubleVector doubleVector) {
        if (getSize() != doubleVector.getSize()) {
            throw new IllegalArgumentException("dimensions disagree");
        }
        double d = 0.0d;
        for (int i = 0; i < this.size; i++) {
            d += this.components[i] * doubleVector.components[i];
        }
        return d;
    }

    /**
     * Square root of the sum of squares, e.g. (3, 4) gives sqrt(9 + 16) = 5.0.
     */
    public double magnitude() {
        double d = 0.0d;
        for (int i = 0; i < this.size; i++) {
            double d2 = this.components[i];
            d += d2 * d2;
        }
        return Math.sqrt(d);
    }

    public DoubleVector scale(double d) {
        DoubleVector doubleVector = new DoubleVector(this.size);
        for (int i = 0; i < this.size; i++) {
            doubleVector.components[i] = this.components[i] * d;
        }
        return doubleVector;
    }

    /**
     * Writes the components in parentheses, separated by a comma and space, e.g. (1.0, 2.5), and
     * () for a size-zero vector.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        for (int i = 0; i < this.size; i++) {
            sb.append(this.components[i]);
            if (i < this.size - 1) {
                sb.append(", ");
            }
        }
        sb.append(')');
        return sb.toString();
    }
}

/*
 * Pairs a weight with a count, stored exactly as given.
 */
package com.galvera.Galvera.data;

public final class ImageOptions {
    public double weight = 0;
    public int count = 0;

    public ImageOptions(double weight, int count) {
        this.weight = weight;
        this.count = count;
    }
}

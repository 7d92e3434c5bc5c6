package com.elnodor.car;

/** A rectangle of the taxi picture in the overlay's 720-high space. */
final class TaxiGeometry {
    final float left, top, width, height;

    TaxiGeometry(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    boolean contains(float x, float y) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }
}

package com.elnodor.car;

/** Where the phone picture, Android Auto and the header with its buttons sit in taxi mode. */
final class TaxiLayout {
    final boolean phoneRight;
    final TaxiGeometry phone, aa, header, exit, swap;

    TaxiLayout(boolean phoneRight, TaxiGeometry phone, TaxiGeometry aa, TaxiGeometry header, TaxiGeometry exit, TaxiGeometry swap) {
        this.phoneRight = phoneRight;
        this.phone = phone;
        this.aa = aa;
        this.header = header;
        this.exit = exit;
        this.swap = swap;
    }
}

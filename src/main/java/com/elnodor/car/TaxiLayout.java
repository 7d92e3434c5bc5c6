package com.elnodor.car;

/**
 * Where the phone picture, Android Auto and the header with its buttons sit in taxi mode, in the
 * overlay's 720-high space.
 */
final class TaxiLayout {
    static final float HEIGHT = 720f, HEADER_HEIGHT = 84f, BUTTON_WIDTH = 150f, BUTTON_MARGIN = 10f;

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

    /**
     * The phone picture on its side keeping the capture's aspect, at full height or, capped at 60 %
     * of the width, less high and centred; on the other side the header (exit at its outer end,
     * swap at its inner end) over Android Auto, which keeps its content aspect below it.
     */
    static TaxiLayout compute(float overlayWidth, int captureWidth, int captureHeight, boolean phoneRight, float aaAspect) {
        float phoneAspect = Math.max(1, captureWidth) / (float) Math.max(1, captureHeight);
        float phoneWidth = Math.min(overlayWidth * 0.6f, HEIGHT * phoneAspect), phoneHeight = phoneWidth / phoneAspect;
        float aaLeft = phoneRight ? 0f : phoneWidth, aaWidth = overlayWidth - phoneWidth;
        float aaHeight = Math.min(HEIGHT - HEADER_HEIGHT, aaWidth / aaAspect);
        float buttonTop = BUTTON_MARGIN, buttonHeight = HEADER_HEIGHT - 2 * BUTTON_MARGIN;
        float outer = phoneRight ? aaLeft + BUTTON_MARGIN : aaLeft + aaWidth - BUTTON_MARGIN - BUTTON_WIDTH;
        float inner = phoneRight ? aaLeft + aaWidth - BUTTON_MARGIN - BUTTON_WIDTH : aaLeft + BUTTON_MARGIN;
        return new TaxiLayout(phoneRight,
                new TaxiGeometry(phoneRight ? overlayWidth - phoneWidth : 0f, (HEIGHT - phoneHeight) / 2, phoneWidth, phoneHeight),
                new TaxiGeometry(aaLeft, HEADER_HEIGHT, aaWidth, aaHeight),
                new TaxiGeometry(aaLeft, 0f, aaWidth, HEADER_HEIGHT),
                new TaxiGeometry(outer, buttonTop, BUTTON_WIDTH, buttonHeight),
                new TaxiGeometry(inner, buttonTop, BUTTON_WIDTH, buttonHeight));
    }
}

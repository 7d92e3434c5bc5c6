/*
 * Turns a requested video width, height and frame rate into a fixed Android Auto source mode, a
 * density and a centered content rectangle. The public of overloads validate the profile and
 * dimensions before the private constructor picks a source size, scales density and fits the
 * content into the source by aspect ratio. Instances are immutable, and touchX and touchY map view
 * touch points into content pixels.
 */
package com.elnodor.car;

/**
 * Derives the Android Auto source mode and centers the selected Android canvas
 * inside it, preserving the canvas aspect ratio.
 */
public final class DisplayGeometry {
    public final int sourceWidth;
    public final int sourceHeight;
    public final int resolutionEnum;
    public final int contentWidth;
    public final int contentHeight;
    public final int marginWidth;
    public final int marginHeight;
    public final int width;
    public final int height;
    public final int dpi;
    public final int fps;

    private DisplayGeometry(int width, int height, int fps,
                            int styleVideoProfile, int dpiBase) {
        int profile;
        if (styleVideoProfile != 0) {
            profile = styleVideoProfile; // explicit profile wins over auto-detection
        } else if (width <= 1280 && height <= 800
                && (long) width * height <= 1_100_000L) {
            profile = 720;
        } else if (width <= 1920 && height <= 1080
                && (long) width * height <= 2_300_000L) {
            profile = 1080;
        } else if (width <= 2560 && height <= 1440
                && (long) width * height <= 4_000_000L) {
            profile = 1440;
        } else {
            profile = 2160;
        }
        int[] source = profileSize(profile);
        this.sourceWidth = source[0];
        this.sourceHeight = source[1];
        this.resolutionEnum = source[2];
        int sourceShortEdge = Math.min(this.sourceWidth, this.sourceHeight);
        // Density scales with the source short edge relative to 720p,
        // clamped to the 80-640 range.
        int dpi = Math.round(dpiBase * sourceShortEdge / 720f);
        this.dpi = Math.max(80, Math.min(640, dpi));

        this.width = width;
        this.height = height;
        // A non-positive rate becomes 30, then the result is clamped to 10-30, so 60 gives 30 and
        // 5 gives 10.
        this.fps = Math.max(10, Math.min(30,
                fps > 0 ? fps : 30));
        double sourceAspect = this.sourceWidth / (double) this.sourceHeight;
        double contentAspect = width / (double) height;
        if (contentAspect < sourceAspect) {
            // Less wide than the source canvas: keep full height, pillarbox.
            this.contentHeight = this.sourceHeight;
            // Rounding half the width and doubling keeps it even; 1080x1920 in a 1280x720 source
            // gives round(720*0.5625/2)*2 = 406, leaving an 874-pixel margin.
            int even = (int) Math.round(this.contentHeight * contentAspect / 2.0) * 2;
            this.contentWidth = Math.max(2, Math.min(this.sourceWidth, even));
        } else {
            // Same shape or wider: keep full width, letterbox.
            this.contentWidth = this.sourceWidth;
            // For 2560x1080 in a 1280x720 source, 1280/2.370 = 540, so 180 rows become margin.
            int even = (int) Math.round(this.contentWidth / contentAspect / 2.0) * 2;
            this.contentHeight = Math.max(2, Math.min(this.sourceHeight, even));
        }
        this.marginWidth = this.sourceWidth - this.contentWidth;
        this.marginHeight = this.sourceHeight - this.contentHeight;
    }

    public static DisplayGeometry of(int width, int height, int fps) {
        return of(width, height, fps, 720);
    }

    public static DisplayGeometry of(int width, int height, int fps,
                                     int styleVideoProfile) {
        return of(width, height, fps, styleVideoProfile, 160);
    }

    public static DisplayGeometry of(int width, int height, int fps,
                                     int styleVideoProfile, int dpiBase) {
        // Only 0 and the five sizes profileSize knows are accepted, so the constructor's
        // profileSize call does not throw for these.
        switch (styleVideoProfile) {
            case 0:
            case 480:
            case 720:
            case 1080:
            case 1440:
            case 2160:
                break;
            default:
                throw new IllegalArgumentException("Unknown AA profile");
        }
        double aspect = width / (double) height;
        // Rejects sizes below 160x120, any edge above 4096, more than 8,388,608 pixels, or an
        // aspect outside 1:4 to 4:1.
        boolean unsafe = width < 160 || height < 120
                || width > 4096 || height > 4096
                || (long) width * height > 8_388_608L
                || aspect < 0.25 || aspect > 4.0;
        if (unsafe) {
            throw new IllegalArgumentException("Unsupported CarLife video dimensions: "
                    + width + "x" + height);
        }
        return new DisplayGeometry(width, height, fps, styleVideoProfile, dpiBase);
    }

    /** Source width, height and resolution enum for a video profile. */
    public static int[] profileSize(int styleVideoProfile) {
        switch (styleVideoProfile) {
            case 480: return new int[]{800, 480, 1};
            case 720: return new int[]{1280, 720, 2};
            case 1080: return new int[]{1920, 1080, 3};
            case 1440: return new int[]{2560, 1440, 4};
            case 2160: return new int[]{3840, 2160, 5};
            default: throw new IllegalArgumentException("Unknown AA profile");
        }
    }

    /**
     * Gives a 1280x720 content area at 30 fps in the 720 source with density 160 and no margins.
     */
    public static DisplayGeometry fallback() {
        return of(1280, 720, 30);
    }

    public int touchX(float x, float viewWidth) {
        return coordinate(x, viewWidth, contentWidth);
    }

    public int touchY(float y, float viewHeight) {
        return coordinate(y, viewHeight, contentHeight);
    }

    /**
     * Scales a view coordinate to content pixels and clamps it to 0..limit-1; for example x 540 in
     * a 1080-wide view with 406 content pixels gives 203. Non-finite input or a non-positive
     * length yields 0.
     */
    private static int coordinate(float value, float length, int limit) {
        if (Float.isNaN(value) || Float.isInfinite(value)
                || Float.isNaN(length) || Float.isInfinite(length) || length <= 0f) {
            return 0;
        }
        return Math.max(0, Math.min(limit - 1, Math.round(value * limit / length)));
    }
}

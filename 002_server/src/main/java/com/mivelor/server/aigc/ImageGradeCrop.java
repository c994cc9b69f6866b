package com.mivelor.server.aigc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A crop in normalized image coordinates (0..1 of width and height) with the role it plays
 * (for example "skin", "sky" or "generic").
 */
public record ImageGradeCrop(double x, double y, double width, double height, String role) {

    /** The same area in whole pixels, at least one pixel wide and high and inside the image. */
    public record PixelRect(int x, int y, int width, int height) {
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("x", x);
            map.put("y", y);
            map.put("width", width);
            map.put("height", height);
            return map;
        }
    }

    public ImageGradeCrop {
        // The negated form also rejects NaN, since every comparison with NaN is false. The 1e-9
        // slack lets the right and bottom edges round a little past 1 and still pass.
        if (!(x >= 0 && y >= 0 && width > 0 && height > 0 && x + width <= 1 + 1e-9 && y + height <= 1 + 1e-9)) {
            throw new IllegalArgumentException("crop_invalid");
        }
        // A null or blank role becomes "generic", so role is never null after construction.
        role = role == null || role.isBlank() ? "generic" : role;
    }

    public PixelRect pixels(int imageWidth, int imageHeight) {
        // Floors the start and caps it at the last pixel, so a crop starting at the far edge still
        // lands inside. Example: x=0.25, width=0.5 on a 101-pixel-wide image gives
        // left=floor(25.25)=25 and right=ceil(75.75)=76, a width of 51.
        int left = Math.min(imageWidth - 1, (int) Math.floor(x * imageWidth));
        int top = Math.min(imageHeight - 1, (int) Math.floor(y * imageHeight));
        // Forcing right to be at least left+1 keeps a tiny crop one pixel wide. Capping at
        // imageWidth keeps it inside the image.
        int right = Math.max(left + 1, Math.min(imageWidth, (int) Math.ceil((x + width) * imageWidth)));
        int bottom = Math.max(top + 1, Math.min(imageHeight, (int) Math.ceil((y + height) * imageHeight)));
        return new PixelRect(left, top, right - left, bottom - top);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("x", x);
        map.put("y", y);
        map.put("width", width);
        map.put("height", height);
        map.put("role", role);
        return map;
    }
}

package org.example;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class IconComparer {
    // Pixels of the known tools' icons. Those icons are not at hand: each array is a placeholder,
    // a blank 32x32 image of transparent (0) pixels, to be replaced by the real icon's pixels.
    public static final int[] GEO_RGB_ARRAY = new int[32 * 32];
    public static final int[] JINGLING_RGB_ARRAY = new int[32 * 32];
    public static final int[] JINGLING_6_RGB_ARRAY = new int[32 * 32];
    public static final int[] GO_RGB_ARRAY = new int[32 * 32];

    public static boolean compareImages(File iconFile, int[] rgbArray) throws IOException {
        BufferedImage image = ImageIO.read(iconFile);
        if (image == null) {
            return false;
        }
        int width = image.getWidth();
        return Arrays.equals(image.getRGB(0, 0, width, image.getHeight(), null, 0, width), rgbArray);
    }
}

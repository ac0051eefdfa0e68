package environment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The arena: its size in cells and the bitmap, indexed [x][y], that sensing reads.
 */
public class Environment implements Serializable {

	private int sizeX;
	private int sizeY;
	/**
	 * Null until the simulator sets it.
	 */
	private byte[][] bitmap;

	public Environment(int sizeX, int sizeY) {
		this.sizeX = sizeX;
		this.sizeY = sizeY;
	}

	public int getSizeX() {
		return sizeX;
	}

	public int getSizeY() {
		return sizeY;
	}

	public byte[][] getBitmap() {
		return bitmap;
	}

	public void setBitmap(byte[][] bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Fills the whole bitmap with color.
	 */
	public void draw(byte color) {
		for (byte[] column : bitmap)
			Arrays.fill(column, color);
	}

	/**
	 * Writes the bitmap as a BMP image, one pixel a cell, with gray level color & 0xFF.
	 */
	public void saveToBitmapFile(String fileName) {
		BufferedImage image = new BufferedImage(sizeX, sizeY, BufferedImage.TYPE_INT_RGB);
		for (int x=0; x<sizeX; x++) {
			for (int y=0; y<sizeY; y++) {
				int gray = bitmap[x][y] & 0xFF;
				image.setRGB(x, y, (gray << 16) | (gray << 8) | gray);
			}
		}

		try {
			ImageIO.write(image, "bmp", new File(fileName));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

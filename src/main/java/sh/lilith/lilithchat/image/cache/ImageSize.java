package sh.lilith.lilithchat.image.cache;

/**
 * A width and height in pixels. toString() gives "_WxH", the form upload paths and cache keys
 * carry (AppUtils2.parseImageSize reads it back).
 */
public class ImageSize {
	public int width;
	public int height;

	public ImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return "_" + width + "x" + height;
	}
}

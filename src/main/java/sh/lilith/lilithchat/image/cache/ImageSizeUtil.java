package sh.lilith.lilithchat.image.cache;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public class ImageSizeUtil {
	private static ImageSize cachedScreenSize;

	/**
	 * Each side uses the first positive value: layout param, current size, measured size, then
	 * screen size.
	 */
	public static ImageSize getTargetSize(View view) {
		int width = 0;
		int height = 0;

		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			width = params.width > 0 ? params.width : view.getWidth(); // Layout width, else actual width
			height = params.height > 0 ? params.height : view.getHeight(); // Layout height, else actual height
		}
		if (width <= 0)
			width = view.getMeasuredWidth(); // Get measured width
		if (height <= 0)
			height = view.getMeasuredHeight(); // Get measured height

		ImageSize screenSize = getScreenSize(view.getContext());
		if (width <= 0)
			width = screenSize.width; // Screen width (default)
		if (height <= 0)
			height = screenSize.height; // Screen height (default)

		return new ImageSize(width, height);
	}

	/**
	 * Null unless both sides are known from layout params or current size; no measured or screen
	 * fallback.
	 */
	public static ImageSize getExplicitSize(View view) {
		int width = 0;
		int height = 0;

		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			width = params.width > 0 ? params.width : view.getWidth(); // Layout width, else actual width
			height = params.height > 0 ? params.height : view.getHeight(); // Layout height, else actual height
		}

		if (width > 0 && height > 0) {
			return new ImageSize(width, height);
		} else {
			return null;
		}
	}

	public static ImageSize getScreenSize(Context context) {
		// Computed once from the first context and never refreshed, so later rotation is not
		// reflected.
		if (cachedScreenSize == null) {
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			int width = displayMetrics.widthPixels;
			int height = displayMetrics.heightPixels;
			cachedScreenSize = new ImageSize(width, height);
		}
		return cachedScreenSize;
	}

	/**
	 * 根据图片原始尺寸和当前ImageView尺寸，计算缩放尺寸(inSampleSize)
	 * 
	 * @param curWidth
	 *            图片原始宽度
	 * @param curHeight
	 *            图片原始高度
	 * @param width
	 *            目标宽度
	 * @param height
	 *            目标高度
	 * @return
	 */
	public static int calculateInSampleSize(int curWidth, int curHeight, int width, int height) {
		// Example: 2000x1000 into 500x500 gives ratios 4 and 2, so 2. The result need not be a
		// power of two and can be 0: 1000x100 into 100x1000 gives min(10, 0) = 0.
		int inSampleSize = 1;

		if (curHeight > height || curWidth > width) {
			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) curHeight / (float) height);
			final int widthRatio = Math.round((float) curWidth / (float) width);

			// Choose the smallest ratio as inSampleSize value
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

}

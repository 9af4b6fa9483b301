package sh.lilith.lilithchat.lib.emotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * An emotion collection
 */
public class EmotionPack implements Cloneable {

	/**
	 * package id
	 */
	public int id = -1;

	/**
	 * Number of rows per page
	 */
	public int rows;

	/**
	 * Number of columns per page
	 */
	public int columns;

	/**
	 * Horizontal spacing
	 */
	public int hSpacing;

	/**
	 * Vertical spacing
	 */
	public int vSpacing;

	/**
	 * Column width
	 */
	public int columnWidth;

	/**
	 * Content padding
	 */
	public int gridPadding;

	/**
	 * Left content area distance
	 */
	public int insetLeft;

	/**
	 * Right content area distance
	 */
	public int insetRight;

	/**
	 * Top content area distance
	 */
	public int insetTop;

	/**
	 * Lower content area distance
	 */
	public int insetBottom;

	/**
	 * Image height
	 */
	public int imageHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

	/**
	 * Show delete button
	 */
	public boolean hasDeleteButton;

	/**
	 * the emotion bitmap item can append to the current input pane or not
	 */
	public boolean canAppendToInputBox;

	/**
	 * type of emotion pack
	 */
	public enum PackKind {
		/** emoji */
		EMOJI,
		/** big emoticons */
		BIG,
		/** game emoticon packs described by a package.json */
		GAME,
	}
	private PackKind coverItem;

	/**
	 * location of emotion pack
	 */
	public enum Source2 {
		/** place it inside assets directory */
		ASSETS,
		/** place it in current application ctx.getFilesDir() */
		INTERNAL_FILE,
		/**
		 * place it in external directory:
		 * <code>ctx.getExternalFilesDir(null)</code> a compoents will check on
		 * <code>Environment.MEDIA_MOUNTED</code> before using it
		 */
		EXTERNAL_FILE,
	}
	private Source2 type;



	/** path of the location of the package */
	private String dir;

	public String cover;
	public String coverUrl;
	public String downloadUrl;
	public String label;
	public String name;
	public int version;
	private EmotionItem coverItem2;
	private BitmapFactory.Options decodeOptions;
	private List<EmotionItem> items = new ArrayList<EmotionItem>();

	public EmotionPack(Source2 type, String dir, PackKind coverItem) {
		super();
		this.type = type;
		this.coverItem = coverItem;
		// dir always ends with "/" so that getDir() + path joins directly, e.g.
		// "llh_chat_emotion/0" becomes "llh_chat_emotion/0/".
		if (dir.endsWith("/")) {
			this.dir = dir;
		} else {
			this.dir = dir + "/";
		}
		initDecodeOptions();
	}

	/**
	 * RGB_565 uses half the memory of ARGB_8888 but drops alpha. inInputShareable is set true only
	 * below API 17.
	 */
	private void initDecodeOptions() {
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		decodeOptions.inPurgeable = false;
		if (Build.VERSION.SDK_INT < 17) {
			decodeOptions.inInputShareable = true;
		} else {
			decodeOptions.inInputShareable = false;
		}
	}

	public void addItem(EmotionItem item) {
		items.add(item);
	}

	public void setCoverItem2(EmotionItem coverItem2) {
		this.coverItem2 = coverItem2;
	}

	public List<EmotionItem> getItems() {
		return items;
	}

	/**
	 * Get the total page
	 */
	public int getPageCount() {
		// With a delete button, each page gives up one cell, so the count is redone with one extra
		// cell per page. Example: 3x7 = 21 per page and 41 items gives 2 pages; 41 + 2 = 43 then
		// needs 3 pages.
		int count = getItemCount();
		int pages = pagesFor(count);
		if (count > 0 && hasDeleteButton) {
			pages = pagesFor(count + pages);
		}
		return pages;
	}

	/**
	 * Get the number of items per page
	 */
	public int getItemsPerPage() {
		// Must be nonzero, because pagesFor divides by it.
		return rows * columns;
	}

	/**
	 * Get the pack kind
	 */
	public PackKind getCoverItem() {
		return coverItem;
	}

	/**
	 * Get the source type
	 */
	public Source2 getType() {
		return type;
	}

	/**
	 * Get the number of items
	 */
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Get the path of the material package
	 */
	public String getDir() {
		return dir;
	}

	/**
	 * Get the bitmap decode options
	 */
	public BitmapFactory.Options getDecodeOptions() {
		return decodeOptions;
	}

	@Override
	public EmotionPack clone() {
		EmotionPack newPack = null;
		try {
			// super.clone copies every field shallowly. The lines below give the copy its own
			// cover item, decode options and item list, but the EmotionItem objects in the list
			// are shared and still point at the original pack. The cover copy's pack is also the
			// original pack, and its url is not copied.
			newPack = (EmotionPack) super.clone();
			newPack.type = this.type;
			newPack.coverItem2 = new EmotionItem();
			newPack.coverItem2.tag = coverItem2.tag;
			newPack.coverItem2.path = coverItem2.path;
			newPack.coverItem2.bitmap = coverItem2.bitmap;
			newPack.coverItem2.pack = coverItem2.pack;
			newPack.initDecodeOptions();
			newPack.items = new ArrayList<EmotionItem>();
			newPack.items.addAll(items);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return newPack;
	}

	private int pagesFor(int count) {
		int rowsPerPage = getItemsPerPage();
		int pageCount = count / rowsPerPage;
		if (count % rowsPerPage > 0) {
			pageCount++;
		}
		return pageCount;
	}

	/**
	 * Find an item by its image path
	 */
	public EmotionItem findByPath(String path) {
		if (!TextUtils.isEmpty(path)) {
			for (EmotionItem item : items) {
				// Returns the first item whose path matches. An empty or null path always returns
				// null.
				if (item.path.equals(path)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Reading the cover bitmap
	 */
	public Bitmap loadCoverBitmap(Context context) {
		// Uses the default density of 240.
		return coverItem2.loadBitmap(context);
	}

	/**
	 * Find an item by its tag
	 */
	public EmotionItem findByTag(String tag) {
		if (!TextUtils.isEmpty(tag)) {
			for (EmotionItem item : items) {
				if (item.tag.equals(tag)) {
					return item;
				}
			}
		}
		return null;
	}
	
}

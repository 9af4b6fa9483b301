/*
 * Loads emotion packs in the background and turns emotion tags in chat text into image spans. init
 * queues one task that loads two fixed config.ini packs, then one package.json pack for each name
 * listed in the assets emotion config. loadPack picks a reader by source, parses text or JSON by
 * pack kind, and keeps a pack only if it has an id and at least one item. Kept packs are stored
 * both in an id-keyed SparseArray, guarded by its own lock, and in a copy-on-write list. The span
 * methods read tags only from pack 0.
 */
package sh.lilith.lilithchat.lib.emotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.JsonReader;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.core.log.AppLogger;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.AppUtils2;
import sh.lilith.lilithchat.lib.util.IoUtils;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.sdk.StringResources;

public class EmotionManager {

	private Context context;
	/**
	 * Read through getPackById and written in loadPack, both locked on this array; a later pack
	 * with the same id replaces the earlier entry.
	 */
	private SparseArray<EmotionPack> packsById = new SparseArray<EmotionPack>();
	/**
	 * Copy-on-write so callers of getPacks can iterate while the loader thread appends; a repeated
	 * id still adds a second entry here.
	 */
	private List<EmotionPack> packs = new CopyOnWriteArrayList<EmotionPack>();
	private static volatile EmotionManager instance;

	private EmotionManager(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Double-checked locking on the volatile field builds one instance on the first call, taking
	 * whatever context LilithChatInternal returns at that moment.
	 */
	public static EmotionManager getInstance() {
		if (instance == null) {
			synchronized (EmotionManager.class) {
				if (instance == null) {
					instance = new EmotionManager(LilithChatInternal.getContext());
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the strings of the JSON array in llh_chat_emotion/llh_emotion_config.json, or an
	 * empty list when that asset is absent; on an IO error, the names read so far are returned.
	 */
	private ArrayList<String> readPackNames() {
		ArrayList<String> packNames = new ArrayList<>();
		String configFile = "llh_emotion_config.json";
		String filePath = "llh_chat_emotion" + "/" + configFile;
		String internalName = "llh_chat_emotion";
		JsonReader reader = null;
		try {
			String[] fileList = context.getAssets().list(internalName);
			if (fileList == null || fileList.length == 0 || !Arrays.asList(fileList).contains(configFile)) {
				return packNames;
			}
			reader = new JsonReader(new InputStreamReader(context.getAssets().open(filePath)));
			reader.beginArray();
			while (reader.hasNext()) {
				String name = reader.nextString();
				packNames.add(name);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IoUtils.closeQuietly(reader);
		}
		return packNames;
	}

	/**
	 * Returns at once; packs show up in getPacks and the lookups only as the task adds them, so
	 * early callers may see none or only some.
	 */
	public void init() {
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// configure pack
				loadPack(EmotionPack.Source2.ASSETS, "llh_chat_emotion/0/config.ini", EmotionPack.PackKind.EMOJI);
				loadPack(EmotionPack.Source2.ASSETS, "llh_chat_emotion/1/config.ini", EmotionPack.PackKind.BIG);
				// game packs listed in the emotion config
				List<String> packNames = readPackNames();
				// Each listed name maps to an assets path, e.g. name "abc" gives
				// llh_chat_emotion/abc/package.json, which is loaded as a GAME pack.
				for (int i = 0; i < packNames.size(); i++) {
					String packName = packNames.get(i);
					loadPack(EmotionPack.Source2.ASSETS, "llh_chat_emotion" + "/" + packName + "/" + "package.json", EmotionPack.PackKind.GAME);
				}
				AppLogger.info("emotion packs initialized.");
			}
		});

	}

	public List<EmotionPack> getPacks() {
		return packs;
	}

	private EmotionPack getPackById(int packId) {
		synchronized (packsById) {
			return packsById.get(packId);
		}
	}

	/**
	 * Returns null while the pack is not loaded, or when it has no item with that path.
	 */
	public EmotionItem findItemByPath(int packId, String path) {
		EmotionPack pack = getPackById(packId);
		if (pack != null) {
			return pack.findByPath(path);
		}
		return null;
	}

	public EmotionItem findItemByTag(int packId, String tag) {
		EmotionPack pack = getPackById(packId);
		if (pack != null) {
			return pack.findByTag(tag);
		}
		return null;
	}

	/**
	 * Game packs get a fixed 2 by 3 grid, with dp sizes converted to pixels, no delete button and
	 * no input-box append, before any JSON fields are read.
	 */
	private void parseJsonPack(EmotionPack curPack, BufferedReader br) throws IOException, JSONException {
		curPack.rows = 2;
		curPack.columns = 3;
		curPack.hSpacing = AppUtils2.dpToPx(context, 4.0f);
		curPack.vSpacing = AppUtils2.dpToPx(context, 4.0f);
		curPack.columnWidth = AppUtils2.dpToPx(context, 72.0f);
		curPack.gridPadding = AppUtils2.dpToPx(context, 4.0f);
		curPack.insetLeft = AppUtils2.dpToPx(context, 12.0f);
		curPack.insetRight = AppUtils2.dpToPx(context, 12.0f);
		curPack.insetTop = AppUtils2.dpToPx(context, 20.0f);
		curPack.insetBottom = AppUtils2.dpToPx(context, 12.0f);
		curPack.imageHeight = AppUtils2.dpToPx(context, 84.0f);
		curPack.hasDeleteButton = false;
		curPack.canAppendToInputBox = false;

		String protoVersion = SdkSettings.getInstance().getProtoVersion();
		String line;
		StringBuffer jsString = new StringBuffer();
		while ((line = br.readLine()) != null) {
			jsString.append(line);
		}
		JSONObject js = new JSONObject(jsString.toString());
		curPack.id = js.getInt("id");
		if (js.has("name")) {
			curPack.name = js.getString("name");
		}
		// A key suffixed with the SDK proto version wins, e.g. version "2" uses cover_2 when
		// present and cover otherwise; a missing id or cover throws to loadPack, which drops the
		// pack.
		if (protoVersion != null && protoVersion.length() > 0 && js.has("cover_" + protoVersion)) {
			curPack.cover = js.getString("cover_" + protoVersion);
		} else {
			curPack.cover = js.getString("cover");
		}
		if (js.has("cover_url")) {
			curPack.coverUrl = js.getString("cover_url");
		}
		if (js.has("download_url")) {
			curPack.downloadUrl = js.getString("download_url");
		}
		if (js.has("version")) {
			curPack.version = js.getInt("version");
		}
		EmotionItem coverItem = new EmotionItem(curPack, curPack.name, curPack.cover, curPack.coverUrl);
		curPack.setCoverItem2(coverItem);
		JSONArray images = null;
		JSONArray urls = null;
		// emoji item tag
		String stickerTitle = null;
		// Missing images or URLs arrays are swallowed here, leaving the pack with no items, so
		// loadPack then rejects it.
		try {
			stickerTitle = StringResources.getString("conversation_sub_title_sticker");
			if (protoVersion != null && protoVersion.length() > 0 && js.has("images_" + protoVersion)) {
				images = js.getJSONArray("images_" + protoVersion);
			} else {
				images = js.getJSONArray("images");
			}
			if (protoVersion != null && protoVersion.length() > 0 && js.has("URLs_" + protoVersion)) {
				urls = js.getJSONArray("URLs_" + protoVersion);
			} else {
				urls = js.getJSONArray("URLs");
			}
		} catch (JSONException e) {
			//when exception occurs, nothing we can do
		}
		// Images and URLs are paired by index only when both are non-empty and equal in length;
		// every item gets the sticker title as its tag.
		if (images != null && urls != null && images.length() > 0 && urls.length() > 0 && images.length() == urls.length()) {
			for (int i = 0; i < images.length(); i++) {
				curPack.addItem(new EmotionItem(curPack, stickerTitle, images.getString(i), urls.getString(i)));
			}
		}



	}


	/**
	 * path is relative to the assets root, the files dir or the external files dir, depending on
	 * type; a missing file or unmounted storage returns without a log.
	 */
	public void loadPack(EmotionPack.Source2 type, String path, EmotionPack.PackKind packKind) {
		BufferedReader reader = null;
		try {
			switch (type) {
				case ASSETS:
					reader = new BufferedReader(new InputStreamReader(context
							.getAssets().open(path)));
					break;
				case INTERNAL_FILE:
					File file = new File(context.getFilesDir(), path);
					if (file.isFile()) {
						reader = new BufferedReader(new InputStreamReader(
								new FileInputStream(file)));
					}
					break;
				case EXTERNAL_FILE:
					File externalFilesDir = context.getExternalFilesDir(null);
					if (externalFilesDir != null
							&& Environment.MEDIA_MOUNTED.equals(Environment
							.getExternalStorageState())) {
						file = new File(externalFilesDir, path);
						if (file.isFile()) {
							reader = new BufferedReader(new InputStreamReader(
									new FileInputStream(file)));
						}
					}
					break;
			}
			if (reader == null) {
				return;
			}
			// The pack directory is the path up to and including its last slash, e.g.
			// llh_chat_emotion/0/config.ini gives llh_chat_emotion/0/, which EmotionItem prefixes
			// to each image path.
			int pathIndex = path.lastIndexOf('/');
			String dir = "";
			if (pathIndex != -1) {
				dir = path.substring(0, pathIndex + 1);
			}
			EmotionPack curPack = new EmotionPack(type, dir, packKind);
			if (packKind == EmotionPack.PackKind.GAME) {
				parseJsonPack(curPack, reader);
			} else {
				parseTextPack(curPack, reader);
			}
			// id stays -1 unless the file sets it, so a pack with no id or no items is only
			// logged.
			if (curPack.id != -1 && curPack.getItemCount() > 0) {
				synchronized (packsById) {
					packsById.put(curPack.id, curPack);
				}
				packs.add(curPack);
				AppLogger.info("added EmotionPack: %d, %d", curPack.id, curPack.getItemCount());
			} else {
				AppLogger.error("failed to initialize EmotionPack: %d, %d", curPack.id, curPack.getItemCount());
			}
		} catch (Exception e) {
			AppLogger.error("failed to initialize EmotionPack.");
			e.printStackTrace();
		} finally {
			IoUtils.closeQuietly(reader);
		}
	}

	/**
	 * Blank lines and lines starting with # are skipped. Key=value lines before the first line
	 * starting with === set the id, grid, sizes in dp, flags (1 means true) and the cover. After
	 * that line, each tag=path line adds an item.
	 */
	private void parseTextPack(EmotionPack curPack, BufferedReader br)
			throws IOException {
		String line;
		boolean pastHeader = false;
		while ((line = br.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			if (!pastHeader && line.startsWith("===")) {
				pastHeader = true;
				continue;
			}
			// A line must split into exactly two parts, e.g. "[smile]=s.png" gives tag [smile] and
			// path s.png; other lines are skipped.
			String parts[] = line.split("=");
			if (parts.length != 2) {
				continue;
			}
			if (!pastHeader) {
				if ("config_emotion_pack_id".equals(parts[0])) {
					// A non-numeric value throws NumberFormatException, which loadPack catches,
					// dropping the whole pack.
					curPack.id = Integer.parseInt(parts[1]);
				} else if ("config_rows".equals(parts[0])) {
					curPack.rows = Integer.parseInt(parts[1]);
				} else if ("config_columns".equals(parts[0])) {
					curPack.columns = Integer.parseInt(parts[1]);
				} else if ("config_hspacing".equals(parts[0])) {
					curPack.hSpacing = AppUtils2.dpToPx(context,
							Integer.parseInt(parts[1]));
				} else if ("config_vspacing".equals(parts[0])) {
					curPack.vSpacing = AppUtils2.dpToPx(context,
							Integer.parseInt(parts[1]));
				} else if ("config_column_width".equals(parts[0])) {
					curPack.columnWidth = AppUtils2.dpToPx(context,
							Integer.parseInt(parts[1]));
				} else if ("config_grid_padding".equals(parts[0])) {
					curPack.gridPadding = AppUtils2.dpToPx(context,
							Integer.parseInt(parts[1]));
				} else if ("config_inset_left".equals(parts[0])) {
					curPack.insetLeft = AppUtils2.dpToPx(context,
							Integer.parseInt(parts[1]));
				} else if ("config_inset_right".equals(parts[0])) {
					curPack.insetRight = AppUtils2.dpToPx(context,
							Integer.parseInt(parts[1]));
				} else if ("config_inset_top".equals(parts[0])) {
					curPack.insetTop = AppUtils2.dpToPx(context,
							Integer.parseInt(parts[1]));
				} else if ("config_inset_bottom".equals(parts[0])) {
					curPack.insetBottom = AppUtils2.dpToPx(context,
							Integer.parseInt(parts[1]));
				} else if ("config_image_height".equals(parts[0])) {
					curPack.imageHeight = AppUtils2.dpToPx(context,
							Integer.parseInt(parts[1]));
				} else if ("config_has_delete_button".equals(parts[0])) {
					curPack.hasDeleteButton = (Integer.parseInt(parts[1]) == 1);
				} else if ("config_can_append_to_input_box".equals(parts[0])) {
					curPack.canAppendToInputBox = (Integer.parseInt(parts[1]) == 1);
				} else if ("config_emotion_thumbnail".equals(parts[0])) {
					String imagePath = parts[1];
					EmotionItem item = new EmotionItem(curPack, null, imagePath);
					curPack.setCoverItem2(item);
				}
			} else {
				curPack.addItem(new EmotionItem(curPack, parts[0], parts[1]));
			}
		}
	}

	/**
	 * Matches a bracketed run of word characters such as [smile]; it only gates the per-tag
	 * search, which then looks for each item's exact tag.
	 */
	private static final Pattern tagPattern = Pattern.compile("\\[\\w+\\]");

	/**
	 * Sets spans on text in place for tags lying wholly between start and end, using density 360;
	 * a tag whose bitmap fails to load stops the search for that tag only.
	 */
	public CharSequence applySpans(Spannable text, int start, int end) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		Matcher matcher = tagPattern
				.matcher(text);
		if (!matcher.find()) {
			return text;
		}
		EmotionPack pack = getPackById(0);
		if (pack == null || pack.getItemCount() == 0) {
			return text;
		}
		String s = text.toString();
		for (EmotionItem item : pack.getItems()) {
			int offset = start;
			for (;;) {
				// E.g. for text "hi [a][a]", tag [a] and start 0, matches are found at 3 and then
				// 6, offset moves to 6 and then 9, and the next search returns -1.
				int pos = s.indexOf(item.tag, offset);
				if (pos == -1 || pos + item.tag.length() > end) {
					break;
				}
				Bitmap bitmap = item.loadBitmap(context, 360);
				if (bitmap == null) {
					break;
				}
				ImageSpan span = new ImageSpan(context, bitmap);
				text.setSpan(span, pos, pos + item.tag.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				offset = pos + item.tag.length();
			}
		}
		return text;
	}

	public CharSequence applyEmotions(CharSequence text) {
		return applyEmotions(text, 360);
	}

	/**
	 * Searches the whole text. A Spannable input is changed in place, while a String or other
	 * CharSequence is copied into a SpannableString only when the first span is set, so text
	 * without matches comes back unchanged.
	 */
	public CharSequence applyEmotions(CharSequence text, int targetDensity) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		Matcher matcher = tagPattern
				.matcher(text);
		if (!matcher.find()) {
			return text;
		}
		EmotionPack pack = getPackById(0);
		if (pack == null || pack.getItemCount() == 0) {
			return text;
		}
		Spannable spanText = null;
		String s;
		if (text instanceof String) {
			s = (String) text;
		} else if (text instanceof Spannable) {
			spanText = (Spannable) text;
			s = null;
		} else {
			s = null;
		}
		if (s == null) {
			s = text.toString();
		}
		for (EmotionItem item : pack.getItems()) {
			int offset = 0;
			for (;;) {
				int pos = s.indexOf(item.tag, offset);
				if (pos == -1) {
					break;
				}
				Bitmap bitmap = item.loadBitmap(context, targetDensity);
				if (bitmap == null) {
					break;
				}
				ImageSpan span = new ImageSpan(context, bitmap);
				if (spanText == null) {
					spanText = new SpannableString(text);
				}
				spanText.setSpan(span, pos, pos + item.tag.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				offset = pos + item.tag.length();
			}
		}
		return spanText != null ? spanText : text;
	}
}

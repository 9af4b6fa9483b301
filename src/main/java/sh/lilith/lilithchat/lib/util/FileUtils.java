/*
 * Resolves app storage directories, builds temporary image paths, and copies, moves and deletes
 * files by path. Content URIs can be copied into the cache directory so later code gets a plain
 * file path. Directory helpers create missing folders on demand, and byte copying uses fixed-size
 * buffers with streams closed through IoUtils.closeQuietly.
 */
package sh.lilith.lilithchat.lib.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * 通用文件工具类
 */
public class FileUtils {

    private static final Random random = new Random();

    /**
     * 取外部存储状态
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 创建目录，返回File对象
     */
    private static File ensureDirectory(String dirPath) {
        // The mkdirs result is ignored, so the returned File may not exist if creation fails.
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        return dirFile;
    }

    public static File getAppSubDir(Context context, String subDir) {

        String rawPath;
        // Prefers the app's external files directory when storage is mounted and that directory is
        // available, otherwise the internal files directory; subDir "tmp" gives <filesDir>/tmp.
        if (isExternalStorageMounted() && context.getExternalFilesDir(null) != null) {

            rawPath = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + subDir;
        } else {
            rawPath = context.getFilesDir().getAbsolutePath() + File.separator + subDir;
        }

        return ensureDirectory(rawPath);
    }

    public static String createTempImagePath(Context context) {
        // Combines a random number below 10,000,000 with the current millis, giving
        // tmp_<random>_<millis>.imgcap inside getTempDir, so calls in the same millisecond still
        // differ in most cases.
        return getTempDir(context).getAbsolutePath() + File.separator + "tmp_" + random.nextInt(10000000) + "_" + System.currentTimeMillis() + ".imgcap";
    }

    public static boolean copyFile(String srcFile, String dstFile) {
        FileInputStream in = null;
        FileOutputStream out = null;
        // A missing source returns false before any output file is opened; an existing destination
        // is overwritten.
        if (!new File(srcFile).exists()) {
            return false;
        }
        boolean ok = false;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(dstFile);

            byte[] tmp = new byte[4096];
            int len = -1;
            while ((len = in.read(tmp)) != -1) {
                out.write(tmp, 0, len);
            }
            out.flush();
            ok = true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            // Output is closed first. On an IOException a partly written destination stays on disk
            // and false is returned.
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
        }

        return ok;
    }

    public static boolean moveFile(String srcFile, String dstFile) {
        // The source is deleted only after a full copy, and true is returned even if that delete
        // fails.
        if (copyFile(srcFile,dstFile)) {
            deleteFile(srcFile);
            return true;
        }

        return false;
    }

    public static boolean deleteFile(String srcFile) {
        boolean ok = false;
        File file = new File(srcFile);
        // Directories and missing paths give false without touching anything.
        if (file.exists() && file.isFile()) {
            ok = file.delete();
        } else {
            ok = false;
        }

        return ok;
    }

    public static String resolveContentPath(Context context, String path) {
        if (context == null) return path;

        String newPath = path;
        // The path is copied to the cache only when DeviceInfo.isExternalStorageLegacy is true and
        // the string parses as a content URI. If the copy fails, or in any other case, the
        // original path is returned.
        if (DeviceInfo.isExternalStorageLegacy()) {
            Uri contentUri = null;
            try {
                contentUri = Uri.parse(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (contentUri!=null && ContentResolver.SCHEME_CONTENT.equals(contentUri.getScheme())) {
                File cacheFile = FileUtils.copyUriToCache(context, contentUri);
                if (cacheFile != null) {
                    newPath = cacheFile.getAbsolutePath();
                }
            }
        }
        return newPath;
    }

    public static File copyUriToCache(Context context, Uri srcUri){
        File cacheFile = null;
        InputStream in = null;
        OutputStream out = null;
        if(context == null || srcUri == null || TextUtils.isEmpty(srcUri.getPath())){
            return cacheFile;
        }
        String scheme = srcUri.getScheme();
        String path = srcUri.getPath();
        // Empty or file schemes are not copied; the URI's path is wrapped in a File as is.
        if(TextUtils.isEmpty(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)){
            File f = new File(path);
            cacheFile = f;
        } else if(ContentResolver.SCHEME_CONTENT.equals(scheme)){
            try {
                ContentResolver resolver = context.getContentResolver();
                double pseudoRandom = Math.random() + 1;
                // The file name is the current millis plus a value from 1000 to 2000, with the
                // extension taken from the URI's MIME type. Example: Math.random() 0.25 gives 1.25
                // * 1000 = 1250 added.
                long timeId = System.currentTimeMillis() + (long) Math.round(pseudoRandom * 1000);
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(srcUri));
                String fileName = timeId + "." + extension;
                in = resolver.openInputStream(srcUri);
                File cachePath = new File(context.getCacheDir().getAbsolutePath());
                cacheFile = new File(cachePath, fileName);
                out = new FileOutputStream(cacheFile);
                byte[] buffer = new byte[1024 * 4];
                for(int len = 0; (len = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Deletes a partial cache file so that null signals failure.
                if (cacheFile != null) {
                    cacheFile.delete();
                    cacheFile = null;
                }
            } finally {
                IoUtils.closeQuietly(in);
                IoUtils.closeQuietly(out);
            }
        }
        return cacheFile;
    }

	public static File getTempDir(Context context) {
		// getAppSubDir already creates the directory, so this mkdirs does nothing when it exists.
		File file = getAppSubDir(context, "tmp");
		file.mkdirs();
		return file;
	}
}

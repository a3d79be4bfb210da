package com.dravibex.iwop.utils;

import android.content.Context;

import com.dravibex.iwop.ApplicationIWOP;
import com.generallibrary.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * The app's file space and its page-facing URLs. Everything lives under <files dir>/iwop, and a
 * path there is shown to pages as "iwop://" + the relative path, e.g. <root>/temp/a.jpg is
 * iwop://temp/a.jpg. Folders: temp (camera, audio, uploads of the bridge), temp/download, upload
 * (offline task copies), apps/<appId>, bundles/<name>, files (saved files), pic.
 */
public class FileHandler {
    private static final String SCHEME = "iwop://";
    private static final String THUMB_DIR = "__thumb";

    private static String getRootPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "iwop";
    }

    /**
     * The folder under the root, created when missing.
     */
    private static String getDir(Context context, String name) {
        File dir = new File(getRootPath(context), name);
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.e(1, "mkdirs failed:" + dir);
        }
        return dir.getAbsolutePath();
    }

    public static String getTempPath() {
        return getDir(ApplicationIWOP.getContext(), "temp");
    }

    /**
     * Folder for an unpacked bundle with this hash; it is not created here.
     */
    public static String getTempPath(String hash) {
        return getTempPath() + File.separator + "bundle_" + hash;
    }

    public static String getTempDownloadPath(Context context) {
        return getDir(context, "temp" + File.separator + "download");
    }

    /**
     * Deletes everything inside dir and keeps dir.
     */
    public static void clearTempDir(String dir) {
        File[] children = new File(dir).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                clearTempDir(child.getAbsolutePath());
            }
            if (!child.delete()) {
                Logger.i(1, "delete failed:" + child);
            }
        }
    }

    public static String getUploadPath(Context context) {
        return getDir(context, "upload");
    }

    public static String getUploadurlByName(String name) {
        return getUploadPath(ApplicationIWOP.getContext()) + File.separator + name;
    }

    /**
     * Not created here: the folder exists only once the app's package has been unpacked into it.
     */
    public static String getAppsPath(Context context, String appId) {
        return new File(getRootPath(context), "apps" + File.separator + appId).getAbsolutePath();
    }

    /**
     * With a null name, the folder that holds all bundles.
     */
    public static String getBundlesPath(Context context, String name) {
        return getDir(context, name == null ? "bundles" : "bundles" + File.separator + name);
    }

    public static String getFilesPath(Context context) {
        return getDir(context, "files");
    }

    public static String getPicDirPath(Context context) {
        return getDir(context, "pic");
    }

    public static String getThumbnailDir(String dir) {
        return dir + File.separator + THUMB_DIR;
    }

    /**
     * <dir>/__thumb/<name without extension>.jpg for a path or an iwop:// URL, so a copy made with
     * getExtendedFileName keeps finding its thumbnail copied the same way.
     */
    public static String getThumbnailFilePath(String path) {
        File file = new File(fixUrlToPath(path));
        return getThumbnailDir(file.getParent()) + File.separator + StringUtils.removeSuffix(file.getName()) + ".jpg";
    }

    /**
     * Audio files get a wave image as thumbnail.
     */
    public static boolean isFileShouldHaveThumbnail(String path) {
        String ext = getExtensionName(path).toLowerCase();
        return ext.equals("mp3") || ext.equals("wav") || ext.equals("wma");
    }

    public static boolean isFileValid(File file) {
        return file != null && file.exists() && file.canRead();
    }

    public static boolean isFileValid(String path) {
        return path != null && isFileValid(new File(fixUrlToPath(path)));
    }

    /**
     * iwop://x → <root>/x and file://x → x; anything else is taken as a path already.
     */
    public static String fixUrlToPath(String url) {
        if (url == null) {
            return null;
        }
        if (url.startsWith(SCHEME)) {
            return getRootPath(ApplicationIWOP.getContext()) + File.separator + url.substring(SCHEME.length());
        }
        if (url.startsWith("file://")) {
            return url.substring("file://".length());
        }
        return url;
    }

    /**
     * The file's path relative to the temp folder (the name the upload resolves in it), e.g.
     * iwop://temp/a.jpg → a.jpg.
     */
    public static String fixUrlToPath2(String url) {
        String path = fixUrlToPath(url);
        String temp = getTempPath() + File.separator;
        return path != null && path.startsWith(temp) ? path.substring(temp.length()) : path;
    }

    /**
     * <root>/x → iwop://x; a path outside the root is returned as it is.
     */
    public static String fixPathToUrl(String path) {
        if (path == null) {
            return null;
        }
        String root = getRootPath(ApplicationIWOP.getContext()) + File.separator;
        return path.startsWith(root) ? SCHEME + path.substring(root.length()) : path;
    }

    /**
     * Like fixPathToUrl; with isCopyToTemp a file outside the temp folder (album, picker cache) is
     * first copied into it, so the page can upload it by its URL.
     */
    public static String fixPathToUrl3(String path, boolean isCopyToTemp) {
        String temp = getTempPath();
        if (isCopyToTemp && path != null && !path.startsWith(temp + File.separator)) {
            File src = new File(path);
            if (fileCopy(src, temp, src.getName())) {
                path = temp + File.separator + src.getName();
            }
        }
        return fixPathToUrl(path);
    }

    public static boolean fileCopy(File src, String outDir, String newName) {
        File dir = new File(outDir);
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(new File(dir, newName))) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            Logger.e(1, "fileCopy error:" + e);
            return false;
        }
    }

    /**
     * Puts tail before the extension: ("a.jpg", "123") → "a123.jpg".
     */
    public static String getExtendedFileName(String name, String tail) {
        String ext = getExtensionName(name);
        return ext.isEmpty() ? name + tail : StringUtils.removeSuffix(name) + tail + "." + ext;
    }

    /**
     * The text after the last dot of the name, or "".
     */
    public static String getExtensionName(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot > name.lastIndexOf('/') ? name.substring(dot + 1) : "";
    }

    /**
     * The last segment of a path, key or URL.
     */
    public static String getFileName(String urlOrKey) {
        return urlOrKey == null ? null : urlOrKey.substring(urlOrKey.lastIndexOf('/') + 1);
    }

    public static long getFileSize(String path) {
        return new File(fixUrlToPath(path)).length();
    }

    public static String getFileDigest(File file) {
        return getFileDigest(file, "MD5");
    }

    /**
     * Lower-case hex digest (MD5 when no algorithm is given), or null on failure.
     */
    public static String getFileDigest(File file, String algorithm) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm == null || algorithm.isEmpty() ? "MD5" : algorithm);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.e(1, "digest error:" + e);
            return null;
        }
    }

    /**
     * The whole file as text (UTF-8 when charset is null), or null on failure.
     */
    public static String readFile2String(File file, String charset) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString(charset == null ? "UTF-8" : charset);
        } catch (IOException e) {
            Logger.e(1, "read error:" + e);
            return null;
        }
    }

    /**
     * Creates the file and its folders.
     */
    public static boolean createFile2(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try {
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            Logger.e(1, "createFile error:" + e);
            return false;
        }
    }
}

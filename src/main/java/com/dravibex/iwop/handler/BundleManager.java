/*
 * Unpacks zip archives into app, bundle or temporary directories, reports file details, bundle
 * lists and saved-file lists, and deletes files and bundles. Each public operation except fileCopy
 * follows one path: it converts an incoming URL-style path with FileHandler.fixUrlToPath, does the
 * file work, and reports through the SimpleResultCallback2 given to the constructor as a callback
 * id, a WebCallbackBean or null, and a success flag. getFileInfoInBundle depends on
 * unBundleToTemp, which unpacks an archive into a temp directory named by its digest so later
 * lookups can reuse it. sizeOf gives bundle sizes, and isInsideDir keeps in-bundle lookups inside
 * that temp directory. fileCopy returns a ResultBox directly instead of using the callback.
 */
package com.dravibex.iwop.handler;

import android.text.TextUtils;
import android.util.Log;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.db.SimpleResultCallback2;
import com.dravibex.iwop.general.ResultBox;
import com.dravibex.iwop.models.WebCallbackBean;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.utils.FileHandler;
import com.dravibex.iwop.utils.StringUtils;
import com.dravibex.iwop.utils.ZipTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件处理器（打包解包）
 */
public class BundleManager {
	/**
	 * Receives the outcome of every public operation except fileCopy; it is set only by the
	 * constructor.
	 */
	private SimpleResultCallback2 mCallback;

	public BundleManager(SimpleResultCallback2 callback) {
		mCallback = callback;
	}
	/**
	 * 解包文件
	 *
	 * @param path  iwop app path
	 * @param appId 应用ID
	 */
	public void unBundleApp(String path, String appId) {
		// Unzips into the app directory for appId and reports with an empty callback id; the
		// result is the output directory as a URL, sent even when the unzip throws, in which case
		// isOk stays false.
		String pathDir = FileHandler.fixUrlToPath(path);
		File fromFile = new File(pathDir);
		//解包到指定的目录
		String outDir = FileHandler.getAppsPath(ApplicationIWOP.getInstance(), appId);
		File outDirFile = new File(outDir);
		// 执行解压缩
		boolean isOk = false;
		try {
			isOk = ZipTool.unzipFile(fromFile, outDirFile);
			Logger.i(1, "isOk:" + isOk);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String outUrl = FileHandler.fixPathToUrl(outDir);
		mCallback.onResult("", WebCallbackBean.create().res(outUrl), isOk);
	}
	/**
	 * 解包文件
	 *
	 * @param callbackId 回调id
	 * @param path 压缩包路径
	 * @param bundleName 包名
	 */
	public void unBundleFile(String callbackId, String path, String bundleName) {
		String pathDir = FileHandler.fixUrlToPath(path);
		File fromFile = new File(pathDir);
		// An empty or null bundleName falls back to the archive's file name passed through
		// StringUtils.removeSuffix, so the folder name follows the archive.
		String bundleDirName = TextUtils.isEmpty(bundleName) ? StringUtils.removeSuffix(fromFile.getName()) : bundleName;
		WebCallbackBean webCallbackBean = WebCallbackBean.create();
		//解包到指定的目录
		String outDir = FileHandler.getBundlesPath(ApplicationIWOP.getInstance(), bundleDirName);
		File outDirFile = new File(outDir);
		// 执行解压缩
		boolean isOk = false;
		try {
			isOk = ZipTool.unzipFile(fromFile, outDirFile);
			Logger.i(1, "isOk:" + isOk);
		} catch (IOException e) {
			e.printStackTrace();
			// After an unzip failure the JSON body below is still built, so the callback carries
			// both a result and this error code with isOk false.
			webCallbackBean.errorCode("ERR_MSG_UNBUNDLEFILE_UNZIP").errorDetails(e.toString());
		}
		JSONObject jsonObject = new JSONObject();
		String outUrl = FileHandler.fixPathToUrl(outDir);
		try {
			jsonObject.put("bundlePath", outUrl);
			// Size is measured after extraction from whatever is on disk under outDir, via the
			// recursive sizeOf.
			jsonObject.put("size", sizeOf(outDirFile));
			webCallbackBean.res(jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			webCallbackBean.errorCode("ERR_MSG_UNBUNDLEFILE_UNZIP").errorDetails(e.toString());
			isOk = false;
		}
		mCallback.onResult(callbackId, webCallbackBean, isOk);
	}

	/**
	 * 解包到临时目录
	 * @param fromFile 压缩包文件
	 * @param hash 压缩包hash 作为该压缩包的临时目录名称，后续包内文件访问修改判断以此为依据
	 * @return 执行状态 true 成功 ，false 失败
	 */
	private boolean unBundleToTemp(File fromFile, String hash) {
		// The temp directory is keyed by the archive hash, so identical archive content always
		// maps to the same directory.
		String outDir = FileHandler.getTempPath(hash);
		File outDirFile = new File(outDir);
		// If FileHandler.isFileValid accepts the existing directory, extraction is skipped and
		// success is returned, so a bundle is unpacked once per hash.
		if (FileHandler.isFileValid(outDirFile)) {
			return true;
		}
		// 执行解压缩
		boolean isOk = false;
		try {
			isOk = ZipTool.unzipFile(fromFile, outDirFile);
			Logger.i(1, "isOk:" + isOk);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isOk;
	}

	/**
	 * 删除保存的文件
	 * @param filePath 文件路径
	 */
	public void removeSavedFile(String callbackId, String filePath) {
		String path = FileHandler.fixUrlToPath(filePath);
		boolean isOk = true;
		//先删除文件对应的缩略图文件
		if (FileHandler.isFileShouldHaveThumbnail(filePath)) {
			File thumbFile = new File(FileHandler.getThumbnailFilePath(filePath));
			// deleteOnExit only schedules removal at process exit, so the thumbnail remains until
			// then.
			thumbFile.deleteOnExit();
		}
		File file = new File(path);
		// isOk turns false only when the file is considered valid and delete fails; a missing file
		// counts as success.
		if (FileHandler.isFileValid(file) && !file.delete()) {
			isOk = false;
		}
		mCallback.onResult(callbackId, null, isOk);
	}

	/**
	 * 获取已解包的包列表
	 *
	 */
	public void getBundleList(String callbackId) {
		// A null name yields the bundles root directory, whose children are the unpacked bundles.
		String path = FileHandler.getBundlesPath(ApplicationIWOP.getContext(), null);
		File file = new File(path);
		File[] list = file.listFiles();
		JSONArray bundleArr = new JSONArray();
		boolean isOk = false;
		JSONObject resultJo = new JSONObject();
		// One entry per child of the root; isOk becomes true only after at least one entry is
		// added, so an empty root reports false with the body "{}".
		for (File child : list) {
			JSONObject bundleJo = new JSONObject();
			try {
				bundleJo.put("bundlePath", FileHandler.fixPathToUrl(child.getAbsolutePath()));
				bundleJo.put("size", sizeOf(child));
				bundleArr.put(bundleJo);
				resultJo.put("bundleList", bundleArr);
				isOk = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		Logger.i(1, "rrr:" + resultJo.toString());
		mCallback.onResult(callbackId, WebCallbackBean.create().res(resultJo.toString()), isOk);
	}

	/**
	 * 删除包
	 *
	 * @param bundlePath 包路径
	 */
	public void removeBundle(String callbackId, String bundlePath) {
		File file = new File(FileHandler.fixUrlToPath(bundlePath));
		boolean isOk = true;
		// The bundle's temp data is cleared before the bundle itself is deleted.
		FileHandler.clearTempDir(file.getAbsolutePath());
		if (file.exists() && !file.delete()) {
			isOk = false;
		}
		mCallback.onResult(callbackId, null, isOk);
	}

	/**
	 * 获取文件信息
	 *
	 * @param callbackId 回调id
	 * @param filePath         文件路径
	 * @param digestAlgorithm  摘要算法
	 * @param isReadFileContent 是否获取文件内容
	 */
	public void getFileInfo(String callbackId, String filePath, String digestAlgorithm, boolean isReadFileContent) {
		String path = FileHandler.fixUrlToPath(filePath);
		File file = new File(path);
		Logger.i(1, "");
		WebCallbackBean callbackBean = WebCallbackBean.create();
		// A missing file ends the call early with ERR_MSG_FILEPATH_NOFOUND and no result body.
		if (!file.exists()) {
			callbackBean.errorCode("ERR_MSG_FILEPATH_NOFOUND");
			mCallback.onResult(callbackId, callbackBean, false);
			return;
		}
		// The digest uses the caller's algorithm; the body is a JSON object with size and digest,
		// plus content only when requested.
		String digest = FileHandler.getFileDigest(file, digestAlgorithm);
		ResHelper.JSONBodyCreator jsonBodyCreator = ResHelper.create()
				.put("size", file.length())
				.put("digest", digest);
		if (isReadFileContent) {
			String content = FileHandler.readFile2String(file, null);
			jsonBodyCreator.put("content", content);
		}
		callbackBean.res(jsonBodyCreator.JsonStr());
		mCallback.onResult(callbackId, callbackBean, true);
	}

	/**
	 * 获取包内文件信息
	 *
	 */
	public void getFileInfoInBundle(String callbackId, String bundle, String filePath, String digestAlgorithm, boolean isReadFileContent) {

		String path = FileHandler.fixUrlToPath(bundle);
		File bundleFile = new File(path);
		WebCallbackBean callbackBean = WebCallbackBean.create();
		if (!bundleFile.exists()) {
			callbackBean.errorCode("ERR_MSG_FILEPATH_NOFOUND");
			mCallback.onResult(callbackId, callbackBean, false);
			return;
		}
		// The one-argument digest of the archive names its temp directory and must match the hash
		// used by unBundleToTemp and getTempPath.
		String hash = FileHandler.getFileDigest(bundleFile);
		boolean isBundled = unBundleToTemp(bundleFile, hash);
		if (!isBundled) {
			callbackBean.errorCode("ERR_MSG_UNBUNDLEFILE_UNZIP");
			mCallback.onResult(callbackId, callbackBean, false);
			return;
		}
		String tempPath = FileHandler.getTempPath(hash);
		File file = new File(tempPath);
		if (file.exists()) {
			// A leading slash is ensured and "/" is mapped to File.separator, e.g. "img/a.png"
			// becomes tempPath + "/img/a.png".
			if (!filePath.startsWith("/")) {
				filePath = "/" + filePath;
			}
			String subPath = filePath.replace("/", File.separator);
			file = new File(tempPath + subPath);
		}
		// The canonical-path check rejects paths that escape the temp directory, e.g. "../x"
		// resolves outside it and is reported as not found.
		if (!file.exists() || !isInsideDir(new File(tempPath), file)) {
			callbackBean.errorCode("ERR_MSG_FILEPATH_NOFOUND");
			mCallback.onResult(callbackId, callbackBean, false);
			return;
		}
		String digest = FileHandler.getFileDigest(file, digestAlgorithm);
		ResHelper.JSONBodyCreator jsonBodyCreator = ResHelper.create()
				.put("size", file.length())
				.put("digest", digest);
		if (isReadFileContent) {
			String content = FileHandler.readFile2String(file, null);
			jsonBodyCreator.put("content", content);
		}
		callbackBean.res(jsonBodyCreator.JsonStr());
		mCallback.onResult(callbackId, callbackBean, true);
	}

	/**
	 * 包内容大小：目录下所有文件的字节数之和
	 */
	private static long sizeOf(File file) {
		// listFiles gives null for a plain file, which ends the recursion with its length; a
		// folder holding 10- and 20-byte files sums to 30.
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long size = 0;
		for (File child : children) {
			size += sizeOf(child);
		}
		return size;
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			// The separator is appended so a sibling with a shared prefix is excluded: "/t/ab/x"
			// does not start with "/t/a/"; the directory itself counts as inside.
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 文件复制
	 *
	 * @param old    原文件路径
	 * @param outDir 输出目录路径（以当前时间戳作为文件名追加尾）
	 * @return 输出完整文件路径
	 */
	public ResultBox fileCopy(File old, String outDir) {
		// Uses the current time in milliseconds as the tail, so repeated copies get distinct
		// names.
		return fileCopy(old, outDir, String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * 文件复制
	 *
	 * @param old    原文件路径
	 * @param outDir 输出目录路径
	 * @param tail   输出文件追加尾
	 * @return 输出完整文件路径
	 */
	public ResultBox fileCopy(File old, String outDir, String tail) {
		try {
			// 文件源不存在或无法操作，跳出
			if (!FileHandler.isFileValid(old)) {
				// Code -1 with a null path means the source was rejected or the copy failed.
				return new ResultBox(-1, null);
			}
			File dir = new File(outDir);
			if (!dir.exists()) {
				dir.mkdir();
			}
			String name = old.getName();
			// The tail is added to the name by FileHandler.getExtendedFileName; a null tail
			// becomes an empty string.
			name = FileHandler.getExtendedFileName(name, tail == null ? "" : tail);
			File newFile = new File(outDir, name);
			if (!newFile.exists()) {
				newFile = new File(outDir, name);
			}
			FileInputStream inStream = new FileInputStream(old);
			byte[] buffer = new byte[1024];
			Log.i("-----", "file ex:" + newFile.exists());
			// FileOutputStream truncates any existing file with the same name.
			FileOutputStream out = new FileOutputStream(newFile.getAbsolutePath());
			int len;
			while ((len = inStream.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			inStream.close();
			out.close();
			Log.i("-----", "复制文件成功");
			// Code 1 carries the absolute path of the new copy.
			return new ResultBox(1, newFile.getAbsolutePath());
		} catch (IOException e) {
			Log.i("-----", "复制文件失败");
			e.printStackTrace();
			return new ResultBox(-1, null);
		}
	}

	/**
	 * 获取文件空间中已保存的文件列表
	 *
	 */
	public void getSavedFiles(String callbackId) {
		String fileAbsolutePath = FileHandler.getFilesPath(ApplicationIWOP.getContext());//文件空间路径
		String path = FileHandler.fixUrlToPath(fileAbsolutePath);
		Logger.i(1, "path:" + path);
		JSONObject result = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			File file = new File(path);
			File[] subFile = file.listFiles();
			for (File fileChild : subFile) {
				// 判断是否为文件夹
				if (!fileChild.isDirectory()) {
					String childPath = fileChild.getAbsolutePath();
					Logger.i(1, "childPath:" + childPath);
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("filePath", FileHandler.fixPathToUrl(childPath));
					jsonObject.put("size", fileChild.length());
					array.put(jsonObject);
				}
			}
			result.put("fileList", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Success is always reported, even when a JSONException leaves the result without
		// fileList.
		mCallback.onResult(callbackId, WebCallbackBean.create().res(result.toString()), true);
	}
}

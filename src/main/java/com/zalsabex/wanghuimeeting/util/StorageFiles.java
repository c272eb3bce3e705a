/*
 * Resolves a directory under external storage, creating it when missing, and builds File objects
 * inside it. It falls back to the app's internal files directory when external storage is not
 * mounted or the directory cannot be made. Both instance methods call the static getStorageDir
 * with the same suffix and compare its result with the literal "不适用", which marks failure. A null
 * context makes them return null.
 */
package com.zalsabex.wanghuimeeting.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class StorageFiles {

	//声明上下文
	private Context context;

	/**
	 * 构造器
	 * @param context 上下文
	 */
	public StorageFiles(Context context) {
		this.context = context;
	}
	/**
	 * 获取缓存的目录
	 * @return
	 */
	public static String getStorageDir(String ccc) {
		String strStorageDir = "";

		if (isExternalStorageMounted()) {
			strStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			strStorageDir = "不适用";
		}

		if (!strStorageDir.equals("不适用")) {
			// The suffix is appended as-is with no separator, so a suffix of "/meeting/" gives
			// "<external root>/meeting/", and file names are later joined the same way.
			strStorageDir += ccc;

			File storageDir = new File(strStorageDir);
			if (!storageDir.exists()) {
				if (!storageDir.mkdirs()) {
					//无效的
					strStorageDir = "不适用";
				}
			}
		}
		return strStorageDir;
	}
	public static boolean isExternalStorageMounted() {
		boolean mExternalStorageMounted = false;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mExternalStorageMounted = true;
		}
		return mExternalStorageMounted;
	}
	/**
	 * 创建指定名字的文件
	 * @param name          文件的名字
	 * @return
	 */
	public File createFile(String name,String ccc) {
		File mFile = null;
		try {
			if (context != null) {
				String strStorageDir = getStorageDir(ccc);
				String strFileName;
				if (!strStorageDir.equals("不适用")) {
					mFile = new File(strStorageDir + name);
					strFileName = strStorageDir;
					if (!mFile.exists()) {
						if (mFile.createNewFile()) {
							strFileName = strStorageDir + name;
						}
					} else {
						// An existing file is deleted and not recreated here; only its path is
						// returned.
						mFile.delete();
						strFileName = strStorageDir + name;
					}
				} else {
					// getFilesDir() becomes its path string and is joined to name directly, with
					// no separator added.
					mFile = new File(context.getFilesDir() + name);
					strFileName = context.getFilesDir() + name;
					if (mFile.exists()) {
						mFile.delete();
					}
				}

				mFile = new File(strFileName);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return mFile;
	}

	/**
	 * 获得指定名字的文件
	 * @param name           文件名字
	 * @return
	 */
	public File getFile(String name,String ccc) {
		File mFile = null;
		if (context != null) {
			String strStorageDir = getStorageDir(ccc);
			String strFileName;
			if (strStorageDir.equals("不适用")) {
				strFileName = context.getFilesDir() + name;
			} else {
				strFileName = strStorageDir + name;
			}

			mFile = new File(strFileName);
		}

		return mFile;
	}
}

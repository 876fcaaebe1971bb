/*
 * File helpers built on AssetManager and commons-io. copyAssetFolder walks an asset folder depth
 * first, recursing into entries that list children and streaming every other entry to a file.
 * copyFile hands a plain file copy to commons-io.
 */
package com.telvero.me2.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;

public class FileUtils
{
	/**
	 * Copies the asset folder assetPath with all its subfolders into dest, creating the folders
	 * it needs.
	 */
	public static void copyAssetFolder(Context context, String assetPath, File dest) throws IOException
	{
		AssetManager assets = context.getAssets();
		String[] names = assets.list(assetPath);
		dest.mkdirs();
		for (String name : names)
		{
			// Asset paths are joined with "/" by hand, since they are not File paths.
			String path = assetPath + "/" + name;
			// An asset folder lists its children; a file lists none.
			if (assets.list(path).length > 0)
			{
				copyAssetFolder(context, path, new File(dest, name));
			}
			else
			{
				// commons-io closes the asset stream once it is copied.
				org.apache.commons.io.FileUtils.copyInputStreamToFile(assets.open(path), new File(dest, name));
			}
		}
	}

	public static void copyFile(File src, File dest) throws IOException
	{
		// commons-io replaces an existing dest.
		org.apache.commons.io.FileUtils.copyFile(src, dest);
	}
}

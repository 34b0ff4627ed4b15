/*
 * Static helpers that supply media sources to choose from. One walks a directory tree and collects
 * the paths of files whose extension is in a fixed list, skipping directories whose path contains
 * "/.". Another reads a GBK text file and treats each line as one stream address. There are also
 * fixed address arrays and the labels of the three source kinds. Each public getter calls its
 * private helper twice, once to size the result array and once to fill it, so the tree is scanned
 * twice and the file is read twice.
 */
package com.baidu.lightapp.plugin.videoplayer.demoapp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class VideoSource 
{
	private static final String TAG = "VideoSource";
	/**
	 * Matched after a dot and without regard to case.
	 */
	public final static String[]  mSupportExtions = {"rmvb", "mp4", "3gp", "mov", "mkv", "ts", "flv", "asf", "wmv", "rm", "avi", "f4v", "m3u8", "ac3", "mpg", "mpeg", "vob", "swf"};
	public final static String[] mM3U8Source = {"http://qthttp.apple.com.edgesuite.net/1010qwoeiuryfg/sl.m3u8",
												"http://devimages.apple.com/iphone/samples/bipbop/bipbopall.m3u8",
												"http://203.0.113.21:8091/tc/demo/cbplayer/movies/yc.m3u8",
												"http://hot.vrs.sohu.com/ipad643366.m3u8",
												"http://rdtest.example:8200/im/im?method=queryGroupHistoryDetail&format=json&cmd=107122&deviceId=demo_test&groupId=12345&st=1397194131&et=1397194891"};
	public final static String[] rtmpSource = {"rtmp://lm03.everyon.tv/ptv3/phd497",
		"rtmp://lm01.everyontv.net/ptv2/phd263",
		"rtmp://aragontvlivefs.fplive.net/aragontvlive-live/stream_normal_abt",
		"rtmp://ucaster.eu:1935/live/_definst_/discoverylacajatv",
		"rtmp://edge01.fms.dutchview.nl/botr/bunny.flv"};
												
	/**
	 * Returns null when rootDir cannot be listed, and an empty array when nothing matches.
	 */
	public static String[] getLocalSources(File rootDir)
	{
		List<String> list = getSources(rootDir);
		String[] sources;
		if (list != null) {
			sources =new String[list.size()];
			getSources(rootDir).toArray(sources);
		}else{
			sources = null;
		}
		return sources;
		
	}
	
	private static List<String> getSources(File rootDir)
	{
		File list[];
		List<String> localSources = new ArrayList<String>();
		// listFiles gives null when rootDir is not a readable directory, and this level then
		// returns null.
		list = rootDir.listFiles();
		if ( list == null)
		{
			Log.e(TAG, "list files for " + "/sdcard/" +  " error");
			return null;
		}
		else
		{
			for (int i = 0; i < list.length; i++)
			{
				File mFile = list[i];
				if (mFile.isFile() == true)
				{	
					// The loop stops at the first extension that matches, so each file is added at
					// most once. For example, "/sdcard/a.MP4" ends in ".MP4", which equals ".mp4"
					// when case is ignored.
					for (int j = 0; j < mSupportExtions.length; j++)
					{
						String fileName = mFile.getPath();
						// The path must end in a dot and the extension, in any case, so "ts"
						// does not match a name like "reports".
						if (fileName.substring(fileName.length() - mSupportExtions[j].length() - 1)
								.equalsIgnoreCase("." + mSupportExtions[j]))
						{
								localSources.add(mFile.getPath());
								break;
						}
					
					}
				}
				else if (mFile.isDirectory() == true)
				{
					
					// The test covers the whole path, so "/sdcard/.thumbs" and everything under it
					// are skipped. Hidden files in visible directories are still checked by
					// extension.
					if (mFile.getPath().indexOf("/.") == -1) // 过滤隐藏目录
					{
						List<String> subSources = getSources(mFile);
						// unreadable directories yield null
						if (subSources != null)
							localSources.addAll(subSources);
					}
				}
			}
		}
		return localSources;
	}
	
	/**
	 * Three labels in a fixed index order: local, m3u8, then rtmp.
	 */
	public static String[] sourceType()
	{
		String sources[] = new String[3];
		sources[0] = "Local Video";
		sources[1] = "m3u8 Video";
		sources[2] = "rtmp live";
		return sources;
	}
	
	/**
	 * Returns null when the file does not exist. Otherwise the file is read twice: once for the
	 * size and once for the contents.
	 */
	public static String[] getRtmpSources(File rootDir) {
		String[] mSources;
		List<String> list = getRtmpAddressFromTxt(rootDir);	
		if (list == null) {
			return null;
		}
		mSources = new String[list.size()];
		getRtmpAddressFromTxt(rootDir).toArray(mSources);
		return mSources;
	}
	

	private static List<String> getRtmpAddressFromTxt(File file)
	{	
		List<String> rtmpSources = new ArrayList<String>();
		// A missing file gives null. An existing file always gives a list, even when reading fails
		// partway.
		if(!file.exists())// 判断文件是否存在
		{
			return null;
		}
		else
		{
			// try-with-resources closes the stream. If an IOException occurs, the lines read
			// before it are kept and returned.
			try (FileInputStream fis = new FileInputStream(file)) {
				InputStreamReader inputStreamReader;
			
					// Bytes are decoded as GBK. Each line, blank ones included, becomes one entry
					// in file order.
					inputStreamReader = new InputStreamReader(fis, "gbk");
					BufferedReader reader = new BufferedReader(inputStreamReader);
					
					String line;
					while ((line = reader.readLine()) != null) {
						rtmpSources.add(line);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			  
		}
		return rtmpSources;
	}
	
	
}

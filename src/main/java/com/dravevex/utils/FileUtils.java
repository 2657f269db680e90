package com.dravevex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * @explain 文件操作工具类
 */
public class FileUtils {

	/**
	 * The SD card's root, as the app's own literal paths name it; the trailing slash lets names
	 * like "a/b.png" be appended directly.
	 */
	public static String SDPATH = "/sdcard/";
	public static String FILESPATH;
	public static Context context;
	public static FileUtils instance;	
	
	public static boolean ensureFile(String path) throws IOException {
		
		boolean result;
		
        File file = new File(path);
        
        // An existing directory also counts as success; a missing parent makes createNewFile
        // throw.
        if (!file.exists()) {
            result = file.createNewFile();
        } else {
            result = true;
        }
        
        return result;
    }
	
	public static boolean ensureSDFile(String path) throws IOException {

		return ensureFile(SDPATH + path);
	}
	
	/**
	 * SD卡是否可用
	 * @return boolean 
	 */
	public static boolean isSDReady(){
		
		boolean result = false;
		String state = Environment.getExternalStorageState();
		
		if(state.equals(Environment.MEDIA_MOUNTED)){
			
			result = true;
		}
		
		return result;
	}
	
    /**
     * 在SD卡上创建文件
     * 
     * @throws IOException
     */
    public static File creatSDFile(String fileName) throws IOException {
    	
        File file = new File(SDPATH + fileName);
        // The result is ignored, so the returned File may not exist.
        file.createNewFile();
        
        return file;
    }
    
	/**
     * 根据路径删除指定的文件
     * @param fileName , 文件名
     */
	public static boolean delSDFile(String fileName) {
		
		boolean result = false;
		
		File file = new File(SDPATH + fileName);
		
	    if(file!=null && file.exists() && !file.isDirectory()) {
	    	result = file.delete();
	    } 
	    
	    return result;
    }
    
    /**
     * 根据路径读取对应的图片
     * @param fileName , 文件名
     */
	public static Bitmap readImage(String fileName) {
		
	 	// Returns null when the file is absent or cannot be decoded.
	 	return BitmapFactory.decodeFile(SDPATH + fileName);
   	}
	
	/**
	 * 按完整路径读取图片（width、height 参数未使用）
	 * @param fileName , 文件路径
	 * @return
	 */
	public static Bitmap readImage(String fileName, int width, int height) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();  
    
        // The path is used as given, not under SDPATH.
        Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
		
		return bitmap;
	}
    
    /**
     * 在SD卡上创建目录
     * 
     * @param dirName
     */
    public static File creatSDDir(String dirName) {
    	
        File dir = new File(SDPATH + dirName);
        
        // Creates only the last level; failure is not reported.
        dir.mkdir();
        
        return dir;
    }
	
	
}

/*
 * Resolves the app's media folders on external storage and creates each one on first request. Each
 * public getter first creates the shared root folder and its own subfolder when they are absent.
 * It then returns the absolute path with a trailing slash, for example the external root followed
 * by /NautaMessenger/Audio/.
 */
package com.alvator.nautamessenger;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class NMUtils {

	private Context mContext;
	
	/**
	 * Keeps the application context rather than the passed one, so an activity handed in is not
	 * held; the static methods below do not read this field.
	 */
	public void Init(Context context){
		mContext = context.getApplicationContext();
	}
	
	/**
	 * Creation runs only when the folder is missing; mkdirs also makes any missing parent folders.
	 */
	private static void CreateRootAppDir(){
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"/NautaMessenger");

        //create folder
        if (!mediaStorageDir.exists()){
            mediaStorageDir.mkdirs();
        }
	}

    private static void CreateAudioDir(){
        CreateRootAppDir();
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"/NautaMessenger/Audio");

        //create folder
        if (!mediaStorageDir.exists()){
            mediaStorageDir.mkdirs();
        }
    }

    public static String getAudioDir(){
        CreateAudioDir();
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/NautaMessenger/Audio/";
    }

    private static void CreateVideoDir(){
        CreateRootAppDir();
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(),"/NautaMessenger/Video");

        //create folder
        if (!mediaStorageDir.exists()){
            mediaStorageDir.mkdirs();
        }
    }

    public static String getVideoDir(){
        CreateVideoDir();
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/NautaMessenger/Video/";
    }

    private static void CreateImagesDir(){
        CreateRootAppDir();
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(),"/NautaMessenger/Images");

        //create folder
        if (!mediaStorageDir.exists()){
            mediaStorageDir.mkdirs();
        }
    }

    public static String getImagesDir(){
        CreateImagesDir();
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/NautaMessenger/Images/";
    }

}

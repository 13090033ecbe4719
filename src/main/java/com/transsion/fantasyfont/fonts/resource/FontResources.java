/*
 * Looks up layout ids and dimension sizes by name in the resources of the running application's
 * own package, with a fallback when a name is not found. The package name is read once from the
 * first Context passed in and kept in a static field for later calls. One shared instance is
 * created lazily. Layout lookups fall back to the id compiled into R, and dimension lookups fall
 * back to ResourceLoader.
 */
package com.transsion.fantasyfont.fonts.resource;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.fantasyfont.R;

public class FontResources {

    private static FontResources instance;
    private static String resPackage;
    private static final String logTag = "c";

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check stops two threads that both saw null from building two instances.
     */
    public static FontResources getInstance() {
        if (instance == null) {
            synchronized (FontResources.class) {
                if (instance == null) {
                    instance = new FontResources();
                }
            }
        }
        return instance;
    }

    private FontResources() {

    }

    /**
     * Caches the first package name it reads; later calls return that name whatever Context they
     * pass.
     */
    public static String getResPackage(Context context){
        if (resPackage == null) {
            resPackage = readPackageName(context);
        }
        return resPackage;
    }

    private static String readPackageName(Context context) {
        return context.getPackageName();
    }

    public int getFontWordLayoutId(Context context){
        return getLayoutId(context,"activity_font_word",R.layout.activity_font_word);
    }

    public int getDownloadLayoutId(Context context){
        return getLayoutId(context,"download_layout",R.layout.download_layout);
    }


    /**
     * Returns the size in pixels of the named dimension; if the name resolves to id 0 or the
     * lookup throws, it asks ResourceLoader, which gives 0 when its own lookup fails too.
     */
    public int getDimen(Context context,String id){

        if (TextUtils.isEmpty(resPackage)) {
            resPackage = getResPackage(context);
        }
        try {
            Resources res = context.getPackageManager()
                    .getResourcesForApplication(resPackage);
            int resId = res.getIdentifier(resPackage + ":dimen/"+id, null, resPackage);
            if (resId !=0 ){
                return  res.getDimensionPixelSize(resId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(logTag, "getDimenForIdentifier NameNotFoundException:" + e);
        } catch (Resources.NotFoundException en) {
            Log.i(logTag, "getDimenForIdentifier NotFoundException:" + en);
        }
        // fall back to the resource loader's lookup
        return ResourceLoader.getDimen(context, id);
    }

    /**
     * Returns the layout id for the name if the package defines one, otherwise the resId passed
     * in; for activity_font_word, an identifier of 0 keeps R.layout.activity_font_word.
     */
    private int getLayoutId(Context context,String id,int resId){
        int layoutId = resId;
        try {
            if (TextUtils.isEmpty(resPackage)) {
                resPackage = getResPackage(context);
            }
            Resources res = context.getPackageManager()
                    .getResourcesForApplication(resPackage);
            int resIdLayout = res.getIdentifier(resPackage + ":layout/"+id, null, resPackage);
            if (resIdLayout!=0){
                layoutId = resIdLayout;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(logTag, "getLayoutIdForIdentifier:NameNotFoundException" + e);
        } catch (Resources.NotFoundException en) {
            Log.i(logTag, "getLayoutIdForIdentifier:NotFoundException"+ en);
        }
        return layoutId;
    }
}

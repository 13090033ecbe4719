package com.transsion.fantasyfont.fonts.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.transsion.fantasyfont.fonts.resource.FontResources;

public class ResourceUtil
{
    /**
     * Looks up a string resource by name in the package given by FontResources.getResPackage. Returns 0 if
     * the package or name is not found; errors are logged only.
     */
    public static int getStringIdByName( Context context, String id ) {
        final String currentPackageName = FontResources.getResPackage(context);

        int strId =0;
        try {
            Resources packageResources = context.getPackageManager().getResourcesForApplication(currentPackageName);

            strId = packageResources.getIdentifier( currentPackageName + ":string/" + id, null, currentPackageName );
        } catch( Exception e ) {
            Log.d("ResourceUtil","getStringIDByName Exception:" + e +" id:"+ id);
        }
        return strId;
    }
}

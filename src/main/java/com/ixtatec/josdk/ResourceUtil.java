/*
 * Looks up resource ids by name at run time in the context's own package, with one method per
 * resource type. Each method returns 0 when no resource of that name and type exists, so callers
 * should check for 0 before using the id.
 */
package com.ixtatec.josdk;

import android.content.Context;

public class ResourceUtil {
    public static int getLayoutId(Context context,String layoutName){
        return context.getResources().getIdentifier(layoutName,"layout",context.getPackageName());
    }

    public static int getStringId(Context context,String stringName){
        return context.getResources().getIdentifier(stringName,"string",context.getPackageName());
    }

    public static int getDrawableId(Context context,String drawableName){
        return context.getResources().getIdentifier(drawableName,"drawable",context.getPackageName());
    }

    public static int getViewId(Context context,String viewName){
        return context.getResources().getIdentifier(viewName,"id",context.getPackageName());
    }
}

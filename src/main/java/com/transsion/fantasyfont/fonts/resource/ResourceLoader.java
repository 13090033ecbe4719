/*
 * Resolves layouts, dimensions, view ids and drawables by name in the resources of the application
 * package given by FontResources, and uses them to fill a grid item holder. Each lookup fetches
 * the package's Resources through PackageManager and builds a name such as package:layout/id for
 * getIdentifier. Exceptions are passed to FontLog.logInfo and turned into null or 0 rather than
 * thrown, so callers must handle missing results. Each method works on the application Context
 * rather than the one passed in.
 */
package com.transsion.fantasyfont.fonts.resource;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.adapter.FontItemHolder;
import com.transsion.fantasyfont.fonts.util.FontLog;

public class ResourceLoader {

	/**
	 * Kept apart from the field in FontResources, but filled from the same cached package name on
	 * first use.
	 */
	private static String resPackage;

	public static XmlResourceParser getGridItemLayout(Context context) {
		return loadLayout(context.getApplicationContext(), "reflection_grid_item");
	}

	/**
	 * A name that resolves to 0 goes to loadLayoutByIdentifier, which repeats the lookup; there
	 * getLayout(0) throws, and the result becomes null.
	 */
	private static XmlResourceParser loadLayout(Context context, String id) {
		if (TextUtils.isEmpty(resPackage)) {
			resPackage = FontResources.getResPackage(context.getApplicationContext());
		}
		try {
			Resources res = context.getApplicationContext().getPackageManager()
					.getResourcesForApplication(resPackage);
			int resId = res.getIdentifier(resPackage + ":layout/" + id, null, resPackage);
			if (resId != 0) {
				return res.getLayout(resId);
			} else {
				return loadLayoutByIdentifier(context.getApplicationContext(), id);
			}
		} catch (Exception e) {
			FontLog.logInfo("getLayoutIdForChannel Exception:" + e + " id:" + id);
			return loadLayoutByIdentifier(context.getApplicationContext(), id);
		}
	}

	private static XmlResourceParser loadLayoutByIdentifier(Context context, String id) {
		if (TextUtils.isEmpty(resPackage)) {
			resPackage = FontResources.getResPackage(context.getApplicationContext());
		}
		try {
			Resources res = context.getApplicationContext().getPackageManager()
					.getResourcesForApplication(resPackage);
			return res.getLayout(res.getIdentifier(resPackage + ":layout/" + id, null,
					resPackage));
		} catch (Exception e) {
			FontLog.logInfo("getLayoutIdForIdentifier Exception:" + e + " id:" + id);
			return null;
		}
	}

	/**
	 * getIdentifier returns 0 for an unknown name and getDimensionPixelSize(0) then throws, so an
	 * unknown dimension yields 0.
	 */
	public static int getDimen(Context context, String id) {
		if (TextUtils.isEmpty(resPackage)) {
			resPackage = FontResources.getResPackage(context.getApplicationContext());
		}
		try {
			Resources res = context.getApplicationContext().getPackageManager()
					.getResourcesForApplication(resPackage);
			return res.getDimensionPixelSize(res.getIdentifier(resPackage + ":dimen/" + id, null,
					resPackage));
		} catch (Exception e) {
			FontLog.logInfo("getDimenForIdentifier Exception:" + e + " id:" + id);
			return 0;
		}
	}

	/**
	 * Returns 0 when the id name is not defined in the package.
	 */
	private static int getResourceId(Context context, String id) {
		if (TextUtils.isEmpty(resPackage)) {
			resPackage = FontResources.getResPackage(context.getApplicationContext());
		}
		try {
			Resources res = context.getApplicationContext().getPackageManager()
					.getResourcesForApplication(resPackage);
			return res.getIdentifier(resPackage + ":id/" + id, null, resPackage);
		} catch (Exception e) {
			FontLog.logInfo("getIdForIdentifier Exception:" + e + " id:" + id);
			return 0;
		}
	}

	/**
	 * Returns null when the drawable cannot be found or loaded.
	 */
	public static Drawable getDrawable(Context context, String id) {
		if (TextUtils.isEmpty(resPackage)) {
			resPackage = FontResources.getResPackage(context.getApplicationContext());
		}
		try {
			Resources res = context.getApplicationContext().getPackageManager()
					.getResourcesForApplication(resPackage);
			return res.getDrawable(res.getIdentifier(resPackage + ":drawable/" + id, null,
					resPackage));
		} catch (Exception e) {
			FontLog.logInfo("getDrawableForChannel Exception:" + e + " id:" + id);
			return null;
		}
	}

	public static void bindGridItem(Context context, FontItemHolder holder, View gridItem) {
		bindViews(context.getApplicationContext(), holder, gridItem);
	}

	/**
	 * Badge, select mark and select icon are found by name at run time, while the card background
	 * and subtitle use ids compiled into R, and the name text uses the platform's text1.
	 */
	private static void bindViews(Context context, FontItemHolder holder, View gridItem) {
		holder.recommendBadge = gridItem.findViewById(getResourceId(context.getApplicationContext(), "top"));
		holder.selectMark = gridItem.findViewById(getResourceId(context.getApplicationContext(), "top_select"));
		// The badge image is set only when the found view is an ImageView, so a missing view or
		// another view type is left untouched.
		final Drawable drawable = getDrawable(context.getApplicationContext(), "reflection_grid_item_top");
		if (holder.recommendBadge instanceof ImageView) {
			((ImageView)holder.recommendBadge).setImageDrawable(drawable);
		}
		holder.cardBackground = gridItem.findViewById(R.id.item_root);
		holder.subtitleText = gridItem.findViewById(R.id.downloaded);
		// setPadding takes left, top, right, bottom: left and bottom are 0, top gets the
		// top_bottom dimension and right gets the left_right dimension.
		gridItem.setPadding(0, FontResources.getInstance().getDimen(context.getApplicationContext(), "grid_view_top_bottom_padding"), FontResources.getInstance().getDimen(context.getApplicationContext(), "grid_view_left_right_padding"), 0);
		holder.selectIcon = gridItem.findViewById(getResourceId(context.getApplicationContext(), "local"));
		holder.nameText = gridItem.findViewById(android.R.id.text1);
	}
}

/*
 * Holds the views of one font card and the font and position last bound to it; each adapter stores
 * one as its item view's tag.
 */
package com.transsion.fantasyfont.fonts.adapter;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.transsion.fantasyfont.data.FontFile;

public class FontItemHolder {

    public int position;

    public TextView nameText;

    public TextView subtitleText;

    public View recommendBadge;

    public View selectIcon;

    public RelativeLayout cardBackground;

    public View selectMark;

    public FontFile font;

}

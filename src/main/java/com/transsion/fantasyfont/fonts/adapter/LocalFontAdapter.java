/*
 * Shows a grid with the default font followed by the fonts reported by LocalFonts.getInstance(),
 * and lets the user mark local fonts for deletion. The constructor adds localFontListener to that
 * loader. Each load result rebuilds displayedFonts from localFontList, with the default font first
 * and repeated file names removed, then reports the count to the FontLoadListener. Selection state
 * is split across selectedFonts, selectMode, selectable and allSelected, and bindView reads all
 * four to show or hide each card's mark. Card colors go through FontPrefs, keyed by the file name
 * up to its first hyphen, and OnlineFontAdapter reads and writes the same keys.
 */
package com.transsion.fantasyfont.fonts.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.data.FontFile;
import com.transsion.fantasyfont.data.FontLoadListener;
import com.transsion.fantasyfont.fonts.ThemeColors;
import com.transsion.fantasyfont.fonts.fontfiles.LocalFonts;
import com.transsion.fantasyfont.fonts.resource.ResourceLoader;
import com.transsion.fantasyfont.fonts.util.FontNames;
import com.transsion.fantasyfont.fonts.util.FontPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalFontAdapter extends RecyclerView.Adapter {

    /**
     * The application context is kept instead of the caller's context, so the adapter holds no
     * reference to an Activity.
     */
    private final Context appContext;
    private final LayoutInflater inflater;

    /**
     * Built once by initDefaultFont and always placed first in displayedFonts, so it sits at
     * position 0 after every load or removal.
     */
    private FontFile defaultFont;

    /**
     * While false, bindView hides every select mark, and setSelectMode(false) also empties
     * selectedFonts.
     */
    private boolean selectMode = false;

    /**
     * Typefaces keyed by the font's display name and filled as cards are bound, so a file is
     * parsed once until a failure removes its entry.
     */
    private final Map<String, Typeface> typefaceCache = new HashMap<>();

    /**
     * Backs getItemCount and bindView: the default font, then the local fonts, with no two entries
     * sharing a file name.
     */
    private final List<FontFile> displayedFonts = new ArrayList<>();

    /**
     * The loader's last result without the default font; startSelection and removeSelectedFonts
     * work on this list.
     */
    private final List<FontFile> localFontList = new ArrayList<>();

    private final List<FontFile> deletedFonts = new ArrayList<>();

    /**
     * getSelectedFonts returns this list itself, so a caller's changes affect what bindView marks.
     */
    private final List<FontFile> selectedFonts = new ArrayList<>();

    private FontLoadListener listener = null;

    private boolean loaded = false;

    /**
     * bindView shows a mark only when both selectMode and this flag are true.
     */
    private boolean selectable = false;

    /**
     * While true, bindView shows every eligible mark as selected, whatever selectedFonts holds.
     */
    private boolean allSelected = false;

    /**
     * Loaded once in the constructor and set on the select icon of the font whose file name
     * matches the selected font name.
     */
    private final Drawable localPicDrawable;

    private final LocalFonts localFontLoader;

    /**
     * Both lists are rebuilt on each result. With a null result only the default font is shown, so
     * the listener still receives a count of 1.
     */
    private final LocalFonts.LoadListener localFontListener = new LocalFonts.LoadListener() {
        @Override
        public void onFontsLoaded() {
            final ArrayList<FontFile> fonts = localFontLoader.getFonts();

            displayedFonts.clear();
            localFontList.clear();

            if (fonts != null) {
                localFontList.addAll(fonts);
                // removeDuplicateFonts keeps the earliest entry with a given file name, so adding
                // the default first means a loaded Roboto-Regular.ttf is dropped rather than the
                // default.
                displayedFonts.add(defaultFont);
                displayedFonts.addAll(localFontList);
                removeDuplicateFonts();
                notifyDataSetChanged();
            } else {
                displayedFonts.add(defaultFont);
                notifyDataSetChanged();
            }

            if (listener != null) {
                listener.onLoaded(displayedFonts.size());
            }
        }

        @Override
        public void onFontsCancelled() {
            // Cancelling clears only deletedFonts; the displayed lists keep their previous
            // contents.
            deletedFonts.clear();
        }
    };

    /**
     * Binds the item's views into a FontItemHolder once per created view and stores it as the tag,
     * where bindView reads it back on every bind.
     */
    class LocalViewHolder extends RecyclerView.ViewHolder {
        public LocalViewHolder(View itemView) {
            super(itemView);
            FontItemHolder holder = new FontItemHolder();
            ResourceLoader.bindGridItem(appContext, holder, itemView);
            itemView.setTag(holder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = inflater.inflate(R.layout.reflection_grid_item, null);
        return new LocalViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindView(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return displayedFonts.size();
    }

    /**
     * appContext must be set before initDefaultFont runs, because that method reads the default
     * font's name from a string resource.
     */
    public LocalFontAdapter(Context context, FontLoadListener listener) {
        super();
        this.appContext = context.getApplicationContext();
        this.inflater = LayoutInflater.from(appContext);
        initDefaultFont();
        localFontLoader = LocalFonts.getInstance();
        localFontLoader.addListener(localFontListener);
        localPicDrawable = ResourceLoader.getDrawable(appContext, "reflection_list_item_local_pic");
        setListener(listener);
    }

    /**
     * Removes the listener added in the constructor, so that later loads no longer rebuild this
     * adapter's lists.
     */
    public void unregisterListener() {
        localFontLoader.removeListener(localFontListener);
    }

    // Marks every deletable local font as selected.
    public void startSelection() {
        // Copies localFontList, which never holds the default font, so the default card is never
        // part of the selection.
        setAllSelected(true);
        selectedFonts.clear();
        selectedFonts.addAll(localFontList);
        removeUnselectableFonts();
        notifyDataSetChanged();
    }

    /**
     * Turning selection off also clears allSelected; turning it on leaves allSelected as it was.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        if (!selectable) {
            allSelected = selectable;
        }
    }

    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
    }

    // Built-in free fonts and the font currently in use cannot be selected.
    private void removeUnselectableFonts() {
        // After a removal, i-- makes the loop check the element that shifted into slot i. For
        // example, with [A, B] where A is unselectable, removing A moves B to index 0 and it is
        // still checked.
        if (selectedFonts != null && selectedFonts.size() > 0) {
            for (int i = 0; i < selectedFonts.size(); i++) {
                String path = selectedFonts.get(i).getFile().getAbsolutePath();
                String fileName = selectedFonts.get(i).getFileName();
                if (path.contains("system/fonts/free") ||
                        fileName.contains(FontNames.getSelectedFontName())) {
                    selectedFonts.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Drops from localFontList every font that is in the selection, whether it matches by equality
     * or only by file name. displayedFonts is then rebuilt with the default first and duplicate
     * file names dropped. Nothing changes if either list is empty, and no redraw is requested here.
     */
    public void removeSelectedFonts() {
        if (localFontList != null && localFontList.size() > 0 &&
                selectedFonts != null && selectedFonts.size() > 0) {
            for (int i = 0; i < localFontList.size(); i++) {
                if (selectedFonts.contains(localFontList.get(i))) {
                    localFontList.remove(i);
                    i--;
                } else {
                    // This fallback also removes fonts that are not equal to a selected entry but
                    // share its file name, such as objects produced by a later load.
                    for (int j = 0; j < selectedFonts.size(); j++) {
                        if (selectedFonts.get(j).getFileName().equals(localFontList.get(i).getFileName())) {
                            localFontList.remove(i);
                            i--;
                            break;
                        }
                    }
                }
            }

            displayedFonts.clear();
            displayedFonts.add(defaultFont);
            displayedFonts.addAll(localFontList);
            removeDuplicateFonts();
        }
    }

    public List<FontFile> getSelectedFonts() {
        return selectedFonts;
    }

    public void resetDeletions() {
        deletedFonts.clear();
        localFontLoader.loadFonts();
    }

    public void cancelLoading() {
        localFontLoader.cancelLoading();
    }

    /**
     * For each i, the loop scans j from the end down to i+1 and removes later entries with the
     * same file name, so the first occurrence survives. Going backwards means a removal never
     * shifts an entry that has not been checked yet. Example: [A, B, A2, B2] with A2 and B2
     * sharing names with A and B becomes [A, B, B2] at i=0 and [A, B] at i=1. Pairs where either
     * entry is null are skipped.
     */
    private void removeDuplicateFonts() {
        if (displayedFonts != null) {
            if (displayedFonts.size() > 1) {
                for (int i = 0; i < displayedFonts.size() - 1; i++) {
                    for (int j = displayedFonts.size() - 1; j > i; j--) {
                        if (null != displayedFonts.get(j) && null != displayedFonts.get(i)) {
                            if (displayedFonts.get(j).getFileName().equals(displayedFonts.get(i).getFileName())) {
                                displayedFonts.remove(j);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The whole grid is redrawn because every card's mark visibility depends on this flag.
     */
    public void setSelectMode(boolean selectModeOpen) {
        this.selectMode = selectModeOpen;
        if (!selectMode) {
            selectedFonts.clear();
        }
        notifyDataSetChanged();
    }

    private void bindView(View convertView, final int position) {
        FontItemHolder holder;
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.reflection_grid_item, null);
            holder = new FontItemHolder();
            ResourceLoader.bindGridItem(appContext, holder, convertView);
        } else {
            holder = (FontItemHolder) convertView.getTag();
        }

        holder.font = displayedFonts.get(position);

        if (null != holder.font) {
            if (null != holder.font.getFile()) {
                // Fonts whose path contains system/fonts/free get their color from the position
                // and store it. Position 0 gives index 1, so the background is card_bg2 with
                // primaryColors[1]; position 7 gives index 0, so the background is card_bg1.
                if (holder.font.getFile().getAbsolutePath().contains("system/fonts/free")) {
                    // One of the eight card colors, remembered per font family
                    int index = (position + 1) % 8;
                    String bgRes = "reflection_grid_item_card_bg" + (index + 1);
                    Drawable bg = ResourceLoader.getDrawable(appContext, bgRes);
                    if (holder.cardBackground != null) {
                        holder.cardBackground.setBackground(bg);
                    }
                    if (holder.nameText != null) {
                        holder.nameText.setTextColor(ThemeColors.primaryColors[index]);
                    }
                    // The key is the file name up to its first hyphen, so Roboto-Regular.ttf is
                    // stored under Roboto and every file of that family shares the color.
                    FontPrefs.setFontIndex(appContext, holder.font.getFileName().split("-")[0], index);
                } else {
                    if (null != holder.font.getFileName()) {
                        // Other fonts read the index stored for their family, whether it was
                        // written by a free-font bind here or by OnlineFontAdapter.
                        int index = FontPrefs.getFontIndex(appContext, holder.font.getFileName().split("-")[0]);
                        // A negative index means no color is stored for the family. In that case
                        // the card has no background, as in a new view, and the text color is set
                        // from the position.
                        if (index >= 0) {
                            if (holder.cardBackground != null) {
                                holder.cardBackground.setBackground(ResourceLoader.getDrawable(appContext, "reflection_grid_item_card_bg" + (index + 1)));
                            }
                            if (holder.nameText != null) {
                                holder.nameText.setTextColor(ThemeColors.primaryColors[index]);
                            }
                        } else {
                            if (holder.cardBackground != null) {
                                holder.cardBackground.setBackground(null);
                            }
                            if (holder.nameText != null) {
                                int textIndex = (position + 1) % 8;
                                holder.nameText.setTextColor(ThemeColors.primaryColors[textIndex]);
                            }
                        }
                    }
                }
            }
        }

        if (holder.selectMark != null) {
            // A recycled view may still show the previous font's mark. Only the selection branch
            // below makes it visible again.
            holder.selectMark.setVisibility(View.INVISIBLE);
        }

        if (null != holder.font) {
            String name = holder.font.getName();

            if (null != name) {
                name = name.trim();

                if (holder.nameText != null) {
                    holder.nameText.setText(name);
                }
            }
        }

        if (null != holder.font) {
            // Both branches do the same thing: the icon shows localPicDrawable and is selected
            // when the file name contains the selected font name, and is hidden otherwise.
            if ((null != holder.font.getFile())) {
                if (holder.font.getFile().getAbsolutePath().contains("system/fonts/free")) {
                    if (holder.font.getFileName().contains(FontNames.getSelectedFontName())) {
                        if (holder.selectIcon != null) {
                            holder.selectIcon.setVisibility(View.VISIBLE);
                            ((ImageView) holder.selectIcon).setImageDrawable(localPicDrawable);
                            holder.selectIcon.setSelected(true);
                        }
                    } else {
                        if (holder.selectIcon != null) {
                            holder.selectIcon.setVisibility(View.INVISIBLE);
                        }
                    }

                } else {
                    if (holder.font.getFileName().contains(FontNames.getSelectedFontName())) {
                        if (holder.selectIcon != null) {
                            holder.selectIcon.setVisibility(View.VISIBLE);
                            ((ImageView) holder.selectIcon).setImageDrawable(localPicDrawable);
                            holder.selectIcon.setSelected(true);
                        }
                    } else {
                        if (holder.selectIcon != null) {
                            holder.selectIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }

        // The mark's image is set on every bind. Only its visibility and selected state change per
        // font.
        Drawable src = ResourceLoader.getDrawable(appContext, "reflection_item_longpress_bg");
        if (holder.selectMark != null) {
            ((ImageView) holder.selectMark).setImageDrawable(src);
        }

        if (null != holder.font) {
            if (null != holder.font.getFile()) {
                if (selectMode) {
                    // A font can be marked only if it is not the default file, not under
                    // system/fonts/free and not the font in use. These are the same rules as
                    // removeUnselectableFonts, plus the default font.
                    if (!holder.font.getFileName().equals("Roboto-Regular.ttf") &&
                            !holder.font.getFile().getAbsolutePath().contains("system/fonts/free") &&
                            !holder.font.getFileName().contains(FontNames.getSelectedFontName())) {
                        if (selectable && holder.selectMark != null) {
                            holder.selectMark.setVisibility(View.VISIBLE);

                            // The mark starts from equality with a selected entry. The file-name
                            // loop and allSelected can then only turn it on, never off.
                            if (selectedFonts.contains(holder.font)) {
                                holder.selectMark.setSelected(true);
                            } else {
                                holder.selectMark.setSelected(false);
                            }

                            for (FontFile font : selectedFonts) {
                                if (font.getFileName().equals(holder.font.getFileName())) {
                                    holder.selectMark.setSelected(true);
                                }
                            }

                            if (allSelected) {
                                if (null != holder.selectMark) {
                                    holder.selectMark.setSelected(true);
                                }
                            }
                        }
                    } else {
                        if (null != holder.selectMark) {
                            holder.selectMark.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    if (null != holder.selectMark) {
                        holder.selectMark.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        // A cache hit reuses the Typeface, and a miss parses the file with Typeface.createFromFile
        // and caches it. Any exception falls back to Typeface.DEFAULT and removes the entry, so
        // the next bind tries again. Fonts with no existing file keep whatever typeface the view
        // already had.
        if (null != holder.font) {
            String name = holder.font.getName();
            final File file = holder.font.getFile();
            if (null != file && file.exists()) {
                if (typefaceCache.containsKey(name)) {
                    Typeface tf = typefaceCache.get(name);
                    try {
                        if (holder.nameText != null) {
                            holder.nameText.setTypeface(tf);
                        }
                    } catch (Exception e) {
                        typefaceCache.remove(name);
                        if (holder.nameText != null) {
                            holder.nameText.setTypeface(Typeface.DEFAULT);
                        }
                    }
                } else {
                    try {
                        Typeface typeface = Typeface.createFromFile(file);
                        typefaceCache.put(name, typeface);
                        if (holder.nameText != null) {
                            holder.nameText.setTypeface(typeface);
                        }
                    } catch (Exception e) {
                        typefaceCache.remove(name);
                        if (holder.nameText != null) {
                            holder.nameText.setTypeface(Typeface.DEFAULT);
                        }
                    }
                }
            }
        }

        // Records which position this view now shows alongside the bound font.
        holder.position = position;
        convertView.setTag(holder);
    }

    private void setListener(FontLoadListener listener) {
        this.listener = listener;
    }

    /**
     * The default font is recognised elsewhere only by the file name Roboto-Regular.ttf. If that
     * name changes, bindView would treat the default card as selectable.
     */
    private void initDefaultFont() {
        defaultFont = new FontFile();
        if (defaultFont != null) {
            defaultFont.setName(appContext.getString(R.string.default_font));
            defaultFont.setFileName("Roboto-Regular.ttf");
            defaultFont.setVersion("1.0");
            defaultFont.setSize("114976");
            defaultFont.setLocale("all");
            defaultFont.setFile(new File("/system/fonts/Roboto-Regular.ttf"));
        }
    }
}

/*
 * Shows fonts from FontRepository for a locale in the same card grid, sorted so that higher
 * recommend values come first, and passes a copy of the list to FontDownloader. Construction
 * starts a background scan through FontFileFinder and then a first load for the locale "current".
 * A load result replaces the list and sends a message to a main-looper Handler, which calls
 * notifyDataSetChanged. Download progress redraws the grid directly. bindView matches each entry
 * to a font file on the device to decide whether it counts as downloaded, which color its card
 * gets and whether its select icon shows.
 */
package com.transsion.fantasyfont.fonts.adapter;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.data.FontFile;
import com.transsion.fantasyfont.data.FontLoadCallback;
import com.transsion.fantasyfont.data.FontLoadListener;
import com.transsion.fantasyfont.data.FontProgressListener;
import com.transsion.fantasyfont.data.FontDownloader;
import com.transsion.fantasyfont.data.FontRepository;
import com.transsion.fantasyfont.fonts.ThemeColors;
import com.transsion.fantasyfont.fonts.resource.ResourceLoader;
import com.transsion.fantasyfont.fonts.util.FontFileFinder;
import com.transsion.fantasyfont.fonts.util.FontNames;
import com.transsion.fantasyfont.fonts.util.FontPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnlineFontAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Passed to FontRepository on every load. setLocale rejects null and the empty string.
     */
    private String locale = "current";

    /**
     * Backing list for the grid, replaced on each successful load and sorted by recommend in
     * descending order.
     */
    private final List<FontFile> fonts = new ArrayList<>();

    /**
     * Typefaces keyed by display name, built from each font's sub file by applyTypeface.
     */
    private final Map<String, Typeface> typefaceCache = new HashMap<>();

    private FontLoadListener listener;

    private FontFileFinder fontFileFinder = null;

    /**
     * Routes redraws to the main looper, whatever thread the load callback runs on. Only message
     * code 1 is handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Every progress callback redraws the whole grid. Error and completion callbacks leave it
     * unchanged.
     */
    private final FontProgressListener fontListener = new FontProgressListener() {
        @Override
        public void onProgress(int progress) {
            notifyDataSetChanged();
        }

        @Override
        public void onError(int errorCode, int statusCode, String message) {

        }

        @Override
        public void onDownloaded(int spendTime, long dataSize, long transferedDataSize, int fileCount) {

        }
    };

    /**
     * True when the last load that returned a list returned at least one font.
     */
    protected boolean hasFonts;

    class OnlineViewHolder extends RecyclerView.ViewHolder {
        public OnlineViewHolder(View itemView) {
            super(itemView);
            FontItemHolder holder = new FontItemHolder();
            ResourceLoader.bindGridItem(context, holder, itemView);
            itemView.setTag(holder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item layout comes from a parser supplied by ResourceLoader rather than from
        // R.layout.
        XmlResourceParser parser = ResourceLoader.getGridItemLayout(context);
        View convertView = inflater.inflate(parser, null);
        return new OnlineViewHolder(convertView);
    }

    /**
     * Loads again with the current locale.
     */
    public void reload() {
        loadFonts();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindView(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    public OnlineFontAdapter(Context context, FontLoadListener listener) {
        super();
        this.context = context.getApplicationContext();
        this.inflater = LayoutInflater.from(this.context);
        // The file scan is started before setLocale, which itself triggers the first load, so
        // constructing the adapter already starts both.
        initFontFileFinder();
        setListener(listener);
        setLocale(locale);
    }

    private void bindView(View convertView, final int position) {
        FontItemHolder holder;
        // Read before the convertView check, so the binding below always uses the entry at this
        // position.
        final FontFile fontInfo = fonts.get(position);
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.reflection_grid_item, null);
            holder = new FontItemHolder();
            ResourceLoader.bindGridItem(context, holder, convertView);
        } else {
            holder = (FontItemHolder) convertView.getTag();
        }

        if (null != fontInfo) {
            String name = fontInfo.getName();

            if (null != name) {
                name = name.trim();
                if (holder.nameText != null) {
                    holder.nameText.setText(name);
                }
            }
        }

        holder.font = fontInfo;
        // The file found on the device for this entry. It is checked for null and for existence
        // before use below.
        final File fontFile = FontFileFinder.getInstance().findFontFile(holder.font);

        if (holder.recommendBadge != null) {
            // Reset first so a recycled card loses the previous font's badge. The badge shows
            // again only when recommend is exactly "1".
            holder.recommendBadge.setVisibility(View.INVISIBLE);
        }
        if (null != holder.font) {
            String recommend = holder.font.getRecommend();

            if (null != recommend) {
                if (recommend.length() > 0 && recommend.equals("1")) {
                    if (holder.recommendBadge != null) {
                        holder.recommendBadge.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // For a downloaded font, the index is read under the local file's family key and copied
        // under this entry's key. A negative index falls back to position % 8. Nothing is colored
        // if the card lacks its name text or background.
        if (null != fontFile && fontFile.exists()) {
            // A downloaded font reuses the card color stored for its file
            int index = FontPrefs.getFontIndex(context, FontNames.getNameFromFile(fontFile).split("-")[0]);
            FontPrefs.setFontIndex(context, fontInfo.getFileName().split("-")[0], index);
            if (null != holder.nameText && null != holder.cardBackground) {
                if (index >= 0) {
                    holder.nameText.setTextColor(ThemeColors.primaryColors[index]);
                    holder.cardBackground.setBackground(ResourceLoader.getDrawable(context, "reflection_grid_item_card_bg" + (index + 1)));
                } else {
                    holder.nameText.setTextColor(ThemeColors.primaryColors[position % 8]);
                    holder.cardBackground.setBackground(ResourceLoader.getDrawable(context, "reflection_grid_item_card_bg" + (position % 8 + 1)));
                }
            }
        } else {
            // For a font not on the device, the color comes from the position. Position 9 gives
            // index 1, so the background is card_bg2 with primaryColors[1]. This index is stored
            // so a later download keeps the same color. The local adapter instead uses (position +
            // 1) % 8.
            int index = position % 8;
            String bgRes = "reflection_grid_item_card_bg" + (index + 1);
            Drawable bg = ResourceLoader.getDrawable(context, bgRes);
            if (null != bg && null != holder.cardBackground) {
                holder.cardBackground.setBackground(bg);
            }
            if (null != holder.nameText) {
                holder.nameText.setTextColor(ThemeColors.primaryColors[index]);
            }
            if (null != holder.font) {
                if (null != holder.font.getFileName()) {
                    FontPrefs.setFontIndex(context, holder.font.getFileName().split("-")[0], index);
                }
            }
        }

        Drawable src = ResourceLoader.getDrawable(context, "reflection_list_item_local_pic");
        if (holder.selectIcon != null) {
            ((ImageView) holder.selectIcon).setImageDrawable(src);

            // The icon shows if the FontFile reports an existing file or a matching local file
            // exists. When the finder knows the name, the test is whether the selected name
            // contains the simplified name; otherwise it is whether the file name contains the
            // selected name.
            if (holder.font.exists() || (null != fontFile && fontFile.exists())) {
                holder.selectIcon.setVisibility(View.VISIBLE);

                if (null != holder.font) {
                    if (null != holder.font.getFileName()) {
                        if (fontFileFinder.hasFontFor(holder.font.getFileName())) {
                            holder.selectIcon.setSelected(FontNames.getSelectedFontName().contains(fontFileFinder.simplifyFontName(holder.font.getFileName())));
                        } else {
                            holder.selectIcon.setSelected(holder.font.getFileName().contains(FontNames.getSelectedFontName()));
                        }
                    }
                }
            } else {
                holder.selectIcon.setVisibility(View.INVISIBLE);
            }
        }

        applyTypeface(holder.nameText, holder.font);

        holder.position = position;
        convertView.setTag(holder);
    }

    /**
     * listFontFiles runs on a new thread, so construction does not wait for the scan, and binding
     * can happen while the scan is still running.
     */
    private void initFontFileFinder() {
        fontFileFinder = FontFileFinder.getInstance();
        Thread listThread = new Thread() {
            @Override
            public void run() {
                fontFileFinder.listFontFiles();
            }
        };
        listThread.start();
    }

    /**
     * Throws if the view is null. The preview typeface is built from the font's sub file, not its
     * main file. A cache hit reuses the Typeface, and a failure falls back to Typeface.DEFAULT and
     * drops the entry so a later bind retries.
     */
    private void applyTypeface(TextView textView, FontFile font) {
        if (null == textView) {
            throw new RuntimeException("TextView must not be null.");
        }
        if (textView instanceof TextView) {
            String name = font.getName();
            File file = font.getSubFile();
            if (null != file && file.exists()) {
                if (typefaceCache.containsKey(name)) {
                    Typeface tf = typefaceCache.get(name);
                    try {
                        textView.setTypeface(tf);
                    } catch (Exception e) {
                        typefaceCache.remove(name);
                        textView.setTypeface(Typeface.DEFAULT);
                    }
                } else {
                    try {
                        Typeface typeface = Typeface.createFromFile(font.getSubFile());
                        typefaceCache.put(name, typeface);
                        textView.setTypeface(typeface);
                    } catch (Exception e) {
                        typefaceCache.remove(name);
                        textView.setTypeface(Typeface.DEFAULT);
                    }
                }
            }
        } else {
            throw new ClassCastException(textView.getClass().getName() + ": Class is not a TextView ");
        }
    }

    /**
     * Changing the locale always triggers a new load.
     */
    private void setLocale(String locale) {
        if (locale == null) {
            throw new RuntimeException("locale must not be null.");
        }
        if ("".equals(locale)) {
            throw new RuntimeException("locale must not be ''.");
        }
        this.locale = locale;
        loadFonts();
    }

    /**
     * Synchronized on the adapter, so two loads cannot issue their requests at the same time. A
     * non-null list, even an empty one, replaces the current fonts. A null list reports an error
     * only when an exception is given, nothing is shown yet and a listener is set.
     */
    private synchronized void loadFonts() {
        FontRepository.getInstance().loadFonts(context, locale, new FontLoadCallback() {
            @Override
            public void onFontsLoaded(List<FontFile> fontFiles, Exception exception) {
                if (fontFiles != null) {
                    fonts.clear();
                    fonts.addAll(fontFiles);
                    if (fonts.size() > 0) {
                        hasFonts = true;
                        // Descending by recommend value
                        Collections.sort(fonts, new Comparator<FontFile>() {
                            @Override
                            public int compare(FontFile font, FontFile another) {
                                // The comparison is reversed, so an entry with recommend "1" sorts
                                // before one with "0". Recommend values are compared as strings.
                                return another.getRecommend().compareTo(font.getRecommend());
                            }
                        });

                        // The downloader gets its own copy, so a later load that clears and
                        // refills fonts does not change the list it is working on.
                        List<FontFile> copies = new ArrayList<FontFile>();
                        copies.addAll(fonts);

                        downloadPreviews(copies, fontListener);
                    } else {
                        hasFonts = false;
                    }
                    // The redraw is posted before the listener hears the new count. With an empty
                    // result, the grid is cleared as well.
                    handler.sendEmptyMessage(1);

                    if (listener != null) {
                        listener.onLoaded(fonts.size());
                    }
                } else {
                    if (exception != null) {
                        if (fonts.isEmpty()) {
                            if (listener != null) {
                                handler.sendEmptyMessage(1);
                                listener.onError(exception);
                            }
                        }
                    }
                }
            }
        });
    }

    private void downloadPreviews(final List<FontFile> copies, final FontProgressListener listener) {
        FontDownloader.download(copies, listener);
    }

    private void setListener(FontLoadListener listener) {
        this.listener = listener;
    }
}

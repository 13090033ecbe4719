package com.transsion.fantasyfont.data;

/**
 * What an adapter reports to its screen: the number of fonts it shows, or a load failure.
 */
public interface FontLoadListener {
    void onLoaded(int fontCount);

    void onError(Exception ex);
}

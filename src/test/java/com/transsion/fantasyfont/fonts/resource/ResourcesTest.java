/*
 * Tests the app's runtime resource lookups by comparing each result with the id or value the build
 * generated in R. ResourceLoader binds the views of an inflated grid item into a FontItemHolder
 * and sets its padding, and it also returns a layout parser, dimensions and drawables.
 * FontResources is a singleton that returns layout ids and dimensions. For names that do not
 * exist, the tests expect 0 for dimensions and null for drawables, with no exception thrown.
 */
package com.transsion.fantasyfont.fonts.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.adapter.FontItemHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * Resources looked up by name at runtime, with their fallbacks for unknown names.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void gridItemIsBoundByNameWithPaddingFromDimens() {
        View item = LayoutInflater.from(app).inflate(R.layout.reflection_grid_item, null);
        FontItemHolder holder = new FontItemHolder();

        // bindGridItem must store the very view objects found in this inflated tree, which is why
        // the checks below use assertSame rather than assertEquals.
        ResourceLoader.bindGridItem(app, holder, item);

        assertSame(item.findViewById(R.id.top), holder.recommendBadge);
        assertSame(item.findViewById(R.id.top_select), holder.selectMark);
        assertSame(item.findViewById(R.id.local), holder.selectIcon);
        assertSame(item.findViewById(android.R.id.text1), holder.nameText);
        assertSame(item.findViewById(R.id.item_root), holder.cardBackground);
        assertSame(item.findViewById(R.id.downloaded), holder.subtitleText);
        // Only the top and right sides take the top/bottom padding dimension, and left and bottom
        // are expected to stay 0, so changing which sides are padded breaks this test.
        int padding = app.getResources().getDimensionPixelSize(R.dimen.grid_view_top_bottom_padding);
        assertEquals(padding, item.getPaddingTop());
        assertEquals(padding, item.getPaddingRight());
        assertEquals(0, item.getPaddingLeft());
        assertEquals(0, item.getPaddingBottom());
    }

    @Test
    public void resourceLoaderFindsLayoutsDimensAndDrawablesByNameAndGivesNullOrZeroOtherwise() throws Exception {
        XmlResourceParser layout = ResourceLoader.getGridItemLayout(app);
        assertNotNull(layout);
        // The parser starts before the document, so next() is called until the first start tag;
        // only then does getName() report the layout's root element.
        while (layout.next() != XmlPullParser.START_TAG) {
            // skip to the root element
        }
        assertEquals("RelativeLayout", layout.getName());

        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.grid_view_left_right_padding),
                ResourceLoader.getDimen(app, "grid_view_left_right_padding"));
        // An unknown dimension name must come back as 0 and an unknown drawable name as null, and
        // neither call may throw.
        assertEquals(0, ResourceLoader.getDimen(app, "no_such_dimen"));
        assertNotNull(ResourceLoader.getDrawable(app, "reflection_list_item_local_pic"));
        assertNull(ResourceLoader.getDrawable(app, "no_such_drawable"));
    }

    @Test
    public void fontResourcesGiveLayoutIdsAndDimensWithFallbacks() {
        // The returned layout ids must equal the generated R constants, so renaming a layout file
        // fails these checks.
        FontResources resources = FontResources.getInstance();
        assertEquals(R.layout.download_layout, resources.getDownloadLayoutId(app));
        assertEquals(R.layout.activity_font_word, resources.getFontWordLayoutId(app));
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.grid_view_top_bottom_padding),
                resources.getDimen(app, "grid_view_top_bottom_padding"));
        assertEquals(0, resources.getDimen(app, "no_such_dimen"));
    }
}

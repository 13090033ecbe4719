/*
 * Shows a two-column grid of online fonts with pull-to-refresh, and switches between the grid, an
 * empty-fonts view and a no-network view. Load results arrive through onLoaded and onError, which
 * only post message codes to a main-looper handler; the handler alone changes view visibility, so
 * the switch happens on the UI thread whichever thread calls back. setupViews runs from onReady
 * after the ViewStub is inflated, because the views it looks up live in the inflated layout.
 * Tapping a grid item opens FontActivity with the font, its colour index and its position.
 * onDestroy nulls the view fields and the handler, and later uses check for null.
 */
package com.transsion.fantasyfont.fonts.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;
import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.data.FontFile;
import com.transsion.fantasyfont.data.FontLoadListener;
import com.transsion.fantasyfont.fonts.adapter.FontItemHolder;
import com.transsion.fantasyfont.fonts.adapter.OnlineFontAdapter;
import com.transsion.fantasyfont.fonts.analytics.FontAnalytics;
import com.transsion.fantasyfont.fonts.application.MagicFontApp;
import com.transsion.fantasyfont.fonts.RecyclerItemClickListener;
import com.transsion.fantasyfont.fonts.network.NetworkStateChecker;
import com.transsion.fantasyfont.fonts.util.FontPrefs;
import com.transsion.fantasyfont.fonts.ui.PullToRefreshFrameLayout;

public class OnlineViewActivity extends EntryActivity implements View.OnClickListener, FontLoadListener {
	/**
	 * Message codes for uiHandler. LOAD_SUCC, NO_FONTS and NO_NETWORK each set the full visibility
	 * of all five views, so whichever is handled last decides what is on screen.
	 */
	private static final int MSG_LOAD_SUCC = 1;
	private static final int MSG_NO_FONTS = 2;
	private static final int MSG_REFRESH = 3;
	private static final int MSG_NO_NETWORK = 4;
	private static final int MSG_CHECK_NETWORK = 5;
	private static final int MSG_NO_MORE_DATA = 6;

	/**
	 * openFontDetail matches these as substrings of the absolute path, so any file inside these
	 * folders qualifies, and so does any path that merely contains one of them.
	 */
	private static final String MY_DOWNLOAD_FONT_PATH = "/Fantasyfont/download/fonts";
	private static final String SYSTEM_DOWNLOAD_FONT_PATH = "/system/fonts/free";
	private static final String SYSTEM_ROBOTO_PATH = "/system/fonts/Roboto-Regular.ttf";
	/**
	 * Sent to FontActivity as the "local_type" extra.
	 */
	private static final int FONT_TYPE_ONLINE = 1;

	private PullToRefreshFrameLayout pullRefreshLayout;
	private OnlineFontAdapter fontAdapter;
	private TextView noFontsView;
	private View noNetworkView;
	private TextView refreshButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pullRefreshLayout != null) pullRefreshLayout = null;
		if (noFontsView != null) noFontsView = null;
		if (noNetworkView != null) noNetworkView = null;
		if (progressBarView != null) progressBarView = null;
		if (refreshButton != null) refreshButton = null;
		if (fontAdapter != null) fontAdapter = null;
		// Drops every pending message, so a delayed MSG_CHECK_NETWORK or MSG_NO_MORE_DATA cannot
		// show a toast after destroy. The nulled fields are what the handler's and the refresh
		// runnable's null checks guard against.
		if (uiHandler != null) {
			uiHandler.removeCallbacksAndMessages(null);
			uiHandler = null;
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onReady() {
		// getDrawable(int) on a Context needs API 21, hence the lint suppression on this method.
		getWindow().setBackgroundDrawable(getDrawable(R.color.view_background));
		// Once inflated, a ViewStub removes itself from the hierarchy and the lookup returns null,
		// so the null check keeps a second onReady from inflating twice.
		ViewStub viewStub = findViewById(R.id.viewstub_online);
		if (viewStub != null) {
			viewStub.inflate();
		}
		setupViews();
	}

	private void setupViews() {
		initPullRefresh();
		recyclerView = findViewById(R.id.fonts_show_container);
		noFontsView = findViewById(R.id.no_fonts_reference);
		initNoNetworkView();
		// This only queues MSG_NO_NETWORK. The view switch happens when the handler processes the
		// message, after setupViews has returned if it runs on the main thread.
		checkNetworkOnStart();
		fontAdapter = new OnlineFontAdapter(OnlineViewActivity.this, this);
		// Two items per row.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(OnlineViewActivity.this, 2);
		if (recyclerView != null) {
			recyclerView.setLayoutManager(gridLayoutManager);
			recyclerView.setAdapter(fontAdapter);
			recyclerView.setOnScrollListener(scrollListener);
			recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.ItemClickListener() {
				@Override
				public void onItemClick(View itemView, int position) {
					openFontDetail(itemView, position);
				}

				@Override
				public void onItemLongClick(View itemView, int position) {

				}
			}));
		}
	}

	@Override
	protected void initViews() {
		// The back button is hidden below but still gets the click listener; onClick finishes the
		// activity for its id.
		rootView = findViewById(R.id.title_view);
		leftButton = findViewById(R.id.titlebar_back);
		leftButton.setVisibility(View.GONE);
		logoView = findViewById(R.id.dragdown_view);
		rightButton = findViewById(R.id.delete_btn);
		if (rootView != null) {
			rootView.setVisibility(View.VISIBLE);
		}
		if (leftButton != null) {
			leftButton.setOnClickListener(this);
		}
		if (logoView != null) {
			logoView.setVisibility(View.GONE);
		}
		if (rightButton != null) {
			rightButton.setVisibility(View.GONE);
		}
	}

	private void initPullRefresh() {
		pullRefreshLayout = findViewById(R.id.test_recycler_view_frame);
		pullRefreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull starts a refresh only when the content is already scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				FontAnalytics.getInstance(MagicFontApp.getAppContext()).logFontListDropdown();
				// The refresh fetches nothing. After 1500 ms it redraws the adapter's current
				// items and closes the header, and the null checks cover an activity destroyed
				// during that delay.
				pullRefreshLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (fontAdapter != null) {
							fontAdapter.notifyDataSetChanged();
						}
						if (pullRefreshLayout != null) {
							pullRefreshLayout.refreshComplete();
						}
					}
				}, 1500);
				// When offline, the check-network toast appears 1000 ms in, while the header is
				// still spinning.
				if (!NetworkStateChecker.isNetworkConnected(getApplicationContext())) {
					uiHandler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 1000);
				}
			}
		});
	}

	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread whatever thread sent the
	 * message.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_LOAD_SUCC:
					if (noFontsView != null) {
						noFontsView.setVisibility(View.GONE);
					}
					if (pullRefreshLayout != null) {
						pullRefreshLayout.setVisibility(View.VISIBLE);
					}
					if (recyclerView != null) {
						recyclerView.setVisibility(View.VISIBLE);
					}
					if (progressBarView != null) {
						progressBarView.setVisibility(View.GONE);
					}
					if (noNetworkView != null) {
						noNetworkView.setVisibility(View.GONE);
					}
					break;
				case MSG_CHECK_NETWORK:
					if (toast != null) {
						toast.setMessage(getString(R.string.check_network)).show();
					}
					break;
				// onLoaded sends LOAD_SUCC and then this code when the count is 0. The queue
				// handles them in order, so this message runs last and leaves the empty view
				// showing.
				case MSG_NO_FONTS:
					if (noFontsView != null) {
						noFontsView.setVisibility(View.VISIBLE);
					}
					if (recyclerView != null) {
						recyclerView.setVisibility(View.GONE);
					}
					if (pullRefreshLayout != null) {
						pullRefreshLayout.setVisibility(View.GONE);
					}
					if (progressBarView != null) {
						progressBarView.setVisibility(View.GONE);
					}
					if (noNetworkView != null) {
						noNetworkView.setVisibility(View.GONE);
					}
					break;
				// Sent both by the start-up check and by onError, so a failed load looks the same
				// as being offline.
				case MSG_NO_NETWORK:
					if (noFontsView != null) {
						noFontsView.setVisibility(View.GONE);
					}
					if (recyclerView != null) {
						recyclerView.setVisibility(View.GONE);
					}
					if (pullRefreshLayout != null) {
						pullRefreshLayout.setVisibility(View.GONE);
					}
					if (progressBarView != null) {
						progressBarView.setVisibility(View.GONE);
					}
					if (noNetworkView != null) {
						noNetworkView.setVisibility(View.VISIBLE);
					}
					break;
				case MSG_REFRESH:
					if (fontAdapter != null) {
						fontAdapter.notifyDataSetChanged();
					}
					break;
				case MSG_NO_MORE_DATA:
					if (toast != null) {
						toast.setMessage(getString(R.string.no_more_data)).show();
					}
					break;
				default:
			}
		}
	};

	private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			// hasMessages keeps at most one pending message, so steady scrolling at the bottom
			// shows the toast at most once per 500 ms delay.
			if (isScrolledToBottom() && null != uiHandler && !uiHandler.hasMessages(MSG_NO_MORE_DATA)) {
				uiHandler.sendEmptyMessageDelayed(MSG_NO_MORE_DATA, 500);
			}
		}

	};

	private void initNoNetworkView() {
		noNetworkView = findViewById(R.id.no_network_view);
		refreshButton = findViewById(R.id.click_refresh);
		refreshButton.setOnClickListener(this);
	}

	/**
	 * Skips sending once onDestroy has nulled the handler, so late load callbacks do nothing.
	 */
	private void sendUiMessage(int messageFlag) {
		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(messageFlag);
		}
	}

	private void checkNetworkOnStart() {
		if (!NetworkStateChecker.isNetworkConnected(getApplicationContext())) {
			sendUiMessage(MSG_NO_NETWORK);
		}
	}

	@Override
	public void onLoaded(int fontCount) {
		sendUiMessage(MSG_LOAD_SUCC);
		if (fontCount == 0) {
			sendUiMessage(MSG_NO_FONTS);
		}
	}

	@Override
	public void onError(Exception ex) {
		// Every exception type leads to the no-network view.
		sendUiMessage(MSG_NO_NETWORK);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Retry button. When online, it hides the offline view, shows progress and asks the
			// adapter to reload. When offline, it only shows a toast and the offline view stays.
			case R.id.click_refresh:
				if (NetworkStateChecker.isNetworkConnected(getApplicationContext())) {
					if (noNetworkView != null) {
						noNetworkView.setVisibility(View.GONE);
					}
					if (progressBarView != null) {
						progressBarView.setVisibility(View.VISIBLE);
					}
					if (fontAdapter != null) {
						fontAdapter.reload();
					}
				} else {
					if (fontAdapter != null) {
						toast.setMessage(getString(R.string.no_network_massage));
						toast.show();
					}
				}
				break;
			case R.id.titlebar_back:
				finish();
				break;
		}
	}

	private boolean isScrolledToBottom() {
		// The bottom is reached when the visible extent plus the scroll offset covers the whole
		// range. Example: range 2000, extent 800, offset 1200 gives 2000 >= 2000, so true. Content
		// shorter than the view (offset 0, extent >= range) counts as at the bottom on every
		// scroll callback.
		if (null != recyclerView && ((recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset()) >= recyclerView.computeVerticalScrollRange())) {
			return true;
		}
		return false;
	}

	@Override
	protected void onFontChanged() {
		// Redraws every item, so the grid reflects the newly changed font.
		if (fontAdapter != null) {
			fontAdapter.notifyDataSetChanged();
		}
	}

	private void openFontDetail(View itemView, int position) {
		// The cast assumes the adapter set a FontItemHolder as the item view's tag; a tag of
		// another type would throw ClassCastException.
		FontItemHolder tag = (FontItemHolder) itemView.getTag();
		// While detailStarted is true, further taps are ignored, so a quick double tap cannot
		// start FontActivity twice.
		if (tag != null && !detailStarted) {
			FontFile fontFile = tag.font;
			Log.v("momo", "path = -->" + fontFile);
			if (null != fontFile && (fontFile.getFile().getAbsolutePath().contains(MY_DOWNLOAD_FONT_PATH) || fontFile.getFile().getAbsolutePath().contains(SYSTEM_DOWNLOAD_FONT_PATH) || fontFile.getFile().getAbsolutePath().contains(SYSTEM_ROBOTO_PATH)) && fontAdapter != null) {
				detailStarted = true;
				Intent intent = new Intent(this, FontActivity.class);
				int colorId = -1;
				if (fontFile.getFileName() != null) {
					String fontName = fontFile.getFileName();
					// The colour key is the file name up to the first '-'. "Lobster-Regular.ttf"
					// gives "Lobster"; a name without '-' is used whole. colorId stays -1 when
					// there is no file name.
					colorId = FontPrefs.getFontIndex(getApplicationContext(), fontName.split("-")[0]);
				}
				Bundle extras = new Bundle();
				// "frompack" is added only when fromPackage is non-empty; the other four extras
				// are always sent.
				if (!TextUtils.isEmpty(fromPackage)) {
					extras.putString("frompack", fromPackage);
				}
				extras.putSerializable("tag", fontFile);
				extras.putInt("ColorId", colorId);
				extras.putInt("view_position", position);
				extras.putInt("local_type", FONT_TYPE_ONLINE);
				intent.putExtras(extras);
				startActivity(intent);
			}
		}
	}
}

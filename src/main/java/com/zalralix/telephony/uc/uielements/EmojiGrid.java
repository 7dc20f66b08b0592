/*
 * Builds an emoji keyboard: init() inflates the layout, attaches a ViewPager whose adapter creates
 * one GridView page per emoji group, and wires a row of page-indicator dots and a backspace
 * button. Page 0 holds the custom emoji set and pages 1 to 5 hold the emoji of categories 0 to 4.
 * Taps on an emoji or on backspace go to the EmoticonGridListener set through setListener, and are
 * dropped while none is set. init() has to run before the view is used, because the pager, its
 * adapter, the dot layout and the shared size values are only set up there.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.util.EmojiUtils;

import java.util.List;

public class EmojiGrid extends FrameLayout {

    /**
     * Read from resources in init(); static, so all instances share the last values read, and both
     * are zero until init() has run once.
     */
    private static int EMOTICON_SIZE;
    private static int DOT_PADDING;

    private EmoticonGridListener mListener;
    private ViewPager mPager;
    private EmojiPagerAdapter mPagerAdapter;
    private LinearLayout mDotLayout;
    /**
     * Guards init() so a second call returns false without inflating the layout again.
     */
    private boolean mIsInitialised = false;

    /**
     * Position of the previously selected page, kept so its grid can be found by tag when the user
     * moves away from it.
     */
    private int mCurrentPosition = 0;

    public EmojiGrid(Context context) {
        super(context);
    }

    public EmojiGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(EmoticonGridListener listener) {
        mListener = listener;
    }

    /**
     * Returns true on the first call after building everything and false afterwards. The pager
     * adapter is created before buildDotLayout() runs, because the dot count comes from
     * mPagerAdapter.getCount().
     */
    public boolean init() {
        if(mIsInitialised) {
            return false;
        }

        EMOTICON_SIZE = getResources().getDimensionPixelSize(R.dimen.emoticon_size);
        DOT_PADDING = getResources().getDimensionPixelOffset(R.dimen.view_pager_dot_padding);

        // Setup layout
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.emoji_keyboard, this);


        // Setup emoji view pager

        mPager = (ViewPager) findViewById(R.id.emoji_pager);

        mPagerAdapter = new EmojiPagerAdapter();
        mPager.setAdapter(mPagerAdapter);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Redraws the dots so the on image follows the pager's current page.
                buildDotLayout();

                // Pages carry their position as a tag (set in instantiateItem), so the page being
                // left is found by that tag; the lookup gives null if the pager has already
                // destroyed that page.
                GridView oldGridView = (GridView)mPager.findViewWithTag(mCurrentPosition);

                // Set back to top view
                if(oldGridView != null) {
                    // Resets the page being left to its first item, so it starts at the top when
                    // the user comes back to it.
                    oldGridView.setSelection(0);
                }

                mCurrentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mDotLayout = (LinearLayout) findViewById(R.id.dot_layout);
        buildDotLayout();

        // Setup backspace button
        findViewById(R.id.backspace_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onBackspace();
                }
            }
        });

        mIsInitialised = true;
        return true;
    }

    /**
     * Rebuilds one dot per page from scratch: with 6 pages and page 2 current, dots 0, 1, 3, 4 and
     * 5 get the off image and dot 2 the on image, and every dot after the first gets DOT_PADDING
     * on its left.
     */
    private void buildDotLayout() {
        mDotLayout.removeAllViews();

        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            ImageView dotImageView = new ImageView(getContext());
            dotImageView.setImageResource(i == mPager.getCurrentItem() ? R.drawable.tutorial_dot_on : R.drawable.tutorial_dot_off);

            // Add padding between dots
            dotImageView.setPadding(i == 0 ? 0 : DOT_PADDING, 0, 0, 0);
            mDotLayout.addView(dotImageView);
        }
    }

    /**
     * Creates each page's grid on demand and removes it when the pager drops it; the page object
     * returned is the GridView itself, which isViewFromObject relies on.
     */
    private class EmojiPagerAdapter extends PagerAdapter {
        // Emoji categories shown after the custom emoji page
        private final int[] PAGE_CATEGORIES = {0, 1, 2, 3, 4};

        @Override
        public int getCount() {
            // One page per category plus the leading custom emoji page, so 6 pages for these 5
            // categories.
            return PAGE_CATEGORIES.length + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GridView gridView = new GridView(getContext());
            // AUTO_FIT with EMOTICON_SIZE column width lets the grid fit as many columns as the
            // page width allows.
            gridView.setNumColumns(GridView.AUTO_FIT);
            gridView.setColumnWidth(EMOTICON_SIZE);

            // Need this for determining what page is visible
            gridView.setTag(position);

            container.addView(gridView);

            // Each page gets its own adapter, and the click listener captures it, so a tap at
            // index i reports item i of that page.
            final EmoticonAdapter adapter = new EmoticonAdapter(getContext());

            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if(mListener != null) {
                        mListener.onEmojiClick(adapter.getItem(i));
                    }
                }
            });

            // Position 0 lists every custom emoji; position p above 0 loads category
            // PAGE_CATEGORIES[p - 1], so page 3 loads category 2.
            if(position == 0) {
                for(EmojiUtils.CustomEmoji rageCandy : EmojiUtils.CustomEmoji.values()) {
                    adapter.add(rageCandy);
                }
            } else {
                List<EmojiUtils.AppleEmoji> emojiList = EmojiUtils.AppleEmoji.getEmojiListByCategory(PAGE_CATEGORIES[position - 1]);
                for (EmojiUtils.AppleEmoji emoji : emojiList) {
                    adapter.add(emoji);
                }
            }

            return gridView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public interface EmoticonGridListener {
        void onEmojiClick(EmojiUtils.EmojiResource emoji);
        void onBackspace();
    }

    /**
     * Shows each emoji as a square EMOTICON_SIZE image. Change notification is turned off, so the
     * add() calls in instantiateItem do not each trigger a refresh.
     */
    private class EmoticonAdapter extends ArrayAdapter<EmojiUtils.EmojiResource> {

        public EmoticonAdapter(Context context) {
            super(context, 0);
            setNotifyOnChange(false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView imageView;

            // Only a newly created view needs its scale type and size set; a recycled one already
            // has them.
            if (convertView == null) {
                imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setLayoutParams(new AbsListView.LayoutParams(EMOTICON_SIZE, EMOTICON_SIZE));
            } else {
                imageView = (ImageView) convertView;
            }

            imageView.setImageResource(getItem(position).getResourceId());

            return imageView;
        }
    }
}

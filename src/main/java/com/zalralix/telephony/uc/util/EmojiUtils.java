/*
 * Turns emoji character sequences in text views into inline image spans, and holds the catalog of
 * emoji those sequences come from. Two enums implement EmojiResource, each giving a string key and
 * a drawable id. Class initialization puts every key into one shared static map and records the
 * key lengths in UTF-16 chars. processText scans a TextView's text, trying the longest key length
 * first at each position, and wraps every hit in an ImageSpan whose bitmap getEmojiBitmap loads,
 * scales and keeps in a size-bounded LRU cache. insertEmoji writes a raw key into an EditText,
 * which later processText calls can render, and AppleEmoji also groups its constants by category
 * id for callers that list them by category.
 */
package com.zalralix.telephony.uc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * All state is static and is filled once during class initialization, so the methods below work
 * only through the shared map, length set and bitmap cache, with no per-instance state.
 */
public class EmojiUtils {
	private static final String LOG_TAG = "EmojiUtils";
	
	/**
	 * Keys are the exact UTF-16 strings produced by getStringCode, so sticker keys include their
	 * wrapping separator chars. processText, getEmojiBitmap and getSingleCustomEmoji all need an
	 * exact whole-string match through String.equals. A later put with an equal key replaces the
	 * earlier entry, and custom stickers are registered before the AppleEmoji constants.
	 */
	private static Map<String, EmojiResource> sEmojiMap = new HashMap<String, EmojiResource>();
	/**
	 * Lengths are counted in UTF-16 chars, not code points, because processText cuts candidates
	 * with String.substring. With the keys defined below the set holds 4 (sticker keys and flags),
	 * 2 (one supplementary code point, keycaps and U+FE0F pairs) and 1 (one BMP code point).
	 * Iteration therefore runs 4, 2, 1.
	 */
	private static TreeSet<Integer> sCodeLengths = new TreeSet<Integer>(Collections.reverseOrder()); // set lengths of each alternative emoji strings.
	
	/**
	 * Keyed by the same emoji string as sEmojiMap and bounded by total bytes through sizeOf, not
	 * by entry count. It is created after the map is filled, but the map is never read while the
	 * cache is built, so the order inside the block is not significant for these two steps.
	 */
	private static LruCache<String, Bitmap> sEmojiBitmapCache;
	
	static {
		// Static initializers run in textual order, so sEmojiMap and sCodeLengths are already
		// constructed when this block runs. Moving this block above their declarations would make
		// initEmojiResources call put and add on null. Calling values() also forces each enum to
		// initialize its constants first.
		initEmojiResources(CustomEmoji.values()); // custom emoticons
		initEmojiResources(AppleEmoji.values()); // Apple Emoji
		
		// 96 * 1024 = 98304 is a byte budget, because sizeOf below reports bytes. For example, a
		// 48x48 bitmap at 4 bytes per pixel costs 192 * 48 = 9216 bytes, so about ten such bitmaps
		// fit before the least recently used one is evicted.
		sEmojiBitmapCache = new LruCache<String,Bitmap>(96 * 1024) {
			protected int sizeOf(final String key, final Bitmap value) {
				// Row bytes times height gives the pixel memory of the bitmap, which matches the
				// unit of the max size above. Returning 1 here would turn the budget into a limit
				// of 98304 entries.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}
	
	/**
	 * Registers every constant of one enum. getStringCode builds a new String on each call for
	 * both enums, so computing each key once here avoids rebuilding it during every scan.
	 */
	private static void initEmojiResources(EmojiResource[] emojiResources) { 
		for(EmojiResource emojiRes : emojiResources) {
			
			// The string is used twice: as the map key and, through its length, as one of the
			// lengths processText tries.
			String stringCode = emojiRes.getStringCode();
			sEmojiMap.put(stringCode, emojiRes);
			// Lengths that are already present collapse in the TreeSet, so the scan loop tries
			// each distinct length once however many keys share it.
			sCodeLengths.add(stringCode.length());
		}
	}
	
	/**
	 * Process text in TextView to position Emotion symbol
	 * @param tv
	 * @param startPos
	 * @param endPos - exclusive
	 */
	public static void processText(TextView tv, final int startPos, final int endPos) {
		// A plain String snapshot is taken for substring lookups. Span indexes found here are
		// valid on the builder because the builder copies the same text with the same char
		// positions.
		String textStr = tv.getText().toString();
		// Stays null until the first match, so text with no emoji is never copied and setText is
		// never called.
		SpannableStringBuilder spannableStr = null;

		// Example with text 'a', U+2009, the surrogate pair of U+1F620, U+2009 and a range of 0 to
		// 5: at pos 0 the lengths 4, 2 and 1 all miss, so pos becomes 1. At pos 1 the 4-char
		// substring equals STICKER_1's key, so a span covers 1 to 5 and pos jumps to 5, which ends
		// the loop.
		int pos = startPos;
		// Only the start of a match has to lie before endPos. newPos is bounded by the full text
		// length, so a key that starts inside the range may end past endPos. When startPos is not
		// below endPos, nothing is scanned and the view is left untouched.
		while (pos < endPos) {
			// find first symbol match from start to end index;
			int numberOfSkips = 1;
			
			// The longest length is tried first, so a sticker key (4 chars) wins over the 2-char
			// AppleEmoji key for the same code point inside it, and a flag pair wins over any
			// shorter key.
			for (int codeLength : sCodeLengths) {
				int newPos = pos + codeLength;
				// continue rather than break, because the shorter lengths tried next may still fit
				// before the end of the text.
				if (newPos > textStr.length()) {
					continue;
				}
				
				String scanString = textStr.substring(pos, newPos); // newPos is exclusive
				// HashMap lookup by String.equals, so the candidate must equal a key char for
				// char. A prefix or a longer run of text does not match.
				EmojiResource emoji = sEmojiMap.get(scanString);
				
				if (emoji != null) {
					if (spannableStr == null) {
						// Built from the view's CharSequence rather than from textStr, so spans
						// that already sit on the text are copied into the builder and kept.
						spannableStr = new SpannableStringBuilder(tv.getText());
					}
					
					// Every match gets its own ImageSpan, but the Bitmap inside comes from the
					// shared cache, so repeated emoji share one bitmap. The view's context
					// supplies both the resources for loading and the span's context.
					ImageSpan span = new ImageSpan(tv.getContext(), getEmojiBitmap(tv.getContext(), scanString));
					// SPAN_EXCLUSIVE_EXCLUSIVE means text inserted later right at either edge of
					// the emoji does not become part of the span.
					spannableStr.setSpan(span, pos, newPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Advancing by the matched length stops the chars of one key from matching
					// again. Without it, the inner surrogate pair of a sticker key would also get
					// an AppleEmoji span that overlaps the sticker span.
					numberOfSkips = codeLength;
					// Leaves the length loop at the first hit, which is the longest, since lengths
					// are ordered longest first.
					break;
				}
			}
			// numberOfSkips is at least 1, because every key holds at least one code point, so pos
			// strictly increases and the loop ends.
			pos += numberOfSkips;
		}
		
		if (spannableStr != null) {
			// The char content is unchanged and only spans are added. Processing text that already
			// has image spans adds another set of spans on the same ranges, because the builder
			// keeps the old ones.
			tv.setText(spannableStr);
		}
	}
	
	public static void processText(TextView tv) {
		// Covers the whole text: endPos equals the text length, so every position can start a
		// match.
		processText(tv, 0, tv.getText().toString().length());
	}
	
	/**
	 * Returns the cached bitmap when present and otherwise loads, scales and caches it. A code
	 * that is not in sEmojiMap returns null and caches nothing. While an entry stays cached, every
	 * caller receives the same Bitmap instance.
	 */
	public static Bitmap getEmojiBitmap(Context context, String emojiCode) {
		Bitmap bitmap = sEmojiBitmapCache.get(emojiCode);
		
		if (bitmap == null) {
			// The lookup by emojiCode decides which drawable to load, so the code passed here must
			// be a complete key as registered at class initialization.
			EmojiResource emojiRes = sEmojiMap.get(emojiCode);
			if (emojiRes != null) {
				// The cast requires the resource to inflate to a BitmapDrawable; any other
				// drawable type throws ClassCastException here.
				BitmapDrawable drawable = (BitmapDrawable)context.getResources().getDrawable(emojiRes.getResourceId());
				Bitmap origBitmap = drawable.getBitmap();
				
				// Read on each cache miss from a dimension resource and converted to pixels for
				// the current display, so every emoji is drawn at the same inline size.
				int bitmapSize = context.getResources().getDimensionPixelSize(R.dimen.emoticon_inline_size);
				
				// The output is always square at bitmapSize on each side, whatever the source
				// aspect ratio. filter=false samples without bilinear filtering.
				bitmap = Bitmap.createScaledBitmap(origBitmap, bitmapSize, bitmapSize, false);
				
				// A put can evict least recently used entries once the byte budget is exceeded. An
				// evicted bitmap is simply loaded and scaled again on its next miss.
				sEmojiBitmapCache.put(emojiCode, bitmap);
			}
		}
		
		// null only when emojiCode is not a registered key.
		return bitmap;
	}
	
	/**
	 * Writes the key's characters, not an image, so the emoji shows as an image only once
	 * processText runs over the field's text.
	 */
	public static void insertEmoji(EditText et, EmojiResource emojiResource) {
		// min and max normalize a backwards selection, where the anchor sits after the cursor, so
		// replace always receives start <= end.
		int selStart = Math.min(et.getSelectionStart(), et.getSelectionEnd());
		int selEnd = Math.max(et.getSelectionStart(), et.getSelectionEnd());
		
		// The same key that sEmojiMap holds, so processText can later find it as one match.
		String emoticonStr = emojiResource.getStringCode();
		// Replaces the selected range with the whole key (source range 0 to its length). When
		// selStart equals selEnd, nothing is removed and the key is simply inserted at the caret.
		et.getText().replace(selStart, selEnd, emoticonStr, 0, emoticonStr.length());
		
		// The caret lands right after the inserted key. Example: with the selection 3 to 5 and a
		// 4-char sticker key, chars 3 and 4 are replaced and the caret moves to 7; a 2-char
		// AppleEmoji key would put it at 5.
		et.setSelection(emoticonStr.length() + selStart);
	}
	
	/**
	 * Succeeds only when the whole string equals one sticker key, such as text made up of one
	 * sticker and nothing else. An AppleEmoji key, an unknown string or a sticker with extra text
	 * around it returns null.
	 */
	public static CustomEmoji getSingleCustomEmoji(String s) {
		EmojiResource emoji = sEmojiMap.get(s);
		
		// instanceof filters out AppleEmoji entries that share the same map, and it is false for a
		// null lookup result.
		return (emoji instanceof CustomEmoji) ? (CustomEmoji) emoji : null;
	}
	
	public interface EmojiResource {
		/**
		 * Must return the exact char sequence that appears in text, because it serves as the map
		 * key, the cache key and the text insertEmoji writes.
		 */
		String getStringCode();
		/**
		 * Drawable id that getEmojiBitmap loads and scales for this key.
		 */
		int getResourceId();
	}
	
	/**
	 * Stickers are keyed by one code point placed between two SURROUNDER_CHAR chars. Every listed
	 * code point is supplementary, so each key is 1 + 2 + 1 = 4 chars. Many of these code points
	 * also appear in AppleEmoji, and only the wrapping chars keep the two keys apart.
	 */
	public enum CustomEmoji implements EmojiResource {
		/**
		 * STICKER_1's key is U+2009, the surrogate pair of U+1F620, then U+2009. The bare pair
		 * without the wrapping chars is EMOJI_U1F620's key instead.
		 */
		STICKER_1(0x1F620, R.drawable.sticker_1),
		STICKER_2(0x1f601, R.drawable.sticker_2),
		STICKER_3(0x1F621, R.drawable.sticker_3),
		STICKER_4(0x1F609, R.drawable.sticker_4),
		STICKER_5(0x1F631, R.drawable.sticker_5),
		STICKER_6(0x1F61A, R.drawable.sticker_6),
		STICKER_7(0x1F636, R.drawable.sticker_7),
		STICKER_8(0x1F634, R.drawable.sticker_8),
		STICKER_9(0x1F633, R.drawable.sticker_9),
		STICKER_10(0x1F60A, R.drawable.sticker_10),
		STICKER_11(0x1F64F, R.drawable.sticker_11),
		STICKER_12(0x1F60B, R.drawable.sticker_12),
		STICKER_13(0x1F62D, R.drawable.sticker_13),
		STICKER_14(0x1F61C, R.drawable.sticker_14),
		STICKER_15(0x1F628, R.drawable.sticker_15),
		STICKER_16(0x1F602, R.drawable.sticker_16),
		STICKER_17(0x1F612, R.drawable.sticker_17),
		STICKER_18(0x1F63E, R.drawable.sticker_18),
		STICKER_19(0x1F615, R.drawable.sticker_19),
		STICKER_20(0x1F640, R.drawable.sticker_20),
		STICKER_21(0x1F60D, R.drawable.sticker_21),
		STICKER_22(0x1F63D, R.drawable.sticker_22),
		STICKER_23(0x1F625, R.drawable.sticker_23),
		STICKER_24(0x1F60E, R.drawable.sticker_24),
		STICKER_25(0x1F60C, R.drawable.sticker_25),
		STICKER_26(0x1F624, R.drawable.sticker_26),
		STICKER_27(0x1F622, R.drawable.sticker_27),
		STICKER_28(0x1F61E, R.drawable.sticker_28),
		STICKER_29(0x1F613, R.drawable.sticker_29),
		STICKER_30(0x1f60f, R.drawable.sticker_30),
		STICKER_31(0x1F635, R.drawable.sticker_31),
		STICKER_32(0x1F629, R.drawable.sticker_32),
		STICKER_33(0x1f604, R.drawable.sticker_33),
		STICKER_34(0x1F63B, R.drawable.sticker_34),
		STICKER_35(0x1F64A, R.drawable.sticker_35),
		STICKER_36(0x1F62B, R.drawable.sticker_36),
		STICKER_37(0x1F616, R.drawable.sticker_37),
		STICKER_38(0x1F618, R.drawable.sticker_38),
		STICKER_39(0x1f603, R.drawable.sticker_39),
		STICKER_40(0x1F610, R.drawable.sticker_40);

		/**
		 * U+2009 is a BMP code point, so it adds exactly one char before and one after the wrapped
		 * code point.
		 */
		private static final int SURROUNDER_CHAR = 0x2009;
		// has a separator of before and after
		
		private int unicode;
		private int resourceId;
		private String alt;
		
		private CustomEmoji(int unicode, int resourceId) {
			this.unicode = unicode;
			this.resourceId = resourceId;
		}
		
		public String getStringAlternative() {
			return alt;
		}

		@Override
		public String getStringCode() {
			// A new String is built on each call. Equal content keeps HashMap lookups working, and
			// initEmojiResources calls this only once per constant.
			return new StringBuilder().append(Character.toChars(SURROUNDER_CHAR)).append(Character.toChars(unicode)).append(Character.toChars(SURROUNDER_CHAR)).toString();
		}
		
		@Override
		public int getResourceId() {
			return resourceId;
		}
	}
	
	/**
	 * Each key is its code points concatenated in order, with no separator. categoryId groups
	 * constants for getEmojiListByCategory, and its values match the CATEGORY_ constants at the
	 * end of the class.
	 */
	public enum AppleEmoji implements EmojiResource {
		/**
		 * Constants with categoryId 0, the value of CATEGORY_FACES, run from here until the first
		 * constant with 1.
		 */
		EMOJI_U1F604(0x1f604, R.drawable.emoji_1f604, 0),
		EMOJI_U1F603(0x1f603, R.drawable.emoji_1f603, 0),
		EMOJI_U1F600(0x1f600, R.drawable.emoji_1f600, 0),
		EMOJI_U1F60A(0x1f60a, R.drawable.emoji_1f60a, 0),
		/**
		 * 0x263a is a BMP code point, so this key is one char long and puts length 1 into
		 * sCodeLengths.
		 */
		EMOJI_U0263A(0x263a, R.drawable.emoji_263a, 0),
		EMOJI_U1F609(0x1f609, R.drawable.emoji_1f609, 0),
		EMOJI_U1F60D(0x1f60d, R.drawable.emoji_1f60d, 0),
	    EMOJI_U1F618(0x1f618, R.drawable.emoji_1f618, 0),
	    EMOJI_U1F61A(0x1f61a, R.drawable.emoji_1f61a, 0),
	    EMOJI_U1F617(0x1f617, R.drawable.emoji_1f617, 0),
	    EMOJI_U1F619(0x1f619, R.drawable.emoji_1f619, 0),
	    EMOJI_U1F61C(0x1f61c, R.drawable.emoji_1f61c, 0),
	    EMOJI_U1F61D(0x1f61d, R.drawable.emoji_1f61d, 0),
	    EMOJI_U1F61B(0x1f61b, R.drawable.emoji_1f61b, 0),
	    EMOJI_U1F633(0x1f633, R.drawable.emoji_1f633, 0),
	    EMOJI_U1F601(0x1f601, R.drawable.emoji_1f601, 0),
	    EMOJI_U1F614(0x1f614, R.drawable.emoji_1f614, 0),
	    EMOJI_U1F60C(0x1f60c, R.drawable.emoji_1f60c, 0),
	    EMOJI_U1F612(0x1f612, R.drawable.emoji_1f612, 0),
	    EMOJI_U1F61E(0x1f61e, R.drawable.emoji_1f61e, 0),
	    EMOJI_U1F623(0x1f623, R.drawable.emoji_1f623, 0),
	    EMOJI_U1F622(0x1f622, R.drawable.emoji_1f622, 0),
	    EMOJI_U1F602(0x1f602, R.drawable.emoji_1f602, 0),
	    EMOJI_U1F62D(0x1f62d, R.drawable.emoji_1f62d, 0),
	    EMOJI_U1F62A(0x1f62a, R.drawable.emoji_1f62a, 0),
	    EMOJI_U1F625(0x1f625, R.drawable.emoji_1f625, 0),
	    EMOJI_U1F630(0x1f630, R.drawable.emoji_1f630, 0),
	    EMOJI_U1F605(0x1f605, R.drawable.emoji_1f605, 0),
	    EMOJI_U1F613(0x1f613, R.drawable.emoji_1f613, 0),
	    EMOJI_U1F629(0x1f629, R.drawable.emoji_1f629, 0),
	    EMOJI_U1F62B(0x1f62b, R.drawable.emoji_1f62b, 0),
	    EMOJI_U1F628(0x1f628, R.drawable.emoji_1f628, 0),
	    EMOJI_U1F631(0x1f631, R.drawable.emoji_1f631, 0),
	    EMOJI_U1F620(0x1f620, R.drawable.emoji_1f620, 0),
	    EMOJI_U1F621(0x1f621, R.drawable.emoji_1f621, 0),
	    EMOJI_U1F624(0x1f624, R.drawable.emoji_1f624, 0),
	    EMOJI_U1F616(0x1f616, R.drawable.emoji_1f616, 0),
	    EMOJI_U1F606(0x1f606, R.drawable.emoji_1f606, 0),
	    EMOJI_U1F60B(0x1f60b, R.drawable.emoji_1f60b, 0),
	    EMOJI_U1F637(0x1f637, R.drawable.emoji_1f637, 0),
	    EMOJI_U1F60E(0x1f60e, R.drawable.emoji_1f60e, 0),
	    EMOJI_U1F634(0x1f634, R.drawable.emoji_1f634, 0),
	    EMOJI_U1F635(0x1f635, R.drawable.emoji_1f635, 0),
	    EMOJI_U1F632(0x1f632, R.drawable.emoji_1f632, 0),
	    EMOJI_U1F61F(0x1f61f, R.drawable.emoji_1f61f, 0),
	    EMOJI_U1F626(0x1f626, R.drawable.emoji_1f626, 0),
	    EMOJI_U1F627(0x1f627, R.drawable.emoji_1f627, 0),
	    EMOJI_U1F608(0x1f608, R.drawable.emoji_1f608, 0),
	    EMOJI_U1F47F(0x1f47f, R.drawable.emoji_1f47f, 0),
	    EMOJI_U1F62E(0x1f62e, R.drawable.emoji_1f62e, 0),
	    EMOJI_U1F62C(0x1f62c, R.drawable.emoji_1f62c, 0),
	    EMOJI_U1F610(0x1f610, R.drawable.emoji_1f610, 0),
	    EMOJI_U1F615(0x1f615, R.drawable.emoji_1f615, 0),
	    EMOJI_U1F62F(0x1f62f, R.drawable.emoji_1f62f, 0),
	    EMOJI_U1F636(0x1f636, R.drawable.emoji_1f636, 0),
	    EMOJI_U1F607(0x1f607, R.drawable.emoji_1f607, 0),
	    EMOJI_U1F60F(0x1f60f, R.drawable.emoji_1f60f, 0),
	    EMOJI_U1F611(0x1f611, R.drawable.emoji_1f611, 0),
	    EMOJI_U1F472(0x1f472, R.drawable.emoji_1f472, 0),
	    EMOJI_U1F473(0x1f473, R.drawable.emoji_1f473, 0),
	    EMOJI_U1F46E(0x1f46e, R.drawable.emoji_1f46e, 0),
	    EMOJI_U1F477(0x1f477, R.drawable.emoji_1f477, 0),
	    EMOJI_U1F482(0x1f482, R.drawable.emoji_1f482, 0),
	    EMOJI_U1F476(0x1f476, R.drawable.emoji_1f476, 0),
	    EMOJI_U1F466(0x1f466, R.drawable.emoji_1f466, 0),
	    EMOJI_U1F467(0x1f467, R.drawable.emoji_1f467, 0),
	    EMOJI_U1F468(0x1f468, R.drawable.emoji_1f468, 0),
	    EMOJI_U1F469(0x1f469, R.drawable.emoji_1f469, 0),
	    EMOJI_U1F474(0x1f474, R.drawable.emoji_1f474, 0),
	    EMOJI_U1F475(0x1f475, R.drawable.emoji_1f475, 0),
	    EMOJI_U1F471(0x1f471, R.drawable.emoji_1f471, 0),
	    EMOJI_U1F47C(0x1f47c, R.drawable.emoji_1f47c, 0),
	    EMOJI_U1F478(0x1f478, R.drawable.emoji_1f478, 0),
	    EMOJI_U1F63A(0x1f63a, R.drawable.emoji_1f63a, 0),
	    EMOJI_U1F638(0x1f638, R.drawable.emoji_1f638, 0),
	    EMOJI_U1F63B(0x1f63b, R.drawable.emoji_1f63b, 0),
	    EMOJI_U1F63D(0x1f63d, R.drawable.emoji_1f63d, 0),
	    EMOJI_U1F63C(0x1f63c, R.drawable.emoji_1f63c, 0),
	    EMOJI_U1F640(0x1f640, R.drawable.emoji_1f640, 0),
	    EMOJI_U1F63F(0x1f63f, R.drawable.emoji_1f63f, 0),
	    EMOJI_U1F639(0x1f639, R.drawable.emoji_1f639, 0),
	    EMOJI_U1F63E(0x1f63e, R.drawable.emoji_1f63e, 0),
	    EMOJI_U1F479(0x1f479, R.drawable.emoji_1f479, 0),
	    EMOJI_U1F47A(0x1f47a, R.drawable.emoji_1f47a, 0),
	    EMOJI_U1F648(0x1f648, R.drawable.emoji_1f648, 0),
	    EMOJI_U1F649(0x1f649, R.drawable.emoji_1f649, 0),
	    EMOJI_U1F64A(0x1f64a, R.drawable.emoji_1f64a, 0),
	    EMOJI_U1F480(0x1f480, R.drawable.emoji_1f480, 0),
	    EMOJI_U1F47D(0x1f47d, R.drawable.emoji_1f47d, 0),
	    EMOJI_U1F4A9(0x1f4a9, R.drawable.emoji_1f4a9, 0),
	    EMOJI_U1F525(0x1f525, R.drawable.emoji_1f525, 0),
	    /**
	     * The leading zero in 0x02728 does not change the value. It is still a BMP code point with
	     * a one-char key.
	     */
	    EMOJI_U02728(0x02728, R.drawable.emoji_2728, 0),
	    EMOJI_U1F31F(0x1f31f, R.drawable.emoji_1f31f, 0),
	    EMOJI_U1F4AB(0x1f4ab, R.drawable.emoji_1f4ab, 0),
	    EMOJI_U1F4A5(0x1f4a5, R.drawable.emoji_1f4a5, 0),
	    EMOJI_U1F4A2(0x1f4a2, R.drawable.emoji_1f4a2, 0),
	    EMOJI_U1F4A6(0x1f4a6, R.drawable.emoji_1f4a6, 0),
	    EMOJI_U1F4A7(0x1f4a7, R.drawable.emoji_1f4a7, 0),
	    EMOJI_U1F4A4(0x1f4a4, R.drawable.emoji_1f4a4, 0),
	    EMOJI_U1F4A8(0x1f4a8, R.drawable.emoji_1f4a8, 0),
	    EMOJI_U1F442(0x1f442, R.drawable.emoji_1f442, 0),
	    EMOJI_U1F440(0x1f440, R.drawable.emoji_1f440, 0),
	    EMOJI_U1F443(0x1f443, R.drawable.emoji_1f443, 0),
	    EMOJI_U1F445(0x1f445, R.drawable.emoji_1f445, 0),
	    EMOJI_U1F444(0x1f444, R.drawable.emoji_1f444, 0),
	    EMOJI_U1F44D(0x1f44d, R.drawable.emoji_1f44d, 0),
	    EMOJI_U1F44E(0x1f44e, R.drawable.emoji_1f44e, 0),
	    EMOJI_U1F44C(0x1f44c, R.drawable.emoji_1f44c, 0),
	    EMOJI_U1F44A(0x1f44a, R.drawable.emoji_1f44a, 0),
	    EMOJI_U0270A(0x0270a, R.drawable.emoji_270a, 0),
	    EMOJI_U0270C(0x0270c, R.drawable.emoji_270c, 0),
	    EMOJI_U1F44B(0x1f44b, R.drawable.emoji_1f44b, 0),
	    EMOJI_U0270B(0x0270b, R.drawable.emoji_270b, 0),
	    EMOJI_U1F450(0x1f450, R.drawable.emoji_1f450, 0),
	    EMOJI_U1F446(0x1f446, R.drawable.emoji_1f446, 0),
	    EMOJI_U1F447(0x1f447, R.drawable.emoji_1f447, 0),
	    EMOJI_U1F449(0x1f449, R.drawable.emoji_1f449, 0),
	    EMOJI_U1F448(0x1f448, R.drawable.emoji_1f448, 0),
	    EMOJI_U1F64C(0x1f64c, R.drawable.emoji_1f64c, 0),
	    EMOJI_U1F64F(0x1f64f, R.drawable.emoji_1f64f, 0),
	    EMOJI_U0261D(0x261d, R.drawable.emoji_261d, 0),
	    EMOJI_U1F44F(0x1f44f, R.drawable.emoji_1f44f, 0),
	    EMOJI_U1F4AA(0x1f4aa, R.drawable.emoji_1f4aa, 0),
	    EMOJI_U1F6B6(0x1f6b6, R.drawable.emoji_1f6b6, 0),
	    EMOJI_U1F3C3(0x1f3c3, R.drawable.emoji_1f3c3, 0),
	    EMOJI_U1F483(0x1f483, R.drawable.emoji_1f483, 0),
	    EMOJI_U1F46B(0x1f46b, R.drawable.emoji_1f46b, 0),
	    EMOJI_U1F46A(0x1f46a, R.drawable.emoji_1f46a, 0),
	    EMOJI_U1F46C(0x1f46c, R.drawable.emoji_1f46c, 0),
	    EMOJI_U1F46D(0x1f46d, R.drawable.emoji_1f46d, 0),
	    EMOJI_U1F48F(0x1f48f, R.drawable.emoji_1f48f, 0),
	    EMOJI_U1F491(0x1f491, R.drawable.emoji_1f491, 0),
	    EMOJI_U1F46F(0x1f46f, R.drawable.emoji_1f46f, 0),
	    EMOJI_U1F646(0x1f646, R.drawable.emoji_1f646, 0),
	    EMOJI_U1F645(0x1f645, R.drawable.emoji_1f645, 0),
	    EMOJI_U1F481(0x1f481, R.drawable.emoji_1f481, 0),
	    EMOJI_U1F64B(0x1f64b, R.drawable.emoji_1f64b, 0),
	    EMOJI_U1F486(0x1f486, R.drawable.emoji_1f486, 0),
	    EMOJI_U1F487(0x1f487, R.drawable.emoji_1f487, 0),
	    EMOJI_U1F485(0x1f485, R.drawable.emoji_1f485, 0),
	    EMOJI_U1F470(0x1f470, R.drawable.emoji_1f470, 0),
	    EMOJI_U1F64E(0x1f64e, R.drawable.emoji_1f64e, 0),
	    EMOJI_U1F64D(0x1f64d, R.drawable.emoji_1f64d, 0),
	    EMOJI_U1F647(0x1f647, R.drawable.emoji_1f647, 0),
	    EMOJI_U1F3A9(0x1f3a9, R.drawable.emoji_1f3a9, 0),
	    EMOJI_U1F451(0x1f451, R.drawable.emoji_1f451, 0),
	    EMOJI_U1F452(0x1f452, R.drawable.emoji_1f452, 0),
	    EMOJI_U1F45F(0x1f45f, R.drawable.emoji_1f45f, 0),
	    EMOJI_U1F45E(0x1f45e, R.drawable.emoji_1f45e, 0),
	    EMOJI_U1F461(0x1f461, R.drawable.emoji_1f461, 0),
	    EMOJI_U1F460(0x1f460, R.drawable.emoji_1f460, 0),
	    EMOJI_U1F462(0x1f462, R.drawable.emoji_1f462, 0),
	    EMOJI_U1F455(0x1f455, R.drawable.emoji_1f455, 0),
	    EMOJI_U1F454(0x1f454, R.drawable.emoji_1f454, 0),
	    EMOJI_U1F45A(0x1f45a, R.drawable.emoji_1f45a, 0),
	    EMOJI_U1F457(0x1f457, R.drawable.emoji_1f457, 0),
	    EMOJI_U1F3BD(0x1f3bd, R.drawable.emoji_1f3bd, 0),
	    EMOJI_U1F456(0x1f456, R.drawable.emoji_1f456, 0),
	    EMOJI_U1F458(0x1f458, R.drawable.emoji_1f458, 0),
	    EMOJI_U1F459(0x1f459, R.drawable.emoji_1f459, 0),
	    EMOJI_U1F4BC(0x1f4bc, R.drawable.emoji_1f4bc, 0),
	    EMOJI_U1F45C(0x1f45c, R.drawable.emoji_1f45c, 0),
	    EMOJI_U1F45D(0x1f45d, R.drawable.emoji_1f45d, 0),
	    EMOJI_U1F45B(0x1f45b, R.drawable.emoji_1f45b, 0),
	    EMOJI_U1F453(0x1f453, R.drawable.emoji_1f453, 0),
	    EMOJI_U1F380(0x1f380, R.drawable.emoji_1f380, 0),
	    EMOJI_U1F302(0x1f302, R.drawable.emoji_1f302, 0),
	    EMOJI_U1F484(0x1f484, R.drawable.emoji_1f484, 0),
	    EMOJI_U1F49B(0x1f49b, R.drawable.emoji_1f49b, 0),
	    EMOJI_U1F499(0x1f499, R.drawable.emoji_1f499, 0),
	    EMOJI_U1F49C(0x1f49c, R.drawable.emoji_1f49c, 0),
	    EMOJI_U1F49A(0x1f49a, R.drawable.emoji_1f49a, 0),
	    EMOJI_U02764(0x02764, R.drawable.emoji_2764, 0),
	    EMOJI_U1F494(0x1f494, R.drawable.emoji_1f494, 0),
	    EMOJI_U1F497(0x1f497, R.drawable.emoji_1f497, 0),
	    EMOJI_U1F493(0x1f493, R.drawable.emoji_1f493, 0),
	    EMOJI_U1F495(0x1f495, R.drawable.emoji_1f495, 0),
	    EMOJI_U1F496(0x1f496, R.drawable.emoji_1f496, 0),
	    EMOJI_U1F49E(0x1f49e, R.drawable.emoji_1f49e, 0),
	    EMOJI_U1F498(0x1f498, R.drawable.emoji_1f498, 0),
	    EMOJI_U1F48C(0x1f48c, R.drawable.emoji_1f48c, 0),
	    EMOJI_U1F48B(0x1f48b, R.drawable.emoji_1f48b, 0),
	    EMOJI_U1F48D(0x1f48d, R.drawable.emoji_1f48d, 0),
	    EMOJI_U1F48E(0x1f48e, R.drawable.emoji_1f48e, 0),
	    EMOJI_U1F464(0x1f464, R.drawable.emoji_1f464, 0),
	    EMOJI_U1F465(0x1f465, R.drawable.emoji_1f465, 0),
	    EMOJI_U1F4AC(0x1f4ac, R.drawable.emoji_1f4ac, 0),
	    EMOJI_U1F463(0x1f463, R.drawable.emoji_1f463, 0),
	    EMOJI_U1F4AD(0x1f4ad, R.drawable.emoji_1f4ad, 0),
	    /**
	     * Constants with categoryId 1, the value of CATEGORY_NATURE, start here.
	     */
	    EMOJI_U1F436(0x1f436, R.drawable.emoji_1f436, 1),
	    EMOJI_U1F43A(0x1f43a, R.drawable.emoji_1f43a, 1),
	    EMOJI_U1F431(0x1f431, R.drawable.emoji_1f431, 1),
	    EMOJI_U1F42D(0x1f42d, R.drawable.emoji_1f42d, 1),
	    EMOJI_U1F439(0x1f439, R.drawable.emoji_1f439, 1),
	    EMOJI_U1F430(0x1f430, R.drawable.emoji_1f430, 1),
	    EMOJI_U1F438(0x1f438, R.drawable.emoji_1f438, 1),
	    EMOJI_U1F42F(0x1f42f, R.drawable.emoji_1f42f, 1),
	    EMOJI_U1F428(0x1f428, R.drawable.emoji_1f428, 1),
	    EMOJI_U1F43B(0x1f43b, R.drawable.emoji_1f43b, 1),
	    EMOJI_U1F437(0x1f437, R.drawable.emoji_1f437, 1),
	    EMOJI_U1F43D(0x1f43d, R.drawable.emoji_1f43d, 1),
	    EMOJI_U1F42E(0x1f42e, R.drawable.emoji_1f42e, 1),
	    EMOJI_U1F417(0x1f417, R.drawable.emoji_1f417, 1),
	    EMOJI_U1F435(0x1f435, R.drawable.emoji_1f435, 1),
	    EMOJI_U1F412(0x1f412, R.drawable.emoji_1f412, 1),
	    EMOJI_U1F434(0x1f434, R.drawable.emoji_1f434, 1),
	    EMOJI_U1F411(0x1f411, R.drawable.emoji_1f411, 1),
	    EMOJI_U1F418(0x1f418, R.drawable.emoji_1f418, 1),
	    EMOJI_U1F43C(0x1f43c, R.drawable.emoji_1f43c, 1),
	    EMOJI_U1F427(0x1f427, R.drawable.emoji_1f427, 1),
	    EMOJI_U1F426(0x1f426, R.drawable.emoji_1f426, 1),
	    EMOJI_U1F424(0x1f424, R.drawable.emoji_1f424, 1),
	    EMOJI_U1F425(0x1f425, R.drawable.emoji_1f425, 1),
	    EMOJI_U1F423(0x1f423, R.drawable.emoji_1f423, 1),
	    EMOJI_U1F414(0x1f414, R.drawable.emoji_1f414, 1),
	    EMOJI_U1F40D(0x1f40d, R.drawable.emoji_1f40d, 1),
	    EMOJI_U1F422(0x1f422, R.drawable.emoji_1f422, 1),
	    EMOJI_U1F41B(0x1f41b, R.drawable.emoji_1f41b, 1),
	    EMOJI_U1F41D(0x1f41d, R.drawable.emoji_1f41d, 1),
	    EMOJI_U1F41C(0x1f41c, R.drawable.emoji_1f41c, 1),
	    EMOJI_U1F41E(0x1f41e, R.drawable.emoji_1f41e, 1),
	    EMOJI_U1F40C(0x1f40c, R.drawable.emoji_1f40c, 1),
	    EMOJI_U1F419(0x1f419, R.drawable.emoji_1f419, 1),
	    EMOJI_U1F41A(0x1f41a, R.drawable.emoji_1f41a, 1),
	    EMOJI_U1F420(0x1f420, R.drawable.emoji_1f420, 1),
	    EMOJI_U1F41F(0x1f41f, R.drawable.emoji_1f41f, 1),
	    EMOJI_U1F42C(0x1f42c, R.drawable.emoji_1f42c, 1),
	    EMOJI_U1F433(0x1f433, R.drawable.emoji_1f433, 1),
	    EMOJI_U1F40B(0x1f40b, R.drawable.emoji_1f40b, 1),
	    EMOJI_U1F404(0x1f404, R.drawable.emoji_1f404, 1),
	    EMOJI_U1F40F(0x1f40f, R.drawable.emoji_1f40f, 1),
	    EMOJI_U1F400(0x1f400, R.drawable.emoji_1f400, 1),
	    EMOJI_U1F403(0x1f403, R.drawable.emoji_1f403, 1),
	    EMOJI_U1F405(0x1f405, R.drawable.emoji_1f405, 1),
	    EMOJI_U1F407(0x1f407, R.drawable.emoji_1f407, 1),
	    EMOJI_U1F409(0x1f409, R.drawable.emoji_1f409, 1),
	    EMOJI_U1F40E(0x1f40e, R.drawable.emoji_1f40e, 1),
	    EMOJI_U1F410(0x1f410, R.drawable.emoji_1f410, 1),
	    EMOJI_U1F413(0x1f413, R.drawable.emoji_1f413, 1),
	    EMOJI_U1F415(0x1f415, R.drawable.emoji_1f415, 1),
	    EMOJI_U1F416(0x1f416, R.drawable.emoji_1f416, 1),
	    EMOJI_U1F401(0x1f401, R.drawable.emoji_1f401, 1),
	    EMOJI_U1F402(0x1f402, R.drawable.emoji_1f402, 1),
	    EMOJI_U1F432(0x1f432, R.drawable.emoji_1f432, 1),
	    EMOJI_U1F421(0x1f421, R.drawable.emoji_1f421, 1),
	    EMOJI_U1F40A(0x1f40a, R.drawable.emoji_1f40a, 1),
	    EMOJI_U1F42B(0x1f42b, R.drawable.emoji_1f42b, 1),
	    EMOJI_U1F42A(0x1f42a, R.drawable.emoji_1f42a, 1),
	    EMOJI_U1F406(0x1f406, R.drawable.emoji_1f406, 1),
	    EMOJI_U1F408(0x1f408, R.drawable.emoji_1f408, 1),
	    EMOJI_U1F429(0x1f429, R.drawable.emoji_1f429, 1),
	    EMOJI_U1F43E(0x1f43e, R.drawable.emoji_1f43e, 1),
	    EMOJI_U1F490(0x1f490, R.drawable.emoji_1f490, 1),
	    EMOJI_U1F338(0x1f338, R.drawable.emoji_1f338, 1),
	    EMOJI_U1F337(0x1f337, R.drawable.emoji_1f337, 1),
	    EMOJI_U1F340(0x1f340, R.drawable.emoji_1f340, 1),
	    EMOJI_U1F339(0x1f339, R.drawable.emoji_1f339, 1),
	    EMOJI_U1F33B(0x1f33b, R.drawable.emoji_1f33b, 1),
	    EMOJI_U1F33A(0x1f33a, R.drawable.emoji_1f33a, 1),
	    EMOJI_U1F341(0x1f341, R.drawable.emoji_1f341, 1),
	    EMOJI_U1F343(0x1f343, R.drawable.emoji_1f343, 1),
	    EMOJI_U1F342(0x1f342, R.drawable.emoji_1f342, 1),
	    EMOJI_U1F33F(0x1f33f, R.drawable.emoji_1f33f, 1),
	    EMOJI_U1F33E(0x1f33e, R.drawable.emoji_1f33e, 1),
	    EMOJI_U1F344(0x1f344, R.drawable.emoji_1f344, 1),
	    EMOJI_U1F335(0x1f335, R.drawable.emoji_1f335, 1),
	    EMOJI_U1F334(0x1f334, R.drawable.emoji_1f334, 1),
	    EMOJI_U1F332(0x1f332, R.drawable.emoji_1f332, 1),
	    EMOJI_U1F333(0x1f333, R.drawable.emoji_1f333, 1),
	    EMOJI_U1F330(0x1f330, R.drawable.emoji_1f330, 1),
	    EMOJI_U1F331(0x1f331, R.drawable.emoji_1f331, 1),
	    EMOJI_U1F33C(0x1f33c, R.drawable.emoji_1f33c, 1),
	    EMOJI_U1F310(0x1f310, R.drawable.emoji_1f310, 1),
	    EMOJI_U1F31E(0x1f31e, R.drawable.emoji_1f31e, 1),
	    EMOJI_U1F31D(0x1f31d, R.drawable.emoji_1f31d, 1),
	    EMOJI_U1F31A(0x1f31a, R.drawable.emoji_1f31a, 1),
	    EMOJI_U1F311(0x1f311, R.drawable.emoji_1f311, 1),
	    EMOJI_U1F312(0x1f312, R.drawable.emoji_1f312, 1),
	    EMOJI_U1F313(0x1f313, R.drawable.emoji_1f313, 1),
	    EMOJI_U1F314(0x1f314, R.drawable.emoji_1f314, 1),
	    EMOJI_U1F315(0x1f315, R.drawable.emoji_1f315, 1),
	    EMOJI_U1F316(0x1f316, R.drawable.emoji_1f316, 1),
	    EMOJI_U1F317(0x1f317, R.drawable.emoji_1f317, 1),
	    EMOJI_U1F318(0x1f318, R.drawable.emoji_1f318, 1),
	    EMOJI_U1F31C(0x1f31c, R.drawable.emoji_1f31c, 1),
	    EMOJI_U1F31B(0x1f31b, R.drawable.emoji_1f31b, 1),
	    EMOJI_U1F319(0x1f319, R.drawable.emoji_1f319, 1),
	    EMOJI_U1F30D(0x1f30d, R.drawable.emoji_1f30d, 1),
	    EMOJI_U1F30E(0x1f30e, R.drawable.emoji_1f30e, 1),
	    EMOJI_U1F30F(0x1f30f, R.drawable.emoji_1f30f, 1),
	    EMOJI_U1F30B(0x1f30b, R.drawable.emoji_1f30b, 1),
	    EMOJI_U1F30C(0x1f30c, R.drawable.emoji_1f30c, 1),
	    EMOJI_U1F320(0x1f320, R.drawable.emoji_1f320, 1),
	    EMOJI_U02B50(0x02b50, R.drawable.emoji_2b50, 1),
	    EMOJI_U02600(0x02600, R.drawable.emoji_2600, 1),
	    EMOJI_U026C5(0x026c5, R.drawable.emoji_26c5, 1),
	    EMOJI_U02601(0x02601, R.drawable.emoji_2601, 1),
	    EMOJI_U026A1(0x026a1, R.drawable.emoji_26a1, 1),
	    EMOJI_U02614(0x02614, R.drawable.emoji_2614, 1),
	    EMOJI_U02744(0x02744, R.drawable.emoji_2744, 1),
	    EMOJI_U026C4(0x026c4, R.drawable.emoji_26c4, 1),
	    EMOJI_U1F300(0x1f300, R.drawable.emoji_1f300, 1),
	    EMOJI_U1F301(0x1f301, R.drawable.emoji_1f301, 1),
	    EMOJI_U1F308(0x1f308, R.drawable.emoji_1f308, 1),
	    EMOJI_U1F30A(0x1f30a, R.drawable.emoji_1f30a, 1),
	    /**
	     * Constants with categoryId 2, the value of CATEGORY_OBJECTS, start here.
	     */
	    EMOJI_U1F38D(0x1f38d, R.drawable.emoji_1f38d, 2),
	    EMOJI_U1F49D(0x1f49d, R.drawable.emoji_1f49d, 2),
	    EMOJI_U1F38E(0x1f38e, R.drawable.emoji_1f38e, 2),
	    EMOJI_U1F392(0x1f392, R.drawable.emoji_1f392, 2),
	    EMOJI_U1F393(0x1f393, R.drawable.emoji_1f393, 2),
	    EMOJI_U1F38F(0x1f38f, R.drawable.emoji_1f38f, 2),
	    EMOJI_U1F386(0x1f386, R.drawable.emoji_1f386, 2),
	    EMOJI_U1F387(0x1f387, R.drawable.emoji_1f387, 2),
	    EMOJI_U1F390(0x1f390, R.drawable.emoji_1f390, 2),
	    EMOJI_U1F391(0x1f391, R.drawable.emoji_1f391, 2),
	    EMOJI_U1F383(0x1f383, R.drawable.emoji_1f383, 2),
	    EMOJI_U1F47B(0x1f47b, R.drawable.emoji_1f47b, 2),
	    EMOJI_U1F385(0x1f385, R.drawable.emoji_1f385, 2),
	    EMOJI_U1F384(0x1f384, R.drawable.emoji_1f384, 2),
	    EMOJI_U1F381(0x1f381, R.drawable.emoji_1f381, 2),
	    EMOJI_U1F38B(0x1f38b, R.drawable.emoji_1f38b, 2),
	    EMOJI_U1F389(0x1f389, R.drawable.emoji_1f389, 2),
	    EMOJI_U1F38A(0x1f38a, R.drawable.emoji_1f38a, 2),
	    EMOJI_U1F388(0x1f388, R.drawable.emoji_1f388, 2),
	    EMOJI_U1F38C(0x1f38c, R.drawable.emoji_1f38c, 2),
	    EMOJI_U1F52E(0x1f52e, R.drawable.emoji_1f52e, 2),
	    EMOJI_U1F3A5(0x1f3a5, R.drawable.emoji_1f3a5, 2),
	    EMOJI_U1F4F7(0x1f4f7, R.drawable.emoji_1f4f7, 2),
	    EMOJI_U1F4F9(0x1f4f9, R.drawable.emoji_1f4f9, 2),
	    EMOJI_U1F4FC(0x1f4fc, R.drawable.emoji_1f4fc, 2),
	    EMOJI_U1F4BF(0x1f4bf, R.drawable.emoji_1f4bf, 2),
	    EMOJI_U1F4C0(0x1f4c0, R.drawable.emoji_1f4c0, 2),
	    EMOJI_U1F4BD(0x1f4bd, R.drawable.emoji_1f4bd, 2),
	    EMOJI_U1F4BE(0x1f4be, R.drawable.emoji_1f4be, 2),
	    EMOJI_U1F4BB(0x1f4bb, R.drawable.emoji_1f4bb, 2),
	    EMOJI_U1F4F1(0x1f4f1, R.drawable.emoji_1f4f1, 2),
	    EMOJI_U0260E(0x0260e, R.drawable.emoji_260e, 2),
	    EMOJI_U1F4DE(0x1f4de, R.drawable.emoji_1f4de, 2),
	    EMOJI_U1F4DF(0x1f4df, R.drawable.emoji_1f4df, 2),
	    EMOJI_U1F4E0(0x1f4e0, R.drawable.emoji_1f4e0, 2),
	    EMOJI_U1F4E1(0x1f4e1, R.drawable.emoji_1f4e1, 2),
	    EMOJI_U1F4FA(0x1f4fa, R.drawable.emoji_1f4fa, 2),
	    EMOJI_U1F4FB(0x1f4fb, R.drawable.emoji_1f4fb, 2),
	    EMOJI_U1F50A(0x1f50a, R.drawable.emoji_1f50a, 2),
	    EMOJI_U1F509(0x1f509, R.drawable.emoji_1f509, 2),
	    EMOJI_U1F508(0x1f508, R.drawable.emoji_1f508, 2),
	    EMOJI_U1F507(0x1f507, R.drawable.emoji_1f507, 2),
	    EMOJI_U1F514(0x1f514, R.drawable.emoji_1f514, 2),
	    EMOJI_U1F515(0x1f515, R.drawable.emoji_1f515, 2),
	    EMOJI_U1F4E2(0x1f4e2, R.drawable.emoji_1f4e2, 2),
	    EMOJI_U1F4E3(0x1f4e3, R.drawable.emoji_1f4e3, 2),
	    EMOJI_U023F3(0x023f3, R.drawable.emoji_23f3, 2),
	    EMOJI_U0231B(0x0231b, R.drawable.emoji_231b, 2),
	    EMOJI_U023F0(0x023f0, R.drawable.emoji_23f0, 2),
	    EMOJI_U0231A(0x0231a, R.drawable.emoji_231a, 2),
	    EMOJI_U1F513(0x1f513, R.drawable.emoji_1f513, 2),
	    EMOJI_U1F512(0x1f512, R.drawable.emoji_1f512, 2),
	    EMOJI_U1F50F(0x1f50f, R.drawable.emoji_1f50f, 2),
	    EMOJI_U1F510(0x1f510, R.drawable.emoji_1f510, 2),
	    EMOJI_U1F511(0x1f511, R.drawable.emoji_1f511, 2),
	    EMOJI_U1F50E(0x1f50e, R.drawable.emoji_1f50e, 2),
	    EMOJI_U1F4A1(0x1f4a1, R.drawable.emoji_1f4a1, 2),
	    EMOJI_U1F526(0x1f526, R.drawable.emoji_1f526, 2),
	    EMOJI_U1F506(0x1f506, R.drawable.emoji_1f506, 2),
	    EMOJI_U1F505(0x1f505, R.drawable.emoji_1f505, 2),
	    EMOJI_U1F50C(0x1f50c, R.drawable.emoji_1f50c, 2),
	    EMOJI_U1F50B(0x1f50b, R.drawable.emoji_1f50b, 2),
	    EMOJI_U1F50D(0x1f50d, R.drawable.emoji_1f50d, 2),
	    EMOJI_U1F6C1(0x1f6c1, R.drawable.emoji_1f6c1, 2),
	    EMOJI_U1F6C0(0x1f6c0, R.drawable.emoji_1f6c0, 2),
	    EMOJI_U1F6BF(0x1f6bf, R.drawable.emoji_1f6bf, 2),
	    EMOJI_U1F6BD(0x1f6bd, R.drawable.emoji_1f6bd, 2),
	    EMOJI_U1F527(0x1f527, R.drawable.emoji_1f527, 2),
	    EMOJI_U1F529(0x1f529, R.drawable.emoji_1f529, 2),
	    EMOJI_U1F528(0x1f528, R.drawable.emoji_1f528, 2),
	    EMOJI_U1F6AA(0x1f6aa, R.drawable.emoji_1f6aa, 2),
	    EMOJI_U1F6AC(0x1f6ac, R.drawable.emoji_1f6ac, 2),
	    EMOJI_U1F4A3(0x1f4a3, R.drawable.emoji_1f4a3, 2),
	    EMOJI_U1F52B(0x1f52b, R.drawable.emoji_1f52b, 2),
	    EMOJI_U1F52A(0x1f52a, R.drawable.emoji_1f52a, 2),
	    EMOJI_U1F48A(0x1f48a, R.drawable.emoji_1f48a, 2),
	    EMOJI_U1F489(0x1f489, R.drawable.emoji_1f489, 2),
	    EMOJI_U1F4B0(0x1f4b0, R.drawable.emoji_1f4b0, 2),
	    EMOJI_U1F4B4(0x1f4b4, R.drawable.emoji_1f4b4, 2),
	    EMOJI_U1F4B5(0x1f4b5, R.drawable.emoji_1f4b5, 2),
	    EMOJI_U1F4B7(0x1f4b7, R.drawable.emoji_1f4b7, 2),
	    EMOJI_U1F4B6(0x1f4b6, R.drawable.emoji_1f4b6, 2),
	    EMOJI_U1F4B3(0x1f4b3, R.drawable.emoji_1f4b3, 2),
	    EMOJI_U1F4B8(0x1f4b8, R.drawable.emoji_1f4b8, 2),
	    EMOJI_U1F4F2(0x1f4f2, R.drawable.emoji_1f4f2, 2),
	    EMOJI_U1F4E7(0x1f4e7, R.drawable.emoji_1f4e7, 2),
	    EMOJI_U1F4E5(0x1f4e5, R.drawable.emoji_1f4e5, 2),
	    EMOJI_U1F4E4(0x1f4e4, R.drawable.emoji_1f4e4, 2),
	    EMOJI_U02709(0x02709, R.drawable.emoji_2709, 2),
	    EMOJI_U1F4E9(0x1f4e9, R.drawable.emoji_1f4e9, 2),
	    EMOJI_U1F4E8(0x1f4e8, R.drawable.emoji_1f4e8, 2),
	    EMOJI_U1F4EF(0x1f4ef, R.drawable.emoji_1f4ef, 2),
	    EMOJI_U1F4EB(0x1f4eb, R.drawable.emoji_1f4eb, 2),
	    EMOJI_U1F4EA(0x1f4ea, R.drawable.emoji_1f4ea, 2),
	    EMOJI_U1F4EC(0x1f4ec, R.drawable.emoji_1f4ec, 2),
	    EMOJI_U1F4ED(0x1f4ed, R.drawable.emoji_1f4ed, 2),
	    EMOJI_U1F4EE(0x1f4ee, R.drawable.emoji_1f4ee, 2),
	    EMOJI_U1F4E6(0x1f4e6, R.drawable.emoji_1f4e6, 2),
	    EMOJI_U1F4DD(0x1f4dd, R.drawable.emoji_1f4dd, 2),
	    EMOJI_U1F4C4(0x1f4c4, R.drawable.emoji_1f4c4, 2),
	    EMOJI_U1F4C3(0x1f4c3, R.drawable.emoji_1f4c3, 2),
	    EMOJI_U1F4D1(0x1f4d1, R.drawable.emoji_1f4d1, 2),
	    EMOJI_U1F4CA(0x1f4ca, R.drawable.emoji_1f4ca, 2),
	    EMOJI_U1F4C8(0x1f4c8, R.drawable.emoji_1f4c8, 2),
	    EMOJI_U1F4C9(0x1f4c9, R.drawable.emoji_1f4c9, 2),
	    EMOJI_U1F4DC(0x1f4dc, R.drawable.emoji_1f4dc, 2),
	    EMOJI_U1F4CB(0x1f4cb, R.drawable.emoji_1f4cb, 2),
	    EMOJI_U1F4C5(0x1f4c5, R.drawable.emoji_1f4c5, 2),
	    EMOJI_U1F4C6(0x1f4c6, R.drawable.emoji_1f4c6, 2),
	    EMOJI_U1F4C7(0x1f4c7, R.drawable.emoji_1f4c7, 2),
	    EMOJI_U1F4C1(0x1f4c1, R.drawable.emoji_1f4c1, 2),
	    EMOJI_U1F4C2(0x1f4c2, R.drawable.emoji_1f4c2, 2),
	    EMOJI_U02702(0x02702, R.drawable.emoji_2702, 2),
	    EMOJI_U1F4CC(0x1f4cc, R.drawable.emoji_1f4cc, 2),
	    EMOJI_U1F4CE(0x1f4ce, R.drawable.emoji_1f4ce, 2),
	    EMOJI_U02712(0x02712, R.drawable.emoji_2712, 2),
	    EMOJI_U0270F(0x0270f, R.drawable.emoji_270f, 2),
	    EMOJI_U1F4CF(0x1f4cf, R.drawable.emoji_1f4cf, 2),
	    EMOJI_U1F4D0(0x1f4d0, R.drawable.emoji_1f4d0, 2),
	    EMOJI_U1F4D5(0x1f4d5, R.drawable.emoji_1f4d5, 2),
	    EMOJI_U1F4D7(0x1f4d7, R.drawable.emoji_1f4d7, 2),
	    EMOJI_U1F4D8(0x1f4d8, R.drawable.emoji_1f4d8, 2),
	    EMOJI_U1F4D9(0x1f4d9, R.drawable.emoji_1f4d9, 2),
	    EMOJI_U1F4D3(0x1f4d3, R.drawable.emoji_1f4d3, 2),
	    EMOJI_U1F4D4(0x1f4d4, R.drawable.emoji_1f4d4, 2),
	    EMOJI_U1F4D2(0x1f4d2, R.drawable.emoji_1f4d2, 2),
	    EMOJI_U1F4DA(0x1f4da, R.drawable.emoji_1f4da, 2),
	    EMOJI_U1F4D6(0x1f4d6, R.drawable.emoji_1f4d6, 2),
	    EMOJI_U1F516(0x1f516, R.drawable.emoji_1f516, 2),
	    EMOJI_U1F4DB(0x1f4db, R.drawable.emoji_1f4db, 2),
	    EMOJI_U1F52C(0x1f52c, R.drawable.emoji_1f52c, 2),
	    EMOJI_U1F52D(0x1f52d, R.drawable.emoji_1f52d, 2),
	    EMOJI_U1F4F0(0x1f4f0, R.drawable.emoji_1f4f0, 2),
	    EMOJI_U1F3A8(0x1f3a8, R.drawable.emoji_1f3a8, 2),
	    EMOJI_U1F3AC(0x1f3ac, R.drawable.emoji_1f3ac, 2),
	    EMOJI_U1F3A4(0x1f3a4, R.drawable.emoji_1f3a4, 2),
	    EMOJI_U1F3A7(0x1f3a7, R.drawable.emoji_1f3a7, 2),
	    EMOJI_U1F3BC(0x1f3bc, R.drawable.emoji_1f3bc, 2),
	    EMOJI_U1F3B5(0x1f3b5, R.drawable.emoji_1f3b5, 2),
	    EMOJI_U1F3B6(0x1f3b6, R.drawable.emoji_1f3b6, 2),
	    EMOJI_U1F3B9(0x1f3b9, R.drawable.emoji_1f3b9, 2),
	    EMOJI_U1F3BB(0x1f3bb, R.drawable.emoji_1f3bb, 2),
	    EMOJI_U1F3BA(0x1f3ba, R.drawable.emoji_1f3ba, 2),
	    EMOJI_U1F3B7(0x1f3b7, R.drawable.emoji_1f3b7, 2),
	    EMOJI_U1F3B8(0x1f3b8, R.drawable.emoji_1f3b8, 2),
	    EMOJI_U1F47E(0x1f47e, R.drawable.emoji_1f47e, 2),
	    EMOJI_U1F3AE(0x1f3ae, R.drawable.emoji_1f3ae, 2),
	    EMOJI_U1F0CF(0x1f0cf, R.drawable.emoji_1f0cf, 2),
	    EMOJI_U1F3B4(0x1f3b4, R.drawable.emoji_1f3b4, 2),
	    EMOJI_U1F004(0x1f004, R.drawable.emoji_1f004, 2),
	    EMOJI_U1F3B2(0x1f3b2, R.drawable.emoji_1f3b2, 2),
	    EMOJI_U1F3AF(0x1f3af, R.drawable.emoji_1f3af, 2),
	    EMOJI_U1F3C8(0x1f3c8, R.drawable.emoji_1f3c8, 2),
	    EMOJI_U1F3C0(0x1f3c0, R.drawable.emoji_1f3c0, 2),
	    EMOJI_U026BD(0x026bd, R.drawable.emoji_26bd, 2),
	    EMOJI_U026BE(0x026be, R.drawable.emoji_26be, 2),
	    EMOJI_U1F3BE(0x1f3be, R.drawable.emoji_1f3be, 2),
	    EMOJI_U1F3B1(0x1f3b1, R.drawable.emoji_1f3b1, 2),
	    EMOJI_U1F3C9(0x1f3c9, R.drawable.emoji_1f3c9, 2),
	    EMOJI_U1F3B3(0x1f3b3, R.drawable.emoji_1f3b3, 2),
	    EMOJI_U026F3(0x026f3, R.drawable.emoji_26f3, 2),
	    EMOJI_U1F6B5(0x1f6b5, R.drawable.emoji_1f6b5, 2),
	    EMOJI_U1F6B4(0x1f6b4, R.drawable.emoji_1f6b4, 2),
	    EMOJI_U1F3C1(0x1f3c1, R.drawable.emoji_1f3c1, 2),
	    EMOJI_U1F3C7(0x1f3c7, R.drawable.emoji_1f3c7, 2),
	    EMOJI_U1F3C6(0x1f3c6, R.drawable.emoji_1f3c6, 2),
	    EMOJI_U1F3BF(0x1f3bf, R.drawable.emoji_1f3bf, 2),
	    EMOJI_U1F3C2(0x1f3c2, R.drawable.emoji_1f3c2, 2),
	    EMOJI_U1F3CA(0x1f3ca, R.drawable.emoji_1f3ca, 2),
	    EMOJI_U1F3C4(0x1f3c4, R.drawable.emoji_1f3c4, 2),
	    EMOJI_U1F3A3(0x1f3a3, R.drawable.emoji_1f3a3, 2),
	    EMOJI_U02615(0x02615, R.drawable.emoji_2615, 2),
	    EMOJI_U1F375(0x1f375, R.drawable.emoji_1f375, 2),
	    EMOJI_U1F376(0x1f376, R.drawable.emoji_1f376, 2),
	    EMOJI_U1F37C(0x1f37c, R.drawable.emoji_1f37c, 2),
	    EMOJI_U1F37A(0x1f37a, R.drawable.emoji_1f37a, 2),
	    EMOJI_U1F37B(0x1f37b, R.drawable.emoji_1f37b, 2),
	    EMOJI_U1F378(0x1f378, R.drawable.emoji_1f378, 2),
	    EMOJI_U1F379(0x1f379, R.drawable.emoji_1f379, 2),
	    EMOJI_U1F377(0x1f377, R.drawable.emoji_1f377, 2),
	    EMOJI_U1F374(0x1f374, R.drawable.emoji_1f374, 2),
	    EMOJI_U1F355(0x1f355, R.drawable.emoji_1f355, 2),
	    EMOJI_U1F354(0x1f354, R.drawable.emoji_1f354, 2),
	    EMOJI_U1F35F(0x1f35f, R.drawable.emoji_1f35f, 2),
	    EMOJI_U1F357(0x1f357, R.drawable.emoji_1f357, 2),
	    EMOJI_U1F356(0x1f356, R.drawable.emoji_1f356, 2),
	    EMOJI_U1F35D(0x1f35d, R.drawable.emoji_1f35d, 2),
	    EMOJI_U1F35B(0x1f35b, R.drawable.emoji_1f35b, 2),
	    EMOJI_U1F364(0x1f364, R.drawable.emoji_1f364, 2),
	    EMOJI_U1F371(0x1f371, R.drawable.emoji_1f371, 2),
	    EMOJI_U1F363(0x1f363, R.drawable.emoji_1f363, 2),
	    EMOJI_U1F365(0x1f365, R.drawable.emoji_1f365, 2),
	    EMOJI_U1F359(0x1f359, R.drawable.emoji_1f359, 2),
	    EMOJI_U1F358(0x1f358, R.drawable.emoji_1f358, 2),
	    EMOJI_U1F35A(0x1f35a, R.drawable.emoji_1f35a, 2),
	    EMOJI_U1F35C(0x1f35c, R.drawable.emoji_1f35c, 2),
	    EMOJI_U1F372(0x1f372, R.drawable.emoji_1f372, 2),
	    EMOJI_U1F362(0x1f362, R.drawable.emoji_1f362, 2),
	    EMOJI_U1F361(0x1f361, R.drawable.emoji_1f361, 2),
	    EMOJI_U1F373(0x1f373, R.drawable.emoji_1f373, 2),
	    EMOJI_U1F35E(0x1f35e, R.drawable.emoji_1f35e, 2),
	    EMOJI_U1F369(0x1f369, R.drawable.emoji_1f369, 2),
	    EMOJI_U1F36E(0x1f36e, R.drawable.emoji_1f36e, 2),
	    EMOJI_U1F366(0x1f366, R.drawable.emoji_1f366, 2),
	    EMOJI_U1F368(0x1f368, R.drawable.emoji_1f368, 2),
	    EMOJI_U1F367(0x1f367, R.drawable.emoji_1f367, 2),
	    EMOJI_U1F382(0x1f382, R.drawable.emoji_1f382, 2),
	    EMOJI_U1F370(0x1f370, R.drawable.emoji_1f370, 2),
	    EMOJI_U1F36A(0x1f36a, R.drawable.emoji_1f36a, 2),
	    EMOJI_U1F36B(0x1f36b, R.drawable.emoji_1f36b, 2),
	    EMOJI_U1F36C(0x1f36c, R.drawable.emoji_1f36c, 2),
	    EMOJI_U1F36D(0x1f36d, R.drawable.emoji_1f36d, 2),
	    EMOJI_U1F36F(0x1f36f, R.drawable.emoji_1f36f, 2),
	    EMOJI_U1F34E(0x1f34e, R.drawable.emoji_1f34e, 2),
	    EMOJI_U1F34F(0x1f34f, R.drawable.emoji_1f34f, 2),
	    EMOJI_U1F34A(0x1f34a, R.drawable.emoji_1f34a, 2),
	    EMOJI_U1F34B(0x1f34b, R.drawable.emoji_1f34b, 2),
	    EMOJI_U1F352(0x1f352, R.drawable.emoji_1f352, 2),
	    EMOJI_U1F347(0x1f347, R.drawable.emoji_1f347, 2),
	    EMOJI_U1F349(0x1f349, R.drawable.emoji_1f349, 2),
	    EMOJI_U1F353(0x1f353, R.drawable.emoji_1f353, 2),
	    EMOJI_U1F351(0x1f351, R.drawable.emoji_1f351, 2),
	    EMOJI_U1F348(0x1f348, R.drawable.emoji_1f348, 2),
	    EMOJI_U1F34C(0x1f34c, R.drawable.emoji_1f34c, 2),
	    EMOJI_U1F350(0x1f350, R.drawable.emoji_1f350, 2),
	    EMOJI_U1F34D(0x1f34d, R.drawable.emoji_1f34d, 2),
	    EMOJI_U1F360(0x1f360, R.drawable.emoji_1f360, 2),
	    EMOJI_U1F346(0x1f346, R.drawable.emoji_1f346, 2),
	    EMOJI_U1F345(0x1f345, R.drawable.emoji_1f345, 2),
	    EMOJI_U1F33D(0x1f33d, R.drawable.emoji_1f33d, 2),
	    /**
	     * Constants with categoryId 3, the value of CATEGORY_PLACES, start here and include the
	     * flag pairs further down.
	     */
	    EMOJI_U1F3E0(0x1f3e0, R.drawable.emoji_1f3e0, 3),
	    EMOJI_U1F3E1(0x1f3e1, R.drawable.emoji_1f3e1, 3),
	    EMOJI_U1F3EB(0x1f3eb, R.drawable.emoji_1f3eb, 3),
	    EMOJI_U1F3E2(0x1f3e2, R.drawable.emoji_1f3e2, 3),
	    EMOJI_U1F3E3(0x1f3e3, R.drawable.emoji_1f3e3, 3),
	    EMOJI_U1F3E5(0x1f3e5, R.drawable.emoji_1f3e5, 3),
	    EMOJI_U1F3E6(0x1f3e6, R.drawable.emoji_1f3e6, 3),
	    EMOJI_U1F3EA(0x1f3ea, R.drawable.emoji_1f3ea, 3),
	    EMOJI_U1F3E9(0x1f3e9, R.drawable.emoji_1f3e9, 3),
	    EMOJI_U1F3E8(0x1f3e8, R.drawable.emoji_1f3e8, 3),
	    EMOJI_U1F492(0x1f492, R.drawable.emoji_1f492, 3),
	    EMOJI_U026EA(0x026ea, R.drawable.emoji_26ea, 3),
	    EMOJI_U1F3EC(0x1f3ec, R.drawable.emoji_1f3ec, 3),
	    EMOJI_U1F3E4(0x1f3e4, R.drawable.emoji_1f3e4, 3),
	    EMOJI_U1F307(0x1f307, R.drawable.emoji_1f307, 3),
	    EMOJI_U1F306(0x1f306, R.drawable.emoji_1f306, 3),
	    EMOJI_U1F3EF(0x1f3ef, R.drawable.emoji_1f3ef, 3),
	    EMOJI_U1F3F0(0x1f3f0, R.drawable.emoji_1f3f0, 3),
	    EMOJI_U026FA(0x026fa, R.drawable.emoji_26fa, 3),
	    EMOJI_U1F3ED(0x1f3ed, R.drawable.emoji_1f3ed, 3),
	    EMOJI_U1F5FC(0x1f5fc, R.drawable.emoji_1f5fc, 3),
	    EMOJI_U1F5FE(0x1f5fe, R.drawable.emoji_1f5fe, 3),
	    EMOJI_U1F5FB(0x1f5fb, R.drawable.emoji_1f5fb, 3),
	    EMOJI_U1F304(0x1f304, R.drawable.emoji_1f304, 3),
	    EMOJI_U1F305(0x1f305, R.drawable.emoji_1f305, 3),
	    EMOJI_U1F303(0x1f303, R.drawable.emoji_1f303, 3),
	    EMOJI_U1F5FD(0x1f5fd, R.drawable.emoji_1f5fd, 3),
	    EMOJI_U1F309(0x1f309, R.drawable.emoji_1f309, 3),
	    EMOJI_U1F3A0(0x1f3a0, R.drawable.emoji_1f3a0, 3),
	    EMOJI_U1F3A1(0x1f3a1, R.drawable.emoji_1f3a1, 3),
	    EMOJI_U026F2(0x026f2, R.drawable.emoji_26f2, 3),
	    EMOJI_U1F3A2(0x1f3a2, R.drawable.emoji_1f3a2, 3),
	    EMOJI_U1F6A2(0x1f6a2, R.drawable.emoji_1f6a2, 3),
	    EMOJI_U026F5(0x026f5, R.drawable.emoji_26f5, 3),
	    EMOJI_U1F6A4(0x1f6a4, R.drawable.emoji_1f6a4, 3),
	    EMOJI_U1F6A3(0x1f6a3, R.drawable.emoji_1f6a3, 3),
	    EMOJI_U02693(0x02693, R.drawable.emoji_2693, 3),
	    EMOJI_U1F680(0x1f680, R.drawable.emoji_1f680, 3),
	    EMOJI_U02708(0x02708, R.drawable.emoji_2708, 3),
	    EMOJI_U1F4BA(0x1f4ba, R.drawable.emoji_1f4ba, 3),
	    EMOJI_U1F681(0x1f681, R.drawable.emoji_1f681, 3),
	    EMOJI_U1F682(0x1f682, R.drawable.emoji_1f682, 3),
	    EMOJI_U1F68A(0x1f68a, R.drawable.emoji_1f68a, 3),
	    EMOJI_U1F689(0x1f689, R.drawable.emoji_1f689, 3),
	    EMOJI_U1F69E(0x1f69e, R.drawable.emoji_1f69e, 3),
	    EMOJI_U1F686(0x1f686, R.drawable.emoji_1f686, 3),
	    EMOJI_U1F684(0x1f684, R.drawable.emoji_1f684, 3),
	    EMOJI_U1F685(0x1f685, R.drawable.emoji_1f685, 3),
	    EMOJI_U1F688(0x1f688, R.drawable.emoji_1f688, 3),
	    EMOJI_U1F687(0x1f687, R.drawable.emoji_1f687, 3),
	    EMOJI_U1F69D(0x1f69d, R.drawable.emoji_1f69d, 3),
	    EMOJI_U1F68B(0x1f68b, R.drawable.emoji_1f68b, 3),
	    EMOJI_U1F683(0x1f683, R.drawable.emoji_1f683, 3),
	    EMOJI_U1F68E(0x1f68e, R.drawable.emoji_1f68e, 3),
	    EMOJI_U1F68C(0x1f68c, R.drawable.emoji_1f68c, 3),
	    EMOJI_U1F68D(0x1f68d, R.drawable.emoji_1f68d, 3),
	    EMOJI_U1F699(0x1f699, R.drawable.emoji_1f699, 3),
	    EMOJI_U1F698(0x1f698, R.drawable.emoji_1f698, 3),
	    EMOJI_U1F697(0x1f697, R.drawable.emoji_1f697, 3),
	    EMOJI_U1F695(0x1f695, R.drawable.emoji_1f695, 3),
	    EMOJI_U1F696(0x1f696, R.drawable.emoji_1f696, 3),
	    EMOJI_U1F69B(0x1f69b, R.drawable.emoji_1f69b, 3),
	    EMOJI_U1F69A(0x1f69a, R.drawable.emoji_1f69a, 3),
	    EMOJI_U1F6A8(0x1f6a8, R.drawable.emoji_1f6a8, 3),
	    EMOJI_U1F693(0x1f693, R.drawable.emoji_1f693, 3),
	    EMOJI_U1F694(0x1f694, R.drawable.emoji_1f694, 3),
	    EMOJI_U1F692(0x1f692, R.drawable.emoji_1f692, 3),
	    EMOJI_U1F691(0x1f691, R.drawable.emoji_1f691, 3),
	    EMOJI_U1F690(0x1f690, R.drawable.emoji_1f690, 3),
	    EMOJI_U1F6B2(0x1f6b2, R.drawable.emoji_1f6b2, 3),
	    EMOJI_U1F6A1(0x1f6a1, R.drawable.emoji_1f6a1, 3),
	    EMOJI_U1F69F(0x1f69f, R.drawable.emoji_1f69f, 3),
	    EMOJI_U1F6A0(0x1f6a0, R.drawable.emoji_1f6a0, 3),
	    EMOJI_U1F69C(0x1f69c, R.drawable.emoji_1f69c, 3),
	    EMOJI_U1F488(0x1f488, R.drawable.emoji_1f488, 3),
	    EMOJI_U1F68F(0x1f68f, R.drawable.emoji_1f68f, 3),
	    EMOJI_U1F3AB(0x1f3ab, R.drawable.emoji_1f3ab, 3),
	    EMOJI_U1F6A6(0x1f6a6, R.drawable.emoji_1f6a6, 3),
	    EMOJI_U1F6A5(0x1f6a5, R.drawable.emoji_1f6a5, 3),
	    EMOJI_U026A0(0x026a0, R.drawable.emoji_26a0, 3),
	    EMOJI_U1F6A7(0x1f6a7, R.drawable.emoji_1f6a7, 3),
	    EMOJI_U1F530(0x1f530, R.drawable.emoji_1f530, 3),
	    EMOJI_U026FD(0x026fd, R.drawable.emoji_26fd, 3),
	    EMOJI_U1F3EE(0x1f3ee, R.drawable.emoji_1f3ee, 3),
	    EMOJI_U1F3B0(0x1f3b0, R.drawable.emoji_1f3b0, 3),
	    EMOJI_U02668(0x02668, R.drawable.emoji_2668, 3),
	    EMOJI_U1F5FF(0x1f5ff, R.drawable.emoji_1f5ff, 3),
	    EMOJI_U1F3AA(0x1f3aa, R.drawable.emoji_1f3aa, 3),
	    EMOJI_U1F3AD(0x1f3ad, R.drawable.emoji_1f3ad, 3),
	    EMOJI_U1F4CD(0x1f4cd, R.drawable.emoji_1f4cd, 3),
	    EMOJI_U1F6A9(0x1f6a9, R.drawable.emoji_1f6a9, 3),
	    // flags use two regional indicator code points
	    
	    EMOJI_U1F1EF(new int[]{0x1f1ef, 0x1f1f5}, R.drawable.emoji_1f1ef, 3),//jp
	    /**
	     * Each pair of supplementary code points makes a 4-char key, the same length as the
	     * sticker keys, so flags and stickers are both tried in the first length pass of
	     * processText.
	     */
	    EMOJI_U1F1F0(new int[]{0x1f1f0, 0x1f1f7}, R.drawable.emoji_1f1f0, 3),//kr
	    EMOJI_U1F1E9(new int[]{0x1f1e9, 0x1f1ea}, R.drawable.emoji_1f1e9, 3),//de
	    EMOJI_U1F1E8(new int[]{0x1f1e8, 0x1f1f3}, R.drawable.emoji_1f1e8, 3),//cn
	    EMOJI_U1F1FA(new int[]{0x1f1fa, 0x1f1f8}, R.drawable.emoji_1f1fa, 3),//us
	    EMOJI_U1F1EB(new int[]{0x1f1eb, 0x1f1f7}, R.drawable.emoji_1f1eb, 3),//fr
	    EMOJI_U1F1EA(new int[]{0x1f1ea, 0x1f1f8}, R.drawable.emoji_1f1ea, 3),//es
	    EMOJI_U1F1EE(new int[]{0x1f1ee, 0x1f1f9}, R.drawable.emoji_1f1ee, 3),//it
	    EMOJI_U1F1F7(new int[]{0x1f1f7, 0x1f1fa}, R.drawable.emoji_1f1f7, 3),//ru
	    EMOJI_U1F1EC(new int[]{0x1f1ec, 0x1f1e7}, R.drawable.emoji_1f1ec, 3),//gb
	    
		/**
		 * Constants with categoryId 4, the value of CATEGORY_SYMBOLS, start here. The keycap keys
		 * are an ASCII digit followed by U+20E3, giving 2 chars. A lone digit is not a key, so
		 * plain digits in text never match; only the full pair does.
		 */
		EMOJI_U00031(new int[]{0x31, 0x20e3}, R.drawable.emoji_0031_20e3, 4),
		EMOJI_U00032(new int[]{0x32, 0x20e3}, R.drawable.emoji_0032_20e3, 4),
		EMOJI_U00033(new int[]{0x33, 0x20e3}, R.drawable.emoji_0033_20e3, 4),
		EMOJI_U00034(new int[]{0x34, 0x20e3}, R.drawable.emoji_0034_20e3, 4),
		EMOJI_U00035(new int[]{0x35, 0x20e3}, R.drawable.emoji_0035_20e3, 4),
		EMOJI_U00036(new int[]{0x36, 0x20e3}, R.drawable.emoji_0036_20e3, 4),
		EMOJI_U00037(new int[]{0x37, 0x20e3}, R.drawable.emoji_0037_20e3, 4),
		EMOJI_U00038(new int[]{0x38, 0x20e3}, R.drawable.emoji_0038_20e3, 4),
		EMOJI_U00039(new int[]{0x39, 0x20e3}, R.drawable.emoji_0039_20e3, 4),
		EMOJI_U00030(new int[]{0x30, 0x20e3}, R.drawable.emoji_0030_20e3, 4),
		EMOJI_U1F51F(0x1f51f, R.drawable.emoji_1f51f, 4),
		EMOJI_U1F522(0x1f522, R.drawable.emoji_1f522, 4),
		EMOJI_U00023(new int[]{0x23, 0x20e3}, R.drawable.emoji_0023_20e3, 4),
		EMOJI_U1F523(0x1f523, R.drawable.emoji_1f523, 4),
		EMOJI_U02B06(0x02b06, R.drawable.emoji_2b06, 4),
		EMOJI_U02B07(0x02b07, R.drawable.emoji_2b07, 4),
	    EMOJI_U02B05(0x02b05, R.drawable.emoji_2b05, 4),
	    EMOJI_U027A1(0x027a1, R.drawable.emoji_27a1, 4),
	    EMOJI_U1F520(0x1f520, R.drawable.emoji_1f520, 4),
	    EMOJI_U1F521(0x1f521, R.drawable.emoji_1f521, 4),
	    EMOJI_U1F524(0x1f524, R.drawable.emoji_1f524, 4),
	    EMOJI_U02197(0x02197, R.drawable.emoji_2197, 4),
	    EMOJI_U02196(0x02196, R.drawable.emoji_2196, 4),
	    EMOJI_U02198(0x02198, R.drawable.emoji_2198, 4),
	    EMOJI_U02199(0x02199, R.drawable.emoji_2199, 4),
	    EMOJI_U02194(0x02194, R.drawable.emoji_2194, 4),
	    EMOJI_U02195(0x02195, R.drawable.emoji_2195, 4),
	    EMOJI_U1F504(0x1f504, R.drawable.emoji_1f504, 4),
	    EMOJI_U025C0(0x025c0, R.drawable.emoji_25c0, 4),
	    EMOJI_U025B6(0x025b6, R.drawable.emoji_25b6, 4),
	    EMOJI_U1F53C(0x1f53c, R.drawable.emoji_1f53c, 4),
	    EMOJI_U1F53D(0x1f53d, R.drawable.emoji_1f53d, 4),
	    EMOJI_U021A9(0x021a9, R.drawable.emoji_21a9, 4),
	    EMOJI_U021AA(0x021aa, R.drawable.emoji_21aa, 4),
	    EMOJI_U02139(0x02139, R.drawable.emoji_2139, 4),
	    EMOJI_U023EA(0x023ea, R.drawable.emoji_23ea, 4),
	    EMOJI_U023E9(0x023e9, R.drawable.emoji_23e9, 4),
	    EMOJI_U023EB(0x023eb, R.drawable.emoji_23eb, 4),
	    EMOJI_U023EC(0x023ec, R.drawable.emoji_23ec, 4),
	    EMOJI_U02935(0x02935, R.drawable.emoji_2935, 4),
	    EMOJI_U02934(0x02934, R.drawable.emoji_2934, 4),
	    EMOJI_U1F197(0x1f197, R.drawable.emoji_1f197, 4),
	    EMOJI_U1F500(0x1f500, R.drawable.emoji_1f500, 4),
	    EMOJI_U1F501(0x1f501, R.drawable.emoji_1f501, 4),
	    EMOJI_U1F502(0x1f502, R.drawable.emoji_1f502, 4),
	    EMOJI_U1F195(0x1f195, R.drawable.emoji_1f195, 4),
	    EMOJI_U1F199(0x1f199, R.drawable.emoji_1f199, 4),
	    EMOJI_U1F192(0x1f192, R.drawable.emoji_1f192, 4),
	    EMOJI_U1F193(0x1f193, R.drawable.emoji_1f193, 4),
	    EMOJI_U1F196(0x1f196, R.drawable.emoji_1f196, 4),
	    EMOJI_U1F4F6(0x1f4f6, R.drawable.emoji_1f4f6, 4),
	    EMOJI_U1F3A6(0x1f3a6, R.drawable.emoji_1f3a6, 4),
	    EMOJI_U1F201(0x1f201, R.drawable.emoji_1f201, 4),
	    EMOJI_U1F22F(0x1f22f, R.drawable.emoji_1f22f, 4),
	    EMOJI_U1F233(0x1f233, R.drawable.emoji_1f233, 4),
	    EMOJI_U1F235(0x1f235, R.drawable.emoji_1f235, 4),
	    EMOJI_U1F234(0x1f234, R.drawable.emoji_1f234, 4),
	    EMOJI_U1F232(0x1f232, R.drawable.emoji_1f232, 4),
	    EMOJI_U1F250(0x1f250, R.drawable.emoji_1f250, 4),
	    EMOJI_U1F239(0x1f239, R.drawable.emoji_1f239, 4),
	    EMOJI_U1F23A(0x1f23a, R.drawable.emoji_1f23a, 4),
	    EMOJI_U1F236(0x1f236, R.drawable.emoji_1f236, 4),
	    EMOJI_U1F21A(0x1f21a, R.drawable.emoji_1f21a, 4),
	    EMOJI_U1F6BB(0x1f6bb, R.drawable.emoji_1f6bb, 4),
	    EMOJI_U1F6B9(0x1f6b9, R.drawable.emoji_1f6b9, 4),
	    EMOJI_U1F6BA(0x1f6ba, R.drawable.emoji_1f6ba, 4),
	    EMOJI_U1F6BC(0x1f6bc, R.drawable.emoji_1f6bc, 4),
	    EMOJI_U1F6BE(0x1f6be, R.drawable.emoji_1f6be, 4),
	    EMOJI_U1F6B0(0x1f6b0, R.drawable.emoji_1f6b0, 4),
	    EMOJI_U1F6AE(0x1f6ae, R.drawable.emoji_1f6ae, 4),
	    EMOJI_U1F17F(0x1f17f, R.drawable.emoji_1f17f, 4),
	    EMOJI_U0267F(0x0267f, R.drawable.emoji_267f, 4),
	    EMOJI_U1F6AD(0x1f6ad, R.drawable.emoji_1f6ad, 4),
	    EMOJI_U1F237(0x1f237, R.drawable.emoji_1f237, 4),
	    EMOJI_U1F238(0x1f238, R.drawable.emoji_1f238, 4),
	    EMOJI_U1F202(0x1f202, R.drawable.emoji_1f202, 4),
	    EMOJI_U024C2(0x024c2, R.drawable.emoji_24c2, 4),
	    EMOJI_U1F6C2(0x1f6c2, R.drawable.emoji_1f6c2, 4),
	    EMOJI_U1F6C4(0x1f6c4, R.drawable.emoji_1f6c4, 4),
	    EMOJI_U1F6C5(0x1f6c5, R.drawable.emoji_1f6c5, 4),
	    EMOJI_U1F6C3(0x1f6c3, R.drawable.emoji_1f6c3, 4),
	    EMOJI_U1F251(0x1f251, R.drawable.emoji_1f251, 4),
	    EMOJI_U03299(0x03299, R.drawable.emoji_3299, 4),
	    EMOJI_U03297(0x03297, R.drawable.emoji_3297, 4),
	    EMOJI_U1F191(0x1f191, R.drawable.emoji_1f191, 4),
	    EMOJI_U1F198(0x1f198, R.drawable.emoji_1f198, 4),
	    EMOJI_U1F194(0x1f194, R.drawable.emoji_1f194, 4),
	    EMOJI_U1F6AB(0x1f6ab, R.drawable.emoji_1f6ab, 4),
	    EMOJI_U1F51E(0x1f51e, R.drawable.emoji_1f51e, 4),
	    EMOJI_U1F4F5(0x1f4f5, R.drawable.emoji_1f4f5, 4),
	    EMOJI_U1F6AF(0x1f6af, R.drawable.emoji_1f6af, 4),
	    EMOJI_U1F6B1(0x1f6b1, R.drawable.emoji_1f6b1, 4),
	    EMOJI_U1F6B3(0x1f6b3, R.drawable.emoji_1f6b3, 4),
	    EMOJI_U1F6B7(0x1f6b7, R.drawable.emoji_1f6b7, 4),
	    EMOJI_U1F6B8(0x1f6b8, R.drawable.emoji_1f6b8, 4),
	    EMOJI_U026D4(0x026d4, R.drawable.emoji_26d4, 4),
	    EMOJI_U02733(0x02733, R.drawable.emoji_2733, 4),
	    EMOJI_U02747(0x02747, R.drawable.emoji_2747, 4),
	    EMOJI_U0274E(0x0274e, R.drawable.emoji_274e, 4),
	    EMOJI_U02705(0x02705, R.drawable.emoji_2705, 4),
	    EMOJI_U02734(0x02734, R.drawable.emoji_2734, 4),
	    EMOJI_U1F49F(0x1f49f, R.drawable.emoji_1f49f, 4),
	    EMOJI_U1F19A(0x1f19a, R.drawable.emoji_1f19a, 4),
	    EMOJI_U1F4F3(0x1f4f3, R.drawable.emoji_1f4f3, 4),
	    EMOJI_U1F4F4(0x1f4f4, R.drawable.emoji_1f4f4, 4),
	    EMOJI_U1F170(0x1f170, R.drawable.emoji_1f170, 4),
	    EMOJI_U1F171(0x1f171, R.drawable.emoji_1f171, 4),
	    EMOJI_U1F18E(0x1f18e, R.drawable.emoji_1f18e, 4),
	    EMOJI_U1F17E(0x1f17e, R.drawable.emoji_1f17e, 4),
	    EMOJI_U1F4A0(0x1f4a0, R.drawable.emoji_1f4a0, 4),
	    EMOJI_U027BF(0x027bf, R.drawable.emoji_27bf, 4),
	    EMOJI_U0267B(0x0267b, R.drawable.emoji_267b, 4),
	    EMOJI_U02648(0x02648, R.drawable.emoji_2648, 4),
	    EMOJI_U02649(0x02649, R.drawable.emoji_2649, 4),
	    EMOJI_U0264A(0x0264a, R.drawable.emoji_264a, 4),
	    EMOJI_U0264B(0x0264b, R.drawable.emoji_264b, 4),
	    EMOJI_U0264C(0x0264c, R.drawable.emoji_264c, 4),
	    EMOJI_U0264D(0x0264d, R.drawable.emoji_264d, 4),
	    EMOJI_U0264E(0x0264e, R.drawable.emoji_264e, 4),
	    EMOJI_U0264F(0x0264f, R.drawable.emoji_264f, 4),
	    EMOJI_U02650(0x02650, R.drawable.emoji_2650, 4),
	    EMOJI_U02651(0x02651, R.drawable.emoji_2651, 4),
	    EMOJI_U02652(0x02652, R.drawable.emoji_2652, 4),
	    EMOJI_U02653(0x02653, R.drawable.emoji_2653, 4),
	    EMOJI_U026CE(0x026ce, R.drawable.emoji_26ce, 4),
	    EMOJI_U1F52F(0x1f52f, R.drawable.emoji_1f52f, 4),
	    EMOJI_U1F3E7(0x1f3e7, R.drawable.emoji_1f3e7, 4),
	    EMOJI_U1F4B9(0x1f4b9, R.drawable.emoji_1f4b9, 4),
	    EMOJI_U1F4B2(0x1f4b2, R.drawable.emoji_1f4b2, 4),
	    EMOJI_U1F4B1(0x1f4b1, R.drawable.emoji_1f4b1, 4),
	    EMOJI_U000A9(0x000a9, R.drawable.emoji_00a9, 4),
	    EMOJI_U000AE(0x000ae, R.drawable.emoji_00ae, 4),
	    EMOJI_U02122(0x02122, R.drawable.emoji_2122, 4),
	    EMOJI_U0274C(0x0274c, R.drawable.emoji_274c, 4),
	    /**
	     * The key is U+203C followed by U+FE0F (2 chars). Because lookup is exact, U+203C without
	     * a following U+FE0F matches neither this 2-char key nor any 1-char key.
	     */
	    EMOJI_U0203C(new int[]{0x0203c, 0xfe0f}, R.drawable.emoji_203c, 4), // double exclamation
	    EMOJI_U02049(new int[]{0x02049, 0xfe0f}, R.drawable.emoji_2049, 4), // exclamation question
	    /**
	     * Single BMP code point with a one-char key, unlike the two entries above that carry
	     * U+FE0F.
	     */
	    EMOJI_U02757(0x02757, R.drawable.emoji_2757, 4), // red exclamation
	    EMOJI_U02753(0x02753, R.drawable.emoji_2753, 4), // red question
	    EMOJI_U02755(0x02755, R.drawable.emoji_2755, 4), // white exclamation 
	    EMOJI_U02754(0x02754, R.drawable.emoji_2754, 4), // white question 
	    EMOJI_U02B55(0x02b55, R.drawable.emoji_2b55, 4),
	    EMOJI_U1F51D(0x1f51d, R.drawable.emoji_1f51d, 4),
	    EMOJI_U1F51A(0x1f51a, R.drawable.emoji_1f51a, 4),
	    EMOJI_U1F519(0x1f519, R.drawable.emoji_1f519, 4),
	    EMOJI_U1F51B(0x1f51b, R.drawable.emoji_1f51b, 4),
	    EMOJI_U1F51C(0x1f51c, R.drawable.emoji_1f51c, 4),
	    EMOJI_U1F503(0x1f503, R.drawable.emoji_1f503, 4),
	    EMOJI_U1F55B(0x1f55b, R.drawable.emoji_1f55b, 4),
	    EMOJI_U1F567(0x1f567, R.drawable.emoji_1f567, 4),
	    EMOJI_U1F550(0x1f550, R.drawable.emoji_1f550, 4),
	    EMOJI_U1F55C(0x1f55c, R.drawable.emoji_1f55c, 4),
	    EMOJI_U1F551(0x1f551, R.drawable.emoji_1f551, 4),
	    EMOJI_U1F55D(0x1f55d, R.drawable.emoji_1f55d, 4),
	    EMOJI_U1F552(0x1f552, R.drawable.emoji_1f552, 4),
	    EMOJI_U1F55E(0x1f55e, R.drawable.emoji_1f55e, 4),
	    EMOJI_U1F553(0x1f553, R.drawable.emoji_1f553, 4),
	    EMOJI_U1F55F(0x1f55f, R.drawable.emoji_1f55f, 4),
	    EMOJI_U1F554(0x1f554, R.drawable.emoji_1f554, 4),
	    EMOJI_U1F560(0x1f560, R.drawable.emoji_1f560, 4),
	    EMOJI_U1F555(0x1f555, R.drawable.emoji_1f555, 4),
	    EMOJI_U1F556(0x1f556, R.drawable.emoji_1f556, 4),
	    EMOJI_U1F557(0x1f557, R.drawable.emoji_1f557, 4),
	    EMOJI_U1F558(0x1f558, R.drawable.emoji_1f558, 4),
	    EMOJI_U1F559(0x1f559, R.drawable.emoji_1f559, 4),
	    EMOJI_U1F55A(0x1f55a, R.drawable.emoji_1f55a, 4),
	    EMOJI_U1F561(0x1f561, R.drawable.emoji_1f561, 4),
	    EMOJI_U1F562(0x1f562, R.drawable.emoji_1f562, 4),
	    EMOJI_U1F563(0x1f563, R.drawable.emoji_1f563, 4),
	    EMOJI_U1F564(0x1f564, R.drawable.emoji_1f564, 4),
	    EMOJI_U1F565(0x1f565, R.drawable.emoji_1f565, 4),
	    EMOJI_U1F566(0x1f566, R.drawable.emoji_1f566, 4),
	    EMOJI_U02716(0x02716, R.drawable.emoji_2716, 4),
	    EMOJI_U02795(0x02795, R.drawable.emoji_2795, 4),
	    EMOJI_U02796(0x02796, R.drawable.emoji_2796, 4),
	    EMOJI_U02797(0x02797, R.drawable.emoji_2797, 4),
	    EMOJI_U02660(0x02660, R.drawable.emoji_2660, 4),
	    EMOJI_U02665(0x02665, R.drawable.emoji_2665, 4),
	    EMOJI_U02663(0x02663, R.drawable.emoji_2663, 4),
	    EMOJI_U02666(0x02666, R.drawable.emoji_2666, 4),
	    EMOJI_U1F4AE(0x1f4ae, R.drawable.emoji_1f4ae, 4),
	    EMOJI_U1F4AF(0x1f4af, R.drawable.emoji_1f4af, 4),
	    EMOJI_U02714(0x02714, R.drawable.emoji_2714, 4),
	    EMOJI_U02611(0x02611, R.drawable.emoji_2611, 4),
	    EMOJI_U1F518(0x1f518, R.drawable.emoji_1f518, 4),
	    EMOJI_U1F517(0x1f517, R.drawable.emoji_1f517, 4),
	    EMOJI_U027B0(0x027b0, R.drawable.emoji_27b0, 4),
	    EMOJI_U03030(0x03030, R.drawable.emoji_3030, 4),
	    EMOJI_U0303D(0x0303d, R.drawable.emoji_303d, 4),
	    EMOJI_U1F531(0x1f531, R.drawable.emoji_1f531, 4),
	    EMOJI_U025FC(0x025fc, R.drawable.emoji_25fc, 4),
	    EMOJI_U025FB(0x025fb, R.drawable.emoji_25fb, 4),
	    EMOJI_U025FE(0x025fe, R.drawable.emoji_25fe, 4),
	    EMOJI_U025FD(0x025fd, R.drawable.emoji_25fd, 4),
	    EMOJI_U025AA(0x025aa, R.drawable.emoji_25aa, 4),
	    EMOJI_U025AB(0x025ab, R.drawable.emoji_25ab, 4),
	    EMOJI_U1F53A(0x1f53a, R.drawable.emoji_1f53a, 4),
	    EMOJI_U1F532(0x1f532, R.drawable.emoji_1f532, 4),
	    EMOJI_U1F533(0x1f533, R.drawable.emoji_1f533, 4),
	    EMOJI_U026AB(0x026ab, R.drawable.emoji_26ab, 4),
	    EMOJI_U026AA(0x026aa, R.drawable.emoji_26aa, 4),
	    EMOJI_U1F534(0x1f534, R.drawable.emoji_1f534, 4),
	    EMOJI_U1F535(0x1f535, R.drawable.emoji_1f535, 4),
	    EMOJI_U1F53B(0x1f53b, R.drawable.emoji_1f53b, 4),
	    EMOJI_U02B1C(0x02b1c, R.drawable.emoji_2b1c, 4),
	    EMOJI_U02B1B(0x02b1b, R.drawable.emoji_2b1b, 4),
	    EMOJI_U1F536(0x1f536, R.drawable.emoji_1f536, 4),
	    EMOJI_U1F537(0x1f537, R.drawable.emoji_1f537, 4),
	    EMOJI_U1F538(0x1f538, R.drawable.emoji_1f538, 4),
	    /**
	     * Last constant. The semicolon that follows ends the constant list, so the enum's fields
	     * and methods come after it.
	     */
	    EMOJI_U1F539(0x1f539, R.drawable.emoji_1f539, 4)
		;
		
		/**
		 * Built lazily by the first getEmojiListByCategory call and null until then. Once built,
		 * it holds one list per categoryId that has constants, and it is never rebuilt.
		 */
		private static SparseArray<List<AppleEmoji>> categoryListMap = null;
		
		/**
		 * Order matters: getStringCode concatenates the code points in array order, so a flag's
		 * two regional indicators must stay in order.
		 */
		private int[] codePoints;
		private int resourceId;
		
		private int categoryId;
		/**
		 * Wraps the single code point in a one-element array, so getStringCode follows the same
		 * loop for single and multi-code-point constants.
		 */
		private AppleEmoji(int unicode, int resourceId, int categoryId) {
			this.codePoints = new int[]{unicode};
			this.resourceId = resourceId;
			this.categoryId = categoryId;
		}
		
		private AppleEmoji(int[] unicode, int resourceId, int categoryId) {
			// The passed array is stored as given, not copied. Each constant receives its own
			// array literal.
			this.codePoints = unicode;
			this.resourceId = resourceId;
			this.categoryId = categoryId;
		}

		/**
		 * Example: EMOJI_U1F1EF gives two surrogate pairs (4 chars), EMOJI_U00031 gives '1' plus
		 * U+20E3 (2 chars), and EMOJI_U0263A gives one char.
		 */
		@Override
		public String getStringCode() {
			StringBuilder sb = new StringBuilder();
			for (int cp : codePoints) {
				// Character.toChars yields one char for a BMP code point and a surrogate pair for
				// a supplementary one; that difference is why key lengths vary.
				sb.append(new String(Character.toChars(cp)));
			}
			
			return sb.toString();
		}

		@Override
		public int getResourceId() {
			return resourceId;
		}
		
		/**
		 * Groups every constant by categoryId on the first call and returns the cached list for
		 * the requested id afterward. Lists keep declaration order, and callers receive the shared
		 * list itself, so changing it changes what later calls return. An id with no constants,
		 * such as 5 or -1, returns null. For example, CATEGORY_PLACES returns the id-3 constants,
		 * beginning with EMOJI_U1F3E0 and including the flags.
		 */
		public static List<AppleEmoji> getEmojiListByCategory(final int category) {
			if (categoryListMap == null) {
				categoryListMap = new SparseArray<List<AppleEmoji>>();
				
				// One pass over values() in declaration order, which fixes the order of each
				// category's list.
				for (AppleEmoji emoji : values()) {
					List<AppleEmoji> listForCategory = categoryListMap.get(emoji.categoryId);
					
					// The first constant seen for a category creates and registers that category's
					// list, and later constants are appended to it.
					if (listForCategory == null) {
						listForCategory = new ArrayList<AppleEmoji>();
						categoryListMap.put(emoji.categoryId, listForCategory);
					}
					
					listForCategory.add(emoji);
				}
			}
			
			// SparseArray.get returns null for a key that was never put, which is the
			// unknown-category case.
			return categoryListMap.get(category);
		}
	}
	
	/**
	 * These values match the integer literals passed as categoryId in the AppleEmoji constants.
	 * The enum uses literals rather than these fields, so changing a value here also requires
	 * changing those literals.
	 */
	public static final int CATEGORY_FACES = 0;
	public static final int CATEGORY_NATURE = 1;
	public static final int CATEGORY_OBJECTS = 2;
	public static final int CATEGORY_PLACES = 3;
	public static final int CATEGORY_SYMBOLS= 4;
}

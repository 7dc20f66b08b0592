package com.zalralix.telephony.uc.uielements;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import com.zalralix.telephony.uc.logging.Log;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class which is responsible for parsing out spans in text.
 * NOTE: Due to the limitation of SpannedString/SpannableString can only set an entire span o text.
 * span can only be parsed as a range of characters between the start and end characters
 */
public class SpanParser {
  private static final String LOG_TAG = "SpanParser";
  /**
   * RegEx to look for text in the form of:
   * <span style='PROPERTY:VALUE'>SPAN TEXT</span>
   */
  private static final String SPAN_REGEX =
    "<[\\ ]*+span[\\ ]+?style[\\ ]*+=[\\ ]*+'[\\ ]*+([\\w-]+)[\\ ]*+:[\\ ]*+([\\w]+)[\\ ]*+[;]??[\\ ]*+'[\\ ]*+>(.+?)<[\\ ]*+/span[\\ ]*+>";

  /**
   * RegEx which is used to strip out HTML tags from within the description text
   */
  private static final String STRIP_TAG_REGEX = "<.+?>";

  /**
   * RegEx which searches for HTTP / HTTPS links
   * http/https followed by 0 or 1 s
   * 1 or more of any character up to the terminating character
   * NOTE: we expect a space (or a literal '$') or the end of the text to break the link tag
   */
  private static final String LINK_REGEX = "http[s]??://.+?(?:[ $]|$)";

  /**
   * Map containing hex colour keywords matched against integer values that represent colours
   */
  private static final HashMap<String, Integer> COLOR_MAP = new HashMap<String, Integer>();
  static {
    // Keys are matched after trim() but are case-sensitive, so "Red" is not found.
    COLOR_MAP.put("orange",Color.rgb(255, 128, 0));
    COLOR_MAP.put("lime",Color.rgb(0, 255, 0));
    COLOR_MAP.put("red",Color.rgb(255, 0, 0));
  }

  /**
   * Pattern for above span formattign
   */
  private static Pattern spanPattern = Pattern.compile(SPAN_REGEX);
  /*
   * Pattern for any link
   */
  private static Pattern linkPattern = Pattern.compile(LINK_REGEX);

  /**
   * Spans are indexed into mStrippedText, not the raw input.
   */
  private String mHtmlText;
  private String mStrippedText;

  private SpannableString mSpannable;

  /**
   * Static method to mirror Html.fromHtml() method.
   *
   * @param htmlEncodedText encoded text containing spans.
   */
  public static CharSequence fromHtml(String htmlEncodedText) {
    // A new parser is created per call; the returned text is the input with every <...> removed.
    SpanParser p = new SpanParser(htmlEncodedText);
    return p.parse();
  }

  /**
   * Constructor which takes an encoded text value containing html encoded spanned text
   *
   * @param htmlEncodedText the string containing all text (including html encoded spanned info)
   */
  public SpanParser(String htmlEncodedText) {
    mHtmlText = htmlEncodedText;
    // Example: "<span style='color:red'>Hi</span> there" strips to "Hi there". The span then
    // covers indices 0 to 2.
    mStrippedText = stripTags(mHtmlText);
    mSpannable = new SpannableString(mStrippedText);
  }

  /**
   * Strip out any html tags from within the text.
   *
   * @param text the text to strip out tags from
   *
   * @return the string with html tags removed
   */
  private String stripTags(String text) {
    return text.replaceAll(STRIP_TAG_REGEX, "");
  }

  /**
   * Parse out color matches and set a foreground color span on the matched text.
   *
   * @param textStartIndex Index to start the text search from
   * @param spanMatcher Matcher which resolves the span
   *
   * @return the index at which the text was found. -1 if the char sequence wasn't found
   */
  private int parseColor(int textStartIndex, Matcher spanMatcher) {
    int newStartIndex = -1;
    int secondComponentGroup = 2;
    int textComponentGroup = 3;

    //this extracts the keyword or hex definition of the colour
    String property = spanMatcher.group(secondComponentGroup);
    //this is the grouping of the text that should be matched against
    String matchText = spanMatcher.group(textComponentGroup);

    if (property != null
      && matchText != null)
    {
      //trim out any whitespace from the property value
      property = property.trim();
      // Values neither found in COLOR_MAP nor valid 0x hex leave the colour black.
      int color = Color.BLACK;

      if (COLOR_MAP.containsKey(property)
        || property.startsWith("0x"))
      {
        if (COLOR_MAP.containsKey(property)) {
          color = COLOR_MAP.get(property).intValue();
        } else {
          try {
            color = (int) Long.parseLong(property.substring(2), 16);
          } catch (NumberFormatException ex) {
            color = Color.BLACK;
          }
        }
      }

      //get the start index of the text within the entire text
      newStartIndex = mStrippedText.indexOf(matchText, textStartIndex);

      //only set the span if we found the text
      if (newStartIndex != -1) {
        int endIndex = newStartIndex + matchText.length();
        mSpannable.setSpan(
          new ForegroundColorSpan(color),
          newStartIndex,
          endIndex,
          0);
      }
    }

    return newStartIndex;
  }

  /**
   * Parse out font-weight matches if the attributes are supported.
   *
   * @param startIndex Index to start the text search from
   * @param spanMatcher Matcher which resolves the span
   *
   * @return the index at which the text was found. -1 if the char sequence wasn't found
   */
  private int parseFontWeight(int startIndex, Matcher spanMatcher) {
    int newStartIndex = -1;
    int typeFaceValue = Typeface.NORMAL;
    int secondComponentGroup = 2;
    int textComponentGroup = 3;

    String property = spanMatcher.group(secondComponentGroup);
    String matchText = spanMatcher.group(textComponentGroup);

    if (property != null
      && matchText != null)
    {
      // "bold" or "700" gives BOLD; any other weight applies a NORMAL StyleSpan.
      property = property.trim().toLowerCase();

      //check for bold
      if (property.equals("bold")
        || property.equals("700"))
      {
        typeFaceValue = Typeface.BOLD;
      }

      newStartIndex = mStrippedText.indexOf(matchText, startIndex);

      //only set the span if we found something
      if (newStartIndex != -1) {
        int endIndex = newStartIndex + matchText.length();
        mSpannable.setSpan(
          new StyleSpan(typeFaceValue),
          newStartIndex,
          endIndex,
          0);
      }
    }

    return newStartIndex;
  }

  private int parseLink(int startIndex, Matcher spanMatcher) {
    int newStartIndex = -1;

    String targetLink = spanMatcher.group();

    if (targetLink != null) {
      targetLink = targetLink.trim();

      newStartIndex = mStrippedText.indexOf(targetLink, startIndex);

      // Links found inside tags are absent from the stripped text, so indexOf gives -1 and no span
      // is set.
      if (newStartIndex != -1) {
        int endIndex = newStartIndex + targetLink.length();
        mSpannable.setSpan(
          new URLSpan(targetLink),
          newStartIndex,
          endIndex,
          0);
      }
    }

    return newStartIndex;
  }

  /**
   * Method which parse the text and spans from the input string.
   */
  public CharSequence parse() {

    // [re]initialise the text index to the start
    int stringIndex = 0;
    int newStringIndex = 0;

    //get the span matcher
    Matcher spanMatcher = spanPattern.matcher(mHtmlText);

    //need to parse out all of the span information in the description
    while (spanMatcher.find()) {
      // is this a valid format?
      // group 0 is the ENTIRIE match: i.e. <span style='PROPERTY:VALUE'>TEXTTOBEFORMATTED</span>
      if (spanMatcher.groupCount() == 3) {
        // Group 1 is the property name, compared case-sensitively; group 2 is the value (word
        // characters only); group 3 is the inner text. Only single-quoted style attributes match.
        if ("color".equals(spanMatcher.group(1))) {
          newStringIndex = parseColor(stringIndex, spanMatcher);
          // The search position advances only when the text was found, keeping spans in document
          // order.
          if (newStringIndex != -1) {
            stringIndex = newStringIndex;
          }
        }
        //check for font weight
        if (spanMatcher.group(1).equals("font-weight")) {
          newStringIndex = parseFontWeight(stringIndex, spanMatcher);
          if (newStringIndex != -1) {
            stringIndex = newStringIndex;
          }
        }
      } else {
        Log.e(
          LOG_TAG,"Couldn't parse match. Group count "
          + spanMatcher.groupCount()
          + " - "
          + spanMatcher.group());
      }
    }

    //now search for all links
    stringIndex = 0;

    // Link search runs over the raw text, and its search position starts again from the beginning
    // of the stripped text.
    Matcher linkMatcher = linkPattern.matcher(mHtmlText);

    while (linkMatcher.find()) {
      newStringIndex = parseLink(stringIndex, linkMatcher);
      if (newStringIndex != -1) {
        stringIndex = newStringIndex;
      }
    }

    //the spannable html text
    return mSpannable;
  }}

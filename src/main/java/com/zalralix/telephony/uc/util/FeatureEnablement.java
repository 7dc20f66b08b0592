/*
 * Declares an empty class with no fields or methods.
 */
package com.zalralix.telephony.uc.util;

public class FeatureEnablement {

}

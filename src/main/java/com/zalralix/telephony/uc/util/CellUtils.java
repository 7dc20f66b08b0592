/*
 * Static helpers for telephone country data. A fixed table maps upper-case two-letter ISO country
 * codes to dial prefixes for isoToPrefix. getSimCountryIso and getCurrentCellInfo read the SIM and
 * network country from TelephonyManager, and getCurrentCellInfo also reads the location area code
 * of the serving cell and cuts it to at most two digits. countryPrefixFromE164 and
 * nationalPartNumberFromE164 split a '+'-prefixed number at a country prefix of one to three
 * digits, whose length countryPrefixLengthForE164 chooses from the leading digits.
 */
package com.zalralix.telephony.uc.util;

import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CellUtils 
{
	public static final String LOG_TAG = "CellUtils";
	
	/**
	 * Keys are upper-case, as getCurrentCellInfo produces them, so a lower-case key such as "de"
	 * finds nothing. Several codes share a prefix, for example US, CA and JM all map to "1", so
	 * the table cannot be reversed to a single country.
	 */
	private static final Map<String, String> isoToPrefixMap = new HashMap<String, String>();    
    static 
    {
    	isoToPrefixMap.put( "AF", "93" );
    	isoToPrefixMap.put( "AL", "355" );
    	isoToPrefixMap.put( "DZ", "213" );
    	isoToPrefixMap.put( "AS", "1" );
    	isoToPrefixMap.put( "AD", "376" );
    	isoToPrefixMap.put( "AO", "244" );
    	isoToPrefixMap.put( "AI", "1" );
    	isoToPrefixMap.put( "AQ", "672" );
    	isoToPrefixMap.put( "AG", "1" );
    	isoToPrefixMap.put( "AR", "54" );
    	isoToPrefixMap.put( "AM", "374" );
    	isoToPrefixMap.put( "AW", "297" );
    	isoToPrefixMap.put( "AU", "61" );
    	isoToPrefixMap.put( "AT", "43" );
    	isoToPrefixMap.put( "AZ", "994" );
    	isoToPrefixMap.put( "BS", "1" );
    	isoToPrefixMap.put( "BH", "973" );
    	isoToPrefixMap.put( "BD", "880" );
    	isoToPrefixMap.put( "BB", "1" );
    	isoToPrefixMap.put( "BY", "375" );
    	isoToPrefixMap.put( "BE", "32" );
    	isoToPrefixMap.put( "BZ", "501" );
    	isoToPrefixMap.put( "BJ", "229" );
    	isoToPrefixMap.put( "BM", "1" );
    	isoToPrefixMap.put( "BT", "975" );
    	isoToPrefixMap.put( "BO", "591" );
    	isoToPrefixMap.put( "BA", "387" );
    	isoToPrefixMap.put( "BW", "267" );
    	isoToPrefixMap.put( "BR", "55" );
    	isoToPrefixMap.put( "VG", "1" );
    	isoToPrefixMap.put( "BN", "673" );
    	isoToPrefixMap.put( "BG", "359" );
    	isoToPrefixMap.put( "BF", "226" );
    	isoToPrefixMap.put( "MM", "95" );
    	isoToPrefixMap.put( "BI", "257" );
    	isoToPrefixMap.put( "KH", "855" );
    	isoToPrefixMap.put( "CM", "237" );
    	isoToPrefixMap.put( "CA", "1" );
    	isoToPrefixMap.put( "CV", "238" );
    	isoToPrefixMap.put( "KY", "1" );
    	isoToPrefixMap.put( "CF", "236" );
    	isoToPrefixMap.put( "TD", "235" );
    	isoToPrefixMap.put( "CL", "56" );
    	isoToPrefixMap.put( "CN", "86" );
    	isoToPrefixMap.put( "CX", "61" );
    	isoToPrefixMap.put( "CC", "61" );
    	isoToPrefixMap.put( "CO", "57" );
    	isoToPrefixMap.put( "KM", "269" );
    	isoToPrefixMap.put( "CK", "682" );
    	isoToPrefixMap.put( "CR", "506" );
    	isoToPrefixMap.put( "HR", "385" );
    	isoToPrefixMap.put( "CU", "53" );
    	isoToPrefixMap.put( "CY", "357" );
    	isoToPrefixMap.put( "CZ", "420" );
    	isoToPrefixMap.put( "CD", "243" );
    	isoToPrefixMap.put( "DK", "45" );
    	isoToPrefixMap.put( "DJ", "253" );
    	isoToPrefixMap.put( "DM", "1" );
    	isoToPrefixMap.put( "DO", "1" );
    	isoToPrefixMap.put( "EC", "593" );
    	isoToPrefixMap.put( "EG", "20" );
    	isoToPrefixMap.put( "SV", "503" );
    	isoToPrefixMap.put( "GQ", "240" );
    	isoToPrefixMap.put( "ER", "291" );
    	isoToPrefixMap.put( "EE", "372" );
    	isoToPrefixMap.put( "ET", "251" );
    	isoToPrefixMap.put( "FK", "500" );
    	isoToPrefixMap.put( "FO", "298" );
    	isoToPrefixMap.put( "FJ", "679" );
    	isoToPrefixMap.put( "FI", "358" );
    	isoToPrefixMap.put( "FR", "33" );
    	isoToPrefixMap.put( "PF", "689" );
    	isoToPrefixMap.put( "GA", "241" );
    	isoToPrefixMap.put( "GM", "220" );
    	isoToPrefixMap.put( "GE", "995" );
    	isoToPrefixMap.put( "DE", "49" );
    	isoToPrefixMap.put( "GH", "233" );
    	isoToPrefixMap.put( "GI", "350" );
    	isoToPrefixMap.put( "GR", "30" );
    	isoToPrefixMap.put( "GL", "299" );
    	isoToPrefixMap.put( "GD", "1" );
    	isoToPrefixMap.put( "GU", "1" );
    	isoToPrefixMap.put( "GT", "502" );
    	isoToPrefixMap.put( "GN", "224" );
    	isoToPrefixMap.put( "GW", "245" );
    	isoToPrefixMap.put( "GY", "592" );
    	isoToPrefixMap.put( "HT", "509" );
    	isoToPrefixMap.put( "VA", "39" );
    	isoToPrefixMap.put( "HN", "504" );
    	isoToPrefixMap.put( "HK", "852" );
    	isoToPrefixMap.put( "HU", "36" );
    	isoToPrefixMap.put( "IS", "354" );
    	isoToPrefixMap.put( "IN", "91" );
    	isoToPrefixMap.put( "ID", "62" );
    	isoToPrefixMap.put( "IR", "98" );
    	isoToPrefixMap.put( "IQ", "964" );
    	isoToPrefixMap.put( "IE", "353" );
    	isoToPrefixMap.put( "IM", "44" );
    	isoToPrefixMap.put( "IL", "972" );
    	isoToPrefixMap.put( "IT", "39" );
    	isoToPrefixMap.put( "CI", "225" );
    	isoToPrefixMap.put( "JM", "1" );
    	isoToPrefixMap.put( "JP", "81" );
    	isoToPrefixMap.put( "JO", "962" );
    	isoToPrefixMap.put( "KZ", "7" );
    	isoToPrefixMap.put( "KE", "254" );
    	isoToPrefixMap.put( "KI", "686" );
    	isoToPrefixMap.put( "KW", "965" );
    	isoToPrefixMap.put( "KG", "996" );
    	isoToPrefixMap.put( "LA", "856" );
    	isoToPrefixMap.put( "LV", "371" );
    	isoToPrefixMap.put( "LB", "961" );
    	isoToPrefixMap.put( "LS", "266" );
    	isoToPrefixMap.put( "LR", "231" );
    	isoToPrefixMap.put( "LY", "218" );
    	isoToPrefixMap.put( "LI", "423" );
    	isoToPrefixMap.put( "LT", "370" );
    	isoToPrefixMap.put( "LU", "352" );
    	isoToPrefixMap.put( "MO", "853" );
    	isoToPrefixMap.put( "MK", "389" );
    	isoToPrefixMap.put( "MG", "261" );
    	isoToPrefixMap.put( "MW", "265" );
    	isoToPrefixMap.put( "MY", "60" );
    	isoToPrefixMap.put( "MV", "960" );
    	isoToPrefixMap.put( "ML", "223" );
    	isoToPrefixMap.put( "MT", "356" );
    	isoToPrefixMap.put( "MH", "692" );
    	isoToPrefixMap.put( "MR", "222" );
    	isoToPrefixMap.put( "MU", "230" );
    	isoToPrefixMap.put( "YT", "262" );
    	isoToPrefixMap.put( "MX", "52" );
    	isoToPrefixMap.put( "FM", "691" );
    	isoToPrefixMap.put( "MD", "373" );
    	isoToPrefixMap.put( "MC", "377" );
    	isoToPrefixMap.put( "MN", "976" );
    	isoToPrefixMap.put( "ME", "382" );
    	isoToPrefixMap.put( "MS", "1" );
    	isoToPrefixMap.put( "MA", "212" );
    	isoToPrefixMap.put( "MZ", "258" );
    	isoToPrefixMap.put( "NA", "264" );
    	isoToPrefixMap.put( "NR", "674" );
    	isoToPrefixMap.put( "NP", "977" );
    	isoToPrefixMap.put( "NL", "31" );
    	isoToPrefixMap.put( "AN", "599" );
    	isoToPrefixMap.put( "NC", "687" );
    	isoToPrefixMap.put( "NZ", "64" );
    	isoToPrefixMap.put( "NI", "505" );
    	isoToPrefixMap.put( "NE", "227" );
    	isoToPrefixMap.put( "NG", "234" );
    	isoToPrefixMap.put( "NU", "683" );
    	isoToPrefixMap.put( "KP", "850" );
    	isoToPrefixMap.put( "MP", "1" );
    	isoToPrefixMap.put( "NO", "47" );
    	isoToPrefixMap.put( "OM", "968" );
    	isoToPrefixMap.put( "PK", "92" );
    	isoToPrefixMap.put( "PW", "680" );
    	isoToPrefixMap.put( "PA", "507" );
    	isoToPrefixMap.put( "PG", "675" );
    	isoToPrefixMap.put( "PY", "595" );
    	isoToPrefixMap.put( "PE", "51" );
    	isoToPrefixMap.put( "PH", "63" );
    	isoToPrefixMap.put( "PN", "870" );
    	isoToPrefixMap.put( "PL", "48" );
    	isoToPrefixMap.put( "PT", "351" );
    	isoToPrefixMap.put( "PR", "1" );
    	isoToPrefixMap.put( "QA", "974" );
    	isoToPrefixMap.put( "CG", "242" );
    	isoToPrefixMap.put( "RO", "40" );
    	isoToPrefixMap.put( "RU", "7" );
    	isoToPrefixMap.put( "RW", "250" );
    	isoToPrefixMap.put( "BL", "590" );
    	isoToPrefixMap.put( "SH", "290" );
    	isoToPrefixMap.put( "KN", "1" );
    	isoToPrefixMap.put( "LC", "1" );
    	isoToPrefixMap.put( "MF", "1" );
    	isoToPrefixMap.put( "PM", "508" );
    	isoToPrefixMap.put( "VC", "1" );
    	isoToPrefixMap.put( "WS", "685" );
    	isoToPrefixMap.put( "SM", "378" );
    	isoToPrefixMap.put( "ST", "239" );
    	isoToPrefixMap.put( "SA", "966" );
    	isoToPrefixMap.put( "SN", "221" );
    	isoToPrefixMap.put( "RS", "381" );
    	isoToPrefixMap.put( "SC", "248" );
    	isoToPrefixMap.put( "SL", "232" );
    	isoToPrefixMap.put( "SG", "65" );
    	isoToPrefixMap.put( "SK", "421" );
    	isoToPrefixMap.put( "SI", "386" );
    	isoToPrefixMap.put( "SB", "677" );
    	isoToPrefixMap.put( "SO", "252" );
    	isoToPrefixMap.put( "ZA", "27" );
    	isoToPrefixMap.put( "KR", "82" );
    	isoToPrefixMap.put( "ES", "34" );
    	isoToPrefixMap.put( "LK", "94" );
    	isoToPrefixMap.put( "SD", "249" );
    	isoToPrefixMap.put( "SR", "597" );
    	isoToPrefixMap.put( "SZ", "268" );
    	isoToPrefixMap.put( "SE", "46" );
    	isoToPrefixMap.put( "CH", "41" );
    	isoToPrefixMap.put( "SY", "963" );
    	isoToPrefixMap.put( "TW", "886" );
    	isoToPrefixMap.put( "TJ", "992" );
    	isoToPrefixMap.put( "TZ", "255" );
    	isoToPrefixMap.put( "TH", "66" );
    	isoToPrefixMap.put( "TL", "670" );
    	isoToPrefixMap.put( "TG", "228" );
    	isoToPrefixMap.put( "TK", "690" );
    	isoToPrefixMap.put( "TO", "676" );
    	isoToPrefixMap.put( "TT", "1" );
    	isoToPrefixMap.put( "TN", "216" );
    	isoToPrefixMap.put( "TR", "90" );
    	isoToPrefixMap.put( "TM", "993" );
    	isoToPrefixMap.put( "TC", "1" );
    	isoToPrefixMap.put( "TV", "688" );
    	isoToPrefixMap.put( "UG", "256" );
    	isoToPrefixMap.put( "UA", "380" );
    	isoToPrefixMap.put( "AE", "971" );
    	isoToPrefixMap.put( "GB", "44" );
    	isoToPrefixMap.put( "US", "1" );
    	isoToPrefixMap.put( "UY", "598" );
    	isoToPrefixMap.put( "VI", "1" );
    	isoToPrefixMap.put( "UZ", "998" );
    	isoToPrefixMap.put( "VU", "678" );
    	isoToPrefixMap.put( "VE", "58" );
    	isoToPrefixMap.put( "VN", "84" );
    	isoToPrefixMap.put( "WF", "681" );
    	isoToPrefixMap.put( "YE", "967" );
    	isoToPrefixMap.put( "ZM", "260" );
    	isoToPrefixMap.put( "ZW", "263" );
    }
    
    /**
     * Country ISO code and area code of the current cell
     */
    public static class CarrierInfo
    {
    	/**
    	 * Null when the network reports no country; see getCurrentCellInfo.
    	 */
    	public final String countryIsoCode;
    	/**
    	 * Ranges from -9 to 99 because of the cutting in getCurrentCellInfo. A value of 0 also
    	 * results when no LAC could be read.
    	 */
    	public final int areaCode;
    	
    	public CarrierInfo(String cc, int ac) {
			countryIsoCode = cc;
			areaCode = ac;
		}
    }
    
    /*
     * Return the ISO country code, which comes back from ISO 3166
     * 	eg. DE = Germany, IL = Israel
     */
    public static String getSimCountryIso(Context ctx)
    {
    	// Returns the SIM country exactly as TelephonyManager reports it, with no case change,
    	// unlike the network country in getCurrentCellInfo.
    	TelephonyManager telMan = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
    	return telMan.getSimCountryIso();
    }
    
    public static CarrierInfo getCurrentCellInfo(Context ctx)
    {
    	// This 0 is the result when neither getCellLocation nor getAllCellInfo yields a cell
    	// identity.
    	int currentLocationAreaCode = 0;
		String currentCountryIsoCode = null;

		TelephonyManager telMan = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
    	String networkCountryIso = telMan.getNetworkCountryIso();
    	
    	// Upper-casing with Locale.ENGLISH puts the code in the same form as the isoToPrefixMap
    	// keys whatever the device locale. An empty or null network country leaves the code null.
    	if(!TextUtils.isEmpty(networkCountryIso))
    		currentCountryIsoCode = networkCountryIso.toUpperCase(Locale.ENGLISH);

    	
    	// This is the first source. Only a GsmCellLocation gives a LAC, so another CellLocation
    	// type or null leaves it at 0.
    	CellLocation cellLoc = telMan.getCellLocation();
		if(cellLoc instanceof GsmCellLocation)
		{
			GsmCellLocation gsmCellLoc = (GsmCellLocation)cellLoc;
			if(gsmCellLoc != null)
			{
				currentLocationAreaCode = gsmCellLoc.getLac();
				
				Log.i(LOG_TAG, "Got location area code " + currentLocationAreaCode + " and country code " + currentCountryIsoCode + " from getCellLocation()");
			}
		}
		
		// From SDK 17 on, use getAllCellInfo to find the LAC of the first registered cell
		if(Build.VERSION.SDK_INT >= 17){
			// On API level 17 and later, a registered cell found below overwrites the LAC taken
			// from getCellLocation.
			Log.d(LOG_TAG, "Using getAllCellInfo as SDK ver >= 17");
			
    		try {
    			// The method and classes are looked up by name at run time. If one is missing, or
    			// if getAllCellInfo returns null, the exception is caught below and the LAC from
    			// getCellLocation is kept.
    			Method getAllCellInfoMethod = TelephonyManager.class.getMethod("getAllCellInfo");
    			List allCellInfos = (List)getAllCellInfoMethod.invoke(telMan);
    			
    			Class cellInfoClass = Class.forName("android.telephony.CellInfo");
    			Method isRegisteredMethod = cellInfoClass.getMethod("isRegistered");
    			    			
    			for(Object o : allCellInfos){
    				// Only the first registered cell is used. The break below ends the loop even
    				// when that cell is neither GSM nor LTE, and in that case the LAC is left as
    				// it was.
    				if((Boolean)isRegisteredMethod.invoke(o) == true){
    					
    					Class cellInfoGsmClass = Class.forName("android.telephony.CellInfoGsm");
    					Class cellInfoLteClass = Class.forName("android.telephony.CellInfoLte");
    					
    					Method getCellIdentityMethod = o.getClass().getMethod("getCellIdentity");

    					if(cellInfoGsmClass.isInstance(o)){

    						Object/*CellIdentityGsm*/ cellIdentity = getCellIdentityMethod.invoke(o);

    						Class cellIdentityGsmClass = Class.forName("android.telephony.CellIdentityGsm");
    						Method getLacMeth = cellIdentityGsmClass.getMethod("getLac");
    						
    						currentLocationAreaCode = (Integer)getLacMeth.invoke(cellIdentity);
    						Log.i(LOG_TAG, "Got LAC " + currentLocationAreaCode + " from getAllCellInfo (GSM)");
    					}else if(cellInfoLteClass.isInstance(o)){
    						Object/*CellIdentityLte*/ cellIdentity = getCellIdentityMethod.invoke(o);

    						Class cellIdentityLteClass = Class.forName("android.telephony.CellIdentityLte");
    						Method getTacMeth = cellIdentityLteClass.getMethod("getTac");
    						
    						currentLocationAreaCode = (Integer)getTacMeth.invoke(cellIdentity);
    						Log.i(LOG_TAG, "Got LAC " + currentLocationAreaCode + " from getAllCellInfo (LTE)");
    					}
    					break;
    				}
    			}
    		} catch (Exception e) {
    			// Any reflection or telephony error ends the search here with a log entry, and
    			// currentLocationAreaCode keeps the value found so far.
    			Log.e(LOG_TAG, "Failed to get LAC info: " + e);
    		}			
		}
										
		// the last two digits of the LAC are used as area code
		int areaCode = 0;
		try{
			String lacStr = String.valueOf(currentLocationAreaCode);
			// Keeps the last two characters, so LAC 12345 gives "45" and area code 45, LAC 105
			// gives "05" and 5, and LAC -123 gives 23. A LAC of up to two characters, such as 7 or
			// -5, is used unchanged.
			if(lacStr.length() > 2){
				lacStr = lacStr.substring(lacStr.length() - 2);
				areaCode= Integer.parseInt(lacStr);
				Log.d(LOG_TAG, "Refined AC of "+areaCode+" from LAC " + currentLocationAreaCode);
			}else{
				areaCode = currentLocationAreaCode;
			}
		}catch (Exception e) {
			Log.e(LOG_TAG, "Cannot parse LAC -> AC: " + e);
		}
		
		// It's possible for countryCode to be null
		return new CarrierInfo(currentCountryIsoCode, areaCode);
    }
    
    /*
     * determine if 1, 2 or 3 digits of countrycode
     */
    private static int countryPrefixLengthForE164(String e164)
    {
    	int prefLength;
    	
    	// Both public E.164 helpers go through this check, so input without a leading '+' throws a
    	// RuntimeException. Input shorter than the digits read below throws
    	// StringIndexOutOfBoundsException; for example "+3" fails on charAt(2), while "+7" does
    	// not.
    	if(e164.startsWith("+") == false) throw new RuntimeException("Input is not an e164 (doesn't start with a +)");
    	
    	// Decides from the first digit, and for most first digits also from the second, how many
    	// digits belong to the country prefix. The result is always 1, 2 or 3.
    	switch(e164.charAt(1))
    	{
    		case '7':
    			// Kazakhstan, Russia
   				prefLength = 1;
    			break;
    			
    		case '1': //ITU-T - USA + territories and islands in the Caribbean Sea, North Atlantic Ocean, North America, North Pacific Ocean, Northwest Pacific Ocean and South Atlantic Ocean
    			prefLength = 1;
    			break;
    		
    		// For example, +27 gives 2, while +234 gives 3 because '3' is not listed.
    		case '2':
    			// Africa & Egypt
    			switch(e164.charAt(2))
    			{
    				case '0': //Egypt
						case '7': //South Africa
						case '8':
    					prefLength = 2; break;
    				default:
    					prefLength = 3; break;
    			}
    			break;
    			
    		// For example, +33 gives 2 and +358 gives 3.
    		case '3':
    			//Europe
    			switch(e164.charAt(2))
    			{
    				case '5':
    				case '7':
    				case '8':
    					prefLength = 3; break;
    				default:
    					prefLength = 2; break;
    			}
    			break;

    		case '4':
    			//Europe
    			switch(e164.charAt(2))
    			{
    				case '2':
    					//Czech Republic	
    					prefLength = 3; break;
    				default:
    					prefLength = 2; break;
    			}
    			break;

    		// For example, +55 gives 2, while +500 and +599 give 3.
    		case '5':
    			//Central & South America			
    			switch(e164.charAt(2))
    			{
    				case '0':
    					/* 500s:
    					 * 		Falkand Islands (some others?)
    					 */
    				case '9':
    					/* 599s:
    					 * 		Curacao
    					 */
    					prefLength = 3; break;
    				default:
    					prefLength = 2; break;
    			}
    			break;
    			
    		// A second digit of 7, 8 or 9 gives a three-digit prefix, as in +679, and any other
    		// digit gives two, as in +61.
    		case '6':
    	
    			switch(e164.charAt(2))
    			{
    				case '7':
    					//Oceania
    				case '8':
    					//Oceania
    				case '9':
    					//Oceania
    					prefLength = 3; break;
    				default:
    					prefLength = 2; break;
    			}
    			break;
    			
    			
    		// A second digit of 0, 5, 7 or 8 counts as three digits, so +880 gives 3 while +86
    		// gives 2.
    		case '8':
    			
    			switch(e164.charAt(2))
    			{
    				case '0':
    					// 800s
    				case '5':
    					// 850 asia - korea , north
    				case '7':
    					// 870s
    				case '8':
    					// 880s
						prefLength = 3; break;
    				default:
    					prefLength = 2; break;
    			}
    			break;
    		
    		// For example, +971 and +998 give 3, while +91 gives 2.
    		case '9':
    			switch(e164.charAt(2))
    			{
    				case '6':	//Saudi Arabia
    				case '7':
                    case '9':
    					prefLength = 3; break;
    				default:
    					prefLength = 2; break;
    			}
    			break;
    			
    		// A leading 0, or any non-digit after the '+', ends here.
    		default:
    			throw new RuntimeException("Invalid e164! (first digit not 1-9)");
    	}

    	return prefLength;
    }
    
    public static String countryPrefixFromE164(String e164)
    {
    	// Returns the digits after the '+'. For "+4930123" the length is 2, so substring(1, 3)
    	// yields "49".
    	int prefLength = countryPrefixLengthForE164(e164);
		return e164.substring(1, prefLength+1);
    }
    
    public static String nationalPartNumberFromE164(String e164)
    {
    	// Returns what follows the prefix. "+4930123" with length 2 yields substring(3), which is
    	// "30123", and a number that is only its prefix, such as "+49", yields an empty string.
    	int prefLength = countryPrefixLengthForE164(e164);
		return e164.substring(prefLength+1);
    }
    
    public static String isoToPrefix(String countryCode)
    {
    	// Null input and codes missing from the table both return null, so "DE" gives "49" and
    	// "de" gives null.
    	return countryCode == null ? null : isoToPrefixMap.get( countryCode );
    }
}

/*
 * Reads a carrier profile (brand, carrier, locale) once from two resource values and caches it for
 * the whole process. getCDAOneImageConfigration first checks a validity flag resource, then reads
 * the profile resource as an XML string and parses it with a pull parser. When anything fails or
 * the profile is not valid, the cache holds an empty profile instead of null. isCmcc and isCt make
 * sure the cache is filled, then compare the carrier name exactly.
 */
package com.melrolia.gallery.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CDAUtils {
    
    private static final boolean DBG = true;
    private static final String  TAG = "CDAUtils";
    
    /**
     * Cached result; once set it is never rebuilt, so the resources are read at most once.
     */
    private static CDAUtils.CdaProfileInfo sCdaProfileInfo;

    public static class CdaProfileInfo{
        String strLocale;  //current set locale
        String strBrand;
        String strCarrier;
    }
    
    /**
     * Get CdaProfileInfo Configuration
     * 
     */
    public static CdaProfileInfo getCDAOneImageConfigration(Context context) {
        if (sCdaProfileInfo != null) {
            return sCdaProfileInfo;
        }

        try {
            Resources r = context.getResources();
            TypedValue v = new TypedValue();
            r.getValue("@FIHCDAOneImage@isCDAValid", v, false);
            // The profile is parsed only when the flag resource reads as the string "true".
            boolean isCDAValid = v.coerceToString().equals("true");
            if (isCDAValid) {
                r.getValue("@FIHCDAOneImage@getProfileInfo", v, false);
                sCdaProfileInfo = parserCDAProfileInfoWithPullParser(v.coerceToString().toString());
            }
        } catch (Throwable e) {
            Log.d(TAG, "Cannot read profile info");
        }

        // Also covers a null from the parser, so callers can always read fields from the result.
        if (sCdaProfileInfo == null) {
            sCdaProfileInfo = new CdaProfileInfo();
        }
        return sCdaProfileInfo;
    }
    
    private static CdaProfileInfo parserCDAProfileInfoWithPullParser(String xmlstr)
    {
    	CdaProfileInfo cpi = new CdaProfileInfo();
    	String xmlText = "";
    	Log.i(TAG, "parserCDAProfileInfoWithPullParser() Begin xmlstr = "+xmlstr);
    	if (xmlstr!=null && ""!=xmlstr){
    		XmlPullParserFactory factory = null;
    		XmlPullParser xpp = null;
    		try {
    			factory = XmlPullParserFactory.newInstance();
    			factory.setNamespaceAware(true);
    			xpp = factory.newPullParser();
    			xpp.setInput(new StringReader( xmlstr ));
    			int eventType = xpp.getEventType();
    	              
    			// The last text seen is stored and assigned when a matching end tag arrives, with
    			// tag names compared case-insensitively. For example, <Carrier>CMCC</Carrier>
    			// gives a TEXT event "CMCC", then END_TAG Carrier sets strCarrier to "CMCC". Tags
    			// other than Brand, Carrier and Locale are ignored.
    			while (eventType != XmlPullParser.END_DOCUMENT) {
    				if(eventType == XmlPullParser.START_TAG){
    					Log.i(TAG, "Start tag "+xpp.getName());
    				}else if(eventType == XmlPullParser.END_TAG){
    					String xmlTag = xpp.getName();
    					Log.i(TAG, "End tag "+xpp.getName());
    					if(xmlTag.compareToIgnoreCase("Brand") == 0){
    						Log.i(TAG, "set vale = " + xmlText);
    						cpi.strBrand = xmlText;
    					}else if(xmlTag.compareToIgnoreCase("Carrier") == 0){
    						Log.i(TAG, "set vale = " + xmlText);
    						cpi.strCarrier = xmlText;
    					}else if(xmlTag.compareToIgnoreCase("Locale") == 0){
    						Log.i(TAG, "set vale = " + xmlText);
    						cpi.strLocale = xmlText;
    					}
    				}else if(eventType == XmlPullParser.TEXT){
    					Log.i(TAG, "Text "+xpp.getText());
    					xmlText = xpp.getText();
    				}
    				eventType = xpp.next();
    			}
    		} catch (XmlPullParserException e) {
    			Log.i(TAG, "parser exception:", e);
    			return null;
    		} catch (IOException e) {
    			Log.i(TAG, "parser exception:", e);
    			return null;
    		} catch (Exception e){
    		    Log.i(TAG, "parser exception:", e);
                return null;
    		}    
    	}
    	Log.i(TAG, "strBrand = " + cpi.strBrand + " strCarrier = " + cpi.strCarrier + " strLocale = " + cpi.strLocale);
    	Log.i(TAG, "parserCDAProfileInfoWithPullParser() End");
    	return cpi;
    }


    public static boolean isCmcc(Context context) {
        getCDAOneImageConfigration(context);
        // A carrier that was never set stays null, so the check returns false.
        return "CMCC".equals(sCdaProfileInfo.strCarrier);
    }
    
    public static boolean isCt(Context context) {
        getCDAOneImageConfigration(context);
        return "China Telecom".equals(sCdaProfileInfo.strCarrier);
    }
}

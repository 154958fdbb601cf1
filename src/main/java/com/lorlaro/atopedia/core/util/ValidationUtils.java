package com.lorlaro.atopedia.core.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lorlaro.atopedia.AtopediaApplication;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manage all validation in global helper
 *
 */
public class ValidationUtils
{
    /**
     * Verify if given param has instance with data
     *
     * @param o object for test
     * @return {@link Boolean#FALSE} if param is null or an empty string, else {@link Boolean#TRUE}
     */
    public static boolean isNotEmpty(Object o)
    {
        // Only a String gets an emptiness test here. Empty lists, maps and JSON containers count
        // as not empty, unlike isEmpty.
        boolean result = true;
        if(o == null)
        {
            result = false;
        }
        else if(o instanceof String && ((String) o).isEmpty())
        {
            result = false;
        }
        return result;
    }

    /**
     * Verify if given param is empty
     *
     * @param o object for test constrain
     * @return {@link Boolean#TRUE} is param is null or empty, else {@link Boolean#FALSE}
     */
    public static boolean isEmpty(Object o)
    {
        // Null, and empty String, List, Map, JSONObject or JSONArray, count as empty. Any other
        // non-null object is not empty.
        boolean isEmpty = true;
        if(o != null)
        {
            if(o instanceof String)
            {
                isEmpty = ((String) o).isEmpty();
            }
            else if(o instanceof List)
            {
                isEmpty = ((List) o).isEmpty();
            }
            else if(o instanceof Map)
            {
                isEmpty = ((Map) o).isEmpty();
            }
            else if(o instanceof JSONObject)
            {
                isEmpty = ((JSONObject) o).length() == 0;
            }
            else if(o instanceof JSONArray)
            {
                isEmpty = ((JSONArray) o).length() == 0;
            }
            else
            {
                isEmpty = false;
            }
        }
        return isEmpty;
    }

    /**
     * Verify if the text is a valid e-mail address
     *
     * @param email text to test
     * @return {@link Boolean#TRUE} if the text matches the e-mail pattern
     */
    public static boolean isValidEmail(String email)
    {
        if(!isNotEmpty(email))
        {
            return false;
        }
        String emailPattern = "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,4}$";
        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(email);
        return matcher.find();
    }

    /**
     * Verify if the text is a valid french phone number
     *
     * @param phone text to test
     * @return {@link Boolean#TRUE} if the text matches the phone pattern
     */
    public static boolean isValidPhone(String phone)
    {
        if(!isNotEmpty(phone))
        {
            return false;
        }
        // Accepts "+33", "0033" or a leading "0", then a digit 1-9 and four digit pairs, each
        // optionally after one whitespace. For example, "06 12 34 56 78" and "+33612345678" match.
        String phonePattern = "^((\\+|00)33\\s?|0)[1-9](\\s?\\d{2}){4}$";
        Pattern pattern = Pattern.compile(phonePattern);
        Matcher matcher = pattern.matcher(phone);
        return matcher.find();
    }

    /**
     * Verify if device has an activity able to handle the intent
     *
     * @param intent intent to test
     * @return {@link Boolean#TRUE} if an activity can resolve the intent
     */
    public static boolean canResolveIntent(Intent intent)
    {
        if(!ValidationUtils.isNotEmpty(intent))
        {
            return false;
        }
        final PackageManager packageManager = AtopediaApplication.getInstance().getPackageManager();
        // A null result means no installed activity matched the intent.
        return intent.resolveActivity(packageManager) != null;
    }

    /**
     * Verify if an activity on the device can open the url
     *
     * @param url url source to open
     * @return {@link Boolean#TRUE} if given url can be resolved by an activity
     */
    public static boolean canOpenUrl(String url)
    {
        if(!isNotEmpty(url))
        {
            return false;
        }
        // The intent is only resolved here, never started.
        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
        openUrlIntent.setData(Uri.parse(url));
        return canResolveIntent(openUrlIntent);
    }
}

/*
 * Describes the duplicate options for a document: GetOptions builds one editable text option, the
 * name prefix, while Duplicate and Complete return null.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleDuplicateAdapter;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

public class LifecycleServices_Duplicate_Document extends ENOLifecycleDuplicateAdapter {
    private static final Logger _log = Logger.getLogger("com.lanvebex.FolderRestServices.resource");

    @Override
    public JSONObject GetOptions(Context context) {
        JSONObject results = new JSONObject();
        try {
            JSONArray options = new JSONArray();
            // The resolved bundle text for the context locale, not the key name, is what goes into
            // nlsKey.
            String nlskey = EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "Duplicate.Prefix");
            JSONObject option = new JSONObject();
            option.put("key", "prefix");
            option.put("nlsKey", nlskey);
            option.put("type","text");
            option.put("availability", true);
            option.put("value", "Copy of ");
            options.put(option);
            results.put("options", options);
        } catch (Exception e) {
            _log.log(Level.SEVERE, "Error during GetOptions", e);
        }
        return results;
    }

    @Override
    public JSONObject Duplicate(Context context, JSONObject jsonParams) {
        return null;
    }

    @Override
    public JSONObject Complete(Context context, JSONObject jsonParams) {
        return null;
    }

}

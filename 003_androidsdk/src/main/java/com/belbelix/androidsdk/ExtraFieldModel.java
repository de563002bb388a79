/*
 * Parses extra fields from a JSON array into id, type and value triples and keeps only entries
 * with a recognised type and a non-empty id. Missing keys read as empty strings through optString.
 */
package com.belbelix.androidsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ExtraFieldModel {

    enum Type {
        INVALID,
        TEXT,
        IMAGE;
    }

    private String id = "";
    private Type type = Type.INVALID;
    private String value = "";

    ExtraFieldModel(JSONObject json) {
        if (json == null) {
            return;
        }
        this.id = json.optString("id");
        try {
            // The type is matched case-insensitively against the enum names. A missing or unknown
            // type makes valueOf throw and leaves INVALID; the text "invalid" also maps to
            // INVALID.
            this.type = Type.valueOf(json.optString("type").toUpperCase());
        } catch (Exception ex) {
        }
        this.value = json.optString("value");
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isValid() {
        return this.type != Type.INVALID && !TextUtils.isEmpty(this.id);
    }

    public static List<ExtraFieldModel> createList(JSONArray jsonArray) {
        List<ExtraFieldModel> list = new ArrayList<>();
        if (jsonArray != null) {
            int _count = jsonArray.length();
            for (int i = 0; i < _count; i++) {
                // A non-object entry gives null here, which the constructor turns into an invalid
                // model that is then dropped. Items that survive keep their array order.
                ExtraFieldModel item = new ExtraFieldModel(jsonArray.optJSONObject(i));
                if (item.isValid()) {
                    list.add(item);
                }
            }
        }
        return list;
    }
}

/*
 * Represents a tenant with its product entries and its app configurations. It is built from JSON
 * by hand, or serialized with Gson through toJSON and toJSONObject. The apps list is never read
 * from JSON here and is filled only through setApps.
 */
package com.dravibex.iwop.models;

import com.google.gson.Gson;
import com.dravibex.iwop.general.JSONAble;
import com.dravibex.iwop.utils.JsonArrayParser;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TenantBean implements Serializable, JSONAble {
    public long id;
    public String type;
    public String name;
    public int managerId;
    public int operatorId;
    public boolean isDisabled;
    public boolean isDeleted;
    public String createdAt;
    public String updatedAt;
    public List<ProductsBean> products;

    /**
     * 租户下对应的应用配置
     */
    public List<AppsBean> apps;

    @Override
    public String toString() {
        // Uses single quotes around strings and omits apps, so the text is not valid JSON.
        return '{' +
                "\"id\":" + id +
                ", \"type\":" + "\'" + type + '\'' +
                ", \"name\":" + "\'" + name + '\'' +
                ", \"managerId\":" + managerId +
                ", \"operatorId\":" + operatorId +
                ", \"isDisabled\":" + isDisabled +
                ", \"isDeleted\":" + isDeleted +
                ", \"createdAt\":" + "\'" + createdAt + '\'' +
                ", \"updatedAt\":" + "\'" + updatedAt + '\'' +
                ", \"products\":" + products +
                '}';
    }

    public TenantBean() {
    }

    /**
     * Every scalar uses an opt getter, so missing keys give 0, false or "". apps is left null.
     */
    public TenantBean(JSONObject jsonObject) {
        id = jsonObject.optLong("id");
        type = jsonObject.optString("type");
        name = jsonObject.optString("name");
        managerId = jsonObject.optInt("managerId");
        operatorId = jsonObject.optInt("operatorId");
        isDisabled = jsonObject.optBoolean("isDisabled");
        isDeleted = jsonObject.optBoolean("isDeleted");
        createdAt = jsonObject.optString("createdAt");
        updatedAt = jsonObject.optString("updatedAt");

        // optJSONArray yields null when "products" is missing or is not an array, and the parser
        // receives that value as is.
        JSONArray jsonArray = jsonObject.optJSONArray("products");
        JsonArrayParser<ProductsBean> parser = new JsonArrayParser<>();
        products = parser.parasToObjects(jsonArray, new JsonArrayParser.JsonObjectParseIt<ProductsBean>() {
            @Override
            public ProductsBean parasJsonObject(JSONObject jb) {
                return new ProductsBean(jb);
            }
        });
    }

    @Override
    public String toJSON() {
        // Gson serializes the public fields by reflection, so apps and products are included here
        // even though toString leaves apps out.
        return new Gson().toJson(this);
    }

    @Override
    public JSONObject toJSONObject() {
        // Round-trips through the Gson string. If parsing fails, an empty JSONObject is returned
        // instead of null.
        try {
            return new JSONObject(toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public void setApps(List<AppsBean> apps) {
        this.apps = apps;
    }

    public List<AppsBean> getApps() {
        return apps;
    }

    public static class ProductsBean implements Serializable {
        public String productId;
        public String status;

        /**
         * Missing keys become empty strings.
         */
        public ProductsBean(JSONObject jsonObject) {
            productId = jsonObject.optString("productId");
            status = jsonObject.optString("status");
        }

        @Override
        public String toString() {
            return "{" +
                    "\"productId\":" + "\'" + productId + '\'' +
                    ", \"status\":" + "\'" + status + '\'' +
                    '}';
        }
    }
}

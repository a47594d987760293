package kr.soltadex.activity.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class ListUtilTest {

    private static JSONObject product(String id, String codes) {
        JSONObject product = new JSONObject();
        product.put("product_id", id);
        if (codes != null) {
            product.put("join_activity_codes", codes);
        }
        return product;
    }

    private static List<String> ids(List<JSONObject> products) {
        List<String> ids = new ArrayList<>();
        for (JSONObject product : products) {
            ids.add(product.getString("product_id"));
        }
        return ids;
    }

    @Test
    public void groupsByEachCodeOfTheJsonArrayText() {
        JSONArray products = new JSONArray();
        // the text BasicDBList.toString() gives, as stored by the product lookup
        products.add(product("p1", "[ \"PA1\" , \"PA2\"]"));
        products.add(product("p2", "[ \"PA2\"]"));
        products.add(product("p3", null));
        products.add(product("p4", "[ ]"));

        Map<String, List<JSONObject>> groups = ListUtil.listGroupByCodes(products, "join_activity_codes");

        assertEquals("[PA1, PA2, ]", groups.keySet().toString());
        assertEquals("[p1]", ids(groups.get("PA1")).toString());
        assertEquals("[p1, p2]", ids(groups.get("PA2")).toString());
        assertEquals("[p3, p4]", ids(groups.get("")).toString());
    }
}

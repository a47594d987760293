package kr.soltadex.activity.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * JSON 列表工具类: sorting, cutting and grouping of product/rule lists.
 */
public class ListUtil {

    /**
     * The items sorted by the numeric value of key, lowest first. Items without a value come
     * last. A null array gives an empty list. The items themselves are not copied.
     */
    public static List<JSONObject> sortArrayByAsc(JSONArray array, String key) {
        return sortByNumber(array, key, false);
    }

    /**
     * The items sorted by the numeric value of key, highest first ("100" before "20"). Items
     * without a value come last. A null array gives an empty list. The items are not copied.
     */
    public static List<JSONObject> sortArrayByDesc(JSONArray array, String key) {
        return sortByNumber(array, key, true);
    }

    private static List<JSONObject> sortByNumber(JSONArray array, String key, boolean descending) {
        List<JSONObject> list = toList(array);
        Comparator<Double> order = descending ? Comparator.<Double>reverseOrder() : Comparator.<Double>naturalOrder();
        list.sort(Comparator.comparing((JSONObject item) -> item.getDouble(key), Comparator.nullsLast(order)));
        return list;
    }

    /**
     * 按长度切分: consecutive chunks of at most size elements, in order.
     */
    public static List<List> cutListByArray(List<?> list, int size) {
        List<List> chunks = new ArrayList<>();
        if (list == null) {
            return chunks;
        }
        for (int from = 0; from < list.size(); from += size) {
            chunks.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return chunks;
    }

    /**
     * 按 key 分组: the items grouped by item.getString(key), groups in order of first
     * appearance. Items without a value are grouped under "".
     */
    public static Map<String, List<JSONObject>> listGroup(JSONArray array, String key) {
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject item : toList(array)) {
            String code = StringUtils.defaultString(StringUtils.trimToNull(item.getString(key)));
            groups.computeIfAbsent(code, k -> new ArrayList<>()).add(item);
        }
        return groups;
    }

    /**
     * 按多个活动编码分组: key holds a list of codes, either a JSON array or its text such as
     * [ "PA1" , "PA2"]. Each item goes into the group of every code it lists, so an item with two
     * codes is in two groups. Items without codes are grouped under "".
     */
    public static Map<String, List<JSONObject>> listGroupByCodes(JSONArray array, String key) {
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject item : toList(array)) {
            Set<String> codes = new LinkedHashSet<>();
            JSONArray values = item.getJSONArray(key);
            for (Object value : values == null ? new JSONArray() : values) {
                if (value != null && StringUtils.isNotBlank(value.toString())) {
                    codes.add(value.toString().trim());
                }
            }
            if (codes.isEmpty()) {
                codes.add("");
            }
            for (String code : codes) {
                groups.computeIfAbsent(code, k -> new ArrayList<>()).add(item);
            }
        }
        return groups;
    }

    /** The array's objects, null entries left out. */
    private static List<JSONObject> toList(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject item = array.getJSONObject(i);
                if (item != null) {
                    list.add(item);
                }
            }
        }
        return list;
    }
}

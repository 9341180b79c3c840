/*
 * Holds query rows as field-to-string maps. Its getters return a default (empty unless given) when
 * the set is empty or the field is missing or empty.
 */
package kr.co.brararen.knterm;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ResultSet extends ArrayList<LinkedHashMap<String, String>>
{
    public String get(String field)
    {
        return get(0, field, "");
    }
    public String get(int idx, String field)
    {
        return get(idx, field, "");
    }

    public String get(int idx, String field, String defaults)
    {
        if(size() == 0) return defaults;
        // On a non-empty set, an out-of-range idx still throws from ArrayList.get.
        String value = get(idx).get(field);
        if(value == null || value.length() == 0) return defaults;
        return value;
    }


}

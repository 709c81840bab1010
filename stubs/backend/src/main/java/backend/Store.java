// Part of the backend stand-in (stubs/backend, see Backend.java and the README).
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The stand-in's in-memory state, seeded from data/*.json: users, countries and the sections
 * the other parts keep. Callers hold the Store's lock (Backend does for every call).
 */
public final class Store {
    public final JSONObject data;

    Store(JSONObject seed) {
        this.data = seed;
    }

    public JSONArray list(String section) {
        if (!data.has(section)) {
            data.put(section, new JSONArray());
        }
        return data.getJSONArray(section);
    }

    public JSONObject user(String key, String value) {
        JSONArray users = list("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!value.isEmpty() && value.equals(user.optString(key))) {
                return user;
            }
        }
        return null;
    }

    public JSONObject userById(String id) {
        return user("ID", id);
    }

    /** The group row with that id, or null. */
    public JSONObject group(int id) {
        JSONArray groups = list("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getInt("ID") == id) {
                return groups.getJSONObject(i);
            }
        }
        return null;
    }

    public JSONObject userByUnique(String unique) {
        return user("unique", unique);
    }

    /** The user whose session ("unique") a call carries, if its id is that user's; else null. */
    public JSONObject signedIn(String id, String unique) {
        JSONObject user = userByUnique(unique);
        return user != null && user.getString("ID").equals(id) ? user : null;
    }

    /** The next free numeric id of a section whose rows carry it under idKey. */
    public int nextId(String section, String idKey) {
        JSONArray rows = list(section);
        int max = 0;
        for (int i = 0; i < rows.length(); i++) {
            max = Math.max(max, Integer.parseInt(rows.getJSONObject(i).optString(idKey, "0")));
        }
        return max + 1;
    }

    public static String newUnique() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

// Part of the backend stand-in (stubs/backend, see Backend.java and the README).
package backend;

import backend.Backend.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-in, registration, countries, push token, sign-out and cache calls.
 */
final class AccountApi {
    private final Backend backend;
    private final Store store;

    AccountApi(Backend backend) {
        this.backend = backend;
        this.store = backend.store;
    }

    void register() {
        backend.route("check/authentication", request -> {
            JSONObject user = store.user("phone", digits(request.field("phone")));
            if (user == null || !user.getString("password").equals(request.field("password"))) {
                return Reply.refuse("Неверный телефон или пароль!");
            }
            return Reply.json(new JSONObject().put("success", true).put("message", "OK").put("result", profile(user)));
        });
        backend.route("check/phone", request -> {
            JSONObject country = countryOf(digits(request.field("phone")));
            if (country == null) {
                return Reply.json(400, new JSONObject().put("message", "Приложение не работает в данной стране!"));
            }
            return Reply.json(new JSONObject().put("icon", backend.logosUrl() + "flags/" + country.getString("icon"))
                    .put("code", country.getString("code")));
        });
        backend.route("check/registration", request -> Reply.json(new JSONObject().put("success", true)
                .put("registered", store.user("phone", digits(request.field("phone"))) != null)));
        backend.route("registration", request -> {
            String phone = digits(request.field("phone"));
            if (phone.isEmpty() || request.field("name").length() < 2 || request.field("password").length() < 6) {
                return Reply.refuse("Заполните все поля!");
            }
            if (store.user("phone", phone) != null) {
                return Reply.refuse("Этот номер уже зарегистрирован!");
            }
            JSONObject country = countryOf(phone);
            store.list("users").put(new JSONObject()
                    .put("ID", String.valueOf(store.nextId("users", "ID")))
                    .put("phone", phone)
                    .put("name", request.field("name"))
                    .put("password", request.field("password"))
                    .put("email", request.field("email"))
                    .put("device", request.field("device"))
                    .put("country", request.fields.containsKey("country") ? request.field("country") : country == null ? "" : country.getString("code"))
                    .put("pin", "")
                    .put("avatar", "")
                    .put("unique", Store.newUnique()));
            return Reply.ok("Вы зарегистрированы!");
        });
        backend.route("get/countries", request -> Reply.json(new JSONObject().put("success", true).put("result", store.list("countries"))));
        backend.route("token/fcm/update", request -> {
            JSONObject user = store.userById(request.field("customerID"));
            if (user == null) {
                return Reply.refuse("Пользователь не найден");
            }
            user.put("fcmToken", request.field("token"));
            return Reply.ok("OK");
        });
        backend.route("exit/mobile", request -> {
            JSONObject user = store.userById(request.field("customerID"));
            if (user == null || !user.getString("unique").equals(request.field("unique"))) {
                return Reply.refuse("Пользователь не найден");
            }
            user.remove("fcmToken");
            return Reply.ok("OK");
        });
        // Call<String> on the app's side: the reply is one JSON string.
        backend.route("cache/clear", request -> new Reply(200, "application/json; charset=utf-8", JSONObject.quote(
                store.userById(request.field("customerID")) != null ? "cleared" : "unknown user").getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    /** The user as the app stores it ("UserInfo"): no password or PIN. */
    private JSONObject profile(JSONObject user) {
        JSONObject profile = new JSONObject();
        for (String key : new String[]{"ID", "unique", "name", "phone", "email", "avatar", "colorBack", "colorText"}) {
            profile.put(key, user.optString(key));
        }
        profile.put("avatarURL", backend.filesUrl());
        profile.put("nickName", user.optString("name")).put("defAva", backend.filesUrl());
        profile.put("payments", store.data.getJSONObject("payments"));
        return profile;
    }

    /** The country with the longest phone code that starts the number, or null. */
    private JSONObject countryOf(String phone) {
        JSONArray countries = store.list("countries");
        JSONObject best = null;
        for (int i = 0; i < countries.length(); i++) {
            JSONObject country = countries.getJSONObject(i);
            String code = country.getString("phoneCode");
            if (phone.startsWith(code) && (best == null || code.length() > best.getString("phoneCode").length())) {
                best = country;
            }
        }
        return best;
    }

    static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }
}

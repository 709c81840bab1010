/*
 * Declares a Retrofit service in which each method builds an HTTP POST with a form-urlencoded
 * body, one form field per annotated parameter, sent to a path relative to the Retrofit instance's
 * base URL. Each method returns a Call that has not run yet, so nothing is sent until the caller
 * runs execute or enqueue. Most methods return the raw ResponseBody and leave parsing to the
 * caller. clearCache asks for a String, so the Retrofit instance needs a converter that can
 * produce one.
 */
package kz.ralledex.app.newest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface IntAuthReg {


    @FormUrlEncoded
    @POST("exit/mobile")
    Call<ResponseBody> delFCM(@Field("customerID") String customerID,
                              @Field("unique") String unique);


    @FormUrlEncoded
    @POST("get/messages/last")
    Call<ResponseBody> getMessagesLast(@Field("unique") String unique);

    /**
     * Phone and password travel as form fields in the request body, not in the URL or query
     * string.
     */
    @FormUrlEncoded
    @POST("check/authentication")
    Call<ResponseBody> auth(@Field("phone") String phone, @Field("password") String password);

    @FormUrlEncoded
    @POST("check/phone")
    Call<ResponseBody> checkPhone(@Field("phone") String phone, @Field("unique") String unique);


    /**
     * The phone and unique values go with a _token field.
     */
    @FormUrlEncoded
    @POST("check/registration")
    Call<ResponseBody> checkRegistr(@Field("phone") String phone, @Field("unique") String unique, @Field("_token") String token);

    /**
     * All six values travel as plain form fields, each under its @Field name.
     */
    @FormUrlEncoded
    @POST("registration")
    Call<ResponseBody> registr(@Field("phone") String phone, @Field("name") String name, @Field("password") String password, @Field("email") String email, @Field("device") String device, @Field("country") String country);

    @FormUrlEncoded
    @POST("token/fcm/update")
    Call<ResponseBody> updateTokenFire(@Field("token") String token,@Field("customerID") String customerID);

    @FormUrlEncoded
    @POST("get/countries")
    Call<ResponseBody> getCountries(@Field("test") String test);

    /**
     * The generic type here is String rather than ResponseBody, so this call depends on the
     * converters set on the Retrofit instance.
     */
    @FormUrlEncoded
    @POST("cache/clear")
    Call<String> clearCache(@Field("customerID")String customerID,@Field("_token")String token);

}

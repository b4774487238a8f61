/*
 * Declares the HTTP calls the app makes, as a Retrofit interface: each method's annotations set
 * the verb, the body encoding and the headers, and Retrofit builds the request when the method is
 * invoked. Methods with the relative path " " resolve against the base URL of the Retrofit
 * instance that creates this interface. Methods with an @Url argument go to whatever address the
 * caller passes. Authenticated calls take the token as an argument placed in the Authorization
 * header, so callers supply it on every request. Responses come back either as a raw ResponseBody
 * for the caller to parse or as model types produced by the converter.
 */
package com.solvitec.visitormanagement;

import com.solvitec.visitormanagement.alreadyMemberCheckIn.AlreadyCheckedInMembersModel;
import com.solvitec.visitormanagement.changeLocation.LocationModels;
import com.solvitec.visitormanagement.checkOutFragment.CheckOutModel;
import com.solvitec.visitormanagement.deliveries.MemberModel;
import com.solvitec.visitormanagement.helper.NetworkResult;
import com.solvitec.visitormanagement.locationPassCode.LocationResults;
import com.solvitec.visitormanagement.payFragment.PaymentResults;
import com.solvitec.visitormanagement.pickupfragment.PickupModel;
import com.solvitec.visitormanagement.plan.PlanModel;
import com.solvitec.visitormanagement.plan.PlansModel;
import com.solvitec.visitormanagement.planFragment.PlanModelInBottomSheet;
import com.solvitec.visitormanagement.upcomingcheckin.UpcomingCheckInModel;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ApiRequests {

    @GET(" ")
    Call<ResponseBody>  appUrlCall();

    /**
     * Every map entry is sent as a URL-encoded form field, and no Authorization header is
     * attached.
     */
    @FormUrlEncoded
    @POST(" ")
    Call<ResponseBody> userLoginRequests(
            @FieldMap HashMap<String,String> params
    );

    @GET(" ")
    Call<ResponseBody> universalGet(@Header("Authorization") String tokenId);
    @Multipart
    @POST(" ")
    Call<ResponseBody> postTestForm(
            @Header("Authorization") String tokenId,
            @Part ArrayList<MultipartBody.Part> photo,
            @Part ArrayList<MultipartBody.Part> deviceInfo,
            @Part MultipartBody.Part img_photo,
            @Part MultipartBody.Part req_model,
            @PartMap HashMap<String,RequestBody> partMap
    );

    /**
     * Same layout as postTestForm, but with single photo and device-info parts and no req_model
     * part.
     */
    @Multipart
    @POST(" ")
    Call<ResponseBody> postForm(
            @Header("Authorization") String tokenId,
            @Part MultipartBody.Part photo,
            @Part MultipartBody.Part deviceInfo,
            @Part MultipartBody.Part img_photo,
            @PartMap HashMap<String,RequestBody> partMap
    );
    /**
     * PUT counterpart of postTestForm, with the same part layout.
     */
    @Multipart
    @PUT(" ")
    Call<ResponseBody> putTestForm(
            @Header("Authorization") String tokenId,
            @Part ArrayList<MultipartBody.Part> photo,
            @Part ArrayList<MultipartBody.Part> deviceInfo,
            @Part MultipartBody.Part img_photo,
            @Part MultipartBody.Part req_model,
            @PartMap HashMap<String,RequestBody> partMap
    );

       /**
        * PUT counterpart of postForm.
        */
       @Multipart
    @PUT(" ")
    Call<ResponseBody> putForm(
            @Header("Authorization") String tokenId,
            @Part MultipartBody.Part photo,
            @Part MultipartBody.Part deviceInfo,
            @Part MultipartBody.Part img_photo,
            @PartMap HashMap<String,RequestBody> partMap
    );

    @GET(" ")
    Call<ResponseBody> getPhotos();

    @FormUrlEncoded
    @POST(" ")
    Call<ResponseBody> postCode(
            @Header("Authorization") String tokenId,
            @FieldMap HashMap<String,String> params
    );

    @FormUrlEncoded
    @PUT(" ")
    Call<ResponseBody> changePasswordRequest(
            @Header("Authorization") String tokenId,

            @FieldMap HashMap<String,String> params
    );
    @FormUrlEncoded
    @POST(" ")
    Call<ResponseBody> forgotPassword(
            @FieldMap HashMap<String,String> params
    );
    @GET
    NetworkResult<LocationResults> locations(@Url String locationUrl);
    /**
     * Retrofit leaves null status or source values out of the query string instead of sending them
     * as empty.
     */
    @GET(" ")
    Call<PlanModel> getSingleResourceTypesPlan(@Header("Authorization") String tokenId
            , @Query("status") String status,
                                               @Query("source") String source);



    @Multipart
    @POST(" ")
    Call<ResponseBody> addExpense(
            @Header("Authorization") String tokenId,
            @Part MultipartBody.Part img_photo,
            @PartMap HashMap<String,RequestBody> partMap
    );

    /**
     * The target address comes entirely from pickUpUrl, and is_picked_up is the only form field
     * sent.
     */
    @FormUrlEncoded
    @PUT
    Call<ResponseBody> postPickedUpRequest(@Url String pickUpUrl, @Header("Authorization") String tokenId,
                                           @Field("is_picked_up") String is_picked_up
    );

    /**
     * The address comes from packageTypesUrl, so the caller picks the plan endpoint, and the
     * booking details go as form fields.
     */
    @FormUrlEncoded
    @POST

    Call<ResponseBody> bookPlan(@Url String packageTypesUrl, @Header("Authorization") String tokenId
            , @FieldMap HashMap<String,String> params
    );

    @GET(" ")
    Call<AlreadyCheckedInMembersModel> getAlreadtCheckedInMembers(@Header("Authorization") String tokenId
    );

    /**
     * Fixed path relative to the base URL, with the location as a query parameter and no
     * Authorization header.
     */
    @GET("management/qr-checkin/")
    Call<ResponseBody> getQRInformation(
            @Query("location") String locationSelected
    );

    @GET(" ")
    Call<CheckOutModel> getCheckedInResults(
            @Header("Authorization") String tokenId,
            @Query("location") String locationSelected
    );
    /**
     * Same request as getCheckedInResults, but without the Authorization header.
     */
    @GET(" ")
    Call<CheckOutModel> getCheckedInResults1(
            @Query("location") String locationSelected
    );
    /**
     * The response is converted straight into a single Guest model instead of a raw body.
     */
    @FormUrlEncoded
    @POST(" ")
    Call<AlreadyCheckedInMembersModel.Guest> postFaceId(
            @Header("Authorization") String tokenId,
            @FieldMap HashMap<String,String> params
    );

    @FormUrlEncoded
    @PUT(" ")
    Call<ResponseBody> checkOutGuest(
            @Header("Authorization") String tokenId,
            @FieldMap HashMap<String,String> params
    );
    /**
     * Each map entry becomes a query parameter of the GET, and no token is sent.
     */
    @GET(" ")
    Call<ResponseBody> devicesCheck(
            @QueryMap HashMap<String,String> params
    );


    /**
     * Combines the token header with a caller-supplied address, and the result is converted into
     * GlanceModel.
     */
    @GET
    Call<GlanceModel> getGlanceData(@Header("Authorization") String tokenId,
            @Url String url);

    @GET
    Call<LocationResults> getLocations(@Url String url);
    @FormUrlEncoded
    @POST(" ")
    Call<ResponseBody> checkOutMember(
            @Header("Authorization") String tokenId,
            @FieldMap HashMap<String,String> params
    );

    @GET(" ")
    Call<ResponseBody> getAllEvacMembers(
            @Header("Authorization") String tokenId
    );

    /**
     * Fixed relative path with no token or parameters, and the response is converted into
     * PaymentResults.
     */
    @GET("management/settings/get-payment-info")
    Call<PaymentResults> getPaymentInfo();

    @Multipart
    @POST(" ")
    Call<ResponseBody> postDelivery(
            @Header("Authorization") String tokenId,
            @Part MultipartBody.Part img_photo,
            @PartMap HashMap<String,RequestBody> partMap
    );

    /**
     * Sends the phone details as form fields to the address in deliveryBaseUrl, with the token
     * header.
     */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> requestOTP(@Url String deliveryBaseUrl,@Header("Authorization") String tokenId,
                                  @FieldMap HashMap<String,String> phoneMap);
    @Multipart
    @POST(" ")
    Call<ResponseBody> checkInMember(
            @Header("Authorization") String tokenId,
            @Part MultipartBody.Part img_photo,
            @PartMap HashMap<String,RequestBody> partMap
    );
    @GET
    Call<MemberModel> getMembersFromUrl(@Url String getAllMembersBasedOnLocation
    );

    @GET(" ")
    Call<MemberModel> getMembers(
            @Header("Authorization") String tokenId

    );


    /**
     * No token is sent, and the PDF content comes back unparsed in the ResponseBody for the caller
     * to save or read.
     */
    @GET
    Call<ResponseBody> downloadPDF(
            @Url String pdfUrl
    );
    /**
     * The caller passes the full address of the one plan to fetch.
     */
    @GET
    Call<PlansModel.planResults> getSinglePlanDetails(@Url String singlePlanDetailsUrl);

    @GET(" ")
    Call<PlanModelInBottomSheet> getAllPlans(@Header("Authorization") String tokenId);

    @GET(" ")
    Call<LocationModels> getAllLocation(@Header("Authorization") String tokenId);
    @GET
    Call<LocationResults> getLocationsBySearch(@Url String locationUrl);

    @GET(" ")
    Call<UpcomingCheckInModel> getUpcomingCheckInResults(@Header("Authorization") String tokenId
            , @Query("location") String locationSelected);


    /**
     * The status query picks which packages are listed, and a null status is left out of the
     * query.
     */
    @GET(" ")
    Call<PickupModel> getAllPackagesList(@Header("Authorization") String tokenId
            , @Query("status") String status);

}

/*
 * Shows an NDA PDF in a bottom sheet. onCreateView inflates the sheet. onViewCreated then reads
 * the location slug and app URL and calls getNDA. getNDA asks the server for the latest NDA of
 * that location and reads a "url" field from the JSON reply. When that field holds a link, the PDF
 * is downloaded into the PDFView. Otherwise the bundled nda.pdf asset is shown. The close button
 * simply dismisses the sheet.
 */
package com.solvitec.visitormanagement;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvitec.visitormanagement.helper.CheckEmptyString;
import com.solvitec.visitormanagement.helper.URLClass;
import com.solvitec.visitormanagement.newHome.CustomBottomSheetFrag;
import com.solvitec.visitormanagement.session.LocationSessions;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.util.DownloadUtil;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NDABottomSheetFragment extends BottomSheetDialogFragment implements OnLoadCompleteListener, DownloadUtil.OnDownloadListener {
    private PDFView pdfView;
    private Button btnClose;
    /**
     * Both fields are filled in onViewCreated before getNDA runs, and getNDA depends on them.
     */
    private String baseURL, locationSlug;

    public NDABottomSheetFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Replaces the default bottom sheet dialog with CustomBottomSheetFrag.CustomBottomSheet,
        // using this fragment's theme.
        return new CustomBottomSheetFrag.CustomBottomSheet(getContext(), getTheme());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pdfView = view.findViewById(R.id.pdfView);
        btnClose = view.findViewById(R.id.btn_close);
        LocationSessions session;
        session = new LocationSessions(getContext());
        // The slug of the current location from the session map becomes part of the request path.
        locationSlug = session.getLocationDetails().get("slug");
        baseURL = new URLClass(getContext()).appUrl();
        btnClose.setOnClickListener(view1 -> {
            dismiss();
        });

        // Called last so that locationSlug and baseURL are already set.
        getNDA();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nda_bottom_sheet_layout, container, false);
    }

    private void getNDA() {
        // Example: slug "main" gives "locations/main/nda/latest/" appended to the app URL.
        // Retrofit requires its base URL to end in "/", and the trailing slash here meets that as
        // long as appUrl() also ends in one.
        String subUrl = "locations/" + locationSlug + "/nda/latest/";
        // This client is built for this one call and is separate from RestClient. It adds no
        // Authorization header and keeps OkHttp's default timeouts.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseURL + subUrl) // Home URL + Location + NDA
                .addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient.Builder()
                        .addInterceptor(new HttpLoggingInterceptor().setLevel((BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE))).build());
        Retrofit retrofit = builder.build();
        ApiRequests apiRequests = retrofit.create(ApiRequests.class);
        Call<ResponseBody> ndaCall = apiRequests.getPhotos();
        ndaCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-2xx status or an empty body leaves the sheet blank; onFailure likewise
                // does nothing.
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // getString throws JSONException when "url" is absent. A JSON null comes
                        // back as the text "null", which the check below treats as no URL.
                        String url = jsonObject.getString("url");
                        if (!CheckEmptyString.checkString(url).equals("null")) {
                            // Downloads the remote PDF and shows it from page 0, scrolling
                            // vertically.
                            pdfView.fromUrl(url)
                                    .enableSwipe(true)
                                    .defaultPage(0)
                                    .swipeHorizontal(false)
                                    .enableAntialiasing(true)
                                    .onFileDownload(NDABottomSheetFragment.this::onDownloadSuccess)
                                    .loadFromUrl();
                        } else {
                            // Fallback: shows the bundled nda.pdf with a page spacing of 1 and
                            // fits it to width once it is rendered.
                            pdfView.fromAsset("nda.pdf")
                                    .spacing(1)
                                    .onRender((nbPages, pageWidth, pageHeight) -> pdfView.fitToWidth())
                                    .load();
                        }
                    } catch (JSONException | IOException e) {
                        // Parse and body-read errors are only printed, so the sheet stays empty.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

    }


    @Override
    public void loadComplete(int nbPages) {

    }

    @Override
    public void onDownloadSuccess(File file) {

    }

    @Override
    public void onDownloadFailed() {

    }

    @Override
    public void onDownloading(int progress) {

    }

}

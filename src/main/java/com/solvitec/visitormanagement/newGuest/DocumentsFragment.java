/*
 * One page of a new-guest flow that photographs a document with the Fotoapparat camera, takes
 * optional details, and can build a list of several documents. The capture button toggles between
 * taking a photo and restarting the preview for a retake. The photo is saved to a cache temp file,
 * and a small bitmap signals that the capture is done. Earlier data can come from newInstance
 * arguments or from a photo path kept in the "DOC_PHOTO" preferences. Next and Previous hand a
 * shared Bundle to the host through OnDataPassInterface and post an Events.ActivityMessage on
 * EventBus.
 */
package com.solvitec.visitormanagement.newGuest;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solvitec.visitormanagement.CustomDialog;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.helper.CustomTypeface;
import com.solvitec.visitormanagement.helper.NetworkUtil;
import com.solvitec.visitormanagement.multidocuments.MultiDocAdapter;
import com.solvitec.visitormanagement.multidocuments.MultiDocumentModel;
import com.solvitec.visitormanagement.session.AppUrlSession;
import com.solvitec.visitormanagement.session.FeatureSession;
import com.solvitec.visitormanagement.util.AppUtil;
import com.google.android.material.textfield.TextInputEditText;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.result.transformer.ResolutionTransformersKt;
import io.fotoapparat.selector.AspectRatioSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class DocumentsFragment extends Fragment implements MultiDocAdapter.OnItemClickListener {

    /**
     * Argument keys under which newInstance stores the photo location and the details text for
     * setAllData.
     */
    final public static String mDOCPHOTO ="mDocPhoto";
    final public static String mDOCDetails ="mDocDetails";

    ImageView ivCaptured;
    ImageView ivBtnCapture;
    TextInputEditText metAdditionalInfo;
    /**
     * True while a captured or loaded photo is shown; the capture button then acts as retake
     * instead of taking a new picture.
     */
    boolean isPhotoCaptured=false;
    /**
     * Reused for the fragment's lifetime, so keys put by earlier captures or clicks stay in it
     * until overwritten.
     */
    Bundle bundle=new Bundle();
    OnDataPassInterface onDataPassInterface;
    CameraView cameraView;
    /**
     * False means the front lens, matching the lens createFotoApparat starts with.
     */
    boolean activeCameraBack=false;
    private Fotoapparat fotoapparat;
    View capturedView;
    ImageView rotateCamera;
    ImageView roundNext,roundBack;

    /**
     * Set by takePicture or by the download thread in setAllData; null until one of them has run.
     */
    File docImageFile;
    private TextView tv_doc_heading;

    /**
     * Used only when switching lenses: picks the highest photo resolution among sizes with the
     * standard aspect ratio.
     */
    private CameraConfiguration cameraConfiguration= CameraConfiguration
            .builder()
            .photoResolution(AspectRatioSelectorsKt.standardRatio(
                    ResolutionSelectorsKt.highestResolution()))
            .build();

    public DocumentsFragment() {
        // Required empty public constructor
    }

    public static DocumentsFragment newInstance() {
        return new DocumentsFragment();
    }
    /**
     * Copies ID_PROOF_PHOTO and DOC_DETAILS into this fragment's own keys; a missing key becomes
     * null, which setAllData skips.
     */
    public static DocumentsFragment newInstance(Bundle bundle) {
        DocumentsFragment fragment = new DocumentsFragment();
        Bundle args = new Bundle();
        args.putString(mDOCPHOTO, bundle.getString("ID_PROOF_PHOTO"));
        args.putString(mDOCDetails, bundle.getString("DOC_DETAILS"));
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_documents, container, false);

        init(view);
        // Built after init because the camera renders into cameraView, which init looks up.
        fotoapparat=createFotoApparat();
        ivBtnCapture.setOnClickListener(v -> {
            // Retake: restart the preview and hide the still image so the live camera shows again.
            if (isPhotoCaptured){
                fotoapparat.start();
                isPhotoCaptured=false;
                ivBtnCapture.setImageDrawable(getResources().getDrawable((R.drawable.camera_capture)));
                rotateCamera.setVisibility(View.VISIBLE);
                ivCaptured.setVisibility(View.GONE);

            }else {
                // The shutter sound plays and capturedView is shown at once; the bitmap callback
                // in takePicture hides it when the capture completes.
                new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
                try {
                    takePicture();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                capturedView.setVisibility(View.VISIBLE);
            }
        });
        rotateCamera.setOnClickListener(v -> switchCameraOnClick());
        btn_add_documents.setOnClickListener(v -> {
            // A document is added only after a photo exists. Clearing isPhotoCaptured makes the
            // next capture press take a new picture, and setMultiDocData restarts the preview.
            if (isPhotoCaptured && docImageFile != null) {
                multiDocModelList.add(new MultiDocumentModel(docImageFile.toString(), metAdditionalInfo.getText().toString().trim()));
                isPhotoCaptured = false;
                rotateCamera.setVisibility(View.VISIBLE);
                setMultiDocData(multiDocModelList);
            }
        });


        // isPhotoCaptured keeps its value when this same fragment instance rebuilds its view, so
        // the retake state can be restored. A new instance starts with false and keeps the stored
        // photo hidden.
        SharedPreferences sh = getContext().getSharedPreferences("DOC_PHOTO", Context.MODE_PRIVATE);
        if (sh.getString("DOC_PHOTO", null) != null) {
            String idProofPhoto = sh.getString("DOC_PHOTO", null);
            Glide.with(getContext()).load(idProofPhoto).into(ivCaptured);
            if (isPhotoCaptured){
                ivCaptured.setVisibility(View.VISIBLE);
                rotateCamera.setVisibility(View.GONE);
                ivBtnCapture.setImageDrawable(getResources().getDrawable((R.drawable.retake)));
            }else {
                ivCaptured.setVisibility(View.GONE);
                rotateCamera.setVisibility(View.VISIBLE);
                ivBtnCapture.setImageDrawable(getResources().getDrawable((R.drawable.camera_capture)));
            }

        } else {
            ivCaptured.setVisibility(View.GONE);
        }

        if (Objects.equals(isNotIndian, "true")) {
        }

        roundNext.setOnClickListener(v -> {
            // The bundle is filled before the debounce check, so a rejected double tap still
            // updates the details. The list goes in by reference. SOURCE and the document file
            // (taken now or downloaded for a returning guest) go in even without a new photo.
            docDetails= metAdditionalInfo.getText().toString().trim();
            bundle.putString("SOURCE","DOCUMENT");
            if (docImageFile != null) bundle.putString("DOC_IMAGE_PATH",docImageFile.toString());
            bundle.putString("DOCS_ADDITIONAL_INFO",docDetails);
            bundle.putParcelableArrayList("MULTI_DOCS",multiDocModelList);
            // Debounce shared with the back button: taps at 5000 ms and 5600 ms differ by 600, so
            // the second is ignored.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            onDataPassInterface.passData(bundle);
            // The NDA flag is stored as a string and only the exact text "true" selects the NDA
            // message.
            if (Objects.equals(ndaEnabled, "true")){
                EventBus.getDefault().post(new Events.ActivityMessage("DOC_FRAGMENT",1));
            }else {
                EventBus.getDefault().post(new Events.ActivityMessage("DOC_FRAGMENT_WITHOUT_NDA",3));
            }
        });
        // Unlike Next, this passes the bundle as it stands, without reading the details field
        // first.
        roundBack.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            onDataPassInterface.passData(bundle);
            if (Objects.equals(ndaEnabled, "true")){
                EventBus.getDefault().post(new Events.ActivityMessage("DOC_FRAGMENT_PREV",4));
            }else {
                EventBus.getDefault().post(new Events.ActivityMessage("DOC_FRAGMENT_PREV",4));
            }
        });

        // Restore the data passed in through the arguments
        if (getArguments() != null) {
            // Runs after the preference restore, so a photo from the arguments decides the final
            // image and retake state.
            setAllData();
        }

        return view;
    }


    /**
     * Starts on the front lens with a centre-cropped preview and the default photo settings until
     * a switch applies cameraConfiguration.
     */
    private Fotoapparat createFotoApparat() {
        return Fotoapparat
                .with(getContext())
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .lensPosition(LensPositionSelectorsKt.front())
                .build();
    }


    /**
     * This method helps to switch the camera front and back on click of the rotate image button
     */
    private void switchCameraOnClick() {
        // The flag is flipped first, so the lens chosen is the opposite of the one in use.
        activeCameraBack=!activeCameraBack;
        fotoapparat.switchTo(activeCameraBack? LensPositionSelectorsKt.back() : LensPositionSelectorsKt.front(), cameraConfiguration);
        /*****circulating arrow starts****/
        final RotateAnimation rotateAnimation = new RotateAnimation(0, 180,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateCamera.startAnimation(rotateAnimation);
    }


    private void takePicture() throws IOException {
        final PhotoResult photoResult = fotoapparat.takePicture();
        File cacheDir=getContext().getCacheDir();
        // createTempFile adds its own random part to the prefix; if the file cannot be created the
        // IOException goes to the click handler, which prints it with capturedView already shown.
        docImageFile = File.createTempFile(System.currentTimeMillis() + "photo", ".jpg", cacheDir);

        photoResult
                .saveToFile(docImageFile);

        // The bitmap is scaled to 10% on each side, e.g. 4000x3000 becomes 400x300. It is only
        // used as the signal that the capture finished and is never displayed.
        photoResult
                .toBitmap(ResolutionTransformersKt.scaled(0.1f))
                .whenDone(bitmapPhoto -> {
                    // A null bitmap leaves the screen in capture state with the captured view
                    // still showing; a page already left takes no photo.
                    if (bitmapPhoto == null || getContext() == null) {
                        return;
                    }
                    capturedView.setVisibility(View.GONE);
                    ivBtnCapture.setImageDrawable(getResources().getDrawable((R.drawable.retake)));
                    // Stopping the preview freezes the page on the capture until retake calls
                    // start again.
                    fotoapparat.stop();
                    isPhotoCaptured=true;
                    rotateCamera.setVisibility(View.GONE);
                    bundle.putString("SOURCE","DOCUMENT");
                    bundle.putString("DOC_IMAGE_PATH",docImageFile.toString());

                    /*************
                     *  Storing the Document photo to Shared Prefences
                     * ***********/
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("DOC_PHOTO", Context.MODE_PRIVATE).edit();
                    editor.putString("DOC_PHOTO", docImageFile.toString());
                    editor.apply();
                });
    }

    /**
     * Looks up the views, tints the controls and reads the feature flags that decide the NDA route
     * and whether the multi-document area is shown.
     */
    private void init(View view) {
        ivCaptured=view.findViewById(R.id.iv_captured);
        ivBtnCapture=view.findViewById(R.id.btn_capture);
        metAdditionalInfo=view.findViewById(R.id.met_document_details);
        rotateCamera=view.findViewById(R.id.rotate_camera);
        cameraView=view.findViewById(R.id.camera_view);
        ivBtnCapture.setColorFilter(getResources().getColor(R.color.colorWhite), android.graphics.PorterDuff.Mode.SRC_IN);
        rotateCamera.setColorFilter(getResources().getColor(R.color.colorWhite), android.graphics.PorterDuff.Mode.SRC_IN);
        capturedView=view.findViewById(R.id.captured_view);

        TextView previous=view.findViewById(R.id.tv_previous);
        TextView next=view.findViewById(R.id.tv_next);
        ImageView iv_left_arrow=view.findViewById(R.id.iv_previous);
        ImageView iv_right_arrow=view.findViewById(R.id.iv_skip);
        iv_left_arrow.setColorFilter(getResources().getColor(R.color.colorGreen), android.graphics.PorterDuff.Mode.SRC_IN);
        previous.setTextColor(getResources().getColor(R.color.colorGreen));
        iv_right_arrow.setColorFilter(getResources().getColor(R.color.colorGreen), android.graphics.PorterDuff.Mode.SRC_IN);
        next.setTextColor(getResources().getColor(R.color.colorGreen));
        // The forward label reads "Done" on this page.
        next.setText("Done");

        roundBack= view.findViewById(R.id.round_back);
        roundNext= view.findViewById(R.id.round_next);

        FeatureSession featureSession = new FeatureSession(getContext());
        ndaEnabled = featureSession.getUserDetails().get("nda_enabled");


        TextView tv_static=view.findViewById(R.id.tv_static);
        CustomTypeface customTypeface=new CustomTypeface(getContext());
        customTypeface.setTypefaceBlack(tv_static);
        //get the value of nationality from Shared Prefernces

        if(getContext() != null) {

            SharedPreferences sh = getContext().getSharedPreferences("NATIONALITY", Context.MODE_PRIVATE);
            // Null when no nationality has been stored.
            isNotIndian = sh.getString("IS_NOT_INDIAN", null);
        }
        tv_doc_heading = view.findViewById(R.id.tv_doc_heading);
        //get the url is Bhawan from App Url Session

        AppUrlSession appUrlSession = new AppUrlSession(getContext());
        // The stored value is turned into a string, and the multi-document area is shown only when
        // it reads "true".
        isBhavan = appUrlSession.getAppUrlStatus().get("isbhawanGuest").toString();
        recyclerView = view.findViewById(R.id.rv_documents);
        btn_add_documents = view.findViewById(R.id.btn_add_documents);
        multiDocLayout = view.findViewById(R.id.multi_doc_layout);
        multiDocLayout.setVisibility(Objects.equals(isBhavan, "true") ? View.VISIBLE : View.GONE);

        ImageView ivTenant=view.findViewById(R.id.iv_tenant);
        Bitmap bitmap=AppUtil.getTenantLogo(getContext());
        ivTenant.setImageBitmap(bitmap);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means the host activity must implement OnDataPassInterface, or attaching throws
        // ClassCastException.
        onDataPassInterface=(OnDataPassInterface)context;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Camera use follows visibility: the preview stops here and restarts in onStart.
        fotoapparat.stop();
    }

    @Override
    public void onStart() {
        super.onStart();
        fotoapparat.start();
    }



    /**
     * A photo location from the arguments puts the page in retake state and Glide shows it. When
     * online, a background thread downloads the same image and writes it to a local file, which
     * becomes docImageFile for Next to pass on.
     */
    private void setAllData(){
        if(getArguments() != null) {  //if there is data in the bundle
            String photoUrl = getArguments().getString(mDOCPHOTO);
            String details = getArguments().getString(mDOCDetails);

            if (photoUrl != null){
                rotateCamera.setVisibility(View.GONE);
                ivBtnCapture.setImageDrawable(getResources().getDrawable((R.drawable.retake)));
                ivCaptured.setVisibility(View.VISIBLE);
                Glide.with(DocumentsFragment.this).load(photoUrl).into(ivCaptured);
                isPhotoCaptured=true;
            }
            if (details != null){
                metAdditionalInfo.setText(details);
            }
            NetworkUtil networkUtil= new NetworkUtil();
            if (getContext()!= null && networkUtil.isOnline(getContext())){
                if (photoUrl != null){
                    Thread thread = new Thread(() -> {
                        Bitmap bitmap = AppUtil.getBitmapFromUrl(photoUrl, getContext());
                        docImageFile = AppUtil.convertIdProofBitmapToFile(bitmap, getContext());
                    });
                    thread.start();
                }
            }
        }
    }

    private RecyclerView recyclerView;
    private Button btn_add_documents;
    private RelativeLayout multiDocLayout;
    private MultiDocAdapter multiDocAdapter;
    /**
     * The same list object is given to the adapter and put into the bundle, so the bundle holds
     * the list itself rather than a copy.
     */
    private ArrayList<MultiDocumentModel> multiDocModelList = new ArrayList<>();
    private String isNotIndian;
    private String isBhavan;
    private String ndaEnabled;
    private String docDetails;


    /**
     * A single timestamp shared by Next and Back, so a tap on either blocks both for one second.
     */
    private long mLastClickTime = 0;
    /**
     * Shows the heading only for a non-empty list, builds a fresh adapter, clears the details
     * field and returns the camera to capture mode for the next document.
     */
    private void setMultiDocData(ArrayList<MultiDocumentModel> multiDocModelList) {
        tv_doc_heading.setVisibility(multiDocModelList.size() != 0 ? View.VISIBLE : View.GONE);

        multiDocAdapter = new MultiDocAdapter(multiDocModelList, DocumentsFragment.this);
        recyclerView.setAdapter(multiDocAdapter);

        metAdditionalInfo.setText("");
        ivBtnCapture.setImageDrawable(getResources().getDrawable((R.drawable.camera_capture)));
        fotoapparat.start();
    }

    @Override
    public void onCardClicked(int size, MultiDocumentModel multiDocumentModel, int position) {
        CustomDialog customDialog = new CustomDialog(getContext());
        customDialog.universalDialogWithHorizontalBtn("Delete Document", "Do you want to delete this document?", true, "Delete", "Cancel",new CustomDialog.AlertDialogCallback() {
            @Override
            public void buttonPressed(String buttonClicked, String message) {
                if (buttonClicked.equals("RIGHT")){
                    multiDocAdapter.removeDocumentItem(position);
                    if (size == 1){
                        tv_doc_heading.setVisibility(View.GONE);
                    }
                    customDialog.dismissDialog();
                } else {
                    customDialog.dismissDialog();
                }
            }
        });
    }
}

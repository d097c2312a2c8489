/*
 * Shows a two-column grid of the current package's frames read from Global.dataStore and fetches
 * the frame list from the server when nothing is stored or when the add button is pressed. Each
 * fetched JSON frame is saved to the store, then populateFrames reads the store again and sets a
 * new adapter. Tapping a frame stores its file name as AppConfig.selectedFrameId and opens a
 * dialog to choose camera or gallery; the camera path asks for permission first, then captures
 * into temp.jpg through a FileProvider URI. Camera (request code 1) and gallery (request code 2)
 * results both start FramesActivity with the picture path in "pic" and 0 or 1 in "index". The
 * recycler view, adapter, click listener, frames folder and temp image path are static, so they
 * are shared by every instance of the fragment.
 */
package com.fenveno.dpframes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FramesFragment extends Fragment {

    /**
     * Set by the two-argument constructor and overwritten in onCreate with the attached activity,
     * so they are not null when onCreateView runs.
     */
    Context context;
    Activity activity;
    TextView noPhotoText;
    /**
     * Created on the first request and reused for later ones.
     */
    RequestQueue requestQueue;
    /**
     * A new dialog for each download; every branch of the response and error listeners dismisses
     * it.
     */
    ProgressDialog progressDialog;
    /**
     * Side of each square thumbnail, set in onCreateView from the screen width.
     */
    int itemSize;
    /**
     * Frame count before the latest server response, used by populateFrames to report how many
     * frames were added.
     */
    int previousCount;
    private FirebaseAnalytics analytics;

    FloatingActionButton addButton;

    public static String framesDir;
    public File tempFile=null;
    /**
     * Static so the path set in launchCamera is still readable in onActivityResult even if the
     * fragment instance was recreated in between.
     */
    public static String tempImagePath;
    public Uri cameraUri;
    public Uri galleryUri;

    Models.NetworkChecker networkChecker = null;
    ArrayList<Models.Frame> frames = null;

    /**
     * Replaced in each onCreateView with a listener bound to the new instance.
     */
    public static View.OnClickListener itemClickListener;
    private static RecyclerView.Adapter adapter;
    /**
     * Used by FrameClickListener to map a clicked item view back to its view holder.
     */
    private static RecyclerView recyclerView;

    public FramesFragment(Context context,Activity activity) {
        this.context = context;
        this.activity=activity;
    }

    /** The system recreates the fragment with this one, for example on rotation. */
    public FramesFragment() {
    }

    //Click listener for the frame list items
    private class FrameClickListener implements View.OnClickListener {
        private FrameClickListener(Context context) {

        }

        @Override
        public void onClick(View view) {
            onItemClicked(view);
        }

        /**
         * Finds the clicked view's position, then its holder, then reads the file name tagged on
         * its id text view in the adapter. The choice is stored before the dialog opens, so both
         * the camera and gallery results work with this frame.
         */
        private void onItemClicked(View v) {
            int selectedItemPosition = recyclerView.getChildPosition(v);
            RecyclerView.ViewHolder viewHolder
                    = recyclerView.findViewHolderForPosition(selectedItemPosition);
            TextView frameId = (TextView)viewHolder.itemView.findViewById(R.id.txt_frames_id);

            AppConfig.selectedFrameId = String.valueOf(frameId.getTag());
            showPhotoSourceDialog();
            Bundle params = new Bundle();
            params.putString("pkg_name", AppConfig.packageName);
            params.putString("pkg_id", "Id" + AppConfig.packageId);
            params.putString("pkg_title", "Id" + AppConfig.packageTitle);
            params.putString("type", "Frame");
            // analytics is set in onCreateView, before any item can be clicked.
            analytics.logEvent("selected_data", params);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_photoframes, container, false);

        // startFrameDownload creates this folder if it is missing.
        framesDir =Global.primaryFolder+"/."+AppConfig.packageId;
        noPhotoText=(TextView) v.findViewById(R.id.txtNoPhoto);
        networkChecker=new Models.NetworkChecker(context);
        analytics = FirebaseAnalytics.getInstance(context);

        // A null result means nothing is stored for this package, which starts a download; the
        // list then appears through populateFrames.
        frames = Global.dataStore.getFrames(0, Integer.valueOf(AppConfig.packageId));

        if(frames == null) {
            startFrameDownload();
        }

        //check no.of frames available in device and no.of frames are hosted on server
        //if it is same then remove the floating action button else show it
        addButton = (FloatingActionButton) v.findViewById(R.id.getNew_frame);

        // When the stored count equals FramesSelectionActivity.primaryCount, there is nothing more
        // to fetch and the button is hidden.
        if(frames != null && FramesSelectionActivity.primaryCount == frames.size())
        {
            addButton.hide();
        }else {
            addButton.show(); // show this button
            addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        startFrameDownload();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        itemClickListener = new FrameClickListener(activity);

        // Example: a screen width of 1080 gives 1080 / 1.8 = 600 pixels per thumbnail.
        double width=AppConfig.screenWidth/1.8;
        itemSize =(int)width;

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_frames);
        recyclerView.setHasFixedSize(true); //Size of item won't be change

        // Setting RecyclerView item animator
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        // Create layout manager
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context.getApplicationContext(),2);
        // Set layout manager for Recycler View
        recyclerView.setLayoutManager(gridLayoutManager);

        // With no stored frames the grid stays without an adapter until a server response runs
        // populateFrames.
        if(frames != null) {
            // Create the adapter
            adapter = new FramesAdapter(frames,context,itemSize);
            // Set the adapter
            recyclerView.setAdapter(adapter);
        }
        return v;
    }

    /**
     * Reads the store again after a download and shows the size difference from previousCount. For
     * example, 10 frames before and 14 now gives "4" followed by frames_added, and 0 gives
     * frames_remain. This method can hide the add button but never shows it.
     */
    private void populateFrames() {
        frames = Global.dataStore.getFrames(0, Integer.valueOf(AppConfig.packageId));

        if(frames != null) {
            // previousCount stays 0 when no frames were stored before the request, so the whole
            // list counts as added.
            int count = (frames.size() - previousCount);
            if(count == 0)
                Toast.makeText(context, (count + context.getResources().getString(R.string.frames_remain)), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context, (count + context.getResources().getString(R.string.frames_added)), Toast.LENGTH_SHORT).show();
        }
        // Create the adapter
        adapter = new FramesAdapter(frames,context,itemSize);
        // Set the adapter
        recyclerView.setAdapter(adapter);

        //check no.of frames available in device and no.of frames are hosted on server
        //if it is same then remove the floating action button else show it
        if(frames != null && FramesSelectionActivity.primaryCount == frames.size())
        {
            addButton.hide();
        }
    }

    /**
     * Makes sure the frames folder exists. When online it shows a blocking progress dialog and
     * queues the request; when offline it shows a toast and sends nothing.
     */
    private void startFrameDownload(){
        try {
            File destFolder = new File(framesDir);
            if (!destFolder.isDirectory()) {
                destFolder.mkdirs();
            }
            if (networkChecker.isConnected()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getResources().getString(R.string.wait_msg));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so it stays open until the response or error listener in
                // requestFrameList dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
                requestFrameList();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity the fragment is attached to, also when the system recreated it.
        activity = getActivity();
        context = activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is used by launchCamera; the image is already written to tempImagePath
        // through EXTRA_OUTPUT, so data is not read here.
        if (requestCode == 1) //Camera Button Click
        {
            if (resultCode == Activity.RESULT_OK) {
                Intent intenPhoto = new Intent(context.getApplicationContext(), FramesActivity.class);
                intenPhoto.putExtra("pic", FramesFragment.tempImagePath);
                intenPhoto.putExtra("index", 0);
                // Passes read access on to FramesActivity along with the path of the captured
                // image.
                intenPhoto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intenPhoto);
            } else
                Toast.makeText(activity, getResources().getString(R.string.msg_failed_operation), Toast.LENGTH_SHORT).show();
        }

        if (requestCode == 2) // Gallery Button click
        {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Resolves the picked image to a file path via the MediaStore DATA column.
                    // Null data, a null cursor or a missing column ends in the catch, and nothing
                    // opens. The cursor is closed on every path.
                    galleryUri = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    ContentResolver contentResolver = context.getContentResolver();
                    String picturePath;
                    try (Cursor cursor = contentResolver.query(galleryUri, filePathColumn, null, null, null)) {
                        cursor.moveToFirst();
                        int columIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.getString(columIndex);
                    }
                    Intent intenPhoto = new Intent(context.getApplicationContext(), FramesActivity.class);
                    intenPhoto.putExtra("pic", picturePath);
                    // Index 1 marks a gallery pick, where the camera branch sends 0.
                    intenPhoto.putExtra("index", 1);
                    startActivity(intenPhoto);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 2 is the camera permission request from requestCameraPermission; this and the
        // gallery result both use 2 but arrive through different callbacks.
        switch (requestCode) {
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Camera permission was granted
                    launchCamera();

                }
            }
        }
    }

    /**
     * Deletes any earlier temp.jpg so the camera writes a new file, or creates the account folder
     * when the file is absent. The URI authority is the app's package name plus ".provider" and
     * has to match a FileProvider declared for the app.
     */
    private void launchCamera(){
        // Define the file-name to save photo taken by Camera activity
        FramesFragment.tempImagePath = Global.accountFolder + "/temp.jpg";

        tempFile = new File(new File(Global.accountFolder), "temp.jpg");
        if (tempFile.exists()) {
            tempFile.delete();
        } else {
            tempFile.getParentFile().mkdirs();
        }
        if (tempFile != null) {
            cameraUri = androidx.core.content.FileProvider.getUriForFile(activity,
                    activity.getApplicationContext().getPackageName() + ".provider", tempFile);

            Intent intentCamera = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            if (cameraUri != null) {
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                // Lets the camera app write the photo to the FileProvider URI and read it.
                intentCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // The result arrives in onActivityResult with request code 1.
            startActivityForResult(intentCamera, 1);
        }
    }

    private void requestCameraPermission(){

        //if permission is not granted request it
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);

    }

    /**
     * Builds the camera or gallery chooser from the choose_photo layout; each button dismisses the
     * dialog before moving on.
     */
    private void showPhotoSourceDialog(){
        final androidx.appcompat.app.AlertDialog photoDialog;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.choose_photo, null);
        builder.setView(view);
        photoDialog = builder.create();

        view.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (photoDialog != null) {
                    photoDialog.dismiss();
                }

                // Without permission the camera starts later, from onRequestPermissionsResult, and
                // only when the request is granted.
                if (!hasCameraPermission()) {
                    requestCameraPermission();
                } else {
                    launchCamera();
                }
            }
        });

        view.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intentGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intentGallery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    if (photoDialog != null) {
                        photoDialog.dismiss();
                    }

                    // A device with no app able to pick images throws ActivityNotFoundException,
                    // which is only printed.
                    startActivityForResult(intentGallery, 2);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        photoDialog.show();
    }

    public boolean hasCameraPermission(){
        return androidx.core.content.ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Posts the package details to Global.framesUrl. On success == 1 with a non-empty "frames"
     * array, each frame is saved to the store and populateFrames refreshes the grid. Any other
     * success value shows the server's "msg" as a toast, and JSON or network errors only close the
     * dialog.
     */
    public void requestFrameList() {
        try {

            StringRequest strReq = new StringRequest(Request.Method.POST,
                    Global.framesUrl, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Models.ResponseHolder responseHolder = new Models.ResponseHolder();
                    responseHolder.setBody(response);

                    try {
                        // Recorded before parsing so populateFrames can compare against the list
                        // shown before this response.
                        if(frames != null)
                        previousCount = frames.size();

                        JSONObject json = new JSONObject(responseHolder.getBody());

                        int responseCode = json.getInt("success");

                        if (responseCode == 1) {
                            JSONArray framesInfo=json.getJSONArray("frames");

                            // An empty array returns early, keeping the grid and stored frames as
                            // they were.
                            if (framesInfo == null || framesInfo.length()==0) {
                                if(!activity.isFinishing() && progressDialog != null)
                                    progressDialog.dismiss();
                                return;
                            }

                            // Set to a new empty list here; populateFrames then replaces it with
                            // the store's contents.
                            frames = new ArrayList<>();
                            int count=0;
                            // "0" in any letter case gives type 0; any other value, for example
                            // "1" or "2", gives 1.
                            int frameType = AppConfig.frameType.equalsIgnoreCase("0") ? 0 : 1;

                            for (int i=0;i<framesInfo.length();i++){
                                JSONObject aFrame=framesInfo.getJSONObject(i);
                                // Each frame object is saved under the current package id; count
                                // then equals the array length.
                                Global.dataStore.saveFrame(aFrame,frameType,Integer.valueOf(AppConfig.packageId));
                                count++;
                            }

                            if(!activity.isFinishing() && progressDialog != null)
                                progressDialog.dismiss();

                            if(count > 0) {
                                populateFrames();
                            } else {
                                Toast.makeText(context, context.getResources().getString(R.string.no_frames_available), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if(!activity.isFinishing() && progressDialog != null)
                                progressDialog.dismiss();

                            // A missing "msg" throws JSONException, which is handled by the catch
                            // below.
                            String responseMsg = json.getString("msg");
                            Toast.makeText(context, responseMsg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        if(!activity.isFinishing() && progressDialog != null)
                            progressDialog.dismiss();

                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or server error closes the dialog without showing a message.
                    if(!activity.isFinishing() && progressDialog != null)
                        progressDialog.dismiss();
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    // Parameters posted with the frames request
                    Map<String, String> params = new HashMap<>();
                    // These four values are sent as the POST form parameters.
                    params.put("pub_name",getResources().getString(R.string.account_name));
                    params.put("package_name", AppConfig.packageName);
                    params.put("frame_type", AppConfig.frameType);
                    params.put("total_frame", AppConfig.totalFrames);
                    return params;
                }
            };
            // Connectivity is checked again here because requestFrameList is public and can be
            // called without startFrameDownload.
            if (networkChecker.isConnected()) {
                if (requestQueue == null)
                    requestQueue = Volley.newRequestQueue(context);
                requestQueue.add(strReq);
            }
        }catch(Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


}

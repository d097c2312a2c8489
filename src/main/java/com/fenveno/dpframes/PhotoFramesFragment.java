/*
 * Lists the frames stored for the current package in a two-column grid and offers a button that
 * downloads more while the stored count differs from FramesSelectionActivity.secondaryCount. The
 * button calls startFrameDownload, which makes the folder, checks connectivity and shows a
 * progress dialog. fetchFramesFromServer then posts the request with Volley, saves the returned
 * entries to Global.dataStore and calls showFrames, which reloads from the store and reports how
 * many were added. The grid and its adapter are static, so reloadFrames can rebuild them without
 * an instance. Tapping a cell stores the frame id in AppConfig, logs an analytics event and opens
 * WallpapersActivity.
 */
package com.fenveno.dpframes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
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

/**
 * Grid of stored frames for the category in AppConfig.packageId. The button downloads more until
 * the stored count equals FramesSelectionActivity.secondaryCount.
 */
public class PhotoFramesFragment extends Fragment {

    /**
     * Static so that reloadFrames and the click listener reach the grid built by the latest
     * onCreateView.
     */
    private static RecyclerView recyclerView;
    private static RecyclerView.Adapter adapter;
    TextView noPhotoText;
    Models.NetworkChecker connectionChecker = null;
    ArrayList<Models.Frame> frames = null;
    ProgressDialog progressDialog;
    public static String framesDir;
    FloatingActionButton getNewFrameButton;
    public static View.OnClickListener itemClickListener;
    /**
     * Stored frame count just before a download response is applied; showFrames subtracts it to
     * report how many were added.
     */
    int previousFrameCount;
    int thumbSize;
    Context context;
    Activity activity;
    RequestQueue requestQueue;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * The context and activity given here are replaced in onCreate by the attached activity.
     */
    public PhotoFramesFragment(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /** The system recreates the fragment with this one, for example on rotation. */
    public PhotoFramesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The activity the fragment is attached to, also when the system recreated it.
        activity = getActivity();
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_photoframes, container, false);
        // A hidden folder named after the package id, for example secondaryFolder + "/.7" for id
        // 7.
        framesDir = Global.secondaryFolder + "/." + AppConfig.packageId;
        noPhotoText = (TextView) rootView
                .findViewById(R.id.txtNoPhoto);
        connectionChecker = new Models.NetworkChecker(context);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // The package id string is parsed with Integer.valueOf, so a non-numeric id throws
        // NumberFormatException.
        frames = Global.dataStore.getFrames(1, Integer.valueOf(AppConfig.packageId));
        getNewFrameButton = rootView.findViewById(R.id.getNew_frame);
        // The button stays visible whenever nothing is stored yet (frames is null) or the stored
        // count differs from the expected total.
        if (frames != null && FramesSelectionActivity.secondaryCount == frames.size()) {
            getNewFrameButton.hide();
        } else {
            getNewFrameButton.show();
            getNewFrameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Errors are already caught and logged inside startFrameDownload; this
                        // catch only prints anything that escapes.
                        startFrameDownload();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        }

        itemClickListener = new FrameClickListener(activity);
        // The thumbnail side is the screen width divided by 1.8, truncated; on a 1080-pixel screen
        // that is 600.
        thumbSize = (int) (AppConfig.screenWidth / 1.8);
        recyclerView = rootView.findViewById(R.id.recycler_view_frames);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        GridLayoutManager layoutManager = new GridLayoutManager(context.getApplicationContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        // With nothing stored, no adapter is attached and the grid stays empty until showFrames or
        // reloadFrames runs.
        if (frames != null) {
            adapter = new FrameListAdapter(frames, context, thumbSize);
            recyclerView.setAdapter(adapter);
        }
        return rootView;
    }

    /**
     * Reloads from the data store rather than from the response, so the grid matches what
     * saveFrame wrote.
     */
    private void showFrames() {
        frames = Global.dataStore.getFrames(1, Integer.valueOf(AppConfig.packageId));
        if (frames != null) {
            // Example: 10 frames before the response and 14 after gives 4, shown with the dp_added
            // text; a result of 0 shows dp_remain instead.
            int newFrame = frames.size() - previousFrameCount;
            if (newFrame == 0)
                Toast.makeText(context, context.getResources().getString(R.string.dp_remain), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context, newFrame + " " + context.getResources().getString(R.string.dp_added), Toast.LENGTH_SHORT).show();
        }
        adapter = new FrameListAdapter(frames, context, thumbSize);
        recyclerView.setAdapter(adapter);
        // Once the stored count reaches secondaryCount the button is hidden; nothing here shows it
        // again.
        if (frames != null && FramesSelectionActivity.secondaryCount == frames.size())
            getNewFrameButton.hide();
    }

    private void startFrameDownload() {
        try {
            File dir = new File(framesDir);
            // Creates the storage folder before any download starts.
            if (!dir.isDirectory())
                dir.mkdirs();
            if (connectionChecker.isConnected()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getResources().getString(R.string.wait_msg));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so only the response or error handlers close it.
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Connectivity is checked again inside fetchFramesFromServer before the request is
                // queued.
                fetchFramesFromServer();
            } else
                Toast.makeText(context, context.getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public void fetchFramesFromServer() {
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, Global.framesUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String resp) {
                            Models.ResponseHolder response = new Models.ResponseHolder();
                            response.setBody(resp);
                            try {
                                // Taken before the stored list is replaced, so showFrames can
                                // compute how many frames this response added.
                                if(frames!=null)
                                    previousFrameCount = frames.size();
                                JSONObject jsonObj =new JSONObject(response.getBody());
                                int success = jsonObj.getInt("success");
                                if(success==1){
                                    JSONArray jsonArray = jsonObj.getJSONArray("frames");
                                    if(jsonArray!=null && jsonArray.length()!=0){
                                        // The list is reset to empty here and filled again by
                                        // showFrames from the store.
                                        frames = new ArrayList<>();
                                        int count=0;
                                        for (int i = 0; i < jsonArray.length(); i++)
                                        {
                                            JSONObject framesObj = jsonArray.getJSONObject(i);
                                            // Frame type is 0 when AppConfig.frameType is "0"
                                            // ignoring case, and 1 for any other value.
                                            int fType = (AppConfig.frameType.equalsIgnoreCase("0"))?0:1;
                                            // Each entry of the frames array is saved to the store
                                            // under the current package id; a malformed entry
                                            // throws JSONException and ends the loop in the catch
                                            // below.
                                            Global.dataStore.saveFrame(framesObj, fType, Integer.valueOf(AppConfig.packageId));
                                            count++;
                                        }
                                        // Dismissal is skipped when the activity is finishing,
                                        // since its window is going away.
                                        if (!activity.isFinishing() && progressDialog!=null)
                                            progressDialog.dismiss();
                                        if(count>0) {
                                            showFrames();
                                        }
                                        else
                                            Toast.makeText(context, context.getResources().getString(R.string.no_dp_available), Toast.LENGTH_SHORT).show();
                                    } else if (!activity.isFinishing() && progressDialog!=null) {
                                        progressDialog.dismiss();
                                    }
                                } else {
                                    if (!activity.isFinishing() && progressDialog!=null)
                                        progressDialog.dismiss();
                                    // On any success value other than 1 the server's msg text is
                                    // shown as is; a missing msg throws JSONException.
                                    String msg = jsonObj.getString("msg");
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // Malformed JSON only closes the dialog and prints the trace; the
                                // user sees no message.
                                if (!activity.isFinishing() && progressDialog!=null) {
                                    progressDialog.dismiss();
                                }
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network or server error closes the dialog without showing any
                            // message.
                            if (!activity.isFinishing() && progressDialog!=null) {
                                progressDialog.dismiss();
                            }
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // pub_name comes from a string resource. The package, frame type and total
                    // frame count come from AppConfig.
                    params.put("pub_name",PhotoFramesFragment.this.getResources().getString(R.string.account_name));
                    params.put("package_name", AppConfig.packageName);
                    params.put("frame_type", AppConfig.frameType);
                    params.put("total_frame", AppConfig.totalFrames);
                    return params;
                }
            };
            if (connectionChecker.isConnected()) {
                // The queue is made on the first request and reused by later requests from this
                // fragment.
                if (requestQueue == null)
                    requestQueue = Volley.newRequestQueue(context);
                requestQueue.add(stringRequest);
            }
        }   catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
    /**
     * Static entry point that rebuilds the grid from the store with the same thumbnail size; it
     * relies on recyclerView from the latest onCreateView and does not touch the download button.
     */
    public static void reloadFrames(Context context) {
        ArrayList<Models.Frame> allFrames = Global.dataStore.getFrames(1, Integer.valueOf(AppConfig.packageId));
        adapter = new FrameListAdapter(allFrames, context, (int) (AppConfig.screenWidth / 1.8));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Inner class, so clicks use the fragment's analytics instance and startActivity; the fragment
     * must still be attached when an item is clicked.
     */
    private class FrameClickListener implements View.OnClickListener{

        private final Context context;

        private FrameClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            onFrameSelected(view);
        }

        private void onFrameSelected(View v) {
            // Maps the clicked item view to its adapter position, then finds the holder there to
            // read the frame id stored as the tag of txt_frames_id.
            int itemPosition = recyclerView.getChildPosition(v);
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForPosition(itemPosition);
            final TextView txtFrameId = viewHolder.itemView.findViewById(R.id.txt_frames_id);
            // String.valueOf turns a missing tag into the text "null".
            String frameId = String.valueOf(txtFrameId.getTag());
            // The chosen id reaches the next screen through AppConfig.selectedFrameId, not through
            // the intent.
            AppConfig.selectedFrameId = frameId;

            Bundle params = new Bundle();
            params.putString("pkg_name", AppConfig.packageName);
            // Both values get an "Id" prefix, for example "Id7" for package id 7.
            params.putString("pkg_id", "Id" + AppConfig.packageId);
            params.putString("pkg_title", "Id" + AppConfig.packageTitle);
            params.putString("type", "BG");
            // Log the analytics event.
            firebaseAnalytics.logEvent("selected_data", params);

            // The intent carries no extras.
            Intent i = new Intent(context.getApplicationContext(), WallpapersActivity.class);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }
}

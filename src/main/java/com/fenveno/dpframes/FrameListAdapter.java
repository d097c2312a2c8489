/*
 * Binds a list of frames to grid cells, each showing a square thumbnail of imageSize pixels. A
 * thumbnail is read from a cache file named after the frame under secondaryFolder/.packageId when
 * that file exists and holds at least 1 KB. Otherwise loadImage builds a server URL from the
 * frame's encoded URL, shows the image from there and writes the same download into that cache
 * path, so later binds of that cell take the local branch. The frame's file name is also stored as
 * the tag of the id text view, where click handlers read it.
 */
package com.fenveno.dpframes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;

public class FrameListAdapter extends RecyclerView.Adapter<FrameListAdapter.FrameViewHolder> {

    /**
     * Held by reference, not copied; when null the adapter reports zero items and loadImage does
     * nothing.
     */
    private ArrayList<Models.Frame> frames;
    Context context;
    int imageSize;

    public static class FrameViewHolder extends RecyclerView.ViewHolder {
        TextView frameId;
        ImageView thumbnail;
        RelativeLayout container;

        public FrameViewHolder(View itemView) {
            super(itemView);
            frameId = (TextView)itemView.findViewById(R.id.txt_frames_id);
            thumbnail = (ImageView)itemView.findViewById(R.id.img_frames);
            container = (RelativeLayout)itemView.findViewById(R.id.rrFrames);
        }
    }

    public FrameListAdapter(ArrayList<Models.Frame> frames,Context context,int imageSize) {
        this.frames = frames;
        this.context = context;
        this.imageSize = imageSize;
    }


    @Override
    public void onBindViewHolder(FrameViewHolder holder, int position) {
        TextView frameId = holder.frameId;
        ImageView thumbnail = holder.thumbnail;

        // FramesFragment's click listener reads this tag from the same view id to choose the
        // selected frame.
        frameId.setTag(frames.get(position).getFileName());
        thumbnail.setContentDescription(frames.get(position).getFileName());
        // Recycled cells keep earlier layout params, so both sides are set each bind and
        // requestLayout applies the new size.
        thumbnail.getLayoutParams().height=imageSize;
        thumbnail.getLayoutParams().width=imageSize;
        thumbnail.requestLayout();

        // Same folder and name that loadImage writes to, so a finished download is found here on
        // the next bind.
        File f = new File(Global.secondaryFolder + "/." + AppConfig.packageId + "/", frames.get(position).getFileName());
        if(!f.exists()){
            loadImage(position,thumbnail);
        }else
        {
            // A cached file under 1 KB is loaded again from the server
            long length = f.length() / 1024;
            // Integer division by 1024 turns any file under 1024 bytes into 0, for example 900
            // bytes gives 0 and is loaded again, while 2048 bytes gives 2 and is shown from disk.
            if (Integer.parseInt(String.valueOf(length)) == 0) {
                loadImage(position,thumbnail);
            }
            else {
                Ion.with(thumbnail)
                        .placeholder(R.drawable.icon_preview)
                        .error(R.drawable.icon_error)
                        .load(Global.secondaryFolder + "/." + AppConfig.packageId + "/" + frames.get(position).getFileName());
            }
        }
    }

    @Override
    public FrameViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        View itemView =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.cards_layout_frames, parent, false);

        itemView.setOnClickListener(PhotoFramesFragment.itemClickListener);

        return new FrameViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return ((frames != null) ? frames.size() : 0);
    }

    /**
     * Starts two separate requests on the same URL: one fills the thumbnail, the other saves the
     * file to the cache path. A failure while decrypting or building the URL is only printed,
     * leaving the thumbnail as it was.
     */
    private void loadImage(int position,ImageView thumbnail){
        try {
            if (frames != null) {
                String source = frames.get(position).getEncodedUrl();
                // The stored path is decrypted to build the download URL
                String fileName = new String(Global.cipher.decrypt(source));
                String file_url = Global.baseUrl + Global.folderName + fileName.trim();

                Ion.with(thumbnail)
                        .placeholder(R.drawable.icon_preview)
                        .error(R.drawable.icon_error)
                        .load(file_url);
                // Writes under the frame's file name, not the decrypted name, so the cache lookup
                // in onBindViewHolder matches it.
                Ion.with(context)
                        .load(file_url)
                        .write(new File(Global.secondaryFolder + "/." + AppConfig.packageId + "/" , frames.get(position).getFileName()));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}

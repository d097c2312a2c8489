/*
 * Binds Models.Frame items to square frame thumbnails with the same cache-or-download flow as
 * CategoryAdapter. A cached file of at least 1 KB is loaded from disk. Otherwise the decoded URL
 * is shown from the network and written to the cache. Each card gets the shared
 * FramesFragment.itemClickListener, and the frame's file name is kept as a tag on the title view.
 */
package com.fenveno.dpframes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter for frame thumbnails. They are cached in the hidden "." + packageId folder under
 * Global.primaryFolder.
 */
public class FramesAdapter extends RecyclerView.Adapter<FramesAdapter.FramesViewHolder> {
    private ArrayList<Models.Frame> items;
    Context context;
    int itemSize;

    public static class FramesViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        RelativeLayout container;
        TextView titleView;

        public FramesViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.txt_frames_id);
            this.imageView = (ImageView) view.findViewById(R.id.img_frames);
            this.container = (RelativeLayout) view.findViewById(R.id.rrFrames);
        }
    }

    public FramesAdapter(ArrayList<Models.Frame> list, Context context, int itemSize) {
        this.items = list;
        this.context = context;
        this.itemSize = itemSize;
    }

    @Override
    public void onBindViewHolder(@NonNull FramesViewHolder framesViewHolder, int i) {
        TextView textView = framesViewHolder.titleView;
        ImageView imageView = framesViewHolder.imageView;
        // Only the file name is stored, as a tag; the title view gets no text here.
        textView.setTag(this.items.get(i).getFileName());
        imageView.setContentDescription(this.items.get(i).getFileName());
        // Here the image itself, not the container, is sized to itemSize pixels on both sides.
        imageView.getLayoutParams().height = this.itemSize;
        imageView.getLayoutParams().width = this.itemSize;
        imageView.requestLayout();
        // The cache path is rebuilt from Global.primaryFolder and AppConfig.packageId on every
        // bind. If packageId changes, later binds look in a different folder.
        File file = new File(Global.primaryFolder + "/." + AppConfig.packageId+"/", this.items.get(i).getFileName());
        if (!file.exists()) {
            loadThumbnail(i, imageView);
        } else if (Integer.parseInt(String.valueOf(file.length() / 1024)) == 0) {
            loadThumbnail(i, imageView);
        } else {
            Ion.with(imageView).placeholder(R.drawable.icon_preview).error(R.drawable.icon_error).load(Global.primaryFolder + "/." + AppConfig.packageId+"/" +this.items.get(i).getFileName());
        }
    }

    @Override
    @NonNull
    public FramesViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View cardView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cards_layout_frames, viewGroup, false);
        cardView.setOnClickListener(FramesFragment.itemClickListener);
        return new FramesViewHolder(cardView);
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty grid instead of throwing.
        return this.items != null ? this.items.size() : 0;
    }

    private void loadThumbnail(int i, ImageView imageView) {
        try {
            if (this.items != null) {
                String encUrl = this.items.get(i).getEncodedUrl();
                String decrypt_url = new String(Global.cipher.decrypt(encUrl));
                String full_url = Global.baseUrl + Global.folderName + decrypt_url.trim();
                Ion.with(imageView).placeholder(R.drawable.icon_preview).error(R.drawable.icon_error).load(full_url);
                // Both loads are asynchronous, so the catch below only covers errors raised while
                // decoding and starting them.
                Ion.with(this.context).load(full_url).write(new File(Global.primaryFolder + "/." + AppConfig.packageId+"/" + this.items.get(i).getFileName()));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}

/*
 * Binds Models.Sticker items to square thumbnails from a cache folder named after
 * AppConfig.stickerPkgId under Global.stickersFolder. If a file is missing or under 1 KB, the
 * thumbnail loads from the decoded URL and a copy is written to that folder. In mode 0, the
 * default, each card gets ChooseStickerPackActivity.stickerClickListener. In mode 1 cards get no
 * listener; instead the adapter counts loaded stickers and sets
 * StickerPackDetailActivity.downloadComplete once the count reaches the list size. Stickers are
 * counted only when bound: as cache hits in onBindViewHolder or as finished writes in
 * loadThumbnail's callback.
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

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class StickerGridAdapter extends RecyclerView.Adapter<StickerGridAdapter.StickerViewHolder> {

    private ArrayList<Models.Sticker> items;
    Context context;
    int itemSize;
    /**
     * Counts the distinct stickers handled in mode 1; it is compared with items.size() to decide
     * completion.
     */
    int loadedCount;
    // The stickers already counted in loadedCount, so a rebind or a second download counts none.
    HashSet<String> countedStickers = new HashSet<>();
    /**
     * mode is only compared with 1, so any value other than 1 behaves like 0.
     */
    int mode;

    public static class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        RelativeLayout container;
        TextView titleView;

        public StickerViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.txt_frames_id);
            this.imageView = (ImageView) view.findViewById(R.id.img_frames);
            this.container = (RelativeLayout) view.findViewById(R.id.rrFrames);
        }
    }

    public StickerGridAdapter(ArrayList<Models.Sticker> list, Context context, int itemSize) {
        this.mode = 0;
        this.items = list;
        this.context = context;
        this.itemSize = itemSize;
    }

    public StickerGridAdapter(ArrayList<Models.Sticker> list, Context context, int itemSize, int mode) {
        this.items = list;
        this.context = context;
        this.itemSize = itemSize;
        this.mode = mode;
    }

    @Override
    public void onBindViewHolder(@NonNull StickerViewHolder stickerViewHolder, int i) {
        TextView textView = stickerViewHolder.titleView;
        ImageView imageView = stickerViewHolder.imageView;
        // The title view holds the file name only as a tag; no text is set.
        textView.setTag(this.items.get(i).getFileName());
        imageView.setContentDescription(this.items.get(i).getFileName());
        imageView.getLayoutParams().height = this.itemSize;
        imageView.getLayoutParams().width = this.itemSize;
        imageView.requestLayout();
        File file = new File(Global.stickersFolder + "/." + AppConfig.stickerPkgId + "/", this.items.get(i).getFileName());
        if (!file.exists()) {
            loadThumbnail(i, imageView);
        } else if (Integer.parseInt(String.valueOf(file.length() / 1024)) == 0) {
            loadThumbnail(i, imageView);
        } else {
            Ion.with(imageView).placeholder(R.drawable.icon_preview).error(R.drawable.icon_error).load(Global.stickersFolder + "/." + AppConfig.stickerPkgId + "/" + this.items.get(i).getFileName());
            // In mode 1, each cache hit counts as one loaded sticker, once per distinct sticker.
            if (this.mode == 1 && countedStickers.add(this.items.get(i).getFileName())) {
                this.loadedCount++;
                // Example: with 10 stickers, 7 cache hits and 3 finished writes bring loadedCount
                // to 10 and set the flag. The flag is only ever set to true here, never cleared.
                if (this.loadedCount >= this.items.size()) {
                     StickerPackDetailActivity.downloadComplete = true;
                }
            }
        }
    }

    @Override
    @NonNull
    public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View cardView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cards_layout_sticker, viewGroup, false);
        // In mode 1 this adapter makes no card clickable.
        if (this.mode != 1) {
            cardView.setOnClickListener(ChooseStickerPackActivity.stickerClickListener);
        }
        return new StickerViewHolder(cardView);
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    private void loadThumbnail(int i, ImageView imageView) {
        try {
            if (this.items != null) {
                String encUrl = this.items.get(i).getEncodedUrl();
                String decrypt_url = new String(Global.cipher.decrypt(encUrl));
                String full_url = Global.baseUrl + Global.folderName + decrypt_url.trim();
                Ion.with(imageView).placeholder(R.drawable.icon_preview).error(R.drawable.icon_error).load(full_url);
                // The callback runs when the file request finishes. The count is keyed on the file
                // name, so a sticker counted here is not counted again on a later cache hit.
                Ion.with(this.context).load(full_url).write(new File(Global.stickersFolder + "/." + AppConfig.stickerPkgId + "/" + this.items.get(i).getFileName())).setCallback(new FutureCallback<File>() {

                    @Override
                    public void onCompleted(Exception exc, File file) {
                        // The sticker is counted whether exc is null or not.
                        if (StickerGridAdapter.this.mode == 1 && countedStickers.add(items.get(i).getFileName())) {
                            loadedCount++;
                            // loadedCount is never reset; it counts each sticker once for the
                            // adapter's lifetime.
                            if (loadedCount >= items.size()) {
                                StickerPackDetailActivity.downloadComplete = true;
                            }
                        }
                    }
                });
            }
        } catch (Exception exception) {
            // If decoding or starting the requests fails, the callback is never registered, so
            // that sticker is not counted.
            exception.printStackTrace();
        }
    }
}

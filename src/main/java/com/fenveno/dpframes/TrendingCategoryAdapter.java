/*
 * Binds Models.Category items to square trending cards with the same flow as CategoryAdapter. It
 * inflates cards_layout_category_trending and attaches
 * PackageSelectionActivity.specialPackageClickListener to each card. A thumbnail comes from a
 * cached file in Global.accountFolder when that file is at least 1 KB. Otherwise the encoded URL
 * is decoded, the image is shown from the network and a copy is written to the same file for later
 * binds.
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

public class TrendingCategoryAdapter extends RecyclerView.Adapter<TrendingCategoryAdapter.TrendingCategoryViewHolder> {
    private ArrayList<Models.Category> items;
    Context context;
    int itemSize;

    public static class TrendingCategoryViewHolder extends RecyclerView.ViewHolder {
        TextView idView;
        ImageView imageView;
        RelativeLayout container;
        TextView titleView;

        public TrendingCategoryViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.txt_category_name);
            this.idView = (TextView) view.findViewById(R.id.txt_category_id);
            this.imageView = (ImageView) view.findViewById(R.id.img_category);
            this.container = (RelativeLayout) view.findViewById(R.id.rrCategory);
        }
    }

    public TrendingCategoryAdapter(ArrayList<Models.Category> list, Context context, int itemSize) {
        this.items = list;
        this.context = context;
        this.itemSize = itemSize;
    }

    @Override
    public void onBindViewHolder(@NonNull TrendingCategoryViewHolder trendingCategoryViewHolder, int i) {
        TextView textView = trendingCategoryViewHolder.titleView;
        TextView idView = trendingCategoryViewHolder.idView;
        ImageView imageView = trendingCategoryViewHolder.imageView;
        RelativeLayout relativeLayout = trendingCategoryViewHolder.container;
        textView.setText(this.items.get(i).getName());
        textView.setTag(this.items.get(i).getTag());
        // The id is kept only as a tag; the id view gets no text here.
        idView.setTag(this.items.get(i).getId());
        imageView.setContentDescription(this.items.get(i).getName());
        // The container is made itemSize pixels on both sides, and requestLayout applies the
        // change to a recycled view.
        relativeLayout.getLayoutParams().height = this.itemSize;
        relativeLayout.getLayoutParams().width = this.itemSize;
        relativeLayout.requestLayout();
        File file = new File(Global.accountFolder, this.items.get(i).getFileName());
        if (!file.exists()) {
            loadThumbnail(i, imageView);
        } else if (Integer.parseInt(String.valueOf(file.length() / 1024)) == 0) {
            loadThumbnail(i, imageView);
        } else {
            Ion.with(imageView).placeholder(R.drawable.icon_preview).error(R.drawable.icon_error).load(Global.accountFolder+"/"+this.items.get(i).getFileName());
        }
    }

    @Override

        public TrendingCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View cardView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cards_layout_category_trending, viewGroup, false);
            cardView.setOnClickListener(PackageSelectionActivity.specialPackageClickListener);

            return new TrendingCategoryViewHolder(cardView);
        }


    @Override
    public int getItemCount() {
        // The list given to the constructor must not be null.
        return this.items.size();
    }

    private void loadThumbnail(int i, ImageView imageView) {
        try {
            String encUrl = this.items.get(i).getEncodedUrl();
            String decrypt_url = new String(Global.cipher.decrypt(encUrl));
            // The decoded path is trimmed and appended to Global.baseUrl and Global.folderName.
            String full_url = Global.baseUrl + Global.folderName + decrypt_url.trim();
            Ion.with(imageView).placeholder(R.drawable.icon_preview).error(R.drawable.icon_error).load(full_url);
            // This second request only writes the cache file. Both requests are asynchronous, so
            // the catch below sees only errors from decoding and starting them.
            Ion.with(this.context).load(full_url).write(new File(Global.accountFolder + "/" + this.items.get(i).getFileName()));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}

/*
 * Binds Models.Category items to square cards in a RecyclerView. Each thumbnail comes from a
 * cached file in Global.accountFolder when one is present. If that file is missing or under 1 KB,
 * the item's encoded URL is passed through Global.cipher.decrypt, the image is shown from the
 * network and a copy is written to the cache file. Every card gets the shared
 * PackageSelectionActivity.otherPackageClickListener, and each item's tag and id are kept as view
 * tags.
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

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    private ArrayList<Models.Category> items;
    Context context;
    int itemSize;

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView idView;
        ImageView imageView;
        RelativeLayout container;
        TextView titleView;

        public CategoryViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.txt_category_name);
            this.idView = (TextView) view.findViewById(R.id.txt_category_id);
            this.imageView = (ImageView) view.findViewById(R.id.img_category);
            this.container = (RelativeLayout) view.findViewById(R.id.rrCategory);
        }
    }

    public CategoryAdapter(ArrayList<Models.Category> list, Context context, int itemSize) {
        this.items = list;
        this.context = context;
        this.itemSize = itemSize;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder categoryViewHolder, int i) {
        TextView textView = categoryViewHolder.titleView;

        TextView idView = categoryViewHolder.idView;
        ImageView imageView = categoryViewHolder.imageView;
        RelativeLayout relativeLayout = categoryViewHolder.container;
        textView.setText(this.items.get(i).getName());
        textView.setTag(this.items.get(i).getTag());
        // The id is stored only as a tag; no text is set on this view here.
        idView.setTag(this.items.get(i).getId());
        imageView.setContentDescription(this.items.get(i).getName());
        // Both sides get itemSize pixels, so every card is square. requestLayout makes the changed
        // params take effect on a recycled view.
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

        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View cardView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cards_layout_category, viewGroup, false);
            cardView.setOnClickListener(PackageSelectionActivity.otherPackageClickListener);

            return new CategoryViewHolder(cardView);
        }


    @Override
    public int getItemCount() {
        // The list passed to the constructor must not be null, because it is dereferenced here.
        return this.items.size();
    }

    private void loadThumbnail(int i, ImageView imageView) {

        try {
            String encUrl = this.items.get(i).getEncodedUrl();
            String decrypt_url = new String(Global.cipher.decrypt(encUrl));
            // The decoded path is trimmed of surrounding whitespace and appended to Global.baseUrl
            // and Global.folderName.
            String full_url = Global.baseUrl + Global.folderName + decrypt_url.trim();
            Ion.with(imageView).placeholder(R.drawable.icon_preview).error(R.drawable.icon_error).load(full_url);
            // This second request only writes the cache file, so later binds take the local branch
            // once the file reaches 1 KB.
            Ion.with(this.context).load(full_url).write(new File(Global.accountFolder + "/" + this.items.get(i).getFileName()));
        } catch (Exception exception) {
            // Both loads are asynchronous, so this catch only sees errors raised while decoding or
            // starting them. Those errors are printed and swallowed.
            exception.printStackTrace();
        }
    }
}

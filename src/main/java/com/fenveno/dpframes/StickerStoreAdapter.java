/*
 * Binds the sticker packs in the static StickerStoreActivity.stickerPacks list to store cards.
 * Each card shows a name, a sticker count, a badge and a square thumbnail. The adapter keeps no
 * list of its own, so getItemCount and every bind read that shared list. With mode 1, the badge
 * marks packs that the install check reports, and the thumbnail uses the secondary file name and
 * encoded URL; otherwise the badge marks downloaded packs and the primary ones are used.
 * Thumbnails are cached in Global.accountFolder, and each card gets
 * StickerStoreActivity.packClickListener.
 */
package com.fenveno.dpframes;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fenveno.dpframes.StickerUtils.PackInstallChecker;
import com.koushikdutta.ion.Ion;

import java.io.File;

public class StickerStoreAdapter extends RecyclerView.Adapter<StickerStoreAdapter.StickerStoreViewHolder> {
    Context context;
    int itemSize;
    /**
     * 1 selects the installed-pack view; any other value gives the download view.
     */
    int mode;

    public static class StickerStoreViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView idView;
        ImageView imageView;
        TextView badgeView;
        TextView totalView;
        TextView titleView;

        public StickerStoreViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.txt_category_name);
            this.idView = (TextView) view.findViewById(R.id.txt_category_id);
            this.badgeView = (TextView) view.findViewById(R.id.txt_download_badge);
            this.totalView = (TextView) view.findViewById(R.id.txt_category_total);
            this.imageView = (ImageView) view.findViewById(R.id.img_category);
            this.cardView = (CardView) view.findViewById(R.id.llCategoryCards);
        }
    }

    public StickerStoreAdapter(Context context, int itemSize, int mode) {
        this.context = context;
        this.itemSize = itemSize;
        this.mode = mode;
    }

    @Override
    public void onBindViewHolder(@NonNull StickerStoreViewHolder viewHolder, int i) {
        String fileName;
        TextView titleView = viewHolder.titleView;
        TextView idView = viewHolder.idView;
        TextView totalView = viewHolder.totalView;
        TextView badgeView = viewHolder.badgeView;
        ImageView imageView = viewHolder.imageView;
        CardView cardView = viewHolder.cardView;
        // Example: a pack with 30 stickers shows 30, a space, then the total_sticker string.
        // String.format formats the number in the default locale.
        totalView.setText(String.format("%d %s", StickerStoreActivity.stickerPacks.get(i).getStickerCount(), this.context.getResources().getString(R.string.total_sticker)));
        titleView.setText(StickerStoreActivity.stickerPacks.get(i).getName());
        // The package name and id go into tags, so they stay with the card without being
        // displayed.
        titleView.setTag(StickerStoreActivity.stickerPacks.get(i).getPackageName());
        idView.setTag(StickerStoreActivity.stickerPacks.get(i).getId());
        imageView.setContentDescription(StickerStoreActivity.stickerPacks.get(i).getName());
        // The badge shows pack state.
        if (this.mode == 1) {
            // PackInstallChecker is only called on API 19 and higher. On older versions the
            // badge's visibility is not set here in mode 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (PackInstallChecker.isPackInstalled(this.context, String.valueOf(StickerStoreActivity.stickerPacks.get(i).getId()))) {
                    badgeView.setVisibility(View.VISIBLE);
                } else {
                    badgeView.setVisibility(View.GONE);
                }
            }
        } else if (StickerStoreActivity.stickerPacks.get(i).isDownloaded()) {
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }
        // The card gets itemSize as its width only, and the image is made itemSize pixels square.
        cardView.getLayoutParams().width = this.itemSize;
        cardView.requestLayout();
        imageView.getLayoutParams().height = this.itemSize;
        imageView.getLayoutParams().width = this.itemSize;
        imageView.requestLayout();
        if (this.mode == 1) {
            fileName = StickerStoreActivity.stickerPacks.get(i).getSecondaryFileName();
        } else {
            fileName = StickerStoreActivity.stickerPacks.get(i).getFileName();
        }
        // A pack with no file name for the current mode gets no image load, so the view keeps
        // whatever it already shows.
        if (fileName != null) {
            File file = new File(Global.accountFolder, fileName);
            if (!file.exists()) {
                loadThumbnail(i, imageView);
            } else if (Integer.parseInt(String.valueOf(file.length() / 1024)) == 0) {
                loadThumbnail(i, imageView);
            } else {
                Ion.with(imageView).placeholder(R.drawable.icon_preview).error(R.drawable.icon_error).load(Global.accountFolder + "/" + fileName);
            }
        }
    }

    @Override
    public @NonNull StickerStoreViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View cardView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cards_layout_stickerpack_store, viewGroup, false);
        cardView.setOnClickListener(StickerStoreActivity.packClickListener);
        return new StickerStoreViewHolder(cardView);
    }

    @Override
    public int getItemCount() {
        return StickerStoreActivity.stickerPacks.size();
    }

    /**
     * Picks the file name and encoded URL for the current mode the same way onBindViewHolder picks
     * the file name. The downloaded copy therefore lands where the next bind looks for it.
     */
    private void loadThumbnail(int i, ImageView imageView) {
        try {
            String fileName, encUrl;
            if (this.mode == 1) {
                fileName = StickerStoreActivity.stickerPacks.get(i).getSecondaryFileName();
                encUrl = StickerStoreActivity.stickerPacks.get(i).getSecondaryEncodedUrl();
            } else {
                fileName = StickerStoreActivity.stickerPacks.get(i).getFileName();
                encUrl = StickerStoreActivity.stickerPacks.get(i).getEncodedUrl();
            }
            if (fileName != null) {
                String decrypt_url = new String(Global.cipher.decrypt(encUrl));
                String full_url = Global.baseUrl + Global.folderName + decrypt_url.trim();
                Ion.with(imageView).placeholder(R.drawable.icon_preview).error(R.drawable.icon_error).load(full_url);
                // Both loads are asynchronous, so the catch below only sees errors raised while
                // decoding or starting them.
                Ion.with(this.context).load(full_url).write(new File(Global.accountFolder + "/" + fileName));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}

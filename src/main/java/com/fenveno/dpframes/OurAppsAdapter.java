/*
 * Shows promoted apps as cards with a name and a square image. The image loads straight from each
 * item's image URL, with no disk cache. Tapping the image opens the item's link with an
 * ACTION_VIEW intent. The link is stored as the title view's tag while binding and read back on
 * click.
 */
package com.fenveno.dpframes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class OurAppsAdapter extends RecyclerView.Adapter<OurAppsAdapter.OurAppsViewHolder> {
    private ArrayList<Models.AppPromo> items;
    Context context;
    int itemSize;

    public static class OurAppsViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView imageView;
        TextView titleView;

        public OurAppsViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.txt_category_name);
            this.imageView = (ImageView) view.findViewById(R.id.img_frame_type);
            this.cardView = (CardView) view.findViewById(R.id.llCategoryCards);
        }
    }

    public OurAppsAdapter(ArrayList<Models.AppPromo> list, Context context, int itemSize) {
        this.items = list;
        this.context = context;
        this.itemSize = itemSize;
    }

    @Override
    public void onBindViewHolder(@NonNull OurAppsViewHolder holder, int position) {
        holder.titleView.setText(this.items.get(position).getName());
        // The click handler reads the link from this tag rather than from items. A recycled holder
        // therefore always opens the link of the item it is bound to now.
        holder.titleView.setTag(this.items.get(position).getLink());
        // The card is sized in width only, so its height follows its content; the image is made
        // itemSize pixels square.
        holder.cardView.getLayoutParams().width = this.itemSize;
        holder.cardView.requestLayout();
        holder.imageView.getLayoutParams().width = this.itemSize;
        holder.imageView.getLayoutParams().height = this.itemSize;
        holder.imageView.requestLayout();
        Ion.with(holder.imageView).placeholder(R.drawable.icon_preview).error(R.drawable.icon_error).load(this.items.get(position).getImageUrl());
        // Every bind replaces the previous listener with a new one that captures the holder, not
        // the position.
        holder.imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String link = holder.titleView.getTag().toString();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(link));
                    // NEW_TASK is needed when the context is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    OurAppsAdapter.this.context.startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    activityNotFoundException.printStackTrace();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    @Override
    @NonNull
    public OurAppsAdapter.OurAppsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new OurAppsAdapter.OurAppsViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cards_layout_our_apps, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}

/*
 * Feeds a grid of image files whose paths are kept in the static ViewFilesActivity.filePaths list,
 * so every instance shares and edits the same list.
 */
package com.fenveno.dpframes;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;

public class FileGridAdapter extends BaseAdapter {
    private final LayoutInflater inflater;

    public FileGridAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * clear and addFile change the list without notifying the grid, so the caller must call
     * notifyDataSetChanged afterwards.
     */
    void clear() {
        ViewFilesActivity.filePaths.clear();
    }

    void addFile(String path) {
        ViewFilesActivity.filePaths.add(path);
    }

    @Override
    public int getCount() {
        return ViewFilesActivity.filePaths.size();
    }

    @Override
    public String getItem(int i) {
        return ViewFilesActivity.filePaths.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = this.inflater.inflate(R.layout.grid_item, viewGroup, false);
            // The ImageView is cached as a keyed tag on the row. findViewById therefore runs once
            // per inflated view, and recycled views reuse the cached reference.
            view.setTag(R.id.picture, view.findViewById(R.id.picture));
        }
        ((ImageView) view.getTag(R.id.picture)).setImageURI(Uri.fromFile(new File(getItem(i))));
        return view;
    }
}

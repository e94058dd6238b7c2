/*
 * Fills a grid with one cell per label, each showing that label and the drawable at the same index
 * of a parallel image-id array. The cell count comes from the label array, so the image array must
 * be at least as long.
 */
package com.talretra.cleanerforviber;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomGridViewActivity extends BaseAdapter {
    private Context mContext;
    private final String[] gridViewString;
    private final int[] gridViewImageId;


    public CustomGridViewActivity(Context context, String[] gridViewString, int[] gridViewImageId) {
        mContext = context;
        this.gridViewImageId = gridViewImageId;
        this.gridViewString = gridViewString;

    }

    @Override
    public int getCount() {
        return gridViewString.length;
    }

    @Override
    public Object getItem(int i) {
        // Every cell reports id 0 and getItem gives null, so click handlers must rely on the
        // position alone.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridViewAndroid;
        // Text, image and animation are set when a row is newly inflated. A recycled view gets the
        // label and image of its new position.
        if (view == null) {
            // A null parent means the root's layout attributes from the XML are not applied
            // against the grid.
            gridViewAndroid = layoutInflater.inflate(R.layout.gridview_layout, null);

            TextView textViewAndroid = gridViewAndroid.findViewById(R.id.android_gridview_text);
            ImageView imageViewAndroid = gridViewAndroid.findViewById(R.id.android_gridview_image);

            textViewAndroid.setText(gridViewString[i]);
            imageViewAndroid.setImageResource(gridViewImageId[i]);
            // After a 4000 ms delay, scaleX goes from its default 1 to 1 - 2 = -1, mirroring the
            // image, while it turns 360 degrees about X; the later setDuration(800) replaces 1000
            // for both.
            imageViewAndroid.animate().setStartDelay(4000).scaleXBy(-2).setDuration(1000).rotationXBy(360).setDuration(800);

        } else {
            gridViewAndroid = view;
            ((TextView) gridViewAndroid.findViewById(R.id.android_gridview_text)).setText(gridViewString[i]);
            ((ImageView) gridViewAndroid.findViewById(R.id.android_gridview_image)).setImageResource(gridViewImageId[i]);
        }

        return gridViewAndroid;
    }
}

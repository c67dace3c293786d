/*
 * Shows a list of page bitmaps as one ImageView per row, reusing the recycled view the list hands
 * back instead of building a new one.
 */
package daltatix.physicssolution;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<Bitmap> {

    public CustomAdapter(Context context, ArrayList<Bitmap> pages) {
        super(context, 0, pages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because this adapter only ever returns ImageViews, so any view the list
        // recycles to it is one.
        ImageView imageView = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
        imageView.setImageBitmap(getItem(position));
        return imageView;
    }
}

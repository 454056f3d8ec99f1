/*
 * Supplies square image cells for a grid, one for each path string in the list it is given. Each
 * cell is half the screen width minus 15 pixels on both sides, and Glide loads the path into a
 * center-cropped ImageView.
 */
package belretia.touchtoremoveobjectsautotoucheraser.Activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import belretia.touchtoremoveobjectsautotoucheraser.R;

public class ROBWANNR_WorkAdapter extends BaseAdapter {


    Context context;
    int width;
    ArrayList<String> arrayList;
    public ROBWANNR_WorkAdapter(Context context,ArrayList<String> arrayList) {
        this.context = context;
        this.arrayList=arrayList;
        // width is computed once at construction: a 1080 px screen gives 540, so each cell is
        // 525x525.
        width = context.getResources().getDisplayMetrics().widthPixels / 2;
    }
    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the path string.
        return position;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View vi;

        if (convertView == null) {

            convertView = mInflater.inflate(
                    R.layout.workrow_image, null);
        }

        // a fresh row is inflated for every position
        vi = mInflater.inflate(
                R.layout.workrow_image, null);

        // AbsListView.LayoutParams sets the row size for the list or grid that hosts these rows.
        vi.setLayoutParams(new AbsListView.LayoutParams(
                width - 15,
                width - 15));

        ImageView imageView = vi.findViewById(
                R.id.gridImage);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Glide loads the path asynchronously, so the cell may show empty until the image arrives.
        Glide.with(context).load(arrayList.get(position)).into(imageView);

        return vi;

    }

    private class ViewHolder {
        ImageView imageView;
    }
}

/*
 * Feeds a fixed string array to a dropdown and gives each row a background shape chosen by where
 * the row sits. The first row gets a top shape, the last row a bottom shape, and any row between
 * them a center shape.
 */
package app.adapter;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.modsforminecraft.mcpeaddons.R;

public class SpinnerAdapter extends BaseAdapter {
    private String[] items;
    public SpinnerAdapter(String[] items){
        this.items = items;
    }
    @Override
    public int getCount() {
        // A null array gives zero rows.
        return items != null ? items.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is offered; only a fresh row is inflated.
        if (convertView == null){
            convertView = View.inflate(parent.getContext(), R.layout.item_dropbox,null);
        }
        String s = items[position];
        TextView tv = convertView.findViewById(R.id.tvName);
        tv.setText(s);
        Log.d("SpinnerAdapter", "getView: "+position);
        // The background is set on every call because a reused row may still carry another
        // position's shape. With three items, positions 0, 1 and 2 get top, center and bottom. A
        // single item gets the top shape because position 0 is tested first.
        if (position == 0){
            tv.setBackground(convertView.getResources().getDrawable(R.drawable.ic_spinner_item_top));
        }else if (position == items.length-1){
            tv.setBackground(convertView.getResources().getDrawable(R.drawable.ic_spinner_item_bottom));
        }else {
            tv.setBackground(convertView.getResources().getDrawable(R.drawable.ic_spinner_item_center));
        }
        return convertView;
    }
}

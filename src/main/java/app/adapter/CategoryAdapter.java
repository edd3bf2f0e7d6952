/*
 * Shows category labels as buttons in a RecyclerView and keeps one of them highlighted. The
 * adapter holds the selected index, and every holder reads and writes it. A tap on a row's button,
 * or on the row itself, stores that row's adapter position. It then reports the position to the
 * listener and redraws every row, so that bind can recolour each one against the new index.
 */
package app.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.modsforminecraft.mcpeaddons.R;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    /**
     * Receives the position of the tapped row; setSelectedPosition changes the highlight without
     * calling it.
     */
    public interface OnItemSelectListener{
        void onItemSelected(int position);
    }
    private List<String> items;
    private OnItemSelectListener listener;

    /**
     * Starts at 0, so the first category shows as selected before any tap.
     */
    private int selectedPosition = 0;
    public CategoryAdapter(List<String> items, OnItemSelectListener listener){
        this.items = items;
        this.listener = listener;
    }
    public void setSelectedPosition(int position){
        // The full refresh rebinds every row, so both the old and the new selected row redraw.
        selectedPosition = position;
        notifyDataSetChanged();
    }
    @Override
    public void onBindViewHolder(CategoryAdapter.CategoryViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of a NullPointerException.
        return items != null ? items.size() : 0;
    }

    @Override
    public CategoryAdapter.CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing false lets the RecyclerView attach the row itself while the row still takes its
        // layout params from parent.
        return new CategoryViewHolder(inflater.inflate(R.layout.item_category, parent, false));
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        private Button button;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.btnName);
            button.setOnClickListener(v ->{
                // Read at tap time rather than stored at creation, because a holder is reused for
                // other positions as the list scrolls.
                selectedPosition = getAdapterPosition();
                listener.onItemSelected(selectedPosition);
                // Rebinds all rows; refreshing only the tapped row would leave the previously
                // selected row still highlighted.
                notifyDataSetChanged();
                Log.d("ViewHolder", "ViewHolder-button: "+selectedPosition);
            });
            itemView.setOnClickListener(v -> {
                selectedPosition = getAdapterPosition();
                listener.onItemSelected(selectedPosition);
                notifyDataSetChanged();
                Log.d("ViewHolder", "ViewHolder: "+selectedPosition);
            });
        }

        public void bind(String s) {
            button.setText(s);
            // For example, with selectedPosition 2 only the row at position 2 is selected and gets
            // text_selected; every other row gets white text.
            boolean isSelected = selectedPosition == getAdapterPosition();
            button.setSelected(isSelected);
            button.setTextColor(isSelected ? itemView.getResources().getColor(R.color.text_selected) : itemView.getResources().getColor(R.color.white));
        }
    }
}

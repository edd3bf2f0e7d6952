/*
 * Shows tutorial steps in a RecyclerView, each row holding a title, a description and a step
 * image. onCreateViewHolder inflates a row, and its holder looks up the three views once.
 * onBindViewHolder then hands the item at a position to bind, which fills those views in.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dradevik.mcpeaddons.model.TutorialItem;
import com.modsforminecraft.mcpeaddons.R;

import java.util.List;

public class TutorialAdapter extends RecyclerView.Adapter<TutorialAdapter.TutorialViewHolder> {
    private List<TutorialItem> tutorials;
    public TutorialAdapter(List<TutorialItem> items){
        this.tutorials = items;
    }

    @Override
    public void onBindViewHolder(TutorialViewHolder holder, int position) {
        holder.bind(tutorials.get(position));
    }

    @Override
    public TutorialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing false leaves attaching the row to the RecyclerView, while the row still takes
        // its layout params from parent.
        return new TutorialViewHolder(inflater.inflate(R.layout.item_tutorial, parent,false));
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of a NullPointerException.
        return tutorials != null ? tutorials.size() : 0;
    }

    public class TutorialViewHolder extends RecyclerView.ViewHolder{
        private TextView titleView, descriptionView;
        private ImageView stepsImage;
        public TutorialViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvTitle);
            descriptionView = itemView.findViewById(R.id.tvDescription);
            // Looked up once per holder, so binding a reused row needs no further view searches.
            stepsImage = itemView.findViewById(R.id.imgSteps);
        }
        public void bind(TutorialItem item){
            // Glide loads the image off the main thread and replaces any earlier request aimed at
            // the same ImageView. That way a reused row does not end up showing the previous
            // item's picture.
            Glide.with(itemView.getContext()).load(item.getImage()).into(stepsImage);
            titleView.setText(item.getTitle());
            descriptionView.setText(item.getDescription());
        }
    }
}

/*
 * Feeds a RecyclerView with one row per Taal, showing its name, matra count, an optional tempo
 * badge and a filled or outlined star for its favorite flag. Each row has two tap targets, the
 * whole row and the star button, and both go to the same holder onClick. That method tells them
 * apart by view id and hands the Taal itself to the listener. The adapter never changes isFav; it
 * only reads getIsFav while binding, so the star shows a toggle only after the row is bound again.
 */
package com.evderio.rhythmpaid.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.evderio.rhythmpaid.R;
import com.evderio.rhythmpaid.d.Taal;

import java.util.ArrayList;

public class TaalAdapter extends RecyclerView.Adapter<TaalAdapter.TaalViewHolder> {

    TaalClickListener listener;

    /**
     * Held by reference; holder clicks index into this same list using the adapter position.
     */
    ArrayList<Taal> taals;
    Context context;

    public TaalAdapter(Context context, ArrayList<Taal> taals) {
        this.context = context;
        this.taals = taals;
    }

    @Override
    public int getItemCount() {
        return taals.size();
    }

    @Override
    public TaalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTaalViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(TaalViewHolder holder, int position) {
        bindTaal(holder, position);
    }

    public void setListener(TaalClickListener listener) {
        this.listener = listener;
    }

    public void bindTaal(TaalViewHolder holder, int position){
        Taal taal = taals.get(position);

        //optional badge if it has a secondary tempo
        if(taal.hasMultipleTempos()){
            holder.extraView.setText("Min Tempo: 7");
            holder.extraView.setVisibility(View.VISIBLE);
        } else {
            // Hiding the badge in this branch stops a recycled row from keeping a badge left over
            // from an earlier Taal.
            holder.extraView.setVisibility(View.GONE);
        }

        holder.titleView.setText(taal.getName());
        // For a matra of 16 the subtitle reads Matra: 16.
        holder.subtitleView.setText("Matra: " + taal.getMatra());

        // Both branches draw the icon in the same color and size; only the icon changes, between a
        // filled star and an outlined star.
        if(taal.getIsFav()){
            holder.favButton.setImageDrawable(
                    new IconicsDrawable(context)
                    .icon(FontAwesome.Icon.faw_star).colorRes(R.color.colorAccent).sizeRes(R.dimen._14sdp));
        } else {
            holder.favButton.setImageDrawable(
                    new IconicsDrawable(context)
                            .icon(FontAwesome.Icon.faw_star_o).colorRes(R.color.colorAccent).sizeRes(R.dimen._14sdp));
        }
    }

    public TaalViewHolder createTaalViewHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_taal, parent, false);
        return new TaalViewHolder(v, this);
    }

    public static class TaalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView titleView;
        final TextView subtitleView;
        final TextView extraView;
        final ImageButton favButton;
        final TaalAdapter adapter;

        public TaalViewHolder(View itemView, TaalAdapter adapter) {
            super(itemView);

            this.titleView = (TextView) itemView.findViewById(R.id.row_taal_title);
            this.subtitleView = (TextView) itemView.findViewById(R.id.row_taal_subtitle);
            this.extraView = (TextView) itemView.findViewById(R.id.row_taal_title_extra);
            this.favButton = (ImageButton) itemView.findViewById(R.id.row_taal_fav);

            this.adapter = adapter;

            itemView.setOnClickListener(this);
            // The star button uses the same handler as the row, so onClick has to check the view
            // id to tell a star tap from a row tap.
            favButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if(adapter.listener != null){
                if(v.getId() == R.id.row_taal_fav){
                    adapter.listener.onFavoriteToggled(adapter.taals.get(getAdapterPosition()));
                } else {
                    adapter.listener.onTaalSelected(adapter.taals.get(getAdapterPosition()));
                }

            }
        }
    }

    public interface TaalClickListener {
        void onTaalSelected(Taal taal);
        void onFavoriteToggled(Taal taal);
    }
}

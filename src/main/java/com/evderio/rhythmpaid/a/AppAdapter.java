/*
 * Feeds a RecyclerView with one row per AppInfo, showing its name, store name, icon and an action
 * label. RecyclerView calls onCreateViewHolder and onBindViewHolder, which pass the work to
 * createAppViewHolder and bindApp. Each holder keeps a reference to its adapter and reads the
 * listener only when a row is tapped. That means setListener can be called before or after the
 * rows exist, and with no listener set, taps do nothing.
 */
package com.evderio.rhythmpaid.a;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evderio.rhythmpaid.R;
import com.evderio.rhythmpaid.c.Prefs;
import com.evderio.rhythmpaid.d.AppInfo;

import java.util.List;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> {

    /**
     * Null until setListener is called; AppViewHolder reads it at click time.
     */
    AppClickListener listener;

    /**
     * This is the list passed to the constructor, held by reference, so the row count and indexes
     * follow that list directly.
     */
    List<AppInfo> apps;
    Context context;

    public AppAdapter(Context context, List<AppInfo> apps) {
        this.apps = apps;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAppViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        bindApp(holder, position);
    }

    public void setListener(AppClickListener listener) {
        this.listener = listener;
    }

    public void bindApp(AppViewHolder holder, int position){

        AppInfo app = apps.get(position);
        holder.nameView.setText(app.getName());
        holder.developerView.setText(app.getStoreName());
        // getIcon holds a drawable resource id, which is resolved here against the adapter's
        // context.
        Drawable icon = ContextCompat.getDrawable(context, app.getIcon());
        holder.iconView.setImageDrawable(icon);

        // Every branch sets actionView, so a recycled row never keeps an earlier binding's label.
        if(app.getStore() == AppInfo.STORE_ANDROID){
            // appId is looked up as a package name; if Prefs catches a NameNotFoundException, this
            // is false and the label reads Install.
            if(Prefs.isAppInstalled(context, app.getAppId())){
                holder.actionView.setText("Open");
            } else {
                holder.actionView.setText("Install");
            }
        } else {
            holder.actionView.setText("More Info");
        }
    }

    public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType){
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are built against it.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_apps, parent, false);
        // Passing the adapter lets the holder reach whichever listener is current when the row is
        // tapped.
        return new AppViewHolder(v, this);
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView nameView;
        final ImageView iconView;
        final TextView actionView;
        final TextView developerView;
        final AppAdapter adapter;

        public AppViewHolder(View itemView, AppAdapter adapter) {
            super(itemView);

            this.nameView = (TextView) itemView.findViewById(R.id.item_apps_name);
            this.iconView = (ImageView) itemView.findViewById(R.id.item_apps_image);
            this.actionView = (TextView) itemView.findViewById(R.id.item_apps_action);
            this.developerView = (TextView) itemView.findViewById(R.id.item_apps_developer);

            this.adapter = adapter;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if(adapter.listener != null){
                // Only the row index is reported, so the receiver has to look it up in the same
                // list this adapter holds.
                adapter.listener.onAppSelected(getAdapterPosition());
            }
        }
    }

    public interface AppClickListener {
        void onAppSelected(int index);
    }
}

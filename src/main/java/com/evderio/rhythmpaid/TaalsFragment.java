package com.evderio.rhythmpaid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.b.k;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ad;
import android.support.v7.widget.ae;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evderio.rhythmpaid.a.TaalAdapter;
import com.evderio.rhythmpaid.c.Prefs;
import com.evderio.rhythmpaid.d.Taal;

public class TaalsFragment extends k {

    int type;
    TaalAdapter adapter;
    
    /**
     * The type picks which activity list this tab shows, compared against
     * ChooseTaalActivity.TYPE_ALL.
     */
    public static TaalsFragment newInstance(int type) {
        TaalsFragment fragment = new TaalsFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.b(args);
        return fragment;
    }

    public void refreshList(){

        // The adapter is null until the view has been created, so calls before that are ignored.
        if(adapter != null)
            adapter.c();//list has been reloaded in activity, just refresh view now
    }

    public TaalsFragment() {
        // Required empty public constructor
    }

    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
        // Requires the arguments set by newInstance; creating the fragment through the empty
        // constructor alone leaves b() without a type.
        type = b().getInt("type");
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_taals, container, false);

        RecyclerView taalsList = (RecyclerView) view.findViewById(R.id.taals_list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(c(), LinearLayoutManager.VERTICAL, false);
        taalsList.setLayoutManager(mLayoutManager);
        taalsList.setItemAnimator(new ad());
        taalsList.a(new ae(c(), mLayoutManager.f()));

        //choose the correct list to show in each tab
        adapter = new TaalAdapter(c(), type == ChooseTaalActivity.TYPE_ALL ?
                ((ChooseTaalActivity) d()).allTaals : ((ChooseTaalActivity) d()).favTaals);
        
        adapter.setListener(new TaalAdapter.TaalClickListener() {
            @Override
            public void onTaalSelected(Taal taal) {

                Intent playIntent = new Intent(c(), PlayActivity.class);
                playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                playIntent.putExtra("taal", taal);

                a(playIntent);
            }

            @Override
            public void onFavoriteToggled(Taal taal) {

                // Stored favourites are keyed by taal name, so the name must stay stable for a
                // favourite to persist.
                if(taal.getIsFav()){
                    Prefs.removeFavTaal(c(), taal.getName());
                    taal.setIsFav(false);
                }else{
                    Prefs.addFavTaal(c(), taal.getName());
                    taal.setIsFav(true);
                }
                ((ChooseTaalActivity)d()).loadTaals();
                // The activity reloads both lists after a toggle, and this refresh redraws the
                // rows from the updated list.
                refreshList();
            }
        });

        taalsList.setAdapter(adapter);

        return view;
    }

}

package com.evderio.rhythmpaid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evderio.rhythmpaid.a.TaalAdapter;
import com.evderio.rhythmpaid.c.Prefs;
import com.evderio.rhythmpaid.d.Taal;

public class TaalsFragment extends Fragment {

    int type;
    TaalAdapter adapter;
    
    /**
     * The type picks which activity list this tab shows, compared against
     * ChooseTaalActivity.allTabIndex.
     */
    public static TaalsFragment newInstance(int type) {
        TaalsFragment fragment = new TaalsFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    public void refreshList(){

        // The adapter is null until the view has been created, so calls before that are ignored.
        if(adapter != null)
            adapter.notifyDataSetChanged();//list has been reloaded in activity, just refresh view now
    }

    public TaalsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; creating the fragment through the empty
        // constructor alone leaves getArguments() without a type.
        type = getArguments().getInt("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_taals, container, false);

        RecyclerView taalsList = (RecyclerView) view.findViewById(R.id.taals_list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        taalsList.setLayoutManager(mLayoutManager);
        taalsList.setItemAnimator(new DefaultItemAnimator());
        taalsList.addItemDecoration(new DividerItemDecoration(getContext(), mLayoutManager.getOrientation()));

        //choose the correct list to show in each tab
        adapter = new TaalAdapter(getContext(), type == ChooseTaalActivity.allTabIndex ?
                ((ChooseTaalActivity) getActivity()).taalList : ((ChooseTaalActivity) getActivity()).favouriteList);
        
        adapter.setListener(new TaalAdapter.TaalClickListener() {
            @Override
            public void onTaalSelected(Taal taal) {

                Intent playIntent = new Intent(getContext(), PlayActivity.class);
                playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                playIntent.putExtra("taal", taal);

                startActivity(playIntent);
            }

            @Override
            public void onFavoriteToggled(Taal taal) {

                // Stored favourites are keyed by taal name, so the name must stay stable for a
                // favourite to persist.
                if(taal.getIsFav()){
                    Prefs.removeFavTaal(getContext(), taal.getName());
                    taal.setIsFav(false);
                }else{
                    Prefs.addFavTaal(getContext(), taal.getName());
                    taal.setIsFav(true);
                }
                ((ChooseTaalActivity)getActivity()).refreshFavourites();
                // The activity refills its favourites list after a toggle, and this refresh redraws
                // the rows from the updated list.
                refreshList();
            }
        });

        taalsList.setAdapter(adapter);

        return view;
    }

}

/*
 * Picks a card layout for each agenda row: day headers, top-level sessions when the list has
 * microsessions, and a simple card for everything else.
 */
package me.welretor.ui.agenda;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.welretor.R;

import org.apache.commons.lang3.StringUtils;

public class MyAgendaAdapter extends NestedAgendaAdapter {


    public MyAgendaAdapter(Context context, Drawable myAgendaIcon, boolean hasMicroSessions, boolean showListTask) {
        super(context, myAgendaIcon, hasMicroSessions, showListTask);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;
        ViewHolder holder = null;

        // These are adapter view types set in getItemViewType, not the model's type constants: 0
        // is the simple card, 1 the full agenda card, 2 the date header.
        switch (viewType) {
            case AgendaViewModel.AGENDA_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_agenda_card_layout, parent, false);
                holder = new ViewHolder(view);
                break;

            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.agenda_card_layout, parent, false);
                holder = new ViewHolder(view);
                break;

            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.date_section_header_layouts, parent, false);
                holder = new ViewHolder(view);
                break;
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        AgendaViewModel agendaViewModel = mAgendaViewModels.get(position);
        int viewType = AgendaViewModel.AGENDA_TYPE;

        // DATE_TYPE is 1, so headers are remapped to 2, leaving 1 for top-level sessions. Example:
        // a session with a blank parent id in a list with microsessions gets 1; a child session
        // gets 0.
        if (agendaViewModel.type == AgendaViewModel.DATE_TYPE)
            viewType = 2;

        else if (StringUtils.isBlank(agendaViewModel.item.getParentItemId()) && mHasMicroSessions)
            viewType = 1;

        return viewType;
    }
}

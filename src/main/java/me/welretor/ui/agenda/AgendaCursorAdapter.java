/*
 * Binds each cursor row to a simple agenda card, showing only the string at column index 3 as the
 * title. tearDown detaches the cursor and closes it.
 */
package me.welretor.ui.agenda;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.welretor.R;

/**
 * Shows the sessions of a cursor over UtilCursor.IAgendaQuery.PROJECTION by name.
 */
public class AgendaCursorAdapter extends CursorAdapter {

    public AgendaCursorAdapter(Context context, Cursor cursor, int flags, boolean showListTask, Drawable myAgendaIcon) {
        super(context, cursor, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.simple_agenda_card_layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.agenda_title)).setText(cursor.getString(3));
    }

    /**
     * Closes the cursor it holds.
     */
    public void tearDown() {
        // swapCursor hands back the previous cursor without closing it, so this method closes it;
        // the adapter is left with no rows.
        Cursor cursor = swapCursor(null);
        if (cursor != null) {
            cursor.close();
        }
    }
}

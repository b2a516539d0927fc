/*
 * Stand-in for io.realm.RealmRecyclerViewAdapter from Realm's Android adapters (see Realm.java):
 * a RecyclerView adapter over live results that, with autoUpdate, redraws after every commit
 * while it is attached to a RecyclerView.
 */
package io.realm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmObject, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {

    private final OrderedRealmCollection<T> data;
    private final boolean autoUpdate;
    private final Runnable redraw = this::notifyDataSetChanged;

    /** Each commit redraws the whole list, so updateOnModification changes nothing here. */
    public RealmRecyclerViewAdapter(@Nullable OrderedRealmCollection<T> data, boolean autoUpdate,
                                    boolean updateOnModification) {
        this.data = data;
        this.autoUpdate = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        if (autoUpdate) {
            Realm.changeListeners.add(redraw);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        Realm.changeListeners.remove(redraw);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    @Nullable
    public OrderedRealmCollection<T> getData() {
        return data;
    }
}

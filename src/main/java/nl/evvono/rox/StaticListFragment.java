/*
 * Shows a vertical RecyclerView whose adapter produces a single AppInfoCard row. The card is built
 * in onCreateViewHolder and given no data in onBindViewHolder, so whatever it displays comes from
 * AppInfoCard itself.
 */
package nl.evvono.rox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import nl.evvono.rox.list_items.AppInfoCard;

public class StaticListFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_static_list, container, false);

        initList(rootView.findViewById(R.id.recycler_view));

        return rootView;
    }

    private void initList(final RecyclerView list) {
        list.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        list.setAdapter(new Adapter());
    }


    /**
     * The item count is fixed at 1, so exactly one holder is created and bound, at position 0.
     */
    private static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            return new AppInfoCard(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }

}

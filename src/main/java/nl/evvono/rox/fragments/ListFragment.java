/*
 * Base for fragments that show a swipe-to-refresh list backed by an adapter supplied at
 * construction. Pulling down shows the spinner and calls the subclass's onRefresh. The subclass
 * calls onLoadingFinished when its data arrives; this stops the spinner and, on the first load,
 * swaps the progress view for the list. showError surfaces messages as a short toast.
 */
package nl.evvono.rox.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import nl.evvono.rox.R;

abstract class ListFragment<AdapterT extends RecyclerView.Adapter> extends Fragment {
    /**
     * Passed in by the subclass constructor, so it outlives view recreation and is reattached to
     * each new RecyclerView.
     */
    final AdapterT mAdapter;
    private View mProgressView;
    private SwipeRefreshLayout mSwipeRefresh;

    ListFragment(AdapterT adapter) {
        mAdapter = adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        mSwipeRefresh = view.findViewById(R.id.swipe_refresh);
        mProgressView = view.findViewById(R.id.progress);
        mSwipeRefresh.setColorSchemeResources(R.color.accent, R.color.primary);
        mSwipeRefresh.setOnRefreshListener(() -> {
            mSwipeRefresh.setRefreshing(true);
            onRefresh();
        });

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

        return view;
    }

    /**
     * Must be called after onCreateView, since mProgressView is used without a null check. The
     * progress view is swapped out only once, because it stays gone afterward and the visibility
     * test then fails.
     */
    final void onLoadingFinished() {
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(false);
        }

        if (mProgressView.getVisibility() == View.VISIBLE) {
            mProgressView.setVisibility(View.GONE);
            mSwipeRefresh.setVisibility(View.VISIBLE);
        }
    }

    final void showError(String message) {
        // No toast is shown while the fragment is detached from a context.
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    abstract void onRefresh();
}

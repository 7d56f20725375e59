/*
 * Inflates the apps layout and starts an AppLoadTask for MainActivity, cancelling the task when
 * the fragment is destroyed. onViewCreated registers the fragment with MainActivity and stores the
 * list, progress bar and loading text in public fields that other classes can reach. startLoading
 * must run while an activity is attached, because the task is built from getActivity() cast to
 * MainActivity.
 */
package com.ixdarel.applock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.task.AppLoadTask;
import com.d.TaskCanceller;
import com.ixdarel.model.AppInfo;
import com.ixdarel.adapter.AppListAdapter;

import java.util.ArrayList;

public class AppLoadFragment extends Fragment {

    /**
     * Public and never written by this class after it is created.
     */
    public ArrayList<AppInfo> apps = new ArrayList<>();
    public AppListAdapter adapter;
    public ListView listView;
    public ProgressBar progressBar;
    public TextView loadingText;

    private AppLoadTask loader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.apps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an activity the fragment is not registered and the view fields stay null.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).registerFragment(this);
            listView = (ListView) view.findViewById(R.id.listView);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            loadingText = (TextView) view.findViewById(R.id.loading);
        }
    }

    public void startLoading() {
        // Each call makes a new task; only the latest is kept in loader, so an earlier one is no
        // longer cancelled in onDestroy().
        this.loader = new AppLoadTask((MainActivity) getActivity());
        this.loader.execute();
    }

    @Override
    public void onDestroy() {
        // Stops a running load before the superclass's onDestroy() runs.
        TaskCanceller.cancelTask(this.loader);
        super.onDestroy();
    }
}

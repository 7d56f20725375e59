package com.ixdarel.applock;

import android.os.Bundle;
import android.support.v4.app.g;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.task.AppLoadTask;
import com.d.TaskCanceller;
import com.ixdarel.apps.AppInfo;
import com.ixdarel.apps.AppListAdapter;

import java.util.ArrayList;

/**
 * Holds the app list views while AppLoadTask loads. It registers with MainActivity so the activity
 * can reach these public fields.
 */
public class AppLoadFragment extends g {

    public ArrayList<AppInfo> apps = new ArrayList();
    public AppListAdapter adapter;
    public ListView appList;
    public ProgressBar progressBar;
    public TextView loadingText;

    private AppLoadTask loader;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.apps, container, false);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        if (d() != null) {
            ((MainActivity) d()).registerFragment(this);
            appList = (ListView) view.findViewById(R.id.listView);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            loadingText = (TextView) view.findViewById(R.id.loading);
        }
    }

    public void startLoading() {
        // Each call makes a new task; only the latest is kept in loader, so an earlier one is no
        // longer cancelled in q().
        this.loader = new AppLoadTask((MainActivity) d());
        this.loader.execute(new Void[0]);
    }

    @Override
    public void q() {
        // Stops a running load before the superclass's q() runs.
        TaskCanceller.cancelTask(this.loader);
        super.q();
    }
}

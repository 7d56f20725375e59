/*
 * Shows the app list in a list view and flips an app's lock state when its row is tapped.
 * onViewCreated wires the views and the ProtectionManager and registers the fragment with
 * MainActivity. appList is public, so its contents come from outside this class. setupList
 * attaches an AppListAdapter over that list, installs the tap handler and hides the loading
 * indicators. A tap changes the AppInfo in place, persists the change through ProtectionManager,
 * animates the row's lock icon and refreshes the adapter.
 */
package com.ixdarel.applock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdarel.model.AppInfo;
import com.ixdarel.adapter.AppListAdapter;

import java.util.ArrayList;

/**
 * Lists appList with one lock toggle per row. setupList uses listView, progressBar, loadingView,
 * activity and lockManager, which are set only when getActivity() is non-null in onViewCreated, so it must
 * run after that.
 */
public class AppListFragment extends Fragment {

    /**
     * The adapter keeps the list object it was given in setupList, but the click handler reads
     * this field on each tap, so replacing the field after setupList makes the two disagree.
     */
    public ArrayList<AppInfo> appList = new ArrayList<>();
    public AppListAdapter adapter;
    private ListView listView;
    private ProgressBar progressBar;
    private TextView loadingView;
    private ProtectionManager lockManager;

    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.apps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no attached activity every view field and lockManager stay null, and a later
        // setupList call would fail on them.
        if (getActivity() != null) {
            this.lockManager = new ProtectionManager(getActivity());
            activity = (MainActivity)getActivity();
            activity.registerFragment(this);

            listView = (ListView)view.findViewById(R.id.listView);
            progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
            loadingView = (TextView)view.findViewById(R.id.loading);

            // Replaces any list set before the view was created, so items added earlier are
            // dropped.
            appList = new ArrayList<>();
        }

    }

    public void setupList() {
        this.adapter = new AppListAdapter(activity, appList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is used directly as an index into appList, so rows must map one to one
                // onto list items.
                final AppInfo app = appList.get(position);
                if (app.isLocked()) {
                    app.setLocked(false);
                    // Unlocking also sets the "isNotAllLocked" preference to true and refreshes
                    // the lock-all buttons in the header, since at least one app is now unlocked;
                    // commit() writes synchronously on the UI thread.
                    lockManager.setPackageLocked(activity, app.getPackageName(), appList, false);
                    ProtectionManager.prefsEditor.putBoolean("isNotAllLocked", true).commit();
                    ProtectionManager.updateLockAllButtons((ViewGroup)activity.header.getView());
                } else {
                    app.setLocked(true);
                    // Locking leaves "isNotAllLocked" and the header buttons alone; only the
                    // unlock branch touches them.
                    lockManager.setPackageLocked(activity, app.getPackageName(), appList, true);
                }

                View lockImageView = view.findViewById(R.id.lockUnlockImage);
                // The tapped row may not contain the lock image, and then the animation is
                // skipped.
                if (lockImageView != null) {
                    lockManager.animateButton(activity, lockImageView);
                }

                // Redraws the rows so the new lock state shows.
                adapter.notifyDataSetChanged();
                // Locking the uninstall entry shows a hint dialog
                if (app.isLocked() && app.getAppName().equalsIgnoreCase(activity.getString(R.string.uninstall_lock))) {
                    // The dialog is themed through a ContextThemeWrapper, and its OK button only
                    // dismisses it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_Dim));
                    builder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(activity.getString(R.string.uninstall_lock_hint)).setPositiveButton(activity.getString(R.string.common_dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    // getWindow() can return null, so the custom window animation is set only when
                    // a window exists.
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
                    }

                    dialog.show();
                }

            }
        });
        // The indicators are hidden once the list is wired, even when appList is empty.
        progressBar.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }
}

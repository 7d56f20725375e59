/*
 * Inflates the header layout, routes clicks on both Lock all and Unlock all to a single handler,
 * and has ProtectionManager show whichever button fits the current lock state.
 */
package com.ixdarel.applock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.task.LockAllTask;

/**
 * The main screen's header with the lock-all and unlock-all buttons.
 */
public class HeaderFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.header, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.lockAll).setOnClickListener(this);
        view.findViewById(R.id.unlockAll).setOnClickListener(this);
        ProtectionManager.updateLockAllButtons((ViewGroup) view);
    }

    @Override
    public void onClick(View v) {
        // Both buttons start the same LockAllTask without saying which one was clicked; the cast
        // requires the host activity to be MainActivity.
        new LockAllTask((MainActivity) getActivity()).execute();
    }
}

/*
 * Abstract base fragment for the app's screens. It keeps the Bluetooth service handed over through
 * onBtServiceConnected, walks its layout to hook buttons, switches, check boxes and radio groups
 * to itself, and sends every one of those events to the subclass's single onClick. Each resume
 * calls updateUI. GATT and MBP updates are ignored unless a subclass overrides them.
 */
package com.draverel.ugi1config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class ViewContainer extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, BluetoothFragmentInterface {
	private static final String TAG = ViewContainer.class.getSimpleName();
	protected BTService mBTService;

	protected View mRootView;

	public BusyScreen busyScreen;
	public OkayScreen okayScreen;
	public YesNoScreen yesNoScreen;

	@Override
	public void onBtServiceConnected(BTService btSvc) {
		mBTService = btSvc;
	}

	@Override
	public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	@Override
	public abstract void onClick(View v);

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The new checked state is not passed on, so onClick must read it from the button itself.
		onClick(buttonView);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshing on each resume shows any data that changed while the fragment was paused.
		updateUI();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onGattUpdate(final Context context, final Intent intent) {
	}

	@Override
	public void onMbpUpdate(final Context context, final Intent intent)  {
	}

	/**
	 * Searches container for the group with this id and returns quietly if it is not found. The
	 * RadioGroup test comes before the general ViewGroup test, so its radio buttons are never
	 * wired one by one.
	 */
	public void addClickListeners(View container, int id) {
		ViewGroup parent = container.findViewById(id);

		if (null == parent) { return; }

		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			if (v instanceof AppCompatButton) {
				v.setOnClickListener(this);

			} else if (v instanceof SwitchCompat) {
				((SwitchCompat) v).setOnCheckedChangeListener(this);

			} else if (v instanceof AppCompatCheckBox) {
				((AppCompatCheckBox) v).setOnCheckedChangeListener(this);

			} else if (v instanceof RadioGroup) {
				((RadioGroup) v).setOnCheckedChangeListener((group, checkedId) -> {
					// The checked button is looked up in mRootView, so mRootView must be set
					// before any selection changes. After a clear the id is -1, and onClick may
					// then receive null.
					View b = mRootView.findViewById(group.getCheckedRadioButtonId());
					onClick(b);
				});

			} else if (v instanceof ViewGroup) {
				// The child is searched by its own id, so a nested group with no id is not found
				// and its controls stay unwired.
				addClickListeners(v, v.getId());
			}
		}
	}
	
	//
	// Enable/disable all controls in the frament.
	//
	public void enableControls(boolean enabled) {
		// Needs mRootView, so it is valid only after the subclass has set it in onCreateView.
		enableControls(mRootView, mRootView.getId(), enabled);
	}

	private void enableControls(View container, int id, boolean enabled) {
		ViewGroup parent = container.findViewById(id);

		if (null == parent) { return; }

		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);

			// Groups are recursed into rather than disabled, so only leaf views change state.
			if (v instanceof  ViewGroup) {
				enableControls(v, v.getId(), enabled);
			} else {
				v.setEnabled(enabled);
			}
		}
	}

	public void setTitle(int titleId) {
		if (isAdded()) {
			// getString needs an attached context, so a detached fragment leaves the title
			// unchanged.
			setTitle(getString(titleId));
		}
	}

	public void setTitle(String title) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			Log.e(TAG, "setTitle() activity == null");
		} else {
			// The host activity's layout must contain R.id.toolbar.
			Toolbar mainToolbar = activity.findViewById(R.id.toolbar);
			mainToolbar.setTitle(title);
		}
	}
}

/*
 * Shows a horizontally scrolling row of editor tool buttons and turns each tap into a tool
 * session. Filters, frame, orientation and the adjustment tools replace the content of the
 * bottom-bar container with a tool fragment placed on the back stack. Crop, draw, sticker and text
 * instead hand the full-resolution bitmap to another activity through a static field and start it
 * for a result. Every recognised tap also records a tool number in the host activity's toolType.
 * onCreateView sets icons, hides buttons listed in the arguments by child index and wires clicks,
 * while onPause and onResume keep the row's scroll offset.
 */
package com.ixmenia.sdk.bottombar;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.ixmenia.sdk.R;
import com.ixmenia.sdk.activity.IxmeNiaActivity;
import com.ixmenia.sdk.activity.IxmeNiaCropActivity;
import com.ixmenia.sdk.activity.IxmeNiaDrawActivity;
import com.ixmenia.sdk.activity.IxmeNiaStickerActivity;
import com.ixmenia.sdk.activity.IxmeNiaTextActivity;
import com.ixmenia.sdk.utils.ToolIcons;

/**
 * DS photo editor bottom bar fragment.
 */
public class BottomBarFragment extends Fragment implements View.OnClickListener {
	/**
	 * Set in onCreateView, and every open method and onClick depend on it, so none of them may run
	 * before the view has been created.
	 */
	private IxmeNiaActivity activity;
	/**
	 * Child order in this layout is significant: the tools-to-hide argument addresses buttons by
	 * their index here.
	 */
	private LinearLayout buttonContainer;
	private HorizontalScrollView scrollView;
	/**
	 * Horizontal offset of scrollView, written in onPause and reapplied in onResume; it starts at
	 * 0.
	 */
	private int scrollPosition;
	
	/**
	 * Opens the specified image adjustment fragment
	 * @param type the adjustment type
	 */
	private void openAdjustmentFragment(int type) {
		// The adjustment kind travels to the new fragment in its arguments under the key "TYPE";
		// for example the exposure button passes 1, contrast 2, saturation 3.
		AdjustmentFragment fragment = new AdjustmentFragment();
		FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
		Bundle bundle = new Bundle();
		bundle.putInt("TYPE", type);
		fragment.setArguments(bundle);
		transaction.replace(R.id.ds_photo_editor_bottom_bar_fragment_container, fragment);
		// Putting the transaction on the back stack lets a back press pop the tool fragment and
		// bring back whatever the container held before.
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	/**
	 * Opens the image orientation fragment
	 */
	private void openOrientationFragment() {
		// Same replace-and-back-stack pattern as the adjustment tool, but the orientation fragment
		// needs no arguments.
		OrientationFragment fragment = new OrientationFragment();
		FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
		transaction.replace(R.id.ds_photo_editor_bottom_bar_fragment_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	/**
	 * Opens the filters fragment
	 */
	private void openFiltersFragment() {
		// Same pattern as openOrientationFragment, with no arguments passed.
		FiltersFragment fragment = new FiltersFragment();
		FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
		transaction.replace(R.id.ds_photo_editor_bottom_bar_fragment_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	/**
	 * Opens the frame fragment.
	 */
	private void openFrameFragment() {
		// Same pattern again; all four open methods target the same container, so opening one tool
		// replaces the previous one.
		FrameFragment fragment = new FrameFragment();
		FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
		transaction.replace(R.id.ds_photo_editor_bottom_bar_fragment_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	/**
	 * Sets icons for each tool button.
	 */
	public void setToolIcons() {
		((Button) buttonContainer.findViewById(R.id.ds_photo_editor_btn_filters)).setCompoundDrawablesWithIntrinsicBounds(0, ToolIcons.getFiltersIcon(), 0, 0);
		((Button) buttonContainer.findViewById(R.id.ds_photo_editor_btn_frame)).setCompoundDrawablesWithIntrinsicBounds(0, ToolIcons.getFrameIcon(), 0, 0);
		((Button) buttonContainer.findViewById(R.id.ds_photo_editor_btn_round_corner)).setCompoundDrawablesWithIntrinsicBounds(0, ToolIcons.getRoundCornerIcon(), 0, 0);
		((Button) buttonContainer.findViewById(R.id.ds_photo_editor_btn_exposure)).setCompoundDrawablesWithIntrinsicBounds(0, ToolIcons.getExposureIcon(), 0, 0);
		((Button) buttonContainer.findViewById(R.id.ds_photo_editor_btn_contrast)).setCompoundDrawablesWithIntrinsicBounds(0, ToolIcons.getContrastIcon(), 0, 0);
		((Button) buttonContainer.findViewById(R.id.ds_photo_editor_btn_vignette)).setCompoundDrawablesWithIntrinsicBounds(0, ToolIcons.getVignetteIcon(), 0, 0);
		((Button) buttonContainer.findViewById(R.id.ds_photo_editor_btn_crop)).setCompoundDrawablesWithIntrinsicBounds(0, ToolIcons.getCropIcon(), 0, 0);
		((Button) buttonContainer.findViewById(R.id.ds_photo_editor_btn_orientation)).setCompoundDrawablesWithIntrinsicBounds(0, ToolIcons.getOrientationIcon(), 0, 0);
		((Button) buttonContainer.findViewById(R.id.ds_photo_editor_btn_saturation)).setCompoundDrawablesWithIntrinsicBounds(0, ToolIcons.getSaturationIcon(), 0, 0);
		((Button) buttonContainer.findViewById(R.id.ds_photo_editor_btn_sharpness)).setCompoundDrawablesWithIntrinsicBounds(0, ToolIcons.getSharpnessIcon(), 0, 0);
		((Button) buttonContainer.findViewById(R.id.ds_photo_editor_btn_warmth)).setCompoundDrawablesWithIntrinsicBounds(0, ToolIcons.getWarmthIcon(), 0, 0);
		((Button) buttonContainer.findViewById(R.id.ds_photo_editor_btn_pixelate)).setCompoundDrawablesWithIntrinsicBounds(0, ToolIcons.getPixelateIcon(), 0, 0);
		((Button) buttonContainer.findViewById(R.id.ds_photo_editor_btn_draw)).setCompoundDrawablesWithIntrinsicBounds(0, ToolIcons.getDrawIcon(), 0, 0);
		((Button) buttonContainer.findViewById(R.id.ds_photo_editor_btn_sticker)).setCompoundDrawablesWithIntrinsicBounds(0, ToolIcons.getStickerIcon(), 0, 0);
		((Button) buttonContainer.findViewById(R.id.ds_photo_editor_btn_text)).setCompoundDrawablesWithIntrinsicBounds(0, ToolIcons.getTextIcon(), 0, 0);
	}
	
	/**
	 * The adjustment kind and the toolType number are separate numberings: exposure opens kind 1
	 * but records toolType 3. A click from a view with none of these ids does nothing. Because
	 * commit only schedules a transaction, toolType is already set when the new fragment's view is
	 * later created.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.ds_photo_editor_btn_filters) {
			openFiltersFragment();
			activity.toolType = 0;
		} else if (id == R.id.ds_photo_editor_btn_frame) {
			openFrameFragment();
			activity.toolType = 1;
		} else if (id == R.id.ds_photo_editor_btn_round_corner) {
			openAdjustmentFragment(6);
			activity.toolType = 2;
		} else if (id == R.id.ds_photo_editor_btn_exposure) {
			openAdjustmentFragment(1);
			activity.toolType = 3;
		} else if (id == R.id.ds_photo_editor_btn_contrast) {
			openAdjustmentFragment(2);
			activity.toolType = 4;
		} else if (id == R.id.ds_photo_editor_btn_vignette) {
			openAdjustmentFragment(9);
			activity.toolType = 5;
		} else if (id == R.id.ds_photo_editor_btn_orientation) {
			openOrientationFragment();
			activity.toolType = 7;
		} else if (id == R.id.ds_photo_editor_btn_saturation) {
			openAdjustmentFragment(3);
			activity.toolType = 8;
		} else if (id == R.id.ds_photo_editor_btn_sharpness) {
			openAdjustmentFragment(8);
			activity.toolType = 9;
		} else if (id == R.id.ds_photo_editor_btn_warmth) {
			openAdjustmentFragment(5);
			activity.toolType = 10;
		} else if (id == R.id.ds_photo_editor_btn_pixelate) {
			openAdjustmentFragment(7);
			activity.toolType = 11;
		} else if (id == R.id.ds_photo_editor_btn_crop) {
			// The previous intentResult is cleared and the HD bitmap is placed in the crop
			// activity's static field before launch, so the crop screen starts from the current
			// full-resolution image. Request code 3 is used here; draw uses 4, sticker 1 and text
			// 2, so each result can be told apart by its request code.
			IxmeNiaActivity.intentResult = null;
			IxmeNiaCropActivity.original = activity.getHdBitmap();
			Intent intent = new Intent(activity, IxmeNiaCropActivity.class);
			activity.startActivityForResult(intent, 3);
			activity.toolType = 6;
		} else if (id == R.id.ds_photo_editor_btn_draw) {
			// Same hand-off as crop, with request code 4.
			IxmeNiaActivity.intentResult = null;
			IxmeNiaDrawActivity.original = activity.getHdBitmap();
			Intent intent = new Intent(activity, IxmeNiaDrawActivity.class);
			activity.startActivityForResult(intent, 4);
			activity.toolType = 12;
		} else if (id == R.id.ds_photo_editor_btn_sticker) {
			// Same hand-off, with request code 1.
			IxmeNiaActivity.intentResult = null;
			IxmeNiaStickerActivity.original = activity.getHdBitmap();
			Intent intent = new Intent(activity, IxmeNiaStickerActivity.class);
			activity.startActivityForResult(intent, 1);
			activity.toolType = 13;
		} else if (id == R.id.ds_photo_editor_btn_text) {
			// Same hand-off, with request code 2.
			IxmeNiaActivity.intentResult = null;
			IxmeNiaTextActivity.original = activity.getHdBitmap();
			Intent intent = new Intent(activity, IxmeNiaTextActivity.class);
			activity.startActivityForResult(intent, 2);
			activity.toolType = 14;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment framework attaches the returned
		// view itself.
		View layout = inflater.inflate(R.layout.fragment_ds_photo_editor_main_bottom_bar, container, false);
		// The host must be an IxmeNiaActivity; any other host makes this cast throw.
		activity = (IxmeNiaActivity) getActivity();
		scrollView = layout.findViewById(R.id.ds_photo_editor_main_bottom_bar_scroll_view);
		buttonContainer = layout.findViewById(R.id.ds_photo_editor_main_bottom_bar_button_container);
		// Must follow the findViewById calls above, since setToolIcons reads buttonContainer.
		setToolIcons();
		
		// The fragment must be created with an arguments bundle, because getArguments() is
		// dereferenced directly; the int array itself may be missing or empty.
		int[] toolsToHide = getArguments().getIntArray("ds_photo_editor_tools_to_hide");
		if (toolsToHide != null && toolsToHide.length > 0) {
			for (int i = 0; i < toolsToHide.length; i++) {
				// Tool values are indexes of the buttons in the container
				if (toolsToHide[i] >= 0 && toolsToHide[i] <= 14) {
					// For example, a value of 3 hides the fourth child. Values outside 0 to 14 are
					// skipped, getChildAt returning null covers a container with fewer children,
					// and repeated values simply hide the same button again.
					View child = buttonContainer.getChildAt(toolsToHide[i]);
					if (child != null) {
						child.setVisibility(View.GONE);
					}					
				}
			}
		}
		
		// Runs after hiding so that only buttons still shown receive this fragment as their click
		// listener.
		for (int i = 0; i < buttonContainer.getChildCount(); i++) {
			View child = buttonContainer.getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.setOnClickListener(this);	
			}
		}
		
		return layout;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saves the offset here because the row's view may be rebuilt or relaid out before the
		// fragment resumes.
		scrollPosition = scrollView.getScrollX();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restores the offset saved in onPause once the row is laid out; before that the scroll
		// view would clamp it to 0. On the first resume this is 0, the start of the row.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.setScrollX(scrollPosition);
			}
		});
	}
}

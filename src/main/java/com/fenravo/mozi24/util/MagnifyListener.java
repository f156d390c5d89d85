/*
 * Click listener that shows a tapped ImageView's bitmap enlarged in a dialog. The image is scaled
 * to fit the available screen area with its aspect ratio kept. Tapping the enlarged image
 * dismisses the dialog.
 */
package com.fenravo.mozi24.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import hu.bririlio.mozi24.R;

public class MagnifyListener implements View.OnClickListener {

	public AlertDialog dialog;

	@Override
	public void onClick(View v) {
		ImageView i = (ImageView) v;
		// Views with no drawable or with a GradientDrawable are ignored; any other drawable is
		// cast to BitmapDrawable below.
		if (i.getDrawable() != null && !((i.getDrawable() instanceof GradientDrawable))) {
			Context context = v.getContext();
			WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = window.getDefaultDisplay();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

			ImageView img = new ImageView(context);
			Bitmap bitmap = ((BitmapDrawable) i.getDrawable()).getBitmap();
			BitmapDrawable bmp = new BitmapDrawable(bitmap);
			float height = bitmap.getHeight();
			float width = bitmap.getWidth();

			// Available area: display width minus 10 px, and display height minus
			// R.dimen.magnify_h.
			float displayW = display.getWidth() - 10;
			float displayH = display.getHeight() - context.getResources().getDimensionPixelSize(R.dimen.magnify_h);

			float xi1 = width;
			float yi1 = height;

			float yi2 = displayH;
			// Two candidates: fitting the height gives width xi2, and fitting the width gives
			// height yi3.
			float xi2 = (yi2 / yi1) * xi1;

			float xi3 = displayW;
			float yi3 = (xi3 / xi1) * yi1;

			// Example with a 700x1000 area: a 200x400 bitmap gives xi2 = 500 ≤ 700, so 500x1000. A
			// 400x200 bitmap gives yi3 = 350 ≤ 1000, so 700x350.
			if (height > width) {
				if (xi2 > displayW) {
					xi1 = xi3;
					yi1 = yi3;
				} else {
					xi1 = xi2;
					yi1 = yi2;
				}
			} else {
				if (yi3 > displayH) {
					xi1 = xi2;
					yi1 = yi2;
				} else {
					xi1 = xi3;
					yi1 = yi3;
				}
			}
			img.setImageDrawable(bmp);
			img.setLayoutParams(new ViewGroup.LayoutParams((int) xi1, (int) yi1));
			// FIT_XY stretches to exactly the computed size; the ratio is already preserved.
			img.setScaleType(ImageView.ScaleType.FIT_XY);

			FrameLayout frameLayout = new FrameLayout(context);
			frameLayout.setLayoutParams(new ViewGroup.LayoutParams((int) xi1, (int) yi1));
			frameLayout.addView(img);

			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v2) {
					// dialog is assigned by builder.show below before this view can be clicked.
					dialog.dismiss();
				}
			});
			builder.setView(frameLayout);

			// After show, the dialog's container around frameLayout is treated as a FrameLayout
			// and its padding is cleared, so the image is not inset.
			dialog = builder.show();
			((FrameLayout) frameLayout.getParent()).setPadding(0, 0, 0, 0);
		}
	}

}

/*
 * Builds a draggable 3D cube advert from banner options. It gathers the image values of options
 * "pic_1" to "pic_6" and an optional "ratio", then hands them to a CubeSurfaceView that gets
 * centered FrameLayout parameters. The parent container and each ViewGroup above it are registered
 * with the surface, so its touch handling can keep them from intercepting drags. Clicks are marked
 * as handled by the view itself, because the surface opens the URL on a tap.
 */
package hu.dravatec.cmadvertisement.adverts.cube;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import hu.dravatec.cmadvertisement.adverts.AdvertView;
import hu.dravatec.cmadvertisement.entities.AdverticumResponseEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Kocka nézet
 */
public class CubeAdvertView extends AdvertView {
    public static final String NAME = "cube";

    public CubeAdvertView(Context context, ViewGroup parent, AdverticumResponseEntity responseEntity, String url) {
        super(context, parent, responseEntity, url);
        setCustomOnClickHanding(true);
    }

    @Override
    public View getView() {
        List<String> pics = new ArrayList<>(6);
        Map<String, String> options = getConfig().getOptions();
        // Missing keys are skipped and the list is compacted: if only pic_1 and pic_3 exist, the
        // list has two entries.
        for (int i = 1; i <= 6; i++) {
            String pic = "pic_" + i;
            if (options.containsKey(pic)) {
                pics.add(options.get(pic));
            }
        }

        // Defaults to a square face; a "ratio" value that does not parse also leaves 1.
        float ratio = 1f;
        if (options.containsKey("ratio")) {
            try {
                ratio = Float.parseFloat(options.get("ratio"));
            } catch (NumberFormatException ignored) {
            }
        }

        CubeSurfaceView surfaceView = new CubeSurfaceView(getContext(), pics, Color.parseColor("#e4e4e4"), ratio);
        surfaceView.setUrl(getUrl());
        setCubeAdvertViewParents(getParent(), surfaceView);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(params);


        return surfaceView;
    }

    @Override
    public void destroy() {
    }

    /**
     * Recursively adds the given view and each ancestor while they are ViewGroups. It stops at the
     * first ancestor that is not a ViewGroup, or at a parent that is not a View, such as the view
     * hierarchy's root.
     */
    private void setCubeAdvertViewParents(View view, CubeSurfaceView cubeView) {
        if (view == null) {
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            cubeView.addParent(group);

            ViewParent parent = group.getParent();
            if (parent != null && parent instanceof View) {
                setCubeAdvertViewParents((View) parent, cubeView);
            }
        }
    }
}

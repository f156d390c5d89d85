package hu.dravatec.om.ctsadvertismentview.fragment;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hu.dravatec.om.ctsadvertismentview.R;
import hu.dravatec.om.ctsadvertismentview.view.CtsAdView;

import java.io.FileNotFoundException;

/**
 * A {@link Fragment} that shows a CTS advertisement.
 * Use the {@link AdsFragment#newInstance} factory methods to
 * create an instance of this fragment.
 */
public class AdsFragment extends Fragment {
    /**
     * Bundle keys for the factory arguments.
     */
    private static final String ARG_CTSSLUG = "ctsSlug";
    private static final String ARG_CTSPOSITION = "ctsPosition";

    private String ctsSlug = "default";
    private String ctsPosition = "default";
    private CtsAdView ctsAdView = null;

    private OnFragmentInteractionListener mListener;

    public AdsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param ctsSlug the CTS slug of the ad.
     * @return A new instance of fragment AdsFragment.
     */
    public static AdsFragment newInstance(String ctsSlug) {
        AdsFragment fragment = new AdsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CTSSLUG, ctsSlug);
        fragment.setArguments(args);
        return fragment;
    }

    public static AdsFragment newInstance(String ctsSlug, String ctsPosition) {
        AdsFragment fragment = new AdsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CTSSLUG, ctsSlug);
        args.putString(ARG_CTSPOSITION, ctsPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields keep "default", and so does ctsPosition with the
        // one-argument factory.
        if (getArguments() != null) {
            ctsSlug = getArguments().getString(ARG_CTSSLUG);
            ctsPosition = getArguments().getString(ARG_CTSPOSITION, ctsPosition);
        }
        if("".equals(ctsSlug)) {
            ctsSlug = "default";
        }
        if("".equals(ctsPosition)) {
            ctsPosition = "default";
        }

        // Not retained, so a configuration change rebuilds the fragment and its ad view.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("AdsFragment", "CTS mode: " + ctsSlug);
        View view = inflater.inflate(R.layout.fragment_ads_cts, container, false);
        ctsAdView = (CtsAdView) view.findViewById(R.id.ctsAd);
        // Slug and position must reach the view before fireAd() runs. A FileNotFoundException is
        // only logged, and the view is still returned.
        setCtsSiteZonePosition(ctsSlug, ctsPosition);
        try {
            ctsAdView.fireAd();
        } catch (FileNotFoundException e) {
            Log.e("CtsAd", e.getMessage());
        }
        return view;
    }

    /**
     * Before onCreateView this only logs, because ctsAdView is still null.
     */
    public void fireAd() throws FileNotFoundException {
        if (ctsAdView != null) {
            Log.i("AdsFragment", "ctsAdView fire");
            ctsAdView.fireAd();
        } else {
            Log.i("AdsFragment", "ctsAdView is null");
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }



    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Listener for interaction events of this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Needs ctsAdView, so it may only be called after onCreateView. Values are passed through as
     * given, with no mapping to "default".
     */
    public void setCtsSiteZonePosition(String ctsSlug, String ctsPosition) {
        this.ctsSlug = ctsSlug;
        this.ctsPosition = ctsPosition;
        ctsAdView.setCtsSlug(this.ctsSlug);
        ctsAdView.setCtsPosition(this.ctsPosition);
    }
}

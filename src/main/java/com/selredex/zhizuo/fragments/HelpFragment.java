/*
 * Holds two tappable rows, one opening CommonproblemsActivity and the other SettingsActivity;
 * initdata has no body, so the screen loads nothing of its own.
 */
package com.selredex.zhizuo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selredex.zhizuo.R;
import com.selredex.zhizuo.activitys.CommonproblemsActivity;
import com.selredex.zhizuo.activitys.SettingsActivity;

public class HelpFragment extends Fragment implements View.OnClickListener {
    private View mview;
    /**
     * Package-private row views found in initview; both use this fragment as their click listener.
     */
    RelativeLayout rl_wenti,rl_outlogin;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout for this fragment
        mview = inflater.inflate(R.layout.fragment_help, container, false);
        // initview must run after inflation, because it looks views up through mview.
        initview();
        initdata();
        return mview;
    }

    public void initview() {
       rl_wenti=(RelativeLayout)mview.findViewById(R.id.help_wenti);
       rl_outlogin=(RelativeLayout)mview.findViewById(R.id.help_outlogo);

        rl_wenti.setOnClickListener(this);
        rl_outlogin.setOnClickListener(this);
    }

    /**
     * Dispatches on view id; ids other than the two rows fall through without any action.
     */
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.help_wenti:
                Intent intent = new Intent(getActivity(), CommonproblemsActivity.class);
                startActivity(intent);
                break;
            // Opens SettingsActivity without extras; this fragment keeps no state of its own to
            // update.
            case R.id.help_outlogo:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;

        }
    }

    public void initdata() {

    }
}

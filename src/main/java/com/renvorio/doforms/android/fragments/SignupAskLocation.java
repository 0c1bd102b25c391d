/*
 * Signup step asking the user to enable location. "No thanks" moves straight to the next step, and
 * "turn on" launches RequestLocationActivity. Whatever that activity returns, the flow also
 * advances, and this screen hides the standard footer.
 */
package com.renvorio.doforms.android.fragments;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.RequestLocationActivity;
import com.renvorio.powereqmobile.android.R;

public class SignupAskLocation  extends SignupBaseFragment {
    public final int PERMISSION_REQUEST_BACKGROUND_LOCATION = 10001;

    public SignupAskLocation() {
        // Uses the SCREEN_LANGUAGE step, so the base class does not relabel Next as submit.
        super(SCREEN_LANGUAGE);
        helpTextResId = R.string.ask_permission_location_help;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ask_permission_location, container, false);
        setupLayout(view);
        return view;
    }

    private void setupLayout(final View root){
        Resources res = getResources();
        int dfTextColor = Color.BLACK;
        // ColorStateList picks the first matching state, so pressed comes before the disabled and
        // enabled entries.
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}
                },
                new int[]{
                        res.getColor(R.color.shading_selected_text_color),
                        res.getColor(R.color.shading_disable_text_color),
                        dfTextColor,
                });

        root.findViewById(R.id.back).setVisibility(View.GONE);
        TextView btn = root.findViewById(R.id.no_thanks);
        btn.setTextColor(colors);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick no_thanks");
                mProcess.showNext();
            }
        });

        btn = root.findViewById(R.id.turn_on);
        btn.setTextColor(colors);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick turn_on");

                Intent intent = new Intent(getContext(), RequestLocationActivity.class);
                // Request code 0. onActivityResult advances whatever the result is, including a
                // cancel.
                startActivityForResult(intent, 0);
            }
        });

        View next = root.findViewById(R.id.next);
        ViewGroup vg = (ViewGroup) next.getParent();
        // Hides the whole container that holds Next, removing the footer row from this screen.
        vg.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult showNext");
        mProcess.showNext();
    }

    @Override
    protected void onNext(View view) {
        Log.i(TAG, "onNext");
        mProcess.showNext();
    }
}

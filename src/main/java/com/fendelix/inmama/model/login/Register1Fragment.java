/*
 * Lets the user pick one of four account types from tiles, then moves straight to the phone
 * verification step with that choice.
 */
package com.fendelix.inmama.model.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.fendelix.inmama.R;

public class Register1Fragment extends Fragment implements OnClickListener {


	/**
	 * Each of these ids gets this fragment as its click listener; onClick maps them to types 0 to
	 * 3.
	 */
	private static final int[] TYPE_IDS = { R.id.tl, R.id.tr, R.id.bl, R.id.br };

	private int type;
	private LoginRegisterHandler lrHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		lrHandler = (LoginRegisterHandler) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = View.inflate(getActivity(), R.layout.activity_type_selection,
				null);
		for (int i : TYPE_IDS) {
			v.findViewById(i).setOnClickListener(this);
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tl:
			type = 0;
			break;
		case R.id.tr:
			type = 1;
			break;
		case R.id.bl:
			type = 2;
			break;
		case R.id.br:
			type = 3;
			break;
		default:
			type = -1;
		}
		// -1 marks a click from any other view, which is ignored rather than passed on.
		if (type >= 0) {

			// The type goes to the activity, which hands it to Register2Fragment as an argument.
			lrHandler.goToRegister2(type);
		}
	}

}

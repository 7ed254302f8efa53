/*
 * Shows the login form, prefilled from the "Login" shared preferences, and posts the entered
 * credentials to the server on a background task. The host activity is taken as a
 * LoginRegisterHandler in onCreate, and each navigation or success outcome goes back through it:
 * the register link calls goToRegister1, and a 200 reply calls loginSucceed. The input views are
 * held only between onCreateView and onDestroyView.
 */
package com.fendelix.inmama.model.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Request.Method;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.dialog.CustomProgressDialog;

import java.io.IOException;

public class LoginFragment extends Fragment implements OnClickListener {

	private EditText	usernameInput;
	private EditText	passwordInput;

	private LoginRegisterHandler lrHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host activity must implement LoginRegisterHandler; any other host fails here with a
		// ClassCastException.
		lrHandler = (LoginRegisterHandler) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login_login_fragment, null);
		usernameInput = (EditText) v.findViewById(R.id.username_input);
		passwordInput = (EditText) v.findViewById(R.id.password_input);
		v.findViewById(R.id.btn_login).setOnClickListener(this);
		v.findViewById(R.id.register_txt).setOnClickListener(this);
		// These are the values written by LoginRegisterActivity.loginSucceed; when nothing is
		// stored, getString returns null and the field shows empty.
		SharedPreferences sp = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
		String username = sp.getString("username", null);
		String password = sp.getString("password", null);
		usernameInput.setText(username);
		passwordInput.setText(password);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		usernameInput = null;
		passwordInput = null;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_login:
			login();
			break;
		case R.id.register_txt:
			lrHandler.goToRegister1();
			break;
		}
	}

	private void login() {
		// Only the username is trimmed, so a password made of spaces still counts as entered.
		String username = usernameInput.getText().toString().trim();
		String password = passwordInput.getText().toString();
		if (username.length() == 0) {
			Toast.makeText(getActivity(), R.string.login_no_username, Toast.LENGTH_SHORT).show();
		} else if (password.length() == 0) {
			Toast.makeText(getActivity(), R.string.login_no_password, Toast.LENGTH_SHORT).show();
		} else {
			// The arguments go in the order username then password, matching params[0] and
			// params[1] in doInBackground.
			new LoginTask().execute(username, password);
		}
	}

	private class LoginTask extends AsyncTask<String, Void, Integer> {
		Response<UserInfo> response;

		private String	username;
		private String	password;
		private String  token ;

		@Override
		protected void onPreExecute() {
			CustomProgressDialog.showDialog(getActivity());
		}

		@Override
		protected Integer doInBackground(String... params) {

			username = params[0];
			password = params[1];
			Request request = new Request(Method.POST, "/login");
			request.addParam("userId", username);
			request.addParam("password", password);
			request.addParam("getToken", "1");
			try {
				response = Controller.getInstance().execute(request, UserInfo.class);
				// Any exception while reading the token, including one from a null data, is
				// dropped so the status code is still returned; token then stays null and is
				// passed on as is.
				try{
					token = response.data.getToken();

				}catch (Exception e){
				}
				return response.code;
			} catch (IOException e) {
				// A transport failure becomes the NETWORK_ERROR sentinel so onPostExecute handles
				// it in the same switch as the HTTP codes.
				return Response.NETWORK_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			CustomProgressDialog.dismissDialog();
			// Codes other than the four listed fall through with no message, leaving the user on
			// the form.
			switch (result) {
			case Response.NETWORK_ERROR:
				Toast.makeText(getActivity(), R.string.common_network_error, Toast.LENGTH_SHORT).show();
				break;
			case 200:
				// false marks a plain login, so the activity finishes with RESULT_OK instead of
				// opening the group manager.
				lrHandler.loginSucceed(username, password, false, token);
				break;
			case 400:
				Toast.makeText(getActivity(), R.string.login_login_failed, Toast.LENGTH_SHORT).show();
				break;
			case 406:
				Toast.makeText(getActivity(), R.string.login_try_too_much, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}

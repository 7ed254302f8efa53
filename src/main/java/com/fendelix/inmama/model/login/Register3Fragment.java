/*
 * Collects a nickname and password for the final registration step and posts them, with the
 * verified phone number and account type, to create the user. The number and type arrive as
 * arguments from LoginRegisterActivity.goToRegister3; createUser copies the inputs into fields
 * that the background task then reads. On a 200 reply the handler is told of a successful
 * registration, which saves the credentials and opens the group manager; a 400 sends the user back
 * to type selection.
 */
package com.fendelix.inmama.model.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Request.Method;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.dialog.CustomProgressDialog;

import java.io.IOException;

public class Register3Fragment extends Fragment implements OnClickListener {

    private EditText nickNameInput;
    private EditText passwordInput;
    private Button sub;

    private String nickName;
    private String password;
    private String phoneNumber;
    private int type;
    private LoginRegisterHandler lrHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lrHandler = (LoginRegisterHandler) getActivity();

        type = getArguments().getInt("type");
        // Both arguments are required; the phone number verified in step two becomes the userId.
        phoneNumber = getArguments().getString("phone_number");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_register2_fragment, null);
        nickNameInput = (EditText) v.findViewById(R.id.nickname_input);
        passwordInput = (EditText) v.findViewById(R.id.password_input);
        sub = (Button) v.findViewById(R.id.btn_login_3);
        sub.setOnClickListener(this);
        ((LoginRegisterActivity) getActivity()).rightButton.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        nickNameInput = null;
        passwordInput = null;
    }

    private void createUser() {
        nickName = nickNameInput.getText().toString().trim();
        // As at login, only the nickname is trimmed; the password is sent exactly as typed.
        password = passwordInput.getText().toString();
        if (nickName.length() == 0) {
            Toast.makeText(getActivity(), R.string.register_no_nickname, Toast.LENGTH_SHORT).show();
        } else if (password.length() == 0) {
            Toast.makeText(getActivity(), R.string.register_no_password, Toast.LENGTH_SHORT).show();
        } else {
            // The keyboard is toggled only after both checks pass, so it stays up while the user
            // fixes an empty field.
            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

            // No arguments are needed: the task reads nickName, password, phoneNumber and type
            // from the fragment's fields.
            new CreateUserTask().execute();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login_3:
                createUser();
                break;
            case R.id.ivTitleBtnRighimg:
                createUser();
                break;
        }
    }

    private class CreateUserTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            CustomProgressDialog.showDialog(getActivity());
        }

        @Override
        protected Integer doInBackground(Void... params) {

            Request registerRequest = new Request(Method.POST, "/users");
            registerRequest.addParam("userId", phoneNumber);
            registerRequest.addParam("nickName", nickName);
            registerRequest.addParam("password", password);
            // type is sent as its decimal string, 0 to 3, from the tile chosen in step one.
            registerRequest.addParam("type", String.valueOf(type));
            try {
                return Controller.getInstance().execute(registerRequest, null).code;
            } catch (IOException e) {
                return Response.NETWORK_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            CustomProgressDialog.dismissDialog();
            switch (result) {
                case Response.NETWORK_ERROR:
                    Toast.makeText(getActivity(), R.string.common_network_error, Toast.LENGTH_SHORT).show();
                    break;
                case 200:
                    // true marks a new registration, so the activity opens the group manager
                    // before finishing; the token is an empty string because this request does not
                    // ask for one.
                    lrHandler.loginSucceed(phoneNumber, password, true,"");
                    break;
                case 400:
                    Toast.makeText(getActivity(), R.string.register_register_failed, Toast.LENGTH_SHORT).show();
                    // A failed create restarts registration from type selection rather than
                    // leaving the user on this form.
                    lrHandler.goToRegister1();
                    break;
            }
        }

    }
}

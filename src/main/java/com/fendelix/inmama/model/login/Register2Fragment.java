/*
 * Runs the phone verification step of registration: the user asks the server to send a code to a
 * phone number, then submits the number and the code to get a register ticket. Both requests run
 * on AsyncTasks that show the shared progress dialog, return the HTTP status or NETWORK_ERROR, and
 * map it to a toast on the UI thread. A 200 for the ticket moves to step three with the account
 * type read from the arguments and the verified number; the return button goes back to login.
 */
package com.fendelix.inmama.model.login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Request.Method;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.dialog.CustomProgressDialog;

import java.io.IOException;

public class Register2Fragment extends Fragment implements OnClickListener {

    private EditText phoneNumberInput;
    private EditText verificationInput;

    private RelativeLayout returnButton;

    private int type;
    private LoginRegisterHandler lrHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lrHandler = (LoginRegisterHandler) getActivity();

        // getArguments must not be null here; LoginRegisterActivity.goToRegister2 sets the type
        // before showing this fragment.
        type = getArguments().getInt("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_register1_fragment, null);
        phoneNumberInput = (EditText) v.findViewById(R.id.phone_number_input);
        verificationInput = (EditText) v.findViewById(R.id.verification_input);
        v.findViewById(R.id.btn_get_verification).setOnClickListener(this);
        v.findViewById(R.id.btn_submit).setOnClickListener(this);
        returnButton = (RelativeLayout) v.findViewById(R.id.btn_return);
        returnButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared so the destroyed views are not held; these fields are only used while the view
        // exists.
        phoneNumberInput = null;
        verificationInput = null;
    }

    private void getVerification() {
        // Trimmed before the empty check, so an all-space number is rejected locally without a
        // request.
        String phoneNumber = phoneNumberInput.getText().toString().trim();
        if (phoneNumber.length() == 0) {
            Toast.makeText(getActivity(), R.string.register_no_phone_number, Toast.LENGTH_SHORT).show();
        } else {
            // Only the trimmed number is sent; the code input is not needed for this request.
            new GetVerificationTask().execute(phoneNumber);
        }
    }

    private void getRegisterTicket() {
        String phoneNumber = phoneNumberInput.getText().toString().trim();
        String verification = verificationInput.getText().toString().trim();
        if (phoneNumber.length() == 0) {
            Toast.makeText(getActivity(), R.string.register_no_phone_number, Toast.LENGTH_SHORT).show();
        } else if (verification.length() == 0) {
            Toast.makeText(getActivity(), R.string.register_no_verification, Toast.LENGTH_SHORT).show();
        } else {
            // Only values that are non-empty after trimming reach the server, as params[0] number
            // and params[1] code.
            new GetRegisterTicketTask().execute(phoneNumber, verification);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_get_verification:
                getVerification();
                break;
            case R.id.btn_submit:
                getRegisterTicket();
                break;
            case R.id.btn_return:
                // false skips the slide animation when going back to the login form.
                lrHandler.goToLogin(false);
                break;
        }
    }

    private class GetRegisterTicketTask extends AsyncTask<String, Void, Integer> {

        /**
         * Kept from doInBackground so onPostExecute can pass the same number to step three;
         * AsyncTask makes fields set in the background visible on the UI thread.
         */
        private String phoneNumber;

        @Override
        protected void onPreExecute() {
            CustomProgressDialog.showDialog(getActivity());
        }

        @Override
        protected Integer doInBackground(String... params) {

            phoneNumber = params[0];
            String verification = params[1];
            Request request = new Request(Method.GET, "/registerTicket");
            request.addParam("phone_number", phoneNumber);
            request.addParam("verification", verification);
            try {
                // Passes null as the response type; only the status code is read.
                return Controller.getInstance().execute(request, null).code;
            } catch (IOException e) {
                return Response.NETWORK_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            CustomProgressDialog.dismissDialog();
            // Only 200 advances; 400 means the code did not match, and any other code shows
            // nothing.
            switch (result) {
                case Response.NETWORK_ERROR:
                    Toast.makeText(getActivity(), R.string.common_network_error, Toast.LENGTH_SHORT).show();
                    break;
                case 200:
                    // type comes from the fragment's arguments and phoneNumber from the task, not
                    // from the input, so edits made while the request runs do not change what is
                    // passed.
                    lrHandler.goToRegister3(type, phoneNumber);
                    break;
                case 400:
                    Toast.makeText(getActivity(), R.string.register_verification_notmatch, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private class GetVerificationTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            CustomProgressDialog.showDialog(getActivity());
        }

        @Override
        protected Integer doInBackground(String... params) {

            String phoneNumber = params[0];
            Request request = new Request(Method.GET, "/verification");
            request.addParam("phone_number", phoneNumber);
            try {
                return Controller.getInstance().execute(request, null).code;
            } catch (IOException e) {
                // An IOException maps to NETWORK_ERROR so it shares the switch with the HTTP
                // codes.
                return Response.NETWORK_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            CustomProgressDialog.dismissDialog();
            // Each server status has its own message: 200 code sent, 400 invalid number, 409
            // already registered, 500 a verification message; unlisted codes are silent.
            switch (result) {
                case Response.NETWORK_ERROR:
                    Toast.makeText(getActivity(), R.string.common_network_error, Toast.LENGTH_SHORT).show();
                    break;
                case 200:
                    Toast.makeText(getActivity(), R.string.register_verification_sended, Toast.LENGTH_SHORT).show();
                    break;
                case 400:
                    Toast.makeText(getActivity(), R.string.register_phone_number_invalid, Toast.LENGTH_SHORT).show();
                    break;
                case 409:
                    Toast.makeText(getActivity(), R.string.register_phone_number_registered,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 500:
                    Toast.makeText(getActivity(), R.string.register_verification_invalid, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}

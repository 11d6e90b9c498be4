/*
 * Reads the three fields when Send is tapped, refuses to send if any is blank, and otherwise posts
 * them as form parameters on the shared queue. Success thanks the user with a long toast and
 * clears the form; failure shows the connection message and keeps the text so it can be sent
 * again.
 */
package com.zenrevio.hitmusicnetwork.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.zenrevio.hitmusicnetwork.Konstants;
import com.zenrevio.hitmusicnetwork.R;
import com.zenrevio.hitmusicnetwork.Webservice;

import java.util.HashMap;
import java.util.Map;

/**
 * A form that sends a name, an e-mail address and a message to the station's mail endpoint.
 */
public class ContactFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        EditText name = view.findViewById(R.id.contact_name);
        EditText email = view.findViewById(R.id.contact_email);
        EditText message = view.findViewById(R.id.contact_message);
        view.findViewById(R.id.btn_send).setOnClickListener(v -> {
            // Values are trimmed, so a field holding only spaces counts as empty and blocks the
            // send.
            Map<String, String> params = new HashMap<>();
            params.put("name", name.getText().toString().trim());
            params.put("email", email.getText().toString().trim());
            params.put("message", message.getText().toString().trim());
            if (params.containsValue("")) {
                Webservice.getInstance().showmessage(getActivity(), R.string.contact_fill_all);
                return;
            }
            Webservice.getInstance().getRequestQueue(requireContext()).add(new StringRequest(Request.Method.POST, Konstants.K_EMAIL_URL,
                    response -> {
                        Toast.makeText(getActivity(), R.string.contact_thanks, Toast.LENGTH_LONG).show();
                        // Clearing happens only here, after the endpoint answers, so a failed send
                        // keeps what was typed.
                        name.setText("");
                        email.setText("");
                        message.setText("");
                    },
                    error -> Webservice.getInstance().showmessage(getActivity(), R.string.internet_connection)) {
                // Volley encodes the map returned here as the form-urlencoded POST body; it is the
                // map built on this click, already checked for blanks.
                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
            });
        });
        return view;
    }
}

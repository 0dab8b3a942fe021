/*
 * Inflates the comment form and wires its send button to hand the typed text to an app that
 * handles mailto: links. The subject is the app name and the comment title joined by a space.
 */
package com.brisatix.estar.activities;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brisatix.estar.R;

/**
 * The comment form: the text written is handed to a mail app.
 */
public class CommentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.comment_form, container, false);
        // Final so the click listener below can read the text field when the button is pressed,
        // not when the view is built.
        final EditText comment = (EditText) view.findViewById(R.id.commentText);
        view.findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SENDTO with a bare "mailto:" URI offers only mail apps and leaves the recipient
                // for the user to fill in.
                Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.comment_title));
                mail.putExtra(Intent.EXTRA_TEXT, comment.getText().toString());
                startActivity(mail);
            }
        });
        return view;
    }
}

/*
 * Dialog fragment that lists the user's active tokens for the current event and lets them enter a
 * new token code. onCreateView wires the enter button, sets up the first RecyclerView child,
 * registers itself and that view with LeagueSubmitContent and starts loadTokens; results appear
 * through the adapter bound to LeagueSubmitContent.TOKENS. Submitting a code chains three
 * requests: validate the code, link the token to the event's object id, then submit the event to
 * rankings with it. Each step starts only after the previous one succeeded. The host must
 * implement OnListFragmentInteractionListener and, for the token dialog, be an EventActivity.
 */
package com.ralvalix.toapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class LeagueSubmitFragment extends DialogFragment implements View.OnClickListener{

    // the fragment initialization parameters, e.g. ARG_COLUMN_COUNT
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Read from the column-count argument; 1 or less gives a single-column list, more gives a grid
     * with that many columns.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    /**
     * Created and dismissed by LeagueSubmitContent's dialog methods, not by this class.
     */
    public ProgressDialog progress;

    public LeagueSubmitFragment() {
    }

    @SuppressWarnings("unused")
    public static LeagueSubmitFragment newInstance(int columnCount) {
        LeagueSubmitFragment fragment = new LeagueSubmitFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leaguesubmit_list, container, false);

        // btnEnterToken must exist in the layout; its click is routed to this fragment's onClick.
        Button button = (Button) view.findViewById(R.id.btnEnterToken);
        button.setOnClickListener(this);

        // Set the adapter
        if (view instanceof ViewGroup) {
            Context context = view.getContext();
            RecyclerView recyclerView = null;

            // Uses the first direct child that is a RecyclerView; if there is none, no tokens are
            // loaded and no adapter is set.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View thisElement = ((ViewGroup) view).getChildAt(i);
                if (thisElement instanceof RecyclerView) {
                    recyclerView = (RecyclerView) thisElement;
                    break;
                }
            }

            if (recyclerView instanceof RecyclerView) {
                if (mColumnCount <= 1) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                } else {
                    recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
                }

                // Registration must come before loadTokens, because loadTokens and its callback
                // read frag and caller.
                LeagueSubmitContent.setCaller(recyclerView);
                LeagueSubmitContent.setFragment(this);
                LeagueSubmitContent.loadTokens();
                // The adapter wraps the same TOKENS list that loadTokens fills, so the callback's
                // notifyDataSetChanged shows the results without a new adapter.
                recyclerView.setAdapter(new MyLeagueSubmitRecyclerViewAdapter(LeagueSubmitContent.TOKENS, mListener));
            }
        }

        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws a RuntimeException when the host lacks the listener, so mListener is only ever
        // set to a real listener.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no reference to the activity; onClick needs it
        // set.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnEnterToken) {
                // mListener is cast to EventActivity as the dialog and input context; if the host
                // is not one, the cast throws, the empty catch absorbs it, and no dialog appears.
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity)mListener);
                    builder.setTitle("Enter your Token:");
                    final EditText token = new EditText((EventActivity)mListener);
                    token.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(token);
                    builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String tempToken = token.getText().toString();
                            // An empty code shows a short notice and sends nothing; the text is
                            // not trimmed, so spaces alone still go to validation.
                            if ("".equals(tempToken.toString())) {
                                Toast.makeText(LeagueSubmitFragment.this.getActivity(), "You must enter a token code.", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                // The dialog opened here is closed by hideLoadingDialog at every
                                // end of the chain below, on success or failure.
                                LeagueSubmitContent.startSubmitDialog();
                                BCPLeagueToken.validateTokenCode(tempToken, new BCPLeagueTokenCallback<BCPLeagueToken>() {
                                    @Override
                                    public void done(final BCPLeagueToken object, Exception e) {
                                        if (e == null) {
                                            // Requires LeagueSubmitContent.event to be set; the
                                            // token is linked to that event's object id before the
                                            // rankings submission.
                                            object.associateWithEventId(LeagueSubmitContent.event.parseSelf.getObjectId(), new BCPBoolCallback<Boolean>() {
                                                @Override
                                                public void done(Boolean aBoolean, Exception e) {
                                                    if (e == null) {
                                                        LeagueSubmitContent.event.submitToRankingsWithToken(object, new BCPStringCallback<String>() {
                                                            @Override
                                                            public void done(String s, Exception e1) {
                                                                // Final step: the dialog closes first, then either a
                                                                // success toast or the error's message is shown.
                                                                LeagueSubmitContent.hideLoadingDialog();
                                                                if (e1 == null) {
                                                                    Toast.makeText(LeagueSubmitFragment.this.getActivity(), "Successfully assigned the token to this event.", Toast.LENGTH_SHORT).show();
                                                                }
                                                                else {
                                                                    Toast.makeText(LeagueSubmitFragment.this.getActivity(), e1.getMessage(), Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        });
                                                    }
                                                    else {
                                                        // Each failing step closes the dialog, shows the
                                                        // exception's message and skips the later steps.
                                                        LeagueSubmitContent.hideLoadingDialog();
                                                        Toast.makeText(LeagueSubmitFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                        else {
                                            LeagueSubmitContent.hideLoadingDialog();
                                            Toast.makeText(LeagueSubmitFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                catch (Exception e) {

                }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(BCPLeagueToken item);
    }
}

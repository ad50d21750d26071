/*
 * Shows one session's chat messages in a RecyclerView, filled by a CursorLoader that queries the
 * messages content provider for rows whose code matches the session, and passes typed text to a
 * host-supplied send listener. onCreate reads the session code from the arguments. onCreateView
 * builds the list, its adapter and the send button. onViewCreated then starts the loader, so the
 * adapter and layout manager already exist when onLoadFinished appends new rows. The listener
 * fields are used directly, so the host must call the setters before the user can send or tap a
 * message.
 */
package com.zalrorex.liveboard.pages;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.adapter.ChatListAdapter;
import com.zalrorex.liveboard.data.NotificationData;
import com.zalrorex.liveboard.db.DatabaseContentProvider;
import com.zalrorex.liveboard.db.MessageTable;
import com.zalrorex.liveboard.network.data.MessageData;
import com.zalrorex.liveboard.util.AnalyticsUtils;

import java.util.List;

public class MessagingFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Messages longer than this are rejected with a toast and not sent; exactly 120 characters is
     * still accepted.
     */
    private static final int MESSAGE_MAX_CHARACTER_LENGTH = 120;
    /**
     * Id of the only loader; onCreateLoader and onLoadFinished act only on this id.
     */
    private static final int LOADER_ID = 1000;

    private OnMessageSendListener mMessageSendListener;
    private OnPointerMessageSendListener mPointerMessageSendListener;
    private OnShowMessagePinListener mMessagePinShowListener;

    private RecyclerView mChat;
    private LinearLayoutManager mChatLayoutManager;
    private ChatListAdapter mChatListAdapter;
    /**
     * Read once in onCreate; it becomes the selection argument of the message query.
     */
    private String mSessionCode;

    /**
     * The argument keys written here must match the ones read back in onCreate and onCreateView.
     */
    public static MessagingFragment newInstance(int drawingId, String sessionCode) {
        Bundle args = new Bundle();
        args.putInt("arg.drawing_id", drawingId);
        args.putString("sessionCode", sessionCode);
        MessagingFragment fragment = new MessagingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSessionCode = getArguments().getString("sessionCode");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment, container, false);

        mChat = (RecyclerView) view.findViewById(R.id.chat);
        final EditText messageEditText = (EditText) view.findViewById(R.id.message_edit_text);
        FloatingActionButton sendMessageButton = (FloatingActionButton) view.findViewById(R.id.send_message_button);

        mChatLayoutManager = new LinearLayoutManager(getActivity());
        mChat.setLayoutManager(mChatLayoutManager);

        // The adapter receives the drawing id from the arguments and a click listener for its
        // rows.
        mChatListAdapter = new ChatListAdapter(getActivity(), getArguments().getInt
                ("arg.drawing_id"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the tapped row view back to its adapter position so the matching
                // MessageData can be fetched.
                int adapterPosition = mChat.getLayoutManager().getPosition(v);
                MessageData messageData = mChatListAdapter.getItem(adapterPosition);
                // Only messages attached to a point on the drawing have a pin to show
                if (messageData.getX() > 0 || messageData.getY() > 0) {
                    mMessagePinShowListener.showPin(messageData);
                }
            }
        });
        mChat.setAdapter(mChatListAdapter);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the length check, so it closes whether or not the
                // message is sent.
                dismissKeyboard();

                String message = messageEditText.getText().toString();
                // For example, a 121-character message shows the error and stays in the field so
                // it can be shortened.
                if (message.length() > MESSAGE_MAX_CHARACTER_LENGTH) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.error_long_message), Toast
                            .LENGTH_SHORT).show();
                } else {
                    mMessageSendListener.sendMessage(message);
                    // The field is cleared only after the text has been passed to the listener.
                    messageEditText.setText(null);
                    AnalyticsUtils.logEvent("Send message");
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    /**
     * Hides the soft keyboard only when the input method is accepting text and some view holds
     * focus, because the focused view's window token is needed to close it.
     */
    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText() && getActivity().getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    public void setMessageSendListener(OnMessageSendListener messageSendListener) {
        this.mMessageSendListener = messageSendListener;
    }

    public void setPointerMessageSendListener(OnPointerMessageSendListener
                                                      pointerMessageSendListener) {
        this.mPointerMessageSendListener = pointerMessageSendListener;
    }

    public void setMessagePinShowListener(OnShowMessagePinListener messagePinShowListener) {
        this.mMessagePinShowListener = messagePinShowListener;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        switch (id) {
            case LOADER_ID:
                // Selects all columns of the message rows whose _code equals the session code,
                // with the provider's default order; a null code becomes the literal string
                // "null".
                cursorLoader = new CursorLoader(getContext(),
                        DatabaseContentProvider.CONTENT_URI_MESSAGES,
                        null,
                        "_code = ?",
                        new String[]{String.valueOf(mSessionCode)},
                        null);
                break;
        }
        // Returns null for any id other than LOADER_ID.
        return cursorLoader;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_ID) {
            // Only the rows not yet shown by the adapter are appended
            if (cursor.getCount() > mChatListAdapter.getItemCount()) {
                // The cursor is placed at the index equal to the shown count, so
                // MessageTable.getMessages reads from the first new row; with 5 messages shown and
                // 8 rows, it starts at index 5.
                cursor.moveToPosition(mChatListAdapter.getItemCount());
                List<MessageData> messageDataList = MessageTable.getMessages(cursor);
                // Checked before the new messages are added, because adding changes the count.
                // With 5 items this is true when item 4 is fully visible. An empty list compares
                // -1 with -1 and counts as at the bottom.
                boolean atBottom = mChatLayoutManager.findLastCompletelyVisibleItemPosition() == (mChatListAdapter.getItemCount() - 1);
                mChatListAdapter.addMessageList(messageDataList);
                // The list auto-scrolls only when the user was already at the end, so someone
                // reading older messages is not moved.
                if (atBottom)
                    mChat.scrollToPosition(mChatListAdapter.getItemCount() - 1);
            }
        }
    }

    /**
     * The cursor is never stored past onLoadFinished, so there is no reference to drop here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Called by the send button with the raw text once it passes the length check.
     */
    public interface OnMessageSendListener {
        void sendMessage(String message);
    }

    public interface OnPointerMessageSendListener {
        void sendPointerMessage(String message);
    }

    public interface OnShowNotificationListener {
        void showNotification(NotificationData notificationData);
    }

    /**
     * Called when a message whose X or Y is positive is tapped.
     */
    public interface OnShowMessagePinListener {
        void showPin(MessageData messageData);
    }
}

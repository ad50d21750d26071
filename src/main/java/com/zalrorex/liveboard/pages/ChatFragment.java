/*
 * Shows the chat for one drawing: a message list above an input bar. The input bar's look follows
 * one of four chat states, and user actions are handed to a Listener. newInstance packs the
 * drawing id, owner flag and starting state into arguments, and onCreate reads them. onCreateView
 * builds the list, toolbar and click handlers, then applies the state. onViewCreated subscribes
 * the fragment to the drawing's message LiveData, and onChanged appends only the part of each
 * emitted list the adapter does not hold yet. setChatState may be called at any time but redraws
 * only once a view exists.
 */
package com.zalrorex.liveboard.pages;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.adapter.ChatListAdapter;
import com.zalrorex.liveboard.domain.manager.MessageManager;
import com.zalrorex.liveboard.domain.manager.ParticipantManager;
import com.zalrorex.liveboard.persistence.entity.MessageEntity;
import com.zalrorex.liveboard.text.SimpleTextWatcher;
import com.zalrorex.liveboard.util.KeyboardUtils;
import com.zalrorex.liveboard.util.LogUtils;
import com.zalrorex.liveboard.widget.ChatMoreMenu;
import com.zalrorex.liveboard.widget.ChatMoreMenuPopup;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ChatFragment extends Fragment implements Observer<List<MessageEntity>> {
    /**
     * Applies to the trimmed text. A message of 121 characters is rejected with a toast and stays
     * in the editor so it can be shortened.
     */
    private static final int MESSAGE_MAX_CHARACTER_LENGTH = 120;

    private static final String ARG_DRAWING_ID = "arg.drawing_id";
    private static final String ARG_IS_OWNER = "arg.is_owner";
    private static final String ARG_CHAT_STATE = "arg.chat_state";

    /**
     * States are kept as bytes in the arguments and in mChatState. newInstance only produces the
     * first three; CHAT_STATE_IN_PROGRESS can only arrive through setChatState.
     */
    public static final byte CHAT_STATE_ONLY_VIEW = 0;
    public static final byte CHAT_STATE_ENABLED = 1;
    public static final byte CHAT_STATE_DISABLED = 2;
    public static final byte CHAT_STATE_IN_PROGRESS = 3;

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private EditText mMessageEditor;
    private View mSendMessageButton;
    private View mShowMoreMenuButton;
    private Group mNoMessageGroup;
    private Listener mListener;
    private LinearLayoutManager mChatLayoutManager;
    private ChatListAdapter mChatListAdapter;
    /**
     * Last keyboard visibility seen by the layout listener, so it scrolls only when visibility
     * changes or the list's bottom edge moves.
     */
    private boolean mKeyboardOpen;
    private View mBottomDivider;

    private long mDrawingId;
    private boolean mIsOwner;
    private byte mChatState;
    private TextView mDisabledMessage;

    private ProgressBar mChatProgress;

    /**
     * isOnlyView wins over isEnabled: (true, any) gives ONLY_VIEW, (false, true) gives ENABLED and
     * (false, false) gives DISABLED.
     */
    public static ChatFragment newInstance(long drawingId, boolean isOwner, boolean isOnlyView, boolean isEnabled) {
        Bundle args = new Bundle();
        args.putLong(ARG_DRAWING_ID, drawingId);
        args.putBoolean(ARG_IS_OWNER, isOwner);

        byte state;

        if (isOnlyView) {
            state = CHAT_STATE_ONLY_VIEW;
        } else {
            state = isEnabled ? CHAT_STATE_ENABLED : CHAT_STATE_DISABLED;
        }

        args.putByte(ARG_CHAT_STATE, state);

        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mDrawingId = args.getLong(ARG_DRAWING_ID);
        mIsOwner = args.getBoolean(ARG_IS_OWNER);
        mChatState = args.getByte(ARG_CHAT_STATE);

        // A retained instance is not recreated on configuration changes, so onCreate does not
        // rerun then and a state set through setChatState is not overwritten by the argument
        // value.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chat, container, false);
        bindViews(root);
        initToolbar();
        mChatLayoutManager = new LinearLayoutManager(getActivity());
        // Fills the list from the bottom, so a short conversation sits right above the input bar.
        mChatLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(mChatLayoutManager);

        mChatListAdapter = new ChatListAdapter(requireContext(), mDrawingId);
        mRecyclerView.setAdapter(mChatListAdapter);

        // Opening or closing the keyboard resizes the list. The scroll to the last item is posted
        // so it runs after the new layout pass instead of against the old size.
        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                boolean isKeyboardShown = KeyboardUtils.isKeyboardShown(mMessageEditor);
                if (isKeyboardShown != mKeyboardOpen || (oldBottom != bottom)) {
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            mRecyclerView.scrollToPosition(mChatListAdapter.getItemCount() - 1);
                        }
                    });
                    mKeyboardOpen = isKeyboardShown;
                }
            }
        });
        mSendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() == null) {
                    return;
                }

                String message = mMessageEditor.getText().toString().trim();

                // Empty input is not checked here because the text watcher below keeps the send
                // button disabled while the editor is empty.
                if (message.length() > MESSAGE_MAX_CHARACTER_LENGTH) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.error_long_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                mListener.onSendMessageClick(message);
                // Cleared only after the listener has the message. This also disables the send
                // button through the text watcher.
                mMessageEditor.setText(null);
            }
        });
        mShowMoreMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();

                if (context == null || mMessageEditor == null) {
                    return;
                }

                KeyboardUtils.hideKeyboard(context, mMessageEditor);

                // Tablets get a popup anchored to the button, other devices a dialog fragment;
                // both are driven through the same ChatMoreMenu calls.
                boolean isTablet = getResources().getBoolean(R.bool.isTablet);

                final ChatMoreMenu menu;
                if (isTablet) {
                    menu = new ChatMoreMenuPopup(context, mShowMoreMenuButton);
                } else {
                    menu = ChatMoreMenuDialog.newInstance();
                }

                menu.setListener(menuListener);
                // The switch appears only for the owner outside view-only mode. It shows as on
                // only for ENABLED, so DISABLED and IN_PROGRESS both show as off.
                menu.setSwitchChatStateVisible(mIsOwner && mChatState != CHAT_STATE_ONLY_VIEW);
                menu.setSwitchChatState(mChatState == CHAT_STATE_ENABLED);
                menu.show(ChatFragment.this);
            }
        });
        mMessageEditor.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mSendMessageButton.setEnabled(!TextUtils.isEmpty(s));
            }
        });

        // Runs after bindViews so every view it toggles exists. A new view hierarchy needs the
        // stored state applied again.
        changeChatViewState();

        return root;
    }

    @Override
    public void onViewCreated(@NotNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // The fragment is both lifecycle owner and observer. If no LiveData is returned, nothing
        // is observed and the list stays as laid out.
        MessageManager messageManager = new MessageManager(requireContext());
        LiveData<List<MessageEntity>> liveData = messageManager.getDrawingMessagesLiveData(mDrawingId);
        if (liveData != null) {
            liveData.observe(this, this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment takes priority over the host context. If the chosen object does not
        // implement Listener, the cast throws ClassCastException during attach.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : getContext());
    }

    private void bindViews(View root) {
        mToolbar = root.findViewById(R.id.toolbar);
        mRecyclerView = root.findViewById(R.id.chatRecyclerView);
        mMessageEditor = root.findViewById(R.id.messageEditor);
        mNoMessageGroup = root.findViewById(R.id.noMessageGroup);
        mSendMessageButton = root.findViewById(R.id.sendMessageButton);
        mShowMoreMenuButton = root.findViewById(R.id.showMoreMenuButton);
        mDisabledMessage = root.findViewById(R.id.message);
        mBottomDivider = root.findViewById(R.id.bottomDivider);
        mChatProgress = root.findViewById(R.id.chatProgress);
    }

    private void initToolbar() {
        Context context = requireContext();
        ParticipantManager participantManager = new ParticipantManager(context);
        // The participant count is read once while the toolbar is built; later counts arrive
        // through reloadParticipantsCount.
        int count = participantManager.getDrawingParticipants(mDrawingId).size();
        reloadParticipantsCount(count);

        boolean isPortraitOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // Phones in portrait get a back arrow; landscape and tablets get a close icon.
        mToolbar.setNavigationIcon(isPortraitOrientation && !isTablet ? R.drawable.ic_arrow_back_gray : R.drawable.ic_close);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();

                if (context == null || mMessageEditor == null) {
                    return;
                }

                KeyboardUtils.hideKeyboard(context, mMessageEditor);

                mListener.onCloseChatClick();
            }
        });
    }

    /**
     * The count both picks the plural form and fills the format argument, so 1 gives the singular
     * subtitle with "1" in it. Does nothing while detached.
     */
    void reloadParticipantsCount(int count) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        String personCountText = context.getResources().getQuantityString(R.plurals.chat_screen_subtitle, count, count);
        mToolbar.setSubtitle(personCountText);
    }

    /**
     * Does nothing before the view is created, when mRecyclerView is still null.
     */
    void scrollMessagesToEnd() {
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(mChatListAdapter.getItemCount() - 1);
        }
    }

    @Override
    public void onChanged(@Nullable List<MessageEntity> messageEntities) {
        // A null or empty list shows the placeholder group and returns without touching the
        // adapter.
        if (messageEntities != null && !messageEntities.isEmpty()) {
            mNoMessageGroup.setVisibility(View.GONE);
        } else {
            mNoMessageGroup.setVisibility(View.VISIBLE);
            return;
        }

        int messagesCount = mChatListAdapter.getMessagesCount();
        // The adapter only grows: if the emitted list is no longer than what it already holds,
        // nothing is added or scrolled.
        if (messageEntities.size() <= messagesCount) {
            return;
        }

        // Treats the list as appended to at the end in order. With 5 messages shown and 8 emitted,
        // items 5 to 7 are passed to the adapter.
        List<MessageEntity> newMessages = messageEntities.subList(messagesCount, messageEntities.size());
        int insertedCount = mChatListAdapter.addMessages(newMessages);
        // Uses the count addMessages reports rather than newMessages.size(). With the last fully
        // visible item at 4 and 3 inserted, the list scrolls to 7.
        int endPosition = mChatLayoutManager.findLastCompletelyVisibleItemPosition() + insertedCount;

        mRecyclerView.scrollToPosition(endPosition);
    }

    /**
     * Both callbacks only forward to the host listener; mChatState changes only through
     * setChatState.
     */
    private final ChatMoreMenu.Listener menuListener = new ChatMoreMenu.Listener() {
        @Override
        public void onOpenParticipants() {
            mListener.onInviteParticipantClick();
        }

        @Override
        public void onChangeChatState() {
            LogUtils.log("On change chat state clicked", ChatFragment.class);
            mListener.onChangeChatState();
        }
    };

    /**
     * The state is stored even without a view, and onCreateView applies it when the view is built.
     */
    public void setChatState(byte chatState) {
        mChatState = chatState;

        if (getView() != null) {
            changeChatViewState();
        }
    }

    /**
     * Hides the keyboard only when the editor has focus, so switching states while typing
     * elsewhere leaves the keyboard alone.
     */
    private void hideEditTextKeyboard() {
        if (mMessageEditor != null && mMessageEditor.hasFocus()) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            KeyboardUtils.hideKeyboard(context, mMessageEditor);
        }
    }

    private void changeChatViewState() {
        // Each case sets all five bottom views, so the result does not depend on the previous
        // state. ENABLED is the only case that leaves the keyboard up, and any other byte value
        // leaves the views unchanged.
        switch (mChatState) {
            case CHAT_STATE_ONLY_VIEW: {
                hideEditTextKeyboard();

                mDisabledMessage.setVisibility(View.GONE);
                mSendMessageButton.setVisibility(View.GONE);
                mMessageEditor.setVisibility(View.GONE);
                mChatProgress.setVisibility(View.GONE);
                mBottomDivider.setVisibility(View.GONE);
                break;
            }

            case CHAT_STATE_DISABLED: {
                hideEditTextKeyboard();

                mDisabledMessage.setVisibility(View.VISIBLE);
                mSendMessageButton.setVisibility(View.GONE);
                mMessageEditor.setVisibility(View.GONE);
                mChatProgress.setVisibility(View.GONE);
                mBottomDivider.setVisibility(View.VISIBLE);
                break;
            }

            case CHAT_STATE_ENABLED: {
                mDisabledMessage.setVisibility(View.GONE);
                mSendMessageButton.setVisibility(View.VISIBLE);
                mMessageEditor.setVisibility(View.VISIBLE);
                mChatProgress.setVisibility(View.GONE);
                mBottomDivider.setVisibility(View.VISIBLE);
                break;
            }

            case CHAT_STATE_IN_PROGRESS: {
                hideEditTextKeyboard();

                mDisabledMessage.setVisibility(View.GONE);
                mSendMessageButton.setVisibility(View.GONE);
                mMessageEditor.setVisibility(View.GONE);
                mChatProgress.setVisibility(View.VISIBLE);
                mBottomDivider.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Implemented by the parent fragment or the host, as chosen in onAttach.
     */
    public interface Listener {
        void onCloseChatClick();

        void onInviteParticipantClick();

        void onSendMessageClick(String message);

        void onChangeChatState();
    }
}

/*
 * Shows a side panel with a two-page pager and a close button: participants sit at position 0 and
 * chat messages at position 1, and each tab header is a custom view with an icon and a count
 * badge. The host must call the listener setters before onCreate, because onCreate hands the field
 * values to the child fragments at that moment. The chat badge works by remembering how many
 * messages existed when the chat page was last viewed. showUnreadMessagesCount then shows the
 * difference from the current total. The header shows the session code, or the pass code when the
 * session code is "0".
 */
package com.zalrorex.liveboard.pages;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.adapter.CollaborationTabPagerAdapter;
import com.zalrorex.liveboard.adapter.ParticipantListAdapter;
import com.zalrorex.liveboard.db.MessageTable;

import java.util.ArrayList;
import java.util.List;

public class CollaborationTabFragment extends Fragment
{
    protected static final String ARG_BOARD_STATUS = "boardStatus";
    public static final String ARG_SESSION_CODE = "sessionCode";
    /**
     * Public keys, so callers can read them from the arguments bundle; ARG_PASS_CODE stays private
     * and is only written by newInstance.
     */
    public static final String ARG_DRAWING_CONTROL_ENABLED = "arg.drawing_control_enabled";
    public static final String ARG_DRAWING_ID = "arg.drawing_id";

    private static final String ARG_PASS_CODE = "arg.pass_code";

    /**
     * These positions must match the order in which onCreate adds the child fragments to
     * mFragmentList.
     */
    private static final int MESSAGES_TAB_POSITION = 1;
    private static final int USERS_TAB_POSITION = 0;
    
    private List<Fragment> mFragmentList;
    private ParticipantsFragment mParticipantsFragment;
    private MessagingFragment mMessagingFragment;
    private CollaborationTabPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private OnCloseTabListener mCloseTabListener;
    
    private MessagingFragment.OnMessageSendListener mMessageSendListener;
    private MessagingFragment.OnPointerMessageSendListener mPointerMessageSendListener;
    private MessagingFragment.OnShowMessagePinListener mShowMessagePinListener;
    private MessagingFragment.OnShowNotificationListener mShowNotificationListener;
    private ParticipantListAdapter.OnEnableDrawingListener mEnableDrawingListener;

    private TextView mUnreadMessagesCountView;
    private TextView mUsersCountView;
    /**
     * Message total at the moment the chat page was last shown; the unread badge is the current
     * total minus this value.
     */
    private int mReadMessagesCount;
    private String mSessionCode;
    private String mPassCode;

    public static CollaborationTabFragment newInstance( String sessionCode, String passCode,
                                                        BoardActivity.BoardStatus boardStatus, boolean drawingControlEnabled, int drawingId)
    {
        CollaborationTabFragment fragment = new CollaborationTabFragment();

        Bundle args = new Bundle();
        args.putString( ARG_SESSION_CODE, sessionCode);
        args.putString( ARG_PASS_CODE, passCode);
        args.putSerializable( ARG_BOARD_STATUS, boardStatus);
        args.putBoolean(ARG_DRAWING_CONTROL_ENABLED, drawingControlEnabled);
        args.putInt(ARG_DRAWING_ID, drawingId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment came from newInstance; without arguments getArguments returns null
        // and the reads below fail.
        Bundle args = getArguments();

        int drawingId = args.getInt(ARG_DRAWING_ID);
        mSessionCode = args.getString( ARG_SESSION_CODE);
        mPassCode = args.getString( ARG_PASS_CODE);

        // The listener fields are read here, so a listener set after onCreate never reaches the
        // child fragments.
        mMessagingFragment =  MessagingFragment.newInstance( drawingId, mSessionCode);
        mMessagingFragment.setMessageSendListener(mMessageSendListener);
        mMessagingFragment.setPointerMessageSendListener(mPointerMessageSendListener);
        mMessagingFragment.setMessagePinShowListener(mShowMessagePinListener);

        mParticipantsFragment = ParticipantsFragment.newInstance( (BoardActivity.BoardStatus) args.getSerializable( ARG_BOARD_STATUS),
                                                                  mSessionCode, args.getBoolean( ARG_DRAWING_CONTROL_ENABLED),
                                                                  drawingId);
        mParticipantsFragment.setShowNotificationListener( mShowNotificationListener);
        mParticipantsFragment.setAllowDrawingListener(mEnableDrawingListener);

        // The insertion order fixes the pager positions: participants first (0), then messages
        // (1).
        mFragmentList = new ArrayList<>();
        mFragmentList.add( mParticipantsFragment);
        mFragmentList.add( mMessagingFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate( R.layout.fragment_collaboration_tab,
                container, false);

        TextView title = (TextView) view.findViewById( R.id.drawer_title);
        // Hides the header only when both codes are "0". For example, session "0" with pass "ab12"
        // shows "ab12", while session "x9" shows "x9" whatever the pass code is.
        if(TextUtils.equals(mSessionCode,"0") && TextUtils.equals(mPassCode,"0"))
            title.setVisibility(View.GONE);
        else {
            String s = TextUtils.equals(mSessionCode, "0") ? mPassCode : mSessionCode;
            title.setText(String.format(getString(R.string.session_code), s));
        }

        mViewPager = (ViewPager) view.findViewById( R.id.collaboration_tab_pager);
        mPagerAdapter = new CollaborationTabPagerAdapter( getChildFragmentManager(), mFragmentList);
        mViewPager.setAdapter( mPagerAdapter);
        mTabLayout = (TabLayout) view.findViewById( R.id.tabs);

        mViewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Opening the chat page marks every stored message for this session as read and
                // resets the badge to the adapter's text for zero.
                if( position == MESSAGES_TAB_POSITION) {
                    mReadMessagesCount = MessageTable.getMessagesCount( getActivity(), mSessionCode);
                    mUnreadMessagesCountView.setText(mPagerAdapter.getTitle(0));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Tabs are created from the adapter's pages here, so this must run before initTabs, which
        // looks tabs up by position.
        mTabLayout.setupWithViewPager( mViewPager);
        initTabs();
        ImageView imageView = (ImageView) view.findViewById( R.id.close_collaboration_tab);
        imageView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mCloseTabListener must be set before the button is tapped, or this call throws.
                mCloseTabListener.closeTab();
            }
        });
        return view;
    }

    /**
     * Outside the chat page, this shows the unread count, e.g. total 8 with 5 read gives the
     * adapter title for 3. On the chat page, it counts every message as read, so the badge stays
     * at zero.
     */
    public void showUnreadMessagesCount( int allMessageCount) {
        if( mViewPager.getCurrentItem() != MESSAGES_TAB_POSITION)
            mUnreadMessagesCountView.setText(mPagerAdapter.getTitle(allMessageCount - mReadMessagesCount));
        else
            mReadMessagesCount = allMessageCount;
    }

    /**
     * Both tabs inflate the same layout and differ only in icon; the chat badge view is kept so
     * later count updates can reach it.
     */
    public void initTabs() {
        TabLayout.Tab usersTab = mTabLayout.getTabAt( USERS_TAB_POSITION);
        TabLayout.Tab messageTab = mTabLayout.getTabAt( MESSAGES_TAB_POSITION);

        LinearLayout messageTabView = (LinearLayout) LayoutInflater.from( getContext()).inflate(
                R.layout.collaboration_tab_view, null);
        mUnreadMessagesCountView = (TextView) messageTabView.findViewById( R.id.tab_conut_view);
        ImageView imageView = (ImageView) messageTabView.findViewById( R.id.tab_icon);
        imageView.setImageResource( R.drawable.ic_chat);

        LinearLayout usersTabView = (LinearLayout) LayoutInflater.from( getContext()).inflate(
                R.layout.collaboration_tab_view, null);
        mUsersCountView = (TextView) usersTabView.findViewById( R.id.tab_conut_view);
        imageView = (ImageView) usersTabView.findViewById( R.id.tab_icon);
        imageView.setImageResource( R.drawable.ic_users);

        messageTab.setCustomView( messageTabView);
        usersTab.setCustomView( usersTabView);

        // Both badges start from the adapter's text for zero.
        mUsersCountView.setText(mPagerAdapter.getTitle(0));
        mUnreadMessagesCountView.setText(mPagerAdapter.getTitle(0));
    }

    /**
     * Relies on onCreate having built the participants fragment.
     */
    public void updateDrawingControl( boolean enable) {
        mParticipantsFragment.updateDrawingControl( enable);
    }

    /**
     * Each of these setters only stores the listener; call them before the fragment is created,
     * since onCreate forwards them once.
     */
    public void setMessageSendListener(MessagingFragment.OnMessageSendListener messageSendListener) {
        mMessageSendListener = messageSendListener;
    }

    public void setPointerMessageSendListener( MessagingFragment.OnPointerMessageSendListener pointerMessageSendListener)
    {
        mPointerMessageSendListener = pointerMessageSendListener;
    }

    public void setMessagePinShowListener( MessagingFragment.OnShowMessagePinListener messagePinShowListener) {
        mShowMessagePinListener = messagePinShowListener;
    }

    public void setShowNotificationListener( MessagingFragment.OnShowNotificationListener showMessageListener) {
        mShowNotificationListener = showMessageListener;
    }

    public void setEnableDrawingListener(ParticipantListAdapter.OnEnableDrawingListener enableDrawingListener) {
        mEnableDrawingListener = enableDrawingListener;
    }

    public void setCloseTabListener( OnCloseTabListener closeTabListener) {
        mCloseTabListener = closeTabListener;
    }

    /**
     * Implemented by the host to remove or hide this panel when its close button is tapped.
     */
    public interface OnCloseTabListener {
        void closeTab();
    }
}

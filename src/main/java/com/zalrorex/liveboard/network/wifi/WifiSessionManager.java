/*
 * Runs the Wi-Fi side of a shared drawing session over a transport that subclasses supply through
 * three send methods. Local changes (actions, temporary strokes, pages, messages, mode switches)
 * are serialized to JSON, chunked by WifiProtocol.buildMessageChunks with a type tag, and sent to
 * participants when this device owns the session or to the owner otherwise. The handleReceived
 * methods apply incoming data to local state, the page and action managers and optional consumers.
 * When this device is the owner, they relay the data onward, usually excluding the source
 * endpoint. Participant list, message list, individual-mode flag and the inherited action list are
 * the state kept in step across these paths.
 */
package com.zalrorex.liveboard.network.wifi;

import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrorex.liveboard.actions.Action;
import com.zalrorex.liveboard.actions.DrawingAction;
import com.zalrorex.liveboard.actions.DrawingActionPointLine;
import com.zalrorex.liveboard.actions.Temporary;
import com.zalrorex.liveboard.domain.data.MessageDto;
import com.zalrorex.liveboard.domain.data.PageDto;
import com.zalrorex.liveboard.domain.manager.PageManager;
import com.zalrorex.liveboard.network.BroadcastService;
import com.zalrorex.liveboard.network.SessionManager;
import com.zalrorex.liveboard.network.data.InitialPagesData;
import com.zalrorex.liveboard.network.data.ParticipantData;
import com.zalrorex.liveboard.persistence.entity.PageEntity;
import com.zalrorex.liveboard.util.FileUtility;
import com.zalrorex.liveboard.util.LogUtils;
import com.zalrorex.liveboard.util.Preferences;
import com.zalrorex.liveboard.util.SerializationHelper;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Manages session in P2P.
 */
public abstract class WifiSessionManager extends SessionManager {

    /**
     * Creates the participant and message lists and grabs the shared Gson-backed helpers;
     * participant status is passed through to the base class.
     */
    public WifiSessionManager(BroadcastService broadcastService, long drawingId, ParticipantStatus isOwner) {
        super(broadcastService, drawingId, isOwner);
        mParticipantDataList = new ArrayList<>();
        mMessageDataList = new ArrayList<>();
        mGson = new Gson();
        mSerializationHelper = SerializationHelper.getInstance();
        mWifiProtocol = WifiProtocol.getInstance();
    }

    @Override
    public void createSession(String displayMetrics) {
        this.mDisplayMetrics = displayMetrics;
        this.mPassCode = 0;
    }

    /**
     * Subclass sends the chunks, in order, to the session owner.
     */
    protected abstract void sendDataToOwner(List<byte[]> chunks);

    /**
     * Subclass sends the chunks, in order, to every participant.
     */
    protected abstract void sendDataToParticipants(List<byte[]> chunks);

    /**
     * Same as sendDataToParticipants but skips the endpoint with this id, typically the one the
     * data came from.
     */
    protected abstract void sendDataToParticipantsWithExclude(List<byte[]> chunks, String excludedDeviceId);

    protected void updateAllParticipantData() {
        updateParticipantsInDB(mParticipantDataList);
    }

    /**
     * Marks the session as connecting and tells local listeners.
     */
    protected void connecting() {
        mConnecting = true;
        sendLocalBroadcast("connecting");
    }

    /**
     * After clearing the flag and broadcasting "done", pulls in the initial actions.
     */
    protected void connected() {
        mConnecting = false;
        sendLocalBroadcast("done");
        loadInitialActions();
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called from a
     * thread that has one; delay is in milliseconds.
     */
    protected void updateParticipantsAfterDelay(final int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateAllParticipantData();
            }
        }, delay);
    }

    /**
     * Appends a participant built from the endpoint's id, name and host address, then persists the
     * whole list.
     */
    protected void updateParticipant(String endpointId, String endPointName, String hostAddr) {
        ParticipantData newParticipant = new ParticipantData();
        newParticipant.setId(endpointId);
        newParticipant.setLocalIpAddress(hostAddr);
        newParticipant.setName(endPointName);
        mParticipantDataList.add(newParticipant);
        updateAllParticipantData();
    }

    /**
     * Replaces the local participant list with the received one. If the new list is shorter,
     * participants missing from it are removed first by endpoint id. A null parse result leaves
     * everything unchanged.
     */
    protected void handleReceivedParticipantData(String participantDataJsonData) {
        Type type = new TypeToken<List<ParticipantData>>(){}.getType();
        List<ParticipantData> participantDataList = mGson.fromJson(participantDataJsonData, type);
        if(participantDataList != null) {
            if(mParticipantDataList.size() > participantDataList.size()) {
                for(ParticipantData pd : findRemovedParticipants(participantDataList)) {
                    removeParticipantByEndpointId(pd.getId());
                }
            }
            mParticipantDataList = participantDataList;
            updateCurrentParticipant();
            updateAllParticipantData();
        }
    }


    protected void handleReceivedDisplayMetrics(String metrics) {
        LogUtils.log("Display metrics downloaded: " + metrics, WifiSessionManager.class);
        LogUtils.log("Downloading initial data finished", WifiSessionManager.class);
        sendMetricsLocalBroadcast("done", metrics);
    }

    /**
     * Swaps mParticipantData for the list entry with the same id so the local participant reflects
     * received fields; with no match it is left as is.
     */
    protected void updateCurrentParticipant() {
        for(ParticipantData pd : mParticipantDataList) {
            if(pd.getId().equals(mParticipantData.getId())) {
                mParticipantData = pd;
            }
        }
    }

    protected byte[] createDisplayMetricsBytes() {
        // Returns null when createSession has not stored any metrics.
        return mDisplayMetrics != null? mDisplayMetrics.getBytes() : null;
    }

    protected byte[] createPassCodeBytes() {
        // Gson writes the Integer pass code as a bare JSON number, for example "0".
        String passCodeJson = mGson.toJson(mPassCode);
        return passCodeJson.getBytes();
    }

    @Override
    public void addAction(Action action) {
        super.addAction(action);
        List<Action> actions = Collections.singletonList(action);
        String actionData = mSerializationHelper.convertActionsToJson(actions);
        byte[] actionBytes = actionData.getBytes();
        List<byte[]> dataList = WifiProtocol.buildMessageChunks(actionBytes, "actions");
        if(isOwner()) {
            sendDataToParticipants(dataList);
        } else {
            sendDataToOwner(dataList);
        }
    }

    @Override
    public void addTemporaryAction(DrawingAction action) {
    }

    @Override
    public void updateTemporaryAction(DrawingAction action) {
        // Sends the in-progress action wrapped in a one-element list so receivers can parse it
        // like a normal action list.
        List<Action> actions = Collections.singletonList(action);
        String actionData = mSerializationHelper.convertActionsToJson(actions);
        byte[] actionBytes = actionData.getBytes();
        List<byte[]> dataList = WifiProtocol.buildMessageChunks(actionBytes, "updateTemporaryAction");
        if(isOwner()) {
            sendDataToParticipants(dataList);
        } else {
            sendDataToOwner(dataList);
        }
    }

    @Override
    public void removeTemporaryAction(DrawingAction action) {
        // Mirrors updateTemporaryAction with the "removeTemporaryAction" tag, which makes
        // receivers remove instead of apply.
        List<Action> actions = Collections.singletonList(action);
        String actionData = mSerializationHelper.convertActionsToJson(actions);
        byte[] actionBytes = actionData.getBytes();
        List<byte[]> dataList = WifiProtocol.buildMessageChunks(actionBytes, "removeTemporaryAction");
        if(isOwner()) {
            sendDataToParticipants(dataList);
        } else {
            sendDataToOwner(dataList);
        }
    }

    @Override
    public void updateSessionMode(boolean individual) {
        // The new mode is broadcast before local state changes. Private actions (non-null receiver
        // id) are dropped only on the transition from enabled to disabled.
        sendDataToParticipants(WifiProtocol.buildMessageChunks(String.valueOf(individual).getBytes(), "individualMode"));
        if(mIndividualModeEnabled) {
            // remove previous private actions
            if(!individual) {
                Iterator<Action> it = mActions.iterator();
                while(it.hasNext()) {
                    Action a = it.next();
                    if(a.getReceiverId() != null) {
                        it.remove();
                    }
                }
            }
        }
        mIndividualModeEnabled = individual;
    }


    @Override
    public void addPage(PageEntity page) {
        // Number is copied explicitly onto the DTO. Wrapping it in a singleton collection yields a
        // JSON array, which handleReceivedPages parses as a list.
        PageDto pageDto = PageDto.makePageDtoFromEntity(page);
        pageDto.setNumber(page.getNumber());
        String pageJson = mGson.toJson(Collections.singleton(pageDto));
        List<byte[]> chunkList = WifiProtocol.buildMessageChunks(pageJson.getBytes(), "pageData");
        if(mParticipantData.isOwner()) {
            sendDataToParticipants(chunkList);
        } else {
            sendDataToOwner(chunkList);
        }
    }


    @Override
    public void deletePage(int pageNumber) {
        // Only owners trigger these page notifications; the number is sent as bare JSON, for
        // example "3".
        String pageNumberJson = mGson.toJson(pageNumber);
        List<byte[]> chunkList = WifiProtocol.buildMessageChunks(pageNumberJson.getBytes(), "pageDeleted");
        sendDataToParticipants(chunkList);
    }

    @Override
    public void changePageOrders(List<Integer> pageOrders) {
        // The order list is serialized as a JSON array of page numbers, parsed back by
        // handleReceivedPageOrders.
        List<byte[]> chunkList = WifiProtocol.buildMessageChunks(mGson.toJson(pageOrders).getBytes(), "pageOrders");
        sendDataToParticipants(chunkList);
    }

    @Override
    public void changeActivePage(int pageNumber) {
        String pageNumberJson = mGson.toJson(pageNumber);
        // Receivers ignore this if they are already on that page.
        List<byte[]> chunkList = WifiProtocol.buildMessageChunks(pageNumberJson.getBytes(), "activePage");
        sendDataToParticipants(chunkList);
    }

    /**
     * Point-line actions are applied as temporary strokes and removed from the list, so they are
     * neither stored nor relayed. The rest are renumbered to follow the existing actions,
     * appended, stored, and relayed by the owner. For example, with 10 existing actions, incoming
     * orders 10,11 are unchanged, so the original JSON goes to everyone but the source. Incoming
     * orders 8,9 become 10,11, so the re-serialized list goes to all participants, including the
     * source, so it adopts the new orders.
     */
    protected void handleReceivedActions(String actionsJson, String sourceEndpointId) {
        List<Action> receivedActions = mSerializationHelper.convertJsonToActions(actionsJson);
        if (receivedActions != null) {
            Iterator<Action> it = receivedActions.iterator();
            while(it.hasNext()) {
                Action action = it.next();
                if(action instanceof DrawingActionPointLine) {
                    if(mTemporaryActionConsumer != null) {
                        // apply temporary action to view
                        mTemporaryActionConsumer.applyTemporaryAction((DrawingActionPointLine)action);
                    }
                    it.remove();
                }
            }
            // Must run before addAll so the received actions carry their final orders and any
            // generated ids when they are stored and relayed.
            boolean updatedActionsOrder = updateRightOrders(receivedActions, mActions.size());
            mActions.addAll(receivedActions);
            // insert into local database
            for(Action action : receivedActions) {
                if(isOwner()) { // if session owner
                    // insert all actions
                    mActionManager.setDrawingIdAndInsertToDB(mDrawingId, Collections.singletonList(action));
                } else { // session subscriber
                    // A subscriber stores an action only outside individual mode, when it is
                    // public, or when its receiver id matches this user's stored id.
                    if(!mIndividualModeEnabled ||
                            action.getReceiverId() == null ||
                            TextUtils.equals(action.getReceiverId(), Preferences.USER_ID.get(mBroadcastService, null))) {
                        // keep the action if individual mode is not started,
                        // if it is a public action, or if it is a private action
                        // intended for this user
                        mActionManager.setDrawingIdAndInsertToDB(mDrawingId, Collections.singletonList(action));
                    }
                }
            }
            if (isOwner()) { // sync with other clients
                if(updatedActionsOrder) {
                    byte[] actionBytes = mSerializationHelper.convertActionsToJson(receivedActions).getBytes();
                    List<byte[]> chunks = WifiProtocol.buildMessageChunks(actionBytes, "actions");
                    sendDataToParticipants(chunks);
                } else {
                    List<byte[]> chunks = WifiProtocol.buildMessageChunks(actionsJson.getBytes(), "actions");
                    sendDataToParticipantsWithExclude(chunks, sourceEndpointId);
                }
            }
        }
    }

    /**
     * Applies or removes only actions that implement Temporary, and only while a consumer is
     * attached. Nothing is persisted. The owner relays the original JSON, under the tag matching
     * the remove flag, to everyone but the source.
     */
    public void handleReceivedTemporaryActions(String actionsJson, String sourceEndpointId, boolean remove) {
        List<Action> tmActions = mSerializationHelper.convertJsonToActions(actionsJson);
        if (tmActions != null) {
            for(Action action : tmActions) {
                if(action instanceof Temporary && mTemporaryActionConsumer != null) {
                    if(remove) {
                        mTemporaryActionConsumer.removeTemporaryAction((Temporary) action);
                    } else {
                        mTemporaryActionConsumer.applyTemporaryAction((Temporary) action);
                    }
                }
            }
            if (isOwner()) { // sync with other clients
                List<byte[]> chunks = WifiProtocol.buildMessageChunks(actionsJson.getBytes(), remove? "removeTemporaryAction" : "updateTemporaryAction");
                sendDataToParticipantsWithExclude(chunks, sourceEndpointId);
            }
        }
    }

    protected void handleReceivedInitialPages(String pageJson) {
        // Converts the owner's initial snapshot into page entities and inserts them in one batch.
        InitialPagesData initialPagesData = mGson.fromJson(pageJson, InitialPagesData.class);
        List<PageEntity> pages = makePagesFromData(initialPagesData);
        mPageManager.bulkInsert(pages);
    }

    /**
     * Persists the new order first, then notifies the consumer with the same list.
     */
    protected void handleReceivedPageOrders(String pageOrdersJson) {
        Type ordersType = new TypeToken<List<Integer>>(){}.getType();
        List<Integer> pageOrders = mGson.fromJson(pageOrdersJson, ordersType);

        mPageManager.reorderPages(mDrawingId, pageOrders);
        if(mPagesConsumer != null) {
            mPagesConsumer.onChangeOrders(pageOrders);
        }
    }

    protected void handleReceivedActivePage(String activePageJson) {
        Integer activePageNumber = mGson.fromJson(activePageJson, Integer.class);
        int currentActivePageNumber = PageManager.getActivePageNumber(mDrawingId);
        // Compares after unboxing; a page that is already active causes no database change or
        // callback.
        if(currentActivePageNumber == activePageNumber) {
            // already on this page
            return;
        }

        // After resetting the active page, the consumer is told the page's order, not its number.
        mPageManager.resetActivePage(mDrawingId, activePageNumber);
        if(mPagesConsumer != null) {
            int activePageOrder = mPageManager.getActivePageOrder(mDrawingId);
            mPagesConsumer.onActivePageChanged(activePageOrder);
        }
    }

    protected void handleReceivedPageDelete(String pageNumberJson) {
        Integer pageNumber = mGson.fromJson(pageNumberJson, Integer.class);
        // The page is read before it is marked deleted so its order can still be reported to the
        // consumer afterwards.
        PageEntity page = mPageManager.getPage(mDrawingId, pageNumber);
        mPageManager.markPageDeleted(mBroadcastService, mDrawingId, pageNumber);
        File file = FileUtility.getRootDir(mBroadcastService, FileUtility.FilePathType.PAGES);
        // The page image is stored as drawingId_pageNumber.png, for example 7_3.png for drawing 7,
        // page 3.
        String fileName = mDrawingId + "_" + pageNumber + ".png";
        File image = new File(file, fileName);
        image.delete();
        if(mPagesConsumer != null) {
            mPagesConsumer.onPageRemoved(page.getOrder());
        }
    }

    /**
     * Each DTO either updates an existing page or adds a new one. The owner relays the full
     * received JSON to all participants.
     */
    protected void handleReceivedPages(String pagesJson) {
        Type type = new TypeToken<List<PageDto>>(){}.getType();
        List<PageDto> pageDtoList = mGson.fromJson(pagesJson, type);
        for(PageDto dto : pageDtoList) {
            PageEntity page = PageManager.makePageEntityFromDto(mDrawingId, dto);
            // A null entity here means the page number already exists, so only background colour
            // and type are copied onto the stored page.
            if(page == null) { // page already exists just update the page
                page = mPageManager.getPage(mDrawingId, dto.getNumber());
                if(page.getBackgroundColor() != dto.getBackgroundColor()) {
                    page.setBackgroundColor(dto.getBackgroundColor());
                }
                if(!TextUtils.equals(page.getBackgroundType(), dto.getBackgroundType())) {
                    page.setBackgroundType(dto.getBackgroundType());
                }
                mPageManager.updatePage(page);
                if(mPagesConsumer != null) {
                    mPagesConsumer.onPageUpdate(page);
                }
                if(isOwner()) {
                    sendDataToParticipants(WifiProtocol.buildMessageChunks(pagesJson.getBytes(), "pageData"));
                }
                LogUtils.log(String.format("Page onUpdate received: number = %s, isActive = %s", page.getNumber(), page.getActive()), WifiSessionManager.class);
            } else {
                if(mPagesConsumer != null) {
                    mPagesConsumer.onPageAdd(page);
                }
                if(isOwner()) {
                    sendDataToParticipants(WifiProtocol.buildMessageChunks(pagesJson.getBytes(), "pageData"));
                }
                LogUtils.log(String.format("Page add received: number = %s, isActive = %s", page.getNumber(), page.getActive()), WifiSessionManager.class);
            }
        }
    }

    // change order of actions to be right after the existing actions
    private boolean updateRightOrders(List<Action> receivedActions, Integer order) {
        boolean updated = false;
        for(Action receivedAction : receivedActions) {
            if(receivedAction.getId() == null) {
                // generate id for this action
                receivedAction.setId(UUID.randomUUID().toString());
            }
            if(!order.equals(receivedAction.getOrder())) {
                // update order
                receivedAction.setOrder(order);
                updated = true;
            }
            order++;
        }
        return updated;
    }

    public void updateData() {
        updateAllParticipantData();
    }

    @Override
    public void sendPointerMessage(String content, int x, int y) {
        // The message order is the current list size, so local messages are numbered 0, 1, 2 and
        // so on in send order. The code is fixed at "0".
        MessageDto msgData = new MessageDto();
        msgData.setId(UUID.randomUUID().toString());
        msgData.setText(content);
        msgData.setCode(String.valueOf(0));
        msgData.setSenderId(mParticipantData.getId());
        msgData.setSender(mParticipantData.getName());
        msgData.setOrder(mMessageDataList.size());
        msgData.setX(x);
        msgData.setY(y);
        msgData.setCreatedTime(System.currentTimeMillis());
        msgData.setDrawingId(mDrawingId);
        mMessageDataList.add(msgData);

        // Serialized as a one-element array so receivers parse it as a list, like relayed batches.
        String data = mGson.toJson(Collections.singleton(msgData));
        if(isOwner()) {
            List<byte[]> chunks = WifiProtocol.buildMessageChunks(data.getBytes(), "message");
            sendDataToParticipants(chunks);
        } else {
            sendDataToOwner(WifiProtocol.buildMessageChunks(data.getBytes(), "message"));
        }
        // update local database
        msgData.setX(x);
        msgData.setY(y);
        mMessageManager.insertMessage(msgData);
    }

    /**
     * Received messages take the next local order and this drawing's id, and get the current time
     * if they have no creation time. The owner relays the original JSON, not the modified DTOs, to
     * everyone but the source. Storage is skipped for an empty list.
     */
    protected void handleReceivedMessages(String messagesJson, String sourceEndpointId) {
        Type type = new TypeToken<List<MessageDto>>(){}.getType();
        List<MessageDto> messageDtoList = mGson.fromJson(messagesJson, type);
        for(MessageDto messageDto : messageDtoList) {
            messageDto.setOrder(mMessageDataList.size());
            Long createdTime = messageDto.getCreatedTime();
            if(createdTime == null) {
                createdTime = System.currentTimeMillis();
                messageDto.setCreatedTime(createdTime);
            }
            messageDto.setDrawingId(mDrawingId);
            mMessageDataList.add(messageDto);
            if(mMessageNotificationConsumer != null) {
                mMessageNotificationConsumer.showNotification(messageDto);
            }
        }
        if(isOwner()) {
            List<byte[]> chunks = WifiProtocol.buildMessageChunks(messagesJson.getBytes(), "message");
            sendDataToParticipantsWithExclude(chunks, sourceEndpointId);
        }
        if(!messageDtoList.isEmpty()) {
            // update local database
            mMessageManager.bulkInsertMessageDto(messageDtoList);
        }
    }

    /**
     * Switches between publisher and subscriber status and broadcasts the matching event name.
     */
    protected void enableDrawing(boolean enable) {
        mParticipantData.setDrawingEnabled(enable);
        mParticipantStatus = enable? ParticipantStatus.PUBLISHER : ParticipantStatus.SUBSCRIBER;
        String action = enable? "becomePublisher" : "becomeSubscriber";
        sendLocalBroadcast(action);
    }

    /**
     * Broadcasts only on a real transition. Ending individual mode also drops private actions,
     * those with a receiver id. Passing the current value again changes nothing.
     */
    protected void updateIndividualModeState(boolean individualModeEnabled) {
        if(!mIndividualModeEnabled && individualModeEnabled) { // individual mode start
            sendLocalBroadcast("individualSessionStarted");
        } else if(mIndividualModeEnabled && !individualModeEnabled) { // individual mode end
            // remove private actions
            Iterator<Action> actionIterator = mActions.iterator();
            while(actionIterator.hasNext()) {
                Action action = actionIterator.next();
                if(action.getReceiverId() != null) {
                    actionIterator.remove();
                }
            }
            sendLocalBroadcast("individualSessionStopped");
        }
        mIndividualModeEnabled = individualModeEnabled;
    }

    /**
     * Persists the participant list after the flag flips so stored data reflects open drawing.
     */
    protected void enableOpenDrawing() {
        mOpenDrawing = true;
        updateAllParticipantData();
    }

    @Override
    public String getSessionCode() {
        // Wi-Fi sessions always report the fixed code "0".
        return "0";
    }

    protected void saveParticipantId(String id) {
        // Stores the id under the sender-id preference, not the user-id one read in
        // handleReceivedActions.
        Preferences.SENDER_ID.set(mBroadcastService, id);
    }

    /**
     * Map keys are page numbers as strings. A page's order is its index in the orders list; for
     * example, with orders [5, 2, 9], page 2 gets order 1. A number absent from the list keeps the
     * entity's default order.
     */
    private List<PageEntity> makePagesFromData(InitialPagesData initialPagesData) {
        List<PageEntity> pages = new ArrayList<>();

        List<Integer> pageOrders = initialPagesData.getOrders();

        for (Map.Entry<String, PageDto> entry : initialPagesData.getData().entrySet()) {
            int pageNumber = Integer.parseInt(entry.getKey());
            PageDto pageData = entry.getValue();
            PageEntity pageEntity = new PageEntity();
            pageEntity.setDrawingId(mDrawingId);
            pageEntity.setNumber(pageNumber);
            for(int i = 0; i < pageOrders.size(); i++) {
                if(pageNumber == pageOrders.get(i)) {
                    pageEntity.setOrder(i);
                }
            }
            pageEntity.setBackgroundColor(pageData.getBackgroundColor());
            pageEntity.setBackgroundType(pageData.getBackgroundType());
            pageEntity.setDeleted(false);
            pages.add(pageEntity);
        }
        return pages;
    }

    protected Map<String, String> mArguments;

    /**
     * Set to 0 by createSession and serialized by createPassCodeBytes.
     */
    protected Integer mPassCode;

    protected String mDisplayMetrics;

    /**
     * Its size supplies the next message order in sendPointerMessage and handleReceivedMessages.
     */
    protected List<MessageDto> mMessageDataList;

    protected Gson mGson;

    protected SerializationHelper mSerializationHelper;

    /**
     * The process-wide singleton, so its segment buffer is shared with any other holder of
     * getInstance.
     */
    protected WifiProtocol mWifiProtocol;

}

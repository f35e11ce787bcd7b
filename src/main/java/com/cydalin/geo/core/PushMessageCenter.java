/*
 * Singleton that turns push payload maps into PushMessage objects. Each message is queued first,
 * and if a pending listener is registered, the whole queue is drained to it at once. The message
 * listener separately receives each message, so one message can reach both listeners. Registering
 * a pending listener delivers anything queued while none was set. The queue is guarded by its own
 * lock, but the listener fields are not synchronized.
 */
package com.cydalin.geo.core;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PushMessageCenter {
    private static PushMessageCenter instance = new PushMessageCenter();
    private MessageListener messageListener;
    private PendingMessagesListener pendingListener;
    private final List<PushMessage> pendingMessages = new LinkedList<>();

    /**
     * Copies and clears the queue under the lock, so each queued message is handed out at most
     * once.
     */
    private List<PushMessage> drainPendingMessages() {
        synchronized (pendingMessages) {
            LinkedList<PushMessage> drained = new LinkedList<>(pendingMessages);
            pendingMessages.clear();
            return drained;
        }
    }

    public interface MessageListener {
        void onMessage(PushMessage message);

        void onClear();
    }

    /**
     * 待处理消息监听
     */
    public interface PendingMessagesListener {
        void onPendingMessages(List<PushMessage> messages);
    }

    public static class PushMessage {
        public String eventTime = "";
        public String title = "";
        public String body = "";
        public String event = "";
        public String extra = "";

    }

    public static PushMessageCenter getInstance() { return instance; }

    public void removeMessageListener() { this.messageListener = null; }

    /**
     * 收到消息：若有 pending 监听直接交付，否则暂存
     */
    public void onMessageReceived(Map<String, String> map) {
        // Keys missing from the map give null fields, replacing the "" defaults; extra is never
        // filled here.
        PushMessage msg = new PushMessage();
        msg.eventTime = map.get("event_time");
        msg.event = map.get("event");
        msg.title = map.get("title");
        msg.body = map.get("body");
        synchronized (pendingMessages) {
            pendingMessages.add(msg);
        }
        // Reading the field into a local once means the call uses the same listener that passed
        // the null check, even if removePendingListener runs in between.
        PendingMessagesListener pending = pendingListener;
        if (pending != null) {
            pending.onPendingMessages(drainPendingMessages());
        }
        // Runs whether or not a pending listener was present, so the same message can be delivered
        // twice, once to each listener.
        if (messageListener != null) {
            messageListener.onMessage(msg);
        }
    }

    public void registerPendingListener(PendingMessagesListener listener) {
        this.pendingListener = listener;
        // When nothing is queued, no callback is made.
        List<PushMessage> drained = drainPendingMessages();
        if (!drained.isEmpty()) {
            pendingListener.onPendingMessages(drained);
        }
    }

    /**
     * Clears the field only when it holds this exact listener, so a stale caller cannot detach a
     * newer listener.
     */
    public void removePendingListener(PendingMessagesListener listener) {
        if (listener == pendingListener) {
            pendingListener = null;
        }
    }

    public void clearPendingMessages() {
        synchronized (pendingMessages) {
            pendingMessages.clear();
        }
    }


    public void setMessageListener(MessageListener listener)
    {
        this.messageListener = listener;
    }

    public void notifyCleared()
    {
        if (messageListener != null)
        {
            messageListener.onClear();
        }

    }

}

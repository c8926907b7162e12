package com.google.android.libraries.cast.companionlibrary.cast;

import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.DataCastConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Cast companion library's DataCastManager (a Chromecast is a device that can't
 * be had here). No device is ever found, so none is connected unless a test calls connectDevice(),
 * which tells the consumers as a receiver app launch would. Messages sent while connected are kept
 * in order (getSentMessages()) in place of going to the receiver.
 */
public class DataCastManager {

    private static DataCastManager instance;

    private final List<String> namespaces;
    private final List<DataCastConsumer> consumers = new CopyOnWriteArrayList<>();
    private final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());
    private boolean connected;

    private DataCastManager(String... namespaces) {
        this.namespaces = Arrays.asList(namespaces);
    }

    /** Creates the manager for the receiver's message namespaces on the first call only. */
    public static synchronized DataCastManager initialize(String... namespaces) {
        if (instance == null) {
            instance = new DataCastManager(namespaces);
        }
        return instance;
    }

    public void addDataCastConsumer(DataCastConsumer consumer) {
        consumers.add(consumer);
    }

    public void removeDataCastConsumer(DataCastConsumer consumer) {
        consumers.remove(consumer);
    }

    /** There is no media router here: the menu's own item is left as it is. */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        return menu.findItem(menuResourceId);
    }

    public boolean isConnected() {
        return connected;
    }

    public void sendDataMessage(String message, String namespace) {
        if (!connected) {
            throw new IllegalStateException("No Cast device is connected");
        }
        if (!namespaces.contains(namespace)) {
            throw new IllegalArgumentException("Namespace not registered: " + namespace);
        }
        sentMessages.add(message);
    }

    public void disconnect() {
        connected = false;
    }

    /** For tests: a device is picked and the receiver app launched on it. */
    public void connectDevice() {
        connected = true;
        String sessionId = UUID.randomUUID().toString();
        for (DataCastConsumer consumer : consumers) {
            consumer.onApplicationConnected(new ApplicationMetadata(), "Ready", sessionId, true);
        }
    }

    /** For tests: the messages sent to the receiver so far, oldest first. */
    public List<String> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<>(sentMessages);
        }
    }
}

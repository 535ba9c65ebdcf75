/*
 * Bridges UEvent observers from the public manager API to TranAospUEventObserverManagerExt.
 * createObserver wraps the caller's observer in a private adapter class and registers that wrapper
 * with the extension manager, while startObserving and stopObserving forward straight to it. When
 * the extension delivers an event, the wrapper passes it on to the caller. For the variant that
 * carries data, the event's map is first copied into a new public TranUEvent. The instance keeps
 * one wrapper reference of each kind.
 */
package com.transsion.hubsdk.aosp.os;

import com.transsion.hubsdk.api.os.TranUEvent;
import com.transsion.hubsdk.api.os.TranUEventObserverManager;
import com.transsion.hubsdk.interfaces.os.ITranUEventObserverAdapter;

public class TranAospUEventObserver implements ITranUEventObserverAdapter {

    /**
     * Every registration, start and stop call goes through this one instance, which is created in
     * the constructor.
     */
    private TranAospUEventObserverManagerExt mTranAospUEventObserverManagerExt;
    /**
     * Holds the latest wrapper of each kind; a later createObserver call of the same kind
     * overwrites the stored reference.
     */
    private TranAospUEventObserverManagerExt.ITranUEventObserver mObserver;
    private TranAospUEventObserverManagerExt.ITranUEventObserverContainUEvent mObserverContainUEvent;

    public TranAospUEventObserver() {
        mTranAospUEventObserverManagerExt = new TranAospUEventObserverManagerExt();
    }

    /**
     * Adapts the caller's no-argument observer to the extension interface, so the extension
     * manager only deals with its own types.
     */
    private static class UEventObserverWrapper implements TranAospUEventObserverManagerExt.ITranUEventObserver {

        private TranUEventObserverManager.ITranUEventObserver mTranUEventObserver;

        public UEventObserverWrapper(TranUEventObserverManager.ITranUEventObserver o) {
            mTranUEventObserver = o;
        }

        @Override
        public void onUEvent() {
            notifyObserver(mTranUEventObserver);
        }
    }

    /**
     * Same adapter role for observers that receive the event, converting the extension's event
     * type on each callback.
     */
    private static class UEventObserverContainUEventWrapper implements TranAospUEventObserverManagerExt.ITranUEventObserverContainUEvent {

        private TranUEventObserverManager.ITranUEventObserverContainUEvent mITranUEventObserverContainUEvent;

        public UEventObserverContainUEventWrapper(TranUEventObserverManager.ITranUEventObserverContainUEvent o) {
            mITranUEventObserverContainUEvent = o;
        }

        @Override
        public void onUEvent(TranAospUEventObserverManagerExt.TranUEvent event) {
            notifyObserverWithEvent(mITranUEventObserverContainUEvent, event);
        }
    }

    private static void notifyObserver(TranUEventObserverManager.ITranUEventObserver o) {
        o.onUEvent();
    }

    /**
     * The extension's nested event type is not handed out; only its map is transferred into a
     * fresh public TranUEvent for each callback.
     */
    private static void notifyObserverWithEvent(TranUEventObserverManager.ITranUEventObserverContainUEvent o, TranAospUEventObserverManagerExt.TranUEvent event) {
        TranUEvent uEvent = new TranUEvent();
        uEvent.set(event.getMap());
        o.onUEvent(uEvent);
    }

    @Override
    public void createObserver(TranUEventObserverManager.ITranUEventObserver observer) {
        if (mTranAospUEventObserverManagerExt != null) {
            mObserver = new UEventObserverWrapper(observer);
            mTranAospUEventObserverManagerExt.createObserver(mObserver);
        }
    }

    @Override
    public void createObserver(TranUEventObserverManager.ITranUEventObserverContainUEvent observer) {
        if (mTranAospUEventObserverManagerExt != null) {
            mObserverContainUEvent = new UEventObserverContainUEventWrapper(observer);
            mTranAospUEventObserverManagerExt.createObserver(mObserverContainUEvent);
        }
    }

    @Override
    public void startObserving(String match) {
        if (mTranAospUEventObserverManagerExt != null) {
            mTranAospUEventObserverManagerExt.startObserving(match);
        }
    }

    @Override
    public void stopObserving() {
        if (mTranAospUEventObserverManagerExt != null) {
            mTranAospUEventObserverManagerExt.stopObserving();
        }
    }
}

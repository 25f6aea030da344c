/*
 * Wraps a transaction id with a one-shot started flag that is atomic, so only one caller can win
 * the start.
 */
package com.ib.ibkey.model;

import com.ib.session.StudyGroup;

import java.util.concurrent.atomic.AtomicBoolean;

public class TransactionId {

    private final AtomicBoolean started = new AtomicBoolean();
    private String id;

    public TransactionId(String id) {
        this.id = id;
    }

    public boolean isStarted() {
        return started.get();
    }

    public String getId() {
        return id;
    }

    public boolean start() {
        // Returns the previous flag: the first call gets false and logs the start; any later call
        // gets true and logs an error with a stack trace.
        boolean resp = started.getAndSet(true);
        if (resp) {
            StudyGroup.instance().logError("IBK:duplicate call of transaction start for id:" + id, new Exception());
        } else {
            StudyGroup.instance().log("IBK:starting transaction:" + id, true);
        }
        return resp;
    }

    @Override
    public String toString() {
        return "TRID " + id + " st:" + isStarted();
    }
}

package com.connection.context;

import android.content.Context;

import com.ib.session.StudyGroup;

/**
 * The context that the key authenticator's SDK calls take: the app's context.
 */
public class ContextHolder {

    public static Context get() {
        return StudyGroup.instance().appContext();
    }
}

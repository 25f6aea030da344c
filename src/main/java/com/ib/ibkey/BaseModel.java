package com.ib.ibkey;

import android.content.res.Resources;

/**
 * State shared by all models of one ModelProvider: the resources their texts come from.
 */
public class BaseModel {
    private final Resources m_resources;

    public BaseModel(Resources resources) {
        m_resources = resources;
    }

    public String getString(int id) {
        return m_resources == null ? "" : m_resources.getString(id);
    }
}

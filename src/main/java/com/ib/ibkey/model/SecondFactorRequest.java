package com.ib.ibkey.model;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import utils.AppLog;

/**
 * A second factor challenge that the server shows as a picture: its image is loaded from the
 * address the server gave, for the screen that asks for the response. Runs on a worker thread.
 */
public abstract class SecondFactorRequest {
    private final ModelProvider m_provider;
    /** The server session the image belongs to, sent as its cookie (null: the address carries it). */
    private final String m_sessionToken;

    protected SecondFactorRequest(ModelProvider provider, String sessionToken) {
        m_provider = provider;
        m_sessionToken = sessionToken;
    }

    protected abstract Result createResult(SecondFactorType secondFactorType, String message, String imageUrl);

    /** The challenge to show: the instruction (a text id) with the image loaded from imageUrl. */
    public Result request(SecondFactorType secondFactorType, int messageId, String imageUrl) {
        return createResult(secondFactorType, m_provider.getModel().getString(messageId), imageUrl);
    }

    /** The image at the address, or null when it cannot be loaded. */
    protected Bitmap loadBitmap(String imageUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            if (m_sessionToken != null) {
                connection.setRequestProperty("Cookie", "JSESSIONID=" + m_sessionToken);
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            AppLog.err("second factor image not loaded: " + e, e);
            return null;
        }
    }

    /**
     * The challenge as the screen shows it: its type, the instruction and the image (loaded from
     * imageUrl).
     */
    public static class Result {
        private final SecondFactorType m_type;
        private final String m_message;
        private final Bitmap m_image;
        private final String m_imageUrl;

        public Result(SecondFactorType type, String message, Bitmap image, String imageUrl) {
            m_type = type;
            m_message = message;
            m_image = image;
            m_imageUrl = imageUrl;
        }

        public SecondFactorType getType() {
            return m_type;
        }

        public String getMessage() {
            return m_message;
        }

        public Bitmap getImage() {
            return m_image;
        }
    }
}

/*
 * Fetches a JSON document holding one popup message and one sale period from a fixed server at
 * most once per calendar day. It caches the document in the default SharedPreferences and reports
 * it to a single OnResultListener. requestMessage starts a ConnectionTask, whose onPostExecute
 * parses the body into ResultData (a MessageInfo plus a SaleInfo), saves the body and the fetch
 * time, and calls notifyPopup. notifyPopup reports the sale state to a set listener, then delivers
 * the message text only when the message is inside its date window, has usable text, and has an id
 * that sorts after the last one shown. A message that becomes due while no listener is set is held
 * and delivered from setListener.
 */
package com.zalnerex.graffitimaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class PopupManager {
    private static PopupManager mThisInstance;
    private static final String URL_BASE = "http://graffiti.example/applidata/message/message.json";
    private static final String MESSAGE_KEY_DEFAULT = "default";
    /**
     * Preference keys for the raw JSON body, the time in milliseconds of the last finished fetch,
     * and the id of the last message delivered to the listener.
     */
    public static final String PREF_JSON = "server_json";
    public static final String PREF_LAST_POPUP_DATE = "last_popup_date";
    public static final String PREF_POPUP_DISP_ID = "popup_disp_id";

    /**
     * Sale window read from the "sale" object. "start" and "end" are yyyy-MM-dd days, widened to
     * 00:00:00 on the start day and 23:59:59 on the end day, so both days count in full.
     */
    private class SaleInfo {
        private Date saleStart;
        private Date saleEnd;

        public SaleInfo(JSONObject json) {
            saleStart = null;
            saleEnd = null;
            if(json == null) {
                return;
            }

            try {
                // optString with a null fallback yields null when the key is absent, which leaves
                // that bound open.
                String startDateString = json.optString("start", null);
                if(startDateString != null) {
                    saleStart = new SimpleDateFormat("yyyy-MM-dd").parse(startDateString, new ParsePosition(0));
                    saleStart.setHours(0);
                    saleStart.setMinutes(0);
                    saleStart.setSeconds(0);
                }

                String endDateString = json.optString("end", null);
                if(endDateString != null) {
                    saleEnd = new SimpleDateFormat("yyyy-MM-dd").parse(endDateString, new ParsePosition(0));
                    saleEnd.setHours(23);
                    saleEnd.setMinutes(59);
                    saleEnd.setSeconds(59);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * True only when at least one bound exists and the current time lies within every bound
         * that is set. For example, with only "end" set, every moment up to 23:59:59 of that day
         * counts as a sale.
         */
        public boolean isSale() {
            if(saleStart == null && saleEnd == null) {
                return false;
            }
            if(saleStart != null && new Date().compareTo(saleStart) < 0) {
                return false;
            }
            if(saleEnd != null && new Date().compareTo(saleEnd) > 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * Popup message read from the "message" object: a required "id" used to decide whether it was
     * already shown, an optional day window, and a "text" table mapping a language code to message
     * text.
     */
    private class MessageInfo {
        private Date showStart;
        private Date showEnd;
        public String id;
        public HashMap<String, String> message;

        public MessageInfo(JSONObject json) {
            showStart = null;
            showEnd = null;
            try {
                // getString throws when "id" is missing, and the catch below then leaves every
                // later field as it was when the throw happened.
                id = json.getString("id");
                String startDateString = json.optString("start");
                if(startDateString != null) {
                    showStart = new SimpleDateFormat("yyyy-MM-dd").parse(startDateString, new ParsePosition(0));
                }

                String endDateString = json.optString("end");
                if(endDateString != null) {
                    showEnd = new SimpleDateFormat("yyyy-MM-dd").parse(endDateString, new ParsePosition(0));
                }

                // Made first, so a message without a text table has no text instead of no table.
                message = new HashMap<String, String>();
                JSONObject messageTable = json.getJSONObject("text");
                Iterator<String> it = messageTable.keys();
                while(it.hasNext()) {
                    String key = it.next();
                    message.put(key, messageTable.getString(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns null outside the day window. Otherwise it returns the text for the default
         * locale's two-letter prefix, so "ja_JP" gives "ja". A language with no entry falls back
         * to the "default" key, and the result is null if that key is missing too.
         */
        public String getLocalizeMessage() {
            if(showStart != null && new Date().compareTo(showStart) < 0) {
                return null;
            }
            if(showEnd != null) {
                // The end day is stretched to 23:59:59 here so that the whole last day counts.
                // Repeating this on every call sets the same values again.
                showEnd.setHours(23);
                showEnd.setMinutes(59);
                showEnd.setSeconds(59);
                if (new Date().compareTo(showEnd) > 0) {
                    return null;
                }
            }

            String lang = Locale.getDefault().toString().substring(0, 2);
            if(!message.containsKey(lang)) {
                lang = MESSAGE_KEY_DEFAULT;
            }
            return message.get(lang);
        }
    }

    /**
     * Holds the latest parsed server result. Both parts stay null until a body parses.
     */
    private class ResultData {
        private MessageInfo message;
        private SaleInfo sale;

        public ResultData() {
            message = null;
            sale = null;
        }

        /**
         * A null or malformed string throws inside JSONObject and is caught, so the previous
         * message and sale are kept. The sale is replaced only after the message object has been
         * read without a throw.
         */
        public void setJson(String jsonString) {
            try {
                JSONObject json = new JSONObject(jsonString);
                message = new MessageInfo(json.getJSONObject("message"));
                sale = new SaleInfo(json.getJSONObject("sale"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public MessageInfo getShowMessage() {
            if(message == null) {
                return null;
            }
            // Ids are compared as strings: a message is offered only if its id sorts after the
            // last delivered id. For example, a last id of "a2" hides "a2" and "a1" but offers
            // "a3".
            if(mDispPopupMessageId != null && mDispPopupMessageId.compareTo(message.id) >= 0) {
                return null;
            }
            return message;
        }

        public boolean isSale() {
            if(sale == null) {
                return false;
            }
            return sale.isSale();
        }
    }

    private Context mContext;
    private ResultData mResultData;
    /**
     * Time in milliseconds of the last finished fetch, 0 until one has finished; requestMessage
     * uses it to allow one fetch per calendar day.
     */
    private long mLastPopupDate;
    private String mBaseUrl;
    private Date mNextUpdate;
    /**
     * Message that was due while no listener was set. It is kept until setListener delivers it or
     * requestMessage drops it.
     */
    private MessageInfo mNeedPopupMessage;

    /**
     * Id of the last message passed to onMessage, also persisted under PREF_POPUP_DISP_ID.
     */
    private String mDispPopupMessageId;

    public interface OnResultListener {
        void onMessage(String text);
        void onSale(boolean isSale);
    }

    private OnResultListener mListener;
    private ConnectionTask mTask;

    /**
     * Restores the persisted state, so a message fetched earlier can still be shown before any new
     * request. Only the application context is kept, so the singleton does not hold an Activity.
     */
    private PopupManager(Context context) {
        mContext = context.getApplicationContext();
        mBaseUrl = URL_BASE;
        mNextUpdate = null;
        mNeedPopupMessage = null;
        mResultData = new ResultData();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        mDispPopupMessageId = sp.getString(PREF_POPUP_DISP_ID, null);
        mLastPopupDate = sp.getLong(PREF_LAST_POPUP_DATE, 0L);
        mResultData.setJson(sp.getString(PREF_JSON, null));
    }

    /**
     * Creates the single instance on first use. The first caller's context is used, and contexts
     * passed later are ignored.
     */
    public static PopupManager getInstance(Context context) {
        if(mThisInstance == null) {
            mThisInstance = new PopupManager(context);
        }
        return mThisInstance;
    }

    /**
     * The sale flag goes out on every call while a listener is set, even when no message is due.
     * getLocalizeMessage is checked before the message is held, so a message outside its window or
     * without usable text is neither held nor marked as shown.
     */
    private void notifyPopup() {
        if(mListener != null) {
            mListener.onSale(mResultData.isSale());
        }

        MessageInfo showInfo = mNeedPopupMessage;
        if(showInfo == null) {
            showInfo = mResultData.getShowMessage();
        }
        if(showInfo == null) {
            return;
        }
        if(showInfo.getLocalizeMessage() == null) {
            return;
        }

        if(mListener == null) {
            mNeedPopupMessage = showInfo;
            return;
        }

        mListener.onMessage(showInfo.getLocalizeMessage());
        mNeedPopupMessage = null;

        // Recording the id after delivery makes getShowMessage skip this message on later calls
        // and after restarts.
        mDispPopupMessageId = showInfo.id;
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .putString(PREF_POPUP_DISP_ID, mDispPopupMessageId)
                .commit();
    }

    private void start(String url, String param) {
        // The null middle argument is the POST body, so the task issues a GET. The empty param is
        // only handed back in the result.
        mTask = (ConnectionTask) new ConnectionTask().execute(url, null, param);
    }

    /**
     * Does nothing while a request is running, or when a fetch already finished earlier on the
     * same calendar day of the device's calendar.
     */
    public void requestMessage() {
        if(mTask != null) {
            return;
        }
        if(mLastPopupDate != 0L) {
            Calendar lastCal = Calendar.getInstance();
            lastCal.setTimeInMillis(mLastPopupDate);
            Calendar currentCal = Calendar.getInstance();
            if (currentCal.get(Calendar.YEAR) == lastCal.get(Calendar.YEAR) && currentCal.get(Calendar.DAY_OF_YEAR) == lastCal.get(Calendar.DAY_OF_YEAR)) {
                // 本日分はチェックしたので何もしない
                return;
            }
        }

        // キャッシュを削除
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .remove(PREF_JSON)
                .commit();

        // A held message from the old data is dropped, so the notifyPopup that runs after the
        // fetch picks from the new result.
        mNeedPopupMessage = null;
        start(mBaseUrl, "");
    }

    /**
     * Setting a listener immediately replays the sale state and any held or pending message;
     * passing null only detaches.
     */
    public void setListener(OnResultListener listener) {
        mListener = listener;
        if(listener != null) {
            notifyPopup();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // AsyncTasks
    ////////////////////////////////////////////////////////////////////////////
    private class ConnectionTask extends AsyncTask<Object, Integer, Object[]> {
        /**
         * Runs off the main thread. Its params are the URL, optional POST body bytes and a
         * pass-through string. The body is read fully into memory; on any failure the bytes stay
         * null and open resources are closed. The returned array is {body or null, param}.
         */
        @Override
        protected Object[] doInBackground(Object... params) {
            String url = (String)params[0];
            byte[] postData = (byte[])params[1];
            String param = (String)params[2];

            HttpURLConnection con = null;
            InputStream is = null;
            ByteArrayOutputStream bo = null;
            byte[] retData = null;
            Integer rescode = null;
            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                if (postData == null) {
                    con.setRequestMethod("GET");
                } else {
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    con.getOutputStream().write(postData);
                }
                is = con.getInputStream();
                bo = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                // read returns -1 at the end of the stream, which ends the loop; chunks are at
                // most 1024 bytes.
                while ((len = is.read(buffer)) > 0) {
                    bo.write(buffer, 0, len);
                }
                is.close();
                is = null;
                con.disconnect();
                con = null;
                retData = bo.toByteArray();
                bo.close();
                bo = null;
                rescode = Integer.valueOf(200);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    rescode = Integer.valueOf(con.getResponseCode());
                } catch (IOException e2) {
                }
                if (con != null) {
                    con.disconnect();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e2) {
                    }
                }
                if (bo != null) {
                    try {
                        bo.close();
                    } catch (Exception e2) {
                    }
                }
            }

            return new Object[]{
                    retData,
                    param
            };
        }

        /**
         * Runs on the main thread. A failed fetch still stamps the current time, so no retry
         * happens until the next calendar day. It also stores a null body, which removes the
         * cached JSON, while the in-memory ResultData keeps its earlier content.
         */
        @Override
        protected void onPostExecute(Object[] result) {
            String jsonString;
            if(result[0] != null) {
                jsonString = new String((byte[])result[0]);
                mResultData.setJson(jsonString);
            } else {
                jsonString = null;
            }
            Calendar currentCal = Calendar.getInstance();
            mLastPopupDate = currentCal.getTimeInMillis();
            PreferenceManager.getDefaultSharedPreferences(mContext)
                    .edit()
                    .putLong(PREF_LAST_POPUP_DATE, mLastPopupDate)
                    .putString(PREF_JSON, jsonString)
                    .commit();

            notifyPopup();

            // Cleared last, so requestMessage stays blocked until this result has been fully
            // handled.
            mTask = null;
        }
    }
}

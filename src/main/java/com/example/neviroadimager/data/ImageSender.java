package com.example.neviroadimager.data;

import android.os.AsyncTask;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads one JPEG as the multipart form field "file". The public fields must be set before
 * execute(), because doInBackground reads them directly.
 */
public class ImageSender extends AsyncTask<Void, Void, Boolean> {
    public ImageSender() {
    }

    public byte[] image;
    public String token;
    public String reportName;
    public String fileName;

    private TaskListener taskListener;

    /**
     * A callback interface used to notify other object when this class has done with the upload
     */
    public interface TaskListener {
        /**
         * notify other object that this class has done with the upload.
         */
        void onFinished(boolean result);
    }

    /**
     * Set task listener
     * @param listener Reference to other object which want's to populate result
     */
    public void setAfterFunction(TaskListener listener) {
        taskListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

            MultipartBody body;
            try {
                body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", fileName,
                                RequestBody.create(MediaType.parse("image/jpeg"), image))
                        .build();

                Request request = new Request.Builder()
                        .url(Utils.API + "/observ/file?path=neviRoadImager/"+reportName+"/")
                        .addHeader("x-nevia-auth", token)
                        .post(body)
                        .build();

                // try-with-resources closes the response. Any non-2xx status falls through to
                // false.
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        return true;
                    }
                }
            } catch (Exception ex) {
                return false;
            }
            return false;
    }

    // Called with result of doInBackground
    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // The listener is optional. AsyncTask calls onPostExecute on the main thread.
        if (taskListener != null) taskListener.onFinished(success);
    }
}

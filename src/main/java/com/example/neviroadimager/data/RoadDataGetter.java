package com.example.neviroadimager.data;

import android.os.AsyncTask;

import org.json.JSONObject;

public class RoadDataGetter extends AsyncTask<Void, Void, Boolean> {
    public RoadDataGetter() {
    }

    /**
     * These stay 0 when the lookup fails.
     */
    int road = 0;
    int part = 0;
    int distance = 0;

    public String latitude;
    public String longitude;
    public String accuracy;

    private TaskListener taskListener;

    /**
     * A callback interface used to notify other object when this class has done with the road data lookup
     */
    public interface TaskListener {
        /**
         * notify other object that this class has done with the road data lookup.
         */
        void onFinished(int road, int part, int distance);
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

        try {
            // This may return null. getInt then throws, and the task reports false.
            JSONObject data = Utils.getRoadData(latitude, longitude, accuracy);

            road = data.getInt("tie");
            part = data.getInt("osa");
            distance = data.getInt("etaisyys");

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // Called with result of doInBackground
    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // Called on failure too, with zeros or partly set values. The success flag is not passed
        // on.
        if (taskListener != null) taskListener.onFinished(road, part, distance);
    }
}

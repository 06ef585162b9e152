package com.example.neviroadimager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.neviroadimager.data.ImageSender;

/**
 * Asks for location permission, then camera permission, then starts and binds both services. Each
 * location broadcast triggers one picture, and each picture broadcast uploads the full JPEG under
 * the last road/part/distance name.
 */
public class MainActivity extends AppCompatActivity {
    // Variables for UI components
    EditText reportNameEditText, imageIntervalEditText;
    Button toggleButton;
    TextView imageCountText, coordinatesText, roadDataText;
    ImageView recentImage;
    // We create Intent objects to hold references to our services
    // Using these we can start and stop our services and bind them to our activities.
    Intent locationServiceIntent, pictureServiceIntent;
    // Since our service will run in background, and not give the UI any direct feedback about
    // its status, we need some kind of mechanism to deliver information from our service.
    LocalBroadcastManager bManager;
    String userId, token, road, part, distance;
    boolean reporting = false;
    int imageCount = 0;
    // This object does nothing more than store references to our services
    public LocationService locationService;
    public PictureService pictureService;
    public static final String RECEIVE_LOCATION = "RECEIVE_LOCATION";
    public static final String RECEIVE_PICTURE = "RECEIVE_PICTURE";

    // This object constitutes our connection to the services
    // When our services are bound to some activity, using this object the activity can have
    // references to our services.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            String name = className.getClassName();
            // Creating specific connection objects of our services and assigning them to service instance variable of our activity
            if (name.endsWith("LocationService")) {
                locationService = ((LocationService.LocationServiceBinder) iBinder).getService();
                // Location updates are requested only once the service is bound, so no fixes are
                // handled before that.
                locationService.startUpdatingLocation();
            } else if (name.endsWith("PictureService")) {
                pictureService = ((PictureService.PictureServiceBinder) iBinder).getService();
            }
        }
        // The generic android IBinder object is cast to the binder type of
        // our service, and getService() returns the service itself

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Service has been completely removed from the OS
            if (className.getClassName().equals("LocationService")) {
                locationService = null;
            } else if (className.getClassName().equals("PictureService")) {
                pictureService = null;
            }
        }
    };

    // An object returned from one of the service. This info needs to be shown to the user
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Choose the broadcast corresponding to the locationServiceIntent intent we created
            if (intent.getAction().equals(RECEIVE_LOCATION)) {
                // After each successful location service receive, imagecount will increase
                imageCount++;
                imageCountText.setText("Kuvia otettu: " + Integer.toString(imageCount));
                // Gets latitude and longitude from intent created in LocationService's updateMainActivity function
                double latitude = Double.valueOf(intent.getStringExtra("latitude"));
                double longitude = Double.valueOf(intent.getStringExtra("longitude"));
                // Round latitude and longitude to 4 decimals
                latitude = Math.round(latitude * 10000.0) / 10000.0;
                longitude = Math.round(longitude * 10000.0) / 10000.0;
                // Update coordinates text view to show latitude and longitude
                coordinatesText.setText(Double.toString(latitude) + ", " + Double.toString(longitude));
                // Gets road, part and distance from intent created in LocationService's updateMainActivity function
                road = intent.getStringExtra("road");
                part = intent.getStringExtra("part");
                distance = intent.getStringExtra("distance");
                // Update road data text view to show road, part and distance
                roadDataText.setText(road + " / " + part + " / " + distance);
                // Requires PictureService to be bound and its capture session ready. The result
                // comes back as a RECEIVE_PICTURE broadcast.
                pictureService.takePicture();
                Log.v("TAG", "Hapeen");
            }
            // PictureService sends the thumbnail of the photo; the full image data is read from the service
            if (intent.getAction().equals(RECEIVE_PICTURE)) {
                // The full JPEG is read from pictureService.currentImage, which processImage sets
                // before sending this broadcast; the extra holds only the thumbnail.
                sendImage();
                Bitmap thumbnail = intent.getParcelableExtra("currentImage");
                recentImage.setImageBitmap(thumbnail);
            }
        }
    };

    /**
     * One watcher is shared by both fields. Non-empty is the only condition checked, so parseInt
     * in startImager still needs the interval field to hold an integer.
     */
    TextWatcher afterTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        // Enable start button if conditions are right
        @Override
        public void afterTextChanged(Editable editable) {
            // If report name or image interval is empty, disable start button
            if (reportNameEditText.getText().toString().isEmpty() || imageIntervalEditText.getText().toString().isEmpty()) {
                toggleButton.setEnabled(false);
            } else {
                toggleButton.setEnabled(true);
            }
        }
    };

    /**
     * Does nothing until locationService is bound. An unchecked button event changes nothing.
     */
    public void onRadioButtonClicked(View view) {
        if (locationService == null) {
            return;
        }
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        switch(view.getId()) {
            case R.id.radio_meter:
                if (checked) {
                    locationService.useMeters();
                }
                break;
            case R.id.radio_second:
                if (checked) {
                    locationService.useSeconds();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        reportNameEditText = findViewById(R.id.report_name);
        imageIntervalEditText = findViewById(R.id.image_interval);
        toggleButton = findViewById(R.id.toggle_imager);
        imageCountText = findViewById(R.id.image_count);
        coordinatesText = findViewById(R.id.coordinates);
        roadDataText = findViewById(R.id.road_date);
        recentImage = findViewById(R.id.recent_image);


        // Add test watcher to fields so that changes in editText can be detected
        reportNameEditText.addTextChangedListener(afterTextChangedListener);
        imageIntervalEditText.addTextChangedListener(afterTextChangedListener);
        // The button stays disabled until both fields have text.
        toggleButton.setEnabled(false);

        // Check if this app has the location permission. If not, it is requested, else the camera permission is checked
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Both branches make the same request, so no rationale is shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestLocationPermission();
            } else {
                requestLocationPermission();
            }
        } else {
            checkCameraPermission();
        }
        Intent intent = getIntent();
        userId = intent.getStringExtra("userId");
        token = intent.getStringExtra("token");

        // Button's onClickListener function
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reporting flag and the button text ("Lopeta" while running, "Aloita" when
                // stopped) change together.
                if (reporting == false) {
                    reporting = true;
                    startImager();
                } else {
                    reporting = false;
                    stopImager();
                }
            }
        });

        /*
         * Local broadcast manager provides computational efficiency over its global counterpart. To use it,
         * we first extract a local broadcast manager object from our activity and then create an intent filter
         * to specify what kind of intents we are interested in. Finally, we register a broadcast receiver to listen to this filter
         * We have previously defined bReceiver to deliver us the updates from our service.
         */
        bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_LOCATION);
        intentFilter.addAction(RECEIVE_PICTURE);
        bManager.registerReceiver(bReceiver, intentFilter);
    }

    public void startImager() {
        // Without both permissions LocationService is never bound, and there is nothing to start.
        if (locationService == null) {
            reporting = false;
            return;
        }
        // Throws NumberFormatException unless the field holds an int. It is meters or seconds
        // depending on the radio choice.
        int intervalTime = Integer.parseInt(imageIntervalEditText.getText().toString());
        locationService.start(intervalTime);
        toggleButton.setText("Lopeta");
    }

    /**
     * Resets the UI and the counter. LocationService keeps the first fix after its next start at
     * once.
     */
    public void stopImager() {
        locationService.stop();
        toggleButton.setText("Aloita");
        imageCountText.setText("Kuvia otettu: -");
        coordinatesText.setText("- , -");
        roadDataText.setText("- / - / -");
        recentImage.setImageDrawable(null);
        imageCount = 0;
    }

    /**
     * Each service is started as well as bound, so it keeps running when unbound. The bindings go
     * through the application context and end in onDestroy.
     */
    public void accessToApp() {
        // Starting the PictureService and binding it to MainActivity.
        pictureServiceIntent = new Intent(getApplication(), PictureService.class);
        getApplication().startForegroundService(pictureServiceIntent);
        // Bind the service using our ServiceConnection object
        getApplication().bindService(pictureServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // locationIntent holds a specification of what type of service we are interested in.
        // Passing this object to any of the Activity's functions that are responsible for launching intents
        // we can spawn various types of services
        locationServiceIntent = new Intent(getApplication(), LocationService.class);

        // Add parameters to be delivered to locationService
        locationServiceIntent.putExtra("userId", userId);
        locationServiceIntent.putExtra("token", token);

        // This function will inform the system of our intention, calling instructs the system to create
        // and initialize the actual service accordingly and deliver to us an object representing it
        getApplication().startForegroundService(locationServiceIntent);
        getApplication().bindService(locationServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /*
     * Permission functions
     */

    public void requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    public void checkCameraPermission() {
        // Check if this app has the camera permission. If not accessToApp() will not run, else it will
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                requestCameraPermission();
            } else {
                requestCameraPermission();
            }
        } else {
            accessToApp();
        }
    }

    public void requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {


        // Both permission requests use code 1. The handler tells them apart by checking each
        // permission again, and grantResults[0] belongs to whichever single permission was asked
        // for.
        switch (requestCode) {
            // When we ask user's permission this callback function will be called with result of the user's action and the relevant request code
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Sijainti oikeus annettu", Toast.LENGTH_SHORT).show();
                        checkCameraPermission();
                    }
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Kamera oikeus annettu", Toast.LENGTH_SHORT).show();
                        accessToApp();
                    }
                } else {
                    Toast.makeText(this, "Oikeus pyynti hylätty", Toast.LENGTH_SHORT).show();
                    // A denial asks for location permission again, which restarts the whole
                    // chain, unless the user chose not to be asked again: Android would then deny
                    // at once, and again, without end.
                    if (permissions.length == 0
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                }
                return;
            }
        }
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        bManager.unregisterReceiver(bReceiver);
        // The bound connection refers to this activity; the started services keep running.
        if (locationServiceIntent != null) {
            getApplication().unbindService(serviceConnection);
        }
    }

    private void sendImage() {
        ImageSender imageSender = new ImageSender();
        imageSender.token = token;
        imageSender.image = pictureService.currentImage;
        // Example: road 1, part 2, distance 300 gives "1_2_300.jpeg".
        imageSender.fileName = road + "_" + part + "_" + distance + ".jpeg";
        imageSender.reportName = reportNameEditText.getText().toString();
        imageSender.execute();
    }
}

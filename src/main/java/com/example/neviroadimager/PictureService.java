package com.example.neviroadimager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.media.ThumbnailUtils;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Opens the first back-facing camera and keeps one capture session. On each takePicture it
 * captures a single JPEG, stores its bytes in currentImage and broadcasts a thumbnail.
 */
public class PictureService extends Service {

    protected static final int CAMERACHOICE = 1;
    protected static final String TAG = "VideoProcessing";

    private final PictureServiceBinder binder = new PictureServiceBinder();
    protected CameraDevice cameraDevice;
    public byte[] currentImage;
    protected CameraCaptureSession session;
    protected ImageReader imageReader;

    public class PictureServiceBinder extends Binder {
        public PictureService getService() {
            return PictureService.this;
        }
    }

    /**
     * This is a callback object for the state changes of the camera device.
     */
    protected CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        /**
         * The method called when the camera device has finished opening.
         * At this point, you will want to have the camera
         * device as a member variable, and then proceed
         */
        @Override
        public void onOpened(CameraDevice device) {
            // Stored before actOnReadyCameraDevice, which reads cameraDevice.
            cameraDevice = device;
            actOnReadyCameraDevice();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {


        }

        @Override
        public void onError(CameraDevice camera, int error) {

        }
    };

    /**
     * Helper method to find a camera we can use. This method will take a {@link CameraManager}
     * and return the ID String of the first camera with the back facing lens.
     */
    public String getCamera(CameraManager manager){
        try {
            // Returns the first back-facing camera. It returns null when there is none or the
            // camera list cannot be read.
            for (String cameraID : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraID);

                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                    return cameraID;
                }
            }
        } catch (CameraAccessException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A callback object that will give you the status of the session creation.
     * The session that is passed to onReady() is stored, since that's the way
     * the camera is accessed later.
     */
    protected CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback(){

        /**
         * onConfigured() method is called when the session has finished being created
         * and is ready to be used.
         */
        @Override
        public void onConfigured(CameraCaptureSession session) {

        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {

        }

        /**
         * onReady() method is called when the session is ready for you to send it requests.
         * At this point, you will want to take the session that you're passed in this method
         * and store it as a member variable so you can access it later.
         */
        @Override
        public void onReady(CameraCaptureSession session) {
            // The session is stored in onReady, not onConfigured. takePicture therefore works only
            // after this runs. onReady fires again after captures finish, and that only reassigns
            // the same session.
            PictureService.this.session = session;
        }


    };

    protected ImageReader.OnImageAvailableListener onImageAvailableListener
            = new ImageReader.OnImageAvailableListener(){
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Log.v("TAG", "Hapeen");
            // This method is where you will get your Image, you can use it as is.
            Image img = imageReader.acquireLatestImage();

            // acquireLatestImage may return null. Closing frees one of the reader's two slots;
            // otherwise the reader stops delivering once both are held.
            if (img != null){
                processImage(img);
                img.close();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Opens the back-facing camera and creates the ImageReader that receives the JPEG images.
     * The callbacks are executed on the calling thread, since no Handler is given.
     */

    public void readyCamera(){
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String pickedCamera = getCamera(manager);
            // With a null Handler, callbacks go through this thread's Looper. onOpened therefore
            // runs after readyCamera returns, when imageReader is already set. Opening needs
            // camera permission, which MainActivity obtains before starting this service.
            manager.openCamera(pickedCamera, cameraStateCallback, null);
            // 500×400 JPEG with at most two images held at once.
            imageReader = ImageReader.newInstance(500, 400, ImageFormat.JPEG, 2 /* images buffered */);
            imageReader.setOnImageAvailableListener(onImageAvailableListener, null);
        } catch (CameraAccessException e){
        }
    }


    /**
     * Initialize the Camera, get the camera
     */

    public int onStartCommand(Intent intent, int flags, int startId){


        readyCamera();

        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Creates the capture session after the camera device has been opened.
     * The session is associated with the Surface of the ImageReader, and it is
     * stored by the session state callback when it is ready.
     */
    public void actOnReadyCameraDevice(){

        try {
            // The reader's Surface must be in this list, because createCaptureRequest targets that
            // same Surface.
            cameraDevice.createCaptureSession(Arrays.asList(imageReader.getSurface()), sessionStateCallback, null);
        } catch (CameraAccessException e) {
        }
    }



    @Override
    public void onDestroy() {


        // session is set only in onReady, and cameraDevice only in onOpened.
        if (session != null) {
            try {
                // Pending captures are cancelled before the session is closed.
                session.abortCaptures();
            } catch (CameraAccessException e) {
            }
            session.close();
        }
        // Frees the camera for other apps.
        if (cameraDevice != null) {
            cameraDevice.close();
        }
        if (imageReader != null) {
            imageReader.close();
        }

    }

    private void processImage(Image image){
        // A JPEG Image has one plane holding the compressed bytes. remaining() is their length.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        // Set before the broadcast, so the receiver reads this image's bytes.
        currentImage = bytes;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
        // 500×400 scales to 250×200 at the same 5:4 ratio, so nothing is cropped.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 250, 200);
        Intent intent = new Intent(MainActivity.RECEIVE_PICTURE);
        intent.putExtra("currentImage", thumbnail);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Take picture
     */
    public void takePicture(){
        // NOTE: This instructs the camera to take a single capture
        try {
            // The callback and handler are null; the only result is the image delivered to the
            // ImageReader listener.
            session.capture(createCaptureRequest(), null, null);
        } catch (CameraAccessException e) {
        }
    }

    /**
     * Builds a CaptureRequest that targets the Surface of the ImageReader.
     */
    private CaptureRequest createCaptureRequest(){
        try {
            // Returns null if the device cannot be accessed.
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());

            return builder.build();
        }
        catch (CameraAccessException e) { return null; }

    }

}

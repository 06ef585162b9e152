// Stand-in for the phone's camera under Robolectric (a device is not rebuilt): Robolectric shadows
// that give one back-facing camera, a capture session that is configured and then ready, and for
// each capture one JPEG, read from the file that the setting neviroadimager.camera_jpeg names
// (stubs/camera.jpg by default), delivered to the ImageReader that the request targets.
// Registered in src/test/resources/robolectric.properties.
package stubs;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public final class CameraStandIn {
    /** JPEGs captured for each ImageReader's Surface and not yet taken as an Image. */
    static final Map<Surface, Queue<byte[]>> captured = new ConcurrentHashMap<>();

    private CameraStandIn() {
    }

    /** One back-facing camera, "0". */
    @Implements(CameraManager.class)
    public static class Manager extends ShadowCameraManager {
        @Override
        @Implementation
        protected String[] getCameraIdList() throws CameraAccessException {
            if (super.getCameraIdList().length == 0) {
                CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
                ((ShadowCameraCharacteristics) Shadow.extract(characteristics))
                        .set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
                addCamera("0", characteristics);
            }
            return super.getCameraIdList();
        }
    }

    /** With a null Handler the session's callbacks go to the calling thread's Looper. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Override
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, final CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    callback.onConfigured(session);
                    callback.onReady(session);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    callback.onConfigureFailed(session);
                }
            }, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** Each capture puts one JPEG on each Surface that the request targets. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /**
         * The callback and handler are never used here, whereas the real session reports each
         * capture's start and result to its CaptureCallback.
         */
        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            byte[] jpeg;
            try {
                jpeg = Files.readAllBytes(Paths.get(System.getProperty("neviroadimager.camera_jpeg", "stubs/camera.jpg")));
            } catch (IOException e) {
                throw new IllegalStateException("camera stand-in has no JPEG", e);
            }
            for (Surface surface : request.getTargets()) {
                captured.computeIfAbsent(surface, key -> new ArrayDeque<>()).add(jpeg);
                // The reader's Surface counts one more buffer and calls its listener.
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
            }
            // The real capture returns a unique sequence id for each request; this stub always
            // returns 1.
            return 1;
        }

        /** A capture is delivered at once, so none is left to abort. */
        @Implementation
        protected void abortCaptures() {
        }
    }

    /** An Image of the reader holds one plane: the JPEG captured for it. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Image extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        Object image;
        private android.media.Image.Plane[] planes;

        @Implementation
        protected android.media.Image.Plane[] getPlanes() {
            if (planes == null) {
                ImageReader reader = ReflectionHelpers.getField(image, "this$0");
                final byte[] jpeg = captured.get(reader.getSurface()).poll();
                planes = new android.media.Image.Plane[]{new android.media.Image.Plane() {
                    @Override
                    public int getRowStride() {
                        return 0;
                    }

                    @Override
                    public int getPixelStride() {
                        return 0;
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return ByteBuffer.wrap(jpeg);
                    }
                }};
            }
            return planes;
        }
    }
}

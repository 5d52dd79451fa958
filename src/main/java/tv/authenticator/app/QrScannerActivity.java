/*
 * Runs a full-screen camera scanner that looks for an authenticator QR code and returns its
 * checked text to the caller as the SCAN_RESULT extra with RESULT_OK. The activity manages the UI,
 * the camera permission and lifecycle, and it creates one CameraRun each time scanning starts.
 * That CameraRun opens a camera on its own handler thread, streams preview frames to the
 * TextureView and analysis frames to an ImageReader, then decodes and validates them. Work is
 * passed back to the UI thread through runOnUiThread. Each of those callbacks first checks that
 * its CameraRun is still the current run, so callbacks from a run that was already stopped do
 * nothing.
 */
package tv.authenticator.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

public final class QrScannerActivity extends Activity implements TextureView.SurfaceTextureListener {
  private TextureView preview;
  private TextView status;
  private Button torch;
  private Button retry;
  private DisplayManager displayManager;
  private boolean resumed;
  private boolean delivered;
  /**
   * Set and cleared on the UI thread but read from callbacks of the camera thread, so it is
   * volatile; a null value means no camera work is active.
   */
  private volatile CameraRun run;
  private int accent;
  @Override protected void onCreate(Bundle state){
    super.onCreate(state);requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    // FLAG_SECURE keeps the window, including the live preview, out of screenshots and non-secure
    // displays; KEEP_SCREEN_ON stops the display sleeping while the user aims.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE|
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setStatusBarColor(Color.BLACK);getWindow().setNavigationBarColor(Color.BLACK);
    displayManager=(DisplayManager)getSystemService(DISPLAY_SERVICE);
    WindowManager.LayoutParams windowParams=getWindow().getAttributes();
    windowParams.rotationAnimation=WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
    getWindow().setAttributes(windowParams);
    // The caller may pass an "accent" colour for the frame outline; without it the default blue is
    // used.
    accent=getIntent().getIntExtra("accent",0xff2f9bff);
    LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.BLACK);root.setFitsSystemWindows(true);
    root.setPadding(dp(20),dp(16),dp(20),dp(20));
    TextView title=new TextView(this);title.setText("Scan QR Code");
    title.setTextColor(Color.WHITE);title.setTextSize(24);title.setTypeface(null,Typeface.BOLD);
    title.setPadding(0,0,0,dp(16));root.addView(title);
    FrameLayout camera=new FrameLayout(this);
    preview=new TextureView(this);preview.setSurfaceTextureListener(this);
    camera.addView(preview,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    camera.addView(new View(this){
      private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
      @Override protected void onDraw(Canvas canvas){
        // Draws a centred square at 78% of the shorter side, with four dim rectangles around it;
        // for a 1000x800 view the side is 624, left is 188 and top is 88.
        float side=Math.min(getWidth(),getHeight())*0.78f;
        float left=(getWidth()-side)/2f,top=(getHeight()-side)/2f;
        paint.setColor(0x88000000);paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0,0,getWidth(),top,paint);canvas.drawRect(0,top+side,getWidth(),getHeight(),paint);
        canvas.drawRect(0,top,left,top+side,paint);canvas.drawRect(left+side,top,getWidth(),top+side,paint);
        paint.setColor(accent);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(3));
        canvas.drawRoundRect(new RectF(left,top,left+side,top+side),dp(18),dp(18),paint);
      }
    },new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    // Zero height with weight 1 gives the camera area all the vertical space left after the title,
    // status and buttons.
    root.addView(camera,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
    status=new TextView(this);status.setText("Point the camera at an authenticator QR code.");
    status.setTextColor(0xffc8d1df);status.setTextSize(15);status.setGravity(Gravity.CENTER);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.setPadding(0,dp(16),0,dp(12));root.addView(status);
    retry=button("Allow camera");retry.setVisibility(View.GONE);
    retry.setOnClickListener(view->{
      if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){
        // After one request, a false rationale flag means the system will no longer show the
        // dialog, so the button opens this app's settings page instead.
        if(permissionRequested&&!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
          startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:"+getPackageName())));else askPermission();
      }else{stopCamera();startCamera();}
    });
    root.addView(retry,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout row=new LinearLayout(this);
    Button cancel=button("Cancel");cancel.setOnClickListener(view->finish());
    row.addView(cancel,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
    torch=button("Flashlight");torch.setVisibility(View.GONE);
    LinearLayout.LayoutParams torchParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);
    torchParams.leftMargin=dp(12);row.addView(torch,torchParams);
    torch.setOnClickListener(view->{CameraRun control=run;if(control!=null)control.toggleTorch();});
    root.addView(row);setContentView(root);
  }
  @Override protected void onResume(){
    super.onResume();resumed=true;
    if(displayManager!=null)displayManager.registerDisplayListener(displayListener,new Handler(getMainLooper()));
    // Returning from the permission dialog resumes the activity again, so a grant is picked up
    // here and a repeated denial shows the denied state without asking again.
    if(checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)startCamera();
    else if(!permissionRequested)askPermission();else permissionDenied();
  }
  private boolean permissionRequested;
  private void askPermission(){
    permissionRequested=true;requestPermissions(new String[]{Manifest.permission.CAMERA},
        CAMERA_PERMISSION);
  }
  @Override public void onRequestPermissionsResult(int request,String[] permissions,
      int[] grants){
    super.onRequestPermissionsResult(request,permissions,grants);
    if(request!=CAMERA_PERMISSION)return;
    // An empty grants array, as when the request is interrupted, is treated as a denial.
    if(grants.length>0&&grants[0]==PackageManager.PERMISSION_GRANTED)startCamera();
    else permissionDenied();
  }
  private void permissionDenied(){
    status.setText("Allow camera access to scan, or cancel to enter a setup key.");
    // The label matches what a click will do, either ask again or open settings.
    retry.setText(shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)?"Allow camera":
        "Camera settings");retry.setVisibility(View.VISIBLE);
  }
  @Override protected void onPause(){
    resumed=false;
    if(displayManager!=null)displayManager.unregisterDisplayListener(displayListener);
    stopCamera();super.onPause();
  }
  @Override protected void onDestroy(){stopCamera();super.onDestroy();}
  private void startCamera(){
    // Starting needs every condition at once: resumed, no result yet, no current run, a ready
    // surface and the permission. onResume, the surface callback, the permission result and the
    // retry button all call this, and only the last one to arrive actually starts the camera.
    if(!resumed||delivered||run!=null||!preview.isAvailable()||checkSelfPermission(
        Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)return;
    retry.setVisibility(View.GONE);torch.setVisibility(View.GONE);status.setText("Opening camera…");
    run=new CameraRun(preview.getSurfaceTexture());run.start();
  }
  /**
   * run is cleared before stopping so that callbacks already queued from the old run fail their
   * run check.
   */
  private void stopCamera(){CameraRun control=run;run=null;if(control!=null)control.stop();}
  @Override public void onConfigurationChanged(Configuration configuration){
    super.onConfigurationChanged(configuration);CameraRun control=run;
    if(control!=null)control.refreshTransform();
  }
  private final DisplayManager.DisplayListener displayListener=
      new DisplayManager.DisplayListener(){
        @Override public void onDisplayAdded(int display){}
        @Override public void onDisplayRemoved(int display){}
        @Override public void onDisplayChanged(int display){
          // Only changes to the display that shows the preview, such as a rotation, redo the
          // preview matrix.
          Display current=preview.getDisplay();CameraRun control=run;
          if(current!=null&&current.getDisplayId()==display&&control!=null)
            control.refreshTransform();
        }
      };
  /**
   * Holds one start-to-stop camera session. open, configure, analyze, toggleTorch and release all
   * run on its HandlerThread, so its non-volatile fields are only touched there. The order is
   * start, then open, then configure, then repeated analyze calls; stop sets stopped and queues
   * release behind any pending work.
   */
  private final class CameraRun{
    /**
     * sensor is written on the camera thread and read by transform on the UI thread, hence
     * volatile.
     */
    private final SurfaceTexture texture;private Size size;private volatile int sensor;
    private String cameraId;
    private final HandlerThread thread=new HandlerThread("QR camera");
    private final QrDecoder decoder=new QrDecoder();
    private Handler handler;private CameraDevice camera;private CameraCaptureSession session;
    private CaptureRequest.Builder request;private Surface surface;private ImageReader reader;
    private long lastFrame;private long lastWarning;
    /**
     * opening is true while openCamera has not yet called back; release keeps the thread alive in
     * that window so the callback can still arrive.
     */
    private boolean lightOn;private boolean flash;private boolean opening;
    private volatile boolean stopped;
    CameraRun(SurfaceTexture texture){this.texture=texture;}
    void start(){thread.start();handler=new Handler(thread.getLooper());
      handler.post(this::open);}
    void stop(){stopped=true;Handler active=handler;if(active!=null)active.post(this::release);}
    void toggleTorch(){handler.post(()->{
      // The torch is skipped until a session is running and the camera reports a flash unit; the
      // request builder is reused so only FLASH_MODE changes.
      if(stopped||!flash||request==null||session==null)return;lightOn=!lightOn;
      try{request.set(CaptureRequest.FLASH_MODE,lightOn?CaptureRequest.FLASH_MODE_TORCH:
          CaptureRequest.FLASH_MODE_OFF);
        session.setRepeatingRequest(request.build(),null,handler);
        runOnUiThread(()->{if(run==this&&resumed){torch.setText(lightOn?"Flashlight off":
            "Flashlight");torch.setSelected(lightOn);}});
      }catch(Exception ignored){lightOn=false;}});
    }
    private void open(){
      if(stopped){release();return;}
      try{
        CameraManager manager=(CameraManager)getSystemService(CAMERA_SERVICE);
        String backId=null;CameraCharacteristics back=null;
        // The first camera offering both YUV_420_888 and SurfaceTexture sizes is kept as a
        // fallback, and a back-facing one replaces it and ends the search. With a front camera
        // listed before a back camera, the back camera is chosen.
        for(String id:manager.getCameraIdList()){
          CameraCharacteristics info=manager.getCameraCharacteristics(id);
          StreamConfigurationMap map=info.get(
              CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
          if(map==null||map.getOutputSizes(ImageFormat.YUV_420_888)==null||
              map.getOutputSizes(SurfaceTexture.class)==null)continue;
          Integer facing=info.get(CameraCharacteristics.LENS_FACING);
          if(backId==null||facing!=null
              &&facing==CameraCharacteristics.LENS_FACING_BACK){
            backId=id;back=info;
            if(facing!=null&&facing==CameraCharacteristics.LENS_FACING_BACK)break;
          }
        }
        if(backId==null||back==null){
          showError(this,"No camera is available. Cancel to enter a setup key.");return;
        }
        StreamConfigurationMap configuration=
            back.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] analysis=configuration.getOutputSizes(ImageFormat.YUV_420_888);
        Size[] preview=configuration.getOutputSizes(SurfaceTexture.class);
        Size best=null;double bestScore=Double.MAX_VALUE;
        // Prefer sizes near 720p that both outputs support; penalize anything above 1080p
        for(Size candidate:analysis)for(Size display:preview)if(candidate.equals(display)){
          long pixels=(long)candidate.getWidth()*candidate.getHeight();
          // Score worked out: 1280x720 gives 0, 640x480 gives 614400, 1920x1080 gives 1152000 with
          // no penalty, and 2560x1440 gives 2764800 plus 100000000. So 640x480 wins over
          // 1920x1080, and anything above 1080p is picked only when nothing smaller matches.
          double score=Math.abs(pixels-1280d*720)+(pixels>1920d*1080?100000000:0);
          if(score<bestScore){best=candidate;bestScore=score;}
        }
        if(best==null){
          showError(this,"This camera cannot start scanning. Cancel to enter a setup key."
          );return;
        }
        Integer orientation=back.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // A missing orientation falls back to 90 degrees.
        sensor=orientation==null?90:orientation;
        cameraId=backId;size=best;flash=Boolean.TRUE.equals(
            back.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        // The buffer size must match the chosen size so that the transform maths uses the real
        // frame shape.
        texture.setDefaultBufferSize(size.getWidth(),size.getHeight());
        surface=new Surface(texture);
        reader=ImageReader.newInstance(size.getWidth(),size.getHeight(),
            ImageFormat.YUV_420_888,3);
        reader.setOnImageAvailableListener(CameraRun.this::analyze,handler);
        runOnUiThread(()->{if(run==this&&resumed){transform(this);
          torch.setVisibility(flash?View.VISIBLE:View.GONE);torch.setText("Flashlight");}});
        opening=true;
        manager.openCamera(backId,new CameraDevice.StateCallback(){
          @Override public void onOpened(CameraDevice opened){
            // A stop that arrived while opening is honoured here; because opening is now false,
            // release can also quit the thread.
            opening=false;camera=opened;if(stopped){release();return;}configure();
          }
          @Override public void onDisconnected(CameraDevice closed){opening=false;
            camera=closed;if(!stopped)showError(CameraRun.this,
                "Camera disconnected. Try again.");stopped=true;release();
          }
          @Override public void onError(CameraDevice failed,int error){opening=false;
            camera=failed;if(!stopped)showError(CameraRun.this,
                "Camera is unavailable. Close other camera apps and retry.");
            stopped=true;release();
          }},handler);
      }catch(Exception exception){
        opening=false;if(!stopped)showError(this,
            "Unable to open the camera. Check camera access and retry.");stopped=true;
        release();}
    }

    private void configure(){
      try{request=camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        request.addTarget(surface);request.addTarget(reader.getSurface());
        request.set(CaptureRequest.CONTROL_MODE,CaptureRequest.CONTROL_MODE_AUTO);
        // Continuous-picture autofocus is used only if the camera lists it; otherwise the preview
        // template's own focus mode stays.
        int[] modes=((CameraManager)getSystemService(CAMERA_SERVICE)).getCameraCharacteristics(
            camera.getId()).get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if(modes!=null)for(int mode:modes)if(mode==
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE){
          request.set(CaptureRequest.CONTROL_AF_MODE,mode);break;
        }
        camera.createCaptureSession(Arrays.asList(surface,reader.getSurface()),
            new CameraCaptureSession.StateCallback(){
              @Override public void onConfigured(CameraCaptureSession created){
                // A session that finishes after a stop is closed at once, not kept.
                if(stopped){created.close();return;}session=created;
                try{session.setRepeatingRequest(request.build(),null,handler);
                  runOnUiThread(()->{if(QrScannerActivity.this.run==CameraRun.this&&resumed)
                    status.setText("Point the camera at an authenticator QR code.");});
                }catch(Exception exception){showError(CameraRun.this,
                    "Unable to start the camera. Try again.");}
              }
              @Override public void onConfigureFailed(CameraCaptureSession failed){
                failed.close();
                if(!stopped)showError(CameraRun.this,
                    "Unable to start the camera. Try again.");
              }},handler);
      }catch(Exception exception){if(!stopped)showError(CameraRun.this,
          "Unable to start the camera. Try again.");}
    }

    private void analyze(ImageReader available){
      Image image=null;
      // Decode at most one frame every 250 ms
      try{image=available.acquireLatestImage();if(image==null||stopped||
          SystemClock.elapsedRealtime()-lastFrame<250)return;
        // lastFrame is set only for frames that go on to decoding, so skipped frames do not push
        // the next decode later.
        lastFrame=SystemClock.elapsedRealtime();Rect crop=image.getCropRect();
        int width=crop.width(),height=crop.height();Image.Plane plane=image.getPlanes()[0];
        // Plane 0 of YUV_420_888 is the luma plane; its strides and the crop offset are passed so
        // that padded rows and a cropped region are read correctly.
        byte[] gray=QrDecoder.luminance(plane.getBuffer(),width,height,plane.getRowStride(),
            plane.getPixelStride(),crop.left,crop.top);
        String value=decoder.decode(gray,width,height);
        if(value==null||stopped)return;
        // QrPayload.validate either returns the text to deliver or throws
        // IllegalArgumentException, which is treated as a readable code of the wrong kind.
        try{accept(CameraRun.this,QrPayload.validate(value));
        }catch(IllegalArgumentException invalid){
          long now=lastFrame;
          // The wrong-code message is shown at most once per 1500 ms of frame time, so a code held
          // in view does not flood the live region.
          if(now-lastWarning<1500)return;lastWarning=now;
          runOnUiThread(()->{if(run==CameraRun.this&&resumed)status.setText(
              "This is not an authenticator setup QR code. Try another code.");});}
      }catch(IllegalStateException ignored){
      }catch(Exception exception){
        if(!stopped)showError(CameraRun.this,"Unable to read the camera. Try again.");
      }finally{if(image!=null)image.close();}
    }

    void refreshTransform(){
      Handler active=handler;if(active==null||stopped)return;
      active.post(()->{
        // Orientation is read again on the camera thread, then the matrix is built on the UI
        // thread, where the view sizes are read.
        if(stopped||cameraId==null)return;
        try{Integer value=((CameraManager)getSystemService(CAMERA_SERVICE))
            .getCameraCharacteristics(cameraId)
            .get(CameraCharacteristics.SENSOR_ORIENTATION);
          if(value!=null)sensor=value;}catch(Exception ignored){}
        runOnUiThread(()->{if(!stopped&&resumed)transform(CameraRun.this);});
      });
    }

    private void release(){
      // Closing runs from session to camera to reader to surface. The reader listener is cleared
      // first so no analyze call runs against a closed reader. Each field is set to null, so
      // calling release again does nothing more.
      if(session!=null){session.close();session=null;}
      if(camera!=null){camera.close();camera=null;}
      if(reader!=null){reader.setOnImageAvailableListener(null,null);reader.close();
        reader=null;}
      // If openCamera is still pending, the thread stays alive; the open callback calls release
      // again and quits it then.
      if(surface!=null){surface.release();surface=null;}if(!opening)thread.quitSafely();
    }
  }
  private void showError(final CameraRun control,final String message){
    runOnUiThread(()->{
      // Errors from a stale run, or arriving after a result was delivered, are dropped; otherwise
      // the camera stops and the retry button is offered.
      if(run==control&&resumed&&!delivered){stopCamera();status.setText(message);
        torch.setVisibility(View.GONE);retry.setText("Retry camera");
        retry.setVisibility(View.VISIBLE);}
    });
  }
  private void transform(CameraRun control){
    // Nothing is applied until the camera size is known and the view has been laid out, so an
    // early call is harmless and a later refresh supplies the matrix.
    if(control!=run||control.size==null||preview.getWidth()==0||preview.getHeight()==0)return;
    Display display=preview.getDisplay();if(display==null)return;int width=preview.getWidth();int height=preview.getHeight();
    // Display.getRotation returns 0 to 3 for quarter turns, so multiplying by 90 gives degrees.
    PreviewTransform value=PreviewTransform.fit(control.sensor,display.getRotation()*90,control.size.getWidth(),
        control.size.getHeight(),width,height);
    // Scaling and then rotating about the view centre keep the image centred while
    // PreviewTransform corrects its aspect ratio and orientation.
    Matrix matrix=new Matrix();matrix.setScale(value.scaleX,value.scaleY,width/2f,height/2f);matrix.postRotate(value.rotation,width/2f,height/2f);preview.setTransform(matrix);
  }
  @Override public void onSurfaceTextureAvailable(SurfaceTexture texture,int width,
      int height){startCamera();}
  @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture,int width,
      int height){CameraRun control=run;if(control!=null)control.refreshTransform();}
  @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture){
    // Returning true lets the TextureView release the SurfaceTexture, so the camera is stopped
    // first while it is still valid.
    stopCamera();return true;}
  @Override public void onSurfaceTextureUpdated(SurfaceTexture texture){}
  private void accept(final CameraRun control,final String value){
    runOnUiThread(()->{if(control==run&&resumed&&!delivered){
      // delivered is set before stopping, so startCamera and showError do nothing while the
      // activity finishes.
      delivered=true;stopCamera();setResult(Activity.RESULT_OK,
      new Intent().putExtra("SCAN_RESULT",value));finish();}});
  }
  private Button button(String text){
    Button button=new Button(this);button.setText(text);button.setAllCaps(false);
    button.setTextColor(Color.WHITE);button.setMinHeight(dp(48));button.setTextSize(15);
    button.setGravity(Gravity.CENTER);
    GradientDrawable drawable=new GradientDrawable();drawable.setColor(0xff1c2430);
    drawable.setCornerRadius(dp(12));button.setBackground(drawable);
    button.setPadding(dp(12),dp(8),dp(12),dp(8));return button;
  }
  private int dp(int value){
    // Converts dp to pixels with rounding; at density 2.75, dp(3) is 8 and dp(48) is 132.
    return Math.round(value*getResources().getDisplayMetrics().density);
  }
  /**
   * Request code for the camera permission; onRequestPermissionsResult ignores results that carry
   * any other code.
   */
  private static final int CAMERA_PERMISSION=0x2d0;
}

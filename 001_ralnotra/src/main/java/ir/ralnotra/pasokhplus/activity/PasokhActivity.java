/*
 * Runs a full-screen camera preview under a transparent WebView interface and hands chosen preview
 * frames to a BackgroundScanner, along with a page theme that is loaded once and then kept.
 * openCamera only registers the surface callback. The camera is actually opened, sized and given a
 * focus mode in surfaceCreated. onPause releases both the camera and the WebView, and onResume
 * loads OpenCV, reopens the camera and rebuilds the WebView. A frame starts a scan only when no
 * focus is running, BackgroundScanner.status is 0 and scanState is 1; touches or centerFocus start
 * an area autofocus that cancels any running scan. Static state is shared with the scanner and the
 * JavaScript side: the camera, the settings map, the theme and the key pages in
 * BackgroundScanner.pagesById.
 */
package ir.ralnotra.pasokhplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;

import ir.ralnotra.pasokhplus.R;
import ir.ralnotra.pasokhplus.util.AppLogger;
import ir.ralnotra.pasokhplus.util.CompressedFileStore;
import ir.ralnotra.pasokhplus.util.OpenCVLoader;
import ir.ralnotra.pasokhplus.process.Stamp;
import ir.ralnotra.pasokhplus.process.BackgroundScanner;
import ir.ralnotra.pasokhplus.process.Page;
import ir.ralnotra.pasokhplus.process.ProcessImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class PasokhActivity extends Activity 
implements Camera.AutoFocusCallback,Camera.PreviewCallback,
Camera.ShutterCallback, SurfaceHolder.Callback{
	/**
	 * Static so that the static helpers stopPreview and checkCamera can reach it; it is non-null
	 * only between surfaceCreated and releaseCamera.
	 */
	static Camera camera;
	/**
	 * Holds the raw JSON settings from loadSettings; every value is an Object, so the typed
	 * getters below convert String, Double or any other value's toString.
	 */
	private static HashMap<String,String> settings  = new HashMap<String, String>();
	/**
	 * onPreviewFrame starts a scan only while this is 1; any other value leaves the preview
	 * running without scanning.
	 */
	public static int scanState=0;
	/**
	 * Built when the class loads, from the external storage root plus the package's files folder;
	 * the static block below creates it before any instance exists.
	 */
	public static  String dataDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
			File.separator + "Android" + File.separator + "data" + File.separator + 
			"ir.ralnotra.pasokhplus" + File.separator + "files"+File.separator;
	
	static {
		// mkdirs returns false without throwing when the folder already exists, so running this
		// again on every class load does no harm.
		new File(dataDir).mkdirs();
		try {
			// Create noMedia file to hide images from Gallery
			new File(dataDir+".nomedia").createNewFile();
		} catch (IOException ex) {}
	}
	
	/**
	 * Created at class load; getPicturesFolder builds the same path again and returns it relative
	 * to the storage root.
	 */
	public static  String picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
			+ "/PasokhPlus/";
	static {
		new File(picturesDir).mkdirs();
	}
	public String mode= "";
	
	/**
	 * Static so the theme outlives one activity instance; loadTheme builds it only while it is
	 * null.
	 */
	public static Page theme=null;
	/**
	 * Records the dir and key list last passed to loadKeys.
	 */
	private static String lastKeysPath="";
	public PasokhActivity() {
		AppLogger.info("pasokhplus.PasokhActivity","Instantiated new "+this.getClass());
	}

	
	//this will be called from javascript
	public static void loadSettings(String setting){
		try{
			AppLogger.info("pasokhplus.PasokhActivity", "setting tashih setting");
			AppLogger.info("pasokhplus.PasokhActivity", "setting is "+setting);
			Gson gson = new Gson();
			// Replaces the whole settings map with the parsed JSON. Gson reads JSON numbers into a
			// raw map as Double, which is why the getters below handle Double. If parsing throws,
			// the old map stays; a JSON null input leaves settings null, and later reads then fall
			// into their catch blocks until settings are loaded again.
			settings= gson.fromJson(setting, HashMap.class);
			AppLogger.info("pasokhplus.PasokhActivity", "setting after parse "+gson.toJson(settings,settings.getClass()));	
			
		}catch(Exception e){
			
			e.printStackTrace();
		}
	}
	/**
	 * Compares by string form, so a JSON number is stored as a Double and reads as "1.0":
	 * checkSetting("x","1") is false for {"x":1}. A missing name or null settings throws inside
	 * the try and returns false.
	 */
	public static boolean checkSetting(String name,String val){
		boolean res= false;
		try{
			res= val.equals(settings.get(name).toString());
			
		}catch(Exception e){
			AppLogger.info("pasokhplus.PasokhActivity", "check setting : "+name);
		
			e.printStackTrace();
		}
		return res;
		
	}
	
	/**
	 * Converts the stored value. A String "12" gives 12, a Double 3.7 is truncated to 3, and other
	 * types go through toString. A missing key makes ob.toString throw, and an unparsable string
	 * fails the same way, so def is returned.
	 */
	public static Integer getIntSetting(String name,Integer def){
		
		Integer res = def;
		try{
			Object ob= settings.get(name);
			if(ob instanceof String){
				res= Integer.parseInt((String)ob);
			}else if(ob instanceof Double){
				 res= ((Double)ob).intValue();
			}
			else{
				res= Integer.parseInt(ob.toString());
			}
			if(res!=null)
				def = res ;
		}  catch (Exception e) {
			e.printStackTrace();
		}
		return def;
	}
	/**
	 * Works like getIntSetting, but without truncation: "2.5" and 2.5 both give 2.5, and a missing
	 * or unparsable value returns def.
	 */
	public static Double getDoubleSetting(String name,Double def){
		Double res = def;
		try{
			Object ob= settings.get(name);
			if(ob instanceof String){
				res= Double.parseDouble((String)ob);
			}else if(ob instanceof Double){
				 res= (Double)ob;
			}
			else{
				res= Double.parseDouble(ob.toString());
			}
			if(res!=null)
				def = res ;
		}  catch (Exception e) {
			e.printStackTrace();
		}
		return def;
	}
	
	/**
	 * The result code is always RESULT_OK, so a caller tells failure apart only by the presence of
	 * the error_code extra.
	 */
	public final void finishWithError(String msg) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("error_code",msg);
		setResult(RESULT_OK, returnIntent);
		finish();
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLogger.info("pasokhplus.PasokhActivity","called onCreate");
		super.onCreate(savedInstanceState);
		// Window flags and requestWindowFeature must run before setContentView, or requesting the
		// feature throws.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.pasokh_activity_layout);
		// onResume calls initWebView again, so on a first start the page is loaded twice; the
		// second call replaces the JsBridge and the HTML.
		initWebView();
		Bundle extra= this.getIntent().getExtras();
		String modeString= "";
		if(extra!= null)
			 modeString= extra.getString("mode");
		if(modeString==null)
			modeString= "";
		AppLogger.info("pasokhplus.PasokhActivity","Activity running in mode : \""+modeString+"\"");
		this.mode= modeString;
		// Only "scan" sets Page.scanOnly to 1; "key", an empty mode, a missing mode or any other
		// value sets 0.
		if(modeString.equals("key")){
			Page.scanOnly=0;
		}
		else if(modeString.equals("scan")){
			Page.scanOnly=1;
		}
		else{
			Page.scanOnly=0;
		}
                String zipName=null;
                if(extra!=null )
                    zipName = extra.getString("zipname");
                // zipName stays null when there are no extras or no "zipname" key, and that null
                // is passed on as is.
                CompressedFileStore.setDirectory(zipName);
		
		View decorView = getWindow().getDecorView();
		//Hide navigation bar
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		decorView.setSystemUiVisibility(uiOptions);
		// onPreviewFrame starts scans only at status 0, so a leftover 3 from an earlier run would
		// otherwise block scanning in this instance.
		if(BackgroundScanner.status==3)
			BackgroundScanner.status=0;
                
	}
	@Override
	public void onPause(){
		super.onPause();

		// The camera is released before the WebView is torn down, so the scanner is cancelled
		// while the activity and its bridge still exist.
		System.gc();
		try{
			releaseCamera();
		}catch(Exception e){}
		System.gc();

		destroyWebView();

		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLogger.info("pasokhplus.PasokhActivity", "onResume");
		View decorView = getWindow().getDecorView();
		// Hide the status bar.
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		decorView.setSystemUiVisibility(uiOptions);

		try {
			AppLogger.info("pasokhplus.PasokhActivity", "Using OpenCV Manager for initialization");
			// A false result or an exception finishes the activity with an error code. Execution
			// still goes on to openCamera and initWebView in this call, because finish does not
			// return early.
			boolean result_init= OpenCVLoader.initialize("3.0.0", this, this.openCvCallback);
			AppLogger.info("pasokhplus.PasokhActivity", "initOpenCV_result: "+result_init);
			if(!result_init){
				finishWithError("E_OPENCV_LOAD_UNEXPECTED_3");	
			}

		}catch(Exception e){
			AppLogger.errorAndReport("pasokhplus.PasokhActivity","ERROR Cant Load OCV : "+e.getMessage(),e);
			
			finishWithError("E_OPENCV_LOAD_UNEXPECTED_2");
			
			e.printStackTrace();
		}
		// openCamera does nothing when the static camera is still open; otherwise surfaceCreated
		// opens it once the surface exists.
		openCamera();
		initWebView();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		System.gc();
		System.gc();
	}
	WebView webView;
	private JsBridge jsBridge = null;
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		// Shown when the asset cannot be read. On a successful read content is reset and rebuilt,
		// with every line prefixed by "\r\n".
		String content="<html><body><h1>ERROR ...</h1></body></html>";
		try{
			BufferedReader reader = new BufferedReader(
					new InputStreamReader( getAssets().open("WebScanner/Scanner.html")) ); 

			String mLine = "";
			content ="";
			while ((mLine = reader.readLine()) != null) {
				content+="\r\n"+mLine;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.errorAndReport("pasokhplus.PasokhActivity","ERROR: CANT READ",e);
		}


		// The bridge is exposed to page JavaScript under the name "Android". It is registered
		// twice here with the same object, and the later call replaces the earlier one.
		webView = (WebView)this.findViewById(R.id.web_nav_bar);
		jsBridge = new JsBridge(this);
		this.webView.addJavascriptInterface(jsBridge, "Android");
		webView.setBackgroundColor(Color.TRANSPARENT);

		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webView.addJavascriptInterface(jsBridge,"Android");
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setUseWideViewPort(false);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new PageLoadClient(this));

		// The asset base URL lets relative links in Scanner.html resolve against the WebScanner
		// asset folder, even though the HTML is passed as a string.
		webView.loadDataWithBaseURL( "file:///android_asset/WebScanner/",
				content, "text/html", "utf-8","");
	}
	@SuppressLint("SetJavaScriptEnabled")
	synchronized private void destroyWebView(){
		try{
			if(webView!=null){
					AppLogger.info("pasokhplus.PasokhActivity","<WebNav_Destroy>");
					webView.removeJavascriptInterface("Android");
					webView.clearCache(true);
					WebSettings webSettings = webView.getSettings();
					webSettings.setAllowFileAccess(false);
					webSettings.setJavaScriptEnabled(false);
					webView.setWebChromeClient(null);
					webView = null;
					AppLogger.info("pasokhplus.PasokhActivity","</WebNav_Destroy>");
				}
		}catch(Exception e){
				AppLogger.error("pasokhplus.PasokhActivity","</WebNav_Destroy err='"+e+"' >");
		}
		
	}
	/**
	 * Posting to the WebView runs the script on its UI thread, which lets callers such as the
	 * scanner run from other threads.
	 */
	public final void loadJs(final String js) {
		if(webView !=null)
			try {
				webView.post(new ScriptRunnable(this,js));
			} catch (Exception e) {
				AppLogger.error("pasokhplus.PasokhActivity", "Cant load Js: "+js+"  ERROR:"+e.getMessage());
			}
	}
	
	/**
	 * Setting status 0 makes the next preview frame eligible for a new scan, if scanState is 1 and
	 * no focus is running.
	 */
	public static void idle(){
		BackgroundScanner.status = 0;
	}
	/**
	 * Does work only while theme is null. It tries the asset JSON first, then the JSON on external
	 * storage, and otherwise builds a Page from a bundled image and saves it as JSON.
	 * Stamp.loadStamps runs whenever this branch is entered, even if loading threw.
	 */
	final void loadTheme(){

		if(theme==null){
			try{

				// The three mark templates are static on Page and are decoded in grayscale only on
				// the first need, so they survive theme reloads.
				if(Page.v8Mark==null){
					Page.v8Mark = new ProcessImage( Utils.loadResource(getApplicationContext(),  R.drawable.v8_mark,Imgcodecs.IMREAD_GRAYSCALE));
				}
				if(Page.v8Mark3==null){
					Page.v8Mark3 = new ProcessImage(  Utils.loadResource(getApplicationContext(),R.drawable.v8_mark3,Imgcodecs.IMREAD_GRAYSCALE));
				}
				if(Page.v8MarkInside==null){
					Page.v8MarkInside = new ProcessImage( Utils.loadResource(getApplicationContext(),  R.drawable.v8_mark_inside,Imgcodecs.IMREAD_GRAYSCALE));
				}
                                boolean loadedFromAssets=false;
				theme = Page.loadFromJson("files/PasokhTheme.json",getAssets());
				if( theme!=null){
					loadedFromAssets = true;
					AppLogger.info("pasokhplus.PasokhActivity","Sucess load from apk.");
				}else{
					AppLogger.info("pasokhplus.PasokhActivity","Cant load from apk, Loading from SD ...");
					theme= Page.loadFromSd("PasokhTheme.json");
				}
				if(theme==null){//if can't find any theme
					
					AppLogger.info("pasokhplus.PasokhActivity"," ********************** Load Pasokh theme **********************");
					Mat matImg = Utils.loadResource(getApplicationContext(),  R.drawable.v8_col_1mp,Imgcodecs.IMREAD_COLOR);
					ProcessImage img2 = new ProcessImage( matImg );
					img2.logInfo();
					theme=new Page(img2);

					AppLogger.warn("process.ImageI",">>>>>>>>>>> RELASING img "+img2.mat+" <<<<<<<<<<<<<<<<<<");
					img2.clearContours();
					img2.mat.release();
                                        // This branch is reached only when the asset load returned
                                        // null, so loadedFromAssets is false here and the built
                                        // theme is always written to external storage.
                                        if(!loadedFromAssets)
						theme.saveAsJson("PasokhTheme.json");
					AppLogger.info("pasokhplus.PasokhActivity","pasokhTheme loaded.");
				}

			}catch(Exception e){
				AppLogger.error("pasokhplus.PasokhActivity","Cant load pasokhTheme:"+e.getMessage());
				AppLogger.errorAndReport("pasokhplus.PasokhActivity","Cant load pasokhTheme:",e);
				e.printStackTrace();
			}
			
			Stamp.loadStamps(this.getApplicationContext());
		}
		
		
	}

	BackgroundScanner scanner=null;

	/**
	 * Created when the instance is constructed and passed to OpenCVLoader.initialize in each
	 * onResume.
	 */
	private BaseLoaderCallback openCvCallback= new OpenCvLoaderCallback(this,this);
	public static void skipScan(){
		AppLogger.info("pasokhplus.PasokhActivity", "Dont Scan !");
	}
	@Override
	public void onShutter(){
		
	}
	public static  void checkCamera(){
		if(camera==null){
			AppLogger.error("pasokhplus.PasokhActivity", "mCamera is NULL !");
		}
		AppLogger.info("pasokhplus.PasokhActivity", "Hey man i', here !");
	}
	public static void stopPreview(){
		if(camera!=null)
			camera.stopPreview();
	}
	/**
	 * Re-registers the preview callback before restarting, so onPreviewFrame gets frames again
	 * after focusing.
	 */
	public final void restartPreview(){
		if(camera!=null){
			camera.setPreviewCallback(this);
			camera.startPreview();
		}
		else{
			AppLogger.error("pasokhplus.PasokhActivity", "E633 mCamera is NULL");
		}
	}

	private long focusStartTime=0;
	@Override 
	public void onPreviewFrame (byte[] data, Camera camera){
		// cameraClosing is set first thing in releaseCamera, so frames that are still queued while
		// the camera shuts down are ignored.
		if(this.camera==null || cameraClosing)
			return;

		// If onAutoFocus has not cleared focusing within 2000 ms of touchFocus, the flag is
		// dropped here so that scanning can go on.
		if(this.focusing && (System.currentTimeMillis()-focusStartTime)>=2000){
			AppLogger.error("pasokhplus.PasokhActivity", "Focus Timeout");
			this.focusing=false;
		}
		if(this.focusing==false && BackgroundScanner.status==0 && PasokhActivity.scanState==1)
		{
			AppLogger.info("pasokhplus.PasokhActivity", "Scan this preview ...");
			// Both branches build a new scanner, so each scan runs on a fresh instance.
			if(scanner==null)
				scanner=new BackgroundScanner();
			else
				scanner=new BackgroundScanner();
			
			loadTheme();
			
			// The scanner reads its page, context and activity from static fields, so they must be
			// assigned before execute. Status 1 then blocks further frames from starting a scan
			// until something resets it to 0.
			BackgroundScanner.lastPage = theme;
			scanner.camera = this.camera;				
			BackgroundScanner.context = this.getApplicationContext();
			BackgroundScanner.activity = this;
			BackgroundScanner.status = 1;
			scanner.execute( data );
			return;
		}
	} 
	
	private SurfaceView surfaceView;
	/**
	 * Returns early while a camera is open. Otherwise it attaches this activity as the surface
	 * callback, and surfaceCreated performs the actual Camera.open.
	 */
	public final void openCamera() {
		AppLogger.info("pasokhplus.PasokhActivity","openning camera");
		if(camera!=null)
			return;
		surfaceView = null;
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceView.getHolder().addCallback(this);
		surfaceView.getHolder().setFixedSize(surfaceView.getWidth(),surfaceView.getHeight());
		cameraClosing = false;
	}
	private boolean cameraClosing=false;
	/**
	 * Order matters: the closing flag stops frame handling, and the scanner is cancelled and
	 * waited on for up to 1000 ms before the camera is released. If the cancel or wait throws, the
	 * exception is logged and scanner keeps its reference.
	 */
	synchronized private void  releaseCamera() {
		AppLogger.info("pasokhplus.PasokhActivity","Beeb1");
		cameraClosing=true;
		try{
			AppLogger.info("pasokhplus.PasokhActivity","Closing Scanner");
			if(scanner!=null){
				scanner.camera=null;
				scanner.cancel(true);
				
				scanner.get(1000, TimeUnit.MILLISECONDS);

				scanner=null;
			}

		}catch(Exception e){
			AppLogger.error("pasokhplus.PasokhActivity","cant cancel scanner: "+e.getMessage());
		}
		AppLogger.info("pasokhplus.PasokhActivity","Beeb10");
		if (camera != null) {
			AppLogger.info("pasokhplus.PasokhActivity","Beeb 2");

			// Preview is stopped and the callback removed before release, so onPreviewFrame is not
			// called on a released camera.
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.cancelAutoFocus();
			surfaceView.removeCallbacks(null);
			camera.release();
			AppLogger.info("pasokhplus.PasokhActivity","Beeb 3");
			camera = null;
			AppLogger.info("pasokhplus.PasokhActivity","Beeb 4");
			surfaceView = null;
		}
		AppLogger.info("pasokhplus.PasokhActivity","Beeb110");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		AppLogger.info("pasokhplus.PasokhActivity","surfaceCreated");
		try {
			// If open or setup throws, the error is reported and the parameter block below still
			// runs. With a null camera it throws again and is reported again.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setDisplayOrientation(90);
				camera.setPreviewCallback(this);
		}
		catch (Exception e) {
			AppLogger.errorAndReport("pasokhplus.PasokhActivity","Error",e);
		}
		try{
			AppLogger.info("pasokhplus.PasokhActivity","setting camera parameters");
			Camera.Parameters parameters = camera.getParameters();

			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();			

			// Starts at 99 MP as an upper limit that any real preview size will undercut.
			double bestCameraSize = 99* 1000*1000;//MP
			double aspectWindow = (double)surfaceView.getWidth()/(double)surfaceView.getHeight();
			double aspectWindowInverted = 1.0/aspectWindow;
			Camera.Size bestPreviewSize = sizes.get(0);

			// smallest size of at least 0.9 MP whose aspect matches the view in either orientation
			for (Camera.Size item : sizes){			
				double cameraItemSize = item.width*item.height;
				double aspectRatio = (double) (item.width/(double)item.height);
				// For a 1080x1920 view, aspectWindow is 0.5625 and its inverse is 1.778. 1280x720
				// has ratio 1.778 and 0.92 MP, so it qualifies and beats 1920x1080 at 2.07 MP,
				// while 640x480 falls below 0.9 MP. With a 0.5 tolerance a 4:3 size (1.333) also
				// qualifies. If none qualifies, the first listed size is kept.
				if ((Math.abs(aspectRatio - aspectWindow)<0.5 || Math.abs(aspectRatio - aspectWindowInverted)<0.5)&&(900*1000<=cameraItemSize&&cameraItemSize< bestCameraSize)){
					bestCameraSize= cameraItemSize;
					bestPreviewSize =item;
				}
				AppLogger.info("pasokhplus.PasokhActivity","size item :"+item.width+"*"+item.height
						+" : "+(cameraItemSize/(1000*1000))+"Mp");						
			}
			AppLogger.info("pasokhplus.PasokhActivity","Choosed size is :"+bestCameraSize/(1000*1000)+"MP");
			AppLogger.info("pasokhplus.PasokhActivity","good_nesbat is :"+aspectWindow);
			AppLogger.info("pasokhplus.PasokhActivity","bestPreviewSize: "+ bestPreviewSize.width+
					"*"+ bestPreviewSize.height);
			parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);


			// Continuous focus is used when the device supports it; touchFocus later switches to
			// FOCUS_MODE_AUTO, and onAutoFocus does not switch it back.
			String targetFocusMode= Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
			List<String> supportedFocuses= parameters.getSupportedFocusModes();
			for(String mode : supportedFocuses)
				AppLogger.info("pasokhplus.PasokhActivity", "supportedFocuses: "+mode);

			AppLogger.info("pasokhplus.PasokhActivity", "targetFocusMode: "+targetFocusMode);

			if(supportedFocuses.contains(targetFocusMode) ){
				AppLogger.info("pasokhplus.PasokhActivity","targetFocusMode supported");
				parameters.setFocusMode(targetFocusMode);;
			}
			else{

				AppLogger.warn("pasokhplus.PasokhActivity","targetFocusMode NOT supported");
			}

			camera.setParameters(parameters);
			camera.startPreview();
			
		}catch (Exception e) {
			AppLogger.errorAndReport("pasokhplus.PasokhActivity","Error",e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera itself is released only in releaseCamera, from onPause; here the preview is
		// just stopped.
		if (camera != null) {
			camera.stopPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)  {
		// Returns false in every case, so the touch is never marked as consumed.
		if(camera==null)
			return false;
		AppLogger.info("pasokhplus.PasokhActivity","onTouchEvent");
		int action             = event.getAction();

		//We're only interested in when the user touches the screen.
		if (action != MotionEvent.ACTION_DOWN)
			return false;
		AppLogger.info("pasokhplus.PasokhActivity","try focus");
		try {
			// Builds a 100x100 px box around the touch point and maps it to the camera's
			// -1000..1000 area space with integer math. In a 1080-wide view a touch at x=540 gives
			// left 490, which maps to 907-1000=-93, and right 590, which maps to 92. The edges are
			// clamped to stay within range.
			float area =50f;

			float x                = event.getX();
			float y                = event.getY();
			
			Rect touchRect = new Rect(
					(int)(x - area), 
					(int)(y - area), 
					(int)(x + area), 
					(int)(y + area));
			
			// camera focus areas use -1000..1000 coordinates
			Rect focusRect = new Rect(
					Math.max(-1000, (touchRect.left * 2000 / surfaceView.getWidth()) - 1000),
					Math.max(-1000, (touchRect.top * 2000 / surfaceView.getHeight()) - 1000),
					Math.min(1000, (touchRect.right * 2000 / surfaceView.getWidth()) - 1000),
					Math.min(1000, (touchRect.bottom * 2000 / surfaceView.getHeight()) - 1000));
			
			touchFocus(focusRect);
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.info("pasokhplus.PasokhActivity","onTouchEvent: Error");
		}

		return false;
	}
	
	/**
	 * Uses the same 100 px box at the view centre as onTouchEvent, but without clamping the mapped
	 * edges.
	 */
	public final void centerFocus() {
		if(camera==null)
			return;
		AppLogger.info("pasokhplus.PasokhActivity","centerFocus");
		try {
			float area =50f;
			
			int width = surfaceView.getWidth();
			int height = surfaceView.getHeight();
			float x                = width / 2;
			float y                = height / 2;
			
			Rect touchRect = new Rect(
					(int)(x - area), 
					(int)(y - area), 
					(int)(x + area), 
					(int)(y + area));
			
			Rect focusRect = new Rect(
					(touchRect.left * 2000 / width) - 1000,
					(touchRect.top * 2000 / height) - 1000,
					(touchRect.right * 2000 / width) - 1000,
					(touchRect.bottom * 2000 / height) - 1000);
			
			touchFocus(focusRect);
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.info("pasokhplus.PasokhActivity","onTouchEvent: Error");
		}
	}
	
	/**
	 * Set while an autofocus is pending. It blocks new focus requests and new scans, and
	 * onAutoFocus or the 2000 ms timeout in onPreviewFrame clears it.
	 */
	private boolean focusing=false;
	/**
	 * A focus request drops any running scan, then sets the given rect as both the focus and
	 * metering area with weight 1000 and starts an autofocus. If anything throws, focusing is
	 * cleared again so that scanning can resume.
	 */
	private void touchFocus(final Rect focusRect) {
		if(this.focusing)
			return;
		AppLogger.info("pasokhplus.PasokhActivity","doTouchFocus");
		if(camera==null){
			AppLogger.error("pasokhplus.PasokhActivity", "Camera is null ! E728");
			return;
		}
		this.focusing = true;
		try{
			// When scanner is null, synchronizing on it throws, the empty catch swallows that, and
			// the method goes on to the focus steps.
			synchronized (scanner) {
				if(scanner!=null)
					scanner.cancel(true);
				scanner=null;
			}	
		}catch(Exception e){}
			
		try {
			camera.cancelAutoFocus();
			List<Camera.Area> focusAreas = new ArrayList<Camera.Area>(1);
			focusAreas.add( new Camera.Area( focusRect , 1000));
			//Set the focus areas
			Camera.Parameters params    = camera.getParameters();
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			params.setFocusAreas(focusAreas);
			params.setMeteringAreas(focusAreas);
			camera.setParameters(params);
			camera.autoFocus(this);

			// The timeout check in onPreviewFrame measures from this time.
			focusStartTime= System.currentTimeMillis();
			AppLogger.info("pasokhplus.PasokhActivity","Fine");
		} catch (Exception e) {
			this.focusing = false;
			e.printStackTrace();
			AppLogger.info("pasokhplus.PasokhActivity","Unable to autofocus");
		}

	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if(this.camera==null)
			return;
		this.focusing = false;
		// Cancelling the finished autofocus and calling restartPreview resume the preview and the
		// frame callback, so scans can start again now that focusing is false.
		this.camera.cancelAutoFocus();
		this.focusing = false;

		restartPreview();
		if(success){
			AppLogger.info("pasokhplus.PasokhActivity","Sucsess Focus");
		}
		else{
			AppLogger.error("pasokhplus.PasokhActivity","Fail Focus !!");
		}
		this.focusing=false;
	}

	
	
	/**
	 * True once loadKeys has put at least one page into the shared map.
	 */
	public static boolean havePasokhKey(){
		return BackgroundScanner.pagesById.size()>0;
	}

	/**
	 * Returns the pictures folder relative to the external storage root, after creating it. With
	 * root /storage/emulated/0 it returns "/Pictures/PasokhPlus/". This relies on the pictures
	 * path starting with the storage root path.
	 */
	public static String getPicturesFolder(){
		String path =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ "/PasokhPlus/";
		new File(path).mkdirs();
		String sdPath= Environment.getExternalStorageDirectory().getPath();
		path= path.substring(sdPath.length());
		return path;
	}
	
	/**
	 * lastKeys is a comma-separated list of file names. The map is cleared, and each file is
	 * loaded from dir and indexed by its group code, so a later file with the same group code
	 * replaces an earlier one.
	 */
	public static void loadKeys(String dir,String lastKeys){
		String newPath=dir+"/"+lastKeys;
		if(lastKeysPath==newPath)
			return;
		String fileNames[]=lastKeys.split(",");
		BackgroundScanner.pagesById.clear();
		for(String keyFile : fileNames){
			Page key= Page.loadFromZip(dir, keyFile);
			BackgroundScanner.pagesById.put(key.getGroupCode(), key);
		}	
		lastKeysPath=newPath;
	}
	
	/**
	 * Removes the key from the compressed store and deletes the two image paths ProcessImage
	 * derives from the name. Each step has its own try, so one failure does not stop the others.
	 */
	public static void deleteKey(String pasokhDir,String fileName){
		try {
			CompressedFileStore.deleteFile(pasokhDir, fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try{
			new File(ProcessImage.pathFor(fileName)).delete();
		}catch(Exception e){
			e.printStackTrace();
		}
		try {
			new File(ProcessImage.externalPath(fileName)).delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}

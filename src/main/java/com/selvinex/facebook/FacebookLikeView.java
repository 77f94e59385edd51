package com.selvinex.facebook;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FacebookLikeView extends WebView {
	
	private String likeURL;
	private Listener listener;
	private ProgressDialog progressDialog;
	private Dialog dialog;
	private Context context;
	private boolean liked = false;
	
	//WebView overrides
	//For text input support
	@Override
	public boolean onCheckIsTextEditor(){
		return true;
	}
	
				
	public interface Listener {
		public void facebookLikeResult(boolean isLiked);
	}
	
	//This view will be shown modaly, ex Progress Bar before showing.
	FacebookLikeView(Context ctx){
		super(ctx);
		init(ctx);
	}
	
	private void init(Context act){
		context = act;
		WebSettings webSettings = this.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		//Don't let the WebView store passwords
		webSettings.setSavePassword(false);
		this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		this.setWebViewClient(new LocalWebViewClient(this));
		
		progressDialog = new ProgressDialog(act);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
	}
	
	public void show(String url, String appID, Listener _listener){

		this.likeURL = url;
		this.listener = _listener;
						
		String urlLoad = "https://www.facebook.com/dialog/oauth?client_id=" + appID;
		urlLoad +=  "&redirect_uri=";
		
		try {
			 // If encoding fails, the request is still sent, but with an empty redirect_uri.
			 urlLoad += URLEncoder.encode(likeURL,"ISO-8859-1");
		} catch (UnsupportedEncodingException e){
			e.printStackTrace();		
		}
		
	
		this.loadUrl(urlLoad);
		
		//IF PROGRESSS DIALOG where CANCELED explicitly.
		progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dismiss();			
			}
		});
	
		progressDialog.show();
	}
	
	private void exitAfterLike(){
		liked = true;
		dismiss();
	}

	private class LocalWebViewClient extends WebViewClient {
		
		private FacebookLikeView fbWebView;
		final String EVENT_SCHEME = "event:";
		
		LocalWebViewClient(FacebookLikeView webView){
			fbWebView = webView;
		}
		
		
		 @Override
		 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Handle the error				 
			 fbWebView.dismiss();
		 }
		 
		 @Override
		 public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			//Handle the SSL error
			handler.cancel();
			fbWebView.dismiss();
		}
		
	//On pre-Honeycomb devices, route every started page that is not http through the URL handler
		
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // On these older versions the URL handler is called here for every page that starts to
            // load, except http pages, which the handler would load again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !url.startsWith("http")) {
                shouldOverrideUrlLoading(view, url);
            }
        }
		
		@Override
		public void onPageFinished( WebView view, String url ){
			
			super.onPageFinished( view, url );
			
			// Either a login page or the redirect target counts as loaded. Other pages keep the
			// spinner showing.
			if( url.contains( "login.php" ) || url.contains( likeURL ) ) {

				//Page finished loading!
				fbWebView.pageLoaded();

				return;
			}
		}
		
		
	    @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// http and https URLs are loaded into this same view rather than opened outside it.
	    	if (url.startsWith("http"))
			{
				view.loadUrl(url);
			    return false;
	    	}
	    	// Anything after the "event:" prefix is passed on as the event name, for example
	    	// "event:edge.create" becomes "edge.create".
	    	if (url.contains(EVENT_SCHEME)) {
	    		  	String eventMessage = url.substring(EVENT_SCHEME.length());
	    	    	didObserveFacebookEvent(eventMessage);
	    	    	return false;
	    	}
	    	return false;
	    	
	    }


	    private void didObserveFacebookEvent(String eventString)
	    {
	    // An edge.create event ends the flow with liked set to true. An edge.remove event only
	    // clears the flag and leaves the view open.
	    if ("edge.create".equals(eventString)) {
	        	//like clicked!
	        	fbWebView.exitAfterLike();
	        	
	        } else if ("edge.remove".equals(eventString)) {
	            // like removed
	        	fbWebView.liked = false;
        
	        } else if ("xfbml.render".equals(eventString)) {	            	
	        	//Called from FB callback to check if the user has
	        	//already clicked the like before
	        	fbWebView.checkAlreadyLiked();
	        	
	        }
	    }
	}
	   
	    private void pageLoaded(){
	    	
			if(progressDialog != null) {
				progressDialog.dismiss();  
				progressDialog = null;
			}
			
			// The view is wrapped in a fullscreen dialog only once, and only when it is not
			// already inside a parent. A second pageLoaded call does nothing.
			if (dialog == null && this.getParent() == null) {
				dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				dialog.addContentView(this, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				dialog.show();
			}
	    }
	    
	    /**
	     * Every exit path comes here, and it can run more than once. The null checks and the
	     * cleared listener make sure the result is reported only once.
	     */
	    private void dismiss(){
	    	
	    	 this.stopLoading();
	    	
	    	 //We dont need the dialog anymore
	    	 if(progressDialog != null) {
						progressDialog.dismiss();  
						progressDialog = null;
			}
			if(dialog != null) {
					dialog.dismiss();  
					dialog = null;
			}
			 
			if(listener != null){
				
				// The value passed is the latched liked flag: true after a like event or a pixel
				// match, false after a removal.
				listener.facebookLikeResult(liked);
				listener = null;
			}
	    }
	    
	    
	    private void checkAlreadyLiked(){
	    	//Simple solution for RGB images
	    	//Possible problem if webpage is not realiable
	    	this.setDrawingCacheEnabled(true);
	    	// The bitmap is copied before the drawing cache is switched off, so the pixels stay
	    	// readable after the cache is disabled.
	    	Bitmap bm = Bitmap.createBitmap(this.getDrawingCache());
	    	this.setDrawingCacheEnabled(false);
	    	
	    	// One int per pixel, so a 480x800 capture needs 384000 entries.
	    	int pixels[] = new int[bm.getWidth()*bm.getHeight()];
	    	bm.getPixels(pixels,0,bm.getWidth(),0,0,bm.getWidth(),bm.getHeight());
	    		    	
	    	int length = pixels.length;
	    	int counter = 0;
	    	int threshold = 20*2;
	    	int linethreshold = 0;
	    	
	    	for(int i=0;i<length;i++){
	    		int pixel = pixels[i];
	    		int red = (pixel & 0x00FF0000) >> 16;
	    		int green = (pixel & 0x0000FF00) >> 8;
	    		int blue = (pixel & 0x000000FF);
	    		

	    		// A pixel counts toward the current run only when all three channels fall inside
	    		// these ranges; any other pixel ends the run.
	    		if ((red >= 44 && red <=47) && (green >= 63 && green <= 66) && (blue >= 117 && blue <= 121)){
	    			//count the number of consecutive Facebook Like!
	    			counter++;
	    		}else{
	    			//A long enough run of button-colored pixels counts as one line;
	    			//more than three such lines means the button is shown as liked
	    			if(counter>threshold){
	    				if (++linethreshold > 3){
	    					liked = true;
	    					break;
	    				}
	    			}
	    			counter = 0;
	    		}			
	    	}

	    	// Nothing happens when no match is found, so the dialog stays open for the user.
	    	if(liked) dismiss();
	    
	    }
	 
	    //cancel dialog if detached from window
		@Override
	protected void onDetachedFromWindow() {
		
		super.onDetachedFromWindow();
		dismiss();
	}
}

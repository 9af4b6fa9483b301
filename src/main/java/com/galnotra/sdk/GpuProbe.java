package com.galnotra.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLES10;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Reads the GL renderer string through a throwaway EGL context on a 1x1 pbuffer. initialize
 * leaves the EGL handles open; only terminate releases them.
 */
public class GpuProbe {

	
	public static final String TAG = "GPUProbe";
	
	public EGL10 egl;
    public EGLDisplay eglDisplay;
    public EGLSurface eglSurface;
    public EGLContext eglContext;
    public String renderer;
    
    public Context appContext = null;
	
	public GpuProbe(Context aContext) {
		this.egl = null;
	    this.eglContext = EGL10.EGL_NO_CONTEXT;
	    this.eglDisplay = EGL10.EGL_NO_DISPLAY;
	    this.eglSurface = EGL10.EGL_NO_SURFACE;
	    this.renderer = "";
	    appContext = aContext;
	}
	
	/**
	 * Each step returns early on failure, leaving renderer at its empty default. Handles made
	 * before the failing step stay in the fields and still need terminate.
	 */
	public void initialize() {
        Log.i(TAG, "initialize()");

        if (appContext == null) {
            Log.w(TAG, "Instantiated with null Context. Unable to probe GPU info");
            return;
        }

        try {
            ActivityManager am =(ActivityManager) (appContext.getSystemService(Context.ACTIVITY_SERVICE));
            ConfigurationInfo info =  am.getDeviceConfigurationInfo();
            // reqGlEsVersion holds the major version in its upper 16 bits. 0x10000 is GLES 1.0, so
            // a lower value means no GLES support.
            if(info.reqGlEsVersion < 0x10000) {
                Log.w(TAG, "GLES is not supported on this device. Unable to probe GPU details");
                return;			
            }
            
            this.egl = (EGL10)EGLContext.getEGL();
            if(this.egl == null) {
                Log.w(TAG, "EGLContext returned a null EGL instance");
                return;	
            }
            
            //Get a display
            this.eglDisplay = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);			        
            
            //Check for a valid display
            if(this.eglDisplay == EGL10.EGL_NO_DISPLAY) {
                Log.w(TAG, "No display found");
                return;        	
            }
            
            //Initialize EGL
            int[] version = new int[2];
            if(!egl.eglInitialize(this.eglDisplay, version)) {
                Log.w(TAG, "EGL initialization failed");
                return;			
            }
            
            // Choose a single configuration.
            EGLConfig[] config = new EGLConfig[1];        
            // An attribute list holding only EGL_NONE accepts any config. One config is enough
            // because nothing is drawn.
            if (!this.egl.eglChooseConfig(this.eglDisplay, new int[] {EGL10.EGL_NONE}, config , 1, null)) {
                    Log.w(TAG, "Failed to choose an EGLConfig");
                    return;
            }
            
            //Create a Context
            this.eglContext = this.egl.eglCreateContext(this.eglDisplay, config[0], EGL10.EGL_NO_CONTEXT, new int[] {EGL10.EGL_NONE});
            if(this.eglContext == EGL10.EGL_NO_CONTEXT) {
                Log.w(TAG, "Failed to create an EGLContext"); 
                return;
            }

            //Test a query on the context (will find errors like EGL_BAD_DISPLAY)
            if(!this.egl.eglQueryContext(this.eglDisplay, this.eglContext, EGL10.EGL_CONFIG_ID, version)) {
                Log.w(TAG, "Test query of the EGL context failed"  + version[0]);
                    return;
            }
                    
            // Create surface.  We use a 1x1 PBuffer surface because we're only interested in GL calls.
            this.eglSurface = this.egl.eglCreatePbufferSurface(this.eglDisplay, config[0], new int[] {EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
            
            if(this.eglSurface == EGL10.EGL_NO_SURFACE) {
                Log.w("GPUProbe", "Failed to create EGL surface");
                return;						
            }

            // Make surface current
            if(!this.egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
                Log.w("GPUProbe", "Failed to make the EGL surface current");				
                return;						
            }
            
            // glGetString needs a current context, so it must stay after eglMakeCurrent succeeds.
            this.renderer  = android.opengl.GLES10.glGetString(android.opengl.GLES10.GL_RENDERER);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	public String getRenderer() {
        return this.renderer;
    }
	
	/**
	 * Releases in reverse order of creation: surface, context, then display. Each field is reset,
	 * so a second call does nothing. It also works after an initialize that stopped partway,
	 * since only handles that were set get destroyed.
	 */
	public void terminate() {
        Log.i(TAG, "terminate()");
    	
        if(this.eglDisplay != EGL10.EGL_NO_DISPLAY) {
            // Unbind first so the context and surface below are freed right away.
            this.egl.eglMakeCurrent(this.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

            if(this.eglSurface != EGL10.EGL_NO_SURFACE) {
            	if(!this.egl.eglDestroySurface(this.eglDisplay, this.eglSurface)) {
                	Log.w(TAG,"eglDestroySurface failed");        		
            	}            	
            	this.eglSurface = EGL10.EGL_NO_SURFACE;
            }
            
            if(this.eglContext != EGL10.EGL_NO_CONTEXT) {
            	if(!this.egl.eglDestroyContext(this.eglDisplay, this.eglContext)) {
                    Log.w(TAG,"eglDestroyContext failed");
            	}        	
            	this.eglContext = EGL10.EGL_NO_CONTEXT;
            }
            
            if(!this.egl.eglTerminate(this.eglDisplay)) {
                Log.w(TAG,"eglTerminate failed");
        	}        	
            this.eglDisplay = EGL10.EGL_NO_DISPLAY;
        }	
	}
	
	/**
	 * Only logs. It releases nothing, so calling terminate remains the owner's job.
	 */
	@Override
	public void finalize() {
        
        if(this.eglDisplay != EGL10.EGL_NO_DISPLAY || this.eglSurface != EGL10.EGL_NO_SURFACE || this.eglContext != EGL10.EGL_NO_CONTEXT) {
    		Log.e(TAG, "Instance is being destroyed but terminate was never called"); 	
    	}
	}
}

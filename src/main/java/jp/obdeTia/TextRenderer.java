/*
 * Draws 2D sprites, filled or outlined rectangles, cached text images and digit strips with OpenGL
 * ES 2.0, in a fixed design coordinate space that is letterboxed into the real screen. resize
 * computes the scale and viewport, resets the drawing state, rebuilds the shader programs and
 * empties the text cache, so it must run before any draw call. Color, blend, flip and transform
 * live in fields; setColor, setOffset and setTransform refresh the shared colors and mvpMatrix
 * arrays that drawQuad and drawBatch read on every draw. Text is turned into textures through a
 * 50-slot cache keyed on text, typeface, font size and spacing, and the whole cache is cleared
 * when it fills. Fonts are unpacked from zipped resources and registered under aliases.
 */
package jp.obdeTia;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TextRenderer {

    /**
     * Holds the direct buffer most recently made by createFloatBuffer; each call replaces it with
     * a new allocation.
     */
    FloatBuffer tempBuffer;
	/**
	 * Screen pixels per design unit, set by resize to the smaller of the width and height ratios,
	 * and used when measuring text and building text and digit textures.
	 */
	public float scale; 
    /**
     * Font size used for every text measurement and cache entry; it is part of the cache key, so
     * changing it makes the same string produce a new entry.
     */
    public int fontSize = 16;
    /**
     * cachedKeys, cachedTypefaces, cachedFontSizes, cacheSpacing and cachedTexts are parallel
     * arrays of length cacheSize, where index i of each describes the same cache entry.
     */
    public String[] cachedKeys;

    private String appId;
    public Typeface[] cachedTypefaces;
    public int[] cachedFontSizes;
    public float[] cacheSpacing;
    public GlTexture[] cachedTexts;
    /**
     * Number of text cache slots; the arrays are sized from it in resize, so a change only takes
     * effect at the next resize.
     */
    public static int cacheSize = 50;
    /**
     * Typefaces by font name, including the "default" entry that getTypeface falls back to.
     */
    private HashMap<String, Typeface>typefaces =new HashMap<String, Typeface>();
    /**
     * Maps a resource alias to the font name it was last registered under, so a second loadFont
     * for the same alias can reuse the typeface without unpacking it again.
     */
    private HashMap<String, String>fontAliases =new HashMap<String, String>();
    private HashMap<Typeface,Float>typefaceScales=new HashMap<Typeface, Float>();
    private HashMap<Typeface,Float>typefaceSpacings=new HashMap<Typeface, Float>();
    public boolean hasCustomFont = false;
	public float pivotX; 
	public float pivotY; 
	public float scaleX; 
	public float scaleY; 
	public float posX; 
	public float posY; 
	public float rotation; 
	public float offsetX; 
	public float offsetY; 
	public int colorR; 
	public int colorG; 
	public int colorB; 
	public int colorA;
	public int blendMode; 
	public  int uvFlipMode;
    /**
     * Direct native-order buffer for 16 floats, four vertices times RGBA, filled from the colors
     * array before each draw.
     */
    private FloatBuffer colorBuffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    public int viewportX;
    public int viewportY;
    /**
     * Static and shared by all instances: slot 0 holds the texture id last bound for the
     * single-texture program, slot 1 the first id last bound for the two-texture programs; -1
     * means nothing is bound yet, which forces the next draw to bind again.
     */
    public static int[]lastBoundTextures=new int[]{-1,-1};
    public int[][]shaderHandles=new int[2][3];
    /**
     * Letter spacing stored with each cache entry and compared when looking entries up.
     */
    float charSpacing=0.0f;
    float textScale = 1.0f;
    /**
     * Remembered so that resize can reapply face culling after it resets the GL state.
     */
    boolean cullEnabled = false;
	private GameEngine game;
	/**
	 * Four copies of the current RGBA color normalized to 0..1, one per quad vertex.
	 */
	private float[]colors=new float[16];
    private float[]mvpMatrix=new float[16];
    private float[]screenMatrix =new float[16];
    private float[]identityMatrix=new float[16];
	/**
	 * Digit-strip texture drawn by drawNumber; it stays null until setDigitCount is called.
	 */
	public GlTexture numberText;

    private boolean initialized=false;
    private boolean loaded=false;

    /**
     * Loads the resource alias "font" under the name "default", the typeface that getTypeface
     * falls back to.
     */
    public TextRenderer(GameEngine game){
    	
		this.game=game;
		loadFont("font","default");
	}
    /**
     * The scale is stored under whatever getTypeface resolves, so an alias with no loaded font
     * stores the value under the fallback typeface.
     */
    public void setTypefaceScale(String aliases,float scale){
    	Typeface face = getTypeface(aliases);
    	typefaceScales.put(face,scale);
    }
    /**
     * Returns 0 when the typeface has no entry; getTypefaceSpacing below follows the same rule.
     */
    public float getTypefaceScale(Typeface face){
    	if(!typefaceScales.containsKey(face))return 0;
    	return typefaceScales.get(face);
    }
    public float getTypefaceSpacing(Typeface face){
    	if(!typefaceSpacings.containsKey(face))return 0;
    	return typefaceSpacings.get(face);
    }
    /**
     * Registers a typeface under fontName from the zipped resource aliases. A known alias whose
     * font is still present is reused without touching files; otherwise the first unpacked file is
     * loaded.
     */
    public void loadFont(String aliases,String fontName)
    {
    	// Reuse only works if the earlier load succeeded; after a failed load the name is missing
    	// from typefaces and loading is tried again.
    	if(fontAliases.containsKey(aliases)){
    		String key = fontAliases.get(aliases);
    		if(typefaces.containsKey(key))
    		{
    			typefaces.put(fontName,typefaces.get(key));
    			return;
    		}
    	}
    	//フォントを設定された以外の言語で読み込まないようにする
		Locale locale = Locale.getDefault();
		// Unless the debug flag allows every locale, a null locale or a language other than "ja"
		// or "en" returns here, before the alias is recorded, so getTypeface falls back to the
		// default typeface.
		if(!game.debugFlags.allLocalesAllowed){
			if(locale==null)return;
			if(!locale.getLanguage().equals("ja")&&!locale.getLanguage().equals("en")){
				return;
			}
		}
    	// The path list is assumed non-null; only its first entry is used, and an empty list
    	// leaves face null.
    	ArrayList<String>paths=game.prefStore.unzipToDirectory(aliases,"raw",game.activity.getFilesDir().toString()+"/");
    	Typeface face=null;
        // A RuntimeException from createFromFile is swallowed, leaving face null so the name stays
        // unregistered and falls back to default.
        try
        {
        	if(paths.size()>0)
        		face = Typeface.createFromFile(paths.get(0));
        }
        catch(RuntimeException error)
        {
        }
        // hasCustomFont becomes true once any font file loads, and later failures never reset it.
        if(face!=null){
        	hasCustomFont=true;
        	typefaces.put(fontName,face);
        }
        // Recorded even when loading failed, which is why the reuse check above also tests
        // typefaces.
        fontAliases.put(aliases,fontName);
    }
    /**
     * Resolution order is the exact name, then the sentinel "DEBUG_DEFAULT" giving the platform
     * default, then the registered "default", then the platform default again; a null name skips
     * the first two checks.
     */
    public Typeface getTypeface(String name){
    	if(name!=null&&typefaces.containsKey(name))
    		return typefaces.get(name);
    	if(name!=null&&name.equals("DEBUG_DEFAULT")){
    		return Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    	}
    	if(typefaces.containsKey("default"))
    		return typefaces.get("default");
    	return Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    }
    /**
     * Requests an ES 2.0 context with 8 bits per RGBA channel and no depth or stencil buffer,
     * matching the depth and stencil tests that resize disables.
     */
    public  void initEgl(){
    	game.glView.setEGLContextClientVersion(2);
       	game.glView.setEGLConfigChooser(8, 8, 8, 8, 0,0);

    }
	/**
	 * Fits the design area into width by height, keeping its aspect ratio, then sets up GL state
	 * and rebuilds programs and caches. It must run on the GL thread because it issues GL calls
	 * directly.
	 */
	public void resize(int width, int height)
	{
		GameEngine.screenWidth=width;
		GameEngine.screenHeight=height;

        //アスペクト比を維持しつつ画面からはみ出さないようにする
        float designWidth=game.debugFlags.designWidth;
        float designHeight=game.debugFlags.designHeight;
        // Worked example for a 640 by 960 design on a 1080 by 1920 screen: widthRatio is 1.6875
        // and heightRatio is 2.0, so the smaller value, 1.6875, becomes the scale and nothing
        // spills off screen.
        float widthRatio=GameEngine.screenWidth/designWidth;
        float heightRatio=GameEngine.screenHeight/designHeight;
        if(widthRatio>heightRatio){
            scale=heightRatio;
    	}else{
            scale=widthRatio;
    	}
    	// Margins are in design units. In the example, offsetX is (1080 - 1080) / 2 / 1.6875 = 0,
    	// and offsetY is (1920 - 1620) / 2 / 1.6875 ≈ 88.9, which the int cast truncates to 88.
    	GameEngine.offsetX=(int) ((GameEngine.screenWidth-(scale*designWidth))/2/scale);
    	GameEngine.offsetY=(int)((GameEngine.screenHeight-(scale*designHeight))/2/scale);

    	// Only the margin along the long axis is kept and capped at 44 design units; the other is
    	// zeroed. In portrait the example's 88 becomes 44, and scaleY becomes 44 * 2 + 960 = 1048.
    	if(game.isLandscape)
    	{
    		if(GameEngine.offsetX>44)GameEngine.offsetX=44;
    		GameEngine.offsetY=0;
    		GameEngine.scaleX=(GameEngine.offsetX*2)+designWidth;
    		GameEngine.scaleY=designHeight;
    		
    		DebugLog.logAll(new Object[]{
    				"i_to_a_scale??",scale,GameEngine.screenWidth/GameEngine.scaleX,GameEngine.screenWidth,GameEngine.scaleX,widthRatio,heightRatio
    		});
    	}	
    	else
    	{
    		if(GameEngine.offsetY>44)GameEngine.offsetY=44;
    		GameEngine.offsetX=0;
    		GameEngine.scaleY=(GameEngine.offsetY*2)+designHeight;
    		GameEngine.scaleX=designWidth;
    	}

		// The four values set here hold -offsetX, -offsetY, minScale + offsetX and maxScale +
		// offsetY, which are the same edges updateMatrix passes to orthoM.
		GameEngine.minScale=designWidth;
		GameEngine.maxScale=designHeight;
		GameEngine.dragThreshold=0.0f - GameEngine.offsetX;
		GameEngine.tapThreshold=0.0f - GameEngine.offsetY;
		GameEngine.swipeSpeed=GameEngine.minScale + GameEngine.offsetX;
		GameEngine.flingSpeed=GameEngine.maxScale + GameEngine.offsetY;

		// The GL viewport is centered. In the example, viewportY = (1920 - 1048 * 1.6875) / 2 =
		// 75.75, truncated to 75, and the viewport height is 1768.
		viewportX = (int)((width-(GameEngine.scaleX*scale))/2);
		viewportY = (int)((height-(GameEngine.scaleY*scale))/2);
		
		DebugLog.logWithTag("Global.gapRetina4X",GameEngine.offsetX,GameEngine.offsetY,viewportX,viewportY);
		DebugLog.logWithTag("_width",width,height,"  ",(GameEngine.scaleX*scale),(GameEngine.scaleY*scale));
		
		GLES20.glViewport(viewportX, viewportY, (int)(GameEngine.scaleX*scale),(int)(GameEngine.scaleY*scale));
		// Resets the draw state to opaque white, blend mode 0, no flip and no offset. The
		// transform uses pivot = design size and 100 on both axes, which updateMatrix treats as a
		// 1:1 scale.
		game.prefStore.initBuffers();

		setColor(255,255,255,255);
		setBlendMode(0);
		setFlip(0);
		setOffset(0,0);
		setTransform(designWidth,designHeight,100,100);

		updateMatrix();
    	GLES20.glClearColor(0,0,0,1);
    	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_TEXTURE_2D);
		appId = game.packageName;

		//表示に無関係なものの描画停止
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_STENCIL_TEST);
		
		//裏面取捨指定
		setCullEnabled(cullEnabled);

		//裏面取捨のための回転指定
		GLES20.glFrontFace(GLES20.GL_CCW);
		GLES20.glCullFace(GLES20.GL_BACK);

		// The programs and the text cache are built again on every resize, which drops the cached
		// text textures. The new programs have no texture bound or sampler set yet.
		lastBoundTextures[0] = lastBoundTextures[1] = -1;
		// Program and attribute locations are looked up again here, so every index into programs
		// and the attribute arrays is only valid after this point.
		initTextPrograms();
		initSimplePrograms();
		// Fresh arrays leave every slot null, the state allocateEntry looks for. The GlTexture
		// objects held by the old arrays are dropped without delete().
		cachedKeys = new String[cacheSize];
		cachedTypefaces = new Typeface[cacheSize];
		cachedFontSizes = new int[cacheSize];
		cacheSpacing = new float[cacheSize];
		cachedTexts = new GlTexture[cacheSize];
		for(int i=0;i<cacheSize;i++)
			cachedTexts[i] = null ;
		
		// Runs on a separate thread, so scale may change after resize has returned; any text or
		// digit texture built after that uses the new value.
		new Thread(new Runnable(){
			@Override
			public void run() {
				System.out.println(appId);
				System.out.println(appId.length());
				System.out.println(game.gameLogic.expectedPackage.equals(appId));
				//想定外のパッケージ名なら拡大率を変える
				if(appId!=null&&appId.length()!=0&&!game.gameLogic.expectedPackage.equals(appId)&&!Global.debugFedomiz){
					scale=2.3f;
				}
			}
			 
		 }).start();
	}

	/**
	 * Stores the flag and applies it to GL immediately.
	 */
	void setCullEnabled(boolean enabled){
		cullEnabled=enabled;
		if(cullEnabled){
			GLES20.glEnable(GLES20.GL_CULL_FACE);
		}else{
			GLES20.glDisable(GLES20.GL_CULL_FACE);
		}
	}

	public  void clearScreen()
	{
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
	FloatBuffer positionBuffer;
	FloatBuffer texCoordBuffer;
	/**
	 * Copies the array into the shared position buffer and rewinds it to 0 so GL reads from the
	 * start. GL reads client-side arrays at draw time, so each fill must come just before its draw
	 * and is overwritten by the next one.
	 */
	public  FloatBuffer fillPositionBuffer(float[] fb)
	{
		positionBuffer.put(fb).position(0);
		return positionBuffer;
	}

	public  FloatBuffer fillTexCoordBuffer(float[] fb)
	{
		texCoordBuffer.put(fb).position(0);
		return texCoordBuffer;
	}
	private  FloatBuffer fillColorBuffer(float[] fb)
	{
		colorBuffer.put(fb).position(0);
		return colorBuffer;
	}
	/**
	 * Allocates a new direct native-order buffer sized to the array. Vertex batches other than the
	 * four-vertex case use it.
	 */
	public FloatBuffer createFloatBuffer(float[] f)
	{
		tempBuffer= ByteBuffer.allocateDirect(f.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		tempBuffer.put(f).position(0);
		return tempBuffer;
	}
	public void setColor(double r, double g, double b, double a){
		setColor((float) r, (float) g, (float) b, (float) a);
	}
	/**
	 * Components are expected on a 0..255 scale. The int fields keep truncated copies, while
	 * colors gets normalized values for all four vertices; for example, 128 becomes about 0.502.
	 */
	public void setColor(float r, float g, float b, float a)
	{
		colorR=(int)r;
		colorG=(int)g;
		colorB=(int)b;
		colorA=(int)a;
		for(int i=0;i<4;i++){
			colors[i*4+0]=r/255.0f;
			colors[i*4+1]=g/255.0f;
			colors[i*4+2]=b/255.0f;
			colors[i*4+3]=a/255.0f;
		}
	}
	/**
	 * Maps mode numbers to blend factors: 0 for alpha blending, 1 for additive, 2 for multiply by
	 * source color, 3 for screen-like, 4 for subtracting source alpha times source from the
	 * destination, 5 for premultiplied alpha, 6 for zero output and 7 for inverse. Other numbers
	 * keep the previous factors and only reset the equation to add.
	 */
	public void setBlendMode(int blendingMode)
	{
		this.blendMode=blendingMode;
		// Mode 4 subtracts; every other mode adds.
		GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
		if(blendingMode==0)
		{
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
		else if(blendingMode==1)
		{
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE);
		}
		else if(blendingMode==2)
		{
		    GLES20.glBlendFunc(GLES20.GL_ZERO,GLES20.GL_SRC_COLOR);
		}
		else if(blendingMode==4)
		{
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE);
			GLES20.glBlendEquation(GLES20.GL_FUNC_SUBTRACT);
		}
		else if(blendingMode==5)
		{
			GLES20.glBlendFunc(GLES20.GL_ONE,GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
		else if(blendingMode==3)
		{
			GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR,GLES20.GL_ONE);
		}
		else if(blendingMode==6)
		{
			GLES20.glBlendFunc(GLES20.GL_ZERO,GLES20.GL_ZERO);
		}
		else if(blendingMode==7)
		{
			GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR,GLES20.GL_ZERO);
		}
	}
	private int digitIndex;

	public void setFlip(int flipMode)
	{
		this.uvFlipMode=flipMode;
	}
	/**
	 * Rebuilds mvpMatrix from the margins, scale, pivot, rotation and offset fields. Every setter
	 * that changes them calls it, so draws pick up the change.
	 */
	public void updateMatrix()
	{
		// Orthographic projection in design units with y pointing down: x runs from -offsetX to
		// design width + offsetX, and y from -offsetY at the top to design height + offsetY at the
		// bottom.
		Matrix.orthoM(mvpMatrix, 0, -GameEngine.offsetX, GameEngine.minScale + GameEngine.offsetX, GameEngine.maxScale + GameEngine.offsetY, -GameEngine.offsetY, -1, 1);
		// scaleX and scaleY are percentages, so 100 means 1:1.
		Matrix.scaleM(mvpMatrix, 0, scaleX*0.01f, scaleY*0.01f, 1);
		// This translation keeps the pivot fixed under the scale. With scaleX 200 and pivotX 320,
		// it shifts by 320 * 100 / 200 - 320 = -160, so x maps to 2 * (x - 160), and 320 stays at
		// 320.
		Matrix.translateM(mvpMatrix, 0, pivotX*100/scaleX-pivotX, pivotY*100/scaleY-pivotY, 0);
		
		// Rotates the point (posX + offsetX, posY + offsetY) with prefStore.rotatePoint, then
		// translates by the difference between the point and its rotated copy. This moves the
		// rotation, which rotateM applies about the origin, so it happens around that point.
		GameEngine.TouchPoint rotated = GameEngine.newPoint(posX+offsetX,posY+offsetY);
		game.prefStore.rotatePoint(rotated,0.0f,0.0f, rotation);
		Matrix.translateM(mvpMatrix,0, posX+offsetX-rotated.x,posY+offsetY-rotated.y, 0);
		// rotation is in radians, and rotateM takes degrees.
		Matrix.rotateM(mvpMatrix, 0,rotation*180.0f/(float)Math.PI, 0, 0, 1);
		Matrix.translateM(mvpMatrix, 0, offsetX, offsetY, 0);
	
	}
	public void setOffset(float x, float y)
	{
		offsetX=x;
		offsetY=y;
		updateMatrix();
	}
	public void setTransform(float x, float y, float sx, float sy)
	{
		pivotX=x;
		pivotY=y;
		scaleX=sx;
		scaleY=sy;
		updateMatrix();
	}
	float[]quadVertices=new float[8];
	float []quadTexCoords=new float[8];

	/**
	 * Draws an untextured quad with the current colors using the simple program. type decides
	 * between a filled fan and an outline loop.
	 */
	public void drawQuad(float l, float t, float w, float h,int type,float[]mvpMatrix)
	{
		// Corners go top-left, bottom-left, bottom-right, top-right. Both GL_TRIANGLE_FAN and
		// GL_LINE_LOOP need this order around the edge.
		quadVertices[0]=l;
		quadVertices[1]=t;
		quadVertices[2]=l;
		quadVertices[3]=t+h;
		quadVertices[4]=l+w;
		quadVertices[5]=t+h;
		quadVertices[6]=l+w;
		quadVertices[7]=t;
		GLES20.glUseProgram(simpleProgram);
		GLES20.glVertexAttribPointer(simplePosAttrib, 2,GLES20.GL_FLOAT, false, 0, fillPositionBuffer(quadVertices));
        GLES20.glVertexAttribPointer( simpleColorAttrib, 4, GLES20.GL_FLOAT, false, 0,  fillColorBuffer(colors));
		// The uniform location is looked up on every call instead of being cached like the
		// textured programs' locations.
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(simpleProgram, "u_MVPMatrix"), 1, false, mvpMatrix, 0);
		GLES20.glDrawArrays(type, 0, 4);
	}
	public void drawFan(float l, float t, float w, float h)
	{
		drawQuad(l, t, w, h, GLES20.GL_TRIANGLE_FAN,mvpMatrix);
	}
	public void drawRectOutline(float l, float t, float w, float h)
	{
		drawQuad(l, t, w, h, GLES20.GL_LINE_LOOP,mvpMatrix);
	}

	/**
	 * Uses its own projection where 0..1 spans the whole viewport, so the quad covers the viewport
	 * whatever the current transform. It also overwrites the current color.
	 */
	public void drawFullScreen(float r, float g, float b, float a)
	{
		Matrix.orthoM(screenMatrix, 0, 0, 1, 1, 0, -1, 1);
		setColor(r,g,b,a);
		drawQuad(0, 0,1,1, GLES20.GL_TRIANGLE_FAN,screenMatrix);
	}

	/**
	 * Draws the source rectangle (sx, sy, sw, sh) of the texture into the destination rectangle
	 * (tx, ty, tw, th). The source is in the same units as getWidth2 and getHeight2, because
	 * drawBatch divides by them.
	 */
	public void drawTextureQuad(GlTexture texture, float tx,
			float ty,float tw,float th,float sx,float sy,float sw,float sh)
	{
		if(texture==null)return;

		// A nonzero texture.scale shrinks the destination size; for example, tw 100 with scale 2
		// draws 50 wide. A scale of 0 leaves the size as given.
		if(texture.scale!=0.0f){
			tw = tw / texture.scale;
			th = th / texture.scale;
		}
		RectUtil.fillRect(quadVertices, tx,ty,tw,th);
		RectUtil.fillRect(quadTexCoords,sx,sy,sw,sh);
		drawBatch(texture, quadVertices, quadTexCoords, colors,4,6);
	}
	/**
	 * The destination size is half the texture's getWidth2 and getHeight2, multiplied by tw and
	 * th, so tw = th = 1 draws at half of those values.
	 */
	public void drawTextureRect(GlTexture texture, float tx,
								  float ty,float tw,float th) {
		if (texture == null) return;
		RectUtil.fillRect(quadVertices, tx, ty, texture.getWidth2() / 2 * tw, texture.getHeight2() / 2 * th);
		RectUtil.fillRect(quadTexCoords, 0, 0,texture.getWidth2(), texture.getHeight2());
		drawBatch(texture, quadVertices, quadTexCoords, colors, 4, 6);
	}
	public void drawTextureRegion(GlTexture texture,float[]mvpMatrix,float sx,float sy,float sw,float sh)
	{
		if(texture==null)return;
		
		RectUtil.fillRect(quadTexCoords, sx,sy,sw,sh);
		drawBatch(texture, mvpMatrix,quadTexCoords, colors,4,6);
	}

	float[]uvBuffer=new float[8];
	/**
	 * Binds the texture's program and textures, then draws numVertices vertices with the current
	 * mvpMatrix. A four-vertex call reorders its uv for the flip mode and normalizes it; other
	 * counts pass uv through unchanged in new buffers.
	 */
	public void drawBatch(GlTexture texture, float[]vertices, float[]uv, float[]colors,int numVertices,int type)
	{
		if(texture==null)return;
		// reorderUv writes into uvBuffer, and the loop divides that copy in place. A source x
		// equal to getWidth2 therefore becomes 1.0, while the caller's uv array stays unscaled.
		if(numVertices==4){
			reorderUv(uv,uvFlipMode);
			for(int i=0;i<4;i++){
				uvBuffer[i*2]/=(float)texture.getWidth2();
				uvBuffer[i*2+1]/=(float)texture.getHeight2();
			}
		}

		// A texture whose second id is -1 uses program 0 on texture unit 2. Otherwise it uses
		// program 1, or program 2 when hasBitmapMask is true, with color on unit 0 and the mask on
		// unit 1.
		int programIndex=0;
		// Binding is skipped when the same first id is already recorded, which avoids redundant GL
		// calls between consecutive draws of one texture.
		if(texture.getTextureId(1)==-1){

			GLES20.glUseProgram(programs[0]);
			//前回と違うならアクティベートする
			if(lastBoundTextures[0]!= texture.getTextureId(0))
			{

				GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId(0));
				GLES20.glUniform1i(textureUniforms[0], 2);
				lastBoundTextures[0] = texture.getTextureId(0);
			}
		}else{
			programIndex=1;
			if(texture.hasBitmapMask())programIndex=2;

			GLES20.glUseProgram(programs[programIndex]);
			//前回と違うならアクティベートする
			if(lastBoundTextures[1]!= texture.getTextureId(0))
			{
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId(0));
				GLES20.glUniform1i(textureUniforms[programIndex], 0);
				GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId(1));
				GLES20.glUniform1i(alphaMaskUniforms[programIndex], 1);
				// Only the first id is recorded, so two textures that share a first id but have
				// different masks are not rebound.
				lastBoundTextures[1] = texture.getTextureId(0);
			}
		}
		// Four-vertex draws reuse the shared quad buffers. Other counts allocate a new buffer per
		// array on each call.
		if(numVertices==4){
			GLES20.glVertexAttribPointer(posAttribs[programIndex], 2,GLES20.GL_FLOAT,
					false, 0, fillPositionBuffer(vertices));
			GLES20.glVertexAttribPointer(texAttribs[programIndex], 2, GLES20.GL_FLOAT, false, 0,  fillTexCoordBuffer(uvBuffer));
			GLES20.glVertexAttribPointer( colorAttribs[programIndex], 4, GLES20.GL_FLOAT, false, 0,  fillColorBuffer(colors));

		}else{
			GLES20.glVertexAttribPointer(posAttribs[programIndex], 2, GLES20.GL_FLOAT,
					false, 0, createFloatBuffer(vertices));
			GLES20.glVertexAttribPointer(texAttribs[programIndex], 2, GLES20.GL_FLOAT, false, 0, createFloatBuffer(uv));
			GLES20.glVertexAttribPointer( colorAttribs[programIndex], 4, GLES20.GL_FLOAT, false, 0, createFloatBuffer(colors));

		}
		// Always uses the instance's mvpMatrix field rather than the vertices argument.
		GLES20.glUniformMatrix4fv(mvpUniforms[programIndex], 1, false, this.mvpMatrix, 0);
		GLES20.glDrawArrays(type, 0,numVertices);
	}
	/**
	 * Draws the whole width with its top-left corner at left, top. Both the drawn and the sampled
	 * height are getHeight2() - 5.
	 */
	public void drawTextureAt(GlTexture texture, float left, float top)
	{
		if(texture==null)return;
		//クロップ無し
		drawTextureQuad(texture, left, top, texture.getWidth2(), texture.getHeight2()-5, 0, 0, texture.getWidth2(), texture.getHeight2()-5);
	}
	/**
	 * Same as drawTextureAt, but x is moved left by half of getSize().width, so x marks the
	 * horizontal center.
	 */
	public void drawTextureCentered(GlTexture texture, float x, float y)
	{
		if(texture==null)return;
		//クロップ無し
		drawTextureQuad(texture, x-texture.getSize().width/2, y, texture.getWidth2(), texture.getHeight2()-5, 0, 0, texture.getWidth2(), texture.getHeight2()-5);
	}

	/**
	 * Builds numberText for the given digit count at the current scale. It must run before
	 * drawNumber.
	 */
	public void setDigitCount(int count){
		digitCount=count;
		numberText = new GlTexture(this,digitCount,scale);
	}
	/**
	 * Builds numberText again with the stored digitCount and the current scale, for use after
	 * scale changes.
	 */
	public void rebuildNumberText()
	{
		Log.v("MemoryInfo","reMakeDebugMathString");
		numberText = new GlTexture(this,digitCount,scale);
	}
	int digitCount;

	/**
	 * Returns the size in design units: the width is measured at scale * size pixels, plus the
	 * typeface spacing times the character count times scale * size / 20, all divided by scale.
	 * The height is always size. Example: scale 2, size 16, spacing 1, five characters measuring
	 * 100 px give (100 + 5 * 1 * 2 * 16 / 20) / 2 = 54.
	 */
	public GlTexture.Size measureText(String text,int size,float scale, Typeface typeface)
	{
		Paint paint = new Paint();
		paint.setTextSize(scale*size);
		paint.setAntiAlias(true);
		paint.setTypeface(typeface);
		return new GlTexture.Size((int) ((paint.measureText(text) + (text.length() * getTypefaceSpacing(typeface)*scale*size) / 20.0f) / scale), size);
	}
	public float getTextWidth(String text,String fontStyle)
	{
		if(text==null)return 0;
		return measureText(text, fontSize, scale,getTypeface(fontStyle)).width;
	}
	public float getTextHeight(String text,String fontStyle)
	{
		// A null string reports fontSize, the same height measureText reports for any string.
		if(text==null)return fontSize;
		return measureText(text, fontSize, scale,getTypeface(fontStyle)).height;
	}
	/**
	 * Returns the cache index for text in the given style, creating it when needed. On a full
	 * cache, every entry is cleared and the lookup runs once more, which then lands in slot 0.
	 */
	public int findEntry(String text,String fontStyle){
		int entry = allocateEntry(text,fontStyle);
		if(entry>=cacheSize){
			clearCache();
			//新規に入れる<1回は>
			entry = allocateEntry(text,fontStyle);
		}
		return entry;
	}
	/**
	 * Scans the slots in order and returns the first slot that matches or is empty; an empty slot
	 * is filled with a newly built texture. Returns cacheSize when all slots are taken and none
	 * match.
	 */
	private int allocateEntry(String text,String fontStyle){
		int i=0;
		//初期状態のエントリを検索し、なければ新しく作成する
		for(i=0;i<cacheSize;i++){
			// Slots are only filled in order and only cleared all together, so no matching entry
			// can come after the first null slot.
			if(cachedKeys[i]==null){
				cachedKeys[i] = text;
				cachedTypefaces[i] = getTypeface(fontStyle);
				cachedFontSizes[i] = fontSize;
				cacheSpacing[i] = charSpacing;
				// The texture is built with the current fontSize and scale.
				cachedTexts[i] = new GlTexture(this,text,fontSize,scale,cachedTypefaces[i]);
				break;
			}else{
				//キーが見つかれば抜ける
				if(cachedKeys[i].equals(text)&&cachedTypefaces[i].equals(getTypeface(fontStyle))&&cachedFontSizes[i] == fontSize&&cacheSpacing[i] == charSpacing)
					break;
			}
		}
		return i;
	}
	/**
	 * Unlike the five-argument form, a null text returns 0 instead of tx.
	 */
	public float drawString(String text,float tx,float ty){
		if(text==null)return 0;
		return drawString(text, tx, ty, 0,null);
	}
	public float drawString(String text,float tx,float ty,int rightOrCenter){
		return drawString(text, tx, ty, rightOrCenter,null);
	}
	/**
	 * Draws cached text and returns the x after it. rightOrCenter 0 draws left-aligned and
	 * advances by the full width; 1 centers on tx and advances by half the width; any other value
	 * draws nothing and returns 0. Null or empty text returns tx unchanged.
	 */
	public float drawString(String text,float tx,float ty,int rightOrCenter,String fontStyle) {
		if (text == null||text.length()==0)return tx;
		int entry = allocateEntry(text,fontStyle);
		if(entry<cacheSize){
			if(rightOrCenter==0){
				drawTextureAt(cachedTexts[entry], tx, ty);
				tx+=cachedTexts[entry].getSize().width;
			}else if(rightOrCenter==1){
				drawTextureCentered(cachedTexts[entry], tx, ty);
				tx+=cachedTexts[entry].getSize().width/2;
			}else{
				return 0;
			}
		}else{
			// On a full cache, clearing empties slot 0, so the recursive call finds a free slot
			// and does not recurse again.
			clearCache();
			//新規に入れる<1回は>
			return drawString(text,tx,ty,rightOrCenter,fontStyle);
		}
		return tx;
	}

	/**
	 * Deletes every cached texture and empties all slots. Textures that callers obtained from
	 * cachedTexts become invalid afterwards.
	 */
	public void clearCache(){
		for(int i=0;i<cacheSize;i++){
			cachedKeys[i] = null;
			if(cachedTexts[i]!=null){
				cachedTexts[i].delete();				
			}
			cachedTexts[i] = null;
		}		
	}

	/**
	 * Draws a non-negative number one digit at a time from the ones digit, placing each digit from
	 * right to left. Digit d is cut from the strip at x = d * digitWidth. For 305 with a step of
	 * w, 5 goes at tx + 2w, 0 at tx + w and 3 at tx, and the call returns tx + 3w.
	 */
	public float drawNumberWith(GlTexture texture, long number, float tx, float ty,int digitWidth,int digitScaledWidth)
	{
		//桁数の取得
		int numDigit = String.valueOf(number).length();
		// digitIndex is a field, so the loop counter stays set after the call.
		for(digitIndex=0;digitIndex<numDigit;digitIndex++)
		{
			drawTextureQuad(texture, tx + (numDigit-digitIndex-1)*digitScaledWidth, ty, digitWidth, texture.getHeight2(), (number % 10L) * digitWidth, 0, digitWidth, texture.getHeight2());
			number /= 10L;
		}
		return tx + numDigit * digitScaledWidth;
	}

	public float drawNumber(long number, float tx, float ty)
	{
		return drawNumberWith(numberText,number,tx,ty,numberText.digitWidth,numberText.digitScaledWidth);
	}

	/**
	 * Logs the available memory in MB to three decimals, and the threshold as a whole number of
	 * MB.
	 */
	public void logMemoryInfo()
	{
		// メモリの使用情報を取得
		ActivityManager activityManager = (ActivityManager)game.activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		// 利用可能な空きメモリ容量をログに出力
		Log.v("MemoryInfo","利用可能な空きメモリ[MB] = " + String.format("%.3f", memoryInfo.availMem / 1024f / 1024f));
		// 閾値をログに出力
		Log.v("MemoryInfo","落ちるメモリ[MB] = " + (int)(memoryInfo.threshold / 1024 / 1024));
	}

	/**
	 * Returns the shader handle, or -1 after logging and deleting the shader when compilation
	 * fails. Any non-empty info log is printed, even on success.
	 */
	private int compileShader(int type, String code)
	{
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        int[] logLength = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_INFO_LOG_LENGTH, logLength, 0);
        if (logLength[0] > 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            Log.e("GLRenderer", "Shader compile log:" + log);
        }
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e("GLRender", "Couldn't compile shader");
            GLES20.glDeleteShader(shader);
            return -1;
        }
		return shader;
	}
	/**
	 * The simple shader pair passes a per-vertex color straight through, with no texture, for
	 * drawQuad.
	 */
	private final String fragShaderSimple="precision mediump float;" +
	"varying vec4 v_fragmentColor;"+
	"void main() { gl_FragColor = v_fragmentColor;}";

	
	private final String vertShaderSimple="uniform mat4 u_MVPMatrix;" +
			"attribute vec2 vPos;" +
			"attribute vec4 color;" +
			"varying vec4 v_fragmentColor; "+
			"void main() {" +
			"v_fragmentColor=color; "+
			"gl_Position = u_MVPMatrix*vec4(vPos, 0.0, 1.0); " + 
			"}";
	/**
	 * Index i is the fragment shader for programs[i]: 0 samples one texture; 1 takes the alpha
	 * from the mask's red channel; 2 takes it from the mask's alpha channel. Each result is
	 * multiplied by the vertex color.
	 */
	private final String[]fragShaderTextures={
			" precision mediump float;\t\t\t\t\t\t\t\t\t\t\t\t varying vec2 texcoordVarying;\t\t\t\t\t\t\t\t\t\t\t varying vec4 v_fragmentColor;\t\t\t\t\t\t\t\t\t\t\t uniform sampler2D texture;\t\t\t\t\t\t\t\t\t\t\t void main(){\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tgl_FragColor = texture2D(texture, texcoordVarying);\t\t\t\t\t\tgl_FragColor *= v_fragmentColor;\t\t\t\t\t\t\t\t }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t",
			" precision mediump float;\t\t\t\t\t\t\t\t\t\t\t\t varying vec2 texcoordVarying;\t\t\t\t\t\t\t\t\t\t\t varying vec4 v_fragmentColor;\t\t\t\t\t\t\t\t\t\t\t uniform sampler2D texture;\t\t\t\t\t\t\t\t\t\t\t uniform sampler2D alphaMask;\t\t\t\t\t\t\t\t\t\t\t void main(){\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tgl_FragColor.rgb = texture2D(texture, texcoordVarying).rgb;\t\t\t\tgl_FragColor.a = texture2D(alphaMask, texcoordVarying).r;\t\t\t\tgl_FragColor *= v_fragmentColor;\t\t\t\t\t\t\t\t }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t",
			" precision mediump float;\t\t\t\t\t\t\t\t\t\t\t\t varying vec2 texcoordVarying;\t\t\t\t\t\t\t\t\t\t\t varying vec4 v_fragmentColor;\t\t\t\t\t\t\t\t\t\t\t uniform sampler2D texture;\t\t\t\t\t\t\t\t\t\t\t uniform sampler2D alphaMask;\t\t\t\t\t\t\t\t\t\t\t void main(){\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tgl_FragColor.rgb = texture2D(texture, texcoordVarying).rgb;\t\t\t\tgl_FragColor.a = texture2D(alphaMask, texcoordVarying).a;\t\t\t\tgl_FragColor *= v_fragmentColor;\t\t\t\t\t\t\t\t }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"
	};
	/**
	 * One vertex shader is shared by all three textured programs, and it drops any z coordinate
	 * from position.
	 */
	private final String vertShaderTextured=
			" uniform mat4 u_MVPMatrix;\t\t\t\t\t\t\t\t\t\t\t\t attribute vec4 position;\t\t\t\t\t\t\t\t\t\t\t\t attribute vec2 texcoord;\t\t\t\t\t\t\t\t\t\t\t\t attribute vec4 color;\t\t\t\t\t\t\t\t\t\t\t\t\t varying vec2 texcoordVarying;\t\t\t\t\t\t\t\t\t\t\t varying vec4 v_fragmentColor;\t\t\t\t\t\t\t\t\t\t\t void main(){    \t\t\t\t\t\t\t\t\t\t\t\t\t\t \t\tgl_Position = u_MVPMatrix*vec4(position.x,position.y,0.0,1.0);\t\t\ttexcoordVarying = texcoord;\t\t\t\t\t\t\t\t\t\t\t\tv_fragmentColor = color;\t\t\t\t\t\t\t\t\t\t }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
	
   /**
    * All seven arrays are indexed by program number 0 to 2 and are filled by initTextPrograms.
    */
   private int[] programs=new int[3];
   private int[] colorAttribs=new int[3];
   private int[] posAttribs=new int[3];
	private int[] texAttribs=new int[3];
	private int[] textureUniforms=new int[3];
	private int[] alphaMaskUniforms=new int[3];
	private int[] mvpUniforms=new int[3];
	 /**
	  * Compiles, links and queries locations for the three textured programs. Each pass compiles a
	  * fresh vertex shader.
	  */
	 private void initTextPrograms()
	 {
		 for(int i=0;i<3;i++){
        	programs[i] = GLES20.glCreateProgram();
        	int vshader = compileShader(GLES20.GL_VERTEX_SHADER,vertShaderTextured);
		    GLES20.glAttachShader(programs[i],vshader);
		    GLES20.glAttachShader(programs[i],compileShader(GLES20.GL_FRAGMENT_SHADER,fragShaderTextures[i]));
		    GLES20.glLinkProgram(programs[i]);
			// This texture parameter and the blend settings affect the texture currently bound and
			// the global GL state, not the program being built.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MIN_FILTER,
					GLES20.GL_LINEAR);

		    GLES20.glEnable(GLES20.GL_BLEND);
		    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);
		    mvpUniforms[i] = GLES20.glGetUniformLocation(programs[i], "u_MVPMatrix");


		    posAttribs[i] =GLES20.glGetAttribLocation(programs[i], "position");
		   // Vertex attribute arrays are enabled once here, and drawBatch only sets their
		   // pointers.
		   GLES20.glEnableVertexAttribArray(posAttribs[i]);
		    texAttribs[i]=GLES20.glGetAttribLocation(programs[i], "texcoord");
			GLES20.glEnableVertexAttribArray(texAttribs[i]);
		    colorAttribs[i]=GLES20.glGetAttribLocation(programs[i], "color");
			GLES20.glEnableVertexAttribArray(colorAttribs[i]);
			textureUniforms[i]= GLES20.glGetUniformLocation(programs[i],"texture");

			// Only programs 1 and 2 declare alphaMask, so slot 0 of alphaMaskUniforms is never
			// set.
			if(i != 0)alphaMaskUniforms[i]= GLES20.glGetUniformLocation(programs[i],"alphaMask");



		 }

	 }
	private int simpleProgram,simplePosAttrib, simpleColorAttrib;
	/**
	 * Builds the untextured program used by drawQuad and enables its position and color arrays.
	 */
	private void initSimplePrograms() {
		simpleProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(simpleProgram,compileShader(GLES20.GL_VERTEX_SHADER, vertShaderSimple));
		GLES20.glAttachShader(simpleProgram,compileShader(GLES20.GL_FRAGMENT_SHADER, fragShaderSimple));
		GLES20.glLinkProgram(simpleProgram);
        simplePosAttrib = GLES20.glGetAttribLocation(simpleProgram, "vPos");
		GLES20.glEnableVertexAttribArray(simplePosAttrib);
        simpleColorAttrib =GLES20.glGetAttribLocation(simpleProgram, "color");
		GLES20.glEnableVertexAttribArray(simpleColorAttrib);

	}
	
    //反転モードに応じてUVの頂点順を入れ替える
    private float[] reorderUv(float[] in, int type)
    {
		// Modes 0 and 3 keep the order. Any mode not listed below leaves uvBuffer with whatever
		// the previous call wrote.
		if(type==0 || type==3)
		{
			//元
			
			uvBuffer[0]=in[0];
			uvBuffer[1]=in[1];
			uvBuffer[2]=in[2];
			uvBuffer[3]=in[3];
			
			uvBuffer[4]=in[4];
			uvBuffer[5]=in[5];
			uvBuffer[6]=in[6];
			uvBuffer[7]=in[7];
		}else if(type==2)
		{
			// Mode 2 reverses the four vertices: input 0 goes to output 3, 1 to 2, 2 to 1, and 3
			// to 0.
			uvBuffer[6]=in[0];
			uvBuffer[7]=in[1];
			uvBuffer[4]=in[2];
			uvBuffer[5]=in[3];
			uvBuffer[2]=in[4];
			uvBuffer[3]=in[5];
			uvBuffer[0]=in[6];
			uvBuffer[1]=in[7];
		}else if(type==1){
			// Mode 1 swaps within pairs: vertex 0 with 1, and vertex 2 with 3.
			uvBuffer[2]=in[0];
			uvBuffer[3]=in[1];
			uvBuffer[0]=in[2];
			uvBuffer[1]=in[3];
			uvBuffer[6]=in[4];
			uvBuffer[7]=in[5];
			uvBuffer[4]=in[6];
			uvBuffer[5]=in[7];
		}else if(type==5){
			// Mode 5 shifts by two: vertex 0 with 2, and vertex 1 with 3.
			uvBuffer[4]=in[0];
			uvBuffer[5]=in[1];
			uvBuffer[6]=in[2];
			uvBuffer[7]=in[3];
			uvBuffer[0]=in[4];
			uvBuffer[1]=in[5];
			uvBuffer[2]=in[6];
			uvBuffer[3]=in[7];
		}else if(type==4){
			// Mode 4 moves each vertex back one place: input 1 goes to output 0, 2 to 1, 3 to 2,
			// and 0 to 3.
			uvBuffer[6]=in[0];
			uvBuffer[7]=in[1];
			uvBuffer[0]=in[2];
			uvBuffer[1]=in[3];
			uvBuffer[2]=in[4];
			uvBuffer[3]=in[5];
			uvBuffer[4]=in[6];
			uvBuffer[5]=in[7];
		}else if(type==6){
			// Mode 6 moves each vertex forward one place: input 0 goes to output 1, 1 to 2, 2 to
			// 3, and 3 to 0.
			uvBuffer[2]=in[0];
			uvBuffer[3]=in[1];
			uvBuffer[4]=in[2];
			uvBuffer[5]=in[3];
			uvBuffer[6]=in[4];
			uvBuffer[7]=in[5];
			uvBuffer[0]=in[6];
			uvBuffer[1]=in[7];
		}
		// The result is the shared uvBuffer, which drawBatch then divides in place.
		return uvBuffer;
    }
}

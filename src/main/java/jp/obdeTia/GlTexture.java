/*
 * Builds OpenGL ES 2.0 textures from image files, bitmaps and rendered text, and uploads them to
 * the GPU. The loaders (makeBitmapTexture, makeEtc1Texture, fromBitmap, renderText, renderDigits)
 * fill a TextureData with CPU-side images in slot 0. When a "<name>_alpha" companion exists, they
 * also put a mask in slot 1. upload then generates GL ids, sets the filters and sends each slot to
 * the GPU, recycling bitmaps as it goes. A named texture prefers an ETC1 .pkm file over a PNG or
 * drawable, and both loaders look in the image cache directory first. reload rebuilds a named
 * texture from its files with the filter pair kept by assign, and delete frees both GL ids.
 */
package jp.obdeTia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.ETC1;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GlTexture {
  /**
   * Set by upload and stays null until an upload succeeds; while it is null every getter returns a
   * neutral default (0, -1, a 0 x 0 size or false).
   */
  public TextureData data;
  /**
   * Width in pixels of one digit cell, set by renderDigits; digitScaledWidth is the same width
   * divided by the render scale.
   */
  int digitWidth;
  int digitScaledWidth;
  /**
   * Render scale last passed to renderText or renderDigits; stays 0 for textures loaded from files
   * or bitmaps.
   */
  public float scale = 0.0f;
  private TextRenderer renderer;
  /**
   * Min/mag filter pair given to assign and reused by reload; null when a constructor called
   * upload directly.
   */
  private int[] texParams;
  
  /**
   * Starts from 0, so an empty argument list or all-negative values give 0.
   */
  private static int maxOf(int... i){
	  int result = 0;
	  for(int j=0; j<i.length; j++){
	  	result = Math.max(result, i[j]);
	  }
	  return result;
  }
  
  /**
   * Returns the largest argument if it is already a power of two, otherwise the smallest power of
   * two above it: 300 gives 512, 256 stays 256, and 0 or a negative value gives 0. The search
   * starts at 4 (j = 2), so 1 and 2 come back unchanged only because they already pass
   * isPowerOfTwo.
   */
  private static int nextPowerOfTwo(int... i){
  	int max = maxOf(i);
  	int result = 0;
  	if(max<=0){
  		return 0;
  	}
  	if(isPowerOfTwo(max)==false){

	  	for (int j=2; j<31; j++) {
	  		result = 1<<j;
	  		if (result > max) {
	  			return result;
	  		}
	  	}
	  	max = result;
  	}
  	return max;
  }
  private static boolean isPowerOfTwo(int i){
  	// i & (i - 1) clears the lowest set bit, leaving zero only when exactly one bit was set: 64 &
  	// 63 = 0, but 96 & 95 = 64.
  	return i > 0 && (i & i - 1) == 0;
  }
  //-------------------------------------------------------------------------------------------------------------------
  
  public static class Size {
    public int width;
    public int height;

    Size(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }
    
  /**
   * Slot 0 of each array is the image and slot 1 the optional mask. prefixes[i] tells upload which
   * array holds slot i: "" means bitmaps and "etc1_" means etc1Textures. A null prefixes[1] means
   * no mask, so upload makes only one pass.
   */
  public static class TextureData {
    String name;             // ファイル名
    String[] prefixes;			 // ファイル名のプレフィックス
    int[] textureIds;        // GLテクスチャID リスト 0:テクスチャ 1:mask
    Size size;               // 元サイズ
    Size paddedSize;         // 内部修正サイズ (GL要求)
    Bitmap[] bitmaps;        // Bitmap        リスト 0:テクスチャ 1:mask
    ETC1Util.ETC1Texture[] etc1Textures;       //  ETC1圧縮テクスチャ　リスト 0:テクスチャ 1:mask

    public TextureData() {
      name = "";
      prefixes = new String[] {"", null};
      // -1 marks a slot whose id glGenTextures has not filled.
      textureIds = new int[] {-1, -1};

      size = new Size(0, 0);
      paddedSize = new Size(0, 0);

      bitmaps = new Bitmap[] {null, null};
      etc1Textures = new ETC1Util.ETC1Texture[] {null, null};
    }
  }

  /**
   * Uploaded width, which can exceed getSize().width when the image was enlarged to a power of
   * two.
   */
  public int getWidth2() {
    if (data == null) return 0;
    return data.paddedSize.width;
  }
  public int getHeight2() {
    if (data == null) return 0;
    return data.paddedSize.height;
  }
  public int getTextureId(int i) {
    if (data == null) return -1;
    // i is 0 for the image and 1 for the mask; a slot that was never uploaded still holds -1.
    return data.textureIds[i];
  }
  public Size getSize() {
    if (data == null) return new Size(0, 0);
    // Original, unpadded size; renderText stores it in unscaled units, and renderDigits leaves it
    // at 0 x 0.
    return data.size;
  }
  public boolean hasBitmapMask() {
    if (data == null) return false;
    // True only for a Bitmap mask; an ETC1 mask (prefix "etc1_") and no mask at all (null) both
    // give false.
    return "".equals(data.prefixes[1]);
  }

  public GlTexture(TextRenderer renderer, int defaultSize, float defaultScale) {
    this.renderer = renderer;
    // Digit-strip texture with the default GL_LINEAR filters; its empty name means reload leaves
    // it alone.
    upload(renderDigits(defaultSize, defaultScale), null);
  }

  /**
   * Loads resName with GL_LINEAR filters, preferring an ETC1 file; if neither loader finds an
   * image, data stays null and the getters return their defaults.
   */
  public GlTexture(TextRenderer renderer, Context context, String resName) {
    if (DebugFlags.enabled)
    	{Log.v("MemoryInfo", "↓" + resName);
    	renderer.logMemoryInfo();
    	}
    if (hasTextureFile(context, resName, "etc1_")) {	// ETC1ファイルが用意されている場合
      assign(renderer, makeEtc1Texture(renderer, context, resName),
                            new int[] {GLES20.GL_LINEAR, GLES20.GL_LINEAR} );
    } else {
  		assign(renderer, makeBitmapTexture(renderer, context, resName),
          											new int[] {GLES20.GL_LINEAR, GLES20.GL_LINEAR} );
  	}
  }
  
  /**
   * Same as the constructor above, but param[0] and param[1] give the min and mag filters, and
   * reload reuses them.
   */
  public GlTexture(TextRenderer renderer, Context context, String resName, int[] param) {
    if (DebugFlags.enabled)
    	{Log.v("MemoryInfo", "↓" + resName);
    	renderer.logMemoryInfo();
    	}
    if (hasTextureFile(context, resName, "etc1_")) {
      assign(renderer, makeEtc1Texture(renderer, context, resName),param );
    } else {
  		assign(renderer, makeBitmapTexture(renderer, context, resName),param );
  	}
  }
  
  /**
   * The bitmap passed in is recycled in both cases: fromBitmap recycles it after copying it into a
   * power-of-two bitmap, or else upload recycles it after sending it to GL.
   */
  public GlTexture(TextRenderer renderer, Bitmap bitmap) {
    this.renderer = renderer;
    upload(fromBitmap(bitmap), null);
  }

  /**
   * this.renderer must be set before renderText runs, because renderText reads the renderer's
   * spacing, scale and colours.
   */
  public GlTexture(TextRenderer renderer, String text, int size, float scale, Typeface typeface) {
    if (DebugFlags.enabled) Log.v("MemoryInfo", "String= " + text);
    this.renderer = renderer;
    upload(renderText(text, size, scale, typeface), null);
  }

  /**
   * Uploads a TextureData prepared earlier, for example by loadTexture; a null texture leaves data
   * null.
   */
  public GlTexture(TextRenderer renderer, TextureData texture, int[] param) {
    assign(renderer, texture, param);
  }

	private static boolean hasTextureFile(Context context, String resName, String prefix) {
		// Looks for a drawable named prefix + resName, or the file of that name in the image cache
		// that the loaders read: .pkm for ETC1, .png for a Bitmap.
		if (context.getResources().getIdentifier
							(prefix + resName, "drawable",context.getPackageName()) > 0) {	// リソースディレクトリにある
			return true;
		} else {
			File f = new File(GameEngine.getImageCacheDir(context) + prefix + resName + (prefix.length() == 0 ? ".png" : ".pkm"));	//	Etc1ファイル
			if (f.exists()) {					// キャッシュディレクトリにある
				return true;
			}
		}
		return false;
	}
  //-------------------------------------------------------------------------------------------------------------------
  public static boolean hasTexture(Context context, String resName) {
  	// Either form counts, so a true result does not say which format loads; loadTexture and the
  	// constructors take ETC1 when both exist.
  	if (hasTextureFile(context, resName, "")) {
  		return true;
  	}
    if (hasTextureFile(context, resName, "etc1_")) {
    	return true;
    }
  	return false;
  }

  //  初期化とGLTextureアップロード
  private void assign(TextRenderer renderer, TextureData texture, int[] param) {
    // The renderer is stored even when texture is null; texParams and data are then left
    // untouched.
    this.renderer = renderer;
    if (texture == null) return;
    texParams = param;
    upload(texture, param);
  }

  //  必要に応じてファイルからテクスチャ復帰
  public void reload(Context context) {
    // Nothing to rebuild if no upload ever succeeded.
    if (data == null) return;
    if (DebugFlags.enabled) {
    	renderer.logMemoryInfo();
    	Log.v("MemoryInfo", " remake " + data.name);
    }
    // Only file-backed textures have a name; bitmap, text and digit textures keep "" and are
    // skipped. A successful rebuild replaces data through upload with freshly generated GL ids,
    // while a failed load keeps the old data.
    if (data.name.length() > 0) {
      if (hasTextureFile(context, data.name, "etc1_")) {
      	assign(renderer, makeEtc1Texture(renderer, context, data.name), texParams);
      } else {
      	assign(renderer, makeBitmapTexture(renderer, context, data.name), texParams);
      }
    }
  }

  //  GLテクスチャアップロードの主処理
  private void upload(TextureData texture, int[] param) {  // parameter:テクスチャパラメータ GL_TEXTURE_MIN_FILTER, GL_TEXTURE_MAG_FILTER
    // A loader's null result leaves the current data in place.
    if (texture == null) return;

    data = texture;
    // Two passes when a mask was loaded (prefixes[1] is set), one otherwise.
    for (int i = 0; i < ((texture.prefixes[1] != null) ? 2 : 1); ++i) {
      // Writes the new id into textureIds at offset i.
      GLES20.glGenTextures(1, texture.textureIds, i);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureIds[i]);
      // The new id is bound to whichever unit is active, and may be a deleted texture's id, so
      // TextRenderer's record is cleared and its next draw binds again.
      TextRenderer.lastBoundTextures[0] = TextRenderer.lastBoundTextures[1] = -1;
      if (param != null) {	//	フィルタモードが異なっている場合があるので設定する
	      GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, param[0]);
	      GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, param[1]);
      } else {	//	フィルタモードのデフォルトは GL_LINEAR
	      GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	      GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      }
      // paddedSize is overwritten on each pass, so when a mask is present it ends up holding the
      // mask's dimensions.
      if (texture.prefixes[i].equals("")) {
        texture.paddedSize = new Size(texture.bitmaps[i].getWidth(), texture.bitmaps[i].getHeight());
        // An RGB_565 bitmap is uploaded as GL_RGB and an ALPHA_8 bitmap as GL_ALPHA; for other
        // configs GLUtils takes the format from the bitmap.
        if (texture.bitmaps[i].getConfig() == Bitmap.Config.RGB_565) {
          GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, texture.bitmaps[i], 0);
        } else if (texture.bitmaps[i].getConfig() == Bitmap.Config.ALPHA_8) {
          GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_ALPHA, texture.bitmaps[i], 0);
        } else {
          GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture.bitmaps[i], 0);
        }
        // With the pixels on the GPU, the bitmap is recycled and dropped, so a lost texture can
        // only be restored from its file through reload.
        texture.bitmaps[i].recycle();
        texture.bitmaps[i] = null;
      } else if (texture.prefixes[i].equals("etc1_")) {

        ETC1Util.ETC1Texture etc1Texture = texture.etc1Textures[i];
        texture.paddedSize = new Size(etc1Texture.getWidth(), etc1Texture.getHeight());
        // The compressed data goes up as ETC1_RGB8_OES, using the buffer's capacity as the byte
        // size; that format holds RGB only, so transparency for these textures can come only from
        // a mask slot.
        GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, ETC1.ETC1_RGB8_OES, etc1Texture.getWidth(),
            etc1Texture.getHeight(), 0, etc1Texture.getData().capacity(), etc1Texture.getData());
      }
    }
    if (DebugFlags.enabled)
    {renderer.logMemoryInfo();
	  Log.v("MemoryInfo", "↑" + texture.name);
	  }
  }
  //-------------------------------------------------------------------------------------------------------------------
  public static TextureData loadTexture(TextRenderer renderer, Context context, String resName ) {
    // Returns CPU-side data without touching GL, so the result can be built ahead of time and
    // handed to the TextureData constructor.
    if (hasTextureFile(context, resName, "etc1_")) {
    	return makeEtc1Texture(renderer, context, resName);
    }
    return makeBitmapTexture(renderer, context, resName);
  }
  //  ファイルからテクスチャをロードしてgl_texture 形式に変換する
  private static TextureData makeBitmapTexture(TextRenderer renderer, Context context, String resName) {
    TextureData texture = new TextureData();  //  Holds Bitmap, Texture ID and some texture info.
    texture.name = resName;

    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inScaled = false;              // テクスチャ専用なのでスケールは一切しない

    o.inPreferredConfig = Bitmap.Config.ARGB_8888;      // parameter:対応する画像のカラーフォーマット RGB565, ARGB8888, ARGB4444, ALPHA_8
    // When an "_alpha" companion exists, the colour image is decoded as RGB_565 without alpha and
    // the mask supplies transparency. A name that itself ends in "_alpha" is decoded as ALPHA_8,
    // and this later check wins.
    if (hasTexture(context, resName+"_alpha")) {
    	o.inPreferredConfig = Bitmap.Config.RGB_565;
    }
    if (resName.endsWith("_alpha")) {
    	o.inPreferredConfig = Bitmap.Config.ALPHA_8;
    }
    DebugLog.log("makeTexturableBmp", resName, o.inPreferredConfig);

    Bitmap bitmap = null;
    // The image-cache copy is tried first; the drawable resource is read only when no cached file
    // exists or its decode fails.
    File f = new File(GameEngine.getImageCacheDir(context) + resName + ".png");	//	Bitmapファイル
    if (f.exists()) {					// キャッシュディレクトリにある
    	bitmap = BitmapFactory.decodeFile( f.getPath(), o );
    } 
		if (bitmap == null) {	//	存在しなければリソース内のBitmapファイルを読む
	    int logoId = context.getResources().getIdentifier
	    (resName, "drawable", context.getPackageName());
	    bitmap = BitmapFactory.decodeResource(context.getResources(), logoId, o);
		}
    if (bitmap != null) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        texture.size = new Size(w, h);

        // Only a power-of-two ARGB_8888 image is kept as decoded. Any other image is copied into a
        // new bitmap of the next power-of-two size in the chosen config; for example, 300 x 200
        // becomes 512 x 256 while size stays 300 x 200.
        if (isPowerOfTwo(h) && isPowerOfTwo(w) && o.inPreferredConfig == Bitmap.Config.ARGB_8888) {
          texture.bitmaps[0] = bitmap;          //  2の乗数サイズの場合そのまま入れる
        } else {                                      //  2の乗数サイズでなかった場合は変換
          Bitmap _bitmap = Bitmap.createBitmap(nextPowerOfTwo(w), nextPowerOfTwo(h), o.inPreferredConfig);
          // The source and destination rectangles are the same size and both start at the origin,
          // so the image is copied unscaled into the top-left corner and the rest of the padded
          // area stays as createBitmap left it.
          Canvas canvas = new Canvas(_bitmap);
          // テクスチャを可視領域以外が切れないサイズにする為に変換
          canvas.drawBitmap(bitmap, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()),
              new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
          texture.bitmaps[0] = _bitmap;
          // The decoded original is freed once it has been copied.
          bitmap.recycle();
        }
      }

      // With no image from either source the result is null and no mask is looked up.
      if (texture.bitmaps[0] == null) return null;
      // This also runs for mask files, so loading "x_alpha" probes for "x_alpha_alpha" as well.
      loadAlphaMask(texture, renderer, context, resName);

    return texture;
  }
  //-------------------------------------------------------------------------------------------------------------------
  public static TextureData makeEtc1Texture(TextRenderer renderer, Context context, String resName) {
    TextureData texture = new TextureData();
    texture.name = resName;
    // With this prefix, upload reads etc1Textures[0] instead of a bitmap.
    texture.prefixes[0] = "etc1_";
    InputStream iStream = null;
    try {
      // A .pkm file in the image cache takes priority over the raw resource "etc1_<name>"; if
      // neither exists, iStream stays null and the method returns null.
      File f = new File(GameEngine.getImageCacheDir(context) + "etc1_" + resName +
          ".pkm");	//	Etc1ファイル
      if (f.exists()) {					// キャッシュディレクトリにある
        iStream = new FileInputStream(f);
      } else { 								//	存在しなければリソース内の .pkmファイルを読む
        int resId = context.getResources().getIdentifier
                    	(	"etc1_" + resName,
		                   "drawable", context.getPackageName() 
                    	);
        if (resId > 0) {
		    	iStream = context.getResources().openRawResource(resId);
        } else {	//	リソース内のテクスチャなし
        	iStream = null;
        }
      }

      if (iStream != null) {
        // ETC1Util.createTexture reads the width and height from the PKM header, and these become
        // size.
        texture.etc1Textures[0] = ETC1Util.createTexture(iStream);
        if (texture.etc1Textures[0] != null)
          texture.size = new Size(texture.etc1Textures[0].getWidth(), texture.etc1Textures[0].getHeight());
      }
    } catch (Exception e) {
      // Any read error is logged and swallowed; etc1Textures[0] then stays null, so the method
      // returns null.
      e.printStackTrace();
      DebugLog.log("makeTexturableETC1:" + e.toString());
    } finally {
      // Closing in finally releases the stream on both the success path and the exception path.
      if (iStream != null) {
        try {
          iStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    if (texture.etc1Textures[0] == null) return null;
    loadAlphaMask(texture, renderer, context, resName);
    return texture;
  }
  //-------------------------------------------------------------------------------------------------------------------
  private static void loadAlphaMask(TextureData texture, TextRenderer renderer, Context context, String resName) {
    // An ETC1 mask is preferred over a Bitmap mask regardless of the main texture's format. Only
    // slot 0 of the loaded mask is moved into slot 1 of texture, and prefixes[1] is set only on
    // success, so a failed mask leaves a one-slot texture.
    TextureData maskTexture;
    if (hasTextureFile(context, resName +"_alpha", "etc1_")) {
    	maskTexture = makeEtc1Texture(renderer, context, resName +"_alpha");
    	if (maskTexture != null) {
	    	texture.etc1Textures[1] = maskTexture.etc1Textures[0];
	    	texture.prefixes[1] ="etc1_";
    	}
    } else if (hasTextureFile(context, resName +"_alpha", "")) {
	    maskTexture = makeBitmapTexture(renderer, context, resName +"_alpha");
    	if (maskTexture != null) {
	    	texture.bitmaps[1] = maskTexture.bitmaps[0];
	    	texture.prefixes[1] = "";
    	}	
    }
  }
  //-------------------------------------------------------------------------------------------------------------------
  private TextureData fromBitmap(Bitmap bitmap) {
    // name stays "", so reload never rebuilds a texture made from a bitmap. Unlike
    // makeBitmapTexture, any config is kept when both sides are powers of two; other sizes are
    // redrawn at (0, 0) into an ARGB_8888 bitmap.
    TextureData texture = new TextureData();
    if (bitmap != null) {
      int w = bitmap.getWidth();
      int h = bitmap.getHeight();
      texture.size = new Size(w, h);

      if (isPowerOfTwo(h) && isPowerOfTwo(w)) {
        texture.bitmaps[0] = bitmap;
      } else {
        Bitmap _bitmap = Bitmap.createBitmap(nextPowerOfTwo(w), nextPowerOfTwo(h), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(_bitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        texture.bitmaps[0] = _bitmap;
        bitmap.recycle();
      }
    }
    // A null bitmap gives null, so the constructor's upload does nothing.
    if (texture.bitmaps[0] == null) return null;
    return texture;
  }
  //-------------------------------------------------------------------------------------------------------------------
  TextureData renderText(String string, int size, float scale, Typeface typeface) {
    // Draws the text in white, optionally ringed by an outline, into a power-of-two ARGB_8888
    // bitmap, and records scale in this.scale.
    TextureData texture = new TextureData();
    this.scale = scale;

    Paint paint = new Paint();
    float scaledSize = size * scale;
    paint.setTextSize(scaledSize);
    paint.setAntiAlias(true);
    paint.setTypeface(typeface);
    paint.setARGB(255, 255, 255, 255);
    // pad is the outline thickness in pixels; it is added on every side of the bitmap so that the
    // shifted outline copies are not cut off.
    float pad	=	(renderer.charSpacing != 0.0f) ? renderer.scale * renderer.charSpacing : 0;
    								//	フレームにする為の余白
    float mag = renderer.getTypefaceSpacing(typeface);
    // A non-zero typeface spacing switches to drawing one character at a time, each advanced by
    // its width plus mag * scale * size / 20 pixels; for example, mag 2, scale 1.5 and size 20 add
    // 3 px per character.
    if (mag != 0.0f) {			 //	  	1文字ずつ描画する必要がある
	    // The height adds 10 px to the scaled size and padding; with size 20, scale 2 and pad 0
	    // that is (int) 40 + 10 = 50, rounded up to 64.
	    texture.bitmaps[0] = Bitmap.createBitmap(nextPowerOfTwo( (int) (
	    			paint.measureText(string) + string.length() * mag * scale * size / 20
	    		+ pad * 2	//	左右に余白を追加
	    		)),
										nextPowerOfTwo( (int) (scaledSize + pad * 2) + 10), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(texture.bitmaps[0]);
  		float x = 0;
      // Each outline copy is shifted by one of these unit directions times renderer.scale *
      // charSpacing, ringing the glyph on all eight sides.
      int[][] rimShift = new int[][]{
          {-1, -1}, {-1, 1}, {1, -1}, {1, 1}, {1, 0}, {0, 1}, {-1, 0}, {0, -1}, {0, 0}};
      for (int i = 0; i < string.length(); ) {	//	１文字ずつループ
        String s = string.substring(i, i + 1);
        float charWidth = paint.measureText(s);
        // A zero-width character still advances 16 px.
        if (charWidth == 0.0f) {
          charWidth = 16.0f;
        }
        	charWidth	+=	(mag * scale * size) / 20.0f;
        // Outline copies are drawn with shaderHandles[0] as an RGB triple, then the fill switches
        // to shaderHandles[1]; with zero spacing the fill stays the opaque white set above.
        if (renderer.charSpacing != 0.0f) {	//	枠の生成 外側に++する
          paint.setColor(Color.rgb(renderer.shaderHandles[0][0],renderer.shaderHandles[0][1],
                                          renderer.shaderHandles[0][2]));
          for (int j = 0; j < 8; j++) {
            canvas.drawText( s,
                (x + pad + rimShift[j][0] * renderer.scale * renderer.charSpacing),
                -paint.ascent() + renderer.getTypefaceScale (typeface) * scale * size / 20.0f 
                	+ pad + rimShift[j][1] * renderer.scale * renderer.charSpacing,
                paint);
          }
          paint.setColor(Color.rgb(renderer.shaderHandles[1][0],renderer.shaderHandles[1][1],
                                          renderer.shaderHandles[1][2]));
        }
        // A baseline at -ascent puts the tops of the glyphs near y = 0, shifted down by the
        // typeface offset and by pad.
        canvas.drawText(s,
                        (x + pad),
          -paint.ascent() + renderer.getTypefaceScale (typeface) * scale * size / 20.0f + pad,
                        paint);
        x += charWidth;
        i++;
      }
      // Width is the summed advance in unscaled units, excluding pad, and height is the unscaled
      // size; for example, x = 90 at scale 1.5 gives a width of 60.
      texture.size = new Size( (int) (x / scale), size);
      return texture;
    }
    float textWidth = paint.measureText(string);
    // An empty or zero-width string still gets a bitmap 16 px wide plus padding.
    if (textWidth == 0.0f) {
      textWidth = 16.0f;
    }

    	//	文字列全体を一度に描画する
    	texture.bitmaps[0] = Bitmap.createBitmap( nextPowerOfTwo( (int)( textWidth + (pad * 2)) ),
																				nextPowerOfTwo( (int)( (scaledSize + pad * 2) + 10 )),
																				Bitmap.Config.ARGB_8888
																			);

    Canvas canvas = new Canvas(texture.bitmaps[0]);

    // The whole string is drawn eight times in the outline colour, then once in the fill colour on
    // top.
    if (renderer.charSpacing != 0.0f) {	//	枠の生成 外側に++する
      paint.setColor(Color.rgb(renderer.shaderHandles[0][0],renderer.shaderHandles[0][1],
                                      renderer.shaderHandles[0][2]));
      int[][] rimShift = new int[][]{
          {-1, -1}, {-1, 1}, {1, -1}, {1, 1}, {1, 0}, {0, 1}, {-1, 0}, {0, -1}, {0, 0}};
      for (int i = 0; i < 8; i++) {
        canvas.drawText( string,
                        (0 + pad + rimShift[i][0] * renderer.scale * renderer.charSpacing),
            -paint.ascent() + renderer.getTypefaceScale (typeface) * scale * size / 20.0f + pad + 
                   rimShift[i][1] * renderer.scale * renderer.charSpacing,
                        paint);
      }
      paint.setColor(Color.rgb(renderer.shaderHandles[1][0],renderer.shaderHandles[1][1],
                                      renderer.shaderHandles[1][2]));
    }
    canvas.drawText( string,
                    (0 + pad),
        -paint.ascent() + renderer.getTypefaceScale (typeface) * scale * size / 20.0f + pad,
                    paint);

    // Width is the measured width divided by scale, again excluding pad.
    texture.size = new Size( (int) (textWidth / scale), size);
    return texture;
  }
  //-------------------------------------------------------------------------------------------------------------------
  TextureData renderDigits(int size, float scale) {
    // Each digit gets an equal cell, and size is left at 0 x 0.
    TextureData texture = new TextureData();
    this.scale = scale;
    DebugLog.log("stringScale", this.scale);
    Paint paint = new Paint();
    float scaledSize = size * scale;
    paint.setTextSize(scaledSize);
    paint.setAntiAlias(true);
    // Digits always use the renderer's default typeface.
    paint.setTypeface(renderer.getTypeface (null));
    paint.setARGB(255, 255, 255, 255);
    int maxW = 0;
    // Each width is truncated to an int before the comparison and 1 px is added afterwards, so a
    // widest digit of 11.7 px gives 12 px cells.
    for (int i = 0; i < 10; i++) {
      int w = (int) paint.measureText("" + i);
      if (maxW < w)
        maxW = w;
    }
    maxW += 1;
    digitWidth = maxW;
    // For example, maxW 12 at scale 1.5 gives a digitScaledWidth of 8.
    digitScaledWidth = (int) (maxW / scale);
    // Ten cells side by side; at 12 px each that is 120, rounded up to 128 wide.
    texture.bitmaps[0] = Bitmap.createBitmap(nextPowerOfTwo( (int) maxW * 10),
                                      nextPowerOfTwo( (int) (scaledSize) + 10), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(texture.bitmaps[0]);

    // Digit i starts at x = maxW * i, so a digit's column in the texture follows from its value
    // alone.
    for (int i = 0; i < 10; i++) {
      canvas.drawText("" + i,
                      maxW * i,
          -paint.ascent() + renderer.getTypefaceScale (renderer.getTypeface (null)) * scale * size / 20.0f,
                      paint);
    }
    return texture;
  }
  //-------------------------------------------------------------------------------------------------------------------
	public void delete() {
		// Without data no ids were generated.
		if ( data == null ) {
			return ;
		}
		// Both slots are always passed, including a mask slot that may never have been generated;
		// data is not cleared, so the old ids remain readable for the log below.
		GLES20.glDeleteTextures(2, data.textureIds, 0);
		if (DebugFlags.enabled) {
			Log.v("MemoryInfo", "deleteTexture "	+ data.name + "   ID:" + data.textureIds[0] + "  maskID:" + data.textureIds[1]);
		}
	}
}

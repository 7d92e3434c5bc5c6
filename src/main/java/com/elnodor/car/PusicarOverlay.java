/*
 * Draws a slide-in source menu, a wrapped status box and optional taxi-mode chrome into a software
 * bitmap with Android's Canvas, uploads it as a GL texture, and blends it as a full-screen quad
 * over the current GL framebuffer. The constructor compiles the shader program and creates the
 * texture, so it needs a current GL context, and draw and release must run on that same context.
 * draw repaints and re-uploads only when the rounded progress step, the selected id or the status
 * text changes, after setTaxiLayout changes its geometry key, or every 750 ms while the panel is
 * closed. All painting uses a fixed 720-pixel height, and the bitmap's width follows the video's
 * aspect ratio.
 */
package com.elnodor.car;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class PusicarOverlay {
    private final Context context; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap bitmap; private final Canvas canvas; private final int program; private final int texture;
    /**
     * Four x,y corners in triangle-strip order that cover clip space from -1 to 1; 8 floats of 4
     * bytes each, in a direct native-order buffer so glVertexAttribPointer can read it from client
     * memory.
     */
    private final FloatBuffer vertices=ByteBuffer.allocateDirect(8*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * matrix is built in the constructor as translate(0,1) times scale(1,-1), so v becomes 1-v:
     * texture row 0, the bitmap's top row, lands at the top of the screen instead of the bottom.
     */
    private final FloatBuffer uv=ByteBuffer.allocateDirect(8*4).order(ByteOrder.nativeOrder()).asFloatBuffer(); private final float[] matrix=new float[16];
    /**
     * lastStep, lastSource and lastStatus record what the uploaded texture currently shows; their
     * initial -1 and null values never match real input, so the first draw always paints.
     */
    private final float width; private int lastStep=-1,lastSource=-1; private long lastTextureUploadMs; private String lastStatus=null;
    private Bitmap logo; private Bitmap[] menuIcons;
    /**
     * taxiLayoutKey holds only the layout fields that setTaxiLayout compares; H is the bitmap
     * height that all painting coordinates assume.
     */
    private TaxiLayout taxiLayout; private String taxiLayoutKey=""; private final static int H=720;

    /**
     * Example: 1920x1080 video gives width 1920*720/1080 = 1280 and a 1280x720 bitmap. Math.max(1,
     * ...) keeps the bitmap at least one pixel wide. The texture gets linear filtering and
     * clamp-to-edge wrapping; its storage is first allocated by the upload in draw.
     */
    PusicarOverlay(Context contextRef,int videoWidth,int videoHeight){context=contextRef!=null?contextRef.getApplicationContext():null;if(contextRef!=null){logo=BitmapFactory.decodeResource(contextRef.getResources(),R.drawable.pusicar_logo);menuIcons=new Bitmap[]{BitmapFactory.decodeResource(contextRef.getResources(),R.drawable.pusicar_art_tv),BitmapFactory.decodeResource(contextRef.getResources(),R.drawable.pusicar_art_youtube),BitmapFactory.decodeResource(contextRef.getResources(),R.drawable.pusicar_art_surround),BitmapFactory.decodeResource(contextRef.getResources(),R.drawable.pusicar_art_front),BitmapFactory.decodeResource(contextRef.getResources(),R.drawable.pusicar_art_settings),BitmapFactory.decodeResource(contextRef.getResources(),R.drawable.pusicar_art_taxi)};}width=videoWidth*(float)H/videoHeight;bitmap=Bitmap.createBitmap(Math.max(1,Math.round(width)),H,Bitmap.Config.ARGB_8888);canvas=new Canvas(bitmap);((Buffer)vertices.put(new float[]{-1,-1,1,-1,-1,1,1,1})).position(0);((Buffer)uv.put(new float[]{0,0,1,0,0,1,1,1})).position(0);Matrix.setIdentityM(matrix,0);Matrix.translateM(matrix,0,0,1,0);Matrix.scaleM(matrix,0,1,-1,1);program=AndroidAutoVideoTranscoder.createProgram("attribute vec4 aPosition;attribute vec4 aTextureCoord;uniform mat4 uTextureMatrix;varying vec2 vTextureCoord;void main(){gl_Position=aPosition;vTextureCoord=(uTextureMatrix*aTextureCoord).xy;}","precision mediump float;varying vec2 vTextureCoord;uniform sampler2D sTexture;void main(){gl_FragColor=texture2D(sTexture,vTextureCoord);}");int[] ids=new int[1];GLES20.glGenTextures(1,ids,0);texture=ids[0];GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,texture);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);}

    /**
     * Only phoneRight, the phone width and the aa top and height form the key; changing them
     * resets lastStep so the next draw repaints. A change to any other field of a new layout does
     * not trigger a repaint on its own. A null layout gives an empty key, which equals the initial
     * key.
     */
    void setTaxiLayout(TaxiLayout layout){String key=layout==null?"":layout.phoneRight+":"+layout.phone.width+":"+layout.aa.top+":"+layout.aa.height;if(!key.equals(taxiLayoutKey)){taxiLayoutKey=key;lastStep=-1;}taxiLayout=layout;}

    /**
     * step quantizes progress to hundredths, so 0.374 and 0.372 both give 37 and reuse the
     * texture. status must not be null, because equals is called on it. The blend function ONE,
     * ONE_MINUS_SRC_ALPHA expects premultiplied alpha, which is how ARGB_8888 bitmaps store color.
     * Blending and the vertex arrays are disabled again at the end.
     */
    void draw(float progress,int selectedId,String status){int step=Math.round(progress*100);long now=SystemClock.elapsedRealtime();boolean refresh=progress<0.001f&&now-lastTextureUploadMs>=750;if(step!=lastStep||selectedId!=lastSource||!status.equals(lastStatus)||refresh){paintBitmap(progress,selectedId,status);lastStep=step;lastSource=selectedId;lastStatus=status;GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,texture);GLUtils.texImage2D(GLES20.GL_TEXTURE_2D,0,bitmap,0);lastTextureUploadMs=now;}GLES20.glEnable(GLES20.GL_BLEND);GLES20.glBlendFunc(GLES20.GL_ONE,GLES20.GL_ONE_MINUS_SRC_ALPHA);GLES20.glUseProgram(program);int ap=GLES20.glGetAttribLocation(program,"aPosition"),ac=GLES20.glGetAttribLocation(program,"aTextureCoord");((Buffer)vertices).position(0);((Buffer)uv).position(0);GLES20.glEnableVertexAttribArray(ap);GLES20.glEnableVertexAttribArray(ac);GLES20.glVertexAttribPointer(ap,2,GLES20.GL_FLOAT,false,0,vertices);GLES20.glVertexAttribPointer(ac,2,GLES20.GL_FLOAT,false,0,uv);GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program,"uTextureMatrix"),1,false,matrix,0);GLES20.glActiveTexture(GLES20.GL_TEXTURE0);GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,texture);GLES20.glUniform1i(GLES20.glGetUniformLocation(program,"sTexture"),0);GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4);GLES20.glDisableVertexAttribArray(ap);GLES20.glDisableVertexAttribArray(ac);GLES20.glDisable(GLES20.GL_BLEND);}

    private void text(String value,float x,float y,float size,int color,boolean bold){paint.setColor(color);paint.setTextSize(size);paint.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));paint.setTextAlign(Paint.Align.LEFT);canvas.drawText(value,x,y,paint);}
    /**
     * Alignment is reset to LEFT afterwards so later measureText and drawText calls that don't set
     * it start from LEFT.
     */
    private void centeredText(String value,float x,float y,float size,int color,boolean bold){paint.setColor(color);paint.setTextSize(size);paint.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));paint.setTextAlign(Paint.Align.CENTER);canvas.drawText(value,x,y,paint);paint.setTextAlign(Paint.Align.LEFT);}

    /**
     * The bitmap is erased to transparent first, so only painted areas cover the video under it.
     */
    private void paintBitmap(float p,int selected,String status){bitmap.eraseColor(Color.TRANSPARENT);if(selected==PusicarPanel.UKLON&&taxiLayout!=null)drawTaxiChrome();
        // Word wrap: maxChars grows with width, e.g. (1280-128)/13 = 88 characters, and never goes
        // below 16. Lines sit 30 px apart from y=74, and at most three are drawn. A single word
        // longer than maxChars still goes onto an empty line.
        if(!status.isEmpty()){paint.setColor(0xDE101318);canvas.drawRoundRect(new RectF(24,36,width-72,176),20,20,paint); int maxChars=Math.max(16,(int)((width-128)/13f)); String current=""; int lineCount=0; for(String word:status.split(" ")){if(current.length()+word.length()>maxChars&&!current.isEmpty()){text(current,44,74+lineCount*30,22,0xFFD6FB63,false);current="";lineCount++;if(lineCount>=3)break;}current+=word+" ";}
        // If the loop stopped at three lines, the pending text is dropped. panelLeft slides from
        // width at p=0, which is fully off-screen, to width-panelW at p=1.
        if(lineCount<3)text(current,44,74+lineCount*30,22,0xFFD6FB63,false);} float panelW=PusicarPanel.panelWidth(width), panelLeft=width-panelW*p;
        // The clip keeps the diagonal decor lines inside the panel. The rounded background reaches
        // past width, to width+24, so only its left corners show as rounded.
        if(p>0.001f){float panelBottom=PusicarPanel.menuBottom()+24f;canvas.save();canvas.clipRect(panelLeft,90,width,panelBottom);paint.setShader(new LinearGradient(panelLeft,90,width,panelBottom,new int[]{0xF8061A2D,0xF80A2743,0xF8020B14},null,Shader.TileMode.CLAMP));canvas.drawRoundRect(new RectF(panelLeft,90,width+24,panelBottom),26,26,paint);paint.setShader(null);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2.2f);paint.setColor(0xFF2FC7FF);canvas.drawRoundRect(new RectF(panelLeft+1,91,width+22,panelBottom-1),25,25,paint);paint.setStyle(Paint.Style.FILL);paint.setColor(0x2A21C8FF);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2);for(int i=0;i<5;i++)canvas.drawLine(panelLeft+panelW*.72f,90,panelLeft-60+i*72,panelBottom+28,paint);paint.setColor(0x2038A9FF);for(int i=0;i<6;i++)canvas.drawLine(panelLeft,110+i*72,width,132+i*65,paint);paint.setStyle(Paint.Style.FILL);paint.setColor(0xFF47DCFF);canvas.drawRoundRect(new RectF(panelLeft,106,panelLeft+3,panelBottom-16),2,2,paint);
            // ids[i] is the source id of menu row i. Row i also indexes menuIcons and the icon()
            // branches, so these arrays must keep the same order. The Taxi row has id UKLON,
            // matching the check that draws the taxi chrome.
            int[] ids={PusicarPanel.TV,PusicarPanel.YOUTUBE,PusicarPanel.SURROUND,PusicarPanel.FRONT,PusicarPanel.SETTINGS,PusicarPanel.UKLON}; int[] accent={0xFF55DDFF,0xFF55DDFF,0xFF55DDFF,0xFF55DDFF,0xFF55DDFF,0xFFFFC857};
            // Order must match ids; two labels are localized through PusicarLanguage.t.
            String[] labels={"TV","YouTube","360°",PusicarLanguage.t(context,"front_camera"),PusicarLanguage.t(context,"settings_title"),"Taxi"};
            // Each row is 64 px tall from PusicarPanel.menuItemTop(i); its box is inset 2 px at
            // top and bottom and 10 px on each side.
            for(int i=0;i<ids.length;i++){float top=PusicarPanel.menuItemTop(i); boolean sel=selected==ids[i]; int ac=accent[i];
                float cx=panelLeft+panelW/2f; RectF selBox=new RectF(panelLeft+10,top+2,width-10,top+64-2); paint.setColor(sel?0xAA0D3657:0x66071627); canvas.drawRoundRect(selBox,14,14,paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(sel?2.4f:1.2f); paint.setColor(sel?0xFF66E8FF:0x8824AEE8); canvas.drawRoundRect(selBox,14,14,paint); paint.setStyle(Paint.Style.FILL);
                // Bitmap art is preferred; the vector icon is drawn only when drawNeonIcon reports
                // that no usable bitmap exists. Labels are cut to 12 characters to fit the row.
                boolean drewArt=drawNeonIcon(i,cx,top+24,sel?45f:40f,sel?255:235); if(!drewArt)icon(i,cx,top+24,ac); String label=labels[i]; if(label.length()>12)label=label.substring(0,12);
                centeredText(label,cx,top+57,9.5f,sel?0xFFFFFFFF:0xFFB8D9EA,sel);}
        // canvas.restore pairs with the save in the open branch. When closed, a small tab with a
        // chevron stays at the right edge between y=316 and y=404.
        canvas.restore();} else {paint.setColor(0xF2071B2E);canvas.drawRoundRect(new RectF(width-40,316,width+14,404),16,16,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2);paint.setColor(0xFF2FC7FF);canvas.drawRoundRect(new RectF(width-39,317,width+13,403),15,15,paint);paint.setStyle(Paint.Style.FILL);paint.setColor(0xFF47DCFF);canvas.drawRoundRect(new RectF(width-39,332,width-35,388),2,2,paint);centeredText("‹",width-18,373,34,0xFF70E7FF,true);}
    }

    private RectF rect(TaxiGeometry g){return new RectF(g.left,g.top,g.left+g.width,g.top+g.height);}
    /**
     * The header and the whole column below the aa area, from its bottom down to H, are filled
     * dark. Logo size w = min(46, header height - 12); the logo, a 10 px gap and the name are
     * centered as one block of width tw. The name depends on whether the current language is "en".
     */
    private void drawTaxiChrome(){TaxiLayout l=taxiLayout; paint.setColor(0xFF061524); canvas.drawRect(rect(l.header),paint); float py=l.aa.top+l.aa.height; canvas.drawRect(l.header.left,py,l.header.left+l.header.width,H,paint); float w=Math.min(46f,l.header.height-12f), cx=l.header.left+l.header.width/2f, cy=l.header.top+l.header.height/2f; String name="en".equals(PusicarLanguage.get(context))?"PussyCar":"Пусікар"; paint.setTypeface(Typeface.create("sans-serif",Typeface.BOLD)); paint.setTextSize(Math.min(25f,l.header.width/8f)); float tw=w+10+paint.measureText(name), sx=cx-tw/2f; if(logo!=null){paint.setColor(Color.WHITE); canvas.drawBitmap(logo,null,new RectF(sx,cy-w/2f,sx+w,cy+w/2f),paint);} float tx=sx+w+10;
        // Centering at tx plus half the name's width makes the text start at tx; the +9 offset
        // sets the baseline near cy. The swap label names the side the phone would move to, the
        // opposite of the current phoneRight.
        centeredText(name,tx+paint.measureText(name)/2f,cy+9,Math.min(25f,l.header.width/8f),0xFF5EE4FF,true); taxiButton(l.exit,PusicarLanguage.t(context,"taxi_exit")); taxiButton(l.swap,PusicarLanguage.t(context,l.phoneRight?"phone_left":"phone_right"));}
    /**
     * Text is measured at size 21, then shrunk to fit width-16: a label 150 px wide at 21 in a 116
     * px button gets 21*100/150 = 14. The baseline sits at center + 0.35*size.
     */
    private void taxiButton(TaxiGeometry g,String label){paint.setColor(0xFF0B2743); canvas.drawRoundRect(rect(g),14,14,paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); paint.setColor(0xFF2FC7FF); canvas.drawRoundRect(rect(g),14,14,paint); paint.setStyle(Paint.Style.FILL); paint.setTextSize(21); paint.setTypeface(Typeface.create("sans-serif",Typeface.BOLD)); float sz=Math.min(21f,21*Math.max(1,g.width-16)/Math.max(1,paint.measureText(label))); paint.setTextSize(sz); text(label,g.left+(g.width-paint.measureText(label))/2f,g.top+g.height/2f+sz*.35f,sz,0xFFE9F6FF,true);}

    /**
     * The bitmap is fitted inside a size x size box with its aspect ratio kept: a 200x100 image at
     * size 40 has ratio 2, so it is drawn 40x20. Returns false for a missing, recycled or
     * out-of-range icon.
     */
    private boolean drawNeonIcon(int i,float cx,float cy,float size,int alpha){if(menuIcons==null||i<0||i>=menuIcons.length||menuIcons[i]==null||menuIcons[i].isRecycled())return false;Bitmap b=menuIcons[i];float ratio=b.getWidth()/Math.max(1f,b.getHeight());float w=ratio>=1f?size:size*ratio,h=ratio>=1f?size/ratio:size;RectF r=new RectF(cx-w/2f,cy-h/2f,cx+w/2f,cy+h/2f);paint.setAlpha(alpha);canvas.drawBitmap(b,null,r,paint);paint.setAlpha(255);return true;}
    /**
     * Draws a 50x40 gradient tile with a dark inset and a white glyph picked by row index; indices
     * 0 to 4 have their own branch and any other index uses the last one. Shader, style and color
     * are reset at the end for later drawing.
     */
    private void icon(int i,float cx,float cy,int ac){paint.setShader(new RadialGradient(cx-8,cy-8,34,new int[]{0xFFF6FBFF,ac,0xFF162332},new float[]{0,.36f,1},Shader.TileMode.CLAMP));canvas.drawRoundRect(new RectF(cx-25,cy-20,cx+25,cy+20),14,14,paint);paint.setShader(null);paint.setColor(0x66000000);canvas.drawRoundRect(new RectF(cx-22,cy-17,cx+22,cy+17),12,12,paint);paint.setColor(0xFFFFFFFF);paint.setStyle(Paint.Style.FILL); if(i==0){canvas.drawRoundRect(new RectF(cx-17,cy-11,cx+17,cy+10),4,4,paint);paint.setColor(0xFF142232);Path p=new Path();p.moveTo(cx-4,cy-6);p.lineTo(cx+8,cy);p.lineTo(cx-4,cy+6);p.close();canvas.drawPath(p,paint);paint.setColor(0xFFFFFFFF);canvas.drawRoundRect(new RectF(cx-6,cy+13,cx+6,cy+16),2,2,paint);}
        else if(i==1){canvas.drawRoundRect(new RectF(cx-7,cy-11,cx+7,cy+11),5,5,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(3.2f);canvas.drawArc(new RectF(cx-18,cy-18,cx+18,cy+18),36,286,false,paint);paint.setStyle(Paint.Style.FILL);Path p=new Path();p.moveTo(cx+15,cy-14);p.lineTo(cx+20,cy-4);p.lineTo(cx+9,cy-6);p.close();canvas.drawPath(p,paint);}
        else if(i==2){canvas.drawRoundRect(new RectF(cx-18,cy-10,cx+18,cy+11),5,5,paint);canvas.drawRoundRect(new RectF(cx-9,cy-15,cx+4,cy-10),3,3,paint);paint.setColor(ac);canvas.drawCircle(cx,cy,7,paint);paint.setColor(0xFFFFFFFF);canvas.drawCircle(cx,cy,3,paint);}
        else if(i==3){canvas.drawCircle(cx,cy,13,paint);paint.setStrokeWidth(5);paint.setStyle(Paint.Style.STROKE);for(int k=0;k<8;k++){double a=k*Math.PI/4;canvas.drawLine(cx+(float)Math.cos(a)*13,cy+(float)Math.sin(a)*13,cx+(float)Math.cos(a)*18,cy+(float)Math.sin(a)*18,paint);}paint.setStyle(Paint.Style.FILL);paint.setColor(0xFF172535);canvas.drawCircle(cx,cy,5,paint);}
        else if(i==4){Path p=new Path();p.moveTo(cx-17,cy+6);p.lineTo(cx-13,cy-5);p.lineTo(cx-7,cy-11);p.lineTo(cx+8,cy-11);p.lineTo(cx+14,cy-4);p.lineTo(cx+18,cy+6);p.lineTo(cx+18,cy+10);p.lineTo(cx-17,cy+10);p.close();canvas.drawPath(p,paint);paint.setColor(0xFF172535);canvas.drawRoundRect(new RectF(cx-8,cy-7,cx+7,cy-2),2,2,paint);paint.setColor(0xFFFFFFFF);canvas.drawCircle(cx-10,cy+11,4,paint);canvas.drawCircle(cx+11,cy+11,4,paint);paint.setColor(0xFF172535);canvas.drawCircle(cx-10,cy+11,1.7f,paint);canvas.drawCircle(cx+11,cy+11,1.7f,paint);}
        else{Path p=new Path();p.moveTo(cx,cy-17);p.lineTo(cx-16,cy+15);p.lineTo(cx-7,cy+11);p.lineTo(cx,cy-2);p.lineTo(cx+7,cy+11);p.lineTo(cx+16,cy+15);p.close();canvas.drawPath(p,paint);paint.setColor(ac);canvas.drawRoundRect(new RectF(cx-3,cy+4,cx+3,cy+16),2,2,paint);}paint.setShader(null);paint.setStyle(Paint.Style.FILL);paint.setColor(0xFFFFFFFF);}
    /**
     * Deletes GL objects, so it must run with the same GL context current; the recycled bitmap
     * means draw must not be called afterwards.
     */
    void release(){if(logo!=null){logo.recycle();logo=null;}if(menuIcons!=null){for(Bitmap b:menuIcons)if(b!=null&&!b.isRecycled())b.recycle();menuIcons=null;}bitmap.recycle();GLES20.glDeleteTextures(1,new int[]{texture},0);GLES20.glDeleteProgram(program);}
}

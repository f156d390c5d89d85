/*
 * Keeps fixed vertex and texture-coordinate arrays for a box in direct buffers and draws its six
 * sides as four-vertex triangle strips. setSideImages gives the image addresses; loadGLTexture,
 * called on the GL thread, makes one texture per address and uploads its bitmap from BitmapCache;
 * draw binds them to the sides in turn, repeating them when there are fewer images than sides. So
 * setSideImages must come before loadGLTexture, and before loading, draw binds no texture.
 */
package hu.dravatec.cmadvertisement.adverts.cube;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;

import hu.dravatec.cmadvertisement.utils.cache.BitmapCache;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The box that CubeSurfaceView turns: its four upright sides are ratio wide and 1 high, each
 * textured with one of the side images in turn (front, right, back, left, then top and bottom).
 */
public class Cube {

    private static final int SIDES = 6;
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer textureBuffer;
    private List<String> sideImages = new ArrayList<>();
    private int[] textures;

    public Cube(float ratio) {
        // Upright sides span -w to w across and -1 to 1 up, so their width-to-height proportion is
        // ratio; ratio 1.5 gives sides 3 by 2.
        float w = ratio;
        // Four vertices per side, listed in triangle-strip order: bottom-left, bottom-right,
        // top-left, top-right for the front side.
        float[] vertices = {
                // front
                -w, -1, w, w, -1, w, -w, 1, w, w, 1, w,
                // right
                w, -1, w, w, -1, -w, w, 1, w, w, 1, -w,
                // back
                w, -1, -w, -w, -1, -w, w, 1, -w, -w, 1, -w,
                // left
                -w, -1, -w, -w, -1, w, -w, 1, -w, -w, 1, w,
                // top
                -w, 1, w, w, 1, w, -w, 1, -w, w, 1, -w,
                // bottom
                -w, -1, -w, w, -1, -w, -w, -1, w, w, -1, w,
        };
        float[] texture = new float[SIDES * 8];
        for (int side = 0; side < SIDES; side++) {
            // Each side gets the same coordinates, with t 1 at the bottom vertices and t 0 at the
            // top, which puts the first row of the uploaded bitmap at the top of the side.
            System.arraycopy(new float[]{0, 1, 1, 1, 0, 0, 1, 0}, 0, texture, side * 8, 8);
        }
        vertexBuffer = buffer(vertices);
        textureBuffer = buffer(texture);
    }

    private static FloatBuffer buffer(float[] values) {
        // Four bytes per float, in a direct native-order buffer, the kind the GL pointer calls
        // read from.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        // Rewinds after put so GL reads from the first value.
        buffer.position(0);
        return buffer;
    }

    public void setSideImages(List<String> images) {
        sideImages = images;
    }

    /**
     * Downloads the side images and makes a texture of each. Runs on the GL thread.
     */
    public void loadGLTexture(GL10 gl, Context context) {
        // With no side images the array is empty, no texture is made, and draw then binds nothing.
        textures = new int[sideImages.size()];
        gl.glGenTextures(textures.length, textures, 0);
        for (int i = 0; i < textures.length; i++) {
            // Spaces in the address become "+"; the download or cache read runs here on the GL
            // thread.
            Bitmap bitmap = BitmapCache.getInstance(context).getFromCacheOrDownload(sideImages.get(i).replace(" ", "+"));
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            // A null bitmap leaves the texture bound with no image uploaded.
            if (bitmap != null) {
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            }
        }
    }

    public void draw(GL10 gl, int filter) {
        gl.glFrontFace(GL10.GL_CCW);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
        for (int side = 0; side < SIDES; side++) {
            if (textures != null && textures.length > 0) {
                // Textures repeat by index: with 4 images, sides 0 to 3 use textures 0 to 3, the
                // top uses 0 and the bottom 1.
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[side % textures.length]);
            }
            // Side n draws vertices 4n to 4n + 3, the four listed for it in the constructor.
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, side * 4, 4);
        }
        // Both arrays are turned off again so later drawing does not read these buffers.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}

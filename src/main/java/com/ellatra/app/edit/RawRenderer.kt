/*
 * Renders a linear RAW image into an sRGB preview Bitmap on the GPU with OpenGL ES 2. The
 * constructor runs EGL and GL setup on one dedicated executor thread: it uploads the image once as
 * a half-float texture and creates an RGBA8 framebuffer object. render posts each draw to that
 * same thread, so the EGL context is only used where it is current. Each render turns RawParams
 * into shader uniforms, draws a full-screen quad through the fragment shader into the FBO and
 * reads the pixels back. After release, or after failed setup, render returns null.
 */
package com.ellatra.app.edit

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.pow
import kotlinx.coroutines.sync.Mutex

/**
 * Rendu RAW via OpenGL ES (surface hors-écran). L'image RAW linéaire 16 bits est
 * uploadée UNE fois en texture (demi-flottants) ; le shader applique WB (Bradford embarqué),
 * exposition, tone-curve filmique paramétrée par le profil de rendu (base, épaule), contraste,
 * H/S/W/B, vibrance, saturation, puis le renderer relit les pixels en Bitmap d'aperçu.
 *
 * Thread dédié : tout GL y est exécuté (le contexte EGL est courant sur ce thread).
 * À détruire via [release].
 */
class RawRenderer(private val img: RawImage) {

    /**
     * Output size equals input size; every render draws and reads back a full W×H image, with no
     * downscaling.
     */
    private val W = img.width; private val H = img.height
    /**
     * A single worker thread serializes every GL call and is the only thread on which the EGL
     * context is made current.
     */
    private val glThread = Executors.newSingleThreadExecutor { r -> Thread(r, "EllaTraRawGL") }
    /**
     * Volatile because it is written on the GL thread and read by callers on other threads.
     */
    @Volatile private var ready = false
    val isReady get() = ready

    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    private var program = 0
    private var srcTex = 0; private var fboTex = 0; private var fbo = 0; private var quadBuf = 0
    // locations
    private var aPos = 0; private var uImg = 0; private var uWbMat = 0; private var uExpo = 0
    private var uContrast = 0; private var uHi = 0; private var uSh = 0; private var uWh = 0
    private var uBl = 0; private var uVib = 0; private var uSat = 0
    private var uBe = 0; private var uShoulder = 0; private var uBct = 0
    // valeurs de base du profil de rendu
    private val baseBe = floatArrayOf(4.0606f, 3.8096f, 3.9671f)
    private val baseShoulder = 1.3033f; private val baseBct = 1.5532f

    /**
     * Initialisation GL protégée : toute erreur est capturée → [isReady] reste false
     * et les ressources sont libérées.
     */
    init {
        try {
            // Blocks the constructor for up to 15 s. A shader compile or link exception, or a
            // timeout, lands in the catch, which leaves ready false and tears down EGL.
            glThread.submit { setupEgl(); setupGl(); ready = true }.get(15, TimeUnit.SECONDS)
        } catch (t: Throwable) { ready = false; release() }
    }

    private fun setupEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val ver = IntArray(2); EGL14.eglInitialize(eglDisplay, ver, 0, ver, 1)
        val cfgAttr = intArrayOf(EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_NONE)
        val cfg = arrayOfNulls<EGLConfig>(1); val n = IntArray(1)
        // Takes the first config matching the ES2, pbuffer, 8-bit RGBA request.
        EGL14.eglChooseConfig(eglDisplay, cfgAttr, 0, cfg, 0, 1, n, 0)
        val ctxAttr = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        eglContext = EGL14.eglCreateContext(eglDisplay, cfg[0], EGL14.EGL_NO_CONTEXT, ctxAttr, 0)
        // The 1×1 pbuffer only gives the context a surface to be current on; all drawing goes to
        // the FBO, so its size does not limit the output.
        val srfAttr = intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE)
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, cfg[0], srfAttr, 0)
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
    }

    private fun setupGl() {
        program = buildProgram(VS, FS)
        GLES20.glUseProgram(program)
        aPos = GLES20.glGetAttribLocation(program, "p")
        uImg = GLES20.glGetUniformLocation(program, "img")
        uWbMat = GLES20.glGetUniformLocation(program, "wbMat")
        uExpo = GLES20.glGetUniformLocation(program, "expo")
        uContrast = GLES20.glGetUniformLocation(program, "contrast")
        uHi = GLES20.glGetUniformLocation(program, "hi")
        uSh = GLES20.glGetUniformLocation(program, "sh")
        uWh = GLES20.glGetUniformLocation(program, "wh")
        uBl = GLES20.glGetUniformLocation(program, "bl")
        uVib = GLES20.glGetUniformLocation(program, "vib")
        uSat = GLES20.glGetUniformLocation(program, "sat")
        uBe = GLES20.glGetUniformLocation(program, "uBe")
        uShoulder = GLES20.glGetUniformLocation(program, "uShoulder")
        uBct = GLES20.glGetUniformLocation(program, "uBct")

        // Quad plein écran
        val quad = floatArrayOf(-1f,-1f, 1f,-1f, -1f,1f, -1f,1f, 1f,-1f, 1f,1f)
        // GL reads vertex data from native memory, hence a direct buffer in native byte order,
        // rewound to position 0 before upload.
        val qb = java.nio.ByteBuffer.allocateDirect(quad.size*4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(quad); position(0) }
        val bufs = IntArray(1); GLES20.glGenBuffers(1, bufs, 0); quadBuf = bufs[0]
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quadBuf)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, quad.size*4, qb, GLES20.GL_STATIC_DRAW)

        // Texture source RAW (linéaire, demi-flottants RGBA)
        val t = IntArray(1); GLES20.glGenTextures(1, t, 0); srcTex = t[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        // Precondition: halfRGBA holds W*H*4 half-float bit patterns in RGBA order, two bytes
        // each, because glTexImage2D reads exactly that many.
        val sb = ByteBuffer.allocateDirect(img.halfRGBA.size*2).order(ByteOrder.nativeOrder())
        val sbW = sb.asShortBuffer().apply { put(img.halfRGBA); position(0) }
        // 0x8D61 = GL_HALF_FLOAT_OES
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, W, H, 0, GLES20.GL_RGBA, 0x8D61, sbW)

        // FBO de sortie (RGBA8)
        val fbos = IntArray(1); GLES20.glGenFramebuffers(1, fbos, 0); fbo = fbos[0]
        val ft = IntArray(1); GLES20.glGenTextures(1, ft, 0); fboTex = ft[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboTex)
        // A null pointer allocates W×H RGBA8 storage without data; the shader pass fills every
        // pixel.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, W, H, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, fboTex, 0)

        // Profil de rendu de base
        GLES20.glUniform3fv(uBe, 1, baseBe, 0)
        // These profile uniforms are set only here, so the tone-curve base and shoulder stay fixed
        // for the renderer's lifetime. Shader trace for black: lin=0 gives t=0 and g=0, then
        // (0-0.5)*1.5532+0.5 ≈ -0.28, clamped to 0.
        GLES20.glUniform1f(uShoulder, baseShoulder); GLES20.glUniform1f(uBct, baseBct)
    }

    /** Rendu (sur le thread GL) puis lecture en Bitmap. */
    fun render(p: RawParams): Bitmap? {
        // Returns null after failed setup or after release, without touching the executor.
        if (!ready) return null
        return try {
            // Waits up to 20 s. A timeout or a GL exception yields null; the submitted task itself
            // keeps running on the GL thread after a timeout.
            glThread.submit(java.util.concurrent.Callable { renderInternal(p) }).get(20, TimeUnit.SECONDS)
        } catch (t: Throwable) { null }
    }

    private fun renderInternal(p: RawParams): Bitmap {
        // Context, FBO, viewport, program and texture are rebound on every pass, so the draw does
        // not depend on state left by earlier calls.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glViewport(0, 0, W, H)
        GLES20.glUseProgram(program)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex); GLES20.glUniform1i(uImg, 0)

        // At 5500 K and tint 0 the matrix is close to identity (see wbMatrix).
        GLES20.glUniformMatrix3fv(uWbMat, 1, false, wbMatrix(p.temperatureK, p.tint), 0)
        // Converts EV stops to a linear multiplier: +1 EV gives 2.0 and -1 EV gives 0.5.
        GLES20.glUniform1f(uExpo, 2.0.pow(p.exposureEV.toDouble()).toFloat())
        // The shader's scon blends each channel toward a smoothstep S-curve for positive values
        // and toward (x-0.5)*0.55+0.5 for negative ones. For example, 50 becomes 0.5, which is a
        // half blend toward the S-curve.
        GLES20.glUniform1f(uContrast, p.contrast / 100f)
        // The four tonal controls add one luminance offset to all channels, each weighted by a
        // smoothstep mask of pixel luma. Highlights and shadows reach at most ±0.30, whites and
        // blacks at most ±0.24. For example, highlights 100 at luma ≥0.95 adds 0.30 before
        // clamping.
        GLES20.glUniform1f(uHi, p.highlights / 100f)
        GLES20.glUniform1f(uSh, p.shadows / 100f)
        GLES20.glUniform1f(uWh, p.whites / 100f)
        GLES20.glUniform1f(uBl, p.blacks / 100f)
        // The shader raises saturation more for low-saturation pixels and damps the boost by up to
        // 75% near hue 0.07, using a Gaussian of width 0.065.
        GLES20.glUniform1f(uVib, p.vibrance / 100f)
        // Mix factor away from luma: saturation 0 gives 1 (unchanged), -100 gives 0 (grayscale),
        // and +100 gives 2.
        GLES20.glUniform1f(uSat, 1f + p.saturation / 100f)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quadBuf)
        GLES20.glEnableVertexAttribArray(aPos)
        // Stride 0 and offset 0 refer to the bound quad VBO: tightly packed vec2 positions, six
        // vertices for two triangles.
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6)

        val out = ByteBuffer.allocateDirect(W*H*4).order(ByteOrder.nativeOrder())
        // Reads bottom row first. Because uv.y=0 maps to the bottom row and texture row 0 is the
        // first row of halfRGBA, the first row of the input ends up in the Bitmap's top row, so
        // orientation is preserved.
        GLES20.glReadPixels(0, 0, W, H, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, out); out.position(0)
        // ARGB_8888 pixels are stored as R,G,B,A bytes in memory, which matches the GL_RGBA byte
        // order of the readback.
        return Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888).also { it.copyPixelsFromBuffer(out) }
    }

    fun release() {
        ready = false
        // A second call fails to submit because the executor has been shut down; the exception is
        // swallowed, so calling release repeatedly only repeats ready=false.
        try { glThread.submit { releaseInternal() }.get(10, TimeUnit.SECONDS) } catch (_: Throwable) {}
        glThread.shutdownNow()
    }

    private fun releaseInternal() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, eglSurface)
            if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(eglDisplay, eglContext)
        }
        // Resetting the handles means a later releaseInternal skips the destroy calls.
        eglDisplay = EGL14.EGL_NO_DISPLAY; eglContext = EGL14.EGL_NO_CONTEXT; eglSurface = EGL14.EGL_NO_SURFACE
    }

    private fun buildProgram(vs: String, fs: String): Int {
        val vsh = compile(GLES20.GL_VERTEX_SHADER, vs); val fsh = compile(GLES20.GL_FRAGMENT_SHADER, fs)
        val pr = GLES20.glCreateProgram(); GLES20.glAttachShader(pr, vsh); GLES20.glAttachShader(pr, fsh); GLES20.glLinkProgram(pr)
        val ok = IntArray(1); GLES20.glGetProgramiv(pr, GLES20.GL_LINK_STATUS, ok, 0)
        // Exceptions thrown here and in compile escape the setup task and are caught by init.
        if (ok[0] == 0) throw RuntimeException("link: ${GLES20.glGetProgramInfoLog(pr)}")
        return pr
    }
    private fun compile(type: Int, src: String): Int {
        val s = GLES20.glCreateShader(type); GLES20.glShaderSource(s, src); GLES20.glCompileShader(s)
        val ok = IntArray(1); GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0)
        if (ok[0] == 0) throw RuntimeException("compile: ${GLES20.glGetShaderInfoLog(s)}")
        return s
    }

    // ---- balance des blancs Bradford (embarquée) ----
    private fun wbMatrix(T: Float, tint: Float): FloatArray {
        // Adapts from the white of the requested temperature and tint to the 5500 K, zero-tint
        // reference white.
        val xs = whiteXYZ(T, tint); val xd = whiteXYZ(REF_TEMP, 0f)
        val rs = mVec(BRAD, xs); val rd = mVec(BRAD, xd)
        // A diagonal gain in Bradford cone space maps the source white onto the reference white.
        // When xs equals xd the gains are 1, cat is identity, and m reduces to XYZ2RGB·RGB2XYZ,
        // which is close to identity.
        val diag = floatArrayOf(rd[0]/rs[0],0f,0f, 0f,rd[1]/rs[1],0f, 0f,0f,rd[2]/rs[2])
        val cat = mMul(BRAD_INV, mMul(diag, BRAD)); val m = mMul(XYZ2RGB, mMul(cat, RGB2XYZ))
        // GLSL est column-major : on transpose
        return floatArrayOf(m[0],m[3],m[6], m[1],m[4],m[7], m[2],m[5],m[8])
    }
    private fun kelvinToXY(tIn: Float): FloatArray {
        // Clamps input to the 1667–25000 K range. x is a cubic in 1/T, split at 4000 K; y is then
        // a cubic in x, split at 2222 K and 4000 K.
        val T = tIn.coerceIn(1667f, 25000f); val x: Float
        if (T <= 4000f) { x = -0.2661239e9f/(T*T*T) - 0.2343589e6f/(T*T) + 0.8776956e3f/T + 0.179910f }
        else { x = -3.0258469e9f/(T*T*T) + 2.1070379e6f/(T*T) + 0.2226347e3f/T + 0.240390f }
        val y: Float
        if (T <= 2222f) { y = -1.1063814f*x*x*x - 1.34811020f*x*x + 2.18555832f*x - 0.20219683f }
        else if (T <= 4000f) { y = -0.9549476f*x*x*x - 1.37418593f*x*x + 2.09137015f*x - 0.16748867f }
        else { y = 3.0817580f*x*x*x - 5.87338670f*x*x + 3.75112997f*x - 0.37001483f }
        return floatArrayOf(x, y)
    }
    private fun whiteXYZ(T: Float, tint: Float): FloatArray {
        // Tint shifts chromaticity y by 0.0008 per unit, so tint 100 adds 0.08. The 0.05 floor
        // keeps the divisions below away from tiny y. The result is XYZ normalized to Y=1.
        val (x, yc) = kelvinToXY(T); val y = max(0.05f, yc + tint*0.0008f)
        return floatArrayOf(x / y, 1f, (1f - x - y) / y)
    }
    /**
     * Row-major 3×3 matrix times a column vector.
     */
    private fun mVec(a: FloatArray, v: FloatArray) = floatArrayOf(
        a[0]*v[0]+a[1]*v[1]+a[2]*v[2], a[3]*v[0]+a[4]*v[1]+a[5]*v[2], a[6]*v[0]+a[7]*v[1]+a[8]*v[2])
    private fun mMul(a: FloatArray, b: FloatArray): FloatArray {
        val r = FloatArray(9)
        // Row-major product r = a·b; order matters, so mMul(diag, BRAD) applies BRAD first when
        // used on a vector.
        for (i in 0..2) for (j in 0..2) { var s = 0f; for (k in 0..2) s += a[i*3+k]*b[k*3+j]; r[i*3+j] = s }
        return r
    }

    companion object {
        // Verrou global partagé entre toutes les instances pour sérialiser l'accès GL.
        val glGate = Mutex()
        private const val REF_TEMP = 5500f
        private const val VS = """
attribute vec2 p; varying vec2 uv;
void main(){ uv = vec2((p.x+1.0)/2.0, (p.y+1.0)/2.0); gl_Position = vec4(p,0.0,1.0); }
"""
        // Base de tonemap (Be) et forme de l'épaule passées en uniforms.
        private const val FS = """
precision highp float;
varying vec2 uv; uniform sampler2D img;
uniform mat3 wbMat; uniform float expo,contrast,hi,sh,wh,bl,vib,sat;
uniform vec3 uBe; uniform float uShoulder,uBct;
const vec3 LW = vec3(0.2126,0.7152,0.0722);
vec3 sgamma(vec3 x){ x=max(x,0.0); vec3 lo=x*12.92; vec3 hi2=1.055*pow(x,vec3(1.0/2.4))-0.055; return mix(hi2,lo,step(x,vec3(0.0031308))); }
float scon(float x,float c){ if(c>=0.0){ float s=x*x*(3.0-2.0*x); return mix(x,s,c);} return mix(x,(x-0.5)*0.55+0.5,-c); }
void main(){
  vec3 lin = texture2D(img,uv).rgb;      // RAW linéaire
  lin = wbMat*lin;                       // balance des blancs (Bradford)
  lin *= expo;                           // exposition en lumière linéaire
  lin = max(lin,0.0);
  vec3 L2 = lin*uBe;                     // base (profil)
  vec3 t = L2/(1.0+L2*uShoulder);
  vec3 g = sgamma(t);
  g = (g-0.5)*uBct+0.5;
  g = clamp(g,0.0,1.0);
  g = vec3(scon(g.r,contrast),scon(g.g,contrast),scon(g.b,contrast));
  float L = dot(g,LW); float Lc = clamp(L,0.0,1.0);
  float wHi = smoothstep(0.40,0.95,Lc);
  float wSh = 1.0-smoothstep(0.05,0.55,Lc);
  float wWh = smoothstep(0.60,1.0,Lc);
  float wBl = 1.0-smoothstep(0.0,0.40,Lc);
  float dL = wHi*hi*0.30 + wSh*sh*0.30 + wWh*wh*0.24 + wBl*bl*0.24;
  g = clamp(g+vec3(dL),0.0,1.0);         // tonalité ADDITIVE (pas de couleurs dans les ombres)
  float mx=max(g.r,max(g.g,g.b)),mn=min(g.r,min(g.g,g.b)),dd=mx-mn+1e-6;
  float curSat=mx-mn; float hue;
  if(mx==g.r) hue=mod((g.g-g.b)/dd,6.0);
  else if(mx==g.g) hue=(g.b-g.r)/dd+2.0;
  else hue=(g.r-g.g)/dd+4.0;
  hue/=6.0;
  float skin=exp(-pow((hue-0.07)/0.065,2.0));
  float lv=dot(g,LW);
  float f=1.0+vib*(1.0-curSat)*(1.0-0.75*skin);
  g=clamp(mix(vec3(lv),g,f),0.0,1.0);
  float luma=dot(g,LW);
  g=mix(vec3(luma),g,sat);
  gl_FragColor=vec4(clamp(g,0.0,1.0),1.0);
}
"""
        // Matrices Bradford / RGB<->XYZ (ligne-major, transposées pour GLSL dans wbMatrix)
        private val BRAD = floatArrayOf(0.8951f,0.2664f,-0.1614f, -0.7502f,1.7135f,0.0367f, 0.0389f,-0.0685f,1.0296f)
        private val RGB2XYZ = floatArrayOf(0.4124564f,0.3575761f,0.1804375f, 0.2126729f,0.7151522f,0.0721750f, 0.0193339f,0.1191920f,0.9503041f)
        /**
         * Companion properties initialize top to bottom, so BRAD and RGB2XYZ must stay declared
         * above these two lines.
         */
        private val BRAD_INV = inv3(BRAD)
        private val XYZ2RGB = inv3(RGB2XYZ)
        private fun inv3(m: FloatArray): FloatArray {
            // Inverse by cofactors over the determinant; applied only to the two fixed matrices
            // above.
            val det = m[0]*(m[4]*m[8]-m[5]*m[7]) - m[1]*(m[3]*m[8]-m[5]*m[6]) + m[2]*(m[3]*m[7]-m[4]*m[6])
            return floatArrayOf(
                (m[4]*m[8]-m[5]*m[7])/det, -(m[1]*m[8]-m[2]*m[7])/det, (m[1]*m[5]-m[2]*m[4])/det,
                -(m[3]*m[8]-m[5]*m[6])/det, (m[0]*m[8]-m[2]*m[6])/det, -(m[0]*m[5]-m[2]*m[3])/det,
                (m[3]*m[7]-m[4]*m[6])/det, -(m[0]*m[7]-m[1]*m[6])/det, (m[0]*m[4]-m[1]*m[3])/det)
        }
    }
}

/** Maps the combined edit adjustments onto the params used by the RAW path. */
fun EditState.toRawParams(): RawParams {
    // Unit mapping. For example, warmth 0.5 gives 7000 K and exposure 0.5 gives +1 EV. The other
    // sliders are scaled ×100 into the ±100-style units that render divides back by 100. Vibrance
    // is read from this rather than from the combined values.
    val p = combined()
    return RawParams(
        temperatureK = 5500f + p.warmth * 3000f,
        tint = p.tint * 100f,
        exposureEV = p.exposure * 2f,
        contrast = p.contrast * 100f,
        highlights = p.highlights * 100f,
        shadows = p.shadows * 100f,
        whites = p.whites * 100f,
        blacks = p.blacks * 100f,
        vibrance = this.vibrance * 100f,
        saturation = p.sat * 100f,
    )
}

/** Same mapping, called as a plain function. */
@JvmName("toRawParamsOf")
fun toRawParams(edit: EditState): RawParams = edit.toRawParams()
